package userinterface.gestionemovimentidialog;
import com.google.zxing.WriterException;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import userinterface.inviomail.InvioMailDialog;
import userinterface.mainframe.MainFrame;
import utils.DocxFilter;
import utils.MyFileView;
import utils.Utils;

/**
 * Dialog for managing invoice entries. The export, send and preview methods below each look up the
 * company and the client for an invoice from DITTA_PERIOD and CLIENTE_PERIOD by the IDs stored on
 * the Fattura, then produce a document from them.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

    private MainFrame mainFrame;
    private Ditta ditta;
    private Cliente cliente;

    /**
     * Exports the invoice as a DOCX file at a path chosen by the user, then tries to open it with
     * the system's default application. The entries are passed in by the caller rather than read
     * here.
     */
    private void esportaDOCXFattura(Fattura fattura, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException, WriterException {
            /* Recupero dal db tutte le informazioni relative alla ditta e al cliente
               per la fattura passata come parametro.
               
               Query
               =====
               -- Recupero la ditta relativa alla fattura
               SELECT *
               FROM DITTA_PERIOD
               WHERE ID=?
               
               -- Recupero il cliente relativo alla fattura
               SELECT *
               FROM CLIENTE_PERIOD
               WHERE ID=?
            */

            Connection conn = null;
            Ditta d = null;
            Cliente c = null;

            String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
            String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

            try {
                // Connessione al database
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
                
                PreparedStatement statement = conn.prepareStatement(query1);
                // The statement is fresh, so clearing is not strictly needed; parameter 1 is the
                // single ? in the query.
                statement.clearParameters();
                statement.setInt(1, fattura.getIDDitta());
                ResultSet result = statement.executeQuery();
                
                // Only the first row is read; if no row matches, d stays null and the code further
                // on works with a null Ditta.
                if(result.next()==true) {
                    // Creo la Ditta corrispondente all'id passato
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    // wasNull() reports on the column read last, so each check must come right
                    // after its getString/getFloat call; reordering the reads would test the wrong
                    // column.
                    if(result.wasNull()) sottotitolo = null;
                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    // getInt returns 0 for SQL NULL, and as an int the postal code loses leading
                    // zeros: a stored 00118 is read as 118.
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String sito = result.getString("SITO_WEB");
                    if(result.wasNull()) sito = null;
                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");
                    String banca2 = result.getString("BANCA2");
                    if(result.wasNull()) banca2 = null;
                    String iban2 = result.getString("IBAN2");
                    if(result.wasNull()) iban2 = null;
                    String previdenza = result.getString("PREVIDENZA");
                    // getFloat returns 0 for SQL NULL and PERC_PREVIDENZA has no wasNull check, so
                    // a NULL value reaches Ditta as 0.
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    // -1 marks a missing percentage, unlike 0, which is a real rate; the same
                    // convention applies to the two fields below.
                    if(result.wasNull()) perc_rit_acc = -1;
                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_base_imp_rit_acc = -1;
                    float perc_iva = result.getFloat("PERC_IVA");
                    if(result.wasNull()) perc_iva = -1;
                    // getBoolean returns false for SQL NULL, so a missing flag counts as no
                    // virtual stamp.
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                    
                    d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
                }

                statement = conn.prepareStatement(query2);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDCliente());
                result = statement.executeQuery();

                if(result.next()==true) {
                    // Creo il Cliente corrispondente all'id passato
                    String denominazione = result.getString("DENOMINAZIONE");
                    String CF = result.getString("CF");
                    String PI = result.getString("PARTITA_IVA");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    if(result.wasNull()) telefono = null;
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                    if(result.wasNull()) codice_univoco_fe = null;

                    // The third argument comes from the dialog's own ditta field, not from the row
                    // read into d.
                    c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, fattura.getIDCliente());
                }

                // Only the statement and result from the client query are closed here; the
                // connection is closed in finally only when no Cliente was built.
                statement.close();
                result.close();
            } finally {
                if(c==null && conn!=null) {
                    conn.commit();
                    conn.close();
                }
            }

            // Apro la finestra di selezione del file
            MyFileView mfv = new MyFileView();
            // Starts browsing in the process's working directory.
            JFileChooser chooser = new JFileChooser(new File("."));

            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileView(mfv);
            chooser.setDialogTitle("Selezionare il percorso del file");
            chooser.setFileFilter(new DocxFilter());
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Suggested name follows Fattura_<PI>_<numero>_<anno>.docx. For example, PI
            // 01234567890 and invoice 5 of year Y give Fattura_01234567890_5_Y.docx.
            chooser.setSelectedFile(new File("Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".docx"));
            
            int returnVal = chooser.showSaveDialog(this);
            // Cancel or an error in the chooser ends the export without writing anything.
            if(returnVal != JFileChooser.APPROVE_OPTION) return;
            
            File f = chooser.getSelectedFile();
            String str = f.getCanonicalPath();
            // The extension test ignores case, so "a.DOCX" is kept as is, while "a.doc" becomes
            // "a.doc.docx".
            if (!Utils.getFileExtension(f).equalsIgnoreCase("docx")) {
                str += ".docx";
            }

            // Controllo se il file esiste già
            if(new File(str).isFile()) {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(resp==JOptionPane.NO_OPTION) return;
            }

            // When generation reports failure, the method returns with no success message and no
            // attempt to open the file.
            boolean ok = generaDOCXFattura(d, c, str, fattura, movimenti);
            if(!ok) return;
            
            JOptionPane.showMessageDialog(this, "Fattura esportata correttamente", "Fattura esportata", JOptionPane.INFORMATION_MESSAGE);

             // Controllo che il sistema supporti l'oggetto 'Desktop'
            Desktop desktop = null;
            boolean canOpenFile = false;
            // Opening is skipped, not treated as an error, on systems without Desktop or without
            // the OPEN action.
            if(Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            }

            if(canOpenFile) {
                try {
                    // Rebuilt from str because f may lack the .docx suffix that was added above.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e) {
                    // A failure to open is only reported; the exported file stays in place.
                    Utils.showFileNotOpened(this, f);
                }
            }
    }

    /**
     * Builds a PDF of the invoice in the tmp folder and opens the mail dialog with it attached.
     * The database lookups run before the SMTP check, so a missing server is reported only after
     * both queries.
     */
    private void inviaFattura(Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException, WriterException {
            /* Recupero dal db tutte le informazioni relative alla ditta e al cliente
               per la fattura passata come parametro.
               
               Query
               =====
               -- Recupero la ditta relativa alla fattura
               SELECT *
               FROM DITTA_PERIOD
               WHERE ID=?
               
               -- Recupero il cliente relativo alla fattura
               SELECT *
               FROM CLIENTE_PERIOD
               WHERE ID=?
            */

            Connection conn = null;
            Ditta d = null;
            Cliente c = null;

            String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
            String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

            try {
                // Connessione al database
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

                PreparedStatement statement = conn.prepareStatement(query1);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDDitta());
                ResultSet result = statement.executeQuery();
                
                if(result.next()==true) {
                    // Creo la Ditta corrispondente all'id passato
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    if(result.wasNull()) sottotitolo = null;
                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String sito = result.getString("SITO_WEB");
                    if(result.wasNull()) sito = null;
                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");
                    String banca2 = result.getString("BANCA2");
                    if(result.wasNull()) banca2 = null;
                    String iban2 = result.getString("IBAN2");
                    if(result.wasNull()) iban2 = null;
                    String previdenza = result.getString("PREVIDENZA");
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_rit_acc = -1;
                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_base_imp_rit_acc = -1;
                    float perc_iva = result.getFloat("PERC_IVA");
                    if(result.wasNull()) perc_iva = -1;
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");

                    d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
                }

                statement = conn.prepareStatement(query2);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDCliente());
                result = statement.executeQuery();

                if(result.next()==true) {
                    // Creo il Cliente corrispondente all'id passato
                    String denominazione = result.getString("DENOMINAZIONE");
                    String CF = result.getString("CF");
                    String PI = result.getString("PARTITA_IVA");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    if(result.wasNull()) telefono = null;
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                    if(result.wasNull()) codice_univoco_fe = null;

                    c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, fattura.getIDCliente());
                }

                statement.close();
                result.close();
            } finally {
                if(c==null && conn!=null) {
                    conn.commit();
                    conn.close();
                }
            }

            String smtp_server = mainFrame.getSMTPServer();
            // Without an SMTP server nothing is generated, so no temporary file is left behind.
            if(Utils.isNullOrEmpty(smtp_server)) {
                    JOptionPane.showMessageDialog(this, "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'", "Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
                    return;
            }

            // Relative path: the file is written under tmp in the working directory. The name
            // matches the DOCX pattern but ends in .pdf.
            String path = "tmp"+File.separator+"Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".pdf";
            // Throws NullPointerException if no company row was found, since d is then null.
            String rf = d.getRegimeFiscale();

            // Exact, case-sensitive match on the stored regime. Any other value, null excepted,
            // gets the ordinary layout.
            if(rf.equals("INIZIATIVE_PRODUTTIVE")) generaPDFFatturaNuoveIniziative(d, c, path, fattura, movimenti);
            else if(rf.equals("MINIMI")) generaPDFFatturaExMinimi(d, c, path, fattura, movimenti);
            else if(rf.equals("NUOVI_MINIMI")) generaPDFFatturaNuoviMinimi(d, c, path, fattura, movimenti);
            else generaPDFFatturaOrdinario(d, c, path, fattura, movimenti);
            
            File f = new File(path);
            // The file is kept until the JVM exits, so the mail dialog can still read it. A second
            // send of the same invoice overwrites it.
            f.deleteOnExit();

            InvioMailDialog imd = new InvioMailDialog(this);
            // The dialog receives the fields ditta and cliente, not d and c read above. The three
            // null arguments are left unset.
            imd.initialize(ditta, cliente, null, null, null, fattura, path, smtp_server, mainFrame.getMailUser(), mainFrame.getMailPassword(), mainFrame.getMailPort(), mainFrame.isMailSSL());
    }

    /**
     * Regenerates the invoice PDF in tmp and opens it for viewing. It returns silently when the
     * system cannot open files, before any database access.
     */
    private void previewFattura(Fattura fattura) throws HeadlessException, IOException, SQLException, WriterException {
            // Controllo che il sistema supporti l'oggetto 'Desktop'
            if(Desktop.isDesktopSupported()==false) return;
            Desktop desktop = Desktop.getDesktop();
            if(desktop.isSupported(Desktop.Action.OPEN)==false) return;

            /* Recupero dal db tutte le informazioni relative alla ditta e al cliente
               per la fattura passata come parametro.
               
               Query
               =====
               -- Recupero la ditta relativa alla fattura
               SELECT *
               FROM DITTA_PERIOD
               WHERE ID=?
               
               -- Recupero il cliente relativo alla fattura
               SELECT *
               FROM CLIENTE_PERIOD
               WHERE ID=?
            */

            Connection conn = null;
            Ditta d = null;
            Cliente c = null;
            ArrayList<Movimento> movimenti;

            String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
            String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

            try {
                // Connessione al database
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

                // Entries are loaded on the same connection before the company and client lookups.
                // Unlike the other two methods, this one reads them itself instead of receiving
                // them.
                movimenti = getMovimentiInFattura(conn, fattura);

                PreparedStatement statement = conn.prepareStatement(query1);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDDitta());
                ResultSet result = statement.executeQuery();
                
                if(result.next()==true) {
                    // Creo la Ditta corrispondente all'id passato
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    if(result.wasNull()) sottotitolo = null;
                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String sito = result.getString("SITO_WEB");
                    if(result.wasNull()) sito = null;
                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");
                    String banca2 = result.getString("BANCA2");
                    if(result.wasNull()) banca2 = null;
                    String iban2 = result.getString("IBAN2");
                    if(result.wasNull()) iban2 = null;
                    String previdenza = result.getString("PREVIDENZA");
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_rit_acc = -1;
                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_base_imp_rit_acc = -1;
                    float perc_iva = result.getFloat("PERC_IVA");
                    if(result.wasNull()) perc_iva = -1;
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");

                    d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
                }

                statement = conn.prepareStatement(query2);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDCliente());
                result = statement.executeQuery();

                if(result.next()==true) {
                    // Creo il Cliente corrispondente all'id passato
                    String denominazione = result.getString("DENOMINAZIONE");
                    String CF = result.getString("CF");
                    String PI = result.getString("PARTITA_IVA");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    if(result.wasNull()) telefono = null;
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                    if(result.wasNull()) codice_univoco_fe = null;

                    // As in the other methods, the company VAT number passed here is the one from
                    // the dialog's ditta.
                    c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, fattura.getIDCliente());
                }

                statement.close();
                result.close();
            } finally {
                if(c==null && conn!=null) {
                    conn.commit();
                    conn.close();
                }
            }

            // Same tmp path as in inviaFattura, so preview and send of one invoice share the file.
            String path = "tmp"+File.separator+"Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".pdf";
            String rf = d.getRegimeFiscale();

            // Same regime dispatch as in inviaFattura; keep both in step when adding a regime.
            if(rf.equals("INIZIATIVE_PRODUTTIVE")) generaPDFFatturaNuoveIniziative(d, c, path, fattura, movimenti);
            else if(rf.equals("MINIMI")) generaPDFFatturaExMinimi(d, c, path, fattura, movimenti);
            else if(rf.equals("NUOVI_MINIMI")) generaPDFFatturaNuoviMinimi(d, c, path, fattura, movimenti);
            else generaPDFFatturaOrdinario(d, c, path, fattura, movimenti);
            
            File f = new File(path);
            // Registered for deletion at JVM exit, so the viewer can keep the file open for the
            // rest of the session.
            f.deleteOnExit();

            try {
                // Canonical form gives the external viewer an absolute path, independent of the
                // working directory.
                desktop.open(f.getCanonicalFile());
            } catch (IOException e) {
                // Failure to launch the viewer is shown to the user; the PDF stays until exit.
                Utils.showFileNotOpened(this, f);
            }
    }
}
