package userinterface.fatturatoannuodialog;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for every column: the fatturato goes on the right with
 * two decimals and the euro sign, text goes on the left, and each cell gets one space of padding
 * on both sides.
 */
public class FatturatiTableRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    private static NumberFormat nf;
    static {
        nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        String text;
        if (value == null) {
            text = "";
            setHorizontalAlignment(SwingConstants.LEFT);
        }
        else if (col == 3) {
            text = nf.format(value) + " \u20ac";
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else {
            text = value.toString();
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        // lascia uno spazio all'inizio e alla fine del testo
        setText(" " + text + " ");
        return c;
    }

}
