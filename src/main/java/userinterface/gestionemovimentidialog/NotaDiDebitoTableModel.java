/*
 * Shows debit notes in the same seven columns as the credit-note model: own number, year, date,
 * then the referenced invoice's number, year and date, then the total. TableNotaDiDebitoRenderer
 * depends on this order to pick integer, date and money formatting. The list is held by reference
 * and replaced by setNoteDiDebito without any table event.
 */
package userinterface.gestionemovimentidialog;

import components.NotaDiDebito;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class NotaDiDebitoTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 996533492787946366L;
	private ArrayList<NotaDiDebito> note_di_debito;
	private static String[] COLUMN_NAMES={"Numero","Anno","Data","Numero fattura","Anno fattura","Data fattura","Totale"};
	
	public NotaDiDebitoTableModel(ArrayList<NotaDiDebito> ndd) {
		note_di_debito=ndd;
	}
	
	@Override public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override public int getRowCount() {
		return note_di_debito.size();
	}

	@Override	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	/**
	 * Columns 2 and 5 declared Date so sorting compares them as dates.
	 */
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
	 * Indexes outside 0..6 return "ERROR!".
	 */
	@Override public Object getValueAt(int row, int col) {
		NotaDiDebito ndd=note_di_debito.get(row);
		switch(col) {
			case 0:
				return ndd.getNumero();
			case 1:
				return ndd.getAnno();
			case 2:
				return ndd.getData().getTime();
			case 3:
				return ndd.getNumeroFattura();
			case 4:
				return ndd.getAnnoFattura();
			case 5:
				// No invoice date yields null instead of a NullPointerException.
				if(ndd.getDataFattura()!=null)
					return ndd.getDataFattura().getTime();
				return null;
			case 6:
				return ndd.getImportoTotale();
		}
		return "ERROR!";
	}
	
	public void setNoteDiDebito(ArrayList<NotaDiDebito> ndc) {
		note_di_debito=ndc;
	}
	
	public ArrayList<NotaDiDebito> getNoteDiDebito(){
		return note_di_debito;
	}
}
