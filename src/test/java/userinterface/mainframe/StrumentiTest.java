/*
 * Covers the main frame's utility commands: favourite movements, and options kept in
 * props.properties across a restart. It also covers database export and import followed by a
 * restart, table export, update checks through a proxy, and the info and manual items. One program
 * run and its main frame are shared, but the options test replaces mf with the frame of a new
 * login. The export test restarts the program on imported data, so later tests work on the frame
 * and database these leave. Update checks talk to local UpdateSite servers on free ports.
 */
package userinterface.mainframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mainclass.MainClass;
import testsupport.TestSupport;
import updatesite.UpdateSite;
import userinterface.gestionemovimentipreferitidialog.GestioneMovimentiPreferitiDialog;
import userinterface.keydialog.KeyDialog;
import userinterface.opzionidialog.OpzioniDialog;
import userinterface.updatedialog.UpdateDialog;

class StrumentiTest {

    static MainFrame mf;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startProgram();
        mf = TestSupport.firstRun("radioOrdinario");
    }

    @Test
    void favouriteMovementsAreAddedAndDeleted() throws Exception {
        TestSupport.press(mf, "itemMovimentiPreferiti");
        GestioneMovimentiPreferitiDialog d = TestSupport.waitFor(GestioneMovimentiPreferitiDialog.class);
        TestSupport.press(d, "buttonAggiungi");
        // The padded text is stored trimmed, as the exact-match count on the trimmed text shows.
        TestSupport.answerInput("  Consulenza fiscale  ");
        TestSupport.press(d, "buttonAggiungi");
        TestSupport.answerInput("Assistenza");
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM MOVIMENTO_PREFERITO WHERE DESCRIZIONE = 'Consulenza fiscale' "
                + "AND PARTITA_IVA = '12345678903'"));
        JTable table = TestSupport.field(d, "table");
        // The entry added second is the one in the first row.
        assertEquals("Assistenza", table.getValueAt(0, 0));
        TestSupport.onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        TestSupport.press(d, "buttonElimina");
        assertEquals(0, TestSupport.count("SELECT COUNT(*) FROM MOVIMENTO_PREFERITO WHERE DESCRIZIONE = 'Assistenza'"));
        // Deleting removes the row from the table as well as from MOVIMENTO_PREFERITO.
        assertEquals(1, table.getRowCount());
        TestSupport.press(d, "buttonChiudi");
    }

    @Test
    void optionsAreSavedAtExitAndReadBackAtTheNextStart() throws Exception {
        TestSupport.press(mf, "itemOpzioni");
        OpzioniDialog d = TestSupport.waitFor(OpzioniDialog.class);
        TestSupport.type(d, "textSMTP", "127.0.0.1");
        TestSupport.type(d, "textMailUser", "studio");
        TestSupport.type(d, "textNoteFattura", "Pagamento a 30 giorni");
        TestSupport.onEdt(() -> {
            ((JSpinner) TestSupport.field(d, "spinnerPort")).setValue(2525);
            ((JCheckBox) TestSupport.field(d, "checkQR")).setSelected(true);
            return null;
        });
        TestSupport.press(d, "buttonOK");
        // In append mode the line lands after what OK saved; the check after exit shows that
        // saving keeps a key of another company that it never set.
        try (java.io.FileWriter w = new java.io.FileWriter("props.properties", true)) {
            w.write("00743110157_note_af=Nota di un'altra ditta\n");
        }
        TestSupport.onEdt(() -> {
            // WINDOW_CLOSING closes the frame as its close button would; options are written at
            // exit, so the file is read only afterwards.
            mf.dispatchEvent(new WindowEvent(mf, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertFalse(mf.isDisplayable());
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("props.properties")) {
            p.load(in);
        }
        // Global options sit under plain keys, while the invoice note's key begins with the
        // company's partita IVA.
        assertEquals("127.0.0.1", p.getProperty("smtp_server"));
        assertEquals("2525", p.getProperty("mail_port"));
        assertEquals("true", p.getProperty("gen_qr"));
        assertEquals("Pagamento a 30 giorni", p.getProperty("12345678903_note_fatt"));
        assertEquals("Nota di un'altra ditta", p.getProperty("00743110157_note_af"));

        // A fresh login replaces the shared mf, which later tests of this class then use.
        mf = TestSupport.login();
        TestSupport.press(mf, "itemOpzioni");
        OpzioniDialog again = TestSupport.waitFor(OpzioniDialog.class);
        assertEquals("127.0.0.1", ((JTextField) TestSupport.field(again, "textSMTP")).getText());
        assertEquals("studio", ((JTextField) TestSupport.field(again, "textMailUser")).getText());
        assertEquals("Pagamento a 30 giorni", ((JTextField) TestSupport.field(again, "textNoteFattura")).getText());
        // The spinner yields an Integer, so it equals the boxed 2525 under assertEquals(Object,
        // Object).
        assertEquals(2525, ((JSpinner) TestSupport.field(again, "spinnerPort")).getValue());
        TestSupport.press(again, "buttonAnnulla");
    }

    @Test
    void exportImportAndTableExport() throws Exception {
        TestSupport.addClient(mf, "Esportato Srl", "01234567897", "01234567897");
        File backup = new File("backup").getAbsoluteFile();
        backup.mkdir();
        TestSupport.press(mf, "itemEsportaDati");
        TestSupport.choose(backup);
        assertTrue(TestSupport.answerMessage().startsWith("Dati esportati correttamente"));
        // The export copies the Derby database directory; seg0 is Derby's data folder inside it.
        assertTrue(new File(backup, "PersonalInvoicerDB/seg0").isDirectory());

        File tables = new File("tabelle").getAbsoluteFile();
        tables.mkdir();
        TestSupport.press(mf, "itemEsportaTabelle");
        TestSupport.answer(JOptionPane.YES_OPTION);
        TestSupport.choose(tables);
        TestSupport.answerMessage();
        // Eleven .dat files, one per table written by this export.
        assertEquals(11, tables.list((dir, name) -> name.endsWith(".dat")).length);
        assertTrue(new File(tables, "movimento_preferito.dat").isFile());

        // Added after the backup, so the import below must make it disappear.
        TestSupport.addClient(mf, "Dopo Export Spa", "00743110157", "00743110157");
        TestSupport.press(mf, "itemImportaDati");
        TestSupport.answer(JOptionPane.YES_OPTION);
        TestSupport.choose(new File(backup, "PersonalInvoicerDB"));
        assertTrue(TestSupport.answerMessage().startsWith("Si prega di riavviare"));
        // The import only stages the data in db_new and asks for a restart.
        assertTrue(new File("db_new/PersonalInvoicerDB/seg0").isDirectory());

        // the next start swaps the imported data in
        try {
            // The running database is shut down before main runs again in this same JVM; with
            // shutdown=true Derby signals even a successful shutdown by throwing.
            DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB;shutdown=true");
        }
        catch (SQLException expected) {
            // Derby reports a database shutdown as an exception
        }
        MainClass.main(new String[0]);
        // The restarted program opens a KeyDialog, which is closed at once.
        TestSupport.waitFor(KeyDialog.class).dispose();
        // db_new is gone and the data are the backup's: the client added before the export is
        // there, and the one added after is not.
        assertFalse(new File("db_new").exists());
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM CLIENTE WHERE CF = '01234567897'"));
        assertEquals(0, TestSupport.count("SELECT COUNT(*) FROM CLIENTE WHERE CF = '00743110157'"));
    }

    @Test
    void updateCheckThroughTheProxySetting() throws Exception {
        // Three local update sites announce 1.9, 1.8 and 1.10, while the program reports 1.8 in
        // manualAndInfo.
        int newer = TestSupport.freePort();
        UpdateSite.main(new String[] {Integer.toString(newer), "1.9"});
        int same = TestSupport.freePort();
        UpdateSite.main(new String[] {Integer.toString(same), "1.8"});
        int tenth = TestSupport.freePort();
        UpdateSite.main(new String[] {Integer.toString(tenth), "1.10"});

        assertTrue(checkUpdates(newer).contains("È disponibile la versione 1.9"));
        // A check that reaches a site stores the proxy as address;port.
        assertEquals("127.0.0.1;" + newer, mf.getProxy());
        // 1.10 counts as newer than 1.8, so versions compare by number; as text, "1.10" would sort
        // before "1.8".
        assertTrue(checkUpdates(tenth).contains("È disponibile la versione 1.10"));
        assertTrue(checkUpdates(same).contains("già aggiornato"));
        // A free port with no site behind it gives a connection failure.
        String refused = checkUpdates(TestSupport.freePort());
        assertTrue(refused.startsWith("Impossibile cercare aggiornamenti: connessione non riuscita"), refused);
        // After the failure the last dialog is still open, so it is cancelled explicitly.
        assertTrue(dialog.isShowing());
        TestSupport.press(dialog, "buttonAnnulla");
        // The saved proxy is still the one of the last check that reached a site; neither the
        // refused check nor Annulla replaced it.
        assertEquals("127.0.0.1;" + same, mf.getProxy());
    }

    /**
     * Dialog of the latest check, kept so the next checkUpdates waits for a different one.
     */
    static UpdateDialog dialog;

    static String checkUpdates(int port) throws Exception {
        TestSupport.press(mf, "itemAggiorna");
        UpdateDialog d = TestSupport.waitFor(UpdateDialog.class, u -> u != dialog);
        dialog = d;
        TestSupport.press(d, "radioProxy");
        TestSupport.type(d, "textProxyAddress", "127.0.0.1");
        TestSupport.onEdt(() -> {
            ((JSpinner) TestSupport.field(d, "spinnerProxyPort")).setValue(port);
            return null;
        });
        TestSupport.press(d, "buttonOK");
        // Each check ends with an option pane, the failure included; it is answered with NO and
        // its text is returned.
        return TestSupport.answer(JOptionPane.NO_OPTION);
    }

    @Test
    void manualAndInfo() throws Exception {
        TestSupport.press(mf, "itemInfo");
        // The reported version is the 1.8 that the update checks compare against.
        assertTrue(TestSupport.answerMessage().contains("versione: 1.8"));
        // with the manual beside the program: opened, or no application for PDFs, or its path
        Files.copy(Paths.get("../../Personal Invoicer Pro.pdf"), Paths.get("Personal Invoicer Pro.pdf"));
        // Files.copy without options fails if the target exists, so the working directory must not
        // hold the manual before this test.
        TestSupport.press(mf, "itemManuale");
        // When the manual opens without a message, the list is empty and the loop checks nothing.
        for (String message : TestSupport.closeMessages()) {
            assertTrue(message.startsWith("Nessuna applicazione") || message.startsWith("Il manuale"), message);
        }
    }
}
