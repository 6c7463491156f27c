/*
 * Draws invoice table cells: integer columns right-aligned and blank when zero or negative, both
 * date columns as dd/MM/yyyy and blank when null, the total with at most two decimals and a euro
 * sign. The background is left as the superclass sets it. Each cell's tooltip lists, in HTML, the
 * movements of that invoice as the dialog returns them for the model row.
 */
package userinterface.gestionemovimentidialog;

import components.Movimento;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TableFatturaRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 5555685718829455620L;
	private GestioneMovimentiDialog dialog;
	private static NumberFormat nf;
	private static SimpleDateFormat df;
	
	static {
		nf=NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		df=new SimpleDateFormat("dd/MM/yyyy");
	}
	
	public TableFatturaRenderer(GestioneMovimentiDialog gmd) {
		dialog=gmd;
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
				// Columns 0, 1, 3 and 4 must hold an Integer; 0 or -1 prints as an empty cell.
				int i=(Integer)value;
				if(i<=0)
					text="";
				else
					text=value.toString();
				setHorizontalAlignment(RIGHT);
				break;
			case 2:
			case 5:
				// Column 5 is null for an invoice without a notice date; FatturaTableModel returns
				// null there.
				if(value==null)
					text="";
				else {
					Date d=(Date)value;
					text=df.format(d);
				}
				setHorizontalAlignment(CENTER);
				break;
			case 6:
				// 99.999 rounds to 100 and shows as "100 €", since only the maximum fraction
				// digits are limited.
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
		
		// The view row is converted to the model row, so the tooltip stays right once the table is
		// sorted.
		ArrayList<Movimento> movimenti=dialog.loadMovimentiInFatture(table.convertRowIndexToModel(row));
		int len=movimenti.size();
		StringBuilder sb=new StringBuilder("<html><b>Movimenti in questa fattura:</b><br>");
		for(int j=0;j<len;j++) {
			Movimento m=movimenti.get(j);
			if(j>0) sb.append("<br>");
			// Numbered from 1 and joined with <br>; no movements leaves only the heading.
			sb.append(j+1).append(") ").append(m.getDescrizione()).append(" (").append(df.format(m.getData().getTime())).append(")");
		}
		sb.append("</html>");
		
		setToolTipText(sb.toString());
		
		return c;
	}
}
