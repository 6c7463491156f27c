package userinterface.gestionemovimentipreferitidialog;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for the descriptions of the favourite movements: text on the left with one space of
 * padding on both sides, "" for null.
 */
public class TableMovimentoPreferitoRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // The super call sets the colours, font and border for the selection and focus state. Only
        // the alignment and the text are overridden after it, so it must run first.
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        String text = value == null ? "" : value.toString();
        // The same component is reused for every cell, so the alignment is set again on each call.
        setHorizontalAlignment(SwingConstants.LEFT);

        // lascia uno spazio all'inizio e alla fine del testo
        setText(" " + text + " ");
        return c;
    }

}
