package userinterface.gestionemovimentipreferitidialog;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Classe descrivente il model della tabella dei movimenti preferiti
 */
public class MovimentoPreferitoModel extends AbstractTableModel{

    private static final long serialVersionUID = -540680224960990572L;
    private ArrayList<String> arr_movs;

    private static String[] COLUMN_NAMES = {"Descrizione"};

    /**
     * Costruttore
     * @param movs ArrayList dei movimenti preferiti da mostrare nella tabella
     */
    public MovimentoPreferitoModel(ArrayList<String> movs)
    {
        // The list is kept by reference; callers replace it through setMovimenti and then fire a
        // data change.
        arr_movs = movs;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        // Throws if the model was built with a null list.
        return arr_movs.size();
    }

    @Override
    public String getColumnName(int col)
    {
        return COLUMN_NAMES[col];
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        // There is only one column, so col is ignored.
        return arr_movs.get(row);
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
        // Every column is reported as String, so the dialog's String renderer applies to the whole
        // table.
        switch(col)
        {
            default: return String.class;
        }
    }

    /**
     * Setta la lista dei movimenti preferiti
     * @param movs La lista dei movimenti preferiti da mostrare
     */
    public void setMovimenti(ArrayList<String> movs)
    {
        arr_movs = movs;
    }

    /**
     * Ritorna la lista dei movimenti preferiti
     * @return La lista dei movimenti preferiti contenuti nella tabella
     */
    public ArrayList<String> getMovimenti()
    {
        return arr_movs;
    }
}
