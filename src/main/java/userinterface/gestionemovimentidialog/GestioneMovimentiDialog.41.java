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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
    
    /**
     * This formatter is shared by all instances and uses the default locale, so the postal code is
     * printed with that locale's grouping.
     */
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
    
    /**
     * Genera file PDF con Nota Di Debito Ordinaria
     */
    private boolean generaPDFNotaDiDebitoOrdinario(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        File file = new File(path);

        FileOutputStream fos;
        // If the file cannot be opened, the user is told and false is returned without writing
        // anything.
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            javax.swing.JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", javax.swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        boolean bCE10 = false;
        boolean bCE15 = false;
        // These two values must stay the same for the counting pass and the drawing pass.
        int RIGHE_PER_PAGINA = 14; // numero di righe di movimenti per pagina
        int MAX_CARATTERI_PER_RIGA = 76; // numero di caratteri di ciascuna riga di descrizione
        int len = movimenti.size();
        int num_of_descr_rows = 0; // varibile usata per calcolare il numero di pagine necessarie
        // This first pass only counts wrapped rows so the page count is known before drawing. The
        // suffix must match the one added in the drawing loop, or the count and the layout will
        // disagree.
        for(int i = 0 ; i < len ; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();

            String descrizione;
            if(ce == null) {
                descrizione = mov.getDescrizione();
            }
            else if(ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            }
            else {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }

            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        // With only one kind of marker in use (or none), the legend at the bottom of the table is
        // shorter, so one more movement row fits on each page; with both markers each page holds
        // 14 rows.
        if(!bCE10 || !bCE15) {
            RIGHE_PER_PAGINA++;
        }
        // The page count is the number of wrapped description rows divided by rows per page,
        // rounded up. For example, 31 rows at 15 per page gives ceil(2.07) = 3 pages. With no rows
        // the count is 0 and the page loop never runs.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        PDFJob job = new PDFJob(fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;

        final int MARGIN = 20;
        int iconWidth, iconHeight;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        ArrayList<String> descrizione_strings;
        boolean movimento_completato;
        ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
        float importo_next_page = -1;
        float contributoPrevidenza = ndd.getContributoPrevidenza();
        float IVA = ndd.getIVA();
        // The total is the taxable amount plus the pension contribution plus VAT, for example 1000
        // + 40 + 228.80 = 1268.80.
        float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza + IVA;
        // No withholding is subtracted here, so the net amount to pay always equals the total.
        float nettoDaVersare = totaleFattura;
        int indice_ultimo_mov_inserito = -1;

        int p; // pagina
        for(p=1 ; p<=num_of_pages ; p++) {
            int num_righe_mov_inserite = 0; // numero di righe di movimenti inserite sulla pagina corrente

            // The first page uses the Graphics object obtained before the loop. Each later page
            // needs a fresh one from the job, because the previous one was disposed at the end of
            // its page.
            if(p>1) {
                // Pagine successive alla prima - sono necessarie 2 o più pagine
                g = job.getGraphics();
            }

            // The logo is requested within 250x95 and drawn right-aligned against the top margin
            // using its actual size.
            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            if(icon != null) {
                iconWidth = icon.getIconWidth();
                iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }


            // intestazione -------------------------------------------------

            int y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN+5, y);
            if(d.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);

            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if(d.getFax() != null) {
                g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
            }
            else {
                g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
            }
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


            // indirizzo e cliente ------------------------------------------

            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);

            y += 16;
            g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4-MARGIN-245, y);

            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // An empty VAT number means the client has only a tax code, so only the C.F. is
            // printed.
            if(!c.getPI().isEmpty()) {
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
            }
            else { // non c'è la partita iva, mostro solo il codice fiscale
                g.drawString("C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
            }
            y += 4;

            // linee cornice indirizzo
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);


            // data --------------------------------------------------------

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            // The note title sits 12 pixels above the bottom of the client box, and the invoice
            // reference sits on its bottom line.
            g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " del " + df.format(ndd.getData().getTime()), MARGIN, y-12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);

            // tabella movimenti (intestazione) -------------------------------------

            g.drawLine(MARGIN, y + 15, widthA4-MARGIN, y + 15);

            // cornice esterna della tabella
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

            // legenda dei simboli * e ** in fondo alla tabella ------------
            int row_y = heightA4 - 265;
            int line_y = row_y;
            if(bCE10) {
                line_y -= 10;
            }
            if(bCE15) {
                line_y -= 10;
            }
            if(bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                // The fill starts 1 pixel inside the table border and the legend separator line so
                // it does not cover them.
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }
            // "**" is drawn on the bottom row so that, when both markers are present, "*" ends up
            // on the row above it.
            if(bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72",MARGIN + 5, row_y);
                row_y -= 10;
            }
            if(bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72",MARGIN + 5, row_y);
            }
            // ----------------------------------------------

            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);

            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN+5, y+30);
            g.drawString("Importo", widthA4-MARGIN-95, y+30);


            // tabella movimenti ----------------------------------------------------

            g.setFont(Consts.FONT_TABELLA);
            
            int mov_y = y + 50;
            // Description lines that did not fit on the previous page are printed first at the top
            // of this page. They count against this page's row limit.
            for(int i=0 ; i<descrizione_strings_next_page.size() ; i++) {
                if(i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // A value of -1 means no movement was carried over. Otherwise the split movement's
            // amount is printed after its last carried line.
            if(importo_next_page > 0) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Amounts are right-aligned by estimating about 6 pixels per character. For
                // example, "1.234,50" (8 characters) starts 48 pixels left of the right edge minus
                // 5.
                g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
                mov_y += 20;
                // The carried movement is now complete, so it counts as the last one inserted. The
                // next loop then starts from the movement after it.
                indice_ultimo_mov_inserito++;
            }
            
            int first_mov_index = indice_ultimo_mov_inserito+1;
            // The carry-over buffers are reset only after they have been drawn. Lines that
            // overflow this page refill them for the next one.
            descrizione_strings_next_page = new ArrayList<String>();
            importo_next_page = -1;
            // Filling stops as soon as the page's row limit is reached. Movements not started yet
            // are picked up on the next page from first_mov_index.
            for(int i=first_mov_index ; num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len ; i++) {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();

                String descrizione;
                if(ce == null) {
                    descrizione = mov.getDescrizione();
                }
                else if(ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                }
                else {
                    descrizione = mov.getDescrizione() + "**";
                }

                // Wraps long descriptions down into sub-lines if necessary
                descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                // print movimenti
                movimento_completato = true;
                for(int j=0 ; j<descrizione_strings.size() ; j++) {
                    if(j > 0) {
                        mov_y += 20;
                    }
                    // Once the page is full, the remaining lines of this movement are kept for the
                    // next page and its amount is held back until all its lines are printed.
                    if(num_righe_mov_inserite<RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite++;
                    }
                    else { // le righe disponibili sulla pagina sono finite, andranno nella prossima pagina
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                if(movimento_completato) {
                    // importo
                    String importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;

                    // This index is only advanced for movements printed in full, so a split
                    // movement is resumed rather than skipped.
                    indice_ultimo_mov_inserito = i;
                }
                else {
                    // At most one movement can be split per page, because the outer loop stops
                    // once the row limit is hit.
                    importo_next_page = mov.getImporto();
                }
            }

            // print totali --------------------------------------------------------

            int start_y = heightA4-245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            // Labels are right-aligned the same way against the left edge of the amount column,
            // which is 100 pixels wide.
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            // The labels appear on every page, but the amounts appear only on the last page, so
            // intermediate pages show an empty totals box.
            if(p == num_of_pages) { // l'importo totale compare solamente sull'ultima pagina
                s = numFormat2Dec.format(ndd.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);

            start_y += 20;
            // The contribution row is drawn only when a percentage is set. Otherwise the rows
            // below move up by 20.
            if(ndd.getPercentualePrevidenza() > 0) {
                // Any value other than "CON_CASSA" is labelled as an INPS contribution.
                if(d.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                } else {
                    s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                }
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
                if(p == num_of_pages) { // l'importo compare solamente sull'ultima pagina
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
                start_y += 20;
            }
            s = "IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            if(p == num_of_pages) { // l'importo compare solamente sull'ultima pagina
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            start_y += 20;
            s = "Totale Nota di Debito";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            if(p == num_of_pages) { // l'importo totale compare solamente sull'ultima pagina
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            if(p == num_of_pages) { // l'importo totale compare solamente sull'ultima pagina
                s = numFormat2Dec.format(nettoDaVersare);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            // linee cornice totali
            g.drawLine(widthA4-MARGIN-100, y + 15, widthA4-MARGIN-100, start_y + 5);
            g.drawLine(widthA4-MARGIN, y + 200, widthA4-MARGIN, start_y + 5);


            // modalita di pagamento -------------------------------------------

            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y+53);
            g.drawString("Banca:", MARGIN, start_y+65);
            g.drawString("IBAN:", MARGIN, start_y+77);
            String note = ndd.getNote();
            if(note != null) {
                g.drawString("Note:", MARGIN, start_y+93);
            }

            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndd.getModalitaPagamento(), MARGIN+105, start_y+53);
            // Bank and IBAN set on the note take precedence. When they are null, the company's
            // defaults are used.
            g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN+35, start_y+65);
            g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN+35, start_y+77);
            if(note != null) {
                // Notes are wrapped at 100 characters and drawn 10 pixels apart below the payment
                // details.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                int newY = start_y+93;
                for(int i=0 ; i<note_split.size() ; i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }

            // numero di pagina
            if(num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
            }

            // Disposing the Graphics finishes the current page of the job. It must happen before a
            // new page is requested.
            g.dispose();
        }

        // The job must be ended before the stream is closed so the PDF is completely written.
        job.end();
        fos.close();

        return true;
    }
}
