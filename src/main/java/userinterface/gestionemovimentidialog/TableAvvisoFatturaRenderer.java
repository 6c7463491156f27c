/*
 * Draws invoice-notice table cells: number and year right-aligned, date as dd/MM/yyyy centred,
 * total with at most two decimals and a euro sign, every text padded by one space each side.
 * Unselected cells get a fixed background from Consts. Each cell also gets an HTML tooltip listing
 * the movements of its notice, fetched from GestioneMovimentiDialog on every render call.
 */
package userinterface.gestionemovimentidialog;

import components.Movimento;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.Consts;

public class TableAvvisoFatturaRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 773854498896080551L;
	private GestioneMovimentiDialog dialog;
	private static NumberFormat nf;
	private static SimpleDateFormat df;
	
	static {
		nf=NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		df=new SimpleDateFormat("dd/MM/yyyy");
	}
	
	public TableAvvisoFatturaRenderer(GestioneMovimentiDialog gmd) {
		dialog=gmd;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int col) {
		// The superclass call sets colours and a default text first; the text, alignment and
		// background set below overwrite them on the same reused component.
		Component c=super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
		String text;
		
		switch(col) {
			case 0:
			case 1:
				text=value.toString();
				setHorizontalAlignment(RIGHT);
				break;
			case 2:
				text=df.format(value);
				setHorizontalAlignment(CENTER);
				break;
			case 3:
				// With at most two fraction digits, 1234.567 shows as 1234.57 plus " €", with
				// digit grouping and decimal mark from the default locale.
				text=nf.format(value)+" \u20ac";
				setHorizontalAlignment(RIGHT);
				break;
			default:
				text=value.toString();
				setHorizontalAlignment(LEFT);
				break;
		}
		
		// se la riga non è selezionata...
		if(!isSelected)
			setBackground(Consts.COLOR_MOVIMENTI_NON_FATTURATI);
		
		setText(" "+text+" ");
		
		// The view row is converted to the model row, so the notice looked up stays right once the
		// table is sorted.
		ArrayList<Movimento> movimenti=dialog.loadMovimentiInAvvisiFattura(table.convertRowIndexToModel(row));
		int len=movimenti.size();
		StringBuilder sb=new StringBuilder("<html><b>Movimenti in questo avviso di fattura:</b><br>");
		for(int j=0;j<len;j++) {
			Movimento m=movimenti.get(j);
			if(j>0) sb.append("<br>");
			// Entries are numbered from 1 and joined with <br>, e.g. "1) desc (dd/MM/yyyy)<br>2)
			// …"; an empty list leaves only the bold heading.
			sb.append(j+1).append(") ").append(m.getDescrizione()).append(" (").append(df.format(m.getData().getTime())).append(")");
		}
		sb.append("</html>");
		
		setToolTipText(sb.toString());
		
		return c;
	}
}
