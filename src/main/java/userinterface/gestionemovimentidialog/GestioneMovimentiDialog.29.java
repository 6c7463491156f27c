package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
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
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import utils.Consts;
import utils.Utils;

/**
 * Dialog for managing movements; this method renders an invoice notice (avviso di fattura) as a
 * multi-page A4 PDF.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    /**
     * Returns false only when the output file cannot be opened; a dialog has already told the user
     * why. Other I/O errors propagate. Notices dated before the start of 2012 are delegated to the
     * pre-2012 layout.
     */
    private boolean generaPDFAvvisoFatturaExMinimi(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        if (avviso_fattura.getData().before(Consts.CAL_INIZIO_2012)) {
            return generaPDFAvvisoFatturaMinimiPre2012(d, c, path, avviso_fattura, movimenti);
        }

        FileOutputStream fos;
        File file = new File(path);
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean bCE10 = false, bCE15 = false;
        float totale_acconti = 0;

        // righe della parte descrittiva della fattura per pagina
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;

        // qui calcoliamo quante pagine saranno necessarie
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // First pass over the movements, used only to size the document. It must split
        // descriptions exactly as the drawing loop does, with the same markers and width, or the
        // page count and the rows actually drawn will disagree.
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            String descrizione;
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            } else {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }

            // A description longer than 76 characters counts as several rows, e.g. 160 characters
            // gives 3 rows.
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

            if (mov.isAcconto()) {
                // Advance payments are totalled so they can be subtracted from the net amount on
                // the last page.
                totale_acconti += mov.getImporto();
            }
        }
        // One footnote line is dropped unless both exemption markers occur, so the table gains a
        // row. With both notes present only 14 rows fit.
        if (!(bCE10 && bCE15)) {
            RIGHE_PER_PAGINA++;
        }

        // Pages = ceil(total description rows / rows per page), e.g. 31 rows at 15 per page gives
        // 3 pages. With no movements this is 0, the page loop never runs and the PDF gets no
        // pages.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        PDFJob job = new PDFJob(fos, "Avviso di fattura numero " + avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();

        // prepara i dati fissi
        int widthA4 = (int) job.getPageDimension().width;
        int heightA4 = (int) job.getPageDimension().height;
        int MARGIN = 20;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        // Rows of a movement that did not fit on the current page are carried here and printed at
        // the top of the next page. The movement's amount is also held back until its last row is
        // printed.
        ArrayList<String> descrizione_strings_next_page = new ArrayList();
        float importo_next_page = -1;
        // indica se un movimento spezzato ha un importo da stampare sulla pagina successiva
        boolean importo_next_page_presente = false;


        float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
        float IVA = avviso_fattura.getIVA();
        float totaleFattura = avviso_fattura.getImportoTotale()+contributoPrevidenza+IVA+avviso_fattura.getBollo();
        float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
        float nettoDaVersare = totaleFattura-ritenutaAcconto;

        int first_mov_index;
        // Index of the last movement whose amount has been printed. The next page resumes from the
        // movement after it.
        int indice_ultimo_mov_inserito = -1;
        // Every page repeats the header, the client box, the footnotes and the summary labels.
        // Only the last page shows the summary amounts.
        for (int p = 1; p <= num_of_pages; p++) {
            int num_righe_mov_inserite = 0;
            // Page 1 uses the graphics obtained before the loop. Each following page asks the job
            // for a fresh one, and each page's graphics is disposed at the end of the loop.
            if (p > 1) {
                // altre pagine
                g = job.getGraphics();
            }

            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }

            int y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN+5, y);
            if (d.getSottotitolo() != null) {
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
            if (d.getFax() != null) {
                g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
            } else {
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

            // The client block is placed at a fixed offset. It does not depend on how many
            // optional lines the company header used.
            y = MARGIN + 113;
            // Dati Cliente
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // Only the client's VAT number is tested for empty; a null value would throw here and
            // at the withholding check below.
            if (!c.getPI().isEmpty()) {
                g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            } else {
                g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            }
            y += 4;
            // recinto cliente
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);


            // Dati fattura
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.drawString("Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" del "+df.format(avviso_fattura.getData().getTime()), MARGIN, y);
            // inizio recinto fattura
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
            g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);

            // Note a piè di pagina
            int row_y = heightA4-265;
            int line_y = row_y;
            // The shaded area behind the footnotes grows upward by 10 points for each note type
            // present.
            if (bCE10) {
                line_y -= 10;
            }
            if (bCE15) {
                line_y -= 10;
            }
            if (bCE10 || bCE15) {
                // riga chiara dietro alle note
                g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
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
            

            // Parte centrale
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);

            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN+5, y+30);
            g.drawString("Importo", widthA4-MARGIN-95, y+30);

            // elenco movimenti
            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;
            String s, importo;
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                if (i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // Finishes a movement split across pages: its amount goes beside the last carried-over
            // row. Because it was not counted before, the resume index moves on by one here.
            if (importo_next_page_presente) {
                importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            first_mov_index = indice_ultimo_mov_inserito + 1;
            descrizione_strings_next_page = new ArrayList();
            importo_next_page = -1;
            importo_next_page_presente = false;
            // Fills rows until the page limit is reached. A movement that starts on this page but
            // overflows sends its remaining rows to the carry-over list and stops the loop.
            for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                String descrizione;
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
                    if (j > 0) {
                        mov_y += 20;
                    }
                    // Rows past the limit are not drawn but queued for the next page. mov_y still
                    // advances for them, which has no visible effect because nothing is drawn
                    // there.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        num_righe_mov_inserite++;
                    } else {
                        // mandiamo via le righe 'slittate'
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }

                // The amount is printed only when the whole description fit, so an amount always
                // sits beside the final row of its movement.
                if (movimento_completato) {
                    // l'importo lo inseriamo solo se abbiamo inserito tutte le parti relative a questo movimento
                    if (mov.isAcconto()) {
                        // Advance payments are shown negated, because they reduce what is owed.
                        importo = numFormat2Dec.format(-mov.getImporto());
                    } else {
                        importo = numFormat2Dec.format(mov.getImporto());
                    }
                    int importoLen = importo.length();
                    // Right-alignment assumes roughly 6 points per character, e.g. "1.234,50" (8
                    // characters) starts 48 points left of the right edge.
                    g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                    mov_y += 20;
                    indice_ultimo_mov_inserito = i;
                } else {
                    importo_next_page_presente = true;
                    if (mov.isAcconto()) {
                        importo_next_page = -mov.getImporto();
                    } else {
                        importo_next_page = mov.getImporto();
                    }
                }
            }

            // Stampa riassunto
            int start_y = heightA4-265+20;
            s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);

            // Previdenziale
            start_y += 20;
            if (avviso_fattura.getPercentualePrevidenza() > 0) {
                if (d.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
                } else {
                    s = "Contributo INPS "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
                }
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
                start_y += 20;
            }

            // IVA
            s = "IVA "+numFormat.format(avviso_fattura.getPercentualeIVA())+"%";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
            start_y += 20;
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);


            // Withholding tax is shown only for clients with a VAT number. However, nettoDaVersare
            // always subtracts ritenutaAcconto whether or not this row is shown.
            if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0) {
                start_y += 20;
                s = "Ritenuta Acconto " + numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto())+"%";
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(ritenutaAcconto);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
            }

            // Netto da versare
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                // Net amount = total invoice - withholding - advances already received, e.g. 1220
                // - 200 - 300 = 720.
                s = numFormat2Dec.format(nettoDaVersare-totale_acconti);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
            // fine riepilogo a destra
            g.drawLine(widthA4-MARGIN-100, y+15,
                    widthA4-MARGIN-100, start_y+5);
            g.drawLine(widthA4-MARGIN, y+200,
                    widthA4-MARGIN, start_y+5);
            int newY = start_y + 25;

            // note sul bollo
            if (avviso_fattura.getBollo()>0) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                if (d.getBolloVirtuale()) {
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                } else {
                    g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
                }
                newY += 12;
            }
            // importantissima precisazione se l'operazione ha esigibilità differita
            if (avviso_fattura.isEsigibilitaDifferita()) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
            }

            // Pagamenti
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y+53);
            g.drawString("Banca:", MARGIN, start_y+65);
            g.drawString("IBAN:", MARGIN, start_y+77);
            String note = avviso_fattura.getNote();
            if (note != null) {
                g.drawString("Note:", MARGIN, start_y+93);
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN+105, start_y+53);
            // Bank and IBAN set on the notice take precedence over the company's defaults.
            g.drawString((avviso_fattura.getBanca()!=null)?avviso_fattura.getBanca():d.getBanca(), MARGIN+35, start_y+65);
            g.drawString((avviso_fattura.getIBAN()!=null)?avviso_fattura.getIBAN():d.getIBAN(), MARGIN+35, start_y+77);
            if (note != null) {
                // spezza le note in righe
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                // newY is reset here to follow the notes. The deferred-VAT and stamp-duty lines
                // drawn earlier at start_y+25 and below are not moved.
                newY = start_y + 93;
                for (int i=0; i < note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN+35, newY);
                    newY += 10;
                }
            }

            if (num_of_pages > 1) {
                //  Info pagine
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN); 
            }

            g.dispose();
        }

        // The stream is closed only on the normal path. An exception while drawing leaves fos
        // open.
        job.end();
        fos.close();
        return true;
    }
}
