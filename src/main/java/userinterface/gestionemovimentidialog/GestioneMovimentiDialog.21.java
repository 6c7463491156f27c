package userinterface.gestionemovimentidialog;

import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiDebito;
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
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import utils.Consts;
import utils.Utils;

/**
 * Swing dialog that writes a debit note as a .docx file with Apache POI; the document is filled
 * from the company, the client, the note and its list of entries.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private Cliente cliente;
	/**
	 * The postcode is formatted with the default NumberFormat, which applies grouping and drops
	 * leading zeros. The postcode is passed as a number.
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	/**
	 * Returns false only when the output file cannot be opened, after showing an error dialog. It
	 * returns true once the document has been written. Write errors after opening are thrown as
	 * IOException, and the stream is not closed on that path.
	 */
	private boolean generaDOCXNotaDiDebito(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
		// -----------------------------------------------------------------------
		// Verifica che sia possibile scrivere il file di output. Nel caso non sia
		// possibile termina immediatamente con un messaggio di errore.
		// -----------------------------------------------------------------------
		File file = new File(path);
		FileOutputStream fos;
		try {
			// The stream is opened before any content is built, so a file that is locked or not
			// writable is reported before any document work is done. Opening it truncates an
			// existing file at that path.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this,
				"Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura",
				"Errore",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// -----------------------------------------------------------------------
		// Numero dei movimenti della nota.
		// -----------------------------------------------------------------------
		int len = movimenti.size();
		// -----------------------------------------------------------------------
		// Importo Totale della Nota di Debito comprensivo di previdenza e IVA.
		// -----------------------------------------------------------------------
		float contributoPrevidenza = ndd.getContributoPrevidenza();
		float IVA = ndd.getIVA();
		// The total adds social-security contribution and VAT to the taxable amount, e.g. 1000 +
		// 40 + 228.80 = 1268.80. With no withholding deducted, the net payable is the same figure.
		float totaleFattura = ndd.getImportoTotale() + IVA + contributoPrevidenza;
		
		// Kept as a separate value so the last summary row shows it; here it always equals the
		// total.
		float nettoDaVersare = totaleFattura;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		// Fixed at two minimum fraction digits, so 1000 prints as 1.000,00 in an Italian locale.
		// The exact separators depend on the default locale.
		numFormat2Dec.setMinimumFractionDigits(2);
		XWPFDocument document = new XWPFDocument();
		// -----------------------------------------------------------------------
		// Imposta la ditta titolare della nota di debito.
		// -----------------------------------------------------------------------
		XWPFParagraph paragraphDitta = document.createParagraph();
        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        runDenominazione.addCarriageReturn();
        
        if (d.getSottotitolo()!=null) {
            XWPFRun runSottotitolo = paragraphDitta.createRun();
            runSottotitolo.setFontFamily("Arial");
            runSottotitolo.setFontSize(8);
            runSottotitolo.setText(d.getSottotitolo());
            runSottotitolo.addCarriageReturn();
        }
        
        XWPFRun runIndirizzo = paragraphDitta.createRun();
        runIndirizzo.setFontFamily("Arial");
        runIndirizzo.setFontSize(11);
        runIndirizzo.setText(d.getIndirizzo());
        runIndirizzo.addCarriageReturn();
        
        XWPFRun runCAPComuneProv = paragraphDitta.createRun();
        runCAPComuneProv.setFontFamily("Arial");
        runCAPComuneProv.setFontSize(11);
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " + d.getComune() +
             		                          " (" + d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();
        
        if (d.getFax()!=null) {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax());
            runTelFax.addCarriageReturn();
        }
        else {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono());
            runTelFax.addCarriageReturn();
        }
        
        if (d.getEmail()!=null) {
	        XWPFRun runEmail = paragraphDitta.createRun();
	        runEmail.setFontFamily("Arial");
	        runEmail.setFontSize(8);
	        runEmail.setText("E-mail  " + d.getEmail());
	        runEmail.addCarriageReturn();
        }
        
        if (d.getSito()!=null) {
	        XWPFRun runSito = paragraphDitta.createRun();
	        runSito.setFontFamily("Arial");
	        runSito.setFontSize(8);
	        runSito.setText("Sito WEB  " + d.getSito());
	        runSito.addCarriageReturn();
        }
        
        XWPFRun runPI = paragraphDitta.createRun();
        runPI.setFontFamily("Arial");
        runPI.setFontSize(8);
        runPI.setText("P.I.  " + d.getPI());
        runPI.addCarriageReturn();
        
        // getCF() must not be null here, or isEmpty() throws; an empty tax code simply omits the
        // line.
        if (!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }
        // -----------------------------------------------------------------------
        // Imposta il cliente cui è indirizzata la nota di debito.
        // -----------------------------------------------------------------------
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        // The client block uses the cliente field, not the c parameter; the c parameter is read
        // only for the VAT-number check in the footnotes.
        runDenCli.setText(cliente.getDenominazione());
        runDenCli.addCarriageReturn();
        XWPFRun runIndCli = paragraphCliente.createRun();
        runIndCli.setFontFamily("Arial");
        runIndCli.setFontSize(10);
        runIndCli.setText(cliente.getIndirizzo());
        runIndCli.addCarriageReturn();
        XWPFRun runCAPComuneProvCli = paragraphCliente.createRun();
        runCAPComuneProvCli.setFontFamily("Arial");
        runCAPComuneProvCli.setFontSize(10);
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() +
        		                                " (" + cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();
        // -----------------------------------------------------------------------
        // Il cliente può essere una persona fisica o una ditta.
        // -----------------------------------------------------------------------
        if (!cliente.getPI().isEmpty()) {
	        XWPFRun runPICli = paragraphCliente.createRun();
	        runPICli.setFontFamily("Arial");
	        runPICli.setFontSize(9);
	        runPICli.setText("P.I.  " + cliente.getPI());
	        runPICli.addCarriageReturn();
	        XWPFRun runCFCli = paragraphCliente.createRun();
	        runCFCli.setFontFamily("Arial");
	        runCFCli.setFontSize(9);
	        runCFCli.setText("C.F.  " + cliente.getCF());
        } else {
	        XWPFRun runCFCli = paragraphCliente.createRun();
	        runCFCli.setFontFamily("Arial");
	        runCFCli.setFontSize(9);
	        runCFCli.setText("C.F.  " + cliente.getCF());
        }
        // -----------------------------------------------------------------------
        // Numero e data della nota e della fattura a cui si riferisce.
        // -----------------------------------------------------------------------
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        runIntroduzione.setText("Nota di debito numero " +	ndd.getNumero() +
        		"/" + ndd.getAnno() + " del " + 
        		df.format(ndd.getData().getTime()));
		runIntroduzione.addCarriageReturn();
		
		XWPFRun runIntroduzione2 = paragraphIntroduzione.createRun();
		runIntroduzione2.setFontFamily("Arial");
		runIntroduzione2.setFontSize(9);
		runIntroduzione2.setText("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) + ")");
        // -----------------------------------------------------------------------
        // Stampa la lista dei movimenti che compongono la nota di debito.
        // -----------------------------------------------------------------------
        XWPFTable table = document.createTable(len+1,2);
        table.setCellMargins(150, 150, 150, 150);
		XWPFTableCell cell_00 = table.getRow(0).getCell(0);
		// A new cell already holds an empty paragraph; it is removed so the added paragraph with
		// zero spacing is the only content, and the cell keeps a compact height.
		cell_00.removeParagraph(0);
		XWPFParagraph paragraphCell00 = cell_00.addParagraph();
		paragraphCell00.setSpacingAfter(0);
		XWPFRun runCell00 = paragraphCell00.createRun();
		runCell00.setFontFamily("Arial");
		runCell00.setFontSize(11);
		runCell00.setBold(true);
		runCell00.setText("Descrizione");
		
		XWPFTableCell cell_01 = table.getRow(0).getCell(1);
		cell_01.removeParagraph(0);
		XWPFParagraph paragraphCell01 = cell_01.addParagraph();
		paragraphCell01.setSpacingAfter(0);
		XWPFRun runCell01 = paragraphCell01.createRun();
		runCell01.setFontFamily("Arial");
		runCell01.setFontSize(11);
		runCell01.setBold(true);
		runCell01.setText("Importo");
        
        // -----------------------------------------------------------------------
        // Di ciascun movimento va indicata la voce oltre al relativo valore. 
        // -----------------------------------------------------------------------
        for (int i = 0;  i < len; i++) {
        	Movimento mov = movimenti.get(i);
        	String ce = mov.getCodiceEsenzione();
        	
        	XWPFTableCell cell_i0 = table.getRow(i+1).getCell(0);
        	cell_i0.removeParagraph(0);
    		XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
    		paragraphCell_i0.setSpacingAfter(0);
    		XWPFRun runCell_i0 = paragraphCell_i0.createRun();
    		runCell_i0.setFontFamily("Courier");
    		runCell_i0.setFontSize(10);
    		runCell_i0.setText(mov.getDescrizione());
    		
            // A null exemption code adds no note. Any code other than the article 10 text gets the
            // article 15 note on expenses paid on the client's behalf.
            if (ce !=null) {
	        	XWPFParagraph paragraph = cell_i0.addParagraph();
	         	paragraph.setSpacingAfter(0);
	        	XWPFRun run = paragraph.createRun();
	        	run.setFontFamily("Courier");
	        	run.setFontSize(8);
	            // The match is on the exact label text, so a change to that label changes which
	            // note is printed.
	            if (ce.equals("Esenzione IVA (Art. 10)")) {
	            	run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
	            } else {
	        		run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
	            }
            }

            String importo = "";
            
    		// Advance payments are shown negated, e.g. an advance of 200 prints as -200,00. Only
    		// the shown amount changes; the totals come from the note itself.
    		if (mov.isAcconto()) {
        		importo = numFormat2Dec.format(-mov.getImporto());
        	} else {
        		importo = numFormat2Dec.format(mov.getImporto());
    		}
    		
        	XWPFTableCell cell_i1 = table.getRow(i+1).getCell(1);
        	cell_i1.removeParagraph(0);
    		XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
    		paragraphCell_i1.setSpacingAfter(0);
    		paragraphCell_i1.setAlignment(ParagraphAlignment.RIGHT);
    		XWPFRun runCell_i1 = paragraphCell_i1.createRun();
    		runCell_i1.setFontFamily("Courier");
    		runCell_i1.setFontSize(10);
    		runCell_i1.setText(importo);
    		
        }
        
        // -----------------------------------------------------------------------
        // Compone la tabella riepilogativa.
        // -----------------------------------------------------------------------
        document.createParagraph();
        // A table created with no arguments already has one row. It is removed so that every
        // summary row is added through createRow.
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);
        
        tableRiepilogo.removeRow(0);
        XWPFTableRow row = tableRiepilogo.createRow();
        // The first row is created with no cells, so both cells are added explicitly. Later
        // createRow calls copy this row's cell count, which is why they use getCell(0) and
        // getCell(1).
        XWPFTableCell cell = row.createCell();
    	cell.removeParagraph(0);
    	XWPFParagraph paragraph = cell.addParagraph();
 		paragraph.setSpacingAfter(0);
 		XWPFRun run = paragraph.createRun();
 		run.setFontFamily("Courier");
 		run.setFontSize(10);
 		run.setText("Imponibile Prestazioni");
 		cell = row.createCell();
     	cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
  		paragraph.setSpacingAfter(0);
  		paragraph.setAlignment(ParagraphAlignment.RIGHT);
  		run = paragraph.createRun();
  		run.setFontFamily("Courier");
  		run.setFontSize(10);
  		run.setText(numFormat2Dec.format(ndd.getImportoTotale()));
        
        // -----------------------------------------------------------------------
        // Evidenzia la previdenza soltanto nel caso sia stata inserita una percen-
        // tuale > 0. Esistono due tipi di previdenza possibili:
        //
        // [1] INPS;
        // [2] Cassa di Previdenza;
        //
        // La voce del contributo cambia in funzione del regime di previdenza se-
        // lezionato.
        // -----------------------------------------------------------------------
		if (ndd.getPercentualePrevidenza() > 0) {
     		String s = "";
     		row = tableRiepilogo.createRow();
    		if (d.getPrevidenza().equals("CON_CASSA")) {
    			s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
    		} else {
    			s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
    		}
    		cell = row.getCell(0);
    		cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
    		run.setText(s);
 
    		cell = row.getCell(1);
    		cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		paragraph.setAlignment(ParagraphAlignment.RIGHT);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
    		run.setText(numFormat2Dec.format(contributoPrevidenza));
		}
        // -----------------------------------------------------------------------
        // Evidenzia l'IVA soltanto nel caso il regime non sia quello dei nuovi
        // minimi.
        // -----------------------------------------------------------------------
  		if (!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
			row = tableRiepilogo.createRow();
			cell = row.getCell(0);
			cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
			run.setText("IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%");
			
			cell = row.getCell(1);
			cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		paragraph.setAlignment(ParagraphAlignment.RIGHT);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
			run.setText(numFormat2Dec.format(IVA));
  		}
        // -----------------------------------------------------------------------
        // Scrive il totale della nota di debito, che coincide con il netto da
        // versare.
        // -----------------------------------------------------------------------
 		row = tableRiepilogo.createRow();
 		cell = row.getCell(0);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText("Totale Nota di Debito");
		cell = row.getCell(1);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		paragraph.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText(numFormat2Dec.format(totaleFattura));
	    row = tableRiepilogo.createRow();
	    cell = row.getCell(0);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setBold(true);
		run.setText("NETTO DA VERSARE (S.E. & O.)");
		cell = row.getCell(1);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		paragraph.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setBold(true);
		run.setText(numFormat2Dec.format(nettoDaVersare));
		
		document.createParagraph();

		// The no-withholding note is printed only when the client has a VAT number; the check uses
		// the c parameter. An INIZIATIVE_PRODUTTIVE regime never prints the other regime notes.
		if (d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
			if (!Utils.isNullOrEmpty(c.getPI())) {
				paragraph = document.createParagraph();
		 		XWPFRun run2 = paragraph.createRun();
				run2.setFontFamily("Arial");
				run2.setFontSize(8);
				run2.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L." + " 388/2000");
			}
			
		} else if (d.getRegimeFiscale().equals("MINIMI") && ndd.getData().before(Consts.CAL_INIZIO_2012)) {
	        // ------------------------------------------------------------------------	
	        // Evidenzia la norma nel caso la nota viene creata con il regime fiscale
			// dei minimi prima del 2012.
	        // ------------------------------------------------------------------------
		 	paragraph = document.createParagraph();
		 	XWPFRun run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(8);
			run2.setText("- Operazione non imponibile IVA ai sensi dell'art." + " 1, comma 100, della Legge Finanziaria per il 2008");
			
		} else if (d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
		    // --------------------------------------------------------------------
		    // Evidenzia la norma nel caso la nota viene creata con il regime fi-
		    // scale dei nuovi minimi.
		    // --------------------------------------------------------------------
			paragraph = document.createParagraph();
			XWPFRun run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(8);
			run2.setText("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva del 5 per cento. " +
			             "Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");
		}
		document.createParagraph();
		paragraph = document.createParagraph();
		XWPFRun run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setBold(true);
		run2.setText("Modalit\u00e0 di pagamento: ");
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setText(ndd.getModalitaPagamento());
		paragraph = document.createParagraph();
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setBold(true);
		run2.setText("Banca: ");
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		// A bank given on the note overrides the company's default, and the same rule applies to
		// the IBAN below. If both are null, the run is given a null text.
		run2.setText((ndd.getBanca() != null) ? ndd.getBanca() : d.getBanca());
		paragraph = document.createParagraph();
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setBold(true);
		run2.setText("IBAN: ");
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setText((ndd.getIBAN() != null) ? ndd.getIBAN() : d.getIBAN());
		// The notes paragraph is added only when notes are present. An empty string still prints
		// the label.
		if (ndd.getNote() != null) {
			paragraph = document.createParagraph();
			run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(9);
			run2.setBold(true);
			run2.setText("Note: ");
			run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(9);
			run2.setText(ndd.getNote());
		}
		
		// The whole document is built in memory and written in one call at the end. Any exception
		// thrown before this point leaves the truncated file empty.
		document.write(fos);
		fos.close();
		
		return true;
	}
	
}
