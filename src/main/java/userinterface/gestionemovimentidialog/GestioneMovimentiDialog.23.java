package userinterface.gestionemovimentidialog;

import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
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
 * Dialog for managing a client's movements; this part writes a DOCX invoice for the selected
 * client with Apache POI.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

    private Cliente cliente;                // Selected client
    /**
     * Shared by every invoice this class writes; it formats the firm's and the client's CAP in the
     * address lines.
     */
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

    //---------------------------------------------------------------------------------------------------------
    // Generate DOCX invoice
    //---------------------------------------------------------------------------------------------------------
    private boolean generaDOCXFattura(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti)
                    throws HeadlessException, IOException {
        // The file is opened before any layout work, so a locked or read-only target fails early
        // without building the document.
        File file = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // getCanonicalPath can itself throw IOException, which then propagates instead of
            // returning false.
            JOptionPane.showMessageDialog(this,
                "Impossibile creare il file\n" +
                file.getCanonicalPath() +
                "\n\n" +
                "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
                "Errore",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Down payments (acconti) are summed first because the net amount below needs their total.
        // An empty list gives zero and a table with only the header row.
        int len = movimenti.size();
        float totale_acconti = 0f;
        for(int i=0;i<len;i++) {
            Movimento mov = movimenti.get(i);
            if(mov.isAcconto()) {
                totale_acconti += mov.getImporto();
            }
        }
        float contributoPrevidenza = fattura.getContributoPrevidenza();
        float ritenutaAcconto = fattura.getRitenutaAcconto();
        float IVA = fattura.getIVA();
        // The invoice total adds VAT, the pension contribution and the stamp duty to the taxable
        // amount. With amount 1000, VAT 220, contribution 40 and stamp 2, the total is 1262.
        float totaleFattura = fattura.getImportoTotale() + IVA + contributoPrevidenza + fattura.getBollo();
        // Withholding tax and down payments are both subtracted. With the numbers above,
        // withholding 200 and down payments 300, the net due is 1262 - 200 - 300 = 762.
        float nettoDaVersare = totaleFattura - ritenutaAcconto - totale_acconti;

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // numFormat keeps the locale's default fraction digits and is used for percentages.
        // numFormat2Dec always shows at least two decimals, so 5 prints with two zero decimals; it
        // is used for money.
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph paragraphDitta = document.createParagraph();
        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        // Carriage returns keep every firm line inside a single paragraph, so the header block has
        // no paragraph spacing between lines.
        runDenominazione.addCarriageReturn();

        if(d.getSottotitolo() != null) {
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
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " +
                                 d.getComune() + " " +
                                "(" + d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();

        // Both branches print the telephone number; the fax is added only when one is set.
        if(d.getFax() != null) {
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

        if(d.getEmail() != null) {
            XWPFRun runEmail = paragraphDitta.createRun();
            runEmail.setFontFamily("Arial");
            runEmail.setFontSize(8);
            runEmail.setText("E-mail  " + d.getEmail());
            runEmail.addCarriageReturn();
        }

        if(d.getSito() != null) {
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

        // getCF must not be null here, since isEmpty is called on it directly. An empty tax code
        // omits the line.
        if(!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }

        // ---- Cliente
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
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
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " +
                                    cliente.getComune() + " " +
                                    "(" + cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();

        // A client with a VAT number gets both the P.I. line and the C.F. line. Otherwise only the
        // C.F. line is printed.
        if(!cliente.getPI().isEmpty()) {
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

        // ---- Numero e data fattura
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        // A positive notice number marks an invoice that follows an invoice notice (avviso). The
        // notice reference is then printed in a smaller run under the invoice line.
        if(fattura.getNumeroAvvisoFattura() > 0) {
            runIntroduzione.setText("Fattura numero " +
                                    fattura.getNumero() + "/" + fattura.getAnno() +
                                    " del " + df.format(fattura.getData().getTime()));
            runIntroduzione.addCarriageReturn();
            XWPFRun runIntroduzione2 = paragraphIntroduzione.createRun();
            runIntroduzione2.setFontFamily("Arial");
            runIntroduzione2.setFontSize(9);
            runIntroduzione2.setText("(Avviso di fattura numero " +
                                    fattura.getNumeroAvvisoFattura() + "/" + fattura.getAnnoAvvisoFattura() +
                                    " del " + df.format(fattura.getDataAvvisoFattura().getTime()) +
                                    ")");
        } else {
            runIntroduzione.setText("Fattura numero " +
                                    fattura.getNumero() + "/" + fattura.getAnno() +
                                    " del " + df.format(fattura.getData().getTime()));
        }

        // Row 0 is the header, and movement i goes in row i+1, so the table needs len+1 rows.
        XWPFTable table = document.createTable(len+1, 2);
        table.setCellMargins(150, 150, 150, 150);

        XWPFTableCell cell_00 = table.getRow(0).getCell(0);
        // New POI cells already contain one empty paragraph. Removing it first stops an empty line
        // from appearing above the styled text; every cell below repeats this step.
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

        for(int i=0;i<len;i++) {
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

            // Only movements with an exemption code get the extra note line. Any code other than
            // the art. 10 text is printed as the art. 15 expense note.
            if(ce != null) {
                XWPFParagraph paragraph = cell_i0.addParagraph();
                paragraph.setSpacingAfter(0);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier");
                run.setFontSize(8);
                if(ce.equals("Esenzione IVA (Art. 10)")) {
                    run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
                } else {
                    run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
                }
            }

            // Down payments are shown as negative amounts
            String importo;
            // Down payments are printed negated so they read as deductions. The net due already
            // subtracts them through totale_acconti.
            if(mov.isAcconto()) {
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

        document.createParagraph();

        //riepilogo
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);
        // createTable starts with a default row. It is removed so the first row built below is the
        // first visible summary row.
        tableRiepilogo.removeRow(0);
        String s;
        XWPFTableRow row = tableRiepilogo.createRow();
        // The first summary row builds its two cells explicitly. Later rows read getCell(0) and
        // getCell(1) directly, so they rely on the table having two columns from this first row.
        XWPFTableCell cell = row.createCell();
        cell.removeParagraph(0);
        XWPFParagraph paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        XWPFRun run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Imponibile Prestazioni");
        cell = row.createCell();
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(fattura.getImportoTotale()));

        // The contribution row appears only when the percentage is positive. The label depends on
        // whether the firm's pension setting is "CON_CASSA".
        if(fattura.getPercentualePrevidenza() > 0f) {
            row = tableRiepilogo.createRow();
            if(d.getPrevidenza().equals("CON_CASSA")) {
                s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
            } else {
                s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
            }
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(s);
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

        // The VAT row is left out for the NUOVI_MINIMI regime. The IVA value still enters
        // totaleFattura above.
        if(!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            row =tableRiepilogo.createRow();
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("IVA " + numFormat.format(fattura.getPercentualeIVA()) + "%");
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
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Totale Fattura");
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(totaleFattura));

        // The withholding row needs both a client VAT number and a positive percentage. This
        // decides only whether the row is shown; nettoDaVersare is computed above either way.
        if(!c.getPI().isEmpty() && fattura.getPercentualeRitenutaAcconto() > 0f) {
            row = tableRiepilogo.createRow();
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("Ritenuta Acconto " + numFormat.format(fattura.getPercentualeRitenutaAcconto()) + "%");
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(ritenutaAcconto));
        }

        // The net-due row is always last and bold, after every optional row.
        row = tableRiepilogo.createRow();
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText("NETTO DA VERSARE (S.E. & O.)");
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

        document.createParagraph();

        // At most one regime note is printed, because the branches are exclusive. The MINIMI note
        // appears only for invoices dated before Consts.CAL_INIZIO_2012. For INIZIATIVE_PRODUTTIVE
        // the note needs a client VAT number.
        if(d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
            if(!Utils.isNullOrEmpty(c.getPI())) {
                paragraph1 = document.createParagraph();
                run = paragraph1.createRun();
                run.setFontFamily("Arial");
                run.setFontSize(8);
                run.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000");
            }
        } else if(d.getRegimeFiscale().equals("MINIMI") && fattura.getData().before(Consts.CAL_INIZIO_2012)) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008");
        } else if(d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText(
                    "- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 " +
                    "da contribuente soggetto a imposta sostitutiva del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");
        }

        // The stamp note appears only for a positive stamp amount. Its wording depends on whether
        // the firm pays stamp duty virtually.
        if(fattura.getBollo() > 0) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            if(d.getBolloVirtuale()) {
                run.setText("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014");
            } else {
                run.setText("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()));
            }
        }

        if(fattura.isEsigibilitaDifferita()) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2");
        }

        document.createParagraph();

        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Modalit\u00E0 di pagamento: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(fattura.getModalitaPagamento());
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Banca: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        // The invoice's own bank and IBAN take precedence; the firm's values are used when the
        // invoice has none.
        run.setText(fattura.getBanca() != null ? fattura.getBanca() : d.getBanca());
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("IBAN: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(fattura.getIBAN() != null ? fattura.getIBAN() : d.getIBAN());
        // The notes line is printed only when the invoice carries notes.
        if(fattura.getNote() != null) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setBold(true);
            run.setText("Note: ");
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setText(fattura.getNote());
        }

        // The document exists only in memory until here, so the file receives its content in a
        // single write and the stream is then closed.
        document.write(fos);
        fos.close();

        return true;
    }
}
