/*
 * Renders table cells according to the value's type. Integers become right-aligned numbers padded
 * to five digits, ImageIcons become centred icons with no text, and other values become
 * left-aligned text with a space on each side. A null value gives an empty cell.
 */
package userinterface.mainframe;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TableClienteRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 8446434572621366862L;
	private static NumberFormat nf;

    static {
        nf = NumberFormat.getNumberInstance();
        // With at least five integer digits and no grouping, 123 formats as "00123" and 12345
        // stays "12345" with no separator.
        nf.setMinimumIntegerDigits(5);
		nf.setGroupingUsed(false);
    }
    
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		// The superclass call applies the selection colours and focus border first. Each branch
		// then resets text, alignment and icon, because one renderer instance is reused for every
		// cell.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if(value == null) {
            setText("");
            setHorizontalAlignment(LEFT);
            setIcon(null);
		}
		else if(value instanceof Integer) {
            setText(" " + nf.format(value) + " ");
            setHorizontalAlignment(RIGHT);
            setIcon(null);
		}
		else if(value instanceof ImageIcon) {
            setText(null);
            setHorizontalAlignment(CENTER);
            setIcon((ImageIcon)value);
		}	
		else {
            setText(" " + value + " ");
            setHorizontalAlignment(LEFT);
            setIcon(null);
		}
		
		return c;
	}

}
