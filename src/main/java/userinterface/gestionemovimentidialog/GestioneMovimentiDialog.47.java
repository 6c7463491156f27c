package userinterface.gestionemovimentidialog;
import com.google.zxing.WriterException;

import components.AvvisoFattura;
import components.Fattura;
import components.NotaDiCredito;
import components.NotaDiDebito;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.sql.SQLException;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import userinterface.mainframe.MainFrame;
import utils.Utils;

/**
 * The dialog is its own listener for actions, window, component and mouse events, and tells
 * sources apart by comparing them with its table fields.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
	private MainFrame mainFrame;
	private JTable tableMovimenti;
	private JTable tableAvvisiFattura;
	private JTable tableNoteDiCredito;
	private JTable tableNoteDiDebito;
	private JTable tableFatture;
	
	private JPopupMenu popupMenuMovimenti;
	private JPopupMenu popupMenuAvvisiFattura;
	private JPopupMenu popupMenuNoteDiCredito;
	private JPopupMenu popupMenuNoteDiDebito;
	private JPopupMenu popupMenuFatture;





	/**
	 * Any exception from an action is shown to the user here instead of escaping into the Swing
	 * event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try {
			performAction(ae);
		}
		catch(Exception e) {
			Utils.showException(e, this);
		}
	}





	@Override
	public void windowActivated(WindowEvent we) {}

	/**
	 * Closing the dialog reloads the clienti table in the main frame, since data may have changed
	 * while the dialog was open.
	 */
	private void performActionWindowClosed() throws SQLException {
		mainFrame.refreshClientiTable();
	}
	@Override
	public void windowClosed(WindowEvent we)
	{
		try {
			performActionWindowClosed();
		}
		catch(Exception e) {
			// The error is shown on the main frame because this dialog has already closed.
			Utils.showException(e, mainFrame);
		}
	}

	@Override
	public void windowClosing(WindowEvent we) {}

	@Override
	public void windowDeactivated(WindowEvent we) {}

	@Override
	public void windowDeiconified(WindowEvent we) {}

	@Override
	public void windowIconified(WindowEvent we) {}

	@Override
	public void windowOpened(WindowEvent we) {}





	/**
	 * Swing reports the popup trigger on press on some platforms and on release on others, so
	 * pressed and released run the same checks. Only one of the two will normally see
	 * isPopupTrigger() true.
	 */
	private void performActionMousePressed(MouseEvent me)
	{
		Object o = me.getSource();
		if ( o.equals(tableMovimenti) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				// rowAtPoint returns -1 when the cursor is below the last row or the table is
				// empty, and then no menu is shown.
				int index = tableMovimenti.rowAtPoint(p);
				if ( index < 0 )
					return;
				// Unlike the other tables, the row under the cursor is not selected here, so the
				// menu opens over whatever selection already exists.
				popupMenuMovimenti.show(tableMovimenti, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableAvvisiFattura) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableAvvisiFattura.rowAtPoint(p);
				if ( index < 0 )
					return;
				// The clicked row becomes the only selected row before the menu opens, so menu
				// actions that read the selection act on that row.
				tableAvvisiFattura.setRowSelectionInterval(index, index);
				popupMenuAvvisiFattura.show(tableAvvisiFattura, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableNoteDiCredito) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableNoteDiCredito.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableNoteDiCredito.setRowSelectionInterval(index, index);
				popupMenuNoteDiCredito.show(tableNoteDiCredito, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableNoteDiDebito) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableNoteDiDebito.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableNoteDiDebito.setRowSelectionInterval(index, index);
				popupMenuNoteDiDebito.show(tableNoteDiDebito, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableFatture) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableFatture.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableFatture.setRowSelectionInterval(index, index);
				popupMenuFatture.show(tableFatture, me.getX(), me.getY());
			}
		}
	}

	/**
	 * Mirrors performActionMousePressed for platforms that fire the popup trigger on release; keep
	 * both in step when changing either.
	 */
	private void performActionMouseReleased(MouseEvent me)
	{
		Object o = me.getSource();
		if ( o.equals(tableMovimenti) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableMovimenti.rowAtPoint(p);
				if ( index < 0 )
					return;
				popupMenuMovimenti.show(tableMovimenti, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableAvvisiFattura) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableAvvisiFattura.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableAvvisiFattura.setRowSelectionInterval(index, index);
				popupMenuAvvisiFattura.show(tableAvvisiFattura, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableNoteDiCredito) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableNoteDiCredito.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableNoteDiCredito.setRowSelectionInterval(index, index);
				popupMenuNoteDiCredito.show(tableNoteDiCredito, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableNoteDiDebito) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableNoteDiDebito.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableNoteDiDebito.setRowSelectionInterval(index, index);
				popupMenuNoteDiDebito.show(tableNoteDiDebito, me.getX(), me.getY());
			}
		}
		else if ( o.equals(tableFatture) ) {
			if ( me.isPopupTrigger() ) {
				Point p = me.getPoint();
				int index = tableFatture.rowAtPoint(p);
				if ( index < 0 )
					return;
				tableFatture.setRowSelectionInterval(index, index);
				popupMenuFatture.show(tableFatture, me.getX(), me.getY());
			}
		}
	}

	/**
	 * A left double-click on a document row opens a preview of that document, and a click on a
	 * header schedules a table refresh. The movimenti table has no double-click action.
	 */
	private void performActionMouseClicked(MouseEvent me) throws HeadlessException, IOException, SQLException, WriterException
	{
		Object o = me.getSource();
		if ( o.equals(tableAvvisiFattura) ) {
			// Only a left double-click opens a preview; single clicks and other buttons are
			// ignored.
			if ( me.getClickCount() == 2 &&  me.getButton() == MouseEvent.BUTTON1 ) {
				Point p = me.getPoint();
				int index = tableAvvisiFattura.rowAtPoint(p);
				if ( index < 0 )
					return;
				// The clicked index is in view order, which differs from model order once the
				// table is sorted or filtered, so it is converted before indexing the model's
				// list.
				int modelRow = tableAvvisiFattura.convertRowIndexToModel(index);
				AvvisoFattura af = ((AvvisoFatturaTableModel)tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);
				previewAvvisoFattura(af);
			}
		}
		else if ( o.equals(tableNoteDiCredito) ) {
			if ( me.getClickCount() == 2 &&  me.getButton() == MouseEvent.BUTTON1 ) {
				Point p = me.getPoint();
				int index = tableNoteDiCredito.rowAtPoint(p);
				if ( index < 0 )
					return;
				int modelRow = tableNoteDiCredito.convertRowIndexToModel(index);
				NotaDiCredito ndc = ((NotaDiCreditoTableModel)tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);
				previewNotaDiCredito(ndc);
			}
		}
		else if ( o.equals(tableNoteDiDebito) ) {
			if ( me.getClickCount() == 2 &&  me.getButton() == MouseEvent.BUTTON1 ) {
				Point p = me.getPoint();
				int index = tableNoteDiDebito.rowAtPoint(p);
				if ( index < 0 )
					return;
				int modelRow = tableNoteDiDebito.convertRowIndexToModel(index);
				NotaDiDebito ndd = ((NotaDiDebitoTableModel)tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);
				previewNotaDiDebito(ndd);
			}
		}
		else if ( o.equals(tableFatture) ) {
			if ( me.getClickCount() == 2 &&  me.getButton() == MouseEvent.BUTTON1 ) {
				Point p = me.getPoint();
				int index = tableFatture.rowAtPoint(p);
				if ( index < 0 )
					return;
				int modelRow = tableFatture.convertRowIndexToModel(index);
				Fattura f = ((FatturaTableModel)tableFatture.getModel()).getFatture().get(modelRow);
				previewFattura(f);
			}
		}
		else if ( o instanceof JTableHeader ) {
			JTableHeader header = (JTableHeader) o;
			TableRefresher tr = new TableRefresher(this, header.getTable());
			SwingUtilities.invokeLater(tr);
		}
	}
	@Override
	public void mouseClicked(MouseEvent me)
	{
		try {
			performActionMouseClicked(me);
		}
		catch(Exception e) {
			Utils.showException(e, this);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {}

	@Override
	public void mouseExited(MouseEvent me) {}

	@Override
	public void mousePressed(MouseEvent me)
	{
		try {
			performActionMousePressed(me);
		}
		catch(Exception e) {
			Utils.showException(e, this);
		}
	}


	@Override
	public void mouseReleased(MouseEvent me)
	{
		try {
			performActionMouseReleased(me);
		}
		catch(Exception e) {
			Utils.showException(e, this);
		}
	}


	/**
	 * The mail settings are read from the main frame on each call, so later changes made there are
	 * seen here.
	 */
	public String getMailUser() {
		return mainFrame.getMailUser();
	}

	public String getMailPassword() {
		return mainFrame.getMailPassword();
	}

	public int getMailPort() {
		return mainFrame.getMailPort();
	}

	public boolean isMailSSL() {
		return mainFrame.isMailSSL();
	}
}
