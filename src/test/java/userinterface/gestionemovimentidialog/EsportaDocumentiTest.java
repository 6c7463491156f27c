/*
 * Checks, by driving the running program, that each exported document kind carries the expected
 * text under each tax regime. One main window and one client are set up once. The single test then
 * switches regime through the company dialog and, for each regime, creates a quote, a notice, an
 * invoice and a pair of notes in a month of their own, so in the first four batches the document
 * numbers match the month. Exported files are read back and checked for client and company data,
 * the amount, the title and a regime marker. Later steps rewrite dates in the database to reach
 * the pre-2012 layout, and build documents that span two pages.
 */
package userinterface.gestionemovimentidialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.DocumentText;
import testsupport.GmdSupport;
import testsupport.TestSupport;
import userinterface.gestionemovimentidialog.generapreventivodialog.GeneraPreventivoDialog;
import userinterface.gestionemovimentidialog.inserisciavvisofatturadialog.InserisciAvvisoFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscifatturadialog.InserisciFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscinotadicreditodialog.InserisciNotaDiCreditoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadidebitodialog.InserisciNotaDiDebitoDialog;
import userinterface.mainframe.MainFrame;
import userinterface.modificadittadialog.ModificaDittaDialog;

/**
 * Job 23 and 24: every document kind exported to PDF and DOCX under each tax regime that picks
 * its own generator. The company changes regime through "Modifica ditta", so each set of
 * documents is tied to the period of its regime.
 */
class EsportaDocumentiTest {

    /**
     * Set once before the test and reused by every step, so each step relies on the documents and
     * the regime that the earlier steps left.
     */
    static MainFrame mf;

    @BeforeAll
    static void start() throws Exception {
        // Empties the working folder first, so the database and its document numbers start from
        // scratch.
        TestSupport.startProgram();
        // The company's partita IVA 12345678903 is the first number in the quote file name that is
        // read back later.
        mf = TestSupport.firstRun("radioOrdinario");
        // The client's code 01234567897 is the second number of
        // tmp/Preventivo_12345678903_01234567897.pdf.
        TestSupport.addClient(mf, "Bianchi Srl", "01234567897", "01234567897");
    }

    /**
     * Passes the first two company panels unchanged to reach the regime radios; answerMessage then
     * waits for the message that follows Fatto and closes it.
     */
    static void changeRegime(String radio) throws Exception {
        TestSupport.press(mf, "itemModificaDitta");
        ModificaDittaDialog d = TestSupport.waitFor(ModificaDittaDialog.class);
        TestSupport.press(d, "buttonAvanti1");
        TestSupport.press(d, "buttonAvanti2");
        TestSupport.press(d, radio);
        TestSupport.press(d, "buttonFatto");
        TestSupport.answerMessage();
    }

    /**
     * Movements, a quote, a notice, an invoice and its two notes dated in the month, then the PDF
     * export of each document (and the DOCX export when asked); returns the texts read back.
     */
    static List<String> documents(String regime, int mese, boolean docx) throws Exception {
        GestioneMovimentiDialog gmd = GmdSupport.open(mf, "Bianchi Srl");
        // The accented word is checked later in the exported text, so it must come out unchanged
        // in every export.
        String[] descr = {"Avviso " + regime, "Fattura città " + regime, "Credito " + regime, "Debito " + regime};
        for (int i = 0; i < descr.length; i++) {
            // Four movements on days 1 to 4, each of 1234,5, which the checks expect printed as
            // 1.234,50.
            GmdSupport.addMovimento(gmd, i + 1, mese, 2026, descr[i], "1234,5", false, false);
        }
        GmdSupport.selectMovimenti(gmd, descr[1]);
        // The quote uses only the selected movement and is written under tmp, where it is read
        // from; any message left after it is closed.
        TestSupport.press(gmd, "itemCreaPreventivo");
        TestSupport.press(TestSupport.waitFor(GeneraPreventivoDialog.class), "buttonOK");
        TestSupport.closeMessages();
        List<String> texts = new ArrayList<>();
        // The quote is always the first text, and assertDocuments checks only that one for the
        // invoice description.
        texts.add(DocumentText.pdf(new File("tmp/Preventivo_12345678903_01234567897.pdf")));

        GmdSupport.selectMovimenti(gmd, descr[0]);
        // The notice and the invoice are dated the 10th, after the four movements.
        GmdSupport.createDocument(gmd, "itemCreaAvvisoFattura", InserisciAvvisoFatturaDialog.class, 10, mese, 2026);
        GmdSupport.selectMovimenti(gmd, descr[1]);
        GmdSupport.createDocument(gmd, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 10, mese, 2026);
        GmdSupport.selectMovimenti(gmd, descr[2]);
        // A note needs its movement and the invoice it refers to; since each batch makes one
        // invoice, this batch's invoice has the month as its number.
        GmdSupport.selectDocument(gmd, "tableFatture", mese, 2026);
        GmdSupport.createDocument(gmd, "itemCreaNotaDiCredito", InserisciNotaDiCreditoDialog.class, 11, mese, 2026);
        GmdSupport.selectMovimenti(gmd, descr[3]);
        GmdSupport.selectDocument(gmd, "tableFatture", mese, 2026);
        GmdSupport.createDocument(gmd, "itemCreaNotaDiDebito", InserisciNotaDiDebitoDialog.class, 11, mese, 2026);
        // Exports number mese of each kind, that is, the documents just made.
        texts.addAll(export(gmd, regime, mese, docx));
        GmdSupport.close(gmd);
        return texts;
    }

