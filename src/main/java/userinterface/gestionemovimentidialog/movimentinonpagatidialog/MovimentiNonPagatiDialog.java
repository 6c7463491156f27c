/*
 * Shows a modal dialog where the user picks a date range and sees the movements of the current
 * company and client that have no invoice number and are not advances, read from the embedded
 * Derby database. The same rows can be exported as a statement in PDF or DOCX, or written to a
 * temporary PDF that is handed to the mail dialog. The constructor only links the parent;
 * initialize must follow, because it stores company and client, lays out every component with
 * absolute coordinates and shows the dialog. Visualizza fills the table model and records the
 * searched range in calDaRicerca and calARicerca. The export and mail actions read the movements
 * back from that model and print that stored range. PDF export and mail share generaPDF, which
 * splits descriptions into lines and pages; DOCX export uses generaDOCX, which builds a single
 * Word table.
 */
package userinterface.gestionemovimentidialog.movimentinonpagatidialog;

import components.Cliente;
import components.Ditta;
import components.Movimento;

import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFJob;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;
import userinterface.inviomail.InvioMailDialog;

import utils.Consts;
import utils.DocxFilter;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

/**
 * Receives both its own button clicks and clicks on the table header, so one instance is the
 * listener for all of them.
 */
public class MovimentiNonPagatiDialog extends JDialog implements ActionListener, MouseListener {
	
	private static final long serialVersionUID = 7847203681836508207L;
	
	/**
	 * Parent dialog; it is also where the mail settings come from (SMTP server, user, password,
	 * port and SSL flag) when a statement is sent.
	 */
	private GestioneMovimentiDialog dialog;
	
	/**
	 * Set by initialize; the company's P.I. is the first query key, and it is part of the default
	 * file names and the PDF author.
	 */
	private Ditta ditta;
	/**
	 * Set by initialize; the client's C.F. and P.I. are query keys, and a non-null email is
	 * required to enable the mail button.
	 */
	private Cliente cliente;
	
	/**
	 * The year spinner, month combo and day spinner together give the start date; the combo index
	 * is 0-based, the same as GregorianCalendar months.
	 */
	private JSpinner spinnerAnnoDa;
	private JComboBox<String> comboMeseDa;
	private JSpinner spinnerGiornoDa;
	
	/**
	 * End-date pickers; day spinners accept 1 to 31 for any month, so the real month length is
	 * only checked in performAction.
	 */
	private JSpinner spinnerAnnoA;
	private JComboBox<String> comboMeseA;
	private JSpinner spinnerGiornoA;
	
	private JTable tableMovimenti;
	
	private JButton buttonVisualizza;
	private JButton buttonEsportaPDF;
	private JButton buttonEsportaDOCX;
	private JButton buttonEmail;
	private JButton buttonChiudi;
	/**
	 * Start of the range of the last successful Visualizza; null until then, but the buttons that
	 * read it are enabled only after such a search returns rows.
	 */
	private GregorianCalendar calDaRicerca;
	/**
	 * End of that same range; it is set together with calDaRicerca, right after the query
	 * succeeds.
	 */
	private GregorianCalendar calARicerca;
	
	/**
	 * Shared by all instances and used in both exports to print postal codes with at least five
	 * digits and no grouping, e.g. 123 becomes "00123".
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	static {
		nfCAP.setMinimumIntegerDigits(5);
		nfCAP.setGroupingUsed(false);
	}
	
	/**
	 * Opens as modal over the movements dialog; no components exist until initialize is called.
	 */
	public MovimentiNonPagatiDialog(GestioneMovimentiDialog gmd) {
		super(gmd, "Personal Invoicer Pro - Estratto conto movimenti non pagati", true);
		this.dialog = gmd;
	}
	
	/**
	 * Must be called once after construction: it saves company and client, builds and positions
	 * every component, and calls setVisible(true), which blocks until the modal dialog is closed.
	 */
	public void initialize(Ditta newDitta, Cliente newCliente) {
		this.ditta = newDitta;
		this.cliente = newCliente;
		
		// Costruisce i componenti grafici
		Container contentPane=getContentPane();
		// With a null layout each component needs explicit bounds, set below from its preferred
		// size.
		contentPane.setLayout(null);
		
		JLabel labelMovNonPag = new JLabel("<html><b>Estrazione movimenti non pagati</b></html>");
		
		JLabel labelDa = new JLabel("Dal giorno:");
		JLabel labelA = new JLabel("Al giorno:");
		
		GregorianCalendar cal = new GregorianCalendar();
		
		// Years range from 20 years back to next year and start on the current year; the "#"
		// pattern prints the year with no grouping separator.
		SpinnerNumberModel spinnerAnnoDaModel = new SpinnerNumberModel(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.YEAR)-20, cal.get(GregorianCalendar.YEAR)+1, 1);
		spinnerAnnoDa = new JSpinner(spinnerAnnoDaModel);
		spinnerAnnoDa.setEditor(new JSpinner.NumberEditor(spinnerAnnoDa, "#"));
		
		comboMeseDa = new JComboBox<String>(Consts.ARRAY_MESI);
		// Both month combos and day spinners start on today's date, so the default range is a
		// single day.
		comboMeseDa.setSelectedIndex(cal.get(GregorianCalendar.MONTH));
		
		SpinnerNumberModel spinnerGiornoDaModel = new SpinnerNumberModel(cal.get(GregorianCalendar.DATE), 1, 31, 1);
		spinnerGiornoDa = new JSpinner(spinnerGiornoDaModel);
		
