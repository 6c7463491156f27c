package userinterface.gestionemovimentidialog.movimentinonpagatidialog;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TableMovimentoRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -6071925513624587433L;

    //NumberFormat per i valori numerici
    private static NumberFormat nf = NumberFormat.getNumberInstance();

    //SimpleDateFormat per le date
    private static SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    static
    {
        // Set once in the static block; both formatters are shared by every renderer instance and
        // are not thread-safe, so they rely on rendering staying on the event thread.
        nf.setMaximumFractionDigits(2);
    }

    //Implementazione del metodo di TableCellRenderer
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int col)
    {
        //c (Component) è il componente di default, in modo da lavorare con le funzioni
        //di default ma di assegnare una label personalizzata per la cella
        Component c = super.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, col);

        //Testo da assegnare alla label
        String text;

        //I formati cambiano per ogni colonna (quindi ogni tipo di dato)
        switch(col)
        {
            //Data
            case 0:
                // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds, which
                // is what the model supplies.
                text = df.format(value);
                setHorizontalAlignment(SwingConstants.CENTER);
                break;

            //Importo in euro
            case 2:
                // Values are shown with at most two decimals and the euro sign, using the default
                // locale's grouping.
                text = nf.format(value) +" \u20ac";
                setHorizontalAlignment(SwingConstants.RIGHT);
                break;

            //Il resto lo mostra normalmente.
            default:
                // A null value in this column would throw here.
                text = value.toString();
                setHorizontalAlignment(SwingConstants.LEFT);
        }

        //Settaggio della label con gli spazi di padding
        this.setText(" "+text+" ");
        // The returned component is this renderer itself, so the setText above is what is drawn.
        return c;
    }
}
