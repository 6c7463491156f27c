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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    /**
     * Builds a credit-note PDF with the older layout, drawing the company and
     * client headers, the item table with pagination, and the totals.
     */
    private boolean generaPDFNotaDiCreditoMinimiPre2012(Ditta d, Cliente c, String path,
        NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
    {
        File file = new File(path);
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        boolean bCE10 = false;
        boolean bCE15 = false;
        int RIGHE_PER_PAGINA            = 14;            // numero di righe per pagina (una riga e' dove va la stringa, cioè la decrizione o una riga della stessa, che va a capo)
        int MAX_CARATTERI_PER_RIGA      = 76;            // numero massimo di caratteri per riga
        int len = movimenti.size();
        String descrizione;
        int num_of_descr_rows = 0;
        // This pre-pass adds the same "*" or "**" markers that the drawing loop adds, so each
        // description wraps to the same number of rows in both places.
        for (int i = 0; i < len; ++i)
        {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            if (ce == null)
                descrizione = mov.getDescrizione();
            else if (ce.equals("Esenzione IVA (Art. 10)"))
            {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            }
            else
            {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        // The footnote band takes one line per exemption kind used. When at most one kind appears,
        // one more description row fits on each page, for example 15 rows instead of 14.
        if (!bCE10 || !bCE15)
            RIGHE_PER_PAGINA++;
        // Pages are the wrapped description rows divided by rows per page, rounded up. For
        // example, 30 rows at 15 per page give 2 pages and 31 rows give 3. With no rows this is 0
        // and the loop below draws no page.
        int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();
        PDFJob job = new PDFJob(fos, "Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();
        int widthA4  = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        final int MARGIN = 20;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        ArrayList<String> descrizione_strings;
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1;
        int num_righe_mov_inserite;
        int y, iconWidth, iconHeight;
        float contributoPrevidenza = ndc.getContributoPrevidenza();
        // The net amount due equals the total, since no deduction is applied here.
        float totaleFattura = ndc.getImportoTotale() + contributoPrevidenza;
        float nettoDaVersare = totaleFattura;
        int start_y, i, p, j, importoLen;
        int indice_ultimo_mov_inserito = -1;
        boolean movimento_completato;
        for (p = 1; p <= num_of_pages; ++p)
        {
            num_righe_mov_inserite = 0;
            // The first page uses the Graphics obtained when the job was created. Each later page
            // needs a fresh one from the job, because the previous one is disposed at the end of
            // the loop.
            if (p > 1) g = job.getGraphics();
            // visualizzo il logo (se caricato)
            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            // The logo is optional and is drawn right-aligned at the top margin when one is
            // returned.
            if (icon != null)
            {
                iconWidth  = icon.getIconWidth();
                iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            // stampo le informazioni della ditta
            y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN + 5, y);
            if (d.getSottotitolo() != null)
            {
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
            if (d.getEmail() != null)
            {
                y += 11;
                g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
            }
            if (d.getSito() != null)
            {
                y += 11;
                g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
            }
            y += 11;
            g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            // stampo le informazioni del cliente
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
            // The client's P.I. is printed only when it is not empty. Only C.F. is shown
            // otherwise.
            if (!c.getPI().isEmpty())
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            else
                g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            y += 4;
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN,       MARGIN + 100);
            g.drawLine(widthA4 - MARGIN,       MARGIN + 100, widthA4 - MARGIN,       y);
            g.drawLine(widthA4 - MARGIN - 250, y,            widthA4 - MARGIN,       y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            // nota di credito
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            // This uses y as left by the client box, so the title lines sit just above the bottom
            // edge of the box.
            g.drawString("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()), MARGIN, y - 12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")", MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            int row_y = heightA4 - 265;
            int line_y = row_y;
            // The grey footnote band grows upward by 10 units for each exemption kind present.
            if (bCE10) line_y -= 10;
            if (bCE15) line_y -= 10;
            if (bCE10 || bCE15)
            {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                // The fill is inset by one unit from the band's lines so the borders stay visible.
                g.fillRect(MARGIN+1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }
            // The "**" note is drawn on the bottom line, then row_y moves up, so the "*" note sits
            // above it when both kinds are present.
            if (bCE15)
            {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10)
            {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }
            // descrizione dei movimenti
            // header
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            // movimenti
            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;
            // Rows of a movement that did not fit on the previous page come first on this page,
            // drawn 20 units apart.
            for (i = 0; i < descrizione_strings_next_page.size(); ++i)
            {
                if (i > 0) mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                ++num_righe_mov_inserite;
            }
            // A positive carried amount means the movement started on the previous page ends here.
            // Its amount is drawn next to its last row, and the last-placed index moves on by one
            // so the loop below starts at the following movement.
            if (importo_next_page > 0)
            {
                String importo = numFormat2Dec.format(importo_next_page);
                importoLen = importo.length();
                // Amounts are right-aligned by estimating 6 units per character. For example,
                // "1.234,50" is 8 characters, so it starts at widthA4 - 25 - 48.
                g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                mov_y += 20;
                ++indice_ultimo_mov_inserito;
            }
            int first_mov_index = indice_ultimo_mov_inserito + 1;
            // The carry-over state is reset before filling this page, so any leftover from this
            // page is kept only for the next one.
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1;
            // The loop stops once the page holds RIGHE_PER_PAGINA rows, even if movements remain.
            // Those movements are picked up on the next page through indice_ultimo_mov_inserito.
            for (i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; ++i)
            {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                if (ce == null)
                    descrizione = mov.getDescrizione();
                else if (ce.equals("Esenzione IVA (Art. 10)"))
                    descrizione = mov.getDescrizione() + "*";
                else
                    descrizione = mov.getDescrizione() + "**";
                descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                movimento_completato = true;
                for (j = 0; j < descrizione_strings.size(); ++j)
                {
                    if (j > 0) mov_y += 20;
                    // Rows past the page limit are kept for the next page, and the movement is
                    // marked incomplete, so its amount is not drawn here.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
                    {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        ++num_righe_mov_inserite;
                    }
                    else
                    {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                // The amount is drawn on the row of the last description line, and only a
                // completed movement advances indice_ultimo_mov_inserito.
                if (movimento_completato)
                {
                    String importo = numFormat2Dec.format(mov.getImporto());
                    importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;
                    indice_ultimo_mov_inserito = i;
                }
                else
                    importo_next_page = mov.getImporto();
            }
            // totale e netto da versare
            start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l_str;
            l_str = s.length();
            // Labels end 105 units from the right margin, left of the amount column, which begins
            // 100 units from the margin.
            g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
            // Every page repeats the totals labels, but the figures are printed only on the last
            // page.
            if (p == num_of_pages)
            {
                s = numFormat2Dec.format(ndc.getImportoTotale());
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            // The contribution row is drawn only for a positive percentage. Otherwise the rows
            // below move up by 20 units.
            if (ndc.getPercentualePrevidenza() > 0)
            {
                // The wording depends on whether the company's pension setting is "CON_CASSA".
                if (d.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
                if (p == num_of_pages)
                {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l_str = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }
            s = "Totale Nota di Credito";
            l_str = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
            if (p == num_of_pages)
            {
                s = numFormat2Dec.format(totaleFattura);
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l_str = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
            if (p == num_of_pages)
            {
                s = numFormat2Dec.format(nettoDaVersare);
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN,       start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, y + 15,      widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN,       y + 240,     widthA4 - MARGIN,       start_y + 5);
            // altro
            g.setFont(Consts.FONT_FATTURA_SMALLER);
            g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, start_y + 25);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
            g.drawString("Banca:", MARGIN, start_y + 80);
            g.drawString("IBAN:", MARGIN, start_y + 92);
            String note = ndc.getNote();
            if (note != null)
                g.drawString("Note:", MARGIN, start_y + 108);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndc.getModalitaPagamento(),   MARGIN + 105, start_y + 68);
            // The bank and IBAN on the credit note take precedence, and the company's values are
            // used only when they are null.
            g.drawString(ndc.getBanca() != null ? ndc.getBanca() : d.getBanca(),               MARGIN + 35, start_y + 80);
            g.drawString(ndc.getIBAN() != null ? ndc.getIBAN() : d.getIBAN(),                  MARGIN + 35, start_y + 92);
            if (note != null)
            {
                // Notes wrap at 100 characters, with 10 units between lines, starting beside the
                // "Note:" label.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                int newY = start_y + 108;
                for (i = 0; i < note_split.size(); ++i)
                {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            // stampo il numero di pagina
            if (num_of_pages > 1)
            {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
            // Disposing closes the current page, so it must come after everything for this page is
            // drawn.
            g.dispose();
        }
        // The job is ended before the stream is closed, so the PDF is completely written to the
        // file first.
        job.end();
        fos.close();
        return true;
    }
}
