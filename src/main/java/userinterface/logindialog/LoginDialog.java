/*
 * Shows a login window that checks a user name and password against the UTENTE table of the
 * embedded Derby database PersonalInvoicerDB. On success it loads the user and the user's current
 * company into the MainFrame passed to the constructor. performAction first validates the typed
 * text, then doLogin runs the queries. If a company row with a null DATA_A exists, doLogin builds
 * a Ditta and returns true, and the caller finishes MainFrame initialization and closes this
 * window. When the user exists without such a row, or when the create-user button is pressed,
 * control moves to InserisciDittaDialog and this window closes. Chiudi disposes both the main
 * frame and this window.
 */
package userinterface.logindialog;

import components.Ditta;
import components.Utente;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import userinterface.inseriscidittadialog.InserisciDittaDialog;
import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.Utils;

public class LoginDialog extends JFrame implements ActionListener {

    private static final long serialVersionUID = -7941514736301445413L;

    /**
     * Receives the logged-in user and company, and is handed on to InserisciDittaDialog or
     * disposed by Chiudi; it must not be null for any button to work.
     */
    private MainFrame mainFrame;

    private JTextField textUser;
    private JPasswordField textPassword;
    private JButton buttonOK;
    private JButton buttonCreaUtente;
    private JButton buttonChiudi;

    public LoginDialog(MainFrame mf) {
        super("Personal Invoicer Pro - Login");

        URL imageURL = getClass().getResource("icons/icon.png");
        ImageIcon icon = new ImageIcon(imageURL);
        setIconImage(icon.getImage());

        this.mainFrame = mf;
    }

    public void initialize() {
        Container contentPane = getContentPane();
        // A null layout with absolute bounds, as in the other dialogs; the window size is derived
        // from the component bounds further down.
        contentPane.setLayout(null);
        Font defaultFont = (new JLabel()).getFont();
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());

        JLabel labelLogin = new JLabel("Effettua il login oppure crea un nuovo utente");
        labelLogin.setFont(boldFont);
        JLabel labelUser = new JLabel("Nome utente:");
        JLabel labelPassword = new JLabel("Password:");
        textUser = new JTextField();
        textPassword = new JPasswordField();
        buttonOK = new JButton("OK");
        buttonOK.addActionListener(this);

        URL imageURL = getClass().getResource("icons/utente_add.png");
        ImageIcon icon = new ImageIcon(imageURL);
        buttonCreaUtente = new JButton("Crea nuovo utente...", icon);
        buttonCreaUtente.addActionListener(this);
        buttonChiudi = new JButton("Chiudi");
        buttonChiudi.addActionListener(this);

        contentPane.add(labelLogin);
        contentPane.add(labelUser);
        contentPane.add(textUser);
        contentPane.add(labelPassword);
        contentPane.add(textPassword);
        contentPane.add(buttonOK);
        contentPane.add(buttonCreaUtente);
        contentPane.add(buttonChiudi);

        Dimension dimLabelLogin = labelLogin.getPreferredSize();
        Dimension dimLabelUser = labelUser.getPreferredSize();
        Dimension dimLabelPassword = labelPassword.getPreferredSize();
        Dimension dimButtonOK = buttonOK.getPreferredSize();
        Dimension dimButtonCreaUtente = buttonCreaUtente.getPreferredSize();
        Dimension dimButtonChiudi = buttonChiudi.getPreferredSize();
        Dimension dimText = textUser.getPreferredSize(); //dimensione uguale per tutti e due i text field

        //step 1: dimensioni del nuovo dialog
        final int TEXT_WIDTH = 200;
        // Both side buttons share the wider of their two preferred widths so they line up as one
        // column.
        final int BUTTON_WIDTH = Math.max(dimButtonCreaUtente.width, dimButtonChiudi.width);

