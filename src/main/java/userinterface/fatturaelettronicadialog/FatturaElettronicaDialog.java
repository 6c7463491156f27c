/*
 * Collects the extra data an electronic invoice needs for one Fattura and hands it to the owning
 * GestioneMovimentiDialog, which does the database work and the generation. The owner builds the
 * dialog and then calls initialize, which looks up a stored recipient code through the owner,
 * places every control by absolute coordinates and shows the modal window. User actions come back
 * through actionPerformed to performAction: the checkbox toggles the contract fields, Chiudi
 * disposes, and OK validates the fields in a fixed order, stopping at the first error. Only when
 * every check passes does it open a connection, save the recipient code and ask the owner to
 * generate the invoice.
 */
package userinterface.fatturaelettronicadialog;

import components.Fattura;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.Utils;

/**
 * Listens to its own checkbox and buttons, so each event it registers for arrives at
 * actionPerformed and is told apart by its source.
 */
public class FatturaElettronicaDialog extends JDialog implements ActionListener {

	private static final long	serialVersionUID	= -789068200089874886L;

	/**
	 * Owner of the dialog and the only route to the database code: initialize reads the recipient
	 * code through it, and the OK branch writes that code and starts generation through it.
	 */
	private GestioneMovimentiDialog gmDialog;
	/**
	 * Invoice passed to initialize; read there to decide whether the withholding fields appear,
	 * and passed unchanged to generaFatturaElettronica on OK.
	 */
	private Fattura fatt;

	/**
	 * Recipient code, prefilled from the owner's lookup when that returns non-null; OK accepts it
	 * only when it is non-empty and at most 6 characters long.
	 */
	private JTextField textCodiceDestinatario;

	/**
	 * While unselected, the contract fields stay disabled and OK sends null for every contract
	 * value.
	 */
	private JCheckBox	checkDatiContratto;
	private JTextField textIdContratto;
	/**
	 * Year, month and day of the contract date are held in three separate controls and checked
	 * together on OK, since the day spinner alone accepts 1 to 31 for any month.
	 */
	private JSpinner spinnerAnnoContratto;
	private JComboBox<String> comboMeseContratto;
	private JSpinner spinnerGiornoContratto;
	private JTextField textCIGContratto;
	private JTextField textCUPContratto;

	/**
	 * Both combos stay null unless the invoice has a withholding above zero; the OK branch treats
	 * that null as the sign to skip the withholding checks and pass null values.
	 */
	private JComboBox<String> comboTipoRitenuta;
	private JComboBox<String> comboCausalePagamento;

	private JButton				buttonOK;
	private JButton				buttonChiudi;

	/**
	 * Modal dialog owned by d; nothing is built here, so initialize must be called before the
	 * dialog is of any use.
	 */
	public FatturaElettronicaDialog(GestioneMovimentiDialog d) {
		super(d, "Personal Invoicer Pro - Fattura Elettronica", true);
		this.gmDialog = d;
	}

