/*
 * Shows Movimento objects as date, description, amount and exemption code. getMovimenti returns
 * the held list itself, which TableMovimentoRenderer reads by model row index to fetch each
 * movement's isAcconto flag.
 */
package userinterface.gestionemovimentidialog;

import components.Movimento;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class MovimentoTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -35710384587264820L;
	private ArrayList<Movimento> movimenti;
	private static String[] COLUMN_NAMES={"Data","Descrizione","Importo","Codice Esenzione"};
	
	public MovimentoTableModel(ArrayList<Movimento> m) {
		movimenti=m;
	}
	
	@Override public int getColumnCount() {
		return COLUMN_NAMES.length;
	}
	
	@Override public int getRowCount() {
		return movimenti.size();
	}
	
	@Override public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	/**
	 * Only column 0 is declared Date, so a sorter compares dates there and treats every other
	 * column as plain Object.
	 */
	@Override public Class<?> getColumnClass(int col) {
		switch(col) {
			case 0:
				return Date.class;
		}
		return Object.class;
	}

	/**
	 * Indexes outside 0..3 yield "ERROR!". Column 3 may be null, which the renderer prints as
	 * empty.
	 */
	@Override public Object getValueAt(int row, int col) {
		Movimento m=movimenti.get(row);
		switch(col) {
			case 0:
				return m.getData().getTime();
			case 1:
				return m.getDescrizione();
			case 2:
				return m.getImporto();
			case 3:
				return m.getCodiceEsenzione();
		}
		return "ERROR!";
	}
	
	public ArrayList<Movimento> getMovimenti(){
		return movimenti;
	}
	
	/**
	 * Swaps the reference only; no table-model event is fired.
	 */
	public void setMovimenti(ArrayList<Movimento> m) {
		movimenti=m;
	}
}
