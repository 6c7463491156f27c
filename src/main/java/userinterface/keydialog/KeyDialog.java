/*
 * Collects an activation key typed into four fields of up to four characters each, laid out in one
 * row with dash labels between them. keyTyped stops a fifth character from entering any field, and
 * keyReleased moves focus to the next field once the current one holds four, so the whole key can
 * be typed without pressing Tab. On OK the four texts are joined and run through two Utils checks.
 * A key that passes both goes to MainClass.initializeMainFrame and the window disposes itself;
 * otherwise an error box appears and the window stays open. The constructor only sets the title
 * and icon, so initialize must be called before the window is shown or used.
 */
package userinterface.keydialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import mainclass.MainClass;

import utils.Utils;

public class KeyDialog extends JFrame implements KeyListener, ActionListener {

    private static final long serialVersionUID = -1636959457509653335L;

    /**
     * The four key segments, from left to right; they are created in initialize, and the listener
     * methods read them.
     */
    private JTextField textKey1;
    private JTextField textKey2;
    private JTextField textKey3;
    private JTextField textKey4;
    private JButton buttonOK;

    public KeyDialog() {
        super("Personal Invoicer Pro - Inserire la chiave di attivazione");

        // The resource path is resolved relative to this class's package.
        URL imageURL = getClass().getResource("icons/icon.png");
        ImageIcon icon = new ImageIcon(imageURL);
        setIconImage(icon.getImage());
    }

    public void initialize() {
        Container contentPane = getContentPane();
        // With a null layout every component needs explicit bounds, and the window size below is
        // worked out from those bounds.
        contentPane.setLayout(null);
        // A throwaway label supplies the look-and-feel default font, from which a bold font of the
        // same name and size is built.
        Font defaultFont = (new JLabel()).getFont();
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());

        JLabel label = new JLabel("Inserire la chiave di attivazione:");
        label.setFont(boldFont);
        JLabel labelLine1 = new JLabel("-");
        JLabel labelLine2 = new JLabel("-");
        JLabel labelLine3 = new JLabel("-");
        textKey1 = new JTextField();
        textKey1.addKeyListener(this);
        textKey2 = new JTextField();
        textKey2.addKeyListener(this);
        textKey3 = new JTextField();
        textKey3.addKeyListener(this);
        textKey4 = new JTextField();
        textKey4.addKeyListener(this);
        buttonOK = new JButton("OK");
        buttonOK.addActionListener(this);

        contentPane.add(label);
        contentPane.add(textKey1);
        contentPane.add(labelLine1);
        contentPane.add(textKey2);
        contentPane.add(labelLine2);
        contentPane.add(textKey3);
        contentPane.add(labelLine3);
        contentPane.add(textKey4);
        contentPane.add(buttonOK);

        Dimension dimLabel = label.getPreferredSize();
        Dimension dimLabelLine = labelLine1.getPreferredSize();
        Dimension dimText = textKey1.getPreferredSize();
        Dimension dimButtonOK = buttonOK.getPreferredSize();

        //step 1: dimensioni del nuovo dialog
        final int TEXT_WIDTH = 50;

        //step 2: setBounds per tutti i componenti
        label.setBounds(10, 10, dimLabel.width, dimLabel.height);
        // Fields sit 30 px under the heading, use a fixed 50 px width and the text field's
        // preferred height; each dash and each next field start 10 px right of the previous
        // component, so x positions chain from left to right.
        textKey1.setBounds(label.getX(), label.getY() + label.getHeight() + 30, TEXT_WIDTH, dimText.height);
        labelLine1.setBounds(textKey1.getX() + textKey1.getWidth() + 10, textKey1.getY(), dimLabelLine.width, dimLabelLine.height);
        textKey2.setBounds(labelLine1.getX() + labelLine1.getWidth() + 10, labelLine1.getY(), TEXT_WIDTH, dimText.height);
        labelLine2.setBounds(textKey2.getX() + textKey2.getWidth() + 10, textKey2.getY(), dimLabelLine.width, dimLabelLine.height);
        textKey3.setBounds(labelLine2.getX() + labelLine2.getWidth() + 10, labelLine2.getY(), TEXT_WIDTH, dimText.height);
        labelLine3.setBounds(textKey3.getX() + textKey3.getWidth() + 10, textKey3.getY(), dimLabelLine.width, dimLabelLine.height);
        textKey4.setBounds(labelLine3.getX() + labelLine3.getWidth() + 10, labelLine3.getY(), TEXT_WIDTH, dimText.height);

