/*
 * Shows credit notes as their own number, year and date, then number, year and date of the invoice
 * they refer to, then the total. TableNotaDiCreditoRenderer relies on this column order: it blanks
 * non-positive numbers and null dates. The list is held by reference, and setNoteDiCredito
 * replaces it without notifying the table.
 */
package userinterface.gestionemovimentidialog;

import components.NotaDiCredito;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class NotaDiCreditoTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 3352527707159671860L;
	private ArrayList<NotaDiCredito> note_di_credito;
	private static String[] COLUMN_NAMES={"Numero","Anno","Data","Numero fattura","Anno fattura","Data fattura","Totale"};
	
	public NotaDiCreditoTableModel(ArrayList<NotaDiCredito> ndc) {
		note_di_credito=ndc;
	}
	
	@Override public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override public int getRowCount() {
		return note_di_credito.size();
	}

	@Override	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	/**
	 * Columns 2 and 5 are Date so a sorter compares them as dates.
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
	 * Indexes outside 0..6 yield the string "ERROR!".
	 */
	@Override public Object getValueAt(int row, int col) {
		NotaDiCredito ndc=note_di_credito.get(row);
		switch(col) {
			case 0:
				return ndc.getNumero();
			case 1:
				return ndc.getAnno();
			case 2:
				return ndc.getData().getTime();
			case 3:
				return ndc.getNumeroFattura();
			case 4:
				return ndc.getAnnoFattura();
			case 5:
				// A note with no invoice date gives null here; the rest of the row still fills
				// normally.
				if(ndc.getDataFattura()!=null)
					return ndc.getDataFattura().getTime();
				return null;
			case 6:
				return ndc.getImportoTotale();
		}
		return "ERROR!";
	}
	
	/**
	 * Reference swap only.
	 */
	public void setNoteDiCredito(ArrayList<NotaDiCredito> ndc) {
		note_di_credito=ndc;
	}
	
	public ArrayList<NotaDiCredito> getNoteDiCredito(){
		return note_di_credito;
	}
}
