/*
 * Builds one invoice at 10% VAT from a single March 2026 movement through the Swing dialogs, then
 * checks three outputs. It checks the mail sent through a local GreenMail SMTP server with the PDF
 * attached. It checks the electronic invoice XML, whose payment amount must match the PDF's amount
 * due. Last, after the company's pension contribution is set to zero, it checks a second invoice
 * with an exempt line. The frame and movement dialog are shared static state set up once in
 * start(). The SMTP server is started inside the mail test and stopped after all tests.
 */
package userinterface.gestionemovimentidialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.GregorianCalendar;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.icegreen.greenmail.util.GreenMail;

import testsupport.DocumentText;
import testsupport.GmdSupport;
import testsupport.TestSupport;
import userinterface.fatturaelettronicadialog.FatturaElettronicaDialog;
import userinterface.gestionemovimentidialog.inseriscifatturadialog.InserisciFatturaDialog;
import userinterface.inviomail.InvioMailDialog;
import userinterface.mainframe.MainFrame;
import userinterface.modificadittadialog.ModificaDittaDialog;

/** Jobs 26 and 27 on an invoice at 10% VAT of a company whose rate is 22%, then on an invoice with an exempt line. */
class InvioEFatturaElettronicaTest {

    static MainFrame mf;
    static GestioneMovimentiDialog gmd;
    /**
     * Stays null until the mail test starts it, which is why stop() checks before stopping.
     */
    static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startProgram();
        mf = TestSupport.firstRun("radioOrdinario");
        TestSupport.addClient(mf, "Bianchi Srl", "01234567897", "01234567897");
        gmd = GmdSupport.open(mf, "Bianchi Srl");
        GmdSupport.addMovimento(gmd, 5, 3, 2026, "Sviluppo software", "1000", false, false);
        GmdSupport.selectMovimenti(gmd, "Sviluppo software");
        TestSupport.press(gmd, "itemCreaFatturaDaMovimenti");
        // The invoice dialog opens from the movement selected just above.
        InserisciFatturaDialog d = TestSupport.waitFor(InserisciFatturaDialog.class);
        GmdSupport.date(d, 31, 3, 2026);
        // Both fields are set inside an onEdt task so the Swing components are changed on the
        // event dispatch thread.
        TestSupport.onEdt(() -> {
            ((JComboBox<?>) TestSupport.field(d, "comboModalita")).setSelectedIndex(5);
            ((JSpinner) TestSupport.field(d, "spinnerPercIVA")).setValue(10);
            return null;
        });
        TestSupport.press(d, "buttonOK");
        // Dismisses the confirmation after saving, before the next selection.
        TestSupport.answerMessage();
        // Every test then acts on invoice 1/2026 through the dialog's menu items.
        GmdSupport.selectDocument(gmd, "tableFatture", 1, 2026);
    }

    @AfterAll
    static void stop() {
        if (smtp != null) {
            smtp.stop();
        }
    }

    @Test
    void invoiceIsSentByMailWithThePdfAttached() throws Exception {
        // With no SMTP server configured yet, the first attempt only produces a message naming the
        // 'Server SMTP' field.
        TestSupport.press(gmd, "itemEmailFattura");
        assertTrue(TestSupport.answerMessage().contains("'Server SMTP'"));

        // Kept in the static field so stop() shuts the server down even if a later assertion
        // fails.
        smtp = TestSupport.startSmtp(mf);
        TestSupport.press(gmd, "itemEmailFattura");
        InvioMailDialog d = TestSupport.waitFor(InvioMailDialog.class);
        TestSupport.type(d, "textArea", "Buongiorno,\nin allegato la fattura.");
        TestSupport.press(d, "buttonOK");
        assertEquals("Fattura inviata correttamente al cliente", TestSupport.answerMessage());

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        // The regex drops everything up to '<' and the closing '>', so "Name <a@b>" becomes "a@b"
        // and a bare address stays as it is.
        assertEquals("cliente@example.com", received[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        assertEquals("Fattura numero 1/2026", received[0].getSubject());
        // Part 0 is the text body typed above and part 1 is the PDF.
        Multipart parts = (Multipart) received[0].getContent();
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("in allegato la fattura."));
        Part pdf = parts.getBodyPart(1);
        assertEquals("Fattura_12345678903_1_2026.pdf", pdf.getFileName());
        // Try-with-resources closes the loaded PDDocument once its text has been extracted.
        try (PDDocument doc = PDDocument.load(pdf.getInputStream())) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Sviluppo software"));
        }
    }

    @Test
    void electronicInvoiceIsWrittenWithTheInvoiceRateAndStoresTheRecipientCode() throws Exception {
        Document doc = electronicInvoice(gmd, "xml");
        assertEquals("00001", text(doc, "Numero"));
        assertEquals("Sviluppo software", text(doc, "Descrizione"));
        assertEquals("1000.00", text(doc, "PrezzoTotale"));
        assertEquals("10.00", text(doc, "AliquotaIVA"));
        assertEquals("ABC123", text(doc, "CodiceDestinatario"));
        // The recipient code typed in the dialog is stored on the client's open period, the row
        // whose DATA_A is null.
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE_PERIOD WHERE CODICE_UNIVOCO_FE = 'ABC123' AND DATA_A IS NULL"));
        // the amount due of the invoice's PDF: 1000 + 4% pension 40 + VAT 104 - 20% withholding 200
        File pdf = new File("fattura.pdf").getAbsoluteFile();
        GmdSupport.export(gmd, "itemEsportaPDFFattura", pdf);
        String t = DocumentText.pdf(pdf);
        // Passing t as the failure message shows the whole extracted text if the amount is not
        // found.
        assertTrue(t.contains("NETTO DA VERSARE (S.E. & O.) 944,00"), t);
        // The XML payment amount must equal the PDF's 944.00, written with a dot.
        assertEquals("944.00", text(doc, "ImportoPagamento"));
    }

    @Test
    void exemptLineHasNoVatInTheElectronicInvoice() throws Exception {
        // without pension contribution, the invoice's VAT is that of its taxed line
        TestSupport.press(mf, "itemModificaDitta");
        // The pension spinner sits on the second page of the company dialog, so the first page is
        // skipped with buttonAvanti1.
        ModificaDittaDialog m = TestSupport.waitFor(ModificaDittaDialog.class);
        TestSupport.press(m, "buttonAvanti1");
        TestSupport.onEdt(() -> {
            ((JSpinner) TestSupport.field(m, "spinnerContributoCassaPrevidenza")).setValue(0);
            return null;
        });
        TestSupport.press(m, "buttonAvanti2");
        TestSupport.press(m, "buttonFatto");
        TestSupport.answerMessage();
        GestioneMovimentiDialog g = GmdSupport.open(mf, "Bianchi Srl");
        // GregorianCalendar months are zero-based, so 3 here is April, giving 1 April 2026. The
        // null label marks the taxed line.
        g.addMovimento(new GregorianCalendar(2026, 3, 1), "Progettazione", 1000f, null, false, false);
        // The text label on this movement makes the line exempt, as the Natura check below
        // expects.
        g.addMovimento(new GregorianCalendar(2026, 3, 2), "Spese di viaggio", 100f, "Rimborso spese documentate (Art. 15)", false, false);
        GmdSupport.selectMovimenti(g, "Progettazione", "Spese di viaggio");
        GmdSupport.createDocument(g, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 30, 4, 2026);
        // The new invoice follows 1/2026, so it is number 2 of 2026.
        GmdSupport.selectDocument(g, "tableFatture", 2, 2026);
        Document doc = electronicInvoice(g, "xml2");
        GmdSupport.close(g);
        // The second AliquotaIVA in document order belongs to the exempt line, the first to the
        // taxed one.
        assertEquals("0.00", doc.getElementsByTagName("AliquotaIVA").item(1).getTextContent());
        assertEquals("N1", text(doc, "Natura"));
        NodeList imposte = doc.getElementsByTagName("Imposta");
        float imposta = 0;
        for (int i = 0; i < imposte.getLength(); i++) {
            imposta += Float.parseFloat(imposte.item(i).getTextContent());
        }
        // Both sides are compared in whole cents, and Math.round keeps float error in the summed
        // Imposta values out of the comparison.
        assertEquals(TestSupport.count("SELECT IVA * 100 FROM FATTURA WHERE NUMERO = 2 AND ANNO = 2026"), Math.round(imposta * 100));
    }

    /** "Crea Fattura Elettronica..." on the selected invoice, saved into the folder; returns the XML. */
    static Document electronicInvoice(GestioneMovimentiDialog g, String folder) throws Exception {
        TestSupport.press(g, "itemCreaFatturaElettronica");
        FatturaElettronicaDialog d = TestSupport.waitFor(FatturaElettronicaDialog.class);
        // Fills the same recipient code that the second test then looks for in the database.
        TestSupport.type(d, "textCodiceDestinatario", "ABC123");
        TestSupport.onEdt(() -> {
            ((JComboBox<?>) TestSupport.field(d, "comboTipoRitenuta")).setSelectedIndex(1);
            ((JComboBox<?>) TestSupport.field(d, "comboCausalePagamento")).setSelectedIndex(1);
            return null;
        });
        // The folder must hold only this one file for the listFiles check below, so each caller
        // passes its own folder name ("xml" and "xml2").
        File dir = new File(folder).getAbsoluteFile();
        dir.mkdir();
        TestSupport.press(d, "buttonOK");
        // Answers the directory chooser opened by OK.
        TestSupport.choose(dir);
        assertTrue(TestSupport.answerMessage().startsWith("La Fattura Elettronica è stata salvata in"));

        File[] xml = dir.listFiles();
        assertEquals(1, xml.length);
        // The file name must carry the fixed prefix and the .xml extension. The name is passed as
        // the failure message.
        assertTrue(xml[0].getName().startsWith("ITRSSMRA85T10A562S_") && xml[0].getName().endsWith(".xml"), xml[0].getName());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml[0]);
    }

    /**
     * Trimmed text of the first element with that tag. The first match is enough for tags that
     * occur once.
     */
    static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
