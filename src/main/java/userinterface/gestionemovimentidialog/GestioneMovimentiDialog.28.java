package userinterface.gestionemovimentidialog;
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
import java.util.GregorianCalendar;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import utils.Consts;
import utils.Utils;

/**
 * Builds quote documents as PDFs for a ditta and cliente pair; both fields must be set before
 * generating, because every page header reads them.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

 //<editor-fold defaultstate="collapsed" desc="Variabili Globali">
    private Ditta ditta;
    private Cliente cliente;
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

 //</editor-fold>

 //<editor-fold defaultstate="collapsed" desc="GENERA PREVENTIVO PDF EX MINIMI">
 private boolean generaPDFPreventivoExMinimi(String path, ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException {
        File file = new File(path);
        FileOutputStream fos;
        try {
            // If the file is open elsewhere or not writable, the user is told and nothing is
            // generated.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean bCE10 = false;
        boolean bCE15 = false;
        float totale_acconti = 0;

        int RIGHE_PER_PAGINA = 14;
        final int MAX_CARATTERI_PER_RIGA = 76;

        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // First pass only counts the wrapped rows and detects which exemption footnotes are
        // needed, so the page count and row capacity are known before anything is drawn.
        for (int i = 0; i < len; i++) {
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
            // Acconto amounts are summed here and later subtracted from the net total; they are
            // printed negated in the table.
            if (mov.isAcconto()) {
                totale_acconti += mov.getImporto();
            }
        }
        // Without both exemption footnotes there is room for one more row
        if (!bCE10 || !bCE15) {
            RIGHE_PER_PAGINA++;
        }
        // Pages needed, rounded up from wrapped description rows, e.g. 30 rows at 15 per page give
        // 2 pages. With no movimenti this is 0, so no page is drawn and the job ends with an empty
        // document.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        PDFJob job = new PDFJob(fos, "Preventivo della ditta " + ditta.getDenominazione() + " al cliente " + cliente.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();

        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        int MARGIN = 20;

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();

        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);

        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1;
        float contributoPrevidenza = contr_prev;
        float IVA = iva;
        // Invoice total adds previdenza, IVA and bollo to the taxable amount; the net due
        // subtracts the withholding and, further down, the acconti.
        float totaleFattura = tot + contributoPrevidenza + IVA + bollo;
        float ritenutaAcconto = rit_acc;
        float nettoDaVersare = totaleFattura - ritenutaAcconto;

        // Index of the last movimento whose amount has been printed; it carries across pages so
        // the next page resumes right after it.
        int indice_ultimo_mov_inserito = -1;
        for (int p = 1; p <= num_of_pages; p++) {
            int num_righe_mov_inserite = 0;
            if (p > 1) {
                // Each page after the first needs a new Graphics from the job, because the
                // previous one is disposed at the end of the loop.
                g = job.getGraphics();
            }
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            int y = MARGIN + 13;

            //Header ditta sinistra
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN + 5, y);
            if (ditta.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() + " (" + ditta.getProvincia() + ")", MARGIN + 5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (ditta.getFax() != null) {
                g.drawString("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax(), MARGIN + 5, y);
            } else {
                g.drawString("Tel.  " + ditta.getTelefono(), MARGIN + 5, y);
            }
            if (ditta.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + ditta.getEmail(), MARGIN + 5, y);
            }
            if (ditta.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + ditta.getSito(), MARGIN + 5, y);
            }
            y += 11;
            g.drawString("P.I.  " + ditta.getPI() + " - C.F.  " + ditta.getCF(), MARGIN + 5, y);

            //Header cliente destra
            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(cliente.getDenominazione(), widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(cliente.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")", widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if (!cliente.getPI().isEmpty()) {
                g.drawString("P.I.  " + cliente.getPI() + " - C.F.  " + cliente.getCF(), widthA4 - MARGIN - 245, y);
            } else {
                g.drawString("C.F.  " + cliente.getCF(), widthA4 - MARGIN - 245, y);
            }
            y += 4;

            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

            //Tabella Movimenti
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            GregorianCalendar data = new GregorianCalendar();
            g.drawString("Preventivo del " + df.format(data.getTime()), MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            // Footnotes sit at the bottom of the table box, stacking upward 10 units each, and the
            // grey band is sized to match how many are present.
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
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - (MARGIN * 2) - 100 - 1, (heightA4 - 262) - line_y);
                g.setColor(Color.BLACK);
            }
            // The art. 15 note is drawn first at the lowest line, so the art. 10 note ends up
            // above it when both appear.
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
            g.fillRect(MARGIN + 1, y + 16, widthA4 - (MARGIN * 2) - 2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;
            // Rows of a description that overflowed the previous page are drawn first on this page
            // and use up its row budget.
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                if (i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                ++num_righe_mov_inserite;
            }
            // A movimento split across pages gets its amount printed beside its last carried-over
            // row, then counts as completed.
            if (importo_next_page > 0) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Right-aligned by assuming about 6 units per character, e.g. "1.234,50" (8 chars)
                // starts 48 units left of the right edge minus 5.
                g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                mov_y += 20;
                ++indice_ultimo_mov_inserito;
            }
            // Reset after the carried-over content is drawn, so that only rows overflowing from
            // this page are carried to the next.
            int first_mov_index = indice_ultimo_mov_inserito + 1;
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1;
            // Fills rows until the page budget is spent. A movimento that does not fit is finished
            // on the next page, and its leftover rows and amount are saved for that page.
            for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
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
                // mov_y still advances for overflowed rows, which is harmless because nothing more
                // is drawn on this page after a split.
                for (int j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0) {
                        mov_y += 20;
                    }
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        ++num_righe_mov_inserite;
                    } else {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                if (movimento_completato) {
                    String importo;
                    if (mov.isAcconto()) {
                        importo = numFormat2Dec.format(-mov.getImporto());
                    } else {
                        importo = numFormat2Dec.format(mov.getImporto());
                    }
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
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

            //Imponibile
            int start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            // Labels are right-aligned against the amount column, which starts 100 units from the
            // right margin.
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(tot);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            //Contributo previdenza
            start_y += 20;
            // The previdenza line appears only with a positive percentage, and later rows move
            // down only in that case.
            if (ditta.getPercentualePrevidenza() > 0) {
                if (ditta.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                } else {
                    s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                }
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }

            //IVA
            s = "IVA " + numFormat.format(ditta.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            //Totale fattura
            start_y += 20;
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            //Ritenuta d'acconto
            if (!cliente.getPI().isEmpty() && ditta.getPercentualeRitenutaAcconto() > 0) {
                start_y += 20;
                s = "Ritenuta Acconto " + numFormat.format(ditta.getPercentualeRitenutaAcconto()) + "%";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(ritenutaAcconto);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            }

            //Netto da versare
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                // Acconti already received reduce the amount due.
                s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, y + 200, widthA4 - MARGIN, start_y + 5);

            int newY = start_y + 25;
            //Bollo
            if (bollo > 0) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                if (ditta.getBolloVirtuale()) {
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                } else {
                    g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(bollo), MARGIN, newY);
                }
                newY += 12;
            }

            // Notes start at a fixed offset below the totals; when present they take over newY, so
            // they are positioned independently of any bollo line above them.
            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Note:", MARGIN, start_y + 93);
            }
            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                // Notes wrap at 100 characters with 10 units between lines.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                newY = start_y + 93;
                for (int i = 0; i < note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            if (num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
            // Disposing the Graphics closes the current page of the PDF job.
            g.dispose();
        }
        // The job must be ended before the stream is closed, so that the whole document is
        // written.
        job.end();
        fos.close();
        return true;
    }
 //</editor-fold>
 
}
