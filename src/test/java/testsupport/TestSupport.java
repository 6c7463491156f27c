package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import mainclass.MainClass;
import userinterface.inserisciclientedialog.InserisciClienteDialog;
import userinterface.inseriscidittadialog.InserisciDittaDialog;
import userinterface.keydialog.KeyDialog;
import userinterface.mainframe.MainFrame;
import utils.Utils;

/**
 * Starts the program in the test's working folder (Surefire runs each test class in its own JVM
 * inside target/test-work) and finds and drives its windows as a user would.
 */
public final class TestSupport {

    /** Sixteen digits that fail Utils.checkActivationKeyCorrectness, so no key: tests start behind the check. */
    public static final String PLACEHOLDER_KEY = "1111111111111111";

    private TestSupport() {
    }

    /** Empties the working folder and runs MainClass.main, which creates the database and stops at the key dialog. */
    public static void startProgram() throws Exception {
        // Every file and folder goes, the database and props.properties included, so each start is
        // a first start.
        for (File f : new File(".").getAbsoluteFile().listFiles()) {
            if (f.isDirectory()) {
                Utils.deleteDir(f);
            }
            else {
                f.delete();
            }
        }
        MainClass.main(new String[0]);
        // The key dialog is only closed, never answered, so the program goes no further than the
        // key check.
        waitFor(KeyDialog.class).dispose();
    }

    public static Connection connect() throws SQLException {
        // There is no create=true, so this fails unless the program has already created the
        // database.
        return DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
    }

