/*
 * A modal Swing dialog that collects a new customer's registry data, checks it field by field and
 * passes it to the main frame for insertion. The constructor only stores the owner frame;
 * initialize then builds the controls, positions them by hand, preselects the company's province
 * and shows the dialog. Pressing OK runs addCliente, which stops at the first invalid field. When
 * every field passes, it calls MainFrame.addCliente together with the company's VAT number. Focus
 * listeners and document filters keep the tax code and VAT fields in upper case and the e-mail
 * field in lower case.
 */
package userinterface.inserisciclientedialog;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.LowercaseDocumentFilter;
import utils.UppercaseDocumentFilter;
import utils.Utils;

/**
 * Acts as its own listener: actionPerformed handles the two buttons and focusLost normalises the
 * case of three text fields.
 */
public class InserisciClienteDialog extends JDialog implements ActionListener, FocusListener {
	private static final long serialVersionUID = -8006790714771417894L;

	
	/**
	 * Owner frame; it supplies the company (getDitta) used for the province preselection and the
	 * stored VAT number, and it performs the insertion.
	 */
	private MainFrame mainFrame;
	
	private JTextField textDenominazione;
	private JTextField textCF;
	private JTextField textPI;
	private JTextField textIndirizzo;
	private JTextField textComune;
	private JComboBox<String> comboProvincia;
	private JTextField textCAP;
	private JTextField textTelefono;
	private JTextField textFax;
	private JTextField textEmail;
	private JButton buttonOK;
	private JButton buttonAnnulla;
	
	/**
	 * Creates no controls, so every field below stays null until initialize is called; the dialog
	 * is modal and owned by the frame.
	 */
	public InserisciClienteDialog(MainFrame mf) {
		super(mf, "Personal Invoicer Pro - Inserimento cliente", true);
		mainFrame = mf;
	}
	
