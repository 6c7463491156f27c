package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiCredito;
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
 * dialog per la Gestione movimenti di un cliente
 */
public class GestioneMovimentiDialog extends JDialog implements
        ComponentListener, ActionListener, WindowListener, MouseListener {

    private Cliente cliente;

    /**
     * The postal code is printed through a number format. Its default grouping may insert
     * separators, and any leading zero is lost.
     */
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    /**
     * Writes a credit note as a DOCX file at path and returns true once the file is written. It
     * returns false, after showing an error dialog, only when the output file cannot be opened.
     * Errors thrown while building or writing the document propagate as IOException, and in that
     * case the stream is not closed here.
     */
    private boolean generaDOCXNotaDiCredito(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {

        File file = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        int len = movimenti.size();

        // contributo previdenza
        float contributoPrevidenza = ndc.getContributoPrevidenza();

        // IVA
        float IVA = ndc.getIVA();

        // The total adds the pension contribution and the VAT to the taxable amount. For example,
        // 1000 + 220 VAT + 40 contribution gives 1260. Any of these parts that the summary hides
        // still counts in this sum.
        float totaleFattura = ndc.getImportoTotale() + IVA + contributoPrevidenza;

        // The net amount equals the total because no withholding is subtracted here. The two
        // summary rows therefore always print the same figure.
        float nettoDaVersare = totaleFattura;

        // FORMATO DATE
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // FORMATO NUMERI
        NumberFormat numFormat = NumberFormat.getInstance();

        // FORMATO NUMERI
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        // A minimum of two fraction digits keeps amounts such as 5 printed as 5.00 in the default
        // locale style.
        numFormat2Dec.setMinimumFractionDigits(2);

        //Blank Document
        XWPFDocument document = new XWPFDocument();

        // ****************** INIZIO SEZIONE CON DATI DITTA ******************

        //Create Paragraph
        XWPFParagraph paragraphDitta = document.createParagraph();
        //Create Run for Paragraph
        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        runDenominazione.addCarriageReturn();

        if (d.getSottotitolo() != null) {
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
        // The postal code comes from a number, so it is printed without leading zeros.
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();

        if (d.getFax() != null) {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax());
            runTelFax.addCarriageReturn();
        } else {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono());
            runTelFax.addCarriageReturn();
        }

        if (d.getEmail() != null) {
            XWPFRun runEmail = paragraphDitta.createRun();
            runEmail.setFontFamily("Arial");
            runEmail.setFontSize(8);
            runEmail.setText("E-mail  " + d.getEmail());
            runEmail.addCarriageReturn();
        }

        if (d.getSito() != null) {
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

        // getCF() must not be null here, because isEmpty() is called on it directly. An empty code
        // skips the line.
        if (!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }

        // ****************** FINE SEZIONE CON DATI DITTA ******************

        // ****************** INIZIO SEZIONE CON DATI CLIENTE ******************

        //Create Paragraph
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);

        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        // The customer block reads the cliente field, not the c parameter. The ritenuta check
        // further down reads c, so the two must refer to the same customer or the document mixes
        // data.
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
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();

        // With a VAT number, the customer's fiscal code is printed below it. Without one, only the
        // fiscal code is printed. Either way getPI() must not be null.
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

        // ****************** FINE SEZIONE CON DATI CLIENTE ******************

        // ****************** INIZIO SEZIONE ELENCO PRESTAZIONI ******************
        
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        runIntroduzione.setText("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()));
        runIntroduzione.addCarriageReturn();
        
        XWPFRun runIntroduzione2 = paragraphIntroduzione.createRun();
        runIntroduzione2.setFontFamily("Arial");
        runIntroduzione2.setFontSize(9);
        runIntroduzione2.setText("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")");        

        // The table gets one header row plus one row per movement. With an empty list it still has
        // the header row, and the loop adds nothing.
        XWPFTable table = document.createTable((len + 1), 2);
        table.setCellMargins(150, 150, 150, 150);

        // adesso imposto la prima riga come intestazione
        XWPFTableCell cell_00 = table.getRow(0).getCell(0);
        // A new cell already holds one empty paragraph. Removing it before adding our own keeps
        // the text from starting with a blank line. Every later removeParagraph(0) does the same.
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

        // scrivo tutti i Movimenti nella tabella
        for (int i = 0; i < len; i++) {

            Movimento mov = movimenti.get(i);

            String ce = mov.getCodiceEsenzione();

            XWPFTableCell cell_i0 = table.getRow(i + 1).getCell(0);
            cell_i0.removeParagraph(0);
            XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
            paragraphCell_i0.setSpacingAfter(0);
            XWPFRun runCell_i0 = paragraphCell_i0.createRun();
            runCell_i0.setFontFamily("Courier");
            runCell_i0.setFontSize(10);
            runCell_i0.setText(mov.getDescrizione());

            if (ce != null) {
                XWPFParagraph paragraph = cell_i0.addParagraph();
                paragraph.setSpacingAfter(0);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier");
                run.setFontSize(8);
                // The exemption text is matched exactly against this label. Any other non-null
                // code falls into the art. 15 wording, so a new exemption kind would be
                // mislabelled unless a branch is added here.
                if (ce.equals("Esenzione IVA (Art. 10)")) {
                    run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
                } else {
                    // spese in nome e per conto del cliente (art. 15 DPR 633/72)
                    run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
                }
            }

            String importo;
            // Advance payments are shown with a negative sign. Only the display changes; the
            // totals come from ndc, not from these rows.
            if (mov.isAcconto()) {
                importo = numFormat2Dec.format(-mov.getImporto());
            } else {
                importo = numFormat2Dec.format(mov.getImporto());
            }

            XWPFTableCell cell_i1 = table.getRow(i + 1).getCell(1);
            cell_i1.removeParagraph(0);
            XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
            paragraphCell_i1.setSpacingAfter(0);
            paragraphCell_i1.setAlignment(ParagraphAlignment.RIGHT);
            XWPFRun runCell_i1 = paragraphCell_i1.createRun();
            runCell_i1.setFontFamily("Courier");
            runCell_i1.setFontSize(10);
            runCell_i1.setText(importo);
        }

        // ****************** FINE SEZIONE ELENCO PRESTAZIONI ******************

        // ****************** INIZIO SEZIONE TOTALI ************************

        document.createParagraph();
        
        
        // createTable() starts with one row, which is removed so that every summary row below
        // comes from createRow().
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);
        tableRiepilogo.removeRow(0);

        //riga 0
        XWPFTableRow row = tableRiepilogo.createRow();
        //cella 0,0
        XWPFTableCell cell = row.createCell();
        cell.removeParagraph(0);
        XWPFParagraph paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        XWPFRun run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Imponibile Prestazioni");

        //cella 0,1
        cell = row.createCell();
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(ndc.getImportoTotale()));
        
        // The contribution row appears only for a positive percentage. The amount is still added
        // into the total whatever the percentage is.
        if (ndc.getPercentualePrevidenza() > 0f) {
            row = tableRiepilogo.createRow();
            // contributo previdenza: descrizione
            String s;
            // Any value other than CON_CASSA is worded as an INPS contribution.
            if (d.getPrevidenza().equals("CON_CASSA")) {
                s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
            } else { // INPS
                s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
            }
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(s);

            // contributo previdenza: importo
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(contributoPrevidenza));
        }

        // Under NUOVI_MINIMI the VAT row is hidden, but the VAT amount is still included in
        // totaleFattura.
        if (!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            row = tableRiepilogo.createRow();
            // IVA: descrizione
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("IVA " + numFormat.format(ndc.getPercentualeIVA()) + "%");

            // IVA: importo
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(IVA));
        }

        row = tableRiepilogo.createRow();
        // totale: descrizione
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Totale Nota di Credito");

        // totale: importo
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(totaleFattura));

        row = tableRiepilogo.createRow();
        // netto da versare: descrizione
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText("NETTO DA VERSARE (S.E. & O.)");

        // netto da versare: importo
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText(numFormat2Dec.format(nettoDaVersare));

        // paragrafo vuoto
        document.createParagraph();

        // *** regime fiscale

        if (d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
            // Under INIZIATIVE_PRODUTTIVE, the note about no withholding appears only when the
            // customer has a VAT number.
            if (!Utils.isNullOrEmpty(c.getPI())) {
                // se il cliente ha la PI non fare la ritenuta d'acconto
                paragraph1 = document.createParagraph();
                run = paragraph1.createRun();
                run.setFontFamily("Arial");
                run.setFontSize(8);
                run.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000");
            }

        } else if (d.getRegimeFiscale().equals("MINIMI") && ndc.getData().before(Consts.CAL_INIZIO_2012)) {
            // solo con regime dei minimi PRIMA DEL 2012

            // operazioni esenti IVA ai sensi dell'art. 1 comma 100 Legge Finanziaria 2008
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008");

        } else if (d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            // regime dei nuovi minimi: imposta sostitutiva
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");

        }

        // paragrafo vuoto
        document.createParagraph();

        // metodo di pagamento
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Modalità di pagamento: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(ndc.getModalitaPagamento());

        // banca

        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Banca: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        // The bank and the IBAN on the credit note override the company's defaults. The company
        // values are used only when the credit note's value is null.
        run.setText((ndc.getBanca() != null) ? ndc.getBanca() : d.getBanca());

        // IBAN

        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("IBAN: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText((ndc.getIBAN() != null) ? ndc.getIBAN() : d.getIBAN());

        // note

        if (ndc.getNote() != null) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setBold(true);
            run.setText("Note: ");
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setText(ndc.getNote());
        }

        // ****************** FINE SEZIONE TOTALI ************************

        document.write(fos);

        // The stream is closed only on this success path.
        fos.close();

        return true;
        
    }

    
}
