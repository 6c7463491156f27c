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
public class GestioneMovimentiDialog
	extends JDialog
	implements ComponentListener, ActionListener, WindowListener, MouseListener
{
	private MainFrame mainFrame;
	
	private Cliente cliente;
	
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	
	private boolean generaPDFFatturaNuoveIniziative(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti)
		throws HeadlessException, IOException, WriterException
	{
		// crea un file PDF e l'output stream relativo
		File file = new File(path);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch(FileNotFoundException e)
		{
			// On failure to open the file, the user is told and false is returned. No PDF is
			// started.
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		boolean bCE10 = false;
		boolean bCE15 = false;
		
		float totale_acconti = 0;
		
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;

		// calcola il numero di pagine necessarie
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		for(int i=0; i<len; i++)
		{
			Movimento mov = movimenti.get(i);
			String descrizione;
			String ce = mov.getCodiceEsenzione();
			if( ce==null )
			{
				descrizione = mov.getDescrizione();
			}
			else
			{
				// The match is on the exact label text. Any other non-null exemption code is
				// treated as the art. 15 case and gets "**".
				if( ce.equals("Esenzione IVA (Art. 10)") )
				{
					descrizione = mov.getDescrizione() + "*";
					bCE10 = true;
				}
				else
				{
					descrizione = mov.getDescrizione() + "**";
					bCE15 = true;
				}
			}
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			// Advance payments are summed over all movements before drawing. The net amount on the
			// last page can then subtract them, whatever page each one lands on.
			if( mov.isAcconto() ) totale_acconti += mov.getImporto();
		}
		// Both pages need the same row budget. Fourteen rows are kept when both footnote lines sit
		// above the table bottom. If only one footnote, or none, is present, fifteen rows are
		// used. The table area itself does not change size.
		if( !(bCE10 && bCE15) )
			RIGHE_PER_PAGINA++; // se manca almeno una delle due esenzioni, c'è una riga in più per i movimenti
		// Pages are the ceiling of the total wrapped description rows over the rows per page. For
		// example, 31 rows at 15 per page gives 3 pages. Every movement is counted here with the
		// same suffix and wrap width used when drawing, so the two passes agree.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
		
		PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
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
		float importo_next_page = -1;
		
		float contributoPrevidenza = fattura.getContributoPrevidenza();
		
		float IVA = fattura.getIVA();
		
		// This is the gross total: taxable amount plus VAT, pension contribution and stamp duty.
		// The net figure printed later subtracts the advances.
		float totaleFattura = fattura.getImportoTotale() + IVA + contributoPrevidenza + fattura.getBollo();
		
		int indice_ultimo_mov_inserito = -1;
		
		for(int p=1; p<=num_of_pages; p++)
		{
			int num_righe_mov_inserite = 0;

			// Each page after the first needs a fresh Graphics from the job. dispose() at the end
			// of the loop closes the current page.
			if( p>1 ) g = job.getGraphics();
			
			// logo ditta
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if( icon!=null )
			{
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			
			int y = MARGIN + 13;
			
			// nome ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN + 5, y);

			// sottotitolo ditta
			if( d.getSottotitolo()!=null )
			{
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}

			// indirizzo ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			
			y += 16;
			if( d.getFax()!=null )
				g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
			else
				g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);

			if( d.getEmail()!=null )
			{
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if( d.getSito()!=null )
			{
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
			
			// The client block starts at a fixed height, whatever optional company lines were
			// drawn above it.
			y = MARGIN + 113;
			
			// nome cliente
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);

			// indirizzo cliente
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);

			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);

			y += 16;
			if( !c.getPI().isEmpty() )
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);

			// rettangolino cliente
			y += 4;
			// The box's top edge is fixed. Its bottom follows y, which depends on the client lines
			// just drawn.
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

			// identificativi fattura
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			// When an invoice notice exists, the invoice line moves up 12 points, so the notice
			// reference fits below it.
			if( fattura.getNumeroAvvisoFattura()>0 )
			{
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y - 12);
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("(Avviso di fattura numero " + fattura.getNumeroAvvisoFattura() + "/" + fattura.getAnnoAvvisoFattura() + " del " + df.format(fattura.getDataAvvisoFattura().getTime()) + ")", MARGIN, y);
			}
			else
			{
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y);
			}
			
			// tabellina fattura
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

			// Footnote lines are stacked upward from the table bottom, 10 points each. line_y
			// marks the top of the shaded footnote band.
			int row_y = heightA4 - 265;
			int line_y = row_y;
			if( bCE10 ) line_y -= 10;
			if( bCE15 ) line_y -= 10;
			if( bCE10 || bCE15 )
			{
				// qui riga più alta per esenzioni (da 1 o 2 righe in lunghezza)
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}
			if( bCE15 )
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
				row_y -= 10;
			}
			if( bCE10 )
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}

			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y + 16, widthA4 - MARGIN*2 - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
			
			//
			// tabellina (movimenti)
			//
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;
			String s;
			
			// eventuali stringhe del movimento che si svolge a cavallo tra terra e nuova pagina
			for(int i=0; i<descrizione_strings_next_page.size(); i++)
			{
				if( i > 0 ) mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
	
			// eventuale importo del movimento che si svolge a cavallo tra terra e nuova pagina
			if( !descrizione_strings_next_page.isEmpty() )
			{
				s = numFormat2Dec.format(importo_next_page);
				int importoLen = s.length();
				// Amounts are right-aligned by assuming about 6 points per character. For example,
				// "1.234,50" has 8 characters, so it starts 48 points left of the column's right
				// edge minus 5.
				g.drawString(s, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
				mov_y += 20;
				// The split movement is now complete, so the last inserted index moves past it.
				// The next loop then starts from the following movement.
				indice_ultimo_mov_inserito++;
			}
			
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			
			// azzera le variabili per i possibili movimenti che si svolgono a cavallo tra terra e nuova pagina
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1;

			// movimenti
			for(int i=first_mov_index; num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len; i++)
			{
				Movimento mov = movimenti.get(i);
				
				String descrizione;
				String ce = mov.getCodiceEsenzione();
				if( ce==null )
				{
					descrizione = mov.getDescrizione();
				}
				else
				{
					if( ce.equals("Esenzione IVA (Art. 10)") )
					{
						descrizione = mov.getDescrizione() + "*";
					}
					else
					{
						descrizione = mov.getDescrizione() + "**";
					}
				}
				
				// separo la stringa della descrizione del movimento in più stringhe 
				// in modo che la larghezza di ogni stringa non superi una certa lunghezza
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				boolean movimento_completato = true;
				for(int j=0; j<descrizione_strings.size(); j++)
				{
					if( j>0 )
						mov_y += 20;
					if( num_righe_mov_inserite<RIGHE_PER_PAGINA )
					{
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					}
					else
					{
						// Lines past the budget are deferred to the next page. Their amount is
						// printed there, next to the last line of the description.
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if( movimento_completato )
				{
					if( mov.isAcconto() )
						s = numFormat2Dec.format(-mov.getImporto());
					else
						s = numFormat2Dec.format(mov.getImporto());
					int importoLen = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
					mov_y += 20;
					// The index advances only for movements whose amount was printed. A movement
					// split across pages advances it on the next page instead.
					indice_ultimo_mov_inserito = i;
				}
				else
				{
					// The amount is stored with the same sign rule as a completed movement:
					// advances are negative.
					if( mov.isAcconto() )
						importo_next_page = -mov.getImporto();
					else
						importo_next_page = mov.getImporto();
				}
			}
			
			// aggiungo in fondo alla pagina i vari "reparti"
			int start_y = heightA4 - 245;
			s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			// Labels repeat on every page, but the figures are printed only on the last page.
			if( p==num_of_pages )
			{
				s = numFormat2Dec.format(fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			if( fattura.getPercentualePrevidenza()>0 )
			{
				if( d.getPrevidenza().equals("CON_CASSA") )
					s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
				if( p==num_of_pages )
				{
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				}
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}
			s = "IVA " + numFormat.format(fattura.getPercentualeIVA()) + "%";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if( p==num_of_pages )
			{
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if( p==num_of_pages )
			{
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

			start_y += 20;
			// Netto da pagare
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if( p==num_of_pages )
			{
				// This is the net to pay. For example, a total of 1.220,00 with 200,00 in advances
				// prints 1.020,00.
				s = numFormat2Dec.format(totaleFattura - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			
			// tabellina (continua)
			g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
			g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
			
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			if( !Utils.isNullOrEmpty(c.getPI()) )
			{
				g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
			}
			int newY = start_y + 37;
			if( fattura.getBollo()>0 )
			{
				if( d.getBolloVirtuale() )
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			if( fattura.isEsigibilitaDifferita() )
				g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			
			//
			// modalità di pagamento
			//
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
			g.drawString("Banca:", MARGIN, start_y + 80);
			g.drawString("IBAN:", MARGIN, start_y + 92);
			String note = fattura.getNote();
			if( note!=null ) g.drawString("Note:", MARGIN, start_y + 108);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
			// The invoice's own bank and IBAN take precedence. The company's values are used when
			// they are null.
			g.drawString(fattura.getBanca()!=null ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			g.drawString(fattura.getIBAN()!=null ? fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
			if( note!=null )
			{
				// Notes wrap at 100 characters, with 10 points between lines.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y + 108;
				for(int i=0; i<note_split.size(); i++)
				{
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				} 
			}

			// scrive il numero di pagina
			if( num_of_pages>1 )
			{
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}
			
			// aggiunge eventuale codice QR
			if( this.mainFrame.getGenerateQR() )
			{
				// The QR code is generated and drawn on every page, from the same total.
				BufferedImage qr = generateQRCode(this.cliente, fattura, totaleFattura);
				g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
			}
			
			g.dispose();
		}
		
		job.end();
		// The stream is closed only after job.end() has written the document.
		fos.close();
		return true;
	}
	
}
