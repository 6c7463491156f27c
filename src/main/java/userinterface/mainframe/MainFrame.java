/*
 * Main application window: it prepares the working folders, loads settings from a properties file,
 * and then opens either a login dialog or a first-company dialog, depending on whether the DITTA
 * table has any rows. endInitialize reads ditta, so setDitta must run before it. It then builds
 * the company panel, the logo area, the menus and the client table from the embedded Derby
 * database. addCliente, editCliente and deleteCliente each open their own connection, commit, and
 * reload the table through refreshClientiTable. Other dialogs read and change the settings and
 * per-company note fields through accessors. createPropertiesFileOnExit writes those fields back
 * when the window closes.
 */
package userinterface.mainframe;

import components.Cliente;
import components.Ditta;
import components.Utente;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import userinterface.elencofatturedialog.ElencoFattureDialog;
import userinterface.fatturatoannuodialog.FatturatoAnnuoDialog;
import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;
import userinterface.gestionemovimentipreferitidialog.GestioneMovimentiPreferitiDialog;
import userinterface.inserisciclientedialog.InserisciClienteDialog;
import userinterface.inseriscidittadialog.InserisciDittaDialog;
import userinterface.logindialog.LoginDialog;
import userinterface.modificaclientedialog.ModificaClienteDialog;
import userinterface.modificadittadialog.ModificaDittaDialog;
import userinterface.opzionidialog.OpzioniDialog;
import userinterface.totalidialog.TotaliDialog;
import userinterface.updatedialog.UpdateDialog;

import utils.Consts;
import utils.DirectoryFilter;
import utils.ImageFilter;
import utils.MyFileView;
import utils.Utils;

/**
 * Serves as the listener for its own menu items, buttons, combo box, table, table header, search
 * field and window. Each handler that does work wraps a private performAction... method in a
 * try/catch that reports any exception through Utils.showException, so no exception reaches the
 * Swing event loop.
 */
public class MainFrame extends JFrame implements ActionListener, ComponentListener, MouseListener, WindowListener, KeyListener
{
	private static final long serialVersionUID = -312256855663138931L;

	/**
	 * Logged-in user, held here only for other code through getUtente and setUtente; nothing in
	 * this class reads it.
	 */
	private Utente utente;
	/**
	 * Current company. Its partita IVA (getPI) scopes every client, movement and favourite query,
	 * the logo file name and the note property keys, so it must be set before endInitialize or any
	 * database method runs.
	 */
	private Ditta ditta;

	// menu items
	private JMenuItem itemModificaDitta;
	/**
	 * Each menu item is kept in a field because performAction recognises the clicked item by
	 * comparing the event source with these references.
	 */
	private JMenuItem itemNuovoCliente;
	private JMenuItem itemModificaCliente;
	private JMenuItem itemEliminaCliente;
	private JMenuItem itemGestioneMovimenti;
	private JMenuItem itemElencoFatture;
	private JMenuItem itemMovimentiPreferiti;
	private JMenuItem itemFatturatoAnnuo;
	private JMenuItem itemTotali;
	private JMenuItem itemOpzioni;
	private JMenuItem itemAggiorna;
	/**
	 * Popup-menu counterparts of the Cliente and movements items; performAction sends them to the
	 * same branches as the menu-bar items.
	 */
	private JMenuItem itemModificaClientePM;
	private JMenuItem itemEliminaClientePM;
	private JMenuItem itemGestioneMovimentiPM;
	private JMenuItem itemImportaDati;
	private JMenuItem itemEsportaDati;
	private JMenuItem itemEsportaTabelle;
	private JMenuItem itemManuale;
	private JMenuItem itemInfo;

	// swing components
	private JPanel panelDitta;
	private JLabel labelDenominazioneDitta;
	private JLabel labelNomeDitta;
	private JLabel labelCognomeDitta;
	private JLabel labelPIDitta;
	private JLabel labelClienti;
	private JTable tableClienti;
	private JLabel labelImgLogo;
	private JLabel labelRicercaCliente;
	private JComboBox<String> comboRicercaCliente;
	private JTextField textRicercaCliente;
	private JButton buttonModificaDitta;
	private JButton buttonAggiungiLogo;
	private JButton buttonEliminaLogo;
	private JScrollPane scrollPane;
	private JPopupMenu popupMenu;

	/**
	 * Both sorting and filtering go through this one sorter. View row indexes therefore differ
	 * from model indexes, and every lookup of a selected client converts between them.
	 */
	private TableRowSorter<ClienteTableModel> clienteSorter;
	/**
	 * Set on KEY_TYPED and cleared on KEY_RELEASED, so the search filter is applied only after
	 * keys that produce a character.
	 */
	private boolean keyTyped;
	/**
	 * Font size in points, read at start-up and written back as dimensione_font on exit.
	 */
	private int font_dimension;
	private String smtpServer;
	private String mailUser;
	private String mailPassword;
	/**
	 * Defaults to 25 when the property is missing. It is saved only when it differs from 25, so
	 * the default is never written to the file.
	 */
	private int mailPort;
	private boolean mailSSL;
	private boolean bGenerateQR;
	/**
	 * Key passed to initialize. It is used for the expiry warning when the frame is shown and is
	 * stored again under activation-key on exit.
	 */
	private String activation_key;
	/**
	 * Proxy setting as the string "host;port" built by setProxy, or null when no proxy is set.
	 */
	private String PROXY;
	/**
	 * Note texts for the current company, loaded from keys prefixed with its partita IVA; a
	 * missing key leaves the field null.
	 */
	private String note_af;
	private String note_ndc;
	private String note_ndd;
	private String note_fatt;
	/**
	 * Desktop capabilities, worked out once in the constructor. They decide whether the manual is
	 * opened directly and whether the update page is offered in a browser.
	 */
	private boolean isOpenEnabled;
	private boolean isBrowseEnabled;

	/**
	 * Static and assigned in the constructor, so both stay null until the first MainFrame has been
	 * built.
	 */
	static ImageIcon iconNoArretrati;
	static ImageIcon iconSiArretrati;

	/**
	 * Only loads the icons and probes desktop support; settings, the database and the window
	 * contents come later, from initialize and endInitialize.
	 */
	public MainFrame()
	{
		super("Personal Invoicer Pro");

		// set application icon
		URL imageURL = this.getClass().getResource("icons/icon.png");
		ImageIcon icon = new ImageIcon(imageURL);
		this.setIconImage(icon.getImage());

		imageURL = this.getClass().getResource("icons/tick.png");
		iconNoArretrati = new ImageIcon(imageURL);
		imageURL = this.getClass().getResource("icons/flag_yellow.png");
		iconSiArretrati = new ImageIcon(imageURL);

		keyTyped = false;

		// Desktop.getDesktop throws when the platform has no Desktop support, so it is called only
		// after this check; without support both actions stay disabled.
		if(Desktop.isDesktopSupported())
		{
			Desktop desktop = Desktop.getDesktop();
			isOpenEnabled = desktop.isSupported(Desktop.Action.OPEN);
			isBrowseEnabled = desktop.isSupported(Desktop.Action.BROWSE);
		}
		else
		{
			isOpenEnabled = false;
			isBrowseEnabled = false;
		}
	}

	/**
	 * Start-up sequence: store the key, empty tmp, make sure loghi exists, load settings (creating
	 * an empty file first if needed), apply the font size, then open the dialog that leads on to
	 * login or company creation. conn is used only for the DITTA row check.
	 */
	public void initialize(Connection conn, String key) throws IOException, SQLException
	{
		activation_key = key;

		// delete temporary files
		File tmpDir = new File("tmp");
		// A folder that cannot be created is only reported; start-up carries on.
		if(!tmpDir.isDirectory())
		{
			boolean b = tmpDir.mkdir();
			if(!b) Utils.showDirNotCreatedError(this, tmpDir);
		}
		// listFiles returns null when tmp is not a readable directory, hence the null check. Only
		// plain files are deleted; subfolders are left in place.
		File[] tmpFiles = tmpDir.listFiles();
		if(tmpFiles != null)
		{
			for(int i = 0; i < tmpFiles.length; i++)
			{
				File f = tmpFiles[i];
				if(f.isFile()) f.delete();
			}
		}

		// create the "loghi" folder
		File loghiDir = new File("loghi");
		// Logos are stored in this folder as "<partita IVA>_logo" when the user adds one from the
		// logo button.
		if(!loghiDir.isDirectory())
		{
			boolean b = loghiDir.mkdir();
			if(!b) Utils.showDirNotCreatedError(this, loghiDir);
		}

		// read properties file
		Properties prop = new Properties();
		File propertiesFile = new File("props.properties");
		// When the file cannot be created, createEmptyPropertiesFile shows an error and returns,
		// and the FileInputStream below then throws FileNotFoundException out of initialize.
		if(!propertiesFile.isFile()) createEmptyPropertiesFile();
		FileInputStream fis = new FileInputStream(propertiesFile);
		prop.load(fis);
		// smtp_server defaults to an empty string, while mail_user, mail_password and proxy
		// default to null. An absent server therefore reads back as "", but absent credentials
		// read back as null.
		smtpServer = prop.getProperty("smtp_server", "");
		mailUser = prop.getProperty("mail_user", null);
		mailPassword = prop.getProperty("mail_password", null);
		// A non-numeric mail_port or dimensione_font makes Integer.parseInt throw
		// NumberFormatException, which leaves initialize.
		mailPort = Integer.parseInt(prop.getProperty("mail_port", "25"));
		mailSSL = Boolean.parseBoolean(prop.getProperty("mail_ssl", "false"));
		// Unlike mail_ssl, which goes through the case-insensitive Boolean.parseBoolean, gen_qr
		// must equal "true" exactly. For example, "TRUE" turns SSL on but leaves QR generation
		// off.
		bGenerateQR = prop.getProperty("gen_qr", "").equals("true");
		PROXY = prop.getProperty("proxy", null);
		// The throwaway label supplies the look-and-feel default font. Its size is the fallback
		// for dimensione_font; with a default of 12 and no property, font_dimension is 12 and the
		// UI font is not changed.
		JLabel dummy = new JLabel("dummy");
		Font defaultFont = dummy.getFont();
		font_dimension = Integer.parseInt(prop.getProperty("dimensione_font", Integer.toString(defaultFont.getSize())));
		fis.close();

		// set UI font size
		if(font_dimension != defaultFont.getSize()) Utils.setUIFont(
			new FontUIResource(defaultFont.getName(), defaultFont.getStyle(), font_dimension)
		);

		// isDBPopulated is true when DITTA has at least one row; an empty database goes straight
		// to creating the first company, with the dialog flag set to true.
		if(isDBPopulated(conn))
		{
			LoginDialog ld = new LoginDialog(this);
			ld.initialize();
		}
		else
		{
			InserisciDittaDialog idd = new InserisciDittaDialog(this);
			idd.initialize(true);
		}
	}