	/**
	 * Because the dialog is modal and shown at the end, this call does not return until the dialog
	 * is closed, so the caller resumes only after OK or Chiudi has run. A failing connection or
	 * lookup throws SQLException before any window appears.
	 */
	public void initialize(final Fattura f) throws SQLException {

		this.fatt = f;

		// recupero il content pane
		final Container contentPane = getContentPane();

		// non usiamo alcun layout manager, risolviamo in modo "manuale" il
		// layout dei componenti all'interno della dialog
		contentPane.setLayout(null);

		// valori per le comboBoxe delle tipologie di Ritenuta e delle Causali di
		// pagamento per ritenuta d'acconto
		final String[] valoriComboTipoRitenuta = {"", "Persona Fisica", "Persona Giuridica"};
		// Each entry starts with a code letter followed by " - "; the OK branch keeps only the
		// text before the first hyphen, so the long descriptions never reach the invoice. The
		// empty first entry forces an explicit choice.
		final String[] valoriComboCausalePagamento = {"", "A - Prestazioni di lavoro autonomo rientranti nell'esercizio di arte o professione abituale", 
				"B - Utilizzazione economica, da parte dell'autore o dell'inventore, di opere dell'ingegno, di brevetti industriali e di processi, formule o informazioni relativi ad esperienze acquisite in campo industriale, commerciale o scientifico",
				"C - Utili derivanti da contratti di associazione in partecipazione e da contratti di cointeressenza, quando l'apporto è costituito esclusivamente dalla prestazione di lavoro",
				"D - Utili spettanti ai soci promotori ed ai soci fondatori delle società di capitali", "E - Levata di protesti cambiari da parte dei segretari comunali",
				"F - Prestazioni rese dagli sportivi con contratto di lavoro autonomo", "G - Indennità corrisposte per la cessazione di attività sportiva professionale",
				"H - Indennità corrisposte per la cessazione dei rapporti di agenzia delle persone fisiche e delle società di persone con esclusione delle somme maturate entro il 31 dicembre 2003, già imputate per competenza e tassate come reddito d'impresa", 
				"I - Indennità corrisposte per la cessazione da funzioni notarili",
				"L - Utilizzazione economica, da parte di soggetto diverso dall'autore o dall'inventore, di opere dell'ingegno, di brevetti industriali e di processi, formule e informazioni relativi ad esperienze acquisite in campo industriale, commerciale o scientifico", 
				"M - Prestazioni di lavoro autonomo non esercitate abitualmente, obblighi di fare, di non fare o permettere", 
				"N - Indennità di trasferta, rimborso forfetario di spese, premi e compensi erogati o nell'esercizio diretto di attività sportive dilettantistiche o in relazione a rapporti di collaborazione coordinata e continuativa di carattere amministrativo-gestionale di natura non professionale resi a favore di società e associazioni sportive dilettantistiche e di cori, bande e filodrammatiche da parte del direttore e dei collaboratori tecnici", 
				"O - Prestazioni di lavoro autonomo non esercitate abitualmente, obblighi di fare, di non fare o permettere, per le quali non sussiste l'obbligo di iscrizione alla gestione separata (Cir. INPS n. 104/2001)", 
				"P - Compensi corrisposti a soggetti non residenti privi di stabile organizzazione per l'uso o la concessione in uso di attrezzature industriali, commerciali o scientifiche che si trovano nel territorio dello Stato ovvero a società svizzere o stabili organizzazioni di società svizzere che possiedono i requisiti di cui all'art. 15, comma 2 dell'Accordo tra la Comunità europea e la Confederazione svizzera del 26 ottobre 2004 (pubblicato in G.U.C.E. del 29 dicembre 2004 n. L385/30)", 
				"Q - Provvigioni corrisposte ad agente o rappresentante di commercio monomandatario", "R - Provvigioni corrisposte ad agente o rappresentante di commercio plurimandatario", 
				"S - Provvigioni corrisposte a commissionario", "T - Provvigioni corrisposte a mediatore", "U - Provvigioni corrisposte a procacciatore di affari",
				"V - Provvigioni corrisposte a incaricato per le vendite a domicilio; provvigioni corrisposte a incaricato per la vendita porta a porta e per la vendita ambulante di giornali quotidiani e periodici (L. 25 febbraio 1987, n. 67)", 
				"W - Corrispettivi erogati nel 2008 per prestazioni relative a contratti d'appalto cui si sono resi applicabili le disposizioni contenute nell'art. 25-ter del D.P.R. n. 600 del 1973", 
				"X - Canoni corrisposti nel 2004 da società o enti residenti ovvero da stabili organizzazioni di società estere di cui all'art. 26-quater, comma 1, lett. a) e b) del D.P.R. 600/73, a società o stabili organizzazioni di società, situate in altro stato membro dell'Unione Europea in presenza dei requisiti di cui al citato art. 26-quater, del D.P.R. 600/73, per i quali è stato effettuato, nell'anno 2006, il rimborso della ritenuta ai sensi dell'art. 4 del D.Lgs. 30 maggio 2005 n. 143", 
				"Y - Canoni corrisposti dall'1 gennaio 2005 al 26 luglio 2005 da società o enti residenti ovvero da stabili organizzazioni di società estere di cui all'art. 26-quater, comma 1, lett. a) e b) del D.P.R. n. 600 del 1973, a società o stabili organizzazioni di società, situate in altro stato membro dell'Unione Europea in presenza dei requisiti di cui al citato art. 26-quater, del D.P.R. n. 600 del 1973, per i quali è stato effettuato, nell'anno 2006, il rimborso della ritenuta ai sensi dell'art. 4 del D.Lgs. 30 maggio 2005 n. 143", 
				"Z - Titolo diverso dai precedenti"};

		// Labels ending with an asterisk mark fields that the OK branch refuses to accept empty.
		final JLabel labelCodiceDestinatario = new JLabel("Codice Univoco Destinatario*:");
		final JLabel labelIdContratto = new JLabel("Numero Contratto*:");
		final JLabel labelDataContratto = new JLabel("Data Contratto*:");
		final JLabel labelCIGContratto = new JLabel("Codice CIG Contratto:");
		final JLabel labelCUPContratto = new JLabel("Codice CUP Contratto:");
		// Left null, together with the two combos, when the invoice has no withholding; later
		// steps test this label for null to decide whether to add and place the withholding row.
		JLabel labelTipoRitenuta = null;
		JLabel labelCausalePagamento = null;

		// Short-lived connection used only for the prefill lookup; it is committed and closed
		// right after, so no connection is held while the dialog waits for input.
		final Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

		this.textCodiceDestinatario = new JTextField();
		final String cod = this.gmDialog.getCodiceUnivocoFEDelCliente(conn);
		conn.commit();
		conn.close();
		// A null result leaves the field blank for the user to fill.
		if(cod != null) {
			this.textCodiceDestinatario.setText(cod);
		}
		this.comboTipoRitenuta = null;
		this.comboCausalePagamento = null;

		// Registers this dialog as listener, so toggling the box reaches performAction and enables
		// or disables the contract fields.
		this.checkDatiContratto = new JCheckBox("Dati del Contratto");
		this.checkDatiContratto.addActionListener(this);

		// All contract controls start disabled to match the checkbox, which starts unselected.
		this.textIdContratto = new JTextField();
		this.textIdContratto.setEnabled(false);

		// calendario da usare per impostare i valori iniziali di default
		// per la Data del Contratto
		final GregorianCalendar cal = new GregorianCalendar();

		// The year range is limited to the current year plus or minus one: for a current year Y
		// the spinner starts at Y and accepts Y-1 through Y+1. The "#" editor pattern shows the
		// year without grouping separators.
		final SpinnerNumberModel spinnerAnnoModel = new SpinnerNumberModel(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR) - 1,
				cal.get(Calendar.YEAR) + 1, 1);
		this.spinnerAnnoContratto = new JSpinner(spinnerAnnoModel);
		this.spinnerAnnoContratto.setEditor(new JSpinner.NumberEditor(this.spinnerAnnoContratto, "#"));
		this.spinnerAnnoContratto.setEnabled(false);

