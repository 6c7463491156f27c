/*
 * Sets the keyboard focus order for the login window as one cycle: user field, password field, OK,
 * create-user button, close button, then back to the user field. getComponentBefore walks the same
 * cycle backwards. The user field is both the first and the default component, and the close
 * button is the last. The container argument is ignored, and components are matched with equals
 * against the references given to the constructor.
 */
package userinterface.logindialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class MyFocusTraversalPolicy extends FocusTraversalPolicy {

    private JTextField textUser;
    private JPasswordField textPassword;
    private JButton buttonOK;
    private JButton buttonCreaUtente;
    private JButton buttonChiudi;

    public MyFocusTraversalPolicy(JTextField txtUser, JPasswordField txtPassword, JButton btnOK, JButton btnCreaUtente, JButton btnChiudi) {
        super();
        this.textUser = txtUser;
        this.textPassword = txtPassword;
        this.buttonOK = btnOK;
        this.buttonCreaUtente = btnCreaUtente;
        this.buttonChiudi = btnChiudi;
    }

    @Override
    public Component getComponentAfter(Container cont, Component comp) {
        if (comp.equals(textUser)) {
            return textPassword;
        } else if (comp.equals(textPassword)) {
            return buttonOK;
        } else if (comp.equals(buttonOK)) {
            return buttonCreaUtente;
        } else if (comp.equals(buttonCreaUtente)) {
            return buttonChiudi;
        } else if (comp.equals(buttonChiudi)) {
            return textUser;
        }

        // A component outside the five gets no successor.
        return null;
    }

    @Override
    public Component getComponentBefore(Container cont, Component comp) {
        if (comp.equals(textUser)) {
            return buttonChiudi;
        } else if (comp.equals(textPassword)) {
            return textUser;
        } else if (comp.equals(buttonOK)) {
            return textPassword;
        } else if (comp.equals(buttonCreaUtente)) {
            return buttonOK;
        } else if (comp.equals(buttonChiudi)) {
            return buttonCreaUtente;
        }

        return null;
    }

    @Override
    public Component getDefaultComponent(Container cont) {
        // This is where focus lands when the window first opens.
        return textUser;
    }

    @Override
    public Component getFirstComponent(Container cont) {
        return textUser;
    }

    @Override
    public Component getLastComponent(Container cont) {
        return buttonChiudi;
    }
}
