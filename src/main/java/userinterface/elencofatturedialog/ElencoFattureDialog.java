/*
 * Shows a modal dialog listing a firm's invoices for one year chosen in a spinner. `initialize`
 * must run after the constructor: it stores the firm, builds an absolute layout and finally shows
 * the dialog. Pressing Visualizza (or Enter) runs a Derby query that joins invoices with clients
 * by firm VAT code and year. The rows are sorted and pushed into the shared table model.
 * Double-clicking a row closes the dialog and asks the main frame to open the movements dialog for
 * that row's client, while header clicks re-pack the column widths.
 */
package userinterface.elencofatturedialog;

import components.Cliente;
import components.Ditta;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import userinterface.mainframe.MainFrame;

import utils.Utils;

public class ElencoFattureDialog extends JDialog implements ActionListener, MouseListener {
    private static final long serialVersionUID = 4230357668079660818L;
    private MainFrame mainFrame;
    /**
     * Set in `initialize` and read by the query and by the client navigation, so neither may run
     * before `initialize`.
     */
    private Ditta ditta;
    private JSpinner spinnerAnno;
    private JTable tableFatture;
    private JButton buttonVisualizza;
    private JButton buttonChiudi;


    public ElencoFattureDialog(MainFrame mf) {
        super(mf, "Personal Invoicer Pro - Elenco progressivo fatture", true);
        mainFrame = mf;
    }

