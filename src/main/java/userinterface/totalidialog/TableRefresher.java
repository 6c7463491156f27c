/*
 * Runnable that packs the given table's columns through Utils.packColumns and shows any exception
 * it throws over the TotaliDialog.
 */
package userinterface.totalidialog;

import javax.swing.JTable;

import utils.Utils;

public class TableRefresher implements Runnable {
	private TotaliDialog dialog;
	private JTable table;

	public TableRefresher(TotaliDialog tid, JTable t) {
		dialog = tid;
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