	/**
	 * Builds the visible window for the company already stored in ditta. It loads that company's
	 * notes, builds the menus, places the components with absolute bounds, shows the frame
	 * maximised, and starts the background update check.
	 */
	public void endInitialize() throws SQLException, IOException
	{
		Container contentPane = getContentPane();
		// The null layout means every component's position and size is set by hand, here and in
		// resize. A component added without setBounds would not appear.
		contentPane.setLayout(null);
		// Preferred size used by pack below, before the frame is maximised.
		contentPane.setPreferredSize(new Dimension(800, 400));

		Properties prop = new Properties();
		File propertiesFile = new File("props.properties");
		FileInputStream fis = new FileInputStream(propertiesFile);
		prop.load(fis);
		// Note keys are the partita IVA plus a fixed suffix; for partita IVA 12345678901 the first
		// key is "12345678901_note_af".
		note_af = prop.getProperty(ditta.getPI() + "_note_af", null);
		note_ndc = prop.getProperty(ditta.getPI() + "_note_ndc", null);
		note_ndd = prop.getProperty(ditta.getPI() + "_note_ndd", null);
		note_fatt = prop.getProperty(ditta.getPI() + "_note_fatt", null);
		fis.close();

		createMenuBar();

		Font defaultFont = new JLabel().getFont();
		// Bold version of the default label font, used for captions and the panel title.
		Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
		TitledBorder tBorder = BorderFactory.createTitledBorder("Ditta");
		tBorder.setTitleFont(boldFont);
		tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);

		panelDitta = new JPanel(null);
		panelDitta.setBorder(tBorder);
		panelDitta.setOpaque(false);

		JLabel labelDenominazione = new JLabel("Denominazione:");
		labelDenominazione.setFont(boldFont);
		labelDenominazioneDitta = new JLabel(ditta.getDenominazione());
		JLabel labelNome = new JLabel("Nome:");
		labelNome.setFont(boldFont);
		labelNomeDitta = new JLabel(ditta.getNome());
		JLabel labelCognome = new JLabel("Cognome:");
		labelCognome.setFont(boldFont);
		labelCognomeDitta = new JLabel(ditta.getCognome());
		JLabel labelPI = new JLabel("Partita IVA:");
		labelPI.setFont(boldFont);
		labelPIDitta = new JLabel(ditta.getPI());

		URL imageURL = this.getClass().getResource("icons/ditta_edit.png");
		ImageIcon icon = new ImageIcon(imageURL);
		buttonModificaDitta = new JButton("Modifica ditta...", icon);
		buttonModificaDitta.addActionListener(this);

		labelClienti = new JLabel("Lista Clienti:");
		labelClienti.setFont(boldFont);
		labelClienti.setForeground(Consts.COLOR_LABELS_TABELLE);

		// The model gets its list from getClientiFromDB; the sorter wraps the same model, so
		// sorting and filtering never change the model's own order.
		ClienteTableModel model = new ClienteTableModel(getClientiFromDB());
		clienteSorter = new TableRowSorter<ClienteTableModel>(model);
		tableClienti = new JTable(model);
		// With auto-resize off, columns keep the widths set by Utils.packColumns, and a wide table
		// scrolls sideways inside the scroll pane.
		tableClienti.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Single selection keeps each action on one client, read through getSelectedRow.
		tableClienti.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableClienti.getTableHeader().setReorderingAllowed(false);
		tableClienti.setRowSorter(clienteSorter);
		tableClienti.setFillsViewportHeight(true);
		tableClienti.setShowGrid(true);
		tableClienti.setRowHeight(22);
		// Clicks on the header and on the body come to the same listener;
		// performActionMouseClicked tells them apart by the event source.
		tableClienti.getTableHeader().addMouseListener(this);
		tableClienti.addMouseListener(this);

		// One renderer instance is registered for the String, Integer and ImageIcon column
		// classes.
		TableClienteRenderer renderer = new TableClienteRenderer();
		tableClienti.setDefaultRenderer(String.class, renderer);
		tableClienti.setDefaultRenderer(Integer.class, renderer);
		tableClienti.setDefaultRenderer(ImageIcon.class, renderer);

		Color tableBackground = tableClienti.getBackground();
		scrollPane = new JScrollPane(tableClienti);
		// Together with setFillsViewportHeight, this gives the empty area below the last row the
		// table's own background.
		scrollPane.getViewport().setBackground(tableBackground);

		createPopupMenu();

		JLabel labelLogo = new JLabel("Logo ditta:");
		labelLogo.setFont(boldFont);
		labelImgLogo = new JLabel(getLogoDitta());
		buttonAggiungiLogo = new JButton("Aggiungi...");
		buttonAggiungiLogo.addActionListener(this);
		buttonEliminaLogo = new JButton("Elimina");
		buttonEliminaLogo.addActionListener(this);

		labelRicercaCliente = new JLabel("Ricerca cliente per:");
		labelRicercaCliente.setFont(boldFont);
		// The selected index is used directly as the model column index in ricercaCliente, so the
		// order of these names must match the model's columns.
		comboRicercaCliente = new JComboBox<String>(ClienteTableModel.getSearchColumnNames());
		comboRicercaCliente.addActionListener(this);
		textRicercaCliente = new JTextField();
		// A key listener is used here rather than a document listener; keyTyped and keyReleased
		// together decide when the filter is applied again.
		textRicercaCliente.addKeyListener(this);

		panelDitta.add(labelDenominazione);
		panelDitta.add(labelDenominazioneDitta);
		panelDitta.add(labelNome);
		panelDitta.add(labelNomeDitta);
		panelDitta.add(labelCognome);
		panelDitta.add(labelCognomeDitta);
		panelDitta.add(labelPI);
		panelDitta.add(labelPIDitta);

		contentPane.add(panelDitta);
		contentPane.add(buttonModificaDitta);
		contentPane.add(labelLogo);
		contentPane.add(labelImgLogo);
		contentPane.add(buttonAggiungiLogo);
		contentPane.add(buttonEliminaLogo);
		contentPane.add(labelClienti);
		contentPane.add(scrollPane);
		contentPane.add(labelRicercaCliente);
		contentPane.add(comboRicercaCliente);
		contentPane.add(textRicercaCliente);

		// set components dimensions
		Dimension dimButtonModificaDitta = buttonModificaDitta.getPreferredSize();
		Dimension dimLabelDenominazione = labelDenominazione.getPreferredSize();
		Dimension dimLabelDenominazioneDitta = labelDenominazioneDitta.getPreferredSize();
		Dimension dimLabelNome = labelNome.getPreferredSize();
		Dimension dimLabelNomeDitta = labelNomeDitta.getPreferredSize();
		Dimension dimLabelCognome = labelCognome.getPreferredSize();
		Dimension dimLabelCognomeDitta = labelCognomeDitta.getPreferredSize();
		Dimension dimLabelPI = labelPI.getPreferredSize();
		Dimension dimLabelPIDitta = labelPIDitta.getPreferredSize();
		Dimension dimLabelLogo = labelLogo.getPreferredSize();
		Dimension dimButtonAggiungiLogo = buttonAggiungiLogo.getPreferredSize();
		Dimension dimButtonEliminaLogo = buttonEliminaLogo.getPreferredSize();

		// Widest caption width; the value labels start 10 px past it so all four values line up.
		// For captions of width 90, 40, 60 and 70, the values start at x = 10 + 90 + 10 = 110.
		final int LABEL_WIDTH = Math.max(dimLabelDenominazione.width, Math.max(dimLabelNome.width, Math.max(dimLabelCognome.width, dimLabelPI.width)));
		final int BUTTONS_WIDTH = Math.max(dimButtonAggiungiLogo.width, dimButtonEliminaLogo.height);

		// set components locations and sizes
		labelDenominazione.setBounds(10, 30, dimLabelDenominazione.width, dimLabelDenominazione.height);
		labelDenominazioneDitta.setBounds(labelDenominazione.getX() + LABEL_WIDTH + 10, labelDenominazione.getY(), dimLabelDenominazioneDitta.width, dimLabelDenominazioneDitta.height);
		// Each caption row sits 10 px below the bottom of the row above it.
		labelNome.setBounds(labelDenominazione.getX(), labelDenominazioneDitta.getY() + labelDenominazioneDitta.getHeight() + 10, dimLabelNome.width, dimLabelNome.height);
		labelNomeDitta.setBounds(labelDenominazioneDitta.getX(), labelNome.getY(), dimLabelNomeDitta.width, dimLabelNomeDitta.height);
		labelCognome.setBounds(labelNome.getX(), labelNomeDitta.getY() + labelNomeDitta.getHeight() + 10, dimLabelCognome.width, dimLabelCognome.height);
		labelCognomeDitta.setBounds(labelNomeDitta.getX(), labelCognome.getY(), dimLabelCognomeDitta.width, dimLabelCognomeDitta.height);
		labelPI.setBounds(labelCognome.getX(), labelCognomeDitta.getY() + labelCognomeDitta.getHeight() + 10, dimLabelPI.width, dimLabelPI.height);
		labelPIDitta.setBounds(labelCognomeDitta.getX(), labelPI.getY(), dimLabelPIDitta.width, dimLabelPIDitta.height);

		final int PANEL_WIDTH = 300;
		// The panel height reaches the bottom of the last value label plus 15 px. For four 16 px
		// rows starting at y 30, the rows sit at 30, 56, 82 and 108, so the height is 108 + 16 +
		// 15 = 139.
		final int PANEL_HEIGHT = labelPIDitta.getY() + labelPIDitta.getHeight() + 15;
		panelDitta.setBounds(10, 10, PANEL_WIDTH, PANEL_HEIGHT);
		buttonModificaDitta.setBounds(panelDitta.getX(), panelDitta.getY() + panelDitta.getHeight() + 20, dimButtonModificaDitta.width, dimButtonModificaDitta.height);

		// The logo area is 150 x 150, the same size getLogoDitta asks Utils.getLogo to produce.
		labelLogo.setBounds(buttonModificaDitta.getX(), buttonModificaDitta.getY() + buttonModificaDitta.getHeight() + 80, dimLabelLogo.width, dimLabelLogo.height);
		labelImgLogo.setBounds(labelLogo.getX(), labelLogo.getY() + labelLogo.getHeight() + 10, 150, 150);
		// The Elimina button lines up with the bottom edge of the image, 5 px to its right;
		// Aggiungi sits 5 px above Elimina.
		buttonEliminaLogo.setBounds(labelImgLogo.getX() + labelImgLogo.getWidth() + 5, labelImgLogo.getY() + labelImgLogo.getHeight() - dimButtonEliminaLogo.height, BUTTONS_WIDTH, dimButtonEliminaLogo.height);
		buttonAggiungiLogo.setBounds(buttonEliminaLogo.getX(), buttonEliminaLogo.getY() - dimButtonAggiungiLogo.height - 5, BUTTONS_WIDTH, dimButtonAggiungiLogo.height);

