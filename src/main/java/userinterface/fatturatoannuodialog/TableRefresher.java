/*
 * Runnable that calls Utils.packColumns on one JTable and hands any Exception it raises, with the
 * FatturatoAnnuoDialog, to Utils.showException, so none escapes run().
 */
package userinterface.fatturatoannuodialog;

import javax.swing.JTable;

import utils.Utils;

public class TableRefresher implements Runnable {
	private FatturatoAnnuoDialog dialog;
	private JTable table;
	
	public TableRefresher(FatturatoAnnuoDialog fad,JTable t) {
		dialog=fad;
		table=t;
	}
	
	public void run() {
		try {
			// aggiusta larghezza colonne
			Utils.packColumns(table,1);
		} catch(Exception e) {
			Utils.showException(e,dialog);
		}
	}
}
