/*
 * Shows a modal options dialog that loads the current settings from the main frame, lets the user
 * edit them and, on OK, writes them back. The settings are font size, mail-sending parameters,
 * QR-code generation and the default notes for four document kinds. The constructor only keeps the
 * frame; initialize() builds, fills, lays out and shows the components. Because the dialog is
 * modal, the call to setVisible blocks until the dialog is disposed. Clicks on both buttons go
 * through actionPerformed into performAction, which validates the notes, pushes every value
 * through the frame's setters and closes the dialog.
 */
package userinterface.opzionidialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.Utils;

public class OpzioniDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 7550498030450900733L;
    /**
     * Both the source of the values shown when the dialog opens and the target of the values saved
     * on OK.
     */
    private MainFrame mainFrame;
    private JSpinner spinnerDimFont;
    private JTextField textSMTP;
    private JTextField textMailUser;
    private JPasswordField textMailPassword;
    private JSpinner spinnerPort;
    private JCheckBox checkMailSSL;
    private JTextField textNoteAvvisoFattura;
    private JTextField textNoteNotaDiCredito;
    private JTextField textNoteNotaDiDebito;
    private JTextField textNoteFattura;
    private JCheckBox checkQR;
    private JButton buttonOK;
    private JButton buttonAnnulla;

    /**
     * Builds no components, so every component field stays null until initialize() is called.
     */
    public OpzioniDialog(MainFrame mf) {
        // The true flag makes the dialog modal, so the main frame gets no input while it is open.
        super(mf, "Personal Invoicer Pro - Opzioni", true);

        mainFrame = mf;
    }

    public void initialize() {
        Container contentPane = getContentPane();
        // With a null layout nothing sizes itself; every component below needs an explicit
        // setBounds or it stays zero-sized and invisible.
        contentPane.setLayout(null);

        // A throwaway JLabel supplies the look-and-feel default font, which is then turned bold
        // for the four panel titles.
        Font defaultFont = new JLabel().getFont();
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
        TitledBorder tBorderFont = BorderFactory.createTitledBorder("Font");
        tBorderFont.setTitleFont(boldFont);
        tBorderFont.setTitleColor(Consts.COLOR_PANEL_TITLES);
        JPanel panelFont = new JPanel(null);
        panelFont.setBorder(tBorderFont);
        panelFont.setOpaque(false);
        TitledBorder tBorderEmail = BorderFactory.createTitledBorder("Invio email");
        tBorderEmail.setTitleFont(boldFont);
        tBorderEmail.setTitleColor(Consts.COLOR_PANEL_TITLES);
        JPanel panelEmail = new JPanel(null);
        panelEmail.setBorder(tBorderEmail);
        panelEmail.setOpaque(false);
        TitledBorder tBorder = BorderFactory.createTitledBorder("Note di default");
        tBorder.setTitleFont(boldFont);
        tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
        JPanel panelNote = new JPanel(null);
        panelNote.setBorder(tBorder);
        panelNote.setOpaque(false);
        TitledBorder tBorderQR = BorderFactory.createTitledBorder("Codici QR");
        tBorderQR.setTitleFont(boldFont);
        tBorderQR.setTitleColor(Consts.COLOR_PANEL_TITLES);
        JPanel panelQR = new JPanel(null);
        panelQR.setBorder(tBorderQR);
        panelQR.setOpaque(false);
        JLabel labelDimFont = new JLabel("Dimensione font:");
        JLabel labelSMTP = new JLabel("Server SMTP:");
        JLabel labelMailUser = new JLabel("Username:");
        JLabel labelMailPassword = new JLabel("Password:");
        JLabel labelMailPort = new JLabel("Porta:");
        JLabel labelNoteAvvisoFattura = new JLabel("Avvisi di fattura:");
        JLabel labelNoteNotaDiCredito = new JLabel("Note di credito:");
        JLabel labelNoteNotaDiDebito = new JLabel("Note di debito:");
        JLabel labelNoteFattura = new JLabel("Fatture:");

        // SpinnerNumberModel throws IllegalArgumentException if the stored size falls outside 8 to
        // 20. The Integer cast in performAction relies on this model holding Integer values.
        SpinnerNumberModel spinnerDimFontModel = new SpinnerNumberModel(mainFrame.getFontDimension(), 8, 20, 1);
        spinnerDimFont = new JSpinner(spinnerDimFontModel);

        textSMTP = new JTextField();
        // When the frame holds no value, the field is left empty.
        if (mainFrame.getSMTPServer() != null)
            textSMTP.setText(mainFrame.getSMTPServer());
        textMailUser = new JTextField();
        if (mainFrame.getMailUser() != null)
            textMailUser.setText(mainFrame.getMailUser());
        textMailPassword = new JPasswordField();
        if (mainFrame.getMailPassword() != null)
            textMailPassword.setText(mainFrame.getMailPassword());
        // Port range is 0 to 65535, and the same out-of-range exception applies if the stored port
        // falls outside it.
        SpinnerNumberModel spinnerPortModel = new SpinnerNumberModel(mainFrame.getMailPort(), 0, 65535, 1);
        spinnerPort = new JSpinner(spinnerPortModel);
        // The "#" pattern shows the port as plain digits, so 8080 is not rendered with a grouping
        // separator.
        spinnerPort.setEditor(new JSpinner.NumberEditor(spinnerPort, "#"));
        checkMailSSL = new JCheckBox("Autenticazione SSL", mainFrame.isMailSSL());
        checkQR = new JCheckBox("Genera Codici QR sulle fatture (funzione sperimentale)", mainFrame.getGenerateQR());
        textNoteAvvisoFattura = new JTextField();
        if (mainFrame.getNoteAF() != null)
            textNoteAvvisoFattura.setText(mainFrame.getNoteAF());
        textNoteNotaDiCredito = new JTextField();
        if (mainFrame.getNoteNDC() != null)
            textNoteNotaDiCredito.setText(mainFrame.getNoteNDC());
        textNoteNotaDiDebito = new JTextField();
        if (mainFrame.getNoteNDD() != null)
            textNoteNotaDiDebito.setText(mainFrame.getNoteNDD());
        textNoteFattura = new JTextField();
        if (mainFrame.getNoteFATT() != null)
            textNoteFattura.setText(mainFrame.getNoteFATT());
        buttonOK = new JButton("OK");
        // Both buttons share this dialog as their listener; performAction tells them apart by
        // event source.
        buttonOK.addActionListener(this);
        buttonAnnulla = new JButton("Annulla");
        buttonAnnulla.addActionListener(this);

        panelFont.add(labelDimFont);
        panelFont.add(spinnerDimFont);
        panelEmail.add(labelSMTP);
        panelEmail.add(textSMTP);
        panelEmail.add(labelMailUser);
        panelEmail.add(textMailUser);
        panelEmail.add(labelMailPassword);
        panelEmail.add(textMailPassword);
        panelEmail.add(labelMailPort);
        panelEmail.add(spinnerPort);
        panelEmail.add(checkMailSSL);
        panelNote.add(labelNoteAvvisoFattura);
        panelNote.add(textNoteAvvisoFattura);
        panelNote.add(labelNoteNotaDiCredito);
        panelNote.add(textNoteNotaDiCredito);
        panelNote.add(labelNoteNotaDiDebito);
        panelNote.add(textNoteNotaDiDebito);
        panelNote.add(labelNoteFattura);
        panelNote.add(textNoteFattura);
        panelQR.add(checkQR);
        contentPane.add(panelFont);
        contentPane.add(panelEmail);
        contentPane.add(panelQR);
        contentPane.add(panelNote);
        contentPane.add(buttonOK);
        contentPane.add(buttonAnnulla);

        // Preferred sizes are taken only after the components exist and have their text, since the
        // bounds below are built from them.
        Dimension dimLabelDimFont = labelDimFont.getPreferredSize();
        Dimension dimLabelSMTP = labelSMTP.getPreferredSize();
        Dimension dimLabelMailUser = labelMailUser.getPreferredSize();
        Dimension dimLabelMailPassword = labelMailPassword.getPreferredSize();
        Dimension dimLabelMailPort = labelMailPort.getPreferredSize();
        Dimension dimCheckMailSSL = checkMailSSL.getPreferredSize();
        Dimension dimLabelNoteAvvisoFattura = labelNoteAvvisoFattura.getPreferredSize();
        Dimension dimLabelNoteNotaDiCredito = labelNoteNotaDiCredito.getPreferredSize();
        Dimension dimLabelNoteNotaDiDebito = labelNoteNotaDiDebito.getPreferredSize();
        Dimension dimLabelNoteFattura = labelNoteFattura.getPreferredSize();
        Dimension dimSpinnerDimFont = spinnerDimFont.getPreferredSize();
        Dimension dimCheckQR = checkQR.getPreferredSize();
        // The preferred height of the SMTP field serves as the row height for every text field and
        // for the port spinner.
        Dimension dimText = textSMTP.getPreferredSize();
        Dimension dimButtonOK = buttonOK.getPreferredSize();
        Dimension dimButtonAnnulla = buttonAnnulla.getPreferredSize();

        // Widest of the four note labels, so all note fields start at the same x. For example,
        // label widths 95, 88, 84 and 50 give 95, and the fields start at 10 + 95 + 10 = 115.
        final int LABELS_NOTE_WIDTH = Math.max(dimLabelNoteAvvisoFattura.width, Math.max(dimLabelNoteNotaDiCredito.width, Math.max(dimLabelNoteNotaDiDebito.width, dimLabelNoteFattura.width)));
        // Same alignment for the mail labels, but with a 5-pixel gap before the fields instead of
        // 10.
        final int LABELS_MAIL_WIDTH = Math.max(dimLabelMailPort.width, Math.max(dimLabelSMTP.width, Math.max(dimLabelMailUser.width, dimLabelMailPassword.width)));
        final int TEXT_WIDTH = 200;
        final int TEXT_NOTE_WIDTH = 300;

        // Coordinates are relative to panelNote. Each label sits 10 pixels below the previous
        // label's bottom, and each field shares its label's y.
        labelNoteAvvisoFattura.setBounds(10, 30, dimLabelNoteAvvisoFattura.width, dimLabelNoteAvvisoFattura.height);
        textNoteAvvisoFattura.setBounds(labelNoteAvvisoFattura.getX() + LABELS_NOTE_WIDTH + 10, labelNoteAvvisoFattura.getY(), TEXT_NOTE_WIDTH, dimText.height);
        labelNoteNotaDiCredito.setBounds(labelNoteAvvisoFattura.getX(), labelNoteAvvisoFattura.getY() + labelNoteAvvisoFattura.getHeight() + 10, dimLabelNoteNotaDiCredito.width, dimLabelNoteNotaDiCredito.height);
        textNoteNotaDiCredito.setBounds(textNoteAvvisoFattura.getX(), labelNoteNotaDiCredito.getY(), TEXT_NOTE_WIDTH, dimText.height);
        labelNoteNotaDiDebito.setBounds(labelNoteNotaDiCredito.getX(), labelNoteNotaDiCredito.getY() + labelNoteNotaDiCredito.getHeight() + 10, dimLabelNoteNotaDiDebito.width, dimLabelNoteNotaDiDebito.height);
        textNoteNotaDiDebito.setBounds(textNoteNotaDiCredito.getX(), labelNoteNotaDiDebito.getY(), TEXT_NOTE_WIDTH, dimText.height);
        labelNoteFattura.setBounds(labelNoteNotaDiDebito.getX(), labelNoteNotaDiDebito.getY() + labelNoteNotaDiDebito.getHeight() + 10, dimLabelNoteFattura.width, dimLabelNoteFattura.height);
        textNoteFattura.setBounds(textNoteNotaDiDebito.getX(), labelNoteFattura.getY(), TEXT_NOTE_WIDTH, dimText.height);
        // The font field sits right after its own label width, with no shared column.
        labelDimFont.setBounds(10, 20, dimLabelDimFont.width, dimLabelDimFont.height);
        spinnerDimFont.setBounds(labelDimFont.getX() + labelDimFont.getWidth() + 5, labelDimFont.getY(), dimSpinnerDimFont.width, dimSpinnerDimFont.height);
        labelSMTP.setBounds(10, 20, dimLabelSMTP.width, dimLabelSMTP.height);
        textSMTP.setBounds(labelSMTP.getX() + LABELS_MAIL_WIDTH + 5, labelSMTP.getY(), TEXT_WIDTH, dimText.height);
        labelMailUser.setBounds(labelSMTP.getX(), labelSMTP.getY() + labelSMTP.getHeight() + 10, dimLabelMailUser.width, dimLabelMailUser.height);
        textMailUser.setBounds(textSMTP.getX(), labelMailUser.getY(), TEXT_WIDTH, dimText.height);
        labelMailPassword.setBounds(labelMailUser.getX(), labelMailUser.getY() + labelMailUser.getHeight() + 10, dimLabelMailPassword.width, dimLabelMailPassword.height);
        textMailPassword.setBounds(textMailUser.getX(), labelMailPassword.getY(), TEXT_WIDTH, dimText.height);
        labelMailPort.setBounds(labelMailPassword.getX(), labelMailPassword.getY() + labelMailPassword.getHeight() + 10, dimLabelMailPort.width, dimLabelMailPort.height);
        // The port spinner gets a fixed width of 100 instead of TEXT_WIDTH.
        spinnerPort.setBounds(textMailPassword.getX(), labelMailPort.getY(), 100, dimText.height);
        // The SSL checkbox sits in the field column, one row below the port.
        checkMailSSL.setBounds(spinnerPort.getX(), labelMailPort.getY() + labelMailPort.getHeight() + 10, dimCheckMailSSL.width, dimCheckMailSSL.height);
        checkQR.setBounds(10, 20, dimCheckQR.width, dimCheckQR.height);
        // All four panels get the same width, taken from the right edge of the last note field
        // plus 10. Each panel's height is the bottom of its last child plus 10. The panels stack
        // with 10-pixel gaps in the order Font, Email, QR, Note.
        panelFont.setBounds(10, 10, textNoteFattura.getX() + textNoteFattura.getWidth() + 10, spinnerDimFont.getY() + spinnerDimFont.getHeight() + 10);
        panelEmail.setBounds(panelFont.getX(), panelFont.getY() + panelFont.getHeight() + 10, textNoteFattura.getX() + textNoteFattura.getWidth() + 10, checkMailSSL.getY() + checkMailSSL.getHeight() + 10);
        panelQR.setBounds(panelEmail.getX(), panelEmail.getY() + panelEmail.getHeight() + 10, textNoteFattura.getX() + textNoteFattura.getWidth() + 10, checkQR.getY() + checkQR.getHeight() + 10);
        panelNote.setBounds(panelQR.getX(), panelQR.getY() + panelQR.getHeight() + 10, textNoteFattura.getX() + textNoteFattura.getWidth() + 10, textNoteFattura.getY() + textNoteFattura.getHeight() + 10);

        // Content width: the note panel's right edge plus a 10-pixel margin.
        final int PANEL_WIDTH = panelNote.getX() + panelNote.getWidth() + 10;
        // OK ends exactly at the horizontal midpoint, and Annulla starts 5 pixels after it. For
        // example, a width of 440 and an OK width of 50 put OK at 170 to 220 and Annulla at 225.
        buttonOK.setBounds(PANEL_WIDTH / 2 - dimButtonOK.width, panelNote.getY() + panelNote.getHeight() + 20, dimButtonOK.width, dimButtonOK.height);
        buttonAnnulla.setBounds(buttonOK.getX() + buttonOK.getWidth() + 5, buttonOK.getY(), dimButtonAnnulla.width, dimButtonAnnulla.height);
        final int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;

        // A null layout reports no useful preferred size, so it is set by hand; pack() then sizes
        // the dialog to fit exactly.
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

        pack();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // A null reference centres the dialog on the screen rather than over the main frame.
        setLocationRelativeTo(null);
        setResizable(false);
        // Must come last: for this modal dialog the call does not return until dispose() runs.
        setVisible(true);
    }

    private void performAction(ActionEvent ae) {
        Object o = ae.getSource();
        // Set only when the font size changes.
        boolean restart = false;

        // The four note fields are checked in turn before anything is saved. The first one longer
        // than 200 characters shows an error, gets focus with its text selected, and aborts the
        // save with the dialog still open. Length 200 passes and 201 fails; the check counts
        // untrimmed text.
        if (o.equals(buttonOK)) {
            String text = textNoteAvvisoFattura.getText();
            if (text.length() > 200) {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' è 200", "Campo errato", JOptionPane.ERROR_MESSAGE);
                textNoteAvvisoFattura.requestFocusInWindow();
                textNoteAvvisoFattura.selectAll();
                return;
            }
            text = textNoteNotaDiCredito.getText();
            if (text.length() > 200) {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' è 200", "Campo errato", JOptionPane.ERROR_MESSAGE);
                textNoteNotaDiCredito.requestFocusInWindow();
                textNoteNotaDiCredito.selectAll();
                return;
            }
            text = textNoteNotaDiDebito.getText();
            if (text.length() > 200) {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' è 200", "Campo errato", JOptionPane.ERROR_MESSAGE);
                textNoteNotaDiDebito.requestFocusInWindow();
                textNoteNotaDiDebito.selectAll();
                return;
            }
            text = textNoteFattura.getText();
            if (text.length() > 200) {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' è 200", "Campo errato", JOptionPane.ERROR_MESSAGE);
                textNoteFattura.requestFocusInWindow();
                textNoteFattura.selectAll();
                return;
            }
            // Only a changed font size triggers the restart notice; all other settings are just
            // handed to the frame.
            int dim_font = (Integer)spinnerDimFont.getValue();
            if (dim_font != mainFrame.getFontDimension()) {
                mainFrame.setFontDimension(dim_font);
                restart = true;
            }
            // Mail values are trimmed and stored even when empty, so an empty server becomes an
            // empty string rather than null.
            mainFrame.setSMTPServer(textSMTP.getText().trim());
            mainFrame.setMailUser(textMailUser.getText().trim());
            // getPassword returns a char array, which is turned into a String and trimmed like the
            // other mail fields.
            mainFrame.setMailPassword(new String(textMailPassword.getPassword()).trim());
            mainFrame.setMailPort((Integer)spinnerPort.getValue());
            mainFrame.setMailSSL(checkMailSSL.isSelected());
            mainFrame.setGenerateQR(checkQR.isSelected());
            // Notes are not trimmed. An empty note becomes null, which matches the null checks
            // used when filling the fields, while a whitespace-only note is stored as typed.
            mainFrame.setNoteAF(textNoteAvvisoFattura.getText().isEmpty() ? null : textNoteAvvisoFattura.getText());
            mainFrame.setNoteNDC(textNoteNotaDiCredito.getText().isEmpty() ? null : textNoteNotaDiCredito.getText());
            mainFrame.setNoteNDD(textNoteNotaDiDebito.getText().isEmpty() ? null : textNoteNotaDiDebito.getText());
            mainFrame.setNoteFATT(textNoteFattura.getText().isEmpty() ? null : textNoteFattura.getText());
            // The dialog is disposed first, so the restart message appears over the main frame,
            // which is its parent.
            dispose();
            if (restart)
                JOptionPane.showMessageDialog(mainFrame, "Riavviare il programma per completare le modifiche", "Riavviare il programma", JOptionPane.INFORMATION_MESSAGE);
        }
        else if (o.equals(buttonAnnulla))
            dispose();
    }

    /**
     * Any exception thrown while handling a click is shown through Utils.showException with this
     * dialog as parent instead of escaping the event thread. If it is thrown before dispose(), the
     * dialog stays open.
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
}
