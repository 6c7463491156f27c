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

public class GestioneMovimentiDialog extends JDialog
		implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private static NumberFormat nfCAP= NumberFormat.getNumberInstance();

	/**
	 * Generate on filesystem the PDF file of the credit note
	 * @param d invoicer
	 * @param c client
	 * @param path path of the credit note PDF
	 * @param ndc credit note data
	 * @param movimenti operation elements
	 * @return false if the file could not be created, true otherwise
	 * @throws HeadlessException
	 * @throws IOException
	 */
	private boolean generaPDFNotaDiCreditoOrdinario(Ditta d,
			Cliente c,
			String path,
			NotaDiCredito ndc,
			ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
		File file= new File(path);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// When the file cannot be opened, for example because it is already open or not
			// writable, the user is told and nothing is generated.
			JOptionPane.showMessageDialog( this,
					"Impossibile creare il file\n"
					+file.getCanonicalPath()
					+"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
					"Errore", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		// Each flag records whether any movement carries that exemption; it decides the footnote
		// lines and the rows per page.
		boolean bCE10= false, bCE15= false;

		int RIGHE_PER_PAGINA= 14;	//righe movimento per pagina
		final int MAX_CARATTERI_PER_RIGA= 76;	//larghezza colonna della descrizione

		int len= movimenti.size();
		int num_of_descr_rows= 0;
		for ( int i= 0;i < len;++i ) {
			Movimento mov= movimenti.get( i );

			String ce= mov.getCodiceEsenzione();
			String descrizione;
			if ( ce == null )
				descrizione= mov.getDescrizione();
			else {
				if ( ce.equals( "Esenzione IVA (Art. 10)" ) ) {
					descrizione= mov.getDescrizione()+"*";
					bCE10= true;
				}
				else {
					descrizione= mov.getDescrizione()+"**";
					bCE15= true;
				}
			} 

			// Counts the wrapped lines each description takes at 76 characters per line, including
			// the one or two asterisks appended for the exemption mark.
			num_of_descr_rows+= Utils.splitEveryNChars( descrizione, MAX_CARATTERI_PER_RIGA ).size();
		}

		// Pages hold one extra movement row when at most one footnote kind is present, since at
		// most one footnote line then takes space above the totals; with both kinds the limit
		// stays at 14 rows.
		if ( !bCE10 || !bCE15 )
			++RIGHE_PER_PAGINA;
		// Pages are counted from wrapped description rows, not from movements: e.g. 31 rows at 15
		// per page gives ceil(31/15) = 3 pages.
		int num_of_pages= new Float( Math.ceil( new Integer( num_of_descr_rows ).floatValue() / new Integer( RIGHE_PER_PAGINA).floatValue() ) ).intValue();

		PDFJob job= new PDFJob( fos, "Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione() );
		PDFInfo info= job.getPDFDocument().getPDFInfo();
		info.setAuthor( d.getDenominazione() );
		info.setCreator( "Personal Invoicer Pro" );

		Graphics g= job.getGraphics();

		int widthA4= job.getPageDimension().width;
		int heightA4= job.getPageDimension().height;

		final int MARGIN= 20;

		SimpleDateFormat df= new SimpleDateFormat( "dd/MM/yyyy" );
		NumberFormat numFormat= NumberFormat.getInstance(); // for the percentages of Previdenza and IVA
		NumberFormat numFormat2Dec= NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits( 2 );
		//end init
		
		//when a movimento row cannot fit on the same page, two different texts are drawn for it: one on current page, another on next page
		ArrayList<String> descrizione_strings_next_page= new ArrayList<String>();
		float importo_next_page= -1.0f;	//importo of the row continued on next page, -1 if none

		float contributoPrevidenza= ndc.getContributoPrevidenza();
		float IVA= ndc.getIVA();
		// Total = taxable amount + pension contribution + VAT; the net amount due is the same
		// value, with no withholding deducted.
		float totaleFattura= ndc.getImportoTotale()+contributoPrevidenza+IVA;
		float nettoDaVersare= totaleFattura;

		// Index of the last movement whose amount has been drawn; a movement split across pages
		// only counts as placed once its amount is printed.
		int indice_ultimo_mov_inserito= -1;
		for ( int p= 1;p <= num_of_pages;++p ) {
			int num_righe_mov_inserite= 0;

			// The first page comes from the getGraphics call made before the loop; every following
			// page needs a new Graphics from the job.
			if ( p > 1 )
				g= job.getGraphics(); //get new page

			// The logo is loaded and drawn again on every page; nothing is drawn when no logo is
			// returned.
			ImageIcon icon= Utils.getLogo( this, d.getPI(), 250, 95 );
			if ( icon != null ) {
				int iconWidth= icon.getIconWidth();
				int iconHeight= icon.getIconHeight();
				g.drawImage( icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null );
			}

			//draw ditta info
			int y= MARGIN+13;
			g.setFont( Consts.FONT_FATTURA_DITTA_BIG );
			g.drawString( d.getDenominazione(), MARGIN+5, y );
			if ( d.getSottotitolo() != null ) {
				g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
				y+= 12;
				g.drawString( d.getSottotitolo(), MARGIN+5, y );
				y+= 4;
			}

			g.setFont( Consts.FONT_FATTURA_DITTA_MEDIUM );
			y+= 16;

			g.drawString( d.getIndirizzo(), MARGIN+5, y );
			y+= 14;
			g.drawString( nfCAP.format( d.getCAP() )+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y );

			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
			y+= 16;
			if ( d.getFax() != null )
				g.drawString( "Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y );
			else
				g.drawString( "Tel.  "+d.getTelefono(), MARGIN+5, y );
			if ( d.getEmail() != null ) {
				y+= 11;
				g.drawString( "E-mail  "+d.getEmail(), MARGIN+5, y );
			}
			if ( d.getSito() != null ) {
				y+= 11;
				g.drawString( "Sito WEB  "+d.getSito(), MARGIN+5, y );
			}
			y+= 11;
			g.drawString( "P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y );

			//draw client info
			y= MARGIN+113;
			g.setFont( Consts.FONT_FATTURA_CLIENTE_BIG );
			g.drawString( c.getDenominazione(), widthA4-MARGIN-245, y );
			g.setFont( Consts.FONT_FATTURA_CLIENTE_MEDIUM );
			y+= 16;
			g.drawString( c.getIndirizzo(), widthA4-MARGIN-245, y );
			y+= 13;
			g.drawString( nfCAP.format( c.getCAP() )+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y );
			g.setFont( Consts.FONT_FATTURA_CLIENTE_SMALL );
			y+= 16;
			// Clients without a VAT number are shown with their tax code only.
			if ( !c.getPI().isEmpty() )
				g.drawString( "P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y );
			else {
				//private/individual
				g.drawString( "C.F.  "+c.getCF(), widthA4-MARGIN-245, y );
			}
			//rectangle around client info
			y+= 4;
			g.drawLine( widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100 );
			g.drawLine( widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y );
			g.drawLine( widthA4-MARGIN-250, y, widthA4-MARGIN, y );
			g.drawLine( widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y );

			//draw credit note info
			g.setFont( Consts.FONT_FATTURA_DITTA_MEDIUM );
			g.drawString( "Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" del "+df.format( ndc.getData().getTime() ), MARGIN, y-12 );
			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
			g.drawString( "(relativa alla fattura numero "+ndc.getNumeroFattura()+"/"+ndc.getAnnoFattura()+" del "+df.format( ndc.getDataFattura().getTime() )+")", MARGIN, y );

			g.drawLine( MARGIN, y+15, widthA4-MARGIN, y+15 );	//top
			g.drawLine( MARGIN, y+15, MARGIN, heightA4-260 );	//left
			g.drawLine( widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260 );	//right
			g.drawLine( MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260 );	//bottom

			// The footnotes sit bottom-up just above the bottom edge of the table; line_y is
			// raised 10 points for each footnote kind present so the grey box covers both.
			int row_y= heightA4-265;	//where the Text will be drawn
			int line_y= row_y;	//where the rectangle, the upper left corner, will be drawn
			if ( bCE10 )
				line_y-= 10;
			if ( bCE15 )
				line_y-= 10;
			if ( bCE10 || bCE15 ) {
				g.drawLine( MARGIN, line_y, widthA4-MARGIN-100, line_y );
				g.setColor( Color.LIGHT_GRAY );
				// Fills the footnote area inside the table border, leaving one point of space on
				// each side of the drawn lines.
				g.fillRect( MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y );
				g.setColor( Color.BLACK );
			}
			if ( bCE15 ) {
				g.setFont( Consts.FONT_TABELLA_SMALL );
				g.drawString( "**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y );
				row_y-= 10;
			}
			if ( bCE10 ) {
				g.setFont( Consts.FONT_TABELLA_SMALL );
				g.drawString( "* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y );
			}

			//draw table header
			g.setColor( Color.LIGHT_GRAY );
			g.fillRect( MARGIN-1+2, y+16, widthA4-MARGIN*2-2, 18 );
			g.setColor( Color.BLACK );
			g.drawLine( MARGIN, y+35, widthA4-MARGIN, y+35 );

			g.setFont( Consts.FONT_INTESTAZIONE_TABELLA );
			g.drawString( "Descrizione", MARGIN+5, y+30 );
			g.drawString( "Importo", widthA4-MARGIN-95, y+30 );

			//draw Movimenti table rows
			g.setFont( Consts.FONT_TABELLA );
			int mov_y= y+50;
			// First finishes the description lines of a movement left over from the previous page,
			// before any new movement.
			for ( int i= 0;i < descrizione_strings_next_page.size();++i ) {
				if ( i > 0 )
					mov_y+= 20;
				g.drawString( descrizione_strings_next_page.get( i ), MARGIN+5, mov_y );
				++num_righe_mov_inserite;
			}
			// A carried-over movement gets its amount here, on the page where its description
			// ends; an amount of zero or less is treated as no carry-over, so such a movement's
			// amount is not drawn and its index is not advanced.
			if ( importo_next_page > 0 ) {
				String importo= numFormat2Dec.format( importo_next_page );
				int importoLen= importo.length();
				// Right alignment assumes about 6 points per character, e.g. "1.234,50" (8
				// characters) starts 48 points to the left of the right edge minus 5.
				g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y ); //right-justified

				mov_y+= 20;
				// Marks the carried-over movement as placed, so the loop below starts from the
				// next one.
				++indice_ultimo_mov_inserito;
			}
			int first_mov_index= indice_ultimo_mov_inserito+1;
			descrizione_strings_next_page= new ArrayList<String>();	//reset
			importo_next_page= -1.0f;
			// Stops filling once the row limit is reached; lines that no longer fit are queued for
			// the next page instead of drawn.
			for ( int i= first_mov_index;num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len;++i ) {
				Movimento mov= movimenti.get( i );

				String ce= mov.getCodiceEsenzione();
				String descrizione;
				if ( ce == null )
					descrizione= mov.getDescrizione();
				else {
					if ( ce.equals( "Esenzione IVA (Art. 10)" ) )
						descrizione= mov.getDescrizione()+"*";
					else
						descrizione= mov.getDescrizione()+"**";
				}

				ArrayList<String> descrizione_strings= Utils.splitEveryNChars( descrizione, MAX_CARATTERI_PER_RIGA );
				boolean movimento_completato= true;
				for ( int j= 0;j < descrizione_strings.size();++j ) {
					if ( j > 0 )
						mov_y+= 20;
					if ( num_righe_mov_inserite < RIGHE_PER_PAGINA ) {
						g.drawString( descrizione_strings.get( j ), MARGIN+5, mov_y );
						++num_righe_mov_inserite;
					}
					else {
						//this movimento row does not fit on this page: the rest will be printed next page
						descrizione_strings_next_page.add( descrizione_strings.get( j ) );
						movimento_completato= false;
					}
				}
				// The amount is drawn only beside the last line of a movement that fit completely;
				// a split movement keeps its amount for the next page.
				if ( movimento_completato ) {
					String importo= numFormat2Dec.format( mov.getImporto() );
					int importoLen= importo.length();
					g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y ); //right-justified

					mov_y+= 20;
					indice_ultimo_mov_inserito= i;
				}
				else
					importo_next_page= mov.getImporto();
			}

			int start_y= heightA4-245;	//where the Imponibile row, which is bottom-most for the Movimenti, will be drawn
			String s= "Imponibile Prestazioni";
			int l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			// Labels are repeated on every page, but amounts appear only on the last page, after
			// all movements have been drawn.
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( ndc.getImportoTotale() );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}
			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );

			//totals
			start_y+= 20;
			// The contribution row is only shown when a percentage is set, and it then moves the
			// following rows down by 20.
			if ( ndc.getPercentualePrevidenza() > 0 ) {
				if ( d.getPrevidenza().equals( "CON_CASSA" ) )
					s= "Contributo cassa di previdenza "+numFormat.format( ndc.getPercentualePrevidenza() )+"%";
				else
					s= "Contributo INPS "+numFormat.format( ndc.getPercentualePrevidenza() )+"%";
				l= s.length();
				g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
				if ( p == num_of_pages ) {
					s= numFormat2Dec.format( contributoPrevidenza );
					l= s.length();
					g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
				}
				g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );
				start_y+= 20;
			}
			s= "IVA "+numFormat.format( ndc.getPercentualeIVA() )+"%";
			l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( IVA );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}
			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );
			start_y+= 20;
			s= "Totale Nota di Credito";
			l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( totaleFattura );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}
			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );
			start_y+= 20;
			g.setColor( Color.LIGHT_GRAY );
			g.fillRect( widthA4-MARGIN-99, start_y-14, 98, 18 );
			g.setColor( Color.BLACK );
			g.setFont( Consts.FONT_TABELLA_BOLD );
			s= "NETTO DA VERSARE (S.E. & O.)";
			l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( nettoDaVersare );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}

			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );	//bottom
			g.drawLine( widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5 );	//left
			g.drawLine( widthA4-MARGIN, y+200, widthA4-MARGIN, start_y+5 ); //right

			//Payment info
			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL_BOLD );
			g.drawString( "Modalità di pagamento:", MARGIN, start_y+53 );
			g.drawString( "Banca:", MARGIN, start_y+65 );
			g.drawString( "IBAN:", MARGIN, start_y+77 );

			String note= ndc.getNote();
			if ( note != null )
				g.drawString( "Note:", MARGIN, start_y+93 );

			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
			g.drawString( ndc.getModalitaPagamento(), MARGIN+105, start_y+53 );
			// The bank and IBAN of the credit note take priority over those of the company.
			g.drawString( ndc.getBanca() != null ?
					ndc.getBanca() :
					d.getBanca(), MARGIN+35, start_y+65 );
			g.drawString( ndc.getIBAN() != null ?
					ndc.getIBAN() :
					d.getIBAN(), MARGIN+35, start_y+77 );
			if ( note != null ) {
				// Notes are wrapped at 100 characters, each line 10 points below the previous one.
				ArrayList<String> note_split= Utils.splitEveryNChars( note, 100 );
				int newY= start_y+93;
				for ( int i= 0;i < note_split.size();++i ) {
					g.drawString( note_split.get( i ), MARGIN+35, newY );
					newY+= 10;
				}
			}

			// Page numbers are only printed when the document has more than one page.
			if ( num_of_pages > 1 ) {
				g.setFont( Consts.FONT_FATTURA_SMALLER );
				g.drawString( "Pagina "+p+" di "+num_of_pages,
						widthA4-MARGIN-60,
						heightA4-MARGIN );
			}

			// Disposing of the Graphics closes the current page before the next one is requested.
			g.dispose();
		}
		// The job must end before the stream is closed, so the PDF is fully written to the file.
		job.end();
		fos.close();
		return true;
	}
}