    public static int count(String sql) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // Only the first column of the first row is read, so the query must return at least
            // one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    public static void update(String sql) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    /**
     * Runs the call on the event thread and waits for it, rethrowing its exception on the caller's
     * thread. This must not be called from the event thread, because invokeAndWait throws Error
     * there. An Error inside the call, such as AssertionError, is not caught here and comes out of
     * invokeAndWait as InvocationTargetException.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            }
            catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Runs an action that may open a modal dialog on the event thread, without waiting for it. */
    public static void later(Callable<?> call) {
        // invokeLater returns at once, so the test thread stays free to find and answer a modal
        // dialog while it is open.
        SwingUtilities.invokeLater(() -> {
            try {
                call.call();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Waits for a showing window of the class. */
    public static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
        return waitFor(type, w -> true);
    }

    public static <T extends Window> T waitFor(Class<T> type, Predicate<T> accept) throws InterruptedException {
        // 200 tries of 50 ms each give about 10 s before the test fails.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // Window.getWindows also lists hidden and disposed windows. isShowing keeps only
                // the ones on screen.
                if (type.isInstance(w) && w.isShowing() && accept.test(type.cast(w))) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + type.getSimpleName());
    }

    public static boolean showing(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a message dialog (JOptionPane), returns its message and closes it with OK. */
    public static String answerMessage() throws Exception {
        return answer(JOptionPane.OK_OPTION);
    }

    /** Waits for a JOptionPane dialog, returns its message and closes it with that option (e.g. JOptionPane.YES_OPTION). */
    public static String answer(int option) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing windows count, because a disposed dialog still holds its
                // components.
                List<JOptionPane> panes = w.isShowing() ? all(w, JOptionPane.class) : List.of();
                if (!panes.isEmpty()) {
                    JOptionPane pane = panes.get(0);
                    String message = String.valueOf(pane.getMessage());
                    onEdt(() -> {
                        // Setting the value closes the pane's dialog, as a click on that option's
                        // button would.
                        pane.setValue(option);
                        return null;
                    });
                    // lets the action that showed the dialog finish
                    SwingUtilities.invokeAndWait(() -> { });
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message dialog");
    }

    /**
     * Closes the message dialogs showing now, such as the one that says that the desktop has no
     * program to open a file (on a machine that has one, the file is opened and nothing shows),
     * and returns their messages.
     */
    public static List<String> closeMessages() throws Exception {
        List<String> messages = new ArrayList<>();
        // Each round answers the first pane found and then looks again. A message that opens
        // another is answered too, and the loop ends when none is showing.
        while (true) {
            JOptionPane pane = null;
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = w.isShowing() ? all(w, JOptionPane.class) : List.of();
                if (!panes.isEmpty()) {
                    pane = panes.get(0);
                }
            }
            if (pane == null) {
                return messages;
            }
            messages.add(answerMessage());
        }
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search recurses into nested containers, because the fields sit inside panels and not
        // directly in the window.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the fields declared by the object's own class, not inherited
        // ones, and throws NoSuchFieldException otherwise.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Types into the text field held by the window's field of that name, replacing its text. */
    public static void type(Object window, String fieldName, String text) throws Exception {
        JTextComponent t = field(window, fieldName);
        onEdt(() -> {
            // setText goes through the document, so any DocumentFilter on the field, such as the
            // upper-case one, still applies.
            t.setText(text);
            return null;
        });
    }

    /** Selects the first item of the combo that contains the text. */
    public static void select(Object window, String fieldName, String text) throws Exception {
        JComboBox<?> combo = field(window, fieldName);
        onEdt(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                // The match is by substring: "(MI)" picks the province whose label contains it.
                if (String.valueOf(combo.getItemAt(i)).contains(text)) {
                    combo.setSelectedIndex(i);
                    return null;
                }
            }
            throw new AssertionError("no item " + text);
        });
    }

    /** Presses the button (or radio button, menu item) held by the window's field of that name. */
    public static void press(Object window, String fieldName) throws Exception {
        AbstractButton b = field(window, fieldName);
        // The click goes through later because it may open a modal dialog. Running it inside
        // invokeAndWait would block the test until that dialog closed.
        later(() -> {
            b.doClick();
            return null;
        });
        // This empty task waits until the queued click has run, or has opened its modal dialog.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Waits for an open file chooser, selects the file in it and approves it. */
    public static void choose(File file) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                List<JFileChooser> choosers = w.isShowing() ? all(w, JFileChooser.class) : List.of();
                if (!choosers.isEmpty()) {
                    JFileChooser chooser = choosers.get(0);
                    onEdt(() -> {
                        // The absolute path makes the chooser's current folder irrelevant.
                        chooser.setSelectedFile(file.getAbsoluteFile());
                        chooser.approveSelection();
                        return null;
                    });
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file chooser");
    }

    /** Fills the user panel of the first-run wizard and goes on to the company panel. */
    public static void fillUser(InserisciDittaDialog d, String user) throws Exception {
        type(d, "textUser", user);
        type(d, "textPassword", "segreta1");
        type(d, "textRipetiPassword", "segreta1");
        press(d, "buttonAvantiUtente");
    }

    /** Fills the company panel of the wizard with that partita IVA, without going on. */
    public static void fillCompany(InserisciDittaDialog d, String pi) throws Exception {
        type(d, "textDenominazione", "Studio Rossi");
        type(d, "textNome", "Mario");
        type(d, "textCognome", "Rossi");
        type(d, "textCF", "RSSMRA85T10A562S");
        type(d, "textPI", pi);
        type(d, "textIndirizzo", "Via Roma 1");
        type(d, "textComune", "Milano");
        select(d, "comboProvincia", "(MI)");
        type(d, "textCAP", "00123");
        type(d, "textTelefono", "021234567");
        type(d, "textEmail", "studio@rossi.example");
        type(d, "textBanca", "Banca di Milano");
        type(d, "textIBAN", "IT60X0542811101000000123456");
    }

    /**
     * Behind the key check: opens the main window on the database, runs the first-run wizard
     * for user "mario" (password "segreta1") with the tax regime chosen by the radio button of
     * that field name, and returns the main window.
     */
    public static MainFrame firstRun(String regimeRadio) throws Exception {
        // the update check at start goes through this proxy setting to a closed port of this machine
        try (java.io.FileWriter w = new java.io.FileWriter("props.properties", true)) {
            // Append mode keeps any entries the file already holds.
            w.write("proxy=127.0.0.1;9\n");
        }
        openMain();
        InserisciDittaDialog d = waitFor(InserisciDittaDialog.class);
        fillUser(d, "mario");
        fillCompany(d, "12345678903");
        press(d, "buttonAvanti1");
        press(d, "buttonAvanti2");
        press(d, regimeRadio);
        press(d, "buttonFatto");
        // This returns the first showing MainFrame. firstRun expects no other main window to be
        // open.
        return waitFor(MainFrame.class);
    }

    /** "Cliente > Nuovo cliente...": fills the dialog, presses OK and returns the message that follows. */
    public static String addClient(MainFrame mf, String denominazione, String cf, String pi) throws Exception {
        press(mf, "itemNuovoCliente");
        InserisciClienteDialog d = waitFor(InserisciClienteDialog.class);
        type(d, "textDenominazione", denominazione);
        type(d, "textCF", cf);
        type(d, "textPI", pi);
        type(d, "textIndirizzo", "Piazza Duomo 2");
        type(d, "textComune", "Città di Castello");
        type(d, "textCAP", "06012");
        type(d, "textTelefono", "075123456");
        type(d, "textEmail", "Cliente@Example.COM");
        press(d, "buttonOK");
        String message = answerMessage();
        // The dialog may still be showing after the message. It is disposed so later waitFor calls
        // cannot return it.
        if (d.isShowing()) {
            onEdt(() -> {
                d.dispose();
                return null;
            });
        }
        return message;
    }

    /** Behind the key check: a new main window on the database, as MainClass opens it with a key. */
    public static MainFrame openMain() throws Exception {
        return onEdt(() -> {
            MainFrame f = new MainFrame();
            f.initialize(connect(), PLACEHOLDER_KEY);
            return f;
        });
    }

    /** Opens a second main window on the database and logs in as "mario". */
    public static MainFrame login() throws Exception {
        MainFrame mf = openMain();
        userinterface.logindialog.LoginDialog login = waitFor(userinterface.logindialog.LoginDialog.class);
        type(login, "textUser", "mario");
        type(login, "textPassword", "segreta1");
        press(login, "buttonOK");
        // The f == mf check skips the main window opened by firstRun, which is still showing.
        return waitFor(MainFrame.class, f -> f == mf);
    }

    /** Waits for an input dialog, types the text into it and confirms. */
    public static void answerInput(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = w.isShowing() ? all(w, JOptionPane.class) : List.of();
                // getWantsInput separates input dialogs from plain message dialogs.
                if (!panes.isEmpty() && panes.get(0).getWantsInput()) {
                    JOptionPane pane = panes.get(0);
                    onEdt(() -> {
                        pane.setInputValue(text);
                        pane.setValue(JOptionPane.OK_OPTION);
                        return null;
                    });
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no input dialog");
    }

    public static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket is closed again before GreenMail
        // binds that port.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts an SMTP server on this machine and points the options of the main window at it. */
    public static com.icegreen.greenmail.util.GreenMail startSmtp(MainFrame mf) throws Exception {
        int port = freePort();
        com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(
                new com.icegreen.greenmail.util.ServerSetup(port, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP));
        // The caller owns the server and must stop it.
        smtp.start();
        mf.setSMTPServer("127.0.0.1");
        mf.setMailPort(port);
        return smtp;
    }
}
