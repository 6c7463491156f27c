package mainclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import testsupport.TestSupport;
import userinterface.inseriscidittadialog.InserisciDittaDialog;
import userinterface.keydialog.KeyDialog;
import userinterface.mainframe.MainFrame;

class StartTest {

    @Test
    void startCreatesDatabaseAndStopsAtKeyDialog() throws Exception {
        TestSupport.startProgram();
        // TABLETYPE 'T' counts user tables only. Eleven of them show that the first start ran the
        // whole schema creation.
        assertEquals(11, TestSupport.count("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLETYPE = 'T'"));
        assertTrue(new File("db/PersonalInvoicerDB").isDirectory());
        // Without a valid key the main window never opens, and no properties file is written yet.
        assertFalse(TestSupport.showing(MainFrame.class));
        assertFalse(new File("props.properties").exists());

        // a second start finds the database and, still without a key, stops at the key dialog again
        MainClass.main(new String[0]);
        TestSupport.waitFor(KeyDialog.class).dispose();
        assertFalse(TestSupport.showing(InserisciDittaDialog.class));

        // behind the check (the placeholder is no key), an empty database opens the first-run company dialog
        assertFalse(utils.Utils.checkActivationKeyCorrectness(TestSupport.PLACEHOLDER_KEY));
        Connection conn = TestSupport.connect();
        TestSupport.onEdt(() -> {
            new MainFrame().initialize(conn, TestSupport.PLACEHOLDER_KEY);
            return null;
        });
        // Opening the main window creates the tmp and loghi folders and props.properties, which
        // the next asserts check.
        TestSupport.waitFor(InserisciDittaDialog.class);
        assertTrue(new File("tmp").isDirectory());
        assertTrue(new File("loghi").isDirectory());
        assertTrue(new File("props.properties").isFile());
    }
}