		// Selecting by Calendar.MONTH, which counts from 0, relies on Consts.ARRAY_MESI listing
		// the months in calendar order; the same index is later used for the month-length tables
		// and for the GregorianCalendar constructor, which also counts months from 0.
		this.comboMeseContratto = new JComboBox<String>(Consts.ARRAY_MESI);
		this.comboMeseContratto.setSelectedIndex(cal.get(Calendar.MONTH));
		this.comboMeseContratto.setEnabled(false);

		// Starts on today's day of the month; the 1 to 31 bound is the same for every month, so
		// the real month length is checked only on OK.
		final SpinnerNumberModel spinnerGiornoModel = new SpinnerNumberModel(cal.get(Calendar.DAY_OF_MONTH), 1, 31, 1);
		this.spinnerGiornoContratto = new JSpinner(spinnerGiornoModel);
		this.spinnerGiornoContratto.setEnabled(false);

		this.textCIGContratto = new JTextField();
		this.textCIGContratto.setEnabled(false);

		this.textCUPContratto = new JTextField();
		this.textCUPContratto.setEnabled(false);

		// Empty title, so the border only frames the contract panel.
		final TitledBorder tBorder = BorderFactory.createTitledBorder("");

		// pannello che viene mostrato insieme al check dei Dati del
		// Contratto
		final JPanel panelDatiContratto = new JPanel(null);
		panelDatiContratto.setBorder(tBorder);
		panelDatiContratto.setOpaque(false);

