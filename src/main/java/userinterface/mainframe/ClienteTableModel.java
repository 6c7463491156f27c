/*
 * Adapts a list of Cliente objects to a Swing table, with one list element per row and one getter
 * per column heading in getValueAt. The list is held by reference, so setClienti swaps the rows
 * that are read. Column 6 is typed Integer and column 10 ImageIcon so that a type-aware renderer
 * can format them; the last column shows one of two MainFrame icons chosen by the arrears flag.
 */
package userinterface.mainframe;

import components.Cliente;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class ClienteTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 7095284425112563995L;
	private ArrayList<Cliente> clienti;
	/**
	 * The position of each heading must match the case numbers in getColumnClass and getValueAt,
	 * and getSearchColumnNames relies on the icon column being last.
	 */
	private static String[] COLUMN_NAMES = {"Denominazione", "Codice Fiscale", "Partita Iva",
		"Indirizzo", "Comune", "Provincia", "C. A. P.", "Telefono", "Fax", 
		"E-mail", "Stato Arretrati"};
	
	public ClienteTableModel(ArrayList<Cliente> c) {
		clienti = c;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}
	
	@Override
	public int getRowCount() {
		return clienti.size();
	}
	
	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}
	
	@Override
	public Class<?> getColumnClass(int col) {
		switch(col) {
		case 6: //C.A.P.
			return Integer.class;
		case 10: //Stato Arretrati
			return ImageIcon.class;
		default:
			return String.class;
		}
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		Cliente c = clienti.get(row);
		switch(col) {
		case 0: return c.getDenominazione();
		case 1: return c.getCF();
		case 2: return c.getPI();
		case 3: return c.getIndirizzo();
		case 4: return c.getComune();
		case 5: return c.getProvincia();
		case 6: return c.getCAP();
		case 7: return c.getTelefono();
		case 8: return c.getFax();
		case 9: return c.getEmail();
		case 10: return (c.getArretrati()? MainFrame.iconSiArretrati:MainFrame.iconNoArretrati);
		default:
			return "ERROR!";
		}
	}

	public void setClienti(ArrayList<Cliente> c) {
		clienti = c;
	}
	
	public ArrayList<Cliente> getClienti() {
		return clienti;
	}
	
	public static String[] getSearchColumnNames() {
		// Copies all but the last heading, so the eleven names give ten, leaving out the arrears
		// icon column.
		return Arrays.copyOf(COLUMN_NAMES, COLUMN_NAMES.length - 1);
	}
	
}
