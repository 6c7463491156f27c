package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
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
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import mainclass.MainClass;
import userinterface.keydialog.KeyDialog;
import utils.Utils;

/**
 * Starts the program in the test's working folder (Surefire runs each test class in its own JVM
 * inside target/test-work) and finds and drives its windows as a user would.
 */
public final class TestSupport {

    /** Not an activation key: tests start behind the key check. */
    public static final String PLACEHOLDER_KEY = "placeholder";

    private TestSupport() {
    }

    /** Empties the working folder and runs MainClass.main, which creates the database and stops at the key dialog. */
    public static void startProgram() throws Exception {
        for (File f : new File(".").getAbsoluteFile().listFiles()) {
            if (f.isDirectory()) {
                Utils.deleteDir(f);
            }
            else {
                f.delete();
            }
        }
        MainClass.main(new String[0]);
        waitFor(KeyDialog.class).dispose();
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
    }

    public static int count(String sql) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    public static void update(String sql) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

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
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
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

    /** Waits for a message dialog (JOptionPane), returns its message and presses its first button. */
    public static String answerMessage() throws Exception {
        return answer(null);
    }

    /** Waits for a JOptionPane dialog, returns its message and presses the button with that text (or the first one). */
    public static String answer(String button) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    List<JOptionPane> panes = all(w, JOptionPane.class);
                    if (!panes.isEmpty()) {
                        String message = String.valueOf(panes.get(0).getMessage());
                        onEdt(() -> {
                            for (AbstractButton b : all(w, AbstractButton.class)) {
                                if (button == null || button.equals(b.getText())) {
                                    b.doClick();
                                    break;
                                }
                            }
                            return null;
                        });
                        return message;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message dialog");
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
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

    public static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks a button or menu item on the event thread and waits for what it does, unless it opens a modal dialog. */
    public static void click(Container root, String text) throws Exception {
        AbstractButton b = button(root, text);
        later(() -> {
            b.doClick();
            return null;
        });
        SwingUtilities.invokeAndWait(() -> { });
    }
}
