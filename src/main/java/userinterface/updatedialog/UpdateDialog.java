/*
 * Modal dialog that lets the user pick a direct connection or a proxy host and port, then runs an
 * update check through the MainFrame. initialize builds and places every widget by hand and then
 * shows the dialog, blocking until it is disposed. Radio button events enable or disable the proxy
 * fields; OK calls checkForUpdates with the chosen settings and, only when that returns true,
 * stores them with setProxy and closes; Annulla just closes. Any exception raised while handling
 * an action is shown in an error dialog over this one.
 */
package userinterface.updatedialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import userinterface.mainframe.MainFrame;

import utils.Utils;

public class UpdateDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -2216906773345686752L;
	private MainFrame mainFrame;
	private JRadioButton radioConnDiretta;
	private JRadioButton radioProxy;
	private JTextField textProxyAddress;
	private JSpinner spinnerProxyPort;
	private JButton buttonOK;
	private JButton buttonAnnulla;

	public UpdateDialog(MainFrame mf) {
		super(mf, "Personal Invoicer Pro - Ricerca aggiornamenti", true);
		this.mainFrame = mf;
	}

	/**
	 * @param proxy l'indirizzo del proxy (nel formato "host;port") oppure null
	 */
	public void initialize(String proxy) {
		Container contentPane = this.getContentPane();
		// With a null layout every component added below needs explicit bounds, or it will not
		// appear.
		contentPane.setLayout(null);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Exactly one radio starts selected: direct when proxy is null, proxy otherwise.
		this.radioConnDiretta = new JRadioButton("Connessione diretta", (proxy == null) ? true : false);
		this.radioProxy = new JRadioButton("Connessione con proxy", (proxy != null) ? true : false);
		this.radioConnDiretta.addActionListener(this);
		this.radioProxy.addActionListener(this);

		ButtonGroup group = new ButtonGroup();
		group.add(this.radioConnDiretta);
		group.add(this.radioProxy);

		JLabel labelProxyAddress = new JLabel("Host:");
		JLabel labelProxyPort = new JLabel("Porta:");

		this.textProxyAddress = new JTextField();
		if (proxy == null) {
			this.textProxyAddress.setEnabled(false);
		}
		else {
			// The host is the part before ';'; a string without ';' makes the port lookup below
			// throw ArrayIndexOutOfBoundsException, and a non-numeric port throws
			// NumberFormatException.
			this.textProxyAddress.setText(proxy.split(";")[0]);
		}

		// Port defaults to 80 and is limited to 1..65535; the "#" editor pattern shows it without
		// grouping separators.
		SpinnerNumberModel spinnerProxyPortModel = new SpinnerNumberModel(80, 1, 65535, 1);
		this.spinnerProxyPort = new JSpinner(spinnerProxyPortModel);
		this.spinnerProxyPort.setEditor(new JSpinner.NumberEditor(this.spinnerProxyPort, "#"));
		if (proxy == null) {
			this.spinnerProxyPort.setEnabled(false);
		}
		else {
			spinnerProxyPort.setValue(Integer.parseInt(proxy.split(";")[1]));
		}

		this.buttonOK = new JButton("OK");
		this.buttonOK.addActionListener(this);
		this.buttonAnnulla = new JButton("Annulla");
		this.buttonAnnulla.addActionListener(this);

		contentPane.add(this.radioProxy);
		contentPane.add(labelProxyAddress);
		contentPane.add(this.textProxyAddress);
		contentPane.add(labelProxyPort);
		contentPane.add(this.spinnerProxyPort);
		contentPane.add(this.radioConnDiretta);
		contentPane.add(this.buttonOK);
		contentPane.add(this.buttonAnnulla);

		Dimension dimRadioConnDiretta = this.radioConnDiretta.getPreferredSize();
		Dimension dimRadioProxy = this.radioProxy.getPreferredSize();
		Dimension dimLabelProxyAddress = labelProxyAddress.getPreferredSize();
		Dimension dimTextProxyAddress = this.textProxyAddress.getPreferredSize();
		Dimension dimLabelProxyPort = labelProxyPort.getPreferredSize();
		Dimension dimSpinnerProxyPort = this.spinnerProxyPort.getPreferredSize();
		Dimension dimButtonOK = this.buttonOK.getPreferredSize();
		Dimension dimButtonAnnulla = this.buttonAnnulla.getPreferredSize();

		// Text field and spinner both start after the wider label, so they line up in one column.
		int max_label_width = Math.max(dimLabelProxyAddress.width, dimLabelProxyPort.width);

		this.radioProxy.setBounds(5, 5, dimRadioProxy.width, dimRadioProxy.height);
		labelProxyAddress.setBounds(
			this.radioProxy.getX()+20,
			this.radioProxy.getY()+this.radioProxy.getHeight()+10,
			dimLabelProxyAddress.width,
			dimLabelProxyAddress.height
		);
		this.textProxyAddress.setBounds(
				labelProxyAddress.getX() + max_label_width + 5,
				labelProxyAddress.getY(),
				250,
				dimTextProxyAddress.height
		);
		labelProxyPort.setBounds(
				labelProxyAddress.getX(),
				this.textProxyAddress.getY() + this.textProxyAddress.getHeight() + 10,
				dimLabelProxyPort.width,
				dimLabelProxyPort.height
		);
		this.spinnerProxyPort.setBounds(
				this.textProxyAddress.getX(),
				labelProxyPort.getY(),
				dimSpinnerProxyPort.width,
				dimSpinnerProxyPort.height
		);
		this.radioConnDiretta.setBounds(
				this.radioProxy.getX(),
				this.spinnerProxyPort.getY() + this.spinnerProxyPort.getHeight() + 10,
				dimRadioConnDiretta.width,
				dimRadioConnDiretta.height
		);
		// Dialog width is the text field's right edge plus 10 pixels; e.g. field at x=60 with
		// width 250 gives 320, so OK ends at x=160 and Annulla starts at 165, the pair straddling
		// the centre.
		int frame_width = this.textProxyAddress.getX() + this.textProxyAddress.getWidth() + 10;
		this.buttonOK.setBounds(
				frame_width / 2 - dimButtonOK.width,
				this.radioConnDiretta.getY() + this.radioConnDiretta.getHeight() + 20,
				dimButtonOK.width,
				dimButtonOK.height
		);
		this.buttonAnnulla.setBounds(
				this.buttonOK.getX() + this.buttonOK.getWidth() + 5,
				this.buttonOK.getY(),
				dimButtonAnnulla.width,
				dimButtonAnnulla.height
		);

		// pack() sizes the dialog from this preferred size, since a null layout computes none from
		// the children.
		contentPane.setPreferredSize(new Dimension(frame_width, this.buttonOK.getY() + this.buttonOK.getHeight() + 10));

		// Pressing Enter triggers OK.
		this.getRootPane().setDefaultButton(this.buttonOK);

		this.pack();
		this.setLocationRelativeTo(null);
		this.setResizable(false);

		// Because the dialog is modal, this call blocks until an action disposes it.
		this.setVisible(true);
	}

	public void actionPerformed(java.awt.event.ActionEvent ae) {
		// Routes every event through performAction so IOException, URISyntaxException or any
		// runtime error is reported to the user instead of propagating.
		try {
			performAction(ae);
		}
		catch (Exception e) {
			Utils.showException(e, this);
		}
	}

	private void performAction(java.awt.event.ActionEvent ae) throws IOException, URISyntaxException {
		Object o = ae.getSource();
		// Both radios share this branch; the selection state after the click decides whether the
		// proxy inputs are enabled.
		if (o.equals(this.radioConnDiretta) || o.equals(this.radioProxy)) {
			if (this.radioProxy.isSelected()) {
				this.textProxyAddress.setEnabled(true);
				this.spinnerProxyPort.setEnabled(true);
				this.textProxyAddress.requestFocusInWindow(); // mi posiziono col cursore sul primo campo editabile
			}
			else {
				this.textProxyAddress.setEnabled(false);
				this.spinnerProxyPort.setEnabled(false);
			}
		}
		else if (o.equals(this.buttonOK)) {
			if (this.radioProxy.isSelected()) {
				String host = this.textProxyAddress.getText();
				// The cast holds because the SpinnerNumberModel was built from int values, so
				// getValue yields an Integer.
				int port = (Integer)this.spinnerProxyPort.getValue();
				// On a false result the dialog stays open with the current inputs so the user can
				// try again.
				boolean b = this.mainFrame.checkForUpdates(host, port, true);
				if (b) {
					// se il controllo va a buon fine memorizzo questo proxy
					this.mainFrame.setProxy(host, port);
					this.dispose();
				}
			}
			else {
				// A direct connection is expressed as null host and port -1, both for the check
				// and for the stored setting.
				boolean b = this.mainFrame.checkForUpdates(null, -1, true);
				if (b) {
					this.mainFrame.setProxy(null, -1);
					this.dispose();
				}
			}
		}
		else if (o.equals(this.buttonAnnulla)) {
			this.dispose();
		}
	}
}
