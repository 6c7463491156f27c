package testsupport;

import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;
import userinterface.gestionemovimentidialog.inseriscimovimentodialog.InserisciMovimentoDialog;
import userinterface.mainframe.MainFrame;

/**
 * Drives the movements dialog (GestioneMovimentiDialog) and the dialogs it opens, as a user
 * would: rows are selected in its tables, menu items pressed, the dialogs filled in.
 */
public final class GmdSupport {

    private GmdSupport() {
    }

    /** Selects the client row in the main window and opens a new "Gestione movimenti e fatturazione...". */
    public static GestioneMovimentiDialog open(MainFrame mf, String cliente) throws Exception {
        JTable table = TestSupport.field(mf, "tableClienti");
        TestSupport.onEdt(() -> {
            // Every row whose first column equals the client is selected in turn.
            // setRowSelectionInterval replaces the selection, so with duplicates the last one
            // wins.
            for (int i = 0; i < table.getRowCount(); i++) {
                if (cliente.equals(table.getValueAt(i, 0))) {
                    table.setRowSelectionInterval(i, i);
                }
            }
            return null;
        });
        // The windows present before the press are recorded, so a movements dialog left open
        // earlier is never returned.
        java.util.List<Window> before = java.util.Arrays.asList(Window.getWindows());
        TestSupport.press(mf, "itemGestioneMovimenti");
        return TestSupport.waitFor(GestioneMovimentiDialog.class, g -> !before.contains(g));
    }

    public static void close(Window w) throws Exception {
        TestSupport.onEdt(() -> {
            w.dispose();
            return null;
        });
    }

    /** Sets the day, month (1-12) and year spinners and combo shared by the document dialogs. */
    public static void date(Object dialog, int giorno, int mese, int anno) throws Exception {
        // An empty suffix addresses the plain field names, such as spinnerAnno.
        date(dialog, "", giorno, mese, anno);
    }

    /** The same for the fields whose names end with the suffix, such as the "Da" and "A" of a period. */
    public static void date(Object dialog, String suffix, int giorno, int mese, int anno) throws Exception {
        JSpinner spinnerAnno = TestSupport.field(dialog, "spinnerAnno" + suffix);
        JComboBox<?> comboMese = TestSupport.field(dialog, "comboMese" + suffix);
        JSpinner spinnerGiorno = TestSupport.field(dialog, "spinnerGiorno" + suffix);
        TestSupport.onEdt(() -> {
            spinnerAnno.setValue(anno);
            // mese is 1-based and the combo index 0-based: March (3) selects index 2.
            comboMese.setSelectedIndex(mese - 1);
            spinnerGiorno.setValue(giorno);
            return null;
        });
    }

    /** "Aggiungi movimento...": fills the dialog, presses OK and returns the message that follows. */
    public static String addMovimento(GestioneMovimentiDialog gmd, int giorno, int mese, int anno, String descrizione,
            String importo, boolean acconto, boolean preferito) throws Exception {
        TestSupport.press(gmd, "itemAggiungiMovimento");
        InserisciMovimentoDialog d = TestSupport.waitFor(InserisciMovimentoDialog.class);
        date(d, giorno, mese, anno);
        JComboBox<?> descr = TestSupport.field(d, "comboDescrizione");
        TestSupport.onEdt(() -> {
            // The editor's item is set, not the selection, so a description that is not yet in the
            // list can be entered.
            descr.getEditor().setItem(descrizione);
            ((JCheckBox) TestSupport.field(d, "checkAcconto")).setSelected(acconto);
            ((JCheckBox) TestSupport.field(d, "checkMovimentoPreferito")).setSelected(preferito);
            return null;
        });
        TestSupport.type(d, "textImporto", importo);
        TestSupport.press(d, "buttonOK");
        // This blocks for about 10 s and fails with AssertionError if OK shows no message.
        String message = TestSupport.answerMessage();
        // The dialog may have closed itself after OK. It is disposed only if still displayable, so
        // the next waitFor cannot find it.
        if (d.isDisplayable()) {
            close(d);
        }
        return message;
    }

    /** Selects the rows of the dialog's table (field name) whose column text matches. */
    public static void select(GestioneMovimentiDialog gmd, String tableField, int column, Predicate<String> match) throws Exception {
        JTable table = TestSupport.field(gmd, tableField);
        TestSupport.onEdt(() -> {
            table.clearSelection();
            for (int i = 0; i < table.getRowCount(); i++) {
                // String.valueOf turns a null cell into "null", so the predicate never receives
                // null.
                if (match.test(String.valueOf(table.getValueAt(i, column)))) {
                    table.addRowSelectionInterval(i, i);
                }
            }
            return null;
        });
    }

    /** Selects the movements with these descriptions. */
    public static void selectMovimenti(GestioneMovimentiDialog gmd, String... descrizioni) throws Exception {
        select(gmd, "tableMovimenti", 1, d -> java.util.Arrays.asList(descrizioni).contains(d));
    }

    public static void selectDocument(GestioneMovimentiDialog gmd, String tableField, int numero, int anno) throws Exception {
        JTable table = TestSupport.field(gmd, tableField);
        TestSupport.onEdt(() -> {
            table.clearSelection();
            for (int i = 0; i < table.getRowCount(); i++) {
                // The boxed values are compared with equals against the Integer cells: column 0 is
                // the number, column 1 the year.
                if (Integer.valueOf(numero).equals(table.getValueAt(i, 0)) && Integer.valueOf(anno).equals(table.getValueAt(i, 1))) {
                    table.addRowSelectionInterval(i, i);
                }
            }
            return null;
        });
    }

    /**
     * Presses the menu item that opens a document dialog (notice, invoice, credit or debit note),
     * sets its date and the first payment method, presses OK and returns the message.
     */
    public static String createDocument(GestioneMovimentiDialog gmd, String item, Class<? extends Window> type,
            int giorno, int mese, int anno) throws Exception {
        TestSupport.press(gmd, item);
        Window d = TestSupport.waitFor(type);
        date(d, giorno, mese, anno);
        JComboBox<?> modalita = TestSupport.field(d, "comboModalita");
        TestSupport.onEdt(() -> {
            modalita.setSelectedIndex(1);
            return null;
        });
        TestSupport.press(d, "buttonOK");
        String message = TestSupport.answerMessage();
        if (d.isDisplayable()) {
            close(d);
        }
        return message;
    }

    /** Presses an export item or button of the window, saves to the file in the chooser and returns the message. */
    public static String export(Object window, String item, File file) throws Exception {
        // The old file is deleted first, so a passing read can only come from this export and not
        // from an earlier run.
        file.delete();
        TestSupport.press(window, item);
        TestSupport.choose(file);
        String message = TestSupport.answerMessage();
        // After saving, the program may try to open the file. Any message that follows is closed
        // here so it cannot block the next step.
        TestSupport.closeMessages();
        return message;
    }
}
