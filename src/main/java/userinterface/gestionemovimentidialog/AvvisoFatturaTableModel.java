/*
 * Shows a list of AvvisoFattura objects in a JTable as number, year, date and movement total, one
 * row per element. The list is held by reference, and TableAvvisoFatturaRenderer formats each cell
 * by these same column indexes, so reordering columns here changes how it draws them.
 */
package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class AvvisoFatturaTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 8360072694783619679L;
	private ArrayList<AvvisoFattura> avvisiFatture;
	private static String[] COLUMN_NAMES={"Numero","Anno","Data","Importo movimenti"};
	
	public AvvisoFatturaTableModel(ArrayList<AvvisoFattura> af) {
		avvisiFatture=af;
	}
	
	@Override public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override public int getRowCount() {
		return avvisiFatture.size();
	}

	@Override public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	/**
	 * Declaring column 2 as Date lets a row sorter compare those cells as dates rather than by
	 * their text.
	 */
	@Override public Class<?> getColumnClass(int col) {
		switch(col) {
			case 2:
				return Date.class;
			default:
				return Object.class;
		}
	}

	/**
	 * Indexes outside 0..3 yield the string "ERROR!"; getData() must be non-null or column 2
	 * throws.
	 */
	@Override public Object getValueAt(int row, int col) {
		AvvisoFattura af=avvisiFatture.get(row);
		switch(col) {
			case 0:
				return af.getNumero();
			case 1:
				return af.getAnno();
			case 2:
				return af.getData().getTime();
			case 3:
				return af.getImportoTotale();
		}
		return "ERROR!";
	}
	
	/**
	 * Swaps the reference only; listeners get no table-model event.
	 */
	public void setAvvisiFattura(ArrayList<AvvisoFattura> af) {
		avvisiFatture=af;
	}
	
	public ArrayList<AvvisoFattura> getAvvisiFattura(){
		return avvisiFatture;
	}
}
