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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

   private MainFrame mainFrame;
   private Cliente cliente;
   private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

   // Writes the invoice of a company to its customer as a PDF file, spread over as many pages as needed
   private boolean generaPDFFatturaMinimiPre2012(Ditta d, Cliente c, String path, Fattura fattura,
         ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {
      File file = new File(path);
      FileOutputStream fos;

      // When the file cannot be opened, the user is told and false is returned before any PDF
      // content is built.
      try {
         fos = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
         JOptionPane.showMessageDialog(GestioneMovimentiDialog.this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
         return false;
      }

      boolean bCE10 = false;
      boolean bCE15 = false;
      float totale_acconti = 0.0f;
      int RIGHE_PER_PAGINA = 14;
      int MAX_CARATTERI_PER_RIGA = 76;
      String descrizione;
      String ce;
      Movimento mov;
      int len = movimenti.size();
      // Counts wrapped lines, not movements, because a description longer than
      // MAX_CARATTERI_PER_RIGA characters takes several rows and pagination has to follow the rows
      // actually drawn.
      int num_of_descr_rows = 0;      //vi può essere un numero di righe di descrizione superiori al numero di movimenti

      for(int i=0; i<len; i++) {
         mov = movimenti.get(i);
         ce = mov.getCodiceEsenzione();

         if(ce == null)
            descrizione = mov.getDescrizione();
         else {
            // Any exemption code other than this exact text is treated as the art. 15 case and
            // marked "**"; the same test is repeated when drawing, so both places must change
            // together.
            if(ce.equals("Esenzione IVA (Art. 10)")) {
               descrizione = mov.getDescrizione() + "*";
               bCE10 = true;
            }
            else {
               descrizione = mov.getDescrizione() + "**";
               bCE15 = true;
            }
         }

         num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

         // Down payments are summed here once over all movements and subtracted only from the
         // final net amount on the last page.
         if(mov.isAcconto())
            totale_acconti += mov.getImporto();
      }

      // One footnote line fits under the table when at most one exemption kind occurs, so a page
      // takes 15 rows instead of 14; only when both footnotes are needed does it stay at 14.
      if(!bCE10 || !bCE15)
         RIGHE_PER_PAGINA++;

      // Page count is the ceiling of wrapped description rows over rows per page: 30 rows at 15
      // per page give 2 pages, 31 give 3. With no movements this is 0 and the page loop below
      // draws nothing, so the file holds no page.
      int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

      PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno()
                              + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());

      PDFInfo info = job.getPDFDocument().getPDFInfo();
      info.setAuthor(d.getDenominazione());
      info.setCreator("Personal Invoicer Pro");

      Graphics g = job.getGraphics();

      int widthA4 = job.getPageDimension().width;
      int heightA4 = job.getPageDimension().height;
      int MARGIN = 20;
      int y;
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
      NumberFormat numFormat = NumberFormat.getInstance();
      NumberFormat numFormat2Dec = NumberFormat.getInstance();
      numFormat2Dec.setMinimumFractionDigits(2);

      ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
      float importo_next_page = -1.0f;
      float contributoPrevidenza = fattura.getContributoPrevidenza();
      // Invoice total is taxable amount plus social security contribution plus stamp duty; the
      // withholding tax is taken off only to get the net amount.
      float totaleFattura = fattura.getImportoTotale() + contributoPrevidenza + fattura.getBollo();
      float ritenutaAcconto = fattura.getRitenutaAcconto();
      float nettoDaVersare = totaleFattura - ritenutaAcconto;
      int indice_ultimo_mov_inserito = -1;

      // Each page repeats the full header, table frame and totals labels; the amounts beside the
      // totals are written only on the last page.
      for(int p = 1; p <= num_of_pages; p++) {
         int num_righe_mov_inserite = 0;

         // The first page uses the Graphics obtained before the loop; every later page needs a
         // fresh one from the job, since the previous one is disposed at the end of each
         // iteration.
         if(p > 1)
            g = job.getGraphics();

         ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);

         if(icon != null) {
            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            g.drawImage(icon.getImage(), (widthA4 - MARGIN - iconWidth), MARGIN, iconWidth,
                     iconHeight, null);
         }

         y = MARGIN + 13;
         g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
         g.drawString(d.getDenominazione(), MARGIN + 5, y);

         if(d.getSottotitolo() != null) {
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 12;
            g.drawString(d.getSottotitolo(), MARGIN + 5, y);
            y += 4;
         }

         g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
         y += 16;
         g.drawString(d.getIndirizzo(), MARGIN + 5, y);
         y += 14;
         // nfCAP is the default locale number format, so a postal code may be printed with
         // grouping separators.
         g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
         g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
         y += 16;

         if(d.getFax() != null)
            g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
         else
            g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);

         if(d.getEmail() != null) {
            y += 11;
            g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
         }

         if(d.getSito() != null) {
            y += 11;
            g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
         }

         y += 11;
         g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

         y = MARGIN + 113;
         g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
         g.drawString(c.getDenominazione(), (widthA4 - MARGIN - 245), y);
         g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
         y += 16;
         g.drawString(c.getIndirizzo(), (widthA4 - MARGIN - 245), y);
         y += 13;
         g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", (widthA4 - MARGIN - 245), y);
         g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
         y += 16;

         // Customer VAT number is expected to be non-null; an empty string means a private
         // customer and only the tax code is printed.
         if(!c.getPI().isEmpty())
            g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), (widthA4 - MARGIN - 245), y);
         else
            g.drawString("C.F.  " + c.getCF(), (widthA4 - MARGIN - 245), y);

         y += 4;
         g.drawLine((widthA4 - MARGIN - 250), MARGIN + 100, (widthA4 - MARGIN), MARGIN + 100);
         g.drawLine((widthA4 - MARGIN), MARGIN + 100, (widthA4 - MARGIN), y);
         g.drawLine((widthA4 - MARGIN - 250), y, (widthA4 - MARGIN), y);
         g.drawLine((widthA4 - MARGIN - 250), MARGIN + 100, (widthA4 - MARGIN - 250), y);

         g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);

         // A positive invoice-notice number adds a second line below with the notice reference,
         // and the invoice line moves 12 points up.
         if(fattura.getNumeroAvvisoFattura() > 0) {
            g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del "
                         + df.format(fattura.getData().getTime()), MARGIN, y - 12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(Avviso di fattura numero " + fattura.getNumeroAvvisoFattura() + "/"
                        + fattura.getAnnoAvvisoFattura() + " del "
                        + df.format(fattura.getDataAvvisoFattura().getTime()) + ")", MARGIN, y);
         }
         else
            g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del "
                         + df.format(fattura.getData().getTime()), MARGIN, y);

         g.drawLine(MARGIN, y + 15, (widthA4 - MARGIN), y + 15);
         g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
         g.drawLine((widthA4 - MARGIN), y + 15, (widthA4 - MARGIN), heightA4 - 260);
         g.drawLine(MARGIN, heightA4 - 260, (widthA4 - MARGIN), heightA4 - 260);

         // Footnotes are stacked upward from just above the table's bottom border, 10 points per
         // footnote, and the shaded band is sized from that same offset.
         int row_y = heightA4 - 265;       //coordinata y della riga
         int line_y = row_y;               //coordinata y di una rigo (linea)

         if(bCE10)
            line_y -= 10;

         if(bCE15)
            line_y -= 10;

         if(bCE10 || bCE15) {
            g.drawLine(MARGIN, line_y, (widthA4 - MARGIN - 100), line_y);
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
            g.setColor(Color.BLACK);
         }

         if(bCE15) {
            g.setFont(Consts.FONT_TABELLA_SMALL);
            g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
            row_y -= 10;
         }

         if(bCE10) {
            g.setFont(Consts.FONT_TABELLA_SMALL);
            g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
         }

         g.setColor(Color.LIGHT_GRAY);
         g.fillRect(MARGIN + 1, y + 16, (widthA4 - MARGIN * 2 - 2), 18);
         g.setColor(Color.BLACK);
         g.drawLine(MARGIN, y + 35, (widthA4 - MARGIN), y + 35);
         g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
         g.drawString("Descrizione", MARGIN + 5, y + 30);
         g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
         g.setFont(Consts.FONT_TABELLA);

         int mov_y = y + 50;
         String importo;

         // Rows of a movement that did not fit on the previous page come first, and they count
         // toward this page's row limit.
         for(int i=0; i<descrizione_strings_next_page.size(); i++) {
            if(i > 0)
               mov_y += 20;

            g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
            num_righe_mov_inserite++;
         }

         // a movement carried over from the previous page still has its amount to print
         if(!descrizione_strings_next_page.isEmpty()) {
            importo = numFormat2Dec.format(importo_next_page);
            int importoLen = importo.length();
            // Right alignment estimates 6 points per character: "1.234,50" is 8 characters, so it
            // starts 48 points left of the right edge minus 5.
            g.drawString(importo, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
            mov_y += 20;
            indice_ultimo_mov_inserito++;
         }

         // Resetting the carry-over after it is drawn keeps a split movement from being printed
         // again on the next page.
         int first_mov_index = indice_ultimo_mov_inserito + 1;
         descrizione_strings_next_page = new ArrayList<String>();
         importo_next_page = -1.0f;

         // Stops once the page is full; a movement whose rows run past the limit keeps its first
         // rows here and queues the rest for the next page.
         for(int i=first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i<len); i++) {
            mov = movimenti.get(i);
            ce = mov.getCodiceEsenzione();
            if(ce == null)
               descrizione = mov.getDescrizione();
            else
               if(ce.equals("Esenzione IVA (Art. 10)"))
                  descrizione = mov.getDescrizione() + "*";
               else
                  descrizione = mov.getDescrizione() + "**";

            ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
            boolean movimento_completato = true;

            for(int j=0; j<descrizione_strings.size(); j++) {
               if(j > 0)
                  mov_y += 20;

               // Overflowing rows are not drawn, but mov_y is still advanced for them above; this
               // only matters because the amount is then not drawn on this page.
               if(num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                  g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                  num_righe_mov_inserite++;
               }
               else {
                  descrizione_strings_next_page.add(descrizione_strings.get(j));
                  movimento_completato = false;
               }
            }

            // The amount goes on the line of the last description row, so it is printed only on
            // the page where the movement ends; down payments show as negative.
            if(movimento_completato) {
               if(mov.isAcconto())
                  importo = numFormat2Dec.format(-mov.getImporto());
               else
                  importo = numFormat2Dec.format(mov.getImporto());

               int importoLen = importo.length();
               g.drawString(importo, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
               mov_y += 20;
               indice_ultimo_mov_inserito = i;
            }
            else {
               // Stored with the same sign rule as a completed movement, so the carried amount
               // prints exactly as it would have here.
               if(mov.isAcconto())
                  importo_next_page = - mov.getImporto();
               else
                  importo_next_page = mov.getImporto();
            }
         }

         int start_y = heightA4 - 245;
         String s = "Imponibile Prestazioni";
         int l = s.length();
         g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

         if(p == num_of_pages) {
            s = numFormat2Dec.format(fattura.getImportoTotale());
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
         }

         g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
         start_y += 20;

         if(fattura.getPercentualePrevidenza() > 0) {
            if(d.getPrevidenza().equals("CON_CASSA"))
               s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
            else
               s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";

            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

            if(p == num_of_pages) {
               s = numFormat2Dec.format(contributoPrevidenza);
               l = s.length();
               g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
            }

            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
         }

         s = "Totale Fattura";
         l = s.length();
         g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

         if(p == num_of_pages) {
            s = numFormat2Dec.format(totaleFattura);
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
         }

         g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

         // Withholding tax is shown only for a customer with a VAT number and a positive rate, yet
         // nettoDaVersare subtracts ritenutaAcconto in every case.
         if(!c.getPI().isEmpty()) {
			 if(fattura.getPercentualeRitenutaAcconto() > 0) {
				 start_y += 20;
				 s = "Ritenuta Acconto " + numFormat.format(fattura.getPercentualeRitenutaAcconto()) + "%";
				 l = s.length();
				 g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

				 if(p == num_of_pages) {
					 s = numFormat2Dec.format(ritenutaAcconto);
					 l = s.length();
					 g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				 }

				 g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
             }
         }

         start_y += 20;
         g.setColor(Color.LIGHT_GRAY);
         g.fillRect((widthA4 - MARGIN - 99), start_y - 14, 98, 18);
         g.setColor(Color.BLACK);
         g.setFont(Consts.FONT_TABELLA_BOLD);
         s = "NETTO DA VERSARE (S.E. & O.)";
         l = s.length();
         g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

         if(p == num_of_pages) {
            // Net amount to pay is the total minus withholding tax minus the down payments already
            // received.
            s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
         }

         g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
         g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
         g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);
         g.setFont(Consts.FONT_FATTURA_SMALLER);
			int newY = start_y + 25;
			g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, newY);
			newY += 12;

         if(fattura.getBollo() > 0) {
            if(d.getBolloVirtuale())
               g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
            else
               g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);

            newY += 12;
         }

         if(fattura.isEsigibilitaDifferita())
            g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);

         g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
         g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
         g.drawString("Banca:", MARGIN, start_y + 80);
         g.drawString("IBAN:", MARGIN, start_y + 92);
         String note = fattura.getNote();

         if(note != null)
            g.drawString("Note:", MARGIN, start_y + 108);

         g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
         g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
         g.drawString((fattura.getBanca() != null) ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
         g.drawString((fattura.getIBAN() != null) ? fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);

         if(note != null) {
            // Notes wrap every 100 characters with 10 points between lines and are not limited by
            // page height.
            ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
            newY = start_y + 108;

            for(int i=0; i<note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
         }

			// Page numbering appears only when there is more than one page.
			if(num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
         }

         // When enabled, the QR code is drawn on every page, built from the customer field and the
         // full invoice total.
         if(mainFrame.getGenerateQR()) {
            BufferedImage qr = this.generateQRCode(cliente, fattura, totaleFattura);
            g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
         }

         g.dispose();
      }

      // Ending the job writes the PDF to the stream; the stream is closed afterwards and only on
      // this path, so an exception during drawing leaves it open.
      job.end();
      fos.close();
      return true;
   }

}
