/*
 * Draws debit-note table cells, with no tooltip and no background change. Integer columns are
 * right-aligned and blank when zero or negative, the two date columns are centred dd/MM/yyyy and
 * blank when null, and the total shows at most two decimals plus a euro sign. Every text gets a
 * space of padding on each side.
 */
package userinterface.gestionemovimentidialog;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TableNotaDiDebitoRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 8584196186391185049L;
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
		String text;
		
		switch(col) {
			case 0:
			case 1:
			case 3:
			case 4:
				// Unboxing requires an Integer here; -1 or 0 renders blank.
				int i=(Integer)value;
				if(i<=0)
					text="";
				else
					text=value.toString();
				setHorizontalAlignment(RIGHT);
				break;
			case 2:
			case 5:
				if(value==null)
					text="";
				else {
					Date d=(Date)value;
					text=df.format(d);
				}
				setHorizontalAlignment(CENTER);
				break;
			case 6:
				// 2.005 prints with at most two decimals, rounded by NumberFormat's default mode.
				text=nf.format(value)+" \u20ac";
				setHorizontalAlignment(RIGHT);
				break;
			default:
				if(value==null)
					text="";
				else
					text=value.toString();
				setHorizontalAlignment(LEFT);
				break;
		}
		
		setText(" "+text+" ");
		return c;
	}
}