		SpinnerNumberModel spinnerAnnoAModel = new SpinnerNumberModel(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.YEAR)-20, cal.get(GregorianCalendar.YEAR)+1, 1);
		spinnerAnnoA = new JSpinner(spinnerAnnoAModel);
		spinnerAnnoA.setEditor(new JSpinner.NumberEditor(spinnerAnnoA, "#"));
		
		comboMeseA = new JComboBox<String>(Consts.ARRAY_MESI);
		comboMeseA.setSelectedIndex(cal.get(GregorianCalendar.MONTH));
		
		SpinnerNumberModel spinnerGiornoAModel = new SpinnerNumberModel(cal.get(GregorianCalendar.DATE), 1, 31, 1);
		spinnerGiornoA = new JSpinner(spinnerGiornoAModel);
		
		// Istanzia il MovimentoTableModel e la lista su di esso basata
		TableMovimentoRenderer rendererMovimenti = new TableMovimentoRenderer();
		// Starts empty; Visualizza replaces its list.
		MovimentoTableModel model =  new MovimentoTableModel(new ArrayList<Movimento>());
		tableMovimenti=new JTable(model);
		// Columns keep the widths given after each search and the scroll pane scrolls sideways
		// instead of squeezing them.
		tableMovimenti.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tableMovimenti.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tableMovimenti.getTableHeader().setReorderingAllowed(false);
		// The row sorter only reorders the view; exports read the model's list, so they keep the
		// order returned by the query, whatever column the user sorts on.
		tableMovimenti.setAutoCreateRowSorter(true);
		tableMovimenti.setFillsViewportHeight(true);
		tableMovimenti.setShowGrid(true);
		tableMovimenti.setRowHeight(22);
		// Header clicks reach mouseClicked, which schedules a TableRefresher on the table.
		tableMovimenti.getTableHeader().addMouseListener(this);
		
		int columnsCount = tableMovimenti.getColumnCount();
		// The same renderer instance is set on each column.
		for (int i=0; i<columnsCount; i++) {
			tableMovimenti.getColumnModel().getColumn(i).setCellRenderer(rendererMovimenti);
		}
		
		Color tableBackground = tableMovimenti.getBackground();
		
		// Aggiunge le componenti grafiche della tabella alla finestra tramite uno ScrollPane
		JScrollPane scrollPane=new JScrollPane(tableMovimenti);
		// Painting the viewport with the table color makes the area below the last row look like
		// part of the table.
		scrollPane.getViewport().setBackground(tableBackground);
		
		// Icons are loaded as resources relative to this class's package.
		URL imageURL = getClass().getResource("icons/visualizza.png");
		ImageIcon icon = new ImageIcon(imageURL);
		buttonVisualizza = new JButton("Visualizza", icon);
		buttonVisualizza.addActionListener(this);
		
		imageURL = getClass().getResource("icons/pdf.png");
		icon = new ImageIcon(imageURL);
		buttonEsportaPDF = new JButton("Esporta in PDF", icon);
		buttonEsportaPDF.addActionListener(this);
		// Export and mail buttons stay disabled until a search returns at least one row.
		buttonEsportaPDF.setEnabled(false);
		
		imageURL = getClass().getResource("icons/word.png");
		icon = new ImageIcon(imageURL);
		buttonEsportaDOCX = new JButton("Esporta in DOCX", icon);
		buttonEsportaDOCX.addActionListener(this);
		buttonEsportaDOCX.setEnabled(false);
		
		imageURL = getClass().getResource("icons/invia_email.png");
		icon = new ImageIcon(imageURL);
		buttonEmail = new JButton("Invia al cliente", icon);
		buttonEmail.addActionListener(this);
		buttonEmail.setEnabled(false);
		
		buttonChiudi = new JButton("Chiudi");
		buttonChiudi.addActionListener(this);
		
		contentPane.add(labelMovNonPag);
		contentPane.add(labelDa);
		contentPane.add(spinnerAnnoDa);
		contentPane.add(comboMeseDa);
		contentPane.add(spinnerGiornoDa);
		contentPane.add(labelA);
		contentPane.add(spinnerAnnoA);
		contentPane.add(comboMeseA);
		contentPane.add(spinnerGiornoA);
		contentPane.add(buttonVisualizza);
		contentPane.add(buttonEsportaPDF);
		contentPane.add(buttonEsportaDOCX);
		contentPane.add(scrollPane);
		contentPane.add(buttonEmail);
		contentPane.add(buttonChiudi);
		
		// Alla fine della costruzione imposta la grandezza, la posizione e le proprietà
		// della finestra, e la rende visibile
		
		Dimension dimLabelMovNonPag = labelMovNonPag.getPreferredSize();
		
		Dimension dimLabelDa = labelDa.getPreferredSize();
		Dimension dimSpinnerAnnoDa = spinnerAnnoDa.getPreferredSize();
		Dimension dimComboMeseDa = comboMeseDa.getPreferredSize();
		Dimension dimSpinnerGiornoDa = spinnerGiornoDa.getPreferredSize();
		
		Dimension dimLabelA = labelA.getPreferredSize();
		
		Dimension dimButtonVisualizza = buttonVisualizza.getPreferredSize();
		
		Dimension dimButtonEsportaPDF = buttonEsportaPDF.getPreferredSize();
		Dimension dimButtonEsportaDOCX = buttonEsportaDOCX.getPreferredSize();
		Dimension dimButtonEmail = buttonEmail.getPreferredSize();
		Dimension dimButtonChiudi = buttonChiudi.getPreferredSize();
		
		// Both date labels take the wider label's width, so the year spinners of the two rows
		// start at the same x.
		final int LABEL_WIDTH = Math.max(dimLabelDa.width, dimLabelA.width);
		
		labelMovNonPag.setBounds(10, 10, dimLabelMovNonPag.width, dimLabelMovNonPag.height);
		
		// Each row sits 10 pixels below the previous one, and the controls of a row follow each
		// other with 5-pixel gaps.
		labelDa.setBounds(labelMovNonPag.getX(), labelMovNonPag.getY()+labelMovNonPag.getHeight()+10, dimLabelDa.width, dimLabelDa.height);
		spinnerAnnoDa.setBounds(labelDa.getX()+LABEL_WIDTH+5, labelDa.getY(), dimSpinnerAnnoDa.width, dimSpinnerAnnoDa.height);
		comboMeseDa.setBounds(spinnerAnnoDa.getX()+spinnerAnnoDa.getWidth()+5, spinnerAnnoDa.getY(), dimComboMeseDa.width, dimComboMeseDa.height);
		spinnerGiornoDa.setBounds(comboMeseDa.getX()+comboMeseDa.getWidth()+5, comboMeseDa.getY(), dimSpinnerGiornoDa.width, dimSpinnerGiornoDa.height);
		
		labelA.setBounds(labelDa.getX(), spinnerGiornoDa.getY()+spinnerGiornoDa.getHeight()+10, dimLabelA.width, dimLabelA.height);
		spinnerAnnoA.setBounds(spinnerAnnoDa.getX(), labelA.getY(), dimSpinnerAnnoDa.width, dimSpinnerAnnoDa.height);
		comboMeseA.setBounds(spinnerAnnoA.getX()+spinnerAnnoA.getWidth()+5, spinnerAnnoA.getY(), dimComboMeseDa.width, dimComboMeseDa.height);
		spinnerGiornoA.setBounds(comboMeseA.getX()+comboMeseA.getWidth()+5, comboMeseA.getY(), dimSpinnerGiornoDa.width, dimSpinnerGiornoDa.height);
		
		// Visualizza is placed 20 pixels right of the end-date row.
		buttonVisualizza.setBounds(spinnerGiornoA.getX()+spinnerGiornoA.getWidth()+20, spinnerGiornoA.getY(), dimButtonVisualizza.width, dimButtonVisualizza.height);
		
		// The table area is a fixed 600x200; with the 10-pixel left offset this gives PANEL_WIDTH
		// = 10+600+10 = 620.
		scrollPane.setBounds(labelA.getX(), spinnerGiornoA.getY()+spinnerGiornoA.getHeight()+10, 600, 200);
		
		// The three action buttons are right-aligned under the table: mail first, then DOCX and
		// PDF to its left, 5 pixels apart.
		buttonEmail.setBounds(scrollPane.getX()+scrollPane.getWidth()-dimButtonEmail.width, scrollPane.getY()+scrollPane.getHeight()+5, dimButtonEmail.width, dimButtonEmail.height);
		buttonEsportaDOCX.setBounds(buttonEmail.getX()-dimButtonEsportaDOCX.width-5, buttonEmail.getY(), dimButtonEsportaDOCX.width, dimButtonEsportaDOCX.height);
		buttonEsportaPDF.setBounds(buttonEsportaDOCX.getX()-dimButtonEsportaPDF.width-5, buttonEsportaDOCX.getY(), dimButtonEsportaPDF.width, dimButtonEsportaPDF.height);
		
		final int PANEL_WIDTH = scrollPane.getX()+scrollPane.getWidth()+10;
		
		// Chiudi is centred horizontally: with PANEL_WIDTH 620 and a button 80 wide it starts at x
		// 270.
		buttonChiudi.setBounds((PANEL_WIDTH-dimButtonChiudi.width)/2, buttonEmail.getY()+buttonEmail.getHeight()+20, dimButtonChiudi.width, dimButtonChiudi.height);
		
		final int PANEL_HEIGHT = buttonChiudi.getY()+buttonChiudi.getHeight()+10;
		
		// A null layout computes no preferred size of its own, so pack relies on this value to
		// size the dialog.
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		
		pack();
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null); // Setta la posizione della finestra al centro dello schermo
		setResizable(false);
		// Pressing Enter runs Visualizza.
		getRootPane().setDefaultButton(buttonVisualizza);
		setVisible(true);
	}
	
	/**
	 * Reads the unpaid, non-advance movements of this company and client dated from calDa to calA
	 * and returns them sorted; SQLExceptions go to the caller, and the connection is committed and
	 * closed in every case.
	 */
	private ArrayList<Movimento> getMovimentiNonPagatiFromDB(GregorianCalendar calDa, GregorianCalendar calA) throws SQLException {
		ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
		
		// Costruisce la stringa SQL per reperire i dati richiesti
		Connection conn = null;
		// BETWEEN includes both dates; with the start after the end no row matches and the list
		// comes back empty.
		String query = "SELECT DATA, DESCRIZIONE, IMPORTO, CODICE_ESENZIONE, ACCONTO FROM MOVIMENTO WHERE PI_DITTA=? "+
		                                                                                                   "AND CF_CLIENTE=? "+
		                                                                                                   "AND PI_CLIENTE=? "+
		                                                                                                   "AND NUMERO_FATTURA IS NULL "+ // => Accanto a NULL deve esserci IS e non =
		                                                                                                   "AND ACCONTO=? "+
		                                                                                                   "AND DATA BETWEEN ? AND ?";
		
		try {
			// Apre una connessione con il Database
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Costruisce una variabile PreparedStatement
			// che converte l'oggetto string contenente la query SQL
			// in uno statement SQL precompilato
			PreparedStatement statement = conn.prepareStatement(query);
			statement.clearParameters();
			statement.setString(1, this.ditta.getPI());
			statement.setString(2, this.cliente.getCF());
			statement.setString(3, this.cliente.getPI());
			// Only rows with ACCONTO false are read, so every movement built below has acconto
			// false.
			statement.setBoolean(4, false);
			// The calendars from performAction carry no time of day, so these dates hold only the
			// day.
			statement.setDate(5, new java.sql.Date(calDa.getTimeInMillis()));
			statement.setDate(6, new java.sql.Date(calA.getTimeInMillis()));
			
			// Esegue la query e ritorna un oggetto di tipo ResultSet
			ResultSet result = statement.executeQuery();
			
			Movimento mov;
			
			// Si sposta momentaneamente sulla riga successiva 
			// (la prima riga vuota dato che siamo inizialmente posti
			// con il cursore sopra tale riga) e controlla se ci sono
			// ancora righe. I campi della riga sono accessibili tramite
			// gli appositi get. Si cicla, ricominciando dal successivo
			// next(), fino a che esistono righe nel ResultSet
			while (result.next()) {
				// A new calendar for each row, because each Movimento receives its own instance.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(result.getDate("DATA"));
				
				String descrizione = result.getString("DESCRIZIONE");
				float importo = result.getFloat("IMPORTO");
				String cod_esenz = result.getString("CODICE_ESENZIONE");
				// A SQL NULL exemption code becomes a Java null.
				if (result.wasNull()) cod_esenz = null;
				boolean acconto = result.getBoolean("ACCONTO");
				
				// Company and client keys are copied from the fields instead of being read from
				// the row; the four null arguments stay unset, since the query reads no other
				// columns.
				mov = new Movimento(this.ditta.getPI(), this.cliente.getCF(), this.cliente.getPI(), null, null, null, null, cal, descrizione, importo, cod_esenz, acconto);
				movimenti.add(mov);
			}
			
			statement.close();
			result.close();
		}
		finally {
			if (conn != null) {
				// Runs in the finally block, so the connection is also committed and closed when
				// the query fails.
				conn.commit();
				conn.close();
			}
		}
		
		// Sorting uses Movimento's natural ordering; the export loops and the table all get this
		// order.
		Collections.sort(movimenti);
		
		return movimenti;
	}
	
	/**
	 * Asks for a destination, appends ".pdf" if needed, asks before overwriting, writes the file
	 * with generaPDF and then tries to open it with the desktop application for PDFs.
	 */
	private void esportaPDF(ArrayList<Movimento> movimenti, GregorianCalendar calDa, GregorianCalendar calA) throws IOException {
		MyFileView mfv=new MyFileView();
		
		// The chooser opens in the working directory with a suggested name built from the company
		// P.I. and client C.F.
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new PDFFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Movimenti_non_pagati_"+this.ditta.getPI()+"_"+this.cliente.getCF()+".pdf"));
		int returnVal = chooser.showSaveDialog(this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String filePath = f.getCanonicalPath();
			// When the extension of the chosen file is not "pdf", in any letter case, it is
			// appended, e.g. "estratto" becomes "estratto.pdf".
			if (Utils.getFileExtension(f).equalsIgnoreCase("pdf") == false) filePath += ".pdf";
			
			// Il file non e' ancora stato creato: prova quindi a verificare se e' presente in memoria persistente
			if (new File(filePath).isFile()) {
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n"+filePath+"\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				
				if (resp == JOptionPane.NO_OPTION) return;
			}
			boolean ok = generaPDF(filePath, movimenti, calDa, calA);
			// generaPDF has already shown its own error when it returns false, so the method just
			// stops.
			if (!ok) return;
			
			JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente", "Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
			
			Desktop desktop = null;
			boolean canOpenFile;
			// Opening is attempted only when the Desktop API exists and supports OPEN; otherwise
			// the file is saved and nothing else happens.
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
				
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else {
				canOpenFile = false;
			}
			
			if (canOpenFile) {
				try {
					// Ottengo il path canonico del documento (ad esempio /home/utente/Documenti/documento.pdf) e lo
					// trasformo in un oggetto File, da passare poi al metodo open di Java
					f = new File(filePath).getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e) {
					Utils.showFileNotOpened(this, f);
				}
			}
		}
	}
	
	/**
	 * Needs an SMTP server set in the parent; otherwise it shows an error and stops before any
	 * file is written.
	 */
	private void inviaMail(ArrayList<Movimento> movimenti, GregorianCalendar calDa, GregorianCalendar calA) throws HeadlessException, IOException {
		String smtp_server = this.dialog.getSMTPServer();
		if (Utils.isNullOrEmpty(smtp_server)) {
			JOptionPane.showMessageDialog(this, "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'", "Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// A relative path under "tmp" in the working directory; if that folder cannot be written,
		// generaPDF reports that the file cannot be created and nothing is sent.
		String path = "tmp"+File.separator+"Movimenti_non_pagati_"+this.ditta.getPI()+"_"+this.cliente.getCF()+".pdf";
		
		boolean ok = generaPDF(path, movimenti, calDa, calA);
		if (!ok) return;
		
		File f = new File(path);
		
		// The file is kept until the JVM exits, not removed at once, because the mail dialog
		// receives only its path.
		f.deleteOnExit();
		
		InvioMailDialog imd=new InvioMailDialog(this);
		// The mail dialog gets company and client, the PDF path as attachment and the SMTP
		// settings read from the parent; the four nulls leave the other optional arguments unset.
		imd.initialize(this.ditta, this.cliente, null, null, null, null, path, smtp_server, this.dialog.getMailUser(), this.dialog.getMailPassword(), this.dialog.getMailPort(), this.dialog.isMailSSL());
	}
	
	/**
	 * Draws the statement into a PDF at path and returns false only when the file cannot be opened
	 * for writing; later IOExceptions are thrown to the caller.
	 */
	private boolean generaPDF(String path, ArrayList<Movimento> movimenti, GregorianCalendar calDa, GregorianCalendar calA) throws HeadlessException, IOException {
		File file = new File(path);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Prepara le variabili per consentire la suddivisione della descrizione dei movimenti su più righe
		int num_of_descr_rows = 0;
		// Lines of a description that did not fit on the page just drawn; the next page prints
		// them first.
		ArrayList<String> descrizione_strings, descrizione_strings_curr_page, descrizione_strings_next_page=new ArrayList<>();
		// Amount of the movement whose description was cut; -1 when nothing is carried over.
		float importo_curr_page, importo_next_page=-1;
		
		// A page holds up to 22 description lines, each line at most 65 characters.
		final int RIGHE_PER_PAGINA = 22;
		final int MAX_CARATTERI_PER_RIGA = 65;
		int len = movimenti.size();
		
		float totImportoMovimenti = 0;
		
		// Calcola il numero di righe totali occupate dai movimenti e fa la somma degli importi
		for (int i=0; i<len; i++) {
			Movimento mov = movimenti.get(i);
			
			descrizione_strings = Utils.splitEveryNChars(mov.getDescrizione(), MAX_CARATTERI_PER_RIGA);
			
			// The page count depends on description lines, not on movements: three movements of
			// one line each take three lines.
			num_of_descr_rows += descrizione_strings.size();
			
			totImportoMovimenti += movimenti.get(i).getImporto();
		}
		
		// Ceiling of lines divided by 22, e.g. 30 lines give ceil(1.36) = 2 pages; with no
		// movements it is 0 and no page is drawn.
		int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue()/new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();
		
		PDFJob job = new PDFJob(fos, "Movimenti non pagati alla ditta "+this.ditta.getDenominazione()+" dal cliente "+this.cliente.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(this.ditta.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		
		final int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		String importo;
		int importoLen;
		
		// Index of the last movement whose amount has been printed; -1 before any, and the next
		// page starts right after it.
		int indice_ultimo_mov_inserito=-1;
		
		int first_mov_index;
		
		int num_righe_mov_inserite;
		
		for (int p=1; p<=num_of_pages; p++) {
			num_righe_mov_inserite=0;
			
			if (p>1) g = job.getGraphics();
			
			
			// Disegna il logo della ditta
			ImageIcon icon = Utils.getLogo(this, this.ditta.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			
			// Stampa le informazioni sulla ditta
			int y = MARGIN+13;
			
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(this.ditta.getDenominazione(), MARGIN+5, y);
			if (this.ditta.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(this.ditta.getSottotitolo(), MARGIN+5, y);
				y += 4;
			}
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(this.ditta.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(this.ditta.getCAP())+" "+this.ditta.getComune()+" ("+this.ditta.getProvincia()+")", MARGIN+5, y);
			
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (this.ditta.getFax() != null) {
				g.drawString("Tel.  "+this.ditta.getTelefono()+" - Fax  "+this.ditta.getFax(), MARGIN+5, y);
			}
			else {
				g.drawString("Tel.  "+this.ditta.getTelefono(), MARGIN+5, y);
			}
			if (this.ditta.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  "+this.ditta.getEmail(), MARGIN+5, y);
			}
			if (this.ditta.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  "+this.ditta.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  "+this.ditta.getPI(), MARGIN+5, y);
			if (this.ditta.getCF().isEmpty() == false) {
				y += 11;
				g.drawString("C.F.  "+this.ditta.getCF(), MARGIN+5, y);
			}
			
			
			// Stampa le informazioni sul cliente
			y = MARGIN+113;
			
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(this.cliente.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(this.cliente.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(this.cliente.getCAP())+" "+this.cliente.getComune()+" ("+this.cliente.getProvincia()+")", widthA4-MARGIN-245, y);
			
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			if (this.cliente.getPI().isEmpty() == false) {
				g.drawString("P.I.  "+this.cliente.getPI(), widthA4-MARGIN-245, y);
				y += 11;
				g.drawString("C.F.  "+this.cliente.getCF(), widthA4-MARGIN-245, y);
			}
			else {
				g.drawString("C.F.  "+this.cliente.getCF(), widthA4-MARGIN-245, y);
			}
			y += 4;
			
			// Disegna un box rettangolare attorno alle informazioni sul cliente
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			
			
			// Stampa l'intestazione dei movimenti
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			// The period text and the table heading are placed relative to the bottom of the
			// client box.
			g.drawString("Movimenti non pagati dal "+df.format(calDa.getTime())+" al "+df.format(calA.getTime()), MARGIN, y);
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
			
			g.setColor(Color.LIGHT_GRAY);
			// Gray band between the two horizontal lines, one pixel in from each border, behind
			// the column headings.
			g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
			g.setColor(Color.BLACK);
			
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Data", MARGIN+5, y+30);
			g.drawString("Descrizione", MARGIN+85, y+30);
			g.drawString("Importo", widthA4-MARGIN-85, y+30);
			
			// Stampa i movimenti
			int mov_y = y+50;
			g.setFont(Consts.FONT_TABELLA);
			
			// In caso di descrizioni di movimenti divise su due pagine stampa il resto del movimento
			// della pagina precedente
			descrizione_strings_curr_page=descrizione_strings_next_page;
			importo_curr_page=importo_next_page;
			
			for (int i=0; i<descrizione_strings_curr_page.size(); i++) {
				if (i > 0) mov_y += 20;
				g.drawString(descrizione_strings_curr_page.get(i), MARGIN+85, mov_y);
				num_righe_mov_inserite++;
			}
			// The carried-over lines are empty when no movement was left unfinished, so this branch
			// runs only for a carried-over movement, whatever its amount.
			if (!descrizione_strings_curr_page.isEmpty()) {
				importo = numFormat2Dec.format(importo_curr_page);
				importoLen = importo.length();
				g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
				mov_y += 20;
				// The cut movement is now complete; it is always the one right after the last
				// completed index, so incrementing points at it.
				indice_ultimo_mov_inserito++;
			}
			
			// The first movement not yet started on any page.
			first_mov_index = indice_ultimo_mov_inserito+1;
			
			descrizione_strings_next_page=new ArrayList<>();
			importo_next_page=-1;
			
			// Fullness is checked only before a movement starts, so one that starts with room left
			// prints what fits and carries the rest: with 20 lines used, a 4-line description
			// prints 2 lines here and 2 on the next page.
			for (int i=first_mov_index; num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len; i++) {
				Movimento mov = movimenti.get(i);
				g.drawString(df.format(mov.getData().getTime()), MARGIN+5, mov_y);
				
				descrizione_strings = Utils.splitEveryNChars(mov.getDescrizione(), MAX_CARATTERI_PER_RIGA);
				
				boolean movimento_completato = true;
				
				for (int j=0; j<descrizione_strings.size(); j++) {
					if (j > 0) mov_y += 20;
					
					// Lines past the limit are kept for the next page and are not drawn here.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN+85, mov_y);
						num_righe_mov_inserite++;
					}
					else {
						// Se la descrizione e' divisa su due pagine, va inserito l'importo nella
						// seconda pagina
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				// A movement's amount is printed on its last description line, and only once all
				// its lines are on the page.
				if (movimento_completato) {
					importo = numFormat2Dec.format(mov.getImporto());
					importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
					mov_y += 20;
					
					indice_ultimo_mov_inserito = i;
				}
				else {
					// The index is not advanced, so the next page prints the carried lines and
					// this amount instead of starting the movement again.
					importo_next_page = mov.getImporto();
				}
			}
			
			// Undoes the last 20-point step, so mov_y is the baseline of the last printed row and
			// the frame closes 10 points below it.
			mov_y -= 20;
			
			// Frame of the table: outer borders, a date column ending at MARGIN+80, an amount
			// column starting 90 points from the right, and a total box 20 points high under the
			// amount column.
			g.drawLine(MARGIN, y+15, MARGIN, mov_y+10);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, mov_y+30);
			g.drawLine(MARGIN, mov_y+10, widthA4-MARGIN, mov_y+10);
			g.drawLine(MARGIN+80, y+15, MARGIN+80, mov_y+10);
			g.drawLine(widthA4-MARGIN-90, y+15, widthA4-MARGIN-90, mov_y+30);
			g.drawLine(widthA4-MARGIN-90, mov_y+30, widthA4-MARGIN, mov_y+30);
			
			// Riquadro per TOTALE
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-89, mov_y+11, 88, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			// The TOTALE box and label appear on every page, but the amount is written only on the
			// last one.
			g.drawString("TOTALE:", widthA4-MARGIN-135, mov_y+25);
			
			if (p == num_of_pages) {
				// The total is summed over all movements in the first pass, not page by page.
				importo = numFormat2Dec.format(totImportoMovimenti);
				int l = importo.length();
				// Right alignment assumes about 6 points per character: "1.234,50" has 8
				// characters and starts 5+48 points left of the right margin.
				g.drawString(importo, widthA4-MARGIN-5-l*6, mov_y+25);
			}
			
			// Stampa il numero di pagina
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-65, heightA4-MARGIN-10);
			}
			
			g.dispose();
		}
		
		// The document is finished before the stream is closed.
		job.end();
		fos.close();
		
		return true;
	}
	
	/**
	 * Same flow as esportaPDF with the DOCX filter and extension: choose path, confirm overwrite,
	 * write with generaDOCX, then try to open the file.
	 */
	private void esportaDOCX(ArrayList<Movimento> movimenti, GregorianCalendar calDa, GregorianCalendar calA) throws IOException {
		MyFileView mfv=new MyFileView();
		
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new DocxFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Movimenti_non_pagati_"+this.ditta.getPI()+"_"+this.cliente.getCF()+".docx"));
		int returnVal = chooser.showSaveDialog(this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String filePath = f.getCanonicalPath();
			// A name whose extension is not "docx", in any letter case, gets ".docx" appended.
			if (Utils.getFileExtension(f).equalsIgnoreCase("docx") == false) filePath += ".docx";
			
			// Il file non e' ancora stato creato: prova quindi a verificare se e' presente in memoria persistente
			if (new File(filePath).isFile()) {
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n"+filePath+"\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				
				if (resp == JOptionPane.NO_OPTION) return;
			}
			boolean ok = generaDOCX(filePath, movimenti, calDa, calA);
			if (!ok) return;
			
			JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente", "Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
			
			Desktop desktop = null;
			boolean canOpenFile;
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
				
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else {
				canOpenFile = false;
			}
			
			if (canOpenFile) {
				try {
					// Ottengo il path canonico del documento (ad esempio /home/utente/Documenti/documento.docx) e lo
					// trasformo in un oggetto File, da passare poi al metodo open di Java
					f = new File(filePath).getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e) {
					Utils.showFileNotOpened(this, f);
				}
			}
		}
	}
	
	/**
	 * Builds a Word document with the company block, the right-aligned client block, the period, a
	 * single table of all movements and the total; descriptions are not split, since table cells
	 * wrap their own text.
	 */
	private boolean generaDOCX(String path, ArrayList<Movimento> movimenti, GregorianCalendar calDa, GregorianCalendar calA) throws HeadlessException, IOException {
		File file = new File(path);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		int len = movimenti.size();
		
		float totImportoMovimenti = 0;
		
		// Fa la somma degli importi dei movimenti
		for (int i=0; i<len; i++) {
			// The total is the plain sum of the float amounts of all movements.
			totImportoMovimenti += movimenti.get(i).getImporto();
		}
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		XWPFDocument document = new XWPFDocument();
		
		
		// Stampa le informazioni sulla ditta
		XWPFParagraph paragraphDitta = document.createParagraph();
		
		XWPFRun runDenominazione = paragraphDitta.createRun();
		runDenominazione.setFontFamily("Arial");
		runDenominazione.setFontSize(16);
		runDenominazione.setBold(true);
		runDenominazione.setText(this.ditta.getDenominazione());
		// Each run ends with a carriage return, so company fields fall on separate lines inside
		// one paragraph.
		runDenominazione.addCarriageReturn();
		
		if (this.ditta.getSottotitolo() != null) {
			XWPFRun runSottotitolo = paragraphDitta.createRun();
			runSottotitolo.setFontFamily("Arial");
			runSottotitolo.setFontSize(8);
			runSottotitolo.setText(this.ditta.getSottotitolo());
			runSottotitolo.addCarriageReturn();
		}
		
		XWPFRun runIndirizzo = paragraphDitta.createRun();
		runIndirizzo.setFontFamily("Arial");
		runIndirizzo.setFontSize(11);
		runIndirizzo.setText(this.ditta.getIndirizzo());
		runIndirizzo.addCarriageReturn();
		
		XWPFRun runCAPComuneProv = paragraphDitta.createRun();
		runCAPComuneProv.setFontFamily("Arial");
		runCAPComuneProv.setFontSize(11);
		runCAPComuneProv.setText(nfCAP.format(this.ditta.getCAP())+" "+this.ditta.getComune()+" ("+this.ditta.getProvincia()+")");
		runCAPComuneProv.addCarriageReturn();
		
		if (this.ditta.getFax() != null) {
			XWPFRun runTelFax = paragraphDitta.createRun();
			runTelFax.setFontFamily("Arial");
			runTelFax.setFontSize(8);
			runTelFax.setText("Tel.  "+this.ditta.getTelefono()+" - Fax  "+this.ditta.getFax());
			runTelFax.addCarriageReturn();
		}
		else {
			XWPFRun runTelFax = paragraphDitta.createRun();
			runTelFax.setFontFamily("Arial");
			runTelFax.setFontSize(8);
			runTelFax.setText("Tel.  "+this.ditta.getTelefono());
			runTelFax.addCarriageReturn();
		}
		
		if (this.ditta.getEmail() != null) {
			XWPFRun runEmail = paragraphDitta.createRun();
			runEmail.setFontFamily("Arial");
			runEmail.setFontSize(8);
			runEmail.setText("E-mail  "+this.ditta.getEmail());
			runEmail.addCarriageReturn();
		}
		
		if (this.ditta.getSito() != null) {
			XWPFRun runSito = paragraphDitta.createRun();
			runSito.setFontFamily("Arial");
			runSito.setFontSize(8);
			runSito.setText("Sito WEB  "+this.ditta.getSito());
			runSito.addCarriageReturn();
		}
		
		XWPFRun runPI = paragraphDitta.createRun();
		runPI.setFontFamily("Arial");
		runPI.setFontSize(8);
		runPI.setText("P.I.  "+this.ditta.getPI());
		runPI.addCarriageReturn();
		
		// The last company field adds no carriage return, so the paragraph ends right after it.
		if (this.ditta.getCF().isEmpty() == false) {
			XWPFRun runCF = paragraphDitta.createRun();
			runCF.setFontFamily("Arial");
			runCF.setFontSize(8);
			runCF.setText("C.F.  "+this.ditta.getCF());
		}
		
		// Stampa le informazioni sul cliente
		XWPFParagraph paragraphCliente = document.createParagraph();
		// The client block is right-aligned, matching its right-hand position in the PDF.
		paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);
		
		XWPFRun runDenCli = paragraphCliente.createRun();
		runDenCli.setFontFamily("Arial");
		runDenCli.setFontSize(12);
		runDenCli.setBold(true);
		runDenCli.setText(this.cliente.getDenominazione());
		runDenCli.addCarriageReturn();
		
		XWPFRun runIndCli = paragraphCliente.createRun();
		runIndCli.setFontFamily("Arial");
		runIndCli.setFontSize(10);
		runIndCli.setText(this.cliente.getIndirizzo());
		runIndCli.addCarriageReturn();
		
		XWPFRun runCAPComuneProvCli = paragraphCliente.createRun();
		runCAPComuneProvCli.setFontFamily("Arial");
		runCAPComuneProvCli.setFontSize(10);
		runCAPComuneProvCli.setText(nfCAP.format(this.cliente.getCAP())+" "+this.cliente.getComune()+" ("+this.cliente.getProvincia()+")");
		runCAPComuneProvCli.addCarriageReturn();
		
		if (this.cliente.getPI().isEmpty() == false) {
			XWPFRun runPICli = paragraphCliente.createRun();
			runPICli.setFontFamily("Arial");
			runPICli.setFontSize(9);
			runPICli.setText("P.I.  "+this.cliente.getPI());
			runPICli.addCarriageReturn();
			
			XWPFRun runCFCli = paragraphCliente.createRun();
			runCFCli.setFontFamily("Arial");
			runCFCli.setFontSize(9);
			runCFCli.setText("C.F.  "+this.cliente.getCF());
		}
		else {
			XWPFRun runCFCli = paragraphCliente.createRun();
			runCFCli.setFontFamily("Arial");
			runCFCli.setFontSize(9);
			runCFCli.setText("C.F.  "+this.cliente.getCF());
		}
		
		// Stampa l'intestazione del periodo dei movimenti
		XWPFParagraph paragraphMovimentiNonPagati = document.createParagraph();
		
		XWPFRun runMovimentiNonPagati = paragraphMovimentiNonPagati.createRun();
		runMovimentiNonPagati.setFontFamily("Arial");
		runMovimentiNonPagati.setFontSize(9);
		runMovimentiNonPagati.setText("Movimenti non pagati dal "+df.format(calDa.getTime())+" al "+df.format(calA.getTime()));
		
		// Stampa l'intestazione della tabella dei movimenti
		XWPFTable table = document.createTable(len+1, 3);
		table.setCellMargins(150, 150, 150, 150);
		XWPFTableCell cell_00 = table.getRow(0).getCell(0);
		// Each new cell already holds one empty paragraph; removing it before adding a formatted
		// one keeps a single paragraph per cell.
		cell_00.removeParagraph(0);
		XWPFParagraph paragraphCell00 = cell_00.addParagraph();
		paragraphCell00.setSpacingAfter(0);
		XWPFRun runCell00 = paragraphCell00.createRun();
		runCell00.setFontFamily("Arial");
		runCell00.setFontSize(11);
		runCell00.setBold(true);
		runCell00.setText("Data");
		XWPFTableCell cell_01 = table.getRow(0).getCell(1);
		cell_01.removeParagraph(0);
		XWPFParagraph paragraphCell01 = cell_01.addParagraph();
		paragraphCell01.setSpacingAfter(0);
		XWPFRun runCell01 = paragraphCell01.createRun();
		runCell01.setFontFamily("Arial");
		runCell01.setFontSize(11);
		runCell01.setBold(true);
		runCell01.setText("Descrizione");
		XWPFTableCell cell_02 = table.getRow(0).getCell(2);
		cell_02.removeParagraph(0);
		XWPFParagraph paragraphCell02 = cell_02.addParagraph();
		paragraphCell02.setSpacingAfter(0);
		XWPFRun runCell02 = paragraphCell02.createRun();
		runCell02.setFontFamily("Arial");
		runCell02.setFontSize(11);
		runCell02.setBold(true);
		runCell02.setText("Importo");
		
		// Stampa i movimenti
		for (int i=0; i<len; i++) {
			Movimento mov = movimenti.get(i);
			// Movement i goes into table row i+1 because row 0 holds the headings.
			XWPFTableCell cell_i0 = table.getRow(i+1).getCell(0);
			cell_i0.removeParagraph(0);
			XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
			paragraphCell_i0.setSpacingAfter(0);
			XWPFRun runCell_i0 = paragraphCell_i0.createRun();
			runCell_i0.setFontFamily("Courier");
			runCell_i0.setFontSize(10);
			runCell_i0.setText(df.format(mov.getData().getTime()));
			XWPFTableCell cell_i1 = table.getRow(i+1).getCell(1);
			cell_i1.removeParagraph(0);
			XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
			paragraphCell_i1.setSpacingAfter(0);
			XWPFRun runCell_i1 = paragraphCell_i1.createRun();
			runCell_i1.setFontFamily("Courier");
			runCell_i1.setFontSize(10);
			runCell_i1.setText(mov.getDescrizione());
			XWPFTableCell cell_i2 = table.getRow(i+1).getCell(2);
			cell_i2.removeParagraph(0);
			XWPFParagraph paragraphCell_i2 = cell_i2.addParagraph();
			paragraphCell_i2.setSpacingAfter(0);
			// Amounts are right-aligned in their cell.
			paragraphCell_i2.setAlignment(ParagraphAlignment.RIGHT);
			XWPFRun runCell_i2 = paragraphCell_i2.createRun();
			runCell_i2.setFontFamily("Courier");
			runCell_i2.setFontSize(10);
			runCell_i2.setText(numFormat2Dec.format(mov.getImporto()));
		}
		
		// An empty paragraph separates the table from the total.
		document.createParagraph();
		
		// Stampa il TOTALE dei movimenti
		XWPFParagraph paragraph1 = document.createParagraph();
		paragraph1.setAlignment(ParagraphAlignment.RIGHT);
		XWPFRun run = paragraph1.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setBold(true);
		run.setText("TOTALE: "+numFormat2Dec.format(totImportoMovimenti));
		
		// The whole document is written in one go; the stream is closed only after that.
		document.write(fos);
		
		fos.close();
		
		return true;
	}
	
	/**
	 * Each export or send still checks the dates in the spinners, but prints the period of the last
	 * Visualizza, which the movements already in the table come from.
	 */
	private void performAction(ActionEvent ae) throws SQLException, IOException, HeadlessException {
		// The clicked button is found by comparing the event source with each button field.
		Object o = ae.getSource();
		
		if (o.equals(buttonVisualizza)) {
			// The chosen day must exist in the chosen month: the day count comes from
			// DURATE_MESI_BISESTILE in leap years and from DURATE_MESI otherwise, indexed by the
			// combo's 0-based month.
			int annoDa = (Integer) this.spinnerAnnoDa.getValue();
			int meseDa = this.comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer) this.spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if (Utils.isAnnoBisestile(annoDa)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			}
			else {
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			}
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoDa+" "+Consts.ARRAY_MESI[meseDa]+" "+annoDa+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				// On an invalid date, focus moves to that row's year spinner and neither the table
				// nor the stored range changes.
				this.spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			
			int annoA = (Integer) this.spinnerAnnoA.getValue();
			int meseA = this.comboMeseA.getSelectedIndex();
			int giornoA = (Integer) this.spinnerGiornoA.getValue();
			if (Utils.isAnnoBisestile(annoA)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			}
			else {
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			}
			if ((giornoA < 1) || (giornoA > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoA+" "+Consts.ARRAY_MESI[meseA]+" "+annoA+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoA.requestFocusInWindow();
				return;
			}
			
			// Calendars built from year, month and day only, so both limits fall at midnight.
			GregorianCalendar calDa = new GregorianCalendar(annoDa, meseDa, giornoDa);
			GregorianCalendar calA = new GregorianCalendar(annoA, meseA, giornoA);
			
			MovimentoTableModel model = (MovimentoTableModel) this.tableMovimenti.getModel();
			// If the query throws, the model, the stored range and the button states stay as they
			// were.
			model.setMovimenti(getMovimentiNonPagatiFromDB(calDa, calA));
			model.fireTableDataChanged();
			// The range is saved only after the query succeeds, so it always matches the rows now
			// in the model.
			calDaRicerca = calDa;
			calARicerca = calA;
			
			Utils.packColumns(this.tableMovimenti, 1);
			
			// An empty result disables every export button again, so a later click cannot export
			// an empty list.
			if (model.getMovimenti().size() > 0) {
				this.buttonEsportaPDF.setEnabled(true);
				this.buttonEsportaDOCX.setEnabled(true);
				
				// Mail also needs a client email; without one, the button stays as it was.
				if (this.cliente.getEmail() != null) this.buttonEmail.setEnabled(true);
			}
			else {
				this.buttonEsportaPDF.setEnabled(false);
				this.buttonEsportaDOCX.setEnabled(false);
				this.buttonEmail.setEnabled(false);
			}
			
		}
		else if (o.equals(buttonEsportaPDF)) {
			int annoDa = (Integer) this.spinnerAnnoDa.getValue();
			int meseDa = this.comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer) this.spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if (Utils.isAnnoBisestile(annoDa)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			}
			else {	
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			}
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoDa+" "+Consts.ARRAY_MESI[meseDa]+" "+annoDa+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			
			int annoA = (Integer) this.spinnerAnnoA.getValue();
			int meseA = this.comboMeseA.getSelectedIndex();
			int giornoA = (Integer) this.spinnerGiornoA.getValue();
			if (Utils.isAnnoBisestile(annoA)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			}
			else {
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			}
			if ((giornoA < 1) || (giornoA > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoA+" "+Consts.ARRAY_MESI[meseA]+" "+annoA+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoA.requestFocusInWindow();
				return;
			}
			
			MovimentoTableModel model = (MovimentoTableModel) this.tableMovimenti.getModel();
			// The rows come from the model, in query order, not from the sorted view.
			esportaPDF(model.getMovimenti(), calDaRicerca, calARicerca);
		}
		else if (o.equals(buttonEsportaDOCX)) {
			int annoDa = (Integer) this.spinnerAnnoDa.getValue();
			int meseDa = this.comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer) this.spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if (Utils.isAnnoBisestile(annoDa)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			}
			else {	
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			}
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoDa+" "+Consts.ARRAY_MESI[meseDa]+" "+annoDa+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			
			int annoA = (Integer) this.spinnerAnnoA.getValue();
			int meseA = this.comboMeseA.getSelectedIndex();
			int giornoA = (Integer) this.spinnerGiornoA.getValue();
			if (Utils.isAnnoBisestile(annoA)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			}
			else {
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			}
			if ((giornoA < 1) || (giornoA > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoA+" "+Consts.ARRAY_MESI[meseA]+" "+annoA+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoA.requestFocusInWindow();
				return;
			}
			
			MovimentoTableModel model = (MovimentoTableModel) this.tableMovimenti.getModel();
			// Same list and stored range as the PDF export.
			esportaDOCX(model.getMovimenti(), calDaRicerca, calARicerca);
		}
		else if (o.equals(buttonEmail)) {
			int annoDa = (Integer) this.spinnerAnnoDa.getValue();
			int meseDa = this.comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer) this.spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if (Utils.isAnnoBisestile(annoDa)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			}
			else {	
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			}
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoDa+" "+Consts.ARRAY_MESI[meseDa]+" "+annoDa+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			
			int annoA = (Integer) this.spinnerAnnoA.getValue();
			int meseA = this.comboMeseA.getSelectedIndex();
			int giornoA = (Integer) this.spinnerGiornoA.getValue();
			if (Utils.isAnnoBisestile(annoA)) {
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			}
			else {
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			}
			if ((giornoA < 1) || (giornoA > giorni_nel_mese)) {
				JOptionPane.showMessageDialog(this, "Il giorno "+giornoA+" "+Consts.ARRAY_MESI[meseA]+" "+annoA+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				this.spinnerAnnoA.requestFocusInWindow();
				return;
			}
			
			MovimentoTableModel model = (MovimentoTableModel) this.tableMovimenti.getModel();
			// The mail PDF also covers the stored range, not the one shown in the spinners.
			inviaMail(model.getMovimenti(), calDaRicerca, calARicerca);
		}
		else if (o.equals(buttonChiudi)) {
			// Disposing closes the modal dialog, which ends the setVisible call inside initialize.
			this.dispose();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Every exception from an action, including SQL and I/O errors, is shown to the user here,
		// so none leaves the event listener.
		try {
			performAction(ae);
		}
		catch (Exception e) {
			Utils.showException(e, this);
		}
	}
	
	/**
	 * Queued with invokeLater so the refresh runs after the current click event has been fully
	 * handled.
	 */
	private void performActionMouseClicked(MouseEvent me) {
		// Dopo il clic sull'intestazione, aggiorna la tabella
		// in un evento successivo della coda di Swing
		JTableHeader header = (JTableHeader) me.getSource();
		TableRefresher tr = new TableRefresher(this, header.getTable());
		SwingUtilities.invokeLater(tr);
	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
		// Any exception from the refresh setup is shown instead of being thrown out of the
		// listener.
		try {
			performActionMouseClicked(me);
		}
		catch (Exception e) {
			Utils.showException(e, this);
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent me) {}
	
	@Override
	public void mouseExited(MouseEvent me) {}
	
	@Override
	public void mousePressed(MouseEvent me) {}
	
	@Override
	public void mouseReleased(MouseEvent me) {}
}
