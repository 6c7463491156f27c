/*
 * Modal dialog that collects the data for a new invoice: number, date, payment mode, bank account,
 * VAT percentage, notes, deferred VAT and an optional fixed total. The owning
 * GestioneMovimentiDialog then builds the invoice, either from the selected movements or from an
 * AvvisoFattura. After construction, initialize must be called: it queries the database for the
 * highest invoice number of the current year, proposes the next one, lays out every widget by hand
 * and shows the dialog. Pressing OK runs a chain of checks; the first one that fails shows an
 * error and leaves the dialog open, and only when all pass does the owner's create method run.
 * Both listener callbacks pass through helper methods that may throw SQLException, and any
 * exception is reported through Utils.showException.
 */
package userinterface.gestionemovimentidialog.inseriscifatturadialog;

import components.AvvisoFattura;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.Utils;

/**
 * The same instance listens to its OK and Cancel buttons, the fixed-total checkbox and the year
 * spinner, and tells them apart by event source; the widget fields are read back in performAction.
 */
public class InserisciFatturaDialog extends JDialog implements ActionListener, ChangeListener {
  
  private static final long serialVersionUID = 1079448239660224833L;
  /**
   * Owning dialog: supplies the highest invoice number, the default note, the firm and the
   * selected movements, and creates the invoice.
   */
  private GestioneMovimentiDialog dialog;
  /**
   * Null when creating from selected movements; it decides which create method runs and locks the
   * fixed-total and VAT controls.
   */
  private AvvisoFattura avviso_fattura;
  private JSpinner spinnerNumero;
  private JSpinner spinnerAnno;
  private JComboBox<String> comboMese;
  private JSpinner spinnerGiorno;
  private JComboBox<String> comboModalita;
  /**
   * Created only when the firm has both a second bank and a second IBAN; it stays null otherwise,
   * and performAction then always uses the first account.
   */
  private JComboBox<String> comboIBAN;
  private JTextField textNote;
  private JTextField textTotaleFissato;
  private JCheckBox checkEsigibilitaDifferita;
  private JCheckBox checkTotaleFissato;
  private JSpinner spinnerPercIVA;
  private JButton buttonOK;
  private JButton buttonAnnulla;
  
  // gmd: la finestra da cui proviene la richiesta di inserimento di una nuova fattura
  public InserisciFatturaDialog (GestioneMovimentiDialog gmd) {
    // The dialog is modal, so the setVisible(true) at the end of initialize blocks until the
    // dialog is disposed.
    super(gmd, "Personal Invoicer Pro - Nuova Fattura", true);
    dialog = gmd;
  }
  
