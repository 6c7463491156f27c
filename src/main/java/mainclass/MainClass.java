/*
 * Starts the desktop application: it prepares Swing, applies any pending data import by swapping
 * the db, db_new and db_backup directories, and then opens the embedded Derby database kept under
 * the working directory. An existing database has its schema upgraded by a series of
 * probe-then-alter helpers. When the first connection fails, the database is created with
 * create=true and the full current schema is built in one pass. An activation key read from
 * props.properties then decides whether the key dialog or the main frame is shown; the main frame
 * receives the open connection. initializeMainFrame reopens the same database for later callers
 * and relies on main having set derby.system.home.
 */
package mainclass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import userinterface.keydialog.KeyDialog;
import userinterface.mainframe.MainFrame;

import utils.Utils;

/**
 * Has only static members and holds no state of its own; main and initializeMainFrame reach the
 * same database only through the Derby system home that main sets.
 */
public class MainClass {

	/**
	 * The order of steps matters: Swing settings, then the directory swap, then the Derby home,
	 * the driver and the connection, and only then the key check and the UI, which receive the
	 * connection.
	 */
	public static void main(String[] args)
	{
		// The empty default lets toLowerCase run even when the property is absent; for example
		// "Mac OS X" becomes "mac os x", which contains "mac".
		String OSName = System.getProperty("os.name", "").toLowerCase();
        if(OSName.contains("mac"))
		{
			// These properties move the Swing menu bar to the macOS screen menu bar and set the
			// application menu name; they are set before any Swing component exists.
			System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.macos.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Personal Invoicer Pro");
		}
		try
		{
			// Any failure to apply the system look and feel is ignored, so Swing keeps its
			// default; it is set before any dialog, including those checkNewData may show.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
    	{
    		
    	}
		try
		{
			// Runs before the driver is loaded and before any connection is opened, so the db
			// directory is replaced while no connection uses it; an IOException from it goes
			// straight to the outer catch and nothing else starts.
			checkNewData();
			// user.dir is the working directory, not the home directory; it is the same base as
			// the relative paths in checkNewData, so a working directory of /opt/app gives
			// /opt/app/db.
			String userHomeDir = System.getProperty("user.dir", ".");
	        String databaseDir = userHomeDir + File.separator + "db";
	        // Derby reads this when the embedded engine boots, so it has to be set before the
	        // driver is loaded and the first connection is made.
	        System.setProperty("derby.system.home", databaseDir);
	        // Loading the class registers the embedded driver with DriverManager.
	        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
	        Connection dbConnection = null;
	        // Without the create attribute, connecting fails with an SQLException when the
	        // database does not exist yet, and that failure selects the creation branch below.
	        String strUrl = "jdbc:derby:PersonalInvoicerDB";
	        try
	        {
	            dbConnection = DriverManager.getConnection(strUrl);
	            
	            // aggiornamenti dello schema per retrocompatibilità
	            createColumnCodiceUnivocoFE(dbConnection);
	            // Each helper adds a column or table only when its probe fails, so running them at
	            // every start on an already upgraded database changes nothing.
	            createColumnAcconto(dbConnection);
	            createColumnBanca2(dbConnection);
	            createColumnIban2(dbConnection);
	            renamePrezzoColumns(dbConnection);
	            createTableMovimentoPreferito(dbConnection);
	            createColumnBolloVirtuale(dbConnection);
	        }
	        catch(SQLException e)
	        {
	            // With create=true Derby creates the database. The schema built here already has
	            // every column, name and table the upgrade helpers add, so those helpers are not
	            // called on this path.
	            strUrl = strUrl + ";create=true";
	            dbConnection = DriverManager.getConnection(strUrl);
	            StringBuilder sb = new StringBuilder();
	            // Tables are created parents first because each FOREIGN KEY must name an existing
	            // table: UTENTE before DITTA, DITTA before the period tables and CLIENTE, and
	            // FATTURA and AVVISO_FATTURA before MOVIMENTO.
	            sb.append("CREATE TABLE UTENTE (");
	            sb.append("NOME_UTENTE VARCHAR(20) PRIMARY KEY NOT NULL,");
	            sb.append("PASSWORD VARCHAR(20) NOT NULL,");
	            sb.append("DATA_CREAZIONE DATE NOT NULL,");
	            sb.append("PRIVILEGI INTEGER NOT NULL");
	            sb.append(")");
	            Statement statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            // One row per VAT number, each tied to an existing UTENTE row.
	            sb.append("CREATE TABLE DITTA (");
	            sb.append("PARTITA_IVA VARCHAR(20) PRIMARY KEY NOT NULL,");
	            sb.append("NOME_UTENTE VARCHAR(20) NOT NULL,");
	            sb.append("FOREIGN KEY(NOME_UTENTE) REFERENCES UTENTE(NOME_UTENTE) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            // Several rows may share one PARTITA_IVA, each with its own DATA_DA; DATA_A is
	            // nullable, so a row can have no end date.
	            sb.append("CREATE TABLE DITTA_PERIOD (");
	            // The identity numbers rows 1, 2, 3 and so on when no ID is given; GENERATED BY
	            // DEFAULT still accepts an explicit ID on insert.
	            sb.append("ID INTEGER NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1),");
	            sb.append("DENOMINAZIONE VARCHAR(100) NOT NULL,");
	            sb.append("SOTTOTITOLO VARCHAR(100),");
	            sb.append("NOME VARCHAR(100) NOT NULL,");
	            sb.append("COGNOME VARCHAR(100) NOT NULL,");
	            sb.append("CF VARCHAR(20) NOT NULL,");
	            sb.append("PARTITA_IVA VARCHAR(20) NOT NULL,");
	            sb.append("INDIRIZZO VARCHAR(100) NOT NULL,");
	            sb.append("COMUNE VARCHAR(100) NOT NULL,");
	            sb.append("PROVINCIA VARCHAR(100) NOT NULL,");
	            sb.append("CAP INTEGER NOT NULL,");
	            sb.append("TELEFONO VARCHAR(20) NOT NULL,");
	            sb.append("FAX VARCHAR(20),");
	            sb.append("EMAIL VARCHAR(100),");
	            sb.append("SITO_WEB VARCHAR(100),");
	            sb.append("BANCA VARCHAR(100) NOT NULL,");
	            sb.append("IBAN VARCHAR(30) NOT NULL,");
	            sb.append("BANCA2 VARCHAR(100),");
	            sb.append("IBAN2 VARCHAR(30),");
	            sb.append("PREVIDENZA VARCHAR(100) NOT NULL,");
	            sb.append("PERC_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("REGIME_FISCALE VARCHAR(100) NOT NULL,");
	            sb.append("PERC_RITENUTA_ACCONTO FLOAT,");
	            sb.append("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO FLOAT,");
	            sb.append("PERC_IVA FLOAT,");
	            sb.append("BOLLO_VIRTUALE BOOLEAN NOT NULL,");
	            sb.append("DATA_DA DATE NOT NULL,");
	            sb.append("DATA_A DATE,");
	            sb.append("FOREIGN KEY(PARTITA_IVA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE CLIENTE (");
	            sb.append("CF VARCHAR(20) NOT NULL,");
	            sb.append("PARTITA_IVA VARCHAR(20) NOT NULL,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            // The key includes PI_DITTA, so the same CF and PARTITA_IVA pair can be stored
	            // once under each company.
	            sb.append("CONSTRAINT pk_Cliente PRIMARY KEY(CF, PARTITA_IVA, PI_DITTA),");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE CLIENTE_PERIOD (");
	            sb.append("ID INTEGER NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1),");
	            sb.append("DENOMINAZIONE VARCHAR(100) NOT NULL,");
	            sb.append("CF VARCHAR(20) NOT NULL,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            sb.append("PARTITA_IVA VARCHAR(20) NOT NULL,");
	            sb.append("INDIRIZZO VARCHAR(100) NOT NULL,");
	            sb.append("COMUNE VARCHAR(100) NOT NULL,");
	            sb.append("PROVINCIA VARCHAR(100) NOT NULL,");
	            sb.append("CAP INTEGER NOT NULL,");
	            sb.append("TELEFONO VARCHAR(20),");
	            sb.append("FAX VARCHAR(20),");
	            sb.append("EMAIL VARCHAR(100),");
	            sb.append("CODICE_UNIVOCO_FE VARCHAR(20),");
	            sb.append("DATA_DA DATE NOT NULL,");
	            sb.append("DATA_A DATE,");
	            // A client period must match an existing CLIENTE row on the full three-column key,
	            // and its PI_DITTA must also exist in DITTA.
	            sb.append("FOREIGN KEY(CF, PARTITA_IVA, PI_DITTA) REFERENCES CLIENTE(CF, PARTITA_IVA, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE AVVISO_FATTURA (");
	            sb.append("NUMERO INTEGER NOT NULL,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            sb.append("ID_DITTA INTEGER NOT NULL,");
	            sb.append("CF_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("PI_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("ID_CLIENTE INTEGER NOT NULL,");
	            sb.append("ANNO INTEGER NOT NULL,");
	            sb.append("DATA DATE NOT NULL,");
	            sb.append("IMPORTO_TOTALE FLOAT NOT NULL,");
	            sb.append("IVA FLOAT NOT NULL,");
	            sb.append("RITENUTA_ACCONTO FLOAT NOT NULL,");
	            sb.append("CONTRIBUTO_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_IVA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_RITENUTA_ACCONTO FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("BOLLO FLOAT NOT NULL,");
	            sb.append("MODALITA_PAGAMENTO VARCHAR(50) NOT NULL,");
	            sb.append("BANCA VARCHAR(100),");
	            sb.append("IBAN VARCHAR(30),");
	            sb.append("NOTE VARCHAR(200),");
	            sb.append("ESIGIBILITA_DIFFERITA BOOLEAN NOT NULL,");
	            sb.append("TOTALE_FISSATO FLOAT,");
	            // Numbers are unique per year and company, so number 1 can appear once in each
	            // year and once for each company.
	            sb.append("CONSTRAINT pk_Avviso_Fattura PRIMARY KEY(NUMERO, ANNO, PI_DITTA),");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION,");
	            // Besides the stable company and client keys, each document points by ID to one
	            // specific DITTA_PERIOD row and one specific CLIENTE_PERIOD row.
	            sb.append("FOREIGN KEY(ID_DITTA) REFERENCES DITTA_PERIOD(ID) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(CF_CLIENTE, PI_CLIENTE, PI_DITTA) REFERENCES CLIENTE(CF, PARTITA_IVA, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_CLIENTE) REFERENCES CLIENTE_PERIOD(ID) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE FATTURA (");
	            sb.append("NUMERO INTEGER NOT NULL,");
	            // NUMERO_AVVISO_FATTURA, ANNO_AVVISO_FATTURA and DATA_AVVISO_FATTURA are nullable,
	            // and FATTURA declares no foreign key to AVVISO_FATTURA.
	            sb.append("NUMERO_AVVISO_FATTURA INTEGER,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            sb.append("ID_DITTA INTEGER NOT NULL,");
	            sb.append("CF_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("PI_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("ID_CLIENTE INTEGER NOT NULL,");
	            sb.append("ANNO INTEGER NOT NULL,");
	            sb.append("DATA DATE NOT NULL,");
	            sb.append("ANNO_AVVISO_FATTURA INTEGER,");
	            sb.append("DATA_AVVISO_FATTURA DATE,");
	            sb.append("IMPORTO_TOTALE FLOAT NOT NULL,");
	            sb.append("IVA FLOAT NOT NULL,");
	            sb.append("RITENUTA_ACCONTO FLOAT NOT NULL,");
	            sb.append("CONTRIBUTO_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_IVA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_RITENUTA_ACCONTO FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("BOLLO FLOAT NOT NULL,");
	            sb.append("MODALITA_PAGAMENTO VARCHAR(50) NOT NULL,");
	            sb.append("BANCA VARCHAR(100),");
	            sb.append("IBAN VARCHAR(30),");
	            sb.append("NOTE VARCHAR(200),");
	            sb.append("ESIGIBILITA_DIFFERITA BOOLEAN NOT NULL,");
	            sb.append("TOTALE_FISSATO FLOAT,");
	            sb.append("CONSTRAINT pk_Fattura PRIMARY KEY(NUMERO, ANNO, PI_DITTA),");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_DITTA) REFERENCES DITTA_PERIOD(ID) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(CF_CLIENTE, PI_CLIENTE, PI_DITTA) REFERENCES CLIENTE(CF, PARTITA_IVA, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_CLIENTE) REFERENCES CLIENTE_PERIOD(ID) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE MOVIMENTO (");
	            sb.append("CF_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("PI_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            // These document references are nullable; under standard SQL a composite foreign
	            // key with any null column is not checked, so a movement may point to no invoice
	            // at all.
	            sb.append("NUMERO_FATTURA INTEGER,");
	            sb.append("ANNO_FATTURA INTEGER,");
	            sb.append("NUMERO_AVVISO_FATTURA INTEGER,");
	            sb.append("ANNO_AVVISO_FATTURA INTEGER,");
	            sb.append("NUMERO_NOTA_CREDITO INTEGER,");
	            sb.append("ANNO_NOTA_CREDITO INTEGER,");
	            sb.append("NUMERO_NOTA_DEBITO INTEGER,");
	            sb.append("ANNO_NOTA_DEBITO INTEGER,");
	            sb.append("DATA DATE NOT NULL,");
	            sb.append("DESCRIZIONE VARCHAR(150) NOT NULL,");
	            sb.append("IMPORTO FLOAT NOT NULL,");
	            sb.append("CODICE_ESENZIONE VARCHAR(50),");
	            sb.append("ACCONTO BOOLEAN NOT NULL,");
	            // Because DATA and DESCRIZIONE are part of the key, two movements for the same
	            // client and company on the same date with the same description cannot both be
	            // stored.
	            sb.append("CONSTRAINT pk_Movimento PRIMARY KEY(DATA, DESCRIZIONE, CF_CLIENTE, PI_CLIENTE, PI_DITTA),");
	            sb.append("FOREIGN KEY(CF_CLIENTE, PI_CLIENTE, PI_DITTA) REFERENCES CLIENTE(CF, PARTITA_IVA, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(NUMERO_FATTURA, ANNO_FATTURA, PI_DITTA) REFERENCES FATTURA(NUMERO, ANNO, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(NUMERO_AVVISO_FATTURA, ANNO_AVVISO_FATTURA, PI_DITTA) REFERENCES AVVISO_FATTURA(NUMERO, ANNO, PI_DITTA) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE NOTA_DI_DEBITO (");
	            sb.append("NUMERO INTEGER NOT NULL,");
	            // The invoice a note refers to is required, but no foreign key to FATTURA is
	            // declared for NUMERO_FATTURA and ANNO_FATTURA.
	            sb.append("NUMERO_FATTURA INTEGER NOT NULL,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            sb.append("ID_DITTA INTEGER NOT NULL,");
	            sb.append("CF_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("PI_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("ID_CLIENTE INTEGER NOT NULL,");
	            sb.append("ANNO INTEGER NOT NULL,");
	            sb.append("DATA DATE NOT NULL,");
	            sb.append("ANNO_FATTURA INTEGER NOT NULL,");
	            sb.append("DATA_FATTURA DATE NOT NULL,");
	            sb.append("IMPORTO_TOTALE FLOAT NOT NULL,");
	            sb.append("IVA FLOAT NOT NULL,");
	            sb.append("CONTRIBUTO_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_IVA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("MODALITA_PAGAMENTO VARCHAR(50) NOT NULL,");
	            sb.append("BANCA VARCHAR(100),");
	            sb.append("IBAN VARCHAR(30),");
	            sb.append("NOTE VARCHAR(200),");
	            sb.append("CONSTRAINT pk_Nota_di_debito PRIMARY KEY(NUMERO, ANNO, PI_DITTA),");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_DITTA) REFERENCES DITTA_PERIOD(ID) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(CF_CLIENTE, PI_CLIENTE, PI_DITTA) REFERENCES CLIENTE(CF, PARTITA_IVA, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_CLIENTE) REFERENCES CLIENTE_PERIOD(ID) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE NOTA_DI_CREDITO (");
	            sb.append("NUMERO INTEGER NOT NULL,");
	            sb.append("NUMERO_FATTURA INTEGER NOT NULL,");
	            sb.append("PI_DITTA VARCHAR(20) NOT NULL,");
	            sb.append("ID_DITTA INTEGER NOT NULL,");
	            sb.append("CF_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("PI_CLIENTE VARCHAR(20) NOT NULL,");
	            sb.append("ID_CLIENTE INTEGER NOT NULL,");
	            sb.append("ANNO INTEGER NOT NULL,");
	            sb.append("DATA DATE NOT NULL,");
	            sb.append("ANNO_FATTURA INTEGER NOT NULL,");
	            sb.append("DATA_FATTURA DATE NOT NULL,");
	            sb.append("IMPORTO_TOTALE FLOAT NOT NULL,");
	            sb.append("IVA FLOAT NOT NULL,");
	            sb.append("CONTRIBUTO_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_IVA FLOAT NOT NULL,");
	            sb.append("PERCENTUALE_PREVIDENZA FLOAT NOT NULL,");
	            sb.append("MODALITA_PAGAMENTO VARCHAR(50) NOT NULL,");
	            sb.append("BANCA VARCHAR(100),");
	            sb.append("IBAN VARCHAR(30),");
	            sb.append("NOTE VARCHAR(200),");
	            sb.append("CONSTRAINT pk_Nota_di_credito PRIMARY KEY(NUMERO, ANNO, PI_DITTA),");
	            sb.append("FOREIGN KEY(PI_DITTA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_DITTA) REFERENCES DITTA_PERIOD(ID) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(CF_CLIENTE, PI_CLIENTE, PI_DITTA) REFERENCES CLIENTE(CF, PARTITA_IVA, PI_DITTA) ON DELETE NO ACTION,");
	            sb.append("FOREIGN KEY(ID_CLIENTE) REFERENCES CLIENTE_PERIOD(ID) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	            sb = new StringBuilder();
	            sb.append("CREATE TABLE MOVIMENTO_PREFERITO (");
	            // Same definition as the one in createTableMovimentoPreferito; a change to one
	            // should be made to the other, or new and upgraded databases will differ.
	            sb.append("ID INTEGER NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1),");
	            sb.append("DESCRIZIONE VARCHAR(150) NOT NULL,");
	            sb.append("PARTITA_IVA VARCHAR(20) NOT NULL,");
	            sb.append("FOREIGN KEY(PARTITA_IVA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION");
	            sb.append(")");
	            statement = dbConnection.createStatement();
	            statement.execute(sb.toString());
	        }
	        finally
	        {
	            // The finally block runs after either branch. dbConnection is null only when the
	            // create=true connection also failed, and the exception thrown here then replaces
	            // that SQLException before it reaches the outer catch.
	            if(dbConnection == null)
	        	{
	        		throw new Exception("Connessione al database non riuscita: controllare che un'istanza di Personal Invoicer Pro non sia già attiva");
	        	}
	            
	            boolean go = true;
	            // Stays empty when the properties file is missing, and the empty key is then
	            // passed to the format check.
	            String activation_key = "";
	            Properties prop = new Properties();
	            // A relative path, resolved against the working directory like the db directories.
	            File propertiesFile = new File("props.properties");
	            if(!propertiesFile.isFile())
	            {
	            	go = false;
	            }
	            
	            if(go)
	            {
	            	// Reads standard key=value lines; a file without activation-key yields the
	            	// empty default.
	            	prop.load(new FileInputStream(propertiesFile));	
	            	activation_key = prop.getProperty("activation-key", "");
	            }	           
	            
	            // The format check comes first; the validity check runs only for keys whose format
	            // passed.
	            if(!Utils.checkActivationKeyCorrectness(activation_key))
	            {
	            	// chiave di attivazione mancante o in formato non valido
	            	KeyDialog keyDialog = new KeyDialog();
	        		// Only the key dialog is set up on this branch; the main frame is not opened
	        		// here.
	        		keyDialog.initialize();
	            }
	            else
	            {
	            	if(!Utils.checkActivationKeyValidity(activation_key))
		            {
		            	// On a well-formed but invalid key, the key dialog is set up before the
		            	// error message box is shown.
		            	KeyDialog keyDialog = new KeyDialog();
		        		keyDialog.initialize();
		        		
		        		JOptionPane.showMessageDialog(null, "Chiave di attivazione scaduta.\n\nPer richiedere una nuova chiave contattare il produttore del software.", "Chiave di attivazione scaduta", JOptionPane.ERROR_MESSAGE);
		            }
	            	else // chiave di attivazione corretta
	            	{
	            		MainFrame mf = new MainFrame();
	        	        // The main frame receives the connection opened above and the key as read
	        	        // from the file.
	        	        mf.initialize(dbConnection, activation_key);
	            	}
	            }	            
	                
	            // The commit and close run after whichever dialog or frame initialization has
	            // returned.
	            if(dbConnection != null)
	            {
	            	dbConnection.commit();
			        dbConnection.close();
	            }
	        }
		}
		catch(Exception e)
		{
			// Every startup failure ends here and is shown through Utils.showException with no
			// parent window. This includes an IOException from checkNewData, an SQLException from
			// connecting, creating or altering tables, and the connection-failure exception thrown
			// above.
			Utils.showException(e, null);
		}
	}
	
	/**
	 * Any SQLException from the probe query is taken to mean the column is missing, and the column
	 * is then added. If the ALTER itself fails, its SQLException propagates to the caller.
	 */
	private static void createColumnCodiceUnivocoFE(Connection dbConnection) throws SQLException
	{
		Statement statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT CODICE_UNIVOCO_FE FROM CLIENTE_PERIOD");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE CLIENTE_PERIOD ADD CODICE_UNIVOCO_FE VARCHAR(20) DEFAULT NULL");
		}
		statement.close();
	}
	
	/**
	 * CF_CLIENTE is part of MOVIMENTO's primary key and cannot be null, so the WHERE clause
	 * matches no rows; the query only checks that the column name is valid. The new column is NOT
	 * NULL with DEFAULT FALSE, so existing rows receive false.
	 */
	private static void createColumnAcconto(Connection dbConnection) throws SQLException
	{
		Statement statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT ACCONTO FROM MOVIMENTO WHERE CF_CLIENTE IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE MOVIMENTO ADD ACCONTO BOOLEAN DEFAULT FALSE NOT NULL");
		}
		statement.close();
	}
	
	/**
	 * Runs five probe-and-add pairs: BANCA2 on DITTA_PERIOD, then BANCA on AVVISO_FATTURA,
	 * FATTURA, NOTA_DI_CREDITO and NOTA_DI_DEBITO. Each pair uses its own Statement, which is
	 * closed before the next is created. The IS NULL filters are on key columns, so each probe
	 * returns no rows.
	 */
	private static void createColumnBanca2(Connection dbConnection) throws SQLException
	{
		Statement statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT BANCA2 FROM DITTA_PERIOD WHERE ID IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE DITTA_PERIOD ADD BANCA2 VARCHAR(100) DEFAULT NULL");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT BANCA FROM AVVISO_FATTURA WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE AVVISO_FATTURA ADD BANCA VARCHAR(100)");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT BANCA FROM FATTURA WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE FATTURA ADD BANCA VARCHAR(100)");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT BANCA FROM NOTA_DI_CREDITO WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE NOTA_DI_CREDITO ADD BANCA VARCHAR(100)");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT BANCA FROM NOTA_DI_DEBITO WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE NOTA_DI_DEBITO ADD BANCA VARCHAR(100)");
		}
		statement.close();
	}
	
	/**
	 * Applies the same pattern as createColumnBanca2 to IBAN2 on DITTA_PERIOD and IBAN on the four
	 * document tables, with VARCHAR(30) as in the creation schema.
	 */
	private static void createColumnIban2(Connection dbConnection) throws SQLException
	{		
		Statement statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT IBAN2 FROM DITTA_PERIOD WHERE ID IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE DITTA_PERIOD ADD IBAN2 VARCHAR(30) DEFAULT NULL");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT IBAN FROM AVVISO_FATTURA WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE AVVISO_FATTURA ADD IBAN VARCHAR(30)");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT IBAN FROM FATTURA WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE FATTURA ADD IBAN VARCHAR(30)");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT IBAN FROM NOTA_DI_CREDITO WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE NOTA_DI_CREDITO ADD IBAN VARCHAR(30)");
		}
		statement.close();
		statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT IBAN FROM NOTA_DI_DEBITO WHERE NUMERO IS NULL");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE NOTA_DI_DEBITO ADD IBAN VARCHAR(30)");
		}
		statement.close();
	}
	
	/**
	 * Renames the PREZZO columns to the IMPORTO names used by the creation schema. Any
	 * SQLException from the batch is ignored whichever rename caused it, so a database that
	 * already uses the new names does not stop startup.
	 */
	private static void renamePrezzoColumns(Connection dbConnection) throws SQLException
	{
		Statement statement = dbConnection.createStatement();
		try
		{
			statement.addBatch("RENAME COLUMN AVVISO_FATTURA.PREZZO_TOTALE TO IMPORTO_TOTALE");
			statement.addBatch("RENAME COLUMN FATTURA.PREZZO_TOTALE TO IMPORTO_TOTALE");
			statement.addBatch("RENAME COLUMN MOVIMENTO.PREZZO TO IMPORTO");
			statement.addBatch("RENAME COLUMN NOTA_DI_DEBITO.PREZZO_TOTALE TO IMPORTO_TOTALE");
			statement.addBatch("RENAME COLUMN NOTA_DI_CREDITO.PREZZO_TOTALE TO IMPORTO_TOTALE");
			statement.executeBatch();
		}
		catch(SQLException e)
		{
		}		
		statement.close();		
	}
	
	/**
	 * SELECT * only tests whether the table exists; any SQLException leads to creating it with the
	 * same definition used by the creation path in main.
	 */
	private static void createTableMovimentoPreferito(Connection dbConnection) throws SQLException
	{
        Statement statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT * FROM MOVIMENTO_PREFERITO");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creata
			StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE MOVIMENTO_PREFERITO (");
            sb.append("ID INTEGER NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1),");
            sb.append("DESCRIZIONE VARCHAR(150) NOT NULL,");
            sb.append("PARTITA_IVA VARCHAR(20) NOT NULL,");
            sb.append("FOREIGN KEY(PARTITA_IVA) REFERENCES DITTA(PARTITA_IVA) ON DELETE NO ACTION");
            sb.append(")");
            statement.execute(sb.toString());
		}
        statement.close();
	}
	
	/**
	 * NOT NULL with DEFAULT FALSE gives every existing company period row the value false when the
	 * column is added.
	 */
	private static void createColumnBolloVirtuale(Connection dbConnection) throws SQLException
	{
		Statement statement = dbConnection.createStatement();
		try
		{
			statement.execute("SELECT BOLLO_VIRTUALE FROM DITTA_PERIOD");
		}
		catch(SQLException e)
		{
			// non esiste, quindi va creato
			statement.execute("ALTER TABLE DITTA_PERIOD ADD BOLLO_VIRTUALE BOOLEAN NOT NULL DEFAULT FALSE");
		}
		statement.close();
	}
	
	// ------------------------------------------------------------------ UTILS ---------------------------------------------------------------------------
	
	private static void checkNewData() throws IOException
	{
		// All four paths are relative to the working directory, the same base used for
		// derby.system.home in main.
		File dirDB = new File("db");
		File dirDB_new = new File("db_new");
		File dirDB_backup = new File("db_backup");
		File dirDB_corrupted = new File("db_corrupted");
		// An import happens only when a db_new directory exists; otherwise the method returns
		// without touching anything.
		if(dirDB_new.isDirectory())	// importo i dati
		{
			// An old backup is removed first so the new one starts empty. If it cannot be removed,
			// the method returns before db is changed.
			if(dirDB_backup.isDirectory()) // presente db_backup
			{
				// elimino db_backup
				boolean b = Utils.deleteDir(dirDB_backup);
				if(!b)
				{
					JOptionPane.showMessageDialog(null, "Non è stato possibile eliminare la directory\n\n" + dirDB_backup.getCanonicalPath() + "\n\nSono stati ripristinati i dati di partenza", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// faccio il backup del vecchio database
			Utils.copyDir(dirDB, dirDB_backup);
			
			// elimino il vecchio database
			boolean b = Utils.deleteDir(dirDB);
			// If db could not be fully deleted, the data is restored from the fresh backup.
			if(!b)
			{
				// ripristino al backup precedente
				b = dirDB.renameTo(dirDB_corrupted) && dirDB_backup.renameTo(dirDB);
				if(b)
				{
					JOptionPane.showMessageDialog(null, "Non è stato possibile eliminare la directory\n\n" + dirDB.getCanonicalPath() + "\n\nSono stati ripristinati i dati di partenza", "Errore", JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(null, "ATTENZIONE!!!\n\nErrore grave durante l'importazione dei dati.\n\nSi prega di chiudere il programma e copiare manualmente i dati all'interno della directory\n\n" + dirDB.getCanonicalPath() + "\n\nSe la directory non esiste, è necessario crearla.", "Errore", JOptionPane.ERROR_MESSAGE);
				}
				return;
			}
			
			// copio db_new nella cartella db
			try
			{
				// Any failure while copying leaves db_new in place and shows manual-recovery
				// instructions; db may be incomplete at that point.
				Utils.copyDir(dirDB_new, dirDB);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(null, "ATTENZIONE!!!\n\nErrore grave durante l'importazione dei dati.\n\nSi prega di chiudere il programma e copiare manualmente i dati all'interno della directory\n\n" + dirDB.getCanonicalPath() + "\n\nSe la directory non esiste, è necessario crearla.", "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// elimino db_new
			Utils.deleteDir(dirDB_new);
		}
	}
	
	/**
	 * Opens a new connection with no create attribute, so the database must already exist. The
	 * short URL finds the db directory only because main set derby.system.home earlier in the same
	 * JVM.
	 */
	public static void initializeMainFrame(String key) throws SQLException, IOException
	{
		Connection dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
		MainFrame mf = new MainFrame();
        mf.initialize(dbConnection, key);
	}

}
