/*
 * Runnable that calls Utils.packColumns on one JTable and passes any Exception from it, with the
 * GestioneMovimentiDialog, to Utils.showException, so none escapes run().
 */
package userinterface.gestionemovimentidialog;

import javax.swing.JTable;

import utils.Utils;

public class TableRefresher implements Runnable {
	private GestioneMovimentiDialog dialog;
	private JTable table;
	
	public TableRefresher(GestioneMovimentiDialog gmd,JTable t) {
		dialog=gmd;
		table=t;
	}
	
	@Override public void run() {
		try {
			// aggiusta larghezza colonne
			Utils.packColumns(table,1);
		} catch(Exception e) {
			Utils.showException(e,dialog);
		}
	}
}