	/**
	 * Must be called once after construction; it ends with setVisible(true), which on a modal
	 * dialog blocks the caller until the dialog is disposed.
	 */
	public void initialize() {
		int TEXT_WIDTH = 200;
		int SMALL_TEXT_WIDTH = 60;
		
		Container contentPane = this.getContentPane();
		// With a null layout, each component appears only once its bounds are set below, and the
		// content pane has no preferred size of its own.
		contentPane.setLayout(null);
		
		JLabel labelDenominazione = new JLabel("Denominazione*:");
		JLabel labelCF = new JLabel("Codice Fiscale*:");
		JLabel labelPI = new JLabel("Partita IVA:");
		JLabel labelIndirizzo = new JLabel("Indirizzo*:");
		JLabel labelComune = new JLabel("Comune*:");
		JLabel labelProvincia = new JLabel("Provincia*:");
		JLabel labelCAP = new JLabel("C. A. P. *:");
		JLabel labelTelefono = new JLabel("Telefono:");
		JLabel labelFax = new JLabel("Fax:");
		JLabel labelEmail = new JLabel("E-mail:");
		
		textDenominazione = new JTextField();
		
		// A single filter instance per case is shared by the fields that need it; the CF and PI
		// fields also get focus listeners that reapply upper case when focus leaves them.
		UppercaseDocumentFilter udf = new UppercaseDocumentFilter();
		LowercaseDocumentFilter ldf = new LowercaseDocumentFilter();
		
		textCF = new JTextField();
		textCF.addFocusListener(this);
		((AbstractDocument) textCF.getDocument()).setDocumentFilter(udf);
		
		textPI = new JTextField();
		textPI.addFocusListener(this);
		((AbstractDocument) textPI.getDocument()).setDocumentFilter(udf);
		
		textIndirizzo = new JTextField();
		textComune = new JTextField();
		
		comboProvincia = new JComboBox<String>(Consts.ARRAY_PROVINCE);
		// Preseleziona la provincia della ditta, se presente nell'elenco
		int i;
		// The empty-bodied loop stops at the first entry ending with the company's province
		// followed by ")". If no entry matches, i equals the array length and the combo keeps its
		// default selection.
		for (i = 0; i < Consts.ARRAY_PROVINCE.length && !Consts.ARRAY_PROVINCE[i].endsWith(mainFrame.getDitta().getProvincia() + ")"); i++)
			;
		if (i < Consts.ARRAY_PROVINCE.length)
			comboProvincia.setSelectedIndex(i);
		
		// The CAP text is parsed as an int later in addCliente, not here.
		textCAP = new NumberField(false);
		
		textTelefono = new JTextField();
		textFax = new JTextField();
		textEmail = new JTextField();
		textEmail.addFocusListener(this);
		
		((AbstractDocument) textEmail.getDocument()).setDocumentFilter(ldf);
		
		buttonOK = new JButton("OK");
		buttonOK.addActionListener(this);
		
		buttonAnnulla = new JButton("Annulla");
		buttonAnnulla.addActionListener(this);
		
		contentPane.add(labelDenominazione);
		contentPane.add(textDenominazione);
		
		contentPane.add(labelCF);
		contentPane.add(textCF);
		
		contentPane.add(labelPI);
		contentPane.add(textPI);
		
		contentPane.add(labelIndirizzo);
		contentPane.add(textIndirizzo);
		
		contentPane.add(labelComune);
		contentPane.add(textComune);
		
		contentPane.add(labelProvincia);
		contentPane.add(comboProvincia);
		
		contentPane.add(labelCAP);
		contentPane.add(textCAP);
		
		contentPane.add(labelTelefono);
		contentPane.add(textTelefono);
		
		contentPane.add(labelFax);
		contentPane.add(textFax);
		
		contentPane.add(labelEmail);
		contentPane.add(textEmail);
		
		contentPane.add(buttonOK);
		contentPane.add(buttonAnnulla);
		
		// Every text field takes its height from this empty field's preferred height.
		Dimension dimText = textDenominazione.getPreferredSize();
		Dimension dimLabelDenominazione = labelDenominazione.getPreferredSize();
		Dimension dimLabelCF = labelCF.getPreferredSize();
		Dimension dimLabelPI = labelPI.getPreferredSize();
		Dimension dimLabelIndirizzo = labelIndirizzo.getPreferredSize();
		Dimension dimLabelComune = labelComune.getPreferredSize();
		Dimension dimLabelProvincia = labelProvincia.getPreferredSize();
		Dimension dimLabelCAP = labelCAP.getPreferredSize();
		Dimension dimLabelTelefono = labelTelefono.getPreferredSize();
		Dimension dimLabelFax = labelFax.getPreferredSize();
		Dimension dimLabelEmail = labelEmail.getPreferredSize();
		Dimension dimComboProvincia = comboProvincia.getPreferredSize();
		Dimension dimButtonOK = buttonOK.getPreferredSize();
		Dimension dimButtonAnnulla = buttonAnnulla.getPreferredSize();
		
		// Width of the widest of the ten labels, so every input starts in the same column whatever
		// the label text.
		int LABEL_WIDTH = Math.max(dimLabelDenominazione.width, Math.max(dimLabelCF.width, Math.max(dimLabelPI.width, Math.max(dimLabelIndirizzo.width, Math.max(dimLabelComune.width, Math.max(dimLabelProvincia.width, Math.max(dimLabelCAP.width, Math.max(dimLabelTelefono.width, Math.max(dimLabelFax.width, dimLabelEmail.width)))))))));
		

		labelDenominazione.setBounds(10, 10, dimLabelDenominazione.width, dimLabelDenominazione.height);
		// Inputs sit at x = 10 + LABEL_WIDTH + 5. If the widest label is 110 px, fields start at
		// 125 and PANEL_WIDTH below is 125 + 200 + 10 = 335.
		textDenominazione.setBounds(labelDenominazione.getX() + LABEL_WIDTH + 5, labelDenominazione.getY(), TEXT_WIDTH, dimText.height);
		
		// Each row starts 10 px below the bottom of the previous label, so rows are spaced by
		// label height rather than field height.
		labelCF.setBounds(labelDenominazione.getX(), labelDenominazione.getY() + labelDenominazione.getHeight() + 10, dimLabelCF.width, dimLabelCF.height);
		textCF.setBounds(textDenominazione.getX(), labelCF.getY(), TEXT_WIDTH, dimText.height);

		labelPI.setBounds(labelCF.getX(), labelCF.getY() + labelCF.getHeight() + 10, dimLabelPI.width, dimLabelPI.height);
		textPI.setBounds(textCF.getX(), labelPI.getY(), TEXT_WIDTH, dimText.height);
		
		labelIndirizzo.setBounds(labelPI.getX(), labelPI.getY() + labelPI.getHeight() + 10, dimLabelIndirizzo.width, dimLabelIndirizzo.height);
		textIndirizzo.setBounds(textCF.getX(), labelIndirizzo.getY(), TEXT_WIDTH, dimText.height);

		labelComune.setBounds(labelIndirizzo.getX(), labelIndirizzo.getY() + labelIndirizzo.getHeight() + 10, dimLabelComune.width, dimLabelComune.height);
		textComune.setBounds(textIndirizzo.getX(), labelComune.getY(), TEXT_WIDTH, dimText.height);

		labelProvincia.setBounds(labelComune.getX(), labelComune.getY() + labelComune.getHeight() + 10, dimLabelProvincia.width, dimLabelProvincia.height);
		comboProvincia.setBounds(textComune.getX(), labelProvincia.getY(), dimComboProvincia.width, dimComboProvincia.height);

		labelCAP.setBounds(labelProvincia.getX(), labelProvincia.getY() + labelProvincia.getHeight() + 10, dimLabelCAP.width, dimLabelCAP.height);
		textCAP.setBounds(comboProvincia.getX(), labelCAP.getY(), SMALL_TEXT_WIDTH, dimText.height);

		labelTelefono.setBounds(labelCAP.getX(), labelCAP.getY() + labelCAP.getHeight() + 10, dimLabelTelefono.width, dimLabelTelefono.height);
		textTelefono.setBounds(textCAP.getX(), labelTelefono.getY(), TEXT_WIDTH, dimText.height);

		labelFax.setBounds(labelTelefono.getX(), labelTelefono.getY() + labelTelefono.getHeight() + 10, dimLabelFax.width, dimLabelFax.height);
		textFax.setBounds(textTelefono.getX(), labelFax.getY(), TEXT_WIDTH, dimText.height);

		labelEmail.setBounds(labelFax.getX(), labelFax.getY() + labelFax.getHeight() + 10, dimLabelEmail.width, dimLabelEmail.height);
		textEmail.setBounds(textTelefono.getX(), labelEmail.getY(), TEXT_WIDTH, dimText.height);

		int PANEL_WIDTH = textDenominazione.getX() + textDenominazione.getWidth() + 10;

		// OK ends at the horizontal centre and Annulla starts 5 px to its right. With PANEL_WIDTH
		// 335 and an OK width of 50, OK spans x 117 to 167.
		buttonOK.setBounds(PANEL_WIDTH / 2 - dimButtonOK.width, textEmail.getY() + textEmail.getHeight() + 20, dimButtonOK.width, dimButtonOK.height);
		buttonAnnulla.setBounds(buttonOK.getX() + buttonOK.getWidth() + 5, buttonOK.getY(), dimButtonAnnulla.width, dimButtonAnnulla.height);

		int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;
		
		// Enter anywhere in the dialog triggers OK, and therefore validation.
		getRootPane().setDefaultButton(buttonOK);
		
		// pack() sizes the dialog from this preferred size, because the null layout cannot compute
		// one.
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		
		pack();
		
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		this.setResizable(false);
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}

