/*
 * Shows Fattura objects in seven columns: the invoice's number, year and date, then number, year
 * and date of its invoice notice, then the movement total. Columns 2 and 5 are declared Date so
 * sorting treats them as dates, and TableFatturaRenderer formats them and blanks them when null.
 * The list is held by reference.
 */
package userinterface.gestionemovimentidialog;

import components.Fattura;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class FatturaTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1531105083204078588L;
	private ArrayList<Fattura> fatture;
	private static String[] COLUMN_NAMES={"Numero","Anno","Data","Numero avviso fattura","Anno avviso fattura","Data avviso fattura","Importo movimenti"};
	
	public FatturaTableModel(ArrayList<Fattura> f) {
		fatture=f;
	}
	
	@Override public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override public int getRowCount() {
		return fatture.size();
	}

	@Override public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}
	
	@Override public Class<?> getColumnClass(int col) {
		switch(col) {
			case 2:
			case 5:
				return Date.class;
			default:
				return Object.class;
		}
	}

	/**
	 * Indexes outside 0..6 yield the string "ERROR!".
	 */
	@Override public Object getValueAt(int row, int col) {
		Fattura f=fatture.get(row);
		switch(col) {
			case 0:
				return f.getNumero();
			case 1:
				return f.getAnno();
			case 2:
				return f.getData().getTime();
			case 3:
				return f.getNumeroAvvisoFattura();
			case 4:
				return f.getAnnoAvvisoFattura();
			case 5:
				// An invoice with no notice date gives null instead of throwing; the renderer
				// shows that as an empty cell.
				if(f.getDataAvvisoFattura()!=null)
					return f.getDataAvvisoFattura().getTime();
				return null;
			case 6:
				return f.getImportoTotale();
		}
		return "ERROR!";
	}
	
	/**
	 * Swaps the reference only; no table-model event is fired.
	 */
	public void setFatture(ArrayList<Fattura> f) {
		fatture=f;
	}
	
	public ArrayList<Fattura> getFatture(){
		return fatture;
	}
}
