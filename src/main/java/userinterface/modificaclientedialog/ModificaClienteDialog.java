/*
 * Modal dialog that edits an existing client. The constructor only stores the main frame;
 * initialize fills the controls from the given Cliente, positions them by hand and shows the
 * dialog, so it has to be called after construction. Pressing OK runs editCliente, which checks
 * each field in turn and stops at the first bad one with a message. When every field passes, it
 * saves through the main frame over a Derby connection. The tax code and VAT fields are shown
 * disabled, and the e-mail field has a LowercaseDocumentFilter installed and is lowercased again
 * when it loses focus.
 */
package userinterface.modificaclientedialog;

import components.Cliente;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.NumberFormat;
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
import utils.Utils;

public class ModificaClienteDialog extends JDialog implements ActionListener, FocusListener {
	private static final long serialVersionUID = -1303633056921588655L;
	private MainFrame mainFrame;
	private Cliente cliente;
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
	
	public ModificaClienteDialog(MainFrame mf) {
		// The true flag makes the dialog modal, so setVisible(true) at the end of initialize
		// blocks until the dialog is closed.
		super(mf, "Personal Invoicer Pro - Modifica cliente", true);
		
		mainFrame = mf;
	}
	
	/**
	 * Prefills every control from cli. A null telephone, fax or e-mail becomes an empty string,
	 * while the other getters are used as returned.
	 */
	public void initialize(Cliente cli) {
		cliente = cli;
		
		final int TEXT_WIDTH = 200;
		final int SMALL_TEXT_WIDTH = 60;
		
		// Uses the same five-digit, ungrouped format as the table renderer, so a stored postal
		// code of 123 appears as "00123" and parses back to 123 in editCliente.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(5);
		nf.setGroupingUsed(false);
		
		Container contentPane = getContentPane();
		// With a null layout, every component is placed only by the setBounds calls below, so a
		// new control needs its own bounds or it stays invisible.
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
		textDenominazione = new JTextField(cliente.getDenominazione());
		LowercaseDocumentFilter ldf = new LowercaseDocumentFilter();
		textCF = new JTextField(cliente.getCF());
		// Although these two fields are disabled, editCliente still reads and validates their
		// text.
		textCF.setEnabled(false);
		textPI = new JTextField(cliente.getPI());
		textPI.setEnabled(false);
		textIndirizzo = new JTextField(cliente.getIndirizzo());
		textComune = new JTextField(cliente.getComune());
		
		//Trova dove si trova la provincia, con un ciclo
		comboProvincia = new JComboBox<>(Consts.ARRAY_PROVINCE);
		// i is declared outside the loop so that its final value shows whether a match was found:
		// it equals the array length when no entry matched.
		int i;
		// Entries are matched on their ending, so the two-letter code must sit at the end of each
		// entry, just before a closing parenthesis. For example, a client whose province is "MI"
		// matches an entry ending in "MI)".
		for(i = 0; i < Consts.ARRAY_PROVINCE.length; i++)
			if(Consts.ARRAY_PROVINCE[i].endsWith(cliente.getProvincia() + ")"))
				break;
		
		if(i < Consts.ARRAY_PROVINCE.length)
			comboProvincia.setSelectedIndex(i); //Trovata!
		else {
			// Falls back to the company's province. If that is not found either, the combo keeps
			// its default selection, the first entry.
			for(i = 0; i < Consts.ARRAY_PROVINCE.length; i++)
				if(Consts.ARRAY_PROVINCE[i].endsWith(mainFrame.getDitta().getProvincia() + ")"))
					break;
			
			if(i < Consts.ARRAY_PROVINCE.length) //Seleziono la provincia della ditta
				comboProvincia.setSelectedIndex(i);
			//... altrimenti il primo
		}
		
		textCAP = new NumberField(nf.format(cliente.getCAP()), false);
		String tel, fax, email;
		tel = cliente.getTelefono() != null? cliente.getTelefono() : "";
		fax = cliente.getFax() != null? cliente.getFax() : "";
		email = cliente.getEmail() != null? cliente.getEmail() : "";
		textTelefono = new JTextField(tel);
		textFax = new JTextField(fax);
		textEmail = new JTextField(email);
		// The focus listener lowercases the whole address when the user leaves the field (see
		// performActionFocusLost).
		textEmail.addFocusListener(this);
		((AbstractDocument)textEmail.getDocument()).setDocumentFilter(ldf);
		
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
		
		//Posizionamento componenti
		final Dimension dimText = textDenominazione.getPreferredSize();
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
		
		// The widest label sets the width of the label column, so all fields start at the same x
		// and line up.
		final int LABEL_WIDTH = Math.max(dimLabelDenominazione.width,
						Math.max(dimLabelCF.width, 
						Math.max(dimLabelPI.width,
						Math.max(dimLabelIndirizzo.width,
						Math.max(dimLabelComune.width,
						Math.max(dimLabelProvincia.width,
						Math.max(dimLabelCAP.width,
						Math.max(dimLabelTelefono.width,
						Math.max(dimLabelFax.width, dimLabelEmail.width))))))))); 
				
		labelDenominazione.setBounds(10, 10, dimLabelDenominazione.width, dimLabelDenominazione.height);
		// Each field sits LABEL_WIDTH + 5 pixels right of the label column's x of 10. Each label
		// below is placed 10 pixels under the previous label, so the rows must be set from top to
		// bottom.
		textDenominazione.setBounds(labelDenominazione.getX() + LABEL_WIDTH + 5, labelDenominazione.getY(), TEXT_WIDTH, dimText.height);
		labelCF.setBounds(labelDenominazione.getX(), labelDenominazione.getY() + labelDenominazione.getHeight() + 10,
				dimLabelCF.width, dimLabelCF.height);
		textCF.setBounds(textDenominazione.getX(), labelCF.getY(), TEXT_WIDTH, dimText.height);
		labelPI.setBounds(labelCF.getX(), labelCF.getY() + labelCF.getHeight() + 10,
				dimLabelPI.width, dimLabelPI.height);
		textPI.setBounds(textCF.getX(), labelPI.getY(), TEXT_WIDTH, dimText.height);
		labelIndirizzo.setBounds(labelPI.getX(), labelPI.getY() + labelPI.getHeight() + 10,
				dimLabelIndirizzo.width, dimLabelIndirizzo.height);
		textIndirizzo.setBounds(textCF.getX(), labelIndirizzo.getY(), TEXT_WIDTH, dimText.height);
		labelComune.setBounds(labelIndirizzo.getX(), labelIndirizzo.getY() + labelIndirizzo.getHeight() + 10, 
				dimLabelComune.width, dimLabelComune.height);
		textComune.setBounds(textIndirizzo.getX(), labelComune.getY(), TEXT_WIDTH, dimText.height);
		labelProvincia.setBounds(labelComune.getX(), labelComune.getY() + labelComune.getHeight() + 10,
				dimLabelProvincia.width, dimLabelProvincia.height);
		comboProvincia.setBounds(textComune.getX(), labelProvincia.getY(), dimComboProvincia.width, dimComboProvincia.height);
		labelCAP.setBounds(labelProvincia.getX(), labelProvincia.getY() + labelProvincia.getHeight() + 10,
				dimLabelCAP.width, dimLabelCAP.height);
		textCAP.setBounds(comboProvincia.getX(), labelCAP.getY(), SMALL_TEXT_WIDTH, dimText.height);
		labelTelefono.setBounds(labelCAP.getX(), labelCAP.getY() + labelCAP.getHeight() + 10,
				dimLabelTelefono.width, dimLabelTelefono.height);
		textTelefono.setBounds(textCAP.getX(), labelTelefono.getY(), TEXT_WIDTH, dimText.height);
		labelFax.setBounds(labelTelefono.getX(), labelTelefono.getY() +labelTelefono.getHeight() + 10,
				dimLabelFax.width, dimLabelFax.height);
		textFax.setBounds(textTelefono.getX(), labelFax.getY(), TEXT_WIDTH, dimText.height);
		labelEmail.setBounds(labelFax.getX(), labelFax.getY() + labelFax.getHeight() + 10,
				dimLabelEmail.width, dimLabelEmail.height);
		textEmail.setBounds(textTelefono.getX(), labelEmail.getY(), TEXT_WIDTH, dimText.height);
		
		// The panel width is the right edge of the text column plus a 10 pixel margin.
		final int PANEL_WIDTH = textDenominazione.getX() + textDenominazione.getWidth() + 10; 
		//10 spazio tra il bordo destro e textDenominazione
		buttonOK.setBounds(PANEL_WIDTH/2 - dimButtonOK.width, 
				textEmail.getY() + textEmail.getHeight() + 20, 
				dimButtonOK.width, dimButtonOK.height
		);
		// OK ends exactly at PANEL_WIDTH/2 and Annulla starts 5 pixels after it, so the pair
		// straddles the centre of the panel.
		buttonAnnulla.setBounds(buttonOK.getX() + buttonOK.getWidth() + 5,
				buttonOK.getY(), dimButtonAnnulla.width, dimButtonAnnulla.height
		);
		// A null layout cannot compute its own size, so the preferred size is set on the content
		// pane and pack() then sizes the window around it.
		final int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;		
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(buttonOK);
		
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		pack();
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		// Passing null centres the dialog on the screen rather than on the main frame.
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Validates fields from top to bottom. On the first failure it shows an error, focuses and
	 * selects that field, and returns without saving, leaving the dialog open. Empty telephone,
	 * fax and e-mail are turned into null, while an empty VAT number is passed on as an empty
	 * string.
	 */
	private void editCliente() throws SQLException {
		String den = textDenominazione.getText().trim();
		// The messages state fixed limits such as 100 and 20, so they read correctly only while
		// the Consts values match them.
		if(den.length() > Consts.DENOMINAZIONE_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Denominazione' è 100", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textDenominazione.requestFocusInWindow();
			textDenominazione.selectAll();
			return;
		}
		else if(den.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Denominazione' non può essere vuoto", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textDenominazione.requestFocusInWindow();
			textDenominazione.selectAll();
			return;
		}
		
		// The code is uppercased before it is checked, so lowercase input passes. It is accepted
		// if it is valid either as a personal code or as a company code.
		String cf = textCF.getText().trim().toUpperCase();
		if(cf.length() > Consts.CF_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Codice Fiscale' è 20", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textCF.requestFocusInWindow();
			textCF.selectAll();
			return;
		}
		else if(cf.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Codice Fiscale' non può essere vuoto", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textCF.requestFocusInWindow();
			textCF.selectAll();
			return;
		}
		else if(!Utils.isValidCFPersonaFisica(cf) && !Utils.isValidCFDitta(cf)) {
			JOptionPane.showMessageDialog(this, "Il campo 'Codice Fiscale' è errato", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textCF.requestFocusInWindow();
			textCF.selectAll();
			return;
		}
		
		String pi = textPI.getText().trim();
		if(pi.length() > Consts.PARTITA_IVA_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Partita IVA' è 20", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textPI.requestFocusInWindow();
			textPI.selectAll();
			return;
		}
		else if(!pi.isEmpty() && !Utils.isValidPI(pi)) {
			JOptionPane.showMessageDialog(this, "Il campo 'Partita IVA' è errato", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textPI.requestFocusInWindow();
			textPI.selectAll();
			return;
		}		

		String ind = textIndirizzo.getText().trim();
		if(ind.length() > Consts.INDIRIZZO_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Indirizzo' è 100", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textIndirizzo.requestFocusInWindow();
			textIndirizzo.selectAll();
			return;
		}
		else if(ind.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Indirizzo' non può essere vuoto", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textIndirizzo.requestFocusInWindow();
			textIndirizzo.selectAll();
			return;
		}
		
		String com = textComune.getText().trim();
		if(com.length() > Consts.COMUNE_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Comune' è 100", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textComune.requestFocusInWindow();
			textComune.selectAll();
			return;
		}
		else if(com.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'Comune' non può essere vuoto", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textComune.requestFocusInWindow();
			textComune.selectAll();
			return;
		}
		
		String prov = (String)comboProvincia.getSelectedItem();
		// Keeps the first two characters after the first "(" once trimmed, so an entry like
		// "Milano (MI)" gives "MI". An entry without "(" throws here, and actionPerformed then
		// shows the exception.
		prov = prov.split("\\(")[1].trim().substring(0, 2);
		
		String txtcap = textCAP.getText().trim();
		// The value -1 is only a placeholder; cap is used only after the parse below succeeds.
		int cap = -1;
		if(txtcap.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Il campo 'C. A. P.' non può essere vuoto", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textCAP.requestFocusInWindow();
			textCAP.selectAll();
			return;
		}
		
		boolean ok;
		try {
			// A parse failure and a value of zero or less lead to the same error. For example,
			// "00123" parses to 123 and is accepted, while "0" is rejected.
			cap = Integer.parseInt(txtcap);
			ok = cap > 0;
		}
		catch(Exception e) {
			ok = false;
		}
		if(!ok) {
			JOptionPane.showMessageDialog(this, "Il campo 'C. A. P.' è errato", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textCAP.requestFocusInWindow();
			textCAP.selectAll();
			return;
		}
		
		String tel = textTelefono.getText().trim();
		if(tel.length() > Consts.TELEFONO_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Telefono' è 20", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textTelefono.requestFocusInWindow();
			textTelefono.selectAll();
			return;
		}
		
		if(tel.isEmpty())
			tel = null;

		String fax = textFax.getText().trim();
		if(fax.length() > Consts.FAX_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Fax' è 20", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textFax.requestFocusInWindow();
			textFax.selectAll();
			return;
		}
		
		if(fax.isEmpty())
			fax = null;

		String email = textEmail.getText().trim();
		if(email.length() > Consts.EMAIL_MAXLENGTH) {
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'E-mail' è 100", "Campo errato",
					JOptionPane.ERROR_MESSAGE);
			textEmail.requestFocusInWindow();
			textEmail.selectAll();
			return;
		}
		
		if(email.isEmpty())
			email = null;
		else {
			Pattern pattern = Pattern.compile("[\\w\\.-]+@[\\w\\.-]+\\.\\w\\w+");
			Matcher matcher = pattern.matcher(email);
			if(!matcher.matches()) {
				JOptionPane.showMessageDialog(this, "Il campo 'E-mail' è errato", "Campo errato",
						JOptionPane.ERROR_MESSAGE);
				textEmail.requestFocusInWindow();
				textEmail.selectAll();
				return;
			}
		}
		
		boolean b;
		// The connection is opened only after every check passes. It serves both the unique-code
		// lookup and the edit, and in finally it is committed and closed whether or not the edit
		// succeeded. An exception from commit or close propagates to actionPerformed.
		Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
		try {
			// The last argument is what getCodiceUnivocoFEDelCliente returns for the client
			// originally passed to initialize, read over this same connection.
			b = mainFrame.editCliente(den, cf, pi, ind, com, prov, cap, tel, fax, email,
				mainFrame.getCodiceUnivocoFEDelCliente(cliente, conn));
		}
		catch(SQLException e) {
			// A failure in either the lookup or the edit is logged and reported to the user, and b
			// = false keeps the dialog open.
			Utils.printException(e);
			b = false;
			
			JOptionPane.showMessageDialog(this, "Errore durante la modifica del cliente", "Errore",
					JOptionPane.ERROR_MESSAGE);
		}
		finally {
			if(conn != null) {
			    conn.commit();
			    conn.close();
			}
		}
		
		// The dialog closes only on success. The confirmation is shown after dispose, parented to
		// the main frame.
		if(b) {
			dispose();
			
			JOptionPane.showMessageDialog(mainFrame, "Cliente modificato correttamente", "Cliente modificato correttamente", JOptionPane.INFORMATION_MESSAGE);
		}			
	}
	
	/**
	 * Dispatches on the event source to one of the two buttons and ignores any other source. An
	 * SQLException from editCliente is passed up to actionPerformed.
	 */
	private void performAction(ActionEvent ae) throws SQLException {
		Object o = ae.getSource();
		
		if(o.equals(buttonOK))
			editCliente();
		else if(o.equals(buttonAnnulla))
			dispose();
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Every exception, including runtime ones such as a bad province entry, is shown in a
		// dialog instead of escaping the event thread.
		try {
			performAction(ae);
		}
		catch(Exception e) {
			Utils.showException(e, this);
		}
	}

	/**
	 * Nothing happens on focus gain; the method exists only to satisfy FocusListener.
	 */
	@Override
	public void focusGained(FocusEvent fe) {}
	
	private void performActionFocusLost(FocusEvent fe) {
		Object o = fe.getSource();
		// Lowercases the complete e-mail text whenever that field loses focus; focus changes on
		// other components are ignored.
		if(o.equals(textEmail))
			textEmail.setText(textEmail.getText().toLowerCase());
	}

	@Override
	public void focusLost(FocusEvent fe) {
		try {
			performActionFocusLost(fe);
		}
		catch(Exception e) {
			Utils.showException(e, this);
		}
	}

}