		// The panel also has a null layout, so every child added here must get explicit bounds
		// below or it stays invisible at zero size.
		panelDatiContratto.add(labelIdContratto);
		panelDatiContratto.add(this.textIdContratto);

		panelDatiContratto.add(labelDataContratto);
		panelDatiContratto.add(this.spinnerAnnoContratto);
		panelDatiContratto.add(this.comboMeseContratto);
		panelDatiContratto.add(this.spinnerGiornoContratto);

		panelDatiContratto.add(labelCIGContratto);
		panelDatiContratto.add(this.textCIGContratto);

		panelDatiContratto.add(labelCUPContratto);
		panelDatiContratto.add(this.textCUPContratto);

		// controllo le dimensioni preferite di ogni componente
		final Dimension dimLabelIdContratto = labelIdContratto.getPreferredSize();
		// Preferred sizes are read after all components exist, so the absolute bounds below match
		// what each control wants to draw.
		final Dimension dimTextIdContratto = this.textIdContratto.getPreferredSize();
		final Dimension dimLabelDataContratto = labelDataContratto.getPreferredSize();
		final Dimension dimSpinnerAnnoContratto = this.spinnerAnnoContratto.getPreferredSize();
		final Dimension dimComboMeseContratto = this.comboMeseContratto.getPreferredSize();
		final Dimension dimSpinnerGiornoContratto = this.spinnerGiornoContratto.getPreferredSize();
		final Dimension dimLabelCIGContratto = labelCIGContratto.getPreferredSize();
		final Dimension dimTextCIGContratto = this.textCIGContratto.getPreferredSize();
		final Dimension dimLabelCUPContratto = labelCUPContratto.getPreferredSize();
		final Dimension dimTextCUPContratto = this.textCUPContratto.getPreferredSize();

		// dimensione della più grande etichetta
		final int LABELS_WIDTH = Math.max(dimLabelCUPContratto.width,
				Math.max(dimLabelIdContratto.width, Math.max(dimLabelDataContratto.width, dimLabelCIGContratto.width)));
		// Fixed width for the contract text fields, whatever their content.
		final int TEXT_DATI_WIDTH = 100;

		// posizioniamo i componenti nel pannello interno alla dialog
		labelIdContratto.setBounds(10, 10, dimLabelIdContratto.width, dimLabelIdContratto.height);
		// Inputs line up in one column that starts 10 px after the widest label: with the label at
		// x 10 and a widest label of 120 px, the field starts at 140. Later rows copy this x so
		// all inputs align.
		this.textIdContratto.setBounds(labelIdContratto.getX() + LABELS_WIDTH + 10, labelIdContratto.getY(), TEXT_DATI_WIDTH, dimTextIdContratto.height);

		labelDataContratto.setBounds(labelIdContratto.getX(), labelIdContratto.getY() + labelIdContratto.getHeight() + 10, dimLabelDataContratto.width,
				dimLabelDataContratto.height);

		// Year, month and day sit on one row, each starting 5 px after the right edge of the
		// previous one.
		this.spinnerAnnoContratto.setBounds(this.textIdContratto.getX(), labelDataContratto.getY(), dimSpinnerAnnoContratto.width, dimSpinnerAnnoContratto.height);
		this.comboMeseContratto.setBounds(this.spinnerAnnoContratto.getX() + this.spinnerAnnoContratto.getWidth() + 5, this.spinnerAnnoContratto.getY(),
				dimComboMeseContratto.width, dimComboMeseContratto.height);
		this.spinnerGiornoContratto.setBounds(this.comboMeseContratto.getX() + this.comboMeseContratto.getWidth() + 5, this.comboMeseContratto.getY(),
				dimSpinnerGiornoContratto.width, dimSpinnerGiornoContratto.height);

