/*
 * Modal dialog that collects an optional note and an optional fixed total for a quote, checks
 * them, and passes them to the owning GestioneMovimentiDialog through createPreventivo. The
 * constructor only stores the owner; initialize builds, lays out and shows the dialog, so it must
 * be called after construction. The note field, OK, Annulla and the checkbox all report to
 * actionPerformed, which delegates to performAction and shows any exception through
 * Utils.showException. A fixed total of -1 tells the owner that no fixed total was chosen.
 */
package userinterface.gestionemovimentidialog.generapreventivodialog;

import components.Ditta;
import components.Movimento;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.Utils;

public class GeneraPreventivoDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -1565289311491451994L;
	/**
	 * Owner dialog: supplies the starting note and the selected movements, and receives the final
	 * result.
	 */
	private GestioneMovimentiDialog dialog;
	private JTextField textNote;
	private NumberField textTotaleFissato;
	private JCheckBox checkTotaleFissato;
	private JButton buttonOK, buttonAnnulla;

	public GeneraPreventivoDialog(GestioneMovimentiDialog gmd) {
		// The dialog is modal, so the setVisible(true) call at the end of initialize blocks until
		// the dialog is disposed.
		super(gmd, "Personal Invoicer Pro - Genera Preventivo", true);

		dialog = gmd;
	}

	public void initialize(Ditta ditta) {
		Container contentPane = this.getContentPane();
		// Null layout: every component below must get explicit bounds or it will not appear.
		contentPane.setLayout(null);
		
		Font defaultFont = new JLabel().getFont();
		Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());

		TitledBorder tBorderTF = javax.swing.BorderFactory.createTitledBorder("Totale fissato");
		tBorderTF.setTitleFont(boldFont);
		tBorderTF.setTitleColor(Consts.COLOR_PANEL_TITLES);

		JPanel panelTotaleFissato = new JPanel(null);
		panelTotaleFissato.setBorder(tBorderTF);
		panelTotaleFissato.setOpaque(false);

		JLabel labelNote = new JLabel("Note:");
		JLabel labelSpiegTotFiss = new JLabel("<html><span style='font-size:smaller;'>"
				+"Il \"totale fissato\" serve per assicurarsi che il totale del preventivo, comprensivo di<br>"
				+"contributi e di IVA, sia esattamente quello specificato."
				+"</span></html>");

		textNote = new JTextField();
		// Prefills the note with the owner's current value, if it has one.
		if (dialog.getNoteAF()!=null) {
			textNote.setText(dialog.getNoteAF());
		}
		textTotaleFissato = new NumberField(true);
		// Stays disabled until the checkbox is ticked; performAction toggles it.
		textTotaleFissato.setEnabled(false);
		checkTotaleFissato = new JCheckBox("Totale fissato (\u20ac):");
		checkTotaleFissato.addActionListener(this);
		buttonOK = new JButton("OK");
		buttonOK.addActionListener(this);
		buttonAnnulla = new JButton("Annulla");
		buttonAnnulla.addActionListener(this);

		panelTotaleFissato.add(checkTotaleFissato);
		panelTotaleFissato.add(textTotaleFissato);
		panelTotaleFissato.add(labelSpiegTotFiss);
		contentPane.add(labelNote);
		contentPane.add(textNote);
		contentPane.add(panelTotaleFissato);
		contentPane.add(buttonOK);
		contentPane.add(buttonAnnulla);

		Dimension dimLabelNote = labelNote.getPreferredSize();
		Dimension dimText = textNote.getPreferredSize();
		Dimension dimCheckTotaleFissato = checkTotaleFissato.getPreferredSize();
		Dimension dimLabelSpiegTotFiss = labelSpiegTotFiss.getPreferredSize();
		Dimension dimButtonOK = buttonOK.getPreferredSize();
		Dimension dimButtonAnnulla = buttonAnnulla.getPreferredSize();

		final int LABELS_WIDTH = dimLabelNote.width;
		final int TEXT_WIDTH = 300;
		final int SMALL_TEXT_WIDTH = 60;

		// Panel children are placed first, in coordinates relative to the panel, because the
		// panel's own size is derived from them.
		checkTotaleFissato.setBounds(
				10,
				20,
				dimCheckTotaleFissato.width,
				dimCheckTotaleFissato.height);

		textTotaleFissato.setBounds(
				checkTotaleFissato.getX()+checkTotaleFissato.getWidth()+5,
				checkTotaleFissato.getY(),
				SMALL_TEXT_WIDTH,
				dimText.height);

		labelSpiegTotFiss.setBounds(
				checkTotaleFissato.getX(),
				checkTotaleFissato.getY()+checkTotaleFissato.getHeight()+10,
				dimLabelSpiegTotFiss.width,
				dimLabelSpiegTotFiss.height);

		labelNote.setBounds(
				10,
				10,
				dimLabelNote.width,
				dimLabelNote.height);

		textNote.setBounds(
				labelNote.getX()+LABELS_WIDTH+5,
				labelNote.getY(),
				TEXT_WIDTH,
				dimText.height);

		// Panel width and height reach the right and bottom edges of the explanation label plus a
		// 10-pixel margin.
		panelTotaleFissato.setBounds(
				labelNote.getX(),
				labelNote.getY()+labelNote.getHeight()+15,
				labelSpiegTotFiss.getX()+labelSpiegTotFiss.getWidth()+10,
				labelSpiegTotFiss.getY()+labelSpiegTotFiss.getHeight()+10);
		
		// Content width is whichever of the note field or the panel reaches further right, plus
		// 10.
		final int PANEL_WIDTH = Math.max(
				textNote.getX()+textNote.getWidth()+10,
				panelTotaleFissato.getX()+panelTotaleFissato.getWidth()+10);

		// OK ends at the horizontal midpoint and Annulla follows it 5 pixels later. For example,
		// with PANEL_WIDTH 420 and an OK width of 50, OK spans 160 to 210 and Annulla starts at
		// 215.
		buttonOK.setBounds(
				PANEL_WIDTH/2-dimButtonOK.width,
				panelTotaleFissato.getY()+panelTotaleFissato.getHeight()+20,
				dimButtonOK.width,
				dimButtonOK.height);

		buttonAnnulla.setBounds(
				buttonOK.getX()+buttonOK.getWidth()+5,
				buttonOK.getY(),
				dimButtonAnnulla.width,
				dimButtonAnnulla.height);

		final int PANEL_HEIGHT = buttonOK.getY()+buttonOK.getHeight()+10;

		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		pack();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		setResizable(false);
		this.getRootPane().setDefaultButton(buttonOK);

		setVisible(true);
	}

	private void performAction(ActionEvent ae) throws HeadlessException, IOException {
		Object o = ae.getSource();
		// -1 is the value meaning "no fixed total" and is what createPreventivo receives when the
		// checkbox is off.
		float totale_fissato = -1;

		if (o.equals(buttonOK)) {
			String note = textNote.getText().trim();
			// The 200-character limit applies after trimming, and the dialog stays open for the
			// user to correct the note.
			if (note.length()>200) {
				JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' \u00e8 200", "Campo errato", JOptionPane.ERROR_MESSAGE);
				
				textNote.requestFocusInWindow();
				textNote.selectAll();
				
				return;
			} if (note.isEmpty()) {
				// An empty note is passed to the owner as null rather than as an empty string.
				note = null;
			}

			if (checkTotaleFissato.isSelected()) {
				String s = textTotaleFissato.getText().trim();
				boolean ok;
				
				try {
					// A comma is accepted as the decimal separator, so "12,50" parses to 12.5. A
					// parse failure and a value of zero or less both end in the same error
					// message.
					totale_fissato = Float.parseFloat(s.replace(",","."));
					ok = totale_fissato>0;
				} catch (Exception e) {
					ok = false;
				}

				if (!ok) {
					JOptionPane.showMessageDialog(this, "Il campo 'Totale fissato' deve essere un importo maggiore di zero", "Campo errato", JOptionPane.ERROR_MESSAGE);
					textTotaleFissato.requestFocusInWindow();
					textTotaleFissato.selectAll();
					return;
				}
			} else {
				totale_fissato = -1;
			}
			
			// With a fixed total, exactly one selected movement may have no exemption code and not
			// be an advance. Any number of other movements are allowed alongside it.
			if (totale_fissato>0) {
				ArrayList<Movimento> movimenti = dialog.getMovimentiSelezionati();
				int movimentiNormali = 0;
				for (int i=0; i<movimenti.size(); i++) {
					Movimento mov = movimenti.get(i);
					if (mov.getCodiceEsenzione()==null && !mov.isAcconto()) {
						movimentiNormali++;
					}
				}
				if (movimentiNormali != 1) {
					JOptionPane.showMessageDialog(this, "Un avviso di fattura con totale fissato deve comprendere uno e un solo movimento privo di codice esenzione", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// The dialog is disposed before createPreventivo runs. An IOException thrown there
			// reaches actionPerformed.
			this.dispose();

			dialog.createPreventivo(note, totale_fissato);
		} else if (o.equals(buttonAnnulla)) {
			this.dispose();
		} else if (o.equals(checkTotaleFissato)) {
			if (checkTotaleFissato.isSelected()) {
				textTotaleFissato.setEnabled(true);
				textTotaleFissato.requestFocusInWindow();
			} else {
				textTotaleFissato.setEnabled(false);
			}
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
}
