/*
 * Draws movement table cells and marks advance-payment movements. For each cell it converts the
 * view row to a model row, reads isAcconto from the MovimentoTableModel, and uses that flag to
 * choose both the background and whether the text is bold HTML. Dates show as dd/MM/yyyy, amounts
 * with at most two decimals and a euro sign, and a null exemption code as empty text.
 */
package userinterface.gestionemovimentidialog;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.Consts;

public class TableMovimentoRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -9037704433126743347L;
	private static NumberFormat nf;
	private static SimpleDateFormat df;
	
	static {
		nf=NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		df=new SimpleDateFormat("dd/MM/yyyy");
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int col) {
		Component c=super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
		// The table's model must be a MovimentoTableModel, or this cast throws.
		MovimentoTableModel model=(MovimentoTableModel)table.getModel();
		// Sorting changes the view order, so the movement must be looked up by model row.
		int model_row=table.convertRowIndexToModel(row);
		boolean bAcconto=model.getMovimenti().get(model_row).isAcconto();
		String text=null;
		switch(col) {
			case 0:
				text=df.format(value);
				setHorizontalAlignment(CENTER);
				break;
			case 1:
				text=value.toString();
				setHorizontalAlignment(LEFT);
				break;
			case 2:
				text=nf.format(value)+" \u20ac";
				setHorizontalAlignment(RIGHT);
				break;
			// A null exemption code shows as empty text, not "null".
			case 3:
				if(value==null)
					text="";
				else
					text=value.toString();
				setHorizontalAlignment(LEFT);
				break;
			default:
				if(value==null)
					text="";
				else
					text=value.toString();
				setHorizontalAlignment(LEFT);
				break;
		}
		
		// Unselected cells get one of two Consts colours, with acconto taking precedence; selected
		// cells keep the selection colour.
		if(!isSelected) {
			if(bAcconto)
				setBackground(Consts.COLOR_MOVIMENTI_ACCONTO);
			else
				setBackground(Consts.COLOR_MOVIMENTI_NON_FATTURATI);
		}
		
		// Bold needs HTML, and the spaces inside the tags keep the same padding as plain cells.
		if(bAcconto)
			setText("<html> <b>"+text+"</b>"+" </html>");
		else
			setText(" "+text+" ");
		
		return c;
	}
}
