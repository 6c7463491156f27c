package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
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
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import utils.Consts;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	//avviso di fattura
	private boolean generaPDFAvvisoFatturaMinimiPre2012(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		File file = new File(path);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			// On failure the user is told and false is returned before any PDF work starts.
			// Nothing else is left open at this point.
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//determino la presenza di movimenti con esenzione IVA e le spese in conto cliente
		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0f;
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;
		int len = movimenti.size();
		Movimento mov;
		String descrizione, ce;
		int num_of_descr_rows = 0;
		for (int i=0; i<len; i++)
		{
			mov = movimenti.get(i);
			ce = mov.getCodiceEsenzione();
			if (ce == null) descrizione = mov.getDescrizione();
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
			// This pre-pass must append the same "*" or "**" suffixes as the drawing loop below,
			// because the suffix can push a description onto an extra wrapped row. If the two
			// disagree, the page count no longer matches the rows actually drawn.
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			if (mov.isAcconto()) totale_acconti += mov.getImporto();
		}
		//calcolo le pagine necessarie
		if (!bCE10 || !bCE15) RIGHE_PER_PAGINA++;		
		// Ceiling division of wrapped rows by rows per page. For example, 31 rows at 15 per page
		// gives 2.07, so 3 pages. With no movements this yields 0 pages: nothing is drawn, but the
		// job is still ended and the file written.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue()/new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
		
		PDFJob job = new PDFJob(fos, "Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		//pagina A4
		Graphics g = job.getGraphics();			
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		final NumberFormat numFormat = NumberFormat.getInstance();
		final NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		ImageIcon icon;
		String importo;
		String s;
		int l;
		ArrayList<String> descrizione_strings;
		ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
		float importo_next_page = -1f;
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		// totaleFattura is imponibile plus previdenza plus bollo. For example, 1000 + 40 + 2 =
		// 1042. With a ritenuta of 200 the net is 842, and with 300 in acconti the printed net to
		// pay becomes 542.
		float totaleFattura = avviso_fattura.getImportoTotale() + contributoPrevidenza + avviso_fattura.getBollo();
		float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
		int num_righe_mov_inserite, first_mov_index;
		boolean movimento_completato;
		int indice_ultimo_mov_inserito = -1;
		int line_y;
		
		//ciclo su tutte le pagine necessarie
		for (int p=1; p<=num_of_pages; p++)
		{
			// The row count restarts on every page. Carried-over lines below are counted in it
			// too.
			num_righe_mov_inserite = 0;			
			if (p > 1)  //non è la prima pagina
			{
				// The graphics for page 1 are taken before the loop. Each later page needs its own
				// graphics, because the previous one is disposed at the end of each iteration.
				g = job.getGraphics();
			}			
			//logo ditta
			icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null)
			{
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			//dati ditta
			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			// The company block grows downward only by the optional lines that are present. The
			// client block starts at a fixed height, so it does not move with it.
			if (d.getSottotitolo() != null)
			{
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);				
				y += 4;
			}
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN+5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null) g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN+5, y);
			else g.drawString("Tel.  " + d.getTelefono(), MARGIN+5, y);
			if (d.getEmail() != null)
			{
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN+5, y);
			}
			if (d.getSito() != null)
			{
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN+5, y);
			//dati cliente
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// getPI() must not be null here; an empty string means the client has only a C.F.
			if (!c.getPI().isEmpty()) g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
			else g.drawString("C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
			//box dati cliente
			y += 4;
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			//numero avviso
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() + " del " + df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			//box movimenti
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
			g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
			g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);
			//spese in conto cliente o esenzione IVA
			int row_y = heightA4-265;
			line_y = row_y;
			if (bCE10) line_y -= 10;
			if (bCE15) line_y -= 10;
			if (bCE10 || bCE15)
			{
				g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
				g.setColor(Color.BLACK);
			}
			if (bCE15)
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
				row_y -= 10;
			}
			if (bCE10)
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}
			//sfondo voci movimenti
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
			g.setColor(Color.BLACK);
			//linea sotto titoli movimenti
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			//intestazioni movimenti
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN+5, y+30);			
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			//movimenti
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y+50;
			//inserisco le righe avanzate dalla pagina precedente
			for (int i=0; i<descrizione_strings_next_page.size(); i++)
			{
				if (i>0) mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// A movement cut off by the previous page has its amount drawn beside its last carried
			// line. It then counts as completed, so the index advances to that movement.
			if (!descrizione_strings_next_page.isEmpty()) //l'importo del movimento è avanzato 
			{
				importo = numFormat2Dec.format(importo_next_page);
				l = importo.length();
				// The amount is right-aligned on an estimate of 6 points per character, measured
				// from the right border of the table. The same estimate is used for every label
				// and value in the totals column.
				g.drawString(importo, widthA4-MARGIN-5-l*6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}
			// The carry-over buffer is reset only after it has been drawn. A movement that
			// overflows on this page refills it for the next one.
			first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<>();
			importo_next_page = -1f;
			//inserisco i movimenti
			for (int i=first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i<len) ; i++)
			{
				mov = movimenti.get(i);
				ce = mov.getCodiceEsenzione();
				if (ce == null) descrizione = mov.getDescrizione();
				else
				if (ce.equals("Esenzione IVA (Art. 10)"))
				{
					descrizione = mov.getDescrizione() + "*";
				}
				else descrizione = mov.getDescrizione() + "**";				
				descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				movimento_completato = true;
				for (int j=0; j<descrizione_strings.size(); j++)
				{
					if (j>0) mov_y += 20;
					// Once the page is full, the remaining lines of this description are queued
					// instead of drawn. The loop then ends, so at most one movement is ever split
					// across a page boundary.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
					{
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					}
					else //la pagina è piena
					{						
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				if (movimento_completato)
				{
					//importo
					if (mov.isAcconto()) importo = numFormat2Dec.format(-mov.getImporto());
					else importo = numFormat2Dec.format(mov.getImporto());
					l = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-l*6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else if (mov.isAcconto()) importo_next_page = -mov.getImporto();
				else importo_next_page = mov.getImporto();
			}
			//totale
			int start_y = heightA4-245;
			s = "Imponibile Prestazioni";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			// The total labels and the rules between them are drawn on every page, but their
			// values appear only on the last page.
			if (p == num_of_pages) //ultima pagina
			{
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			//contributo previdenza
			if (avviso_fattura.getPercentualePrevidenza() > 0)
			{					
				start_y += 20;
				if (d.getPrevidenza().equals("CON_CASSA")) s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				else s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) //ultima pagina
				{
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			}
			//totale fattura
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) //ultima pagina
			{
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			//ritenuta acconto
			if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0f)
			{					
				start_y += 20;
				s = "Ritenuta Acconto " + numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto()) + "%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) //ultima pagina
				{
					s = numFormat2Dec.format(ritenutaAcconto);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			}
			//netto da versare
			start_y += 20;
			//sfondo			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) //ultima pagina
			{
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);			
			//separatore
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
			g.drawLine(widthA4-MARGIN, y+240, widthA4-MARGIN, start_y+5);
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			//dichiarazione agevolazioni
			g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, start_y+25);
			int newY = start_y + 37;
			//bollo virtuale o su copia originale
			if (avviso_fattura.getBollo() > 0)
			{
				if (d.getBolloVirtuale()) g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			if (avviso_fattura.isEsigibilitaDifferita()) g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalità di pagamento:", MARGIN, start_y+68);
			g.drawString("Banca:", MARGIN, start_y+80);
			g.drawString("IBAN:", MARGIN, start_y+92);
			String note = avviso_fattura.getNote();
			if (note != null) g.drawString("Note:", MARGIN, start_y+108);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN+105, start_y+68);
			// Bank and IBAN on the avviso override the company defaults when they are set.
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN+35, start_y+80);
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN+35, start_y+92);
			//stampo eventuali note
			if (note != null)
			{
				// Notes are wrapped at 100 characters and printed 10 points apart, starting on the
				// "Note:" label line.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y+108;
				for (int i=0; i<note_split.size(); i++)
				{
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}
			//numero di pagina
			if (num_of_pages > 1)
			{
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			g.dispose();
		}
		job.end();
		fos.close();
		return true;
	}
}
