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

@SuppressWarnings({ "serial" })
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    // Renders a credit note to a multi-page PDF at path; returns false only when the file cannot
    // be opened, after showing an error dialog. Other IO errors propagate to the caller.
    private boolean generaPDFNotaDiCreditoExMinimi(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		// Credit notes dated before Consts.CAL_INIZIO_2012 are delegated entirely to
		// generaPDFNotaDiCreditoMinimiPre2012; this branch covers only later dates.
		if (ndc.getData().before(Consts.CAL_INIZIO_2012))
		{
			return generaPDFNotaDiCreditoMinimiPre2012(d, c, path, ndc, movimenti);
		}
		else
		{
			File file = new File(path);
			FileOutputStream fos;
			try
			{
				fos = new FileOutputStream(file);
			} catch(FileNotFoundException e)
			{
				JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
				return false;
			}

    		boolean bCE10 = false, bCE15 = false;
    		// A page holds 14 description rows of at most 76 characters each. One row is added
    		// back below when fewer than both exemption footnotes are used, because the footnote
    		// band takes less space.
    		int RIGHE_PER_PAGINA = 14, MAX_CARATTERI_PER_RIGA = 76;
    		int len = movimenti.size();
        	int num_of_descr_rows = 0;
        	// First pass: count the wrapped description rows across all movements to size the page
        	// count, and note which exemption markers appear so the footnotes can be laid out.
        	for(int i=0; i<len; i++)
        	{
        		Movimento mov = movimenti.get(i);
        		String ce = mov.getCodiceEsenzione(), descrizione;
        		if (ce == null)
        		{
            		descrizione = mov.getDescrizione();
        		}
        		else
        		{
	        		// Any exemption code other than this exact string is treated as the art. 15
	        		// case and gets the "**" marker. The same rule is repeated in the drawing loop
	        		// and must stay in sync with this one.
	        		if (ce.equals("Esenzione IVA (Art. 10)"))
	        		{
	        			descrizione = mov.getDescrizione() + "*";
	        			bCE10 = true;
	        		}
	        		else
	        		{
	        			descrizione = mov.getDescrizione() + "**";
	        			bCE15 = true;
	        		}
        		}
        		num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        	}
        	// The condition is true unless both markers occur. With one or no footnote the page
        	// takes 15 rows, and with both it takes 14.
        	if (!bCE10 || !bCE15)
        	{
        		RIGHE_PER_PAGINA++;
        	}
        	// Ceiling division, for example 30 rows at 14 per page gives 3 pages. With no
        	// movements num_of_descr_rows is 0, so no page is drawn and the resulting PDF has no
        	// pages.
        	int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        	
            PDFJob job = new PDFJob(fos, "Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
            PDFInfo info = job.getPDFDocument().getPDFInfo();
            info.setAuthor(d.getDenominazione());
    		info.setCreator("Personal Invoicer Pro");
            Graphics g = job.getGraphics();

            int widthA4 = job.getPageDimension().width;
            int heightA4 = job.getPageDimension().height;
            int y, MARGIN = 20;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            NumberFormat numFormat = NumberFormat.getInstance();
            NumberFormat numFormat2Dec = NumberFormat.getInstance();
            numFormat2Dec.setMinimumFractionDigits(2);
            
        	int mov_y, start_y, l;
        	String s;
        	ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
        	// A value of -1 means no movement was split across the page break. This carry-over
        	// test relies on importo being positive, so a split movement with an amount of zero or
        	// less never gets its amount printed and its index is never advanced.
        	float importo_next_page = -1;
        	ImageIcon icon;

            // Dati della nota di credito
            float contributoPrevidenza = ndc.getContributoPrevidenza(),
            	  IVA = ndc.getIVA(), totaleFattura = ndc.getImportoTotale() + contributoPrevidenza + IVA,
            	  nettoDaVersare = totaleFattura;

    		// Index of the last movement whose amount was printed. The next page resumes from the
    		// following index.
    		int indice_ultimo_mov_inserito = -1;
    		
    		for(int p=1; p<=num_of_pages; p++)
            {
    			int num_righe_mov_inserite = 0;

    			// job.getGraphics() begins a new page. Page 1 reuses the Graphics object obtained
    			// before the loop, and each page's Graphics is disposed at the end of its
    			// iteration.
    			if (p > 1)
    			{
    				g = job.getGraphics();
    			}
    			
            	// Inserisco il logo della Ditta
            	icon = Utils.getLogo(this, d.getPI(), 250, 95);
        		if (icon != null)
        		{
                	int iconWidth = icon.getIconWidth();
                	int iconHeight = icon.getIconHeight();
                    // The logo is right-aligned against the top margin, scaled to fit within
                    // 250x95.
                    g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
                }
                
                // Dati della Ditta
                y = MARGIN+13;
                
                g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
                g.drawString(d.getDenominazione(), MARGIN+5, y);
                if (d.getSottotitolo() != null)
                {
                    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                    y += 12;
                	g.drawString(d.getSottotitolo(), MARGIN+5, y);
                    y += 4;
                }
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                y += 16;
                g.drawString(d.getIndirizzo(), MARGIN+5, y);
                y += 14;
                g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN+5, y);
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 16;
                if (d.getFax() != null)
                {
                	g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN+5, y);
                }
                else
                {
                	g.drawString("Tel.  " + d.getTelefono(), MARGIN+5, y);
                }
                if (d.getEmail() != null)
                {
                    y += 11;
                	g.drawString("E-mail  " + d.getEmail(), MARGIN+5, y);
                }
                if (d.getSito() != null)
                {
                    y += 11;
                	g.drawString("Sito WEB  " + d.getSito(), MARGIN+5, y);
                }
                y += 11;
                g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN+5, y);
                
                // Dati del Cliente
                y = MARGIN+113;
                g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
                g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
                g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
                y += 16;
                g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
                y += 13;
                g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
                g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
                y += 16;
                // getPI() is dereferenced directly, so the client's P.I. must never be null; an
                // empty string selects the C.F.-only line.
                if (!c.getPI().isEmpty())
                {	
                	g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                }
                else
                {
                	g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                }
                y += 4;
                // The four lines box the client block from MARGIN+100 down to the final y, which
                // grows with the optional lines above.
                g.drawLine(widthA4 - MARGIN - 250, MARGIN+100, widthA4 - MARGIN, MARGIN+100);
                g.drawLine(widthA4 - MARGIN, MARGIN+100, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, MARGIN+100, widthA4 - MARGIN - 250, y);
                
                // Dati della nota di credito
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                g.drawString("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()), MARGIN, y-12);
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")", MARGIN, y);
                g.drawLine(MARGIN, y+15, widthA4 - MARGIN, y+15);
                g.drawLine(MARGIN, y+15, MARGIN, heightA4 - 260);
                g.drawLine(widthA4 - MARGIN, y+15, widthA4 - MARGIN, heightA4 - 260);
                g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);                        
                
                // Note dell'eventuale codice di esenzione dall'IVA
                int row_y = heightA4 - 265;
                int line_y = row_y;
                if (bCE10)
                {
                	line_y -= 10;
                }
                if (bCE15)
                {
                	line_y -= 10;
                }
                if (bCE10 || bCE15)
                {
                    g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                	g.setColor(Color.LIGHT_GRAY);
                	g.fillRect(MARGIN+1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                	g.setColor(Color.BLACK);
                }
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

                // Prestazioni
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN+1, y+16, widthA4 - MARGIN*2 - 2, 18);
                g.setColor(Color.BLACK);
                g.drawLine(MARGIN, y+35, widthA4 - MARGIN, y+35);
                g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
                g.drawString("Descrizione", MARGIN + 5, y+30);
                g.drawString("Importo", widthA4 - MARGIN - 95, y+30);

                mov_y = y + 50;
                g.setFont(Consts.FONT_TABELLA);
                
                // Draw the continuation lines of a movement that overflowed the previous page.
                // These count toward this page's row limit.
                for(int i=0; i<descrizione_strings_next_page.size(); i++)
                {
                	if (i > 0)
                	{
                		mov_y += 20;
                	}
                	g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                	num_righe_mov_inserite++;
                }            	
            	if (importo_next_page > 0)
            	{
            		String importo = numFormat2Dec.format(importo_next_page);
                    int importoLen = importo.length();
                    // Amounts are right-aligned with an approximation of 6 points per character,
                    // not measured font metrics.
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                	mov_y += 20;
            		// The carried movement is now complete, so advance past it before resuming.
            		indice_ultimo_mov_inserito++;
            	}

        		int first_mov_index = indice_ultimo_mov_inserito + 1;
            	descrizione_strings_next_page = new ArrayList<String>();
            	importo_next_page = -1;

            	// The loop stops at the row limit. A movement whose rows do not all fit is still
            	// iterated: its leftover rows go to descrizione_strings_next_page and its amount
            	// is deferred, and the next page restarts from the movement after the last
            	// completed one.
            	for (int i = first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i<len); i++)            		
            	{
            		Movimento mov = movimenti.get(i);
            		String ce = mov.getCodiceEsenzione(), descrizione;
            		if (ce == null)
            		{
                		descrizione = mov.getDescrizione();
            		}
            		else
            		{
    	        		if (ce.equals("Esenzione IVA (Art. 10)"))
    	        		{
    	        			descrizione = mov.getDescrizione() + "*";
    	        		}
    	        		else
    	        		{
    	        			descrizione = mov.getDescrizione() + "**";
    	        		}
            		}
                    ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                    boolean movimento_completato = true;

                    for(int j=0; j<descrizione_strings.size(); j++)
                    {
                    	if (j > 0)
                    	{
                    		// mov_y advances even for rows that are not drawn, but this only
                    		// affects the amount position of movements that are not drawn on this
                    		// page.
                    		mov_y += 20;
                    	}
                    	if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
                    	{
                        	g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        	num_righe_mov_inserite++;
                    	}
                    	else
                    	{
                    		descrizione_strings_next_page.add(descrizione_strings.get(j));
                    		movimento_completato = false;
                    	}
                    }
                    if (movimento_completato)
                    {
	            		String importo = numFormat2Dec.format(mov.getImporto());
	                    int importoLen = importo.length();
	                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
	                	mov_y += 20;
	            		// This is updated only for fully printed movements, so a split movement is
	            		// resumed through the carry-over lists rather than being re-rendered.
	            		indice_ultimo_mov_inserito = i;
                    }
                    else
                    {
                    	importo_next_page = mov.getImporto();
                    }
            	}

            	start_y = heightA4 - 245;
            	s = "Imponibile Prestazioni";
                l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            	// The summary labels appear on every page, while the amounts are printed only on
            	// the last page.
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(ndc.getImportoTotale());
	            	l = s.length();
	                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            	}
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;

                // The pension contribution row appears only when its percentage is positive, which
                // shifts every following row down by 20.
                if (ndc.getPercentualePrevidenza() > 0)
                {
                	if (d.getPrevidenza().equals("CON_CASSA"))
                	{
                    	s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                	}
                	else
                	{
                    	s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                	}
                    l = s.length();
                	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
        			if (p == num_of_pages)
        			{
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
    			if (p == num_of_pages)
    			{
    				s = numFormat2Dec.format(IVA);
    				l = s.length();
    				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
    			}
    			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
                
            	s = "Totale Nota di Credito";
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            	if (p == num_of_pages)
            	{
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
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(nettoDaVersare);
	            	l = s.length();
	                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            	}
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            	g.drawLine(widthA4 - MARGIN - 100, y+15, widthA4 - MARGIN - 100, start_y + 5);
                // This right border starts at y+200 rather than y+15; the upper part is covered by
                // the drawLine at y+15 only if the table's right edge was drawn earlier at line
                // 206.
                g.drawLine(widthA4 - MARGIN, y+200, widthA4 - MARGIN, start_y + 5);

                // Pagamento
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Modalità di pagamento:", MARGIN, start_y + 53);
                g.drawString("Banca:", MARGIN, start_y + 65);
                g.drawString("IBAN:", MARGIN, start_y + 77);
                String note = ndc.getNote();
                if (note != null)
                {
                	g.drawString("Note:", MARGIN, start_y + 93);
                }
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            	g.drawString(ndc.getModalitaPagamento(), MARGIN+105, start_y + 53);
            	// The bank and IBAN stored on the credit note take precedence, and the firm's
            	// defaults are used only when these are null.
            	g.drawString(ndc.getBanca() != null ? ndc.getBanca() : d.getBanca(), MARGIN+35, start_y + 65);
            	g.drawString(ndc.getIBAN() != null ? ndc.getIBAN() : d.getIBAN(), MARGIN+35, start_y + 77);
                if (note != null)
                {
                	// Notes wrap at 100 characters per line with a 10-point spacing, and have no
                	// bound on how many lines they can take.
                	ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                	int newY = start_y + 93;
                	for(int i=0; i<note_split.size(); i++)
                	{
                		g.drawString(note_split.get(i), MARGIN+35, newY);
                		newY += 10;
                	}
                }
                if (num_of_pages > 1)
                {
                	g.setFont(Consts.FONT_FATTURA_SMALLER);
                	g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
                }
                g.dispose();
            }
            // job.end() finishes the PDF before the stream is closed. If an exception is thrown
            // before this point, fos is never closed.
            job.end();

            fos.close();
		}
		return true;
	}
}
