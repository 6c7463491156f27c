/*
 * Modal dialog that collects a new movement (date, description, amount, exemption code and a
 * deposit flag) for one client and passes it to the owning GestioneMovimentiDialog. The
 * constructor only stores the owner, so initialize must be called next. It reads the favourite
 * descriptions over a Derby connection, builds every component with absolute coordinates, and then
 * blocks in setVisible because the dialog is modal. Checkbox and button events go through
 * actionPerformed into performAction. OK runs addMovimento, which validates the fields, calls the
 * owner's addMovimento and closes the dialog only on success.
 */
package userinterface.gestionemovimentidialog.inseriscimovimentodialog;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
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

public class InserisciMovimentoDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = -886161938929149185L;

	/**
	 * Owner dialog, used both to read the favourite descriptions and to insert the movement.
	 */
	private GestioneMovimentiDialog gmDialog;
	
	private JSpinner spinnerAnno;
	private JComboBox<String> comboMese;
	private JSpinner spinnerGiorno;
	private JComboBox<String> comboDescrizione;
	private JTextField textImporto;
	private JCheckBox checkMovimentoPreferito;
	private JCheckBox checkAcconto;
	private JComboBox<String> comboEsenzione;
    private JButton buttonOK;
    private JButton buttonAnnulla;
	
	/**
	 * Passing true makes the dialog modal over gmd; all component fields stay null until
	 * initialize runs.
	 */
	public InserisciMovimentoDialog(GestioneMovimentiDialog gmd)
	{
		super(gmd, "Personal Invoicer Pro - Nuovo Movimento", true);
		this.gmDialog = gmd;
	}
	
	/**
	 * Builds and shows the dialog. An SQLException from opening the database or reading favourites
	 * propagates to the caller before anything is displayed.
	 */
	@SuppressWarnings("unchecked")
	public void initialize(String denom_cliente) throws SQLException
	{
		final int TEXT_WIDTH = 300;
		final int SMALL_TEXT_WIDTH = 60;

		Container contentPane = this.getContentPane();
		// With a null layout every component must get explicit bounds, which is why each one is
		// given setBounds below.
		contentPane.setLayout(null);


        Font defaultFont = new JLabel().getFont();
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
		
    	TitledBorder tBorder = BorderFactory.createTitledBorder("Acconto");
    	tBorder.setTitleFont(boldFont);
    	tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
		
    	JPanel panelAcconto = new JPanel(null);
    	panelAcconto.setBorder(tBorder);
    	panelAcconto.setOpaque(false);

		JLabel labelCliente = new JLabel("<html><b>Cliente:</b></html>");
		JLabel labelDenCliente = new JLabel("<html><b>"+denom_cliente+"</b></html>");
		JLabel labelData = new JLabel("Data*:");
		JLabel labelDescrizione = new JLabel("Descrizione*:");
		JLabel labelImporto = new JLabel("Importo (€)*:");
		JLabel labelCodiceEsenzione = new JLabel("Codice Esenzione:");
		
		GregorianCalendar cal = new GregorianCalendar();
		// The year can only be the current year or the one before or after it; if the current year
		// is Y, the range is Y-1 to Y+1.
		SpinnerNumberModel spinnerAnnoModel = new SpinnerNumberModel(cal.get(Calendar.YEAR),
				cal.get(Calendar.YEAR)-1,
		        cal.get(Calendar.YEAR)+1, 1);
		spinnerAnno = new JSpinner(spinnerAnnoModel);
		// The "#" pattern shows the year without a grouping separator.
		spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno, "#"));
		comboMese = new JComboBox<String>(Consts.ARRAY_MESI);
		// Calendar.MONTH is zero-based, so the selected index is the month number minus one;
		// addMovimento uses this same index for GregorianCalendar and the day-count arrays.
		comboMese.setSelectedIndex(cal.get(Calendar.MONTH));
		// Days are allowed from 1 to 31 for every month; the real month length is checked only in
		// addMovimento.
		SpinnerNumberModel spinnerGiornoModel = new SpinnerNumberModel(cal.get(Calendar.DAY_OF_MONTH), 1, 31, 1);
		spinnerGiorno = new JSpinner(spinnerGiornoModel);
		
        // The connection is used only to load the favourites and is closed immediately afterwards.
        Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        ArrayList<String> mov_pref = gmDialog.getMovimentiPreferiti(conn);
        // The blank first entry makes the description combo start empty.
        mov_pref.add(0, "");
        conn.close();
		comboDescrizione = new JComboBox<String>(mov_pref.toArray(new String[0]));
		// Because the combo is editable, addMovimento reads the editor text rather than the
		// selected item, so free text is accepted.
		comboDescrizione.setEditable(true);
		textImporto = new NumberField(true);
		checkMovimentoPreferito = new JCheckBox("Salva descrizione nei preferiti");
		checkAcconto = new JCheckBox("Questo movimento è un acconto");
		checkAcconto.addActionListener(this);
		comboEsenzione = new JComboBox<String>(Consts.ARRAY_COD_ESENZIONI);
        buttonOK = new JButton("OK");
        buttonOK.addActionListener(this);
        buttonAnnulla = new JButton("Annulla");
        buttonAnnulla.addActionListener(this);
		
        panelAcconto.add(checkAcconto);
		contentPane.add(labelCliente);
		contentPane.add(labelDenCliente);
		contentPane.add(labelDescrizione);
		contentPane.add(comboDescrizione);
		contentPane.add(checkMovimentoPreferito);
		contentPane.add(labelData);
		contentPane.add(spinnerAnno);
		contentPane.add(comboMese);
		contentPane.add(spinnerGiorno);
		contentPane.add(labelImporto);
		contentPane.add(textImporto);
		contentPane.add(labelCodiceEsenzione);
		contentPane.add(comboEsenzione);
		contentPane.add(panelAcconto);
        contentPane.add(buttonOK);
        contentPane.add(buttonAnnulla);
        
        
        Dimension dimText = textImporto.getPreferredSize();
        Dimension dimLabelCliente = labelCliente.getPreferredSize();
        Dimension dimLabelDenCliente = labelDenCliente.getPreferredSize();
        Dimension dimLabelData = labelData.getPreferredSize();
        Dimension dimLabelDescrizione = labelDescrizione.getPreferredSize();
        Dimension dimLabelImporto = labelImporto.getPreferredSize();
        Dimension dimLabelCodiceEsenzione = labelCodiceEsenzione.getPreferredSize();
        Dimension dimSpinnerAnno = spinnerAnno.getPreferredSize();
        Dimension dimComboMese = comboMese.getPreferredSize();
        Dimension dimSpinnerGiorno = spinnerGiorno.getPreferredSize();
        Dimension dimComboEsenzione = comboEsenzione.getPreferredSize();
        Dimension dimCheckMovimentoPreferito = checkMovimentoPreferito.getPreferredSize();
        Dimension dimCheckAcconto = checkAcconto.getPreferredSize();
        Dimension dimButtonOK = buttonOK.getPreferredSize();
        Dimension dimButtonAnnulla = buttonAnnulla.getPreferredSize();
        
        
        
        // The widest label fixes the field column at x = 10 + LABEL_WIDTH + 10, and every input is
        // aligned to that x.
        int LABEL_WIDTH = Math.max(dimLabelCodiceEsenzione.width, 
				Math.max(dimLabelCliente.width,
				Math.max(dimLabelData.width,
				Math.max(dimLabelDescrizione.width, dimLabelImporto.width))));
        
        // These coordinates are relative to panelAcconto; y = 20 keeps the checkbox below the
        // titled border's caption.
        checkAcconto.setBounds(10, 20, dimCheckAcconto.width, dimCheckAcconto.height);
        
        labelCliente.setBounds(10, 10, dimLabelCliente.width, dimLabelCliente.height);
        labelDenCliente.setBounds(labelCliente.getX()+LABEL_WIDTH+10, labelCliente.getY(), dimLabelDenCliente.width, dimLabelDenCliente.height);
        // Each row takes its y from the previous component's getY and getHeight, so a component
        // must be placed before any call that reads its bounds.
        labelDescrizione.setBounds(labelCliente.getX(), labelCliente.getY()+labelCliente.getHeight()+25, dimLabelDescrizione.width, dimLabelDescrizione.height);
        comboDescrizione.setBounds(labelDenCliente.getX(), labelDescrizione.getY(), TEXT_WIDTH, dimText.height);
		checkMovimentoPreferito.setBounds(comboDescrizione.getX(), comboDescrizione.getY()+comboDescrizione.getHeight()+10, dimCheckMovimentoPreferito.width, dimCheckMovimentoPreferito.height);
		labelData.setBounds(labelDescrizione.getX(), checkMovimentoPreferito.getY()+checkMovimentoPreferito.getHeight()+10, dimLabelData.width, dimLabelData.height);
		spinnerAnno.setBounds(comboDescrizione.getX(), labelData.getY(), dimSpinnerAnno.width, dimSpinnerAnno.height);
		comboMese.setBounds(spinnerAnno.getX()+spinnerAnno.getWidth()+10, spinnerAnno.getY(), dimComboMese.width, dimComboMese.height);
		spinnerGiorno.setBounds(comboMese.getX()+comboMese.getWidth()+10, comboMese.getY(), dimSpinnerGiorno.width, dimSpinnerGiorno.height);
		labelImporto.setBounds(labelData.getX(), labelData.getY()+labelData.getHeight()+10, dimLabelImporto.width, dimLabelImporto.height);
		textImporto.setBounds(comboDescrizione.getX(), labelImporto.getY(), SMALL_TEXT_WIDTH, dimText.height);
		labelCodiceEsenzione.setBounds(labelImporto.getX(), labelImporto.getY()+labelImporto.getHeight()+10, dimLabelCodiceEsenzione.width, dimLabelCodiceEsenzione.height);
		comboEsenzione.setBounds(textImporto.getX(), labelCodiceEsenzione.getY(), dimComboEsenzione.width, dimComboEsenzione.height);
		// The panel spans from the label column to the right edge of comboEsenzione and has a
		// fixed height of 50.
		panelAcconto.setBounds(labelCodiceEsenzione.getX(), labelCodiceEsenzione.getY()+labelCodiceEsenzione.getHeight()+15, (comboEsenzione.getX() + comboEsenzione.getWidth())-labelCodiceEsenzione.getX(), 50);

		// The content width is the furthest right edge of the three widest rows plus a 10-pixel
		// margin.
		final int PANEL_WIDTH = Math.max((comboEsenzione.getX()+comboEsenzione.getWidth()+10), 
        		Math.max((spinnerGiorno.getX()+spinnerGiorno.getWidth()+10), 
        				 comboDescrizione.getX()+comboDescrizione.getWidth()+10));
        
        // OK ends at the horizontal centre and Annulla starts 5 pixels to its right. For example,
        // with PANEL_WIDTH 400 and OK 60 wide, OK spans 140–200 and Annulla starts at 205.
        buttonOK.setBounds(PANEL_WIDTH/2-dimButtonOK.width, panelAcconto.getY()+panelAcconto.getHeight()+20, dimButtonOK.width, dimButtonOK.height);
        buttonAnnulla.setBounds(buttonOK.getX()+buttonOK.getWidth()+5, buttonOK.getY(), dimButtonAnnulla.width, dimButtonAnnulla.height);
        
        final int PANEL_HEIGHT = buttonOK.getY()+buttonOK.getHeight()+10;
                
        // Pressing Enter triggers OK.
        this.getRootPane().setDefaultButton(buttonOK);

        // pack sizes the window from the content pane's preferred size plus the window
        // decorations.
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        this.pack();
        

        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setResizable(false);
        this.setLocationRelativeTo(null);

        // The call blocks here until the dialog is disposed, because the dialog is modal.
        this.setVisible(true);
	}
	
	/**
	 * Checks the date, then the description, then the amount. The first failure shows a message,
	 * focuses the field at fault and returns without calling the owner.
	 */
	private void addMovimento()
	{
		int anno = (Integer) spinnerAnno.getValue();
		int mese = comboMese.getSelectedIndex();
		int giorno = (Integer) spinnerGiorno.getValue();
		
		int giorni_nel_mese;
		// mese indexes both arrays, so a day passes only if it is no greater than that month's
		// entry in the array chosen for a leap or ordinary year.
		if(Utils.isAnnoBisestile(anno))
			giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[mese];
		else
			giorni_nel_mese = Consts.DURATE_MESI[mese];
		
		if(giorno < 1 || giorno > giorni_nel_mese)
		{
			JOptionPane.showMessageDialog(this, "Il giorno "+giorno+" "+Consts.ARRAY_MESI[mese]+" "+anno+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
			spinnerAnno.requestFocusInWindow();
			return;
		}
		
		// The editor text is used so that typed text counts even if it was never committed as a
		// selection. It is trimmed before both checks.
		String txtDescrizione = ((String) comboDescrizione.getEditor().getItem()).trim();
		if(txtDescrizione.length() > Consts.DESCRIZIONE_MOVIMENTO_MAXLENGTH)
		{
			JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Descrizione' è 150", "Campo errato", JOptionPane.ERROR_MESSAGE);
			comboDescrizione.requestFocusInWindow();
			return;
		}
		if(txtDescrizione.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Il campo 'Descrizione' è obbligatorio", "Campo errato", JOptionPane.ERROR_MESSAGE);
			comboDescrizione.requestFocusInWindow();
			return;
		}
		
		String txtImporto = textImporto.getText().trim();
		// The -1 is overwritten when parsing succeeds. Every path that would leave it unchanged
		// returns first.
		float importo = -1f;
		if(txtImporto.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Il campo 'Importo' è obbligatorio", "Campo errato", JOptionPane.ERROR_MESSAGE);
			textImporto.requestFocusInWindow();
			textImporto.selectAll();
			return;
		}
		else
		{
			boolean ok;
			// The comma is replaced so that "12,50" parses as 12.5. Any parse failure is caught,
			// and values such as negatives are not rejected here.
			try { importo = Float.parseFloat(txtImporto.replace(",", ".")); ok = true; }
			catch(Exception e) { ok = false; }
			if(!ok)
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Importo' è errato", "Campo errato", JOptionPane.ERROR_MESSAGE);
				textImporto.requestFocusInWindow();
				textImporto.selectAll();
				return;
			}
		}
		
		// The month is the zero-based combo index, and the day has already been checked against
		// the month length.
		GregorianCalendar cal = new GregorianCalendar(anno, mese, giorno);
		String ce = (String) comboEsenzione.getSelectedItem();
		// An empty exemption choice is passed on as null.
		if(ce.isEmpty()) ce = null;
		
		boolean b;
		// If the owner returns false, no message is shown and the dialog stays open. On an
		// SQLException the error is logged and reported, and the dialog also stays open.
		try { b = gmDialog.addMovimento(cal, txtDescrizione, importo, ce, checkAcconto.isSelected(), checkMovimentoPreferito.isSelected()); }
		catch(SQLException e)
		{
			Utils.printException(e);
			b = false;
			JOptionPane.showMessageDialog(this, "Errore durante l'inserimento del movimento", "Errore", JOptionPane.ERROR_MESSAGE);
		}
		
		// The dialog is disposed before the confirmation, so the message appears over the owner
		// dialog.
		if(b)
		{
			this.dispose();
			JOptionPane.showMessageDialog(gmDialog, "Movimento inserito correttamente", "Movimento inserito correttamente", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Any exception raised while handling an event is shown to the user through
	 * Utils.showException instead of propagating out of the listener.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try { performAction(ae); }
		catch(Exception e) { Utils.showException(e, this); }
	}
	
	private void performAction(ActionEvent ae)
	{
		Object o = ae.getSource();
		if(o.equals(checkAcconto))
		{
			if(checkAcconto.isSelected())
			{
				// The text uses the date as it is when the box is ticked. For example, day 5,
				// month index 2 and year Y give "Acconto del 5/3/Y". Later date changes do not
				// update it.
				comboDescrizione.getEditor().setItem("Acconto del "+spinnerGiorno.getValue()+"/"+(comboMese.getSelectedIndex()+1)+"/"+spinnerAnno.getValue());
				// The exemption is forced to the first entry and locked. Unticking re-enables it
				// but keeps that entry, and it clears the description even if the user edited it.
				comboEsenzione.setSelectedIndex(0);
				comboEsenzione.setEnabled(false);
			}
			else
			{
				comboDescrizione.getEditor().setItem("");
				comboEsenzione.setEnabled(true);
			}
		}
		else if(o.equals(buttonOK))
		{
			addMovimento();
		}
		else if(o.equals(buttonAnnulla))
		{
			// Closes the dialog without saving anything.
			this.dispose();
		}
	}

}