    /**
     * Builds all components, lays them out with fixed coordinates derived from preferred sizes,
     * and shows the dialog; because the dialog is modal, the final `setVisible(true)` blocks the
     * caller until the dialog is closed.
     */
    public void initialize(Ditta d) {
        this.ditta = d;
        Container contentPane = getContentPane();
        contentPane.setLayout(null);

        JLabel labelElencoFatture = new JLabel("<html><b>Elenco progressivo delle fatture</b></html>");
        JLabel labelAnno = new JLabel("Anno:");

        GregorianCalendar cal = new GregorianCalendar();
        // The spinner starts at the current year and is bounded from 50 years back to one year
        // ahead: if the clock reads year Y, the allowed range is Y-50 to Y+1.
        SpinnerNumberModel spinnerAnnoModel = new SpinnerNumberModel(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR) - 50, cal.get(Calendar.YEAR) + 1, 1);
        spinnerAnno = new JSpinner(spinnerAnnoModel);
        // The "#" pattern shows the year without a grouping separator, which the default number
        // editor would otherwise insert.
        spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno, "#"));

        // The table starts empty; the query later replaces its row list through the same model
        // instance.
        ElencoFattureTableModel model = new ElencoFattureTableModel(new ArrayList<ElencoFattureRow>());

        ElencoFattureTableRenderer renderer = new ElencoFattureTableRenderer();
        tableFatture = new JTable(model);
        tableFatture.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableFatture.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableFatture.getTableHeader().setReorderingAllowed(false);
        // The automatic row sorter lets view order differ from model order, so any view row index
        // must be converted before indexing the model's list.
        tableFatture.setAutoCreateRowSorter(true);
        tableFatture.setFillsViewportHeight(true);
        tableFatture.setShowGrid(true);
        tableFatture.setRowHeight(22);
        tableFatture.setDefaultRenderer(Object.class, renderer);
        // The header and the table body share this dialog as listener; `performActionMouseClicked`
        // tells them apart by the event source.
        tableFatture.getTableHeader().addMouseListener(this);
        tableFatture.addMouseListener(this);
        JScrollPane scrollPane = new JScrollPane(tableFatture);
        Color tableBackground = tableFatture.getBackground();
        scrollPane.getViewport().setBackground(tableBackground);
        Utils.packColumns(tableFatture, 1);

        URL imageURL=getClass().getResource("icons/visualizza.png");
        ImageIcon icon=new ImageIcon(imageURL);
        buttonVisualizza = new JButton("Visualizza", icon);
        buttonVisualizza.addActionListener(this);

        buttonChiudi = new JButton("Chiudi");
        buttonChiudi.addActionListener(this);

        contentPane.add(labelElencoFatture);
        contentPane.add(labelAnno);
        contentPane.add(spinnerAnno);
        contentPane.add(buttonVisualizza);
        contentPane.add(scrollPane);
        contentPane.add(buttonChiudi);

        Dimension dimLabelElencoFatture = labelElencoFatture.getPreferredSize();
        Dimension dimLabelAnno = labelAnno.getPreferredSize();
        Dimension dimSpinnerAnno = spinnerAnno.getPreferredSize();
        Dimension dimButtonVisualizza = buttonVisualizza.getPreferredSize();
        Dimension dimButtonChiudi = buttonChiudi.getPreferredSize();

        labelElencoFatture.setBounds(10, 10, dimLabelElencoFatture.width, dimLabelElencoFatture.height);
        labelAnno.setBounds(labelElencoFatture.getX(), labelElencoFatture.getY() + labelElencoFatture.getHeight() + 10, dimLabelAnno.width, dimLabelAnno.height);
        spinnerAnno.setBounds(labelAnno.getX() + labelAnno.getWidth() + 10, labelAnno.getY(), dimSpinnerAnno.width, dimSpinnerAnno.height);
        buttonVisualizza.setBounds(spinnerAnno.getX() + spinnerAnno.getWidth() + 20, spinnerAnno.getY(), dimButtonVisualizza.width, dimButtonVisualizza.height);
        scrollPane.setBounds(labelAnno.getX(), buttonVisualizza.getY() + buttonVisualizza.getHeight() + 5, 500, 200);
        // The panel size is derived from the bottom-right of the laid-out components: the scroll
        // pane at x=10 with width 500 gives a width of 520.
        final int PANEL_WIDTH = scrollPane.getX() + scrollPane.getWidth() + 10;
        // Centers Chiudi horizontally: with PANEL_WIDTH 520 and a button 80 wide, x = (520 - 80) /
        // 2 = 220.
        buttonChiudi.setBounds((PANEL_WIDTH - dimButtonChiudi.width) / 2, scrollPane.getY() + scrollPane.getHeight() + 20, dimButtonChiudi.width, dimButtonChiudi.height);
        final int PANEL_HEIGHT = buttonChiudi.getY() + buttonChiudi.getHeight() + 10;
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

        pack();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);
        // Makes Enter in the dialog trigger the search.
        getRootPane().setDefaultButton(buttonVisualizza);
        setVisible(true);
    }

    /**
     * Loads the invoices of `ditta` for the spinner's year, sorts them and replaces the table
     * model's rows; SQL errors propagate to `actionPerformed`, which shows them.
     */
    private void ricercaFatture() throws SQLException {
        Connection conn = null;
        final int spinner_anno_val = (Integer) spinnerAnno.getValue();
        ArrayList<ElencoFattureRow> rows = new ArrayList<ElencoFattureRow>();
        String query="SELECT FATTURA.NUMERO, FATTURA.ANNO, CLIENTE_PERIOD.DENOMINAZIONE, CLIENTE_PERIOD.CF, FATTURA.IMPORTO_TOTALE "
                   + "FROM FATTURA INNER JOIN CLIENTE_PERIOD ON FATTURA.ID_CLIENTE=CLIENTE_PERIOD.ID "
                   + "WHERE FATTURA.PI_DITTA=? AND FATTURA.ANNO=?";
        try {
            // Opens a new embedded Derby connection for each search.
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query);
            statement.clearParameters();
            statement.setString(1, ditta.getPI());
            statement.setInt(2, spinner_anno_val);
            ResultSet result = statement.executeQuery();
            // Each result row becomes one `ElencoFattureRow`; an empty result leaves the table
            // empty.
            while (result.next()) {
                rows.add(new ElencoFattureRow(result.getInt("NUMERO"), result.getInt("ANNO"),
                                              result.getString("DENOMINAZIONE"), result.getString("CF"),
                                              result.getFloat("IMPORTO_TOTALE")));
            }
            statement.close();
            result.close();
        }
        finally {
            // Runs whether or not the query succeeded; `conn` stays null only if the connection
            // itself could not be opened.
            if (conn != null) {
                conn.commit();
                conn.close();
            }
        }
        // Orders rows by year, then invoice number, using `ElencoFattureRow.compareTo`.
        Collections.sort(rows);
        ElencoFattureTableModel model = (ElencoFattureTableModel) tableFatture.getModel();
        model.setRows(rows);
        // `setRows` only swaps the list reference, so this event is what makes the table and its
        // sorter reread the data.
        model.fireTableDataChanged();
        Utils.packColumns(tableFatture, 1);
    }

    /**
     * Looks up the client by the row's tax code, closes this dialog, then asks the main frame to
     * show the movements dialog for this firm and client.
     */
    private void gotoClientePanel(ElencoFattureRow efr) throws SQLException {
        Cliente c = mainFrame.getClienteByCF(efr.getCFCliente());
        dispose();
        mainFrame.showGestioneMovimentiDialog(ditta, c);
    }

    /**
     * Header clicks schedule a column re-pack; a left-button double-click on a table row opens
     * that invoice's client, and any other click is ignored.
     */
    private void performActionMouseClicked(MouseEvent me) throws SQLException {
        Object o = me.getSource();
        if (o instanceof JTableHeader) {
            // dopo un click sull'intestazione ricalcola la larghezza delle colonne
            JTableHeader header = (JTableHeader) o;
            // Deferring with `invokeLater` lets the re-pack run after the events already queued,
            // including any re-sort triggered by the same header click.
            TableRefresher tr = new TableRefresher(this, header.getTable());
            // esegui il runnable nell'Event Dispatch Thread
            SwingUtilities.invokeLater(tr);
        }
        else if (o.equals(tableFatture) && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
            Point p = me.getPoint();
            int index = tableFatture.rowAtPoint(p);
            // `rowAtPoint` returns -1 when the double-click falls below the last row in the filled
            // viewport.
            if (index < 0) {
                return;
            }
            // Maps the sorted view row to the model row before indexing the model's list.
            int modelRow = tableFatture.convertRowIndexToModel(index);
            ElencoFattureRow efr = ((ElencoFattureTableModel) tableFatture.getModel()).getRows().get(modelRow);
            gotoClientePanel(efr);
        }
    }

    /**
     * Wraps the click handling so that any exception, including SQL errors from the client lookup,
     * is shown in a dialog instead of escaping to the event thread.
     */
    @Override
    public void mouseClicked(MouseEvent me) {
        try {
            performActionMouseClicked(me);
        }
        catch (Exception e) {
            Utils.showException(e, this);
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {}

    @Override
    public void mouseExited(MouseEvent me) {}

    @Override
    public void mousePressed(MouseEvent me) {}

    @Override
    public void mouseReleased(MouseEvent me) {}

    /**
     * Dispatches on the button that fired the event.
     */
    private void performAction(ActionEvent ae) throws SQLException {
        Object o = ae.getSource();
        if (o.equals(buttonVisualizza)) {
            ricercaFatture();
        }
        else if (o.equals(buttonChiudi)) {
            this.dispose();
        }
    }

    /**
     * Reports any exception from the search to the user through `Utils.showException`.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            performAction(ae);
        } catch (Exception e) {
            Utils.showException(e, this);
        }
    }


}
