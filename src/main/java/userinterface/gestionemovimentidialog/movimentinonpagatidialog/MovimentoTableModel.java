package userinterface.gestionemovimentidialog.movimentinonpagatidialog;

import components.Movimento;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Modello dei movimenti, che fornisce le classi corrette delle colonne.
 */
public class MovimentoTableModel extends AbstractTableModel{

    private static final long serialVersionUID = 1520698553118197597L;

    private ArrayList<Movimento> movimenti;

    private static String[] COLUMN_NAMES = {"Data","Descrizione","Importo"};

    public MovimentoTableModel(ArrayList<Movimento> m)
    {
        // The list is kept by reference, so later changes to it appear only after a fire...Changed
        // call.
        movimenti = m;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return movimenti.size();
    }

    @Override
    public String getColumnName(int col)
    {
        return COLUMN_NAMES[col];
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
        //Sono le classi delle colonne non ancora processate, quindi tutte degli oggetti di tipo Object,
        //a meno che non sia una colonna di oggetti di tipo Date.
        switch(col)
        {
            // Only column 0 is reported as Date, so a row sorter orders dates chronologically; the
            // other columns fall back to Object.
            case 0: return Date.class;

            default: return Object.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        Movimento m = movimenti.get(row);

        //Seleziona il valore da ritornare basato sull'indice della colonna
        switch(col)
        {
            // Returns epoch milliseconds as a Long, not a Date, while getColumnClass reports Date
            // for this column; the renderer's SimpleDateFormat accepts a Number, so it still
            // formats correctly.
            case 0: return m.getData().getTime();
            case 1: return m.getDescrizione();
            case 2: return m.getImporto();
        }

        // Reached only when the column index is outside 0..2.
        return "ERROR!";
    }

    public ArrayList<Movimento> getMovimenti()
    {
        return movimenti;
    }

    public void setMovimenti(ArrayList<Movimento> m)
    {
        movimenti = m;
    }
}
