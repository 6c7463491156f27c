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

@SuppressWarnings("serial")
public class GestioneMovimentiDialog extends javax.swing.JDialog 
        implements ComponentListener, ActionListener, WindowListener, MouseListener  {

    private Ditta ditta;
    private Cliente cliente;
    
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
    
    
    /**
     * Writes a multi-page quote PDF to path and returns true when done, or false after showing an
     * error dialog when the file cannot be opened for writing. Amounts in the totals box are
     * filled in only on the last page; earlier pages show the labels alone.
     */
    private boolean generaPDFPreventivoNuoviMinimi(String path, ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException  {
        
        File file = new File(path);
        
        FileOutputStream fos;
        
        try {
            fos = new FileOutputStream(file);
        }
        catch (FileNotFoundException ex)  {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+
                                                 file.getCanonicalPath()+"\n\n"+
                                                 "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", 
                                                 "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // First pass over the movements: it decides which exemption footnotes are needed, counts
        // the wrapped description rows and sums the advances, all before any page is drawn.
        boolean bCE10 = false, bCE15 = false;
        float totale_acconti = 0f;
        String descrizione;
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        
        int len = movimenti.size();
        
        int num_of_descr_rows = 0;
        
        for (int i=0;i<len;i++)  {
            Movimento mov = (Movimento)movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            if (ce==null)
                descrizione = mov.getDescrizione();
            else {
                // Any non-null exemption code other than the Art. 10 text is marked "**", so it
                // falls under the art. 15 footnote.
                if (ce.equals("Esenzione IVA (Art. 10)"))  {
                    descrizione = mov.getDescrizione() + "*";
                    bCE10 = true;
                }
                else {
                    descrizione = mov.getDescrizione() + "**";
                    bCE15 = true;
                }
            }
            // This counts wrapped rows, not movements. A 150-character description at 76
            // characters per line adds 2 rows.
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            
            // Advances are summed here so the net amount can subtract them, and each one is
            // printed with a negative sign in the table.
            if (mov.isAcconto())
                totale_acconti += mov.getImporto();
        }
        
        // Each footnote takes 10 pixels of the area under the table. With fewer than both notes,
        // one more movement row fits on each page, so 14 becomes 15.
        if ((!bCE10) || (!bCE15))
            RIGHE_PER_PAGINA++;
        
        
        // This is a ceiling division: 31 rows at 15 per page gives 2.07, so 3 pages. With no
        // movements the result is 0 and the loop writes no pages.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue()/new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        

        PDFJob job = new PDFJob(fos, "Preventivo della ditta "+ditta.getDenominazione()+" al cliente "+cliente.getDenominazione()); 
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        
        Graphics g = job.getGraphics();
        
        int widthA4 = (int)job.getPageDimension().width;
        int heightA4 = (int)job.getPageDimension().height;

        int MARGIN = 20;        

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        /////////////////////////////////////////////////////////////
        // definisco alcune variabili utilizzate nei cicli successivi
        /////////////////////////////////////////////////////////////
        Movimento mov;
        // These hold the state carried between pages. They keep the description lines that did not
        // fit and the amount of that split movement, which is printed on the next page. A value of
        // -1 means nothing is pending.
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1f;
        float contributoPrevidenza = contr_prev;
        // The document total adds the pension contribution and the stamp duty to the taxable
        // amount passed in. The net amount printed later also subtracts the advances.
        float totaleFattura = tot + contributoPrevidenza + bollo;
        float nettoDaVersare = totaleFattura;
        int indice_ultimo_mov_inserito = -1;
        int y, line_y, row_y, start_y;
        
        ///////////////////////////////////////////////////////
        // inizio il ciclo di generazione delle pagine
        ///////////////////////////////////////////////////////
        for (int p=1;p<=num_of_pages;p++)  {
            
            int num_righe_mov_inserite = 0;

            // Each getGraphics call after the first opens a new PDF page. The first page uses the
            // context obtained before the loop, and dispose at the end of each iteration closes
            // the page.
            if (p>1)  {
                g = job.getGraphics();
            }

            /////////////////////
            // ***** LOGO ****** //
            /////////////////////
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if (icon!=null)  {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }

            ////////////////////////
            // DATI DITTA         //
            ////////////////////////
            y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN+5, y);
            if (ditta.getSottotitolo()!=null)  {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(ditta.getIndirizzo(), MARGIN+5, y);
            y += 14;
            // The postal code is formatted with the shared number format.
            g.drawString(nfCAP.format(ditta.getCAP())+" "+ditta.getComune()+" ("+ditta.getProvincia()+")", MARGIN+5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (ditta.getFax()!=null)
                g.drawString("Tel.  "+ditta.getTelefono()+" - Fax  "+ditta.getFax(), MARGIN+5, y);
            else
                g.drawString("Tel.  "+ditta.getTelefono(), MARGIN+5, y);
            if (ditta.getEmail()!=null)  {
                y += 11;
                g.drawString("E-mail  "+ditta.getEmail(), MARGIN+5, y);
            }
            if (ditta.getSito()!=null)  {
                y += 11;
                g.drawString("Sito WEB  "+ditta.getSito(), MARGIN+5, y);
            }
            y += 11;
            g.drawString("P.I.  "+ditta.getPI()+" - C.F.  "+ditta.getCF(), MARGIN+5, y);

            ////////////////////
            // DATI CLIENTE   //
            ////////////////////
            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(cliente.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(cliente.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(cliente.getCAP())+" "+cliente.getComune()+" ("+cliente.getProvincia()+")", widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // When the client has an empty VAT number, only the tax code is shown.
            if (!cliente.getPI().isEmpty())
                g.drawString("P.I.  "+cliente.getPI()+" - C.F.  "+cliente.getCF(), widthA4-MARGIN-245, y);
            else
                g.drawString("C.F.  "+cliente.getCF(), widthA4-MARGIN-245, y);
            y += 4;

            // These four lines draw the box around the client block. Its lower edge follows y, so
            // the box grows with the optional lines above.
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
            
            //////////////////////
            // DATI DOCUMENTO   //
            //////////////////////
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            GregorianCalendar data = new GregorianCalendar(); 
            g.drawString("Preventivo del "+df.format(data.getTime()), MARGIN, y);
            
            /////////////////
            // DISEGNO C: //
            ////////////////
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
            g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);
            
            
            ////////////////////////
            // Esenzioni IVA  //
            ////////////////////////
            row_y = heightA4-265;
            // The grey footnote band starts 10 pixels higher for each note present, so its height
            // matches the number of notes drawn in it.
            line_y = row_y;
            if (bCE10)
                line_y -= 10;
            if (bCE15)
                line_y -= 10;
                    
            if (bCE10 || bCE15)  {
                g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
                
                //////////////////////////////////////////////
                // sfondo promemoria esenzioni iva
                //////////////////////////////////////////////
                g.setColor(Color.LIGHT_GRAY);
                // The band stops 100 pixels short of the right border so it stays clear of the
                // amounts column.
                g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
                g.setColor(Color.BLACK);
            }
            
            if (bCE15)  {    
                g.setFont(Consts.FONT_TABELLA_SMALL);
                // The art. 15 note is drawn at the lowest row, and the art. 10 note sits above it
                // when both are present.
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
                row_y -= 10;
            }

            if (bCE10)  {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
            }
            
            /////////////
            // TABELLA //
            /////////////
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN+5, y+30);
            g.drawString("Importo", widthA4-MARGIN-95, y+30);

            ///////////////////////////////
            // voci dell'elenco
            ///////////////////////////////
            
            g.setFont(Consts.FONT_TABELLA);
            
            int mov_y = y + 50;
            // Overflow lines from the previous page come first and count toward this page's row
            // limit.
            for (int i=0;i<descrizione_strings_next_page.size();i++)  {
                if (i>0)
                    mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // The carried amount is printed on the last overflow line. The index then moves past
            // the split movement so the loop below starts from the next one.
            if (importo_next_page > 0f)  {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Amounts are right-aligned with an assumed width of 6 pixels per character. For
                // example, "1.234,56" has 8 characters and starts 48 pixels left of the right edge
                // minus 25.
                g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            
            int first_mov_index = indice_ultimo_mov_inserito+1;
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1f;
            // This stops when the page reaches its row limit or the movements run out. A movement
            // that only partly fits is finished on the next page.
            for (int i=first_mov_index;num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len;i++)  {
                    
                mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                if (ce==null)
                    descrizione = mov.getDescrizione();
                else {
                    if (ce.equals("Esenzione IVA (Art. 10)"))  {
                        descrizione = mov.getDescrizione() + "*";
                    }
                    else {
                        descrizione = mov.getDescrizione() + "**";
                    }
                }
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                // Once the row limit is hit, the remaining lines of this description are queued
                // for the next page. Its amount is then deferred as well, and the last-inserted
                // index is not advanced.
                boolean movimento_completato = true;
                for (int j=0;j<descrizione_strings.size();j++)  {
                    // Every line after the first moves down 20 pixels, even when it is queued.
                    // This only affects the y used for drawing on this page.
                    if (j>0)
                        mov_y += 20;
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA)  {
                        g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        num_righe_mov_inserite++;
                    }
                    else  {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                
                // The amount goes on the baseline of the description's last line. Advances are
                // shown as negative values.
                if (movimento_completato)  {
                    String importo;
                    if (mov.isAcconto())
                        importo = numFormat2Dec.format(-mov.getImporto());
                    else
                        importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                    mov_y += 20;
                    // The index of the last movement printed in full decides where the next page
                    // resumes.
                    indice_ultimo_mov_inserito = i;
                }
                else  {
                    if (mov.isAcconto())
                        importo_next_page = -mov.getImporto();
                    else
                        importo_next_page = mov.getImporto();
                }
            }
            
            ///////////////////////
            // calcolo del totale
            ///////////////////////
            start_y = heightA4-245;
            
            // Labels are right-aligned to end 105 pixels from the right margin, just left of the
            // 100-pixel amounts column, using the same 6-pixels-per-character estimate.
            String s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            
            if (p==num_of_pages)  {
                s = numFormat2Dec.format(tot);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            start_y += 20;
            

            //////////////////////
            // contributo previdenziale
            /////////////////////
            if (ditta.getPercentualePrevidenza() > 0f)  {
                // A pension scheme other than "CON_CASSA" is labelled as INPS.
                if (ditta.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p==num_of_pages)  {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
                start_y += 20;
            }

            //////////////////////
            // totale fattura
            /////////////////////
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p==num_of_pages)  {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            start_y += 20;
            
            //////////////////////////////////////
            // netto da versare
            //////////////////////////////////////
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p==num_of_pages)  {
                // The advances summed in the first pass are taken off here. For example, a total
                // of 1000 with 200 in advances prints 800,00.
                s = numFormat2Dec.format(nettoDaVersare-totale_acconti);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
    
            //////////////////
            // DISEGNO D: //
            //////////////////
            g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
            // The right border of the totals column starts at y+240, not y+15. The table outline
            // drawn above already covers the part higher up.
            g.drawLine(widthA4-MARGIN, y+240, widthA4-MARGIN, start_y+5);
            
            ///////////////////
            // righe informative
            ///////////////////
            
            g.setFont(Consts.FONT_FATTURA_SMALLER);
            g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y+25);
            g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y+37);
        
            // The stamp-duty line goes under the two fixed legal lines, 12 pixels apart.
            int newY = start_y + 49;
            
            if (bollo > 0f)  {
                if (ditta.getBolloVirtuale())
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                else
                    g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(bollo), MARGIN, newY);
                newY += 12;
            }
            
            
            ///////////////////
            // sezione Note
            ///////////////////
            if (note!=null)  {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Note:", MARGIN, start_y+108);
            }
            // The note text starts on the same baseline as the "Note:" label, 35 pixels to the
            // right. It is wrapped at 100 characters, 10 pixels per line, and is not limited by
            // the page height.
            if (note!=null)  {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                newY = start_y + 108;
                for (int i=0;i<note_split.size();i++)  {
                    g.drawString(note_split.get(i), MARGIN+35, newY);
                    newY += 10;
                }
            }
            
            
            //////////////////////////////
            // numero di pagina se le pagine sono più di una
            //////////////////////////////
            if (num_of_pages>1)  {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
            }
            
            /////////////////////////////////////////////////////////
            // chiusura della pagina corrente
            /////////////////////////////////////////////////////////
            g.dispose();
        }

        
        ///////////////////////////////
        // chiusura del job stampa PDF
        ///////////////////////////////
        job.end();
        // The stream is closed after job.end() so the PDF is fully written before the file is
        // released.
        fos.close();
        
        return true;
    }
    
}
