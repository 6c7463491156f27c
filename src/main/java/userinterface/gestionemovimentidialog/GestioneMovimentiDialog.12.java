package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiCredito;
import components.NotaDiDebito;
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
import utils.DocxFilter;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

/**
 * Classe di interfaccia utente per la gestione dei movimenti.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
    private Ditta ditta;

    /**
     * Builds a temporary PDF of the credit note from the company and client rows it references,
     * then asks the operating system to open it. It returns silently, with no file written, when
     * the platform cannot open files through Desktop.
     */
    private void previewNotaDiCredito (NotaDiCredito ndc) throws HeadlessException, IOException, SQLException {
        if (!Desktop.isDesktopSupported())
            return;
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.OPEN))
            return;

        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        ArrayList<Movimento> movimenti;

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            // The note's line items are read on the same connection before the company and client
            // lookups, so all three reads use one database session.
            movimenti = getMovimentiInNotaDiCredito(conn, ndc);

            PreparedStatement statement;
            ResultSet result;

            // Company data comes from the period table by the ID stored on the note, not from the
            // dialog's own company field. The PDF therefore shows the company details recorded for
            // that note.
            statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndc.getIDDitta());
            result = statement.executeQuery();
            if (result.next()) {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                // Each wasNull check applies only to the column read just before it, so every
                // check must stay directly after its own getString or getFloat call.
                if (result.wasNull())
                    sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                    sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                    banca2 = null;
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                    iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // A NULL withholding-tax percentage becomes -1, so later code can tell "not
                // applicable" apart from a real 0%. The same -1 rule applies to the withholding
                // base percentage and to the VAT percentage below.
                if (result.wasNull())
                    perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                    perc_iva = -1.0F;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email,
                        sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva,
                        bollo_virtuale, ndc.getIDDitta());
            }

            // The client lookup also uses the ID stored on the note, so the document shows the
            // client's details as recorded for that note.
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndc.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                    telefono = null;
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                    codice_univoco_fe = null;

                // The third argument is the partita IVA of the dialog's current company, not the
                // one read from the row above. The constructor call relies on the "ditta" field
                // being set before a preview is requested.
                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, ndc.getIDCliente());
            }

            statement.close();
            result.close();
        } finally {
            if (c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }

        // The file lives in the "tmp" folder under the working directory. Its name combines the
        // company's partita IVA, the note number and the year, so the same note always maps to the
        // same path and a later preview overwrites an earlier one.
        String path = "tmp"+File.separator+"Nota_Di_Credito_"+ditta.getPI()+"_"+ndc.getNumero()+"_"+ndc.getAnno()+".pdf";

        // The tax regime stored on the company row picks the layout: three named regimes have
        // their own generator, and any other value, including an unrecognised one, falls through
        // to the ordinary layout. The comparison is exact and case-sensitive.
        String rf = d.getRegimeFiscale();
        if (rf.equals("INIZIATIVE_PRODUTTIVE")) {
            generaPDFNotaDiCreditoNuoveIniziative(d, c, path, ndc, movimenti);
        } else if (rf.equals("MINIMI")) {
            generaPDFNotaDiCreditoExMinimi(d, c, path, ndc, movimenti);
        } else if (rf.equals("NUOVI_MINIMI")) {
            generaPDFNotaDiCreditoNuoviMinimi(d, c, path, ndc, movimenti);
        } else {
            generaPDFNotaDiCreditoOrdinario(d, c, path, ndc, movimenti);
        }

        File f = new File(path);
        // The preview file is marked for deletion when the JVM exits normally, so previews do not
        // pile up across sessions; while the application runs the file stays on disk for the
        // external viewer.
        f.deleteOnExit();
        try {
            // The canonical file is passed so the external viewer receives an absolute path that
            // does not depend on the current working directory. If opening fails, the user is told
            // and the generated file is left in place.
            desktop.open(f.getCanonicalFile());
        } catch (IOException e) {
            Utils.showFileNotOpened(this, f);
        }
    }

    /**
     * Exports a debit note to a PDF path chosen by the user. Company and client rows are read
     * first, then a save dialog appears, and finally the generator matching the company's tax
     * regime writes the file, which is opened if the platform allows it.
     */
    private void esportaPDFNotaDiDebito (NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

            PreparedStatement statement;
            ResultSet result;

            statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            result = statement.executeQuery();
            if (result.next()) {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull())
                    sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                    sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                    banca2 = null;
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                    iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                    perc_iva = -1.0F;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email,
                        sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva,
                        bollo_virtuale, ndd.getIDDitta());
            }

            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                    telefono = null;
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                    codice_univoco_fe = null;

                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, ndd.getIDCliente());
            }

            statement.close();
            result.close();
        } finally {
            if (c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }

        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file");
        chooser.setFileFilter(new PDFFilter());
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested file name follows the same pattern as the preview: partita IVA, note
        // number and year. The chooser starts in the working directory.
        chooser.setSelectedFile(new File("Nota_Di_Debito_"+ditta.getPI()+"_"+ndd.getNumero()+"_"+ndd.getAnno()+".pdf"));
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String str = f.getCanonicalPath();
            // The ".pdf" extension is appended only when the chosen name lacks it, compared
            // case-insensitively. For example "nota" becomes "nota.pdf", while "nota.PDF" is kept
            // as it is.
            if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
                str += ".pdf";
            // The overwrite prompt checks the final path, with the extension added. Only an
            // explicit "No" cancels the export; closing the prompt any other way continues and
            // overwrites the file.
            if (new File(str).isFile()) {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION) return;
            }
            boolean ok;
            // Same regime dispatch as the preview. Here each generator reports success, and on
            // failure the method returns without the confirmation message or any attempt to open
            // the file.
            String rf = d.getRegimeFiscale();
            if (rf.equals("INIZIATIVE_PRODUTTIVE")) {
                ok = generaPDFNotaDiDebitoNuoveIniziative(d, c, str, ndd, movimenti);
            } else if (rf.equals("MINIMI")) {
                ok = generaPDFNotaDiDebitoExMinimi(d, c, str, ndd, movimenti);
            } else if (rf.equals("NUOVI_MINIMI")) {
                ok = generaPDFNotaDiDebitoNuoviMinimi(d, c, str, ndd, movimenti);
            } else {
                ok = generaPDFNotaDiDebitoOrdinario(d, c, str, ndd, movimenti);
            }
            if (!ok) return;
            JOptionPane.showMessageDialog(this, "Nota di debito esportata correttamente", "Nota di debito esportata", JOptionPane.INFORMATION_MESSAGE);

            // Opening the exported file is optional: the export already counts as done when the
            // confirmation appears, and failing to open it only shows a notice.
            Desktop desktop = null;
            boolean canOpenFile;
            if (Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            } else {
                canOpenFile = false;
            }

            if (canOpenFile) {
                try {
                    // The File object is rebuilt from the final path because the chooser's
                    // selection may lack the extension added above.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e) {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }

    /**
     * Same flow as the PDF export but writes a DOCX document. A single generator is used for every
     * tax regime, so the company's regime does not change the layout here.
     */
    private void esportaDOCXNotaDiDebito (NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

            PreparedStatement statement;
            ResultSet result;

            statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            result = statement.executeQuery();
            if (result.next()) {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull())
                    sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                    sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                    banca2 = null;
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                    iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                    perc_iva = -1.0F;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email,
                        sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva,
                        bollo_virtuale, ndd.getIDDitta());
            }

            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                    telefono = null;
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                    codice_univoco_fe = null;

                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, ndd.getIDCliente());
            }

            statement.close();
            result.close();
        } finally {
            if (c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }

        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file");
        chooser.setFileFilter(new DocxFilter());
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setSelectedFile(new File("Nota_Di_Debito_"+ditta.getPI()+"_"+ndd.getNumero()+"_"+ndd.getAnno()+".docx"));
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String str = f.getCanonicalPath();
            // The ".docx" extension is added only when it is missing, compared case-insensitively.
            // For example "nota" becomes "nota.docx".
            if (!Utils.getFileExtension(f).equalsIgnoreCase("docx"))
                str += ".docx";
            // Same overwrite rule as the PDF export: only an explicit "No" stops the write.
            if (new File(str).isFile()) {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION) return;
            }
            // A false result from the generator ends the export quietly, without the success
            // message and without opening the file.
            boolean ok = generaDOCXNotaDiDebito(d, c, str, ndd, movimenti);
            if (!ok) return;
            JOptionPane.showMessageDialog(this, "Nota di debito esportata correttamente", "Nota di debito esportata", JOptionPane.INFORMATION_MESSAGE);

            Desktop desktop = null;
            boolean canOpenFile;
            if (Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            } else {
                canOpenFile = false;
            }

            if (canOpenFile) {
                try {
                    // The file is rebuilt from the final path so that the extension added above is
                    // included when the file is opened.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e) {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }
}
