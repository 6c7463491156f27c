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

/**
 * Builds the debit-note PDF page by page; the static CAP formatter is shared by every instance of
 * the dialog.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
    private static java.text.NumberFormat nfCAP = java.text.NumberFormat.getNumberInstance();
    
    /**
     * RITORNA __TRUE__ SE LA CREAZIONE DEL FILE E' ANDATA A BUON FINE.
     */
    private boolean generaPDFNotaDiDebitoNuoveIniziative(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti)  throws HeadlessException, IOException {
        
        File file = new File(path);
        
        FileOutputStream fos;
        
        try {
            fos = new FileOutputStream(file);
        } catch(FileNotFoundException e) {
            // A file already open in another program usually shows up here as
            // FileNotFoundException, hence the hint in the message.
            JOptionPane.showMessageDialog(this, "Impossibile creare il file" + "\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura",  "Errore", JOptionPane.ERROR_MESSAGE);
            /*** !!!   ESCO    !!! ***/
            return false;
        }
        
        
        int i;
        
        boolean bCE10 = false;
        boolean bCE15 = false;
        
        int RIGHE_PER_PAGINA = 14;
        
        int MAX_CARATTERI_PER_RIGA = 76;
        
        /**
         * CALCOLO IL NUMERO DI RIGHE OCCUPATE IN STAMPA
         * DA TUTTE LE DESCRIZIONI DEI MOVIMENTI
         */
        int len = movimenti.size();
        
        int num_of_descr_rows = 0;
        
        // This pre-pass must mark descriptions with exactly the same suffixes as the drawing loop
        // below, otherwise the page count and the rows actually drawn diverge.
        for(i=0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            String descrizione;
            if(ce == null) {
                descrizione = mov.getDescrizione();
            } else if( ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            } else {
                // Any non-null exemption code other than the Art. 10 text is treated as Art. 15
                // and gets the double asterisk.
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }
            // Each description may wrap into several printed rows of up to 76 characters; only
            // these wrapped rows count toward pagination.
            num_of_descr_rows += utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        
        // Both exemption footnotes take two 10-unit lines above the totals area; when at most one
        // is present the freed space is given to one extra description row per page, so 14 rows
        // become 15.
        if(!bCE10 || !bCE15)
            RIGHE_PER_PAGINA += 1;
        
        // Page count rounds up the total description rows over the rows per page, e.g. 31 rows at
        // 15 per page give ceil(2.07) = 3 pages. With no movements the count is 0 and the loop
        // draws no page at all.
        int num_of_pages = new Float(Math.ceil((new Integer(num_of_descr_rows)).floatValue() / (new Integer(RIGHE_PER_PAGINA)).floatValue())).intValue();
        
        PDFJob job = new PDFJob( fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione() );
        
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
            
        Graphics g = job.getGraphics();
        
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        
        int MARGIN = 20;
        
        int y;
        
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM/yyyy");
        java.text.NumberFormat numFormat = java.text.NumberFormat.getInstance();
        java.text.NumberFormat numFormat2Dec = java.text.NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        // Wrapped rows and the amount of a movement cut at the page end are carried here into the
        // next page.
        ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
        // A negative amount means no movement is pending; a pending movement with an amount of
        // zero or less is also treated as not pending, so its index is not advanced.
        float importo_next_page = -1.0f;
        
        float contributoPrevidenza = ndd.getContributoPrevidenza();
        float IVA = ndd.getIVA();
        // The grand total is computed once, and it is printed only on the last page.
        float totaleFattura = ndd.getImportoTotale() + IVA + contributoPrevidenza;
        
        int indice_ultimo_mov_inserito = -1;
        int indice_primo_mov_da_inserire;
           
        int num_righe_mov_inserite;
        int row_y;
        int mov_y;
        
        int l, start_y, newY, iconWidth, iconHeight;
        
        String s;  String importo;  int importoLen;
        
        String descrizione; boolean movimento_completato;
        
        ImageIcon icon;
        
        for(int p=1; p<=num_of_pages; p++) {
            
            num_righe_mov_inserite = 0;
            
            // The first page comes from the graphics obtained above; every following page needs a
            // fresh graphics object from the job, because each one is disposed at the end of its
            // loop.
            if(p > 1)
                g = job.getGraphics();
            
            /*** !!! INSERIRE IL LOGO !!! ***/
            icon = utils.Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                iconWidth = icon.getIconWidth();
                iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            
            // INSERISCI INTESTAZIONE DITTA...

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
            
            // INSERISCI INTESTAZIONE CLIENTE...

            y = MARGIN + 113;
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")",
                    widthA4 - MARGIN - 245, y);
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if(!c.getPI().isEmpty())
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            else
                g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            
            // From here on, y is the bottom of the client box, and both the document title and the
            // table are positioned relative to it.
            y += 4;
            
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN , MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() +
                    " del " + df.format(ndd.getData().getTime()), MARGIN, y - 12);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() +
                    " del " + df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);
            
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            
            /*** !!! INSERIAMO COD ESENZIONE SE PRESENTI... !!! ***/
            
            row_y = heightA4 - 265;
            
            // The footnote band grows upward by 10 units for each exemption type that is present,
            // so it never overlaps the table bottom at heightA4 - 260.
            int line_y = row_y;
            
            if(bCE10)
                line_y -= 10;
            if(bCE15)
                line_y -= 10;
            
            if(bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }

            // The Art. 15 note is drawn on the lower line, and the Art. 10 note sits above it when
            // both exist.
            if(bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72",
                MARGIN + 5, row_y);
                row_y -= 10;
            }
            
            if(bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }
            
            /**** !!! CREAZIONE TABELLA (PARTE GRIGIA FISSA) !!! ***/
            
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN*2 - 2, 18);
            g.setColor(Color.BLACK);
            
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
            
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            
            g.setFont(Consts.FONT_TABELLA);
                        
            /**** !!! PRIMO STEP, INSERISCO LE DESCRIZIONE DEI MOVIMENTI RIMASTI PER LA PAGINA... !!! ***/
            
            mov_y = y + 50;
            
            // Continuation rows go first on the page and count against the row limit, so a long
            // carried description reduces how many new movements fit.
            for(i=0; i < descrizione_strings_next_page.size(); i++) {
                
                if(i > 0)
                    mov_y += 20;
                
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                
                num_righe_mov_inserite += 1;
            }
            
            /*** !!! INSERIRE L'IMPORTO DEI MOVIMENTI SE ESSI SONO COMPLETI !!! ***/
            
            if(importo_next_page > 0) {
                importo = numFormat2Dec.format(importo_next_page);
                importoLen = importo.length();
                g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                mov_y += 20;
                
                /* AGGIORNO L'INDICE DELL'ULTIMO
                   MOVIMENTO COMPLETAMENTE INSERITO */
                
                indice_ultimo_mov_inserito += 1;
            }
            
            // Movements are drawn strictly in list order, restarting just after the last movement
            // printed in full.
            indice_primo_mov_da_inserire = indice_ultimo_mov_inserito + 1;
                    
            /*** !!! SECONDO STEP, INSERIAMO I MOVIMENTI !!! ***/
            
            descrizione_strings_next_page = new ArrayList<String>();
            importo_next_page = -1;
            
            // The loop stops either at the row limit or at the end of the list; a movement started
            // here may still exceed the limit in its inner loop.
            for(i=indice_primo_mov_da_inserire; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                
                Movimento mov = movimenti.get(i);

                String ce = mov.getCodiceEsenzione();

                if(ce == null) {
                    descrizione = mov.getDescrizione();
                } else if( ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                } else {
                    descrizione = mov.getDescrizione() + "**";
                }

                ArrayList<String> descrizione_strings = utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                movimento_completato = true;

                // INSERIAMO ORA LA DESCRIZIONE DEL MOVIMENTO...

                for(int j=0; j < descrizione_strings.size(); j++) {

                    if(j > 0)
                        mov_y += 20;

                    // Once the page is full, the remaining wrapped rows of this movement are
                    // deferred instead of drawn; mov_y keeps increasing but nothing more is drawn
                    // at those positions.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite += 1;
                    } else {

                        /*** !!! SONO A FINE PAGINA E MA LA DESCRIZIONE DEL MOVIMENTO NON E' FINITA... !!! ***/

                        descrizione_strings_next_page.add(descrizione_strings.get(j));

                        movimento_completato = false;
                    }
                }

                if(movimento_completato) {
                    importo = numFormat2Dec.format(mov.getImporto());     // INSERIAMO L'IMPORTO DEL MOVIMENTO...
                    importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;

                    /*** !!! AGGIORNO L'INDICE DELL'ULTIMO MOVIMENTO COMPLETAMENTE INSERITO !!! ***/
                    indice_ultimo_mov_inserito = i;
                }
                else {
                    // Only the amount of the movement cut at the page end is kept, and it is
                    // printed on the next page.
                    importo_next_page = mov.getImporto();
                }

            }
            
            /*** !!! CALCOLI VARI... !!! ***/
            
            start_y = heightA4 - 245;
            
            s = "Imponibile Prestazioni";
            l = s.length();
            // Text is right-aligned by estimating 6 units per character; labels end 105 units from
            // the right edge, just left of the amount column.
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            // Intermediate pages show only the labels of the totals, and the figures appear on the
            // last page.
            if(p == num_of_pages) {
                s = numFormat2Dec.format(ndd.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            // The pension contribution line exists only for a positive percentage; otherwise the
            // lines below move up by 20 units.
            if(ndd.getPercentualePrevidenza() > 0) {

                if(d.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";

                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
                
                if(p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
                
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
                start_y += 20;
            }
            
            
            s = "IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            if(p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            /*** NETTO DA VERSARE (SCRITTA E VALORE)... ***/
            
            start_y += 20;
            
            s = "Totale Nota di Debito";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            if(p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            
            /*** COLORIAMO DI GRIGIO LA CELLA DEL TOTALE... ***/
            
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN -99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            if(p == num_of_pages) {
                // The net amount to pay equals the debit-note total, since no withholding is
                // deducted here.
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
            
            /*** INSERISCO L'EVENTUALE MESSAGGIO SULLA RITENUTA D'ACCONTO... ***/
            
            if(!utils.Utils.isNullOrEmpty(c.getPI())) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
            }
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
            g.drawString("Banca:", MARGIN, start_y + 80);
            g.drawString("IBAN:", MARGIN, start_y + 92);
            
            /*** SE PRESENTE, INSERISCI LE NOTE... ***/
            String note = ndd.getNote();
            
            if(note != null)
                g.drawString("Note:", MARGIN, start_y + 108);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 68);
            // Bank and IBAN set on the note take precedence over the company defaults.
            g.drawString((ndd.getBanca() != null) ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
            g.drawString(((ndd.getIBAN() != null) ? ndd.getIBAN() : d.getIBAN()), MARGIN + 35, start_y + 92);
            
            /*** !!! INSERIAMO EVENTUALI NOTE !!! ***/
            
            if(note != null) {
                
                // Notes wrap every 100 characters at 10-unit spacing and are not limited, so long
                // notes can run past the page bottom.
                ArrayList<String> note_split = utils.Utils.splitEveryNChars(note, 100);

                newY = start_y + 108;

                for(i=0; i<note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            
            /*** SE LA FATTURA E' COMPOSTA DA X PAGINE ESPLICITIAMO ***/
            
            if(num_of_pages > 1) { 
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
            
            // Disposing the graphics closes the current page in the job before the next page is
            // requested.
            g.dispose();
        }
        
        // The job must end before the stream is closed, so the PDF trailer is written to the file.
        job.end();
        
        fos.close();
                
        return true;
    }
}
