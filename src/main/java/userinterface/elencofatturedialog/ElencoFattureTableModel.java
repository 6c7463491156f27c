/*
 * Adapts a list of `ElencoFattureRow` to a five-column Swing table model. Its column order must
 * match `COLUMN_NAMES` and the column cases in `ElencoFattureTableRenderer`.
 */
package userinterface.elencofatturedialog;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ElencoFattureTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 437511664038010748L;
    private ArrayList<ElencoFattureRow> rows;
    private static String[] COLUMN_NAMES = {"Numero", "Anno", "Denominazione Cliente", "C.F. Cliente", "Totale"};

    public ElencoFattureTableModel(ArrayList<ElencoFattureRow> r) {
        rows = r;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    /**
     * Returns boxed number, year and total values, and strings for the client columns; a column
     * index outside 0 to 4 yields the text "ERROR!".
     */
    @Override
    public Object getValueAt(int row, int col) {
        ElencoFattureRow r = rows.get(row);
        switch (col) {
            case 0:
                return r.getNumero();
            case 1:
                return r.getAnno();
            case 2:
                return r.getDenominazioneCliente();
            case 3:
                return r.getCFCliente();
            case 4:
                return r.getTotale();
        }
        return "ERROR!";
    }

    /**
     * Replaces the list reference without notifying listeners; the caller must fire a change event
     * afterwards, as `ricercaFatture` does.
     */
    public void setRows(ArrayList<ElencoFattureRow> rs) {
        this.rows = rs;
    }

    /**
     * Returns the model's own list, which the dialog indexes with model row numbers to find the
     * double-clicked invoice.
     */
    public ArrayList<ElencoFattureRow> getRows() {
        return rows;
    }

}