		labelCIGContratto.setBounds(labelDataContratto.getX(), labelDataContratto.getY() + labelDataContratto.getHeight() + 10, dimLabelCIGContratto.width,
				dimLabelCIGContratto.height);
		this.textCIGContratto.setBounds(this.spinnerAnnoContratto.getX(), labelCIGContratto.getY(), TEXT_DATI_WIDTH, dimTextCIGContratto.height);

		labelCUPContratto.setBounds(labelCIGContratto.getX(), labelCIGContratto.getY() + labelCIGContratto.getHeight() + 10, dimLabelCUPContratto.width,
				dimLabelCUPContratto.height);
		this.textCUPContratto.setBounds(this.textCIGContratto.getX(), labelCUPContratto.getY(), TEXT_DATI_WIDTH, dimTextCUPContratto.height);

		// The panel size comes from the rightmost control (the day spinner) and the lowest one
		// (the CUP field), plus a 10 px margin each, so it grows with their preferred sizes.
		final int PANEL_DATI_WIDTH = this.spinnerGiornoContratto.getX() + this.spinnerGiornoContratto.getWidth() + 10; // larghezza
		// del
		// pannello
		final int PANEL_DATI_HEIGHT = this.textCUPContratto.getY() + this.textCUPContratto.getHeight() + 10; // altezza
		// pannello

		this.buttonOK = new JButton("OK");
		this.buttonOK.addActionListener(this);

		this.buttonChiudi = new JButton("Chiudi");
		this.buttonChiudi.addActionListener(this);

		// The withholding row is built only for a withholding above zero; at zero or below, the
		// combos stay null and are never shown or validated.
		if(f.getRitenutaAcconto() > 0f) {
			labelTipoRitenuta = new JLabel("Tipo Ritenuta*:");
			labelCausalePagamento = new JLabel("Causale Pagamento*:");
			this.comboTipoRitenuta = new JComboBox<String>(valoriComboTipoRitenuta);
			this.comboCausalePagamento = new JComboBox<String>(valoriComboCausalePagamento);
		}
		// inseriamo i componenti nella dialog
		contentPane.add(labelCodiceDestinatario);
		contentPane.add(this.textCodiceDestinatario);
		// Adds the withholding controls only when they were created, in the order in which they
		// are stacked below.
		if(labelTipoRitenuta != null) {
			contentPane.add(labelTipoRitenuta);
			contentPane.add(this.comboTipoRitenuta);
			contentPane.add(labelCausalePagamento);
			contentPane.add(this.comboCausalePagamento);
		}
		contentPane.add(this.checkDatiContratto);
		contentPane.add(panelDatiContratto);
		contentPane.add(this.buttonOK);
		contentPane.add(this.buttonChiudi);


		// controllo le dimensioni preferite di ogni componente
		final Dimension dimLabelCodiceDestinatario = labelCodiceDestinatario.getPreferredSize();
		final Dimension dimText = this.textCodiceDestinatario.getPreferredSize();
		final Dimension dimCheckDatiContratto = this.checkDatiContratto.getPreferredSize();
		Dimension dimLabelTipoRitenuta = null;
		Dimension dimLabelCausalePagamento = null;
		Dimension dimComboTipoRitenuta = null;
		Dimension dimComboCausalePagamento = null;
		// Preferred sizes of the withholding controls exist only when those controls do; the null
		// dimensions are read only inside the same test below.
		if(labelTipoRitenuta != null) {
			dimLabelTipoRitenuta = labelTipoRitenuta.getPreferredSize();
			dimLabelCausalePagamento = labelCausalePagamento.getPreferredSize();
			dimComboTipoRitenuta = this.comboTipoRitenuta.getPreferredSize();
			dimComboCausalePagamento = this.comboCausalePagamento.getPreferredSize();
		}
		final Dimension dimButtonOK = this.buttonOK.getPreferredSize();
		final Dimension dimButtonChiudi = this.buttonChiudi.getPreferredSize();


		// TEXT_WIDTH is for the recipient code; COMBO_WIDTH caps the cause combo, whose entries
		// are far wider than the dialog, while the type combo keeps its preferred width.
		final int TEXT_WIDTH = 200;
		final int COMBO_WIDTH = 300;