		// Registered only after every component above exists, because componentResized calls
		// resize, which reads those fields.
		this.addComponentListener(this);
		this.addWindowListener(this);

		// pack first sizes the frame from the preferred size, then the frame is centred, shown and
		// maximised; maximising fires componentResized, which lays out the table area.
		this.setMinimumSize(new Dimension(600, 500));
		this.pack();
		this.setLocationRelativeTo(null);
		// DISPOSE_ON_CLOSE still delivers windowClosing, and that is where the settings are saved.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setVisible(true);
		this.setExtendedState(JFrame.MAXIMIZED_BOTH);

		// check for updates
		UpdateThread ut = new UpdateThread(this);
		Thread t = new Thread(ut);
		t.start();
	}

	/**
	 * Writes a properties file holding only the header comment, so the load in initialize has a
	 * file to read. If the file cannot be opened, the method reports it and returns without
	 * throwing.
	 */
	private void createEmptyPropertiesFile() throws IOException
	{
		Properties prop = new Properties();
		FileOutputStream outStream;
		try
		{
			outStream = new FileOutputStream("props.properties");
		}
		catch(FileNotFoundException e)
		{
			Utils.showFileNotCreatedError(this, new File("props.properties"));
			return;
		}
		prop.store(outStream, "Contiene le informazioni persistenti");
		outStream.close();
	}

	/**
	 * Rebuilds the properties file from the current fields. Notes belonging to other companies are
	 * copied over from the old file. Any other key that is not written here is dropped.
	 */
	private void createPropertiesFileOnExit() throws IOException
	{
		Properties saved = new Properties();
		File propertiesFile = new File("props.properties");
		// The old content must be read before the FileOutputStream below is opened, because
		// opening the stream truncates the file.
		if(propertiesFile.isFile())
		{
			FileInputStream fis = new FileInputStream(propertiesFile);
			saved.load(fis);
			fis.close();
		}
		FileOutputStream outStream;
		try
		{
			outStream = new FileOutputStream("props.properties");
		}
		catch(FileNotFoundException e)
		{
			Utils.showFileNotCreatedError(this, new File("props.properties"));
			return;
		}

		Properties prop = new Properties();
		// Null or default values are left out, so the next start-up falls back to the defaults in
		// initialize.
		if(smtpServer != null) prop.setProperty("smtp_server", smtpServer);
		if(mailUser != null) prop.setProperty("mail_user", mailUser);
		if(mailPassword != null) prop.setProperty("mail_password", mailPassword);
		if(mailPort != 25) prop.setProperty("mail_port", Integer.toString(mailPort));
		if(mailSSL) prop.setProperty("mail_ssl", "true");
		if(bGenerateQR) prop.setProperty("gen_qr", "true");
		if(PROXY != null) prop.setProperty("proxy", PROXY);
		prop.setProperty("dimensione_font", Integer.toString(font_dimension));
		// Properties.setProperty rejects a null value, so this line needs initialize to have
		// stored a key.
		prop.setProperty("activation-key", activation_key);
		if(note_af != null) prop.setProperty(ditta.getPI() + "_note_af", note_af);
		if(note_ndc != null) prop.setProperty(ditta.getPI() + "_note_ndc", note_ndc);
		if(note_ndd != null) prop.setProperty(ditta.getPI() + "_note_ndd", note_ndd);
		if(note_fatt != null) prop.setProperty(ditta.getPI() + "_note_fatt", note_fatt);
		// Keeps every "_note_" key that does not start with the current partita IVA. With old keys
		// "111_note_af" and "222_note_af" and current company 222, the first is copied, and the
		// second is replaced by the field, or left out if the field is null.
		for(String key : saved.stringPropertyNames())
		{
			if(key.contains("_note_") && !key.startsWith(ditta.getPI() + "_note_")) prop.setProperty(key, saved.getProperty(key));
		}
		prop.store(outStream, "Contiene le informazioni persistenti");

		outStream.close();
	}

	/**
	 * Returns the company logo scaled to 150 x 150, or the bundled placeholder when Utils.getLogo
	 * finds none.
	 */
	private ImageIcon getLogoDitta() throws IOException
	{
		URL imageURL = this.getClass().getResource("icons/nologo.png");
		ImageIcon nologo_icon = new ImageIcon(imageURL);
		ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 150, 150);
		if(icon == null) return nologo_icon;
		return icon;
	}

	/**
	 * Opens its own connection. It loads the open period row of each client of the current
	 * company, then runs one count query per client to set its arretrati flag. Finally it sorts
	 * the list with Cliente's natural order.
	 */
	private ArrayList<Cliente> getClientiFromDB() throws SQLException
	{
		ArrayList<Cliente> clienti = new ArrayList<Cliente>();
		Connection conn = null;
		ResultSet resultConteggio = null;

		// DATA_A IS NULL picks the open period; editCliente closes the previous row by filling in
		// DATA_A, so only the current version of each client is listed.
		final String sqlClienti = "SELECT * FROM CLIENTE_PERIOD WHERE PI_DITTA=? AND DATA_A IS NULL";
		// Counts the client's movements that have no invoice, credit note or debit note number
		// yet.
		final String sqlConteggio = "SELECT COUNT(*) FROM MOVIMENTO WHERE PI_DITTA=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND NUMERO_FATTURA IS NULL AND NUMERO_NOTA_CREDITO IS NULL AND NUMERO_NOTA_DEBITO IS NULL";

		try
		{
			// get connection with db
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			// create statement for fetch clienti
			PreparedStatement statementClienti = conn.prepareStatement(sqlClienti);
			statementClienti.clearParameters();
			statementClienti.setString(1, ditta.getPI());

			// execute query
			ResultSet resultClienti = statementClienti.executeQuery();

			while(resultClienti.next())
			{
				int id = resultClienti.getInt("ID");
				String denominazione = resultClienti.getString("DENOMINAZIONE");
				String CF = resultClienti.getString("CF");
				String PI = resultClienti.getString("PARTITA_IVA");
				String indirizzo = resultClienti.getString("INDIRIZZO");
				String comune = resultClienti.getString("COMUNE");
				String provincia = resultClienti.getString("PROVINCIA");
				// getInt gives 0 for a NULL CAP.
				int cap = resultClienti.getInt("CAP");
				String telefono = resultClienti.getString("TELEFONO");
				// The optional contact and e-invoicing columns may be NULL; these values become
				// null fields of the Cliente.
				if(resultClienti.wasNull()) telefono = null;
				String fax = resultClienti.getString("FAX");
				if(resultClienti.wasNull()) fax = null;
				String email = resultClienti.getString("EMAIL");
				if(resultClienti.wasNull()) email = null;
				String codice_univoco_fe = resultClienti.getString("CODICE_UNIVOCO_FE");
				if(resultClienti.wasNull()) codice_univoco_fe = null;

				// The company's partita IVA is passed as the client's owning company, matching the
				// query filter.
				clienti.add(new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, cap, telefono, fax, email, codice_univoco_fe, id));
			}

			// create statement for counting the unbilled movimenti of each cliente
			PreparedStatement statementConteggio = conn.prepareStatement(sqlConteggio);

			// One prepared statement is reused for all clients; n clients cost n + 1 queries in
			// total.
			int len = clienti.size();
			for(int i = 0; i < len; i++)
			{
				Cliente c = clienti.get(i);

				statementConteggio.clearParameters();
				statementConteggio.setString(1, ditta.getPI());
				statementConteggio.setString(2, c.getCF());
				statementConteggio.setString(3, c.getPI());

				// execute query that fetch the number of 'arretrati'
				resultConteggio = statementConteggio.executeQuery();
				// COUNT(*) always returns exactly one row, so next() is called without checking
				// its result.
				resultConteggio.next();
				// Any count above zero marks the client; 3 pending movements and 1 pending
				// movement give the same flag.
				c.setArretrati(resultConteggio.getInt(1) > 0);
			}

			statementClienti.close();
			resultClienti.close();
			statementConteggio.close();
			if(resultConteggio != null) resultConteggio.close();
		}
		finally
		{
			if(conn != null)
			{
				// Commit and close run in finally, so the connection is released even when a query
				// throws.
				conn.commit();
				conn.close();
			}
		}

		// Sorting uses Cliente's compareTo; refreshClientiTable relies on the model list being in
		// this order.
		Collections.sort(clienti);

		return clienti;
	}

	/**
	 * Builds the six menus. Each item is stored in its field and listens through this frame.
	 */
	private void createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		ImageIcon icon;
		JMenu menu;

		// "Ditta" menu
		menu = new JMenu("Ditta");
		menuBar.add(menu);
		URL imageURL = this.getClass().getResource("icons/ditta_edit.png");
		icon = new ImageIcon(imageURL);
		itemModificaDitta = new JMenuItem("Modifica ditta...", icon);
		menu.add(itemModificaDitta);
		itemModificaDitta.addActionListener(this);

		// "Cliente" menu
		menu = new JMenu("Cliente");
		menuBar.add(menu);
		imageURL = this.getClass().getResource("icons/cliente_add.png");
		icon = new ImageIcon(imageURL);
		itemNuovoCliente = new JMenuItem("Nuovo cliente...", icon);
		menu.add(itemNuovoCliente);
		itemNuovoCliente.addActionListener(this);
		imageURL = this.getClass().getResource("icons/cliente_edit.png");
		icon = new ImageIcon(imageURL);
		itemModificaCliente = new JMenuItem("Modifica cliente...", icon);
		menu.add(itemModificaCliente);
		itemModificaCliente.addActionListener(this);
		imageURL = this.getClass().getResource("icons/cliente_delete.png");
		icon = new ImageIcon(imageURL);
		itemEliminaCliente = new JMenuItem("Elimina cliente...", icon);
		menu.add(itemEliminaCliente);
		itemEliminaCliente.addActionListener(this);

		// "Movimenti e fatture" menu
		menu = new JMenu("Movimenti e fatture");
		menuBar.add(menu);
		imageURL = this.getClass().getResource("icons/gestione_movimenti.png");
		icon = new ImageIcon(imageURL);
		itemGestioneMovimenti = new JMenuItem("Gestione movimenti e fatturazione...", icon);
		menu.add(itemGestioneMovimenti);
		itemGestioneMovimenti.addActionListener(this);
		menu.addSeparator();
		imageURL = this.getClass().getResource("icons/table_multiple.png");
		icon = new ImageIcon(imageURL);
		itemElencoFatture = new JMenuItem("Elenco progressivo fatture...", icon);
		menu.add(itemElencoFatture);
		itemElencoFatture.addActionListener(this);
		menu.addSeparator();
		imageURL = this.getClass().getResource("icons/asterisk_orange.png");
		icon = new ImageIcon(imageURL);
		itemMovimentiPreferiti = new JMenuItem("Gestione movimenti preferiti...", icon);
		menu.add(itemMovimentiPreferiti);
		itemMovimentiPreferiti.addActionListener(this);

		// "Estratto conto" menu
		menu = new JMenu("Estratto conto");
		menuBar.add(menu);
		imageURL = this.getClass().getResource("icons/fatturato_annuo.png");
		icon = new ImageIcon(imageURL);
		itemFatturatoAnnuo = new JMenuItem("Fatturato annuo...", icon);
		menu.add(itemFatturatoAnnuo);
		itemFatturatoAnnuo.addActionListener(this);
		menu.addSeparator();
		imageURL = this.getClass().getResource("icons/calculator.png");
		icon = new ImageIcon(imageURL);
		itemTotali = new JMenuItem("Totali...", icon);
		menu.add(itemTotali);
		itemTotali.addActionListener(this);

		// "Strumenti" menu
		menu = new JMenu("Strumenti");
		menuBar.add(menu);
		imageURL = this.getClass().getResource("icons/importa_dati.png");
		icon = new ImageIcon(imageURL);
		itemImportaDati = new JMenuItem("Importa dati...", icon);
		menu.add(itemImportaDati);
		itemImportaDati.addActionListener(this);
		imageURL = this.getClass().getResource("icons/esporta_dati.png");
		icon = new ImageIcon(imageURL);
		itemEsportaDati = new JMenuItem("Esporta dati...", icon);
		menu.add(itemEsportaDati);
		itemEsportaDati.addActionListener(this);
		imageURL = this.getClass().getResource("icons/table_go.png");
		icon = new ImageIcon(imageURL);
		itemEsportaTabelle = new JMenuItem("Esporta dati tabelle...", icon);
		menu.add(itemEsportaTabelle);
		itemEsportaTabelle.addActionListener(this);
		menu.addSeparator();
		imageURL = this.getClass().getResource("icons/options.png");
		icon = new ImageIcon(imageURL);
		itemOpzioni = new JMenuItem("Opzioni...", icon);
		menu.add(itemOpzioni);
		itemOpzioni.addActionListener(this);
		menu.addSeparator();
		imageURL = this.getClass().getResource("icons/world_search.png");
		icon = new ImageIcon(imageURL);
		itemAggiorna = new JMenuItem("Ricerca aggiornamenti...", icon);
		menu.add(itemAggiorna);
		itemAggiorna.addActionListener(this);

		// "?" menu
		menu = new JMenu("?");
		menuBar.add(menu);
		imageURL = this.getClass().getResource("icons/manuale.png");
		icon = new ImageIcon(imageURL);
		itemManuale = new JMenuItem("Apri manuale...", icon);
		menu.add(itemManuale);
		itemManuale.addActionListener(this);
		menu.addSeparator();
		imageURL = this.getClass().getResource("icons/info.png");
		icon = new ImageIcon(imageURL);
		itemInfo = new JMenuItem("Info...", icon);
		menu.add(itemInfo);
		itemInfo.addActionListener(this);

		this.setJMenuBar(menuBar);
	}

	/**
	 * Context menu for table rows, offering edit, delete and movement management for the row under
	 * the pointer.
	 */
	private void createPopupMenu()
	{
		popupMenu = new JPopupMenu("Cliente");
		URL imageURL = this.getClass().getResource("icons/cliente_edit.png");
		ImageIcon icon = new ImageIcon(imageURL);
		itemModificaClientePM = new JMenuItem("Modifica cliente...", icon);
		popupMenu.add(itemModificaClientePM);
		itemModificaClientePM.addActionListener(this);
		imageURL = this.getClass().getResource("icons/cliente_delete.png");
		icon = new ImageIcon(imageURL);
		itemEliminaClientePM = new JMenuItem("Elimina cliente...", icon);
		popupMenu.add(itemEliminaClientePM);
		itemEliminaClientePM.addActionListener(this);
		popupMenu.addSeparator();
		imageURL = this.getClass().getResource("icons/gestione_movimenti.png");
		icon = new ImageIcon(imageURL);
		itemGestioneMovimentiPM = new JMenuItem("Gestione movimenti e fatturazione...", icon);
		popupMenu.add(itemGestioneMovimentiPM);
		itemGestioneMovimentiPM.addActionListener(this);
	}

	/**
	 * Uses the caller's connection and only checks whether at least one DITTA row exists.
	 */
	private boolean isDBPopulated(Connection conn) throws SQLException
	{
		PreparedStatement statement = conn.prepareStatement("SELECT * FROM DITTA");
		statement.clearParameters();
		ResultSet result = statement.executeQuery();
		if(result.next())
		{
			return true;
		}
		return false;
	}

	public Ditta getDitta()
	{
		return ditta;
	}

	/**
	 * Can be called before endInitialize, when the labels are still null; only the field is set
	 * then. Afterwards each label gets the new text and is resized to its preferred size at its
	 * current position.
	 */
	public void setDitta(Ditta d)
	{
		ditta = d;
		if(labelDenominazioneDitta != null)
		{
			labelDenominazioneDitta.setText(d.getDenominazione());
			Dimension dim = labelDenominazioneDitta.getPreferredSize();
			labelDenominazioneDitta.setBounds(labelDenominazioneDitta.getX(), labelDenominazioneDitta.getY(), dim.width, dim.height);
		}
		if(labelNomeDitta != null)
		{
			labelNomeDitta.setText(d.getNome());
			Dimension dim = labelNomeDitta.getPreferredSize();
			labelNomeDitta.setBounds(labelNomeDitta.getX(), labelNomeDitta.getY(), dim.width, dim.height);
		}
		if(labelCognomeDitta != null)
		{
			labelCognomeDitta.setText(d.getCognome());
			Dimension dim = labelCognomeDitta.getPreferredSize();
			labelCognomeDitta.setBounds(labelCognomeDitta.getX(), labelCognomeDitta.getY(), dim.width, dim.height);
		}
		if(labelPIDitta != null)
		{
			labelPIDitta.setText(d.getPI());
			Dimension dim = labelPIDitta.getPreferredSize();
			labelPIDitta.setBounds(labelPIDitta.getX(), labelPIDitta.getY(), dim.width, dim.height);
		}
	}

	public Utente getUtente()
	{
		return this.utente;
	}

	public void setUtente(Utente usr)
	{
		this.utente = usr;
	}

	/**
	 * Inserts the key row into CLIENTE and then an open period row into CLIENTE_PERIOD, starting
	 * today. It returns false when the CF and partita IVA pair already exists. Any other failure
	 * removes both rows and rethrows. On success the table is reloaded.
	 */
	public boolean addCliente(String den, String cf, String pi_ditta, String pi, String ind, String com, String prov, int cap, String tel, String f, String em) throws Exception
	{
		Connection dbConnection = null;
		// The period insert below leaves CODICE_UNIVOCO_FE out of its column list; this method
		// takes no value for it.
		final String sqlInsertCliente = "INSERT INTO CLIENTE (CF, PARTITA_IVA, PI_DITTA) VALUES (?, ?, ?)";
		final String sqlInsertClientePeriod = "INSERT INTO CLIENTE_PERIOD (DENOMINAZIONE, CF, PI_DITTA, PARTITA_IVA, INDIRIZZO, COMUNE, PROVINCIA, CAP, TELEFONO, FAX, EMAIL, DATA_DA, DATA_A) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final String sqlMaxId = "SELECT MAX(ID) FROM CLIENTE_PERIOD";
		final String sqlResetId = "ALTER TABLE CLIENTE_PERIOD ALTER COLUMN ID RESTART WITH ";
		final String sqlDeleteClientePeriod = "DELETE FROM CLIENTE_PERIOD WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=?";
		final String sqlDeleteCliente = "DELETE FROM CLIENTE WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=?";
		PreparedStatement statement;

		try
		{
			// get connection with db
			dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			/*
				INSERT CLIENTE
			*/
			// create statement for insert new cliente
			statement = dbConnection.prepareStatement(sqlInsertCliente);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, pi_ditta);

			// execute query
			try
			{
				// A constraint violation here means the client key already exists. The user is
				// told, and false is returned before any period row is written, so
				// refreshClientiTable is not called.
				statement.executeUpdate();
			}
			catch(SQLIntegrityConstraintViolationException e)
			{
				Utils.showCFePIClienteDuplicati(this, cf, pi);
				return false;
			}

			/*
				INSERT CLIENTE_PERIOD
			*/
			// get today's date
			GregorianCalendar cal = new GregorianCalendar();

			// create statement for insert new cliente_period
			statement = dbConnection.prepareStatement(sqlInsertClientePeriod);
			statement.clearParameters();
			statement.setString(1, den);
			statement.setString(2, cf);
			statement.setString(3, pi_ditta);
			if(pi != null) statement.setString(4, pi);
			else statement.setNull(4, Types.VARCHAR);
			statement.setString(5, ind);
			statement.setString(6, com);
			statement.setString(7, prov);
			statement.setInt(8, cap);
			if(tel != null) statement.setString(9, tel);
			else statement.setNull(9, Types.VARCHAR);
			if(f != null) statement.setString(10, f);
			else statement.setNull(10, Types.VARCHAR);
			if(em != null) statement.setString(11, em);
			else statement.setNull(11, Types.VARCHAR);
			// DATA_DA is today's date in the default time zone; DATA_A stays NULL, which makes
			// this row the open period.
			statement.setDate(12, new Date(cal.getTimeInMillis()));
			statement.setNull(13, Types.DATE);

			// execute query
			try
			{
				// A constraint violation on the period row leads to one retry, after the ID
				// counter has been moved past the highest existing ID.
				statement.executeUpdate();
			}
			catch(SQLIntegrityConstraintViolationException e)
			{
				// get max ID
				statement = dbConnection.prepareStatement(sqlMaxId);
				statement.clearParameters();
				ResultSet result =  statement.executeQuery();

				// MAX(ID) always returns one row, and getInt turns a NULL maximum into 0. An empty
				// table therefore restarts at 1, and a maximum of 41 restarts at 42.
				if(result.next())
				{
					int max_id = result.getInt(1);

					// restart ID
					result.close();
					statement = dbConnection.prepareStatement(sqlResetId + (max_id + 1));
					statement.clearParameters();
					statement.executeUpdate();

					// retry insertion
					statement = dbConnection.prepareStatement(sqlInsertClientePeriod);
					statement.clearParameters();
					statement.setString(1, den);
					statement.setString(2, cf);
					statement.setString(3, pi_ditta);
					if(pi != null) statement.setString(4, pi);
					else statement.setNull(4, Types.VARCHAR);
					statement.setString(5, ind);
					statement.setString(6, com);
					statement.setString(7, prov);
					statement.setInt(8, cap);
					if(tel != null) statement.setString(9, tel);
					else statement.setNull(9, Types.VARCHAR);
					if(f != null) statement.setString(10, f);
					else statement.setNull(10, Types.VARCHAR);
					if(em != null) statement.setString(11, em);
					else statement.setNull(11, Types.VARCHAR);
					statement.setDate(12, new Date(cal.getTimeInMillis()));
					statement.setNull(13, Types.DATE);

					// execute query
					statement.executeUpdate();
				}
			}

			statement.close();
		}
		catch(Exception e)
		{
			// Removes the period and key rows for this client so a failed insert leaves nothing
			// behind, then rethrows the original exception; finally commits these deletes.
			statement = dbConnection.prepareStatement(sqlDeleteClientePeriod);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, pi_ditta);
			statement.executeUpdate();
			statement = dbConnection.prepareStatement(sqlDeleteCliente);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, pi_ditta);
			statement.executeUpdate();
			throw e;
		}
		finally
		{
			if(dbConnection != null)
			{
				dbConnection.commit();
				dbConnection.close();
			}
		}

		refreshClientiTable();

		return true;
	}

	/**
	 * Keeps the client's history: the open period row is closed with today's date, and a new open
	 * row with the edited data starts today. CF and partita IVA identify the client and cannot be
	 * changed here. The method returns true unless an exception escapes.
	 */
	public boolean editCliente(String denominazione, String CF, String PI, String indirizzo, String comune, String provincia, int cap, String telefono, String fax, String email, String codice_univoco_fe) throws SQLException
	{
		Connection dbConnection = null;
		boolean result = true;
		final String sqlUpdatePeriod = "UPDATE CLIENTE_PERIOD SET DATA_A=? WHERE PI_DITTA=? AND CF=? AND PARTITA_IVA=? AND DATA_A IS NULL";
		final String sqlInsertClientePeriod = "INSERT INTO CLIENTE_PERIOD (DENOMINAZIONE, CF, PI_DITTA, PARTITA_IVA, INDIRIZZO, COMUNE, PROVINCIA, CAP, TELEFONO, FAX, EMAIL, CODICE_UNIVOCO_FE, DATA_DA, DATA_A) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final String sqlMaxId = "SELECT MAX(ID) FROM CLIENTE_PERIOD";
		final String sqlResetId = "ALTER TABLE CLIENTE_PERIOD ALTER COLUMN ID RESTART WITH ";

		try
		{
			// get connection with db
			dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			/*
				UPDATE CLIENTE_PERIOD
			*/
			// create statement for update record
			PreparedStatement statement = dbConnection.prepareStatement(sqlUpdatePeriod);
			statement.clearParameters();

			// get today's date
			GregorianCalendar cal = new GregorianCalendar();
			// One calendar value supplies both the closing DATA_A here and the new DATA_DA below,
			// so the old period ends on the same day the new one starts.
			statement.setDate(1, new Date(cal.getTimeInMillis()));
			statement.setString(2, ditta.getPI());
			statement.setString(3, CF);
			statement.setString(4, PI);

			// execute query that update record
			statement.executeUpdate();

			/*
				INSERT CLIENTE_PERIOD
			*/
			// create statement for insert new record
			statement = dbConnection.prepareStatement(sqlInsertClientePeriod);
			statement.clearParameters();
			statement.setString(1, denominazione);
			statement.setString(2, CF);
			statement.setString(3, ditta.getPI());
			if(PI != null) statement.setString(4, PI);
			else statement.setNull(4, Types.VARCHAR);
			statement.setString(5, indirizzo);
			statement.setString(6, comune);
			statement.setString(7, provincia);
			statement.setInt(8, cap);
			if(telefono != null) statement.setString(9, telefono);
			else statement.setNull(9, Types.VARCHAR);
			if(fax != null) statement.setString(10, fax);
			else statement.setNull(10, Types.VARCHAR);
			if(email != null) statement.setString(11, email);
			else statement.setNull(11, Types.VARCHAR);
			if(codice_univoco_fe != null) statement.setString(12, codice_univoco_fe);
			else statement.setNull(12, Types.VARCHAR);
			statement.setDate(13, new Date(cal.getTimeInMillis()));
			statement.setNull(14, Types.DATE);

			// execute query that insert record
			try
			{
				// On a constraint violation, the same ID counter restart as in addCliente runs,
				// followed by one retry of the insert.
				statement.executeUpdate();
			}
			catch(SQLIntegrityConstraintViolationException e)
			{
				// get max ID
				statement = dbConnection.prepareStatement(sqlMaxId);
				statement.clearParameters();
				ResultSet resultset = statement.executeQuery();
				if(resultset.next())
				{
					int max_id = resultset.getInt(1);

					// restart ID
					resultset.close();
					statement = dbConnection.prepareStatement(sqlResetId + (max_id + 1));
					statement.clearParameters();
					statement.executeUpdate();

					// retry insertion
					statement = dbConnection.prepareStatement(sqlInsertClientePeriod);
					statement.clearParameters();
					statement.setString(1, denominazione);
					statement.setString(2, CF);
					statement.setString(3, ditta.getPI());
					if(PI != null) statement.setString(4, PI);
					else statement.setNull(4, Types.VARCHAR);
					statement.setString(5, indirizzo);
					statement.setString(6, comune);
					statement.setString(7, provincia);
					statement.setInt(8, cap);
					if(telefono != null) statement.setString(9, telefono);
					else statement.setNull(9, Types.VARCHAR);
					if(fax != null) statement.setString(10, fax);
					else statement.setNull(10, Types.VARCHAR);
					if(email != null) statement.setString(11, email);
					else statement.setNull(11, Types.VARCHAR);
					if(codice_univoco_fe != null) statement.setString(12, codice_univoco_fe);
					else statement.setNull(12, Types.VARCHAR);
					statement.setDate(13, new Date(cal.getTimeInMillis()));
					statement.setNull(14, Types.DATE);

					// execute query
					statement.executeUpdate();
				}
			}
			statement.close();
		}
		finally
		{
			if(dbConnection != null)
			{
				dbConnection.commit();
				dbConnection.close();
			}
		}

		// Reloads the table, so the open row just written replaces the old one in the list.
		refreshClientiTable();

		return result;
	}

	/**
	 * Deletes everything of one client for the current company. Rows that refer to the client
	 * through CF_CLIENTE and PI_CLIENTE go first, then its period rows, then the CLIENTE row. It
	 * returns true or throws.
	 */
	private boolean deleteCliente(String cf, String pi) throws SQLException
	{
		Connection conn = null;
		boolean result = true;

		try
		{
			// get connection with db
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			// delete movimenti related to the specific client
			String str = "DELETE FROM MOVIMENTO WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
			PreparedStatement statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			// delete note di credito
			str = "DELETE FROM NOTA_DI_CREDITO WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
			statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			// delete note di debito
			str = "DELETE FROM NOTA_DI_DEBITO WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
			statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			// delete avvisi fatture
			str = "DELETE FROM AVVISO_FATTURA WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
			statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			// delete fatture
			str = "DELETE FROM FATTURA WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
			statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			// delete client_period records
			str = "DELETE FROM CLIENTE_PERIOD WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=?";
			statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			// delete client
			str = "DELETE FROM CLIENTE WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=?";
			statement = conn.prepareStatement(str);
			statement.clearParameters();
			statement.setString(1, cf);
			statement.setString(2, pi);
			statement.setString(3, ditta.getPI());
			statement.executeUpdate();

			statement.close();
		}
		finally
		{
			if(conn != null)
			{
				conn.commit();
				conn.close();
			}
		}

		refreshClientiTable();

		return result;
	}

	/**
	 * Entry point for all action events; any exception from the dispatch is shown to the user.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			performAction(ae);
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	/**
	 * Dispatches on the event source. Menu-bar and popup items that share a function go to the
	 * same branch.
	 */
	private void performAction(ActionEvent ae) throws SQLException, IOException
	{
		Object o = ae.getSource();
		if(o.equals(itemModificaDitta) || o.equals(buttonModificaDitta))
		{
			ModificaDittaDialog mdDialog = new ModificaDittaDialog(this);
			mdDialog.initialize(ditta);
		}
		else if(o.equals(itemNuovoCliente))
		{
			InserisciClienteDialog icDialog = new InserisciClienteDialog(this);
			icDialog.initialize();
		}
		else if(o.equals(itemModificaCliente) || o.equals(itemModificaClientePM))
		{
			// The selected row is a view index; it is converted to a model index because sorting
			// and filtering change the visible order.
			int selRow = tableClienti.getSelectedRow();
			if(selRow < 0)
			{
				JOptionPane.showMessageDialog(this, "Selezionare il cliente che si intende modificare", "Nessun cliente selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow = tableClienti.convertRowIndexToModel(selRow);
			Cliente cliente = ((ClienteTableModel)tableClienti.getModel()).getClienti().get(modelRow);
			ModificaClienteDialog mcDialog = new ModificaClienteDialog(this);
			mcDialog.initialize(cliente);
		}
		else if(o.equals(itemEliminaCliente) || o.equals(itemEliminaClientePM))
		{
			int selRow = tableClienti.getSelectedRow();
			if(selRow < 0)
			{
				JOptionPane.showMessageDialog(this, "Selezionare il cliente che si intende eliminare", "Nessun cliente selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow = tableClienti.convertRowIndexToModel(selRow);
			Cliente cliente = ((ClienteTableModel)tableClienti.getModel()).getClienti().get(modelRow);
			// An empty partita IVA is shown as "-" in the confirmation text.
			int resp = JOptionPane.showConfirmDialog(this, "Si sta per eliminare il cliente '" + cliente.getDenominazione() + "'\n\n" +
															"Codice Fiscale: '" + cliente.getCF() + "'\n" +
															"Partita IVA: '" + (cliente.getPI().isEmpty() ? "-" : cliente.getPI()) + "'\n\n" +
															"Verranno eliminati anche i movimenti e le fatture collegati al cliente: continuare?",
															"Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than Yes, including closing the dialog, cancels the deletion.
			if(resp != JOptionPane.YES_OPTION) return;

			boolean b;

			try
			{
				// SQL errors are handled here with a dedicated message; other exceptions go on to
				// actionPerformed.
				b = deleteCliente(cliente.getCF(), cliente.getPI());
			}
			catch(SQLException e)
			{
				Utils.printException(e);
				b = false;
				JOptionPane.showMessageDialog(this, "Errore durante l'eliminazione del cliente", "Errore", JOptionPane.ERROR_MESSAGE);
			}

			if(b)
			{
				JOptionPane.showMessageDialog(this, "Cliente eliminato", "Cliente eliminato", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if(o.equals(itemGestioneMovimenti) || o.equals(itemGestioneMovimentiPM))
		{
			int selRow = tableClienti.getSelectedRow();
			if(selRow < 0)
			{
				JOptionPane.showMessageDialog(this, "Selezionare un cliente", "Nessun cliente selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow = tableClienti.convertRowIndexToModel(selRow);
			Cliente cliente = ((ClienteTableModel)tableClienti.getModel()).getClienti().get(modelRow);
			GestioneMovimentiDialog gmDialog = new GestioneMovimentiDialog(this);
			gmDialog.initialize(ditta, cliente);
		}
		else if(o.equals(itemElencoFatture))
		{
			ElencoFattureDialog rfd = new ElencoFattureDialog(this);
			rfd.initialize(ditta);
		}
		else if(o.equals(itemMovimentiPreferiti))
		{
			GestioneMovimentiPreferitiDialog mpd = new GestioneMovimentiPreferitiDialog(this);
			mpd.initialize();
		}
		else if(o.equals(itemFatturatoAnnuo))
		{
			FatturatoAnnuoDialog fad = new FatturatoAnnuoDialog(this);
			fad.initialize(ditta);
		}
		else if(o.equals(itemTotali))
		{
			TotaliDialog td = new TotaliDialog(this);
			td.initialize(ditta);
		}
		else if(o.equals(itemImportaDati))
		{
			importaDati();
		}
		else if(o.equals(itemEsportaDati))
		{
			esportaDati();
		}
		else if(o.equals(itemEsportaTabelle))
		{
			esportaTabelle();
		}
		else if(o.equals(itemOpzioni))
		{
			OpzioniDialog od = new OpzioniDialog(this);
			od.initialize();
		}
		else if(o.equals(itemAggiorna))
		{
			UpdateDialog ud = new UpdateDialog(this);
			ud.initialize(PROXY);
		}
		else if(o.equals(itemManuale))
		{
			// The manual is looked up relative to the working directory. When opening is not
			// supported, its full path is shown instead.
			File file = new File("Personal Invoicer Pro.pdf");

			if(isOpenEnabled)
			{
				Desktop desktop = Desktop.getDesktop();
				try
				{
					desktop.open(file.getCanonicalFile());
				}
				catch(IOException e)
				{
					Utils.showFileNotOpened(this, file);
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Il manuale di Personal Invoicer Pro \u00e8 all'indirizzo\n\n" + file.getCanonicalPath(), "Informazioni sul manuale", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if(o.equals(itemInfo))
		{
			JOptionPane.showMessageDialog(this, "Personal Invoicer Pro\nversione: 1.8\n\nby Mario Verdi (mario.verdi@mail.example)", "Info", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(buttonAggiungiLogo))
		{
			MyFileView mfv = new MyFileView();
			JFileChooser chooser = new JFileChooser(new File("."));
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileView(mfv);
			chooser.setDialogTitle("Scegliere il logo");
			chooser.setFileFilter(new ImageFilter());
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int returnVal = chooser.showOpenDialog(this);

			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				// Copies the chosen file byte for byte to "loghi/<partita IVA>_logo", replacing
				// any earlier logo, then reloads the label through the scaling in getLogoDitta.
				FileInputStream fis = new FileInputStream(chooser.getSelectedFile());
				FileOutputStream fos = new FileOutputStream(new File("loghi" + File.separator + ditta.getPI() + "_logo"));
				byte[] buf = new byte[1024];
				int len;
				while((len = fis.read(buf)) > 0) fos.write(buf, 0, len);
				fis.close();
				fos.close();
				labelImgLogo.setIcon(getLogoDitta());
			}
		}
		else if(o.equals(buttonEliminaLogo))
		{
			// After the file is deleted, getLogoDitta finds no logo and returns the placeholder.
			File fLogo = new File("loghi" + File.separator + ditta.getPI() + "_logo");
			if(fLogo.isFile()) fLogo.delete();
			labelImgLogo.setIcon(getLogoDitta());
		}
		else if(o.equals(comboRicercaCliente))
		{
			// Changing the search column applies the current text again on the new column.
			ricercaCliente();
		}
	}

	@Override
	public void componentHidden(ComponentEvent ce)
	{
	}

	@Override
	public void componentMoved(ComponentEvent ce)
	{
	}

	/**
	 * Lays out the table area to the right of the company panel whenever the frame is resized.
	 */
	private void resize()
	{
		Container contentPane = getContentPane();
		Dimension dimLabelClienti = labelClienti.getPreferredSize();
		Dimension dimLabelRicercaCliente = labelRicercaCliente.getPreferredSize();
		Dimension dimComboRicercaCliente = comboRicercaCliente.getPreferredSize();
		Dimension dimTextRicercaCliente = textRicercaCliente.getPreferredSize();

		int label_x = panelDitta.getX() + panelDitta.getWidth() + 10;
		labelClienti.setBounds(label_x, 10, dimLabelClienti.width, dimLabelClienti.height);
		// The scroll pane fills the remaining width minus a 10 px margin and leaves 95 px below
		// for the search row. For a 1000 x 600 content pane and a panel at x 10 with width 300,
		// the table starts at x 320 and is 670 wide and 505 high.
		scrollPane.setBounds(label_x, labelClienti.getY() + labelClienti.getHeight() + 5, contentPane.getWidth() - label_x - 10, contentPane.getHeight() - 95);
		// The company panel moves down so its top lines up with the top of the table.
		panelDitta.setBounds(panelDitta.getX(), scrollPane.getY(), panelDitta.getWidth(), panelDitta.getHeight());
		labelRicercaCliente.setBounds(label_x, scrollPane.getY() + scrollPane.getHeight() + 10, dimLabelRicercaCliente.width, dimLabelRicercaCliente.height);
		comboRicercaCliente.setBounds(label_x, labelRicercaCliente.getY() + labelRicercaCliente.getHeight() + 5, dimComboRicercaCliente.width, dimComboRicercaCliente.height);
		textRicercaCliente.setBounds(comboRicercaCliente.getX() + comboRicercaCliente.getWidth() + 5, comboRicercaCliente.getY(), 100, dimTextRicercaCliente.height);
		// Column widths are fitted again, then the scroll pane is validated so it picks up the new
		// sizes.
		Utils.packColumns(tableClienti, 1);
		scrollPane.validate();
	}

	/**
	 * Reloads the clients from the database and keeps the selection on the same client when it is
	 * still listed and visible.
	 */
	public void refreshClientiTable() throws SQLException
	{
		int sel_row = tableClienti.getSelectedRow();
		String cf = null;
		String pi = null;

		// The selected client is remembered by CF and partita IVA, because its row index may
		// change after the reload.
		if(sel_row >= 0)
		{
			int modelRow = tableClienti.convertRowIndexToModel(sel_row);
			Cliente c = ((ClienteTableModel)tableClienti.getModel()).getClienti().get(modelRow);
			cf = c.getCF();
			pi = c.getPI();
		}

		ArrayList<Cliente> clienti = getClientiFromDB();

		ClienteTableModel model = (ClienteTableModel)tableClienti.getModel();
		model.setClienti(clienti);
		// fireTableDataChanged clears the selection, which is why it is restored below.
		model.fireTableDataChanged();
		Utils.packColumns(tableClienti, 1);

		if(sel_row < 0) return;

		int i;
		int len = clienti.size();

		for(i = 0; i < len; i++)
		{
			// The partita IVA is compared with a null-safe helper because it may be null; the CF
			// must match exactly.
			if(clienti.get(i).getCF().equals(cf) && Utils.areStringsEqualOrBothNull(clienti.get(i).getPI(), pi)) break;
		}

		if(i < len)
		{
			// The index i refers to the new model list. If the current filter hides that row,
			// convertRowIndexToView returns -1 and no row is selected.
			int viewRow = tableClienti.convertRowIndexToView(i);
			if(viewRow >= 0) tableClienti.setRowSelectionInterval(viewRow, viewRow);
		}
	}

	/**
	 * Filters rows with the search text used as a case-insensitive regular expression. The match
	 * can fall anywhere in the selected column, so "ros" matches "Rossi". Empty text matches every
	 * row.
	 */
	private void ricercaCliente()
	{
		RowFilter<ClienteTableModel,Object> rf = null;

		// If current expression doesn't parse, don't update.
		try
		{
			// The text is a regular expression, so "." matches any character. An incomplete
			// pattern such as "[" throws here, and the previous filter stays in place.
			rf = RowFilter.regexFilter("(?i)" + textRicercaCliente.getText(), comboRicercaCliente.getSelectedIndex());
		}
		catch(Exception e)
		{
			return;
		}

		clienteSorter.setRowFilter(rf);
	}

	public void packTableClientiColumns()
	{
		Utils.packColumns(tableClienti, 1);
	}

	/**
	 * Simple accessors for the settings below; the values are saved on exit by
	 * createPropertiesFileOnExit.
	 */
	public String getSMTPServer()
	{
		return smtpServer;
	}

	public void setSMTPServer(String s)
	{
		smtpServer = s;
	}

	public String getMailUser()
	{
		return mailUser;
	}

	/**
	 * An empty string is stored as null, so the key is left out of the file on exit.
	 */
	public void setMailUser(String s)
	{
		if(s == null || s.isEmpty()) mailUser = null;
		else mailUser = s;
	}

	public String getMailPassword()
	{
		return mailPassword;
	}

	/**
	 * Same rule as setMailUser: an empty password is stored as null and is not saved.
	 */
	public void setMailPassword(String s)
	{
		if(s == null || s.isEmpty()) mailPassword = null;
		else mailPassword = s;
	}

	public int getMailPort()
	{
		return mailPort;
	}

	/**
	 * Setting 25 removes the key from the file on the next save, because 25 is the default.
	 */
	public void setMailPort(int mailPort)
	{
		this.mailPort = mailPort;
	}

	public boolean isMailSSL()
	{
		return mailSSL;
	}

	public void setMailSSL(boolean mailSSL)
	{
		this.mailSSL = mailSSL;
	}

	public boolean getGenerateQR()
	{
		return bGenerateQR;
	}

	public void setGenerateQR(boolean b)
	{
		bGenerateQR = b;
	}

	public int getFontDimension()
	{
		return font_dimension;
	}

	/**
	 * Changes only the stored value; it is applied to the UI at the next start-up in initialize.
	 */
	public void setFontDimension(int fd)
	{
		font_dimension = fd;
	}

	/**
	 * Searches the list already loaded in the table, not the database, and ignores case. Rows
	 * hidden by the filter are still found. It returns the first match, or null when none matches.
	 */
	public Cliente getClienteByCF(String cf)
	{
		ArrayList<Cliente> clienti = ((ClienteTableModel)tableClienti.getModel()).getClienti();
		int len = clienti.size();

		for(int i = 0; i < len; i++)
		{
			Cliente c = clienti.get(i);
			if(c.getCF().equalsIgnoreCase(cf)) return c;
		}

		return null;
	}

	/**
	 * Opens the movements dialog for a given client, the same way a double click on a row does.
	 */
	public void showGestioneMovimentiDialog(Ditta ditta, Cliente cliente) throws SQLException
	{
		GestioneMovimentiDialog gmDialog = new GestioneMovimentiDialog(this);
		gmDialog.initialize(ditta, cliente);
	}

	/**
	 * Stages an imported database copy for the next start-up; the live database is not touched
	 * here.
	 */
	private void importaDati() throws SQLException, IOException
	{
		int resp = JOptionPane.showConfirmDialog(this, "ATTENZIONE: eseguendo l'importazione dei dati, verranno eliminati tutti i vecchi dati di tutti gli utenti.\n\n" +
													   "Si desidera continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Only an explicit No returns here; the folder chooser below can still be cancelled.
		if(resp == JOptionPane.NO_OPTION) return;

		MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare la directory contenente i nuovi dati");
		chooser.setFileFilter(new DirectoryFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			// A Derby database folder holds its data in a seg0 subfolder, so a folder without one
			// is rejected as not containing a database.
			File seg0 = new File(f.getAbsolutePath() + File.separator + "seg0");

			boolean b;

			if(!seg0.isDirectory())
			{
				JOptionPane.showMessageDialog(this, "La directory\n\n" + f.getCanonicalPath() + "\n\n" + "Non contiene dati validi per " + "Personal Invoicer Pro", "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}

			File dirDB_new = new File("db_new");
			File dirDB_new_pidb = new File(dirDB_new.getCanonicalPath() + File.separator + "PersonalInvoicerDB");

			// Any earlier staging folder is removed first, so the copy starts from an empty
			// db_new.
			if(dirDB_new.isDirectory())
			{
				b = Utils.deleteDir(dirDB_new);
				if(!b)
				{
					JOptionPane.showMessageDialog(this, "Non è stato possibile eliminare la directory\n\n" + dirDB_new.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			b = dirDB_new.mkdir();

			if(!b)
			{
				JOptionPane.showMessageDialog(this, "Non è stato possibile creare la directory\n\n" + dirDB_new.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}

			b = dirDB_new_pidb.mkdir();

			if(!b)
			{
				JOptionPane.showMessageDialog(this, "Non è stato possibile creare la directory\n\n" + dirDB_new_pidb.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}

			try
			{
				// Copies the chosen folder's contents into db_new/PersonalInvoicerDB; if the copy
				// fails, the user is told and the restart message is not shown.
				Utils.copyDir(f, dirDB_new_pidb);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(this, "Non è stato possibile copiare i nuovi dati all'interno della directory\n\n" + dirDB_new_pidb.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}

			JOptionPane.showMessageDialog(this, "Si prega di riavviare Personal Invoicer Pro per completare l'importazione dei dati", "Importazione dati", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Runs Derby's online backup into the chosen folder. Derby writes the copy into a subfolder
	 * named after the database, which is why the success message adds PersonalInvoicerDB to the
	 * path.
	 */
	private void esportaDati() throws HeadlessException, IOException, SQLException
	{
		Connection conn = null;
		CallableStatement cs = null;
		MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare la directory dove salvare i dati");
		chooser.setFileFilter(new DirectoryFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showSaveDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				// get connection with db
				conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath());

				// call db
				cs.execute();
			}
			finally
			{
				// Closing happens in finally, so a failed backup still releases the call and the
				// connection.
				if(cs != null) cs.close();
				if(conn != null) conn.close();
			}

			JOptionPane.showMessageDialog(this, "Dati esportati correttamente all'interno della directory\n" + chooser.getSelectedFile().getCanonicalPath() + File.separator + "PersonalInvoicerDB", "Esportazione completata", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Writes each of the ten tables to its own UTF-8 file in the chosen folder with Derby's table
	 * export procedure. The null schema and delimiter arguments select the current schema and the
	 * default delimiters.
	 */
	private void esportaTabelle() throws SQLException, HeadlessException, IOException
	{
		int resp = JOptionPane.showConfirmDialog(this, "ATTENZIONE.\n\n" +
				                                       "La funzione \"Esporta dati tabelle\" è utile solamente per il debug del programma, e ad un utente normalmente non serve a nulla.\n\n" +
				                                       "Verranno generati vari file contenenti le informazioni salvate all'interno del database di Personal Invoicer Pro\n\n" +
				                                       "Procedere comunque?",
				                                       "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Only an explicit No stops the export here.
		if(resp == JOptionPane.NO_OPTION) return;

		Connection conn = null;
		CallableStatement cs = null;
		MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare la directory dove salvare i dati");
		chooser.setFileFilter(new DirectoryFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showSaveDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				// get connection with db
				conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

				/*
				*	***  EXPORT "UTENTE" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'UTENTE', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "utente.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "DITTA" & "DITTA_PERIOD" TABLES  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'DITTA', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "ditta.dat");

				// call db
				cs.execute();
				cs.close();

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'DITTA_PERIOD', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "ditta_period.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "CLIENTE" & "CLIENTE_PERIOD" TABLES  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'CLIENTE', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "cliente.dat");

				// call db
				cs.execute();
				cs.close();

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'CLIENTE_PERIOD', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "cliente_period.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "AVVISO_FATTURA" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'AVVISO_FATTURA', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "avviso_fattura.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "FATTURA" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'FATTURA', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "fattura.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "MOVIMENTO" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'MOVIMENTO', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "movimento.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "NOTA_DI_DEBITO" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'NOTA_DI_DEBITO', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "nota_di_debito.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "NOTA_DI_CREDITO" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'NOTA_DI_CREDITO', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "nota_di_credito.dat");

				// call db
				cs.execute();
				cs.close();

				/*
				*	***  EXPORT "MOVIMENTO_PREFERITO" TABLE  ***
				*/

				// create call
				cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null, 'MOVIMENTO_PREFERITO', ?, null, null, 'UTF-8')");
				cs.setString(1, chooser.getSelectedFile().getAbsolutePath() + File.separator + "movimento_preferito.dat");

				// call db
				cs.execute();
				cs.close();
			}
			finally
			{
				// Each call is closed after its execute; this check closes the last one only when
				// an export threw before reaching its own close.
				if(cs != null && !cs.isClosed()) cs.close();
				if(conn != null) conn.close();
			}

			JOptionPane.showMessageDialog(this, "Dati esportati correttamente all'interno della directory\n" + chooser.getSelectedFile().getCanonicalPath(), "Esportazione completata", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void setProxy(String host, int port)
	{
		if(host == null && port == -1) PROXY = null;
		else PROXY = host + ";" + port;
	}

	public String getProxy()
	{
		return PROXY;
	}

	/**
	 * Compares the downloaded version text with Consts.VERSION and reports whether the server's
	 * version is strictly newer.
	 */
	private boolean isNewVersion(String serverVersion)
	{
		try
		{
			// The dotted parts are compared as numbers, so "1.9" and "1.10" count as newer than
			// "1.8". A null or non-numeric version (an empty downloaded file) throws, is caught,
			// and is treated as not newer.
			String[] server = serverVersion.split("\\.");
			String[] current = Consts.VERSION.split("\\.");
			// Missing parts count as 0. "1.8.1" against "1.8" compares 1 = 1, 8 = 8 and 1 > 0, so
			// it is newer; equal versions fall through to false.
			for(int i = 0; i < Math.max(server.length, current.length); i++)
			{
				int s = i < server.length ? Integer.parseInt(server[i]) : 0;
				int c = i < current.length ? Integer.parseInt(current[i]) : 0;
				if(s != c) return s > c;
			}
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Downloads the version file, either directly or through an HTTP proxy, and offers the newer
	 * version when there is one. It returns true whenever a version file was fetched and read,
	 * whether or not it was newer, and false on connection, HTTP or file errors. The newer-version
	 * prompt is shown even when bShowMessages is false.
	 */
	public boolean checkForUpdates(String host, int port, boolean bShowMessages) throws IOException, URISyntaxException
	{
		URL url = new URL("http://www.software-updates.example/versions/pip_last_version.txt");
		HttpURLConnection connection;

		// The same "no proxy" convention as setProxy: a null host with port -1 means a direct
		// connection.
		if(host == null && port == -1)
		{
			connection = (HttpURLConnection)url.openConnection();
		}
		else
		{
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
			connection = (HttpURLConnection)url.openConnection(proxy);
		}

		// The open-ended Range asks for the whole file, and the two cache headers ask intermediate
		// caches for a fresh copy.
		connection.setRequestProperty("Range", "bytes=0-");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Cache-Control", "no-cache");

		try
		{
			// Only a refused or failed connection is caught here; other I/O errors leave the
			// method as IOException.
			connection.connect();
		}
		catch(ConnectException ce)
		{
			if(bShowMessages)
			{
				Utils.printException(ce);
				JOptionPane.showMessageDialog(this, "Impossibile cercare aggiornamenti: connessione non riuscita\n\n" + ce.getMessage(), "Errore di connessione", JOptionPane.ERROR_MESSAGE);
			}

			return false;
		}

		int responseCode = connection.getResponseCode();

		if(responseCode >= 200 && responseCode <= 299)
		{
			// getContentLength returns -1 when the server sends no length, and that case is
			// rejected together with an empty file.
			int contentLength = connection.getContentLength();

			if(contentLength < 1)
			{
				if(bShowMessages) JOptionPane.showMessageDialog(this, "Impossibile cercare aggiornamenti: file corrotto (" + contentLength + ")", "File corrotto", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			File tmpFile = new File("tmp" + File.separator + "last_version.txt");
			// The downloaded copy is removed when the JVM exits.
			tmpFile.deleteOnExit();

			FileOutputStream fos;
			try
			{
				fos = new FileOutputStream(tmpFile);
			}
			catch(SecurityException e)
			{
				if(bShowMessages)
				{
					Utils.printException(e);
					Utils.showFileNotCreatedError(this, tmpFile);
				}

				return false;
			}
			catch(FileNotFoundException e)
			{
				if(bShowMessages)
				{
					Utils.printException(e);
					Utils.showFileNotCreatedError(this, tmpFile);
				}

				return false;
			}

			// fetch the input stream
			InputStream stream = connection.getInputStream();

			// download the file
			byte[] buffer = new byte[1024];
			int read;

			while(true)
			{
				read = stream.read(buffer);
				if(read == -1) break;
				fos.write(buffer, 0, read);
			}

			// close the connection
			stream.close();
			fos.close();

			// read version file
			BufferedReader br = new BufferedReader(new FileReader(tmpFile));
			// Only the first line is used. An empty file gives null, which isNewVersion treats as
			// not newer.
			String version = br.readLine();
			br.close();

			if(isNewVersion(version))
			{
				// Without browse support, the download address is shown as text instead of being
				// opened.
				if(isBrowseEnabled)
				{
					int resp = JOptionPane.showConfirmDialog(this, "È disponibile la versione " + version + " di " + "Personal Invoicer Pro" + "!" +
																   "\n\nSi desidera scaricarla?",
																   "Nuova versione disponibile",
																   JOptionPane.YES_NO_OPTION,
																   JOptionPane.QUESTION_MESSAGE);
					if(resp == JOptionPane.YES_OPTION)
					{
						Desktop desktop = Desktop.getDesktop();
						desktop.browse(new URI("http://www.software-updates.example"));
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this, "È disponibile la versione " + version + " di " + "Personal Invoicer Pro" + "!" +
						                                "\n\nPer scaricarla accedere al sito\n\n" +
														"http://www.software-updates.example",
														"Nuova versione disponibile",
														JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else
			{
				// The "already up to date" message appears only when messages are enabled, as for
				// a manual check from the menu.
				if(bShowMessages) JOptionPane.showMessageDialog(this, "Personal Invoicer Pro è già aggiornato all'ultima versione disponibile", "Nessun aggiornamento disponibile", JOptionPane.INFORMATION_MESSAGE);
			}

			return true;
		}

		if(bShowMessages) JOptionPane.showMessageDialog(this, "Impossibile cercare aggiornamenti: file non trovato (" + responseCode + ")", "File non trovato", JOptionPane.ERROR_MESSAGE);

		return false;
	}

	public String getNoteAF()
	{
		return note_af;
	}

	public String getNoteNDC()
	{
		return note_ndc;
	}

	public String getNoteNDD()
	{
		return note_ndd;
	}

	public String getNoteFATT()
	{
		return note_fatt;
	}

	public void setNoteAF(String note)
	{
		note_af = note;
	}

	public void setNoteNDC(String note)
	{
		note_ndc = note;
	}

	public void setNoteNDD(String note)
	{
		note_ndd = note;
	}

	public void setNoteFATT(String note)
	{
		note_fatt = note;
	}

	/**
	 * Returns the current company's favourite movement descriptions in String order, which puts
	 * uppercase before lowercase, so "Zeta" comes before "abc". The caller's connection is left
	 * open.
	 */
	public ArrayList<String> getMovimentiPreferiti(Connection conn) throws SQLException
	{
		ArrayList<String> movimenti = new ArrayList<String>();
		String str = "SELECT DESCRIZIONE FROM MOVIMENTO_PREFERITO WHERE PARTITA_IVA=?";
		PreparedStatement statement = conn.prepareStatement(str);
		statement.clearParameters();
		statement.setString(1, ditta.getPI());
		ResultSet result = statement.executeQuery();
		while(result.next()) movimenti.add(result.getString("DESCRIZIONE"));
		statement.close();
		result.close();
		Collections.sort(movimenti);
		return movimenti;
	}

	/**
	 * Adds one favourite for the current company on the caller's connection; whether duplicates
	 * are accepted depends on the table's constraints.
	 */
	public void inserisciMovimentoPreferito(Connection conn, String desc) throws SQLException
	{
		String str = "INSERT INTO MOVIMENTO_PREFERITO(DESCRIZIONE, PARTITA_IVA) VALUES(?, ?)";
		PreparedStatement statement = conn.prepareStatement(str);
		statement.clearParameters();
		statement.setString(1, desc);
		statement.setString(2, ditta.getPI());
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * Removes every favourite of the current company with exactly this description.
	 */
	public void eliminaMovimentoPreferito(Connection conn, String desc) throws SQLException
	{
		String str = "DELETE FROM MOVIMENTO_PREFERITO WHERE PARTITA_IVA=? AND DESCRIZIONE=?";
		PreparedStatement statement = conn.prepareStatement(str);
		statement.clearParameters();
		statement.setString(1, ditta.getPI());
		statement.setString(2, desc);
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * Reads the e-invoicing code from the client's open period row, using the company stored in
	 * the Cliente rather than ditta. The method expects such a row: when there is none, getString
	 * on the unpositioned result set throws SQLException. A NULL code comes back as null.
	 */
	public String getCodiceUnivocoFEDelCliente(Cliente cliente, Connection conn) throws SQLException
	{
		String str = "SELECT CODICE_UNIVOCO_FE FROM CLIENTE_PERIOD WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=? AND DATA_A IS NULL";
		PreparedStatement statement = conn.prepareStatement(str);
		statement.clearParameters();
		statement.setString(1, cliente.getCF());
		statement.setString(2, cliente.getPI());
		statement.setString(3, cliente.getPIDitta());
		ResultSet result = statement.executeQuery();
		result.next();
		String cod = result.getString("CODICE_UNIVOCO_FE");
		if(result.wasNull())
		{
			cod = null;
		}
		return cod;
	}

	/**
	 * Every resize, including the one caused by maximising in endInitialize, lays out the table
	 * area again.
	 */
	@Override
	public void componentResized(ComponentEvent ce)
	{
		try
		{
			resize();
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	/**
	 * Warns when the key has 0 to 15 days left, bounds included: 15 days gives a warning, 16 does
	 * not.
	 */
	private void performActionCcomponentShown()
	{
		int remainingDays = Utils.getRemainingDaysOfKey(activation_key);

		if(remainingDays >= 0 && remainingDays <= 15)
		{
			JOptionPane.showMessageDialog(this, "ATTENZIONE: la chiave di attivazione scadrà tra " + remainingDays + " giorni.\n\nPer richiedere una nuova chiave contattare il produttore del software.", "Chiave di attivazione in scadenza", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Fires when the frame becomes visible, so the key warning appears once the window is on
	 * screen.
	 */
	@Override
	public void componentShown(ComponentEvent ce)
	{
		try
		{
			performActionCcomponentShown();
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	/**
	 * Which event is the popup trigger depends on the platform, press on some and release on
	 * others, so both the press and release handlers check it. The row under the pointer is
	 * selected first, so the popup actions work on that row. A click below the last row gives
	 * index -1 and shows nothing.
	 */
	private void performActionMousePressed(MouseEvent me)
	{
		Object o = me.getSource();
		if(o.equals(tableClienti) && me.isPopupTrigger())
		{
			Point p = me.getPoint();
			int index = tableClienti.rowAtPoint(p);
			if(index < 0) return;
			// select the current row
			tableClienti.setRowSelectionInterval(index, index);
			popupMenu.show(tableClienti, me.getX(), me.getY());
		}
	}

	@Override
	public void mousePressed(MouseEvent me)
	{
		try
		{
			performActionMousePressed(me);
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	private void performActionMouseReleased(MouseEvent me)
	{
		Object o = me.getSource();
		if(o.equals(tableClienti) && me.isPopupTrigger())
		{
			Point p = me.getPoint();
			int index = tableClienti.rowAtPoint(p);
			if(index < 0) return;
			// select the current row
			tableClienti.setRowSelectionInterval(index, index);
			popupMenu.show(tableClienti, me.getX(), me.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent me)
	{
		try
		{
			performActionMouseReleased(me);
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	/**
	 * A double left click opens movements for the selected row; the first click of the pair has
	 * already selected it.
	 */
	private void performActionMouseClicked(MouseEvent me) throws SQLException
	{
		Object o = me.getSource();
		if(o.equals(tableClienti))
		{
			if(me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1)
			{
				int selRow = tableClienti.getSelectedRow();
				if(selRow < 0)
				{
					JOptionPane.showMessageDialog(this, "Selezionare un cliente", "Nessun cliente selezionato", JOptionPane.ERROR_MESSAGE);
					return;
				}

				int modelRow = tableClienti.convertRowIndexToModel(selRow);
				Cliente cliente = ((ClienteTableModel)tableClienti.getModel()).getClienti().get(modelRow);
				GestioneMovimentiDialog gmDialog = new GestioneMovimentiDialog(this);
				gmDialog.initialize(ditta, cliente);
			}
		}
		else if(o.equals(tableClienti.getTableHeader()))
		{
			// A header click sorts the table. The refresh is posted with invokeLater, so it runs
			// after this click has been fully processed.
			JTableHeader header = (JTableHeader)o;
			TableRefresher tr = new TableRefresher(this, header.getTable());
			SwingUtilities.invokeLater(tr);
		}
	}

	@Override
	public void mouseClicked(MouseEvent me)
	{
		try
		{
			performActionMouseClicked(me);
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me)
	{
	}

	@Override
	public void mouseExited(MouseEvent me)
	{
	}

	@Override
	public void windowActivated(WindowEvent we)
	{
	}

	@Override
	public void windowClosed(WindowEvent we)
	{
	}

	/**
	 * Saving the settings on close is the only step here; an IOException goes to windowClosing,
	 * which shows it.
	 */
	private void performActionWindowClosing() throws IOException
	{
		createPropertiesFileOnExit();
	}

	@Override
	public void windowClosing(WindowEvent we)
	{
		try
		{
			performActionWindowClosing();
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	@Override
	public void windowDeactivated(WindowEvent we)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent we)
	{
	}

	@Override
	public void windowIconified(WindowEvent we)
	{
	}

	@Override
	public void windowOpened(WindowEvent we)
	{
	}

	@Override
	public void keyPressed(KeyEvent ke)
	{
	}

	/**
	 * Applies the filter once the key is released, when the text field already holds the new text.
	 * Keys that produce no KEY_TYPED event, such as arrows or modifiers, leave the filter as it
	 * is.
	 */
	private void performActionKeyReleased(KeyEvent ke)
	{
		if(!keyTyped) return;
		ricercaCliente();
		keyTyped = false;
	}

	@Override
	public void keyReleased(KeyEvent ke)
	{
		try
		{
			performActionKeyReleased(ke);
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}

	/**
	 * Only records that a character key was typed; the filtering itself waits for the key release.
	 */
	private void performActionKeyTyped(KeyEvent ke)
	{
		keyTyped = true;
	}

	@Override
	public void keyTyped(KeyEvent ke)
	{
		try
		{
			performActionKeyTyped(ke);
		}
		catch(Exception e)
		{
			Utils.showException(e, this);
		}
	}
}
