/*
 * Collects the data for a new debit note in a modal dialog and hands it to the owning
 * GestioneMovimentiDialog. initialize builds a form with fixed pixel positions, prefilled from
 * today's date, the company's bank accounts, the invoice's VAT percentage and any notes the parent
 * already holds, then shows it. On OK, performAction checks the date against month lengths and
 * against the company's latest debit note in the embedded Derby database, then checks the payment
 * mode and note length. Only if every check passes does it call createNotaDiDebito and close.
 * actionPerformed routes both buttons through performAction and reports any exception.
 */
package userinterface.gestionemovimentidialog.inseriscinotadidebitodialog;

import components.Ditta;
import components.Fattura;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.Utils;

public class InserisciNotaDiDebitoDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 8483634065690255977L;

    /**
     * Owning dialog: it supplies the company and the prefilled notes, and it receives the finished
     * debit note through createNotaDiDebito.
     */
    private GestioneMovimentiDialog dialog;

    // Controlli
    private JSpinner spinnerAnno;
    private JComboBox<String> comboMese;
    private JSpinner spinnerGiorno;
    private JComboBox<String> comboModalita;
    /**
     * Stays null unless the company has a second bank and IBAN, and performAction uses that null
     * to fall back to the first account.
     */
    private JComboBox<String> comboIBAN;
    private JTextField textNote;
    private JSpinner spinnerPercIVA;
    private JButton buttonOK;
    private JButton buttonAnnulla;

    /**
     * Modal with gmd as owner; no controls exist until initialize is called.
     */
    public InserisciNotaDiDebitoDialog(GestioneMovimentiDialog gmd) {
        super(gmd, "Personal Invoicer Pro - Nuova Nota di Debito", true);
        dialog = gmd;
    }

    /**
     * Must run once after construction; since the dialog is modal, the closing setVisible(true)
     * blocks until OK succeeds or Annulla or the window close disposes it.
     */
    public void initialize(Ditta ditta, Fattura fattura) {
        final String[] ARRAY_MOD_PAGAM = Consts.ARRAY_MOD_PAGAM;
        final String[] ARRAY_MESI = Consts.ARRAY_MESI;

        Container contentPane = getContentPane();
        contentPane.setLayout(null);

        JLabel labelData = new JLabel("Data*:");
        JLabel labelModalita = new JLabel("Modalità di pagamento*:");
        JLabel labelIBAN = new JLabel("Conto Corrente*:");
        JLabel labelNote = new JLabel("Note:");
        JLabel labelPercIVA = new JLabel("Percentuale IVA*:");
        JLabel labelPerc = new JLabel("%");

        GregorianCalendar cal = new GregorianCalendar();

        // Year is limited to the current year plus or minus one, starting on the current year.
        SpinnerNumberModel spinnerAnnoModel = new SpinnerNumberModel(cal.get(Calendar.YEAR),
                cal.get(Calendar.YEAR) - 1, cal.get(Calendar.YEAR) + 1, 1);
        spinnerAnno = new JSpinner(spinnerAnnoModel);
        // The "#" pattern shows the year without a locale grouping separator.
        spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno, "#"));

        comboMese = new JComboBox<>(ARRAY_MESI);
        // Calendar.MONTH is zero-based, matching the combo index and the month argument later
        // passed to GregorianCalendar in performAction.
        comboMese.setSelectedIndex(cal.get(Calendar.MONTH));

        // Allows up to 31 for every month; performAction rejects days the chosen month lacks.
        SpinnerNumberModel spinnerGiornoModel = new SpinnerNumberModel(cal.get(Calendar.DATE), 1, 31, 1);
        spinnerGiorno = new JSpinner(spinnerGiornoModel);

        comboModalita = new JComboBox<>(ARRAY_MOD_PAGAM);

        // Both the second bank name and the second IBAN must be non-null for the account choice to
        // be offered; the same test is repeated wherever comboIBAN is used.
        if (ditta.getBanca2() != null && ditta.getIBAN2() != null) {
            comboIBAN = new JComboBox<>();
            comboIBAN.addItem(ditta.getBanca() + " (" + ditta.getIBAN() + ")");
            comboIBAN.addItem(ditta.getBanca2() + " (" + ditta.getIBAN2() + ")");
        }

        textNote = new JTextField();
        // Prefills notes the parent dialog already holds for the debit note.
        if (dialog.getNoteNDD() != null) {
            textNote.setText(dialog.getNoteNDD());
        }

        // A negative invoice VAT percentage is shown as 0, since the spinner's minimum is 0.
        float perc_iva = fattura.getPercentualeIVA();
        if (perc_iva < 0) {
            perc_iva = 0;
        }
        // The spinner holds whole percentages, so the float is truncated, e.g. 22.7 becomes 22.
        SpinnerNumberModel spinnerPercIVAModel = new SpinnerNumberModel(new Float(perc_iva).intValue(), 0, 100, 1);
        spinnerPercIVA = new JSpinner(spinnerPercIVAModel);
        // Under the NUOVI_MINIMI regime the percentage cannot be edited, but performAction still
        // reads its value.
        spinnerPercIVA.setEnabled(!ditta.getRegimeFiscale().equals("NUOVI_MINIMI"));

        buttonOK = new JButton("OK");
        buttonOK.addActionListener(this);

        buttonAnnulla = new JButton("Annulla");
        buttonAnnulla.addActionListener(this);

        contentPane.add(labelData);
        contentPane.add(spinnerAnno);
        contentPane.add(comboMese);
        contentPane.add(spinnerGiorno);
        contentPane.add(labelModalita);
        contentPane.add(comboModalita);
        if (ditta.getBanca2() != null && ditta.getIBAN2() != null) {
            contentPane.add(labelIBAN);
            contentPane.add(comboIBAN);
        }
        contentPane.add(labelPercIVA);
        contentPane.add(spinnerPercIVA);
        contentPane.add(labelPerc);
        contentPane.add(labelNote);
        contentPane.add(textNote);
        contentPane.add(buttonOK);
        contentPane.add(buttonAnnulla);

        Dimension dimLabelData = labelData.getPreferredSize();
        Dimension dimSpinnerAnno = spinnerAnno.getPreferredSize();
        Dimension dimComboMese = comboMese.getPreferredSize();
        Dimension dimSpinnerGiorno = spinnerGiorno.getPreferredSize();
        Dimension dimLabelModalita = labelModalita.getPreferredSize();
        Dimension dimComboModalita = comboModalita.getPreferredSize();
        // labelIBAN is always created, so its size is safe to read, while comboIBAN's is read only
        // when the combo exists.
        Dimension dimLabelIBAN = labelIBAN.getPreferredSize();
        Dimension dimComboIBAN = null;
        if (ditta.getBanca2() != null && ditta.getIBAN2() != null) {
            dimComboIBAN = comboIBAN.getPreferredSize();
        }
        Dimension dimLabelNote = labelNote.getPreferredSize();
        Dimension dimText = textNote.getPreferredSize();
        Dimension dimLabelPercIVA = labelPercIVA.getPreferredSize();
        Dimension dimSpinnerPercIVA = spinnerPercIVA.getPreferredSize();
        Dimension dimLabelPerc = labelPerc.getPreferredSize();
        Dimension dimButtonOK = buttonOK.getPreferredSize();
        Dimension dimButtonAnnulla = buttonAnnulla.getPreferredSize();

        // Common label column width, so every control in the second column starts at the same x.
        int LABELS_WIDTH = Math.max(dimLabelData.width,
                Math.max(dimLabelModalita.width, Math.max(dimLabelNote.width, dimLabelPercIVA.width)));
        if (ditta.getBanca2() != null && ditta.getIBAN2() != null) {
            LABELS_WIDTH = Math.max(LABELS_WIDTH, dimLabelIBAN.width);
        }
        int TEXT_WIDTH = 300;

        int SPINNER_WIDTH = 50;

        // Layout is absolute: each control is placed relative to the one before it, with 5 px gaps
        // in a row and 10 px gaps between rows.
        labelData.setBounds(10, 10, dimLabelData.width, dimLabelData.height);
        spinnerAnno.setBounds(labelData.getX() + LABELS_WIDTH + 5, labelData.getY(), dimSpinnerAnno.width,
                dimSpinnerAnno.height);
        comboMese.setBounds(spinnerAnno.getX() + spinnerAnno.getWidth() + 5, spinnerAnno.getY(), dimComboMese.width,
                dimComboMese.height);
        spinnerGiorno.setBounds(comboMese.getX() + comboMese.getWidth() + 5, comboMese.getY(), dimSpinnerGiorno.width,
                dimSpinnerGiorno.height);

        labelModalita.setBounds(labelData.getX(), spinnerAnno.getY() + spinnerAnno.getHeight() + 10,
                dimLabelModalita.width, dimLabelModalita.height);
        comboModalita.setBounds(labelModalita.getX() + LABELS_WIDTH + 5, labelModalita.getY(), dimComboModalita.width,
                dimComboModalita.height);

        if (ditta.getBanca2() != null && ditta.getIBAN2() != null) {
            labelIBAN.setBounds(labelModalita.getX(), comboModalita.getY() + comboModalita.getHeight() + 10,
                    dimLabelIBAN.width, dimLabelIBAN.height);
            comboIBAN.setBounds(comboModalita.getX(), labelIBAN.getY(), dimComboIBAN.width, dimComboIBAN.height);
        }

        // The VAT row sits under the account row when it is shown, otherwise directly under the
        // payment mode row.
        labelPercIVA.setBounds(labelModalita.getX(),
                ditta.getBanca2() != null && ditta.getIBAN2() != null ? comboIBAN.getY() + comboIBAN.getHeight() + 10
                        : comboModalita.getY() + comboModalita.getHeight() + 10,
                dimLabelPercIVA.width, dimLabelPercIVA.height);
        spinnerPercIVA.setBounds(comboModalita.getX(), labelPercIVA.getY(), SPINNER_WIDTH, dimSpinnerPercIVA.height);
        labelPerc.setBounds(spinnerPercIVA.getX() + spinnerPercIVA.getWidth() + 5, spinnerPercIVA.getY(),
                dimLabelPerc.width, dimLabelPerc.height);

        labelNote.setBounds(labelPercIVA.getX(), spinnerPercIVA.getY() + spinnerPercIVA.getHeight() + 10,
                dimLabelNote.width, dimLabelNote.height);
        textNote.setBounds(comboModalita.getX(), labelNote.getY(), TEXT_WIDTH, dimText.height);

        // Panel width is the rightmost edge among the notes field, the date row and, if shown, the
        // account combo, plus a 10 px margin.
        int PANEL_WIDTH = Math.max(textNote.getX() + textNote.getWidth() + 10,
                spinnerGiorno.getX() + spinnerGiorno.getWidth() + 10);
        if (ditta.getBanca2() != null && ditta.getIBAN2() != null) {
            PANEL_WIDTH = Math.max(PANEL_WIDTH, comboIBAN.getX() + comboIBAN.getWidth() + 10);
        }
        // The OK button ends at the horizontal middle and Annulla starts 5 px after it; e.g. width
        // 400 and OK 60 wide puts OK at x=140 and Annulla at x=205.
        buttonOK.setBounds(PANEL_WIDTH / 2 - dimButtonOK.width, textNote.getY() + textNote.getHeight() + 20,
                dimButtonOK.width, dimButtonOK.height);
        buttonAnnulla.setBounds(buttonOK.getX() + buttonOK.getWidth() + 5, buttonOK.getY(), dimButtonAnnulla.width,
                dimButtonAnnulla.height);

        int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;
        // Setting the preferred size is what lets pack() size the window around the null-layout
        // content.
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

        pack();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(buttonOK);
        setVisible(true);
    }

    /**
     * Returns false only when the company's latest stored debit note date is strictly after cal,
     * so a date equal to it is accepted. Example: latest 10 March, chosen 10 March gives true;
     * chosen 9 March gives false.
     */
    private boolean isValidDate(GregorianCalendar cal) throws SQLException {
        GregorianCalendar maxDate = new GregorianCalendar();
        Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        String sql = "SELECT MAX(DATA) FROM NOTA_DI_DEBITO WHERE PI_DITTA=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.clearParameters();
        statement.setString(1, dialog.getDitta().getPI());
        ResultSet result = statement.executeQuery();
        // MAX over no rows yields one row holding NULL, so the wasNull branch treats a company
        // with no debit notes as valid.
        if (result.next()) {
            Date date = result.getDate(1);
            if (result.wasNull()) {
                result.close();
                conn.close();
                return true;
            } else {
                // The date is copied into a calendar so it can be compared with cal via after.
                maxDate.setTime(date);
                result.close();
                conn.close();
                return maxDate.after(cal) ? false : true;
            }
        } else {
            result.close();
            conn.close();
            return true;
        }
    }

    private void performAction(ActionEvent ae) throws SQLException {
        Object source = ae.getSource();
        if (source.equals(buttonOK)) {
            int anno = (Integer) spinnerAnno.getValue();
            int mese = comboMese.getSelectedIndex();
            int giorno = (Integer) spinnerGiorno.getValue();

            int giorni_nel_mese;
            // Leap years select the other month-length table, indexed by the zero-based month.
            if (Utils.isAnnoBisestile(anno)) {
                giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[mese];
            } else {
                giorni_nel_mese = Consts.DURATE_MESI[mese];
            }

            // Rejects days past the chosen month's length; e.g. if the table gives 30 for the
            // month, day 31 is refused and focus returns to the year.
            if (giorno < 1 || giorno > giorni_nel_mese) {
                JOptionPane.showMessageDialog(this,
                        "Il giorno " + giorno + " " + Consts.ARRAY_MESI[mese] + " " + anno + " non esiste",
                        "Data errata", JOptionPane.ERROR_MESSAGE);
                spinnerAnno.requestFocusInWindow();
                return;
            }

            // Date check against the database runs only after the day is known to exist in the
            // month.
            GregorianCalendar cal = new GregorianCalendar(anno, mese, giorno);
            if (!isValidDate(cal)) {
                JOptionPane.showMessageDialog(this,
                        "Non è possibile creare una nota di debito avente data antecedente ad una nota di debito già creata",
                        "Data non valida", JOptionPane.ERROR_MESSAGE);
                spinnerAnno.requestFocusInWindow();
                return;
            }

            String mod_pagam = (String) comboModalita.getSelectedItem();
            // The combo entry whose text is empty means no payment mode was chosen.
            if (mod_pagam.equals("")) {
                JOptionPane.showMessageDialog(this, "Selezionare la modalità di pagamento",
                        "Nessuna modalità di pagamento selezionata", JOptionPane.ERROR_MESSAGE);
                comboModalita.requestFocusInWindow();
                return;
            }

            String banca, iban;
            // Without a second account the first is used; otherwise index 0 maps to the first
            // account and any other index to the second.
            if (comboIBAN == null) {
                banca = dialog.getDitta().getBanca();
                iban = dialog.getDitta().getIBAN();
            } else {
                int index = comboIBAN.getSelectedIndex();
                if (index == 0) {
                    banca = dialog.getDitta().getBanca();
                    iban = dialog.getDitta().getIBAN();
                } else {
                    banca = dialog.getDitta().getBanca2();
                    iban = dialog.getDitta().getIBAN2();
                }
            }

            // Length is measured after trimming, so surrounding spaces do not count toward the
            // 200-character limit.
            String note = textNote.getText().trim();
            if (note.length() > 200) {
                JOptionPane.showMessageDialog(this,
                        "La lunghezza massima del campo 'Note' è 200", "Campo errato",
                        JOptionPane.ERROR_MESSAGE);
                textNote.requestFocusInWindow();
                textNote.selectAll();
                return;
            }

            // The whole-number spinner value becomes the float percentage passed on.
            float perc_iva = ((Integer) spinnerPercIVA.getValue()).floatValue();

            // The parent persists the note; the dialog is disposed only if this call returns
            // without throwing.
            dialog.createNotaDiDebito(cal, mod_pagam, banca, iban, note, perc_iva);
            dispose();
            JOptionPane.showMessageDialog(this, "Nota di debito inserita correttamente", "Nota di debito inserita",
                    JOptionPane.INFORMATION_MESSAGE);
        } else if (source.equals(buttonAnnulla)) {
            // Cancelling discards the input without saving anything.
            dispose();
        }
    }

    /**
     * The SQLException from the date check and any other failure, such as one in
     * createNotaDiDebito, end up here and are shown through Utils.showException with this dialog
     * as parent.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            performAction(ae);
        } catch (Exception e) {
            Utils.showException(e, this);
        }
    }
}
