package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import utils.Consts;

/**
 * Dialog for the movements, invoice notices, invoices and credit and debit notes of one Ditta and
 * one Cliente. It registers itself as the listener for window, resize, combo and table mouse
 * events, so the handling of all of these lives in this class.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {
    private Ditta ditta;
    private Cliente cliente;
    private JPanel panelDitta, panelCliente;
    private JTabbedPane tabbedPane;
    private JPanel panelMovimentiFatture, panelNoteCreditoDebito;
    private JLabel labelTabellaAvvisiFattura, labelTabellaFatture, labelDuePunti, labelTabellaNoteDiCredito, labelTabellaNoteDiDebito;
    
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
    
    private ArrayList<ArrayList<Movimento>> movimentiInAvvisiFattura;
    private ArrayList<ArrayList<Movimento>> movimentiInFatture;
    
    /**
     * Builds the whole dialog and shows it at the end. Call it once per instance: calling it again
     * would add a second copy of every component to the content pane. Each table is filled from
     * the database, so any SQLException propagates before the dialog becomes visible.
     */
    public void initialize(Ditta d, Cliente c) throws SQLException {
        this.ditta = d;
        this.cliente = c;
        // Both lists must exist before storeMovimentiInAvvisiFattura and storeMovimentiInFatture
        // run further down, since those calls fill them.
        this.movimentiInAvvisiFattura = new ArrayList<>();
        this.movimentiInFatture = new ArrayList<>();
        
        Container contentPane = this.getContentPane();
        // With a null layout, every child below has to get explicit bounds through setBounds, or
        // it stays at zero size and is not seen.
        contentPane.setLayout(null);
        
        createMenuBar();
        
        // creo e setto i menu popup
        createPopupMenuMovimenti();
        // The popup menus are created before the tables, so they already exist when the tables
        // start forwarding mouse events to this dialog.
        createPopupMenuAvvisiFattura();
        createPopupMenuNoteDiCredito();
        createPopupMenuNoteDiDebito();
        createPopupMenuFatture();
        
        // dimensioni dei rect componenti
        final int X_BORDER = 10;
        
        // font standard
        Font defaultFont = new JLabel().getFont();
        
        // font in grassetto
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
        
        // Null layout in both tab panels: their children are positioned by hand further down.
        this.panelMovimentiFatture = new JPanel(null);
        this.panelNoteCreditoDebito = new JPanel(null);
        this.tabbedPane = new JTabbedPane();
        
        // informazioni relative alla ditta
        TitledBorder tBorder = BorderFactory.createTitledBorder("Ditta");
        tBorder.setTitleFont(boldFont);
        tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
        this.panelDitta = new JPanel(null);
        this.panelDitta.setBorder(tBorder);
        this.panelDitta.setOpaque(false);
        
        JLabel labelDenominazione = new JLabel("Denominazione:");
        labelDenominazione.setFont(boldFont);
        JLabel labelDenominazioneDitta = new JLabel(ditta.getDenominazione());
        JLabel labelNome = new JLabel("Nome:");
        labelNome.setFont(boldFont);
        JLabel labelNomeDitta = new JLabel(ditta.getNome());
        JLabel labelCognome = new JLabel("Cognome:");
        labelCognome.setFont(boldFont);
        JLabel labelCognomeDitta = new JLabel(ditta.getCognome());
        JLabel labelPI = new JLabel("Partita IVA:");
        labelPI.setFont(boldFont);
        JLabel labelPIDitta = new JLabel(ditta.getPI());
        
        // informazioni relative al cliente
        TitledBorder tBorderCliente = BorderFactory.createTitledBorder("Cliente");
        tBorderCliente.setTitleFont(boldFont);
        tBorderCliente.setTitleColor(Consts.COLOR_PANEL_TITLES);
        this.panelCliente = new JPanel(null);
        this.panelCliente.setBorder(tBorderCliente);
        this.panelCliente.setOpaque(false);
        
        JLabel labelDenominazione2 = new JLabel("Denominazione:");
        labelDenominazione2.setFont(boldFont);
        JLabel labelDenominazioneCliente = new JLabel(cliente.getDenominazione());
        JLabel labelCF = new JLabel("Codice fiscale:");
        labelCF.setFont(boldFont);
        JLabel labelCFCliente = new JLabel(cliente.getCF());
        JLabel labelPI2 = new JLabel("Partita IVA:");
        labelPI2.setFont(boldFont);
        // An empty partita IVA for the client is shown as "-" rather than as an empty label.
        // getPI() must not return null here, or isEmpty() fails.
        JLabel labelPICliente = new JLabel(cliente.getPI().isEmpty() ? "-" : cliente.getPI());

        // tabella contenente i movimenti non ancora fatturati
        JLabel labelTabellaMovimenti = new JLabel("Movimenti non ancora fatturati:");
        labelTabellaMovimenti.setFont(boldFont);
        labelTabellaMovimenti.setForeground(Consts.COLOR_LABELS_TABELLE);
        
        TableMovimentoRenderer rendererMovimenti = new TableMovimentoRenderer();
        // Passing null to the loader here, and to the other loaders below, is the initial load
        // with no filter argument.
        MovimentoTableModel model = new MovimentoTableModel(getMovimentiFromDB(null));
        this.tableMovimenti = new JTable(model);
        // Auto resize is off, so columns keep their widths and the scroll pane scrolls
        // horizontally instead of squeezing them.
        this.tableMovimenti.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Only the movements table allows selecting several disjoint rows. All the other tables
        // are limited to a single row.
        this.tableMovimenti.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.tableMovimenti.getTableHeader().setReorderingAllowed(false);
        // The automatic row sorter lets view row indexes differ from model row indexes. Code that
        // maps a selected row back to the model must convert the index.
        this.tableMovimenti.setAutoCreateRowSorter(true);
        this.tableMovimenti.setFillsViewportHeight(true);
        this.tableMovimenti.setShowGrid(true);
        this.tableMovimenti.setRowHeight(22);
        // The same renderer is registered for Date and Object columns, so date cells and all other
        // cells are drawn by one class.
        this.tableMovimenti.setDefaultRenderer(Date.class, rendererMovimenti);
        this.tableMovimenti.setDefaultRenderer(Object.class, rendererMovimenti);
        // Listening on the header as well as the body lets clicks on column titles reach mouse
        // handling too.
        this.tableMovimenti.getTableHeader().addMouseListener(this);
        this.tableMovimenti.addMouseListener(this);
        // This background is taken once from the first table and reused for every scroll pane
        // viewport. Because setFillsViewportHeight is on, the empty area below the rows then
        // matches the row colour.
        Color tableBackground = this.tableMovimenti.getBackground();
        this.scrollPaneMovimenti = new JScrollPane(this.tableMovimenti);
        this.scrollPaneMovimenti.getViewport().setBackground(tableBackground);
        
        // tabella contenente gli avvisi di fattura
        this.labelTabellaAvvisiFattura = new JLabel("Avvisi di fattura non ancora convertiti in fattura:");
        this.labelTabellaAvvisiFattura.setFont(boldFont);
        this.labelTabellaAvvisiFattura.setForeground(Consts.COLOR_LABELS_TABELLE);
        
        // This renderer, like the invoice renderer, receives the dialog itself, whereas the other
        // renderers are built with no arguments.
        TableAvvisoFatturaRenderer rendererAvvisiFattura = new TableAvvisoFatturaRenderer(this);
        AvvisoFatturaTableModel modelAF = new AvvisoFatturaTableModel(getAvvisiFatturaFromDB(null));
        this.tableAvvisiFattura = new JTable(modelAF);
        this.tableAvvisiFattura.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.tableAvvisiFattura.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tableAvvisiFattura.getTableHeader().setReorderingAllowed(false);
        this.tableAvvisiFattura.setAutoCreateRowSorter(true);
        this.tableAvvisiFattura.setFillsViewportHeight(true);
        this.tableAvvisiFattura.setShowGrid(true);
        this.tableAvvisiFattura.setRowHeight(22);
        this.tableAvvisiFattura.setDefaultRenderer(Date.class, rendererAvvisiFattura);
        this.tableAvvisiFattura.setDefaultRenderer(Object.class, rendererAvvisiFattura);
        this.tableAvvisiFattura.getTableHeader().addMouseListener(this);
        this.tableAvvisiFattura.addMouseListener(this);
        
        this.scrollPaneAvvisiFattura = new JScrollPane(this.tableAvvisiFattura);
        this.scrollPaneAvvisiFattura.getViewport().setBackground(tableBackground);
        
        // This runs only after the invoice-notice table model is loaded, so it works on data that
        // has already been fetched.
        storeMovimentiInAvvisiFattura();
        
        // tabella contenente le fatture
        
        // anni dal primo anno di fatturazione a quello corrente
        GregorianCalendar cal = new GregorianCalendar();
        int anno = cal.get(GregorianCalendar.YEAR);
        ArrayList<Integer> anni = new ArrayList<>();
        // The year list runs from getMinAnnoFattura() up to the current year inclusive. For
        // example, a minimum of 2019 in 2022 gives [2019, 2020, 2021, 2022]. If the minimum is
        // later than the current year, the list is empty, and setSelectedIndex(-1) then simply
        // leaves nothing selected.
        int min = getMinAnnoFattura();
        for(int i = min; i <= anno; i++) {
            anni.add(i);
        }
        comboAnnoFatture = new JComboBox<>(anni.toArray(new Integer[0]));
        // The last entry, the current year, starts selected. This happens before the action
        // listener is added, so the initial selection does not fire this dialog's actionPerformed.
        comboAnnoFatture.setSelectedIndex(anni.size() - 1);
        comboAnnoFatture.addActionListener(this);
        
        // tabella contenente le note di credito emesse
        this.labelTabellaNoteDiCredito = new JLabel("Note di credito emesse:");
        this.labelTabellaNoteDiCredito.setFont(boldFont);
        this.labelTabellaNoteDiCredito.setForeground(Consts.COLOR_LABELS_TABELLE);
        
        TableNotaDiCreditoRenderer rendererNoteDiCredito = new TableNotaDiCreditoRenderer();
        NotaDiCreditoTableModel modelNDC = new NotaDiCreditoTableModel(getNoteDiCreditoFromDB(null));
        this.tableNoteDiCredito = new JTable(modelNDC);
        this.tableNoteDiCredito.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.tableNoteDiCredito.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tableNoteDiCredito.getTableHeader().setReorderingAllowed(false);
        this.tableNoteDiCredito.setAutoCreateRowSorter(true);
        this.tableNoteDiCredito.setFillsViewportHeight(true);
        this.tableNoteDiCredito.setShowGrid(true);
        this.tableNoteDiCredito.setRowHeight(22);
        this.tableNoteDiCredito.setDefaultRenderer(Date.class, rendererNoteDiCredito);
        this.tableNoteDiCredito.setDefaultRenderer(Object.class, rendererNoteDiCredito);
        this.tableNoteDiCredito.getTableHeader().addMouseListener(this);
        this.tableNoteDiCredito.addMouseListener(this);

        this.scrollPaneNoteDiCredito = new JScrollPane(this.tableNoteDiCredito);
        this.scrollPaneNoteDiCredito.getViewport().setBackground(tableBackground);
        
        // tabella contenente le note di debito emesse
        this.labelTabellaNoteDiDebito = new JLabel("Note di debito emesse:");
        this.labelTabellaNoteDiDebito.setFont(boldFont);
        this.labelTabellaNoteDiDebito.setForeground(Consts.COLOR_LABELS_TABELLE);
        
        TableNotaDiDebitoRenderer rendererNoteDiDebito = new TableNotaDiDebitoRenderer();
        NotaDiDebitoTableModel modelNDD = new NotaDiDebitoTableModel(getNoteDiDebitoFromDB(null));
        this.tableNoteDiDebito = new JTable(modelNDD);
        this.tableNoteDiDebito.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.tableNoteDiDebito.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tableNoteDiDebito.getTableHeader().setReorderingAllowed(false);
        this.tableNoteDiDebito.setAutoCreateRowSorter(true);
        this.tableNoteDiDebito.setFillsViewportHeight(true);
        this.tableNoteDiDebito.setShowGrid(true);
        this.tableNoteDiDebito.setRowHeight(22);
        this.tableNoteDiDebito.setDefaultRenderer(Date.class, rendererNoteDiDebito);
        this.tableNoteDiDebito.setDefaultRenderer(Object.class, rendererNoteDiDebito);
        this.tableNoteDiDebito.getTableHeader().addMouseListener(this);
        this.tableNoteDiDebito.addMouseListener(this);
        
        this.scrollPaneNoteDiDebito = new JScrollPane(this.tableNoteDiDebito);
        this.scrollPaneNoteDiDebito.getViewport().setBackground(tableBackground);
        
        this.labelTabellaFatture = new JLabel("Fatture emesse nell'anno");
        this.labelTabellaFatture.setFont(boldFont);
        this.labelTabellaFatture.setForeground(Consts.COLOR_LABELS_TABELLE);
        // The colon is a separate label so the year combo can sit between "Fatture emesse
        // nell'anno" and ":".
        this.labelDuePunti = new JLabel(":");
        this.labelDuePunti.setFont(boldFont);;
        this.labelDuePunti.setForeground(Consts.COLOR_LABELS_TABELLE);
        
        TableFatturaRenderer rendererFatture = new TableFatturaRenderer(this);
        // As with the other tables, the invoices load with a null argument, and
        // storeMovimentiInFatture below then runs on the loaded model.
        FatturaTableModel modelF = new FatturaTableModel(getFattureFromDB(null));
        this.tableFatture = new JTable(modelF);
        this.tableFatture.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.tableFatture.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tableFatture.getTableHeader().setReorderingAllowed(false);
        this.tableFatture.setAutoCreateRowSorter(true);
        this.tableFatture.setFillsViewportHeight(true);
        this.tableFatture.setShowGrid(true);
        this.tableFatture.setRowHeight(22);
        this.tableFatture.setDefaultRenderer(Date.class, rendererFatture);
        this.tableFatture.setDefaultRenderer(Object.class, rendererFatture);
        this.tableFatture.getTableHeader().addMouseListener(this);
        this.tableFatture.addMouseListener(this);
        
        this.scrollPaneFatture = new JScrollPane(this.tableFatture);
        this.scrollPaneFatture.getViewport().setBackground(tableBackground);
        
        storeMovimentiInFatture();
        
        // layout dei componenti
        panelDitta.add(labelDenominazione);
        panelDitta.add(labelDenominazioneDitta);
        panelDitta.add(labelNome);
        panelDitta.add(labelNomeDitta);
        panelDitta.add(labelCognome);
        panelDitta.add(labelCognomeDitta);
        panelDitta.add(labelPI);
        panelDitta.add(labelPIDitta);
        
        Dimension dimLabelDenominazione = labelDenominazione.getPreferredSize();
        Dimension dimLabelDenominazioneDitta = labelDenominazioneDitta.getPreferredSize();
        Dimension dimLabelNome = labelNome.getPreferredSize();
        Dimension dimLabelNomeDitta = labelNomeDitta.getPreferredSize();
        Dimension dimLabelCognome = labelCognome.getPreferredSize();
        Dimension dimLabelCognomeDitta = labelCognomeDitta.getPreferredSize();
        Dimension dimLabelPI = labelPI.getPreferredSize();
        Dimension dimLabelPIDitta = labelPIDitta.getPreferredSize();
        
        // The widest of the four caption labels sets a common value column, so all values line up
        // whatever the caption lengths are. The value column starts LABEL_WIDTH + 10 pixels right
        // of X_BORDER.
        final int LABEL_WIDTH = Math.max(dimLabelDenominazione.width, Math.max(dimLabelNome.width, Math.max(dimLabelCognome.width, dimLabelPI.width)));
        
        labelDenominazione.setBounds(X_BORDER, 30, dimLabelDenominazione.width, dimLabelDenominazione.height);
        labelDenominazioneDitta.setBounds(labelDenominazione.getX() + LABEL_WIDTH + 10, labelDenominazione.getY(), dimLabelDenominazioneDitta.width, dimLabelDenominazioneDitta.height);
        // Each row goes 7 pixels below the bottom of the previous value label, so a taller value
        // pushes the following rows down.
        labelNome.setBounds(labelDenominazione.getX(), labelDenominazioneDitta.getY() + labelDenominazioneDitta.getHeight() + 7, dimLabelNome.width, dimLabelNome.height);
        labelNomeDitta.setBounds(labelDenominazioneDitta.getX(), labelNome.getY(), dimLabelNomeDitta.width, dimLabelNomeDitta.height);
        labelCognome.setBounds(labelNome.getX(), labelNomeDitta.getY() + labelNomeDitta.getHeight() + 7, dimLabelCognome.width, dimLabelCognome.height);
        labelCognomeDitta.setBounds(labelNomeDitta.getX(), labelCognome.getY(), dimLabelCognomeDitta.width, dimLabelCognomeDitta.height);
        labelPI.setBounds(labelCognome.getX(), labelCognomeDitta.getY() + labelCognomeDitta.getHeight() + 7, dimLabelPI.width, dimLabelPI.height);
        labelPIDitta.setBounds(labelCognomeDitta.getX(), labelPI.getY(), dimLabelPIDitta.width, dimLabelPIDitta.height);
        // The panel height follows from the last row plus a 10 pixel margin. The width is fixed at
        // 350, so long values are clipped.
        final int PANEL_DITTA_HEIGHT = labelPIDitta.getY() + labelPIDitta.getHeight() + 10;
        panelDitta.setBounds(X_BORDER - 5, 5, 350, PANEL_DITTA_HEIGHT);
        
        panelCliente.add(labelDenominazione2);
        panelCliente.add(labelDenominazioneCliente);
        panelCliente.add(labelCF);
        panelCliente.add(labelCFCliente);
        panelCliente.add(labelPI2);
        panelCliente.add(labelPICliente);
        
        Dimension dimLabelDenominazione2 = labelDenominazione2.getPreferredSize();
        Dimension dimLabelDenominazioneCliente = labelDenominazioneCliente.getPreferredSize();
        Dimension dimLabelCF = labelCF.getPreferredSize();
        Dimension dimLabelCFCliente = labelCFCliente.getPreferredSize();
        Dimension dimLabelPI2 = labelPI2.getPreferredSize();
        Dimension dimLabelPICliente = labelPICliente.getPreferredSize();
        
        final int LABEL_WIDTH_CLIENTE = Math.max(Math.max(dimLabelDenominazione2.width, dimLabelCF.width), dimLabelPI2.width);
        
        labelDenominazione2.setBounds(X_BORDER, 30, dimLabelDenominazione2.width, dimLabelDenominazione2.height);
        labelDenominazioneCliente.setBounds(labelDenominazione2.getX() + LABEL_WIDTH_CLIENTE + 10, labelDenominazione2.getY(), dimLabelDenominazioneCliente.width, dimLabelDenominazioneCliente.height);
        labelCF.setBounds(labelDenominazione2.getX(), labelDenominazioneCliente.getY() + labelDenominazioneCliente.getHeight() + 7, dimLabelCF.width, dimLabelCF.height);
        labelCFCliente.setBounds(labelDenominazioneCliente.getX(), labelCF.getY(), dimLabelCFCliente.width, dimLabelCFCliente.height);
        labelPI2.setBounds(labelCF.getX(), labelCFCliente.getY() + labelCFCliente.getHeight() + 7, dimLabelPI2.width, dimLabelPI2.height);
        labelPICliente.setBounds(labelCFCliente.getX(), labelPI2.getY(), dimLabelPICliente.width, dimLabelPICliente.height);
                
        // The client panel reuses the firm panel's size and sits 5 pixels to its right. Its height
        // is not computed from its own three rows.
        panelCliente.setBounds(panelDitta.getX() + panelDitta.getWidth() + 5, panelDitta.getY(), panelDitta.getWidth(), panelDitta.getHeight());
        
        // Both tabs share the same preferred size of 930 x 425, so switching tabs does not change
        // the tabbed pane's size.
        panelMovimentiFatture.setPreferredSize(new Dimension(930, 425));
        panelNoteCreditoDebito.setPreferredSize(panelMovimentiFatture.getPreferredSize());
        
        tabbedPane.addTab("Movimenti e Fatture", panelMovimentiFatture);
        tabbedPane.addTab("Note di Credito e Note di Debito", panelNoteCreditoDebito);
        // The tabs are added before the tabbed pane's preferred size is read, so that size already
        // includes the 930 x 425 panels and the tab strip.
        tabbedPane.setBounds(panelDitta.getX(), panelDitta.getY() + panelDitta.getHeight() + 10, tabbedPane.getPreferredSize().width, tabbedPane.getPreferredSize().height);
        
        
        panelMovimentiFatture.add(labelTabellaMovimenti);
        panelMovimentiFatture.add(scrollPaneMovimenti);
        panelMovimentiFatture.add(labelTabellaAvvisiFattura);
        panelMovimentiFatture.add(scrollPaneAvvisiFattura);
        panelMovimentiFatture.add(labelTabellaFatture);
        panelMovimentiFatture.add(comboAnnoFatture);
        panelMovimentiFatture.add(labelDuePunti);
        panelMovimentiFatture.add(scrollPaneFatture);
        
        Dimension dimLabelTabellaMovimenti = labelTabellaMovimenti.getPreferredSize();
        Dimension dimLabelTabellaAvvisiFattura = labelTabellaAvvisiFattura.getPreferredSize();
        Dimension dimLabelTabellaFatture = labelTabellaFatture.getPreferredSize();
        Dimension dimComboAnnoFatture = comboAnnoFatture.getPreferredSize();
        Dimension dimLabelDuePunti = labelDuePunti.getPreferredSize();
        
        labelTabellaMovimenti.setBounds(X_BORDER / 2, 10, dimLabelTabellaMovimenti.width, dimLabelTabellaMovimenti.height);
        // The movements table spans the tab width minus 30 pixels: 930 - 30 = 900 wide, and it is
        // 180 high.
        scrollPaneMovimenti.setBounds(labelTabellaMovimenti.getX(), labelTabellaMovimenti.getY() + labelTabellaMovimenti.getHeight() + 5, panelMovimentiFatture.getPreferredSize().width - X_BORDER*3, 180);
        labelTabellaAvvisiFattura.setBounds(scrollPaneMovimenti.getX(), scrollPaneMovimenti.getY() + scrollPaneMovimenti.getHeight() + 10, dimLabelTabellaAvvisiFattura.width, dimLabelTabellaAvvisiFattura.height);
        // The invoice-notice table is only as wide as its caption plus 5 pixels. The invoice table
        // then fills the rest of the row.
        scrollPaneAvvisiFattura.setBounds(labelTabellaAvvisiFattura.getX(), labelTabellaAvvisiFattura.getY() + labelTabellaAvvisiFattura.getHeight() + 5, dimLabelTabellaAvvisiFattura.width + 5, scrollPaneMovimenti.getHeight());
        labelTabellaFatture.setBounds(scrollPaneAvvisiFattura.getX() + scrollPaneAvvisiFattura.getWidth() + 10, labelTabellaAvvisiFattura.getY(), dimLabelTabellaFatture.width, dimLabelTabellaFatture.height);
        // The combo is raised 3 pixels so that its text lines up with the caption beside it.
        comboAnnoFatture.setBounds(labelTabellaFatture.getX() + labelTabellaFatture.getWidth() + 5, labelTabellaFatture.getY() - 3, dimComboAnnoFatture.width, dimComboAnnoFatture.height);
        labelDuePunti.setBounds(comboAnnoFatture.getX() + comboAnnoFatture.getWidth() + 5, labelTabellaFatture.getY(), dimLabelDuePunti.width, dimLabelDuePunti.height);
        // The width ends at the movements table's right edge: scrollPaneMovimenti x + width - the
        // invoice caption's x.
        scrollPaneFatture.setBounds(labelTabellaFatture.getX(), labelTabellaFatture.getY() + labelTabellaFatture.getHeight() + 5, scrollPaneMovimenti.getWidth() + scrollPaneMovimenti.getX() - labelTabellaFatture.getX(), scrollPaneAvvisiFattura.getHeight());
        
        panelNoteCreditoDebito.add(labelTabellaNoteDiCredito);
        panelNoteCreditoDebito.add(scrollPaneNoteDiCredito);
        panelNoteCreditoDebito.add(labelTabellaNoteDiDebito);
        panelNoteCreditoDebito.add(scrollPaneNoteDiDebito);
        
        Dimension dimLabelTabellaNoteDiCredito = labelTabellaNoteDiCredito.getPreferredSize();
        Dimension dimLabelTabellaNoteDiDebito = labelTabellaNoteDiDebito.getPreferredSize();
        
        // The second tab copies the first tab's coordinates, so credit notes line up with
        // movements and debit notes line up with invoice notices. These bounds must be set after
        // the first tab's components are placed.
        labelTabellaNoteDiCredito.setBounds(labelTabellaMovimenti.getX(), labelTabellaMovimenti.getY(), dimLabelTabellaNoteDiCredito.width, dimLabelTabellaNoteDiCredito.height);
        scrollPaneNoteDiCredito.setBounds(scrollPaneMovimenti.getX(), scrollPaneMovimenti.getY(), scrollPaneMovimenti.getWidth(), scrollPaneMovimenti.getHeight());
        labelTabellaNoteDiDebito.setBounds(labelTabellaAvvisiFattura.getX(), labelTabellaAvvisiFattura.getY(), dimLabelTabellaNoteDiDebito.width, dimLabelTabellaNoteDiDebito.height);
        // Debit notes get the full width of the credit-note table, not the narrower width of the
        // invoice-notice table.
        scrollPaneNoteDiDebito.setBounds(scrollPaneAvvisiFattura.getX(), scrollPaneAvvisiFattura.getY(), scrollPaneNoteDiCredito.getWidth(), scrollPaneNoteDiCredito.getHeight());
        
        contentPane.add(panelDitta);
        contentPane.add(panelCliente);
        contentPane.add(tabbedPane);

        // The content size is the tabbed pane's extent plus a 10 pixel margin. pack() then sizes
        // the window around it.
        final int PANEL_WIDTH = tabbedPane.getX() + tabbedPane.getWidth() + 10;
        final int PANEL_HEIGHT = tabbedPane.getY() + tabbedPane.getHeight() + 10;
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
                
        this.pack();
        // The minimum width is 850, and the minimum height is whatever pack() produced. This has
        // to follow pack(), because getHeight() is meaningful only after it.
        this.setMinimumSize(new Dimension(850, this.getHeight()));
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(null);
            
        // resize() runs once by hand before the component listener is added, so the initial layout
        // does not depend on a resize event.
        resize();
            
        this.addComponentListener(this);
        this.addWindowListener(this);
            
        // Made visible last, after all bounds and listeners are in place. If this dialog is modal,
        // this call blocks until the dialog closes.
        this.setVisible(true);
    }
}
