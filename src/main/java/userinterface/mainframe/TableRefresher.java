/*
 * Resizes the table's columns through Utils.packColumns, showing any exception as a dialog over
 * the main frame instead of letting it propagate.
 */
package userinterface.mainframe;

import javax.swing.JTable;

import utils.Utils;

public class TableRefresher implements Runnable {
	private MainFrame mainFrame;
	private JTable table;
	
	public TableRefresher(MainFrame mf, JTable t) {
		mainFrame = mf;
		table = t;
	}
	
	@Override
	public void run() {
		try {
			Utils.packColumns(table, 1);
		}
		catch(Exception e){
			Utils.showException(e, mainFrame);
		}
	}
}