		// posizioniamo i componenti nel pannello interno alla dialog
		labelCodiceDestinatario.setBounds(10, 10, dimLabelCodiceDestinatario.width, dimLabelCodiceDestinatario.height);
		// Controls in this part stack vertically, each label above its input, with 5 px between a
		// label and its input and 10 px between groups.
		this.textCodiceDestinatario.setBounds(labelCodiceDestinatario.getX(), labelCodiceDestinatario.getY() + labelCodiceDestinatario.getHeight() + 5, TEXT_WIDTH, dimText.height);
		// Tracks the top y of the last stacked input, so the checkbox lands below either the
		// recipient code or the withholding row, whichever is shown last.
		int iLastY = this.textCodiceDestinatario.getY();
		if(labelTipoRitenuta != null) {
			labelTipoRitenuta.setBounds(labelCodiceDestinatario.getX(), iLastY + this.textCodiceDestinatario.getHeight() + 10, dimLabelTipoRitenuta.width, dimLabelTipoRitenuta.height);
			this.comboTipoRitenuta.setBounds(labelTipoRitenuta.getX(), labelTipoRitenuta.getY() + labelTipoRitenuta.getHeight() + 5, dimComboTipoRitenuta.width, dimComboTipoRitenuta.height);
			labelCausalePagamento.setBounds(labelTipoRitenuta.getX(), this.comboTipoRitenuta.getY() + this.comboTipoRitenuta.getHeight() + 10, dimLabelCausalePagamento.width, dimLabelCausalePagamento.height);
			this.comboCausalePagamento.setBounds(labelCausalePagamento.getX(), labelCausalePagamento.getY() + labelCausalePagamento.getHeight() + 5, COMBO_WIDTH, dimComboCausalePagamento.height);
			iLastY = this.comboCausalePagamento.getY();
		}
		// Placed 50 px below the top of the last input, which leaves room for that input's own
		// height plus a gap.
		this.checkDatiContratto.setBounds(labelCodiceDestinatario.getX(), iLastY + 50, dimCheckDatiContratto.width, dimCheckDatiContratto.height);
		panelDatiContratto.setBounds(this.checkDatiContratto.getX(), this.checkDatiContratto.getY() + this.checkDatiContratto.getHeight() + 2, PANEL_DATI_WIDTH, PANEL_DATI_HEIGHT);
		// The dialog width comes from the contract panel plus a 10 px margin, so the panel sets
		// the overall width.
		final int PANEL_WIDTH = panelDatiContratto.getX() + panelDatiContratto.getWidth() + 10; // larghezza del pannello
		// OK's right edge sits on the horizontal centre and Chiudi starts 5 px to its right: with
		// PANEL_WIDTH 400 and OK 60 px wide, OK spans 140 to 200 and Chiudi starts at 205.
		this.buttonOK.setBounds(PANEL_WIDTH / 2 - dimButtonOK.width, panelDatiContratto.getY() + panelDatiContratto.getHeight() + 20, dimButtonOK.width,
				dimButtonOK.height);
		this.buttonChiudi.setBounds(this.buttonOK.getX() + this.buttonOK.getWidth() + 5, this.buttonOK.getY(), dimButtonChiudi.width, dimButtonChiudi.height);
		final int PANEL_HEIGHT = this.buttonOK.getY() + this.buttonOK.getHeight() + 10; // altezza del pannello

		// impostiamo la dimensione del pannello interno alla dialog
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

