/*
 * Checks the company-level features of the main frame: editing the company, adding and removing
 * its logo, logging in, and creating more users and companies from the login dialog. One program
 * run is shared, and start performs the first run. The login and wizard tests rely on the user and
 * company it leaves, and open further main frames over the same database.
 */
package userinterface.mainframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestSupport;
import userinterface.inseriscidittadialog.InserisciDittaDialog;
import userinterface.logindialog.LoginDialog;
import userinterface.modificadittadialog.ModificaDittaDialog;

class DittaTest {

    static MainFrame mf;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startProgram();
        mf = TestSupport.firstRun("radioOrdinario");
    }

    @Test
    void editCompanyOpensANewPeriodAndRefreshesTheLabels() throws Exception {
        TestSupport.press(mf, "itemModificaDitta");
        ModificaDittaDialog d = TestSupport.waitFor(ModificaDittaDialog.class);
        TestSupport.type(d, "textDenominazione", "Studio Rossi Associati");
        TestSupport.press(d, "buttonAvanti1");
        TestSupport.press(d, "buttonAvanti2");
        TestSupport.press(d, "buttonFatto");
        // Passing through all three wizard steps saves the edit. The old period is closed with its
        // end date set, a new open one carries the new name, and the frame's label follows at
        // once.
        assertEquals("Ditta correttamente modificata", TestSupport.answerMessage());
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM DITTA_PERIOD WHERE DATA_A IS NOT NULL AND DENOMINAZIONE = 'Studio Rossi'"));
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM DITTA_PERIOD WHERE DATA_A IS NULL AND DENOMINAZIONE = 'Studio Rossi Associati'"));
        assertEquals("Studio Rossi Associati", ((JLabel) TestSupport.field(mf, "labelDenominazioneDitta")).getText());
    }

    @Test
    void logoIsCopiedShownAndDeleted() throws Exception {
        File image = new File("logo-test.png");
        // A blank 300 by 100 RGB image, written as PNG, is the file picked as logo.
        BufferedImage bi = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(bi, "png", image);
        JLabel label = TestSupport.field(mf, "labelImgLogo");
        // The icon shown while there is no logo, kept to compare after the delete.
        Icon noLogo = label.getIcon();

        TestSupport.press(mf, "buttonAggiungiLogo");
        TestSupport.choose(image);
        // An empty onEdt block waits until the event thread has handled what the choice queued, so
        // the checks below see the result.
        TestSupport.onEdt(() -> null);
        // The logo is copied into loghi under a name made of the company's partita IVA, with the
        // same length as the source.
        File logo = new File("loghi/12345678903_logo");
        assertTrue(logo.isFile());
        assertEquals(image.length(), logo.length());
        // Shown 150 pixels wide, half the width of the 300-pixel source.
        assertEquals(150, label.getIcon().getIconWidth());

        TestSupport.press(mf, "buttonEliminaLogo");
        // Deleting removes the file and brings back the no-logo icon, compared here by width.
        assertFalse(logo.exists());
        assertEquals(noLogo.getIconWidth(), label.getIcon().getIconWidth());
    }

    @Test
    void loginRefusesAWrongPasswordAndOpensTheCompany() throws Exception {
        // Another main frame over the existing data opens with the login dialog instead of the
        // wizard.
        MainFrame second = TestSupport.openMain();
        LoginDialog login = TestSupport.waitFor(LoginDialog.class);
        TestSupport.type(login, "textUser", "mario");
        TestSupport.type(login, "textPassword", "sbagliata");
        TestSupport.press(login, "buttonOK");
        // A wrong password is refused with a message, and the frame stays hidden.
        assertTrue(TestSupport.answerMessage().startsWith("Login fallito."));
        assertFalse(second.isShowing());

        TestSupport.type(login, "textPassword", "segreta1");
        TestSupport.press(login, "buttonOK");
        // With the right password this very frame is shown with the first-run company, and the
        // login dialog is disposed.
        TestSupport.waitFor(MainFrame.class, f -> f == second);
        assertEquals("12345678903", second.getDitta().getPI());
        assertFalse(login.isDisplayable());
    }

    @Test
    void newUserFromLoginRunsTheWizardForAnotherCompany() throws Exception {
        MainFrame third = TestSupport.openMain();
        // The create-user button on the login dialog opens the same wizard as the first run.
        TestSupport.press(TestSupport.waitFor(LoginDialog.class), "buttonCreaUtente");
        InserisciDittaDialog d = TestSupport.waitFor(InserisciDittaDialog.class);
        TestSupport.fillUser(d, "mario");
        // A user name already taken is refused with a message saying so; a new name is then
        // accepted.
        assertTrue(TestSupport.answerMessage().contains("esiste già"));
        TestSupport.fillUser(d, "luigi");
        TestSupport.fillCompany(d, "00743110157");
        TestSupport.press(d, "buttonAvanti1");
        TestSupport.press(d, "buttonAvanti2");
        TestSupport.press(d, "buttonFatto");
        TestSupport.waitFor(MainFrame.class, f -> f == third);
        // The new company is linked to the new user.
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM DITTA WHERE NOME_UTENTE = 'luigi' AND PARTITA_IVA = '00743110157'"));
    }

    @Test
    void aNewCompanyUnderAnExistingPartitaIVALeavesThatCompanyInPlace() throws Exception {
        MainFrame fourth = TestSupport.openMain();
        TestSupport.press(TestSupport.waitFor(LoginDialog.class), "buttonCreaUtente");
        InserisciDittaDialog d = TestSupport.waitFor(InserisciDittaDialog.class);
        TestSupport.fillUser(d, "anna");
        TestSupport.fillCompany(d, "12345678903");
        TestSupport.press(d, "buttonAvanti1");
        TestSupport.press(d, "buttonAvanti2");
        // Counted before the last step to show that step adds no period for a partita IVA already
        // registered.
        int periods = TestSupport.count("SELECT COUNT(*) FROM DITTA_PERIOD WHERE PARTITA_IVA = '12345678903'");
        TestSupport.press(d, "buttonFatto");
        TestSupport.answerMessage();
        assertEquals(periods, TestSupport.count("SELECT COUNT(*) FROM DITTA_PERIOD WHERE PARTITA_IVA = '12345678903'"));
        // The existing company stays owned by the first-run user.
        assertEquals(1, TestSupport.count("SELECT COUNT(*) FROM DITTA WHERE PARTITA_IVA = '12345678903' AND NOME_UTENTE = 'mario'"));
        // The test disposes the wizard and its frame itself, on the event thread.
        TestSupport.onEdt(() -> {
            d.dispose();
            fourth.dispose();
            return null;
        });
    }
}
