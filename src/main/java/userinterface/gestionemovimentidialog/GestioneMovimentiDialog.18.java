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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
    
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
    
    private boolean generaPDFNotaDiCreditoNuoveIniziative(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        
        File file = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // A creation failure is shown to the user and reported as false. Write errors after
            // this point propagate as IOException.
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        boolean bCE10 = false;
        boolean bCE15 = false;

        // Controlla quante pagine serviranno effettivamente per scrivere il PDF
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // First pass over all movements. It only counts wrapped rows and records which exemption
        // footnotes appear. Nothing is drawn until the page count is known.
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
            
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        // Each exemption footnote takes a 10-unit line above the bottom of the table. When at most
        // one of them is needed, one more description row fits on every page. The rows are counted
        // first so both flags are known before any page is drawn.
        if (!bCE10 || !bCE15)
            RIGHE_PER_PAGINA++;
        // Page count is the total wrapped description rows divided by rows per page, rounded up.
        // Example: 30 rows at 15 per page gives 2 pages, 31 rows gives 3. With an empty list this
        // is 0 and the loop below draws no page at all.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        
        PDFJob job = new PDFJob(fos, "Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        
        Graphics g = job.getGraphics();
        
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        final int MARGIN = 20;
        
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1f;
        float contributoPrevidenza = ndc.getContributoPrevidenza();
        float IVA = ndc.getIVA();
        // The credit note total is the taxable amount plus VAT plus the pension contribution. The
        // same value is printed as both the total and the net amount due.
        float totaleFattura = ndc.getImportoTotale() + IVA + contributoPrevidenza;
        int indice_ultimo_mov_inserito = -1;
        
        for (int p = 1; p <= num_of_pages; p++) {
            
            int num_righe_mov_inserite = 0;
            
            if (p > 1) {
                // A partire dalla seconda pagina crea un nuovo foglio.
                // Il primo foglio è stato creato prima del ciclo.
                g = job.getGraphics();
            }
            
            // Disegna il logo, se esiste...
            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            
            // Each page redraws the full header, the table frame and the totals from fixed
            // offsets, so every page is a complete layout. Only the table rows differ from page to
            // page.
            int y = MARGIN + 13;
            
            // === Intestazione Ditta ===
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
            g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (d.getFax() != null) {
                g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
            } else {
                g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
            }
            
            if (d.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
            }
            if (d.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
            }
            
            y += 11;
            g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            

            // === Intestazione Cliente ===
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
            // The client VAT number is printed only when it is present. The same condition adds
            // the withholding-tax note under the totals.
            if (!Utils.isNullOrEmpty(c.getPI()))
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            else
                g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            
            // === Riquadro con il cliente intestatario, numero/data nota di credito
            y += 4;
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.drawString("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()), MARGIN, y - 12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")", MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

            // === Eventuali note sull'esenzione IVA / CE ===
            int row_y = heightA4 - 265;
            int line_y = row_y;
            if (bCE10) line_y -= 10;
            if (bCE15) line_y -= 10;
            
            if (bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                
                g.setColor(Color.LIGHT_GRAY);
                // The band is filled from just below the separator line to just above the bottom
                // border. It stops short of the amount column, whose divider is at widthA4 -
                // MARGIN - 100.
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }
            
            if (bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }

            // Scrivi intestazione colonne
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
            g.setColor(Color.BLACK);
            
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
            
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            
            g.setFont(Consts.FONT_TABELLA);
            
            // === Movimenti ===
            int mov_y = y + 50;
            
            // Inserisci la parte successiva di movimento
            // scritta nella pagina precedente
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                // The continuation rows are drawn without checking the page limit. They are
                // counted, though, so the loop below fits fewer new rows onto this page.
                if (i > 0) mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                num_righe_mov_inserite++;
            }
            // A movement split across pages has its amount drawn only on the page where its
            // description ends, on that page's last continuation row. Only then is the movement
            // counted as inserted. A leftover amount of zero or less is never drawn, and the
            // movement index is not advanced for it.
            if (importo_next_page > 0) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            
            int first_mov_index = indice_ultimo_mov_inserito + 1;
            // The carry-over state is reset here, after the continuation has been drawn. Only a
            // movement cut off on this page can fill it again.
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1f;
            
            // The loop stops when the page's row budget is used up. A movement is never started
            // past the budget. It can only be cut partway through its description.
            for (int i = first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i < len); i++) {
                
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
                    // Row spacing advances even for rows that are only saved for the next page.
                    // This is harmless because nothing more is drawn in the table after an
                    // overflow.
                    if (j > 0) mov_y += 20;
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite++;
                    } else {    // raggiunto il limite, memorizza il resto di testo
                        // per scriverlo alla pagina successiva
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                    
                }
                // The amount sits on the movement's last description row, right-aligned by an
                // estimated 6 units per character.
                if (movimento_completato) {
                    String importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                    mov_y += 20;
                    // Only fully written movements advance this index. A split movement is
                    // advanced after its continuation is drawn on the following page.
                    indice_ultimo_mov_inserito = i;
                } else {
                    // memorizza l'importo, lo scriverò alla prossima pagina...
                    importo_next_page = mov.getImporto();
                }
            }
            
            // === Totali nota di credito ===
            int start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            // Every page shows the totals labels, but the figures appear only on the last page.
            if (p == num_of_pages) {
                s = numFormat2Dec.format(ndc.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            // The pension contribution row exists only when its percentage is positive. Otherwise
            // the VAT row moves up by 20.
            if (ndc.getPercentualePrevidenza() > 0) {
                
                // Any value other than "CON_CASSA" is labelled as an INPS contribution.
                if (d.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                } else {
                    s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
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
            
            s = "IVA " + numFormat.format(ndc.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            s = "Totale Nota di Credito";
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
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
            
            if (!Utils.isNullOrEmpty(c.getPI())) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
            }
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
            g.drawString("Banca:", MARGIN, start_y + 80);
            g.drawString("IBAN:", MARGIN, start_y + 92);
            
            String note = ndc.getNote();
            if (note != null) {
                g.drawString("Note:", MARGIN, start_y + 108);
            }
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndc.getModalitaPagamento(), MARGIN + 105, start_y + 68);
            // The credit note's own bank and IBAN take precedence. The company's are used only
            // when the credit note leaves them null.
            g.drawString(ndc.getBanca() != null ? ndc.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
            g.drawString(ndc.getIBAN() != null ? ndc.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
            
            if (note != null) {
                // Notes wrap at 100 characters per line, with 10 units between lines and no limit
                // on the number of lines.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                int newY = start_y + 108;
                for (int i=0; i<note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            
            // Se è stata generata più di una pagina, scrivi il numero di pagina in fondo a destra
            if (num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, (widthA4 - MARGIN - 60), heightA4 - MARGIN);
            }
            
            // Each page's Graphics is disposed at the end of its iteration. A new one is taken
            // from the job at the start of every page after the first.
            g.dispose();
        }
        
        // The PDF must be ended before the stream is closed, so the whole document is written out
        // first. On a failure before this point the method throws and the stream is not closed
        // here.
        job.end();
        
        fos.close();
        
        return true;
        
    }

}