    /**
     * These are parallel arrays read with the same k: the names, dialog tables, database tables
     * and dialogs of one kind must stay at the same position in all four.
     */
    static final String[] KINDS = {"AvvisoFattura", "Fattura", "NotaDiCredito", "NotaDiDebito"};
    static final String[] TABLES = {"tableAvvisiFattura", "tableFatture", "tableNoteDiCredito", "tableNoteDiDebito"};
    static final String[] DB_TABLES = {"AVVISO_FATTURA", "FATTURA", "NOTA_DI_CREDITO", "NOTA_DI_DEBITO"};
    static final List<Class<? extends Window>> DIALOGS = List.of(InserisciAvvisoFatturaDialog.class,
            InserisciFatturaDialog.class, InserisciNotaDiCreditoDialog.class, InserisciNotaDiDebitoDialog.class);

    /** Exports document number n of 2026 of every kind (the n-th of each kind). */
    static List<String> export(GestioneMovimentiDialog gmd, String regime, int n, boolean withDocx) throws Exception {
        List<String> texts = new ArrayList<>();
        // Texts are added kind by kind, the PDF and then the DOCX when asked: with DOCX the four
        // kinds give eight texts, otherwise four.
        for (int k = 0; k < KINDS.length; k++) {
            GmdSupport.selectDocument(gmd, TABLES[k], n, 2026);
            // File names start with the regime, so each batch writes its own files;
            // GmdSupport.export deletes any old copy first.
            File pdf = new File(regime + "_" + KINDS[k] + ".pdf").getAbsoluteFile();
            // Menu item names are built from the kind, such as itemEsportaPDFNotaDiCredito.
            GmdSupport.export(gmd, "itemEsportaPDF" + KINDS[k], pdf);
            texts.add(DocumentText.pdf(pdf));
            if (withDocx) {
                File docx = new File(regime + "_" + KINDS[k] + ".docx").getAbsoluteFile();
                GmdSupport.export(gmd, "itemEsportaDOCX" + KINDS[k], docx);
                texts.add(DocumentText.docx(docx));
            }
        }
        return texts;
    }

    static void assertDocuments(List<String> texts, String regime, int mese, String marker) {
        for (String t : texts) {
            // Every text, the quote included, must hold the client's name and town, the amount,
            // and the company's postal code and town from the wizard.
            assertTrue(t.contains("Bianchi Srl") && t.contains("Città di Castello") && t.contains("1.234,50"), t);
            assertTrue(t.contains("00123 Milano"), t);
        }
        assertTrue(texts.get(0).contains("Fattura città " + regime), texts.get(0));
        String[] titles = {"Avviso di fattura numero ", "Fattura numero ", "Nota di credito numero ", "Nota di debito numero "};
        String[] descr = {"Avviso ", "Fattura città ", "Credito ", "Debito "};
        // This is the number of texts per kind after the quote. With DOCX, 9 texts give (9 - 1) /
        // 4 = 2, so kind k owns indices 1 + 2k to 2k + 2; without DOCX, 5 texts give one each.
        int step = (texts.size() - 1) / KINDS.length;
        for (int k = 0; k < KINDS.length; k++) {
            for (int i = 1 + k * step; i <= (k + 1) * step; i++) {
                String t = texts.get(i);
                // The document number equals the month here, so month 3 expects "Fattura numero
                // 3/2026".
                assertTrue(t.contains(titles[k] + mese + "/2026") && t.contains(descr[k] + regime), t);
                assertTrue(t.contains(marker), marker + " in " + t);
            }
        }
    }

