package userinterface.gestionemovimentidialog;

import com.google.zxing.WriterException;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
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
import userinterface.inviomail.InvioMailDialog;
import userinterface.mainframe.MainFrame;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

/**
 * Pannello di dialogo per gestire la fatturazione dei movimenti inseriti precedentemente,
 * i quali vengono inseriti nelle Fatture o nelle Note di Debito relative.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
	
	private MainFrame mainFrame;
	
	/**
	 * Ditta (mittente) di cui sono stati inseriti i movimenti da gestire.
	 */
	private Ditta ditta;
	
	/**
	 * Cliente (destinatario) di cui sono stati inseriti i movimenti da gestire.
	 */
	private Cliente cliente;
	
	/** 
     * Dato un oggetto Note di Debito proveniente dal DB, ne invia una copia in formato PDF via mail.
     * @param ndd              l'oggetto Note di Debito da inviare.
     * @param movimenti        l'oggetto ArrayList<Movimento> corrispondente.
     * @throws HeadlessException
     * @throws IOException
     * @throws SQLException
     */
    private void inviaNotaDiDebito(NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException {
    	// The sender and the client are read from the DITTA_PERIOD and CLIENTE_PERIOD tables using
    	// the IDs stored in the Nota di Debito. The dialog's own ditta and cliente fields are not
    	// used for this lookup.
    	Connection conn = null;
    	Ditta d = null;
        Cliente c = null;
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            //Apro una connessione col DB
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            ResultSet result = statement.executeQuery();
            // At most one row is read for each ID. If no row matches, d stays null.
            if (result.next()) { //se ho trovato i dati del mittente nel database...
                String denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, sito, banca, IBAN, banca2, IBAN2;
                String previdenza, regime_fiscale;
                float perc_prev, perc_rit_acc, perc_base_imp_rit_acc, perc_iva;
                boolean bollo_virtuale;
                PI = result.getString("PARTITA_IVA");
                denominazione = result.getString("DENOMINAZIONE");
                sottotitolo = result.getString("SOTTOTITOLO");
                // The NULL check has to come right after the getString call, because wasNull only
                // reports on the last column that was read.
                if (result.wasNull()) //se il vero valore del campo SOTTOTITOLO è NULL
                    sottotitolo = null;
                nome = result.getString("NOME");
                cognome = result.getString("COGNOME");
                CF = result.getString("CF");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                sito = result.getString("SITO_WEB");
                if (result.wasNull()) //se il vero valore del campo SITO_WEB è NULL
                    sito = null;
                banca = result.getString("BANCA");
                IBAN = result.getString("IBAN");
                banca2 = result.getString("BANCA2");
                if (result.wasNull()) //se il vero valore del campo BANCA2 è NULL
                    banca2 = null;
                IBAN2 = result.getString("IBAN2");
                if (result.wasNull()) //se il vero valore del campo IBAN2 è NULL
                    IBAN2 = null;
                previdenza = result.getString("PREVIDENZA");
                perc_prev = result.getFloat("PERC_PREVIDENZA");
                regime_fiscale = result.getString("REGIME_FISCALE");
                perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // A NULL percentage becomes -1 here. Code that reads these values later must treat
                // -1 as "not set", not as a real rate.
                if (result.wasNull()) //se il vero valore del campo PERC_RITENUTA_ACCONTO è NULL
                    perc_rit_acc = -1;
                perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull()) //se il vero valore del campo PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO è NULL
                    perc_base_imp_rit_acc = -1;
                perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull()) //se il vero valore del campo PERC_IVA è NULL
                    perc_iva = -1;
                bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI,
        		indirizzo, comune, provincia, CAP, telefono, fax, email, sito,
        		banca, IBAN, banca2, IBAN2, previdenza, perc_prev, regime_fiscale,
        		perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, ndd.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del cliente cui devo intestare la Nota di Debito,
                				 //nel database...
                String denominazione, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, codice_univoco_fe;
                denominazione = result.getString("DENOMINAZIONE");
                CF = result.getString("CF");
                PI = result.getString("PARTITA_IVA");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                if (result.wasNull()) //se il vero valore del campo TELEFONO è NULL
                    telefono = null;
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull()) //se il vero valore del campo CODICE_UNIVOCO_FE è NULL
                    codice_univoco_fe = null;
                // The sender's partita IVA comes from the dialog's ditta field, not from the
                // PARTITA_IVA column just read.
                c = new Cliente(denominazione, CF, ditta.getPI(),
        		PI, indirizzo, comune, provincia, CAP, telefono, fax,
        		email, codice_univoco_fe, ndd.getIDCliente());
            }
            // This statement is the one prepared for query2; it is closed here before its result
            // set.
            statement.close();
            result.close();
        }
        finally {
        	// The commit and close run only when no client row was built.
        	if (c == null) { //qualora la query sul cliente non abbia restituito
        					 //un risultato...
		        if (conn != null) { //se ho creato una connessione col DB...
		            conn.commit(); //applico i cambiamenti
		            conn.close(); //chiudo la connessione col DB
		        }
        	}
        }
        // The SMTP check comes after the database reads but before any PDF is generated. If the
        // server is missing, no temporary file is written.
        String smtp_server = mainFrame.getSMTPServer();
        if (Utils.isNullOrEmpty(smtp_server)) {
        	JOptionPane.showMessageDialog(this,
                    "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'",
                    "Server SMTP non impostato",
                    JOptionPane.ERROR_MESSAGE);
        	return;
        }
        // The file name joins the partita IVA, the number and the year. For example, partita IVA
        // P, number 7 and year Y give "tmp/Nota_Di_Debito_P_7_Y.pdf". A second call for the same
        // document writes to the same path.
        String path = "tmp" + File.separator +
            "Nota_Di_Debito_" + ditta.getPI() + "_" + ndd.getNumero() + "_" + ndd.getAnno() + ".pdf";
        // The regime strings are matched exactly, with case. Any value not listed here, such as
        // "minimi" in lower case, uses the ordinary layout.
        String rf = d.getRegimeFiscale();
        if (rf.equals("INIZIATIVE_PRODUTTIVE"))
            generaPDFNotaDiDebitoNuoveIniziative(d, c, path, ndd, movimenti);
        else if (rf.equals("MINIMI"))
            generaPDFNotaDiDebitoExMinimi(d, c, path, ndd, movimenti);
        else if (rf.equals("NUOVI_MINIMI"))
            generaPDFNotaDiDebitoNuoviMinimi(d, c, path, ndd, movimenti);
        else //qualsiasi altro regime fiscale...
            generaPDFNotaDiDebitoOrdinario(d, c, path, ndd, movimenti);
        // deleteOnExit keeps the file until the JVM exits, so the mail dialog can still attach it
        // after this method returns.
        File f = new File(path); //il file temporaneo generato
        f.deleteOnExit(); //verrà cancellato alla chiusura del programma
        InvioMailDialog imd = new InvioMailDialog(this);
        // The mail dialog receives the dialog's ditta and cliente fields, not the d and c read
        // above. The null arguments leave the Fattura-related slots empty.
        imd.initialize(
        	ditta, cliente, null, null, ndd, null,
        	path, smtp_server, mainFrame.getMailUser(),
	        mainFrame.getMailPassword(), mainFrame.getMailPort(), mainFrame.isMailSSL()
		);
    }
    
    /**
     * Invia al programma predefinito di lettura dei file pdf una copia di un oggetto
     * Note di Debito proveniente dal database.
     * @param ndd              la Nota di Debito di cui va fatta un'anteprima.
     * @throws HeadlessException
     * @throws IOException
     * @throws SQLException
     */
	private void previewNotaDiDebito(NotaDiDebito ndd) throws HeadlessException, IOException, SQLException {
        //con il codice seguente apro la Nota di Debito appena creata con il programma predefinito per pdf
        if (!Desktop.isDesktopSupported())
            return;
        // Both Desktop checks return quietly, before any database connection is opened. When PDFs
        // cannot be opened, the preview does nothing.
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.OPEN))
            return;
    	Connection conn = null;
    	Ditta d = null;
        Cliente c = null;
		ArrayList<Movimento> movimenti;
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            //Apro una connessione col DB
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
	        // The movements are loaded on the same connection, before the sender and client
	        // queries. Unlike inviaNotaDiDebito, the caller does not pass them in.
	        movimenti = getMovimentiInNotaDiDebito(conn, ndd);
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            ResultSet result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del mittente nel database...
                String denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, sito, banca, IBAN, banca2, IBAN2;
                String previdenza, regime_fiscale;
                float perc_prev, perc_rit_acc, perc_base_imp_rit_acc, perc_iva;
                boolean bollo_virtuale;
                PI = result.getString("PARTITA_IVA");
                denominazione = result.getString("DENOMINAZIONE");
                sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull()) //se il vero valore del campo SOTTOTITOLO è NULL
                    sottotitolo = null;
                nome = result.getString("NOME");
                cognome = result.getString("COGNOME");
                CF = result.getString("CF");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                sito = result.getString("SITO_WEB");
                if (result.wasNull()) //se il vero valore del campo SITO_WEB è NULL
                    sito = null;
                banca = result.getString("BANCA");
                IBAN = result.getString("IBAN");
                banca2 = result.getString("BANCA2");
                if (result.wasNull()) //se il vero valore del campo BANCA2 è NULL
                    banca2 = null;
                IBAN2 = result.getString("IBAN2");
                if (result.wasNull()) //se il vero valore del campo IBAN2 è NULL
                    IBAN2 = null;
                previdenza = result.getString("PREVIDENZA");
                perc_prev = result.getFloat("PERC_PREVIDENZA");
                regime_fiscale = result.getString("REGIME_FISCALE");
                perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // As in the other readers, -1 means the column was NULL.
                if (result.wasNull()) //se il vero valore del campo PERC_RITENUTA_ACCONTO è NULL
                    perc_rit_acc = -1;
                perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull()) //se il vero valore del campo PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO è NULL
                    perc_base_imp_rit_acc = -1;
                perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull()) //se il vero valore del campo PERC_IVA è NULL
                    perc_iva = -1;
                bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI,
        		indirizzo, comune, provincia, CAP, telefono, fax, email, sito,
        		banca, IBAN, banca2, IBAN2, previdenza, perc_prev, regime_fiscale,
        		perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, ndd.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del cliente cui devo intestare la stampa,
            					 //nel database...
                String denominazione, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, codice_univoco_fe;
                denominazione = result.getString("DENOMINAZIONE");
                CF = result.getString("CF");
                PI = result.getString("PARTITA_IVA");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                if (result.wasNull()) //se il vero valore del campo TELEFONO è NULL
                    telefono = null;
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull()) //se il vero valore del campo CODICE_UNIVOCO_FE è NULL
                    codice_univoco_fe = null;
                c = new Cliente(denominazione, CF, ditta.getPI(),
        		PI, indirizzo, comune, provincia, CAP, telefono, fax,
        		email, codice_univoco_fe, ndd.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
        	if (c == null) { //qualora la query sul cliente non abbia restituito
        					 //un risultato...
		        if (conn != null) { //se ho creato una connessione col DB...
		            conn.commit(); //applico i cambiamenti
		            conn.close(); //chiudo la connessione col DB
		        }
        	}
        }
        // This uses the same temporary path pattern as the mail method, so a preview and a mail of
        // the same document overwrite one file.
        String path = "tmp" + File.separator +
			"Nota_Di_Debito_" + ditta.getPI() + "_" + ndd.getNumero() + "_" + ndd.getAnno() + ".pdf";
        String rf = d.getRegimeFiscale();
        if (rf.equals("INIZIATIVE_PRODUTTIVE"))
            generaPDFNotaDiDebitoNuoveIniziative(d, c, path, ndd, movimenti);
        else if (rf.equals("MINIMI"))
            generaPDFNotaDiDebitoExMinimi(d, c, path, ndd, movimenti);
        else if (rf.equals("NUOVI_MINIMI"))
            generaPDFNotaDiDebitoNuoviMinimi(d, c, path, ndd, movimenti);
        else //qualsiasi altro regime fiscale...
            generaPDFNotaDiDebitoOrdinario(d, c, path, ndd, movimenti);
        // The preview copy is kept only for this run of the program.
        File f = new File(path); //il file temporaneo generato
        f.deleteOnExit(); //verrà cancellato alla chiusura del programma
        try {
            // The canonical path is passed so the viewer gets an absolute location and not one
            // relative to the working directory.
            desktop.open(f.getCanonicalFile());
        }
        catch (IOException e) {
            // A failure to launch the viewer is shown to the user and not propagated. Errors from
            // the database or from PDF generation still propagate.
            Utils.showFileNotOpened(this, f);
        }
    }
	
	/** 
     * Dato un oggetto Fattura proveniente dal DB, esegue un salvataggio su disco di una sua copia
     * in formato pdf.
     * @param fattura          l'oggetto Fattura da esportare.
     * @param movimenti        l'oggetto ArrayList<Movimento> corrispondente.
     * @throws IOException
     * @throws SQLException
     * @throws HeadlessException
     * @throws WriterException
     */
	private void esportaPDFFattura(Fattura fattura, ArrayList<Movimento> movimenti)
	throws IOException, SQLException, HeadlessException, WriterException {
    	// Sender and client are loaded the same way as for the Nota di Debito, using the Fattura's
    	// IDs.
    	Connection conn = null;
    	Ditta d = null;
        Cliente c = null;
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            //Apro una connessione col DB
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del mittente nel database...
                String denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, sito, banca, IBAN, banca2, IBAN2;
                String previdenza, regime_fiscale;
                float perc_prev, perc_rit_acc, perc_base_imp_rit_acc, perc_iva;
                boolean bollo_virtuale;
                PI = result.getString("PARTITA_IVA");
                denominazione = result.getString("DENOMINAZIONE");
                sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull()) //se il vero valore del campo SOTTOTITOLO è NULL
                    sottotitolo = null;
                nome = result.getString("NOME");
                cognome = result.getString("COGNOME");
                CF = result.getString("CF");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                sito = result.getString("SITO_WEB");
                if (result.wasNull()) //se il vero valore del campo SITO_WEB è NULL
                    sito = null;
                banca = result.getString("BANCA");
                IBAN = result.getString("IBAN");
                banca2 = result.getString("BANCA2");
                if (result.wasNull()) //se il vero valore del campo BANCA2 è NULL
                    banca2 = null;
                IBAN2 = result.getString("IBAN2");
                if (result.wasNull()) //se il vero valore del campo IBAN2 è NULL
                    IBAN2 = null;
                previdenza = result.getString("PREVIDENZA");
                perc_prev = result.getFloat("PERC_PREVIDENZA");
                regime_fiscale = result.getString("REGIME_FISCALE");
                perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // -1 marks a NULL percentage for the PDF generators.
                if (result.wasNull()) //se il vero valore del campo PERC_RITENUTA_ACCONTO è NULL
                    perc_rit_acc = -1;
                perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull()) //se il vero valore del campo PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO è NULL
                    perc_base_imp_rit_acc = -1;
                perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull()) //se il vero valore del campo PERC_IVA è NULL
                    perc_iva = -1;
                bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI,
        		indirizzo, comune, provincia, CAP, telefono, fax, email, sito,
        		banca, IBAN, banca2, IBAN2, previdenza, perc_prev, regime_fiscale,
        		perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, fattura.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del cliente cui devo intestare la Fattura,
            					 //nel database...
                String denominazione, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, codice_univoco_fe;
                denominazione = result.getString("DENOMINAZIONE");
                CF = result.getString("CF");
                PI = result.getString("PARTITA_IVA");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                if (result.wasNull()) //se il vero valore del campo TELEFONO è NULL
                    telefono = null;
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull()) //se il vero valore del campo CODICE_UNIVOCO_FE è NULL
                    codice_univoco_fe = null;
                c = new Cliente(denominazione, CF, ditta.getPI(),
        		PI, indirizzo, comune, provincia, CAP, telefono, fax,
        		email, codice_univoco_fe, fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
        	if (c == null) { //qualora la query sul cliente non abbia restituito
        					 //un risultato...
		        if (conn != null) { //se ho creato una connessione col DB...
		            conn.commit(); //applico i cambiamenti
		            conn.close(); //chiudo la connessione col DB
		        }
        	}
        }
        MyFileView mfv = new MyFileView(); //vista con le icone dei tipi di file
        // The chooser starts in the working directory, and only PDF files are listed.
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false); //toglie il tipo "Tutti i file" dai
                                                   //filtri in uso
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file"); //titolo del dialog di selezione
        chooser.setFileFilter(new PDFFilter()); //aggiungo il filtro per file pdf
        chooser.setMultiSelectionEnabled(false); //non permetto la selezione multipla
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); //permetto di scegliere solo file e non cartelle
        // The suggested name follows the pattern Fattura_<partita IVA>_<number>_<year>.pdf, for
        // example "Fattura_P_12_Y.pdf" for number 12.
        chooser.setSelectedFile(new File("Fattura_" + ditta.getPI() + "_" + fattura.getNumero() + "_" +
        	fattura.getAnno() + ".pdf")); //il nome predefinito del file
        int returnVal = chooser.showSaveDialog(this); //mostra il dialog per la scelta del
                                                      //salvataggio del file
        if (returnVal == JFileChooser.APPROVE_OPTION) { //se ho scelto un file...
            File f = chooser.getSelectedFile();
            // The extension check runs on the chosen File, but the suffix is added to the
            // canonical path string. Choosing "out" gives "<dir>/out.pdf", while "out.PDF" is
            // accepted unchanged because the comparison ignores case.
            String str = f.getCanonicalPath();
            if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf")) //se l'utente non ha scritto l'estensione pdf... 
                str += ".pdf"; //la aggiunge automaticamente
            // The existence check runs on the final name, including any added ".pdf". Only an
            // explicit No cancels. Closing the confirm box returns CLOSED_OPTION, and the export
            // goes on.
            if (new File(str).isFile()) { //se il file esiste già...
                int resp = JOptionPane.showConfirmDialog(this,
                    "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?",
                    "File già esistente",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION)
                    return;
            }
            // The regime dispatch is the same as for the Nota di Debito: exact matches, and
            // everything else uses the ordinary layout.
            String rf = d.getRegimeFiscale();
            boolean ok;
            if (rf.equals("INIZIATIVE_PRODUTTIVE"))
                ok = generaPDFFatturaNuoveIniziative(d, c, str, fattura, movimenti);
            else if (rf.equals("MINIMI"))
                ok = generaPDFFatturaExMinimi(d, c, str, fattura, movimenti);
            else if (rf.equals("NUOVI_MINIMI"))
                ok = generaPDFFatturaNuoviMinimi(d, c, str, fattura, movimenti);
            else //qualsiasi altro regime fiscale...
                ok = generaPDFFatturaOrdinario(d, c, str, fattura, movimenti);
            // A false result from a generator stops the method before the success message and
            // before the file is opened.
            if (!ok)
                return;
            JOptionPane.showMessageDialog(this, "Fattura esportata correttamente",
				"Fattura esportata", JOptionPane.INFORMATION_MESSAGE);
	        // desktop stays null whenever canOpenFile is false, so it is used only inside the
	        // guarded block.
	        Desktop desktop = null;
	        boolean canOpenFile;
	        if (Desktop.isDesktopSupported()) {
	            desktop = Desktop.getDesktop();
	            canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
	        }
	        else
	        	canOpenFile = false;
	        if (canOpenFile) {
		        try {
		            // f is reassigned to the final path with ".pdf", so the error message shows
		            // the file that was actually written.
		            f = new File(str).getCanonicalFile();
		            desktop.open(f);
		        }
		        catch (IOException e) {
		            Utils.showFileNotOpened(this, f);
		        }
	        }
        }
	}

}
