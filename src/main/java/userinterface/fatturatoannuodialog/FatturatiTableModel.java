/*
 * Exposes a list of FatturatoAnnuoRow objects to a Swing JTable as four read-only columns, one row
 * per list element. The list reference passed in is kept as is, so the table reads whatever that
 * list holds when it next asks for values.
 */
package userinterface.fatturatoannuodialog;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class FatturatiTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 437511664038010748L;
	private ArrayList<FatturatoAnnuoRow> rows;
	private static String[] COLUMN_NAMES={"Denominazione","Codice Fiscale","Partita IVA","Fatturato"};
	
	public FatturatiTableModel(ArrayList<FatturatoAnnuoRow> r) {
		rows=r;
	}
	
	@Override public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override public int getRowCount() {
		return rows.size();
	}
	
	@Override public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	/**
	 * Column indexes outside 0..3 fall through to the string "ERROR!", and a row index outside the
	 * list throws from ArrayList.get.
	 */
	@Override public Object getValueAt(int row, int col) {
		FatturatoAnnuoRow r=rows.get(row);
		switch(col) {
			case 0:
				return r.getDenominazioneCliente();
			case 1:
				return r.getCFCliente();
			case 2:
				return r.getPICliente();
			case 3:
				return r.getFatturato();
		}
		return "ERROR!";
	}
	
	/**
	 * Only the reference is swapped; no table-model event is fired here.
	 */
	public void setRows(ArrayList<FatturatoAnnuoRow> rs) {
		rows=rs;
	}
	
	public ArrayList<FatturatoAnnuoRow> getRows(){
		return rows;
	}
}
