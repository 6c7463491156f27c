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

public class GestioneMovimentiDialog extends JDialog
		implements ComponentListener, ActionListener, WindowListener, MouseListener {

	/**
	 * This formatter is shared by every instance and used only to print postal codes.
	 */
	private static java.text.NumberFormat nfCAP = java.text.NumberFormat.getNumberInstance();

	/**
	 * Writes the invoice notice as a paginated PDF to path. It returns false only when the file
	 * cannot be opened, after showing an error dialog. Later I/O errors are thrown.
	 */
	private boolean generaPDFAvvisoFatturaNuoviMinimi(Ditta d, Cliente c, String path,
			AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti)
			throws HeadlessException, IOException {
		
		File file = new File(path);
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() +
					"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
				
		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0;

		int RIGHE_PER_PAGINA = 14,
				MAX_CARATTERI_PER_RIGA = 76;
		int len = movimenti.size();
		int num_of_descr_rows = 0;

		// The first pass only counts wrapped description rows, to size the page count. It also
		// records which exemption markers the legend will need, and sums the advance payments to
		// subtract from the total.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			
			// Calcolo il totale righe di descrizione
			// tengo conto anche delle esenzioni
			
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			
			// The suffix rules here must match the second pass below. Otherwise the row count and
			// the rows actually drawn disagree. Any non-null code other than the Art. 10 text is
			// treated as the "**" kind.
			if (ce == null)
				descrizione = mov.getDescrizione();
			else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione() + "*";
				bCE10 = true;
			}
			else {
				descrizione = mov.getDescrizione() + "**";
				bCE15 = true;
			}
			
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
	
			if (mov.isAcconto())
				totale_acconti += mov.getImporto();
		}
		
		// The legend holds at most one line unless both exemption kinds occur, so the table gets
		// one more row. With no exemptions, or only one kind, a page holds 15 rows instead of 14.
		if (!bCE10 || !bCE15)
			RIGHE_PER_PAGINA++;
		
		// Pages are the description rows divided by rows per page, rounded up. For example, 30
		// rows at 14 per page gives 2.14, so 3 pages. With no movements this is 0, no page is
		// drawn and the job is ended empty.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() /
				new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

		PDFJob job = new PDFJob(fos, "Avviso di fattura numero " + avviso_fattura.getNumero() + "/" +
				avviso_fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());

		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		int widthA4 = ((int) job.getPageDimension().width),
				heightA4 = ((int) job.getPageDimension().height), MARGIN = 20;

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		// descrizione e importo di movimenti spostati in pagina successiva
		// in quanto non ancora completati
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		// -1 means no amount is carried to the next page. It is reset at every page together with
		// the carried description lines.
		float importo_next_page = -1;
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		// The total includes the pension contribution and the stamp duty on top of the taxable
		// amount.
		float totaleFattura = avviso_fattura.getImportoTotale() + contributoPrevidenza + avviso_fattura.getBollo();
		float nettoDaVersare = totaleFattura;
		// Index of the last movement whose amount has been printed. Each page resumes from the
		// movement after it.
		int indice_ultimo_mov_inserito = -1;

		for (int p = 1; p <= num_of_pages; p++) {
			
			int num_righe_mov_inserite = 0;
			
			// The first page uses the Graphics taken before the loop. Every later page asks the
			// job for a new one, because dispose() at the end of each pass closes that page.
			if (p > 1)
				g = job.getGraphics();
			
			// The logo is looked up by the company's VAT number for every page. A null icon simply
			// leaves the top-right corner empty.
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			
			if (icon != null) {
				int iconWidth = icon.getIconWidth(),
						iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}

			//set y just below the margin
			int y = MARGIN + 13;
			//set to FONT_FATTURA_DITTA_BIG font
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString(d.getDenominazione(), MARGIN + 5, y);
			// Stampo il sottotitolo
			if (d.getSottotitolo() != null) {
				//set to FONT_FATTURA_DITTA_SMALL font
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString(d.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}
			//set to FONT_FATTURA_DITTA_MEDIUM font
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString(d.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
			//set to FONT_FATTURA_DITTA_SMALL font
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null)
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
			else
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
			if (d.getEmail() != null) {
				y += 11;
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			y += 11;
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

			// dati cliente

			y = MARGIN + 113;

			//set to FONT_FATTURA_CLIENTE_BIG font
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
			g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
			//set to FONT_FATTURA_CLIENTE_MEDIUM font
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
			g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
			y += 13;
			//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4
					- MARGIN - 245, y);
			//set to FONT_FATTURA_CLIENTE_SMALL font
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// An empty VAT number marks a private client, who is shown with the tax code only.
			// getPI() must not return null here.
			if (!c.getPI().isEmpty()) //e' una ditta
				//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);

			y += 4;

			//draw Line on Graphics at (x=widthA4 - MARGIN - 250,y=MARGIN + 100)
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			//draw Line on Graphics at (x=widthA4 - MARGIN,y=MARGIN + 100)
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			//draw Line on Graphics at (x=widthA4 - MARGIN - 250,y=y)
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			//draw Line on Graphics at (x=widthA4 - MARGIN - 250,y=MARGIN + 100)
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
			//set to FONT_FATTURA_DITTA_MEDIUM font
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			//draw String on Graphics at (x=MARGIN,y=y)
			g.drawString("Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() + " del " +
					df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			//draw Line on Graphics at (x=MARGIN,y=y + 15)
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			//draw Line on Graphics at (x=MARGIN,y=y + 15)
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			//draw Line on Graphics at (x=widthA4 - MARGIN,y=y + 15)
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			//draw Line on Graphics at (x=MARGIN,y=heightA4 - 260)
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

			// The exemption legend is stacked upward from the bottom of the table. Each present
			// kind takes 10 points. The gray box above it is sized to fit, so line_y must be
			// adjusted before the box is drawn.
			int row_y = heightA4 - 265;
			int line_y = row_y;
			
			if (bCE10)
				line_y -= 10;
			if (bCE15)
				line_y -= 10;

			// legenda richiedo dinamicamente spazio per collegenda esenzioni
			if (bCE10 || bCE15) {
				//draw Line on Graphics at (x=MARGIN,y=line_y)
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				//set to LIGHT_GRAY color
				g.setColor(Color.LIGHT_GRAY);
				//fill rect at (x=MARGIN + 1,y=line_y + 1) with width=widthA4 - MARGIN * 2 - 101 and height=heightA4
						//- 262 - line_y
				g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
				//reset to BLACK color
				g.setColor(Color.BLACK);
			}

			// The Art. 15 line is drawn at the lowest position and the Art. 10 line above it, so
			// the order of these two blocks sets the legend order.
			if (bCE15) {
				//set to FONT_TABELLA_SMALL font
				g.setFont(Consts.FONT_TABELLA_SMALL);
				//draw String on Graphics at (x=MARGIN + 5,y=row_y)
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
				row_y -= 10;
			}
			if (bCE10) {
				//set to FONT_TABELLA_SMALL font
				g.setFont(Consts.FONT_TABELLA_SMALL);
				//draw String on Graphics at (x=MARGIN + 5,y=row_y)
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}

			//set to LIGHT_GRAY color
			g.setColor(Color.LIGHT_GRAY);
			//fill rect at (x=MARGIN + 1,y=y + 16) with width=widthA4 - MARGIN * 2 - 2 and height=18
			g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
			//reset to BLACK color
			g.setColor(Color.BLACK);
			//draw Line on Graphics at (x=MARGIN,y=y + 35)
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			//set to FONT_INTESTAZIONE_TABELLA font
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			//draw String on Graphics at (x=MARGIN + 5,y=y + 30)
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			//draw String on Graphics at (x=widthA4 - MARGIN - 95,y=y + 30)
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
			//set to FONT_TABELLA font
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;
	
			// The leftover description lines of a movement split across pages are drawn first.
			// They count toward this page's row limit.
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0)
					mov_y += 20;
				//draw String on Graphics at (x=MARGIN + 5,y=mov_y)
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
			
			// The carried amount finishes the split movement, so the index advances past it as if
			// it had completed on the previous page.
			if (importo_next_page > 0) {
				
				String importo = numFormat2Dec.format(importo_next_page);
				//get String length
				int importoLen = importo.length();
				//draw importo on Graphics at (x=widthA4 - MARGIN - 5 - importoLen * 6,y=mov_y)
				g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}
			
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1;

			// This stops when the page's row budget is used up or the movements run out. A
			// movement that begins here but overflows is not marked as inserted.
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				
				if (ce == null)
					descrizione = mov.getDescrizione();
				else if (ce.equals("Esenzione IVA (Art. 10)"))
					descrizione = mov.getDescrizione() + "*";
				else
					descrizione = mov.getDescrizione() + "**";
				
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);				
				boolean movimento_completato = true;
				
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0)
						mov_y += 20;

					// Rows past the page budget are queued for the next page, and the movement's
					// amount is deferred with them. The amount is always printed on the same line
					// as the last description row.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						//draw String on Graphics at (x=MARGIN + 5,y=mov_y)
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					} else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if (movimento_completato) {
					String importo;
					
					// Advance payments are printed negated, so they read as deductions in the
					// table.
					if (mov.isAcconto())
						importo = numFormat2Dec.format(-mov.getImporto());
					else
						importo = numFormat2Dec.format(mov.getImporto());
					
					int importoLen = importo.length();
					//draw importo on Graphics at (x=widthA4 - MARGIN - 5 - importoLen * 6,y=mov_y)
					g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				} else {
					// The amount of a split movement is saved with the same sign rule, to be
					// printed after its remaining lines on the next page.
					if (mov.isAcconto())
						importo_next_page = -mov.getImporto();
					else
						importo_next_page = mov.getImporto();
				}
			}

			int start_y = heightA4 - 245;
			String s = "Imponibile Prestazioni";
			//get String length
			int l = s.length();
			//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);

			// The labels repeat on every page, but the values are printed only on the last one.
			// Intermediate pages show an empty totals box.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;

			// The contribution row appears only for a positive percentage. When it is absent, the
			// rows below move up by 20 points.
			if (avviso_fattura.getPercentualePrevidenza() > 0) {

				// Only "CON_CASSA" selects the pension fund wording. Any other value prints the
				// INPS wording.
				if (d.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
	
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
					g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
				}
				//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}
			
			s = "Totale Fattura";
			l = s.length();
			//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);

			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			//set to LIGHT_GRAY color
			g.setColor(Color.LIGHT_GRAY);
			//fill rect at (x=widthA4 - MARGIN - 99,y=start_y - 14) with width=98 and height=18
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			//reset to BLACK color
			g.setColor(Color.BLACK);
			//set to FONT_TABELLA_BOLD font
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);

			if (p == num_of_pages) {
				// The net amount is the invoice total minus every advance payment in the list. For
				// example, a total of 1000 with advances of 300 prints 700,00.
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=y + 15)
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
			//draw Line on Graphics at (x=widthA4 - MARGIN,y=y + 240)
			g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);
			//set to FONT_FATTURA_SMALLER font
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			//draw String on Graphics at (x=MARGIN,y=start_y + 25)
			g.drawString(
					"- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva",
					MARGIN, start_y + 25);
			//draw String on Graphics at (x=MARGIN,y=start_y + 37)
			g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN,
					start_y + 37);
			
			// newY tracks the line after the fixed tax notice, so the stamp duty note only shifts
			// later text when a duty is present.
			int newY = start_y + 49;
			
			if (avviso_fattura.getBollo() > 0) {
				
				if (d.getBolloVirtuale())
					//draw String on Graphics at (x=MARGIN,y=newY)
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					//draw String on Graphics at (x=MARGIN,y=newY)
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);

				newY += 12;
			}
			
			//set to FONT_FATTURA_DITTA_SMALL_BOLD font
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			//draw String on Graphics at (x=MARGIN,y=start_y + 68)
			g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
			//draw String on Graphics at (x=MARGIN,y=start_y + 80)
			g.drawString("Banca:", MARGIN, start_y + 80);
			//draw String on Graphics at (x=MARGIN,y=start_y + 92)
			g.drawString("IBAN:", MARGIN, start_y + 92);
			String note = avviso_fattura.getNote();

			if (note != null)
				//draw String on Graphics at (x=MARGIN,y=start_y + 108)
				g.drawString("Note:", MARGIN, start_y + 108);

			//set to FONT_FATTURA_DITTA_SMALL font
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			//draw String on Graphics at (x=MARGIN + 105,y=start_y + 68)
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
			//draw String on Graphics at (x=MARGIN + 35,y=start_y + 80)
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			//draw String on Graphics at (x=MARGIN + 35,y=start_y + 92)
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);

			if (note != null) {
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				// Notes wrap every 100 characters, 10 points apart, starting from a fixed offset
				// below the payment details.
				newY = start_y + 108;

				for (int i = 0; i < note_split.size(); i++) {
					//draw String on Graphics at (x=MARGIN + 35,y=newY)
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
			}

			// The page counter is printed only when there is more than one page.
			if (num_of_pages > 1) {
				//set to FONT_FATTURA_SMALLER font
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				//draw String on Graphics at (x=widthA4 - MARGIN - 60,y=heightA4 - MARGIN)
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}

			g.dispose();
		}

		// The job is finished before the stream is closed, so the PDF trailer is written to an
		// open stream.
		job.end();
		fos.close();
		return true;
	}
}
