package userinterface.gestionemovimentidialog;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements
		ComponentListener, ActionListener, WindowListener, MouseListener {

	private JTabbedPane tabbedPane;

	private JPanel panelMovimentiFatture;
	private JPanel panelNoteCreditoDebito;

	private JLabel labelTabellaAvvisiFattura;
	private JLabel labelTabellaFatture;
	private JLabel labelDuePunti;
	private JLabel labelTabellaNoteDiCredito;
	private JLabel labelTabellaNoteDiDebito;

	private JTable tableMovimenti;
	private JScrollPane scrollPaneMovimenti;
	
	private JTable tableAvvisiFattura;
	private JScrollPane scrollPaneAvvisiFattura;
	
	private JTable tableNoteDiCredito;
	private JScrollPane scrollPaneNoteDiCredito;
	
	private JTable tableNoteDiDebito;
	private JScrollPane scrollPaneNoteDiDebito;
	
	private JTable tableFatture;
	private JScrollPane scrollPaneFatture;
	private JComboBox<Integer> comboAnnoFatture;
	
	@Override
	public void componentHidden(ComponentEvent ce) {
	}

	@Override
	public void componentMoved(ComponentEvent ce) {
		
	}
	
	/**
	 * Lays out both tabs relative to the current content pane size; called on every resize.
	 */
	private void resize(){
		
		Container contentPane=this.getContentPane();
		
		int WIDTH=contentPane.getWidth();
		int HEIGHT=contentPane.getHeight();
		
		int tabbedPaneOldWidth=tabbedPane.getWidth();
		int tabbedPaneOldHeight=tabbedPane.getHeight();
		
		// The tab pane fills the content pane with a 10 px right and bottom margin, keeping its
		// current origin; its growth is measured next so the panels can grow by the same delta.
		tabbedPane.setBounds(tabbedPane.getX(), tabbedPane.getY(),
				(WIDTH-10), (HEIGHT-tabbedPane.getY()-10));	
		
		int offsetWidth=tabbedPane.getWidth()-tabbedPaneOldWidth;
		int offsetHeight=tabbedPane.getHeight()-tabbedPaneOldHeight;
		
		// Panels grow by the tab pane's delta instead of being set absolutely, so any initial
		// inset between panel and tab area is preserved across resizes.
		panelMovimentiFatture.setBounds(
				panelMovimentiFatture.getX(),
				panelMovimentiFatture.getY(),

				panelMovimentiFatture.getWidth()+offsetWidth,
				panelMovimentiFatture.getHeight()+offsetHeight);
		
		panelNoteCreditoDebito.setBounds(
				panelNoteCreditoDebito.getX(),
				panelNoteCreditoDebito.getY(),

				panelNoteCreditoDebito.getWidth()+offsetWidth,
				panelNoteCreditoDebito.getHeight()+offsetHeight);

		// each panel stacks two tables, each with a label above it
		final int TABLE_HEIGHT=(panelMovimentiFatture.getHeight()-labelTabellaAvvisiFattura.getHeight()*2-20-15)/2;
		
		// Scroll panes are widened to the tab area's right edge minus a 10 px margin, not to the
		// panel width, so the grid follows the tab pane's new width.
		scrollPaneMovimenti.setBounds(scrollPaneMovimenti.getX(), scrollPaneMovimenti.getY(),
				tabbedPane.getWidth()-scrollPaneMovimenti.getX()-10, TABLE_HEIGHT);
		
		labelTabellaAvvisiFattura.setBounds(labelTabellaAvvisiFattura.getX(), scrollPaneMovimenti.getY()+
				scrollPaneMovimenti.getHeight()+10,
				labelTabellaAvvisiFattura.getWidth(), labelTabellaAvvisiFattura.getHeight());
		
		scrollPaneAvvisiFattura.setBounds(scrollPaneAvvisiFattura.getX(), labelTabellaAvvisiFattura.getY()+
				labelTabellaAvvisiFattura.getHeight()+5,
				scrollPaneAvvisiFattura.getWidth(), TABLE_HEIGHT);
		
		labelTabellaFatture.setBounds(labelTabellaFatture.getX(), labelTabellaAvvisiFattura.getY(),
				labelTabellaFatture.getWidth(), labelTabellaFatture.getHeight());
		
		// The combo is lifted 3 px above the label so their text lines up.
		comboAnnoFatture.setBounds(comboAnnoFatture.getX(), labelTabellaFatture.getY()-3,
				comboAnnoFatture.getWidth(), comboAnnoFatture.getHeight());
		
		labelDuePunti.setBounds(comboAnnoFatture.getX()+comboAnnoFatture.getWidth()+5,
				labelTabellaFatture.getY(),
				labelDuePunti.getWidth(), labelDuePunti.getHeight());
		
		// The invoices table starts at its own x but ends exactly where the movements table ends,
		// so both right columns share one right edge.
		scrollPaneFatture.setBounds(scrollPaneFatture.getX(), scrollPaneAvvisiFattura.getY(),
				(scrollPaneMovimenti.getWidth()+scrollPaneMovimenti.getX())-scrollPaneFatture.getX(), TABLE_HEIGHT);
		
		scrollPaneNoteDiCredito.setBounds(labelTabellaNoteDiCredito.getX(), scrollPaneNoteDiCredito.getY(),
				scrollPaneMovimenti.getWidth(), TABLE_HEIGHT);
		
		labelTabellaNoteDiDebito.setBounds(labelTabellaNoteDiDebito.getX(), scrollPaneNoteDiCredito.getY()+
				scrollPaneNoteDiCredito.getHeight()+10,
				labelTabellaNoteDiDebito.getWidth(), labelTabellaNoteDiDebito.getHeight());
		
		scrollPaneNoteDiDebito.setBounds(scrollPaneNoteDiDebito.getX(), labelTabellaNoteDiDebito.getY()+
				labelTabellaNoteDiDebito.getHeight()+5,
				scrollPaneNoteDiCredito.getWidth(), TABLE_HEIGHT);

		// Columns are repacked after bounds change so widths fit the new viewport before the
		// scroll panes are revalidated.
		Utils.packColumns(tableMovimenti, 1);
		Utils.packColumns(tableAvvisiFattura, 1);
        Utils.packColumns(tableNoteDiCredito, 1);
        Utils.packColumns(tableNoteDiDebito, 1);
        Utils.packColumns(tableFatture, 1);
		
		scrollPaneMovimenti.validate();
		scrollPaneAvvisiFattura.validate();
		scrollPaneNoteDiCredito.validate();
		scrollPaneNoteDiDebito.validate();
		scrollPaneFatture.validate();
	}
	
	@Override
	public void componentResized(ComponentEvent ce) {
		// Any layout error is shown to the user rather than propagated out of the event thread.
		try{
			resize();
		}catch(Exception e){
			Utils.showException(e,this);
		}
	}

	@Override
	public void componentShown(ComponentEvent ce) {
	}
}
