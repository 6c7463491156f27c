package userinterface.gestionemovimentidialog;
import com.google.zxing.WriterException;
import components.Cliente;
import components.Ditta;
import components.Fattura;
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
import java.awt.image.BufferedImage;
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
import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.Utils;

@SuppressWarnings("serial")
public class GestioneMovimentiDialog extends JDialog
implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private MainFrame mainFrame;
	private Cliente cliente;
	/**
	 * nfCAP formats the postal code with the default number format for the default locale.
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

	// genera il PDF della fattura in regime forfettario: dati ditta, dati cliente, movimenti e totali
	private boolean generaPDFFatturaNuoviMinimi(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {

		File file = new File(path);
		FileOutputStream fos;
		try {
			// If the file cannot be opened, the user is shown a dialog and the method returns
			// false without creating the PDF job.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0;
		// 76 perché è il numero di caratteri che vengono fuori con il font corrente
		// e con la larghezza A4 e i margini settati
		final int MAX_CARATTERI_PER_RIGA = 76;
		// incrementata di una riga se manca almeno una delle due didascalie di esenzione
		int RIGHE_PER_PAGINA = 14;
		int len = movimenti.size();

		// pagine
		int num_of_descr_rows = 0;
		// This first pass only counts wrapped description rows and sums the advances, so the page
		// count is known before drawing. It must split text exactly as the drawing loop does, or
		// the page count and the rows drawn will disagree.
		for(int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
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
			ArrayList<String> al = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
			num_of_descr_rows += al.size();
			if (mov.isAcconto())
				totale_acconti += mov.getImporto();
		}
		// The row budget gains one only when at least one of the two footnotes is absent. The
		// footnote box below the table takes 10 points per footnote shown.
		if (!bCE10 || !bCE15)
			RIGHE_PER_PAGINA++;
		// Worked example: 30 description rows with 14 rows per page give ceil(30/14) = 3 pages.
		// With no movements the count is 0 pages, so the loop below draws nothing and the PDF
		// holds no page.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

		PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator( "Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;

		final int MARGIN = 20;
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);

		ArrayList<String> descrizione_strings = null;
		ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
		String importo = null;
		// NaN indica che non c'è un importo in sospeso per la pagina successiva
		float importo_next_page = Float.NaN;

		// calcola un po' di cose in anticipo
		float contributoPrevidenza = fattura.getContributoPrevidenza();
		// The total includes the pension contribution and the stamp duty on top of the taxable
		// amount.
		float totaleFattura = fattura.getImportoTotale() + contributoPrevidenza + fattura.getBollo();
		float nettoDaVersare = totaleFattura;

		int indice_ultimo_mov_inserito = -1;
		// ciclo per pagine
		for(int p = 1; p <= num_of_pages; p++) {

			int num_righe_mov_inserite = 0;
			// Page 1 uses the Graphics object taken before the loop. Each later page needs a new
			// Graphics object from the job, because the previous one is disposed at the end of
			// each iteration.
			if (p > 1)
				g = job.getGraphics();

			// logo della ditta
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {

				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}

			// scrive stringhe in alto a sx: dati ditta
			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN + 5, y);

			if (d.getSottotitolo() != null) {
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
			if (d.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

			// scrive stringhe in alto a dx: dati cliente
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
			// A client with an empty VAT number is shown with the fiscal code only. A null VAT
			// number is not handled by this check.
			if (!c.getPI().isEmpty())
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			y += 4;

			// disegna rettangolo dati cliente
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

			// scrive data fattura
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			// When an advance notice number is set, the invoice line moves up 12 points so the
			// notice line fits beneath it.
			if (fattura.getNumeroAvvisoFattura() > 0) {
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y - 12);
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("(Avviso di fattura numero " + fattura.getNumeroAvvisoFattura() + "/" + fattura.getAnnoAvvisoFattura() + " del " + df.format(fattura.getDataAvvisoFattura().getTime()) + ")", MARGIN, y);
			}
			else
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y);

			// disegna bordi tabella
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

			// prepara box ZN
			int row_y = heightA4 - 265;
			// The grey box grows upward by 10 points for each exemption footnote printed. The
			// footnotes are drawn bottom-up starting from row_y.
			int line_y = row_y;
			if (bCE10)
				line_y -= 10;
			if (bCE15)
				line_y -= 10;
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}

			// didascalia eventuali spese ZN
			if (bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72",MARGIN + 5, row_y);
				row_y -= 10;
			}
			if (bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}

			// disegna riga colorata con intestazioni
			g.setColor(Color.LIGHT_GRAY);
			// il 18 in basso al rect corrisponde all'altezza della riga
			g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);

			// scrive movimenti in tabella
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;

			// eventuali spezzoni di movimento di pagina precedente
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0)
					mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
			// An amount left pending from a split movement is drawn on the same baseline as the
			// last carried-over line. The pending index then advances past that movement.
			if (!Float.isNaN(importo_next_page)) {
				importo = numFormat2Dec.format(importo_next_page);
				int importo_len = importo.length();
				// allinea l'importo a dx
				g.drawString(importo, widthA4 - MARGIN - 5 - importo_len * 6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}

			// Drawing resumes after the last movement whose amount has already been printed. A
			// movement split across pages counts as placed only once its leftover amount is drawn
			// at the top of the next page.
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = Float.NaN;
			// The loop stops when the page's row budget is spent. A movement can still start on
			// the last free row; its lines beyond the budget go into the carry-over list instead
			// of being drawn.
			for(int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {

				Movimento mov = movimenti.get(i);

				// prepara descrizione
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null)
					descrizione = mov.getDescrizione();
				else if (ce.equals("Esenzione IVA (Art. 10)"))
					descrizione = mov.getDescrizione() + "*";
				else
					descrizione = mov.getDescrizione() + "**";
				descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

				// determina se il movimento sarà completato oppure se dovrà
				// andare su una pagina successiva
				boolean movimento_completato = true;
				// Every line of the description is visited even after the budget is exhausted.
				// This ensures all the overflow lines are queued for the next page.
				for(int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0)
						mov_y += 20;
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						// ok, inserisce riga normalmente
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					}
					else {
						// riga rimandata alla pagina successiva
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				if (movimento_completato) {
					// se movimento è stato completato (ossia tutte le sue descrizioni sono
					// avvenute in pagina attuale), inserisce importo,
					// altrimenti sarà inserito nella pagina successiva (prima del primo
					// movimento) all'inizio del for esterno
					if (mov.isAcconto())
						importo = numFormat2Dec.format(-mov.getImporto());
					else
						importo = numFormat2Dec.format(mov.getImporto());
					int importo_len = importo.length();
					// allinea l'importo a dx
					g.drawString(importo, widthA4 - MARGIN - 5 - importo_len * 6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else {
					// The amount is held back and printed beside the last carried-over line on the
					// following page, with the same sign rule as a completed movement.
					if (mov.isAcconto())
						importo_next_page = -mov.getImporto();
					else
						importo_next_page = mov.getImporto();
				}
			} // for movimenti

			// calcola e scrive i totali
			int start_y = heightA4 - 245;
			String s = "Imponibile Prestazioni";
			int l = s.length(); // per allineare verso dx
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			// The labels are repeated on every page, but the figures appear only on the last page.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}

			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;

			// riga solo se contributo presente
			if (fattura.getPercentualePrevidenza() > 0) {
				if (d.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
				}
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}

			// totale fattura
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}

			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;

			g.setColor(Color.LIGHT_GRAY);
			// 98 per fare in modo che il bordo destro sia allineato
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				// The net amount is the invoice total minus the sum of advances gathered in the
				// first pass. For example, 1000 + 40 + 2 − 300 = 742.
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			// bordi colonna importi
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
			g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);

			// dicitura del regime fiscale
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y + 25);
			g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y + 37);
			int newY = start_y + 49;
			// The stamp duty line appears only when the stamp amount is positive. Its wording
			// depends on whether the company pays the stamp duty virtually.
			if (fattura.getBollo() > 0) {
				if (d.getBolloVirtuale())
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			// box del pagamento
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
			g.drawString("Banca:", MARGIN, start_y + 80);
			g.drawString("IBAN:", MARGIN, start_y + 92);
			String note = fattura.getNote();
			if (note != null)
				g.drawString("Note:", MARGIN, start_y + 108);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
			// Bank and IBAN values set on the invoice take precedence over the company's defaults.
			g.drawString(fattura.getBanca() != null ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			g.drawString(fattura.getIBAN() != null ? fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
			if (note != null) {
				// note spezzate su righe da 100 caratteri
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y + 108;
				for(int i = 0; i < note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
			}
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);

				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}
			// The QR image is generated again for every page and placed at the bottom-left, over
			// the payment area.
			if (mainFrame.getGenerateQR()) {
				BufferedImage qr = generateQRCode(cliente, fattura, totaleFattura);
				g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
			}
			g.dispose();
		}

		// chiude il documento PDF
		job.end();
		fos.close();

		return true;
	}

}
