/*
 * Builds and runs the modal dialog that gathers the details of a new invoice notice for the
 * company of the owning GestioneMovimentiDialog: date, payment method, bank account, VAT
 * percentage, notes, deferred VAT and an optional fixed total. The constructor only stores the
 * owner, and initialize must be called afterwards, since it builds the whole layout from the given
 * Ditta and then shows the dialog. Every button and the fixed-total checkbox report to
 * actionPerformed, which hands the event to performAction and shows any exception instead of
 * letting it escape. performAction checks the fields one at a time, queries the database for the
 * latest existing notice date, and only when every check passes calls the owner's
 * createAvvisoFattura and closes.
 */
package userinterface.gestionemovimentidialog.inserisciavvisofatturadialog;

import components.Ditta;
import components.Movimento;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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
import javax.swing.border.TitledBorder;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.Utils;

public class InserisciAvvisoFatturaDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1079448239660224833L;
	/**
	 * Owning dialog, which supplies the default notes, the company, the selected movements and the
	 * createAvvisoFattura call that stores the result.
	 */
	private GestioneMovimentiDialog dialog;
	private JSpinner spinnerAnno;
	private JComboBox<String> comboMese;
	private JSpinner spinnerGiorno;
	private JComboBox<String> comboModalita;
	/**
	 * Created only when the company has both a second bank name and a second IBAN; otherwise it
	 * stays null, and performAction reads that null as "use the first account".
	 */
	private JComboBox<String> comboIBAN;
	private JTextField textNote;
	/**
	 * Enabled only while checkTotaleFissato is selected; its text is read only in that state.
	 */
	private JTextField textTotaleFissato;
	private JCheckBox checkEsigibilitaDifferita;
	private JCheckBox checkTotaleFissato;
	private JSpinner spinnerPercIVA;
	private JButton buttonOK,buttonAnnulla;
	
	public InserisciAvvisoFatturaDialog(GestioneMovimentiDialog gmd)
	{
		// The true flag makes the dialog modal, so it blocks input to the owner while open.
		super(gmd,"Personal Invoicer Pro - Nuovo Avviso Fattura",true);
		dialog=gmd;
	}
	
	public void initialize(Ditta ditta)
	{
		Container contentPane=getContentPane();
		// With a null layout every component must receive explicit bounds below, and the preferred
		// size is set by hand before pack.
		contentPane.setLayout(null);
		Font defaultFont=new JLabel().getFont();
		// Bold copy of the default label font, used for both titled panel borders.
		Font boldFont=new Font(defaultFont.getName(),Font.BOLD,defaultFont.getSize());
		TitledBorder tBorder=BorderFactory.createTitledBorder("Esigibilità differita");
		tBorder.setTitleFont(boldFont);
		tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
		JPanel panelEsigibilitaDifferita=new JPanel(null);
		panelEsigibilitaDifferita.setBorder(tBorder);
		panelEsigibilitaDifferita.setOpaque(false);
		TitledBorder tBorderTF=BorderFactory.createTitledBorder("Totale fissato");
		tBorderTF.setTitleFont(boldFont);
		tBorderTF.setTitleColor(Consts.COLOR_PANEL_TITLES);
		JPanel panelTotaleFissato=new JPanel(null);
		panelTotaleFissato.setBorder(tBorderTF);
		panelTotaleFissato.setOpaque(false);
		JLabel labelData=new JLabel("Data*:");
		JLabel labelModalita=new JLabel("Modalità di pagamento*:");
		JLabel labelIBAN=new JLabel("Conto Corrente*:");
		JLabel labelNote=new JLabel("Note:");
		JLabel labelPercIVA=new JLabel("Percentuale IVA*:");
		JLabel labelPerc=new JLabel("%");
		JLabel labelSpiegTotFiss=new JLabel("<html><span style='font-size:smaller;'>Il \"totale fissato\" serve per assicurarsi che il totale della fattura, comprensivo di<br>contributi e di IVA, sia esattamente quello specificato.</span></html>");
		GregorianCalendar cal=new GregorianCalendar();
		// Year range is the current year minus one to the current year plus one, starting on the
		// current year.
		SpinnerNumberModel spinnerAnnoModel=new SpinnerNumberModel(cal.get(Calendar.YEAR),cal.get(Calendar.YEAR)-1,cal.get(Calendar.YEAR)+1,1);
		spinnerAnno=new JSpinner(spinnerAnnoModel);
		// The "#" pattern shows the year without a grouping separator.
		spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno,"#"));
		comboMese=new JComboBox<String>(Consts.ARRAY_MESI);
		// Calendar.MONTH is zero-based, so it is used directly as the combo index, and
		// performAction reads that index back as the month for GregorianCalendar and the day
		// tables.
		comboMese.setSelectedIndex(cal.get(Calendar.MONTH));
		// The spinner allows 1 to 31 for every month; whether the day exists in the chosen month
		// is checked only when OK is pressed.
		SpinnerNumberModel spinnerGiornoModel=new SpinnerNumberModel(cal.get(Calendar.DATE),1,31,1);
		spinnerGiorno=new JSpinner(spinnerGiornoModel);
		comboModalita=new JComboBox<String>(Consts.ARRAY_MOD_PAGAM);
		// The second account is offered only when both its name and its IBAN are non-null; the
		// same test is repeated below for adding, sizing and placing the row.
		if(ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
		{
			comboIBAN=new JComboBox<String>();
			comboIBAN.addItem(ditta.getBanca()+" ("+ditta.getIBAN()+")");
			comboIBAN.addItem(ditta.getBanca2()+" ("+ditta.getIBAN2()+")");
		}
		textNote=new JTextField();
		if(dialog.getNoteAF()!=null) textNote.setText(dialog.getNoteAF());
		textTotaleFissato=new NumberField(true);
		textTotaleFissato.setEnabled(false);
		checkEsigibilitaDifferita=new JCheckBox("IVA ad esigibilità differita (art. 7, DL n.185/2008)");
		// Under the NUOVI_MINIMI regime the deferred-VAT option is disabled, so it stays
		// unselected.
		if(ditta.getRegimeFiscale().equals("NUOVI_MINIMI")) checkEsigibilitaDifferita.setEnabled(false);
		
		checkTotaleFissato=new JCheckBox("Totale fissato (€):");
		checkTotaleFissato.addActionListener(this);
		float perc_iva=ditta.getPercentualeIVA();
		// A negative stored percentage is shown as 0, and intValue drops any fraction, so 22.5
		// starts the spinner at 22.
		if(perc_iva<0) perc_iva=0;
		SpinnerNumberModel spinnerPercIVAModel=new SpinnerNumberModel(new Float(perc_iva).intValue(),0,100,1);
		spinnerPercIVA=new JSpinner(spinnerPercIVAModel);
		// Under NUOVI_MINIMI the percentage cannot be changed, but its value is still read and
		// passed on.
		spinnerPercIVA.setEnabled(!ditta.getRegimeFiscale().equals("NUOVI_MINIMI"));
		buttonOK=new JButton("OK");
		buttonOK.addActionListener(this);
		buttonAnnulla=new JButton("Annulla");
		buttonAnnulla.addActionListener(this);
		
		panelEsigibilitaDifferita.add(checkEsigibilitaDifferita);
		panelTotaleFissato.add(checkTotaleFissato);
		panelTotaleFissato.add(textTotaleFissato);
		panelTotaleFissato.add(labelSpiegTotFiss);
		contentPane.add(labelData);
		contentPane.add(spinnerAnno);
		contentPane.add(comboMese);
		contentPane.add(spinnerGiorno);
		contentPane.add(labelModalita);
		contentPane.add(comboModalita);
		if(ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
		{
			contentPane.add(labelIBAN);
			contentPane.add(comboIBAN);
		}
		contentPane.add(labelPercIVA);
		contentPane.add(spinnerPercIVA);
		contentPane.add(labelPerc);
		contentPane.add(labelNote);
		contentPane.add(textNote);
		contentPane.add(panelEsigibilitaDifferita);
		contentPane.add(panelTotaleFissato);
		contentPane.add(buttonOK);
		contentPane.add(buttonAnnulla);
		
		Dimension dimLabelData=labelData.getPreferredSize();
		Dimension dimSpinnerAnno=spinnerAnno.getPreferredSize();
		Dimension dimComboMese=comboMese.getPreferredSize();
		Dimension dimSpinnerGiorno=spinnerGiorno.getPreferredSize();
		Dimension dimLabelModalita=labelModalita.getPreferredSize();
		Dimension dimComboModalita=comboModalita.getPreferredSize();
		Dimension dimLabelIBAN=labelIBAN.getPreferredSize();
		Dimension dimComboIBAN=null;
		if(ditta.getBanca2()!=null && ditta.getIBAN2()!=null) dimComboIBAN=comboIBAN.getPreferredSize();
		Dimension dimLabelNote=labelNote.getPreferredSize();
		Dimension dimText=textNote.getPreferredSize();
		Dimension dimCheckEsigibilitaDifferita=checkEsigibilitaDifferita.getPreferredSize();
		Dimension dimCheckTotaleFissato=checkTotaleFissato.getPreferredSize();
		Dimension dimLabelPercIVA=labelPercIVA.getPreferredSize();
		Dimension dimSpinnerPercIVA=spinnerPercIVA.getPreferredSize();
		Dimension dimLabelPerc=labelPerc.getPreferredSize();
		Dimension dimLabelSpiegTotFiss=labelSpiegTotFiss.getPreferredSize();
		Dimension dimButtonOK=buttonOK.getPreferredSize();
		Dimension dimButtonAnnulla=buttonAnnulla.getPreferredSize();
		// Width of the widest label, so all input fields start in one column; the IBAN label
		// counts only when its row is shown.
		int LABELS_WIDTH=Math.max(dimLabelData.width,Math.max(dimLabelModalita.width,Math.max(dimLabelNote.width,dimLabelPercIVA.width)));
		if(ditta.getBanca2()!=null && ditta.getIBAN2()!=null) LABELS_WIDTH=Math.max(LABELS_WIDTH,dimLabelIBAN.width);
		final int TEXT_WIDTH=300;
		final int SMALL_TEXT_WIDTH=60;
		final int SPINNER_WIDTH=50;
		int PANEL_WIDTH;
		
		checkEsigibilitaDifferita.setBounds(10,20,dimCheckEsigibilitaDifferita.width,dimCheckEsigibilitaDifferita.height);
		// Coordinates of the checkboxes and the explanation label are relative to their own titled
		// panels, and y=20 leaves room for the border title.
		checkTotaleFissato.setBounds(10,20,dimCheckTotaleFissato.width,dimCheckTotaleFissato.height);
		// Reads the checkbox bounds set on the line above, so these setBounds calls must keep
		// their order.
		textTotaleFissato.setBounds(checkTotaleFissato.getX()+checkTotaleFissato.getWidth()+5,checkTotaleFissato.getY(),SMALL_TEXT_WIDTH,dimText.height);
		labelSpiegTotFiss.setBounds(checkTotaleFissato.getX(),checkTotaleFissato.getY()+checkTotaleFissato.getHeight()+10,dimLabelSpiegTotFiss.width,dimLabelSpiegTotFiss.height);
		labelData.setBounds(10,10,dimLabelData.width,dimLabelData.height);
		spinnerAnno.setBounds(labelData.getX()+LABELS_WIDTH+5,labelData.getY(),dimSpinnerAnno.width,dimSpinnerAnno.height);
		comboMese.setBounds(spinnerAnno.getX()+spinnerAnno.getWidth()+5,spinnerAnno.getY(),dimComboMese.width,dimComboMese.height);
		spinnerGiorno.setBounds(comboMese.getX()+comboMese.getWidth()+5,comboMese.getY(),dimSpinnerGiorno.width,dimSpinnerGiorno.height);
		labelModalita.setBounds(labelData.getX(),spinnerAnno.getY()+spinnerAnno.getHeight()+10,dimLabelModalita.width,dimLabelModalita.height);
		comboModalita.setBounds(spinnerAnno.getX(),labelModalita.getY(),dimComboModalita.width,dimComboModalita.height);
		if(ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
		{
			labelIBAN.setBounds(labelModalita.getX(),comboModalita.getY()+comboModalita.getHeight()+10,dimLabelIBAN.width,dimLabelIBAN.height);
			comboIBAN.setBounds(comboModalita.getX(),labelIBAN.getY(),dimComboIBAN.width,dimComboIBAN.height);
		}
		// The VAT row goes below the IBAN row when that row exists, otherwise directly below the
		// payment method.
		labelPercIVA.setBounds(labelModalita.getX(),(ditta.getBanca2()!=null && ditta.getIBAN2()!=null) ? comboIBAN.getY()+comboIBAN.getHeight()+10 : comboModalita.getY()+comboModalita.getHeight()+10,dimLabelPercIVA.width,dimLabelPercIVA.height);
		spinnerPercIVA.setBounds(comboModalita.getX(),labelPercIVA.getY(),SPINNER_WIDTH,dimSpinnerPercIVA.height);
		labelPerc.setBounds(spinnerPercIVA.getX()+spinnerPercIVA.getWidth()+5,spinnerPercIVA.getY(),dimLabelPerc.width,dimLabelPerc.height);
		labelNote.setBounds(labelPercIVA.getX(),spinnerPercIVA.getY()+spinnerPercIVA.getHeight()+10,dimLabelNote.width,dimLabelNote.height);
		textNote.setBounds(spinnerPercIVA.getX(),labelNote.getY(),TEXT_WIDTH,dimText.height);
		// The panel spans from the label column to the right edge of the notes field, with a fixed
		// height of 50.
		panelEsigibilitaDifferita.setBounds(labelNote.getX(),labelNote.getY()+labelNote.getHeight()+15,textNote.getX()+textNote.getWidth()-labelNote.getX(),50);
		// Height is taken from the bottom of the explanation label plus 10, which works because
		// that label's y is already relative to this panel.
		panelTotaleFissato.setBounds(panelEsigibilitaDifferita.getX(),panelEsigibilitaDifferita.getY()+panelEsigibilitaDifferita.getHeight()+15,panelEsigibilitaDifferita.getWidth(),labelSpiegTotFiss.getY()+labelSpiegTotFiss.getHeight()+10);
		// Width is the farther right edge of the notes field or the day spinner, plus a 10-pixel
		// margin, widened further for the IBAN combo.
		PANEL_WIDTH=Math.max(textNote.getX()+textNote.getWidth()+10,spinnerGiorno.getX()+spinnerGiorno.getWidth()+10);
		if(ditta.getBanca2()!=null && ditta.getIBAN2()!=null) PANEL_WIDTH=Math.max(PANEL_WIDTH,comboIBAN.getX()+comboIBAN.getWidth()+10);
		// OK ends at the horizontal centre and Annulla starts 5 pixels to its right; with
		// PANEL_WIDTH 400 and an OK width of 60, OK starts at x 140.
		buttonOK.setBounds(PANEL_WIDTH/2-dimButtonOK.width,panelTotaleFissato.getY()+panelTotaleFissato.getHeight()+20,dimButtonOK.width,dimButtonOK.height);
		buttonAnnulla.setBounds(buttonOK.getX()+buttonOK.getWidth()+5,buttonOK.getY(),dimButtonAnnulla.width,dimButtonAnnulla.height);
		final int PANEL_HEIGHT=buttonOK.getY()+buttonOK.getHeight()+10;
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));
		// pack sizes the window around the preferred size set just above.
		pack();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		setResizable(false);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(buttonOK);
		// Because the dialog is modal, this call blocks until the dialog is disposed.
		setVisible(true);
	}
	
	/**
	 * Returns true when the company has no notice yet, or when the given date is not earlier than
	 * its latest one; equal dates pass, so a latest notice on day 10 accepts day 10 but rejects
	 * day 9.
	 */
	private boolean isValidDate(GregorianCalendar cal) throws SQLException
	{
		GregorianCalendar maxDate=new GregorianCalendar();
		// A new connection is opened on each call and closed on each return path below.
		Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
		//Controlla che non esista già un avviso di fattura con data successiva a quella data:
		String str="SELECT MAX(DATA) FROM AVVISO_FATTURA WHERE PI_DITTA=?";
		PreparedStatement statement=conn.prepareStatement(str);
		statement.clearParameters();
		statement.setString(1,dialog.getDitta().getPI());
		ResultSet result=statement.executeQuery();
		// An aggregate MAX query returns one row, with NULL when no notice matches; both cases are
		// treated as "no earlier notice".
		if(result.next())
		{
			Date date=result.getDate(1);
			//Se non ci sono avvisi di fattura precedenti, restituisce true:
			if(result.wasNull())
			{
				result.close();
				conn.close();
				return true;
			}
			maxDate.setTime(date);
		}
		//Se non ci sono avvisi di fattura precedenti, restituisce true:
		else
		{
			result.close();
			conn.close();
			return true;
		}
		result.close();
		conn.close();
		// maxDate holds the stored latest date here, since this line is reached only after
		// setTime.
		return !maxDate.after(cal);
	}
	
	/**
	 * Runs the checks in a fixed order; each failure shows a message, focuses the bad field and
	 * returns, leaving the dialog open for correction.
	 */
	private void performAction(ActionEvent ae) throws SQLException
	{
		Object o=ae.getSource();
		// -1 means "no fixed total" and is passed on in that form to createAvvisoFattura.
		float totale_fissato=-1;
		if(o.equals(buttonOK))
		{
			int anno=(Integer)spinnerAnno.getValue(),mese=comboMese.getSelectedIndex(),giorno=(Integer)spinnerGiorno.getValue(),giorni_nel_mese;
			// The month index picks the day count from the leap or normal table, so day 29 with
			// index 1 fails in a non-leap year, where the table gives 28.
			if(Utils.isAnnoBisestile(anno)) giorni_nel_mese=Consts.DURATE_MESI_BISESTILE[mese];
			else giorni_nel_mese=Consts.DURATE_MESI[mese];
			if(giorno<1 || giorno>giorni_nel_mese)
			{
				JOptionPane.showMessageDialog(this,"Il giorno "+giorno+" "+Consts.ARRAY_MESI[mese]+" "+anno+" non esiste","Data errata",JOptionPane.ERROR_MESSAGE);
				spinnerAnno.requestFocusInWindow();
				return;
			}
			GregorianCalendar cal=new GregorianCalendar(anno,mese,giorno);
			if(!isValidDate(cal))
			{
				JOptionPane.showMessageDialog(this,"Non è possibile creare un avviso di fattura avente data antecedente ad un avviso di fattura già creato","Data non valida",JOptionPane.ERROR_MESSAGE);
				spinnerAnno.requestFocusInWindow();
				return;
			}
			// banca and iban are chosen below from the company according to the account combo.
			String mod_pagam=(String)comboModalita.getSelectedItem(),banca,iban;
			// An empty entry in the payment-method list counts as no selection.
			if(mod_pagam.equals(""))
			{
				JOptionPane.showMessageDialog(this,"Selezionare la modalità di pagamento","Nessuna modalità di pagamento selezionata",JOptionPane.ERROR_MESSAGE);
				comboModalita.requestFocusInWindow();
				return;
			}
			if(comboIBAN==null)
			{
				banca=dialog.getDitta().getBanca();
				iban=dialog.getDitta().getIBAN();
			}
			else
			{
				int index=comboIBAN.getSelectedIndex();
				// Index 0 is the first account; any other index is the second.
				if(index==0)
				{
					banca=dialog.getDitta().getBanca();
					iban=dialog.getDitta().getIBAN();
				}
				else
				{
					banca=dialog.getDitta().getBanca2();
					iban=dialog.getDitta().getIBAN2();
				}
			}
			String note=textNote.getText().trim();
			// The limit of 200 is applied after trimming, so leading and trailing spaces do not
			// count.
			if(note.length()>200)
			{
				JOptionPane.showMessageDialog(this,"La lunghezza massima del campo 'Note' è 200","Campo errato",JOptionPane.ERROR_MESSAGE);
				textNote.requestFocusInWindow();
				textNote.selectAll();
				return;
			}
			float perc_iva=((Integer)spinnerPercIVA.getValue()).floatValue();
			if(checkTotaleFissato.isSelected())
			{
				String s=textTotaleFissato.getText().trim();
				boolean ok;
				try
				{
					// A comma is accepted as decimal separator, so "150,50" becomes 150.5;
					// unparsable text and values of zero or below both fail.
					totale_fissato=Float.parseFloat(s.replace(",","."));
					ok=totale_fissato>0;
				}
				catch(Exception e)
				{
					ok=false;
				}
				if(!ok)
				{
					JOptionPane.showMessageDialog(this,"Il campo 'Totale fissato' deve essere un importo maggiore di zero","Campo errato",JOptionPane.ERROR_MESSAGE);
					textTotaleFissato.requestFocusInWindow();
					textTotaleFissato.selectAll();
					return;
				}
			}
			else totale_fissato=-1;
			//Controlla se c'è solo un movimento senza esenzione se c'è un totale fissato:
			if(totale_fissato>0)
			{
				ArrayList<Movimento> movimenti=dialog.getMovimentiSelezionati();
				int movimentiNormali=0;
				for(int i=0;i<movimenti.size();i++)
				{
					Movimento mov=movimenti.get(i);
					if(mov.getCodiceEsenzione()==null) 
					{
						//Non conta i movimenti relativi ad acconti:
						if(!mov.isAcconto()) movimentiNormali++;
					}
					else
					{
						//Non è possibile inserire un avviso di fattura con totale fissato se almeno uno dei movimenti contenuti in esso è esente IVA (art10):
						if(mov.getCodiceEsenzione().equals("Esenzione IVA (Art. 10)"))
						{
							JOptionPane.showMessageDialog(this,"Non è possibile inserire un avviso di fattura con totale fissato se almeno uno dei movimenti contenuti in esso è esente IVA (Art. 10)","Errore",JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}
				if(movimentiNormali!=1)
				{
					JOptionPane.showMessageDialog(this,"Un avviso di fattura con totale fissato deve comprendere uno e un solo movimento privo di codice esenzione","Errore",JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			dialog.createAvvisoFattura(cal,mod_pagam,banca,iban,note,checkEsigibilitaDifferita.isSelected(),perc_iva,totale_fissato);
			// The dialog is disposed before the confirmation message, so the form closes as soon
			// as the notice is created.
			dispose();
			JOptionPane.showMessageDialog(this,"Avviso di fattura inserito correttamente","Avviso di fattura inserito",JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(buttonAnnulla)) dispose();
		else if(o.equals(checkTotaleFissato))
		{
			// Toggles the fixed-total field with the checkbox and moves focus to it when enabled.
			if(checkTotaleFissato.isSelected())
			{
				textTotaleFissato.setEnabled(true);
				textTotaleFissato.requestFocusInWindow();
			}
			else textTotaleFissato.setEnabled(false);
		}
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		// Any exception from performAction, including SQLException from the date check, is shown
		// to the user and the dialog stays open.
		try
		{
			performAction(ae);
		}
		catch(Exception e)
		{
			Utils.showException(e,this);
		}
	}
}