  // af: AvvisoFattura da cui generare la fattura, null altrimenti
  public void initialize (AvvisoFattura af, Ditta ditta) throws SQLException {
    
    avviso_fattura = af;
    Container contentPane = getContentPane();
    // With no layout manager, every component is placed with setBounds below, and the content
    // pane's preferred size is worked out by hand so pack() can size the window.
    contentPane.setLayout(null);
    Font defaultFont = new JLabel().getFont();
    Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
    
    TitledBorder tBorder = BorderFactory.createTitledBorder("Esigibilità differita");
    tBorder.setTitleFont(boldFont);
    tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
    JPanel panelEsigibilitaDifferita = new JPanel(null);
    panelEsigibilitaDifferita.setBorder(tBorder);
    panelEsigibilitaDifferita.setOpaque(false);
    
    TitledBorder tBorderTF = BorderFactory.createTitledBorder("Totale fissato");
    tBorderTF.setTitleFont(boldFont);
    tBorderTF.setTitleColor(Consts.COLOR_PANEL_TITLES);
    JPanel panelTotaleFissato = new JPanel(null);
    panelTotaleFissato.setBorder(tBorderTF);
    panelTotaleFissato.setOpaque(false);
    
    JLabel labelNumero = new JLabel("Numero Fattura*:");
    JLabel labelData = new JLabel("Data*:");
    JLabel labelModalita = new JLabel("Modalità di pagamento*:");
    JLabel labelIBAN = new JLabel("Conto Corrente*:");
    JLabel labelNote = new JLabel("Note:");
    JLabel labelPercIVA = new JLabel("Percentuale IVA*:");
    JLabel labelPerc = new JLabel("%");
    JLabel labelSpiegTotFiss = new JLabel("<html><span style='font-size:smaller;'>Il \"totale fissato\" serve per assicurarsi che il totale della fattura, comprensivo di<br>contributi e di IVA, sia esattamente quello specificato.</span></html>");
      
    GregorianCalendar cal = new GregorianCalendar();
    
    // A connection is opened just for this lookup and closed straight away; the spinner proposes
    // max+1, so if the highest number this year is 7, the proposal is 8.
    Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
    int max = dialog.getMaxNumFattura(conn, cal.get(Calendar.YEAR));
    conn.close();
    SpinnerNumberModel spinnerNumeroModel = new SpinnerNumberModel(max+1, 1, 1000, 1);
    spinnerNumero = new JSpinner(spinnerNumeroModel);
    spinnerNumero.setEditor(new JSpinner.NumberEditor(spinnerNumero, "#"));
    // Once the year has an invoice, the number is locked to the next in sequence; it can be edited
    // only when max is not above zero.
    if (max > 0) spinnerNumero.setEnabled(false);
    
    // The year is limited to last year, this year and next year; changing it renumbers the invoice
    // through stateChanged.
    SpinnerNumberModel spinnerAnnoModel = new SpinnerNumberModel(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR)-1, cal.get(Calendar.YEAR)+1, 1);
    spinnerAnno = new JSpinner(spinnerAnnoModel);
    spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno, "#"));
    spinnerAnno.addChangeListener(this);
    
    comboMese = new JComboBox<>(Consts.ARRAY_MESI);
    // Calendar.MONTH is zero-based, and performAction uses the same index for the month-length
    // tables and for GregorianCalendar.
    comboMese.setSelectedIndex(cal.get(Calendar.MONTH));
    
    // The spinner accepts 1 to 31 for every month; performAction checks whether the day really
    // exists.
    SpinnerNumberModel spinnerGiornoModel = new SpinnerNumberModel(cal.get(Calendar.DAY_OF_MONTH), 1, 31, 1);
    spinnerGiorno = new JSpinner(spinnerGiornoModel);
      
    comboModalita = new JComboBox<>(Consts.ARRAY_MOD_PAGAM);
    if (af != null) {
      // On a non-editable combo this selects the notice's payment mode only if that exact string
      // is in the list.
      comboModalita.setSelectedItem(af.getModalitaPagamento());
    }
    
    // The same two-account condition is repeated wherever comboIBAN is added, measured or placed,
    // so the null combo is never touched.
    if ((ditta.getBanca2() != null) && (ditta.getIBAN2() != null)) {
      comboIBAN = new JComboBox<>();
      comboIBAN.addItem(ditta.getBanca() + " (" + ditta.getIBAN() + ")");
      comboIBAN.addItem(ditta.getBanca2() + " (" + ditta.getIBAN2() + ")");
      if (af != null) {
        // Any notice IBAN that differs from the first account selects the second entry.
        if (af.getIBAN().equals(ditta.getIBAN())) comboIBAN.setSelectedIndex(0);
        else comboIBAN.setSelectedIndex(1);
      }
    }
    
    textNote = new JTextField();
    // A note held by the owning dialog takes priority over the notice's note.
    if (dialog.getNoteFATT() != null) {
      textNote.setText(dialog.getNoteFATT());
    }
    else if ((af != null) && (af.getNote() != null)) {
      textNote.setText(af.getNote());
    }
    
    textTotaleFissato = new NumberField(true);
    textTotaleFissato.setEnabled(false);    // mantenuta disabilitata, si attiva solo quando viene selezionata la checkbox 'checkTotaleFissato'
    // Only a positive fixed total from the notice is shown, matching the -1 used elsewhere for
    // "not set".
    if ((af != null) && (af.getTotaleFissato() > 0)) textTotaleFissato.setText(Float.toString(af.getTotaleFissato()));
    
    checkEsigibilitaDifferita = new JCheckBox("IVA ad esigibilità differita (art. 7, DL n.185/2008)", (af != null) && af.isEsigibilitaDifferita());
    // Under the NUOVI_MINIMI regime the checkbox is disabled but keeps any ticked state copied
    // from the notice, and performAction still reads that state.
    if (ditta.getRegimeFiscale().equals("NUOVI_MINIMI")) {
      checkEsigibilitaDifferita.setEnabled(false);
    }
    
    checkTotaleFissato = new JCheckBox("Totale fissato (€):", (af != null) && (af.getTotaleFissato() > 0));
    // For a notice the checkbox only shows the notice's state; it can be changed only when
    // creating from movements.
    checkTotaleFissato.setEnabled(af == null);
    checkTotaleFissato.addActionListener(this);
    
    // Uses the firm's default VAT rate for new invoices and the notice's rate otherwise; a
    // negative value is clamped to 0, and intValue truncates, so 22.5 becomes 22.
    float perc_iva = (af == null) ? ditta.getPercentualeIVA() : af.getPercentualeIVA();
    if (perc_iva < 0) perc_iva = 0;
    SpinnerNumberModel spinnerPercIVAModel = new SpinnerNumberModel(new Float (perc_iva).intValue(), 0, 100, 1);
    spinnerPercIVA = new JSpinner(spinnerPercIVAModel);
    // VAT can be edited only when creating from movements and outside the NUOVI_MINIMI regime.
    spinnerPercIVA.setEnabled(af == null && !ditta.getRegimeFiscale().equals("NUOVI_MINIMI"));
    
    buttonOK = new JButton ("OK");
    buttonOK.addActionListener(this);
    
    buttonAnnulla = new JButton("Annulla");
    buttonAnnulla.addActionListener(this);
    
    panelEsigibilitaDifferita.add(checkEsigibilitaDifferita);
    
    panelTotaleFissato.add(checkTotaleFissato);
    panelTotaleFissato.add(textTotaleFissato);
    panelTotaleFissato.add(labelSpiegTotFiss);
    
    contentPane.add(labelNumero);
    contentPane.add(spinnerNumero);
    contentPane.add(labelData);
    contentPane.add(spinnerAnno);
    contentPane.add(comboMese);
    contentPane.add(spinnerGiorno);
    contentPane.add(labelModalita);
    contentPane.add(comboModalita);
    if ((ditta.getBanca2() != null) && (ditta.getIBAN2() != null)) {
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
      
    Dimension dimLabelNumero = labelNumero.getPreferredSize();
    Dimension dimSpinnerNumero = spinnerNumero.getPreferredSize();
    Dimension dimLabelData = labelData.getPreferredSize();
    Dimension dimSpinnerAnno = spinnerAnno.getPreferredSize();
    Dimension dimComboMese = comboMese.getPreferredSize();
    Dimension dimSpinnerGiorno = spinnerGiorno.getPreferredSize();
    Dimension dimLabelModalita = labelModalita.getPreferredSize();
    Dimension dimComboModalita = comboModalita.getPreferredSize();
    Dimension dimLabelIBAN = labelIBAN.getPreferredSize();
    Dimension dimComboIBAN = null;
    if ((ditta.getBanca2() != null) && (ditta.getIBAN2() != null)) {
      dimComboIBAN = comboIBAN.getPreferredSize();
    }
    Dimension dimLabelNote = labelNote.getPreferredSize();
    Dimension dimText = textNote.getPreferredSize();
    Dimension dimCheckEsigibilitaDifferita = checkEsigibilitaDifferita.getPreferredSize();
    Dimension dimCheckTotaleFissato = checkTotaleFissato.getPreferredSize();
    Dimension dimLabelPercIVA = labelPercIVA.getPreferredSize();
    Dimension dimSpinnerPercIVA = spinnerPercIVA.getPreferredSize();
    Dimension dimLabelPerc = labelPerc.getPreferredSize();
    Dimension dimLabelSpiegTotFiss = labelSpiegTotFiss.getPreferredSize();
    Dimension dimButtonOK = buttonOK.getPreferredSize();
    Dimension dimButtonAnnulla = buttonAnnulla.getPreferredSize();
    
    // The widest label sets one shared column, so every input starts at x = 10 + LABELS_WIDTH + 5
    // and the rows line up.
    int LABELS_WIDTH = Math.max(dimLabelNumero.width, 
                        Math.max(dimLabelData.width, 
                          Math.max(dimLabelModalita.width, 
                            Math.max(dimLabelNote.width, 
                                     dimLabelPercIVA.width))));
    if ((ditta.getBanca2() != null) && (ditta.getIBAN2() != null)) {
      LABELS_WIDTH = Math.max(LABELS_WIDTH, dimLabelIBAN.width);
    }
    final int TEXT_WIDTH = 300;
    final int SMALL_TEXT_WIDTH = 60;
    final int SPINNER_WIDTH = 50;
    
    // Coordinates inside the titled panels are relative to the panel; y = 20 leaves room under the
    // border title.
    checkEsigibilitaDifferita.setBounds(10, 20, dimCheckEsigibilitaDifferita.width, dimCheckEsigibilitaDifferita.height);
    
    checkTotaleFissato.setBounds(10, 20, dimCheckTotaleFissato.width, dimCheckTotaleFissato.height);
    textTotaleFissato.setBounds(checkTotaleFissato.getX() + checkTotaleFissato.getWidth() + 5, checkTotaleFissato.getY(), SMALL_TEXT_WIDTH, dimText.height);
    labelSpiegTotFiss.setBounds(checkTotaleFissato.getX(), checkTotaleFissato.getY() + checkTotaleFissato.getHeight() + 10, dimLabelSpiegTotFiss.width, dimLabelSpiegTotFiss.height);
    
    labelNumero.setBounds(10, 10, dimLabelNumero.width, dimLabelNumero.height);
    // Each following row sits 10 px below the bottom of the control in the row above.
    spinnerNumero.setBounds(labelNumero.getX() + LABELS_WIDTH + 5, labelNumero.getY(), dimSpinnerNumero.width, dimSpinnerNumero.height);
    labelData.setBounds(labelNumero.getX(), spinnerNumero.getY() + spinnerNumero.getHeight() + 10, dimLabelData.width, dimLabelData.height);
    spinnerAnno.setBounds(labelData.getX() + LABELS_WIDTH + 5, labelData.getY(), dimSpinnerAnno.width, dimSpinnerAnno.height);
    comboMese.setBounds(spinnerAnno.getX() + spinnerAnno.getWidth() + 5, spinnerAnno.getY(), dimComboMese.width, dimComboMese.height);
    spinnerGiorno.setBounds(comboMese.getX() + comboMese.getWidth() + 5, comboMese.getY(), dimSpinnerGiorno.width, dimSpinnerGiorno.height);
    labelModalita.setBounds(labelData.getX(), spinnerAnno.getY() + spinnerAnno.getHeight() + 10, dimLabelModalita.width, dimLabelModalita.height);
    comboModalita.setBounds(labelModalita.getX() + LABELS_WIDTH + 5, labelModalita.getY(), dimComboModalita.width, dimComboModalita.height);
    if ((ditta.getBanca2() != null) && (ditta.getIBAN2() != null)) {
      labelIBAN.setBounds(labelModalita.getX(), comboModalita.getY() + comboModalita.getHeight() + 10, dimLabelIBAN.width, dimLabelIBAN.height);
      comboIBAN.setBounds(comboModalita.getX(), labelIBAN.getY(), dimComboIBAN.width, dimComboIBAN.height);
    }
    // The VAT row goes under the IBAN row when that row exists, otherwise under the payment row.
    labelPercIVA.setBounds(labelModalita.getX(), (ditta.getBanca2() != null) && (ditta.getIBAN2() != null) ? comboIBAN.getY() + comboIBAN.getHeight() + 10 : comboModalita.getY() + comboModalita.getHeight() + 10, dimLabelPercIVA.width, dimLabelPercIVA.height);
    spinnerPercIVA.setBounds(comboModalita.getX(), labelPercIVA.getY(), SPINNER_WIDTH, dimSpinnerPercIVA.height);
    labelPerc.setBounds(spinnerPercIVA.getX() + spinnerPercIVA.getWidth() + 5, spinnerPercIVA.getY(), dimLabelPerc.width, dimLabelPerc.height);
    labelNote.setBounds(labelPercIVA.getX(), spinnerPercIVA.getY() + spinnerPercIVA.getHeight() + 10, dimLabelNote.width, dimLabelNote.height);
    textNote.setBounds(comboModalita.getX(), labelNote.getY(), TEXT_WIDTH, dimText.height);
    // The panel spans from the label column to the right edge of the note field, with a fixed
    // height of 50.
    panelEsigibilitaDifferita.setBounds(labelNote.getX(), labelNote.getY() + labelNote.getHeight() + 15, textNote.getX() + textNote.getWidth() - labelNote.getX(), 50);
    // The height is the bottom of the explanation label plus 10, in the panel's own coordinates.
    panelTotaleFissato.setBounds(panelEsigibilitaDifferita.getX(), panelEsigibilitaDifferita.getY() + panelEsigibilitaDifferita.getHeight() + 15, panelEsigibilitaDifferita.getWidth(), labelSpiegTotFiss.getY() + labelSpiegTotFiss.getHeight() + 10);
    // Dialog width is the rightmost edge among the note field, the day spinner and, if present,
    // the IBAN combo, plus a 10 px margin.
    int PANEL_WIDTH = Math.max(textNote.getX() + textNote.getWidth() + 10, spinnerGiorno.getX() + spinnerGiorno.getWidth() + 10);
    if ((ditta.getBanca2() != null) && (ditta.getIBAN2() != null)) {
      PANEL_WIDTH = Math.max(PANEL_WIDTH, comboIBAN.getX() + comboIBAN.getWidth() + 10);
    }
    // OK's right edge sits at the centre and Cancel starts 5 px further right; for example, with
    // PANEL_WIDTH 420 and OK 60 wide, OK covers 150 to 210 and Cancel starts at 215.
    buttonOK.setBounds(PANEL_WIDTH/2 - dimButtonOK.width, panelTotaleFissato.getY() + panelTotaleFissato.getHeight() + 20, dimButtonOK.width, dimButtonOK.height);
    buttonAnnulla.setBounds(buttonOK.getX() + buttonOK.getWidth() + 5, buttonOK.getY(), dimButtonAnnulla.width, dimButtonAnnulla.height);
    int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;
    
    contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
    
    pack();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setLocationRelativeTo(null);    // tale istruzione deve necessariamente essere inserita dopo il pack()
    setResizable(false);
    // Pressing Enter anywhere in the dialog triggers OK.
    getRootPane().setDefaultButton(buttonOK);
    setVisible(true);
  }
  
  /**
   * Reads the latest invoice date stored for this firm and accepts cal if it is on or after that
   * date; for example, with a latest date of 15 March, a new date of 15 March passes and 14 March
   * fails.
   */
  private boolean isValidDate (GregorianCalendar cal) throws SQLException {
    
    // The current time set here is always replaced by the stored date before it is compared.
    GregorianCalendar maxDate = new GregorianCalendar();
    Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
    String str = "SELECT MAX(DATA) FROM FATTURA WHERE PI_DITTA=?";
    PreparedStatement statement = conn.prepareStatement(str);
    statement.clearParameters();
    // The filter uses the firm's PI from the owning dialog, so only that firm's invoices count.
    statement.setString(1, dialog.getDitta().getPI());;
    ResultSet result = statement.executeQuery();
    if (result.next()) {
      Date date = result.getDate(1);
      // MAX over no rows gives SQL NULL, so a firm with no invoices yet accepts any date.
      if (result.wasNull()) {
        // valore NULL: era la prima fattura, quindi la data è valida
        result.close();
        conn.close();
        return true;
      }
      maxDate.setTime(date);
      result.close();
      conn.close();
      // la data della nuova fattura è valida se non è antecedente alla data dell'ultima fattura
      return !maxDate.after(cal);
    }
    result.close();
    conn.close();
    return true;
  }
  
  /**
   * Dispatches on the event source; on OK, each failed check shows a message, moves focus to the
   * field at fault and returns, so the dialog closes only on the success path.
   */
  private void performAction (ActionEvent ae) throws SQLException {
    
    Object o = ae.getSource();
    // -1 means "no fixed total" and is passed as is to createFatturaDaMovimenti.
    float totale_fissato = -1;
    
    if (o.equals(buttonOK)) {
      int numero = (Integer)spinnerNumero.getValue();
      int anno = (Integer)spinnerAnno.getValue();
      int mese = comboMese.getSelectedIndex();
      int giorno = (Integer)spinnerGiorno.getValue();
      int giorni_nel_mese;
      // verifico la validità dei 3 parametri. Esempi di valori non validi: 29 02 2015, 31 04 2006, 0 gennaio 2013, ecc...
      if (Utils.isAnnoBisestile(anno)) giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[mese];
      else giorni_nel_mese = Consts.DURATE_MESI[mese];
      if (giorno < 1 || giorno > giorni_nel_mese) {
        JOptionPane.showMessageDialog(this, "Il giorno " + giorno + " " + Consts.ARRAY_MESI[mese] + " " + anno + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
        spinnerAnno.requestFocusInWindow();
        return;
      }
      // The day has already been checked against the month length, so the calendar cannot roll
      // over into the next month.
      GregorianCalendar cal = new GregorianCalendar(anno, mese, giorno);
      // verifico la validità della data: una fattura non può avere data antecedente ad una fattura già creata
      if (!isValidDate(cal)) {
        JOptionPane.showMessageDialog(this, "Non è possibile creare una fattura avente data antecedente ad una fattura già creata", "Data non valida", JOptionPane.ERROR_MESSAGE);
        spinnerAnno.requestFocusInWindow();
        return;
      }
      String mod_pagam = (String)comboModalita.getSelectedItem();
      // An empty entry in the payment list counts as no choice.
      if (mod_pagam.equals("")) {
        JOptionPane.showMessageDialog(this, "Selezionare la modalità di pagamento", "Nessuna modalità di pagamento selezionata", JOptionPane.ERROR_MESSAGE);
        comboModalita.requestFocusInWindow();
        return;
      }
      
      String banca, iban;
      // Without a second account, the firm's first bank and IBAN are always used.
      if (comboIBAN == null) {
        banca = dialog.getDitta().getBanca();
        iban = dialog.getDitta().getIBAN();
      }
      else {
        int index = comboIBAN.getSelectedIndex();
        if (index == 0) {
          banca = dialog.getDitta().getBanca();
          iban = dialog.getDitta().getIBAN();
        }
        else {
          banca = dialog.getDitta().getBanca2();
          iban = dialog.getDitta().getIBAN2();
        }
      }
      // The note is trimmed before both the length check and saving.
      String note = textNote.getText().trim();
      if (note.length() > Consts.NOTE_FATTURA_MAXLENGTH) {
        JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' è 200", "Campo errato", JOptionPane.ERROR_MESSAGE);
        textNote.requestFocusInWindow();
        textNote.selectAll();
        return;
      }
      // The spinner holds an Integer, which is widened to float for the create call.
      float perc_iva = (Integer)spinnerPercIVA.getValue();
      
      if (checkTotaleFissato.isSelected()) {
        String s = textTotaleFissato.getText().trim();
        boolean ok;
        try {
          // A comma is accepted as the decimal separator, so "12,50" parses as 12.5; a parse error
          // or a value of zero or less both end in the same error.
          totale_fissato = Float.parseFloat(s.replace(",", "."));
          ok = (totale_fissato > 0);
        }
        catch (Exception e) { ok = false;}
        if (!ok) {
          JOptionPane.showMessageDialog(this, "Il campo 'Totale fissato' deve essere un importo maggiore di zero", "Campo errato", JOptionPane.ERROR_MESSAGE);
          textTotaleFissato.requestFocusInWindow();
          textTotaleFissato.selectAll();
          return;
        }
      }
      else totale_fissato = -1;
      
      // controllo che, se il totale fissato è impostato, nella fattura ci sia un solo movimento non esente (cioè privo di codice esenzione)
      if (avviso_fattura == null && totale_fissato > 0) {
        // Counts the selected movements that have no exemption code, leaving out advance payments
        // (acconto), and aborts at the first movement with the Art. 10 exemption; for example, one
        // normal movement plus one acconto passes, and two normal movements fail.
        ArrayList<Movimento> movimenti = dialog.getMovimentiSelezionati();
        int movimentiNormali = 0;
        for (int i = 0; i < movimenti.size(); i++) {
          Movimento mov = movimenti.get(i);
          if (mov.getCodiceEsenzione() == null) {
            if (!mov.isAcconto()) 
              movimentiNormali++;
          }
          else if (mov.getCodiceEsenzione ().equals("Esenzione IVA (Art. 10)")) {    // esenzione ex art. 10
            JOptionPane.showMessageDialog(this, "Non è possibile inserire una fattura con totale fissato se almeno uno dei movimenti contenuti in essa è esente IVA (Art. 10)", "Errore", JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        if (movimentiNormali != 1) {
          JOptionPane.showMessageDialog(this, "Una fattura con totale fissato deve comprendere uno e un solo movimento privo di codice esenzione", "Errore", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      
      if (avviso_fattura == null) {   // senza AvvisoFattura la fattura viene creata dai movimenti selezionati
        // Only the movement path passes the chosen VAT rate and fixed total; the notice path
        // passes neither.
        dialog.createFatturaDaMovimenti(numero, cal, mod_pagam, banca, iban, note, checkEsigibilitaDifferita.isSelected(), perc_iva, totale_fissato);
      }
      else
        dialog.createFatturaDaAvvisoFattura(numero, cal, mod_pagam, banca, iban, note, checkEsigibilitaDifferita.isSelected());
      // An exception from either create call skips this point, so the dialog closes and the
      // confirmation appears only after creation returns normally.
      dispose();
      JOptionPane.showMessageDialog(this, "Fattura inserita correttamente", "Fattura inserita", JOptionPane.INFORMATION_MESSAGE);
    }
    
    else if (o.equals(buttonAnnulla)) {
      dispose();
    }
    
    else if (o.equals(checkTotaleFissato)) {
      // A value left in the field after unticking is ignored, because performAction reads the
      // field only while the checkbox is ticked.
      if (checkTotaleFissato.isSelected()) {
        textTotaleFissato.setEnabled(true);
        textTotaleFissato.requestFocusInWindow();
      }
      else textTotaleFissato.setEnabled(false);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Any exception, checked or not, is shown to the user, and the dialog stays as it was.
    try {
      performAction(ae);
    }
    catch (Exception e) {
      Utils.showException(e, this);
    }
  }
  
  /**
   * Recomputes the proposed number for the newly chosen year with the same locking rule as
   * initialize; for example, moving to a year with no invoices proposes max+1 and unlocks the
   * spinner.
   */
  private void performActionStateChanged (ChangeEvent ce) throws SQLException {
    
    Object o = ce.getSource();
    if (o.equals(spinnerAnno)) {
      int anno = (Integer)spinnerAnno.getValue();
      Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
      int max = dialog.getMaxNumFattura(conn, anno);
      conn.close();
      spinnerNumero.setValue(max+1);
      if (max > 0) spinnerNumero.setEnabled(false);
      else spinnerNumero.setEnabled(true);
    }
  }

  @Override
  public void stateChanged(ChangeEvent ce) {
    // Handles errors the same way as actionPerformed, showing any exception from the year lookup
    // to the user.
    try {
      performActionStateChanged(ce);
    }
    catch (Exception e) {
      Utils.showException(e, this);
    }
  }
}
