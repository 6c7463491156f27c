package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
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
 * Dialog that acts on the movements of one Ditta and one Cliente: it exports, mails or previews a
 * billing notice built from them.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
    private MainFrame mainFrame;
	private Ditta ditta; //Ditta cui afferiscono i movimenti
	private Cliente cliente; //Cliente a cui afferiscono i movimenti
        
    /**
     * Esporta in formato MS Word l'avviso di fattura indicato nel parametro
     * avviso fattura
     * @param avviso_fattura l'avviso di fattura
     * @param movimenti i movimenti presenti nell'avviso di fattura
     * @throws IOException
     * @throws SQLException 
     */        
    private void esportaDOCXAvvisoFattura(AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;
        //Recupero la ditta
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        //Recupero il cliente
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            //Carico dati ditta
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if(result.next()) {                        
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
                // getInt returns 0 for a NULL CAP, and as an int it keeps no leading zeros:
                // "00100" becomes 100.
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
                // There is no wasNull check here, so a NULL PERC_PREVIDENZA reaches Ditta as 0.
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // getFloat returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // percentage from a real 0; -1 marks it as missing.
                if(result.wasNull()) perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if(result.wasNull()) perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if(result.wasNull()) perc_iva = -1;
                // getBoolean returns false for SQL NULL, so a missing value means no virtual
                // stamp.
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                // d stays null when no DITTA_PERIOD row matches the ID; the later steps call
                // methods on it and need that row to exist.
                d = new Ditta(denominazione,sottotitolo,nome,cognome,CF,PI,indirizzo,comune,provincia, CAP,telefono,fax,email,sito,banca,iban,banca2,iban2,previdenza,perc_prev,regime_fiscale,perc_rit_acc,perc_base_imp_rit_acc,perc_iva,bollo_virtuale,avviso_fattura.getIDDitta());
            }
            //Carico dati cliente
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if(result.next()) {                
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
                // The third argument is the PI of the dialog's own ditta field, not the PI just
                // read into d.
                c = new Cliente(denominazione,CF,this.ditta.getPI(),PI,indirizzo,comune,provincia,CAP,telefono,fax,email,codice_univoco_fe,avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
            if(c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }
        
        //Creo un oggetto che personalizzi l'aspetto del FileChooser
        MyFileView mfv = new MyFileView();
        
        // The chooser opens in the process working directory.
        JFileChooser chooser = new JFileChooser(new File("."));
            // With only DocxFilter set, the user can pick among .docx files only.
            chooser.setAcceptAllFileFilterUsed(false);
            //Customizza l'oggetto chooser settando la FileView (personalizzato dall'utente)
            chooser.setFileView(mfv);
            
            chooser.setDialogTitle("Selezionare il percorso del file");
            chooser.setFileFilter(new DocxFilter());
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The suggested name is built from the dialog's ditta PI, the notice number and the
            // notice year, e.g. PI 123, number 7, year 2020 gives Avviso_Fattura_123_7_2020.docx.
            chooser.setSelectedFile(new File("Avviso_Fattura_" + this.ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() +".docx"));
            
                int returnVal = chooser.showSaveDialog(this);
                if(returnVal != JFileChooser.APPROVE_OPTION) return;
                File f = chooser.getSelectedFile();               
                // The canonical path is used so that the overwrite check, the generated file and
                // the opened file all refer to the same absolute name.
                String str = f.getCanonicalPath();
                
                // The extension is added whenever it is not docx, case ignored: "avviso" becomes
                // "avviso.docx" and "avviso.doc" becomes "avviso.doc.docx".
                if(!Utils.getFileExtension(f).equalsIgnoreCase("docx")) str += ".docx";
           
                // The check runs on the name with the extension already added, because that is the
                // file that will be written.
                if(new File(str).isFile())  {
                    int resp = JOptionPane.showConfirmDialog(this,"Il file\n" +
                            str + "\nesiste già: si desidera sovrascriverlo?",
                                "File già esistente", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                    // Only an explicit No stops the export; any other answer goes on and
                    // overwrites the file.
                    if(resp == JOptionPane.NO_OPTION) return;
                }
                
                boolean ok = this.generaDOCXAvvisoFattura(d, c, str, avviso_fattura, movimenti);
                        
                // When generation fails, no success message is shown and the file is not opened.
                if(!ok) return;
                
                JOptionPane.showMessageDialog(this, "Avviso di fattura esportato correttamente",
                                            "Avviso di fattura esportato", JOptionPane.INFORMATION_MESSAGE);
                
                //Apro il file con l'applicazione predefinita
            boolean canOpenFile;
            Desktop desktop = null;
            // Desktop is unavailable in headless or unsupported environments; in that case the
            // export still succeeds and the file is just not opened.
            if(Desktop.isDesktopSupported())
                {
                    desktop = Desktop.getDesktop();
                    canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
                }
                else
                    canOpenFile = false;
            
            if(canOpenFile)
                {
                    try
                    {
                        // f is rebuilt from str because the chosen file may lack the .docx that
                        // was added to str.
                        f = new File(str).getCanonicalFile();
                        desktop.open(f);
                    }
                    catch(IOException e)
                    {
                        // If the file cannot be opened, the user is told, but the export itself is
                        // already complete.
                        Utils.showFileNotOpened(this, f);
                    }
                }
    }
    
    /**
     * Invia l'avviso di fattura al Cliente per mail
     * @param avviso_fattura
     * @param movimenti
     * @throws HeadlessException
     * @throws IOException
     * @throws SQLException 
     */
    private void inviaAvvisoFattura(AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;
        //Recupero la ditta
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        //Recupero il cliente
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            //Carico dati ditta
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if(result.next()) {                        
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
                d = new Ditta(denominazione,sottotitolo,nome,cognome,CF,PI,indirizzo,comune,provincia, CAP,telefono,fax,email,sito,banca,iban,banca2,iban2,previdenza,perc_prev,regime_fiscale,perc_rit_acc,perc_base_imp_rit_acc,perc_iva,bollo_virtuale,avviso_fattura.getIDDitta());
            }
            //Carico dati cliente
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if(result.next()) {                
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
                c = new Cliente(denominazione,CF,this.ditta.getPI(),PI,indirizzo,comune,provincia,CAP,telefono,fax,email,codice_univoco_fe,avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
            if(c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }
        
            //Carico il server SMTP dalle opzioni
            String smtp_server = this.mainFrame.getSMTPServer();                        
            // The check runs after the database read but before any PDF is written, so a missing
            // SMTP server leaves no temporary file.
            if(Utils.isNullOrEmpty(smtp_server)) { 
                JOptionPane.showMessageDialog(this,
		"È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'",
		"Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
                return;
            }
        
            // The path is relative to the working directory and needs an existing tmp folder. Its
            // name follows the same pattern as the DOCX export, with a .pdf extension.
            String path = "tmp" + File.separator + "Avviso_Fattura_" + this.ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() + ".pdf";
            String rf = d.getRegimeFiscale();
            // Any tax regime other than the three named ones, including an unknown value, uses the
            // ordinary layout. rf must not be null.
            if(rf.equals("INIZIATIVE_PRODUTTIVE"))
                    this.generaPDFAvvisoFatturaNuoveIniziative(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("MINIMI"))
                    this.generaPDFAvvisoFatturaExMinimi(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("NUOVI_MINIMI"))
                    this.generaPDFAvvisoFatturaNuoviMinimi(d, c, path, avviso_fattura, movimenti);
                else this.generaPDFAvvisoFatturaOrdinario(d, c, path, avviso_fattura, movimenti);
            
            //Imposto all'uscita di cancellare il file
            File f = new File(path);
            // The temporary PDF is only removed when the JVM ends normally, so it must stay on
            // disk until the mail dialog has used it.
            f.deleteOnExit();
            
            InvioMailDialog imd = new InvioMailDialog(this);
	    // The mail dialog gets the dialog's own ditta and cliente fields, while the PDF is built
	    // from d and c read from the database.
	    imd.initialize(this.ditta,this.cliente,avviso_fattura,null,null,null,path,smtp_server,
            this.mainFrame.getMailUser(),this.mainFrame.getMailPassword(),this.mainFrame.getMailPort(),this.mainFrame.isMailSSL());
        

    }
    
       
    /**
     * Genera il PDF dell'avviso fattura e lo apre con l'applicazione predefinita
     * @param avviso_fattura
     * @throws SQLException
     * @throws HeadlessException
     * @throws IOException 
     */
    private void previewAvvisoFattura(AvvisoFattura avviso_fattura) throws SQLException, HeadlessException, IOException {
        // Preview is skipped silently when the platform cannot open files, before any database
        // access or PDF generation is done.
        if(!Desktop.isDesktopSupported()) return;

            Desktop desktop = Desktop.getDesktop();
            if(!desktop.isSupported(Desktop.Action.OPEN)) return;
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;
        //Recupero la ditta
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        //Recupero il cliente
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        
        ArrayList<Movimento> movimenti = null;
        
        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            //Carico i movimenti
            movimenti = this.getMovimentiInAvvisoFattura(conn, avviso_fattura);
            
            //Carico dati ditta
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if(result.next()) {                        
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
                d = new Ditta(denominazione,sottotitolo,nome,cognome,CF,PI,indirizzo,comune,provincia, CAP,telefono,fax,email,sito,banca,iban,banca2,iban2,previdenza,perc_prev,regime_fiscale,perc_rit_acc,perc_base_imp_rit_acc,perc_iva,bollo_virtuale,avviso_fattura.getIDDitta());
            }
            //Carico dati cliente
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if(result.next()) {                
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
                c = new Cliente(denominazione,CF,this.ditta.getPI(),PI,indirizzo,comune,provincia,CAP,telefono,fax,email,codice_univoco_fe,avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
            if(c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }
        
            //Genero un file temporaneo
            String path = "tmp" + File.separator + "Avviso_Fattura_" + this.ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() + ".pdf";
            
            // This uses the same regime dispatch as mailing, so the preview matches the PDF that
            // is sent.
            String rf = d.getRegimeFiscale();
                if(rf.equals("INIZIATIVE_PRODUTTIVE"))
                    this.generaPDFAvvisoFatturaNuoveIniziative(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("MINIMI"))
                    this.generaPDFAvvisoFatturaExMinimi(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("NUOVI_MINIMI"))
                    this.generaPDFAvvisoFatturaNuoviMinimi(d, c, path, avviso_fattura, movimenti);
                else this.generaPDFAvvisoFatturaOrdinario(d, c, path, avviso_fattura, movimenti);
            
            File f = new File(path);
            //Imposto all'uscita di cancellare il file
            f.deleteOnExit();
            try {
                // The canonical file is passed because the path is relative and the external
                // application may resolve it from a different directory.
                desktop.open(f.getCanonicalFile());
            }
            catch(IOException e) {
                Utils.showFileNotOpened(this, f);
            }

    }
}