	/**
	 * Checks fields in screen order. The first failure shows an error, focuses and selects that
	 * field, and returns without saving, so only one problem is reported per click. Exceptions
	 * other than SQLException escape to actionPerformed.
	 */
	private void addCliente() throws Exception {
		// Verifica per la Denominazione
		String den = textDenominazione.getText().trim();

		if (den.length() > Consts.DENOMINAZIONE_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Denominazione' è 100", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textDenominazione.requestFocusInWindow();
			textDenominazione.selectAll();
			return;
		}

		if (den.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Denominazione' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textDenominazione.requestFocusInWindow();
			textDenominazione.selectAll();
			return;
		}

		// Verifica per il Codice Fiscale
		String cf = textCF.getText().trim().toUpperCase();

		if (cf.length() > Consts.CF_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Codice Fiscale' è 20", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textCF.requestFocusInWindow();
			textCF.selectAll();
			return;
		}

		if (cf.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Codice Fiscale' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textCF.requestFocusInWindow();
			textCF.selectAll();
			return;
		}

		// The code is accepted if either the personal or the company tax-code check passes.
		if (!Utils.isValidCFPersonaFisica(cf) && !Utils.isValidCFDitta(cf)) {
			JOptionPane.showMessageDialog(this, "Il campo 'Codice Fiscale' è errato", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textCF.requestFocusInWindow();
			textCF.selectAll();
			return;
		}

		// Verifica per la Partita IVA
		String pi = textPI.getText().trim();

		if (pi.length() > Consts.PARTITA_IVA_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Partita IVA' è 20", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textPI.requestFocusInWindow();
			textPI.selectAll();
			return;
		}

		// VAT number is optional; unlike phone, fax and e-mail, an empty value is passed on as an
		// empty string, not null.
		if (!pi.isEmpty() && !Utils.isValidPI(pi)) {
			JOptionPane.showMessageDialog(this, "Il campo 'Partita IVA' è errato", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textPI.requestFocusInWindow();
			textPI.selectAll();
			return;
		}

		// Verifica per l'indirizzo
		String ind = textIndirizzo.getText().trim();

		if (ind.length() > Consts.INDIRIZZO_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Indirizzo' è 100", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textIndirizzo.requestFocusInWindow();
			textIndirizzo.selectAll();
			return;
		}

		if (ind.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Indirizzo' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textIndirizzo.requestFocusInWindow();
			textIndirizzo.selectAll();
			return;
		}

		// Verifica per il comune
		String com = textComune.getText().trim();

		if (com.length() > Consts.COMUNE_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Comune' è 100", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textComune.requestFocusInWindow();
			textComune.selectAll();
			return;
		}

		if (com.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Comune' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textComune.requestFocusInWindow();
			textComune.selectAll();
			return;
		}

		// Sigla della provincia, presa tra parentesi dalla voce selezionata
		String prov = (String) comboProvincia.getSelectedItem();
		// Takes the two characters after the first "(" in the selected entry. For an entry shaped
		// like "Name (XY)", split gives "XY)" and substring yields "XY". An entry without "(" or
		// with fewer than two characters after it throws, and actionPerformed reports it.
		prov = prov.split("\\(")[1].trim().substring(0, 2);

		// Verifica per il CAP
		String txtcap = textCAP.getText().trim();
		// The -1 is never sent: every path that leaves cap unset returns first.
		int cap = -1;

		if (txtcap.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'C. A. P.' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textCAP.requestFocusInWindow();
			textCAP.selectAll();
			return;
		} else {
			boolean ok;
			try {
				// Any parse failure, including overflow beyond int, sets ok to false; zero or
				// negative values are also rejected. Leading zeros are lost, so "00123" is sent as
				// 123.
				cap = Integer.parseInt(txtcap);
				ok = cap > 0;
			} catch (Exception e) {
				ok = false;
			}

			if (!ok) {
				JOptionPane.showMessageDialog(this, "Il campo 'C. A. P.' è errato", "Campo errato", JOptionPane.ERROR_MESSAGE);
				textCAP.requestFocusInWindow();
				textCAP.selectAll();
				return;
			}
		}

		// Verifica per il telefono
		String tel = textTelefono.getText().trim();

		if (tel.length() > Consts.TELEFONO_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Telefono' è 20", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textTelefono.requestFocusInWindow();
			textTelefono.selectAll();
			return;
		}

		// Optional fields are sent as null when empty.
		if (tel.isEmpty())
			tel = null;

		// Verifica per il fax
		String fax = textFax.getText().trim();

		if (fax.length() > Consts.FAX_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Fax' è 20", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textFax.requestFocusInWindow();
			textFax.selectAll();
			return;
		}

		if (fax.isEmpty())
			fax = null;

		// Verifica per l'email
		String email = textEmail.getText().trim();

		if (email.length() > Consts.EMAIL_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'E-mail' è 100", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textEmail.requestFocusInWindow();
			textEmail.selectAll();
			return;
		}

		if (email.isEmpty())
			email = null;
		else {
			Pattern pattern = Pattern.compile("[\\w\\.-]+@[\\w\\.-]+\\.\\w\\w+");
			Matcher matcher = pattern.matcher(email);
			if (!matcher.matches()) {
				JOptionPane.showMessageDialog(this, "Il campo 'E-mail' è errato", "Campo errato", JOptionPane.ERROR_MESSAGE);
				textEmail.requestFocusInWindow();
				textEmail.selectAll();
				return;
			}
		}

		boolean b = false;

		try {
			// The third argument is the company's VAT number, read from the owner frame rather
			// than from this form.
			b = mainFrame.addCliente(den, cf, mainFrame.getDitta().getPI(), pi, ind, com, prov, cap, tel, fax, email);
		} catch (SQLException e) {
			// Database errors are logged and shown here. b stays false, so the dialog remains open
			// with the data still entered.
			Utils.printException(e);
			b = false;
			JOptionPane.showMessageDialog(this, "Errore durante l'inserimento del cliente", "Errore", JOptionPane.ERROR_MESSAGE);
		}

		// A false result without an exception also leaves the dialog open, with no message from
		// this method.
		if (b) {
			// The dialog is disposed before the confirmation, which is parented to the main frame
			// so it remains valid after disposal.
			this.dispose();
			JOptionPane.showMessageDialog(mainFrame, "Cliente inserito correttamente", "Cliente inserito correttamente", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			performAction(ae);
		} catch (Exception e) {
			Utils.showException(e, this);
		}
	}
	
	/**
	 * Events are routed by comparing the source with the two button fields; any other source is
	 * ignored.
	 */
	private void performAction(ActionEvent ae) throws Exception {
		Object o = ae.getSource();
		
		if (o.equals(buttonOK))
			this.addCliente();
		else if (o.equals(buttonAnnulla))
			this.dispose();
	}
	
	@Override
	public void focusGained(FocusEvent fe) {		
	}
	
	/**
	 * Re-cases the whole text when focus leaves, on top of the document filters. setText goes
	 * through those same filters.
	 */
	private void performActionFocusLost(FocusEvent fe) {
		Object o = fe.getSource();
		
		if (o.equals(textCF))
			textCF.setText(textCF.getText().toUpperCase());
		else if (o.equals(textPI))
			textPI.setText(textPI.getText().toUpperCase());
		else if (o.equals(textEmail))
			textEmail.setText(textEmail.getText().toLowerCase());
	}
	
	@Override
	public void focusLost(FocusEvent fe) {
		try {
			this.performActionFocusLost(fe);
		} catch (Exception e) {
			Utils.showException(e, this);
		}
	}
}