		// pack uses the preferred size set on the content pane, because the null layout cannot
		// compute one; it has to come before centring so that the final size is used.
		pack();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null); // centriamo la dialog sullo schermo
		setResizable(false);
		// Enter in any field fires OK through this default button.
		getRootPane().setDefaultButton(this.buttonOK);
		// Blocks here, since the dialog is modal, until dispose is called.
		setVisible(true);
	}

	/**
	 * Dispatches on the event source; the checked exceptions from the database and generation
	 * calls are passed up to actionPerformed.
	 */
	private void performAction(final ActionEvent ae) throws SQLException, HeadlessException, ParserConfigurationException, TransformerException, IOException {

		final Object o = ae.getSource(); // sorgente dell'evento

		if(o.equals(this.checkDatiContratto)) {

			// abilitiamo o disabilitiamo a seconda dello status selezionato o
			// deselezionato della checkbox
			this.textIdContratto.setEnabled(this.checkDatiContratto.isSelected());
			// Every contract control follows the checkbox state, so disabled fields match the null
			// values OK sends when the box is clear.
			this.spinnerAnnoContratto.setEnabled(this.checkDatiContratto.isSelected());
			this.comboMeseContratto.setEnabled(this.checkDatiContratto.isSelected());
			this.spinnerGiornoContratto.setEnabled(this.checkDatiContratto.isSelected());
			this.textCIGContratto.setEnabled(this.checkDatiContratto.isSelected());
			this.textCUPContratto.setEnabled(this.checkDatiContratto.isSelected());

		} else if(o.equals(this.buttonChiudi)) {
			// Closes without saving anything; no connection has been opened at this point.
			dispose();
		} else if(o.equals(this.buttonOK)) {

			// otteniamo i campi obbligatori inseriti dall'utente
			final String codice_destinatario = this.textCodiceDestinatario.getText();

			// Each failed check shows an error, moves focus to the offending field and returns,
			// leaving the dialog open and nothing written; later checks run only once the earlier
			// ones pass.
			if(codice_destinatario.isEmpty()) {
				JOptionPane.showMessageDialog(this, "È necessario specificare il Codice Univoco del Destinatario", "Nessun Codice Univoco specificato",
						JOptionPane.ERROR_MESSAGE);
				this.textCodiceDestinatario.requestFocusInWindow();
				return;
			} else if(codice_destinatario.length() > 6) {
				JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Codice Univoco Destinatario' è 6", "Codice Univoco Destinatario errato",
						JOptionPane.ERROR_MESSAGE);
				this.textCodiceDestinatario.requestFocusInWindow();
				this.textCodiceDestinatario.selectAll();
				return;
			}

			// Null remains the value when the withholding combos were not created.
			String tipo_ritenuta = null;
			String causale_pagamento = null;
			if(this.comboTipoRitenuta != null) {
				tipo_ritenuta = (String) this.comboTipoRitenuta.getSelectedItem();

				if(tipo_ritenuta.isEmpty()) {
					JOptionPane.showMessageDialog(this, "È necessario specificare il Tipo Ritenuta", "Nessun Tipo Ritenuta specificato",
							JOptionPane.ERROR_MESSAGE);
					this.comboTipoRitenuta.requestFocusInWindow();
					return;
				} else {
					// Maps the selected text to a code: "Persona Fisica" gives "RT01", and the
					// only other non-empty entry, "Persona Giuridica", gives "RT02".
					if(tipo_ritenuta.equals("Persona Fisica")) tipo_ritenuta = "RT01";
					else tipo_ritenuta = "RT02";
				}

				causale_pagamento = (String) this.comboCausalePagamento.getSelectedItem();
				if(causale_pagamento.isEmpty()) {
					JOptionPane.showMessageDialog(this, "È necessario specificare la Causale Pagamento", "Nessuna Causale Pagamento specificata",
							JOptionPane.ERROR_MESSAGE);
					this.comboCausalePagamento.requestFocusInWindow();
					return;
				} else {
					// Keeps the text before the first hyphen, trimmed: "A - Prestazioni..."
					// becomes "A". Later hyphens in a description are ignored because only element
					// 0 is used.
					causale_pagamento = causale_pagamento.split("-")[0].trim();
				}
			}

			// All contract values stay null when the checkbox is clear, and generation receives
			// them that way.
			String id_contratto = null;
			String cig_contratto = null;
			String cup_contratto = null;
			GregorianCalendar cal_data_contratto = null;

			// controlliamo se inserire o no i dati del Contratto
			if(this.checkDatiContratto.isSelected()) {

				id_contratto = this.textIdContratto.getText();

				// controllo che sia stato inserito l'Id del Contratto
				if(id_contratto.isEmpty()) {
					JOptionPane.showMessageDialog(this, "È necessario specificare il Numero Contratto", "Nessun Numero Contratto specificato",
							JOptionPane.ERROR_MESSAGE);
					this.textIdContratto.requestFocusInWindow();
					return;
				} else if(id_contratto.length() > 20) {
					JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Numero Contratto' è 20", "Numero Contratto errato",
							JOptionPane.ERROR_MESSAGE);
					this.textIdContratto.requestFocusInWindow();
					this.textIdContratto.selectAll();
					return;
				}

				// controllo che la Data del Contratto inserita sia valida
				final int anno = (int) this.spinnerAnnoContratto.getValue(); // anno della data del contratto
				// The month index counts from 0, matching the month-length tables and
				// GregorianCalendar.
				final int mese = this.comboMeseContratto.getSelectedIndex(); // mese della data del contratto
				final int giorno = (int) this.spinnerGiornoContratto.getValue(); // giorno della data del contratto

				// troviamo la durata in giorni del mese
				int giorni_nel_mese;
				// Picks the month-length table by year: choosing day 31 in a month whose table
				// entry is 30 fails the check below and reports that the date does not exist.
				if(Utils.isAnnoBisestile(anno)) {
					giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[mese];
				} else {
					giorni_nel_mese = Consts.DURATE_MESI[mese];
				}

				// se il giorno non rientra nella durata del mese allora la data
				// è errata
				if(giorno < 1 || giorno > giorni_nel_mese) {
					JOptionPane.showMessageDialog(this, "Il giorno " + giorno + " " + Consts.ARRAY_MESI[mese] + " " + anno + " non esiste", "Data errata",
							JOptionPane.ERROR_MESSAGE);
					this.spinnerAnnoContratto.requestFocusInWindow();
					return;
				}

				// data specificata dall'utente per il Contratto
				cal_data_contratto = new GregorianCalendar((int) this.spinnerAnnoContratto.getValue(), this.comboMeseContratto.getSelectedIndex(),
						(int) this.spinnerGiornoContratto.getValue());

				// controllo i dati dei Codici CIG e CUP del Contratto
				cig_contratto = this.textCIGContratto.getText();
				// CIG and CUP may be empty; only their length, at most 15, is enforced.
				if(cig_contratto.length() > 15) {
					JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Codice CIG Contratto' è 15", "Codice CIG Contratto errato",
							JOptionPane.ERROR_MESSAGE);
					this.textCIGContratto.requestFocusInWindow();
					this.textCIGContratto.selectAll();
					return;
				}

				cup_contratto = this.textCUPContratto.getText();
				if(cup_contratto.length() > 15) {
					JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Codice CUP Contratto' è 15", "Codice CUP Contratto errato",
							JOptionPane.ERROR_MESSAGE);
					this.textCUPContratto.requestFocusInWindow();
					this.textCUPContratto.selectAll();
					return;
				}
			}

			// The connection is opened only after all checks have passed, so a validation error
			// never touches the database.
			final Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			// Saves the recipient code before generation, on the same connection that generation
			// uses.
			this.gmDialog.insertCodiceUnivocoFEInCliente(codice_destinatario, conn);

			// The dialog is released before generation runs, so its window is gone while the owner
			// generates; the field values were already read into locals above.
			dispose();

			// Passes the mapped withholding codes, the contract values or nulls, and the same
			// connection.
			this.gmDialog.generaFatturaElettronica(this.fatt, codice_destinatario, tipo_ritenuta, causale_pagamento, id_contratto, cal_data_contratto, cig_contratto, cup_contratto, conn);

			// Commit and close are reached only if both calls on the owner return normally.
			conn.commit();
			conn.close();
		}
	}

	/**
	 * ActionListener cannot throw checked exceptions, so each exception from performAction is
	 * caught here and shown with this dialog as parent instead of reaching the event thread.
	 */
	@Override
	public void actionPerformed(final ActionEvent ae) {
		try {
			performAction(ae);
		} catch(final Exception e) {
			Utils.showException(e, this);
		}
	}
}
