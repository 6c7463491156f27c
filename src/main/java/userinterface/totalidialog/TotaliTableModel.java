/*
 * Exposes a list of TotaliRow objects to a JTable as six fixed columns, reading each cell straight
 * from the row's getters at render time.
 */
package userinterface.totalidialog;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class TotaliTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 7214319896510248676L;

	private ArrayList<TotaliRow> rows;
	private static String[] COLUMN_NAMES = {
		"Denominazione",
		"Codice Fiscale",
		"Partita IVA",
		"Imponibili",
		"IVA",
		"Ritenute d'acconto"
	};

	/**
	 * The list is kept by reference, so later edits to it show up in the table once it repaints.
	 */
	public TotaliTableModel(ArrayList<TotaliRow> r) {
		rows = r;
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}
	public int getRowCount() {
		return rows.size();
	}
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}
	/**
	 * Column index maps to a getter in COLUMN_NAMES order; amounts come back as boxed Float, and
	 * an index outside 0..5 returns the string ERROR! instead of throwing.
	 */
	public Object getValueAt(int row, int col) {
		TotaliRow r = rows.get(row);
		switch(col) {
		case 0:
			return r.getDenominazioneCliente();
		case 1:
			return r.getCFCliente();
		case 2:
			return r.getPartitaIVA();
		case 3:
			return r.getFatturato();
		case 4:
			return r.getIVA();
		case 5:
			return r.getRitenutaAcconto();
		default:
			return "ERROR!";
		}
	}

	/**
	 * No table event is fired here, so callers must notify listeners themselves for the JTable to
	 * redraw with the new list.
	 */
	public void setRows(ArrayList<TotaliRow> rs) {
		this.rows = rs;
	}

	public ArrayList<TotaliRow> getRows() {
		return this.rows;
	}
}
