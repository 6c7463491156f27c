package userinterface.gestionemovimentidialog;
import com.google.zxing.WriterException;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;

import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFJob;

import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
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

public class GestioneMovimentiDialog extends JDialog
            implements ComponentListener, ActionListener, WindowListener, MouseListener
{
    private MainFrame mainFrame;            // Interfaccia Principale
    private Cliente cliente;

    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    private boolean generaPDFFatturaExMinimi(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {
        // Invoices dated before the start of 2012 use the older layout and never reach the code
        // below.
        if (fattura.getData().before(Consts.CAL_INIZIO_2012))
            return generaPDFFatturaMinimiPre2012(d, c, path, fattura, movimenti);

        File file = new File(path);
        FileOutputStream fos;
        try {
            // The error message hints that a file already open elsewhere is a common cause of this
            // failure; false is returned without creating any page.
            fos = new FileOutputStream(file);
        } catch (java.io.FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean bCE10 = false;  // Esenzione IVA, art. 10
        boolean bCE15 = false;  // No IVA, art.15
        float totale_acconti = 0;

        int RIGHE_PER_PAGINA = 14;  // CE10 and CE15
        int MAX_CARATTERI_PER_RIGA = 76;

        int len = movimenti.size();

        int num_of_descr_rows = 0;
        for (int i=0; i<len; i++) {
            Movimento mov = movimenti.get(i);

            String ce = mov.getCodiceEsenzione();
            String descrizione;
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione()+"*";
                bCE10 = true;
            } else {
                descrizione = mov.getDescrizione()+"**";
                bCE15 = true;
            }

            // Rows are counted here with the same suffix and the same split width as the drawing
            // loop below, so the page count matches the rows actually drawn. Changing the suffix
            // or width in only one place breaks the page count.
            num_of_descr_rows += utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

            // Advances are summed as positive amounts here and subtracted from the net amount on
            // the last page, while each advance row shows its amount negated.
            if (mov.isAcconto())
                totale_acconti += mov.getImporto();
        }

        // Each exemption note takes one row at the bottom of the table, so when at most one of the
        // two notes is present the table gains a row. The condition is also true when neither note
        // is present, which gives 15 rows in that case too.
        if (!bCE10 || !bCE15)
            RIGHE_PER_PAGINA++;   // E' presente una sola nota

        // Page count rounds up rows over rows per page: 30 description rows at 15 rows per page
        // give ceil(2.0) = 2 pages, 31 rows give 3. With no movements the count is 0, the page
        // loop never runs and the file holds only what job.end() writes.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        // The title combines invoice number, year, firm and client name; it and the author are
        // written in the PDF info.
        PDFJob job = new PDFJob(fos, "Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");

        // Recupera il Graphics per scrivere sul pdf
        java.awt.Graphics g = job.getGraphics();

        final int widthA4 = (int)job.getPageDimension().getWidth();
        final int heightA4 = (int)job.getPageDimension().getHeight();
        final int MARGIN = 20;     // Utilizziamo 20 punti come margine

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);

        int mov_y, newY;
        int indice_ultimo_mov_inserito;
        int num_righe_mov_inserite;
        int first_mov_index;
        int row_y, line_y;
        int start_y;
        BufferedImage qr;
        String s;
        int i, j, l, y;

        // Lines of a description that did not fit on the previous page; they are drawn first on
        // the next page, before any new movement.
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();        // righe rimaste dalla pagina precedente
        // Amount of the movement whose description spilled over. It is printed beside the last
        // carried-over line and is then counted as completed.
        float importo_next_page = -1f;  // < 0 se non utilizzato

        float contributoPrevidenza = fattura.getContributoPrevidenza();
        float IVA = fattura.getIVA();
        // Total includes services, pension contribution, VAT and stamp duty. The withholding tax
        // is taken off only in the net amount.
        float totaleFattura = fattura.getImportoTotale() + contributoPrevidenza + IVA + fattura.getBollo();
        float ritenutaAcconto = fattura.getRitenutaAcconto();
        float nettoDaVersare = totaleFattura - ritenutaAcconto;

        indice_ultimo_mov_inserito = -1;

        // Aggiungi pagine fino a num_of_pages
        for (int p=1; p<=num_of_pages; p++) {

            num_righe_mov_inserite = 0;

            // The first page uses the Graphics obtained before the loop; each later call to
            // getGraphics starts a new page, and the previous one is closed by dispose at the end
            // of the loop.
            if (p > 1)
                g = job.getGraphics();

            ImageIcon icon = utils.Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                // The logo sits right-aligned against the top margin; the firm's header text
                // starts on the left independently of the logo size.
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            // Titolo
            y = MARGIN + 13;
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN+5, y);
            if (d.getSottotitolo() != null) {
                g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }
            // Indirizzo Ditta
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN+5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (d.getFax() != null)
                g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
            else
                g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);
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

            // Indirizzo Cliente
            y = MARGIN + 113;
            g.setFont(utils.Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(utils.Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
            g.setFont(utils.Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if (! c.getPI().isEmpty())
                g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            else
                g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            y += 4;
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);

            // Riquadro fattura
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_MEDIUM);
            // When an invoice notice exists, the invoice line is raised 12 points and the notice
            // reference goes on the baseline used otherwise.
            if (fattura.getNumeroAvvisoFattura() > 0) {
                g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y-12);
                g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("(Avviso di fattura numero "+fattura.getNumeroAvvisoFattura()+"/"+fattura.getAnnoAvvisoFattura()+" del "+df.format(fattura.getDataAvvisoFattura().getTime())+")", MARGIN, y);
            } else {
                g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y);
            }
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.drawLine(MARGIN, y+15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4-MARGIN, heightA4 - 260);

            // Note (ce10, ce15)
            row_y = heightA4 - 265;
            line_y = row_y;
            if (bCE10)
                line_y -= 10;
            if (bCE15)
                line_y -= 10;
            if (bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(java.awt.Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
                g.setColor(java.awt.Color.BLACK);
            }
            if (bCE15) {
                g.setFont(utils.Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(utils.Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }

            // 2. Intestazione tabella
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
            g.setColor(java.awt.Color.BLACK);
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.setFont(utils.Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);

            // 3. Voci movimenti
            g.setFont(utils.Consts.FONT_TABELLA);
            mov_y = y + 50;
            for (int k=0; k<descrizione_strings_next_page.size(); k++) {
                if (k > 0)
                    mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(k), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // The test is "> 0", so a carried-over advance, stored as a negative amount, or a zero
            // amount is never printed and does not move indice_ultimo_mov_inserito forward. The
            // next page then starts again at that same movement and draws its full description a
            // second time.
            if (importo_next_page > 0) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Right-aligned by an estimate of 6 points per character: "1.234,50" has 8
                // characters and starts 48 points left of the right edge minus 5.
                g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            // The index of the first movement not yet started on any page, from which this page
            // resumes.
            first_mov_index = indice_ultimo_mov_inserito + 1;

            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1f;

            // The row limit is only checked before a movement starts; once started, a movement's
            // extra lines are moved to descrizione_strings_next_page instead of being drawn.
            for (i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i<len; i++) {
                Movimento mov = movimenti.get(i);

                String ce = mov.getCodiceEsenzione();
                String descrizione;
                if (ce == null) {
                    descrizione = mov.getDescrizione();
                } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione()+"*";
                } else {
                    descrizione = mov.getDescrizione()+"**";
                }

                ArrayList<String> descrizione_strings = utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                boolean movimento_completato = true;
                for (j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0)
                        mov_y += 20;

                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        num_righe_mov_inserite++;
                    } else {
                        // The y position still advances for lines that are not drawn, so the
                        // amount of a split movement is placed on the next page, not here.
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                if (movimento_completato) {
                    String importo;
                    if (mov.isAcconto())
                        importo = numFormat2Dec.format(-mov.getImporto());
                    else
                        importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                    mov_y += 20;
                    // Only a movement drawn in full counts as inserted; a split one is finished
                    // through importo_next_page on the following page.
                    indice_ultimo_mov_inserito = i;
                } else {
                    if (mov.isAcconto())
                        importo_next_page = -mov.getImporto();
                    else
                        importo_next_page = mov.getImporto();
                } // else continua dopo il ciclo ma senza passare al movimento successivo
            }

            start_y = heightA4 - 245;
            s = "Imponibile Prestazioni";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            // Labels appear on every page, but the values are printed only on the last page, since
            // the totals belong to the whole invoice.
            if (p == num_of_pages) {
                s = numFormat2Dec.format(fattura.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);

            start_y += 20;
            if (fattura.getPercentualePrevidenza() > 0) {
                if (d.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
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
            s = "IVA "+numFormat.format(fattura.getPercentualeIVA())+"%";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            start_y += 20;
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            // Withholding tax is shown only for a client with a VAT number and a positive rate.
            // The net amount always subtracts ritenutaAcconto, whether or not the row is shown.
            if (! c.getPI().isEmpty() && fattura.getPercentualeRitenutaAcconto() > 0) {
                start_y += 20;
                s = "Ritenuta Acconto "+numFormat.format(fattura.getPercentualeRitenutaAcconto())+"%";
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(ritenutaAcconto);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            }
            start_y += 20;
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(java.awt.Color.BLACK);
            g.setFont(utils.Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            // Linee verticali
            g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
            // The right border starts at y+200 because the part above it is already drawn by the
            // table frame.
            g.drawLine(widthA4-MARGIN    , y+200, widthA4-MARGIN    , start_y+5);

            // IMPOSTA DI BOLLO
            newY = start_y + 25;
            if (fattura.getBollo() > 0) {
                g.setFont(utils.Consts.FONT_FATTURA_SMALLER);
                if (d.getBolloVirtuale())
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                else
                    g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
                newY += 12;
            }

            // IVA ad esigibilita' differita
            if (fattura.isEsigibilitaDifferita()) {
                g.setFont(utils.Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
            }

            // 5. Info pagamento
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            // Payment lines use fixed offsets from start_y, independent of newY, so the stamp and
            // deferred VAT lines must stay within 25 to 53 points below the totals.
            g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 53);
            g.drawString("Banca:", MARGIN, start_y + 65);
            g.drawString("IBAN:", MARGIN, start_y + 77);
            String note = fattura.getNote();
            if (note != null)
                g.drawString("Note:", MARGIN, start_y+93);
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 53);
            // Bank and IBAN on the invoice take priority; the firm's values are used only when the
            // invoice holds none.
            g.drawString((fattura.getBanca() != null) ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 65);
            g.drawString((fattura.getIBAN() != null) ? fattura.getIBAN() :  d.getIBAN(), MARGIN + 35, start_y + 77);
            if (note != null) {
                // Notes are wrapped every 100 characters, one line each 10 points down, with no
                // limit against the page bottom.
                ArrayList<String> note_split = utils.Utils.splitEveryNChars(note, 100);
                newY = start_y + 93;
                for (int k = 0; k < note_split.size(); k++) {
                    g.drawString(note_split.get(k), MARGIN + 35, newY);
                    newY +=10;
                }
            }

            if (num_of_pages > 1) {
                g.setFont(utils.Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4 - MARGIN-60, heightA4 - MARGIN);
            }

            if (mainFrame.getGenerateQR()) {
                // The QR code is built on every page from the client, the invoice and the gross
                // total, not the net amount.
                qr = generateQRCode(cliente, fattura, totaleFattura);
                g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
            }

            g.dispose();
        }

        // Ending the job writes out the document before the stream is closed; closing first would
        // cut the file short.
        job.end();

        // Chiude il file su disco
        fos.close();

        return true;

     }

}
