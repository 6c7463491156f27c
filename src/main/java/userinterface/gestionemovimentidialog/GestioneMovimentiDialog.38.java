package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;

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
import java.util.GregorianCalendar;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import utils.Consts;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private Ditta ditta;
	private Cliente cliente;
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

	/**
	 * Writes a multi-page quote PDF to path. Returns false only when the file cannot be opened;
	 * the user has already been shown an error dialog by then. iva, rit_acc, contr_prev and bollo
	 * are drawn as passed, never recomputed here.
	 */
	private boolean generaPDFPreventivoOrdinario(String path,
			ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException {
			
		File file = new File(path);
        FileOutputStream fos;
        try {
                fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog( this,
                                "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\n" +
                                "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
                                "Errore", JOptionPane.ERROR_MESSAGE );
                return false;
        }	

        boolean bCE10 = false;
        boolean bCE15 = false;
        // Down payments are summed here and subtracted only from the final net amount, not from
        // the taxable total.
        float totale_acconti = 0;
        
        int RIGHE_PER_PAGINA = 14; // numero di righe contenute in una pagina
        int MAX_CARATTERI_PER_RIGA = 76; // numero max di caratteri di ogni riga
        
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // This first pass only counts wrapped rows and sets the legend flags. The suffixes must
        // match the second pass exactly, or the page count will not match the rows actually drawn.
        for (int i = 0; i < len; i++) {
        	Movimento mov = movimenti.get(i);
        	
        	String ce = mov.getCodiceEsenzione();
  	   		String descrizione;
  	   		if (ce==null)
  	   			descrizione = mov.getDescrizione();
  	   		else if (ce.equals("Esenzione IVA (Art. 10)")) {
  	   			descrizione = mov.getDescrizione() + "*"; // * per indicare che è esente I.V.A.
  	   			bCE10 = true;
  	   		}
  	   		else {
  	   			descrizione = mov.getDescrizione() + "**"; // ** per indicare che è rivalsa in nome e per conto del cliente
  	   			bCE15 = true;
  	   		}
        	num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        	if (mov.isAcconto())
        		totale_acconti += mov.getImporto();
        	
        }
        
        // Each legend line at the foot of the table takes one row of space. When at most one
        // legend is shown, one more movement row fits on every page, so RIGHE_PER_PAGINA goes from
        // 14 to 15.
        if (!bCE10 || !bCE15) // se mancano C.E., aumenta di 1 il numero di righe disponibili per ogni pagina
        	RIGHE_PER_PAGINA++;

        // The page count comes from the total wrapped description rows, e.g. 30 rows at 14 per
        // page gives ceil(30/14) = 3 pages. With no movements it is 0, the loop never runs and the
        // PDF has no pages.
        int num_of_pages = new Float(Math.ceil( new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue() )).intValue();

	    final PDFJob job = new PDFJob( fos, "Preventivo della ditta " + ditta.getDenominazione() + " al cliente " + cliente.getDenominazione() );
	    PDFInfo info = job.getPDFDocument().getPDFInfo();
	    info.setAuthor(ditta.getDenominazione());
	    info.setCreator("Personal Invoicer Pro");
	    Graphics g = job.getGraphics();
		int widthA4 = (int)job.getPageDimension().width;
		int heightA4 = (int)job.getPageDimension().height;
		int MARGIN = 20;

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
		// indica se l'importo di un movimento spezzato va riportato nella pagina successiva
		boolean importo_in_sospeso = false;
		
		float contributoPrevidenza = contr_prev;
		float IVA = iva;
		// The invoice total adds the pension contribution, VAT and stamp duty to the taxable
		// amount. The withholding is then taken off to give the net.
		float totaleFattura = tot + contributoPrevidenza + IVA + bollo;
		float ritenutaAcconto = rit_acc;
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
	    
		// This index is carried across pages. Each page resumes with the movement after the last
		// one whose amount has been printed.
		int indice_ultimo_mov_inserito = -1;
	    
		for (int p = 1; p <= num_of_pages; p++) {
			
			int y;
			int num_righe_mov_inserite = 0;
		    
		    // The first page uses the Graphics obtained before the loop. Each later call to
		    // getGraphics starts a new page.
		    if (p>1)
		    	g = job.getGraphics();
			
	  	    // LOGO
	  	 	ImageIcon icon = Utils.getLogo (this, ditta.getPI(), 250, 95);
			if (icon != null) {
  	 	    	int iconWidth = icon.getIconWidth();
  	 	    	int iconHeight = icon.getIconHeight();
  	 	    	g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
  	 	    }

		    // INTESTAZIONE DITTA
			y = MARGIN + 13;
		    g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
		    g.drawString(ditta.getDenominazione(), MARGIN + 5, y);
		    if (ditta.getSottotitolo()!=null) {
			    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			    y += 12;
			    g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
			    y += 4;
		    }
		    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    y += 16;
		    g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
		    y += 14;
		    g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() + " (" + ditta.getProvincia() + ")", MARGIN + 5, y);
		    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		    y += 16;
		    if (ditta.getFax()!=null)
			    g.drawString("Tel."+ "  " + ditta.getTelefono() + " - "+"Fax"+"  " + ditta.getFax(), MARGIN + 5, y);
		    else
			    g.drawString("Tel."+ "  " + ditta.getTelefono(), MARGIN + 5, y);
		    if (ditta.getEmail()!=null) {
			    y += 11;
			    g.drawString("E-mail" + "  " + ditta.getEmail(), MARGIN + 5, y);
		    }
		    if (ditta.getSito()!=null) {
			    y += 11;
			    g.drawString("Sito WEB" + "  " + ditta.getSito(), MARGIN + 5, y);
		    }
		    y += 11;
		    g.drawString("P.I."+"  " + ditta.getPI() + " - " + "C.F."+"  " + ditta.getCF(), MARGIN + 5, y);
		    
		    // INTESTAZIONE CLIENTE
			y = MARGIN + 113;
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
		    g.drawString(cliente.getDenominazione(), widthA4-MARGIN-245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
		    y += 16;
		    g.drawString(cliente.getIndirizzo(), widthA4-MARGIN-245, y);
		    y += 13;
		    g.drawString(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")", widthA4-MARGIN-245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
		    y += 16;
		    // The client's VAT number must not be null. An empty one means a private client, and
		    // only the tax code is shown.
		    if (!cliente.getPI().isEmpty())
		    	g.drawString("P.I."+"  " + cliente.getPI() + " - "+"C.F."+"  " + cliente.getCF(), widthA4-MARGIN-245, y);
		    else
		    	g.drawString("C.F."+"  " + cliente.getCF(), widthA4-MARGIN-245, y);
		    
		    y += 4;
		    g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
		    g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
		    g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
		    g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
		    
		    // RIGA DELLA DATA
		    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    GregorianCalendar data = new GregorianCalendar();
		    g.drawString("Preventivo del " + df.format(data.getTime()), MARGIN, y); // RIGA DELLA DATA
		    g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);					// RIGA
		    
		    g.drawLine(MARGIN, y+15, MARGIN, heightA4-260); // colonna sinistra
		    g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260); // colonna destra
		    g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260); // riga fondo tabella
		    
		    // NOTE
		    int row_y = heightA4-265;
		    // The legend box grows upward by 10 points for each legend line, so its top edge
		    // depends on which exemption codes occur.
		    int line_y = row_y;
		    if (bCE10)
		    	line_y -= 10;
		    if (bCE15)
		    	line_y -= 10;
		    if (bCE10 || bCE15) {
		    	g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
		    	// sfondo grigio
		    	g.setColor(Color.LIGHT_GRAY);
		    	g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
		    	g.setColor(Color.BLACK);
		    }

		    if (bCE15) {
		    	g.setFont(Consts.FONT_TABELLA_SMALL);
		    	g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
		    	row_y -= 10;
		    }
		    
		    if (bCE10) {
		    	g.setFont(Consts.FONT_TABELLA_SMALL);
		    	g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
		    }
		    
		    // HEADER TABELLA
		    // sfondo grigio
	    	g.setColor(Color.LIGHT_GRAY);
	    	g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
	    	g.setColor(Color.BLACK);
		    g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
		    g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
		    g.drawString("Descrizione", MARGIN+5, y+30);
		    g.drawString("Importo", widthA4-MARGIN-95, y+30);
		    
		    // MOVIMENTI
		    g.setFont(Consts.FONT_TABELLA);
		    int mov_y = y + 50;
		    // Description rows that overflowed from the previous page are drawn first. They count
		    // against this page's row limit.
		    for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
		    	if (i>0)
	  	   			mov_y += 20;
		    	g.drawString( descrizione_strings_next_page.get(i), MARGIN+5, mov_y );
		    	num_righe_mov_inserite++;
		    }

		    // The split movement's amount goes on its last carried-over row. Once it is printed,
		    // the movement counts as inserted, so its index advances by one.
		    if (importo_in_sospeso) {
		    	String importo = numFormat2Dec.format(importo_next_page);
		    	int importoLen = importo.length();
		    	g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y);
		    	mov_y += 20;
		    	indice_ultimo_mov_inserito++;
		    }
		    
		    int first_mov_index = indice_ultimo_mov_inserito + 1;
		    descrizione_strings_next_page = new ArrayList<String>();
		    importo_next_page = -1f;
		    importo_in_sospeso = false;
		    
		    // The loop stops when the page is full or the movements run out. A movement that only
		    // partly fits does not update the index, so it is resumed on the next page.
		    for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
		    	
		    	Movimento mov = movimenti.get(i);
		    	
		    	String ce = mov.getCodiceEsenzione();
	  	   		String descrizione;
	  	   		if (ce==null)
	  	   			descrizione = mov.getDescrizione();
	  	   		else if (ce.equals("Esenzione IVA (Art. 10)")) {
	  	   			descrizione = mov.getDescrizione() + "*"; // * per indicare che è esente I.V.A.
	  	   		}
	  	   		else {
	  	   			descrizione = mov.getDescrizione() + "**"; // ** per indicare che è rivalsa in nome e per conto del cliente
	  	   		}

	  	   		ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
	  	   		
	  	   		boolean movimento_completato = true;
	  	   		
	  	   		for (int j = 0; j < descrizione_strings.size(); j++) {
	  	   			if (j>0)
	  	   				mov_y += 20;
	  	   			
	  	   			// Rows beyond the page limit are set aside for the next page. The amount is
	  	   			// held back, and the movement is marked incomplete.
	  	   			if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
		  	   			g.drawString( descrizione_strings.get(j), MARGIN+5, mov_y );
		  	   			num_righe_mov_inserite++;
	  	   			}
	  	   			else {
	  	   				descrizione_strings_next_page.add(descrizione_strings.get(j));
	  	   				movimento_completato = false;
	  	   			}
	  	   		}
	  	   		
	  	   		if (movimento_completato) {
	  	   			String importo;
	  	   			// Down payments are shown with a minus sign, both here and when their amount
	  	   			// is carried to the next page.
	  	   			if (mov.isAcconto()) // se è un acconto riporta l'importo con segno negativo
	  	   				importo = numFormat2Dec.format(-mov.getImporto());
	  	   			else
	  	   				importo = numFormat2Dec.format(mov.getImporto());
	  	   			int importoLen = importo.length();
		    		// Amounts are right-aligned by estimating 6 points per character, e.g.
		    		// "1.234,50" (8 chars) starts 48 points left of the right edge less 5.
		    		g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y);
		    		mov_y += 20;
		    		indice_ultimo_mov_inserito = i;
	  	   		}
	  	   		else {
	  	   			importo_in_sospeso = true;
	  	   			if (mov.isAcconto()) // se è un acconto riporta l'importo con segno negativo
	  	   				importo_next_page = -mov.getImporto();
	  	   			else
	  	   				importo_next_page = mov.getImporto();
	  	   		}
				
		    }
		    
		    // SOMMATORIA COLONNA IMPORTO
		    int start_y = heightA4 - 245;
		    String s = "Imponibile Prestazioni";
		    int l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			// The labels appear on every page, but the figures only on the last page, so
			// intermediate pages show an empty totals column.
			if (p == num_of_pages) {
			    s = numFormat2Dec.format(tot);
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
		    
			start_y += 20;
			if (ditta.getPercentualePrevidenza() > 0) {
				if (ditta.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
				if (p == num_of_pages) {
				    s = numFormat2Dec.format(contributoPrevidenza);
				    l = s.length();			
					g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
				start_y += 20;
			}
			
			s = "IVA " + numFormat.format(ditta.getPercentualeIVA()) + "%"; 
		    l = s.length();			
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if (p == num_of_pages) {
			    s = numFormat2Dec.format(IVA);
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			
			start_y += 20;
			s = "Totale Fattura";
		    l = s.length();			
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			
			// The withholding row is shown only when the client has a VAT number and the company's
			// withholding percentage is positive.
			if (!cliente.getPI().isEmpty() && ditta.getPercentualeRitenutaAcconto() > 0) {
				start_y += 20;
				s = "Ritenuta Acconto " + numFormat.format(ditta.getPercentualeRitenutaAcconto()) + "%"; 
			    l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(ritenutaAcconto);
				    l = s.length();			
					g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			}

			start_y += 20;
	    	g.setColor(Color.LIGHT_GRAY);
	    	g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
	    	g.setColor(Color.BLACK);
	    	g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
		    l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if (p == num_of_pages) {
				// Down payments already collected are deducted from the amount due.
				s = numFormat2Dec.format(nettoDaVersare-totale_acconti); // sottrae eventuali Acconti
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y + 5);
			g.drawLine(widthA4-MARGIN, y+200, widthA4-MARGIN, start_y +5);
			
			int newY = start_y+25;
			if (bollo>0) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				if (ditta.getBolloVirtuale())
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(bollo), MARGIN, newY);
				newY+=12;
			}

		    // The notes start 93 points below the last totals row and wrap at 100 characters, 10
		    // points apart.
		    if (note != null) {
		    	g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
		    	g.drawString("Note:", MARGIN, start_y + 93);
		    }
		    if (note != null) {
			    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			    ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
			    newY = start_y+93;
			    for (int i = 0; i < note_split.size(); i++) {
			    	g.drawString(note_split.get(i), MARGIN+35, newY);
			    	newY+=10;
			    }
		    }
		    
		    if (num_of_pages > 1) {
			    g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
		    }
		    
			// Each page's Graphics must be disposed before the next getGraphics call, or the page
			// is not completed.
			g.dispose(); // ALLA FINE DI OGNI PAGINA!!!
			
		} // fine ciclo pagine
	    
	    // Ending the job writes out the PDF. The stream is closed only afterwards, and only on
	    // success; an IOException thrown earlier leaves it open.
	    job.end();
	    fos.close();
	    
	    return true;
	}	
}
