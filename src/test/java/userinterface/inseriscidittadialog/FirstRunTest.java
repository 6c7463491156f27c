/*
 * Walks the first-run wizard on an empty program from start to finish. A refused partita IVA keeps
 * the wizard open for a retype. A valid one, taken through the remaining steps, makes the final
 * step write the user, the company and its open period, then hand over to the main frame, whose
 * labels show the new company name.
 */
package userinterface.inseriscidittadialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import testsupport.TestSupport;
import userinterface.mainframe.MainFrame;

class FirstRunTest {

    @Test
    void wizardRefusesWrongPartitaIvaThenCreatesUserAndCompany() throws Exception {
        TestSupport.startProgram();
        TestSupport.openMain();
        InserisciDittaDialog d = TestSupport.waitFor(InserisciDittaDialog.class);
        TestSupport.fillUser(d, "mario");
        TestSupport.fillCompany(d, "12345678901");
        TestSupport.press(d, "buttonAvanti1");
        // The first number is refused on the first step with exactly this message, and the same
        // dialog takes the corrected number below.
        assertEquals("Il campo 'Partita IVA' è errato", TestSupport.answerMessage());

        TestSupport.type(d, "textPI", "12345678903");
        TestSupport.press(d, "buttonAvanti1");
        TestSupport.press(d, "buttonAvanti2");
        TestSupport.press(d, "radioOrdinario");
        // Counted before buttonFatto because the earlier steps must write nothing; the company
        // appears only with the last step.
        assertEquals(0, TestSupport.count("SELECT COUNT(*) FROM DITTA"));
        TestSupport.press(d, "buttonFatto");

        MainFrame mf = TestSupport.waitFor(MainFrame.class);
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM UTENTE WHERE NOME_UTENTE = 'mario'"));
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM DITTA WHERE PARTITA_IVA = '12345678903'"));
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM DITTA_PERIOD WHERE DENOMINAZIONE = 'Studio Rossi' "
                + "AND CAP = 123 AND REGIME_FISCALE = 'ORDINARIO' AND DATA_A IS NULL"));
        assertTrue(TestSupport.all(mf.getContentPane(), JLabel.class).stream().anyMatch(l -> "Studio Rossi".equals(l.getText())));
    }
}