        // Worked example with a 5 px dash: fields start at x 10, 85, 160 and 235, the fourth ends
        // at 285, and the panel is 295 wide.
        final int PANEL_WIDTH = textKey4.getX() + textKey4.getWidth() + 10;

        // Centres OK horizontally, e.g. a 60 px button in a 295 px panel gets x (295 - 60) / 2 =
        // 117, placed 20 px below the fields.
        buttonOK.setBounds((PANEL_WIDTH - dimButtonOK.width) / 2, textKey4.getY() + textKey4.getHeight() + 20, dimButtonOK.width, dimButtonOK.height);

        final int PANEL_HEIGHT = buttonOK.getY() + buttonOK.getHeight() + 10;

        // Giving the content pane a preferred size before pack makes the frame fit exactly the
        // computed area plus its decorations.
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        pack();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);
        // With OK as default button, Enter in any field triggers actionPerformed as if OK were
        // clicked.
        getRootPane().setDefaultButton(buttonOK);
        setVisible(true);
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        //do nothing
    }

    /**
     * The check runs on release, after the typed character is already in the field, so focus moves
     * right after the fourth character. The fourth field has no branch because no field follows
     * it.
     */
    private void performActionKeyReleased(KeyEvent ke) {
        Object o = ke.getSource();

        if (o.equals(textKey1)) {
            if (textKey1.getText().length() >= 4) {
                textKey2.requestFocusInWindow();
            }
        } else if (o.equals(textKey2)) {
            if (textKey2.getText().length() >= 4) {
                textKey3.requestFocusInWindow();
            }
        } else if (o.equals(textKey3)) {
            if (textKey3.getText().length() >= 4) {
                textKey4.requestFocusInWindow();
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent ke) {
        // Exceptions are passed to Utils.showException with this window as parent instead of
        // reaching the event dispatch thread.
        try {
            performActionKeyReleased(ke);
        } catch (Exception e) {
            Utils.showException(e, this);
        }
    }

    private void performActionKeyTyped(KeyEvent ke) {
        // The cast holds because this listener is registered only on the four text fields.
        JTextField field = (JTextField) ke.getSource();
        // Consuming the typed event stops the field from inserting the character, which keeps each
        // segment at four characters when typing.
        if (field.getText().length() >= 4) {
            ke.consume();
        }
    }

    @Override
    public void keyTyped(KeyEvent ke) {
        try {
            performActionKeyTyped(ke);
        } catch (Exception e) {
            Utils.showException(e, this);
        }
    }

    private void performAction(ActionEvent ae) throws SQLException, IOException {
        Object o = ae.getSource();

        if (o.equals(buttonOK)) {
            // Segments are joined without separators, e.g. "ABCD", "EFGH", "IJKL", "MNOP" gives
            // "ABCDEFGHIJKLMNOP".
            String key = textKey1.getText() + textKey2.getText() + textKey3.getText() + textKey4.getText();
            if (Utils.checkActivationKeyCorrectness(key)) {
                // Validity is checked only after correctness passes, so the expired message
                // appears only for a key that passed the first check.
                if (Utils.checkActivationKeyValidity(key)) {
                    MainClass.initializeMainFrame(key);
                    // The window closes only after the main frame has been initialized with the
                    // accepted key.
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(this, "Chiave di attivazione scaduta.\n\nPer richiedere una nuova chiave contattare il produttore del software.", "Chiave di attivazione scaduta", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(this, "Chiave di attivazione errata", "Chiave di attivazione errata", JOptionPane.ERROR_MESSAGE);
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
