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
    
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
    
    private boolean generaPDFNotaDiDebitoMinimiPre2012(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        final File file  = new File(path);
        
        FileOutputStream fos;
        // A file that cannot be opened (already open elsewhere, or not writable) is reported to
        // the user, and false is returned without writing anything.
        try { fos = new FileOutputStream(file); } catch (FileNotFoundException e) { JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE); return false; }
        // These flags are set in the first pass over all movements, so every page shows the same
        // footnotes and the same grey band, whatever movements that page holds.
        boolean bCE10 = false, bCE15 = false;
        // Starts at 14 and becomes 15 when at most one exemption footnote is needed, because each
        // footnote line takes the space of one movement row.
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        {
            int len = movimenti.size();
            int num_of_descr_rows = 0;
            for(int i = 0; i < len; ++i) {
                Movimento mov = movimenti.get(i);
                String descrizione, ce = mov.getCodiceEsenzione();
                if(ce == null) descrizione = mov.getDescrizione();
                else if(ce.equals("Esenzione IVA (Art. 10)")) { descrizione = mov.getDescrizione() + "*"; bCE10 = true; }
                else { descrizione = mov.getDescrizione() + "**"; bCE15 = true; }
                // Counting happens on the marked description (with "*" or "**" added), the same
                // string that is split again when drawing, so page count and layout agree on how
                // many rows each movement takes.
                num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            }
            // una riga in piu' per pagina se non servono entrambe le note di esenzione
            if(!bCE10 || !bCE15)
                ++RIGHE_PER_PAGINA;
            // Page count is the ceiling of wrapped description rows over rows per page, e.g. 30
            // rows at 15 per page gives 2 pages, 31 rows gives 3. With zero movements the count is
            // 0, so no page is drawn before job.end().
            int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();
            
            final PDFJob job=new PDFJob (fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione()); // creazione del job pdf
            PDFInfo info = job.getPDFDocument().getPDFInfo();
            info.setAuthor(d.getDenominazione());
            info.setCreator("Personal Invoicer Pro");
            
            Graphics g=job.getGraphics(); // oggetto con cui disegnare il pdf
            
            int widthA4 = job.getPageDimension().width; // Larghezza in punti font (1/72 pollice)
            int heightA4 = job.getPageDimension().height; // Altezza in punti font (1/72 pollice)
            final int MARGIN = 20; // Margini laterale, superiore ed inferiore in punti
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy"); // Formato della data stampata nel pdf
            NumberFormat numFormat = NumberFormat.getInstance(), numFormat2Dec = NumberFormat.getInstance();
            numFormat2Dec.setMinimumFractionDigits(2);
            
            ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
            float importo_next_page = -1;
            
            final float contributoPrevidenza = ndd.getContributoPrevidenza();
            // No tax or withholding is applied, so the net amount to pay equals the total: taxable
            // amount plus the social-security contribution.
            final float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza;
            final float nettoDaVersare = totaleFattura;
            
            int indice_ultimo_mov_inserito = -1;
            
            // Movements carry over across pages through descrizione_strings_next_page,
            // importo_next_page and indice_ultimo_mov_inserito, so pages must be drawn in order.
            for(int p = 1; p <= num_of_pages; ++p) { // ogni pagina
                int num_righe_mov_inserite = 0;
                
                // Page 1 uses the Graphics obtained before the loop. Each later page needs a fresh
                // one because the previous one is disposed at the end of every iteration.
                if(p > 1)
                    g = job.getGraphics(); // oggetto con cui disegnare il pdf
                
                // LOGO DELL'AZIENDA
                ImageIcon icon = Utils.getLogo(this, d.getPI(), /*max*/ 250, 95);
                if(icon != null) { // potrebbe non essere stato inserito il logo
                    final int iconWidth = icon.getIconWidth();
                    final int iconHeight = icon.getIconHeight();
                    g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
                }
                
                // DATI DITTA
                int y =   MARGIN + 13;
                g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
                g.drawString(d.getDenominazione(), MARGIN + 5, y);
                if(d.getSottotitolo() != null) {
                    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                    y+=12;
                    g.drawString(d.getSottotitolo(), MARGIN + 5, y);
                    y+=4;
                }
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                y+=16;
                g.drawString(d.getIndirizzo(), MARGIN + 5, y);
                y+=14;
                g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
                // riga con tel, fax, email, sito
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y+=16;
                if(d.getFax() != null)
                    g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
                else
                    g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
                if(d.getEmail() != null) {
                    y+=11; g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y); }
                if(d.getSito() != null) {
                    y+=11; g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y); }
                
                y+=11;
                g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
                
                // DATI FATTURATO
                y = MARGIN + 113;
                g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
                g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
                g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
                y+=16;
                g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
                y+=13;
                g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
                
                g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
                y+=16;
                
                // getPI() must not be null here. An empty string means the client has no VAT
                // number, so only the fiscal code is printed.
                if(!c.getPI().isEmpty()) {
                    g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                } else {
                    g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                }
                
                // The client box's bottom edge y is also the baseline for the document title and
                // the invoice reference, and the origin of the movement table below.
                y+=4;
                // disegna riquadro cliente
                g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
                g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);            
                
                //riga nota di debito numero, anno, data
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " del " +  df.format(ndd.getData().getTime()), MARGIN, y-12);
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " +  df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);
                
                // linea orizz sopra la riga mov
                g.drawLine(MARGIN, y+15, widthA4 - MARGIN, y+15);
                
                // linea sinistra
                g.drawLine(MARGIN, y+15, MARGIN, heightA4 - 260);
                // linea destra
                g.drawLine(widthA4 - MARGIN, y+15, widthA4 - MARGIN, heightA4 - 260);
                // linea inferiore
                g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
                
                // CE10 - CE15, eventuale grigio
                int row_y = heightA4 - 265;
                // Each footnote line raises the top of the grey band by 10 points: one footnote
                // gives a 10-point band, both give 20.
                int line_y = row_y;
                if(bCE10) line_y-=10;
                if(bCE15) line_y-=10;
                if(bCE10 || bCE15) {
                    g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                    g.setColor(Color.LIGHT_GRAY);
                    g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y); // grigio parziale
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
                
                // INTESTAZIONE TABELLA MOV
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, y+16, widthA4 - MARGIN * 2 - 2, 18);
                g.setColor(Color.BLACK);
                
                g.drawLine(MARGIN, y+35, widthA4 - MARGIN, y+35);
                
                g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
                g.drawString("Descrizione", MARGIN + 5, y+30);
                g.drawString("Importo", widthA4 - MARGIN - 95, y+30);
                
                // RIGHE MOVIMENTI
                g.setFont(Consts.FONT_TABELLA);
                // The first movement row sits 15 points below the header separator at y+35. Each
                // further row, or wrapped description line, adds 20 points.
                int mov_y = y + 50;

                // righe del movimento rimaste dalla pagina precedente
                for(int i = 0; i < descrizione_strings_next_page.size(); ++i) {
                    if(i > 0) mov_y += 20;
                    g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                    ++num_righe_mov_inserite;
                }
                // A positive leftover amount means the last movement of the previous page was
                // split. Its amount is printed beside the last carried-over line, and the movement
                // now counts as placed. A movement whose amount is 0 or negative leaves no mark
                // here, so its index is never advanced.
                if(importo_next_page > 0) {
                    String importo = numFormat2Dec.format(importo_next_page);
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                    mov_y += 20;
                    ++indice_ultimo_mov_inserito;
                }

                // Restart after the last fully printed movement. The carry-over state is cleared
                // only after being drawn, so only the current page's overflow survives into the
                // next iteration.
                final int first_mov_index = indice_ultimo_mov_inserito + 1;
                descrizione_strings_next_page = new ArrayList<String>();
                importo_next_page = -1;
                // The row limit stops the loop only between movements. Lines of a movement that
                // begins on this page but overflows are collected for the next page, not drawn.
                for(int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; ++i) {
                    Movimento mov = movimenti.get(i);

                    String descrizione, ce = mov.getCodiceEsenzione();
                    if(ce == null) descrizione = mov.getDescrizione();
                    else if(ce.equals("Esenzione IVA (Art. 10)")) { descrizione = mov.getDescrizione() + "*";}
                    else { descrizione = mov.getDescrizione() + "**"; }

                    ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                    boolean movimento_completato = true;
                    for(int j = 0; j < descrizione_strings.size(); ++j) {
                        // mov_y still advances for overflow lines, but nothing is drawn for them
                        // on this page.
                        if(j > 0) mov_y += 20;
                        if(num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                            g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                            ++num_righe_mov_inserite;
                        }
                        else {
                            descrizione_strings_next_page.add(descrizione_strings.get(j));
                            movimento_completato = false;
                        }
                    }
                    if(movimento_completato) {
                        String importo = numFormat2Dec.format(mov.getImporto());
                        int importoLen = importo.length();
                        // Right alignment estimates the text at 6 points per character, e.g.
                        // "1.234,50" is 8 characters, so it starts 48 points left of the right
                        // edge minus 5. The same rule is used for every label and amount in the
                        // totals box.
                        g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                        mov_y += 20;
                        indice_ultimo_mov_inserito = i;
                    }
                    else {
                        // Only the amount is deferred. indice_ultimo_mov_inserito is left
                        // unchanged so the next page continues from this movement.
                        importo_next_page = mov.getImporto();
                    }
                }
                
                // RIQUADRO PREZZI
                int start_y = heightA4 - 245;
                String s = "Imponibile Prestazioni";
                int l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                // Labels and boxes repeat on every page, but amounts are printed only on the last
                // one, so intermediate pages carry no partial totals.
                if(p == num_of_pages) { 
                    s = numFormat2Dec.format(ndd.getImportoTotale());
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                
                if(ndd.getPercentualePrevidenza() > 0) {
                    start_y += 20; 
					// getPrevidenza() must not be null when the percentage is positive. Any value
					// other than "CON_CASSA" is labelled as INPS.
					if(d.getPrevidenza().equals("CON_CASSA"))
						s = "Contributo cassa di previdenza ";
					else 
						s = "Contributo INPS ";
					s += numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                    if(p == num_of_pages) {
                        s = numFormat2Dec.format(contributoPrevidenza);
                        l = s.length();
                        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                    } 
                    g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                }
                
                start_y+=20;
                s = "Totale Nota di Debito";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if(p == num_of_pages) {
                    s = numFormat2Dec.format(totaleFattura);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                } 
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                
                start_y+=20;           
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
                g.setColor(Color.BLACK);
                g.setFont(Consts.FONT_TABELLA_BOLD);
                s = "NETTO DA VERSARE (S.E. & O.)";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if(p == num_of_pages) {
                    s = numFormat2Dec.format(nettoDaVersare);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                } 
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                
                g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
                // This right edge starts at a fixed offset, y+240, not at y+15 like the left
                // divider of the totals column.
                g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);

                // TESTO IVA NON IMPONIBILE
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, start_y + 25);
                
                
                // Modalità pagamento
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
                g.drawString("Banca:", MARGIN, start_y + 80);
                g.drawString("IBAN:", MARGIN, start_y + 92);

                final String note = ndd.getNote();
                if(note != null) {
                    g.drawString("Note:", MARGIN, start_y + 108);
                }
                
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 68);
                // Values set on the debit note win. Otherwise the company's bank and IBAN are
                // used.
                g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
                g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
                if(note != null) {
                    ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                    int newY = start_y+108;
                    for(int i = 0; i < note_split.size(); ++i) {
                        g.drawString(note_split.get(i), MARGIN + 35, newY);
                        newY+=10;
                    }
                }

                // Scrivi "Pagina n di N"
                if(num_of_pages > 1) {
                    g.setFont(Consts.FONT_FATTURA_SMALLER);
                    g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
                }
                // Disposing the Graphics finishes the current PDF page, so the next getGraphics()
                // call opens a new one.
                g.dispose();
            } // fine ciclo pagine
             
             // The PDF is written out by job.end() before the stream is closed. If either call
             // throws, the stream is left open.
             job.end();
             fos.close();
        }
        return true;
    }
    
}
