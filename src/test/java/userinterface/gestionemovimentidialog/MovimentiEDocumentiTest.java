/*
 * Runs one ordered story on a single company and client. Test 1 adds movements, then the quote,
 * notices, invoices and credit and debit notes are built from them, then previews and year
 * filtering are checked, and finally invoices are deleted. @Order is needed because every test
 * relies on database rows and documents left by the earlier ones. Examples are the invoice numbers
 * per year, the movements freed by a deletion, and the credit note removed with its invoice. Each
 * step is checked both through the message the dialog shows and through SQL row counts.
 */
package userinterface.gestionemovimentidialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.DocumentText;
import testsupport.GmdSupport;
import testsupport.TestSupport;
import userinterface.gestionemovimentidialog.generapreventivodialog.GeneraPreventivoDialog;
import userinterface.gestionemovimentidialog.inserisciavvisofatturadialog.InserisciAvvisoFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscifatturadialog.InserisciFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscimovimentodialog.InserisciMovimentoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadicreditodialog.InserisciNotaDiCreditoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadidebitodialog.InserisciNotaDiDebitoDialog;
import userinterface.mainframe.MainFrame;

/** Jobs 17-22, 25 and 28 on one company (Ordinario) and one client, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MovimentiEDocumentiTest {

    static MainFrame mf;
    /**
     * Reassigned in test 6 when the dialog is closed and reopened, so later tests use the new
     * instance.
     */
    static GestioneMovimentiDialog gmd;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startProgram();
        mf = TestSupport.firstRun("radioOrdinario");
        TestSupport.addClient(mf, "Bianchi Srl", "01234567897", "01234567897");
        gmd = GmdSupport.open(mf, "Bianchi Srl");
    }

    static int count(String sql) throws Exception {
        return TestSupport.count(sql);
    }

    @Test
    @Order(1)
    void addMovementsRefusesWrongInputAndDeletes() throws Exception {
        // The arguments are day, month, year, description and amount text, then the acconto flag
        // and the favourite flag, as the ACCONTO and MOVIMENTO_PREFERITO checks below confirm.
        assertEquals("Movimento inserito correttamente", GmdSupport.addMovimento(gmd, 10, 6, 2025, "Analisi 2025", "100", false, false));
        GmdSupport.addMovimento(gmd, 1, 7, 2025, "Progetto 2025", "200", false, false);
        // The comma decimal "100,50" is stored as 100.5, and the last flag saves "Consulenza" as a
        // favourite description.
        GmdSupport.addMovimento(gmd, 10, 3, 2026, "Consulenza", "100,50", false, true);
        GmdSupport.addMovimento(gmd, 15, 4, 2026, "Assistenza", "50", false, false);
        GmdSupport.addMovimento(gmd, 2, 5, 2026, "Acconto ricevuto", "30", true, false);
        GmdSupport.addMovimento(gmd, 1, 6, 2026, "Formazione città", "80", false, false);
        GmdSupport.addMovimento(gmd, 2, 6, 2026, "Revisione", "20", false, false);
        GmdSupport.addMovimento(gmd, 3, 6, 2026, "Spese", "10", false, false);
        GmdSupport.addMovimento(gmd, 4, 6, 2026, "Da eliminare", "1", false, false);
        assertEquals(9, count("SELECT COUNT(*) FROM MOVIMENTO"));
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Consulenza' AND IMPORTO = 100.5 AND DATA = '2026-03-10'"));
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Acconto ricevuto' AND ACCONTO = TRUE"));
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO_PREFERITO WHERE DESCRIZIONE = 'Consulenza'"));

        // Each refused input is answered with a message and nothing is stored, so the count stays
        // at 9. A blank description of spaces counts as empty.
        assertEquals("Il giorno 31 Aprile 2026 non esiste", GmdSupport.addMovimento(gmd, 31, 4, 2026, "Aprile", "10", false, false));
        assertEquals("Il campo 'Descrizione' è obbligatorio", GmdSupport.addMovimento(gmd, 5, 4, 2026, "  ", "10", false, false));
        assertEquals("Il campo 'Importo' è errato", GmdSupport.addMovimento(gmd, 5, 4, 2026, "Importo", "1,2,3", false, false));
        // A second movement with the same date and description is refused with a message naming
        // it.
        assertTrue(GmdSupport.addMovimento(gmd, 10, 3, 2026, "Consulenza", "5", false, false).contains("Consulenza"));
        assertEquals(9, count("SELECT COUNT(*) FROM MOVIMENTO"));

        // the favourite description is offered in the add dialog
        TestSupport.press(gmd, "itemAggiungiMovimento");
        InserisciMovimentoDialog d = TestSupport.waitFor(InserisciMovimentoDialog.class);
        JComboBox<?> descr = TestSupport.field(d, "comboDescrizione");
        // The favourite sits at index 1 of the combo, after the entry at index 0.
        assertEquals("Consulenza", descr.getItemAt(1));
        GmdSupport.close(d);

        GmdSupport.selectMovimenti(gmd, "Da eliminare");
        TestSupport.press(gmd, "itemEliminaMovimenti");
        // The confirmation question names the movement being deleted.
        assertTrue(TestSupport.answer(JOptionPane.YES_OPTION).contains("'Da eliminare'"));
        assertEquals("Movimento eliminato correttamente", TestSupport.answerMessage());
        assertEquals(0, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Da eliminare'"));
        // 9 movements minus the deleted one leaves 8 table rows.
        assertEquals(8, ((JTable) TestSupport.field(gmd, "tableMovimenti")).getRowCount());
    }

    @Test
    @Order(2)
    void quoteIsWrittenToTmpAndRefusesAnAcconto() throws Exception {
        // Any selection that includes an acconto movement is refused before the quote dialog
        // opens.
        GmdSupport.selectMovimenti(gmd, "Acconto ricevuto", "Consulenza");
        TestSupport.press(gmd, "itemCreaPreventivo");
        assertTrue(TestSupport.answerMessage().contains("'acconto'"));

        GmdSupport.selectMovimenti(gmd, "Consulenza", "Formazione città");
        TestSupport.press(gmd, "itemCreaPreventivo");
        TestSupport.press(TestSupport.waitFor(GeneraPreventivoDialog.class), "buttonOK");
        assertEquals("Preventivo generato correttamente", TestSupport.answerMessage());
        TestSupport.closeMessages();
        // The quote PDF goes into tmp under a name built from two code strings.
        File pdf = new File("tmp/Preventivo_12345678903_01234567897.pdf");
        assertTrue(DocumentText.pdf(pdf).contains("Formazione città"));
    }

    @Test
    @Order(3)
    void invoiceNoticesAreCreatedAndOnlyTheLastDeleted() throws Exception {
        GmdSupport.selectMovimenti(gmd, "Analisi 2025");
        assertEquals("Avviso di fattura inserito correttamente",
                GmdSupport.createDocument(gmd, "itemCreaAvvisoFattura", InserisciAvvisoFatturaDialog.class, 30, 6, 2025));
        GmdSupport.selectMovimenti(gmd, "Consulenza");
        GmdSupport.createDocument(gmd, "itemCreaAvvisoFattura", InserisciAvvisoFatturaDialog.class, 31, 3, 2026);
        GmdSupport.selectMovimenti(gmd, "Assistenza");
        GmdSupport.createDocument(gmd, "itemCreaAvvisoFattura", InserisciAvvisoFatturaDialog.class, 30, 4, 2026);
        assertEquals(1, count("SELECT COUNT(*) FROM AVVISO_FATTURA WHERE NUMERO = 1 AND ANNO = 2025"));
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Assistenza' AND NUMERO_AVVISO_FATTURA = 2 AND ANNO_AVVISO_FATTURA = 2026"));

        GmdSupport.selectDocument(gmd, "tableAvvisiFattura", 1, 2026);
        TestSupport.press(gmd, "itemEliminaAvvisoFattura");
        // Notice 1/2026 is not the last of its year, so deletion is refused; 2/2026 is the last
        // and can go.
        assertTrue(TestSupport.answerMessage().contains("non può essere eliminato"));
        GmdSupport.selectDocument(gmd, "tableAvvisiFattura", 2, 2026);
        TestSupport.press(gmd, "itemEliminaAvvisoFattura");
        // Yes confirms the deletion; the follow-up question is answered no.
        TestSupport.answer(JOptionPane.YES_OPTION);
        TestSupport.answer(JOptionPane.NO_OPTION);
        assertEquals("Avviso di fattura eliminato correttamente", TestSupport.answerMessage());
        assertEquals(0, count("SELECT COUNT(*) FROM AVVISO_FATTURA WHERE NUMERO = 2"));
        // Deleting the notice frees its movement, which test 4 then invoices.
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Assistenza' AND NUMERO_AVVISO_FATTURA IS NULL"));
    }

    @Test
    @Order(4)
    void invoicesFromMovementsAndFromANotice() throws Exception {
        GmdSupport.selectMovimenti(gmd, "Progetto 2025");
        assertEquals("Fattura inserita correttamente",
                GmdSupport.createDocument(gmd, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 5, 7, 2025));
        GmdSupport.selectDocument(gmd, "tableAvvisiFattura", 1, 2025);
        // This invoice comes from notice 1/2025 but is dated 2026, so it becomes 1/2026 and keeps
        // the link to the notice.
        GmdSupport.createDocument(gmd, "itemCreaFatturaDaAvvisoFattura", InserisciFatturaDialog.class, 1, 7, 2026);
        GmdSupport.selectMovimenti(gmd, "Assistenza", "Formazione città");
        GmdSupport.createDocument(gmd, "itemCreaFatturaDaMovimenti", InserisciFatturaDialog.class, 2, 7, 2026);
        assertEquals(1, count("SELECT COUNT(*) FROM FATTURA WHERE NUMERO = 1 AND ANNO = 2025"));
        assertEquals(1, count("SELECT COUNT(*) FROM FATTURA WHERE NUMERO = 1 AND ANNO = 2026 AND NUMERO_AVVISO_FATTURA = 1 AND ANNO_AVVISO_FATTURA = 2025"));
        assertEquals(2, count("SELECT COUNT(*) FROM MOVIMENTO WHERE NUMERO_FATTURA = 2 AND ANNO_FATTURA = 2026"));
        // The notice's movement also takes the number of the invoice made from that notice.
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Analisi 2025' AND NUMERO_FATTURA = 1 AND ANNO_FATTURA = 2026"));
    }

    @Test
    @Order(5)
    void creditAndDebitNotesAreLinkedToAnInvoiceAndDeleted() throws Exception {
        GmdSupport.selectMovimenti(gmd, "Revisione");
        // The credit note (with "Revisione") and the debit note (with "Spese") are both attached
        // to invoice 2/2026.
        GmdSupport.selectDocument(gmd, "tableFatture", 2, 2026);
        assertEquals("Nota di credito inserita correttamente",
                GmdSupport.createDocument(gmd, "itemCreaNotaDiCredito", InserisciNotaDiCreditoDialog.class, 3, 7, 2026));
        GmdSupport.selectMovimenti(gmd, "Spese");
        GmdSupport.selectDocument(gmd, "tableFatture", 2, 2026);
        assertEquals("Nota di debito inserita correttamente",
                GmdSupport.createDocument(gmd, "itemCreaNotaDiDebito", InserisciNotaDiDebitoDialog.class, 3, 7, 2026));
        assertEquals(1, count("SELECT COUNT(*) FROM NOTA_DI_CREDITO WHERE NUMERO = 1 AND NUMERO_FATTURA = 2 AND ANNO_FATTURA = 2026"));
        assertEquals(1, count("SELECT COUNT(*) FROM NOTA_DI_DEBITO WHERE NUMERO = 1 AND NUMERO_FATTURA = 2 AND ANNO_FATTURA = 2026"));

        GmdSupport.selectDocument(gmd, "tableNoteDiDebito", 1, 2026);
        TestSupport.press(gmd, "itemEliminaNotaDiDebito");
        TestSupport.answer(JOptionPane.YES_OPTION);
        TestSupport.answer(JOptionPane.NO_OPTION);
        TestSupport.answerMessage();
        assertEquals(0, count("SELECT COUNT(*) FROM NOTA_DI_DEBITO"));
        // Deleting the debit note frees "Spese", which test 6 uses for a new notice.
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Spese' AND NUMERO_NOTA_DEBITO IS NULL"));
    }

    @Test
    @Order(6)
    void previewTooltipsAndYearOfDocuments() throws Exception {
        // tooltips list a document's movements, also once the tables are sorted
        JTable fatture = TestSupport.field(gmd, "tableFatture");
        // indexOf gives the model row of invoice 2. tooltipSorted moves it off its own view row,
        // so the tooltip must come from the right movements after index conversion.
        String tooltip = tooltipSorted(fatture, 0, indexOf(fatture, 0, 2));
        assertTrue(tooltip.contains("Assistenza") && tooltip.contains("Formazione città"), tooltip);
        GmdSupport.selectMovimenti(gmd, "Spese");
        // The new notice from "Spese" refills the notice table so that it too can be sorted.
        GmdSupport.createDocument(gmd, "itemCreaAvvisoFattura", InserisciAvvisoFatturaDialog.class, 4, 7, 2026);
        JTable avvisi = TestSupport.field(gmd, "tableAvvisiFattura");
        tooltip = tooltipSorted(avvisi, 0, indexOf(avvisi, 0, 1));
        assertTrue(tooltip.contains("Consulenza"), tooltip);

        // A synthetic double click (click count 2) two pixels inside the first cell of invoice 2's
        // view row, converted from its model row because the table is sorted.
        TestSupport.later(() -> {
            java.awt.Rectangle r = fatture.getCellRect(fatture.convertRowIndexToView(indexOf(fatture, 0, 2)), 0, true);
            fatture.dispatchEvent(new MouseEvent(fatture, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        // An empty task on the event thread, so the events queued before it are handled first.
        TestSupport.onEdt(() -> null);
        TestSupport.closeMessages();
        // The double click writes a preview PDF of invoice 2/2026 into tmp.
        File preview = new File("tmp/Fattura_12345678903_2_2026.pdf");
        assertTrue(preview.isFile());
        assertTrue(DocumentText.pdf(preview).contains("Formazione città"));

        // the year combo is built when the dialog opens: reopen it to see 2025
        GmdSupport.close(gmd);
        gmd = GmdSupport.open(mf, "Bianchi Srl");
        JComboBox<Integer> anni = TestSupport.field(gmd, "comboAnnoFatture");
        List<Integer> years = new ArrayList<>();
        for (int i = 0; i < anni.getItemCount(); i++) {
            years.add(anni.getItemAt(i));
        }
        // Only years that have invoices are listed, oldest first.
        assertEquals(List.of(2025, 2026), years);
        JTable reopened = TestSupport.field(gmd, "tableFatture");
        // The 2026 invoices shown by default are 1/2026 and 2/2026.
        assertEquals(2, reopened.getRowCount());
        TestSupport.onEdt(() -> {
            anni.setSelectedItem(2025);
            return null;
        });
        // Choosing 2025 leaves only invoice 1/2025, whose year is in column 1.
        assertEquals(1, reopened.getRowCount());
        assertEquals(2025, reopened.getValueAt(0, 1));
        // Set back to 2026 so test 7 finds the 2026 invoices in the table.
        TestSupport.onEdt(() -> {
            anni.setSelectedItem(2026);
            return null;
        });
    }

    /**
     * Scans the model, not the view, so the index ignores any sorting. The cell must hold an
     * Integer for equals to match, and -1 means no row matched.
     */
    static int indexOf(JTable table, int column, int value) {
        for (int i = 0; i < table.getModel().getRowCount(); i++) {
            if (Integer.valueOf(value).equals(table.getModel().getValueAt(i, column))) {
                return i;
            }
        }
        return -1;
    }

    /** Sorts the table on the column so that the model row no longer stands at its own view row, and returns its tooltip. */
    static String tooltipSorted(JTable table, int column, int model) throws Exception {
        TestSupport.onEdt(() -> {
            // The first toggle sorts ascending. If the row still sits at its own index, for
            // example row 1 of two rows already in order, a second toggle sorts descending and
            // moves it to view 0.
            table.getRowSorter().toggleSortOrder(column);
            if (table.convertRowIndexToView(model) == model) {
                table.getRowSorter().toggleSortOrder(column);
            }
            return null;
        });
        int view = TestSupport.onEdt(() -> table.convertRowIndexToView(model));
        // Fails if sorting left the row in place, since the check would then not prove index
        // conversion.
        assertNotEquals(model, view);
        return TestSupport.onEdt(() -> {
            // prepareRenderer returns the component set up for that view cell, so its tooltip is
            // the one the table would show.
            Component c = table.prepareRenderer(table.getCellRenderer(view, 0), view, 0);
            return ((JComponent) c).getToolTipText();
        });
    }

    @Test
    @Order(7)
    void onlyTheLastInvoiceIsDeletedAndANoticeOfAnotherYearGoesWithIt() throws Exception {
        GmdSupport.selectDocument(gmd, "tableFatture", 1, 2026);
        TestSupport.press(gmd, "itemEliminaFattura");
        // Invoice 1/2026 is not the last of its year, so it cannot be deleted yet.
        assertTrue(TestSupport.answerMessage().contains("non può essere eliminata"));

        GmdSupport.selectDocument(gmd, "tableFatture", 2, 2026);
        TestSupport.press(gmd, "itemEliminaFattura");
        TestSupport.answer(JOptionPane.YES_OPTION);
        // Yes confirms; the follow-up question is answered no.
        TestSupport.answer(JOptionPane.NO_OPTION);
        assertEquals("Fattura eliminata correttamente", TestSupport.answerMessage());
        assertEquals(0, count("SELECT COUNT(*) FROM FATTURA WHERE NUMERO = 2 AND ANNO = 2026"));
        // The credit note linked to invoice 2/2026 is deleted with it.
        assertEquals(0, count("SELECT COUNT(*) FROM NOTA_DI_CREDITO"));

        // invoice 1/2026 came from notice 1/2025; notice 1/2026 must stay
        GmdSupport.selectDocument(gmd, "tableFatture", 1, 2026);
        TestSupport.press(gmd, "itemEliminaFattura");
        TestSupport.answer(JOptionPane.YES_OPTION);
        // Now that 1/2026 is the last invoice, the second question is answered yes. That also
        // removes notice 1/2025 and its "Analisi 2025" movement, as the counts below check.
        TestSupport.answer(JOptionPane.YES_OPTION);
        TestSupport.answerMessage();
        assertEquals(0, count("SELECT COUNT(*) FROM AVVISO_FATTURA WHERE ANNO = 2025"));
        assertEquals(1, count("SELECT COUNT(*) FROM AVVISO_FATTURA WHERE NUMERO = 1 AND ANNO = 2026"));
        assertEquals(0, count("SELECT COUNT(*) FROM MOVIMENTO WHERE DESCRIZIONE = 'Analisi 2025'"));
    }
}