        //step 2: setBounds per tutti i componenti
        labelLogin.setBounds(10, 10, dimLabelLogin.width, dimLabelLogin.height);
        // Left column: each label sits 5 px above its field and 20 px below the component before
        // it, indented 10 px from the heading.
        labelUser.setBounds(labelLogin.getX() + 10, labelLogin.getY() + labelLogin.getHeight() + 20, dimLabelUser.width, dimLabelUser.height);
        textUser.setBounds(labelUser.getX(), labelUser.getY() + labelUser.getHeight() + 5, TEXT_WIDTH, dimText.height);
        labelPassword.setBounds(textUser.getX(), textUser.getY() + textUser.getHeight() + 20, dimLabelPassword.width, dimLabelPassword.height);
        textPassword.setBounds(labelPassword.getX(), labelPassword.getY() + labelPassword.getHeight() + 5, TEXT_WIDTH, dimText.height);
        // OK is right-aligned to the password field's right edge, 5 px below it.
        buttonOK.setBounds(textPassword.getX() + textPassword.getWidth() - dimButtonOK.width, textPassword.getY() + textPassword.getHeight() + 5, dimButtonOK.width, dimButtonOK.height);
        // Chiudi starts 100 px right of the text fields on OK's row, and Crea nuovo utente is
        // stacked 10 px above it in the same column.
        buttonChiudi.setBounds(textUser.getX() + textUser.getWidth() + 100, buttonOK.getY(), BUTTON_WIDTH, dimButtonChiudi.height);
        buttonCreaUtente.setBounds(buttonChiudi.getX(), buttonChiudi.getY() - dimButtonCreaUtente.height - 10, BUTTON_WIDTH, dimButtonCreaUtente.height);

