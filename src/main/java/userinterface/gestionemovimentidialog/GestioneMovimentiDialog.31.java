package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiDebito;

import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFJob;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import utils.Consts;
import utils.Utils;

@SuppressWarnings("serial")
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
	
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	/**
	 * Writes a debit note PDF to path, one page per block of description rows. Notes dated before
	 * the start of 2012 are delegated to the pre-2012 layout. Returns false, with an error dialog
	 * already shown, only when the file cannot be opened; other I/O errors propagate.
	 */
	private boolean generaPDFNotaDiDebitoExMinimi(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		if (ndd.getData().before(Consts.CAL_INIZIO_2012))
			return generaPDFNotaDiDebitoMinimiPre2012(d, c, path, ndd, movimenti);
		
		FileOutputStream fos;
    	File file = new File(path);
    	try
    	{
    		fos = new FileOutputStream(file);
    	}
    	catch(FileNotFoundException e)
    	{
    		JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	
    	boolean bCE10 = false;
    	boolean bCE15 = false;
    	int RIGHE_PER_PAGINA = 14; // numero di righe di descrizione nella tabella per ogni pagina
    	final int MAX_CARATTERI_PER_RIGA = 76; // numero massimo di caratteri per ogni riga nella descrizione della tabella
    	int len = movimenti.size();
    	int num_of_descr_rows = 0;
    	// First pass over the movements only counts wrapped description rows and records which
    	// exemption footnotes appear, so the page count is known before drawing starts. The
    	// suffixes must match the ones added in the drawing loop, or the count and the layout
    	// disagree.
    	for (int i = 0; i < len; i++)
    	{
    		Movimento mov = movimenti.get(i);
    		String ce = mov.getCodiceEsenzione();
    		String descrizione;
    		if (ce == null)
    			descrizione = mov.getDescrizione();
    		else
        		if (ce.equals("Esenzione IVA (Art. 10)"))
        		{
        			descrizione = mov.getDescrizione() + "*";
        			bCE10 = true;
        		}
        		else 
        		{
        			descrizione = mov.getDescrizione() + "**";
        			bCE15 = true;
        		}
        	num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
    	}
    	
    	// se non sono presenti entrambe le note di esenzione in fondo alla tabella resta spazio per un'ulteriore riga
    	if (!bCE10 || !bCE15)
    		RIGHE_PER_PAGINA++;
    	
    	// Ceiling division computed in float: 29 description rows at 15 per page gives ceil(1.93)
    	// = 2 pages. With no movements the count is 0, the page loop never runs and the PDF has no
    	// pages.
    	int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

		PDFJob job = new PDFJob(fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		
		int widthA4 = (int)job.getPageDimension().width;
		int heightA4 = (int)job.getPageDimension().height;
		final int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
    	NumberFormat numFormat2Dec = NumberFormat.getInstance();
    	numFormat2Dec.setMinimumFractionDigits(2);
    	
    	// Rows that overflow the current page are carried over and drawn first on the next one. A
    	// movement's amount is drawn only on the page where its last row lands.
    	ArrayList<String> descrizione_strings_next_page = new ArrayList<String>(); // se una descrizione è troppo lunga lo split in più righe viene effettuato a pagina già iniziata: le righe che traboccano dalla pagina nella quale si sta scrivendo vanno mantenute qui per essere sistemate nella pagina successiva, non appena creata
    	// -1 means nothing is pending. The test below is "> 0", so a pending amount of zero or
    	// less is never drawn and the last-inserted index is not advanced past that movement.
    	float importo_next_page = -1; // se la riga che traboccava (vedi sopra) era l'ultima di un movimento il suo importo va impostato qui per essere sistemato nella pagina successiva, non appena nuova 
    	
    	float contributoPrevidenza = ndd.getContributoPrevidenza();
    	float IVA = ndd.getIVA();
    	float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza + IVA;
    	// No withholding is subtracted, so the net to pay always equals the total.
    	float nettoDaVersare = totaleFattura;
    	
    	int indice_ultimo_mov_inserito = -1;
    	
    	for (int p = 1; p <= num_of_pages; p++) 
    	{
    		int num_righe_mov_inserite = 0;

    		// The previous page's Graphics was disposed at the end of its iteration, and each
    		// getGraphics call starts a new PDF page.
    		if (p > 1) // se non è la prima pagina bisogna ricreare l'oggetto Graphics perché quello della pagina precedente è stato rilasciato
    			g = job.getGraphics();
        	
        	ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
        	if (icon != null)
        	{
        		int iconWidth = icon.getIconWidth();
        		int iconHeight = icon.getIconHeight();
        		g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
        	}
        	
            int y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN + 5, y);
            if (d.getSottotitolo() != null)
            {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
    		    g.drawString(d.getSottotitolo(), MARGIN + 5, y);
    		    y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            y += 14;
		    g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
		    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		    y += 16; 
		    if (d.getFax() != null)
		        g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
		    else
		        g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
		    if (d.getEmail() != null)
		    {
		        y += 11;
		        g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
		    }
		    if (d.getSito() != null)
		    {
		        y += 11;
		        g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
		    }
		    y += 11;
		    g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            
		    // The client block is anchored at a fixed height, independent of how many optional
		    // company lines were drawn above; y then continues from here to place the box and the
		    // note title.
		    y = MARGIN + 113;
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
		    g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
		    y += 16;
		    g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
		    y += 13;
		    g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
		    y += 16;
		    if (!c.getPI().isEmpty())
		    	g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
		    else
		        g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
		    
		    y += 4;
		    g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
		    g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
		    g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
		    g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
		    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " del " + df.format(ndd.getData().getTime()), MARGIN, y - 12);
		    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		    g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);
    		
	        // TABELLA - Linea perimetrale
		    g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
		    // The table's bottom edge is fixed at 260 points above the page bottom; the footnotes
		    // and the totals box are laid out relative to that line.
		    g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
		    g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
		    g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
		    
		    // Settaggio coordinate riga
		    int row_y = heightA4 - 265;
		    // Each footnote present takes 10 points, so the shaded footnote band starts 10 or 20
		    // points above the first row baseline.
		    int line_y = row_y;
		    if (bCE10)
		    	line_y -= 10;
		    if (bCE15)
		    	line_y -= 10;
		    
		    // Nota
		    if (bCE10 || bCE15)
		    {
			    g.drawLine(MARGIN, line_y , widthA4 - MARGIN - 100, line_y);
			    g.setColor(Color.LIGHT_GRAY);
			    g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
			    g.setColor(Color.BLACK);
		    }
		    // The art. 15 note is drawn on the bottom row, so when both notes appear the art. 10
		    // note sits 10 points above it.
		    if (bCE15)
		    {
			    g.setFont(Consts.FONT_TABELLA_SMALL);
			    g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
			    row_y -= 10;
		    }
		    if (bCE10)
		    {
			    g.setFont(Consts.FONT_TABELLA_SMALL);
			    g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
		    }
        	
		    // TABELLA - Intestazione
        	g.setColor(Color.LIGHT_GRAY);
        	g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
        	g.setColor(Color.BLACK);
        	g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
        	g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
        	g.drawString("Descrizione", MARGIN + 5, y + 30);
        	g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
        	
        	// Inizio elenco dei movimenti
        	g.setFont(Consts.FONT_TABELLA);
        	// First movement row baseline, 15 points under the header separator line.
        	int mov_y = y + 50;
        	
        	/* inserisce la descrizione non inserita nella pagina precedente di un movimento di cui una parte è stata mantenuta per la pagina corrente. Shifta la y */
        	for (int i = 0; i < descrizione_strings_next_page.size(); i++)
        	{
        		// Carried-over rows continue on one movement, so only rows after the first move
        		// down 20 points.
        		if (i > 0)
        			mov_y += 20;
        		g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
        		num_righe_mov_inserite++;
        	}
        	/* inserisce l'importo del movimento la cui descrizione è stata completata qui sopra. Shifta la y */
        	if (importo_next_page > 0)
        	{
        		String importo = numFormat2Dec.format(importo_next_page);
        		int importoLen = importo.length();
    			g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
    			mov_y += 20;
    			// The carried-over movement is now complete. This relies on the previous page
    			// having left indice_ultimo_mov_inserito on the movement before it.
    			indice_ultimo_mov_inserito++;
    		}
        	
        	/*
        	 * Il primo movimento da inserire nella pagina corrente è quello
        	 * successivo all'ultimo inserito; si azzerano le righe e l'importo
        	 * rimandati alla pagina successiva.
        	 */
        	int first_mov_index = indice_ultimo_mov_inserito + 1;
        	// Cleared only after the carried-over rows are drawn. A movement that overflows again
        	// on this page refills these fields for the next one.
        	descrizione_strings_next_page = new ArrayList<String>();
        	importo_next_page = -1;
        	// Stops when the page's row quota is used up. A movement that starts here still has
        	// all its rows examined, and the surplus rows go to the next page.
        	for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++)
        	{
        		Movimento mov = movimenti.get(i);
        		String ce = mov.getCodiceEsenzione();
        		String descrizione;
        		if (ce == null)
        			descrizione = mov.getDescrizione();
        		else
            		if (ce.equals("Esenzione IVA (Art. 10)"))
            			descrizione = mov.getDescrizione() + "*";
            		else 
            			descrizione = mov.getDescrizione() + "**";
            	ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
	        	
            	// Becomes false as soon as one row does not fit; the index of the last inserted
            	// movement is then left unchanged so the next page resumes after the carry-over.
            	boolean movimento_completato = true; // inizialmente assumiamo che il movimento corrente entri tutto nella pagina corrente, il controllo si ha nel ciclo sulle righe della descrizione
            	for (int j = 0; j < descrizione_strings.size(); j++)
            	{
            		// mov_y advances even for rows that are carried over, but those rows are not
            		// drawn on this page.
            		if (j > 0)
	        			mov_y += 20;
            		if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
            		{
            			g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
            			num_righe_mov_inserite++;
            		}
            		/* se questa riga sfora il range della pagina la si mantiene da parte per inserirla nella pagina successiva */
            		else
            		{
            			descrizione_strings_next_page.add(descrizione_strings.get(j));
            			movimento_completato = false;
            		}
            	}            	
            	
        		if (movimento_completato)
        		{
	            	// l'importo del movimento 
	            	String importo = numFormat2Dec.format(mov.getImporto());
	            	int importoLen = importo.length();
	    			// Right-aligned by estimating 6 points per character rather than measuring the
	    			// font; "1.234,50" (8 characters) starts 48 points left of the right edge.
	    			g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
	    			
	    			mov_y += 20;
	    			// aggiornamento indice ultimo movimento inserito
	    			indice_ultimo_mov_inserito = i;
        		}
        		else
        			importo_next_page = mov.getImporto(); // importo memorizzato per inserirlo nella pagina successiva
            }
        	
        	// imponibile
        	int start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(ndd.getImportoTotale());
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            
            // contributo alla cassa/ente di previdenza
            if (ndd.getPercentualePrevidenza() > 0)
            {
            	// Any setting other than "CON_CASSA" is labelled as an INPS contribution.
            	if (d.getPrevidenza().equals("CON_CASSA"))
            		s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
            	else
            		s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(contributoPrevidenza);
            		l = s.length();
            		g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            	}
            	g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }
            
            // IVA
            s = "IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(IVA);
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            // totale fattura
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            s = "Totale Nota di Debito";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(totaleFattura);
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            // netto da versare
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(nettoDaVersare);
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            // linee di chiusura riquadro
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5); // linea orizzontale ultima riga
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5); // linea verticale divisoria righe sinistra
            // The right border is redrawn from y + 200 down to the bottom of the totals box,
            // extending the table outline around the totals.
            g.drawLine(widthA4 - MARGIN, y + 200, widthA4 - MARGIN, start_y + 5); // linea verticale divisoria a destra

            // etichette delle modalità di pagamento
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y + 53);
            g.drawString("Banca:", MARGIN, start_y + 65);
            g.drawString("IBAN:", MARGIN, start_y + 77);
            String note = ndd.getNote();
            // The notes label and text are drawn only when the note is non-null; an empty string
            // still prints the label.
            if (note != null)
            	g.drawString("Note:", MARGIN, start_y + 93);
            
            // dati modalità di pagamento
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 53);
            // The note's own bank and IBAN take precedence; the company's values are used when the
            // note's are null.
            g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 65);
            g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 77);
            if (note != null)
            {
            	// Notes wrap every 100 characters at 10 points per line, with no check against the
            	// page bottom.
            	ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
            	int newY = start_y + 93;
            	for (int i = 0; i < note_split.size(); i++)
            	{
            		g.drawString(note_split.get(i), MARGIN + 35, newY);
                	newY += 10;
            	}
            }
            
            // Fine Pagina
            if (num_of_pages > 1)
            {
	            g.setFont(Consts.FONT_FATTURA_SMALLER);
	            g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
           
            g.dispose();

    	}
        
        // Ends the PDF job before the stream is closed. If an exception occurs while drawing, the
        // stream is left open.
        job.end();
        fos.close();
        return true;
	}
	
}
