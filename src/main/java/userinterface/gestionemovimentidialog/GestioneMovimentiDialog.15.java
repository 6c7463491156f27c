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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener,
        WindowListener, MouseListener {

    private Ditta ditta;
    private Cliente cliente;

    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    private boolean generaPDFPreventivoNuoveIniziative(String path, ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException {
        File pdf = new File(path);
        FileOutputStream fos;
        try {
            // If the file cannot be opened, for example because it is locked or not writable, the
            // user is told and false is returned before any PDF work starts.
            fos = new FileOutputStream(pdf);
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + pdf.getCanonicalPath() + "\n\n" +
                    "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Calcoliamo il numero di pagine per il preventivo in base al numero di righe dei movimenti
        boolean bCE10 = false, bCE15 = false;
        float totale_acconti = 0;
        // numero di righe per pagina
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            String descrizione;
            // se non ha codice esenzione aggiunge semplicemente la descrizione
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else {
                // se ha codice esenzione lo aggiunge come nota in fondo
                if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                    bCE10 = true;
                } else // codice esenzione 15
                {
                    descrizione = mov.getDescrizione() + "**";
                    bCE15 = true;
                }
            }
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            if (mov.isAcconto()) {
                totale_acconti += mov.getImporto();
            }
        }
        // se non servono entrambe le note di esenzione resta spazio per una riga in più
        if (!bCE10 || !bCE15) {
            RIGHE_PER_PAGINA++;
        }

        // Pages are the rows of all descriptions divided by rows per page, rounded up; for example
        // 30 description rows at 14 per page give ceil(30/14) = 3 pages. Amount lines add no rows
        // to this count.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        // creo la raccolta che conterrà le righe del movimento che passano alla nuova pagina
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        // -1 means no amount is waiting. It is only read when descrizione_strings_next_page is not
        // empty.
        float importo_next_page = -1;

        float contributoPrevidenza = contr_prev,
                IVA = iva,
                totaleFattura = tot + IVA + contributoPrevidenza + bollo;

        PDFJob job = new PDFJob(fos, "Preventivo della ditta " + ditta.getDenominazione() + " al cliente " + cliente.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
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

        // indice dell'ultimo movimento inserito completamente
        int indice_ultimo_mov_inserito = -1;

        for (int p = 1; p <= num_of_pages; p++) {
            // numero di righe inserite in questa pagina
            int num_righe_mov_inserite = 0;

            // The first page uses the graphics object taken before the loop. Each later call to
            // job.getGraphics() opens a new page, and every page is closed by g.dispose() at the
            // end of the loop.
            if (p > 1) {
                // aggiunge una nuova pagina
                g = job.getGraphics();
            }
            //<editor-fold defaultstate="collapsed" desc="Ditta">
            // disegna logo (se presente) della ditta
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth(),
                        iconHeight = icon.getIconHeight();

                g.drawImage(icon.getImage(),
                        widthA4 - MARGIN - iconWidth, MARGIN,
                        iconWidth, iconHeight,
                        null);
            }

            //<editor-fold defaultstate="collapsed" desc="scrive informazioni di intestazione">
            y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN + 5, y);

            //<editor-fold defaultstate="collapsed" desc="sottotitolo ditta (se c'è)">
            if (ditta.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }
            //</editor-fold>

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
            //</editor-fold>
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Cliente">
            y = MARGIN + 113;
            String s;
            int l;
            //<editor-fold defaultstate="collapsed" desc="scrive informazioni del cliente">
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
            //</editor-fold>
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Data del preventivo">
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            GregorianCalendar data = new GregorianCalendar();
            g.drawString("Preventivo del " + df.format(data.getTime()), MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            //</editor-fold>

            // mostra le note di esenzione di IVA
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
                // sfondo grigio per le note di esenzione
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, (widthA4 - MARGIN * 2 - 101), (heightA4 - 262 - line_y));
                g.setColor(Color.BLACK);
            }

            // The art. 15 note is drawn first at the lowest row, then row_y moves up, so the art.
            // 10 note sits above it when both are present.
            if (bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }

            //<editor-fold defaultstate="collapsed" desc="Intestazioni della tabella dei movimenti">
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, (widthA4 - MARGIN * 2 - 2), 18);
            g.setColor(Color.BLACK);

            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);

            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            //</editor-fold>

            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;

            // aggiunge le righe del movimento rimaste dalla pagina precedente
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                if (i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                num_righe_mov_inserite++;
            }

            // aggiunge l'importo del movimento a cavallo di pagina
            if (!descrizione_strings_next_page.isEmpty()) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Amounts are right-aligned by estimating about 6 points per character. For
                // example, "1.234,50" has 8 characters, so it starts 48 points left of the right
                // edge minus 5.
                g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                mov_y += 20;
                // This finishes the movement that straddled two pages. Moving the index on here
                // makes first_mov_index skip it, so it is not drawn again.
                indice_ultimo_mov_inserito++;
            }

            int first_mov_index = indice_ultimo_mov_inserito + 1;

            // resetta la raccolta per la prossima pagina
            // resetto anche l'importo
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1;

            //<editor-fold defaultstate="collapsed" desc="Elenco dei movimenti">
            for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                String descrizione;
                // se non ha codice esenzione aggiunge semplicemente la descrizione
                if (ce == null) {
                    // The description is rebuilt here with the same "*" or "**" suffix as in the
                    // counting pass, so the number of split rows matches what was counted when
                    // deciding the page count.
                    descrizione = mov.getDescrizione();
                } else {
                    // se ha codice esenzione lo aggiunge come nota in fondo
                    if (ce.equals("Esenzione IVA (Art. 10)")) {
                        descrizione = mov.getDescrizione() + "*";
                    } else {
                        descrizione = mov.getDescrizione() + "**";
                    }
                }
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                boolean movimento_completato = true;

                // Once the page is full, the remaining rows of this description go into
                // descrizione_strings_next_page and the movement stays incomplete. Its amount is
                // printed on the next page after those carried rows.
                for (int j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0) {
                        mov_y += 20;
                    }
                    // The row count is checked on every split row, not on every movement, so a
                    // long description can start on one page and finish on the next.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite++;
                    } else {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        // mette il movimento completato falso
                        movimento_completato = false;
                    }
                }
                if (movimento_completato) {
                    String importo;
                    if (mov.isAcconto()) {
                        // Advance payments are printed with a negated amount. They are also
                        // subtracted from the net total through totale_acconti.
                        importo = numFormat2Dec.format(-mov.getImporto());
                    } else {
                        importo = numFormat2Dec.format(mov.getImporto());
                    }
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                    mov_y += 20;
                    // The index is only moved forward when a movement is complete. An incomplete
                    // movement is finished from the carry-over list at the top of the next page.
                    indice_ultimo_mov_inserito = i;
                } else {
                    // mette il prossimo importo a cavallo di pagina
                    if (mov.isAcconto()) {
                        importo_next_page = -mov.getImporto();
                    } else {
                        importo_next_page = mov.getImporto();
                    }
                }
            }
            //</editor-fold>
            /* le etichette sotto vengono aggiunte su ogni pagina, i valori solo con p == num_of_pages */

            int start_y = heightA4 - 245;

            // Imponibile prestazioni
            s = "Imponibile Prestazioni";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            // The labels repeat on every page, but the values appear only on the last page, where
            // all movements have been listed.
            if (p == num_of_pages) {
                s = numFormat2Dec.format(tot);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;

            if (ditta.getPercentualePrevidenza() > 0) {
                if (ditta.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                } else // cassa = INPS
                {
                    s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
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
            s = "IVA " + numFormat.format(ditta.getPercentualeIVA()) + "%";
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
                s = numFormat2Dec.format(totaleFattura - totale_acconti);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);

            // Note nelle annotazioni
            g.setFont(Consts.FONT_FATTURA_SMALLER);
            int newY;
            // Both branches give the same newY. Only the withholding-tax note depends on whether
            // the client has a VAT number.
            if (!Utils.isNullOrEmpty(cliente.getPI())) {
                g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
                newY = start_y + 37;
            } else {
                newY = start_y + 37;
            }
            if (bollo > 0) {
                if (ditta.getBolloVirtuale()) {
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                } else {
                    g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(bollo), MARGIN, newY);
                }
                newY += 12;
            }

            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                // disegna le note (se ci sono)
                g.drawString("Note:", MARGIN, start_y + 108);
            }

            // Notes are split every 100 characters and drawn 10 points apart, starting on the same
            // baseline as the "Note:" label.
            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                newY = start_y + 108;
                for (int i = 0; i < note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }

            // Numero di pagina
            if (num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }

            g.dispose();
        }
        // The job has to be ended before the stream is closed so that the whole PDF is written to
        // the file.
        job.end();
        fos.close();

        return true;
    }

}
