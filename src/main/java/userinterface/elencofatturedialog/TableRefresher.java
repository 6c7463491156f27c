/*
 * Wraps a column re-pack of a table in a Runnable so the dialog can queue it on the Swing event
 * thread and show any error over the dialog.
 */
package userinterface.elencofatturedialog;

import javax.swing.JTable;

import utils.Utils;

public class TableRefresher implements Runnable {
    private ElencoFattureDialog dialog;
    private JTable table;

    public TableRefresher(ElencoFattureDialog rfd, JTable t) {
        dialog = rfd;
        table = t;
    }

    public void run() {
        try {
            Utils.packColumns(table, 1);
        }
        catch (Exception e) {
            Utils.showException(e, dialog);
        }
    }
}