        // Width comes from the right-hand button column and height from OK's bottom edge, which is
        // also Chiudi's row, plus 10 px margins.
        final int PANEL_WIDTH = buttonCreaUtente.getX() + buttonCreaUtente.getWidth() + 10;
        final int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;

        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        // Tab and Shift+Tab follow user, password, OK, create, close and wrap around; this must be
        // set after the components exist.
        setFocusTraversalPolicy(new MyFocusTraversalPolicy(textUser, textPassword, buttonOK, buttonCreaUtente, buttonChiudi));
        pack();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);
        getRootPane().setDefaultButton(buttonOK);
        setVisible(true);
    }

    /**
     * Returns true only when both the user row and an open company row are found. It returns false
     * both on wrong credentials, after an error message, and when redirecting to
     * InserisciDittaDialog, so the caller does nothing further in those cases. A fresh connection
     * is opened for each call and is committed and closed in finally even when a query throws; the
     * exception still propagates to actionPerformed.
     */
    private boolean doLogin(String txtUsr, String txtPswd) throws SQLException {
        Connection conn = null;
        boolean ok = false;
        GregorianCalendar cal = new GregorianCalendar();

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            // Both values are bound as parameters, and the password column is compared with the
            // text exactly as typed.
            PreparedStatement statement = conn.prepareStatement("SELECT DATA_CREAZIONE, PRIVILEGI FROM UTENTE WHERE NOME_UTENTE=? AND PASSWORD=?");
            statement.clearParameters();
            statement.setString(1, txtUsr);
            statement.setString(2, txtPswd);
            ResultSet result = statement.executeQuery();

            if (result.next()) {
                cal.setTime(result.getDate("DATA_CREAZIONE"));
                int privilegi = result.getInt("PRIVILEGI");
                // The user is set on mainFrame before the company lookup, so the
                // InserisciDittaDialog branch gets a frame that already has its user.
                mainFrame.setUtente(new Utente(txtUsr, txtPswd, cal, privilegi));

                // DATA_A IS NULL selects the company period that is still open; only the first
                // matching row is read.
                statement = conn.prepareStatement("SELECT * FROM DITTA_PERIOD INNER JOIN DITTA ON DITTA_PERIOD.PARTITA_IVA=DITTA.PARTITA_IVA WHERE DITTA.NOME_UTENTE=? AND DITTA_PERIOD.DATA_A IS NULL");
                statement.clearParameters();
                statement.setString(1, txtUsr);
                result = statement.executeQuery();

                if (result.next()) {
                    int id = result.getInt("ID");
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");

                    // Optional text columns (SOTTOTITOLO, FAX, EMAIL, SITO_WEB, BANCA2, IBAN2) are
                    // checked with wasNull right after each read so SQL NULL is kept as a Java
                    // null.
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    if (result.wasNull()) {
                        sottotitolo = null;
                    }

                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    // CAP is read with getInt and not checked, so an SQL NULL here would become 0.
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");

                    String fax = result.getString("FAX");
                    if (result.wasNull()) {
                        fax = null;
                    }

                    String email = result.getString("EMAIL");
                    if (result.wasNull()) {
                        email = null;
                    }

                    String sito = result.getString("SITO_WEB");
                    if (result.wasNull()) {
                        sito = null;
                    }

                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");

                    String banca2 = result.getString("BANCA2");
                    if (result.wasNull()) {
                        banca2 = null;
                    }

                    String iban2 = result.getString("IBAN2");
                    if (result.wasNull()) {
                        iban2 = null;
                    }

                    String previdenza = result.getString("PREVIDENZA");
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");

                    // getFloat returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart
                    // from a missing value and maps the missing one to -1.
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    if (result.wasNull()) {
                        perc_rit_acc = -1; //null: -1 come valore non valido di riferimento
                    }

                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if (result.wasNull()) {
                        perc_base_imp_rit_acc = -1; //null: -1 come valore non valido di riferimento
                    }

                    float perc_iva = result.getFloat("PERC_IVA");
                    if (result.wasNull()) {
                        perc_iva = -1; //null: -1 come valore non valido di riferimento
                    }

                    // An SQL NULL here would read as false.
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");

                    //inserisco i dati nel MainFrame passato al costruttore
                    mainFrame.setDitta(new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune,
                            provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev,
                            regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, id));
                    ok = true; //OK
                } else {
                    //login ok, ma devo inserire le informazioni sulla ditta
                    InserisciDittaDialog idd = new InserisciDittaDialog(mainFrame);
                    // Called with false here and with true from the create-user button; this
                    // window closes and doLogin returns false.
                    idd.initialize(false);
                    dispose();
                }
            } else {
                JOptionPane.showMessageDialog(this, "Login fallito.\n\nVerificare la correttezza del nome utente e della password.", "Login fallito", JOptionPane.ERROR_MESSAGE);
                //faccio in modo che il cursore torni alla textUser
                textUser.requestFocusInWindow();
                textUser.selectAll();
            }
            result.close();
            statement.close();
        } finally {
            //termino subito la connessione
            if (conn != null) {
                // The commit runs before close on every path, including after an exception in the
                // try block.
                conn.commit();
                conn.close();
            }
        }

        return ok;
    }

    private void performAction(ActionEvent ae) throws SQLException, IOException {
        Object o = ae.getSource();

        if (o.equals(buttonOK)) {
            //mi assicuro che la stringa del nome utente sia OK
            String txtUsr = textUser.getText().trim();
            if (txtUsr.length() > Consts.NOME_UTENTE_MAXLENGTH) {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Nome utente' è 20", "Campo errato", JOptionPane.ERROR_MESSAGE);
                //faccio in modo che il cursore torni alla textUser
                textUser.requestFocusInWindow();
                textUser.selectAll();
                return;
            }

            if (txtUsr.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Il campo 'Nome utente' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
                textUser.requestFocusInWindow();
                textUser.selectAll();
                return;
            }

            //mi assicuro che la password sia OK
            String txtPswd = new String(textPassword.getPassword());
            // Lengths from 5 up to Consts.PASSWORD_MAXLENGTH pass, e.g. "abcd" (4 characters) is
            // rejected and "abcde" is accepted.
            if (txtPswd.length() > Consts.PASSWORD_MAXLENGTH || txtPswd.length() < 5) {
                JOptionPane.showMessageDialog(this, "La password deve essere lunga tra i 5 e i 20 caratteri", "Campo errato", JOptionPane.ERROR_MESSAGE);
                textPassword.requestFocusInWindow();
                textPassword.selectAll();
                return;
            }

            //devo fare la query al database per effettuare il login
            boolean ok = doLogin(txtUsr, txtPswd);

            // On false, either the error was already shown and this window stays open, or
            // InserisciDittaDialog has taken over and this window has already disposed itself
            // inside doLogin.
            if (ok) {
                mainFrame.endInitialize();
                dispose();
            }
        } else if (o.equals(buttonCreaUtente)) {
            InserisciDittaDialog idd = new InserisciDittaDialog(mainFrame);
            idd.initialize(true);
            dispose();
        } else if (o.equals(buttonChiudi)) {
            // Closing from the login window also disposes the main frame, not just this window.
            mainFrame.dispose();
            dispose();
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            // SQL and I/O exceptions from login or the follow-up dialogs are shown through
            // Utils.showException with this window as parent.
            performAction(ae);
        } catch (Exception e) {
            Utils.showException(e, this);
        }
    }
}
