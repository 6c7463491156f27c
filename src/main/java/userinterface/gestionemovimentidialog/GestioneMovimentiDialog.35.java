package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiCredito;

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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	
	/**
	 * Writes a multi-page PDF credit note to path and returns false only when the file cannot be
	 * opened for writing. Each page repeats the header, the table frame, the total labels and the
	 * footer.
	 */
	private boolean generaPDFNotaDiCreditoNuoviMinimi(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException,IOException	{
		FileOutputStream fos;
		File file = new File(path);
		
		try {
			 fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			// Opening fails when the file is locked by another program or the folder is not
			// writable. In that case the user is told and nothing is written.
			JOptionPane.showMessageDialog(this,"Impossibile creare il file\n" + file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		boolean bCE10 = false;	// Esenzione IVA Art. 10
		boolean bCE15 = false;	// Rimborso spesa
		
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;
		
		int len = movimenti.size();
		int num_of_descr_rows = 0;

		for(int i=0;i<len;i++) {
			Movimento mov = movimenti.get(i);
			// A movement with an exemption code gets one asterisk for the Art. 10 exemption and
			// two for any other code. These flags decide which footnotes are printed.
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if(ce==null)
				descrizione = mov.getDescrizione();
			else if(ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione()+"*";
				bCE10 = true;
			}
			else {
				descrizione = mov.getDescrizione()+"**";
				bCE15 = true;
			}

			// Counting must use the same marked description and the same 76-character split as the
			// drawing loop, or the page count will not match the rows actually placed.
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
		}
		
		// Note aggiuntive
		if(!bCE10 || !bCE15)
			RIGHE_PER_PAGINA++;	
		
		// Page count is the ceiling of wrapped description rows over rows per page, e.g. 30 rows
		// at 15 per page gives 2 pages. If there are no movements the count is 0, the page loop
		// never runs and the document gets no pages.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();			
		
		PDFJob job = new PDFJob(fos,"Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione());
		PDFInfo  info  = job.getPDFDocument().getPDFInfo();
	
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();

		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;

		int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
				
		float contributoPrevidenza = ndc.getContributoPrevidenza();
		// The total is the amount plus the pension contribution. Since no deduction is applied,
		// the net to be paid equals this total.
		float totaleFattura = ndc.getImportoTotale() + contributoPrevidenza;
		float nettoDaVersare = totaleFattura;
				
		/* Scrittura PDF */
		int indice_ultimo_mov_inserito = -1;	// Utile per capire da dove iniziare
		
		for(int p=1;p<=num_of_pages;p++)	{
			int num_righe_mov_inserite = 0;
			
			// Each new page needs its own Graphics from the job. The previous one is disposed at
			// the end of each loop pass.
			if(p>1)
				g = job.getGraphics();

			/* ========== LOGO E DATI DEL MITTENTE ========== */
			/* ============================================== */
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			// The logo is optional. Without it, the top right corner is left empty.
			if(icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}

			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			
			// A subtitle, when present, moves all following sender lines down by 16 points.
			if(d.getSottotitolo() != null) {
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
			if(d.getFax()!=null)
				g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
			else
				g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);

			if(d.getEmail()!=null) {
				y += 11;
				g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
			}
			if(d.getSito()!=null) {
				y += 11;
				g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y);
			/* ============================================== */
			/* ============================================== */
			
			/* ============ DATI DEL DESTINATARIO =========== */
			/* ============================================== */
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// The VAT number line is shown only when the client has one; otherwise only the tax
			// code appears. c.getPI() must not be null here.
			if(!c.getPI().isEmpty())
				g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			else
				g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			y+=4;
			/* ============================================== */
			/* ============================================== */
			
			/* Linee sotto intestazione */
			/* ======================== */
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250,  MARGIN+100, widthA4-MARGIN-250, y);
			/* ======================== */
			/* ======================== */

			/* Numero e data nota di credito */
			/* ============================= */
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" del "+
						 df.format(ndc.getData().getTime()), MARGIN, y-12);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString("(relativa alla fattura numero "+ndc.getNumeroFattura()+"/"+ndc.getAnnoFattura()+" del "+
						 df.format(ndc.getDataFattura().getTime())+")", MARGIN, y);
			/* ============================= */
			/* ============================= */

			/* Riquadro descrizioni e importi movimenti */
			/* ======================================== */
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
			g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
			g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);

			// The footnotes are written upward from just above the bottom of the box, 10 points
			// apart. The shaded note area grows by 10 for each footnote shown.
			int row_y = heightA4-265;
			int line_y = row_y;
			if(bCE10) line_y-=10;
			if(bCE15) line_y-=10;
			
			// Note aggiuntive
			if(bCE10 || bCE15) 	{
				g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y+1, widthA4-(2*MARGIN)-101, heightA4-262-line_y);
				g.setColor(Color.BLACK);
			}

			if(bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
				row_y -= 10;
			}
			if(bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
			}
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-(2*MARGIN)-2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN+5, y+30);
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y+50;
			// Rows of a description that did not fit on the previous page are drawn first, before
			// any new movement.
			for(int i=0;i<descrizione_strings_next_page.size();i++)	{
				if(i>0) mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// A positive carried-over amount means the split movement ends here. Its amount goes
			// on its last row, and the index moves past it so it is not drawn again. An amount of
			// zero or less is never carried, so such a movement has no amount on the page where it
			// ends.
			if(importo_next_page>0.0f)	{
				String importo = numFormat2Dec.format(importo_next_page);
				int importoLen = importo.length();
				// Right-aligned by estimating about 6 points per character, e.g. "1.234,50" is 8
				// characters, so it is shifted 48 points left of the column edge.
				g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}

			int first_mov_index = indice_ultimo_mov_inserito+1;
			// The carry-over list and amount are reset only after they are drawn. This way a split
			// found further down this page fills them for the next page.
			descrizione_strings_next_page = new ArrayList<String>();	// Svuotata ogni volta
			importo_next_page = -1.0f;			// Re-inizializzazione per i successivi movimenti delle pagine seguenti

			// Resumes after the last finished movement and stops once the page's row budget is
			// used. Rows carried over from the previous page already count toward that budget.
			for(int i=first_mov_index;num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len;i++)	{
				Movimento mov = movimenti.get(i);
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if(ce==null)
					descrizione = mov.getDescrizione();
				else if(ce.equals("Esenzione IVA (Art. 10)"))
					descrizione = mov.getDescrizione()+"*";
				else 
					descrizione = mov.getDescrizione()+"**";
				
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				
				// Becomes false as soon as one row of this description has to move to the next
				// page. The amount is then held back until the description is finished.
				boolean movimento_completato = true;
				
				// Rows that do not fit are still counted through the loop, so mov_y keeps rising
				// even though nothing more is drawn on this page.
				for(int j=0;j<descrizione_strings.size();j++)	{
					if(j>0) mov_y += 20;
										
					if(num_righe_mov_inserite < RIGHE_PER_PAGINA)	{
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					}
					else	{
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if(movimento_completato)	{
					String importo = numFormat2Dec.format(mov.getImporto());
					int importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
					
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else
					importo_next_page = mov.getImporto();
			}
			/* ======================================== */
			/* ======================================== */

			/* ====== DATI DEL TOTALE DEL DOCUMENTO ===== */
			/* ========================================== */
			int start_y = heightA4-245;
			String s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			
			// Totals are printed only on the last page. Earlier pages show just the labels and the
			// ruled cells.
			if(p==num_of_pages)	{
				s = numFormat2Dec.format(ndc.getImportoTotale());
				l = s.length();	
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;

			if(ndc.getPercentualePrevidenza()>0.0f)	{
				// The label depends on the firm's pension scheme, and the line appears only when a
				// positive percentage is set.
				if(d.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza "+numFormat.format(ndc.getPercentualePrevidenza())+"%";
				else
					s = "Contributo INPS "+numFormat.format(ndc.getPercentualePrevidenza())+"%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
				if(p==num_of_pages)	{
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();	
					g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
				start_y += 20;
			}

			s = "Totale Nota di Credito";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if(p==num_of_pages)	{
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();	
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if(p==num_of_pages)	{
				s = numFormat2Dec.format(nettoDaVersare);
				l = s.length();	
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
			g.drawLine(widthA4-MARGIN, y+240, widthA4-MARGIN, start_y+5);
			/* ========================================== */
			/* ========================================== */

			/* ================ FOOTER ================== */
			/* ========================================== */
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y+25);
			g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y+37);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			
			g.drawString("Modalità di pagamento:", MARGIN, start_y+68);
			g.drawString("Banca:", MARGIN, start_y+80);
			g.drawString("IBAN:", MARGIN, start_y+92);
			String note = ndc.getNote();
			if(note!=null)
				g.drawString("Note:", MARGIN, start_y+108);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(ndc.getModalitaPagamento(), MARGIN+105, start_y+68);
			// The bank and IBAN of the credit note take priority over the firm's own, when they
			// are not null.
			g.drawString(ndc.getBanca()!=null ? ndc.getBanca() : d.getBanca(), MARGIN+35, start_y+80);
			g.drawString(ndc.getIBAN()!=null ? ndc.getIBAN() : d.getIBAN(), MARGIN+35, start_y+92);
		
			if(note!=null) {
				// Notes are wrapped every 100 characters with 10 points between lines.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				int newY = start_y+108;
				for(int i=0;i<note_split.size();i++)	{
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}
				
			// Page numbers are printed only on documents with more than one page.
			if(num_of_pages>1)	{
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			/* ========================================== */
			/* ========================================== */
			
			g.dispose();
		}
		
		// The job is ended before the stream is closed so that the PDF is fully written first.
		job.end();
		fos.close();

		return true;
	}
}
