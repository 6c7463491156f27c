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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener,
									ActionListener,
									WindowListener,
									MouseListener {
	
	/**
	 * Shared across every invoice this dialog renders, so the CAP format is set once for the whole
	 * class.
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance(); //Serve a formattare il CAP

	
	/**
	 * Genera PDF dell'avviso di fattura ordinario
	 */
	private boolean generaPDFAvvisoFatturaOrdinario(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
		
		File file = new File(path);
		FileOutputStream fos = null;
		// If the file cannot be opened, the user is shown a message and false is returned before
		// any PDF work starts.
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"
									+file.getCanonicalPath()
								+"\n\n"
								+"Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//Determina i numeri di pagine del PDF
		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0.0f;
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		// This pre-pass must add the "*" or "**" suffix in the same way as the drawing loop.
		// Otherwise the wrapped row count differs and the page count no longer matches what is
		// drawn.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null) {
				descrizione = mov.getDescrizione();
			} else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione()+"*";
				bCE10 = true;
			} else {
				descrizione = mov.getDescrizione()+"**";
				bCE15 = true;
			}
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			if (mov.isAcconto()) {
				totale_acconti += mov.getImporto();
			}
		}
		// The footer reserves one 10-unit row per exemption note, so a page gains one table row
		// unless both notes are needed. With 30 description rows, 15 rows per page and one note,
		// that gives ceil(30/15) = 2 pages.
		if (!bCE10 || !bCE15) {
			//Una riga in più se non servono entrambe le note di esenzione
			RIGHE_PER_PAGINA += 1;
		}
		// Pages come from the total wrapped description rows, not the movement count. Zero
		// movements give zero pages, so no page is drawn at all.
		int num_of_pages = new Float(Math.ceil(
								new Integer(num_of_descr_rows).floatValue()/
								new Integer(RIGHE_PER_PAGINA).floatValue()
							)).intValue();
		
		
		PDFJob job = new PDFJob(fos, "Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+
									" della ditta "+d.getDenominazione()+
									" al cliente "+c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		float IVA = avviso_fattura.getIVA();
		float totaleFattura = avviso_fattura.getImportoTotale()+
						contributoPrevidenza +
						IVA +
						avviso_fattura.getBollo();
		float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
		// The net amount is the total minus the withholding, and the withholding is always
		// subtracted here. The withholding row, however, is drawn only when the customer has a
		// P.I.
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
		int indice_ultimo_mov_inserito = -1;
		
		// Each pass draws one full page: header, customer box, table frame and summary labels are
		// repeated, but the summary amounts are printed only when p == num_of_pages.
		for (int p = 1; p <= num_of_pages; p++) {
			int num_righe_mov_inserite = 0;
			if (p > 1) {
				 // The first page uses the graphics object obtained before the loop. Every later
				 // page needs a fresh one from the job, and each one is disposed at the end of its
				 // iteration.
				 g = job.getGraphics();
			}
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(),
					(widthA4-MARGIN-iconWidth),
					MARGIN,
					iconWidth,
					iconHeight, null);
			}
			int y = MARGIN+13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			if (d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);
				y += 4;
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null) {
				g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
			} else {
				g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);
			}
			if (d.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  "+d.getPI() + " - C.F.  "+d.getCF(), MARGIN+5, y);
			
			y = MARGIN+113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// Assumes the customer's P.I. is never null. An empty P.I. prints only the C.F.
			if (!c.getPI().isEmpty()) {
				g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			} else {
				g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			}
			y += 4;
			
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" del "+df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			
			g.drawLine(MARGIN,y+15,widthA4-MARGIN,y+15);
			g.drawLine(MARGIN,y+15,MARGIN,heightA4-260);
			g.drawLine(widthA4-MARGIN,y+15,widthA4-MARGIN,heightA4-260);
			g.drawLine(MARGIN,heightA4-260,widthA4-MARGIN,heightA4-260);
			
			int row_y = heightA4-265;
			int line_y = row_y;
			if (bCE10) {
				line_y -= 10;
			}
			if (bCE15) {
				line_y -= 10;
			}
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN,line_y,widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				
				// Shades the area behind the exemption notes, between the separator line and the
				// bottom edge of the table.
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
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN,y+35,widthA4-MARGIN,y+35);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			
			g.drawString("Descrizione", MARGIN+5, y+30);
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			g.setFont(Consts.FONT_TABELLA);
			
			//Inserisce i movimenti avanzati (se ci sono)
			int mov_y = y+50;
			// Carried-over lines are drawn first and counted against this page's row limit. They
			// are never checked against the limit, so a very long description can overrun the
			// page.
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0) {
					mov_y += 20;
				}
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// Relies on the carried amount being above zero. A carried advance payment is stored
			// as a negative value, so its amount is not drawn and the movement index does not
			// advance.
			if (importo_next_page > 0.0f) {
				String importo = numFormat2Dec.format(importo_next_page);
				int importoLen = importo.length();
				// Amounts are right-aligned by estimating 6 units per character. "1.234,50" is 8
				// characters, so it starts 48 units left of the right edge minus 5.
				g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}
			
			// A movement whose last lines were carried over counts as placed only once its amount
			// is drawn above; the next movement to draw always starts right after it.
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1.0f;
			
			// Stops once the page has RIGHE_PER_PAGINA description rows. Lines of a movement past
			// that limit are held for the next page, along with its amount.
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null) {
					descrizione = mov.getDescrizione();
				} else if (ce.equals("Esenzione IVA (Art. 10)")) {
					descrizione = mov.getDescrizione()+"*";
				} else {
					descrizione = mov.getDescrizione()+"**";
				}
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				boolean movimento_completato = true;
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0) {
						mov_y += 20;
					}
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					} else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				if (movimento_completato) {
					String importo;
					if (mov.isAcconto()) {
						// Advance payments appear as negative amounts in the table, and their
						// total is subtracted from the net amount at line 371.
						importo = numFormat2Dec.format(-mov.getImporto());
					} else {
						importo = numFormat2Dec.format(mov.getImporto());
					}
					int importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				} else {
					// When a description is split across pages, its amount is printed beside the
					// last line on the following page. Advance payments are negated here the same
					// way they are at line 283.
					if (mov.isAcconto()) {
						importo_next_page = -mov.getImporto();	
					} else {
						importo_next_page = mov.getImporto();
					}
				}
			}
			
			//Riepilogo costi
			int start_y = heightA4-245;
			String s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			start_y += 20;
			if (avviso_fattura.getPercentualePrevidenza() > 0.0f) {
				if (d.getPrevidenza().equals("CON_CASSA")) {
					s = "Contributo cassa di previdenza "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
				} else {
					s = "Contributo INPS "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
				}
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
				start_y += 20;
			}
			s = "IVA " + numFormat.format(avviso_fattura.getPercentualeIVA())+"%";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			
			//Ritenuta d'acconto solo se il cliente ha la PI:
			if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0.0f) {
				start_y += 20;
				s = "Ritenuta Acconto "+numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto())+"%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(ritenutaAcconto);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			}
			
			start_y += 20;
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99,start_y-14,98,18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				// Advance payments are subtracted again at this point because totaleFattura is
				// built from getImportoTotale. Example: 1000 net, 200 of advances, 100 of
				// withholding gives 700.
				s = numFormat2Dec.format(nettoDaVersare-totale_acconti);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			
			g.drawLine(widthA4-MARGIN-100,y+15,widthA4-MARGIN-100,start_y+5);
			g.drawLine(widthA4-MARGIN,y+200,widthA4-MARGIN,start_y+5);
			
			int newY = start_y + 25;
			if (avviso_fattura.getBollo() > 0.0f) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				if (d.getBolloVirtuale()) {
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				} else {
					g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
				}
				newY += 12;
			}
			if (avviso_fattura.isEsigibilitaDifferita()) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 "+
						"del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalità di pagamento:", MARGIN, start_y+53);
			g.drawString("Banca:", MARGIN, start_y+65);
			g.drawString("IBAN:", MARGIN, start_y+77);
			String note = avviso_fattura.getNote();
			if (note != null) {
				g.drawString("Note:", MARGIN, start_y+93);
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN+105, start_y+53);
			// The bank and IBAN set on the invoice take precedence; when they are null, the
			// company's own values are used.
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN+35, start_y+65);
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN+35, start_y+77);
			if (note != null) {
				//Divide le note in righe
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y+93;
				for (int i = 0; i < note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}
			
			if (num_of_pages > 1) {
				//Scrive il numero di pagina
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			
			g.dispose();
		}
		
		// The job must be ended before the stream is closed so the PDF is completely written out.
		job.end();
		fos.close();
		return true;
	}
}
