package userinterface.gestionemovimentidialog;
import com.google.zxing.WriterException;

import components.AvvisoFattura;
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
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private MainFrame mainFrame;
	
	private Cliente cliente;
	private JTable tableMovimenti;
	private JTable tableAvvisiFattura;
	private JTable tableFatture;
	private ArrayList<ArrayList<Movimento>> movimentiInAvvisiFattura;
	private ArrayList<ArrayList<Movimento>> movimentiInFatture;
	
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	// Genera un PDF di una fattura con regime ordinario
	private boolean generaPDFFatturaOrdinario(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {
		
		// Creo il file PDF.
		File file = new File(path);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// FileNotFoundException also covers a file locked by another program or a missing
			// write permission, so the message names both.
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		boolean bCE10 = false; // esenzione iva ex art. 10
		boolean bCE15 = false; // spese anticipate per conto del cliente ex art. 15
		float totale_acconti = 0;
		
		int RIGHE_PER_PAGINA = 14; // numero di righe di movimenti da visualizzare in ogni pagina
		final int MAX_CARATTERI_PER_RIGA = 76; // numero massimo di caratteri per riga di descrizione
		
		// Determino il numero di pagine necessarie
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		// This pre-pass must build each description exactly as the drawing loop does, adding "*"
		// or "**", so that the wrapped row count matches what is drawn. Any code other than the
		// Art. 10 text is treated as art. 15 and sets bCE15.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null) {
				descrizione = mov.getDescrizione();
			}
			else {
				if (ce.equals("Esenzione IVA (Art. 10)")) {
					descrizione = mov.getDescrizione()+"*";
					bCE10 = true;
				}
				else {
					descrizione = mov.getDescrizione()+"**";
					bCE15 = true;
				}
			}
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

			if (mov.isAcconto()) {
				// The sum of advance payments is kept positive here. It is subtracted from the net
				// amount once, on the last page.
				totale_acconti += mov.getImporto();  // sommo se acconto
			}
		}
		
		// Se non servono entrambe le note sulle esenzioni (art. 10 e art. 15) resta spazio per una riga in più
		if (!(bCE10 && bCE15)) {
			RIGHE_PER_PAGINA ++; // una riga in più rispetto al solito
		}
		
		// Pages are rows of description divided by rows per page, rounded up. For example, 30
		// wrapped rows at 15 per page gives ceil(2.0) = 2 pages, and 31 rows gives 3. With no
		// movements the count is 0, so the loop below draws no page before job.end().
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
		
		PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() +
									" della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		
		int widthA4 = job.getPageDimension().width, heightA4 = job.getPageDimension().height;
		
		final int MARGIN = 20;
				
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
					
		// This carries the wrapped lines of a movement that did not fit on the previous page,
		// along with its amount. A value of -1 means no movement is pending.
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1;
		
		
		float contributoPrevidenza = fattura.getContributoPrevidenza();
		float IVA = fattura.getIVA();
		float totaleFattura = fattura.getImportoTotale()+contributoPrevidenza+IVA+fattura.getBollo();
		float ritenutaAcconto = fattura.getRitenutaAcconto();
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
		// This is the index of the last movement whose amount has been drawn. Each page resumes at
		// the next index.
		int indice_ultimo_mov_inserito = -1;
		for (int p = 1; p <= num_of_pages; p++) {
			
			int num_righe_mov_inserite = 0;
			
			// A partire dalla seconda pagina bisogna definire un nuovo Graphics object da job
			if (p > 1) {
				// Each page needs a fresh Graphics from the job. The previous one is disposed at
				// the end of every iteration.
				g = job.getGraphics();
			}
			
			// Mostro il logo della ditta
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			
			int y = MARGIN + 13;
			
			// Disegno il nome della ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			
			// Se esiste un sottotitolo della ditta lo mostro
			if (d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);
				y += 4;
			}

			// Disegno i dati della ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			
			y += 16;
			if (d.getFax() != null) {
				g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
			}
			else {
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
			g.drawString("P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y);
				
			// Disegno il nome del cliente
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);					
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
				
			// Disegno i dati del cliente
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);

			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// An empty client VAT number means a private person, so only the tax code is printed.
			if (!c.getPI().isEmpty()) {
				g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			}
			else {
				g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			}
			y += 4;			
			// This draws a box around the client block, from fixed top MARGIN+100 down to the
			// final y.
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN,     MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y,          widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			
			// Scrivo il numero della fattura e la data di emissione
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			if (fattura.getNumeroAvvisoFattura() > 0) {
				g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y-12);
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("(Avviso di fattura numero "+fattura.getNumeroAvvisoFattura()+"/"+fattura.getAnnoAvvisoFattura()+" del "+df.format(fattura.getDataAvvisoFattura().getTime())+")", MARGIN, y);
			}
			else {
				g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y);
			}
			
			// Disegno la tabella dei movimenti			
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
				
			g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
			g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);
			
			// Scrivo le note sulle esenzioni IVA ai sensi dell'art. 10 DPR 633/72 e sulle spese anticipate per conto del cliente ex art. 15 DPR 633/72, se necessario
			int row_y = heightA4 - 265;
			int line_y = row_y;
			if (bCE10) {
				line_y -= 10;
			}
			if (bCE15) {
				line_y -= 10;
			}
			
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4 - 262 - line_y);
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
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN+5, y+30);
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0) {
					mov_y += 20;
				}
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// Completo il movimento rimasto a metà nella pagina precedente (anche se acconto, con importo negativo)
			if (!descrizione_strings_next_page.isEmpty()) {
				String importo = numFormat2Dec.format(importo_next_page);
				int importoLen = importo.length();
				// Amounts are right-aligned by estimating 6 units per character, since there is no
				// font metric here. For example, "1.234,50" is 8 chars, so it starts 48 units left
				// of the right edge minus 5.
				g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito ++;  // movimento iniziato nella pagina precedente, ora completato
			}
				
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1;
			
			// Disegna i movimenti
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);

				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null) {
					descrizione = mov.getDescrizione();
				}
				else {
					if (ce.equals("Esenzione IVA (Art. 10)")) {
						descrizione = mov.getDescrizione()+"*";
					}
					else {
						descrizione = mov.getDescrizione()+"**";
					}
				}
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				
				boolean movimento_completato = true;
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0) {
						// mov_y advances even for lines deferred to the next page. So the amount
						// of a completed movement sits on its last drawn line.
						mov_y += 20;
					}					
					
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					}
					else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if (movimento_completato) {
					String importo;
					if (mov.isAcconto()) {
						// Advance payments are shown negated in the movement list, matching how
						// totale_acconti is subtracted from the net.
						importo = numFormat2Dec.format(-mov.getImporto());
					}
					else {
						importo = numFormat2Dec.format(mov.getImporto());
					}

					int importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else {
					// When a movement is incomplete, its signed amount is saved for the next page.
					// Only one pending movement is possible, because the row limit stops the outer
					// loop right after it.
					if (mov.isAcconto()) {
						importo_next_page = -mov.getImporto();
					}
					else {
						importo_next_page = mov.getImporto();
					}
				}
			}		

			// Evidenzio i subtotali e il totale			
			int start_y = heightA4 - 245;
			String s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			// Labels appear on every page, but the figures only on the last, so intermediate pages
			// show an empty totals box.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;
			// The pension contribution row exists only when a percentage is set. All rows below it
			// shift down 20 units when it is present.
			if (fattura.getPercentualePrevidenza() > 0) {
				if (d.getPrevidenza().equals("CON_CASSA")) {
					s = "Contributo cassa di previdenza "+numFormat.format(fattura.getPercentualePrevidenza())+"%";
				}
				else {
					s = "Contributo INPS "+numFormat.format(fattura.getPercentualePrevidenza())+"%";
				}
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
				start_y += 20;
			}
			s = "IVA "+numFormat.format(fattura.getPercentualeIVA())+"%";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}				
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			// Withholding tax is shown only for clients with a VAT number. However, nettoDaVersare
			// always subtracts ritenutaAcconto, whether or not this row is drawn.
			if (!c.getPI().isEmpty() && fattura.getPercentualeRitenutaAcconto() > 0) {
				start_y += 20;
				s = "Ritenuta Acconto "+numFormat.format(fattura.getPercentualeRitenutaAcconto())+"%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(ritenutaAcconto);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			}				

			start_y += 20;
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if (p == num_of_pages) {
				// The net amount is total plus contribution, VAT and stamp duty, minus withholding
				// and advance payments. For example, 1000+40+228+2-200-100 = 970.
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
			g.drawLine(widthA4-MARGIN, y+200, widthA4-MARGIN, start_y+5);
			// Altre informazioni sulla fattura: bollo, esigibilità differita, modalità di pagamento, ecc...
			int newY = start_y + 25;
			if (fattura.getBollo() > 0) {
				// Su questa fattura è stato applicato un bollo
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				if (d.getBolloVirtuale()) {
					// Il bollo è virtuale
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				}
				else {
					// Bollo sull'originale da euro ...
					g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
				}
				newY += 12;
			}
			if (fattura.isEsigibilitaDifferita()) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			}
			
			// Modalità di pagamento
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y+53);
			g.drawString("Banca:", MARGIN, start_y+65);
			g.drawString("IBAN:", MARGIN, start_y+77);
			String note = fattura.getNote();
			if (note != null) {
				g.drawString("Note:", MARGIN, start_y+93);
			}

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(fattura.getModalitaPagamento(), MARGIN+105, start_y+53);
			// Bank details on the invoice take priority, falling back to those of the company.
			g.drawString(fattura.getBanca() != null ? fattura.getBanca() : d.getBanca(), MARGIN+35, start_y+65);
			g.drawString(fattura.getIBAN() != null ? fattura.getIBAN() : d.getIBAN(), MARGIN+35, start_y+77);
			if (note != null) {
				// Notes wrap every 100 characters at 10-unit spacing, with no limit against the
				// page bottom.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y+93;
				for (int i = 0; i < note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}

			// Eventualmente mostro il numero della pagina
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			
			// Generazione dell'eventuale codice QR
			if (mainFrame.getGenerateQR()) {
				// A QR code is drawn on every page, using the client field of the dialog rather
				// than the parameter c.
				BufferedImage qr = generateQRCode(cliente, fattura, totaleFattura);
				g.drawImage(qr, MARGIN, heightA4-255, qr.getWidth(), qr.getHeight(), null);
			}
			
			g.dispose();
		}

		job.end();
		fos.close();
		
		return true;
	}
	
	// Legge dal database i movimenti associati ad ogni avviso di fattura e li immagazzina in locale
	private void storeMovimentiInAvvisiFattura() throws SQLException {
		// Lists are rebuilt from scratch in table-model order. This keeps index i aligned with
		// table model row i for loadMovimentiInAvvisiFattura.
		ArrayList<AvvisoFattura> avvisi_fattura = ((AvvisoFatturaTableModel)tableAvvisiFattura.getModel()).getAvvisiFattura();
		int len = avvisi_fattura.size();
		movimentiInAvvisiFattura.clear();
		for (int i = 0; i < len; i++) {
			AvvisoFattura af = avvisi_fattura.get(i);
			ArrayList<Movimento> movimenti = getMovimentiInAvvisoFattura(null, af);

			movimentiInAvvisiFattura.add(movimenti);
		}
	}
	
	// Restituisce i movimenti immagazzinati in locale per un certo avviso di fattura
	public ArrayList<Movimento> loadMovimentiInAvvisiFattura(int rowIndex) {
		return movimentiInAvvisiFattura.get(rowIndex);
	}

	// Legge dal database i movimenti associati ad ogni fattura e li immagazzina in locale
	private void storeMovimentiInFatture() throws SQLException {
		// Same rule as for invoice notices: index i here matches model row i of tableFatture.
		ArrayList<Fattura> fatture = ((FatturaTableModel)tableFatture.getModel()).getFatture();
		int len = fatture.size();
		movimentiInFatture.clear();
		for (int i = 0; i < len; i++) {
			Fattura f = fatture.get(i);
			ArrayList<Movimento> movimenti = getMovimentiInFattura(null, f);

			movimentiInFatture.add(movimenti);
		}
	}
	
	// Restituisce i movimenti immagazzinati in locale per una certa fattura
	public ArrayList<Movimento> loadMovimentiInFatture(int rowIndex) {
		return movimentiInFatture.get(rowIndex);
	}
	
	// Ritorna l'elenco dei movimenti selezionati in tabella
	public ArrayList<Movimento> getMovimentiSelezionati() {
		int[] selRows = tableMovimenti.getSelectedRows();
		ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
		for (int i = 0; i < selRows.length; i++) {
			// Selected rows are view indices. They must be converted to model indices before
			// lookup, because sorting or filtering reorders the view.
			int modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
			Movimento mov = ((MovimentoTableModel)tableMovimenti.getModel()).getMovimenti().get(modelRow);
			movimenti.add(mov);
		}
		return movimenti;
	}
}
