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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener,
	WindowListener, MouseListener
{
	/**
	 * This formatter is shared by every call and is used to print the company and client postal
	 * codes.
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	private boolean generaPDFAvvisoFatturaNuoveIniziative(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura,
            ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		File file = new File(path);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath()
				+ "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
				"Errore", JOptionPane.ERROR_MESSAGE);
			// The caller gets false after the error dialog. No PDF job is started and no stream is
			// left open.
			return false;
		}

		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0.0f;
		
		// This is a limit on description rows per page, not on movements, because one movement can
		// wrap over several rows.
		int RIGHE_PER_PAGINA = 14;
		final int MAX_CARATTERI_PER_RIGA = 76;
		
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		// This first pass uses the same suffix rules and the same wrap width as the drawing loop.
		// The page count depends on the two matching, so change both together.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null) {
				descrizione = mov.getDescrizione();
			}
			else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione() + "*";
				bCE10 = true;
			} else {
				descrizione = mov.getDescrizione() + "**";
				bCE15 = true;
			}
			
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			
			if (mov.isAcconto()) {
				// Advances are added as positive amounts here and taken off the invoice total only
				// in the net amount, while each advance row is printed with a negated amount.
				totale_acconti += mov.getImporto();
			}
		}
				
		// Each exemption note takes the space of one row at the bottom of the box, so the extra
		// row is added only when at most one of the two notes is printed.
		if (!bCE10 || !bCE15) {
			// Una riga in più se in fondo al riquadro non ci sono entrambe le note
			RIGHE_PER_PAGINA++;
		}
		
	    // Pages are counted from wrapped description rows, not from movements: 30 rows at 15 rows
	    // per page gives ceil(30/15) = 2 pages. With an empty list the count is 0, so no page is
	    // drawn before the job ends.
	    int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();

		PDFJob job = new PDFJob(fos, "Avviso di fattura numero " 
		    + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() 
		    + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		final int widthA4 = (int)job.getPageDimension().width;
		final int heightA4 = (int)job.getPageDimension().height;
		final int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		int indice_ultimo_mov_inserito = -1;
		String s;
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
		
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		float IVA = avviso_fattura.getIVA();
        // The invoice total is taxable amount + VAT + pension contribution + stamp duty. The net
        // amount to pay then subtracts the advances.
        float totaleFattura = avviso_fattura.getImportoTotale() + IVA + contributoPrevidenza + avviso_fattura.getBollo();
		
		// Inizio pagine
		for (int p = 1; p <= num_of_pages; p++) 
		{
			int num_righe_mov_inserite = 0;
			if (p > 1) {
				// The first page's Graphics comes from before the loop. Each later page needs a
				// new one because dispose at the end of the page closes it.
				g = job.getGraphics();
			}
			
			// Intestazione (ditta)
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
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
			
			// Dati cliente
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
			// Only the empty check is made here, so a null client VAT number would fail at this
			// line, unlike the null-tolerant check used for the footer note.
			if (!c.getPI().isEmpty())
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			y += 4;
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
			
			// Avviso fattura
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno()
			    + " del " + df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
						
			// The notes are drawn upward from the bottom of the box. The grey band above them is
			// raised by 10 points for each note present.
			int row_y = heightA4 - 265;
			int line_y = row_y;
			
			if (bCE10) {
				line_y -= 10;
			}
			
			if (bCE15) {
				line_y -= 10;
			}
			
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN + 1, line_y + 1, widthA4 - 2 * MARGIN - 101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}
			
			// The "**" note is drawn first, on the lowest line, so the "*" note sits above it.
			if (bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
				row_y -= 10;
			}
			
			if (bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN + 1, y + 16, widthA4 - 2 * MARGIN - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
			g.setFont(Consts.FONT_TABELLA);
			
			int mov_y = y + 50;
			
			// Rows left over from a movement split at the end of the previous page are printed
			// first. They count against this page's row limit.
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0) {
					mov_y += 20;
				}
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
			
			// Movimento rimasto a metà nella pagina precedente (l'importo può essere negativo per gli acconti)
			if (!descrizione_strings_next_page.isEmpty()) {
				s = numFormat2Dec.format(importo_next_page);
				int len2 = s.length();
				// Right alignment assumes about 6 points per character. A 7-character amount such
				// as "1.234,56" starts 42 points left of the column's right edge, less the
				// padding.
				g.drawString(s, widthA4 - MARGIN - 5 - len2 * 6, mov_y);
				mov_y += 20;
				// The movement carried over is always the one right after the last completed
				// index, so the index moves on by one once its amount has been printed.
				indice_ultimo_mov_inserito = indice_ultimo_mov_inserito + 1;
			}
			
			// The carry-over state is reset only after it has been drawn, so a split movement is
			// carried exactly one page forward.
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1.0f;
			
			// The loop stops as soon as the page is full or the list ends. Any movement not
			// reached starts the next page after the carried-over one.
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);
				
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null) {
					descrizione = mov.getDescrizione();
				}
				else if (ce.equals("Esenzione IVA (Art. 10)")) {
					descrizione = mov.getDescrizione() + "*";
				} else {
					descrizione = mov.getDescrizione() + "**";
				}
				
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				boolean movimento_completato = true;
				
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0) {
						mov_y += 20;
					}
					
					// When the page is full, the remaining rows of this movement are kept for the
					// next page. Its amount is held back so that it appears beside the movement's
					// last row.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					} else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if (movimento_completato) {
					if (mov.isAcconto()) {
						s = numFormat2Dec.format(-mov.getImporto());
					} else {
						s = numFormat2Dec.format(mov.getImporto());
					}
					int len2 = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - len2 * 6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				} else {
					if (mov.isAcconto()) {
						importo_next_page = -mov.getImporto();
					} else {
						importo_next_page = mov.getImporto();
					}
				}
			}
			
			// Imponibile prestazioni
			int start_y = heightA4 - 245;
			s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			// The label rows appear on every page, but the amounts appear only on the last page,
			// after every movement has been listed.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			
			// Previdenza
			if (avviso_fattura.getPercentualePrevidenza() > 0) {
				if (d.getPrevidenza().equals("CON_CASSA")) {
					s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				} else {
					s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				}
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
			
			// IVA
			s = "IVA " + numFormat.format(avviso_fattura.getPercentualeIVA()) + "%";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
						
			// Totale fattura		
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
			
			// Netto da versare
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				// Example: a total of 1.220,00 with 200,00 in advances gives a net amount of
				// 1.020,00.
				s = numFormat2Dec.format(totaleFattura - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
			g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
			
			// Dettagli campi aggiuntivi piede di pagina
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			
			// The withholding note is printed only for clients with a VAT number. An empty or null
			// value skips it.
			if (!Utils.isNullOrEmpty(c.getPI())) {
				g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
			}
			
			int newY = start_y + 37;
			// The stamp duty line appears only for a positive amount, and it moves the
			// deferred-VAT line down by 12 points.
			if (avviso_fattura.getBollo() > 0) {
				if (d.getBolloVirtuale())
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			
			if (avviso_fattura.isEsigibilitaDifferita()) {
				g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			}
			
			// Informazioni di pagamento
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);				
			g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);				
			g.drawString("Banca:", MARGIN, start_y + 80);				
			g.drawString("IBAN:", MARGIN, start_y + 92);
		
			String note =  avviso_fattura.getNote();
			if (note != null)
				g.drawString("Note:", MARGIN, start_y + 108);
	
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);				
			// The invoice's own bank and IBAN take priority. When they are null, the company's
			// values are used.
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
			if (note != null)
			{
				// Notes wrap at 100 characters, 10 points per line, with no limit on the number of
				// lines.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y + 108;
				for (int i = 0; i < note_split.size(); i++)
				{
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
			}
			
			// Numero pagine
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}
			
			// Disposing the Graphics ends the current PDF page. Drawing after this line would not
			// reach this page.
			g.dispose();
		}
		
		// The job has to be ended before the stream is closed so that the finished document is
		// written to it.
		job.end();
		fos.close();
		
		return true;
	}
}
