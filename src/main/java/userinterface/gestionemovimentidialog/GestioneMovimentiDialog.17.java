package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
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

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener,
        WindowListener, MouseListener
{
    private Cliente cliente;
    /**
     * This shared formatter prints the postal code through the default locale, which can add
     * grouping separators to longer numbers.
     */
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();


    /** Genera il file docx dell'avviso di fattura usando Apache POI */
    private boolean generaDOCXAvvisoFattura(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura,
            ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        // Apre o crea il file
        File file = new File(path);
        FileOutputStream fos;
        // A failed open is reported to the user and returns false, so no document is built. Other
        // I/O errors while writing are thrown to the caller.
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // getCanonicalPath can itself throw IOException, which then leaves through the
            // method's throws clause.
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" +
                    file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura",
                    "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Somma gli importi degli acconti
        int len = movimenti.size();
        // Only movements marked as advances are summed here. In the table below the same movements
        // are printed with a minus sign.
        float totale_acconti = 0;
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            if (mov.isAcconto())
                totale_acconti += mov.getImporto();
        }

        float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
        float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
        float IVA = avviso_fattura.getIVA();
        // The invoice total adds VAT, the pension contribution and the stamp duty to the taxable
        // amount. Example: 1000 + 220 + 40 + 2 = 1262.
        float totaleFattura = avviso_fattura.getImportoTotale() + IVA + contributoPrevidenza + avviso_fattura.getBollo();
        // The net amount subtracts the withholding and all advances from the invoice total.
        // Example: total 1220, withholding 200 and an advance of 300 give 720. The withholding is
        // subtracted even when its row is not printed in the summary, so the printed lines do not
        // always add up to this figure.
        float nettoDaVersare = totaleFattura - ritenutaAcconto - totale_acconti;

        // Prepara i formattatori
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        // Amounts always show at least two decimals, e.g. 5 prints as 5,00 in an Italian locale.
        // numFormat, used for percentages, keeps the default minimum, so 22 prints as 22.
        numFormat2Dec.setMinimumFractionDigits(2);

        // Crea il documento
        XWPFDocument document = new XWPFDocument();

        // Intestazione ditta
        XWPFParagraph paragraphDitta = document.createParagraph();

        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        // Each header line is its own run ending in a carriage return, so the lines stack inside
        // one paragraph. The last line, the tax code, has no return.
        runDenominazione.addCarriageReturn();

        // Optional company fields are printed only when not null. The tax code is checked with
        // isEmpty() instead, so a null value there would throw.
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
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" +
            d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();

        // Without a fax number, only the phone line is printed.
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

        if (!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }


        // Intestatario
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);

        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        // The recipient block reads the field cliente, while the withholding row and the closing
        // notes read the parameter c.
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
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" +
                cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();

        // The client's VAT number is printed only when non-empty. The tax code line is printed in
        // both branches.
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


        // Introduzione
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        runIntroduzione.setText("Avviso di fattura numero " + avviso_fattura.getNumero() +
            "/" + avviso_fattura.getAnno() + " del " +
            df.format(avviso_fattura.getData().getTime()));


        // Crea la tabella
        XWPFTable table = document.createTable(len+1, 2);
        table.setCellMargins(150, 150, 150, 150);

        // Crea l'intestazione della tabella
        XWPFTableCell cell_00 = table.getRow(0).getCell(0);
        // A fresh table cell already holds one empty paragraph; it is removed first so the cell
        // keeps only the styled paragraph added next, with no blank line above the text.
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


        // Per ogni riga
        for (int i = 0;  i < len;  i++) {
            Movimento mov = movimenti.get(i);
            String importo;
            String ce = mov.getCodiceEsenzione();

            XWPFTableCell cell_i0 = table.getRow(i + 1).getCell(0);
            cell_i0.removeParagraph(0);
            XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
            paragraphCell_i0.setSpacingAfter(0);
            XWPFRun runCell_i0 = paragraphCell_i0.createRun();
            runCell_i0.setFontFamily("Courier");
            runCell_i0.setFontSize(10);
            runCell_i0.setText(mov.getDescrizione());

            // An exemption code adds a smaller note line under the description. Any code other
            // than the art. 10 text gets the art. 15 wording.
            if (ce != null) {
                XWPFParagraph paragraph = cell_i0.addParagraph();
                paragraph.setSpacingAfter(0);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier");
                run.setFontSize(8);

                if (ce.equals("Esenzione IVA (Art. 10)"))
                    run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
                else
                    run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
            }

            // Advances are shown negated, so a 300 advance appears as -300,00 in the list,
            // matching the subtraction in nettoDaVersare.
            if (mov.isAcconto())
                importo = numFormat2Dec.format(-mov.getImporto());
            else
                importo = numFormat2Dec.format(mov.getImporto());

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


        XWPFParagraph paragraph1= document.createParagraph();

        // Crea la tabella di "riepilogo"
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);

        // Rimuove la prima riga
        tableRiepilogo.removeRow(0);

        // Crea la riga con l'imponibile
        XWPFTableRow row = tableRiepilogo.createRow();

        // Imponibile prestazioni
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
        run.setText(numFormat2Dec.format(avviso_fattura.getImportoTotale()));

        // Contributo
        if (avviso_fattura.getPercentualePrevidenza() > 0) {
            // Rows added after the first take their cell count from the first row, which has two
            // cells. That is why these rows use getCell(0) and getCell(1) instead of createCell().
            row = tableRiepilogo.createRow();
            String s;
            if (d.getPrevidenza().equals("CON_CASSA"))
                s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
            else
                s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";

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

        // IVA
        if (!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            row = tableRiepilogo.createRow();

            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("IVA " + numFormat.format(avviso_fattura.getPercentualeIVA()) + "%");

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

        // Totale fattura
        row = tableRiepilogo.createRow();

        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Totale Fattura");

        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        paragraph.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(totaleFattura));

        // Ritenuta acconto
        if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0) {
            row = tableRiepilogo.createRow();
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("Ritenuta Acconto " + numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto()) + "%");

            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            paragraph.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(ritenutaAcconto));
        }

        // Netto da versare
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

        // Empty paragraphs act as spacers between the summary table, the notes and the payment
        // details.
        document.createParagraph();

        // Note di fine avviso
        if (d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
            if (!Utils.isNullOrEmpty(c.getPI())) {
                paragraph1 = document.createParagraph();
                run = paragraph1.createRun();
                run.setFontFamily("Arial");
                run.setFontSize(8);
                run.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000");
            }
        } else if (d.getRegimeFiscale().equals("MINIMI") && avviso_fattura.getData().before(Consts.CAL_INIZIO_2012)) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008");
        } else if (d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");
        }

        // Imposta di bollo
        if (avviso_fattura.getBollo() > 0.0F) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);

            if (d.getBolloVirtuale())
                run.setText("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014");
            else
                run.setText("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()));
        }

        // Esigibilita' differita IVA
        if (avviso_fattura.isEsigibilitaDifferita()) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2");
        }

        document.createParagraph();

        // Modalita' di pagamento
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Modalit\u00e0 di pagamento: ");

        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(avviso_fattura.getModalitaPagamento());

        // Banca d'appoggio
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Banca: ");

        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        // The bank and IBAN set on the invoice take precedence, and the company's values are used
        // only when those are null.
        run.setText(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca());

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
        run.setText(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN());

        if (avviso_fattura.getNote() != null) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setBold(true);
            run.setText("Note: ");

            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setText(avviso_fattura.getNote());
        }

        // Scrive il file
        document.write(fos);
        // The stream is closed only after a successful write. If document.write throws, the stream
        // stays open.
        fos.close();

        return true;
    }


}