    @Test
    void everyDocumentKindUnderEveryRegime() throws Exception {
        // Only the ordinary batch is also exported to DOCX; the last argument is a text that each
        // regime's layout must print.
        assertDocuments(documents("Ordinario", 1, true), "Ordinario", 1, "IVA 22%");
        changeRegime("radioExMinimi");
        assertDocuments(documents("ExMinimi", 2, false), "ExMinimi", 2, "Studio Rossi");
        changeRegime("radioNuoviMinimi");
        assertDocuments(documents("NuoviMinimi", 3, false), "NuoviMinimi", 3, "art.27 d.l. n.98");
        changeRegime("radioIniziativeProduttive");
        assertDocuments(documents("NuoveIniziative", 4, false), "NuoveIniziative", 4, "non soggetta a ritenuta d'acconto");

        // the Ex Minimi documents dated before 2012 take the Minimi layout of those years
        for (String table : DB_TABLES) {
            // Number 2 of every kind, the Ex Minimi batch, is backdated to 2011 directly in the
            // database while the company keeps the last regime chosen; the export below is
            // expected to follow the documents' date.
            TestSupport.update("UPDATE " + table + " SET DATA = '2011-02-10' WHERE NUMERO = 2 AND ANNO = 2026");
        }
        GestioneMovimentiDialog gmd = GmdSupport.open(mf, "Bianchi Srl");
        List<String> texts = export(gmd, "MinimiPre2012", 2, false);
        for (String t : texts) {
            assertTrue(t.contains("Legge Finanziaria per il 2008"), t);
        }

        // an invoice with more rows than fit one page
        for (int i = 1; i <= 16; i++) {
            // These are added through the dialog's own method rather than the menu.
            // GregorianCalendar months start at 0, so 4 is May: days 1 to 16, at 10 each.
            gmd.addMovimento(new java.util.GregorianCalendar(2026, 4, i), "Riga " + i, 10f, null, false, false);
        }
        GmdSupport.select(gmd, "tableMovimenti", 1, d -> d.startsWith("Riga "));
        // This is invoice number 5, after the four made by the batches, dated 20 May.
        GmdSupport.createDocument(gmd, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 20, 5, 2026);
        GmdSupport.selectDocument(gmd, "tableFatture", 5, 2026);
        File pdf = new File("lunga.pdf").getAbsoluteFile();
        GmdSupport.export(gmd, "itemEsportaPDFFattura", pdf);
        // Sixteen rows do not fit on one page, so the invoice must take exactly two, with the
        // footer "Pagina 2 di 2".
        assertEquals(2, DocumentText.pages(pdf));
        String t = DocumentText.pdf(pdf);
        // Each description and its amount must sit on one extracted line, such as "Riga 16 10,00".
        assertTrue(t.contains("Riga 1 10,00") && t.contains("Riga 16 10,00") && t.contains("Pagina 2 di 2"), t);
        GmdSupport.close(gmd);

        // a line of two rows that crosses the page break is printed once, and two full pages still
        // end with the last movement: a down payment, a negative line in a quote and a credit
        // note, a zero line in a debit note
        changeRegime("radioOrdinario");
        // The arguments are kind, document number, month, year, description word, amount and
        // down-payment flag; numbers continue from the documents made before, so notice 5 follows
        // batches 1 to 4.
        lineAcrossThePageBreak("AvvisoFattura", 5, 6, 2026, "Caparra", 50f, true);
        changeRegime("radioExMinimi");
        lineAcrossThePageBreak("Fattura", 6, 7, 2026, "Caparra", 50f, true);
        changeRegime("radioNuoviMinimi");
        lineAcrossThePageBreak("AvvisoFattura", 6, 8, 2026, "Caparra", 50f, true);
        // A quote has no number, so the 0 is not used.
        lineAcrossThePageBreak("Preventivo", 0, 9, 2026, "Sconto", -100f, false);
        notesAcrossThePageBreak(5, 9, 2026);
        changeRegime("radioExMinimi");
        lineAcrossThePageBreak("Preventivo", 0, 10, 2026, "Sconto", -100f, false);
        notesAcrossThePageBreak(6, 10, 2026);
        // Year 2011 backdates this note pair to 30/10/2011 after it is created; the tag carries
        // the year, which keeps these movements apart from those of the call above.
        notesAcrossThePageBreak(7, 10, 2011);
        changeRegime("radioOrdinario");
        notesAcrossThePageBreak(8, 11, 2026);
        changeRegime("radioIniziativeProduttive");
        notesAcrossThePageBreak(9, 12, 2026);
    }

