/*
 * Renders every cell of the invoice table with a one-space margin on each side. Number and year
 * are right-aligned, the total is formatted with at most two decimals plus a euro sign and
 * right-aligned, and other columns are left-aligned, with null shown as empty.
 */
package userinterface.elencofatturedialog;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ElencoFattureTableRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 8193517663248479027L;
    /**
     * Shared by all renderer instances and built once with the default locale: for example, 10.5
     * becomes "10.5" or "10,5" depending on that locale.
     */
    private static NumberFormat nf;
    static {
        nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // The superclass call applies selection and focus colors; the text and alignment are then
        // overwritten for the column at hand.
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        String text;
        switch (col) {
            case 0:
                text = value.toString();
                setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case 1:
                text = value.toString();
                setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case 4:
                // Column 4 holds the Float total: 1234.5 is formatted with the locale's grouping,
                // then the euro sign is appended.
                text = nf.format(value) + " \u20ac";
                setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            default:
                // Only the client columns fall here, and a missing name or tax code shows as a
                // blank cell.
                if (value == null) {
                    text = "";
                }
                else {
                    text = value.toString();
                }
                setHorizontalAlignment(SwingConstants.LEFT);
        }

        // lascia uno spazio all'inizio e alla fine del testo
        setText(" " + text + " ");
        // The returned component is this renderer itself, as configured by the superclass call.
        return c;
    }

}
