/*
 * Shows a modal three-page wizard that edits the firm's registry, social-security and tax data,
 * then saves them as a new dated period. The three panels occupy the same bounds, and
 * performAction switches which one is visible. componentShown then moves keyboard focus to the
 * right control on the page just shown. Callers construct the dialog and then call initialize,
 * which fills every control from a Ditta, packs and shows it. Pressing "Fatto" runs editDitta,
 * which sets DATA_A on the open DITTA_PERIOD row for the same partita IVA and inserts a new open
 * row in one transaction. It then passes the resulting Ditta, with the new row's ID, to the main
 * frame.
 */
package userinterface.modificadittadialog;

import components.Ditta;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;

import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.LowercaseDocumentFilter;
import utils.UppercaseDocumentFilter;
import utils.Utils;

/**
 * The dialog is its own listener for every button and radio button (actions), for the three page
 * panels (visibility) and for the case-normalised text fields (focus loss); each callback tells
 * the sources apart by comparing the event source with the fields.
 */
public class ModificaDittaDialog extends JDialog implements
		ActionListener, ComponentListener, FocusListener {

	private static final long serialVersionUID = 557091518011410766L;

	/**
	 * Parent window: receives the saved Ditta through setDitta and parents the confirmation
	 * message shown after the dialog is disposed.
	 */
	private MainFrame mainFrame;
	/**
	 * First page: registry and bank fields, validated by buttonAvanti1 before the wizard can move
	 * on.
	 */
	private JPanel panelInserimentoDitta;
	/**
	 * Second page: choice between a professional with a pension fund and one under the INPS
	 * separate scheme, each with its own percentage spinner.
	 */
	private JPanel panelSceltaCassaPrevenzione;
	/**
	 * Third page: tax regime radios plus the withholding, VAT and virtual stamp duty settings.
	 */
	private JPanel panelSceltaRegimeFiscale;
	/**
	 * textPI is disabled in initialize, so the partita IVA keeps the loaded value, and editDitta
	 * uses it to find the period row to close.
	 */
	private JTextField textDenominazione, textSottotitolo, textNome, textCognome, textCF, textPI, 
		textIndirizzo, textComune, textCAP, textTelefono, textFax, textEmail, textSito, textBanca, 
			textBanca2, textIBAN, textIBAN2;
	private JComboBox<String> comboProvincia;
	/**
	 * All five spinners use integer models from 0 to 100 with step 1, so their values are Integer
	 * and are read back with an (int) cast.
	 */
	private JSpinner spinnerContributoCassaPrevidenza, spinnerContributoGestioneSeparata, 
		spinnerPercRitenutaAcconto, spinnerPercBaseImponibileRitenutaAcconto, spinnerPercIVA;
	/**
	 * The first two radios form one ButtonGroup and the last four form another, so at most one
	 * option per page is selected.
	 */
	private JRadioButton radioProfessionistaConCassa, radioProfessionistaSenzaCassa,
		radioIniziativeProduttive, radioExMinimi, radioNuoviMinimi, radioOrdinario;
	private JCheckBox checkBolloVirtuale;
	private JButton buttonAvanti1, buttonAvanti2, buttonIndietro2, buttonIndietro3, buttonFatto;

	/**
	 * Builds nothing; every component is created by initialize, which must be called before the
	 * dialog is used.
	 */
	public ModificaDittaDialog(MainFrame mf) {

		super(mf, "Personal Invoicer Pro - Modifica ditta", true);

		mainFrame = mf;
	}

	/**
	 * Creates and lays out all three pages from the given firm, with pixel coordinates computed
	 * from preferred sizes, and finally shows the dialog. Because the dialog is modal, the closing
	 * setVisible call returns only when the dialog is hidden or disposed, for example by the
	 * success path of performAction. Each call creates new panels and adds them to the content
	 * pane.
	 */
	public void initialize(Ditta ditta) {

		// costanti di disposizione della finestra di dialogo
		int TEXT_WIDTH = 200;
		// Width of the postcode field, narrower than the TEXT_WIDTH used by the other text fields.
		int SMALL_TEXT_WIDTH = 60;

		// Formats the numeric CAP with at least five digits and no grouping, so a stored 123
		// appears as "00123" and 20121 as "20121".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(5);
		nf.setGroupingUsed(false);

		// estrai il contentPane di this
		Container contentPane = getContentPane();

		// imposta il layout del contentPane
		contentPane.setLayout(null);

		// creazione panelli e aggiunta al contentPane
		panelInserimentoDitta = new JPanel(null);
		// Registering each page for component events lets componentShown set focus whenever
		// performAction makes that page visible.
		panelInserimentoDitta.addComponentListener(this);
		// The second and third pages start hidden, so the wizard opens on the first page.
		panelSceltaCassaPrevenzione = new JPanel(null);
		panelSceltaCassaPrevenzione.setVisible(false);
		panelSceltaCassaPrevenzione.addComponentListener(this);
		panelSceltaRegimeFiscale = new JPanel(null);
		panelSceltaRegimeFiscale.setVisible(false);
		panelSceltaRegimeFiscale.addComponentListener(this);
		// All three pages are later given the same bounds at the origin, so only the visible one
		// can be seen.
		contentPane.add(panelInserimentoDitta);
		contentPane.add(panelSceltaCassaPrevenzione);
		contentPane.add(panelSceltaRegimeFiscale);

		// estrai il font di default
		Font defaultFont = new JLabel().getFont();

		// font bold
		Font boldFont = new Font(defaultFont.getName(), Font.BOLD,
				defaultFont.getSize());

		// label che specifica l'operazione
		JLabel labelInserireDati = new JLabel("Inserire i dati della ditta:");
		labelInserireDati.setFont(boldFont);

		// label del pannello 1
		JLabel labelDenominazione = new JLabel("Denominazione*:");
		JLabel labelSottotitolo = new JLabel("Sottotitolo:");
		JLabel labelNome = new JLabel("Nome*:");
		JLabel labelCognome = new JLabel("Cognome*:");
		JLabel labelCF = new JLabel("Codice Fiscale*:");
		JLabel labelPI = new JLabel("Partita IVA*:");
		JLabel labelIndirizzo = new JLabel("Indirizzo*:");
		JLabel labelComune = new JLabel("Comune*:");
		JLabel labelProvincia = new JLabel("Provincia*:");
		JLabel labelCAP = new JLabel("C. A. P. *:");
		JLabel labelTelefono = new JLabel("Telefono*:");
		JLabel labelFax = new JLabel("Fax:");
		JLabel labelEmail = new JLabel("E-mail:");
		JLabel labelSito = new JLabel("Sito WEB:");
		JLabel labelBanca = new JLabel("Banca*:");
		JLabel labelBanca2 = new JLabel("Banca 2:");
		JLabel labelIBAN = new JLabel("IBAN*:");
		JLabel labelIBAN2 = new JLabel("IBAN 2:");

		// campi di testo del pannello 1
		textDenominazione = new JTextField(ditta.getDenominazione());
		textSottotitolo = new JTextField(ditta.getSottotitolo());
		textNome = new JTextField(ditta.getNome());
		textCognome = new JTextField(ditta.getCognome());
		// One filter instance of each kind is shared by several fields.
		UppercaseDocumentFilter udf = new UppercaseDocumentFilter();
		LowercaseDocumentFilter ldf = new LowercaseDocumentFilter();
		// The text is passed to the constructor before the filter is installed, so the filter acts
		// only on later edits. The focus listener upper-cases the whole text again when the field
		// loses focus.
		textCF = new JTextField(ditta.getCF());
		textCF.addFocusListener(this);
		((AbstractDocument) textCF.getDocument()).setDocumentFilter(udf);
		textPI = new JTextField(ditta.getPI());
		// The partita IVA cannot be edited here. It still passes through the first page's length,
		// emptiness and validity checks.
		textPI.setEnabled(false);
		((AbstractDocument) textPI.getDocument()).setDocumentFilter(udf);
		textIndirizzo = new JTextField(ditta.getIndirizzo());
		textComune = new JTextField(ditta.getComune());
		// Looks for the combo entry whose text ends with the stored code followed by ")": a stored
		// "RM" selects an entry such as "Roma (RM)".
		comboProvincia = new JComboBox<String>(Consts.ARRAY_PROVINCE);
		// After the loop, i equals the array length when no entry matched.
		int i = 0;
		while (i < Consts.ARRAY_PROVINCE.length &&
				!Consts.ARRAY_PROVINCE[i].endsWith(ditta.getProvincia() + ")")) {
			
			i++;
		}
		// With no match, the selection is left as the combo box set it on creation.
		if (i < Consts.ARRAY_PROVINCE.length)
		{
			comboProvincia.setSelectedIndex(i);
		}
		// The initial text is the zero-padded CAP produced by nf.
		textCAP = new NumberField(nf.format(ditta.getCAP()), false);
		textTelefono = new JTextField(ditta.getTelefono());
		textFax = new JTextField(ditta.getFax());
		textEmail = new JTextField(ditta.getEmail());
		// Email and web site fields are lower-cased on focus loss, and the CF and IBAN fields are
		// upper-cased.
		textEmail.addFocusListener(this);
		((AbstractDocument) textEmail.getDocument()).setDocumentFilter(ldf);
		textSito = new JTextField(ditta.getSito());
		textSito.addFocusListener(this);
		((AbstractDocument) textSito.getDocument()).setDocumentFilter(ldf);
		textBanca = new JTextField(ditta.getBanca());
		textIBAN = new JTextField(ditta.getIBAN());
		textIBAN.addFocusListener(this);
		((AbstractDocument) textIBAN.getDocument()).setDocumentFilter(udf);
		// The second bank and IBAN are optional; a null value from the Ditta leaves the field
		// empty instead of passing null to the text field.
		textBanca2 = new JTextField();
		if (ditta.getBanca2() != null) {
			
			textBanca2.setText(ditta.getBanca2());
		}
		textIBAN2 = new JTextField(ditta.getIBAN2() == null ? "" : ditta.getIBAN2());
		textIBAN2.addFocusListener(this);
		((AbstractDocument) textIBAN2.getDocument()).setDocumentFilter(udf);

		// bottoni del primo pannello
		buttonAvanti1 = new JButton("Avanti >");
		buttonAvanti1.addActionListener(this); // action performer

		// aggiunta dei componenti del pannello 1
		panelInserimentoDitta.add(labelInserireDati);
		panelInserimentoDitta.add(labelDenominazione);
		panelInserimentoDitta.add(textDenominazione);
		panelInserimentoDitta.add(labelSottotitolo);
		panelInserimentoDitta.add(textSottotitolo);
		panelInserimentoDitta.add(labelNome);
		panelInserimentoDitta.add(textNome);
		panelInserimentoDitta.add(labelCognome);
		panelInserimentoDitta.add(textCognome);
		panelInserimentoDitta.add(labelCF);
		panelInserimentoDitta.add(textCF);
		panelInserimentoDitta.add(labelPI);
		panelInserimentoDitta.add(textPI);
		panelInserimentoDitta.add(labelIndirizzo);
		panelInserimentoDitta.add(textIndirizzo);
		panelInserimentoDitta.add(labelComune);
		panelInserimentoDitta.add(textComune);
		panelInserimentoDitta.add(labelProvincia);
		panelInserimentoDitta.add(comboProvincia);
		panelInserimentoDitta.add(labelCAP);
		panelInserimentoDitta.add(textCAP);
		panelInserimentoDitta.add(labelTelefono);
		panelInserimentoDitta.add(textTelefono);
		panelInserimentoDitta.add(labelFax);
		panelInserimentoDitta.add(textFax);
		panelInserimentoDitta.add(labelEmail);
		panelInserimentoDitta.add(textEmail);
		panelInserimentoDitta.add(labelSito);
		panelInserimentoDitta.add(textSito);
		panelInserimentoDitta.add(labelBanca);
		panelInserimentoDitta.add(textBanca);
		panelInserimentoDitta.add(labelIBAN);
		panelInserimentoDitta.add(textIBAN);
		panelInserimentoDitta.add(labelBanca2);
		panelInserimentoDitta.add(textBanca2);
		panelInserimentoDitta.add(labelIBAN2);
		panelInserimentoDitta.add(textIBAN2);
		panelInserimentoDitta.add(buttonAvanti1);

		// calcolo delle dimensioni di tutte le componenti del pannello 1
		Dimension dimText = textNome.getPreferredSize();
		Dimension dimLabelInserireDati = labelInserireDati.getPreferredSize();
		Dimension dimLabelDenominazione = labelDenominazione.getPreferredSize();
		Dimension dimLabelSottotitolo = labelSottotitolo.getPreferredSize();
		Dimension dimLabelNome = labelNome.getPreferredSize();
		Dimension dimLabelCognome = labelCognome.getPreferredSize();
		Dimension dimLabelCF = labelCF.getPreferredSize();
		Dimension dimLabelPI = labelPI.getPreferredSize();
		Dimension dimLabelIndirizzo = labelIndirizzo.getPreferredSize();
		Dimension dimLabelComune = labelComune.getPreferredSize();
		Dimension dimLabelProvincia = labelProvincia.getPreferredSize();
		Dimension dimLabelCAP = labelCAP.getPreferredSize();
		Dimension dimLabelTelefono = labelTelefono.getPreferredSize();
		Dimension dimLabelFax = labelFax.getPreferredSize();
		Dimension dimLabelEmail = labelEmail.getPreferredSize();
		Dimension dimLabelSito = labelSito.getPreferredSize();
		Dimension dimLabelBanca = labelBanca.getPreferredSize();
		Dimension dimLabelBanca2 = labelBanca2.getPreferredSize();
		Dimension dimLabelIBAN = labelIBAN.getPreferredSize();
		Dimension dimLabelIBAN2 = labelIBAN2.getPreferredSize();
		Dimension dimComboProvincia = comboProvincia.getPreferredSize();
		// Preferred size of the first page's "Avanti >" button, used to right-align it.
		Dimension dimButtonAvanti2 = buttonAvanti1.getPreferredSize();

		// ampiezza di tutte le label
							int LABEL_WIDTH = Math.max(dimLabelDenominazione.width, 
									Math.max(dimLabelSottotitolo.width, 
										Math.max(dimLabelNome.width, 
											Math.max(dimLabelCognome.width, 
													Math.max(dimLabelCF.width, 
															Math.max(dimLabelPI.width, 
																	Math.max(dimLabelIndirizzo.width, 
																			Math.max(dimLabelComune.width, 
																					Math.max(dimLabelProvincia.width, 
																							Math.max(dimLabelCAP.width,
			Math.max(dimLabelTelefono.width, 
					Math.max(dimLabelFax.width, 
							Math.max(dimLabelEmail.width, 
									Math.max(dimLabelSito.width, 
											Math.max(dimLabelIBAN.width, 
													Math.max(dimLabelIBAN2.width, 
															Math.max(dimLabelBanca.width, dimLabelBanca2.width)))))))))))))))));

		// forma pannello 1
		labelInserireDati.setBounds(10, 10, dimLabelInserireDati.width,
				dimLabelInserireDati.height);
		// Each label sits 10 px below the previous one, and each field starts at the label's x
		// plus LABEL_WIDTH plus 5. All fields therefore form one column: with labels at x 20 and a
		// widest label of 100 px, every field starts at x 125.
		labelDenominazione.setBounds(labelInserireDati.getX() + 10,
				labelInserireDati.getY() + labelInserireDati.getHeight() + 15,
				dimLabelDenominazione.width, dimLabelDenominazione.height);
		textDenominazione.setBounds(labelDenominazione.getX() + LABEL_WIDTH + 5,
				labelDenominazione.getY(), TEXT_WIDTH, dimText.height);
		labelSottotitolo.setBounds(labelDenominazione.getX(),
				labelDenominazione.getY() + labelDenominazione.getHeight() + 10,
				dimLabelSottotitolo.width, dimLabelSottotitolo.height);
		textSottotitolo.setBounds(labelSottotitolo.getX() + LABEL_WIDTH + 5,
				labelSottotitolo.getY(), TEXT_WIDTH, dimText.height);
		labelNome.setBounds(labelSottotitolo.getX(),
				labelSottotitolo.getY() + labelSottotitolo.getHeight() + 10,
				dimLabelNome.width, dimLabelNome.height);
		textNome.setBounds(labelNome.getX() + LABEL_WIDTH + 5,
				labelNome.getY(), TEXT_WIDTH, dimText.height);
		labelCognome.setBounds(labelNome.getX(),
				labelNome.getY() + labelNome.getHeight() + 10,
				dimLabelCognome.width, dimLabelCognome.height);
		// Fields after textNome reuse the x of the field above, which is the same column.
		textCognome.setBounds(textNome.getX(),
				labelCognome.getY(), TEXT_WIDTH, dimText.height);
		labelCF.setBounds(labelCognome.getX(),
				labelCognome.getY() + labelCognome.getHeight() + 10,
				dimLabelCF.width, dimLabelCF.height);
		textCF.setBounds(textCognome.getX(), labelCF.getY(),
				TEXT_WIDTH, dimText.height);
		labelPI.setBounds(labelCF.getX(),
				labelCF.getY() + labelCF.getHeight() + 10, dimLabelPI.width,
				dimLabelPI.height);
		textPI.setBounds(textCF.getX(), labelPI.getY(), TEXT_WIDTH,
				dimText.height);
		labelIndirizzo.setBounds(labelPI.getX(),
				labelPI.getY() + labelPI.getHeight() + 10,
				dimLabelIndirizzo.width, dimLabelIndirizzo.height);
		textIndirizzo.setBounds(textCF.getX(), labelIndirizzo.getY(),
				TEXT_WIDTH, dimText.height);
		labelComune.setBounds(labelIndirizzo.getX(),
				labelIndirizzo.getY() + labelIndirizzo.getHeight() + 10,
				dimLabelComune.width, dimLabelComune.height);
		textComune.setBounds(textIndirizzo.getX(), labelComune.getY(),
				TEXT_WIDTH, dimText.height);
		labelProvincia.setBounds(labelComune.getX(),
				labelComune.getY() + labelComune.getHeight() + 10,
				dimLabelProvincia.width, dimLabelProvincia.height);
		// The province combo keeps its own preferred width instead of TEXT_WIDTH.
		comboProvincia.setBounds(textComune.getX(), labelProvincia.getY(), dimComboProvincia.width, dimComboProvincia.height);
		labelCAP.setBounds(labelProvincia.getX(),
				labelProvincia.getY() + labelProvincia.getHeight() + 10,
				dimLabelCAP.width, dimLabelCAP.height);
		// The CAP field gets SMALL_TEXT_WIDTH.
		textCAP.setBounds(comboProvincia.getX(),
				labelCAP.getY(), SMALL_TEXT_WIDTH, dimText.height);
		labelTelefono.setBounds(labelCAP.getX(),
				labelCAP.getY() + labelCAP.getHeight() + 10,
				dimLabelTelefono.width, dimLabelTelefono.height);
		textTelefono.setBounds(textCAP.getX(),
				labelTelefono.getY(), TEXT_WIDTH, dimText.height);
		labelFax.setBounds(labelTelefono.getX(),
				labelTelefono.getY() + labelTelefono.getHeight() + 10,
				dimLabelFax.width, dimLabelFax.height);
		textFax.setBounds(textTelefono.getX(), labelFax.getY(),
				TEXT_WIDTH, dimText.height);
		labelEmail.setBounds(labelFax.getX(),
				labelFax.getY() + labelFax.getHeight() + 10,
				dimLabelEmail.width, dimLabelEmail.height);
		textEmail.setBounds(textTelefono.getX(), labelEmail.getY(),
				TEXT_WIDTH, dimText.height);
		labelSito.setBounds(labelEmail.getX(),
				labelEmail.getY() + labelEmail.getHeight() + 10,
				dimLabelSito.width, dimLabelSito.height);
		textSito.setBounds(textEmail.getX(), labelSito.getY(), TEXT_WIDTH,
				dimText.height);
		labelBanca.setBounds(labelSito.getX(),
				labelSito.getY() + labelSito.getHeight() + 10,
				dimLabelBanca.width, dimLabelBanca.height);
		textBanca.setBounds(textSito.getX(), labelBanca.getY(), TEXT_WIDTH,
				dimText.height);
		labelIBAN.setBounds(labelBanca.getX(),
				labelBanca.getY() + labelBanca.getHeight() + 10,
				dimLabelIBAN.width, dimLabelIBAN.height);
		textIBAN.setBounds(textBanca.getX(), labelIBAN.getY(),
				TEXT_WIDTH, dimText.height);
		labelBanca2.setBounds(labelIBAN.getX(),
				labelIBAN.getY() + labelIBAN.getHeight() + 10,
				dimLabelBanca2.width, dimLabelBanca2.height);
		textBanca2.setBounds(textIBAN.getX(), labelBanca2.getY(),
				TEXT_WIDTH, dimText.height);
		labelIBAN2.setBounds(labelBanca2.getX(),
				labelBanca2.getY() + labelBanca2.getHeight() + 10,
				dimLabelIBAN2.width, dimLabelIBAN2.height);
		textIBAN2.setBounds(textIBAN.getX(), labelIBAN2.getY(),
				TEXT_WIDTH, dimText.height);

		// label e componenti del pannello 2
		JLabel labelSceltaPrevidenza = new JLabel(
				"Scegliere il tipo di previdenza:");
		labelSceltaPrevidenza.setFont(boldFont);
		JLabel labelCassaPrevidenza = new JLabel(
				"Percentuale contributo cassa di previdenza:");
		JLabel labelGestioneSeparata = new JLabel("Percentuale contributo INPS:");
		JLabel labelPerc1 = new JLabel("%");
		JLabel labelPerc2 = new JLabel("%");

		// radio button del pannello 2
		radioProfessionistaConCassa = new JRadioButton("Professionista con cassa di previdenza", 
				ditta.getPrevidenza().equals("CON_CASSA"));
		radioProfessionistaConCassa.addActionListener(this);
		radioProfessionistaSenzaCassa = new JRadioButton("<html>Professionista senza cassa di previdenza<br>" +
				"(gestione separata INPS)</html>", 
				ditta.getPrevidenza().equals("SENZA_CASSA"));
		radioProfessionistaSenzaCassa.addActionListener(this);

		// spinner del pannello 2
		SpinnerNumberModel spinnerContributoCassaPrevidenzaModel =
				new SpinnerNumberModel(4, 0, 100, 1);
		spinnerContributoCassaPrevidenza =
				new JSpinner(spinnerContributoCassaPrevidenzaModel);
		SpinnerNumberModel spinnerContributoGestioneSeparataModel =
				new SpinnerNumberModel(4, 0, 100, 1);
		spinnerContributoGestioneSeparata =
				new JSpinner(spinnerContributoGestioneSeparataModel);
		// Any value other than "CON_CASSA" goes to the else branch, so the stored percentage is
		// put into the separate-scheme spinner and the pension-fund spinner is disabled.
		if (radioProfessionistaConCassa.isSelected()) {
			
			// intValue truncates the stored float: 4.5 shows as 4, and saving writes 4.0 back.
			spinnerContributoCassaPrevidenza.setValue(new Float(ditta.getPercentualePrevidenza()).intValue());
			spinnerContributoGestioneSeparata.setEnabled(false);
		}
		else {

			spinnerContributoGestioneSeparata.setValue(new Float(ditta.getPercentualePrevidenza()).intValue());
			spinnerContributoCassaPrevidenza.setEnabled(false);
		}

		// bottoni del pannello 2
		buttonIndietro2 = new JButton("< Indietro");
		buttonIndietro2.addActionListener(this); // action performer
		buttonAvanti2 = new JButton("Avanti >");
		buttonAvanti2.addActionListener(this); // action performer

		// raggruppa in un ButtonGroup le due opzioni che possono essere
		// selezionate
		ButtonGroup group2 = new ButtonGroup();
		group2.add(radioProfessionistaConCassa);
		group2.add(radioProfessionistaSenzaCassa);

		// aggiunta dei componenti del pannello 2
		panelSceltaCassaPrevenzione.add(labelSceltaPrevidenza);
		panelSceltaCassaPrevenzione.add(radioProfessionistaConCassa);
		panelSceltaCassaPrevenzione.add(labelCassaPrevidenza);
		panelSceltaCassaPrevenzione.add(spinnerContributoCassaPrevidenza);
		panelSceltaCassaPrevenzione.add(labelPerc1);
		panelSceltaCassaPrevenzione.add(radioProfessionistaSenzaCassa);
		panelSceltaCassaPrevenzione.add(labelGestioneSeparata);
		panelSceltaCassaPrevenzione.add(spinnerContributoGestioneSeparata);
		panelSceltaCassaPrevenzione.add(labelPerc2);
		panelSceltaCassaPrevenzione.add(buttonIndietro2);
		panelSceltaCassaPrevenzione.add(buttonAvanti2);

		// calcolo delle dimensioni di tutte le componenti del pannello 2
		Dimension dimLabelSceltaCassaPrevenzione = labelSceltaPrevidenza.getPreferredSize();
		Dimension dimRadioProfessionistaConCassa = radioProfessionistaConCassa
				.getPreferredSize();
		Dimension dimRadioProfessionistaSenzaCassa = radioProfessionistaSenzaCassa
				.getPreferredSize();
		Dimension dimLabelCassaPrevidenza = labelCassaPrevidenza.getPreferredSize();
		Dimension dimLabelGestioneSeparata = labelGestioneSeparata.getPreferredSize();
		Dimension dimLabelPerc = labelPerc1.getPreferredSize();
		Dimension dimButtonIndietro3 = buttonIndietro2.getPreferredSize();
		Dimension dimButtonAvanti4 = buttonAvanti2.getPreferredSize();
		Dimension dimSpinner = spinnerContributoCassaPrevidenza.getPreferredSize();

		// ampiezza spinner e ampiezza label
		int SPINNER_PERC_WIDTH = 55;
		// Both spinners start after the wider of the two labels plus 5 px, so they line up in one
		// column.
		int LABELS_W = Math.max(dimLabelCassaPrevidenza.width,
				dimLabelGestioneSeparata.width);

		// forma pannello 2
		labelSceltaPrevidenza.setBounds(10, 10,
				dimLabelSceltaCassaPrevenzione.width,
				dimLabelSceltaCassaPrevenzione.height);
		// The radio is indented 20 px, and the label under it a further 40 px, so each percentage
		// row appears nested under its option.
		radioProfessionistaConCassa.setBounds(
				labelSceltaPrevidenza.getX() + 20,
				labelSceltaPrevidenza.getY()
						+ labelSceltaPrevidenza.getHeight() + 20,
				dimRadioProfessionistaConCassa.width,
				dimRadioProfessionistaConCassa.height);
		labelCassaPrevidenza.setBounds(
				radioProfessionistaConCassa.getX() + 40,
				radioProfessionistaConCassa.getY()
						+ radioProfessionistaConCassa.getHeight() + 20,
				dimLabelCassaPrevidenza.width, dimLabelCassaPrevidenza.height);
		spinnerContributoCassaPrevidenza.setBounds(
				labelCassaPrevidenza.getX() + LABELS_W + 5,
				labelCassaPrevidenza.getY(), SPINNER_PERC_WIDTH,
				dimSpinner.height);
		labelPerc1.setBounds(
				spinnerContributoCassaPrevidenza.getX()
						+ spinnerContributoCassaPrevidenza.getWidth() + 5,
				spinnerContributoCassaPrevidenza.getY(), dimLabelPerc.width,
				dimLabelPerc.height);
		// The second option starts 50 px below the first spinner, leaving a clear gap between the
		// two choices.
		radioProfessionistaSenzaCassa.setBounds(
				radioProfessionistaConCassa.getX(),
				spinnerContributoCassaPrevidenza.getY()
						+ spinnerContributoCassaPrevidenza.getHeight() + 50,
				dimRadioProfessionistaSenzaCassa.width,
				dimRadioProfessionistaSenzaCassa.height);
		labelGestioneSeparata.setBounds(labelCassaPrevidenza.getX(),
				radioProfessionistaSenzaCassa.getY()
						+ radioProfessionistaSenzaCassa.getHeight() + 20,
				dimLabelGestioneSeparata.width, dimLabelGestioneSeparata.height);
		spinnerContributoGestioneSeparata.setBounds(
				spinnerContributoCassaPrevidenza.getX(),
				labelGestioneSeparata.getY(), SPINNER_PERC_WIDTH,
				dimSpinner.height);
		labelPerc2.setBounds(
				spinnerContributoGestioneSeparata.getX()
						+ spinnerContributoGestioneSeparata.getWidth() + 5,
				spinnerContributoGestioneSeparata.getY(), dimLabelPerc.width,
				dimLabelPerc.height);

		// label e componenti del pannello 3
		JLabel labelSceltaRegimeFiscale = new JLabel(
				"Scegliere il regime fiscale:");
		labelSceltaRegimeFiscale.setFont(boldFont);
		JLabel labelPercRitenutaAcconto = new JLabel("Percentuale:");
		JLabel labelPercBaseImponibileRitenutaAcconto = new JLabel(
				"Percentuale base imponibile:");
		JLabel labelPercIVA = new JLabel("Percentuale:");
		JLabel labelPerc3 = new JLabel("%");
		JLabel labelPerc4 = new JLabel("%");
		JLabel labelPerc5 = new JLabel("%");

		// radio button del pannello 3
		radioIniziativeProduttive = new JRadioButton(
				"<html>Nuove iniziative produttive<br>" +
				"(Art. 13, L. 388/2000)</html>", 
				ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE"));
		radioIniziativeProduttive.addActionListener(this);
		radioExMinimi = new JRadioButton(
				"<html>Regime degli ex minimi<br>" +
				"(Art. 1, Commi 96-117, L. 244/2007, fino al 31/12/2011)</html>", 
				ditta.getRegimeFiscale().equals("MINIMI"));
		radioExMinimi.addActionListener(this);
		radioNuoviMinimi = new JRadioButton(
				"<html>Regime dei nuovi minimi<br>" +
				"(Art. 1, Commi 96-117, L. 244/2007, dal 01/01/2012)</html>", 
				ditta.getRegimeFiscale().equals("NUOVI_MINIMI"));
		radioNuoviMinimi.addActionListener(this);
		radioOrdinario = new JRadioButton("Regime ordinario", 
				ditta.getRegimeFiscale().equals("ORDINARIO"));
		radioOrdinario.addActionListener(this);

		// spinner del pannello 3
		SpinnerNumberModel spinnerPercRitenutaAccontoModel = new SpinnerNumberModel(
				new Float(ditta.getPercentualeRitenutaAcconto() >= 0.0f ?
						ditta.getPercentualeRitenutaAcconto() : 20.0f).intValue(), 0, 100, 1);
		spinnerPercRitenutaAcconto = new JSpinner(
				spinnerPercRitenutaAccontoModel);
		// Withholding controls start disabled for "new productive initiatives" and "new minimum"
		// regimes, the same states performAction sets when those radios are clicked.
		spinnerPercRitenutaAcconto.setEnabled(!radioIniziativeProduttive
				.isSelected() && !radioNuoviMinimi.isSelected());
		// The taxable-base percentage falls back to 100 when the stored value is negative.
		SpinnerNumberModel spinnerPercBaseImponibileRitenutaAccontoModel = new SpinnerNumberModel(
				new Float(ditta.getPercentualeBaseImponibileRitenutaAcconto() >= 0.0f ?
						ditta.getPercentualeBaseImponibileRitenutaAcconto() : 100.0f).intValue(), 0, 100, 1);
		spinnerPercBaseImponibileRitenutaAcconto = new JSpinner(
				spinnerPercBaseImponibileRitenutaAccontoModel);
		spinnerPercBaseImponibileRitenutaAcconto.setEnabled(!radioIniziativeProduttive
				.isSelected() && !radioNuoviMinimi.isSelected());
		// The VAT percentage falls back to 22 when the stored value is negative. It is disabled
		// only under the "new minimum" regime.
		SpinnerNumberModel spinnerPercIVAModel = new SpinnerNumberModel(
				new Float(ditta.getPercentualeIVA() >= 0.0f ?
						ditta.getPercentualeIVA() : 22.0f).intValue(), 0, 100, 1);
		spinnerPercIVA = new JSpinner(spinnerPercIVAModel);
		spinnerPercIVA
				.setEnabled(!radioNuoviMinimi.isSelected());

		// check box del pannello 3
		checkBolloVirtuale = new JCheckBox("Imposta di bollo virtuale",
				ditta.getBolloVirtuale());

		// bottoni del pannello 3
		buttonIndietro3 = new JButton("< Indietro");
		buttonIndietro3.addActionListener(this); // action performer
		buttonFatto = new JButton("Fatto");
		buttonFatto.addActionListener(this); // action performer

		// raggruppa in un ButtonGroup i regimi fiscali selezionabili
		ButtonGroup group3 = new ButtonGroup();
		group3.add(radioIniziativeProduttive);
		group3.add(radioExMinimi);
		group3.add(radioNuoviMinimi);
		group3.add(radioOrdinario);

		// Each titled sub-panel uses absolute layout and computes its preferred size from its
		// children, so the page can size it later with getPreferredSize.
		TitledBorder tBorder = BorderFactory.createTitledBorder("Ritenuta d'acconto");
		tBorder.setTitleFont(boldFont);
		tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
		JPanel panelRitenutaAcconto = new JPanel(null);
		panelRitenutaAcconto.setBorder(tBorder);
		panelRitenutaAcconto.setOpaque(false);
		panelRitenutaAcconto.add(labelPercRitenutaAcconto);
		panelRitenutaAcconto.add(spinnerPercRitenutaAcconto);
		panelRitenutaAcconto.add(labelPerc3);
		panelRitenutaAcconto.add(labelPercBaseImponibileRitenutaAcconto);
		panelRitenutaAcconto.add(spinnerPercBaseImponibileRitenutaAcconto);
		panelRitenutaAcconto.add(labelPerc4);

		Dimension dimLabelPercRitenutaAcconto = labelPercRitenutaAcconto
				.getPreferredSize();
		Dimension dimLabelPercBaseImponibileRitenutaAcconto = labelPercBaseImponibileRitenutaAcconto
				.getPreferredSize();
		// Children start 25 px from the panel's top so they sit below the titled border's caption.
		labelPercRitenutaAcconto.setBounds(10, 25,
				dimLabelPercRitenutaAcconto.width,
				dimLabelPercRitenutaAcconto.height);
		// The spinner x uses the width of the longer "base imponibile" label, so both withholding
		// spinners share one column.
		spinnerPercRitenutaAcconto.setBounds(
				labelPercRitenutaAcconto.getX()
						+ dimLabelPercBaseImponibileRitenutaAcconto.width + 5,
				labelPercRitenutaAcconto.getY(), SPINNER_PERC_WIDTH,
				dimSpinner.height);
		labelPerc3.setBounds(spinnerPercRitenutaAcconto.getX()
				+ spinnerPercRitenutaAcconto.getWidth() + 5,
				spinnerPercRitenutaAcconto.getY(), dimLabelPerc.width,
				dimLabelPerc.height);
		labelPercBaseImponibileRitenutaAcconto.setBounds(
				labelPercRitenutaAcconto.getX(),
				labelPercRitenutaAcconto.getY()
						+ labelPercRitenutaAcconto.getHeight() + 10,
				dimLabelPercBaseImponibileRitenutaAcconto.width,
				dimLabelPercBaseImponibileRitenutaAcconto.height);
		spinnerPercBaseImponibileRitenutaAcconto.setBounds(
				spinnerPercRitenutaAcconto.getX(),
				labelPercBaseImponibileRitenutaAcconto.getY(),
				SPINNER_PERC_WIDTH, dimSpinner.height);
		labelPerc4.setBounds(spinnerPercBaseImponibileRitenutaAcconto.getX()
				+ spinnerPercBaseImponibileRitenutaAcconto.getWidth() + 5,
				spinnerPercBaseImponibileRitenutaAcconto.getY(),
				dimLabelPerc.width, dimLabelPerc.height);
		// The preferred size reaches the right edge of the last "%" label and the bottom of the
		// second spinner, plus a 10 px margin on each.
		panelRitenutaAcconto.setPreferredSize(new Dimension(labelPerc4.getX()
				+ labelPerc4.getWidth() + 10,
				spinnerPercBaseImponibileRitenutaAcconto.getY()
						+ spinnerPercBaseImponibileRitenutaAcconto.getHeight()
						+ 10));

		tBorder = BorderFactory.createTitledBorder("IVA");
		tBorder.setTitleFont(boldFont);
		tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
		JPanel panelIVA = new JPanel(null);
		panelIVA.setBorder(tBorder);
		panelIVA.setOpaque(false);
		panelIVA.add(labelPercIVA);
		panelIVA.add(spinnerPercIVA);
		panelIVA.add(labelPerc5);

		Dimension dimLabelPercIVA = labelPercIVA.getPreferredSize();
		labelPercIVA.setBounds(10, 25, dimLabelPercIVA.width,
				dimLabelPercIVA.height);
		// The VAT spinner reuses the withholding spinners' x, so all three percentage spinners
		// line up across the two sub-panels.
		spinnerPercIVA.setBounds(spinnerPercBaseImponibileRitenutaAcconto.getX(),
				labelPercIVA.getY(), SPINNER_PERC_WIDTH,
				dimSpinner.height);
		labelPerc5.setBounds(spinnerPercIVA.getX()
				+ spinnerPercIVA.getWidth() + 5,
				spinnerPercIVA.getY(), dimLabelPerc.width,
				dimLabelPerc.height);
		// Sized from the "%" label's right edge and the spinner's bottom, each plus 10 px.
		panelIVA.setPreferredSize(new Dimension(labelPerc5.getX()
				+ labelPerc5.getWidth() + 10, spinnerPercIVA.getY()
				+ spinnerPercIVA.getHeight() + 10));

		tBorder = BorderFactory.createTitledBorder("Imposta di Bollo");
		tBorder.setTitleFont(boldFont);
		tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
		JPanel panelImpostaBollo = new JPanel(null);
		panelImpostaBollo.setBorder(tBorder);
		panelImpostaBollo.setOpaque(false);
		panelImpostaBollo.add(checkBolloVirtuale);

		Dimension dimCheckBolloVirtuale = checkBolloVirtuale.getPreferredSize();
		// The checkbox starts at y 20, below the border title.
		checkBolloVirtuale.setBounds(10, 20, dimCheckBolloVirtuale.width,
				dimCheckBolloVirtuale.height);
		// This preferred size is not what the page uses: the stamp-duty panel later takes the VAT
		// panel's width and height.
		panelImpostaBollo.setPreferredSize(new Dimension(checkBolloVirtuale
				.getX() + checkBolloVirtuale.getWidth() + 10,
				checkBolloVirtuale.getY() + checkBolloVirtuale.getHeight()
						+ 10));

		panelSceltaRegimeFiscale.add(labelSceltaRegimeFiscale);
		panelSceltaRegimeFiscale.add(radioIniziativeProduttive);
		panelSceltaRegimeFiscale.add(radioExMinimi);
		panelSceltaRegimeFiscale.add(radioNuoviMinimi);
		panelSceltaRegimeFiscale.add(radioOrdinario);
		panelSceltaRegimeFiscale.add(panelRitenutaAcconto);
		panelSceltaRegimeFiscale.add(panelIVA);
		panelSceltaRegimeFiscale.add(panelImpostaBollo);
		panelSceltaRegimeFiscale.add(buttonIndietro3);
		panelSceltaRegimeFiscale.add(buttonFatto);

		Dimension dimLabelSceltaRegimeFiscale = labelSceltaRegimeFiscale
				.getPreferredSize();
		Dimension dimRadioIniziativeProduttive = radioIniziativeProduttive
				.getPreferredSize();
		Dimension dimRadioExMinimi = radioExMinimi.getPreferredSize();
		Dimension dimRadioNuoviMinimi = radioNuoviMinimi.getPreferredSize();
		Dimension dimRadioOrdinario = radioOrdinario.getPreferredSize();
		Dimension dimButtonIndietro4 = buttonIndietro3.getPreferredSize();
		Dimension dimButtonFatto = buttonFatto.getPreferredSize();
		labelSceltaRegimeFiscale.setBounds(10, 10,
				dimLabelSceltaRegimeFiscale.width,
				dimLabelSceltaRegimeFiscale.height);
		// The four regime radios are stacked 10 px apart and indented 20 px from the page title.
		radioIniziativeProduttive.setBounds(
				labelSceltaRegimeFiscale.getX() + 20,
				labelSceltaRegimeFiscale.getY()
						+ labelSceltaRegimeFiscale.getHeight() + 20,
				dimRadioIniziativeProduttive.width,
				dimRadioIniziativeProduttive.height);
		radioExMinimi.setBounds(radioIniziativeProduttive.getX(),
				radioIniziativeProduttive.getY()
						+ radioIniziativeProduttive.getHeight() + 10,
				dimRadioExMinimi.width, dimRadioExMinimi.height);
		radioNuoviMinimi.setBounds(radioExMinimi.getX(), radioExMinimi.getY()
				+ radioExMinimi.getHeight() + 10, dimRadioNuoviMinimi.width,
				dimRadioNuoviMinimi.height);
		radioOrdinario.setBounds(radioNuoviMinimi.getX(),
				radioNuoviMinimi.getY() + radioNuoviMinimi.getHeight() + 10,
				dimRadioOrdinario.width, dimRadioOrdinario.height);
		// The three sub-panels are stacked 10 px apart, starting 30 px below the last radio.
		panelRitenutaAcconto.setBounds(labelSceltaRegimeFiscale.getX(),
				radioOrdinario.getY() + radioOrdinario.getHeight() + 30,
				panelRitenutaAcconto.getPreferredSize().width,
				panelRitenutaAcconto.getPreferredSize().height);
		panelIVA.setBounds(panelRitenutaAcconto.getX(),
				panelRitenutaAcconto.getY()
						+ panelRitenutaAcconto.getHeight() + 10,
				panelIVA.getPreferredSize().width,
				panelIVA.getPreferredSize().height);
		// Uses panelIVA's current width and height, so the two lower boxes are the same size.
		panelImpostaBollo.setBounds(panelIVA.getX(),
				panelIVA.getY() + panelIVA.getHeight() + 10,
				panelIVA.getWidth(), panelIVA.getHeight());

		// il panel arriva fino alla label '%' del pannello 2 piu' un margine
		int PANEL_WIDTH = labelPerc1.getX() + labelPerc1.getWidth()
				+ 10;

		// forma bottoni del pannello 1
		buttonAvanti1.setBounds(PANEL_WIDTH - dimButtonAvanti2.width - 10,
				textIBAN2.getY()
						+ textIBAN2.getHeight() + 20, dimButtonAvanti2.width,
				dimButtonAvanti2.height);

		// forma bottoni del pannello 2
		buttonAvanti2.setBounds(PANEL_WIDTH - dimButtonAvanti4.width - 10,
				buttonAvanti1.getY(), dimButtonAvanti4.width,
				dimButtonAvanti4.height);
		// "Indietro" sits 10 px to the left of "Avanti >". Both buttons share the y of the first
		// page's button, so the navigation row is at the same height on every page.
		buttonIndietro2.setBounds(buttonAvanti2.getX()
				- dimButtonIndietro3.width - 10, buttonAvanti2.getY(),
				dimButtonIndietro3.width, dimButtonIndietro3.height);

		// forma bottoni del pannello 3
		buttonFatto.setBounds(PANEL_WIDTH - dimButtonFatto.width - 10,
				buttonAvanti2.getY(), dimButtonFatto.width,
				dimButtonFatto.height);
		// Same arrangement as page 2: "Fatto" is right-aligned and "Indietro" sits 10 px to its
		// left.
		buttonIndietro3.setBounds(buttonFatto.getX()
				- dimButtonIndietro4.width - 10, buttonFatto.getY(),
				dimButtonIndietro4.width, dimButtonIndietro4.height);

		// l'altezza del panel e la stessa per il pannello 1, 2 e 3
		int PANEL_HEIGHT = buttonAvanti1.getY() + buttonAvanti1.getHeight() + 10;

		// imposta dimensioni preferibili di tutti i panli
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		// All three pages and the content pane share one size, so pack gives a window that fits
		// whichever page is visible.
		panelInserimentoDitta.setPreferredSize(new Dimension(PANEL_WIDTH,
				PANEL_HEIGHT));
		panelSceltaCassaPrevenzione.setPreferredSize(new Dimension(PANEL_WIDTH,
				PANEL_HEIGHT));
		panelSceltaRegimeFiscale.setPreferredSize(new Dimension(PANEL_WIDTH,
				PANEL_HEIGHT));

		// posiziona i tre pannelli uno sopra l'altro
		panelInserimentoDitta.setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		// The pages overlap completely at the origin, and visibility alone decides which one is
		// seen.
		panelSceltaCassaPrevenzione.setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		panelSceltaRegimeFiscale.setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);

		// dimensiona la finestra in relazione alle dimensioni del suo contenuto
		pack();

		// comportamento alla chiusura della finestra: rilascia la finestra
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// disabilita ridimensionamento finestra
		setResizable(false);

		// posiziona il centro della finestra al centro dello schermo
		setLocationRelativeTo(null);

		// Blocks here until the modal dialog is closed.
		setVisible(true);
	}

	/**
	 * Reads every control, turns empty optional text into null and derives the province code. It
	 * then opens an embedded Derby connection, closes the firm's open period and inserts a new one
	 * in one transaction. It returns true whenever it returns normally. Database failures roll
	 * back and surface as SQLException. A malformed province entry or CAP throws a runtime
	 * exception before the connection is opened, so nothing is written. The only path to this
	 * method goes through buttonAvanti1, so the first page's checks have already passed.
	 */
	private boolean editDitta() throws SQLException {
		
		Connection dbConnection = null;
		
		// Stays -1 if the read-back query finds no open row; that value then goes into the new
		// Ditta.
		int id = -1;
		boolean bollo_virtuale = checkBolloVirtuale.isSelected();
		boolean result = true;
		String denominazione = textDenominazione.getText().trim();
		String sottotitolo = textSottotitolo.getText().trim();
		// Empty optional fields become null so that the insert binds SQL NULL instead of an empty
		// string.
		if (sottotitolo.isEmpty()) {
			
			sottotitolo = null;
		}
		String nome = textNome.getText().trim();
		String cognome = textCognome.getText().trim();
		// Upper-cased again here, independent of the filter and focus handling.
		String CF = textCF.getText().trim().toUpperCase();
		String PI = textPI.getText().trim();
		String indirizzo = textIndirizzo.getText().trim();
		String comune = textComune.getText().trim();
		String provincia = (String) comboProvincia.getSelectedItem();
		// Extracts the two-letter code from the combo text: "Roma (RM)" splits into "Roma " and
		// "RM)", and trimming and taking two characters gives "RM". An entry without "(" or with
		// fewer than two characters after it throws an index exception.
		provincia = provincia.split("\\(")[1].trim().substring(0, 2);
		// Already checked by buttonAvanti1 to be a positive integer, so a leading zero only
		// changes the text: "00123" is stored as 123.
		int CAP = Integer.parseInt(textCAP.getText().trim());
		String telefono = textTelefono.getText().trim();
		String fax = textFax.getText().trim();
		if (fax.isEmpty()) {
			
			fax = null;
		}
		String email = textEmail.getText().trim();
		if (email.isEmpty()) {
			
			email = null;
		}
		String sito = textSito.getText().trim();
		if (sito.isEmpty()) {
			
			sito = null;
		}
		String banca = textBanca.getText().trim();
		String iban = textIBAN.getText().trim();
		String banca2 = textBanca2.getText().trim();
		if (banca2.isEmpty()) {
			
			banca2 = null;
		}
		String iban2 = textIBAN2.getText().trim();
		if (iban2.isEmpty()) {
			
			iban2 = null;
		}
		// The pension type follows the selected radio, not which spinner is enabled.
		String previdenza;
		float perc_prev;
		if (radioProfessionistaConCassa.isSelected()) {
			
			previdenza = "CON_CASSA";
			// The (int) cast unboxes the Integer held by the spinner model, and the assignment
			// widens it to float.
			perc_prev = (int) spinnerContributoCassaPrevidenza.getValue();
		}
		else {
			
			previdenza = "SENZA_CASSA";
			perc_prev = (int) spinnerContributoGestioneSeparata.getValue();
		}
		String regime_fiscale;
		if (radioIniziativeProduttive.isSelected()) {
			
			regime_fiscale = "INIZIATIVE_PRODUTTIVE";
		}
		else if (radioExMinimi.isSelected()) {
			
			regime_fiscale = "MINIMI";
		}
		else if (radioNuoviMinimi.isSelected()) {
			
			regime_fiscale = "NUOVI_MINIMI";
		}
		else {
			
			regime_fiscale = "ORDINARIO";
		}
		float perc_rit_acc, perc_base_imp_rit_acc;
		// A disabled spinner stands for "not applicable": it gives -1, which the insert turns into
		// SQL NULL. Under "new minimum" all three spinners are disabled, so all three percentage
		// columns are saved as NULL.
		if (spinnerPercRitenutaAcconto.isEnabled()) {
			
			perc_rit_acc = (int) spinnerPercRitenutaAcconto.getValue();
			perc_base_imp_rit_acc = (int) spinnerPercBaseImponibileRitenutaAcconto.getValue();
		}
		else {
			
			perc_rit_acc = -1.0f;
			perc_base_imp_rit_acc = -1.0f;
		}
		float perc_iva;
		if (spinnerPercIVA.isEnabled()) {
			
			perc_iva = (int) spinnerPercIVA.getValue();
		}
		else {
			
			perc_iva = -1.0f;
		}
		
		// A row whose DATA_A is NULL is the firm's current period; this UPDATE ends it by setting
		// DATA_A.
		String sqlUpdateDataA = "UPDATE DITTA_PERIOD SET DATA_A=? WHERE PARTITA_IVA=? AND DATA_A IS NULL";
		String sqlInsertDitta = "INSERT INTO DITTA_PERIOD (DENOMINAZIONE, SOTTOTITOLO, NOME, COGNOME, CF, " +
				"PARTITA_IVA, INDIRIZZO, COMUNE, PROVINCIA, CAP, TELEFONO, FAX, EMAIL, SITO_WEB, BANCA, " +
				"IBAN, BANCA2, IBAN2, PREVIDENZA, PERC_PREVIDENZA, REGIME_FISCALE, PERC_RITENUTA_ACCONTO, " +
				"PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO, PERC_IVA, BOLLO_VIRTUALE, DATA_DA, DATA_A) VALUES " +
				"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Runs after the UPDATE has ended every earlier open row for this partita IVA, so in this
		// transaction it finds the row just inserted.
		String sqlSelectId = "SELECT ID FROM DITTA_PERIOD WHERE PARTITA_IVA=? AND DATA_A IS NULL";
		String sqlSelectMaxId = "SELECT MAX(ID) FROM DITTA_PERIOD";
		// Completed by appending the next ID as a number, because the restart value is part of the
		// DDL text rather than a bound parameter.
		String sqlRestartId = "ALTER TABLE DITTA_PERIOD ALTER COLUMN ID RESTART WITH ";
		
		try {
			
			// Connects to the embedded Derby database named PersonalInvoicerDB.
			dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// The closing update and the insert are one transaction, so the old period stays open
			// when the new one cannot be inserted.
			dbConnection.setAutoCommit(false);
			
			PreparedStatement statement = dbConnection.prepareStatement(sqlUpdateDataA);
			statement.clearParameters();
			// One calendar instant supplies both the end date of the old period and the start date
			// of the new one, so the two periods meet on the same day.
			GregorianCalendar cal = new GregorianCalendar();
			statement.setDate(1, new Date(cal.getTimeInMillis()));
			statement.setString(2, PI);
			statement.executeUpdate();
			
			// The 27 placeholders follow the column list of sqlInsertDitta; each optional column
			// gets setNull with its SQL type when the value is null or negative.
			statement = dbConnection.prepareStatement(sqlInsertDitta);
			statement.clearParameters();
			statement.setString(1, denominazione);
			if (sottotitolo != null) {
				
				statement.setString(2, sottotitolo);
			}
			else {
				
				statement.setNull(2, Types.VARCHAR);
			}
			statement.setString(3, nome);
			statement.setString(4, cognome);
			statement.setString(5, CF);
			statement.setString(6, PI);
			statement.setString(7, indirizzo);
			statement.setString(8, comune);
			statement.setString(9, provincia);
			statement.setInt(10, CAP);
			statement.setString(11, telefono);
			if (fax != null) {
				
				statement.setString(12, fax);
			}
			else {
				
				statement.setNull(12, Types.VARCHAR);
			}
			if (email != null) {
				
				statement.setString(13, email);
			}
			else {
				
				statement.setNull(13, Types.VARCHAR);
			}
			if (sito != null) {
				
				statement.setString(14, sito);
			}
			else {
				
				statement.setNull(14, Types.VARCHAR);
			}
			statement.setString(15, banca);
			statement.setString(16, iban);
			if (banca2 != null) {
				
				statement.setString(17, banca2);
			}	
			else {
				
				statement.setNull(17, Types.VARCHAR);
			}
			if (iban2 != null) {
				
				statement.setString(18, iban2);
			}
			else {
				
				statement.setNull(18, Types.VARCHAR);
			}
			statement.setString(19, previdenza);
			statement.setFloat(20, perc_prev);
			statement.setString(21, regime_fiscale);
			// Negative values are the "disabled" sentinel and become NULL FLOAT; 0 is still
			// written as a real percentage.
			if (perc_rit_acc >= 0) {
				
				statement.setFloat(22, perc_rit_acc);
			}
			else {
				
				statement.setNull(22, Types.FLOAT);
			}
			if (perc_base_imp_rit_acc >= 0) {
				
				statement.setFloat(23, perc_base_imp_rit_acc);
			}
			else {
				
				statement.setNull(23, Types.FLOAT);
			}
			if (perc_iva >= 0) {
				
				statement.setFloat(24, perc_iva);
			}
			else {
				
				statement.setNull(24, Types.FLOAT);
			}
			statement.setBoolean(25, bollo_virtuale);
			statement.setDate(26, new Date(cal.getTimeInMillis()));
			// The new row is the open period, so its DATA_A is NULL.
			statement.setNull(27, Types.DATE);
			// Keeps a reference to the insert while the variable statement is reused for the query
			// that follows.
			PreparedStatement currentStatement = statement;
			try {
				
				// If the generated ID clashes with an existing row, this throws
				// SQLIntegrityConstraintViolationException, and the handler below resets the ID
				// counter and inserts again.
				currentStatement.executeUpdate();
				ResultSet resultset;

				statement = dbConnection.prepareStatement(sqlSelectId);
				statement.clearParameters();
				statement.setString(1, PI);
				resultset = statement.executeQuery();
				if (resultset.next()) {
					
					id = resultset.getInt("ID");
				}
				Ditta ditta = new Ditta(denominazione, sottotitolo, nome, cognome,
						CF, PI, indirizzo, comune, provincia, CAP, telefono,
						fax, email, sito, banca, iban, banca2, iban2, previdenza,
						perc_prev, regime_fiscale, perc_rit_acc,
						perc_base_imp_rit_acc, perc_iva, bollo_virtuale, id);
				// The main frame receives the firm with the new row's ID, so later work refers to
				// the new period.
				mainFrame.setDitta(ditta);					
				statement.close();
				resultset.close();
			}
			catch (SQLIntegrityConstraintViolationException e) {
				
				// riallinea il contatore degli ID e ripete l'inserimento
				statement = dbConnection.prepareStatement(sqlSelectMaxId);
				// MAX(ID) is the highest ID in use; the counter restarts one above it, so a
				// maximum of 41 gives RESTART WITH 42.
				statement.clearParameters();
				ResultSet resultset = statement.executeQuery();
				if (resultset.next()) {
					
					int max_id = resultset.getInt(1);
					resultset.close();
					// The new counter value is concatenated into the ALTER TABLE text.
					statement = dbConnection.prepareStatement(sqlRestartId + (max_id + 1));
					statement.clearParameters();
					statement.executeUpdate();
					
					// The second insert repeats the same 27 bindings as the first; any change to
					// the columns or parameters must be made in both places.
					statement = dbConnection.prepareStatement(sqlInsertDitta);
					statement.clearParameters();
					statement.setString(1, denominazione);
					if (sottotitolo != null) {

						statement.setString(2, sottotitolo);
					}
					else {

						statement.setNull(2, Types.VARCHAR);
					}
					statement.setString(3, nome);
					statement.setString(4, cognome);
					statement.setString(5, CF);
					statement.setString(6, PI);
					statement.setString(7, indirizzo);
					statement.setString(8, comune);
					statement.setString(9, provincia);
					statement.setInt(10, CAP);
					statement.setString(11, telefono);
					if (fax != null) {

						statement.setString(12, fax);
					}
					else {

						statement.setNull(12, Types.VARCHAR);
					}
					if (email != null) {
						
						statement.setString(13, email);
					}
					else {
						
						statement.setNull(13, Types.VARCHAR);
					}
					if (sito != null) {
						
						statement.setString(14, sito);
					}
					else {
						
						statement.setNull(14, Types.VARCHAR);
					}
					statement.setString(15, banca);
					statement.setString(16, iban);
					if (banca2 != null) {
						
						statement.setString(17, banca2);
					}	
					else {
						
						statement.setNull(17, Types.VARCHAR);
					}
					if (iban2 != null) {
						
						statement.setString(18, iban2);
					}
					else {
						
						statement.setNull(18, Types.VARCHAR);
					}
					statement.setString(19, previdenza);
					statement.setFloat(20, perc_prev);
					statement.setString(21, regime_fiscale);
					if (perc_rit_acc >= 0) {

						statement.setFloat(22, perc_rit_acc);
					}
					else {

						statement.setNull(22, Types.FLOAT);
					}
					if (perc_base_imp_rit_acc >= 0) {

						statement.setFloat(23, perc_base_imp_rit_acc);
					}
					else {

						statement.setNull(23, Types.FLOAT);
					}
					if (perc_iva >= 0) {

						statement.setFloat(24, perc_iva);
					}
					else {

						statement.setNull(24, Types.FLOAT);
					}
					statement.setBoolean(25, bollo_virtuale);
					statement.setDate(26, new Date(cal.getTimeInMillis()));
					statement.setNull(27, Types.DATE);
					// A second failure here is not caught locally; it reaches the outer handler,
					// which rolls back.
					statement.executeUpdate();
					
					// Reads back the ID of the re-inserted open row in the same way as the first
					// attempt.
					statement = dbConnection.prepareStatement(sqlSelectId);
					statement.clearParameters();
					statement.setString(1, PI);
					resultset = statement.executeQuery();
					if (resultset.next()) {
						
						id = resultset.getInt("ID");
					}
					Ditta ditta = new Ditta(denominazione, sottotitolo, nome, cognome,
							CF, PI, indirizzo, comune, provincia, CAP, telefono, 
							fax, email, sito, banca, iban, banca2, iban2, previdenza, 
							perc_prev, regime_fiscale, perc_rit_acc,
							perc_base_imp_rit_acc, perc_iva, bollo_virtuale, id);
					mainFrame.setDitta(ditta);					
					statement.close();
					resultset.close();
				}
			}
			
		}
		catch (SQLException e) {
			
			// annulla anche la chiusura del periodo aperto
			if (dbConnection != null) {
				
				// Undoes the UPDATE that ended the open period, so the firm keeps its previous
				// current row when the insert fails.
				dbConnection.rollback();
			}
			// Rethrown so that performAction reports the failure and keeps the dialog open.
			throw e;
		}
		finally {
			
			// The commit runs in finally, so it also runs when an exception is propagating. The
			// catch above has then rolled back the closing UPDATE, and nothing is left to commit.
			if (dbConnection != null) {
				
				dbConnection.commit();
				// Releases the connection whether the transaction was committed or rolled back.
				dbConnection.close();
			}
		}
		
		return result;
	}

	/**
	 * Dispatches on the event source. The first button validates page one; the other navigation
	 * buttons only switch which page is visible. "Fatto" saves, and the radio buttons enable or
	 * disable the spinners that apply to the chosen option.
	 */
	private void performAction(ActionEvent ae) {

		// determina l'origine dell'evento
		Object o = ae.getSource();
		
		// Page one is checked field by field in screen order. At the first failure a message is
		// shown, the field gets focus with its text selected, and the method returns without
		// changing page.
		if (o.equals(buttonAvanti1)) {

			String text = textDenominazione.getText().trim();
			// The maximum length is checked before emptiness; both checks use the trimmed text.
			if (text.length() > Consts.DENOMINAZIONE_MAXLENGTH) {
				
					JOptionPane.showMessageDialog(this,
						"La lunghezza massima del campo 'Denominazione' è 100",
						"Campo errato", JOptionPane.ERROR_MESSAGE);
					textDenominazione.requestFocusInWindow();
					textDenominazione.selectAll();
					return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Denominazione' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textDenominazione.requestFocusInWindow();
				textDenominazione.selectAll();
				return;
			}
			// The subtitle is optional, so only its length is checked.
			text = textSottotitolo.getText().trim();
			if (text.length() > Consts.SOTTOTITOLO_MAXLENGTH) {
				
					JOptionPane.showMessageDialog(this,
						"La lunghezza massima del campo 'Sottotitolo' è 100",
						"Campo errato", JOptionPane.ERROR_MESSAGE);
					textSottotitolo.requestFocusInWindow();
					textSottotitolo.selectAll();
					return;
			}
			text = textNome.getText().trim();
			if (text.length() > Consts.NOME_MAXLENGTH) {
				
					JOptionPane.showMessageDialog(this,
						"La lunghezza massima del campo 'Nome' è 100",
						"Campo errato", JOptionPane.ERROR_MESSAGE);
					textNome.requestFocusInWindow();
					textNome.selectAll();
					return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Nome' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textNome.requestFocusInWindow();
				textNome.selectAll();
				return;
			}
			text = textCognome.getText().trim();
			if (text.length() > Consts.COGNOME_MAXLENGTH) {
				
					JOptionPane.showMessageDialog(this,
						"La lunghezza massima del campo 'Cognome' è 100",
						"Campo errato", JOptionPane.ERROR_MESSAGE);
					textCognome.requestFocusInWindow();
					textCognome.selectAll();
					return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Cognome' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textCognome.requestFocusInWindow();
				textCognome.selectAll();
				return;
			}
			text = textCF.getText().trim();
			if (text.length() > Consts.CF_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Codice Fiscale' è 20",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textCF.requestFocusInWindow();
				textCF.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Codice Fiscale' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textCF.requestFocusInWindow();
				textCF.selectAll();
				return;
			}
			// The code is accepted if it is valid either as a personal tax code or as a firm's tax
			// code.
			if (!(Utils.isValidCFPersonaFisica(text) || Utils.isValidCFDitta(text))) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Codice Fiscale' è errato",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textCF.requestFocusInWindow();
				textCF.selectAll();
				return;
			}
			// The partita IVA is checked even though the field is disabled, so an invalid stored
			// value stops the wizard on page one.
			text = textPI.getText().trim();
			if (text.length() > Consts.PARTITA_IVA_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Partita IVA' è 20",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textPI.requestFocusInWindow();
				textPI.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Partita IVA' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textPI.requestFocusInWindow();
				textPI.selectAll();
				return;
			}
			if (!Utils.isValidPI(text)) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Partita IVA' è errato",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textPI.requestFocusInWindow();
				textPI.selectAll();
				return;
			}
			text = textIndirizzo.getText().trim();
			if (text.length() > Consts.INDIRIZZO_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Indirizzo' è 100",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textIndirizzo.requestFocusInWindow();
				textIndirizzo.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Indirizzo' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textIndirizzo.requestFocusInWindow();
				textIndirizzo.selectAll();
				return;
			}
			text = textComune.getText().trim();
			if (text.length() > Consts.COMUNE_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Comune' è 100",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textComune.requestFocusInWindow();
				textComune.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Comune' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textComune.requestFocusInWindow();
				textComune.selectAll();
				return;
			}
			// The CAP has no length check, but it must parse as a positive integer: "00123" passes
			// as 123, while "00000" gives 0 and fails. Text that does not parse is caught and
			// treated as invalid.
			text = textCAP.getText().trim();
			int cap = -1;
			if (text.isEmpty()) {
				
				JOptionPane.showMessageDialog(this,
					"Il campo 'C. A. P.' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textCAP.requestFocusInWindow();
				textCAP.selectAll();
				return;
			}
			boolean ok;
			try {
				
				cap = Integer.parseInt(text);
				ok = cap > 0;
			}
			catch (Exception e) {
				
				ok = false;
			}
			if (!ok) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'C. A. P.' è errato",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textCAP.requestFocusInWindow();
				textCAP.selectAll();
				return;
			}
			text = textTelefono.getText().trim();
			if (text.length() > Consts.TELEFONO_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Telefono' è 20",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textTelefono.requestFocusInWindow();
				textTelefono.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Telefono' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textTelefono.requestFocusInWindow();
				textTelefono.selectAll();
				return;
			}
			// Fax is optional: only its length is checked, and editDitta stores it as NULL when
			// empty.
			text = textFax.getText().trim();
			if (text.length() > Consts.FAX_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Fax' è 20",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textFax.requestFocusInWindow();
				textFax.selectAll();
				return;
			}
			text = textEmail.getText().trim();
			if (text.length() > Consts.EMAIL_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'E-mail' è 100",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textEmail.requestFocusInWindow();
				textEmail.selectAll();
				return;
			}
			// The e-mail format is checked only when the field is not empty.
			if (!text.isEmpty()) {
				
				Pattern pattern = Pattern.compile("[\\w\\.-]+@[\\w\\.-]+\\.\\w\\w+");
				Matcher matcher = pattern.matcher(text);
				if (!matcher.matches()) {

					JOptionPane.showMessageDialog(this,
						"Il campo 'E-mail' è errato",
						"Campo errato", JOptionPane.ERROR_MESSAGE);
					textEmail.requestFocusInWindow();
					textEmail.selectAll();
					return;
				}
			}
			// The web site is optional and has no format check, only a length limit.
			text = textSito.getText().trim();
			if (text.length() > Consts.SITO_DITTA_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Sito WEB' è 100",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textSito.requestFocusInWindow();
				textSito.selectAll();
				return;
			}
			text = textBanca.getText().trim();
			if (text.length() > Consts.BANCA_DITTA_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Banca' è 100",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textBanca.requestFocusInWindow();
				textBanca.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'Banca' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textBanca.requestFocusInWindow();
				textBanca.selectAll();
				return;
			}
			text = textIBAN.getText().trim();
			if (text.length() > Consts.IBAN_DITTA_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'IBAN' è 30",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textIBAN.requestFocusInWindow();
				textIBAN.selectAll();
				return;
			}
			if (text.isEmpty()) {

				JOptionPane.showMessageDialog(this,
					"Il campo 'IBAN' non può essere vuoto",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textIBAN.requestFocusInWindow();
				textIBAN.selectAll();
				return;
			}
			// The second bank name is limited by the same maximum as the first.
			text = textBanca2.getText().trim();
			if (text.length() > Consts.BANCA_DITTA_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'Banca 2' è 100",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textBanca2.requestFocusInWindow();
				textBanca2.selectAll();
				return;
			}
			text = textIBAN2.getText().trim();
			if (text.length() > Consts.IBAN_DITTA_MAXLENGTH) {

				JOptionPane.showMessageDialog(this,
					"La lunghezza massima del campo 'IBAN 2' è 30",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textIBAN2.requestFocusInWindow();
				textIBAN2.selectAll();
				return;
			}
			// The second bank and IBAN must be filled or left empty together: a bank without an
			// IBAN fails, and so does an IBAN without a bank. In both cases focus goes to the
			// "Banca 2" field.
			if ((text.isEmpty() && !textBanca2.getText().trim().isEmpty()) ||
					(!text.isEmpty() && textBanca2.getText().trim().isEmpty())) {

				JOptionPane.showMessageDialog(this,
					"I campi 'Banca 2' e 'IBAN 2' devono essere o entrambi vuoti o entrambi valorizzati",
					"Campo errato", JOptionPane.ERROR_MESSAGE);
				textBanca2.requestFocusInWindow();
				textBanca2.selectAll();
				return;
			}

			// Page two becomes visible, and componentShown then focuses the spinner of the
			// selected pension option.
			panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(true);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonAvanti2)) {
			
			// Page two has no checks, because both spinners are bounded by their models.
			panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(false);
			panelSceltaRegimeFiscale.setVisible(true);
		}
		else if (o.equals(buttonIndietro2)) {
			
			// Going back does not clear anything; every field keeps what the user typed.
			panelInserimentoDitta.setVisible(true);
			panelSceltaCassaPrevenzione.setVisible(false);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonIndietro3)) {
			
			panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(true);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonFatto)) {

			// False when editDitta threw, which keeps the dialog open so the user can try again.
			boolean ok;
			try {
				
				ok = editDitta();
			}
			catch (SQLException e) {
				
				// The exception is passed to Utils.printException before the user sees a generic
				// error message.
				Utils.printException(e);
				ok = false;
				JOptionPane.showMessageDialog(this, "Errore durante la modifica della ditta",
						"Errore", JOptionPane.ERROR_MESSAGE);
			}
			if (ok) {
				
				// Disposing ends the modal wait in initialize. The confirmation is parented to the
				// main frame because this dialog has just been disposed.
				dispose();
				JOptionPane.showMessageDialog(mainFrame,
						"Ditta correttamente modificata", "Ditta modificata",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (o.equals(radioProfessionistaConCassa)) {
			
			// These handlers mirror the setup in initialize: only the spinner of the chosen
			// pension option is enabled and receives focus.
			spinnerContributoCassaPrevidenza.setEnabled(true);
			spinnerContributoGestioneSeparata.setEnabled(false);
			spinnerContributoCassaPrevidenza.requestFocusInWindow();
		}
		else if (o.equals(radioProfessionistaSenzaCassa)) {
			
			spinnerContributoCassaPrevidenza.setEnabled(false);
			spinnerContributoGestioneSeparata.setEnabled(true);
			spinnerContributoGestioneSeparata.requestFocusInWindow();
		}
		else if (o.equals(radioIniziativeProduttive)) {

			// New productive initiatives: no withholding, VAT enabled. b records whether VAT was
			// already enabled, so focus moves to the VAT spinner only when it has just become
			// enabled, for example after "new minimum".
			boolean b = spinnerPercIVA.isEnabled();
			spinnerPercRitenutaAcconto.setEnabled(false);
			spinnerPercBaseImponibileRitenutaAcconto.setEnabled(false);
			spinnerPercIVA.setEnabled(true);
			if (!b) {
				
				spinnerPercIVA.requestFocusInWindow();
			}
		}
		else if (o.equals(radioExMinimi)) {
			
			// Ex-minimum: every percentage is enabled. Focus moves to the withholding spinner only
			// if it was disabled before this click.
			boolean b = spinnerPercRitenutaAcconto.isEnabled();
			spinnerPercRitenutaAcconto.setEnabled(true);
			spinnerPercBaseImponibileRitenutaAcconto.setEnabled(true);
			spinnerPercIVA.setEnabled(true);
			if (!b) {

				spinnerPercRitenutaAcconto.requestFocusInWindow();
			}
		}
		else if (o.equals(radioNuoviMinimi)) {

			// New minimum: all three percentages are disabled, so editDitta saves them as NULL.
			spinnerPercRitenutaAcconto.setEnabled(false);
			spinnerPercBaseImponibileRitenutaAcconto.setEnabled(false);
			spinnerPercIVA.setEnabled(false);
		}
		else if (o.equals(radioOrdinario)) {

			// The ordinary regime enables everything, like the ex-minimum regime, and moves focus
			// under the same condition.
			boolean b = spinnerPercRitenutaAcconto.isEnabled();
			spinnerPercRitenutaAcconto.setEnabled(true);
			spinnerPercBaseImponibileRitenutaAcconto.setEnabled(true);
			spinnerPercIVA.setEnabled(true);
			if (!b) {

				spinnerPercRitenutaAcconto.requestFocusInWindow();
			}
		}
	}

	/**
	 * Any exception escaping performAction, such as a runtime error from editDitta's parsing, is
	 * handed to Utils.showException with this dialog instead of leaving the listener.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {

		try {

			performAction(ae);
		}
		catch (Exception e) {

			Utils.showException(e, this);
		}
	}

	/**
	 * Required by ComponentListener; hiding a page needs no action.
	 */
	@Override
	public void componentHidden(ComponentEvent ce) {

	}

	/**
	 * Required by ComponentListener; the pages are never moved after layout.
	 */
	@Override
	public void componentMoved(ComponentEvent ce) {

	}

	/**
	 * Required by ComponentListener; the dialog cannot be resized.
	 */
	@Override
	public void componentResized(ComponentEvent ce) {

	}

	/**
	 * Runs when a page panel becomes visible through the page switches in performAction, and gives
	 * focus to the first useful control on that page.
	 */
	@Override
	public void componentShown(ComponentEvent ce) {

		Object o = ce.getSource();
		
		if (o.equals(panelInserimentoDitta)) {

			// Returning to page one focuses Nome and selects its text, so typing replaces it.
			textNome.requestFocusInWindow();
			textNome.selectAll();
		}
		else if (o.equals(panelSceltaCassaPrevenzione)) {

			// Focuses whichever spinner the selected radio has enabled.
			if (radioProfessionistaConCassa.isSelected()) {
				
				spinnerContributoCassaPrevidenza.requestFocusInWindow();
			}
			else {
				
				spinnerContributoGestioneSeparata.requestFocusInWindow();
			}
		}
		else if (o.equals(panelSceltaRegimeFiscale)) {

			// Page three always focuses the first regime radio, whichever regime is selected.
			radioIniziativeProduttive.requestFocusInWindow();
		}
	}

	/**
	 * Required by FocusListener; focus gain needs no action.
	 */
	@Override
	public void focusGained(FocusEvent fe) {
		
	}
	
	private void performActionFocusLost(FocusEvent fe) {
		Object o = fe.getSource();
		if (o.equals(textCF)) {

			// setText replaces the document's content, so the new text also goes through the
			// field's installed filter.
			textCF.setText(textCF.getText().toUpperCase());
		} else if (o.equals(textEmail)) {
			
			textEmail.setText(textEmail.getText().toLowerCase());
		}
		else if (o.equals(textSito)) {
			
			textSito.setText(textSito.getText().toLowerCase());
		}
		else if (o.equals(textIBAN)) {
			
			textIBAN.setText(textIBAN.getText().toUpperCase());
		}
		else if (o.equals(textIBAN2)) {
			
			textIBAN2.setText(textIBAN2.getText().toUpperCase());
		}
	}
	
	/**
	 * Exceptions raised while normalising are handed to Utils.showException with this dialog
	 * instead of leaving the focus listener.
	 */
	@Override
	public void focusLost(FocusEvent fe) {
		
		try {
			
			performActionFocusLost(fe);
		}
		catch (Exception e) {
			
			Utils.showException(e, this);
		}
	}
}
