/*
 * Checks the report dialogs against data built once in start and against sums queried straight
 * from the database. The reports covered are unpaid movements, totals for one client and for all
 * clients, yearly turnover and the yearly invoice list. Exports are read back as text from PDF and
 * DOCX files, one report is also mailed to a local GreenMail server, and one test fills pages to
 * check rows that cross a page break. The second client's movements dialog stays open in gmd
 * throughout. Most tests restrict themselves to 2026, while the page-break test puts its data in
 * 2024 and 2027.
 */
package userinterface.totalidialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.NumberFormat;

import javax.mail.Multipart;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import testsupport.DocumentText;
import testsupport.GmdSupport;
import testsupport.TestSupport;
import userinterface.elencofatturedialog.ElencoFattureDialog;
import userinterface.fatturatoannuodialog.FatturatoAnnuoDialog;
import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;
import userinterface.gestionemovimentidialog.inseriscifatturadialog.InserisciFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscinotadicreditodialog.InserisciNotaDiCreditoDialog;
import userinterface.gestionemovimentidialog.movimentinonpagatidialog.MovimentiNonPagatiDialog;
import userinterface.gestionemovimentidialog.totaliclientedialog.TotaliClienteDialog;
import userinterface.inviomail.InvioMailDialog;
import userinterface.mainframe.MainFrame;
import utils.Utils;

/** Jobs 29-33 on a company with two clients, invoices in 2025 and 2026 and a credit note. */
class ReportTest {

    static MainFrame mf;
    /**
     * Movements dialog of the second client, opened in start and never closed, read by the unpaid
     * and client-totals tests.
     */
    static GestioneMovimentiDialog gmd;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startProgram();
        mf = TestSupport.firstRun("radioOrdinario");
        // The first client gets one invoice in 2025 and one in 2026, each made from a single
        // movement; its dialog is then closed.
        TestSupport.addClient(mf, "Verdi Spa", "00743110157", "00743110157");
        GestioneMovimentiDialog verdi = GmdSupport.open(mf, "Verdi Spa");
        GmdSupport.addMovimento(verdi, 1, 3, 2025, "Analisi", "1000", false, false);
        GmdSupport.selectMovimenti(verdi, "Analisi");
        GmdSupport.createDocument(verdi, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 31, 3, 2025);
        GmdSupport.addMovimento(verdi, 1, 5, 2026, "Progetto", "4000", false, false);
        GmdSupport.selectMovimenti(verdi, "Progetto");
        GmdSupport.createDocument(verdi, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 31, 5, 2026);
        GmdSupport.close(verdi);

