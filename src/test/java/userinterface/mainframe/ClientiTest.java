/*
 * Exercises the main frame's client table: adding, editing, deleting and searching clients. Each
 * result is checked on screen and in the client, client period and movement tables. All tests
 * share one program run and one main frame set up once in start. They therefore use distinct codes
 * and names, and clients added by one test stay in the table for the others.
 */
package userinterface.mainframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.GmdSupport;
import testsupport.TestSupport;
import userinterface.modificaclientedialog.ModificaClienteDialog;

class ClientiTest {

    static MainFrame mf;
    /**
     * Both fields are set once in start and read by every test; the table is the main frame's
     * field of that name.
     */
    static JTable table;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startProgram();
        mf = TestSupport.firstRun("radioOrdinario");
        table = TestSupport.field(mf, "tableClienti");
    }

    /**
     * Selects, on the event thread, the row whose first column equals the name. With several
     * matches the last one stays selected; with none the selection is left as it was.
     */
    static void selectRow(String denominazione) throws Exception {
        TestSupport.onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if (denominazione.equals(table.getValueAt(i, 0))) {
                    table.setRowSelectionInterval(i, i);
                }
            }
            // The block returns null only because onEdt takes a block that yields a value.
            return null;
        });
    }

    @Test
    void addStoresUpperCaseCodesAndRefusesDuplicates() throws Exception {
        // Stored with the address data that addClient fills in, in an open period (DATA_A null).
        assertEquals("Cliente inserito correttamente", TestSupport.addClient(mf, "Bianchi Srl", "01234567897", "01234567897"));
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE_PERIOD WHERE CF = '01234567897' AND DATA_A IS NULL "
                + "AND EMAIL = 'cliente@example.com' AND CAP = 6012"));
        // A lower-case fiscal code is stored upper-cased, as the query on the upper-case form
        // shows.
        assertEquals("Cliente inserito correttamente", TestSupport.addClient(mf, "Rossi Mario", "rssmra85t10a562s", ""));
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE WHERE CF = 'RSSMRA85T10A562S'"));

        // A second client with a code already in use is refused: the message names that code and
        // the count stays at one.
        String message = TestSupport.addClient(mf, "Bianchi Copia", "01234567897", "01234567897");
        assertTrue(message.contains("01234567897"), message);
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE WHERE CF = '01234567897'"));
    }

    @Test
    void editClosesThePeriodAndDeleteRemovesTheClient() throws Exception {
        TestSupport.addClient(mf, "Neri Spa", "00743110157", "00743110157");
        selectRow("Neri Spa");
        TestSupport.press(mf, "itemModificaCliente");
        ModificaClienteDialog d = TestSupport.waitFor(ModificaClienteDialog.class);
        TestSupport.type(d, "textDenominazione", "Neri Spa Nuova");
        TestSupport.press(d, "buttonOK");
        TestSupport.answerMessage();
        // Saving the edit closes the old period by setting DATA_A and opens a new one with the new
        // name, so the same code now has two period rows.
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE_PERIOD WHERE CF = '00743110157' AND DATA_A IS NOT NULL"));
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE_PERIOD WHERE CF = '00743110157' AND DATA_A IS NULL "
                + "AND DENOMINAZIONE = 'Neri Spa Nuova'"));

        // A movement is added first so the delete below is shown to remove movements too.
        userinterface.gestionemovimentidialog.GestioneMovimentiDialog gmd = GmdSupport.open(mf, "Neri Spa Nuova");
        GmdSupport.addMovimento(gmd, 2, 3, 2026, "Consulenza", "100", false, false);
        GmdSupport.close(gmd);
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM MOVIMENTO WHERE CF_CLIENTE = '00743110157'"));

        selectRow("Neri Spa Nuova");
        TestSupport.press(mf, "itemEliminaCliente");
        // The delete asks for confirmation; YES goes ahead and removes the client, every one of
        // its periods and its movements.
        TestSupport.answer(JOptionPane.YES_OPTION);
        assertEquals("Cliente eliminato", TestSupport.answerMessage());
        assertEquals(0, TestSupport.count("SELECT COUNT(*) FROM CLIENTE WHERE CF = '00743110157'"));
        assertEquals(0, TestSupport.count("SELECT COUNT(*) FROM CLIENTE_PERIOD WHERE CF = '00743110157'"));
        assertEquals(0, TestSupport.count("SELECT COUNT(*) FROM MOVIMENTO WHERE CF_CLIENTE = '00743110157'"));
    }

    @Test
    void searchFiltersTheTable() throws Exception {
        TestSupport.addClient(mf, "Gialli Snc", "07643520567", "07643520567");
        TestSupport.addClient(mf, "Rosa Anna", "12345678903", "");
        // The text "gia" plus the typed 'l' gives "gial", which matches the capitalised name, so
        // the filter ignores case.
        search("gia", 'l');
        assertEquals(1, (int) TestSupport.onEdt(table::getRowCount));
        assertEquals("Gialli Snc", TestSupport.onEdt(() -> table.getValueAt(0, 0)));
        // Backspace on an empty field leaves no filter, so all clients show again: the two added
        // here plus any added by other tests.
        search("", '\b');
        assertTrue(TestSupport.onEdt(table::getRowCount) >= 2);

        // clicks on the header sort by that column, the second one in descending order
        TestSupport.onEdt(() -> {
            java.awt.Rectangle r = table.getTableHeader().getHeaderRect(0);
            for (int i = 0; i < 2; i++) {
                // Two single clicks (click count 1) land 5 pixels inside the first column's header
                // rectangle.
                table.getTableHeader().dispatchEvent(new java.awt.event.MouseEvent(table.getTableHeader(),
                        java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false, java.awt.event.MouseEvent.BUTTON1));
            }
            return null;
        });
        List<String> names = TestSupport.onEdt(() -> {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < table.getRowCount(); i++) {
                l.add((String) table.getValueAt(i, 0));
            }
            return l;
        });
        // The expected order is the same names in reverse natural String order; equal lists mean
        // the second click left column 0 descending.
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(Collections.reverseOrder());
        assertEquals(sorted, names);
    }

    /** Types the last key into the search field holding the text, as a user would. */
    static void search(String text, char last) throws Exception {
        JTextField field = TestSupport.field(mf, "textRicercaCliente");
        TestSupport.onEdt(() -> {
            field.setText(text);
            // A KEY_TYPED event must carry VK_UNDEFINED as key code, or the KeyEvent constructor
            // throws; a KEY_RELEASED with a defined code follows, as in a real keystroke.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, last));
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, last));
            return null;
        });
    }
}