    /**
     * A credit note with a negative line and a debit note with a zero line, both tied to invoice 1
     * and both under the same number.
     */
    static void notesAcrossThePageBreak(int numero, int mese, int anno) throws Exception {
        lineAcrossThePageBreak("NotaDiCredito", numero, mese, anno, "Storno", -20f, false);
        lineAcrossThePageBreak("NotaDiDebito", numero, mese, anno, "Omaggio", 0f, false);
    }

    /**
     * 14 movements, a line of two rows, 14 movements: 30 rows, two pages of 15. The document of
     * the kind is dated 30/mese/2026 and exported; a note is tied to invoice 1 and, with anno
     * 2011, dated back to 30/10/2011; a quote is read from tmp/.
     */
    static void lineAcrossThePageBreak(String kind, int numero, int mese, int anno, String voce, float importo, boolean acconto) throws Exception {
        GestioneMovimentiDialog gmd = GmdSupport.open(mf, "Bianchi Srl");
        // The tag, such as "Storno 10/2011", is different in each call, so the selection and the
        // checks see only this call's movements.
        String tag = voce + " " + mese + "/" + anno;
        for (int i = 1; i <= 29; i++) {
            String descr = i == 15 ? tag + " concordato alla firma del contratto per la ristrutturazione dello studio tecnico" : tag + " voce " + i;
            // Movement 15 is the long two-row line with the given amount and down-payment flag;
            // the others are 100 each, and all are dated in 2026 whatever anno is.
            gmd.addMovimento(new java.util.GregorianCalendar(2026, mese - 1, i), descr, i == 15 ? importo : 100f, null, i == 15 && acconto, false);
        }
        GmdSupport.select(gmd, "tableMovimenti", 1, d -> d.startsWith(tag + " "));
        File pdf;
        if (kind.equals("Preventivo")) {
            TestSupport.press(gmd, "itemCreaPreventivo");
            TestSupport.press(TestSupport.waitFor(GeneraPreventivoDialog.class), "buttonOK");
            TestSupport.closeMessages();
            // Every quote for this company and client has this path, so the file just generated is
            // the one read.
            pdf = new File("tmp/Preventivo_12345678903_01234567897.pdf");
        } else {
            int k = Arrays.asList(KINDS).indexOf(kind);
            if (kind.startsWith("Nota")) {
                // A note must refer to an invoice: invoice 1 of 2026 is selected together with the
                // movements.
                GmdSupport.selectDocument(gmd, "tableFatture", 1, 2026);
            }
            // The invoice's item name breaks the itemCrea + kind pattern.
            String crea = kind.equals("Fattura") ? "itemCreaFatturaDaMovimenti" : "itemCrea" + kind;
            GmdSupport.createDocument(gmd, crea, DIALOGS.get(k), 30, mese, 2026);
            if (anno == 2011) {
                // The document is made with a 2026 date and then backdated in the database; a new
                // dialog is opened afterwards, so the export starts from tables built after the
                // change.
                TestSupport.update("UPDATE " + DB_TABLES[k] + " SET DATA = '2011-10-30' WHERE NUMERO = " + numero + " AND ANNO = 2026");
                GmdSupport.close(gmd);
                gmd = GmdSupport.open(mf, "Bianchi Srl");
            }
            GmdSupport.selectDocument(gmd, TABLES[k], numero, 2026);
            // The name comes from kind, month and year, such as NotaDiCredito102011.pdf, so the
            // 2011 and 2026 October notes stay apart.
            pdf = new File(kind + mese + anno + ".pdf").getAbsoluteFile();
            GmdSupport.export(gmd, "itemEsportaPDF" + kind, pdf);
        }
        GmdSupport.close(gmd);
        String t = DocumentText.pdf(pdf);
        // 30 rows make two pages of 15.
        assertEquals(2, DocumentText.pages(pdf), t);
        // The split gives two parts only if the long line occurs once, that is, printed on one
        // page and not on both.
        assertEquals(2, t.split(tag + " concordato").length, t);
        // The last movement, at 100,00, must still be printed on the second page.
        assertTrue(t.contains(tag + " voce 29 100,00"), t);
    }
}