        TestSupport.addClient(mf, "Bianchi Srl", "01234567897", "01234567897");
        gmd = GmdSupport.open(mf, "Bianchi Srl");
        // The second client gets a 2026 invoice and a credit note on it; the credit note is made
        // from a later movement.
        GmdSupport.addMovimento(gmd, 1, 6, 2026, "Sviluppo", "2000", false, false);
        GmdSupport.selectMovimenti(gmd, "Sviluppo");
        GmdSupport.createDocument(gmd, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 30, 6, 2026);
        GmdSupport.addMovimento(gmd, 2, 6, 2026, "Rimborso", "500", false, false);
        GmdSupport.selectMovimenti(gmd, "Rimborso");
        // Invoice number 2 of 2026 is the second client's, because numbering runs per year across
        // the company and the first client's 2026 invoice took number 1.
        GmdSupport.selectDocument(gmd, "tableFatture", 2, 2026);
        GmdSupport.createDocument(gmd, "itemCreaNotaDiCredito", InserisciNotaDiCreditoDialog.class, 5, 7, 2026);
        // Two movements are left uninvoiced, and the second one has its first flag set; the unpaid
        // report below leaves out the flagged one.
        GmdSupport.addMovimento(gmd, 1, 8, 2026, "Manutenzione città", "300", false, false);
        GmdSupport.addMovimento(gmd, 2, 8, 2026, "Acconto ricevuto", "100", true, false);
    }

    /**
     * Sets the dialog's Da and A dates to the whole of 2026.
     */
    static void year2026(Object dialog) throws Exception {
        GmdSupport.date(dialog, "Da", 1, 1, 2026);
        GmdSupport.date(dialog, "A", 31, 12, 2026);
    }

    static String euro(String sql) throws Exception {
        // Two fixed decimals with the default locale's separators; the expected texts here use a
        // decimal comma, so 300 reads "300,00".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // Only the first column of the first row is read. SYSIBM.SYSDUMMY1 is Derby's one-row
        // table, which lets the callers below subtract two sums in a single query.
        try (java.sql.Connection c = TestSupport.connect(); java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return nf.format(rs.getFloat(1));
        }
    }

    static GreenMail smtp;

    @AfterAll
    static void stop() {
        // smtp is started only by the unpaid-movements test, so it may still be null.
        if (smtp != null) {
            smtp.stop();
        }
    }

    @Test
    void unpaidMovementsOfThePeriodExportedAndSent() throws Exception {
        TestSupport.press(gmd, "itemMovimentiNonPagati");
        MovimentiNonPagatiDialog d = TestSupport.waitFor(MovimentiNonPagatiDialog.class);
        // 31 April is refused with a message naming that day, before any search.
        GmdSupport.date(d, "Da", 31, 4, 2026);
        TestSupport.press(d, "buttonVisualizza");
        assertEquals("Il giorno 31 Aprile 2026 non esiste", TestSupport.answerMessage());

        year2026(d);
        TestSupport.press(d, "buttonVisualizza");
        // not invoiced and not acconto: the movement of the credit note too
        JTable table = TestSupport.field(d, "tableMovimenti");
        // Of the second client's 2026 movements two remain: the invoiced one and the flagged one
        // drop out, while the credit note's movement stays.
        assertEquals(2, table.getRowCount());
        assertEquals("Rimborso", table.getValueAt(0, 1));
        assertEquals("Manutenzione città", table.getValueAt(1, 1));

        File pdf = new File("non_pagati.pdf").getAbsoluteFile();
        assertEquals("Estratto conto esportato correttamente", GmdSupport.export(d, "buttonEsportaPDF", pdf));
        String text = DocumentText.pdf(pdf);
        // The amount is printed with a decimal comma, and the flagged movement is absent from the
        // PDF.
        assertTrue(text.contains("Manutenzione città") && text.contains("300,00") && !text.contains("Acconto ricevuto"), text);
        File docx = new File("non_pagati.docx").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaDOCX", docx);
        text = DocumentText.docx(docx);
        assertTrue(text.contains("Manutenzione città") && text.contains("300,00"), text);

        // startSmtp is given the main frame; the server it returns is stopped in stop after all
        // tests.
        smtp = TestSupport.startSmtp(mf);
        TestSupport.press(d, "buttonEmail");
        TestSupport.press(TestSupport.waitFor(InvioMailDialog.class), "buttonOK");
        assertEquals("Estratto conto inviato correttamente al cliente", TestSupport.answerMessage());
        assertEquals(1, smtp.getReceivedMessages().length);
        Multipart parts = (Multipart) smtp.getReceivedMessages()[0].getContent();
        // Body part 1 is the attachment, named from the company's partita IVA and the client's
        // code.
        assertEquals("Movimenti_non_pagati_12345678903_01234567897.pdf", parts.getBodyPart(1).getFileName());
        GmdSupport.close(d);
    }

    @Test
    void clientTotalsSubtractTheCreditNote() throws Exception {
        TestSupport.press(gmd, "itemTotali");
        TotaliClienteDialog d = TestSupport.waitFor(TotaliClienteDialog.class);
        year2026(d);
        TestSupport.press(d, "buttonVisualizza");
        // Invoices and credit notes are summed with no date limit. The sum still matches 2026 here
        // because this client's only invoice and the only credit note fall in that year.
        String imponibile = euro("SELECT (SELECT SUM(IMPORTO_TOTALE) FROM FATTURA WHERE CF_CLIENTE = '01234567897') - "
                + "(SELECT SUM(IMPORTO_TOTALE) FROM NOTA_DI_CREDITO) FROM SYSIBM.SYSDUMMY1");
        String iva = euro("SELECT (SELECT SUM(IVA) FROM FATTURA WHERE CF_CLIENTE = '01234567897') - "
                + "(SELECT SUM(IVA) FROM NOTA_DI_CREDITO) FROM SYSIBM.SYSDUMMY1");
        // The withholding total has no credit-note part to subtract.
        String ritenuta = euro("SELECT SUM(RITENUTA_ACCONTO) FROM FATTURA WHERE CF_CLIENTE = '01234567897'");
        // Checked with contains because each label holds more text than the amount.
        assertTrue(((JLabel) TestSupport.field(d, "labelTotImponibili")).getText().contains(imponibile));
        assertTrue(((JLabel) TestSupport.field(d, "labelTotIVA")).getText().contains(iva));
        assertTrue(((JLabel) TestSupport.field(d, "labelTotRA")).getText().contains(ritenuta));

        File pdf = new File("totali_cliente.pdf").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaPDF", pdf);
        String text = DocumentText.pdf(pdf);
        assertTrue(text.contains("Bianchi Srl") && text.contains(imponibile) && text.contains(iva), text);
        File docx = new File("totali_cliente.docx").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaDOCX", docx);
        text = DocumentText.docx(docx);
        assertTrue(text.contains(imponibile) && text.contains(ritenuta), text);
        GmdSupport.close(d);
    }

    @Test
    void allClientTotalsOneRowEach() throws Exception {
        TestSupport.press(mf, "itemTotali");
        TotaliDialog d = TestSupport.waitFor(TotaliDialog.class);
        year2026(d);
        TestSupport.press(d, "buttonVisualizza");
        JTable table = TestSupport.field(d, "tableTotali");
        assertEquals(2, table.getRowCount());
        // Row order is not fixed, so the first client's row is found by name.
        int verdi = "Verdi Spa".equals(table.getValueAt(0, 0)) ? 0 : 1;
        // Only the first client's 2026 invoice counts; its 2025 one lies outside the period.
        String imponibile = euro("SELECT SUM(IMPORTO_TOTALE) FROM FATTURA WHERE CF_CLIENTE = '00743110157' AND ANNO = 2026");
        // prepareRenderer yields the component the table would paint, so the check sees the
        // formatted cell: the amount with a space on each side and a euro sign, right-aligned.
        Component c = table.prepareRenderer(table.getCellRenderer(verdi, 3), verdi, 3);
        assertEquals(" " + imponibile + " € ", ((JLabel) c).getText());
        assertEquals(JLabel.RIGHT, ((JLabel) c).getHorizontalAlignment());

        File pdf = new File("totali.pdf").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaPDF", pdf);
        String text = DocumentText.pdf(pdf);
        assertTrue(text.contains("Verdi Spa") && text.contains("Bianchi Srl") && text.contains(imponibile), text);
        File docx = new File("totali.docx").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaDOCX", docx);
        text = DocumentText.docx(docx);
        assertTrue(text.contains("Verdi Spa") && text.contains(imponibile), text);
        GmdSupport.close(d);
    }

    /** "Fatturato annuo..." of the year, shown. */
    static FatturatoAnnuoDialog turnover(int anno) throws Exception {
        TestSupport.press(mf, "itemFatturatoAnnuo");
        FatturatoAnnuoDialog d = TestSupport.waitFor(FatturatoAnnuoDialog.class);
        TestSupport.onEdt(() -> {
            ((JSpinner) TestSupport.field(d, "spinnerAnno")).setValue(anno);
            return null;
        });
        TestSupport.press(d, "buttonVisualizza");
        return d;
    }

    @Test
    void yearlyTurnoverWithTheAboveFilter() throws Exception {
        FatturatoAnnuoDialog d = turnover(2026);
        JTable table = TestSupport.field(d, "tableFatturati");
        assertEquals(2, table.getRowCount());

        // Pressing the check box turns the filter on, as the assertion below confirms.
        TestSupport.press(d, "check");
        TestSupport.onEdt(() -> {
            ((JComboBox<?>) TestSupport.field(d, "comboCriterio")).setSelectedIndex(0);
            ((JSpinner) TestSupport.field(d, "spinnerFatturato")).setValue(3000);
            return null;
        });
        assertTrue(((JCheckBox) TestSupport.field(d, "check")).isSelected());
        TestSupport.press(d, "buttonVisualizza");
        assertEquals(1, table.getRowCount());
        assertEquals("Verdi Spa", table.getValueAt(0, 0));
        String fatturato = euro("SELECT SUM(IMPORTO_TOTALE) FROM FATTURA WHERE CF_CLIENTE = '00743110157' AND ANNO = 2026");
        Component c = table.prepareRenderer(table.getCellRenderer(0, 3), 0, 3);
        assertEquals(" " + fatturato + " € ", ((JLabel) c).getText());

        File pdf = new File("fatturato.pdf").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaPDF", pdf);
        String text = DocumentText.pdf(pdf);
        assertTrue(text.contains("Verdi Spa") && text.contains(fatturato) && !text.contains("Bianchi Srl"), text);
        File docx = new File("fatturato.docx").getAbsoluteFile();
        GmdSupport.export(d, "buttonEsportaDOCX", docx);
        assertTrue(DocumentText.docx(docx).contains("Verdi Spa"));
        GmdSupport.close(d);
    }

    /**
     * A row of two lines with an amount of zero or less across the page break is printed once,
     * and the last row with its amount: 21 unpaid movements of one line, one of -50,00 of two
     * lines, 7 more (22 lines a page); 12 clients of two lines, one with a 0,00 invoice, one more
     * (25 lines a page).
     */
    @Test
    void pageBreakInUnpaidMovementsAndYearlyTurnover() throws Exception {
        for (int i = 1; i <= 29; i++) {
            String descr = i == 22 ? "Storno concordato alla firma del contratto per la ristrutturazione dello studio" : "Settembre voce " + i;
            // GregorianCalendar months start at 0, so month 8 is September and the 29 movements
            // fall on 1 to 29 September 2024. They are added by calling addMovimento directly
            // rather than through the UI.
            gmd.addMovimento(new java.util.GregorianCalendar(2024, 8, i), descr, i == 22 ? -50f : 100f, null, false, false);
        }
        TestSupport.press(gmd, "itemMovimentiNonPagati");
        MovimentiNonPagatiDialog nonPagati = TestSupport.waitFor(MovimentiNonPagatiDialog.class);
        GmdSupport.date(nonPagati, "Da", 1, 9, 2024);
        GmdSupport.date(nonPagati, "A", 30, 9, 2024);
        TestSupport.press(nonPagati, "buttonVisualizza");
        File pdf = new File("non_pagati_settembre.pdf").getAbsoluteFile();
        assertEquals("Estratto conto esportato correttamente", GmdSupport.export(nonPagati, "buttonEsportaPDF", pdf));
        GmdSupport.close(nonPagati);
        String text = DocumentText.pdf(pdf);
        assertEquals(2, DocumentText.pages(pdf), text);
        // split returns two parts when the description occurs once, so the two-line row was not
        // printed again across the page break.
        assertEquals(2, text.split("Storno concordato").length, text);
        // The last movement appears with its amount.
        assertTrue(text.contains("Settembre voce 29 100,00"), text);

        // invoices of 2027: none may be dated before one already made, and the other tests count 2026
        int c = 0;
        // Counts up from 10000000000 and keeps the first 14 numbers that isValidCFDitta accepts; c
        // numbers the clients 01 to 14 in the name.
        for (long cf = 10000000000L; c < 14; cf++) {
            if (Utils.isValidCFDitta(String.valueOf(cf))) {
                c++;
                String denominazione = String.format("Cliente della prova del fatturato annuo, con una denominazione su due righe, numero %02d", c);
                TestSupport.addClient(mf, denominazione, String.valueOf(cf), "");
                GestioneMovimentiDialog cliente = GmdSupport.open(mf, denominazione);
                // Client 13 gets the 0,00 movement, dated 4 January 2027 (month 0), and every
                // invoice is dated 29 January 2027.
                cliente.addMovimento(new java.util.GregorianCalendar(2027, 0, 4), "Consulenza", c == 13 ? 0f : 100f, null, false, false);
                GmdSupport.selectMovimenti(cliente, "Consulenza");
                GmdSupport.createDocument(cliente, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 29, 1, 2027);
                GmdSupport.close(cliente);
            }
        }
        FatturatoAnnuoDialog fatturato = turnover(2027);
        pdf = new File("fatturato_2027.pdf").getAbsoluteFile();
        GmdSupport.export(fatturato, "buttonEsportaPDF", pdf);
        GmdSupport.close(fatturato);
        text = DocumentText.pdf(pdf);
        assertEquals(2, DocumentText.pages(pdf), text);
        // The same single-occurrence check applies to the 0,00 client, and the last client must
        // show its amount.
        assertEquals(2, text.split("numero 13").length, text);
        assertTrue(text.contains("numero 14 100,00"), text);
    }

    @Test
    void invoiceListOfAYearOpensTheClientsMovements() throws Exception {
        TestSupport.press(mf, "itemElencoFatture");
        ElencoFattureDialog d = TestSupport.waitFor(ElencoFattureDialog.class);
        TestSupport.onEdt(() -> {
            ((JSpinner) TestSupport.field(d, "spinnerAnno")).setValue(2025);
            return null;
        });
        TestSupport.press(d, "buttonVisualizza");
        JTable table = TestSupport.field(d, "tableFatture");
        // One invoice in 2025; after the switch to 2026 there are two.
        assertEquals(1, table.getRowCount());
        TestSupport.onEdt(() -> {
            ((JSpinner) TestSupport.field(d, "spinnerAnno")).setValue(2026);
            return null;
        });
        TestSupport.press(d, "buttonVisualizza");
        assertEquals(2, table.getRowCount());

        // Column 2 holds the client name, and row order is not fixed.
        int row = "Verdi Spa".equals(table.getValueAt(0, 2)) ? 0 : 1;
        TestSupport.later(() -> {
            java.awt.Rectangle r = table.getCellRect(row, 0, true);
            table.setRowSelectionInterval(row, row);
            // A click count of 2 makes this a double click inside the selected row's first cell.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        // gmd is also an open movements dialog, so the wait skips it.
        GestioneMovimentiDialog opened = TestSupport.waitFor(GestioneMovimentiDialog.class, g -> g != gmd);
        // Verdi Spa's movements dialog: its invoice of 2026 is number 1
        JTable fatture = TestSupport.field(opened, "tableFatture");
        assertEquals(1, fatture.getRowCount());
        assertEquals(1, fatture.getValueAt(0, 0));
        GmdSupport.close(opened);
        GmdSupport.close(d);
    }
}
