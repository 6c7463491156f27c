package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiDebito;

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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener,
        MouseListener {
  private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

  private boolean generaPDFNotaDiDebitoNuoviMinimi(Ditta d, Cliente c, String path, NotaDiDebito ndd,
                                                    ArrayList<Movimento> movimenti) throws HeadlessException, IOException
  {
    File file = new File(path);
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      // If the file cannot be opened, the user is told and false is returned before any PDF work
      // starts.
      JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" +
              file.getCanonicalPath() +
              "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    boolean bCE10 = false;
    boolean bCE15 = false;
    int RIGHE_PER_PAGINA = 14;
    int MAX_CARATTERI_PER_RIGA = 76;

    int len = movimenti.size();
    int num_of_descr_rows = 0;
    // This first pass only counts wrapped rows and records which exemption markers appear. The
    // drawing loop below must build each description the same way, or the page count will not
    // match the rows actually drawn.
    for(int i = 0; i < len; i++) {
      Movimento mov = movimenti.get(i);

      String descrizione;
      String ce = mov.getCodiceEsenzione();
      if (ce == null) {
        descrizione = mov.getDescrizione();
      } else if (ce.equals("Esenzione IVA (Art. 10)")) {
        descrizione = mov.getDescrizione() + "*";
        bCE10 = true;
      } else {
        descrizione = mov.getDescrizione() + "**";
        bCE15 = true;
      }

      num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
    }

    // We can allow for 15 rows of description if there's not the two disclaimers at the bottom of the line items' area
    if (!bCE10 || !bCE15) {
      // The extra row is granted unless both markers occur. This matches the single-line shaded
      // band below, which grows by 10 points per marker present.
      RIGHE_PER_PAGINA++;
    }

    // Page count is the total wrapped description rows divided by rows per page, rounded up. For
    // example, 31 rows at 15 per page gives ceil(2.07) = 3 pages. A list that wraps to zero rows
    // gives zero pages, so no page is drawn.
    int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

    PDFJob job = new PDFJob(fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() +
            " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
    PDFInfo info = job.getPDFDocument().getPDFInfo();
    info.setAuthor(d.getDenominazione());
    info.setCreator("Personal Invoicer Pro");
    Graphics g = job.getGraphics();
    int widthA4 = (int)job.getPageDimension().width;
    int heightA4 = (int)job.getPageDimension().height;
    final int MARGIN = 20;

    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    NumberFormat numFormat = NumberFormat.getInstance();
    NumberFormat numFormat2Dec = NumberFormat.getInstance(); numFormat2Dec.setMinimumFractionDigits(2);

    ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
    // These two values carry a movement split across a page break. The lines that did not fit go
    // to the next page, and the amount is printed there under the final line. A value of -1 means
    // nothing is carried.
    float importo_next_page = -1f;

    float contributoPrevidenza = ndd.getContributoPrevidenza();
    float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza;
    // The net amount to pay equals the total. No withholding is subtracted for this document type.
    float nettoDaVersare = totaleFattura;

    // This holds the index of the last movement whose amount has been printed. The next page
    // resumes at the following index.
    int indice_ultimo_mov_inserito = -1;
    for (int p = 1; p <= num_of_pages; p++) {
      int num_righe_mov_inserite = 0;

      if (p > 1) {
        // Each later page needs a fresh Graphics from the job. The previous one was disposed at
        // the end of its iteration.
        g = job.getGraphics();
      }

      ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
      if (icon != null) {
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();
        g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
      }

      int y = MARGIN + 13; // 33;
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
      // The postal code is formatted with the shared static NumberFormat.
      g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
      y += 16;
      if (d.getFax() != null) g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
      else g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
      if (d.getEmail() != null) { y += 11; g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y); }
      if (d.getSito() != null) { y += 11; g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y); }
      y += 11;
      g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

      y = MARGIN + 113; // 133;
      g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
      g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245,y);
      g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
      y += 16;
      g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
      y += 13;
      g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
      g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
      y += 16;
      // This branch requires a non-null customer VAT number; an empty string means only the fiscal
      // code is printed.
      if (!c.getPI().isEmpty()) {
        g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
      } else {
        g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
      }

      y += 4;
      g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
      g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
      g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
      g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

      g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
      // The title is drawn relative to the bottom of the customer box, so it moves down when that
      // box grows.
      g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno()  + " del " + df.format(ndd.getData().getTime()), MARGIN, y - 12);
      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
      g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) +")", MARGIN, y);
      g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
      g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);

      g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
      g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

      // Exemption 10 and 15 explanation
      int row_y = heightA4 - 265;
      // The shaded disclaimer band sits just above the bottom border of the items box. Its top
      // moves up 10 points for each marker present, so the band height matches the number of
      // disclaimer lines.
      int line_y = row_y;
      if (bCE10) line_y -= 10;
      if (bCE15) line_y -= 10;
      if (bCE10 || bCE15) {
        g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
        g.setColor(Color.BLACK);
      }
      if (bCE15) {
        g.setFont(Consts.FONT_TABELLA_SMALL);
        // The art. 15 note is drawn on the lowest row and the art. 10 note above it. This order
        // follows the row_y decrement.
        g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
        row_y -= 10;
      }
      if (bCE10) {
        g.setFont(Consts.FONT_TABELLA_SMALL);
        g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
      }

      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
      g.setColor(Color.BLACK);

      g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);

      g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
      g.drawString("Descrizione", MARGIN + 5, y + 30);
      g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
      g.setFont(Consts.FONT_TABELLA);

      int mov_y = y + 50;
      // Leftover lines from a movement cut on the previous page are drawn first. They count toward
      // this page's row limit.
      for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
        if (i > 0) mov_y += 20;
        g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
        num_righe_mov_inserite++;
      }

      if (importo_next_page > 0) {
        String importo = numFormat2Dec.format(importo_next_page);
        int importoLen = importo.length();
        g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
        mov_y += 20;
        // This marks the carried movement as finished. It only works because that movement is
        // always the one right after the last completed index.
        indice_ultimo_mov_inserito++;
      }

      int first_mov_index = indice_ultimo_mov_inserito + 1;
      descrizione_strings_next_page = new ArrayList<>();
      importo_next_page = -1f;

      // The loop stops once the row limit is reached. A movement that starts near the limit has
      // its remaining lines queued for the next page instead of overflowing the box.
      for(int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
        Movimento mov = movimenti.get(i);

        String descrizione;
        String ce = mov.getCodiceEsenzione();
        if (ce == null) {
          descrizione = mov.getDescrizione();
        } else if (ce.equals("Esenzione IVA (Art. 10)")) {
          descrizione = mov.getDescrizione() + "*";
        } else {
          descrizione = mov.getDescrizione() + "**";
        }

        ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

        boolean movimento_completato = true;
        for (int j = 0; j < descrizione_strings.size(); j++) {
          // Each wrapped line after the first moves down 20 points. Lines that no longer fit do
          // not draw, but they still advance mov_y, which is not used again on this page.
          if (j > 0) mov_y += 20;
          if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
            g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
            num_righe_mov_inserite++;
          } else {
            descrizione_strings_next_page.add( descrizione_strings.get(j));
            movimento_completato = false;
          }
        }

        if (movimento_completato) {
          String importo = numFormat2Dec.format(mov.getImporto());
          int importoLen = importo.length();
          // The amount is right-aligned by assuming about 6 points per character. For example,
          // "1.234,56" has 8 characters and starts 48 points left of the right edge minus 5. The
          // same estimate positions every label and value in the totals block.
          g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
          mov_y += 20;
          // The index only advances when the whole description fit. A split movement is completed
          // on the next page through the carried fields.
          indice_ultimo_mov_inserito = i;
        } else {
          // Only the amount is stored for the split movement. The index stays unchanged, so the
          // next page knows which movement the amount belongs to.
          importo_next_page = mov.getImporto();
        }
      }

      int start_y = heightA4 - 245;
      String s;
      int l;

      s = "Imponibile Prestazioni";
      l = s.length();
      g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
      // The labels appear on every page, but the totals are printed only on the last page. This
      // keeps intermediate pages from showing amounts before the list is complete.
      if (p == num_of_pages) {
        s = numFormat2Dec.format(ndd.getImportoTotale());
        l = s.length();
        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
      }
      g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

      start_y += 20;
      // The pension contribution row appears only when a percentage is set. Otherwise the
      // following rows move up by 20 points.
      if (ndd.getPercentualePrevidenza() > 0f) {
        if (d.getPrevidenza().equals("CON_CASSA")) {
          s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
        } else {
          s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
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

      s = "Totale Nota di Debito";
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
      g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
      g.setColor(Color.BLACK);
      g.setFont(Consts.FONT_TABELLA_BOLD);
      s = "NETTO DA VERSARE (S.E. & O.)";
      l = s.length();
      g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
      if (p == num_of_pages) {
        s = numFormat2Dec.format(nettoDaVersare);
        l = s.length();
        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
      }
      g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

      g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
      g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);

      g.setFont(Consts.FONT_FATTURA_SMALLER);
      g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y + 25);
      g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y + 37);

      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
      g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
      g.drawString("Banca:", MARGIN, start_y + 80);
      g.drawString("IBAN:", MARGIN, start_y + 92);
      String note = ndd.getNote();
      if (note != null) {
        g.drawString("Note:", MARGIN, start_y +  108);
      }
      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
      g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 68);
      // The bank and IBAN set on the note take precedence over the company defaults.
      g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
      g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
      if (note != null) {
        // Notes are wrapped at 100 characters, with 10 points between lines and no page limit.
        ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
        int newY = start_y + 108;
        for (int i = 0; i < note_split.size(); i++) {
          g.drawString(note_split.get(i), MARGIN + 35, newY);
          newY += 10;
        }
      }

      // Page numbering is printed only when the document has more than one page.
      if (num_of_pages > 1) {
        g.setFont(Consts.FONT_FATTURA_SMALLER);
        g.drawString("Pagina " + (p) + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
      }

      g.dispose();
    }

    // The job must be ended before the stream is closed so the PDF is fully written.
    job.end();
    fos.close();
    return true;
  }
}
