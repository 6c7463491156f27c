package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import userinterface.mainframe.MainFrame;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.swing.BorderFactory;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import utils.Consts;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import utils.Utils;
import components.AvvisoFattura;
import components.NotaDiCredito;
import components.NotaDiDebito;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import components.Fattura;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.sql.SQLIntegrityConstraintViolationException;
import javax.swing.JOptionPane;
import java.util.Calendar;
import java.sql.Types;
import javax.swing.JFileChooser;
import utils.MyFileView;
import utils.PDFFilter;
import userinterface.inviomail.InvioMailDialog;
import utils.DocxFilter;
import com.google.zxing.WriterException;
import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFJob;
import java.awt.Graphics;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import java.awt.image.BufferedImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import utils.DirectoryFilter;
import java.awt.event.ComponentEvent;
import java.awt.event.ActionEvent;
import userinterface.fatturaelettronicadialog.FatturaElettronicaDialog;
import userinterface.gestionemovimentidialog.generapreventivodialog.GeneraPreventivoDialog;
import userinterface.gestionemovimentidialog.inserisciavvisofatturadialog.InserisciAvvisoFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscifatturadialog.InserisciFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscimovimentodialog.InserisciMovimentoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadicreditodialog.InserisciNotaDiCreditoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadidebitodialog.InserisciNotaDiDebitoDialog;
import userinterface.gestionemovimentidialog.movimentinonpagatidialog.MovimentiNonPagatiDialog;
import userinterface.gestionemovimentidialog.totaliclientedialog.TotaliClienteDialog;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Modal dialog that manages a client's movements and the documents built from them. It registers
 * itself as the component, action, window and mouse listener for its own widgets.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private static final long serialVersionUID = 5862271734217363152L;
	private MainFrame mainFrame;
	private Ditta ditta;
	private Cliente cliente;
	private JPanel panelDitta;
	private JPanel panelCliente;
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
	private JMenuItem itemAggiungiMovimento;
	private JMenuItem itemEliminaMovimenti;
	private JMenuItem itemCreaPreventivo;
	private JMenuItem itemCreaAvvisoFattura;
	private JMenuItem itemCreaNotaDiCredito;
	private JMenuItem itemCreaNotaDiDebito;
	private JMenuItem itemCreaFatturaDaMovimenti;
	private JMenuItem itemEliminaAvvisoFattura;
	private JMenuItem itemCreaFatturaDaAvvisoFattura;
	private JMenuItem itemEliminaFattura;
	private JMenuItem itemEmailAvvisoFattura;
	private JMenuItem itemEsportaPDFAvvisoFattura;
	private JMenuItem itemEsportaDOCXAvvisoFattura;
	private JMenuItem itemEliminaNotaDiCredito;
	private JMenuItem itemEmailNotaDiCredito;
	private JMenuItem itemEsportaPDFNotaDiCredito;
	private JMenuItem itemEsportaDOCXNotaDiCredito;
	private JMenuItem itemEliminaNotaDiDebito;
	private JMenuItem itemEmailNotaDiDebito;
	private JMenuItem itemEsportaPDFNotaDiDebito;
	private JMenuItem itemEsportaDOCXNotaDiDebito;
	private JMenuItem itemEmailFattura;
	private JMenuItem itemEsportaPDFFattura;
	private JMenuItem itemEsportaDOCXFattura;
	private JMenuItem itemEmailAvvisoFatturaDaFattura;
	private JMenuItem itemEsportaPDFAvvisoFatturaDaFattura;
	private JMenuItem itemEsportaDOCXAvvisoFatturaDaFattura;
	private JMenuItem itemCreaFatturaElettronica;
	private JMenuItem itemMovimentiNonPagati;
	private JMenuItem itemTotali;
	private JPopupMenu popupMenuMovimenti;
	private JPopupMenu popupMenuAvvisiFattura;
	private JPopupMenu popupMenuNoteDiCredito;
	private JPopupMenu popupMenuNoteDiDebito;
	private JPopupMenu popupMenuFatture;
	private JMenuItem itemPopupAggiungiMovimento;
	private JMenuItem itemPopupEliminaMovimenti;
	private JMenuItem itemPopupCreaPreventivo;
	private JMenuItem itemPopupCreaAvvisoFattura;
	private JMenuItem itemPopupCreaNotaDiCredito;
	private JMenuItem itemPopupCreaNotaDiDebito;
	private JMenuItem itemPopupCreaFatturaDaMovimenti;
	private JMenuItem itemPopupEliminaAvvisoFattura;
	private JMenuItem itemPopupCreaFatturaDaAvvisoFattura;
	private JMenuItem itemPopupEmailAvvisoFattura;
	private JMenuItem itemPopupEsportaPDFAvvisoFattura;
	private JMenuItem itemPopupEsportaDOCXAvvisoFattura;
	private JMenuItem itemPopupEliminaNotaDiCredito;
	private JMenuItem itemPopupEmailNotaDiCredito;
	private JMenuItem itemPopupEsportaPDFNotaDiCredito;
	private JMenuItem itemPopupEsportaDOCXNotaDiCredito;
	private JMenuItem itemPopupEliminaNotaDiDebito;
	private JMenuItem itemPopupEmailNotaDiDebito;
	private JMenuItem itemPopupEsportaPDFNotaDiDebito;
	private JMenuItem itemPopupEsportaDOCXNotaDiDebito;
	private JMenuItem itemPopupEliminaFattura;
	private JMenuItem itemPopupEmailFattura;
	private JMenuItem itemPopupEsportaPDFFattura;
	private JMenuItem itemPopupEsportaDOCXFattura;
	private JMenuItem itemPopupEmailAvvisoFatturaDaFattura;
	private JMenuItem itemPopupEsportaPDFAvvisoFatturaDaFattura;
	private JMenuItem itemPopupEsportaDOCXAvvisoFatturaDaFattura;
	private JMenuItem itemPopupCreaFatturaElettronica;
	/**
	 * One inner list per row, each holding the movements of one notice of invoice.
	 */
	private ArrayList<ArrayList<Movimento>> movimentiInAvvisiFattura;
	/**
	 * One inner list per row, each holding the movements of one invoice.
	 */
	private ArrayList<ArrayList<Movimento>> movimentiInFatture;
	/**
	 * Shared by every instance and configured once in the static block below; NumberFormat is not
	 * thread-safe, so it should only be used from the event dispatch thread.
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();

	static {
		// Pads the integer part to at least five digits, so a postal code stored as a number keeps
		// its leading zeros: 123 formats as "00123", while a value with more than five digits
		// prints in full.
		GestioneMovimentiDialog.nfCAP.setMinimumIntegerDigits(5);
		// Grouping is turned off so a code such as 20121 prints as "20121" and never with a locale
		// thousands separator like "20.121" or "20,121".
		GestioneMovimentiDialog.nfCAP.setGroupingUsed(false);
	}

	public GestioneMovimentiDialog(MainFrame mf) {
		// Passing true makes the dialog modal: while it is shown it blocks input to the main
		// frame.
		super(mf, "Personal Invoicer Pro - Gestione Movimenti", true);
		// Keeps a reference to the owning frame so the dialog can reach it after construction.
		mainFrame = mf;
	}
    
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

    /**
     * Costruisce la barra del menu.
     */
    private void createMenuBar() {

	// Costruisco il menubar
	JMenuBar menuBar = new JMenuBar();

	JMenu menu = new JMenu("Movimenti");
	menuBar.add(menu);

	// Aggiungo una voce al menu
	URL imageURL = this.getClass().getResource("icons/movimento_add.png");
	// getResource returns null when the icon file is missing from the classpath next to this
	// class, and ImageIcon does not accept a null URL, so a missing icon stops menu construction
	// at that point.
	ImageIcon icon = new ImageIcon(imageURL);
	itemAggiungiMovimento = new JMenuItem("Aggiungi movimento...", icon);
	menu.add(itemAggiungiMovimento);
	itemAggiungiMovimento.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/movimento_delete.png");
	icon = new ImageIcon(imageURL);
	itemEliminaMovimenti = new JMenuItem("Elimina movimenti...", icon);
	menu.add(itemEliminaMovimenti);
	itemEliminaMovimenti.addActionListener(this);
	menu.addSeparator();
	
	imageURL = this.getClass().getResource("icons/preventivo.png");
	icon = new ImageIcon(imageURL);
	itemCreaPreventivo = new JMenuItem("Crea preventivo...", icon);
	menu.add(itemCreaPreventivo);
	itemCreaPreventivo.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/avviso_fattura_add.png");
	icon = new ImageIcon(imageURL);
	itemCreaAvvisoFattura = new JMenuItem("Crea avviso di fattura...", icon);
	menu.add(itemCreaAvvisoFattura);
	itemCreaAvvisoFattura.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/note_di_credito.png");
	icon = new ImageIcon(imageURL);
	itemCreaNotaDiCredito = new JMenuItem("Crea nota di credito...", icon);
	menu.add(itemCreaNotaDiCredito);
	itemCreaNotaDiCredito.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/note_di_debito.png");
	icon = new ImageIcon(imageURL);
	itemCreaNotaDiDebito = new JMenuItem("Crea nota di debito...", icon);
	menu.add(itemCreaNotaDiDebito);
	itemCreaNotaDiDebito.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/fattura_add.png");
	icon = new ImageIcon(imageURL);
	// Same label as itemCreaFatturaDaAvvisoFattura; only the field identity separates creating an
	// invoice from movements and from an invoice notice.
	itemCreaFatturaDaMovimenti = new JMenuItem("Crea fattura...", icon);
	menu.add(itemCreaFatturaDaMovimenti);
	itemCreaFatturaDaMovimenti.addActionListener(this);
        
	menu = new JMenu("Avvisi di fattura");
	menuBar.add(menu);
	
	imageURL = this.getClass().getResource("icons/avviso_fattura_delete.png");
	icon = new ImageIcon(imageURL);
	itemEliminaAvvisoFattura = new JMenuItem("Elimina avviso di fattura...", icon);
	menu.add(itemEliminaAvvisoFattura);
	itemEliminaAvvisoFattura.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/fattura_add.png");
	icon = new ImageIcon(imageURL);
	// Shares the "Crea fattura..." label and icon with the Movimenti entry, so the two are told
	// apart only by the field.
	itemCreaFatturaDaAvvisoFattura = new JMenuItem("Crea fattura...", icon);
	menu.add(itemCreaFatturaDaAvvisoFattura);
	itemCreaFatturaDaAvvisoFattura.addActionListener(this);
	menu.addSeparator();
	
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
	// Four items in the menu bar carry the "Invia al cliente..." label; the enclosing menu decides
	// which document is sent.
	itemEmailAvvisoFattura = new JMenuItem("Invia al cliente...", icon);
	menu.add(itemEmailAvvisoFattura);
	itemEmailAvvisoFattura.addActionListener(this);

	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
	    // The email state is read once when the item is built; changing the client's email later
	    // leaves this item as it was until the menu is rebuilt.
	    itemEmailAvvisoFattura.setEnabled(false);
	}
	menu.addSeparator();

	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemEsportaPDFAvvisoFattura = new JMenuItem("Esporta in PDF...", icon);
	menu.add(itemEsportaPDFAvvisoFattura);
	itemEsportaPDFAvvisoFattura.addActionListener(this);

	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemEsportaDOCXAvvisoFattura = new JMenuItem("Esporta in DOCX...", icon);
	menu.add(itemEsportaDOCXAvvisoFattura);
	itemEsportaDOCXAvvisoFattura.addActionListener(this);
        
	menu = new JMenu("Note di credito");
	menuBar.add(menu);
        
	imageURL = this.getClass().getResource("icons/nota_di_credito_delete.png");
	icon = new ImageIcon(imageURL);
	itemEliminaNotaDiCredito = new JMenuItem("Elimina nota di credito...", icon);
	menu.add(itemEliminaNotaDiCredito);
	itemEliminaNotaDiCredito.addActionListener(this);
        menu.addSeparator();
        
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
        itemEmailNotaDiCredito = new JMenuItem("Invia al cliente...", icon);
        menu.add(itemEmailNotaDiCredito);
        itemEmailNotaDiCredito.addActionListener(this);
        
	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
            itemEmailNotaDiCredito.setEnabled(false);
	}
        menu.addSeparator();
        
	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemEsportaPDFNotaDiCredito = new JMenuItem("Esporta in PDF...", icon);
	menu.add(itemEsportaPDFNotaDiCredito);
	itemEsportaPDFNotaDiCredito.addActionListener(this);
        
	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemEsportaDOCXNotaDiCredito = new JMenuItem("Esporta in DOCX...", icon);
	menu.add(itemEsportaDOCXNotaDiCredito);
	itemEsportaDOCXNotaDiCredito.addActionListener(this);
        
        menu = new JMenu("Note di debito");
	menuBar.add(menu);
        
	imageURL = this.getClass().getResource("icons/nota_di_debito_delete.png");
	icon = new ImageIcon(imageURL);
	itemEliminaNotaDiDebito = new JMenuItem("Elimina nota di debito...", icon);
	menu.add(itemEliminaNotaDiDebito);
	itemEliminaNotaDiDebito.addActionListener(this);
        menu.addSeparator();
        
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
        itemEmailNotaDiDebito = new JMenuItem("Invia al cliente...", icon);
        menu.add(itemEmailNotaDiDebito);
        itemEmailNotaDiDebito.addActionListener(this);
        
	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
            itemEmailNotaDiDebito.setEnabled(false);
	}
        menu.addSeparator();
        
	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemEsportaPDFNotaDiDebito = new JMenuItem("Esporta in PDF...", icon);
	menu.add(itemEsportaPDFNotaDiDebito);
	itemEsportaPDFNotaDiDebito.addActionListener(this);
        
	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemEsportaDOCXNotaDiDebito = new JMenuItem("Esporta in DOCX...", icon);
	menu.add(itemEsportaDOCXNotaDiDebito);
	itemEsportaDOCXNotaDiDebito.addActionListener(this);
        
	menu = new JMenu("Fatture");
	menuBar.add(menu);
	
	imageURL = this.getClass().getResource("icons/fattura_delete.png");
	icon = new ImageIcon(imageURL);
	itemEliminaFattura = new JMenuItem("Elimina fattura...", icon);
	menu.add(itemEliminaFattura);
	itemEliminaFattura.addActionListener(this);
	menu.addSeparator();
	
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
	itemEmailFattura = new JMenuItem("Invia al cliente...", icon);
	menu.add(itemEmailFattura);
	itemEmailFattura.addActionListener(this);
	
	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
	    itemEmailFattura.setEnabled(false);
	}
	menu.addSeparator();
	
	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemEsportaPDFFattura = new JMenuItem("Esporta in PDF...", icon);
	menu.add(itemEsportaPDFFattura);
	itemEsportaPDFFattura.addActionListener(this);

	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemEsportaDOCXFattura = new JMenuItem("Esporta in DOCX...", icon);
	menu.add(itemEsportaDOCXFattura);
	itemEsportaDOCXFattura.addActionListener(this);
	
        // Separates the invoice's own send and export items from the items that act on its invoice
        // notice.
        menu.addSeparator();
	
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
	// Sends the invoice notice from the invoices menu, separate from itemEmailAvvisoFattura in the
	// "Avvisi di fattura" menu.
	itemEmailAvvisoFatturaDaFattura = new JMenuItem("Invia avviso di fattura al cliente...", icon);
	menu.add(itemEmailAvvisoFatturaDaFattura);
	itemEmailAvvisoFatturaDaFattura.addActionListener(this);

	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
	    itemEmailAvvisoFatturaDaFattura.setEnabled(false);
	}
	menu.addSeparator();

	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemEsportaPDFAvvisoFatturaDaFattura = new JMenuItem("Esporta avviso di fattura in PDF...", icon);
	menu.add(itemEsportaPDFAvvisoFatturaDaFattura);
	itemEsportaPDFAvvisoFatturaDaFattura.addActionListener(this);

	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemEsportaDOCXAvvisoFatturaDaFattura = new JMenuItem("Esporta avviso di fattura in DOCX...", icon);
	menu.add(itemEsportaDOCXAvvisoFatturaDaFattura);
	itemEsportaDOCXAvvisoFatturaDaFattura.addActionListener(this);
        
	menu.addSeparator();
        
	imageURL = this.getClass().getResource("icons/computer.png");
	icon = new ImageIcon(imageURL);
	// Unlike the send items, this one has no email check and stays enabled whatever the client
	// data.
	itemCreaFatturaElettronica = new JMenuItem("Crea Fattura Elettronica...", icon);
	menu.add(itemCreaFatturaElettronica);
	itemCreaFatturaElettronica.addActionListener(this);
        
	menu = new JMenu("Estratto conto");
	menuBar.add(menu);
	
	imageURL = this.getClass().getResource("icons/movimenti_non_pagati.png");
	icon = new ImageIcon(imageURL);
	itemMovimentiNonPagati = new JMenuItem("Movimenti non pagati...", icon);
	menu.add(itemMovimentiNonPagati);
	itemMovimentiNonPagati.addActionListener(this);
	menu.addSeparator();
	
	imageURL = this.getClass().getResource("icons/calculator.png");
	icon = new ImageIcon(imageURL);
	itemTotali = new JMenuItem("Totali...", icon);
	menu.add(itemTotali);
	itemTotali.addActionListener(this);
	
	// Faccio corrispondere il menu a questa finestra
	setJMenuBar(menuBar);
    }
    
    /**
     * Builds the right-click menu for movements; its items mirror the Movimenti menu bar entries
     * but are separate objects, so the handler must check both the bar item and the popup item.
     */
    private void createPopupMenuMovimenti() {

	// Costruisco il popup menu
	popupMenuMovimenti = new JPopupMenu("Movimenti");

	// Creating a new ImageIcon per item loads the same image again for each entry.
	URL imageURL = this.getClass().getResource("icons/movimento_add.png");
	ImageIcon icon = new ImageIcon(imageURL);
	itemPopupAggiungiMovimento = new JMenuItem("Aggiungi movimento...", icon);
	popupMenuMovimenti.add(itemPopupAggiungiMovimento);
	itemPopupAggiungiMovimento.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/movimento_delete.png");
	icon = new ImageIcon(imageURL);
	itemPopupEliminaMovimenti = new JMenuItem("Elimina movimenti...", icon);
	popupMenuMovimenti.add(itemPopupEliminaMovimenti);
	itemPopupEliminaMovimenti.addActionListener(this);	
	popupMenuMovimenti.addSeparator();
	
	imageURL = this.getClass().getResource("icons/preventivo.png");
	icon = new ImageIcon(imageURL);
	itemPopupCreaPreventivo = new JMenuItem("Crea preventivo...", icon);
	popupMenuMovimenti.add(itemPopupCreaPreventivo);
	itemPopupCreaPreventivo.addActionListener(this);
        
	imageURL = this.getClass().getResource("icons/avviso_fattura_add.png");
	icon = new ImageIcon(imageURL);
	itemPopupCreaAvvisoFattura = new JMenuItem("Crea avviso di fattura...", icon);
	popupMenuMovimenti.add(itemPopupCreaAvvisoFattura);
	itemPopupCreaAvvisoFattura.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/note_di_credito.png");
	icon = new ImageIcon(imageURL);
	itemPopupCreaNotaDiCredito = new JMenuItem("Crea nota di credito...", icon);
	popupMenuMovimenti.add(itemPopupCreaNotaDiCredito);
	itemPopupCreaNotaDiCredito.addActionListener(this);
        
	imageURL = this.getClass().getResource("icons/note_di_debito.png");
	icon = new ImageIcon(imageURL);
	itemPopupCreaNotaDiDebito = new JMenuItem("Crea nota di debito...", icon);
	popupMenuMovimenti.add(itemPopupCreaNotaDiDebito);
	itemPopupCreaNotaDiDebito.addActionListener(this);
        
	imageURL = this.getClass().getResource("icons/fattura_add.png");
	icon = new ImageIcon(imageURL);
	itemPopupCreaFatturaDaMovimenti = new JMenuItem("Crea fattura...", icon);
	popupMenuMovimenti.add(itemPopupCreaFatturaDaMovimenti);
	itemPopupCreaFatturaDaMovimenti.addActionListener(this);	
    }
    
    /**
     * Popup for invoice notices; it mirrors the "Avvisi di fattura" bar menu, including the email
     * check, so cliente must already be set.
     */
    private void createPopupMenuAvvisiFattura() {

	// Costruisco il popup menu
	popupMenuAvvisiFattura = new JPopupMenu("Avvisi di fattura");

	URL imageURL = this.getClass().getResource("icons/avviso_fattura_delete.png");
	ImageIcon icon = new ImageIcon(imageURL);
	itemPopupEliminaAvvisoFattura = new JMenuItem("Elimina avviso di fattura...", icon);
	popupMenuAvvisiFattura.add(itemPopupEliminaAvvisoFattura);
	itemPopupEliminaAvvisoFattura.addActionListener(this);
	
	imageURL = this.getClass().getResource("icons/fattura_add.png");
	icon = new ImageIcon(imageURL);
	itemPopupCreaFatturaDaAvvisoFattura = new JMenuItem("Crea fattura...", icon);
	popupMenuAvvisiFattura.add(itemPopupCreaFatturaDaAvvisoFattura);
	itemPopupCreaFatturaDaAvvisoFattura.addActionListener(this);
	popupMenuAvvisiFattura.addSeparator();
	
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
	itemPopupEmailAvvisoFattura = new JMenuItem("Invia al cliente...", icon);
	popupMenuAvvisiFattura.add(itemPopupEmailAvvisoFattura);
	itemPopupEmailAvvisoFattura.addActionListener(this);
	
	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
	    itemPopupEmailAvvisoFattura.setEnabled(false);
	}
	popupMenuAvvisiFattura.addSeparator();

	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemPopupEsportaPDFAvvisoFattura = new JMenuItem("Esporta in PDF...", icon);
	popupMenuAvvisiFattura.add(itemPopupEsportaPDFAvvisoFattura);
	itemPopupEsportaPDFAvvisoFattura.addActionListener(this);

	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemPopupEsportaDOCXAvvisoFattura = new JMenuItem("Esporta in DOCX...", icon);
	popupMenuAvvisiFattura.add(itemPopupEsportaDOCXAvvisoFattura);
	itemPopupEsportaDOCXAvvisoFattura.addActionListener(this);
    }
    
    /**
     * Popup for credit notes; it mirrors the "Note di credito" bar menu and also reads cliente, so
     * the same non-null precondition applies.
     */
    private void createPopupMenuNoteDiCredito() {

	// Costruisco il popup menu
	popupMenuNoteDiCredito = new JPopupMenu("Note di credito");

	URL imageURL = this.getClass().getResource("icons/nota_di_credito_delete.png");
	ImageIcon icon = new ImageIcon(imageURL);
	itemPopupEliminaNotaDiCredito = new JMenuItem("Elimina nota di credito...", icon);
	popupMenuNoteDiCredito.add(itemPopupEliminaNotaDiCredito);
	itemPopupEliminaNotaDiCredito.addActionListener(this);
	popupMenuNoteDiCredito.addSeparator();
        
	imageURL = this.getClass().getResource("icons/invia_email.png");
	icon = new ImageIcon(imageURL);
	itemPopupEmailNotaDiCredito = new JMenuItem("Invia al cliente...", icon);
	popupMenuNoteDiCredito.add(itemPopupEmailNotaDiCredito);
	itemPopupEmailNotaDiCredito.addActionListener(this);
	
	// Solo se il cliente ha una email
	if (Utils.isNullOrEmpty(cliente.getEmail())) {
	    itemPopupEmailNotaDiCredito.setEnabled(false);
	}
	popupMenuNoteDiCredito.addSeparator();

	imageURL = this.getClass().getResource("icons/pdf.png");
	icon = new ImageIcon(imageURL);
	itemPopupEsportaPDFNotaDiCredito = new JMenuItem("Esporta in PDF...", icon);
	popupMenuNoteDiCredito.add(itemPopupEsportaPDFNotaDiCredito);
	itemPopupEsportaPDFNotaDiCredito.addActionListener(this);

	imageURL = this.getClass().getResource("icons/word.png");
	icon = new ImageIcon(imageURL);
	itemPopupEsportaDOCXNotaDiCredito = new JMenuItem("Esporta in DOCX...", icon);
	popupMenuNoteDiCredito.add(itemPopupEsportaDOCXNotaDiCredito);
	itemPopupEsportaDOCXNotaDiCredito.addActionListener(this);
    }

    /**
     * Create the popup menu for debit notes.
     */
    private void createPopupMenuNoteDiDebito(){
        popupMenuNoteDiDebito = new JPopupMenu("Note di debito");

        /* Elimina nota di debito */
        URL imageURL = this.getClass().getResource("icons/nota_di_debito_delete.png");
        ImageIcon icon = new ImageIcon(imageURL);
        itemPopupEliminaNotaDiDebito = new JMenuItem("Elimina nota di debito...",icon);
        popupMenuNoteDiDebito.add(itemPopupEliminaNotaDiDebito);
        itemPopupEliminaNotaDiDebito.addActionListener(this);
        popupMenuNoteDiDebito.addSeparator();
		/* Invia al cliente */
		imageURL = this.getClass().getResource("icons/invia_email.png");
		icon = new ImageIcon(imageURL);
		itemPopupEmailNotaDiDebito = new JMenuItem("Invia al cliente...",icon);
		popupMenuNoteDiDebito.add(itemPopupEmailNotaDiDebito);
		itemPopupEmailNotaDiDebito.addActionListener(this);
		// The send-to-customer item stays visible but is disabled when the customer has no email.
		// The menu is built once, so a later change to the email is not reflected until it is
		// rebuilt.
		if(Utils.isNullOrEmpty(cliente.getEmail()))
	        itemPopupEmailNotaDiDebito.setEnabled(false);
		popupMenuNoteDiDebito.addSeparator();
		/* Esporta in PDF */
		imageURL = this.getClass().getResource("icons/pdf.png");
		icon = new ImageIcon(imageURL);
		itemPopupEsportaPDFNotaDiDebito = new JMenuItem("Esporta in PDF...",icon);
		popupMenuNoteDiDebito.add(itemPopupEsportaPDFNotaDiDebito);
		itemPopupEsportaPDFNotaDiDebito.addActionListener(this);
		/* Esporta in DOCX */
		imageURL = this.getClass().getResource("icons/word.png");
		icon = new ImageIcon(imageURL);
		itemPopupEsportaDOCXNotaDiDebito = new JMenuItem("Esporta in DOCX...",icon);
		popupMenuNoteDiDebito.add(itemPopupEsportaDOCXNotaDiDebito);
		itemPopupEsportaDOCXNotaDiDebito.addActionListener(this);
    }

    /**
     * Create the popup menu for invoices.
     */
    private void createPopupMenuFatture(){
        // Builds the invoice popup. It has the same email rule as the debit-note menu, plus items
        // that act on the invoice notice tied to the selected invoice and one that creates the
        // electronic invoice.
        popupMenuFatture = new JPopupMenu("Fatture");

        /* Elimina fattura */
        URL imageURL = this.getClass().getResource("icons/fattura_delete.png");
        ImageIcon icon = new ImageIcon(imageURL);
        itemPopupEliminaFattura = new JMenuItem("Elimina fattura...",icon);
        popupMenuFatture.add(itemPopupEliminaFattura);
        itemPopupEliminaFattura.addActionListener(this);
        popupMenuFatture.addSeparator();
        /* Invia al cliente */
        imageURL = this.getClass().getResource("icons/invia_email.png");
        icon = new ImageIcon(imageURL);
        itemPopupEmailFattura = new JMenuItem("Invia al cliente...",icon);
        popupMenuFatture.add(itemPopupEmailFattura);
        itemPopupEmailFattura.addActionListener(this);
        // Both email items in this menu, the invoice and the invoice notice, depend on the same
        // customer email check.
        if(Utils.isNullOrEmpty(cliente.getEmail()))
            itemPopupEmailFattura.setEnabled(false);
        popupMenuFatture.addSeparator();
        /* Esporta in PDF */
        imageURL = this.getClass().getResource("icons/pdf.png");
        icon = new ImageIcon(imageURL);
        itemPopupEsportaPDFFattura = new JMenuItem("Esporta in PDF...",icon);
        popupMenuFatture.add(itemPopupEsportaPDFFattura);
        itemPopupEsportaPDFFattura.addActionListener(this);
        /* Esporta in DOCX */
        imageURL = this.getClass().getResource("icons/word.png");
        icon = new ImageIcon(imageURL);
        itemPopupEsportaDOCXFattura = new JMenuItem("Esporta in DOCX...",icon);
        popupMenuFatture.add(itemPopupEsportaDOCXFattura);
        itemPopupEsportaDOCXFattura.addActionListener(this);
        popupMenuFatture.addSeparator();
        /* Invia avviso di fattura al cliente */
        imageURL = this.getClass().getResource("icons/invia_email.png");
        icon = new ImageIcon(imageURL);
        itemPopupEmailAvvisoFatturaDaFattura = new JMenuItem("Invia avviso di fattura al cliente...",icon);
        popupMenuFatture.add(itemPopupEmailAvvisoFatturaDaFattura);
        itemPopupEmailAvvisoFatturaDaFattura.addActionListener(this);
        if(Utils.isNullOrEmpty(cliente.getEmail()))
            itemPopupEmailAvvisoFatturaDaFattura.setEnabled(false);
        popupMenuFatture.addSeparator();
        /* Esporta avviso di fattura in PDF */
        imageURL = this.getClass().getResource("icons/pdf.png");
        icon = new ImageIcon(imageURL);
        itemPopupEsportaPDFAvvisoFatturaDaFattura = new JMenuItem("Esporta avviso di fattura in PDF...",icon);
        popupMenuFatture.add(itemPopupEsportaPDFAvvisoFatturaDaFattura);
        itemPopupEsportaPDFAvvisoFatturaDaFattura.addActionListener(this);
        /* Esporta avviso di fattura in DOCX */
        imageURL = this.getClass().getResource("icons/word.png");
        icon = new ImageIcon(imageURL);
        itemPopupEsportaDOCXAvvisoFatturaDaFattura = new JMenuItem("Esporta avviso di fattura in DOCX...",icon);
        popupMenuFatture.add(itemPopupEsportaDOCXAvvisoFatturaDaFattura);
        itemPopupEsportaDOCXAvvisoFatturaDaFattura.addActionListener(this);
        popupMenuFatture.addSeparator();
        /* Crea fattura elettronica */
        imageURL = this.getClass().getResource("icons/computer.png");
        icon = new ImageIcon(imageURL);
        itemPopupCreaFatturaElettronica = new JMenuItem("Crea Fattura Elettronica...",icon);
        popupMenuFatture.add(itemPopupCreaFatturaElettronica);
        itemPopupCreaFatturaElettronica.addActionListener(this);
    }

    /**
     * Retrieve from the database the movements of the given supplier and
     * customer that are not yet attached to any invoice, invoice notice,
     * credit note or debit note.
     * @param c connection to use; a new one will be opened if null.
     * @return the movements.
     * @throws SQLException
     */
    private ArrayList<Movimento> getMovimentiFromDB(Connection c) throws SQLException{
        // Loads only movements whose eight document columns are all NULL, meaning they are not yet
        // attached to any invoice, notice, credit note or debit note.
        ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
        Connection conn = null;
        String str = "SELECT DATA, DESCRIZIONE, IMPORTO, CODICE_ESENZIONE, ACCONTO " +
                "FROM MOVIMENTO WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=? " +
                "AND NUMERO_FATTURA IS NULL AND ANNO_FATTURA IS NULL " +
                "AND NUMERO_AVVISO_FATTURA IS NULL AND ANNO_AVVISO_FATTURA IS NULL " +
                "AND NUMERO_NOTA_CREDITO IS NULL AND ANNO_NOTA_CREDITO IS NULL " +
                "AND NUMERO_NOTA_DEBITO IS NULL AND ANNO_NOTA_DEBITO IS NULL";
        // Connection ownership: a caller-supplied connection is used as is and left open and
        // uncommitted for the caller. Only a connection opened here is committed and closed in
        // finally.
        try{
            if(c != null)
                conn = c;
            else
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(str);
            statement.clearParameters();
            // Parameter order follows the placeholders: customer CF, customer PI, then supplier
            // PI.
            statement.setString(1, cliente.getCF());
            statement.setString(2, cliente.getPI());
            statement.setString(3, ditta.getPI());
            ResultSet result = statement.executeQuery();
            while(result.next()){
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(result.getDate("DATA"));
                String descrizione = result.getString("DESCRIZIONE");
                float importo = result.getFloat("IMPORTO");
                String cod_esenz = result.getString("CODICE_ESENZIONE");
                // wasNull refers to the last column read, so this check has to come right after
                // getString of CODICE_ESENZIONE. A missing exemption code becomes null.
                if(result.wasNull())
                    cod_esenz = null;
                boolean acconto = result.getBoolean("ACCONTO");
                // The four document references are passed as null, which matches the NULL filter
                // in the query.
                movimenti.add(new Movimento(ditta.getPI(), cliente.getCF(), cliente.getPI(), null, null, null, null, cal, descrizione, importo, cod_esenz, acconto));
            }
            statement.close();
            result.close();
        } finally {
            // Runs even when the query fails, so an opened connection is never left dangling. The
            // sort and return below run only when no exception was thrown.
            if(c==null && conn != null){
                conn.commit();
                conn.close();
            }
        }
        // Orders the list by Movimento's natural ordering before it is handed back.
        Collections.sort(movimenti);
        return movimenti;
    }

    /**
     * Retrieve from the database the invoice notices for the
     * given supplier and customer that have not been turned into an invoice.
     * @param c connection to use; a new one will be opened if null.
     * @return the invoice notices.
     * @throws SQLException
     */
    private ArrayList<AvvisoFattura> getAvvisiFatturaFromDB(Connection c) throws SQLException{
        Connection conn = null;
        ArrayList<AvvisoFattura> avvisiFattura = new ArrayList<AvvisoFattura>();
        // A notice is excluded as soon as any invoice of the same supplier and customer points to
        // its year and number. The result holds only notices not yet turned into an invoice.
        String str = "SELECT * FROM AVVISO_FATTURA " +
                "WHERE CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=? AND NOT EXISTS " +
                "(SELECT 1 FROM FATTURA WHERE FATTURA.PI_DITTA=? AND " +
                "FATTURA.CF_CLIENTE=? AND AVVISO_FATTURA.ANNO=FATTURA.ANNO_AVVISO_FATTURA AND " +
                "AVVISO_FATTURA.NUMERO=FATTURA.NUMERO_AVVISO_FATTURA AND AVVISO_FATTURA.PI_DITTA=FATTURA.PI_DITTA)";
        try{
            if(c != null)
                conn = c;
            else
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(str);
            statement.clearParameters();
            // Placeholders 1 to 3 filter the notices. Placeholders 4 and 5 bind the supplier PI
            // and customer CF inside the NOT EXISTS subquery, so the order is CF, PI, supplier,
            // supplier, CF.
            statement.setString(1, cliente.getCF());
            statement.setString(2, cliente.getPI());
            statement.setString(3, ditta.getPI());
            statement.setString(4, ditta.getPI());
            statement.setString(5, cliente.getCF());
            ResultSet result = statement.executeQuery();
            while(result.next()){
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(result.getDate("DATA"));
                int id_ditta = result.getInt("ID_DITTA");
                int id_cliente = result.getInt("ID_CLIENTE");
                int numero = result.getInt("NUMERO");
                int anno = result.getInt("ANNO");
                float totale = result.getFloat("IMPORTO_TOTALE");
                float IVA = result.getFloat("IVA");
                float ritenuta_acconto = result.getFloat("RITENUTA_ACCONTO");
                float contributo_previdenza = result.getFloat("CONTRIBUTO_PREVIDENZA");
                float perc_IVA = result.getFloat("PERCENTUALE_IVA");
                float perc_ritenuta_acconto = result.getFloat("PERCENTUALE_RITENUTA_ACCONTO");
                float perc_previdenza = result.getFloat("PERCENTUALE_PREVIDENZA");
                float bollo = result.getFloat("BOLLO");
                String mod_pagam = result.getString("MODALITA_PAGAMENTO");
                String banca = result.getString("BANCA");
                // Each wasNull check must follow its own getString. Otherwise it would test a
                // different column.
                if(result.wasNull())
                    banca = null;
                String iban = result.getString("IBAN");
                if(result.wasNull())
                    iban = null;
                String note = result.getString("NOTE");
                if(result.wasNull())
                    note = null;
                boolean esig_diff = result.getBoolean("ESIGIBILITA_DIFFERITA");
                // getFloat returns 0 for SQL NULL, so without the wasNull check an unfixed total
                // would look like a total fixed at zero.
                float totale_fissato = result.getFloat("TOTALE_FISSATO");
                /* -1 marks a total that has not been fixed */
                if(result.wasNull())
                    totale_fissato = -1.0F;
                avvisiFattura.add(new AvvisoFattura(numero, ditta.getPI(), id_ditta, cliente.getCF(),
                        cliente.getPI(), id_cliente, anno, cal, totale, IVA, ritenuta_acconto,
                        contributo_previdenza, perc_IVA, perc_ritenuta_acconto, perc_previdenza, bollo,
                        mod_pagam, banca, iban, note, esig_diff, totale_fissato));
            }
            statement.close();
            result.close();
        } finally {
            if(c==null && conn != null){
                conn.commit();
                conn.close();
            }
        }
        // Sorted by AvvisoFattura's natural ordering once the connection handling is done.
        Collections.sort(avvisiFattura);
        return avvisiFattura;
    }

    /**
     * Retrieve from the database the credit notes for the
     * given supplier and customer in the selected year.
     * @param c connection to use; a new one will be opened if null.
     * @return the credit notes.
     * @throws SQLException
     */
    private ArrayList<NotaDiCredito> getNoteDiCreditoFromDB(Connection c) throws SQLException{
        Connection conn = null;
        ArrayList<NotaDiCredito> noteDiCredito = new ArrayList<NotaDiCredito>();
        // Credit notes are limited to the year currently chosen in comboAnnoFatture, so changing
        // the combo requires reloading.
        String str = "SELECT * FROM NOTA_DI_CREDITO " +
                "WHERE PI_DITTA=? AND CF_CLIENTE=? AND " +
                "PI_CLIENTE=? AND ANNO=?";
        try{
            if(c != null)
                conn = c;
            else
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(str);
            statement.clearParameters();
            // The binding order here is supplier PI first, unlike the movement and notice queries,
            // to match this WHERE clause.
            statement.setString(1, ditta.getPI());
            statement.setString(2, cliente.getCF());
            statement.setString(3, cliente.getPI());
            // The selected item is unboxed to int, so the combo must have a selection. An empty
            // combo makes the cast value null and the call fails.
            statement.setInt(4, (Integer)comboAnnoFatture.getSelectedItem());
            ResultSet result = statement.executeQuery();
            while(result.next()){
                GregorianCalendar cal = new GregorianCalendar();
                GregorianCalendar calFattura = new GregorianCalendar();
                cal.setTime(result.getDate("DATA"));
                // DATA_FATTURA is the date of the invoice the note refers to, kept alongside that
                // invoice's number and year.
                calFattura.setTime(result.getDate("DATA_FATTURA"));
                int id_ditta = result.getInt("ID_DITTA");
                int id_cliente = result.getInt("ID_CLIENTE");
                int numero = result.getInt("NUMERO");
                int numero_fattura = result.getInt("NUMERO_FATTURA");
                int anno = result.getInt("ANNO");
                int anno_fattura = result.getInt("ANNO_FATTURA");
                float totale = result.getFloat("IMPORTO_TOTALE");
                float IVA = result.getFloat("IVA");
                float contributo_previdenza = result.getFloat("CONTRIBUTO_PREVIDENZA");
                float perc_IVA = result.getFloat("PERCENTUALE_IVA");
                float perc_previdenza = result.getFloat("PERCENTUALE_PREVIDENZA");

                String mod_pagam = result.getString("MODALITA_PAGAMENTO");
                String banca = result.getString("BANCA");
                if(result.wasNull())
                    banca = null;
                String iban = result.getString("IBAN");
                if(result.wasNull())
                    iban = null;
                String note = result.getString("NOTE");
                if(result.wasNull())
                    note = null;

                // Supplier and customer codes come from the dialog's fields, not from the row.
                // They are equal to the row values because the query filters on them.
                noteDiCredito.add(new NotaDiCredito(numero, numero_fattura, ditta.getPI(), id_ditta, cliente.getCF(), cliente.getPI(), id_cliente,
                        anno, cal, anno_fattura, calFattura, totale, IVA, contributo_previdenza, perc_IVA, perc_previdenza,
                        mod_pagam, banca, iban, note));
            }
            statement.close();
            result.close();
        }finally {
            if(c==null && conn != null){
                conn.commit();
                conn.close();
            }
        }
        // Sorted by NotaDiCredito's natural ordering.
        Collections.sort(noteDiCredito);
        return noteDiCredito;
    }

    /**
     * Retrieve from the database the debit notes for the
     * given supplier and customer in the selected year.
     * @param c connection to use; a new one will be opened if null.
     * @return the debit notes.
     * @throws SQLException
     */
    private ArrayList<NotaDiDebito> getNoteDiDebitoFromDB(Connection c) throws SQLException{
        Connection conn = null;
        ArrayList<NotaDiDebito> noteDiDebito = new ArrayList<NotaDiDebito>();
        // Debit notes are loaded the same way as credit notes: one supplier, one customer, and the
        // year selected in comboAnnoFatture.
        String str = "SELECT * FROM NOTA_DI_DEBITO " +
                "WHERE PI_DITTA=? AND CF_CLIENTE=? AND " +
                "PI_CLIENTE=? AND ANNO=?";
        try{
            if(c != null)
                conn = c;
            else
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(str);
            statement.clearParameters();
            statement.setString(1, ditta.getPI());
            statement.setString(2, cliente.getCF());
            statement.setString(3, cliente.getPI());
            // This needs a non-null Integer selection, just like the credit-note query.
            statement.setInt(4, (Integer)comboAnnoFatture.getSelectedItem());
            ResultSet result = statement.executeQuery();
            while(result.next()){
                GregorianCalendar cal = new GregorianCalendar();
                GregorianCalendar calFattura = new GregorianCalendar();
                cal.setTime(result.getDate("DATA"));
                // Reads the date of the invoice the debit note refers to.
                calFattura.setTime(result.getDate("DATA_FATTURA"));
                int id_ditta = result.getInt("ID_DITTA");
                int id_cliente = result.getInt("ID_CLIENTE");
                int numero = result.getInt("NUMERO");
                int numero_fattura = result.getInt("NUMERO_FATTURA");
                int anno = result.getInt("ANNO");
                int anno_fattura = result.getInt("ANNO_FATTURA");
                float totale = result.getFloat("IMPORTO_TOTALE");
                float IVA = result.getFloat("IVA");
                float contributo_previdenza = result.getFloat("CONTRIBUTO_PREVIDENZA");
                float perc_IVA = result.getFloat("PERCENTUALE_IVA");
                float perc_previdenza = result.getFloat("PERCENTUALE_PREVIDENZA");

                String mod_pagam = result.getString("MODALITA_PAGAMENTO");
                String banca = result.getString("BANCA");
                if(result.wasNull())
                    banca = null;
                String iban = result.getString("IBAN");
                if(result.wasNull())
                    iban = null;
                String note = result.getString("NOTE");
                if(result.wasNull())
                    note = null;

                noteDiDebito.add(new NotaDiDebito(numero, numero_fattura, ditta.getPI(), id_ditta, cliente.getCF(), cliente.getPI(), id_cliente,
                        anno, cal, anno_fattura, calFattura, totale, IVA, contributo_previdenza, perc_IVA, perc_previdenza,
                        mod_pagam, banca, iban, note));
            }
            statement.close();
            result.close();
        }finally {
            // Only a connection opened inside this method is committed and closed here. A caller's
            // connection stays open.
            if(c==null && conn != null){
                conn.commit();
                conn.close();
            }
        }
        // Sorted by NotaDiDebito's natural ordering.
        Collections.sort(noteDiDebito);
        return noteDiDebito;
    }
  
  /**
   * Restituisce le fatture della ditta per il cliente e l'anno selezionato.
   * Se {@code connection} è {@code null} viene aperta una nuova connessione, chiusa al termine.
   */
  private ArrayList<Fattura> getFattureFromDB(Connection connection) throws SQLException
  {
    Connection conn = null;
    GregorianCalendar cal_avviso_fattura = null;
    ArrayList<Fattura> fatture = new ArrayList<>();
    
    String sql = "SELECT * FROM FATTURA WHERE PI_DITTA=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND ANNO=?";
    try
    {
      if(connection != null)
      {
        conn = connection;
      } 
      else
      {
        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
      }
      PreparedStatement statement = conn.prepareStatement(sql);
      statement.clearParameters();
      statement.setString(1, ditta.getPI());
      statement.setString(2, cliente.getCF());
      statement.setString(3, cliente.getPI());
      // The year filter comes from the combo box. A null selection fails on unboxing, so the combo
      // must hold a selected year before this runs.
      statement.setInt(4, (Integer)comboAnnoFatture.getSelectedItem());
      ResultSet result = statement.executeQuery();
      while(result.next()) 
      {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(result.getDate("DATA"));
        
        int id_ditta = result.getInt("ID_DITTA");
        int id_cliente = result.getInt("ID_CLIENTE");
        int numero = result.getInt("NUMERO");
        int anno = result.getInt("ANNO");
        
        int numero_avviso_fattura = result.getInt("NUMERO_AVVISO_FATTURA");
        // wasNull() must be checked right after the getInt it refers to. A NULL invoice-notice
        // number becomes the sentinel -1, because getInt would otherwise return 0.
        if(result.wasNull())
        {
          numero_avviso_fattura = -1;
        }
        
        // Same -1 sentinel for the invoice-notice year. A fattura with no linked notice therefore
        // carries -1/-1.
        int anno_avviso_fattura = result.getInt("ANNO_AVVISO_FATTURA");
        if(result.wasNull())
        {
          anno_avviso_fattura = -1;
        }

        java.sql.Date dataAvviso = result.getDate("DATA_AVVISO_FATTURA");
        if(result.wasNull())
        {
          dataAvviso = null;
        }
        
        float totale = result.getFloat("IMPORTO_TOTALE");
        float IVA = result.getFloat("IVA");
        float ritenuta_acconto = result.getFloat("RITENUTA_ACCONTO");
        float contributo_previdenza = result.getFloat("CONTRIBUTO_PREVIDENZA");
        float perc_IVA = result.getFloat("PERCENTUALE_IVA");
        float perc_ritenuta_acconto = result.getFloat("PERCENTUALE_RITENUTA_ACCONTO");
        float perc_previdenza = result.getFloat("PERCENTUALE_PREVIDENZA");
        float bollo = result.getFloat("BOLLO");
        String mod_pagam = result.getString("MODALITA_PAGAMENTO");
        String banca = result.getString("BANCA");
        if(result.wasNull())
        {
          banca = null;
        }
        String iban = result.getString("IBAN");
        if(result.wasNull())
        {
          iban = null;
        }
        String note = result.getString("NOTE");
        if(result.wasNull())
        {
          note = null;
        }
        boolean esig_diff = result.getBoolean("ESIGIBILITA_DIFFERITA");
        
        // A NULL fixed total becomes -1.0F, so it can be told apart from a real total of 0.
        float totale_fissato = result.getFloat("TOTALE_FISSATO");
        if(result.wasNull())
        {
          totale_fissato = -1.0F;
        }
        
        // The notice calendar is rebuilt or cleared for every row. Without this, a row with no
        // notice date would inherit the previous row's calendar.
        if(dataAvviso != null)
        {
          cal_avviso_fattura = new GregorianCalendar();
          cal_avviso_fattura.setTime(dataAvviso);
        } 
        else
        {
          cal_avviso_fattura = null;
        }
        
        fatture.add(new Fattura(numero, numero_avviso_fattura, ditta.getPI(), id_ditta, cliente.getCF(), cliente.getPI(), id_cliente, anno, cal, anno_avviso_fattura, cal_avviso_fattura, totale, IVA, ritenuta_acconto, contributo_previdenza, perc_IVA, perc_ritenuta_acconto, perc_previdenza, bollo, mod_pagam, banca, iban, note, esig_diff, totale_fissato));
      }
      statement.close();
      result.close();
    }
    finally
    {
      // The check on connection == null is what separates a borrowed connection from one opened
      // here. Closing a borrowed one would break the caller's later statements.
      if((connection == null) && (conn != null))
      {
        conn.commit();
        conn.close();
      }
    }
    // The order comes from Fattura's natural ordering. The table shows rows in this sorted order.
    Collections.sort(fatture);
    return fatture;
  }
  
  /**
   * Restituisce l'indice massimo degli avvisi di fattura presenti nell'anno passato come argomento.
   * @param conn la connessione al database
   * @param anno l'anno
   * @return {@code 0} se non vi sono avvisi di fattura, il numero dell'ultimo avviso di fattura altrimenti
   * @throws SQLException se viene sollevata una eccezione SQL
   */
  private int getMaxNumAvvisoFattura(Connection conn, int anno) throws SQLException
  {
    int max = 0;
    String sql = "SELECT MAX(NUMERO) FROM AVVISO_FATTURA WHERE PI_DITTA=? AND ANNO=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setString(1, ditta.getPI());
    statement.setInt(2, anno);
    ResultSet result = statement.executeQuery();
    // MAX over zero rows still returns one row holding SQL NULL, and getInt maps it to 0. With no
    // notices in the year, the result is 0, so a following number of max + 1 starts at 1.
    if(result.next())
    {
      max = result.getInt(1);
    }
    statement.close();
    result.close();
    return max;
  }

  /**
   * Restituisce l'indice massimo delle note di credito presenti nell'anno passato come argomento.
   * @param conn la connessione al database
   * @param anno l'anno
   * @return {@code 0} se non vi sono note di credito, il numero dell'ultima nota di credito altrimenti
   * @throws SQLException se viene sollevata una eccezione SQL
   */
  private int getMaxNumNotaDiCredito(Connection conn, int anno) throws SQLException
  {
    int max = 0;
    String sql = "SELECT MAX(NUMERO) FROM NOTA_DI_CREDITO WHERE PI_DITTA=? AND ANNO=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setString(1, ditta.getPI());
    statement.setInt(2, anno);
    ResultSet result = statement.executeQuery();
    // A year with no credit notes yields 0 here, as MAX returns NULL and getInt gives 0.
    if(result.next())
    {
      max = result.getInt(1);
    }
    statement.close();
    result.close();
    return max;
  }
  
  /**
   * Restituisce l'indice massimo delle note di debito presenti nell'anno passato come argomento.
   * @param conn la connessione al database
   * @param anno l'anno
   * @return {@code 0} se non vi sono note di debito, il numero dell'ultima nota di debito altrimenti
   * @throws SQLException se viene sollevata una eccezione SQL
   */
  private int getMaxNumNotaDiDebito(Connection conn, int anno) throws SQLException
  {
    int max = 0;
    String sql = "SELECT MAX(NUMERO) FROM NOTA_DI_DEBITO WHERE PI_DITTA=? AND ANNO=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setString(1, ditta.getPI());
    statement.setInt(2, anno);
    ResultSet result = statement.executeQuery();
    // A year with no debit notes yields 0 here, as MAX returns NULL and getInt gives 0.
    if(result.next())
    {
      max = result.getInt(1);
    }
    statement.close();
    result.close();
    return max;
  }
  
  /**
   * Restituisce l'indice massimo delle fatture presenti nell'anno passato come argomento.
   * @param conn la connessione al database
   * @param anno l'anno
   * @return {@code 0} se non vi sono fatture, il numero dell'ultima fattura altrimenti
   * @throws SQLException se viene sollevata una eccezione SQL
   */
  public int getMaxNumFattura(Connection conn, int anno) throws SQLException
  {
    int max = 0;
    String sql = "SELECT MAX(NUMERO) FROM FATTURA WHERE PI_DITTA=? AND ANNO=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setString(1, ditta.getPI());
    statement.setInt(2, anno);
    ResultSet result = statement.executeQuery();
    // A year with no invoices yields 0 here, as MAX returns NULL and getInt gives 0. This method
    // is public, so callers outside the dialog depend on that 0.
    if(result.next())
    {
      max = result.getInt(1);
    }
    statement.close();
    result.close();
    return max;
  }
  
  /**
   * Restituisce le descrizioni dei movimenti preferiti, ottenute dal frame principale.
   * @param conn la connessione al database
   * @return le descrizioni dei movimenti preferiti
   * @throws SQLException se viene sollevata una eccezione SQL
   */
  public ArrayList<String> getMovimentiPreferiti(Connection conn) throws SQLException
  {
    // The lookup is delegated to the main frame with the caller's connection. No connection is
    // opened or closed here.
    return mainFrame.getMovimentiPreferiti(conn);
  }
 
  /**
   * Returns the earliest invoice year of the ditta, or the current year when it has none. This
   * always opens and closes its own connection.
   */
  private int getMinAnnoFattura() throws SQLException
  {
    Connection conn = null;
    
    GregorianCalendar cal = new GregorianCalendar();
    // This is the starting value, but it is overwritten whenever the query returns a row, which
    // MIN always does.
    int min = cal.get(GregorianCalendar.YEAR);

    String sql = "SELECT MIN(ANNO) FROM FATTURA WHERE PI_DITTA=?";
    try
    {
      conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
      PreparedStatement statement = conn.prepareStatement(sql);
      statement.clearParameters();
      statement.setString(1, ditta.getPI());
      ResultSet result = statement.executeQuery();
      if(result.next())
      {
        // MIN over no rows gives SQL NULL, which getInt turns into 0. The check below relies on
        // that 0.
        min = result.getInt(1);
      }
      statement.close();
      result.close();    
    }
    finally
    {
      if(conn != null)
      {
        conn.commit();
        conn.close();
      }
    }
    
    // nessuna fattura presente: si usa l'anno corrente
    if(min == 0)
    {
      min = cal.get(GregorianCalendar.YEAR);
    }
    return min;
  }
  
  /**
   * Reads the movimenti linked to one invoice notice. With a null conn, a private connection is
   * opened and closed here without a commit; otherwise the caller's connection is used and left
   * open.
   */
  private ArrayList<Movimento> getMovimentiInAvvisoFattura(Connection conn, AvvisoFattura af) throws SQLException
  {
    Connection connection = null;
    ArrayList<Movimento> movimenti = new ArrayList<>();
    PreparedStatement statement;
    String sql = "SELECT DATA, DESCRIZIONE, IMPORTO, CODICE_ESENZIONE, ACCONTO FROM MOVIMENTO WHERE NUMERO_AVVISO_FATTURA=? AND ANNO_AVVISO_FATTURA=? AND PI_DITTA=?";
    if(conn == null)
    {         
      connection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
      statement = connection.prepareStatement(sql);
    } 
    else
    {
      statement = conn.prepareStatement(sql);
    }
    statement.clearParameters();
    statement.setInt(1, af.getNumero());
    statement.setInt(2, af.getAnno());
    statement.setString(3, ditta.getPI());
    ResultSet result = statement.executeQuery();
    while(result.next())
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(result.getDate("DATA"));
      String descr = result.getString("DESCRIZIONE");
      float importo = result.getFloat("IMPORTO");
      String cod_esenz = result.getString("CODICE_ESENZIONE");
      if(result.wasNull())
      {
        cod_esenz = null;
      }
      boolean acconto = result.getBoolean("ACCONTO");
      // Only the invoice-notice slot of Movimento is filled. The fattura and the two note slots
      // stay null, so each movimento points to exactly one document.
      movimenti.add(new Movimento(ditta.getPI(), cliente.getCF(), cliente.getPI(), null, af, null, null, cal, descr, importo, cod_esenz, acconto));
    }
    statement.close();
    result.close();
    // Only the connection created in this method is closed. The caller's conn is never touched.
    if(connection != null)
    {
      connection.close();
    }
    Collections.sort(movimenti);
    return movimenti;
  }
  
  /**
   * Requires a non-null connection, which stays open. Only the credit-note slot of each Movimento
   * is set.
   */
  private ArrayList<Movimento> getMovimentiInNotaDiCredito(Connection conn, NotaDiCredito ndc) throws SQLException
  {
    ArrayList<Movimento> movimenti = new ArrayList<>();
    String sql = "SELECT DATA, DESCRIZIONE, IMPORTO, CODICE_ESENZIONE, ACCONTO FROM MOVIMENTO WHERE NUMERO_NOTA_CREDITO=? AND ANNO_NOTA_CREDITO=? AND PI_DITTA=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setInt(1, ndc.getNumero());
    statement.setInt(2, ndc.getAnno());
    statement.setString(3, ditta.getPI());
    ResultSet result = statement.executeQuery();
    while(result.next())
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(result.getDate("DATA"));
      String descr = result.getString("DESCRIZIONE");
      float importo = result.getFloat("IMPORTO");
      String cod_esenz = result.getString("CODICE_ESENZIONE");
      if(result.wasNull())
      {
        cod_esenz = null;
      }
      boolean acconto = result.getBoolean("ACCONTO");
      movimenti.add(new Movimento(ditta.getPI(), cliente.getCF(), cliente.getPI(), null, null, ndc, null, cal, descr, importo, cod_esenz, acconto));
    }
    statement.close();
    result.close();
    Collections.sort(movimenti);
    return movimenti;
  }
  
  /**
   * Requires a non-null connection, which stays open. Only the debit-note slot of each Movimento
   * is set.
   */
  private ArrayList<Movimento> getMovimentiInNotaDiDebito(Connection conn, NotaDiDebito ndd) throws SQLException
  {
    ArrayList<Movimento> movimenti = new ArrayList<>();
    String sql = "SELECT DATA, DESCRIZIONE, IMPORTO, CODICE_ESENZIONE, ACCONTO FROM MOVIMENTO WHERE NUMERO_NOTA_DEBITO=? AND ANNO_NOTA_DEBITO=? AND PI_DITTA=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setInt(1, ndd.getNumero());
    statement.setInt(2, ndd.getAnno());
    statement.setString(3, ditta.getPI());
    ResultSet result = statement.executeQuery();
    while(result.next())
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(result.getDate("DATA"));
      String descr = result.getString("DESCRIZIONE");
      float importo = result.getFloat("IMPORTO");
      String cod_esenz = result.getString("CODICE_ESENZIONE");
      if(result.wasNull())
      {
        cod_esenz = null;
      }
      boolean acconto = result.getBoolean("ACCONTO");
      movimenti.add(new Movimento(ditta.getPI(), cliente.getCF(), cliente.getPI(), null, null, null, ndd, cal, descr, importo, cod_esenz, acconto));
    }
    statement.close();
    result.close();
    Collections.sort(movimenti);
    return movimenti;
  }
  
  /**
   * Same ownership rule as for invoice notices: a null conn makes this method open and close its
   * own connection. Only the fattura slot of each Movimento is set.
   */
  private ArrayList<Movimento> getMovimentiInFattura(Connection conn, Fattura f) throws SQLException
  {
    Connection connection = null;
    ArrayList<Movimento> movimenti = new ArrayList<>();
    PreparedStatement statement;
    String sql = "SELECT DATA, DESCRIZIONE, IMPORTO, CODICE_ESENZIONE, ACCONTO FROM MOVIMENTO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
    if(conn == null)
    {         
      connection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
      statement = connection.prepareStatement(sql);
    } 
    else
    {
      statement = conn.prepareStatement(sql);
    }
    statement.clearParameters();
    statement.setInt(1, f.getNumero());
    statement.setInt(2, f.getAnno());
    statement.setString(3, ditta.getPI());
    ResultSet result = statement.executeQuery();
    while(result.next())
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(result.getDate("DATA"));
      String descr = result.getString("DESCRIZIONE");
      float importo = result.getFloat("IMPORTO");
      String cod_esenz = result.getString("CODICE_ESENZIONE");
      if(result.wasNull())
      {
        cod_esenz = null;
      }
      boolean acconto = result.getBoolean("ACCONTO");
      movimenti.add(new Movimento(ditta.getPI(), cliente.getCF(), cliente.getPI(), f, null, null, null, cal, descr, importo, cod_esenz, acconto));
    }
    statement.close();
    result.close();
    if(connection != null)
    {
      connection.close();
    }
    Collections.sort(movimenti);
    return movimenti;
  }
  
  /**
   * Returns null when no matching notice exists. A fattura without a notice carries -1/-1 and so
   * never matches. The ditta comes from the fattura itself, not from the dialog's ditta.
   */
  private AvvisoFattura getAvvisoFatturaInFattura(Connection conn, Fattura f) throws SQLException
  {
    AvvisoFattura af = null;
    GregorianCalendar data = new GregorianCalendar();
    String sql = "SELECT * FROM AVVISO_FATTURA WHERE NUMERO=? AND ANNO=? AND PI_DITTA=?";
    PreparedStatement statement = conn.prepareStatement(sql);
    statement.clearParameters();
    statement.setInt(1, f.getNumeroAvvisoFattura());
    statement.setInt(2, f.getAnnoAvvisoFattura());
    statement.setString(3, f.getPIDitta());
    ResultSet result = statement.executeQuery();    
    if(result.next())
    {
      int numero = result.getInt("NUMERO");
      String pi_ditta = result.getString("PI_DITTA");
      int id_ditta = result.getInt("ID_DITTA");
      String cf_cliente = result.getString("CF_CLIENTE");
      String pi_cliente = result.getString("PI_CLIENTE");
      int id_cliente = result.getInt("ID_CLIENTE");
      int anno = result.getInt("ANNO");
      data.setTime(result.getDate("DATA"));      
      float importo_totale = result.getFloat("IMPORTO_TOTALE");
      float IVA = result.getFloat("IVA");
      float ritenuta_acconto = result.getFloat("RITENUTA_ACCONTO");
      float contributo_previdenza = result.getFloat("CONTRIBUTO_PREVIDENZA");      
      float perc_IVA = result.getFloat("PERCENTUALE_IVA");
      float perc_ritenuta_acconto = result.getFloat("PERCENTUALE_RITENUTA_ACCONTO");
      float perc_previdenza = result.getFloat("PERCENTUALE_PREVIDENZA");
      float bollo = result.getFloat("BOLLO");
      String modalita_pagamento = result.getString("MODALITA_PAGAMENTO");
      String banca = result.getString("BANCA");
      if(result.wasNull())
      {
        banca = null;
      }
      String iban = result.getString("IBAN");
      if(result.wasNull())
      {
        iban = null;
      }
      String note = result.getString("NOTE");
      if(result.wasNull())
      {
        note = null;
      }
      boolean esigibilita_differita = result.getBoolean("ESIGIBILITA_DIFFERITA");
      // No wasNull() check is made here, so a NULL fixed total reaches AvvisoFattura as 0. In
      // getFattureFromDB the same case becomes -1.
      float totale_fissato = result.getFloat("TOTALE_FISSATO");
      af = new AvvisoFattura(numero, pi_ditta, id_ditta, cf_cliente, pi_cliente, id_cliente, anno, data, importo_totale, IVA, ritenuta_acconto, contributo_previdenza, perc_IVA, perc_ritenuta_acconto, perc_previdenza, bollo, modalita_pagamento, banca, iban, note, esigibilita_differita, totale_fissato);
    }    
    statement.close();
    result.close();
    return af;
  }
  
  /**
   * Passing null makes the loader use its own connection. The model is replaced before the change
   * is fired, so the table never draws a mix of old and new rows.
   */
  private void refreshTableNoteDiCredito() throws SQLException
  {
    ArrayList<NotaDiCredito> noteDiCredito = getNoteDiCreditoFromDB(null);
    NotaDiCreditoTableModel model = (NotaDiCreditoTableModel)tableNoteDiCredito.getModel();
    model.setNoteDiCredito(noteDiCredito);
    model.fireTableDataChanged();
    Utils.packColumns(tableNoteDiCredito, 1);
  }
  
  private void refreshTableNoteDiDebito() throws SQLException
  {
    ArrayList<NotaDiDebito> noteDiDebito = getNoteDiDebitoFromDB(null);
    NotaDiDebitoTableModel model = (NotaDiDebitoTableModel)tableNoteDiDebito.getModel();
    model.setNoteDiDebito(noteDiDebito);
    model.fireTableDataChanged();
    Utils.packColumns(tableNoteDiDebito, 1);
  }
  
  /**
   * The fatture are reloaded for the year currently chosen in comboAnnoFatture.
   */
  private void refreshTableFatture() throws SQLException
  {
    ArrayList<Fattura> fatture = getFattureFromDB(null);
    FatturaTableModel model = (FatturaTableModel)tableFatture.getModel();
    model.setFatture(fatture);
    // The movimenti are attached after the model has the new list and before the change event.
    // This way the table repaints with invoices that already hold their movimenti.
    storeMovimentiInFatture();
    model.fireTableDataChanged();
    Utils.packColumns(tableFatture, 1);
  }

	@SuppressWarnings("unchecked")
	public void createPreventivo(String note, float totale_fissato) throws HeadlessException, IOException {

		float totale = 0;
		float imponibileIVA = 0;
		float imponibileRA = 0;
		float imponibileNoIVA = 0;
		float tot_fis = totale_fissato;
		float totale_acconti = 0;

		int [] selRows = tableMovimenti.getSelectedRows();

		ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
		
		float IVA;
		float contributo_previdenza;
		float ritenuta_acconto;
		float bollo;

		GregorianCalendar cal = new GregorianCalendar();
		
		// A positive totale_fissato means gross-up from a fixed total; otherwise totals are summed
		// from the selected movements.
		if(totale_fissato > 0) {

			for(int i = 0; i < selRows.length; i++) {
				// Selected rows are view indices; they must be converted before indexing the
				// model, or the wrong movements are taken when the table is sorted.
				int modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov = ((MovimentoTableModel)tableMovimenti.getModel()).getMovimenti().get(modelRow);
				movimenti.add(mov);

				if(mov.isAcconto()) {
					totale_acconti += mov.getImporto();
				}

				if(mov.getCodiceEsenzione()!=null && !mov.getCodiceEsenzione().isEmpty()) {
					// Exempt movements keep their own amount and only reduce what is left to
					// split. A negative remainder means the fixed total is too small.
					tot_fis = tot_fis - mov.getImporto();
					imponibileNoIVA += mov.getImporto();
				}

				if(tot_fis < 0) {
					JOptionPane.showMessageDialog(this, "L'importo dei movimenti supera l'importo totale impostato", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}

			}

			if(totale_acconti > totale_fissato) {
				JOptionPane.showMessageDialog(this, "Gli acconti superano l'importo totale impostato", "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//Calcolo bollo
			if(imponibileNoIVA > 77.47f || (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) && totale_fissato > 77.47f)) {
				bollo = Utils.calcolaBollo(new GregorianCalendar());
			} else {
				bollo = 0;
			}

			// The stamp duty is taken out before the gross-up, so the fixed total already includes
			// it.
			tot_fis = tot_fis - bollo;

			float denominatore = 1f + (ditta.getPercentualePrevidenza()/100f);

			if(!Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
				denominatore += (ditta.getPercentualeIVA()/100f)+(ditta.getPercentualeIVA()*ditta.getPercentualePrevidenza()/10000f);
			}

			// Gross-up from a fixed total: the net is tot_fis divided by 1 + previdenza% (+ IVA%
			// on net and on previdenza). E.g. 1220 with 4% previdenza and 22% IVA gives
			// denominatore 1.2688 and about 961.54.
			float importo_movimento_indefinito = tot_fis/denominatore;
			// Rounds to cents through an Integer. Math.round(float) returns int, so amounts above
			// about 21 million overflow.
			importo_movimento_indefinito = (new Integer(Math.round(importo_movimento_indefinito*100))).floatValue()/100;

			contributo_previdenza = (importo_movimento_indefinito*ditta.getPercentualePrevidenza())/100;
			contributo_previdenza = (new Integer(Math.round(contributo_previdenza*100))).floatValue()/100;

			if(Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
				IVA = 0;
			} else {
				// IVA is charged on the net plus the previdenza contribution, matching the term
				// added to denominatore.
				IVA = importo_movimento_indefinito*(ditta.getPercentualeIVA()/100f+(ditta.getPercentualeIVA()*ditta.getPercentualePrevidenza()/10000f));
			}
			IVA = (new Integer(Math.round(IVA*100))).floatValue()/100;

			// No withholding for these two regimes, or when the client has no partita IVA. getPI()
			// must not be null here.
			if(ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE") || ditta.getRegimeFiscale().equals("NUOVI_MINIMI") || cliente.getPI().isEmpty()) {
				ritenuta_acconto = 0;
			} else {
				if(ditta.getPrevidenza().equals("SENZA_CASSA")) {
					// Without a fund (SENZA_CASSA) the withholding base includes the previdenza
					// contribution, hence the extra term over 1000000f.
					ritenuta_acconto = importo_movimento_indefinito*((ditta.getPercentualeBaseImponibileRitenutaAcconto()*ditta.getPercentualeRitenutaAcconto())/10000f+(ditta.getPercentualeBaseImponibileRitenutaAcconto()*ditta.getPercentualeRitenutaAcconto()*ditta.getPercentualePrevidenza())/1000000f);
				} else {
					ritenuta_acconto = importo_movimento_indefinito*((ditta.getPercentualeBaseImponibileRitenutaAcconto()*ditta.getPercentualeRitenutaAcconto())/10000f);
				}
			}
			ritenuta_acconto = (new Integer(Math.round(ritenuta_acconto*100))).floatValue()/100;

			for(int i = 0; i < movimenti.size(); i++) {
				Movimento mov = movimenti.get(i);
				// Only the first non-exempt, non-deposit movement gets the computed net; any
				// others keep their stored amounts. The exemption check tests null only, unlike
				// the non-empty check above.
				if(mov.getCodiceEsenzione()==null && !mov.isAcconto()) {
					// This changes the movement object held by the table model, not the database.
					mov.setImporto(importo_movimento_indefinito);
					break;
				}
			}

			totale = importo_movimento_indefinito+imponibileNoIVA;

		} else {

			for(int i = 0; i < selRows.length; i++) {
				int modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov = ((MovimentoTableModel)tableMovimenti.getModel()).getMovimenti().get(modelRow);
				movimenti.add(mov);

				if(mov.isAcconto()) {
					totale_acconti += mov.getImporto();
				} else {
					totale += mov.getImporto();
				}

				if(!mov.isAcconto()) {
					if(mov.getCodiceEsenzione()==null) {
						imponibileIVA += mov.getImporto();
						imponibileRA += mov.getImporto();
					} else {
						imponibileNoIVA += mov.getImporto();
						// This exemption code stays out of the withholding base but still counts
						// as non-taxable for the stamp duty.
						if(!mov.getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
							imponibileRA += mov.getImporto();
						}
					}
				}

			}

			if(totale_acconti > totale) {
				JOptionPane.showMessageDialog(this, "Gli acconti superano l'importo totale", "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}

			contributo_previdenza = (imponibileRA*ditta.getPercentualePrevidenza())/100;
			contributo_previdenza = (new Integer(Math.round(contributo_previdenza*100))).floatValue()/100;

			if(Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
				IVA = 0;
			} else {
				// In this path IVA is charged on the taxable amount plus previdenza.
				imponibileIVA += contributo_previdenza;
				IVA = (imponibileIVA*ditta.getPercentualeIVA())/100f;
				IVA = (new Integer(Math.round(IVA*100))).floatValue()/100;
			}

			if(ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE") || ditta.getRegimeFiscale().equals("NUOVI_MINIMI") || cliente.getPI().isEmpty()) {

				ritenuta_acconto = 0;

			} else {

				float baseImponibileRA;
				if(ditta.getPrevidenza().equals("SENZA_CASSA")) {
					baseImponibileRA = ((imponibileRA+contributo_previdenza)*ditta.getPercentualeBaseImponibileRitenutaAcconto())/100f;
				} else {
					baseImponibileRA = (imponibileRA*ditta.getPercentualeBaseImponibileRitenutaAcconto())/100f;	
				}
				// The withholding base is rounded to cents before the rate is applied, so the
				// result can differ by a cent from rounding once.
				baseImponibileRA = (new Integer(Math.round(baseImponibileRA*100))).floatValue()/100;

				ritenuta_acconto = (baseImponibileRA*ditta.getPercentualeRitenutaAcconto())/100f;
				ritenuta_acconto = (new Integer(Math.round(ritenuta_acconto*100))).floatValue()/100;

			}
			
			//Calcolo bollo
			if(imponibileNoIVA > 77.47f || (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) && totale > 77.47f)) {
				bollo = Utils.calcolaBollo(new GregorianCalendar());
			} else {
				bollo = 0;
			}

		}

		boolean ok;
		// The file name depends only on the company and the client, so a new quote overwrites the
		// previous one for the same pair.
		String path = "tmp" + File.separator + "Preventivo_" + ditta.getPI() + "_" + cliente.getCF() + ".pdf";
		String rf = ditta.getRegimeFiscale();
		if(rf.equals("INIZIATIVE_PRODUTTIVE")) {
			ok = generaPDFPreventivoNuoveIniziative(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		} else if(rf.equals("MINIMI")) {

			ok = generaPDFPreventivoExMinimi(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		} else if(rf.equals("NUOVI_MINIMI")) {
			ok = generaPDFPreventivoNuoviMinimi(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		} else {
			ok = generaPDFPreventivoOrdinario(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		}

		// The generators report their own errors, so a failure just returns.
		if(!ok) {
			return;
		}

		JOptionPane.showMessageDialog(this, "Preventivo generato correttamente", "Preventivo generato", JOptionPane.INFORMATION_MESSAGE);

		Desktop desktop = null;
		boolean canOpenFile = false;

		File f = null;

		//first check if Desktop is supported by Platform or not
		if(Desktop.isDesktopSupported()){
			desktop = Desktop.getDesktop();
			canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
		}

		// Opening the PDF is optional; without desktop OPEN support the file is only written.
		if(canOpenFile){

			try {
				f = new File(path).getCanonicalFile();
				desktop.open(f);

			} catch (IOException e) {

				// f is still null if getCanonicalFile threw.
				Utils.showFileNotOpened(this, f);

			}
		}

	}

	private void cambiaImportoMovimento(Connection conn, Movimento mov, float importo) throws SQLException {

		// Movements have no id column; they are matched by date, description and party keys. The
		// client PI comes from the dialog's client, not from the movement.
		String sql = "UPDATE MOVIMENTO SET IMPORTO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.clearParameters();
		statement.setFloat(1, importo);
		statement.setDate(2, new java.sql.Date(mov.getData().getTimeInMillis()));
		statement.setString(3, mov.getDescrizione());
		statement.setString(4, mov.getCFCliente());
		statement.setString(5, cliente.getPI());
		statement.setString(6, mov.getPIDitta());
		statement.executeUpdate();
		statement.close();

	}
	
	/**
	 * Returns normally even on a duplicate number; the violation is only shown to the user, so
	 * callers cannot tell whether the row was inserted.
	 */
	private void insertNewAvvisoFattura(Connection conn, int num, GregorianCalendar cal, float tot, float IVA, float perc_iva, float ritenuta_acconto, float contributo_previdenza, float bollo, String mod_pagam, String banca, String iban, String note, boolean esigibilita_differita, float totale_fissato) throws SQLException {
		String sql = "INSERT INTO AVVISO_FATTURA (NUMERO, PI_DITTA, ID_DITTA, CF_CLIENTE, PI_CLIENTE, ID_CLIENTE, ANNO, DATA, IMPORTO_TOTALE, IVA, RITENUTA_ACCONTO, CONTRIBUTO_PREVIDENZA, PERCENTUALE_IVA, PERCENTUALE_RITENUTA_ACCONTO, PERCENTUALE_PREVIDENZA, BOLLO, MODALITA_PAGAMENTO, BANCA, IBAN, NOTE, ESIGIBILITA_DIFFERITA, TOTALE_FISSATO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.clearParameters();
		statement.setInt(1, num);
		statement.setString(2, ditta.getPI());
		statement.setInt(3, ditta.getID());
		statement.setString(4, cliente.getCF());
		statement.setString(5, cliente.getPI());
		statement.setInt(6, cliente.getID());
		statement.setInt(7, cal.get(GregorianCalendar.YEAR));
		statement.setDate(8, new java.sql.Date(cal.getTimeInMillis()));
		statement.setFloat(9, tot);
		statement.setFloat(10, IVA);
		statement.setFloat(11, ritenuta_acconto);
		statement.setFloat(12, contributo_previdenza);
		statement.setFloat(13, perc_iva);
		statement.setFloat(14, ditta.getPercentualeRitenutaAcconto());
		statement.setFloat(15, ditta.getPercentualePrevidenza());
		statement.setFloat(16, bollo);
		statement.setString(17, mod_pagam);
		statement.setString(18, banca);
		statement.setString(19, iban);
		// Empty notes are stored as NULL, not as an empty string.
		if(Utils.isNullOrEmpty(note)) {
			statement.setNull(20, java.sql.Types.VARCHAR);
		} else {
			statement.setString(20, note);
		}
		statement.setBoolean(21, esigibilita_differita);
		// A negative totale_fissato is stored as NULL, meaning no fixed total.
		if(totale_fissato < 0) {
			statement.setNull(22, java.sql.Types.FLOAT);
		} else {
			statement.setFloat(22, totale_fissato);
		}
		try {
			statement.executeUpdate();
		} catch(SQLIntegrityConstraintViolationException e) {
			Utils.printException(e);
			Utils.showAvvisiFatturaDuplicati(this, num, ditta.getPI());
		}
		statement.close();
	}

    public void createAvvisoFattura(GregorianCalendar cal, String mod_pagam,
            String banca, String iban, String note, boolean esig_diff, float perc_iva,
            float totale_fissato) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        float totale = 0;
        float imponibileIVA = 0;
        float imponibileRA = 0;
        float imponibileNoIVA = 0;
        float tot_fis = totale_fissato;
        float totale_acconti = 0;
        int max = this.getMaxNumAvvisoFattura(conn, cal.get(Calendar.YEAR));
        int[] selRows = tableMovimenti.getSelectedRows();
        int modelRow;
        Movimento mov;
        ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
        float bollo;
        float contributo_previdenza;
        float IVA;
        float ritenuta_acconto;
        if (totale_fissato > 0) {
            // in this case, we issue a fixed amount bill
            for (int i = 0; i < selRows.length; i++) {
                modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
                mov = ((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
                movimenti.add(mov);
                if (mov.isAcconto())
                    totale_acconti += mov.getImporto();
                // Exempt movements are subtracted from the fixed total at their own amount; the
                // rest of the total is shared out to the non-exempt movement below.
                if (mov.getCodiceEsenzione() != null && !mov.getCodiceEsenzione().isEmpty()) {
                    tot_fis -= mov.getImporto();
                    imponibileNoIVA += mov.getImporto();
                }
                // Checked after each movement, so the dialog can return partway through, before
                // anything is written.
                if (tot_fis < 0) {
                    JOptionPane.showMessageDialog(this,
                            "L'importo dei movimenti supera l'importo totale impostato", "Errore",
                            JOptionPane.ERROR_MESSAGE);
                    // Every early return closes the connection opened at the top; a new return
                    // path has to do the same.
                    conn.close();
                    return;
                }
            }
            if (totale_acconti > totale_fissato) {
                JOptionPane.showMessageDialog(this,
                        "Gli acconti superano l'importo totale impostato", "Errore",
                        JOptionPane.ERROR_MESSAGE);
                conn.close();
                return;
            }

            // calculate bollo
            bollo = 0;
            // Bollo is due when exempt amounts exceed 77.47, or when the regime charges no IVA and
            // the total exceeds it. In fixed mode it is taken from tot_fis before the split, so it
            // is part of the fixed total.
            if ((imponibileNoIVA > 77.47F
                    || (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)
                    && totale_fissato > 77.47F)))
                bollo = Utils.calcolaBollo(cal);
            // Must come before the denominator division, otherwise bollo would be counted as
            // taxable.
            tot_fis -= bollo;

            // calculate the amount before previdenza, IVA and ritenuta acconto
            float denominatore = 1 + ditta.getPercentualePrevidenza() / 100;
            if (!Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal))
                denominatore = denominatore + ((perc_iva / 100) + (perc_iva * ditta.getPercentualePrevidenza()) / 10000);
            // Fixed-total mode works backwards: tot_fis is what remains after exempt movements and
            // bollo, and dividing by 1 + previdenza% (+ IVA% on both amount and previdenza)
            // recovers the taxable amount. Example: 1220 left, previdenza 4%, IVA 22%: denominator
            // 1 + 0.04 + 0.22 + 0.0088 = 1.2688, giving 961.54.
            float importo_movimento_indefinito = tot_fis / denominatore;
            // Rounds to cents through an int; amounts above about 21 million overflow Math.round's
            // int range.
            importo_movimento_indefinito = new Integer(Math.round(importo_movimento_indefinito * 100)).floatValue()
                    / 100;
            contributo_previdenza = importo_movimento_indefinito * ditta.getPercentualePrevidenza() / 100;
            contributo_previdenza = new Integer(Math.round(contributo_previdenza * 100)).floatValue() / 100;
            if (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal))
                IVA = 0;
            else
                IVA = importo_movimento_indefinito
                        * ((perc_iva / 100) + (perc_iva * ditta.getPercentualePrevidenza()) / 10000);
            IVA = new Integer(Math.round(IVA * 100)).floatValue() / 100;
            // No ritenuta when the regime is one of these two or the client has no partita IVA.
            // getPI() must not be null.
            if (ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")
                    || ditta.getRegimeFiscale().equals("NUOVI_MINIMI")
                    || cliente.getPI().isEmpty()) { // ritenuta
                                                                                               // acconto
                                                                                               // non
                                                                                               // si paga
                ritenuta_acconto = 0;
            } else if (ditta.getPrevidenza().equals("SENZA_CASSA")) {
                // Without a cassa, previdenza enters the ritenuta base, so the rate is
                // base%*RA%/10000 plus base%*RA%*prev%/1000000. With base 100%, RA 20% and prev
                // 4%: 0.20 + 0.008 = 0.208 times the amount.
                ritenuta_acconto = importo_movimento_indefinito
                        * ((ditta.getPercentualeBaseImponibileRitenutaAcconto() * ditta.getPercentualeRitenutaAcconto())
                                / 10000
                                + (ditta.getPercentualeBaseImponibileRitenutaAcconto() * ditta
                                        .getPercentualeRitenutaAcconto() * ditta.getPercentualePrevidenza()) / 1000000);
            } else {
                // With a cassa, previdenza is left out of the ritenuta base.
                ritenuta_acconto = importo_movimento_indefinito
                        * ((ditta.getPercentualeBaseImponibileRitenutaAcconto() * ditta.getPercentualeRitenutaAcconto())
                                / 10000);
            }
            ritenuta_acconto = new Integer(Math.round(ritenuta_acconto * 100)).floatValue() / 100;
            // now we look for the first movement without codice esenzione that is not an acconto
            // to set its amount
            for (int i = 0; i < movimenti.size(); i++) {
                mov = movimenti.get(i);
                // Only the first movement with a null codice esenzione that is not an acconto
                // takes the computed amount; if every movement is exempt or an acconto, no amount
                // is changed but the bill is still inserted. An empty codice esenzione counts as
                // exempt above but is not picked here.
                if (mov.getCodiceEsenzione() == null && !mov.isAcconto()) {
                    mov.setImporto(importo_movimento_indefinito);
                    // now we also update the db
                    cambiaImportoMovimento(conn, mov, importo_movimento_indefinito);
                    break;
                }
            }
            // The total leaves out acconti and previdenza, IVA, ritenuta and bollo, which are
            // stored separately.
            totale = importo_movimento_indefinito + imponibileNoIVA;
        }

        else {
            for (int i = 0; i < selRows.length; i++) {
                modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
                mov = ((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);

                movimenti.add(mov);
                // Acconti only go into totale_acconti; they count toward neither totale nor any
                // taxable base.
                if (mov.isAcconto())
                    totale_acconti += mov.getImporto();
                else
                    totale += mov.getImporto();
                if (!mov.isAcconto()) {
                    if (mov.getCodiceEsenzione() == null) {
                        imponibileIVA += mov.getImporto();
                        imponibileRA += mov.getImporto();
                    }

                    else {
                        imponibileNoIVA += mov.getImporto();
                        // Documented expense refunds (Art. 15) stay out of the ritenuta and
                        // previdenza base. Other exempt items still count toward both.
                        if (!mov.getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)"))
                            imponibileRA += mov.getImporto();
                    }
                }
            }
            // Acconti larger than the sum of the other movements end the operation before anything
            // is written.
            if (totale_acconti > totale) {
                JOptionPane.showMessageDialog(this, "Gli acconti superano l'importo totale",
                        "Errore", JOptionPane.ERROR_MESSAGE);
                conn.close();
                return;
            }

            // contributo di previdenza is computed on imponibileRA
            contributo_previdenza = imponibileRA * ditta.getPercentualePrevidenza() / 100;
            contributo_previdenza = new Integer(Math.round(contributo_previdenza * 100)).floatValue() / 100;
            if (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal))
                IVA = 0;
            else {
                // Previdenza is added to the IVA base only when IVA applies; without IVA,
                // imponibileIVA stays unused.
                imponibileIVA += contributo_previdenza;
                IVA = imponibileIVA * perc_iva / 100;
                IVA = new Integer(Math.round(IVA * 100)).floatValue() / 100;
            }
            if (ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")
                    || ditta.getRegimeFiscale().equals("NUOVI_MINIMI")
                    || cliente.getPI().isEmpty()) { // ritenuta
                                                                                               // acconto
                                                                                               // non
                                                                                               // si paga
                ritenuta_acconto = 0;
            } else {
                float baseImponibileRA;
                if (ditta.getPrevidenza().equals("SENZA_CASSA")) {
                    // la previdenza viene aggiunta alla base imponibile della ritenuta
                    baseImponibileRA = (imponibileRA + contributo_previdenza)
                            * ditta.getPercentualeBaseImponibileRitenutaAcconto() / 100;
                } else {
                    // negli altri casi la previdenza non viene aggiunta
                    baseImponibileRA = imponibileRA * ditta.getPercentualeBaseImponibileRitenutaAcconto() / 100;
                }
                // The base is rounded to cents before the rate is applied, so ritenuta is rounded
                // twice; changing that can move the result by a cent.
                baseImponibileRA = new Integer(Math.round(baseImponibileRA * 100)).floatValue() / 100;
                ritenuta_acconto = baseImponibileRA * ditta.getPercentualeRitenutaAcconto() / 100;
                ritenuta_acconto = new Integer(Math.round(ritenuta_acconto * 100)).floatValue() / 100;
            }

            // calculate bollo
            bollo = 0;
            // In normal mode bollo is computed but not taken out of totale; it is stored apart by
            // insertNewAvvisoFattura.
            if ((imponibileNoIVA > 77.47F
                    || (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)
                    && totale > 77.47F)))
                bollo = Utils.calcolaBollo(cal);
        }

        // The new number is the highest of the year plus one, read at the start on this same
        // connection.
        insertNewAvvisoFattura(conn, max + 1, cal, totale, IVA, perc_iva, ritenuta_acconto,
                contributo_previdenza, bollo, mod_pagam, banca, iban, note, esig_diff,
                totale_fissato);
        int len = movimenti.size();
        for (int i = 0; i < len; i++) {
            mov = movimenti.get(i);
            // Links each selected movement to the new avviso using the same number and year as the
            // insert.
            insertMovimentoInAvvisoFattura(conn, mov, max + 1, cal.get(Calendar.YEAR));
        }
        // now we update the movimenti table
        ArrayList<AvvisoFattura> avvisi_updated = getAvvisiFatturaFromDB(conn);
        movimenti = getMovimentiFromDB(conn);
        conn.commit();
        conn.close();
        MovimentoTableModel movimentiModel = (MovimentoTableModel) tableMovimenti.getModel();
        movimentiModel.setMovimenti(movimenti);
        movimentiModel.fireTableDataChanged();
        Utils.packColumns(tableMovimenti, 1);
        // we update the avvisi table
        AvvisoFatturaTableModel avvisiModel = (AvvisoFatturaTableModel) tableAvvisiFattura.getModel();
        avvisiModel.setAvvisiFattura(avvisi_updated);
        // now we store the movimenti in the avvisi
        this.storeMovimentiInAvvisiFattura();
        avvisiModel.fireTableDataChanged();
        Utils.packColumns(tableAvvisiFattura, 1);
    }

    private void deleteAvvisoFattura(Connection conn, AvvisoFattura af) throws SQLException {
        String sql = "DELETE FROM AVVISO_FATTURA WHERE " + "NUMERO=? AND ANNO=? AND PI_DITTA=?";
        // The conn parameter is replaced by a new connection, so the delete does not run in the
        // caller's transaction and this connection is never closed here.
        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.clearParameters();
        statement.setInt(1, af.getNumero());
        statement.setInt(2, af.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    private void deleteAvvisoFattura(Connection conn, int num, int anno, String pi)
            throws SQLException {
        String sql = "DELETE FROM AVVISO_FATTURA WHERE " + "NUMERO=? AND ANNO=? AND PI_DITTA=?";
        // As in the other overload, the passed connection is not used for the delete.
        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setString(3, pi);
        statement.executeUpdate();
        statement.close();
    }

    /**
     * NUMERO_FATTURA, ANNO_FATTURA and DATA_FATTURA tie the nota to the invoice it adjusts. A null
     * or empty note is stored as SQL NULL.
     */
    private void insertNewNotaDiCredito(Connection conn, int num, Fattura fattura, GregorianCalendar cal, float tot, float IVA, float perc_iva,
            float contributo_previdenza, String mod_pagam, String banca, String iban,
            String note) throws SQLException {
        String sql = "INSERT INTO NOTA_DI_CREDITO "
                + "(NUMERO, NUMERO_FATTURA, PI_DITTA, ID_DITTA, CF_CLIENTE, PI_CLIENTE, ID_CLIENTE, ANNO, "
                + "DATA, ANNO_FATTURA, DATA_FATTURA, IMPORTO_TOTALE, IVA, CONTRIBUTO_PREVIDENZA, "
                + "PERCENTUALE_IVA, PERCENTUALE_PREVIDENZA, "
                + "MODALITA_PAGAMENTO, BANCA, IBAN, NOTE) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, fattura.getNumero());
        statement.setString(3, ditta.getPI());
        statement.setInt(4, ditta.getID());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setInt(7, cliente.getID());
        statement.setInt(8, cal.get(Calendar.YEAR));
        statement.setDate(9, new java.sql.Date(cal.getTimeInMillis()));
        statement.setInt(10, fattura.getAnno());
        statement.setDate(11, new java.sql.Date(fattura.getData().getTimeInMillis()));
        statement.setFloat(12, tot);
        statement.setFloat(13, IVA);
        statement.setFloat(14, contributo_previdenza);
        statement.setFloat(15, perc_iva);
        statement.setFloat(16, ditta.getPercentualePrevidenza());
        statement.setString(17, mod_pagam);
        statement.setString(18, banca);
        statement.setString(19, iban);
        if (Utils.isNullOrEmpty(note))
            statement.setNull(20, java.sql.Types.VARCHAR);
        else
            statement.setString(20, note);
        statement.executeUpdate();
        statement.close();
    }

    public void createNotaDiCredito(GregorianCalendar cal, String mod_pagam, String banca,
            String iban, String note, float perc_iva) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        float totale = 0;
        float imponibileIVA = 0;
        float imponibileRA = 0;
        int max = this.getMaxNumNotaDiCredito(conn, cal.get(Calendar.YEAR));
        int[] selRowsMovimenti = tableMovimenti.getSelectedRows();
        // Needs exactly one selected invoice; with none, getSelectedRow returns -1 and the
        // conversion below throws.
        int selRowFattura = tableFatture.getSelectedRow();
        int modelRow;
        Movimento mov;
        ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
        modelRow = tableFatture.convertRowIndexToModel(selRowFattura);
        Fattura fatt = ((FatturaTableModel) tableFatture.getModel()).getFatture()
                .get(modelRow);
        for (int i = 0; i < selRowsMovimenti.length; i++) {
            modelRow = tableMovimenti.convertRowIndexToModel(selRowsMovimenti[i]);
            mov = ((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
            movimenti.add(mov);
            // Unlike avvisi, there is no acconto handling here: every selected movement counts
            // toward the total.
            totale += mov.getImporto();
            if (mov.getCodiceEsenzione() == null) {
                imponibileIVA += mov.getImporto();
                imponibileRA += mov.getImporto();
            }
            else {
                // Exempt amounts count toward the total and, except Art. 15 refunds, toward the
                // previdenza base, but never toward IVA.
                if (!mov.getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)"))
                    imponibileRA += mov.getImporto();
            }
        }
        float contributo_previdenza = imponibileRA * ditta.getPercentualePrevidenza() / 100;
        contributo_previdenza = new Integer(Math.round(contributo_previdenza * 100)).floatValue()
                / 100;
        float IVA;
        if (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal))
            IVA = 0;
        else {
            imponibileIVA += contributo_previdenza;
            IVA = imponibileIVA * perc_iva / 100;
            IVA = new Integer(Math.round(IVA * 100)).floatValue() / 100;
        }
        // The number is per year from getMaxNumNotaDiCredito plus one; the movements are linked
        // with the same number and year.
        insertNewNotaDiCredito(conn, max + 1, fatt, cal, totale, IVA, perc_iva, contributo_previdenza,
                mod_pagam, banca, iban, note);
        int len = movimenti.size();
        for (int i = 0; i < len; i++) {
            mov = movimenti.get(i);
            insertMovimentoInNotaDiCredito(conn, mov, max + 1, cal.get(Calendar.YEAR));
        }
        // now we update the movimenti table
        ArrayList<NotaDiCredito> note_updated = getNoteDiCreditoFromDB(conn);
        movimenti = getMovimentiFromDB(conn);
        conn.commit();
        conn.close();
        MovimentoTableModel movimentiModel = (MovimentoTableModel) tableMovimenti.getModel();
        movimentiModel.setMovimenti(movimenti);
        movimentiModel.fireTableDataChanged();
        Utils.packColumns(tableMovimenti, 1);
        // we update the note di credito table
        NotaDiCreditoTableModel noteModel = (NotaDiCreditoTableModel) tableNoteDiCredito
                .getModel();
        noteModel.setNoteDiCredito(note_updated);
        noteModel.fireTableDataChanged();
        Utils.packColumns(tableNoteDiCredito, 1);
    }

    private void deleteNotaDiCredito(Connection conn, NotaDiCredito ndc) throws SQLException {
        String sql = "DELETE FROM NOTA_DI_CREDITO WHERE " + "NUMERO=? AND ANNO=? AND PI_DITTA=?";
        // The passed connection is replaced by a new one that is not closed here.
        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.clearParameters();
        statement.setInt(1, ndc.getNumero());
        statement.setInt(2, ndc.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Same columns and null handling for the note as insertNewNotaDiCredito, but the row goes into
     * NOTA_DI_DEBITO.
     */
    private void insertNewNotaDiDebito(Connection conn, int num, Fattura fattura, GregorianCalendar cal, float tot, float IVA, float perc_iva,
            float contributo_previdenza, String mod_pagam, String banca, String iban,
            String note) throws SQLException {
        String sql = "INSERT INTO NOTA_DI_DEBITO "
                + "(NUMERO, NUMERO_FATTURA, PI_DITTA, ID_DITTA, CF_CLIENTE, PI_CLIENTE, ID_CLIENTE, ANNO, "
                + "DATA, ANNO_FATTURA, DATA_FATTURA, IMPORTO_TOTALE, IVA, CONTRIBUTO_PREVIDENZA, "
                + "PERCENTUALE_IVA, PERCENTUALE_PREVIDENZA, "
                + "MODALITA_PAGAMENTO, BANCA, IBAN, NOTE) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, fattura.getNumero());
        statement.setString(3, ditta.getPI());
        statement.setInt(4, ditta.getID());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setInt(7, cliente.getID());
        statement.setInt(8, cal.get(Calendar.YEAR));
        statement.setDate(9, new java.sql.Date(cal.getTimeInMillis()));
        statement.setInt(10, fattura.getAnno());
        statement.setDate(11, new java.sql.Date(fattura.getData().getTimeInMillis()));
        statement.setFloat(12, tot);
        statement.setFloat(13, IVA);
        statement.setFloat(14, contributo_previdenza);
        statement.setFloat(15, perc_iva);
        statement.setFloat(16, ditta.getPercentualePrevidenza());
        statement.setString(17, mod_pagam);
        statement.setString(18, banca);
        statement.setString(19, iban);
        if (Utils.isNullOrEmpty(note))
            statement.setNull(20, java.sql.Types.VARCHAR);
        else
            statement.setString(20, note);
        statement.executeUpdate();
        statement.close();
    }

  private void deleteNotaDiDebito(Connection conn, NotaDiDebito ndd)
    throws SQLException
  {
    String sql = "DELETE FROM NOTA_DI_DEBITO WHERE NUMERO=? AND ANNO=? AND PI_DITTA=?";
    conn = DriverManager.getConnection( "jdbc:derby:PersonalInvoicerDB" );
    PreparedStatement statement = conn.prepareStatement( sql );
    statement.clearParameters();
    statement.setInt( 1, ndd.getNumero() );
    statement.setInt( 2, ndd.getAnno() );
    statement.setString( 3, ditta.getPI() );
    statement.executeUpdate();
    statement.close();
  }

  private void insertNewFattura(Connection conn, int num, GregorianCalendar cal,
    Integer num_af, Integer anno_af, GregorianCalendar cal_af, float tot,
    float IVA, float perc_iva, float ritenuta_acconto,
    float contributo_previdenza, float bollo, String mod_pagam, String banca,
    String iban, String note, boolean esigibilita_differita, float totale_fissato)
    throws SQLException
  {
    String sql = "INSERT INTO FATTURA (NUMERO, NUMERO_AVVISO_FATTURA, PI_DITTA, ID_DITTA, CF_CLIENTE, PI_CLIENTE, ID_CLIENTE, ANNO, DATA, ANNO_AVVISO_FATTURA, DATA_AVVISO_FATTURA, IMPORTO_TOTALE, IVA, RITENUTA_ACCONTO, CONTRIBUTO_PREVIDENZA, PERCENTUALE_IVA, PERCENTUALE_RITENUTA_ACCONTO, PERCENTUALE_PREVIDENZA, BOLLO, MODALITA_PAGAMENTO, BANCA, IBAN, NOTE, ESIGIBILITA_DIFFERITA, TOTALE_FISSATO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    PreparedStatement statement = conn.prepareStatement( sql );
    statement.clearParameters();
    statement.setInt( 1, num );
    if ( num_af == null )
      statement.setNull( 2, Types.INTEGER );
    else
      statement.setInt( 2, num_af.intValue() );
    statement.setString( 3, ditta.getPI() );
    statement.setInt( 4, ditta.getID() );
    statement.setString( 5, cliente.getCF() );
    statement.setString( 6, cliente.getPI() );
    statement.setInt( 7, cliente.getID() );
    statement.setInt( 8, cal.get(Calendar.YEAR) );
    statement.setDate( 9, new java.sql.Date( cal.getTimeInMillis() ) );
    if ( anno_af == null )
      statement.setNull( 10, Types.INTEGER );
    else
      statement.setInt( 10, anno_af.intValue() );
    if ( cal_af == null )
      statement.setNull( 11, Types.DATE );
    else
      statement.setDate( 11, new java.sql.Date( cal_af.getTimeInMillis() ) );
    statement.setFloat( 12, tot );
    statement.setFloat( 13, IVA );
    statement.setFloat( 14, ritenuta_acconto );
    statement.setFloat( 15, contributo_previdenza );
    // The percentage goes to column 16 although it comes after other amounts in the argument list.
    // Parameter indexes must follow the SQL column order, not the argument order.
    statement.setFloat( 16, perc_iva );
    statement.setFloat( 17, ditta.getPercentualeRitenutaAcconto() );
    statement.setFloat( 18, ditta.getPercentualePrevidenza() );
    statement.setFloat( 19, bollo );
    statement.setString( 20, mod_pagam );
    statement.setString( 21, banca );
    statement.setString( 22, iban );
    // Both null and empty notes are stored as NULL.
    if ( Utils.isNullOrEmpty( note ) )
      statement.setNull( 23, Types.VARCHAR );
    else
      statement.setString( 23, note );
    statement.setBoolean( 24, esigibilita_differita );
    // A negative fixed total means "not set" and is stored as NULL. Zero is stored as 0.
    if ( totale_fissato < 0.0f )
      statement.setNull( 25, Types.FLOAT );
    else
      statement.setFloat( 25, totale_fissato );
    try
    {
      statement.executeUpdate();
    } catch (SQLIntegrityConstraintViolationException e) {
      Utils.printException( e );
      Utils.showFattureDuplicate( this, num, ditta.getPI() );
    }
    statement.close();
  }

  public void createNotaDiDebito(GregorianCalendar cal, String mod_pagam,
    String banca, String iban, String note, float perc_iva) throws SQLException
  {
    Connection conn = DriverManager
      .getConnection( "jdbc:derby:PersonalInvoicerDB" );

    float totale = 0.0f;
    float imponibileIVA = 0, imponibileRA = 0;
    // The new note takes the highest number for its year plus one, so numbering restarts each
    // year.
    int max = getMaxNumNotaDiDebito( conn, cal.get(Calendar.YEAR) );
    int[] selRowsMovimenti = tableMovimenti.getSelectedRows();
    int selRowFattura = tableFatture.getSelectedRow();
    ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
    int modelRow = tableFatture.convertRowIndexToModel( selRowFattura );

    Fattura fatt = ((FatturaTableModel) tableFatture.getModel()).
      getFatture().get(modelRow);
    for ( int i = 0; i < selRowsMovimenti.length; i++ )
    {
      modelRow = tableMovimenti
        .convertRowIndexToModel( selRowsMovimenti[i] );
      Movimento mov = ((MovimentoTableModel) tableMovimenti.getModel())
        .getMovimenti().get(modelRow);
      movimenti.add( mov );
      totale += mov.getImporto();
      // Entries without an exemption code count toward both the IVA and the withholding bases.
      if ( mov.getCodiceEsenzione() == null ) {
        imponibileIVA += mov.getImporto();
        imponibileRA += mov.getImporto();
      } else if ( !mov.getCodiceEsenzione().equals(
        "Rimborso spese documentate (Art. 15)") ) {
        imponibileRA += mov.getImporto();
      }
    }
    float contributo_previdenza = (imponibileRA *
      ditta.getPercentualePrevidenza()) / 100.0f;
    // The contribution is rounded to cents before it is added to the IVA base. This keeps IVA
    // consistent with the stored contribution.
    contributo_previdenza = new Integer(
      Math.round( contributo_previdenza * 100.0f ) ).floatValue() / 100.0f;
    float IVA;
    if (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
      IVA = 0.0f;
    } else {
      imponibileIVA += contributo_previdenza;
      IVA = (imponibileIVA * perc_iva) / 100.0f;
      IVA = new Integer( Math.round( IVA * 100.0f ) ).floatValue() / 100.0f;
    }

    // The note row is inserted before its entries, since each entry references the note's number
    // and year.
    insertNewNotaDiDebito( conn, max + 1, fatt, cal, totale, IVA, perc_iva,
      contributo_previdenza, mod_pagam, banca, iban, note );

    int len = movimenti.size();
    for ( int i = 0; i < len; i++ )
    {
      Movimento mov = movimenti.get( i );
      insertMovimentoInNotaDiDebito( conn, mov, max + 1, cal.get(Calendar.YEAR) );
    }
    // The tables are reloaded from the database before commit, so the views show what was written,
    // including entries now attached to the note.
    ArrayList<NotaDiDebito> noteDiDebito = getNoteDiDebitoFromDB( conn );
    movimenti = getMovimentiFromDB( conn );
    conn.commit();
    conn.close();
    MovimentoTableModel model2 = (MovimentoTableModel) tableMovimenti
      .getModel();
    model2.setMovimenti( movimenti );
    model2.fireTableDataChanged();
    Utils.packColumns( tableMovimenti, 1 );

    NotaDiDebitoTableModel model = (NotaDiDebitoTableModel) tableNoteDiDebito
      .getModel();
    model.setNoteDiDebito( noteDiDebito );
    model.fireTableDataChanged();
    Utils.packColumns( tableNoteDiDebito, 1 );
  }

  public void createFatturaDaMovimenti(int numero, GregorianCalendar cal,
    String mod_pagam, String banca, String iban, String note,
    boolean esig_diff, float perc_iva, float totale_fissato) throws SQLException
  {
    Connection conn = DriverManager
      .getConnection( "jdbc:derby:PersonalInvoicerDB" );

    float totale = 0.0f, imponibileIVA = 0, imponibileRA = 0, imponibileNoIVA = 0,
      tot_fis = totale_fissato, totale_acconti=0;
    int[] selRows = tableMovimenti.getSelectedRows();
    ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
    float bollo, contributo_previdenza, IVA, ritenuta_acconto;

    if ( totale_fissato > 0.0f )
    {
      for ( int i = 0; i < selRows.length; i++ )
      {
        int modelRow = tableMovimenti.convertRowIndexToModel( selRows[i] );
        Movimento mov = ((MovimentoTableModel) tableMovimenti.getModel())
          .getMovimenti().get(modelRow);
        movimenti.add( mov );
        if (mov.isAcconto())
          totale_acconti += mov.getImporto();
        if (mov.getCodiceEsenzione() != null && !mov.getCodiceEsenzione().isEmpty()) {
          // Only exempt entries are subtracted from the fixed total. Non-exempt entries are not
          // summed, because their amount is replaced by the back-solved value.
          tot_fis-=mov.getImporto();
          imponibileNoIVA+=mov.getImporto();
        }
        // This check runs inside the loop and returns before anything is written to the database,
        // so an oversized selection leaves no partial invoice.
        if ( tot_fis < 0.0f )
        {
          JOptionPane.showMessageDialog( this,
            "L'importo dei movimenti supera l'importo totale impostato",
            "Errore", JOptionPane.ERROR_MESSAGE );
          return;
        }
      }
      if (totale_acconti > totale_fissato)
      {
        JOptionPane.showMessageDialog( this,
          "Gli acconti superano l'importo totale impostato",
          "Errore", JOptionPane.ERROR_MESSAGE );
        return;
      }

      // The stamp applies when the exempt part exceeds 77.47. In a regime without IVA it also
      // applies when the fixed total exceeds 77.47.
      if (imponibileNoIVA > 77.47f ||
        (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) &&
        totale_fissato > 77.47f)) {
        bollo = Utils.calcolaBollo(cal);
      } else {
        bollo = 0.0f;
      }
      // The stamp duty is part of the fixed total, so it is taken out before back-solving.
      tot_fis -= bollo;
      // The base factor covers only the entry itself plus the pension contribution. IVA terms are
      // added only when the tax regime charges IVA, and they apply to both the entry and its
      // contribution.
      float denominatore = 1.0f + ditta.getPercentualePrevidenza()/100.0f;
      if (!Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
        // The cross term perc_iva*previdenza/10000 is the IVA due on the contribution. With 22%
        // and 4% it adds 0.0088 to the factor.
        denominatore += (perc_iva/100.0f)+
          (perc_iva*ditta.getPercentualePrevidenza())/10000.0f;
      }
      // Back-solves the taxable amount from the fixed total so that amount plus contribution plus
      // IVA gives back tot_fis. With previdenza 4% and IVA 22%, the denominator is 1 + 0.04 + 0.22
      // + 0.0088 = 1.2688, so a tot_fis of 1268.80 gives 1000.00, a contribution of 40.00 and IVA
      // of 228.80.
      float importo_movimento_indefinito = tot_fis / denominatore;
      // This rounds half up to cents: 788.456 becomes 788.46. Every derived amount is rounded the
      // same way before it is stored.
      importo_movimento_indefinito = new Integer(
        Math.round( importo_movimento_indefinito*100.0f ) ).floatValue()/100.0f;
      contributo_previdenza = (importo_movimento_indefinito *
        ditta.getPercentualePrevidenza()) / 100.0f;
      contributo_previdenza = new Integer(
        Math.round( contributo_previdenza * 100.0f ) ).floatValue() / 100.0f;

      if ( Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) ) {
        IVA = 0.0f;
      } else {
        // This uses the same factor as the denominator, so IVA here includes the tax on the
        // contribution without a second pass.
        IVA = importo_movimento_indefinito *
          ((perc_iva/100.0f) + (perc_iva*ditta.getPercentualePrevidenza())/10000.0f);
      }
      IVA = new Integer(
        Math.round( IVA * 100.0f ) ).floatValue() / 100.0f;

      if (ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE") ||
        ditta.getRegimeFiscale().equals("NUOVI_MINIMI") || cliente.getPI().isEmpty()) {
        ritenuta_acconto = 0.0f;
      } else {
        if (ditta.getPrevidenza().equals("SENZA_CASSA")) {
          // The second term applies the withholding to the contribution as well. This gives the
          // same figure as the non-fixed branch, where the base is (imponibileRA +
          // contributo_previdenza) * base%.
          ritenuta_acconto=
            (importo_movimento_indefinito *
            ((ditta.getPercentualeBaseImponibileRitenutaAcconto()*
            ditta.getPercentualeRitenutaAcconto())/10000.0f +
            (ditta.getPercentualeBaseImponibileRitenutaAcconto()*
            ditta.getPercentualeRitenutaAcconto()*
            ditta.getPercentualePrevidenza())/1000000.0f));
        } else {
          ritenuta_acconto=
            (importo_movimento_indefinito *
            ((ditta.getPercentualeBaseImponibileRitenutaAcconto()*
            ditta.getPercentualeRitenutaAcconto())/10000.0f));
        }
      }
      ritenuta_acconto = new Integer(
        Math.round( ritenuta_acconto * 100.0f ) ).floatValue() / 100.0f;

      // the first non-exempt, non-advance entry absorbs the amount derived from the fixed total
      for (int i = 0; i < movimenti.size(); i++) {
        Movimento mov = movimenti.get(i);
        if (mov.getCodiceEsenzione() == null && !mov.isAcconto()) {
          // The amount is set both on the in-memory entry and in the database. Only the first
          // matching entry gets it. If no entry qualifies, no amount is changed, but totale still
          // includes the back-solved value.
          mov.setImporto(importo_movimento_indefinito);
          cambiaImportoMovimento(conn, mov, importo_movimento_indefinito);
          break;
        }
      }
      // The stored total is the back-solved taxable amount plus the exempt entries. Advances are
      // not added.
      totale += importo_movimento_indefinito+imponibileNoIVA;
    } else {
      for ( int i = 0; i < selRows.length; i++ )
      {
        int modelRow = tableMovimenti.convertRowIndexToModel( selRows[i] );
        Movimento mov = ( (MovimentoTableModel) tableMovimenti.getModel() )
          .getMovimenti().get(modelRow);
        movimenti.add( mov );
        // Advances never enter the totals or the taxable bases. They are only checked against the
        // total below.
        if (mov.isAcconto())
          totale_acconti += mov.getImporto();
        else
          totale += mov.getImporto();

        if (!mov.isAcconto()) {
          if (mov.getCodiceEsenzione() == null) {
            imponibileIVA += mov.getImporto();
            imponibileRA += mov.getImporto();
          } else {
            imponibileNoIVA += mov.getImporto();
            // Entries with the Art. 15 reimbursement exemption are excluded from both the IVA and
            // the withholding bases. Other exemptions still count toward withholding.
            if (!mov.getCodiceEsenzione().equals(
              "Rimborso spese documentate (Art. 15)")) {
              imponibileRA += mov.getImporto();
            }
          }
        }
      }
      if (totale_acconti > totale)
      {
        JOptionPane.showMessageDialog( this,
          "Gli acconti superano l'importo totale",
          "Errore", JOptionPane.ERROR_MESSAGE );
        return;
      }

      contributo_previdenza = (imponibileRA *
        ditta.getPercentualePrevidenza()) / 100.0f;
      contributo_previdenza = new Integer(
        Math.round( contributo_previdenza * 100.0f ) ).floatValue() / 100.0f;

      if ( Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) ) {
        IVA = 0.0f;
      } else {
        // The pension contribution is itself subject to IVA, so it is added to the IVA base after
        // being rounded.
        imponibileIVA += contributo_previdenza;
        IVA = (imponibileIVA * perc_iva) / 100.0f;
        IVA = new Integer( Math.round( IVA * 100.0f ) ).floatValue() / 100.0f;
      }

      // There is no withholding for these two regimes or when the client has no VAT number. An
      // empty PI string counts as missing.
      if ( ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE") ||
        ditta.getRegimeFiscale().equals("NUOVI_MINIMI") || cliente.getPI().isEmpty() ) {
        ritenuta_acconto = 0.0f;
      } else {
        float baseImponibileRA;
        if ( ditta.getPrevidenza().equals("SENZA_CASSA") )
          baseImponibileRA = ((imponibileRA + contributo_previdenza) *
          ditta.getPercentualeBaseImponibileRitenutaAcconto())/100.0f;
        else
          baseImponibileRA = (imponibileRA *
          ditta.getPercentualeBaseImponibileRitenutaAcconto()) / 100.0f;
        // The withholding base is rounded to cents before the rate is applied, so the result can
        // differ by a cent from a single-step calculation.
        baseImponibileRA = new Integer(
          Math.round( baseImponibileRA * 100.0f ) ).floatValue() / 100.0f;
        ritenuta_acconto = (baseImponibileRA *
          ditta.getPercentualeRitenutaAcconto()) / 100.0f;
        ritenuta_acconto = new Integer(
          Math.round( ritenuta_acconto * 100.0f ) ).floatValue() / 100.0f;
      }

      if (imponibileNoIVA > 77.47f ||
        ( Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) &&
        totale > 77.47f)) {
        bollo = Utils.calcolaBollo(cal);
      } else {
        bollo = 0.0f;
      }
    }

    // The notice-related fields are passed as null, so they are stored as SQL NULL.
    insertNewFattura( conn, numero, cal, null, null, null, totale, IVA,
      perc_iva, ritenuta_acconto, contributo_previdenza, bollo, mod_pagam,
      banca, iban, note, esig_diff, totale_fissato );

    int len = movimenti.size();
    for ( int i = 0; i < len; i++ )
    {
      Movimento mov = movimenti.get( i );
      insertMovimentoInFattura( conn, mov, numero, cal.get(Calendar.YEAR) );
    }
    ArrayList<Fattura> fatture = getFattureFromDB( conn );
    movimenti = getMovimentiFromDB( conn );
    conn.commit();
    conn.close();
    MovimentoTableModel model2 = (MovimentoTableModel) tableMovimenti
      .getModel();
    model2.setMovimenti( movimenti );
    model2.fireTableDataChanged();
    Utils.packColumns( tableMovimenti, 1 );

    FatturaTableModel model = (FatturaTableModel) tableFatture.getModel();
    model.setFatture( fatture );
    storeMovimentiInFatture();
    model.fireTableDataChanged();
    Utils.packColumns( tableFatture, 1 );

    // This keeps the year combo in ascending order. A missing year goes before the first larger
    // one, or at the end if none is larger. For example, with 2019 and 2021 listed, 2020 is
    // inserted at index 1.
    int anni_len = comboAnnoFatture.getItemCount();
    int anno_fattura = cal.get(Calendar.YEAR);
    boolean hasAnno = false, bInserted = false;
    for ( int i = 0; i < anni_len; i++ )
    {
      int anno = comboAnnoFatture.getItemAt( i );
      if ( anno_fattura == anno )
      {
        hasAnno = true;
        break;
      }
    }
    if ( !hasAnno )
    {
      for ( int i = 0; i < anni_len; i++ )
      {
        int anno = comboAnnoFatture.getItemAt( i );
        if ( anno > anno_fattura )
        {
          comboAnnoFatture.insertItemAt( anno_fattura, i );
          bInserted = true;
          break;
        }
      }
      if ( !bInserted )
        comboAnnoFatture.insertItemAt( anno_fattura, anni_len );
    }
  }

  public void createFatturaDaAvvisoFattura(int numero, GregorianCalendar cal,
    String mod_pagam, String banca, String iban, String note,
    boolean esig_diff) throws SQLException
  {
    Connection conn = DriverManager
      .getConnection( "jdbc:derby:PersonalInvoicerDB" );
    int[] selRows = tableAvvisiFattura.getSelectedRows();
    // Only the first selected notice is converted into an invoice.
    int modelRow = tableAvvisiFattura.convertRowIndexToModel( selRows[0] );
    AvvisoFattura af = ((AvvisoFatturaTableModel) tableAvvisiFattura.getModel())
      .getAvvisiFattura().get(modelRow);
    ArrayList<Movimento> movimenti = getMovimentiInAvvisoFattura( conn, af );

    // All amounts are copied from the notice rather than recomputed. The notice's number, year and
    // date are stored as references.
    insertNewFattura( conn, numero, cal, af.getNumero(), af.getAnno(),
      af.getData(), af.getImportoTotale(), af.getIVA(), af.getPercentualeIVA(),
      af.getRitenutaAcconto(), af.getContributoPrevidenza(), af.getBollo(),
      mod_pagam, banca, iban, note, esig_diff, af.getTotaleFissato() );

    int len = movimenti.size();
    for ( int i = 0; i < len; i++ )
    {
      Movimento mov = movimenti.get( i );
      insertMovimentoInFattura( conn, mov, numero, cal.get(Calendar.YEAR) );
    }
    ArrayList<Fattura> fatture = getFattureFromDB( conn );
    ArrayList<AvvisoFattura> avvisi_fattura = getAvvisiFatturaFromDB( conn );
    conn.commit();
    conn.close();

    AvvisoFatturaTableModel model2 = (AvvisoFatturaTableModel) tableAvvisiFattura
      .getModel();
    model2.setAvvisiFattura( avvisi_fattura );
    // The entry lists are reattached after the models are replaced. Otherwise the new objects
    // would have no entries when the table is redrawn.
    storeMovimentiInAvvisiFattura();
    model2.fireTableDataChanged();
    Utils.packColumns( tableAvvisiFattura, 1 );

    FatturaTableModel model = (FatturaTableModel) tableFatture.getModel();
    model.setFatture( fatture );
    storeMovimentiInFatture();
    model.fireTableDataChanged();
    Utils.packColumns( tableFatture, 1 );

    int anni_len = comboAnnoFatture.getItemCount();
    int anno_fattura = cal.get(Calendar.YEAR);
    boolean hasAnno = false, bInserted = false;
    for ( int i = 0; i < anni_len; i++ )
    {
      int anno = comboAnnoFatture.getItemAt( i );
      if ( anno_fattura == anno )
      {
        hasAnno = true;
        break;
      }
    }
    if ( !hasAnno )
    {
      for ( int i = 0; i < anni_len; i++ )
      {
        int anno = comboAnnoFatture.getItemAt( i );
        if ( anno > anno_fattura )
        {
          comboAnnoFatture.insertItemAt( anno_fattura, i );
          bInserted = true;
          break;
        }
      }
      if ( !bInserted )
        comboAnnoFatture.insertItemAt( anno_fattura, anni_len );
    }
  }
    
    //------metodi privati
    private void deleteFattura(Connection conn, Fattura f) throws SQLException
    {
        String str;
        PreparedStatement statement;
        ResultSet result;

        //connessione a db
        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        
        //elimina f da db
        str = "DELETE FROM FATTURA WHERE NUMERO=? AND ANNO=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        
        //elimina i movimenti associati alle NC di f
        str = "SELECT NUMERO, ANNO FROM NOTA_DI_CREDITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        result = statement.executeQuery();
        // One delete statement is prepared once and re-run for every credit note returned by the
        // query, with its parameters reset each time. A fattura with no credit notes skips the
        // loop and deletes nothing here.
        String str2 = "DELETE FROM MOVIMENTO WHERE NUMERO_NOTA_CREDITO=? AND ANNO_NOTA_CREDITO=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str2);
        while (result.next())
        {
            //elimina movimenti associati
            statement.clearParameters();
            statement.setInt(1, result.getInt("NUMERO"));
            statement.setInt(2, result.getInt("ANNO"));
            statement.setString(3, ditta.getPI());
            statement.executeUpdate();
        }
        
        //elimina i movimenti associati alle ND di f
        str = "SELECT NUMERO, ANNO FROM NOTA_DI_DEBITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        result = statement.executeQuery();
        // This mirrors the credit-note step, using the debit-note link columns of MOVIMENTO.
        str2 = "DELETE FROM MOVIMENTO WHERE NUMERO_NOTA_DEBITO=? AND ANNO_NOTA_DEBITO=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str2);
        while (result.next())
        {
            //elimina movimenti associati
            statement.clearParameters();
            statement.setInt(1, result.getInt("NUMERO"));
            statement.setInt(2, result.getInt("ANNO"));
            statement.setString(3, ditta.getPI());
            statement.executeUpdate();
        }
        
        //elimina le NC associate a f
        str = "DELETE FROM NOTA_DI_CREDITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        
        //elimina le ND associate a f
        str = "DELETE FROM NOTA_DI_DEBITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        
        statement.close();
    }
    
    //funzioni per ottenere/inserire il codice univoco per fattura elettronica del cliente
    public String getCodiceUnivocoFEDelCliente(Connection conn) throws SQLException
    {
        // The code lookup is delegated to the main frame for the cliente of this dialog.
        return mainFrame.getCodiceUnivocoFEDelCliente(cliente, conn);
    }
    public void insertCodiceUnivocoFEInCliente(String codice, Connection conn) throws SQLException
    {
        String str;
        PreparedStatement statement;
        
        //prepara statement
        str = "UPDATE CLIENTE_PERIOD SET CODICE_UNIVOCO_FE=? WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=? AND DATA_A IS NULL";
        statement = conn.prepareStatement(str);
        
        //fai update
        statement.clearParameters();
        statement.setString(1, codice);
        statement.setString(2, cliente.getCF());
        statement.setString(3, cliente.getPI());
        statement.setString(4, cliente.getPIDitta());
        statement.executeUpdate();
        statement.close();
    }
    
    //metodo per associare un movimento a un avviso di fattura
    private void insertMovimentoInAvvisoFattura(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_AVVISO_FATTURA=?, ANNO_AVVISO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da un avviso di fattura
    private void deleteMovimentoDaAvvisoFattura(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_AVVISO_FATTURA=?, ANNO_AVVISO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per associare un movimento a una NC
    private void insertMovimentoInNotaDiCredito(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_CREDITO=?, ANNO_NOTA_CREDITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da una NC
    private void deleteMovimentoDaNotaDiCredito(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_CREDITO=?, ANNO_NOTA_CREDITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per associare un movimento a una ND
    private void insertMovimentoInNotaDiDebito(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_DEBITO=?, ANNO_NOTA_DEBITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da una ND
    private void deleteMovimentoDaNotaDiDebito(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_DEBITO=?, ANNO_NOTA_DEBITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per associare un movimento a una fattura
    private void insertMovimentoInFattura(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_FATTURA=?, ANNO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da una fattura
    private void deleteMovimentoDaFattura(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_FATTURA=?, ANNO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }
    
    /**
     * Adds a movimento for the current cliente and ditta with every invoice, notice and note link
     * left NULL, so it starts out unassigned to any document. Returns false when the database
     * rejects it as a duplicate. In both cases the table is reloaded from the database afterwards.
     */
    public boolean addMovimento(GregorianCalendar d, String desc, float p, String ce, boolean acc, boolean pref) throws SQLException
    {
        boolean ret = true;
        MovimentoTableModel model;
        ArrayList<Movimento> movimenti;
        String str;
        PreparedStatement statement;
        Connection dbConnection = null;

        try
        {
            //connessione a db
            dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            
            //inserimento del movimento in db
            str = "INSERT INTO MOVIMENTO "
                  + "(CF_CLIENTE, "
                  + "PI_CLIENTE, "
                  + "PI_DITTA, "
                  + "NUMERO_FATTURA, "
                  + "ANNO_FATTURA, "
                  + "NUMERO_AVVISO_FATTURA, "
                  + "ANNO_AVVISO_FATTURA, "
                  + "NUMERO_NOTA_CREDITO, "
                  + "ANNO_NOTA_CREDITO, "
                  + "NUMERO_NOTA_DEBITO, "
                  + "ANNO_NOTA_DEBITO, "
                  + "DATA, "
                  + "DESCRIZIONE, "
                  + "IMPORTO, "
                  + "CODICE_ESENZIONE, "
                  + "ACCONTO) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            statement = dbConnection.prepareStatement(str);
            statement.clearParameters();
            statement.setString(1, cliente.getCF());
            statement.setString(2, cliente.getPI());
            statement.setString(3, ditta.getPI());
            statement.setNull(4, java.sql.Types.INTEGER);
            statement.setNull(5, java.sql.Types.INTEGER);
            statement.setNull(6, java.sql.Types.INTEGER);
            statement.setNull(7, java.sql.Types.INTEGER);
            statement.setNull(8, java.sql.Types.INTEGER);
            statement.setNull(9, java.sql.Types.INTEGER);
            statement.setNull(10, java.sql.Types.INTEGER);
            statement.setNull(11, java.sql.Types.INTEGER);
            // Only the date part of the calendar reaches the DATE column. Two movimenti on the
            // same day with the same description therefore collide on the key used by every other
            // method in this class.
            statement.setDate(12, new java.sql.Date(d.getTimeInMillis()));
            statement.setString(13, desc);
            statement.setFloat(14, p);
            // A null exemption code is stored as SQL NULL, not as a string.
            if (ce == null)
                statement.setNull(15, java.sql.Types.VARCHAR);
            else
                statement.setString(15, ce);
            statement.setBoolean(16, acc);

            // A duplicate key is caught here rather than passed up, so the favourite description
            // is still saved, the connection is still committed and the table is still refreshed.
            // Any other SQLException leaves the method after the finally block has committed and
            // closed the connection.
            try
            {
                statement.executeUpdate();
            } catch (SQLIntegrityConstraintViolationException e)
            {
                ret = false;
                Utils.printException(e);
                Utils.showMovimentiDuplicati(this, cliente.getCF(), d, desc);
            }

            //se richiesto, inserisci la descrizione tra i movimenti preferiti
            if (pref) 
                mainFrame.inserisciMovimentoPreferito(dbConnection, desc);          
        } finally
        {
            //commit e chiusura della connessione a db
            if (dbConnection != null)
            {
                // The connection is committed before it is closed. The insert and the
                // favourite-description write only become permanent here, and this happens even if
                // an exception is on its way out.
                dbConnection.commit();
                dbConnection.close();
            }
        }

        statement.close();

        //aggiorna la tabella dei movimenti
        movimenti = getMovimentiFromDB(null);
        model = (MovimentoTableModel) tableMovimenti.getModel();
        model.setMovimenti(movimenti);
        model.fireTableDataChanged();
        Utils.packColumns(tableMovimenti, 1);

        //se e' stato aggiunto un movimento, ritorna true
        return ret;
    }
    
    /**
     * A movimento has no single key column here. It is found by description, date, cliente CF and
     * PI, and ditta PI. Two movimenti that agree on all five would both be deleted.
     */
    private void deleteMovimento(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //elimina mov da db
        str = "DELETE FROM MOVIMENTO WHERE DESCRIZIONE=? AND DATA=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setString(1, mov.getDescrizione());
        statement.setDate(2, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(3, cliente.getCF());
        statement.setString(4, cliente.getPI());
        statement.setString(5, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per invocare la finestra di esportazione PDF di un avviso di fattura
    private void esportaPDFAvvisoFattura(AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException
    {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        //recupera ditta e cliente dai rispettivi ID
        try
        {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if (result.next())
            {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                // wasNull refers to the column read just before it. Each check must stay directly
                // after its own getString or getFloat.
                if (result.wasNull())
                {
                    sottotitolo = null;
                }
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                {
                    fax = null;
                }
                String email = result.getString("EMAIL");
                if (result.wasNull())
                {
                    email = null;
                }
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                {
                    sito = null;
                }
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                {
                    banca2 = null;
                }
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                {
                    iban2 = null;
                }
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if (result.wasNull())
                {
                    // -1 marks an absent percentage, since a float cannot hold NULL. Code that
                    // reads these values must treat -1 as "not set", not as a real rate.
                    perc_rit_acc = -1;
                }
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                {
                    perc_base_imp_rit_acc = -1;
                }
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                {
                    perc_iva = -1;
                }
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, avviso_fattura.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if (result.next())
            {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                {
                    telefono = null;
                }
                String fax = result.getString("FAX");
                if (result.wasNull())
                {
                    fax = null;
                }
                String email = result.getString("EMAIL");
                if (result.wasNull())
                {
                    email = null;
                }
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                {
                    codice_univoco_fe = null;
                }
                // The cliente is built with the ditta PI of this dialog, not one read from the
                // cliente period row.
                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        } finally
        {
            // The connection is committed and closed whether or not the lookups succeed. The file
            // chooser is only shown after it has been released.
            if (conn != null)
            {
                //commit e chiusura della connessione a db
                conn.commit();
                conn.close();
            }
        }

        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file");
        chooser.setFileFilter(new PDFFilter());
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested file name is built from the ditta PI, the number and the year, for example
        // Avviso_Fattura_<PI>_12_2023.pdf for avviso 12 of 2023.
        chooser.setSelectedFile(new File("Avviso_Fattura_" + ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() + ".pdf"));

        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            
            String str = f.getCanonicalPath();
            // ".pdf" is appended only when it is missing, compared without regard to case. So
            // "report" becomes "report.pdf", while "REPORT.PDF" is kept as it is.
            if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
            {
                str += ".pdf";
            }
            
            //se str esiste, chiedi all'utente se sovrascriverlo o no
            if (new File(str).isFile())
            {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION)
                {
                    return;
                }
            }
            
            //osservo il regime fiscale dell'emittente
            boolean ok;
            // Any regime other than the three named here gets the ordinary layout. rf must not be
            // null, and d stays null if no ditta period row matched the ID.
            String rf = d.getRegimeFiscale();
            if (rf.equals("INIZIATIVE_PRODUTTIVE"))
            {
                ok = generaPDFAvvisoFatturaNuoveIniziative(d, c, str, avviso_fattura, movimenti);
            } else if (rf.equals("MINIMI"))
            {
                ok = generaPDFAvvisoFatturaExMinimi(d, c, str, avviso_fattura, movimenti);
            } else if (rf.equals("NUOVI_MINIMI"))
            {
                ok = generaPDFAvvisoFatturaNuoviMinimi(d, c, str, avviso_fattura, movimenti);
            } else
            {
                ok = generaPDFAvvisoFatturaOrdinario(d, c, str, avviso_fattura, movimenti);
            }

            // When generation fails, the success message and the attempt to open the file are both
            // skipped.
            if (!ok)
            {
                return;
            }
            
            JOptionPane.showMessageDialog(this, "Avviso di fattura esportato correttamente", "Avviso di fattura esportato", JOptionPane.INFORMATION_MESSAGE);
            
            //apertura del file esportato, se supportata
            Desktop desktop = null;
            boolean canOpenFile;
            // Opening the file is optional. On headless or unsupported desktops the export simply
            // ends after the success message.
            if (Desktop.isDesktopSupported())
            {
                desktop = Desktop.getDesktop(); //ottengo il riferimento all'oggetto desktop
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            } else
            {
                canOpenFile = false;
            }
            
            if (canOpenFile) //tento di aprire il file
            {
                try
                {
                    // The file is reopened from str so that the added ".pdf" extension is used,
                    // not the name the chooser returned.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e)
                {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }
        
    /**
     * Esporta in formato MS Word l'avviso di fattura indicato nel parametro
     * avviso fattura
     * @param avviso_fattura l'avviso di fattura
     * @param movimenti i movimenti presenti nell'avviso di fattura
     * @throws IOException
     * @throws SQLException 
     */        
    private void esportaDOCXAvvisoFattura(AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;
        //Recupero la ditta
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        //Recupero il cliente
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            //Carico dati ditta
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if(result.next()) {                        
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if(result.wasNull()) sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                // getInt returns 0 for a NULL CAP, and as an int it keeps no leading zeros:
                // "00100" becomes 100.
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if(result.wasNull()) fax = null;
                String email = result.getString("EMAIL");
                if(result.wasNull()) email = null;
                String sito = result.getString("SITO_WEB");
                if(result.wasNull()) sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if(result.wasNull()) banca2 = null;
                String iban2 = result.getString("IBAN2");
                if(result.wasNull()) iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                // There is no wasNull check here, so a NULL PERC_PREVIDENZA reaches Ditta as 0.
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // getFloat returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // percentage from a real 0; -1 marks it as missing.
                if(result.wasNull()) perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if(result.wasNull()) perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if(result.wasNull()) perc_iva = -1;
                // getBoolean returns false for SQL NULL, so a missing value means no virtual
                // stamp.
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                // d stays null when no DITTA_PERIOD row matches the ID; the later steps call
                // methods on it and need that row to exist.
                d = new Ditta(denominazione,sottotitolo,nome,cognome,CF,PI,indirizzo,comune,provincia, CAP,telefono,fax,email,sito,banca,iban,banca2,iban2,previdenza,perc_prev,regime_fiscale,perc_rit_acc,perc_base_imp_rit_acc,perc_iva,bollo_virtuale,avviso_fattura.getIDDitta());
            }
            //Carico dati cliente
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if(result.next()) {                
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if(result.wasNull()) telefono = null;
                String fax = result.getString("FAX");
                if(result.wasNull()) fax = null;
                String email = result.getString("EMAIL");
                if(result.wasNull()) email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if(result.wasNull()) codice_univoco_fe = null;
                // The third argument is the PI of the dialog's own ditta field, not the PI just
                // read into d.
                c = new Cliente(denominazione,CF,this.ditta.getPI(),PI,indirizzo,comune,provincia,CAP,telefono,fax,email,codice_univoco_fe,avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
            if(c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }
        
        //Creo un oggetto che personalizzi l'aspetto del FileChooser
        MyFileView mfv = new MyFileView();
        
        // The chooser opens in the process working directory.
        JFileChooser chooser = new JFileChooser(new File("."));
            // With only DocxFilter set, the user can pick among .docx files only.
            chooser.setAcceptAllFileFilterUsed(false);
            //Customizza l'oggetto chooser settando la FileView (personalizzato dall'utente)
            chooser.setFileView(mfv);
            
            chooser.setDialogTitle("Selezionare il percorso del file");
            chooser.setFileFilter(new DocxFilter());
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The suggested name is built from the dialog's ditta PI, the notice number and the
            // notice year, e.g. PI 123, number 7, year 2020 gives Avviso_Fattura_123_7_2020.docx.
            chooser.setSelectedFile(new File("Avviso_Fattura_" + this.ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() +".docx"));
            
                int returnVal = chooser.showSaveDialog(this);
                if(returnVal != JFileChooser.APPROVE_OPTION) return;
                File f = chooser.getSelectedFile();               
                // The canonical path is used so that the overwrite check, the generated file and
                // the opened file all refer to the same absolute name.
                String str = f.getCanonicalPath();
                
                // The extension is added whenever it is not docx, case ignored: "avviso" becomes
                // "avviso.docx" and "avviso.doc" becomes "avviso.doc.docx".
                if(!Utils.getFileExtension(f).equalsIgnoreCase("docx")) str += ".docx";
           
                // The check runs on the name with the extension already added, because that is the
                // file that will be written.
                if(new File(str).isFile())  {
                    int resp = JOptionPane.showConfirmDialog(this,"Il file\n" +
                            str + "\nesiste già: si desidera sovrascriverlo?",
                                "File già esistente", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
                    // Only an explicit No stops the export; any other answer goes on and
                    // overwrites the file.
                    if(resp == JOptionPane.NO_OPTION) return;
                }
                
                boolean ok = this.generaDOCXAvvisoFattura(d, c, str, avviso_fattura, movimenti);
                        
                // When generation fails, no success message is shown and the file is not opened.
                if(!ok) return;
                
                JOptionPane.showMessageDialog(this, "Avviso di fattura esportato correttamente",
                                            "Avviso di fattura esportato", JOptionPane.INFORMATION_MESSAGE);
                
                //Apro il file con l'applicazione predefinita
            boolean canOpenFile;
            Desktop desktop = null;
            // Desktop is unavailable in headless or unsupported environments; in that case the
            // export still succeeds and the file is just not opened.
            if(Desktop.isDesktopSupported())
                {
                    desktop = Desktop.getDesktop();
                    canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
                }
                else
                    canOpenFile = false;
            
            if(canOpenFile)
                {
                    try
                    {
                        // f is rebuilt from str because the chosen file may lack the .docx that
                        // was added to str.
                        f = new File(str).getCanonicalFile();
                        desktop.open(f);
                    }
                    catch(IOException e)
                    {
                        // If the file cannot be opened, the user is told, but the export itself is
                        // already complete.
                        Utils.showFileNotOpened(this, f);
                    }
                }
    }
    
    /**
     * Invia l'avviso di fattura al Cliente per mail
     * @param avviso_fattura
     * @param movimenti
     * @throws HeadlessException
     * @throws IOException
     * @throws SQLException 
     */
    private void inviaAvvisoFattura(AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;
        //Recupero la ditta
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        //Recupero il cliente
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            //Carico dati ditta
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if(result.next()) {                        
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if(result.wasNull()) sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if(result.wasNull()) fax = null;
                String email = result.getString("EMAIL");
                if(result.wasNull()) email = null;
                String sito = result.getString("SITO_WEB");
                if(result.wasNull()) sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if(result.wasNull()) banca2 = null;
                String iban2 = result.getString("IBAN2");
                if(result.wasNull()) iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if(result.wasNull()) perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if(result.wasNull()) perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if(result.wasNull()) perc_iva = -1;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione,sottotitolo,nome,cognome,CF,PI,indirizzo,comune,provincia, CAP,telefono,fax,email,sito,banca,iban,banca2,iban2,previdenza,perc_prev,regime_fiscale,perc_rit_acc,perc_base_imp_rit_acc,perc_iva,bollo_virtuale,avviso_fattura.getIDDitta());
            }
            //Carico dati cliente
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if(result.next()) {                
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if(result.wasNull()) telefono = null;
                String fax = result.getString("FAX");
                if(result.wasNull()) fax = null;
                String email = result.getString("EMAIL");
                if(result.wasNull()) email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if(result.wasNull()) codice_univoco_fe = null;
                c = new Cliente(denominazione,CF,this.ditta.getPI(),PI,indirizzo,comune,provincia,CAP,telefono,fax,email,codice_univoco_fe,avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
            if(c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }
        
            //Carico il server SMTP dalle opzioni
            String smtp_server = this.mainFrame.getSMTPServer();                        
            // The check runs after the database read but before any PDF is written, so a missing
            // SMTP server leaves no temporary file.
            if(Utils.isNullOrEmpty(smtp_server)) { 
                JOptionPane.showMessageDialog(this,
		"È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'",
		"Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
                return;
            }
        
            // The path is relative to the working directory and needs an existing tmp folder. Its
            // name follows the same pattern as the DOCX export, with a .pdf extension.
            String path = "tmp" + File.separator + "Avviso_Fattura_" + this.ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() + ".pdf";
            String rf = d.getRegimeFiscale();
            // Any tax regime other than the three named ones, including an unknown value, uses the
            // ordinary layout. rf must not be null.
            if(rf.equals("INIZIATIVE_PRODUTTIVE"))
                    this.generaPDFAvvisoFatturaNuoveIniziative(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("MINIMI"))
                    this.generaPDFAvvisoFatturaExMinimi(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("NUOVI_MINIMI"))
                    this.generaPDFAvvisoFatturaNuoviMinimi(d, c, path, avviso_fattura, movimenti);
                else this.generaPDFAvvisoFatturaOrdinario(d, c, path, avviso_fattura, movimenti);
            
            //Imposto all'uscita di cancellare il file
            File f = new File(path);
            // The temporary PDF is only removed when the JVM ends normally, so it must stay on
            // disk until the mail dialog has used it.
            f.deleteOnExit();
            
            InvioMailDialog imd = new InvioMailDialog(this);
	    // The mail dialog gets the dialog's own ditta and cliente fields, while the PDF is built
	    // from d and c read from the database.
	    imd.initialize(this.ditta,this.cliente,avviso_fattura,null,null,null,path,smtp_server,
            this.mainFrame.getMailUser(),this.mainFrame.getMailPassword(),this.mainFrame.getMailPort(),this.mainFrame.isMailSSL());
        

    }
    
       
    /**
     * Genera il PDF dell'avviso fattura e lo apre con l'applicazione predefinita
     * @param avviso_fattura
     * @throws SQLException
     * @throws HeadlessException
     * @throws IOException 
     */
    private void previewAvvisoFattura(AvvisoFattura avviso_fattura) throws SQLException, HeadlessException, IOException {
        // Preview is skipped silently when the platform cannot open files, before any database
        // access or PDF generation is done.
        if(!Desktop.isDesktopSupported()) return;

            Desktop desktop = Desktop.getDesktop();
            if(!desktop.isSupported(Desktop.Action.OPEN)) return;
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;
        //Recupero la ditta
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        //Recupero il cliente
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        
        ArrayList<Movimento> movimenti = null;
        
        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            //Carico i movimenti
            movimenti = this.getMovimentiInAvvisoFattura(conn, avviso_fattura);
            
            //Carico dati ditta
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if(result.next()) {                        
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if(result.wasNull()) sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if(result.wasNull()) fax = null;
                String email = result.getString("EMAIL");
                if(result.wasNull()) email = null;
                String sito = result.getString("SITO_WEB");
                if(result.wasNull()) sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if(result.wasNull()) banca2 = null;
                String iban2 = result.getString("IBAN2");
                if(result.wasNull()) iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if(result.wasNull()) perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if(result.wasNull()) perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if(result.wasNull()) perc_iva = -1;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione,sottotitolo,nome,cognome,CF,PI,indirizzo,comune,provincia, CAP,telefono,fax,email,sito,banca,iban,banca2,iban2,previdenza,perc_prev,regime_fiscale,perc_rit_acc,perc_base_imp_rit_acc,perc_iva,bollo_virtuale,avviso_fattura.getIDDitta());
            }
            //Carico dati cliente
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if(result.next()) {                
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if(result.wasNull()) telefono = null;
                String fax = result.getString("FAX");
                if(result.wasNull()) fax = null;
                String email = result.getString("EMAIL");
                if(result.wasNull()) email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if(result.wasNull()) codice_univoco_fe = null;
                c = new Cliente(denominazione,CF,this.ditta.getPI(),PI,indirizzo,comune,provincia,CAP,telefono,fax,email,codice_univoco_fe,avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
            if(c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }
        
            //Genero un file temporaneo
            String path = "tmp" + File.separator + "Avviso_Fattura_" + this.ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() + ".pdf";
            
            // This uses the same regime dispatch as mailing, so the preview matches the PDF that
            // is sent.
            String rf = d.getRegimeFiscale();
                if(rf.equals("INIZIATIVE_PRODUTTIVE"))
                    this.generaPDFAvvisoFatturaNuoveIniziative(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("MINIMI"))
                    this.generaPDFAvvisoFatturaExMinimi(d, c, path, avviso_fattura, movimenti);
                else if(rf.equals("NUOVI_MINIMI"))
                    this.generaPDFAvvisoFatturaNuoviMinimi(d, c, path, avviso_fattura, movimenti);
                else this.generaPDFAvvisoFatturaOrdinario(d, c, path, avviso_fattura, movimenti);
            
            File f = new File(path);
            //Imposto all'uscita di cancellare il file
            f.deleteOnExit();
            try {
                // The canonical file is passed because the path is relative and the external
                // application may resolve it from a different directory.
                desktop.open(f.getCanonicalFile());
            }
            catch(IOException e) {
                Utils.showFileNotOpened(this, f);
            }

    }

	/**
	 * Exports a credit note to a PDF chosen by the user. It loads the firm and client rows linked
	 * to the note, asks for a target path, picks the layout from the firm's tax regime, then tries
	 * to open the result.
	 */
	private void esportaPDFNotaDiCredito(NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException
	{
		Connection conn = null;
		Ditta d = null;
		Cliente c = null;
		// Firm and client data are read from the _PERIOD tables by the IDs stored in the note, not
		// taken from the dialog's current ditta and cliente.
		String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
		String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
		try
		{
			// This is an embedded Derby database opened by name, so it resolves against the Derby
			// system directory, usually the working directory.
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Genero la ditta relativa alla nota di credito ndc
			PreparedStatement statement = conn.prepareStatement(query1);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDDitta());
			ResultSet result = statement.executeQuery();
			// At most one row is expected for the ID. When no row exists, d stays null and the
			// code after the query relies on d being set.
			if (result.next())
			{
				String PI = result.getString("PARTITA_IVA");
				String denominazione = result.getString("DENOMINAZIONE");
				String sottotitolo = result.getString("SOTTOTITOLO");
				// Each wasNull call refers only to the column read just before it, so every check
				// must stay right after its own getString or getFloat.
				if (result.wasNull())
					sottotitolo = null;
				String nome = result.getString("NOME");
				String cognome = result.getString("COGNOME");
				String CF = result.getString("CF");
				String indirizzo = result.getString("INDIRIZZO");
				String comune = result.getString("COMUNE");
				String provincia = result.getString("PROVINCIA");
				int CAP = result.getInt("CAP");
				String telefono = result.getString("TELEFONO");
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String sito = result.getString("SITO_WEB");
				if (result.wasNull())
					sito = null;
				String banca = result.getString("BANCA");
				String iban = result.getString("IBAN");
				String banca2 = result.getString("BANCA2");
				if (result.wasNull())
					banca2 = null;
				String iban2 = result.getString("IBAN2");
				if (result.wasNull())
					iban2 = null;
				String previdenza = result.getString("PREVIDENZA");
				// PERC_PREVIDENZA gets no wasNull check, so a NULL here arrives in Ditta as 0.
				float perc_prev = result.getFloat("PERC_PREVIDENZA");
				String regime_fiscale = result.getString("REGIME_FISCALE");
				float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
				// A NULL percentage becomes -1 because getFloat returns 0 for NULL, and 0 is a
				// valid rate; code reading Ditta can therefore tell "not set" (-1) apart from
				// "zero percent" (0).
				if (result.wasNull())
					perc_rit_acc = -1;
				float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_base_imp_rit_acc = -1;
				float perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull())
					perc_iva = -1;
				boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
				d = new Ditta(denominazione,
									  sottotitolo,
									  nome,
									  cognome,
									  CF,
									  PI,
									  indirizzo,
									  comune,
									  provincia,
									  CAP,
									  telefono,
									  fax,
									  email,
									  sito,
									  banca,
									  iban,
									  banca2,
									  iban2,
									  previdenza,
									  perc_prev,
									  regime_fiscale,
									  perc_rit_acc,
									  perc_base_imp_rit_acc,
									  perc_iva,
									  bollo_virtuale,
									  ndc.getIDDitta());
			}
			
			statement = conn.prepareStatement(query2);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDCliente());
			result = statement.executeQuery();
			// As with the firm, a missing client row leaves c null, and that null is then handed
			// on to the generators.
			if (result.next())
			{
				String denominazione = result.getString("DENOMINAZIONE");
				String CF = result.getString("CF");
				String PI = result.getString("PARTITA_IVA");
				String indirizzo = result.getString("INDIRIZZO");
				String comune = result.getString("COMUNE");
				String provincia = result.getString("PROVINCIA");
				int CAP = result.getInt("CAP");
				String telefono = result.getString("TELEFONO");
				if (result.wasNull())
					telefono = null;
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
				if (result.wasNull())
					codice_univoco_fe = null;
				// The third argument comes from the dialog's own ditta field rather than from the
				// row just read into d, so the client carries the VAT number of the firm the
				// dialog was opened for.
				c = new Cliente(denominazione,
										CF,
										ditta.getPI(),
										PI,
										indirizzo,
										comune,
										provincia,
										CAP,
										telefono,
										fax,
										email,
										codice_univoco_fe,
										ndc.getIDCliente());
			}
			
			statement.close();
			result.close();
		}
		finally
		{
			if (c == null)
				if (conn != null)
				{
					conn.commit();
					conn.close();
				}
		}
		final MyFileView mfv = new MyFileView();
		// The chooser opens in the working directory, accepts only files matching the PDF filter,
		// and allows a single selection.
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new PDFFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Example of the suggested name: firm VAT number 01234567890, note number 5, year 2023
		// gives "Nota_Di_Credito_01234567890_5_2023.pdf".
		chooser.setSelectedFile(new File("Nota_Di_Credito_" + ditta.getPI() + "_" + ndc.getNumero() + "_" + ndc.getAnno() + ".pdf"));
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			// The canonical path is taken here so the confirmation message and the generator both
			// work with the resolved absolute location.
			String filePath = f.getCanonicalPath();
			// The ".pdf" extension is added only when the chosen name lacks it. For example,
			// "nota" becomes "nota.pdf", and "NOTA.PDF" is kept as it is, because the comparison
			// ignores case.
			if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
				filePath += ".pdf";
			// The overwrite check runs on the final path, after the extension is added, so it sees
			// the file that will actually be written.
			if ((new File(filePath)).isFile())
			{
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + filePath + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (resp == JOptionPane.NO_OPTION)
					return;
			}
			
			boolean ok;
			// The PDF layout depends on the firm's tax regime. Only the three exact strings listed
			// pick a specialised generator, and any other value, including a different letter
			// case, falls through to the ordinary layout.
			String rf = d.getRegimeFiscale();
			if (rf.equals("INIZIATIVE_PRODUTTIVE"))
				ok = generaPDFNotaDiCreditoNuoveIniziative(d, c, filePath, ndc, movimenti);
			else if (rf.equals("MINIMI"))
				ok = generaPDFNotaDiCreditoExMinimi(d, c, filePath, ndc, movimenti);
			else if (rf.equals("NUOVI_MINIMI"))
				ok = generaPDFNotaDiCreditoNuoviMinimi(d, c, filePath, ndc, movimenti);
			else
				ok = generaPDFNotaDiCreditoOrdinario(d, c, filePath, ndc, movimenti);
			
			// When the generator reports failure, the method ends quietly, with no success message
			// and no attempt to open the file.
			if (!ok)
				return;
			JOptionPane.showMessageDialog(this, "Nota di credito esportata correttamente", "Nota di credito esportata", JOptionPane.INFORMATION_MESSAGE);
			
			Desktop desktop = null;
			boolean canOpenFile;
			// Opening the file is best effort. Without desktop support or the OPEN action the
			// method simply stops after the success message, and desktop stays null only on that
			// path.
			if (Desktop.isDesktopSupported())
			{
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else
				canOpenFile = false;
			if (canOpenFile)
				try
				{
					// The file is rebuilt from filePath because f still holds the name picked in
					// the chooser, which may lack the added extension.
					f = new File(filePath);
					f = f.getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e)
				{
					// A failure to open the exported file is reported, but the export itself has
					// already succeeded.
					Utils.showFileNotOpened(this, f);
				}
		}
	}

	/**
	 * Same flow as the PDF export, but with one DOCX generator for every tax regime and the
	 * ".docx" extension enforced instead.
	 */
	private void esportaDOCXNotaDiCredito(NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException
	{
		Connection conn = null;
		Ditta d = null;
		Cliente c = null;
		String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
		String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
		try
		{
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Genero la ditta relativa alla nota di credito ndc
			PreparedStatement statement = conn.prepareStatement(query1);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDDitta());
			ResultSet result = statement.executeQuery();
			if (result.next())
			{
				String PI = result.getString("PARTITA_IVA");
				String denominazione = result.getString("DENOMINAZIONE");
				String sottotitolo = result.getString("SOTTOTITOLO");
				if (result.wasNull())
					sottotitolo = null;
				String nome = result.getString("NOME");
				String cognome = result.getString("COGNOME");
				String CF = result.getString("CF");
				String indirizzo = result.getString("INDIRIZZO");
				String comune = result.getString("COMUNE");
				String provincia = result.getString("PROVINCIA");
				int CAP = result.getInt("CAP");
				String telefono = result.getString("TELEFONO");
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String sito = result.getString("SITO_WEB");
				if (result.wasNull())
					sito = null;
				String banca = result.getString("BANCA");
				String iban = result.getString("IBAN");
				String banca2 = result.getString("BANCA2");
				if (result.wasNull())
					banca2 = null;
				String iban2 = result.getString("IBAN2");
				if (result.wasNull())
					iban2 = null;
				String previdenza = result.getString("PREVIDENZA");
				float perc_prev = result.getFloat("PERC_PREVIDENZA");
				String regime_fiscale = result.getString("REGIME_FISCALE");
				float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_rit_acc = -1;
				float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_base_imp_rit_acc = -1;
				float perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull())
					perc_iva = -1;
				boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
				d = new Ditta(denominazione,
									  sottotitolo,
									  nome,
									  cognome,
									  CF,
									  PI,
									  indirizzo,
									  comune,
									  provincia,
									  CAP,
									  telefono,
									  fax,
									  email,
									  sito,
									  banca,
									  iban,
									  banca2,
									  iban2,
									  previdenza,
									  perc_prev,
									  regime_fiscale,
									  perc_rit_acc,
									  perc_base_imp_rit_acc,
									  perc_iva,
									  bollo_virtuale,
									  ndc.getIDDitta());
			}
			
			statement = conn.prepareStatement(query2);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDCliente());
			result = statement.executeQuery();
			if (result.next())
			{
				String denominazione = result.getString("DENOMINAZIONE");
				String CF = result.getString("CF");
				String PI = result.getString("PARTITA_IVA");
				String indirizzo = result.getString("INDIRIZZO");
				String comune = result.getString("COMUNE");
				String provincia = result.getString("PROVINCIA");
				int CAP = result.getInt("CAP");
				String telefono = result.getString("TELEFONO");
				if (result.wasNull())
					telefono = null;
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
				if (result.wasNull())
					codice_univoco_fe = null;
				c = new Cliente(denominazione,
										CF,
										ditta.getPI(),
										PI,
										indirizzo,
										comune,
										provincia,
										CAP,
										telefono,
										fax,
										email,
										codice_univoco_fe,
										ndc.getIDCliente());
			}
			
			statement.close();
			result.close();
		}
		finally
		{
			if (c == null)
				if (conn != null)
				{
					conn.commit();
					conn.close();
				}
		}
		final MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new DocxFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Nota_Di_Credito_" + ditta.getPI() + "_" + ndc.getNumero() + "_" + ndc.getAnno() + ".docx"));
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			String filePath = f.getCanonicalPath();
			if (!Utils.getFileExtension(f).equalsIgnoreCase("docx"))
				filePath += ".docx";
			if ((new File(filePath)).isFile())
			{
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + filePath + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (resp == JOptionPane.NO_OPTION)
					return;
			}
			
			// No regime switch is made here, so generaDOCXNotaDiCredito has to handle every tax
			// regime itself.
			boolean ok = generaDOCXNotaDiCredito(d, c, filePath, ndc, movimenti);
			
			if (!ok)
				return;
			JOptionPane.showMessageDialog(this, "Nota di credito esportata correttamente", "Nota di credito esportata", JOptionPane.INFORMATION_MESSAGE);
			
			Desktop desktop = null;
			boolean canOpenFile;
			if (Desktop.isDesktopSupported())
			{
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else
				canOpenFile = false;
			if (canOpenFile)
				try
				{
					f = new File(filePath);
					f = f.getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e)
				{
					Utils.showFileNotOpened(this, f);
				}
		}
	}

	/**
	 * Builds a temporary PDF of the credit note and opens the mail dialog with it attached. The
	 * same firm and client lookup as the exports runs before the SMTP check, so the database is
	 * read even when sending is then refused.
	 */
	private void inviaNotaDiCredito(NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException
	{
		Connection conn = null;
		Ditta d = null;
		Cliente c = null;
		String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
		String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
		try
		{
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Genero la ditta relativa alla nota di credito ndc
			PreparedStatement statement = conn.prepareStatement(query1);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDDitta());
			ResultSet result = statement.executeQuery();
			if (result.next())
			{
				String PI = result.getString("PARTITA_IVA");
				String denominazione = result.getString("DENOMINAZIONE");
				String sottotitolo = result.getString("SOTTOTITOLO");
				if (result.wasNull())
					sottotitolo = null;
				String nome = result.getString("NOME");
				String cognome = result.getString("COGNOME");
				String CF = result.getString("CF");
				String indirizzo = result.getString("INDIRIZZO");
				String comune = result.getString("COMUNE");
				String provincia = result.getString("PROVINCIA");
				int CAP = result.getInt("CAP");
				String telefono = result.getString("TELEFONO");
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String sito = result.getString("SITO_WEB");
				if (result.wasNull())
					sito = null;
				String banca = result.getString("BANCA");
				String iban = result.getString("IBAN");
				String banca2 = result.getString("BANCA2");
				if (result.wasNull())
					banca2 = null;
				String iban2 = result.getString("IBAN2");
				if (result.wasNull())
					iban2 = null;
				String previdenza = result.getString("PREVIDENZA");
				float perc_prev = result.getFloat("PERC_PREVIDENZA");
				String regime_fiscale = result.getString("REGIME_FISCALE");
				float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_rit_acc = -1;
				float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_base_imp_rit_acc = -1;
				float perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull())
					perc_iva = -1;
				boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
				d = new Ditta(denominazione,
									  sottotitolo,
									  nome,
									  cognome,
									  CF,
									  PI,
									  indirizzo,
									  comune,
									  provincia,
									  CAP,
									  telefono,
									  fax,
									  email,
									  sito,
									  banca,
									  iban,
									  banca2,
									  iban2,
									  previdenza,
									  perc_prev,
									  regime_fiscale,
									  perc_rit_acc,
									  perc_base_imp_rit_acc,
									  perc_iva,
									  bollo_virtuale,
									  ndc.getIDDitta());
			}
			
			statement = conn.prepareStatement(query2);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDCliente());
			result = statement.executeQuery();
			if (result.next())
			{
				String denominazione = result.getString("DENOMINAZIONE");
				String CF = result.getString("CF");
				String PI = result.getString("PARTITA_IVA");
				String indirizzo = result.getString("INDIRIZZO");
				String comune = result.getString("COMUNE");
				String provincia = result.getString("PROVINCIA");
				int CAP = result.getInt("CAP");
				String telefono = result.getString("TELEFONO");
				if (result.wasNull())
					telefono = null;
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
				if (result.wasNull())
					codice_univoco_fe = null;
				c = new Cliente(denominazione,
										CF,
										ditta.getPI(),
										PI,
										indirizzo,
										comune,
										provincia,
										CAP,
										telefono,
										fax,
										email,
										codice_univoco_fe,
										ndc.getIDCliente());
			}
			
			statement.close();
			result.close();
		}
		finally
		{
			if (c == null)
				if (conn != null)
				{
					conn.commit();
					conn.close();
				}
		}
		
		// Sending needs an SMTP server set in the options, and an empty or null value stops here
		// before any file is written.
		String smtp_server = mainFrame.getSMTPServer();
		if (Utils.isNullOrEmpty(smtp_server))
		{
			JOptionPane.showMessageDialog(this, "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'", "Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The attachment goes under a relative "tmp" folder with the same naming as the export.
		// Example: "tmp/Nota_Di_Credito_01234567890_5_2023.pdf" on systems whose separator is "/".
		String path = "tmp" + File.separator + "Nota_Di_Credito_" + ditta.getPI() + "_" + ndc.getNumero() + "_" + ndc.getAnno() + ".pdf";
		
		String rf = d.getRegimeFiscale();
		// The generator's result is ignored here, unlike in the exports, so the mail dialog opens
		// even if the PDF was not produced.
		if (rf.equals("INIZIATIVE_PRODUTTIVE"))
			generaPDFNotaDiCreditoNuoveIniziative(d, c, path, ndc, movimenti);
		else if (rf.equals("MINIMI"))
			generaPDFNotaDiCreditoExMinimi(d, c, path, ndc, movimenti);
		else if (rf.equals("NUOVI_MINIMI"))
			generaPDFNotaDiCreditoNuoviMinimi(d, c, path, ndc, movimenti);
		else
			generaPDFNotaDiCreditoOrdinario(d, c, path, ndc, movimenti);
		
		// deleteOnExit removes the temporary PDF only when the JVM exits normally, so it must stay
		// on disk while the mail dialog is in use.
		File f = new File(path);
		f.deleteOnExit();
		InvioMailDialog imd = new InvioMailDialog(this);
		// The mail dialog receives the dialog's ditta and cliente fields, not the d and c loaded
		// from the database, while the PDF itself was built from d and c.
		imd.initialize(ditta,
								cliente,
								null,
								ndc,
								null,
								null,
								path,
								smtp_server,
								mainFrame.getMailUser(),
								mainFrame.getMailPassword(),
								mainFrame.getMailPort(),
								mainFrame.isMailSSL());
	}

    /**
     * Builds a temporary PDF of the credit note from the company and client rows it references,
     * then asks the operating system to open it. It returns silently, with no file written, when
     * the platform cannot open files through Desktop.
     */
    private void previewNotaDiCredito (NotaDiCredito ndc) throws HeadlessException, IOException, SQLException {
        if (!Desktop.isDesktopSupported())
            return;
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.OPEN))
            return;

        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        ArrayList<Movimento> movimenti;

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            // The note's line items are read on the same connection before the company and client
            // lookups, so all three reads use one database session.
            movimenti = getMovimentiInNotaDiCredito(conn, ndc);

            PreparedStatement statement;
            ResultSet result;

            // Company data comes from the period table by the ID stored on the note, not from the
            // dialog's own company field. The PDF therefore shows the company details recorded for
            // that note.
            statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndc.getIDDitta());
            result = statement.executeQuery();
            if (result.next()) {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                // Each wasNull check applies only to the column read just before it, so every
                // check must stay directly after its own getString or getFloat call.
                if (result.wasNull())
                    sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                    sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                    banca2 = null;
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                    iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // A NULL withholding-tax percentage becomes -1, so later code can tell "not
                // applicable" apart from a real 0%. The same -1 rule applies to the withholding
                // base percentage and to the VAT percentage below.
                if (result.wasNull())
                    perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                    perc_iva = -1.0F;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email,
                        sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva,
                        bollo_virtuale, ndc.getIDDitta());
            }

            // The client lookup also uses the ID stored on the note, so the document shows the
            // client's details as recorded for that note.
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndc.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                    telefono = null;
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                    codice_univoco_fe = null;

                // The third argument is the partita IVA of the dialog's current company, not the
                // one read from the row above. The constructor call relies on the "ditta" field
                // being set before a preview is requested.
                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, ndc.getIDCliente());
            }

            statement.close();
            result.close();
        } finally {
            if (c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }

        // The file lives in the "tmp" folder under the working directory. Its name combines the
        // company's partita IVA, the note number and the year, so the same note always maps to the
        // same path and a later preview overwrites an earlier one.
        String path = "tmp"+File.separator+"Nota_Di_Credito_"+ditta.getPI()+"_"+ndc.getNumero()+"_"+ndc.getAnno()+".pdf";

        // The tax regime stored on the company row picks the layout: three named regimes have
        // their own generator, and any other value, including an unrecognised one, falls through
        // to the ordinary layout. The comparison is exact and case-sensitive.
        String rf = d.getRegimeFiscale();
        if (rf.equals("INIZIATIVE_PRODUTTIVE")) {
            generaPDFNotaDiCreditoNuoveIniziative(d, c, path, ndc, movimenti);
        } else if (rf.equals("MINIMI")) {
            generaPDFNotaDiCreditoExMinimi(d, c, path, ndc, movimenti);
        } else if (rf.equals("NUOVI_MINIMI")) {
            generaPDFNotaDiCreditoNuoviMinimi(d, c, path, ndc, movimenti);
        } else {
            generaPDFNotaDiCreditoOrdinario(d, c, path, ndc, movimenti);
        }

        File f = new File(path);
        // The preview file is marked for deletion when the JVM exits normally, so previews do not
        // pile up across sessions; while the application runs the file stays on disk for the
        // external viewer.
        f.deleteOnExit();
        try {
            // The canonical file is passed so the external viewer receives an absolute path that
            // does not depend on the current working directory. If opening fails, the user is told
            // and the generated file is left in place.
            desktop.open(f.getCanonicalFile());
        } catch (IOException e) {
            Utils.showFileNotOpened(this, f);
        }
    }

    /**
     * Exports a debit note to a PDF path chosen by the user. Company and client rows are read
     * first, then a save dialog appears, and finally the generator matching the company's tax
     * regime writes the file, which is opened if the platform allows it.
     */
    private void esportaPDFNotaDiDebito (NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

            PreparedStatement statement;
            ResultSet result;

            statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            result = statement.executeQuery();
            if (result.next()) {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull())
                    sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                    sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                    banca2 = null;
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                    iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                    perc_iva = -1.0F;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email,
                        sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva,
                        bollo_virtuale, ndd.getIDDitta());
            }

            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                    telefono = null;
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                    codice_univoco_fe = null;

                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, ndd.getIDCliente());
            }

            statement.close();
            result.close();
        } finally {
            if (c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }

        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file");
        chooser.setFileFilter(new PDFFilter());
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested file name follows the same pattern as the preview: partita IVA, note
        // number and year. The chooser starts in the working directory.
        chooser.setSelectedFile(new File("Nota_Di_Debito_"+ditta.getPI()+"_"+ndd.getNumero()+"_"+ndd.getAnno()+".pdf"));
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String str = f.getCanonicalPath();
            // The ".pdf" extension is appended only when the chosen name lacks it, compared
            // case-insensitively. For example "nota" becomes "nota.pdf", while "nota.PDF" is kept
            // as it is.
            if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
                str += ".pdf";
            // The overwrite prompt checks the final path, with the extension added. Only an
            // explicit "No" cancels the export; closing the prompt any other way continues and
            // overwrites the file.
            if (new File(str).isFile()) {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION) return;
            }
            boolean ok;
            // Same regime dispatch as the preview. Here each generator reports success, and on
            // failure the method returns without the confirmation message or any attempt to open
            // the file.
            String rf = d.getRegimeFiscale();
            if (rf.equals("INIZIATIVE_PRODUTTIVE")) {
                ok = generaPDFNotaDiDebitoNuoveIniziative(d, c, str, ndd, movimenti);
            } else if (rf.equals("MINIMI")) {
                ok = generaPDFNotaDiDebitoExMinimi(d, c, str, ndd, movimenti);
            } else if (rf.equals("NUOVI_MINIMI")) {
                ok = generaPDFNotaDiDebitoNuoviMinimi(d, c, str, ndd, movimenti);
            } else {
                ok = generaPDFNotaDiDebitoOrdinario(d, c, str, ndd, movimenti);
            }
            if (!ok) return;
            JOptionPane.showMessageDialog(this, "Nota di debito esportata correttamente", "Nota di debito esportata", JOptionPane.INFORMATION_MESSAGE);

            // Opening the exported file is optional: the export already counts as done when the
            // confirmation appears, and failing to open it only shows a notice.
            Desktop desktop = null;
            boolean canOpenFile;
            if (Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            } else {
                canOpenFile = false;
            }

            if (canOpenFile) {
                try {
                    // The File object is rebuilt from the final path because the chooser's
                    // selection may lack the extension added above.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e) {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }

    /**
     * Same flow as the PDF export but writes a DOCX document. A single generator is used for every
     * tax regime, so the company's regime does not change the layout here.
     */
    private void esportaDOCXNotaDiDebito (NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        try {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

            PreparedStatement statement;
            ResultSet result;

            statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            result = statement.executeQuery();
            if (result.next()) {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull())
                    sottotitolo = null;
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                    sito = null;
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                    banca2 = null;
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                    iban2 = null;
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_rit_acc = -1;
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                    perc_base_imp_rit_acc = -1;
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                    perc_iva = -1.0F;
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email,
                        sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva,
                        bollo_virtuale, ndd.getIDDitta());
            }

            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                    telefono = null;
                String fax = result.getString("FAX");
                if (result.wasNull())
                    fax = null;
                String email = result.getString("EMAIL");
                if (result.wasNull())
                    email = null;
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                    codice_univoco_fe = null;

                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, ndd.getIDCliente());
            }

            statement.close();
            result.close();
        } finally {
            if (c == null && conn != null) {
                conn.commit();
                conn.close();
            }
        }

        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file");
        chooser.setFileFilter(new DocxFilter());
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setSelectedFile(new File("Nota_Di_Debito_"+ditta.getPI()+"_"+ndd.getNumero()+"_"+ndd.getAnno()+".docx"));
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String str = f.getCanonicalPath();
            // The ".docx" extension is added only when it is missing, compared case-insensitively.
            // For example "nota" becomes "nota.docx".
            if (!Utils.getFileExtension(f).equalsIgnoreCase("docx"))
                str += ".docx";
            // Same overwrite rule as the PDF export: only an explicit "No" stops the write.
            if (new File(str).isFile()) {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION) return;
            }
            // A false result from the generator ends the export quietly, without the success
            // message and without opening the file.
            boolean ok = generaDOCXNotaDiDebito(d, c, str, ndd, movimenti);
            if (!ok) return;
            JOptionPane.showMessageDialog(this, "Nota di debito esportata correttamente", "Nota di debito esportata", JOptionPane.INFORMATION_MESSAGE);

            Desktop desktop = null;
            boolean canOpenFile;
            if (Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            } else {
                canOpenFile = false;
            }

            if (canOpenFile) {
                try {
                    // The file is rebuilt from the final path so that the extension added above is
                    // included when the file is opened.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e) {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }
	
	/** 
     * Dato un oggetto Note di Debito proveniente dal DB, ne invia una copia in formato PDF via mail.
     * @param ndd              l'oggetto Note di Debito da inviare.
     * @param movimenti        l'oggetto ArrayList<Movimento> corrispondente.
     * @throws HeadlessException
     * @throws IOException
     * @throws SQLException
     */
    private void inviaNotaDiDebito(NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException {
    	// The sender and the client are read from the DITTA_PERIOD and CLIENTE_PERIOD tables using
    	// the IDs stored in the Nota di Debito. The dialog's own ditta and cliente fields are not
    	// used for this lookup.
    	Connection conn = null;
    	Ditta d = null;
        Cliente c = null;
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            //Apro una connessione col DB
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            ResultSet result = statement.executeQuery();
            // At most one row is read for each ID. If no row matches, d stays null.
            if (result.next()) { //se ho trovato i dati del mittente nel database...
                String denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, sito, banca, IBAN, banca2, IBAN2;
                String previdenza, regime_fiscale;
                float perc_prev, perc_rit_acc, perc_base_imp_rit_acc, perc_iva;
                boolean bollo_virtuale;
                PI = result.getString("PARTITA_IVA");
                denominazione = result.getString("DENOMINAZIONE");
                sottotitolo = result.getString("SOTTOTITOLO");
                // The NULL check has to come right after the getString call, because wasNull only
                // reports on the last column that was read.
                if (result.wasNull()) //se il vero valore del campo SOTTOTITOLO è NULL
                    sottotitolo = null;
                nome = result.getString("NOME");
                cognome = result.getString("COGNOME");
                CF = result.getString("CF");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                sito = result.getString("SITO_WEB");
                if (result.wasNull()) //se il vero valore del campo SITO_WEB è NULL
                    sito = null;
                banca = result.getString("BANCA");
                IBAN = result.getString("IBAN");
                banca2 = result.getString("BANCA2");
                if (result.wasNull()) //se il vero valore del campo BANCA2 è NULL
                    banca2 = null;
                IBAN2 = result.getString("IBAN2");
                if (result.wasNull()) //se il vero valore del campo IBAN2 è NULL
                    IBAN2 = null;
                previdenza = result.getString("PREVIDENZA");
                perc_prev = result.getFloat("PERC_PREVIDENZA");
                regime_fiscale = result.getString("REGIME_FISCALE");
                perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // A NULL percentage becomes -1 here. Code that reads these values later must treat
                // -1 as "not set", not as a real rate.
                if (result.wasNull()) //se il vero valore del campo PERC_RITENUTA_ACCONTO è NULL
                    perc_rit_acc = -1;
                perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull()) //se il vero valore del campo PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO è NULL
                    perc_base_imp_rit_acc = -1;
                perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull()) //se il vero valore del campo PERC_IVA è NULL
                    perc_iva = -1;
                bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI,
        		indirizzo, comune, provincia, CAP, telefono, fax, email, sito,
        		banca, IBAN, banca2, IBAN2, previdenza, perc_prev, regime_fiscale,
        		perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, ndd.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del cliente cui devo intestare la Nota di Debito,
                				 //nel database...
                String denominazione, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, codice_univoco_fe;
                denominazione = result.getString("DENOMINAZIONE");
                CF = result.getString("CF");
                PI = result.getString("PARTITA_IVA");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                if (result.wasNull()) //se il vero valore del campo TELEFONO è NULL
                    telefono = null;
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull()) //se il vero valore del campo CODICE_UNIVOCO_FE è NULL
                    codice_univoco_fe = null;
                // The sender's partita IVA comes from the dialog's ditta field, not from the
                // PARTITA_IVA column just read.
                c = new Cliente(denominazione, CF, ditta.getPI(),
        		PI, indirizzo, comune, provincia, CAP, telefono, fax,
        		email, codice_univoco_fe, ndd.getIDCliente());
            }
            // This statement is the one prepared for query2; it is closed here before its result
            // set.
            statement.close();
            result.close();
        }
        finally {
        	// The commit and close run only when no client row was built.
        	if (c == null) { //qualora la query sul cliente non abbia restituito
        					 //un risultato...
		        if (conn != null) { //se ho creato una connessione col DB...
		            conn.commit(); //applico i cambiamenti
		            conn.close(); //chiudo la connessione col DB
		        }
        	}
        }
        // The SMTP check comes after the database reads but before any PDF is generated. If the
        // server is missing, no temporary file is written.
        String smtp_server = mainFrame.getSMTPServer();
        if (Utils.isNullOrEmpty(smtp_server)) {
        	JOptionPane.showMessageDialog(this,
                    "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'",
                    "Server SMTP non impostato",
                    JOptionPane.ERROR_MESSAGE);
        	return;
        }
        // The file name joins the partita IVA, the number and the year. For example, partita IVA
        // P, number 7 and year Y give "tmp/Nota_Di_Debito_P_7_Y.pdf". A second call for the same
        // document writes to the same path.
        String path = "tmp" + File.separator +
            "Nota_Di_Debito_" + ditta.getPI() + "_" + ndd.getNumero() + "_" + ndd.getAnno() + ".pdf";
        // The regime strings are matched exactly, with case. Any value not listed here, such as
        // "minimi" in lower case, uses the ordinary layout.
        String rf = d.getRegimeFiscale();
        if (rf.equals("INIZIATIVE_PRODUTTIVE"))
            generaPDFNotaDiDebitoNuoveIniziative(d, c, path, ndd, movimenti);
        else if (rf.equals("MINIMI"))
            generaPDFNotaDiDebitoExMinimi(d, c, path, ndd, movimenti);
        else if (rf.equals("NUOVI_MINIMI"))
            generaPDFNotaDiDebitoNuoviMinimi(d, c, path, ndd, movimenti);
        else //qualsiasi altro regime fiscale...
            generaPDFNotaDiDebitoOrdinario(d, c, path, ndd, movimenti);
        // deleteOnExit keeps the file until the JVM exits, so the mail dialog can still attach it
        // after this method returns.
        File f = new File(path); //il file temporaneo generato
        f.deleteOnExit(); //verrà cancellato alla chiusura del programma
        InvioMailDialog imd = new InvioMailDialog(this);
        // The mail dialog receives the dialog's ditta and cliente fields, not the d and c read
        // above. The null arguments leave the Fattura-related slots empty.
        imd.initialize(
        	ditta, cliente, null, null, ndd, null,
        	path, smtp_server, mainFrame.getMailUser(),
	        mainFrame.getMailPassword(), mainFrame.getMailPort(), mainFrame.isMailSSL()
		);
    }
    
    /**
     * Invia al programma predefinito di lettura dei file pdf una copia di un oggetto
     * Note di Debito proveniente dal database.
     * @param ndd              la Nota di Debito di cui va fatta un'anteprima.
     * @throws HeadlessException
     * @throws IOException
     * @throws SQLException
     */
	private void previewNotaDiDebito(NotaDiDebito ndd) throws HeadlessException, IOException, SQLException {
        //con il codice seguente apro la Nota di Debito appena creata con il programma predefinito per pdf
        if (!Desktop.isDesktopSupported())
            return;
        // Both Desktop checks return quietly, before any database connection is opened. When PDFs
        // cannot be opened, the preview does nothing.
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.OPEN))
            return;
    	Connection conn = null;
    	Ditta d = null;
        Cliente c = null;
		ArrayList<Movimento> movimenti;
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            //Apro una connessione col DB
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
	        // The movements are loaded on the same connection, before the sender and client
	        // queries. Unlike inviaNotaDiDebito, the caller does not pass them in.
	        movimenti = getMovimentiInNotaDiDebito(conn, ndd);
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDDitta());
            ResultSet result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del mittente nel database...
                String denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, sito, banca, IBAN, banca2, IBAN2;
                String previdenza, regime_fiscale;
                float perc_prev, perc_rit_acc, perc_base_imp_rit_acc, perc_iva;
                boolean bollo_virtuale;
                PI = result.getString("PARTITA_IVA");
                denominazione = result.getString("DENOMINAZIONE");
                sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull()) //se il vero valore del campo SOTTOTITOLO è NULL
                    sottotitolo = null;
                nome = result.getString("NOME");
                cognome = result.getString("COGNOME");
                CF = result.getString("CF");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                sito = result.getString("SITO_WEB");
                if (result.wasNull()) //se il vero valore del campo SITO_WEB è NULL
                    sito = null;
                banca = result.getString("BANCA");
                IBAN = result.getString("IBAN");
                banca2 = result.getString("BANCA2");
                if (result.wasNull()) //se il vero valore del campo BANCA2 è NULL
                    banca2 = null;
                IBAN2 = result.getString("IBAN2");
                if (result.wasNull()) //se il vero valore del campo IBAN2 è NULL
                    IBAN2 = null;
                previdenza = result.getString("PREVIDENZA");
                perc_prev = result.getFloat("PERC_PREVIDENZA");
                regime_fiscale = result.getString("REGIME_FISCALE");
                perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // As in the other readers, -1 means the column was NULL.
                if (result.wasNull()) //se il vero valore del campo PERC_RITENUTA_ACCONTO è NULL
                    perc_rit_acc = -1;
                perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull()) //se il vero valore del campo PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO è NULL
                    perc_base_imp_rit_acc = -1;
                perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull()) //se il vero valore del campo PERC_IVA è NULL
                    perc_iva = -1;
                bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI,
        		indirizzo, comune, provincia, CAP, telefono, fax, email, sito,
        		banca, IBAN, banca2, IBAN2, previdenza, perc_prev, regime_fiscale,
        		perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, ndd.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, ndd.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del cliente cui devo intestare la stampa,
            					 //nel database...
                String denominazione, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, codice_univoco_fe;
                denominazione = result.getString("DENOMINAZIONE");
                CF = result.getString("CF");
                PI = result.getString("PARTITA_IVA");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                if (result.wasNull()) //se il vero valore del campo TELEFONO è NULL
                    telefono = null;
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull()) //se il vero valore del campo CODICE_UNIVOCO_FE è NULL
                    codice_univoco_fe = null;
                c = new Cliente(denominazione, CF, ditta.getPI(),
        		PI, indirizzo, comune, provincia, CAP, telefono, fax,
        		email, codice_univoco_fe, ndd.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
        	if (c == null) { //qualora la query sul cliente non abbia restituito
        					 //un risultato...
		        if (conn != null) { //se ho creato una connessione col DB...
		            conn.commit(); //applico i cambiamenti
		            conn.close(); //chiudo la connessione col DB
		        }
        	}
        }
        // This uses the same temporary path pattern as the mail method, so a preview and a mail of
        // the same document overwrite one file.
        String path = "tmp" + File.separator +
			"Nota_Di_Debito_" + ditta.getPI() + "_" + ndd.getNumero() + "_" + ndd.getAnno() + ".pdf";
        String rf = d.getRegimeFiscale();
        if (rf.equals("INIZIATIVE_PRODUTTIVE"))
            generaPDFNotaDiDebitoNuoveIniziative(d, c, path, ndd, movimenti);
        else if (rf.equals("MINIMI"))
            generaPDFNotaDiDebitoExMinimi(d, c, path, ndd, movimenti);
        else if (rf.equals("NUOVI_MINIMI"))
            generaPDFNotaDiDebitoNuoviMinimi(d, c, path, ndd, movimenti);
        else //qualsiasi altro regime fiscale...
            generaPDFNotaDiDebitoOrdinario(d, c, path, ndd, movimenti);
        // The preview copy is kept only for this run of the program.
        File f = new File(path); //il file temporaneo generato
        f.deleteOnExit(); //verrà cancellato alla chiusura del programma
        try {
            // The canonical path is passed so the viewer gets an absolute location and not one
            // relative to the working directory.
            desktop.open(f.getCanonicalFile());
        }
        catch (IOException e) {
            // A failure to launch the viewer is shown to the user and not propagated. Errors from
            // the database or from PDF generation still propagate.
            Utils.showFileNotOpened(this, f);
        }
    }
	
	/** 
     * Dato un oggetto Fattura proveniente dal DB, esegue un salvataggio su disco di una sua copia
     * in formato pdf.
     * @param fattura          l'oggetto Fattura da esportare.
     * @param movimenti        l'oggetto ArrayList<Movimento> corrispondente.
     * @throws IOException
     * @throws SQLException
     * @throws HeadlessException
     * @throws WriterException
     */
	private void esportaPDFFattura(Fattura fattura, ArrayList<Movimento> movimenti)
	throws IOException, SQLException, HeadlessException, WriterException {
    	// Sender and client are loaded the same way as for the Nota di Debito, using the Fattura's
    	// IDs.
    	Connection conn = null;
    	Ditta d = null;
        Cliente c = null;
        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
        try {
            //Apro una connessione col DB
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del mittente nel database...
                String denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, sito, banca, IBAN, banca2, IBAN2;
                String previdenza, regime_fiscale;
                float perc_prev, perc_rit_acc, perc_base_imp_rit_acc, perc_iva;
                boolean bollo_virtuale;
                PI = result.getString("PARTITA_IVA");
                denominazione = result.getString("DENOMINAZIONE");
                sottotitolo = result.getString("SOTTOTITOLO");
                if (result.wasNull()) //se il vero valore del campo SOTTOTITOLO è NULL
                    sottotitolo = null;
                nome = result.getString("NOME");
                cognome = result.getString("COGNOME");
                CF = result.getString("CF");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                sito = result.getString("SITO_WEB");
                if (result.wasNull()) //se il vero valore del campo SITO_WEB è NULL
                    sito = null;
                banca = result.getString("BANCA");
                IBAN = result.getString("IBAN");
                banca2 = result.getString("BANCA2");
                if (result.wasNull()) //se il vero valore del campo BANCA2 è NULL
                    banca2 = null;
                IBAN2 = result.getString("IBAN2");
                if (result.wasNull()) //se il vero valore del campo IBAN2 è NULL
                    IBAN2 = null;
                previdenza = result.getString("PREVIDENZA");
                perc_prev = result.getFloat("PERC_PREVIDENZA");
                regime_fiscale = result.getString("REGIME_FISCALE");
                perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                // -1 marks a NULL percentage for the PDF generators.
                if (result.wasNull()) //se il vero valore del campo PERC_RITENUTA_ACCONTO è NULL
                    perc_rit_acc = -1;
                perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull()) //se il vero valore del campo PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO è NULL
                    perc_base_imp_rit_acc = -1;
                perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull()) //se il vero valore del campo PERC_IVA è NULL
                    perc_iva = -1;
                bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI,
        		indirizzo, comune, provincia, CAP, telefono, fax, email, sito,
        		banca, IBAN, banca2, IBAN2, previdenza, perc_prev, regime_fiscale,
        		perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, fattura.getIDCliente());
            result = statement.executeQuery();
            if (result.next()) { //se ho trovato i dati del cliente cui devo intestare la Fattura,
            					 //nel database...
                String denominazione, CF, PI, indirizzo, comune, provincia;
                int CAP;
                String telefono, fax, email, codice_univoco_fe;
                denominazione = result.getString("DENOMINAZIONE");
                CF = result.getString("CF");
                PI = result.getString("PARTITA_IVA");
                indirizzo = result.getString("INDIRIZZO");
                comune = result.getString("COMUNE");
                provincia = result.getString("PROVINCIA");
                CAP = result.getInt("CAP");
                telefono = result.getString("TELEFONO");
                if (result.wasNull()) //se il vero valore del campo TELEFONO è NULL
                    telefono = null;
                fax = result.getString("FAX");
                if (result.wasNull()) //se il vero valore del campo FAX è NULL
                    fax = null;
                email = result.getString("EMAIL");
                if (result.wasNull()) //se il vero valore del campo EMAIL è NULL
                    email = null;
                codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull()) //se il vero valore del campo CODICE_UNIVOCO_FE è NULL
                    codice_univoco_fe = null;
                c = new Cliente(denominazione, CF, ditta.getPI(),
        		PI, indirizzo, comune, provincia, CAP, telefono, fax,
        		email, codice_univoco_fe, fattura.getIDCliente());
            }
            statement.close();
            result.close();
        }
        finally {
        	if (c == null) { //qualora la query sul cliente non abbia restituito
        					 //un risultato...
		        if (conn != null) { //se ho creato una connessione col DB...
		            conn.commit(); //applico i cambiamenti
		            conn.close(); //chiudo la connessione col DB
		        }
        	}
        }
        MyFileView mfv = new MyFileView(); //vista con le icone dei tipi di file
        // The chooser starts in the working directory, and only PDF files are listed.
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false); //toglie il tipo "Tutti i file" dai
                                                   //filtri in uso
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file"); //titolo del dialog di selezione
        chooser.setFileFilter(new PDFFilter()); //aggiungo il filtro per file pdf
        chooser.setMultiSelectionEnabled(false); //non permetto la selezione multipla
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); //permetto di scegliere solo file e non cartelle
        // The suggested name follows the pattern Fattura_<partita IVA>_<number>_<year>.pdf, for
        // example "Fattura_P_12_Y.pdf" for number 12.
        chooser.setSelectedFile(new File("Fattura_" + ditta.getPI() + "_" + fattura.getNumero() + "_" +
        	fattura.getAnno() + ".pdf")); //il nome predefinito del file
        int returnVal = chooser.showSaveDialog(this); //mostra il dialog per la scelta del
                                                      //salvataggio del file
        if (returnVal == JFileChooser.APPROVE_OPTION) { //se ho scelto un file...
            File f = chooser.getSelectedFile();
            // The extension check runs on the chosen File, but the suffix is added to the
            // canonical path string. Choosing "out" gives "<dir>/out.pdf", while "out.PDF" is
            // accepted unchanged because the comparison ignores case.
            String str = f.getCanonicalPath();
            if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf")) //se l'utente non ha scritto l'estensione pdf... 
                str += ".pdf"; //la aggiunge automaticamente
            // The existence check runs on the final name, including any added ".pdf". Only an
            // explicit No cancels. Closing the confirm box returns CLOSED_OPTION, and the export
            // goes on.
            if (new File(str).isFile()) { //se il file esiste già...
                int resp = JOptionPane.showConfirmDialog(this,
                    "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?",
                    "File già esistente",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION)
                    return;
            }
            // The regime dispatch is the same as for the Nota di Debito: exact matches, and
            // everything else uses the ordinary layout.
            String rf = d.getRegimeFiscale();
            boolean ok;
            if (rf.equals("INIZIATIVE_PRODUTTIVE"))
                ok = generaPDFFatturaNuoveIniziative(d, c, str, fattura, movimenti);
            else if (rf.equals("MINIMI"))
                ok = generaPDFFatturaExMinimi(d, c, str, fattura, movimenti);
            else if (rf.equals("NUOVI_MINIMI"))
                ok = generaPDFFatturaNuoviMinimi(d, c, str, fattura, movimenti);
            else //qualsiasi altro regime fiscale...
                ok = generaPDFFatturaOrdinario(d, c, str, fattura, movimenti);
            // A false result from a generator stops the method before the success message and
            // before the file is opened.
            if (!ok)
                return;
            JOptionPane.showMessageDialog(this, "Fattura esportata correttamente",
				"Fattura esportata", JOptionPane.INFORMATION_MESSAGE);
	        // desktop stays null whenever canOpenFile is false, so it is used only inside the
	        // guarded block.
	        Desktop desktop = null;
	        boolean canOpenFile;
	        if (Desktop.isDesktopSupported()) {
	            desktop = Desktop.getDesktop();
	            canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
	        }
	        else
	        	canOpenFile = false;
	        if (canOpenFile) {
		        try {
		            // f is reassigned to the final path with ".pdf", so the error message shows
		            // the file that was actually written.
		            f = new File(str).getCanonicalFile();
		            desktop.open(f);
		        }
		        catch (IOException e) {
		            Utils.showFileNotOpened(this, f);
		        }
	        }
        }
	}

    /**
     * Exports the invoice as a DOCX file at a path chosen by the user, then tries to open it with
     * the system's default application. The entries are passed in by the caller rather than read
     * here.
     */
    private void esportaDOCXFattura(Fattura fattura, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException, WriterException {
            /* Recupero dal db tutte le informazioni relative alla ditta e al cliente
               per la fattura passata come parametro.
               
               Query
               =====
               -- Recupero la ditta relativa alla fattura
               SELECT *
               FROM DITTA_PERIOD
               WHERE ID=?
               
               -- Recupero il cliente relativo alla fattura
               SELECT *
               FROM CLIENTE_PERIOD
               WHERE ID=?
            */

            Connection conn = null;
            Ditta d = null;
            Cliente c = null;

            String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
            String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

            try {
                // Connessione al database
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
                
                PreparedStatement statement = conn.prepareStatement(query1);
                // The statement is fresh, so clearing is not strictly needed; parameter 1 is the
                // single ? in the query.
                statement.clearParameters();
                statement.setInt(1, fattura.getIDDitta());
                ResultSet result = statement.executeQuery();
                
                // Only the first row is read; if no row matches, d stays null and the code further
                // on works with a null Ditta.
                if(result.next()==true) {
                    // Creo la Ditta corrispondente all'id passato
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    // wasNull() reports on the column read last, so each check must come right
                    // after its getString/getFloat call; reordering the reads would test the wrong
                    // column.
                    if(result.wasNull()) sottotitolo = null;
                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    // getInt returns 0 for SQL NULL, and as an int the postal code loses leading
                    // zeros: a stored 00118 is read as 118.
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String sito = result.getString("SITO_WEB");
                    if(result.wasNull()) sito = null;
                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");
                    String banca2 = result.getString("BANCA2");
                    if(result.wasNull()) banca2 = null;
                    String iban2 = result.getString("IBAN2");
                    if(result.wasNull()) iban2 = null;
                    String previdenza = result.getString("PREVIDENZA");
                    // getFloat returns 0 for SQL NULL and PERC_PREVIDENZA has no wasNull check, so
                    // a NULL value reaches Ditta as 0.
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    // -1 marks a missing percentage, unlike 0, which is a real rate; the same
                    // convention applies to the two fields below.
                    if(result.wasNull()) perc_rit_acc = -1;
                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_base_imp_rit_acc = -1;
                    float perc_iva = result.getFloat("PERC_IVA");
                    if(result.wasNull()) perc_iva = -1;
                    // getBoolean returns false for SQL NULL, so a missing flag counts as no
                    // virtual stamp.
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                    
                    d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
                }

                statement = conn.prepareStatement(query2);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDCliente());
                result = statement.executeQuery();

                if(result.next()==true) {
                    // Creo il Cliente corrispondente all'id passato
                    String denominazione = result.getString("DENOMINAZIONE");
                    String CF = result.getString("CF");
                    String PI = result.getString("PARTITA_IVA");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    if(result.wasNull()) telefono = null;
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                    if(result.wasNull()) codice_univoco_fe = null;

                    // The third argument comes from the dialog's own ditta field, not from the row
                    // read into d.
                    c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, fattura.getIDCliente());
                }

                // Only the statement and result from the client query are closed here; the
                // connection is closed in finally only when no Cliente was built.
                statement.close();
                result.close();
            } finally {
                if(c==null && conn!=null) {
                    conn.commit();
                    conn.close();
                }
            }

            // Apro la finestra di selezione del file
            MyFileView mfv = new MyFileView();
            // Starts browsing in the process's working directory.
            JFileChooser chooser = new JFileChooser(new File("."));

            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileView(mfv);
            chooser.setDialogTitle("Selezionare il percorso del file");
            chooser.setFileFilter(new DocxFilter());
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Suggested name follows Fattura_<PI>_<numero>_<anno>.docx. For example, PI
            // 01234567890 and invoice 5 of year Y give Fattura_01234567890_5_Y.docx.
            chooser.setSelectedFile(new File("Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".docx"));
            
            int returnVal = chooser.showSaveDialog(this);
            // Cancel or an error in the chooser ends the export without writing anything.
            if(returnVal != JFileChooser.APPROVE_OPTION) return;
            
            File f = chooser.getSelectedFile();
            String str = f.getCanonicalPath();
            // The extension test ignores case, so "a.DOCX" is kept as is, while "a.doc" becomes
            // "a.doc.docx".
            if (!Utils.getFileExtension(f).equalsIgnoreCase("docx")) {
                str += ".docx";
            }

            // Controllo se il file esiste già
            if(new File(str).isFile()) {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(resp==JOptionPane.NO_OPTION) return;
            }

            // When generation reports failure, the method returns with no success message and no
            // attempt to open the file.
            boolean ok = generaDOCXFattura(d, c, str, fattura, movimenti);
            if(!ok) return;
            
            JOptionPane.showMessageDialog(this, "Fattura esportata correttamente", "Fattura esportata", JOptionPane.INFORMATION_MESSAGE);

             // Controllo che il sistema supporti l'oggetto 'Desktop'
            Desktop desktop = null;
            boolean canOpenFile = false;
            // Opening is skipped, not treated as an error, on systems without Desktop or without
            // the OPEN action.
            if(Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            }

            if(canOpenFile) {
                try {
                    // Rebuilt from str because f may lack the .docx suffix that was added above.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e) {
                    // A failure to open is only reported; the exported file stays in place.
                    Utils.showFileNotOpened(this, f);
                }
            }
    }

    /**
     * Builds a PDF of the invoice in the tmp folder and opens the mail dialog with it attached.
     * The database lookups run before the SMTP check, so a missing server is reported only after
     * both queries.
     */
    private void inviaFattura(Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException, WriterException {
            /* Recupero dal db tutte le informazioni relative alla ditta e al cliente
               per la fattura passata come parametro.
               
               Query
               =====
               -- Recupero la ditta relativa alla fattura
               SELECT *
               FROM DITTA_PERIOD
               WHERE ID=?
               
               -- Recupero il cliente relativo alla fattura
               SELECT *
               FROM CLIENTE_PERIOD
               WHERE ID=?
            */

            Connection conn = null;
            Ditta d = null;
            Cliente c = null;

            String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
            String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

            try {
                // Connessione al database
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

                PreparedStatement statement = conn.prepareStatement(query1);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDDitta());
                ResultSet result = statement.executeQuery();
                
                if(result.next()==true) {
                    // Creo la Ditta corrispondente all'id passato
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    if(result.wasNull()) sottotitolo = null;
                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String sito = result.getString("SITO_WEB");
                    if(result.wasNull()) sito = null;
                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");
                    String banca2 = result.getString("BANCA2");
                    if(result.wasNull()) banca2 = null;
                    String iban2 = result.getString("IBAN2");
                    if(result.wasNull()) iban2 = null;
                    String previdenza = result.getString("PREVIDENZA");
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_rit_acc = -1;
                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_base_imp_rit_acc = -1;
                    float perc_iva = result.getFloat("PERC_IVA");
                    if(result.wasNull()) perc_iva = -1;
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");

                    d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
                }

                statement = conn.prepareStatement(query2);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDCliente());
                result = statement.executeQuery();

                if(result.next()==true) {
                    // Creo il Cliente corrispondente all'id passato
                    String denominazione = result.getString("DENOMINAZIONE");
                    String CF = result.getString("CF");
                    String PI = result.getString("PARTITA_IVA");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    if(result.wasNull()) telefono = null;
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                    if(result.wasNull()) codice_univoco_fe = null;

                    c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, fattura.getIDCliente());
                }

                statement.close();
                result.close();
            } finally {
                if(c==null && conn!=null) {
                    conn.commit();
                    conn.close();
                }
            }

            String smtp_server = mainFrame.getSMTPServer();
            // Without an SMTP server nothing is generated, so no temporary file is left behind.
            if(Utils.isNullOrEmpty(smtp_server)) {
                    JOptionPane.showMessageDialog(this, "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'", "Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
                    return;
            }

            // Relative path: the file is written under tmp in the working directory. The name
            // matches the DOCX pattern but ends in .pdf.
            String path = "tmp"+File.separator+"Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".pdf";
            // Throws NullPointerException if no company row was found, since d is then null.
            String rf = d.getRegimeFiscale();

            // Exact, case-sensitive match on the stored regime. Any other value, null excepted,
            // gets the ordinary layout.
            if(rf.equals("INIZIATIVE_PRODUTTIVE")) generaPDFFatturaNuoveIniziative(d, c, path, fattura, movimenti);
            else if(rf.equals("MINIMI")) generaPDFFatturaExMinimi(d, c, path, fattura, movimenti);
            else if(rf.equals("NUOVI_MINIMI")) generaPDFFatturaNuoviMinimi(d, c, path, fattura, movimenti);
            else generaPDFFatturaOrdinario(d, c, path, fattura, movimenti);
            
            File f = new File(path);
            // The file is kept until the JVM exits, so the mail dialog can still read it. A second
            // send of the same invoice overwrites it.
            f.deleteOnExit();

            InvioMailDialog imd = new InvioMailDialog(this);
            // The dialog receives the fields ditta and cliente, not d and c read above. The three
            // null arguments are left unset.
            imd.initialize(ditta, cliente, null, null, null, fattura, path, smtp_server, mainFrame.getMailUser(), mainFrame.getMailPassword(), mainFrame.getMailPort(), mainFrame.isMailSSL());
    }

    /**
     * Regenerates the invoice PDF in tmp and opens it for viewing. It returns silently when the
     * system cannot open files, before any database access.
     */
    private void previewFattura(Fattura fattura) throws HeadlessException, IOException, SQLException, WriterException {
            // Controllo che il sistema supporti l'oggetto 'Desktop'
            if(Desktop.isDesktopSupported()==false) return;
            Desktop desktop = Desktop.getDesktop();
            if(desktop.isSupported(Desktop.Action.OPEN)==false) return;

            /* Recupero dal db tutte le informazioni relative alla ditta e al cliente
               per la fattura passata come parametro.
               
               Query
               =====
               -- Recupero la ditta relativa alla fattura
               SELECT *
               FROM DITTA_PERIOD
               WHERE ID=?
               
               -- Recupero il cliente relativo alla fattura
               SELECT *
               FROM CLIENTE_PERIOD
               WHERE ID=?
            */

            Connection conn = null;
            Ditta d = null;
            Cliente c = null;
            ArrayList<Movimento> movimenti;

            String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
            String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

            try {
                // Connessione al database
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

                // Entries are loaded on the same connection before the company and client lookups.
                // Unlike the other two methods, this one reads them itself instead of receiving
                // them.
                movimenti = getMovimentiInFattura(conn, fattura);

                PreparedStatement statement = conn.prepareStatement(query1);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDDitta());
                ResultSet result = statement.executeQuery();
                
                if(result.next()==true) {
                    // Creo la Ditta corrispondente all'id passato
                    String PI = result.getString("PARTITA_IVA");
                    String denominazione = result.getString("DENOMINAZIONE");
                    String sottotitolo = result.getString("SOTTOTITOLO");
                    if(result.wasNull()) sottotitolo = null;
                    String nome = result.getString("NOME");
                    String cognome = result.getString("COGNOME");
                    String CF = result.getString("CF");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String sito = result.getString("SITO_WEB");
                    if(result.wasNull()) sito = null;
                    String banca = result.getString("BANCA");
                    String iban = result.getString("IBAN");
                    String banca2 = result.getString("BANCA2");
                    if(result.wasNull()) banca2 = null;
                    String iban2 = result.getString("IBAN2");
                    if(result.wasNull()) iban2 = null;
                    String previdenza = result.getString("PREVIDENZA");
                    float perc_prev = result.getFloat("PERC_PREVIDENZA");
                    String regime_fiscale = result.getString("REGIME_FISCALE");
                    float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_rit_acc = -1;
                    float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                    if(result.wasNull()) perc_base_imp_rit_acc = -1;
                    float perc_iva = result.getFloat("PERC_IVA");
                    if(result.wasNull()) perc_iva = -1;
                    boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");

                    d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, fattura.getIDDitta());
                }

                statement = conn.prepareStatement(query2);
                statement.clearParameters();
                statement.setInt(1, fattura.getIDCliente());
                result = statement.executeQuery();

                if(result.next()==true) {
                    // Creo il Cliente corrispondente all'id passato
                    String denominazione = result.getString("DENOMINAZIONE");
                    String CF = result.getString("CF");
                    String PI = result.getString("PARTITA_IVA");
                    String indirizzo = result.getString("INDIRIZZO");
                    String comune = result.getString("COMUNE");
                    String provincia = result.getString("PROVINCIA");
                    int CAP = result.getInt("CAP");
                    String telefono = result.getString("TELEFONO");
                    if(result.wasNull()) telefono = null;
                    String fax = result.getString("FAX");
                    if(result.wasNull()) fax = null;
                    String email = result.getString("EMAIL");
                    if(result.wasNull()) email = null;
                    String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                    if(result.wasNull()) codice_univoco_fe = null;

                    // As in the other methods, the company VAT number passed here is the one from
                    // the dialog's ditta.
                    c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, fattura.getIDCliente());
                }

                statement.close();
                result.close();
            } finally {
                if(c==null && conn!=null) {
                    conn.commit();
                    conn.close();
                }
            }

            // Same tmp path as in inviaFattura, so preview and send of one invoice share the file.
            String path = "tmp"+File.separator+"Fattura_"+ditta.getPI()+"_"+fattura.getNumero()+"_"+fattura.getAnno()+".pdf";
            String rf = d.getRegimeFiscale();

            // Same regime dispatch as in inviaFattura; keep both in step when adding a regime.
            if(rf.equals("INIZIATIVE_PRODUTTIVE")) generaPDFFatturaNuoveIniziative(d, c, path, fattura, movimenti);
            else if(rf.equals("MINIMI")) generaPDFFatturaExMinimi(d, c, path, fattura, movimenti);
            else if(rf.equals("NUOVI_MINIMI")) generaPDFFatturaNuoviMinimi(d, c, path, fattura, movimenti);
            else generaPDFFatturaOrdinario(d, c, path, fattura, movimenti);
            
            File f = new File(path);
            // Registered for deletion at JVM exit, so the viewer can keep the file open for the
            // rest of the session.
            f.deleteOnExit();

            try {
                // Canonical form gives the external viewer an absolute path, independent of the
                // working directory.
                desktop.open(f.getCanonicalFile());
            } catch (IOException e) {
                // Failure to launch the viewer is shown to the user; the PDF stays until exit.
                Utils.showFileNotOpened(this, f);
            }
    }

    private boolean generaPDFPreventivoNuoveIniziative(String path, ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException {
        File pdf = new File(path);
        FileOutputStream fos;
        try {
            // If the file cannot be opened, for example because it is locked or not writable, the
            // user is told and false is returned before any PDF work starts.
            fos = new FileOutputStream(pdf);
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + pdf.getCanonicalPath() + "\n\n" +
                    "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Calcoliamo il numero di pagine per il preventivo in base al numero di righe dei movimenti
        boolean bCE10 = false, bCE15 = false;
        float totale_acconti = 0;
        // numero di righe per pagina
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            String descrizione;
            // se non ha codice esenzione aggiunge semplicemente la descrizione
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else {
                // se ha codice esenzione lo aggiunge come nota in fondo
                if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                    bCE10 = true;
                } else // codice esenzione 15
                {
                    descrizione = mov.getDescrizione() + "**";
                    bCE15 = true;
                }
            }
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            if (mov.isAcconto()) {
                totale_acconti += mov.getImporto();
            }
        }
        // se non servono entrambe le note di esenzione resta spazio per una riga in più
        if (!bCE10 || !bCE15) {
            RIGHE_PER_PAGINA++;
        }

        // Pages are the rows of all descriptions divided by rows per page, rounded up; for example
        // 30 description rows at 14 per page give ceil(30/14) = 3 pages. Amount lines add no rows
        // to this count.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        // creo la raccolta che conterrà le righe del movimento che passano alla nuova pagina
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        // -1 means no amount is waiting. It is only read when descrizione_strings_next_page is not
        // empty.
        float importo_next_page = -1;

        float contributoPrevidenza = contr_prev,
                IVA = iva,
                totaleFattura = tot + IVA + contributoPrevidenza + bollo;

        PDFJob job = new PDFJob(fos, "Preventivo della ditta " + ditta.getDenominazione() + " al cliente " + cliente.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        int MARGIN = 20;
        int y;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);

        // indice dell'ultimo movimento inserito completamente
        int indice_ultimo_mov_inserito = -1;

        for (int p = 1; p <= num_of_pages; p++) {
            // numero di righe inserite in questa pagina
            int num_righe_mov_inserite = 0;

            // The first page uses the graphics object taken before the loop. Each later call to
            // job.getGraphics() opens a new page, and every page is closed by g.dispose() at the
            // end of the loop.
            if (p > 1) {
                // aggiunge una nuova pagina
                g = job.getGraphics();
            }
            //<editor-fold defaultstate="collapsed" desc="Ditta">
            // disegna logo (se presente) della ditta
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth(),
                        iconHeight = icon.getIconHeight();

                g.drawImage(icon.getImage(),
                        widthA4 - MARGIN - iconWidth, MARGIN,
                        iconWidth, iconHeight,
                        null);
            }

            //<editor-fold defaultstate="collapsed" desc="scrive informazioni di intestazione">
            y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN + 5, y);

            //<editor-fold defaultstate="collapsed" desc="sottotitolo ditta (se c'è)">
            if (ditta.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }
            //</editor-fold>

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() + " (" + ditta.getProvincia() + ")", MARGIN + 5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (ditta.getFax() != null) {
                g.drawString("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax(), MARGIN + 5, y);
            } else {
                g.drawString("Tel.  " + ditta.getTelefono(), MARGIN + 5, y);
            }
            if (ditta.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + ditta.getEmail(), MARGIN + 5, y);
            }
            if (ditta.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + ditta.getSito(), MARGIN + 5, y);
            }
            y += 11;
            g.drawString("P.I.  " + ditta.getPI() + " - C.F.  " + ditta.getCF(), MARGIN + 5, y);
            //</editor-fold>
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Cliente">
            y = MARGIN + 113;
            String s;
            int l;
            //<editor-fold defaultstate="collapsed" desc="scrive informazioni del cliente">
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(cliente.getDenominazione(), widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(cliente.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")", widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if (!cliente.getPI().isEmpty()) {
                g.drawString("P.I.  " + cliente.getPI() + " - C.F.  " + cliente.getCF(), widthA4 - MARGIN - 245, y);
            } else {
                g.drawString("C.F.  " + cliente.getCF(), widthA4 - MARGIN - 245, y);
            }
            y += 4;
            //</editor-fold>
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Data del preventivo">
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            GregorianCalendar data = new GregorianCalendar();
            g.drawString("Preventivo del " + df.format(data.getTime()), MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            //</editor-fold>

            // mostra le note di esenzione di IVA
            int row_y = heightA4 - 265;
            int line_y = row_y;
            if (bCE10) {
                line_y -= 10;
            }
            if (bCE15) {
                line_y -= 10;
            }

            if (bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                // sfondo grigio per le note di esenzione
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, (widthA4 - MARGIN * 2 - 101), (heightA4 - 262 - line_y));
                g.setColor(Color.BLACK);
            }

            // The art. 15 note is drawn first at the lowest row, then row_y moves up, so the art.
            // 10 note sits above it when both are present.
            if (bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }

            //<editor-fold defaultstate="collapsed" desc="Intestazioni della tabella dei movimenti">
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, (widthA4 - MARGIN * 2 - 2), 18);
            g.setColor(Color.BLACK);

            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);

            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            //</editor-fold>

            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;

            // aggiunge le righe del movimento rimaste dalla pagina precedente
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                if (i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                num_righe_mov_inserite++;
            }

            // aggiunge l'importo del movimento a cavallo di pagina
            if (!descrizione_strings_next_page.isEmpty()) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Amounts are right-aligned by estimating about 6 points per character. For
                // example, "1.234,50" has 8 characters, so it starts 48 points left of the right
                // edge minus 5.
                g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                mov_y += 20;
                // This finishes the movement that straddled two pages. Moving the index on here
                // makes first_mov_index skip it, so it is not drawn again.
                indice_ultimo_mov_inserito++;
            }

            int first_mov_index = indice_ultimo_mov_inserito + 1;

            // resetta la raccolta per la prossima pagina
            // resetto anche l'importo
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1;

            //<editor-fold defaultstate="collapsed" desc="Elenco dei movimenti">
            for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                String descrizione;
                // se non ha codice esenzione aggiunge semplicemente la descrizione
                if (ce == null) {
                    // The description is rebuilt here with the same "*" or "**" suffix as in the
                    // counting pass, so the number of split rows matches what was counted when
                    // deciding the page count.
                    descrizione = mov.getDescrizione();
                } else {
                    // se ha codice esenzione lo aggiunge come nota in fondo
                    if (ce.equals("Esenzione IVA (Art. 10)")) {
                        descrizione = mov.getDescrizione() + "*";
                    } else {
                        descrizione = mov.getDescrizione() + "**";
                    }
                }
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                boolean movimento_completato = true;

                // Once the page is full, the remaining rows of this description go into
                // descrizione_strings_next_page and the movement stays incomplete. Its amount is
                // printed on the next page after those carried rows.
                for (int j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0) {
                        mov_y += 20;
                    }
                    // The row count is checked on every split row, not on every movement, so a
                    // long description can start on one page and finish on the next.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite++;
                    } else {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        // mette il movimento completato falso
                        movimento_completato = false;
                    }
                }
                if (movimento_completato) {
                    String importo;
                    if (mov.isAcconto()) {
                        // Advance payments are printed with a negated amount. They are also
                        // subtracted from the net total through totale_acconti.
                        importo = numFormat2Dec.format(-mov.getImporto());
                    } else {
                        importo = numFormat2Dec.format(mov.getImporto());
                    }
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                    mov_y += 20;
                    // The index is only moved forward when a movement is complete. An incomplete
                    // movement is finished from the carry-over list at the top of the next page.
                    indice_ultimo_mov_inserito = i;
                } else {
                    // mette il prossimo importo a cavallo di pagina
                    if (mov.isAcconto()) {
                        importo_next_page = -mov.getImporto();
                    } else {
                        importo_next_page = mov.getImporto();
                    }
                }
            }
            //</editor-fold>
            /* le etichette sotto vengono aggiunte su ogni pagina, i valori solo con p == num_of_pages */

            int start_y = heightA4 - 245;

            // Imponibile prestazioni
            s = "Imponibile Prestazioni";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            // The labels repeat on every page, but the values appear only on the last page, where
            // all movements have been listed.
            if (p == num_of_pages) {
                s = numFormat2Dec.format(tot);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;

            if (ditta.getPercentualePrevidenza() > 0) {
                if (ditta.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                } else // cassa = INPS
                {
                    s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                }
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }

            // IVA
            s = "IVA " + numFormat.format(ditta.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;

            // Totale fattura
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;

            // Netto da versare
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura - totale_acconti);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);

            // Note nelle annotazioni
            g.setFont(Consts.FONT_FATTURA_SMALLER);
            int newY;
            // Both branches give the same newY. Only the withholding-tax note depends on whether
            // the client has a VAT number.
            if (!Utils.isNullOrEmpty(cliente.getPI())) {
                g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
                newY = start_y + 37;
            } else {
                newY = start_y + 37;
            }
            if (bollo > 0) {
                if (ditta.getBolloVirtuale()) {
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                } else {
                    g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(bollo), MARGIN, newY);
                }
                newY += 12;
            }

            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                // disegna le note (se ci sono)
                g.drawString("Note:", MARGIN, start_y + 108);
            }

            // Notes are split every 100 characters and drawn 10 points apart, starting on the same
            // baseline as the "Note:" label.
            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                newY = start_y + 108;
                for (int i = 0; i < note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }

            // Numero di pagina
            if (num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }

            g.dispose();
        }
        // The job has to be ended before the stream is closed so that the whole PDF is written to
        // the file.
        job.end();
        fos.close();

        return true;
    }
	
	private boolean generaPDFAvvisoFatturaNuoveIniziative(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura,
            ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		File file = new File(path);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath()
				+ "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
				"Errore", JOptionPane.ERROR_MESSAGE);
			// The caller gets false after the error dialog. No PDF job is started and no stream is
			// left open.
			return false;
		}

		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0.0f;
		
		// This is a limit on description rows per page, not on movements, because one movement can
		// wrap over several rows.
		int RIGHE_PER_PAGINA = 14;
		final int MAX_CARATTERI_PER_RIGA = 76;
		
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		// This first pass uses the same suffix rules and the same wrap width as the drawing loop.
		// The page count depends on the two matching, so change both together.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null) {
				descrizione = mov.getDescrizione();
			}
			else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione() + "*";
				bCE10 = true;
			} else {
				descrizione = mov.getDescrizione() + "**";
				bCE15 = true;
			}
			
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			
			if (mov.isAcconto()) {
				// Advances are added as positive amounts here and taken off the invoice total only
				// in the net amount, while each advance row is printed with a negated amount.
				totale_acconti += mov.getImporto();
			}
		}
				
		// Each exemption note takes the space of one row at the bottom of the box, so the extra
		// row is added only when at most one of the two notes is printed.
		if (!bCE10 || !bCE15) {
			// Una riga in più se in fondo al riquadro non ci sono entrambe le note
			RIGHE_PER_PAGINA++;
		}
		
	    // Pages are counted from wrapped description rows, not from movements: 30 rows at 15 rows
	    // per page gives ceil(30/15) = 2 pages. With an empty list the count is 0, so no page is
	    // drawn before the job ends.
	    int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();

		PDFJob job = new PDFJob(fos, "Avviso di fattura numero " 
		    + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() 
		    + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		final int widthA4 = job.getPageDimension().width;
		final int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		int indice_ultimo_mov_inserito = -1;
		String s;
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
		
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		float IVA = avviso_fattura.getIVA();
        // The invoice total is taxable amount + VAT + pension contribution + stamp duty. The net
        // amount to pay then subtracts the advances.
        float totaleFattura = avviso_fattura.getImportoTotale() + IVA + contributoPrevidenza + avviso_fattura.getBollo();
		
		// Inizio pagine
		for (int p = 1; p <= num_of_pages; p++) 
		{
			int num_righe_mov_inserite = 0;
			if (p > 1) {
				// The first page's Graphics comes from before the loop. Each later page needs a
				// new one because dispose at the end of the page closes it.
				g = job.getGraphics();
			}
			
			// Intestazione (ditta)
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);				
			g.drawString(d.getDenominazione(), MARGIN + 5, y);
			if (d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null)
				g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
			else
				g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
			if (d.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
			
			// Dati cliente
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// Only the empty check is made here, so a null client VAT number would fail at this
			// line, unlike the null-tolerant check used for the footer note.
			if (!c.getPI().isEmpty())
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			y += 4;
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
			
			// Avviso fattura
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno()
			    + " del " + df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
						
			// The notes are drawn upward from the bottom of the box. The grey band above them is
			// raised by 10 points for each note present.
			int row_y = heightA4 - 265;
			int line_y = row_y;
			
			if (bCE10) {
				line_y -= 10;
			}
			
			if (bCE15) {
				line_y -= 10;
			}
			
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN + 1, line_y + 1, widthA4 - 2 * MARGIN - 101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}
			
			// The "**" note is drawn first, on the lowest line, so the "*" note sits above it.
			if (bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
				row_y -= 10;
			}
			
			if (bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN + 1, y + 16, widthA4 - 2 * MARGIN - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
			g.setFont(Consts.FONT_TABELLA);
			
			int mov_y = y + 50;
			
			// Rows left over from a movement split at the end of the previous page are printed
			// first. They count against this page's row limit.
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0) {
					mov_y += 20;
				}
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
			
			// Movimento rimasto a metà nella pagina precedente (l'importo può essere negativo per gli acconti)
			if (!descrizione_strings_next_page.isEmpty()) {
				s = numFormat2Dec.format(importo_next_page);
				int len2 = s.length();
				// Right alignment assumes about 6 points per character. A 7-character amount such
				// as "1.234,56" starts 42 points left of the column's right edge, less the
				// padding.
				g.drawString(s, widthA4 - MARGIN - 5 - len2 * 6, mov_y);
				mov_y += 20;
				// The movement carried over is always the one right after the last completed
				// index, so the index moves on by one once its amount has been printed.
				indice_ultimo_mov_inserito = indice_ultimo_mov_inserito + 1;
			}
			
			// The carry-over state is reset only after it has been drawn, so a split movement is
			// carried exactly one page forward.
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1.0f;
			
			// The loop stops as soon as the page is full or the list ends. Any movement not
			// reached starts the next page after the carried-over one.
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);
				
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null) {
					descrizione = mov.getDescrizione();
				}
				else if (ce.equals("Esenzione IVA (Art. 10)")) {
					descrizione = mov.getDescrizione() + "*";
				} else {
					descrizione = mov.getDescrizione() + "**";
				}
				
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				boolean movimento_completato = true;
				
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0) {
						mov_y += 20;
					}
					
					// When the page is full, the remaining rows of this movement are kept for the
					// next page. Its amount is held back so that it appears beside the movement's
					// last row.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					} else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if (movimento_completato) {
					if (mov.isAcconto()) {
						s = numFormat2Dec.format(-mov.getImporto());
					} else {
						s = numFormat2Dec.format(mov.getImporto());
					}
					int len2 = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - len2 * 6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				} else {
					if (mov.isAcconto()) {
						importo_next_page = -mov.getImporto();
					} else {
						importo_next_page = mov.getImporto();
					}
				}
			}
			
			// Imponibile prestazioni
			int start_y = heightA4 - 245;
			s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			// The label rows appear on every page, but the amounts appear only on the last page,
			// after every movement has been listed.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			
			// Previdenza
			if (avviso_fattura.getPercentualePrevidenza() > 0) {
				if (d.getPrevidenza().equals("CON_CASSA")) {
					s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				} else {
					s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				}
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
				}
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}
			
			// IVA
			s = "IVA " + numFormat.format(avviso_fattura.getPercentualeIVA()) + "%";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
						
			// Totale fattura		
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);					
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			
			// Netto da versare
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				// Example: a total of 1.220,00 with 200,00 in advances gives a net amount of
				// 1.020,00.
				s = numFormat2Dec.format(totaleFattura - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
			g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
			
			// Dettagli campi aggiuntivi piede di pagina
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			
			// The withholding note is printed only for clients with a VAT number. An empty or null
			// value skips it.
			if (!Utils.isNullOrEmpty(c.getPI())) {
				g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
			}
			
			int newY = start_y + 37;
			// The stamp duty line appears only for a positive amount, and it moves the
			// deferred-VAT line down by 12 points.
			if (avviso_fattura.getBollo() > 0) {
				if (d.getBolloVirtuale())
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			
			if (avviso_fattura.isEsigibilitaDifferita()) {
				g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			}
			
			// Informazioni di pagamento
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);				
			g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);				
			g.drawString("Banca:", MARGIN, start_y + 80);				
			g.drawString("IBAN:", MARGIN, start_y + 92);
		
			String note =  avviso_fattura.getNote();
			if (note != null)
				g.drawString("Note:", MARGIN, start_y + 108);
	
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);				
			// The invoice's own bank and IBAN take priority. When they are null, the company's
			// values are used.
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
			if (note != null)
			{
				// Notes wrap at 100 characters, 10 points per line, with no limit on the number of
				// lines.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y + 108;
				for (int i = 0; i < note_split.size(); i++)
				{
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
			}
			
			// Numero pagine
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}
			
			// Disposing the Graphics ends the current PDF page. Drawing after this line would not
			// reach this page.
			g.dispose();
		}
		
		// The job has to be ended before the stream is closed so that the finished document is
		// written to it.
		job.end();
		fos.close();
		
		return true;
	}


    /** Genera il file docx dell'avviso di fattura usando Apache POI */
    private boolean generaDOCXAvvisoFattura(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura,
            ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        // Apre o crea il file
        File file = new File(path);
        FileOutputStream fos;
        // A failed open is reported to the user and returns false, so no document is built. Other
        // I/O errors while writing are thrown to the caller.
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // getCanonicalPath can itself throw IOException, which then leaves through the
            // method's throws clause.
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" +
                    file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura",
                    "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Somma gli importi degli acconti
        int len = movimenti.size();
        // Only movements marked as advances are summed here. In the table below the same movements
        // are printed with a minus sign.
        float totale_acconti = 0;
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            if (mov.isAcconto())
                totale_acconti += mov.getImporto();
        }

        float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
        float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
        float IVA = avviso_fattura.getIVA();
        // The invoice total adds VAT, the pension contribution and the stamp duty to the taxable
        // amount. Example: 1000 + 220 + 40 + 2 = 1262.
        float totaleFattura = avviso_fattura.getImportoTotale() + IVA + contributoPrevidenza + avviso_fattura.getBollo();
        // The net amount subtracts the withholding and all advances from the invoice total.
        // Example: total 1220, withholding 200 and an advance of 300 give 720. The withholding is
        // subtracted even when its row is not printed in the summary, so the printed lines do not
        // always add up to this figure.
        float nettoDaVersare = totaleFattura - ritenutaAcconto - totale_acconti;

        // Prepara i formattatori
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        // Amounts always show at least two decimals, e.g. 5 prints as 5,00 in an Italian locale.
        // numFormat, used for percentages, keeps the default minimum, so 22 prints as 22.
        numFormat2Dec.setMinimumFractionDigits(2);

        // Crea il documento
        XWPFDocument document = new XWPFDocument();

        // Intestazione ditta
        XWPFParagraph paragraphDitta = document.createParagraph();

        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        // Each header line is its own run ending in a carriage return, so the lines stack inside
        // one paragraph. The last line, the tax code, has no return.
        runDenominazione.addCarriageReturn();

        // Optional company fields are printed only when not null. The tax code is checked with
        // isEmpty() instead, so a null value there would throw.
        if (d.getSottotitolo() != null) {
            XWPFRun runSottotitolo = paragraphDitta.createRun();
            runSottotitolo.setFontFamily("Arial");
            runSottotitolo.setFontSize(8);
            runSottotitolo.setText(d.getSottotitolo());
            runSottotitolo.addCarriageReturn();
        }

        XWPFRun runIndirizzo = paragraphDitta.createRun();
        runIndirizzo.setFontFamily("Arial");
        runIndirizzo.setFontSize(11);
        runIndirizzo.setText(d.getIndirizzo());
        runIndirizzo.addCarriageReturn();

        XWPFRun runCAPComuneProv = paragraphDitta.createRun();
        runCAPComuneProv.setFontFamily("Arial");
        runCAPComuneProv.setFontSize(11);
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" +
            d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();

        // Without a fax number, only the phone line is printed.
        if (d.getFax() != null) {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax());
            runTelFax.addCarriageReturn();
        } else {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono());
            runTelFax.addCarriageReturn();
        }

        if (d.getEmail() != null) {
            XWPFRun runEmail = paragraphDitta.createRun();
            runEmail.setFontFamily("Arial");
            runEmail.setFontSize(8);
            runEmail.setText("E-mail  " + d.getEmail());
            runEmail.addCarriageReturn();
        }

        if (d.getSito() != null) {
            XWPFRun runSito = paragraphDitta.createRun();
            runSito.setFontFamily("Arial");
            runSito.setFontSize(8);
            runSito.setText("Sito WEB  " + d.getSito());
            runSito.addCarriageReturn();
        }

        XWPFRun runPI = paragraphDitta.createRun();
        runPI.setFontFamily("Arial");
        runPI.setFontSize(8);
        runPI.setText("P.I.  " + d.getPI());
        runPI.addCarriageReturn();

        if (!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }


        // Intestatario
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);

        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        // The recipient block reads the field cliente, while the withholding row and the closing
        // notes read the parameter c.
        runDenCli.setText(cliente.getDenominazione());
        runDenCli.addCarriageReturn();

        XWPFRun runIndCli = paragraphCliente.createRun();
        runIndCli.setFontFamily("Arial");
        runIndCli.setFontSize(10);
        runIndCli.setText(cliente.getIndirizzo());
        runIndCli.addCarriageReturn();

        XWPFRun runCAPComuneProvCli = paragraphCliente.createRun();
        runCAPComuneProvCli.setFontFamily("Arial");
        runCAPComuneProvCli.setFontSize(10);
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" +
                cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();

        // The client's VAT number is printed only when non-empty. The tax code line is printed in
        // both branches.
        if (!cliente.getPI().isEmpty()) {
            XWPFRun runPICli = paragraphCliente.createRun();
            runPICli.setFontFamily("Arial");
            runPICli.setFontSize(9);
            runPICli.setText("P.I.  " + cliente.getPI());
            runPICli.addCarriageReturn();

            XWPFRun runCFCli = paragraphCliente.createRun();
            runCFCli.setFontFamily("Arial");
            runCFCli.setFontSize(9);
            runCFCli.setText("C.F.  " + cliente.getCF());
        } else {
            XWPFRun runCFCli = paragraphCliente.createRun();
            runCFCli.setFontFamily("Arial");
            runCFCli.setFontSize(9);
            runCFCli.setText("C.F.  " + cliente.getCF());
        }


        // Introduzione
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        runIntroduzione.setText("Avviso di fattura numero " + avviso_fattura.getNumero() +
            "/" + avviso_fattura.getAnno() + " del " +
            df.format(avviso_fattura.getData().getTime()));


        // Crea la tabella
        XWPFTable table = document.createTable(len+1, 2);
        table.setCellMargins(150, 150, 150, 150);

        // Crea l'intestazione della tabella
        XWPFTableCell cell_00 = table.getRow(0).getCell(0);
        // A fresh table cell already holds one empty paragraph; it is removed first so the cell
        // keeps only the styled paragraph added next, with no blank line above the text.
        cell_00.removeParagraph(0);
        XWPFParagraph paragraphCell00 = cell_00.addParagraph();
        paragraphCell00.setSpacingAfter(0);
        XWPFRun runCell00 = paragraphCell00.createRun();
        runCell00.setFontFamily("Arial");
        runCell00.setFontSize(11);
        runCell00.setBold(true);
        runCell00.setText("Descrizione");

        XWPFTableCell cell_01 = table.getRow(0).getCell(1);
        cell_01.removeParagraph(0);
        XWPFParagraph paragraphCell01 = cell_01.addParagraph();
        paragraphCell01.setSpacingAfter(0);
        XWPFRun runCell01 = paragraphCell01.createRun();
        runCell01.setFontFamily("Arial");
        runCell01.setFontSize(11);
        runCell01.setBold(true);
        runCell01.setText("Importo");


        // Per ogni riga
        for (int i = 0;  i < len;  i++) {
            Movimento mov = movimenti.get(i);
            String importo;
            String ce = mov.getCodiceEsenzione();

            XWPFTableCell cell_i0 = table.getRow(i + 1).getCell(0);
            cell_i0.removeParagraph(0);
            XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
            paragraphCell_i0.setSpacingAfter(0);
            XWPFRun runCell_i0 = paragraphCell_i0.createRun();
            runCell_i0.setFontFamily("Courier");
            runCell_i0.setFontSize(10);
            runCell_i0.setText(mov.getDescrizione());

            // An exemption code adds a smaller note line under the description. Any code other
            // than the art. 10 text gets the art. 15 wording.
            if (ce != null) {
                XWPFParagraph paragraph = cell_i0.addParagraph();
                paragraph.setSpacingAfter(0);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier");
                run.setFontSize(8);

                if (ce.equals("Esenzione IVA (Art. 10)"))
                    run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
                else
                    run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
            }

            // Advances are shown negated, so a 300 advance appears as -300,00 in the list,
            // matching the subtraction in nettoDaVersare.
            if (mov.isAcconto())
                importo = numFormat2Dec.format(-mov.getImporto());
            else
                importo = numFormat2Dec.format(mov.getImporto());

            XWPFTableCell cell_i1 = table.getRow(i + 1).getCell(1);
            cell_i1.removeParagraph(0);
            XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
            paragraphCell_i1.setSpacingAfter(0);
            paragraphCell_i1.setAlignment(ParagraphAlignment.RIGHT);
            XWPFRun runCell_i1 = paragraphCell_i1.createRun();
            runCell_i1.setFontFamily("Courier");
            runCell_i1.setFontSize(10);
            runCell_i1.setText(importo);
        }


        XWPFParagraph paragraph1= document.createParagraph();

        // Crea la tabella di "riepilogo"
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);

        // Rimuove la prima riga
        tableRiepilogo.removeRow(0);

        // Crea la riga con l'imponibile
        XWPFTableRow row = tableRiepilogo.createRow();

        // Imponibile prestazioni
        XWPFTableCell cell = row.createCell();
        cell.removeParagraph(0);
        XWPFParagraph paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        XWPFRun run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Imponibile Prestazioni");

        cell = row.createCell();
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        paragraph.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(avviso_fattura.getImportoTotale()));

        // Contributo
        if (avviso_fattura.getPercentualePrevidenza() > 0) {
            // Rows added after the first take their cell count from the first row, which has two
            // cells. That is why these rows use getCell(0) and getCell(1) instead of createCell().
            row = tableRiepilogo.createRow();
            String s;
            if (d.getPrevidenza().equals("CON_CASSA"))
                s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
            else
                s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";

            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(s);

            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            paragraph.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(contributoPrevidenza));
        }

        // IVA
        if (!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            row = tableRiepilogo.createRow();

            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("IVA " + numFormat.format(avviso_fattura.getPercentualeIVA()) + "%");

            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            paragraph.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(IVA));
        }

        // Totale fattura
        row = tableRiepilogo.createRow();

        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Totale Fattura");

        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        paragraph.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(totaleFattura));

        // Ritenuta acconto
        if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0) {
            row = tableRiepilogo.createRow();
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("Ritenuta Acconto " + numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto()) + "%");

            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph = cell.addParagraph();
            paragraph.setSpacingAfter(0);
            paragraph.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(ritenutaAcconto));
        }

        // Netto da versare
        row = tableRiepilogo.createRow();

        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText("NETTO DA VERSARE (S.E. & O.)");

        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph = cell.addParagraph();
        paragraph.setSpacingAfter(0);
        paragraph.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText(numFormat2Dec.format(nettoDaVersare));

        // Empty paragraphs act as spacers between the summary table, the notes and the payment
        // details.
        document.createParagraph();

        // Note di fine avviso
        if (d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
            if (!Utils.isNullOrEmpty(c.getPI())) {
                paragraph1 = document.createParagraph();
                run = paragraph1.createRun();
                run.setFontFamily("Arial");
                run.setFontSize(8);
                run.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000");
            }
        } else if (d.getRegimeFiscale().equals("MINIMI") && avviso_fattura.getData().before(Consts.CAL_INIZIO_2012)) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008");
        } else if (d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");
        }

        // Imposta di bollo
        if (avviso_fattura.getBollo() > 0.0F) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);

            if (d.getBolloVirtuale())
                run.setText("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014");
            else
                run.setText("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()));
        }

        // Esigibilita' differita IVA
        if (avviso_fattura.isEsigibilitaDifferita()) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2");
        }

        document.createParagraph();

        // Modalita' di pagamento
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Modalit\u00e0 di pagamento: ");

        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(avviso_fattura.getModalitaPagamento());

        // Banca d'appoggio
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Banca: ");

        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        // The bank and IBAN set on the invoice take precedence, and the company's values are used
        // only when those are null.
        run.setText(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca());

        // IBAN
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("IBAN: ");

        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN());

        if (avviso_fattura.getNote() != null) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setBold(true);
            run.setText("Note: ");

            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setText(avviso_fattura.getNote());
        }

        // Scrive il file
        document.write(fos);
        // The stream is closed only after a successful write. If document.write throws, the stream
        // stays open.
        fos.close();

        return true;
    }
    
    private boolean generaPDFNotaDiCreditoNuoveIniziative(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        
        File file = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // A creation failure is shown to the user and reported as false. Write errors after
            // this point propagate as IOException.
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        boolean bCE10 = false;
        boolean bCE15 = false;

        // Controlla quante pagine serviranno effettivamente per scrivere il PDF
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // First pass over all movements. It only counts wrapped rows and records which exemption
        // footnotes appear. Nothing is drawn until the page count is known.
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            
            String descrizione;
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            } else {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }
            
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        // Each exemption footnote takes a 10-unit line above the bottom of the table. When at most
        // one of them is needed, one more description row fits on every page. The rows are counted
        // first so both flags are known before any page is drawn.
        if (!bCE10 || !bCE15)
            RIGHE_PER_PAGINA++;
        // Page count is the total wrapped description rows divided by rows per page, rounded up.
        // Example: 30 rows at 15 per page gives 2 pages, 31 rows gives 3. With an empty list this
        // is 0 and the loop below draws no page at all.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        
        PDFJob job = new PDFJob(fos, "Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        
        Graphics g = job.getGraphics();
        
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        final int MARGIN = 20;
        
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1f;
        float contributoPrevidenza = ndc.getContributoPrevidenza();
        float IVA = ndc.getIVA();
        // The credit note total is the taxable amount plus VAT plus the pension contribution. The
        // same value is printed as both the total and the net amount due.
        float totaleFattura = ndc.getImportoTotale() + IVA + contributoPrevidenza;
        int indice_ultimo_mov_inserito = -1;
        
        for (int p = 1; p <= num_of_pages; p++) {
            
            int num_righe_mov_inserite = 0;
            
            if (p > 1) {
                // A partire dalla seconda pagina crea un nuovo foglio.
                // Il primo foglio è stato creato prima del ciclo.
                g = job.getGraphics();
            }
            
            // Disegna il logo, se esiste...
            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            
            // Each page redraws the full header, the table frame and the totals from fixed
            // offsets, so every page is a complete layout. Only the table rows differ from page to
            // page.
            int y = MARGIN + 13;
            
            // === Intestazione Ditta ===
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN + 5, y);
            
            if (d.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            
            y += 14;
            g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (d.getFax() != null) {
                g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
            } else {
                g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
            }
            
            if (d.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
            }
            if (d.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
            }
            
            y += 11;
            g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            

            // === Intestazione Cliente ===
            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);

            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // The client VAT number is printed only when it is present. The same condition adds
            // the withholding-tax note under the totals.
            if (!Utils.isNullOrEmpty(c.getPI()))
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            else
                g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            
            // === Riquadro con il cliente intestatario, numero/data nota di credito
            y += 4;
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.drawString("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()), MARGIN, y - 12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")", MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

            // === Eventuali note sull'esenzione IVA / CE ===
            int row_y = heightA4 - 265;
            int line_y = row_y;
            if (bCE10) line_y -= 10;
            if (bCE15) line_y -= 10;
            
            if (bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                
                g.setColor(Color.LIGHT_GRAY);
                // The band is filled from just below the separator line to just above the bottom
                // border. It stops short of the amount column, whose divider is at widthA4 -
                // MARGIN - 100.
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }
            
            if (bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }

            // Scrivi intestazione colonne
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
            g.setColor(Color.BLACK);
            
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
            
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            
            g.setFont(Consts.FONT_TABELLA);
            
            // === Movimenti ===
            int mov_y = y + 50;
            
            // Inserisci la parte successiva di movimento
            // scritta nella pagina precedente
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                // The continuation rows are drawn without checking the page limit. They are
                // counted, though, so the loop below fits fewer new rows onto this page.
                if (i > 0) mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                num_righe_mov_inserite++;
            }
            // A movement split across pages has its amount drawn only on the page where its
            // description ends, on that page's last continuation row. Only then is the movement
            // counted as inserted, also when its amount is zero or negative.
            if (!descrizione_strings_next_page.isEmpty()) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            
            int first_mov_index = indice_ultimo_mov_inserito + 1;
            // The carry-over state is reset here, after the continuation has been drawn. Only a
            // movement cut off on this page can fill it again.
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1f;
            
            // The loop stops when the page's row budget is used up. A movement is never started
            // past the budget. It can only be cut partway through its description.
            for (int i = first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i < len); i++) {
                
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                
                String descrizione;
                if (ce == null) {
                    descrizione = mov.getDescrizione();
                } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                } else {
                    descrizione = mov.getDescrizione() + "**";
                }
                
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                boolean movimento_completato = true;
                for (int j = 0; j < descrizione_strings.size(); j++) {
                    // Row spacing advances even for rows that are only saved for the next page.
                    // This is harmless because nothing more is drawn in the table after an
                    // overflow.
                    if (j > 0) mov_y += 20;
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite++;
                    } else {    // raggiunto il limite, memorizza il resto di testo
                        // per scriverlo alla pagina successiva
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                    
                }
                // The amount sits on the movement's last description row, right-aligned by an
                // estimated 6 units per character.
                if (movimento_completato) {
                    String importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                    mov_y += 20;
                    // Only fully written movements advance this index. A split movement is
                    // advanced after its continuation is drawn on the following page.
                    indice_ultimo_mov_inserito = i;
                } else {
                    // memorizza l'importo, lo scriverò alla prossima pagina...
                    importo_next_page = mov.getImporto();
                }
            }
            
            // === Totali nota di credito ===
            int start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            // Every page shows the totals labels, but the figures appear only on the last page.
            if (p == num_of_pages) {
                s = numFormat2Dec.format(ndc.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            // The pension contribution row exists only when its percentage is positive. Otherwise
            // the VAT row moves up by 20.
            if (ndc.getPercentualePrevidenza() > 0) {
                
                // Any value other than "CON_CASSA" is labelled as an INPS contribution.
                if (d.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                } else {
                    s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                }
                
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }
            
            s = "IVA " + numFormat.format(ndc.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            s = "Totale Nota di Credito";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
            
            if (!Utils.isNullOrEmpty(c.getPI())) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
            }
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
            g.drawString("Banca:", MARGIN, start_y + 80);
            g.drawString("IBAN:", MARGIN, start_y + 92);
            
            String note = ndc.getNote();
            if (note != null) {
                g.drawString("Note:", MARGIN, start_y + 108);
            }
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndc.getModalitaPagamento(), MARGIN + 105, start_y + 68);
            // The credit note's own bank and IBAN take precedence. The company's are used only
            // when the credit note leaves them null.
            g.drawString(ndc.getBanca() != null ? ndc.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
            g.drawString(ndc.getIBAN() != null ? ndc.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
            
            if (note != null) {
                // Notes wrap at 100 characters per line, with 10 units between lines and no limit
                // on the number of lines.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                int newY = start_y + 108;
                for (int i=0; i<note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            
            // Se è stata generata più di una pagina, scrivi il numero di pagina in fondo a destra
            if (num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, (widthA4 - MARGIN - 60), heightA4 - MARGIN);
            }
            
            // Each page's Graphics is disposed at the end of its iteration. A new one is taken
            // from the job at the start of every page after the first.
            g.dispose();
        }
        
        // The PDF must be ended before the stream is closed, so the whole document is written out
        // first. On a failure before this point the method throws and the stream is not closed
        // here.
        job.end();
        
        fos.close();
        
        return true;
        
    }

    /**
     * Writes a credit note as a DOCX file at path and returns true once the file is written. It
     * returns false, after showing an error dialog, only when the output file cannot be opened.
     * Errors thrown while building or writing the document propagate as IOException, and in that
     * case the stream is not closed here.
     */
    private boolean generaDOCXNotaDiCredito(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {

        File file = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        int len = movimenti.size();

        // contributo previdenza
        float contributoPrevidenza = ndc.getContributoPrevidenza();

        // IVA
        float IVA = ndc.getIVA();

        // The total adds the pension contribution and the VAT to the taxable amount. For example,
        // 1000 + 220 VAT + 40 contribution gives 1260. Any of these parts that the summary hides
        // still counts in this sum.
        float totaleFattura = ndc.getImportoTotale() + IVA + contributoPrevidenza;

        // The net amount equals the total because no withholding is subtracted here. The two
        // summary rows therefore always print the same figure.
        float nettoDaVersare = totaleFattura;

        // FORMATO DATE
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // FORMATO NUMERI
        NumberFormat numFormat = NumberFormat.getInstance();

        // FORMATO NUMERI
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        // A minimum of two fraction digits keeps amounts such as 5 printed as 5.00 in the default
        // locale style.
        numFormat2Dec.setMinimumFractionDigits(2);

        //Blank Document
        XWPFDocument document = new XWPFDocument();

        // ****************** INIZIO SEZIONE CON DATI DITTA ******************

        //Create Paragraph
        XWPFParagraph paragraphDitta = document.createParagraph();
        //Create Run for Paragraph
        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        runDenominazione.addCarriageReturn();

        if (d.getSottotitolo() != null) {
            XWPFRun runSottotitolo = paragraphDitta.createRun();
            runSottotitolo.setFontFamily("Arial");
            runSottotitolo.setFontSize(8);
            runSottotitolo.setText(d.getSottotitolo());
            runSottotitolo.addCarriageReturn();
        }

        XWPFRun runIndirizzo = paragraphDitta.createRun();
        runIndirizzo.setFontFamily("Arial");
        runIndirizzo.setFontSize(11);
        runIndirizzo.setText(d.getIndirizzo());
        runIndirizzo.addCarriageReturn();

        XWPFRun runCAPComuneProv = paragraphDitta.createRun();
        runCAPComuneProv.setFontFamily("Arial");
        runCAPComuneProv.setFontSize(11);
        // The postal code comes from a number, so it is printed without leading zeros.
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();

        if (d.getFax() != null) {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax());
            runTelFax.addCarriageReturn();
        } else {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono());
            runTelFax.addCarriageReturn();
        }

        if (d.getEmail() != null) {
            XWPFRun runEmail = paragraphDitta.createRun();
            runEmail.setFontFamily("Arial");
            runEmail.setFontSize(8);
            runEmail.setText("E-mail  " + d.getEmail());
            runEmail.addCarriageReturn();
        }

        if (d.getSito() != null) {
            XWPFRun runSito = paragraphDitta.createRun();
            runSito.setFontFamily("Arial");
            runSito.setFontSize(8);
            runSito.setText("Sito WEB  " + d.getSito());
            runSito.addCarriageReturn();
        }

        XWPFRun runPI = paragraphDitta.createRun();
        runPI.setFontFamily("Arial");
        runPI.setFontSize(8);
        runPI.setText("P.I.  " + d.getPI());
        runPI.addCarriageReturn();

        // getCF() must not be null here, because isEmpty() is called on it directly. An empty code
        // skips the line.
        if (!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }

        // ****************** FINE SEZIONE CON DATI DITTA ******************

        // ****************** INIZIO SEZIONE CON DATI CLIENTE ******************

        //Create Paragraph
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);

        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        // The customer block reads the cliente field, not the c parameter. The ritenuta check
        // further down reads c, so the two must refer to the same customer or the document mixes
        // data.
        runDenCli.setText(cliente.getDenominazione());
        runDenCli.addCarriageReturn();

        XWPFRun runIndCli = paragraphCliente.createRun();
        runIndCli.setFontFamily("Arial");
        runIndCli.setFontSize(10);
        runIndCli.setText(cliente.getIndirizzo());
        runIndCli.addCarriageReturn();

        XWPFRun runCAPComuneProvCli = paragraphCliente.createRun();
        runCAPComuneProvCli.setFontFamily("Arial");
        runCAPComuneProvCli.setFontSize(10);
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();

        // With a VAT number, the customer's fiscal code is printed below it. Without one, only the
        // fiscal code is printed. Either way getPI() must not be null.
        if (!cliente.getPI().isEmpty()) {
            XWPFRun runPICli = paragraphCliente.createRun();
            runPICli.setFontFamily("Arial");
            runPICli.setFontSize(9);
            runPICli.setText("P.I.  " + cliente.getPI());
            runPICli.addCarriageReturn();

            XWPFRun runCFCli = paragraphCliente.createRun();
            runCFCli.setFontFamily("Arial");
            runCFCli.setFontSize(9);
            runCFCli.setText("C.F.  " + cliente.getCF());
        } else {
            XWPFRun runCFCli = paragraphCliente.createRun();
            runCFCli.setFontFamily("Arial");
            runCFCli.setFontSize(9);
            runCFCli.setText("C.F.  " + cliente.getCF());
        }

        // ****************** FINE SEZIONE CON DATI CLIENTE ******************

        // ****************** INIZIO SEZIONE ELENCO PRESTAZIONI ******************
        
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        runIntroduzione.setText("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()));
        runIntroduzione.addCarriageReturn();
        
        XWPFRun runIntroduzione2 = paragraphIntroduzione.createRun();
        runIntroduzione2.setFontFamily("Arial");
        runIntroduzione2.setFontSize(9);
        runIntroduzione2.setText("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")");        

        // The table gets one header row plus one row per movement. With an empty list it still has
        // the header row, and the loop adds nothing.
        XWPFTable table = document.createTable((len + 1), 2);
        table.setCellMargins(150, 150, 150, 150);

        // adesso imposto la prima riga come intestazione
        XWPFTableCell cell_00 = table.getRow(0).getCell(0);
        // A new cell already holds one empty paragraph. Removing it before adding our own keeps
        // the text from starting with a blank line. Every later removeParagraph(0) does the same.
        cell_00.removeParagraph(0);
        XWPFParagraph paragraphCell00 = cell_00.addParagraph();
        paragraphCell00.setSpacingAfter(0);
        XWPFRun runCell00 = paragraphCell00.createRun();
        runCell00.setFontFamily("Arial");
        runCell00.setFontSize(11);
        runCell00.setBold(true);
        runCell00.setText("Descrizione");

        XWPFTableCell cell_01 = table.getRow(0).getCell(1);
        cell_01.removeParagraph(0);
        XWPFParagraph paragraphCell01 = cell_01.addParagraph();
        paragraphCell01.setSpacingAfter(0);
        XWPFRun runCell01 = paragraphCell01.createRun();
        runCell01.setFontFamily("Arial");
        runCell01.setFontSize(11);
        runCell01.setBold(true);
        runCell01.setText("Importo");

        // scrivo tutti i Movimenti nella tabella
        for (int i = 0; i < len; i++) {

            Movimento mov = movimenti.get(i);

            String ce = mov.getCodiceEsenzione();

            XWPFTableCell cell_i0 = table.getRow(i + 1).getCell(0);
            cell_i0.removeParagraph(0);
            XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
            paragraphCell_i0.setSpacingAfter(0);
            XWPFRun runCell_i0 = paragraphCell_i0.createRun();
            runCell_i0.setFontFamily("Courier");
            runCell_i0.setFontSize(10);
            runCell_i0.setText(mov.getDescrizione());

            if (ce != null) {
                XWPFParagraph paragraph = cell_i0.addParagraph();
                paragraph.setSpacingAfter(0);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier");
                run.setFontSize(8);
                // The exemption text is matched exactly against this label. Any other non-null
                // code falls into the art. 15 wording, so a new exemption kind would be
                // mislabelled unless a branch is added here.
                if (ce.equals("Esenzione IVA (Art. 10)")) {
                    run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
                } else {
                    // spese in nome e per conto del cliente (art. 15 DPR 633/72)
                    run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
                }
            }

            String importo;
            // Advance payments are shown with a negative sign. Only the display changes; the
            // totals come from ndc, not from these rows.
            if (mov.isAcconto()) {
                importo = numFormat2Dec.format(-mov.getImporto());
            } else {
                importo = numFormat2Dec.format(mov.getImporto());
            }

            XWPFTableCell cell_i1 = table.getRow(i + 1).getCell(1);
            cell_i1.removeParagraph(0);
            XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
            paragraphCell_i1.setSpacingAfter(0);
            paragraphCell_i1.setAlignment(ParagraphAlignment.RIGHT);
            XWPFRun runCell_i1 = paragraphCell_i1.createRun();
            runCell_i1.setFontFamily("Courier");
            runCell_i1.setFontSize(10);
            runCell_i1.setText(importo);
        }

        // ****************** FINE SEZIONE ELENCO PRESTAZIONI ******************

        // ****************** INIZIO SEZIONE TOTALI ************************

        document.createParagraph();
        
        
        // createTable() starts with one row, which is removed so that every summary row below
        // comes from createRow().
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);
        tableRiepilogo.removeRow(0);

        //riga 0
        XWPFTableRow row = tableRiepilogo.createRow();
        //cella 0,0
        XWPFTableCell cell = row.createCell();
        cell.removeParagraph(0);
        XWPFParagraph paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        XWPFRun run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Imponibile Prestazioni");

        //cella 0,1
        cell = row.createCell();
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(ndc.getImportoTotale()));
        
        // The contribution row appears only for a positive percentage. The amount is still added
        // into the total whatever the percentage is.
        if (ndc.getPercentualePrevidenza() > 0f) {
            row = tableRiepilogo.createRow();
            // contributo previdenza: descrizione
            String s;
            // Any value other than CON_CASSA is worded as an INPS contribution.
            if (d.getPrevidenza().equals("CON_CASSA")) {
                s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
            } else { // INPS
                s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
            }
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(s);

            // contributo previdenza: importo
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(contributoPrevidenza));
        }

        // Under NUOVI_MINIMI the VAT row is hidden, but the VAT amount is still included in
        // totaleFattura.
        if (!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            row = tableRiepilogo.createRow();
            // IVA: descrizione
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("IVA " + numFormat.format(ndc.getPercentualeIVA()) + "%");

            // IVA: importo
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(IVA));
        }

        row = tableRiepilogo.createRow();
        // totale: descrizione
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Totale Nota di Credito");

        // totale: importo
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(totaleFattura));

        row = tableRiepilogo.createRow();
        // netto da versare: descrizione
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText("NETTO DA VERSARE (S.E. & O.)");

        // netto da versare: importo
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText(numFormat2Dec.format(nettoDaVersare));

        // paragrafo vuoto
        document.createParagraph();

        // *** regime fiscale

        if (d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
            // Under INIZIATIVE_PRODUTTIVE, the note about no withholding appears only when the
            // customer has a VAT number.
            if (!Utils.isNullOrEmpty(c.getPI())) {
                // se il cliente ha la PI non fare la ritenuta d'acconto
                paragraph1 = document.createParagraph();
                run = paragraph1.createRun();
                run.setFontFamily("Arial");
                run.setFontSize(8);
                run.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000");
            }

        } else if (d.getRegimeFiscale().equals("MINIMI") && ndc.getData().before(Consts.CAL_INIZIO_2012)) {
            // solo con regime dei minimi PRIMA DEL 2012

            // operazioni esenti IVA ai sensi dell'art. 1 comma 100 Legge Finanziaria 2008
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008");

        } else if (d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            // regime dei nuovi minimi: imposta sostitutiva
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");

        }

        // paragrafo vuoto
        document.createParagraph();

        // metodo di pagamento
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Modalità di pagamento: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(ndc.getModalitaPagamento());

        // banca

        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Banca: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        // The bank and the IBAN on the credit note override the company's defaults. The company
        // values are used only when the credit note's value is null.
        run.setText((ndc.getBanca() != null) ? ndc.getBanca() : d.getBanca());

        // IBAN

        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("IBAN: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText((ndc.getIBAN() != null) ? ndc.getIBAN() : d.getIBAN());

        // note

        if (ndc.getNote() != null) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setBold(true);
            run.setText("Note: ");
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setText(ndc.getNote());
        }

        // ****************** FINE SEZIONE TOTALI ************************

        document.write(fos);

        // The stream is closed only on this success path.
        fos.close();

        return true;
        
    }
    
    /**
     * RITORNA __TRUE__ SE LA CREAZIONE DEL FILE E' ANDATA A BUON FINE.
     */
    private boolean generaPDFNotaDiDebitoNuoveIniziative(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti)  throws HeadlessException, IOException {
        
        File file = new File(path);
        
        FileOutputStream fos;
        
        try {
            fos = new FileOutputStream(file);
        } catch(FileNotFoundException e) {
            // A file already open in another program usually shows up here as
            // FileNotFoundException, hence the hint in the message.
            JOptionPane.showMessageDialog(this, "Impossibile creare il file" + "\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura",  "Errore", JOptionPane.ERROR_MESSAGE);
            /*** !!!   ESCO    !!! ***/
            return false;
        }
        
        
        int i;
        
        boolean bCE10 = false;
        boolean bCE15 = false;
        
        int RIGHE_PER_PAGINA = 14;
        
        int MAX_CARATTERI_PER_RIGA = 76;
        
        /**
         * CALCOLO IL NUMERO DI RIGHE OCCUPATE IN STAMPA
         * DA TUTTE LE DESCRIZIONI DEI MOVIMENTI
         */
        int len = movimenti.size();
        
        int num_of_descr_rows = 0;
        
        // This pre-pass must mark descriptions with exactly the same suffixes as the drawing loop
        // below, otherwise the page count and the rows actually drawn diverge.
        for(i=0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            String descrizione;
            if(ce == null) {
                descrizione = mov.getDescrizione();
            } else if( ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            } else {
                // Any non-null exemption code other than the Art. 10 text is treated as Art. 15
                // and gets the double asterisk.
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }
            // Each description may wrap into several printed rows of up to 76 characters; only
            // these wrapped rows count toward pagination.
            num_of_descr_rows += utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        
        // Both exemption footnotes take two 10-unit lines above the totals area; when at most one
        // is present the freed space is given to one extra description row per page, so 14 rows
        // become 15.
        if(!bCE10 || !bCE15)
            RIGHE_PER_PAGINA += 1;
        
        // Page count rounds up the total description rows over the rows per page, e.g. 31 rows at
        // 15 per page give ceil(2.07) = 3 pages. With no movements the count is 0 and the loop
        // draws no page at all.
        int num_of_pages = new Float(Math.ceil((new Integer(num_of_descr_rows)).floatValue() / (new Integer(RIGHE_PER_PAGINA)).floatValue())).intValue();
        
        PDFJob job = new PDFJob( fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione() );
        
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
            
        Graphics g = job.getGraphics();
        
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        
        int MARGIN = 20;
        
        int y;
        
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM/yyyy");
        java.text.NumberFormat numFormat = java.text.NumberFormat.getInstance();
        java.text.NumberFormat numFormat2Dec = java.text.NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        // Wrapped rows and the amount of a movement cut at the page end are carried here into the
        // next page.
        ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
        // -1 until a movement is cut at the page end; its carried rows, not its amount, mark it
        // as pending.
        float importo_next_page = -1.0f;
        
        float contributoPrevidenza = ndd.getContributoPrevidenza();
        float IVA = ndd.getIVA();
        // The grand total is computed once, and it is printed only on the last page.
        float totaleFattura = ndd.getImportoTotale() + IVA + contributoPrevidenza;
        
        int indice_ultimo_mov_inserito = -1;
        int indice_primo_mov_da_inserire;
           
        int num_righe_mov_inserite;
        int row_y;
        int mov_y;
        
        int l, start_y, newY, iconWidth, iconHeight;
        
        String s;  String importo;  int importoLen;
        
        String descrizione; boolean movimento_completato;
        
        ImageIcon icon;
        
        for(int p=1; p<=num_of_pages; p++) {
            
            num_righe_mov_inserite = 0;
            
            // The first page comes from the graphics obtained above; every following page needs a
            // fresh graphics object from the job, because each one is disposed at the end of its
            // loop.
            if(p > 1)
                g = job.getGraphics();
            
            /*** !!! INSERIRE IL LOGO !!! ***/
            icon = utils.Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                iconWidth = icon.getIconWidth();
                iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            
            // INSERISCI INTESTAZIONE DITTA...

            y = MARGIN + 13;
            
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN + 5, y);
            
            if(d.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if(d.getFax() != null)
                g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
            else
                g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);

            if(d.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
            }
            
            if(d.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
            }
            
            y += 11;
            g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            
            // INSERISCI INTESTAZIONE CLIENTE...

            y = MARGIN + 113;
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")",
                    widthA4 - MARGIN - 245, y);
            
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if(!c.getPI().isEmpty())
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            else
                g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            
            // From here on, y is the bottom of the client box, and both the document title and the
            // table are positioned relative to it.
            y += 4;
            
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN , MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() +
                    " del " + df.format(ndd.getData().getTime()), MARGIN, y - 12);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() +
                    " del " + df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);
            
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            
            /*** !!! INSERIAMO COD ESENZIONE SE PRESENTI... !!! ***/
            
            row_y = heightA4 - 265;
            
            // The footnote band grows upward by 10 units for each exemption type that is present,
            // so it never overlaps the table bottom at heightA4 - 260.
            int line_y = row_y;
            
            if(bCE10)
                line_y -= 10;
            if(bCE15)
                line_y -= 10;
            
            if(bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }

            // The Art. 15 note is drawn on the lower line, and the Art. 10 note sits above it when
            // both exist.
            if(bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72",
                MARGIN + 5, row_y);
                row_y -= 10;
            }
            
            if(bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }
            
            /**** !!! CREAZIONE TABELLA (PARTE GRIGIA FISSA) !!! ***/
            
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN*2 - 2, 18);
            g.setColor(Color.BLACK);
            
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
            
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            
            g.setFont(Consts.FONT_TABELLA);
                        
            /**** !!! PRIMO STEP, INSERISCO LE DESCRIZIONE DEI MOVIMENTI RIMASTI PER LA PAGINA... !!! ***/
            
            mov_y = y + 50;
            
            // Continuation rows go first on the page and count against the row limit, so a long
            // carried description reduces how many new movements fit.
            for(i=0; i < descrizione_strings_next_page.size(); i++) {
                
                if(i > 0)
                    mov_y += 20;
                
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                
                num_righe_mov_inserite += 1;
            }
            
            /*** !!! INSERIRE L'IMPORTO DEI MOVIMENTI SE ESSI SONO COMPLETI !!! ***/
            
            if(!descrizione_strings_next_page.isEmpty()) {
                importo = numFormat2Dec.format(importo_next_page);
                importoLen = importo.length();
                g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                mov_y += 20;
                
                /* AGGIORNO L'INDICE DELL'ULTIMO
                   MOVIMENTO COMPLETAMENTE INSERITO */
                
                indice_ultimo_mov_inserito += 1;
            }
            
            // Movements are drawn strictly in list order, restarting just after the last movement
            // printed in full.
            indice_primo_mov_da_inserire = indice_ultimo_mov_inserito + 1;
                    
            /*** !!! SECONDO STEP, INSERIAMO I MOVIMENTI !!! ***/
            
            descrizione_strings_next_page = new ArrayList<String>();
            importo_next_page = -1;
            
            // The loop stops either at the row limit or at the end of the list; a movement started
            // here may still exceed the limit in its inner loop.
            for(i=indice_primo_mov_da_inserire; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                
                Movimento mov = movimenti.get(i);

                String ce = mov.getCodiceEsenzione();

                if(ce == null) {
                    descrizione = mov.getDescrizione();
                } else if( ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                } else {
                    descrizione = mov.getDescrizione() + "**";
                }

                ArrayList<String> descrizione_strings = utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                movimento_completato = true;

                // INSERIAMO ORA LA DESCRIZIONE DEL MOVIMENTO...

                for(int j=0; j < descrizione_strings.size(); j++) {

                    if(j > 0)
                        mov_y += 20;

                    // Once the page is full, the remaining wrapped rows of this movement are
                    // deferred instead of drawn; mov_y keeps increasing but nothing more is drawn
                    // at those positions.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite += 1;
                    } else {

                        /*** !!! SONO A FINE PAGINA E MA LA DESCRIZIONE DEL MOVIMENTO NON E' FINITA... !!! ***/

                        descrizione_strings_next_page.add(descrizione_strings.get(j));

                        movimento_completato = false;
                    }
                }

                if(movimento_completato) {
                    importo = numFormat2Dec.format(mov.getImporto());     // INSERIAMO L'IMPORTO DEL MOVIMENTO...
                    importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;

                    /*** !!! AGGIORNO L'INDICE DELL'ULTIMO MOVIMENTO COMPLETAMENTE INSERITO !!! ***/
                    indice_ultimo_mov_inserito = i;
                }
                else {
                    // Only the amount of the movement cut at the page end is kept, and it is
                    // printed on the next page.
                    importo_next_page = mov.getImporto();
                }

            }
            
            /*** !!! CALCOLI VARI... !!! ***/
            
            start_y = heightA4 - 245;
            
            s = "Imponibile Prestazioni";
            l = s.length();
            // Text is right-aligned by estimating 6 units per character; labels end 105 units from
            // the right edge, just left of the amount column.
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            // Intermediate pages show only the labels of the totals, and the figures appear on the
            // last page.
            if(p == num_of_pages) {
                s = numFormat2Dec.format(ndd.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            // The pension contribution line exists only for a positive percentage; otherwise the
            // lines below move up by 20 units.
            if(ndd.getPercentualePrevidenza() > 0) {

                if(d.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";

                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
                
                if(p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
                
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
                start_y += 20;
            }
            
            
            s = "IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            if(p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            /*** NETTO DA VERSARE (SCRITTA E VALORE)... ***/
            
            start_y += 20;
            
            s = "Totale Nota di Debito";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            if(p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            start_y += 20;
            
            /*** COLORIAMO DI GRIGIO LA CELLA DEL TOTALE... ***/
            
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN -99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            
            if(p == num_of_pages) {
                // The net amount to pay equals the debit-note total, since no withholding is
                // deducted here.
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            
            g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
            
            /*** INSERISCO L'EVENTUALE MESSAGGIO SULLA RITENUTA D'ACCONTO... ***/
            
            if(!utils.Utils.isNullOrEmpty(c.getPI())) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
            }
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
            g.drawString("Banca:", MARGIN, start_y + 80);
            g.drawString("IBAN:", MARGIN, start_y + 92);
            
            /*** SE PRESENTE, INSERISCI LE NOTE... ***/
            String note = ndd.getNote();
            
            if(note != null)
                g.drawString("Note:", MARGIN, start_y + 108);
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 68);
            // Bank and IBAN set on the note take precedence over the company defaults.
            g.drawString((ndd.getBanca() != null) ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
            g.drawString(((ndd.getIBAN() != null) ? ndd.getIBAN() : d.getIBAN()), MARGIN + 35, start_y + 92);
            
            /*** !!! INSERIAMO EVENTUALI NOTE !!! ***/
            
            if(note != null) {
                
                // Notes wrap every 100 characters at 10-unit spacing and are not limited, so long
                // notes can run past the page bottom.
                ArrayList<String> note_split = utils.Utils.splitEveryNChars(note, 100);

                newY = start_y + 108;

                for(i=0; i<note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            
            /*** SE LA FATTURA E' COMPOSTA DA X PAGINE ESPLICITIAMO ***/
            
            if(num_of_pages > 1) { 
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
            
            // Disposing the graphics closes the current page in the job before the next page is
            // requested.
            g.dispose();
        }
        
        // The job must end before the stream is closed, so the PDF trailer is written to the file.
        job.end();
        
        fos.close();
                
        return true;
    }
	
	/**
	 * Returns false only when the output file cannot be opened, after showing an error dialog. It
	 * returns true once the document has been written. Write errors after opening are thrown as
	 * IOException, and the stream is not closed on that path.
	 */
	private boolean generaDOCXNotaDiDebito(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
		// -----------------------------------------------------------------------
		// Verifica che sia possibile scrivere il file di output. Nel caso non sia
		// possibile termina immediatamente con un messaggio di errore.
		// -----------------------------------------------------------------------
		File file = new File(path);
		FileOutputStream fos;
		try {
			// The stream is opened before any content is built, so a file that is locked or not
			// writable is reported before any document work is done. Opening it truncates an
			// existing file at that path.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this,
				"Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura",
				"Errore",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// -----------------------------------------------------------------------
		// Numero dei movimenti della nota.
		// -----------------------------------------------------------------------
		int len = movimenti.size();
		// -----------------------------------------------------------------------
		// Importo Totale della Nota di Debito comprensivo di previdenza e IVA.
		// -----------------------------------------------------------------------
		float contributoPrevidenza = ndd.getContributoPrevidenza();
		float IVA = ndd.getIVA();
		// The total adds social-security contribution and VAT to the taxable amount, e.g. 1000 +
		// 40 + 228.80 = 1268.80. With no withholding deducted, the net payable is the same figure.
		float totaleFattura = ndd.getImportoTotale() + IVA + contributoPrevidenza;
		
		// Kept as a separate value so the last summary row shows it; here it always equals the
		// total.
		float nettoDaVersare = totaleFattura;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		// Fixed at two minimum fraction digits, so 1000 prints as 1.000,00 in an Italian locale.
		// The exact separators depend on the default locale.
		numFormat2Dec.setMinimumFractionDigits(2);
		XWPFDocument document = new XWPFDocument();
		// -----------------------------------------------------------------------
		// Imposta la ditta titolare della nota di debito.
		// -----------------------------------------------------------------------
		XWPFParagraph paragraphDitta = document.createParagraph();
        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        runDenominazione.addCarriageReturn();
        
        if (d.getSottotitolo()!=null) {
            XWPFRun runSottotitolo = paragraphDitta.createRun();
            runSottotitolo.setFontFamily("Arial");
            runSottotitolo.setFontSize(8);
            runSottotitolo.setText(d.getSottotitolo());
            runSottotitolo.addCarriageReturn();
        }
        
        XWPFRun runIndirizzo = paragraphDitta.createRun();
        runIndirizzo.setFontFamily("Arial");
        runIndirizzo.setFontSize(11);
        runIndirizzo.setText(d.getIndirizzo());
        runIndirizzo.addCarriageReturn();
        
        XWPFRun runCAPComuneProv = paragraphDitta.createRun();
        runCAPComuneProv.setFontFamily("Arial");
        runCAPComuneProv.setFontSize(11);
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " + d.getComune() +
             		                          " (" + d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();
        
        if (d.getFax()!=null) {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax());
            runTelFax.addCarriageReturn();
        }
        else {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono());
            runTelFax.addCarriageReturn();
        }
        
        if (d.getEmail()!=null) {
	        XWPFRun runEmail = paragraphDitta.createRun();
	        runEmail.setFontFamily("Arial");
	        runEmail.setFontSize(8);
	        runEmail.setText("E-mail  " + d.getEmail());
	        runEmail.addCarriageReturn();
        }
        
        if (d.getSito()!=null) {
	        XWPFRun runSito = paragraphDitta.createRun();
	        runSito.setFontFamily("Arial");
	        runSito.setFontSize(8);
	        runSito.setText("Sito WEB  " + d.getSito());
	        runSito.addCarriageReturn();
        }
        
        XWPFRun runPI = paragraphDitta.createRun();
        runPI.setFontFamily("Arial");
        runPI.setFontSize(8);
        runPI.setText("P.I.  " + d.getPI());
        runPI.addCarriageReturn();
        
        // getCF() must not be null here, or isEmpty() throws; an empty tax code simply omits the
        // line.
        if (!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }
        // -----------------------------------------------------------------------
        // Imposta il cliente cui è indirizzata la nota di debito.
        // -----------------------------------------------------------------------
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        // The client block uses the cliente field, not the c parameter; the c parameter is read
        // only for the VAT-number check in the footnotes.
        runDenCli.setText(cliente.getDenominazione());
        runDenCli.addCarriageReturn();
        XWPFRun runIndCli = paragraphCliente.createRun();
        runIndCli.setFontFamily("Arial");
        runIndCli.setFontSize(10);
        runIndCli.setText(cliente.getIndirizzo());
        runIndCli.addCarriageReturn();
        XWPFRun runCAPComuneProvCli = paragraphCliente.createRun();
        runCAPComuneProvCli.setFontFamily("Arial");
        runCAPComuneProvCli.setFontSize(10);
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() +
        		                                " (" + cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();
        // -----------------------------------------------------------------------
        // Il cliente può essere una persona fisica o una ditta.
        // -----------------------------------------------------------------------
        if (!cliente.getPI().isEmpty()) {
	        XWPFRun runPICli = paragraphCliente.createRun();
	        runPICli.setFontFamily("Arial");
	        runPICli.setFontSize(9);
	        runPICli.setText("P.I.  " + cliente.getPI());
	        runPICli.addCarriageReturn();
	        XWPFRun runCFCli = paragraphCliente.createRun();
	        runCFCli.setFontFamily("Arial");
	        runCFCli.setFontSize(9);
	        runCFCli.setText("C.F.  " + cliente.getCF());
        } else {
	        XWPFRun runCFCli = paragraphCliente.createRun();
	        runCFCli.setFontFamily("Arial");
	        runCFCli.setFontSize(9);
	        runCFCli.setText("C.F.  " + cliente.getCF());
        }
        // -----------------------------------------------------------------------
        // Numero e data della nota e della fattura a cui si riferisce.
        // -----------------------------------------------------------------------
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        runIntroduzione.setText("Nota di debito numero " +	ndd.getNumero() +
        		"/" + ndd.getAnno() + " del " + 
        		df.format(ndd.getData().getTime()));
		runIntroduzione.addCarriageReturn();
		
		XWPFRun runIntroduzione2 = paragraphIntroduzione.createRun();
		runIntroduzione2.setFontFamily("Arial");
		runIntroduzione2.setFontSize(9);
		runIntroduzione2.setText("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) + ")");
        // -----------------------------------------------------------------------
        // Stampa la lista dei movimenti che compongono la nota di debito.
        // -----------------------------------------------------------------------
        XWPFTable table = document.createTable(len+1,2);
        table.setCellMargins(150, 150, 150, 150);
		XWPFTableCell cell_00 = table.getRow(0).getCell(0);
		// A new cell already holds an empty paragraph; it is removed so the added paragraph with
		// zero spacing is the only content, and the cell keeps a compact height.
		cell_00.removeParagraph(0);
		XWPFParagraph paragraphCell00 = cell_00.addParagraph();
		paragraphCell00.setSpacingAfter(0);
		XWPFRun runCell00 = paragraphCell00.createRun();
		runCell00.setFontFamily("Arial");
		runCell00.setFontSize(11);
		runCell00.setBold(true);
		runCell00.setText("Descrizione");
		
		XWPFTableCell cell_01 = table.getRow(0).getCell(1);
		cell_01.removeParagraph(0);
		XWPFParagraph paragraphCell01 = cell_01.addParagraph();
		paragraphCell01.setSpacingAfter(0);
		XWPFRun runCell01 = paragraphCell01.createRun();
		runCell01.setFontFamily("Arial");
		runCell01.setFontSize(11);
		runCell01.setBold(true);
		runCell01.setText("Importo");
        
        // -----------------------------------------------------------------------
        // Di ciascun movimento va indicata la voce oltre al relativo valore. 
        // -----------------------------------------------------------------------
        for (int i = 0;  i < len; i++) {
        	Movimento mov = movimenti.get(i);
        	String ce = mov.getCodiceEsenzione();
        	
        	XWPFTableCell cell_i0 = table.getRow(i+1).getCell(0);
        	cell_i0.removeParagraph(0);
    		XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
    		paragraphCell_i0.setSpacingAfter(0);
    		XWPFRun runCell_i0 = paragraphCell_i0.createRun();
    		runCell_i0.setFontFamily("Courier");
    		runCell_i0.setFontSize(10);
    		runCell_i0.setText(mov.getDescrizione());
    		
            // A null exemption code adds no note. Any code other than the article 10 text gets the
            // article 15 note on expenses paid on the client's behalf.
            if (ce !=null) {
	        	XWPFParagraph paragraph = cell_i0.addParagraph();
	         	paragraph.setSpacingAfter(0);
	        	XWPFRun run = paragraph.createRun();
	        	run.setFontFamily("Courier");
	        	run.setFontSize(8);
	            // The match is on the exact label text, so a change to that label changes which
	            // note is printed.
	            if (ce.equals("Esenzione IVA (Art. 10)")) {
	            	run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
	            } else {
	        		run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
	            }
            }

            String importo = "";
            
    		// Advance payments are shown negated, e.g. an advance of 200 prints as -200,00. Only
    		// the shown amount changes; the totals come from the note itself.
    		if (mov.isAcconto()) {
        		importo = numFormat2Dec.format(-mov.getImporto());
        	} else {
        		importo = numFormat2Dec.format(mov.getImporto());
    		}
    		
        	XWPFTableCell cell_i1 = table.getRow(i+1).getCell(1);
        	cell_i1.removeParagraph(0);
    		XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
    		paragraphCell_i1.setSpacingAfter(0);
    		paragraphCell_i1.setAlignment(ParagraphAlignment.RIGHT);
    		XWPFRun runCell_i1 = paragraphCell_i1.createRun();
    		runCell_i1.setFontFamily("Courier");
    		runCell_i1.setFontSize(10);
    		runCell_i1.setText(importo);
    		
        }
        
        // -----------------------------------------------------------------------
        // Compone la tabella riepilogativa.
        // -----------------------------------------------------------------------
        document.createParagraph();
        // A table created with no arguments already has one row. It is removed so that every
        // summary row is added through createRow.
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);
        
        tableRiepilogo.removeRow(0);
        XWPFTableRow row = tableRiepilogo.createRow();
        // The first row is created with no cells, so both cells are added explicitly. Later
        // createRow calls copy this row's cell count, which is why they use getCell(0) and
        // getCell(1).
        XWPFTableCell cell = row.createCell();
    	cell.removeParagraph(0);
    	XWPFParagraph paragraph = cell.addParagraph();
 		paragraph.setSpacingAfter(0);
 		XWPFRun run = paragraph.createRun();
 		run.setFontFamily("Courier");
 		run.setFontSize(10);
 		run.setText("Imponibile Prestazioni");
 		cell = row.createCell();
     	cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
  		paragraph.setSpacingAfter(0);
  		paragraph.setAlignment(ParagraphAlignment.RIGHT);
  		run = paragraph.createRun();
  		run.setFontFamily("Courier");
  		run.setFontSize(10);
  		run.setText(numFormat2Dec.format(ndd.getImportoTotale()));
        
        // -----------------------------------------------------------------------
        // Evidenzia la previdenza soltanto nel caso sia stata inserita una percen-
        // tuale > 0. Esistono due tipi di previdenza possibili:
        //
        // [1] INPS;
        // [2] Cassa di Previdenza;
        //
        // La voce del contributo cambia in funzione del regime di previdenza se-
        // lezionato.
        // -----------------------------------------------------------------------
		if (ndd.getPercentualePrevidenza() > 0) {
     		String s = "";
     		row = tableRiepilogo.createRow();
    		if (d.getPrevidenza().equals("CON_CASSA")) {
    			s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
    		} else {
    			s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
    		}
    		cell = row.getCell(0);
    		cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
    		run.setText(s);
 
    		cell = row.getCell(1);
    		cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		paragraph.setAlignment(ParagraphAlignment.RIGHT);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
    		run.setText(numFormat2Dec.format(contributoPrevidenza));
		}
        // -----------------------------------------------------------------------
        // Evidenzia l'IVA soltanto nel caso il regime non sia quello dei nuovi
        // minimi.
        // -----------------------------------------------------------------------
  		if (!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
			row = tableRiepilogo.createRow();
			cell = row.getCell(0);
			cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
			run.setText("IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%");
			
			cell = row.getCell(1);
			cell.removeParagraph(0);
         	paragraph = cell.addParagraph();
    		paragraph.setSpacingAfter(0);
    		paragraph.setAlignment(ParagraphAlignment.RIGHT);
    		run = paragraph.createRun();
    		run.setFontFamily("Courier");
    		run.setFontSize(10);
			run.setText(numFormat2Dec.format(IVA));
  		}
        // -----------------------------------------------------------------------
        // Scrive il totale della nota di debito, che coincide con il netto da
        // versare.
        // -----------------------------------------------------------------------
 		row = tableRiepilogo.createRow();
 		cell = row.getCell(0);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText("Totale Nota di Debito");
		cell = row.getCell(1);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		paragraph.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText(numFormat2Dec.format(totaleFattura));
	    row = tableRiepilogo.createRow();
	    cell = row.getCell(0);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setBold(true);
		run.setText("NETTO DA VERSARE (S.E. & O.)");
		cell = row.getCell(1);
		cell.removeParagraph(0);
     	paragraph = cell.addParagraph();
		paragraph.setSpacingAfter(0);
		paragraph.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setBold(true);
		run.setText(numFormat2Dec.format(nettoDaVersare));
		
		document.createParagraph();

		// The no-withholding note is printed only when the client has a VAT number; the check uses
		// the c parameter. An INIZIATIVE_PRODUTTIVE regime never prints the other regime notes.
		if (d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
			if (!Utils.isNullOrEmpty(c.getPI())) {
				paragraph = document.createParagraph();
		 		XWPFRun run2 = paragraph.createRun();
				run2.setFontFamily("Arial");
				run2.setFontSize(8);
				run2.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L." + " 388/2000");
			}
			
		} else if (d.getRegimeFiscale().equals("MINIMI") && ndd.getData().before(Consts.CAL_INIZIO_2012)) {
	        // ------------------------------------------------------------------------	
	        // Evidenzia la norma nel caso la nota viene creata con il regime fiscale
			// dei minimi prima del 2012.
	        // ------------------------------------------------------------------------
		 	paragraph = document.createParagraph();
		 	XWPFRun run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(8);
			run2.setText("- Operazione non imponibile IVA ai sensi dell'art." + " 1, comma 100, della Legge Finanziaria per il 2008");
			
		} else if (d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
		    // --------------------------------------------------------------------
		    // Evidenzia la norma nel caso la nota viene creata con il regime fi-
		    // scale dei nuovi minimi.
		    // --------------------------------------------------------------------
			paragraph = document.createParagraph();
			XWPFRun run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(8);
			run2.setText("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva del 5 per cento. " +
			             "Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");
		}
		document.createParagraph();
		paragraph = document.createParagraph();
		XWPFRun run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setBold(true);
		run2.setText("Modalit\u00e0 di pagamento: ");
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setText(ndd.getModalitaPagamento());
		paragraph = document.createParagraph();
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setBold(true);
		run2.setText("Banca: ");
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		// A bank given on the note overrides the company's default, and the same rule applies to
		// the IBAN below. If both are null, the run is given a null text.
		run2.setText((ndd.getBanca() != null) ? ndd.getBanca() : d.getBanca());
		paragraph = document.createParagraph();
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setBold(true);
		run2.setText("IBAN: ");
		run2 = paragraph.createRun();
		run2.setFontFamily("Arial");
		run2.setFontSize(9);
		run2.setText((ndd.getIBAN() != null) ? ndd.getIBAN() : d.getIBAN());
		// The notes paragraph is added only when notes are present. An empty string still prints
		// the label.
		if (ndd.getNote() != null) {
			paragraph = document.createParagraph();
			run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(9);
			run2.setBold(true);
			run2.setText("Note: ");
			run2 = paragraph.createRun();
			run2.setFontFamily("Arial");
			run2.setFontSize(9);
			run2.setText(ndd.getNote());
		}
		
		// The whole document is built in memory and written in one call at the end. Any exception
		// thrown before this point leaves the truncated file empty.
		document.write(fos);
		fos.close();
		
		return true;
	}
	
	
	private boolean generaPDFFatturaNuoveIniziative(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti)
		throws HeadlessException, IOException, WriterException
	{
		// crea un file PDF e l'output stream relativo
		File file = new File(path);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch(FileNotFoundException e)
		{
			// On failure to open the file, the user is told and false is returned. No PDF is
			// started.
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		boolean bCE10 = false;
		boolean bCE15 = false;
		
		float totale_acconti = 0;
		
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;

		// calcola il numero di pagine necessarie
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		for(int i=0; i<len; i++)
		{
			Movimento mov = movimenti.get(i);
			String descrizione;
			String ce = mov.getCodiceEsenzione();
			if( ce==null )
			{
				descrizione = mov.getDescrizione();
			}
			else
			{
				// The match is on the exact label text. Any other non-null exemption code is
				// treated as the art. 15 case and gets "**".
				if( ce.equals("Esenzione IVA (Art. 10)") )
				{
					descrizione = mov.getDescrizione() + "*";
					bCE10 = true;
				}
				else
				{
					descrizione = mov.getDescrizione() + "**";
					bCE15 = true;
				}
			}
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			// Advance payments are summed over all movements before drawing. The net amount on the
			// last page can then subtract them, whatever page each one lands on.
			if( mov.isAcconto() ) totale_acconti += mov.getImporto();
		}
		// Both pages need the same row budget. Fourteen rows are kept when both footnote lines sit
		// above the table bottom. If only one footnote, or none, is present, fifteen rows are
		// used. The table area itself does not change size.
		if( !(bCE10 && bCE15) )
			RIGHE_PER_PAGINA++; // se manca almeno una delle due esenzioni, c'è una riga in più per i movimenti
		// Pages are the ceiling of the total wrapped description rows over the rows per page. For
		// example, 31 rows at 15 per page gives 3 pages. Every movement is counted here with the
		// same suffix and wrap width used when drawing, so the two passes agree.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
		
		PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		
		int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1;
		
		float contributoPrevidenza = fattura.getContributoPrevidenza();
		
		float IVA = fattura.getIVA();
		
		// This is the gross total: taxable amount plus VAT, pension contribution and stamp duty.
		// The net figure printed later subtracts the advances.
		float totaleFattura = fattura.getImportoTotale() + IVA + contributoPrevidenza + fattura.getBollo();
		
		int indice_ultimo_mov_inserito = -1;
		
		for(int p=1; p<=num_of_pages; p++)
		{
			int num_righe_mov_inserite = 0;

			// Each page after the first needs a fresh Graphics from the job. dispose() at the end
			// of the loop closes the current page.
			if( p>1 ) g = job.getGraphics();
			
			// logo ditta
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if( icon!=null )
			{
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			
			int y = MARGIN + 13;
			
			// nome ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN + 5, y);

			// sottotitolo ditta
			if( d.getSottotitolo()!=null )
			{
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}

			// indirizzo ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			
			y += 16;
			if( d.getFax()!=null )
				g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
			else
				g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);

			if( d.getEmail()!=null )
			{
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if( d.getSito()!=null )
			{
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
			
			// The client block starts at a fixed height, whatever optional company lines were
			// drawn above it.
			y = MARGIN + 113;
			
			// nome cliente
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);

			// indirizzo cliente
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);

			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);

			y += 16;
			if( !c.getPI().isEmpty() )
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);

			// rettangolino cliente
			y += 4;
			// The box's top edge is fixed. Its bottom follows y, which depends on the client lines
			// just drawn.
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

			// identificativi fattura
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			// When an invoice notice exists, the invoice line moves up 12 points, so the notice
			// reference fits below it.
			if( fattura.getNumeroAvvisoFattura()>0 )
			{
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y - 12);
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("(Avviso di fattura numero " + fattura.getNumeroAvvisoFattura() + "/" + fattura.getAnnoAvvisoFattura() + " del " + df.format(fattura.getDataAvvisoFattura().getTime()) + ")", MARGIN, y);
			}
			else
			{
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y);
			}
			
			// tabellina fattura
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

			// Footnote lines are stacked upward from the table bottom, 10 points each. line_y
			// marks the top of the shaded footnote band.
			int row_y = heightA4 - 265;
			int line_y = row_y;
			if( bCE10 ) line_y -= 10;
			if( bCE15 ) line_y -= 10;
			if( bCE10 || bCE15 )
			{
				// qui riga più alta per esenzioni (da 1 o 2 righe in lunghezza)
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}
			if( bCE15 )
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
				row_y -= 10;
			}
			if( bCE10 )
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}

			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y + 16, widthA4 - MARGIN*2 - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, heightA4 - 260);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
			
			//
			// tabellina (movimenti)
			//
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;
			String s;
			
			// eventuali stringhe del movimento che si svolge a cavallo tra terra e nuova pagina
			for(int i=0; i<descrizione_strings_next_page.size(); i++)
			{
				if( i > 0 ) mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
	
			// eventuale importo del movimento che si svolge a cavallo tra terra e nuova pagina
			if( !descrizione_strings_next_page.isEmpty() )
			{
				s = numFormat2Dec.format(importo_next_page);
				int importoLen = s.length();
				// Amounts are right-aligned by assuming about 6 points per character. For example,
				// "1.234,50" has 8 characters, so it starts 48 points left of the column's right
				// edge minus 5.
				g.drawString(s, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
				mov_y += 20;
				// The split movement is now complete, so the last inserted index moves past it.
				// The next loop then starts from the following movement.
				indice_ultimo_mov_inserito++;
			}
			
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			
			// azzera le variabili per i possibili movimenti che si svolgono a cavallo tra terra e nuova pagina
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1;

			// movimenti
			for(int i=first_mov_index; num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len; i++)
			{
				Movimento mov = movimenti.get(i);
				
				String descrizione;
				String ce = mov.getCodiceEsenzione();
				if( ce==null )
				{
					descrizione = mov.getDescrizione();
				}
				else
				{
					if( ce.equals("Esenzione IVA (Art. 10)") )
					{
						descrizione = mov.getDescrizione() + "*";
					}
					else
					{
						descrizione = mov.getDescrizione() + "**";
					}
				}
				
				// separo la stringa della descrizione del movimento in più stringhe 
				// in modo che la larghezza di ogni stringa non superi una certa lunghezza
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				boolean movimento_completato = true;
				for(int j=0; j<descrizione_strings.size(); j++)
				{
					if( j>0 )
						mov_y += 20;
					if( num_righe_mov_inserite<RIGHE_PER_PAGINA )
					{
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					}
					else
					{
						// Lines past the budget are deferred to the next page. Their amount is
						// printed there, next to the last line of the description.
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if( movimento_completato )
				{
					if( mov.isAcconto() )
						s = numFormat2Dec.format(-mov.getImporto());
					else
						s = numFormat2Dec.format(mov.getImporto());
					int importoLen = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
					mov_y += 20;
					// The index advances only for movements whose amount was printed. A movement
					// split across pages advances it on the next page instead.
					indice_ultimo_mov_inserito = i;
				}
				else
				{
					// The amount is stored with the same sign rule as a completed movement:
					// advances are negative.
					if( mov.isAcconto() )
						importo_next_page = -mov.getImporto();
					else
						importo_next_page = mov.getImporto();
				}
			}
			
			// aggiungo in fondo alla pagina i vari "reparti"
			int start_y = heightA4 - 245;
			s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			// Labels repeat on every page, but the figures are printed only on the last page.
			if( p==num_of_pages )
			{
				s = numFormat2Dec.format(fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			if( fattura.getPercentualePrevidenza()>0 )
			{
				if( d.getPrevidenza().equals("CON_CASSA") )
					s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
				if( p==num_of_pages )
				{
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				}
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}
			s = "IVA " + numFormat.format(fattura.getPercentualeIVA()) + "%";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if( p==num_of_pages )
			{
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if( p==num_of_pages )
			{
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

			start_y += 20;
			// Netto da pagare
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if( p==num_of_pages )
			{
				// This is the net to pay. For example, a total of 1.220,00 with 200,00 in advances
				// prints 1.020,00.
				s = numFormat2Dec.format(totaleFattura - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			
			// tabellina (continua)
			g.drawLine(widthA4 - MARGIN - 100, heightA4 - 260, widthA4 - MARGIN - 100, start_y + 5);
			g.drawLine(widthA4 - MARGIN, heightA4 - 260, widthA4 - MARGIN, start_y + 5);
			
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			if( !Utils.isNullOrEmpty(c.getPI()) )
			{
				g.drawString("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000", MARGIN, start_y + 25);
			}
			int newY = start_y + 37;
			if( fattura.getBollo()>0 )
			{
				if( d.getBolloVirtuale() )
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			if( fattura.isEsigibilitaDifferita() )
				g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			
			//
			// modalità di pagamento
			//
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
			g.drawString("Banca:", MARGIN, start_y + 80);
			g.drawString("IBAN:", MARGIN, start_y + 92);
			String note = fattura.getNote();
			if( note!=null ) g.drawString("Note:", MARGIN, start_y + 108);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
			// The invoice's own bank and IBAN take precedence. The company's values are used when
			// they are null.
			g.drawString(fattura.getBanca()!=null ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			g.drawString(fattura.getIBAN()!=null ? fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
			if( note!=null )
			{
				// Notes wrap at 100 characters, with 10 points between lines.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y + 108;
				for(int i=0; i<note_split.size(); i++)
				{
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				} 
			}

			// scrive il numero di pagina
			if( num_of_pages>1 )
			{
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}
			
			// aggiunge eventuale codice QR
			if( this.mainFrame.getGenerateQR() )
			{
				// The QR code is generated and drawn on every page, from the same total.
				BufferedImage qr = generateQRCode(this.cliente, fattura, totaleFattura);
				g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
			}
			
			g.dispose();
		}
		
		job.end();
		// The stream is closed only after job.end() has written the document.
		fos.close();
		return true;
	}

    //---------------------------------------------------------------------------------------------------------
    // Generate DOCX invoice
    //---------------------------------------------------------------------------------------------------------
    private boolean generaDOCXFattura(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti)
                    throws HeadlessException, IOException {
        // The file is opened before any layout work, so a locked or read-only target fails early
        // without building the document.
        File file = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // getCanonicalPath can itself throw IOException, which then propagates instead of
            // returning false.
            JOptionPane.showMessageDialog(this,
                "Impossibile creare il file\n" +
                file.getCanonicalPath() +
                "\n\n" +
                "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
                "Errore",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Down payments (acconti) are summed first because the net amount below needs their total.
        // An empty list gives zero and a table with only the header row.
        int len = movimenti.size();
        float totale_acconti = 0f;
        for(int i=0;i<len;i++) {
            Movimento mov = movimenti.get(i);
            if(mov.isAcconto()) {
                totale_acconti += mov.getImporto();
            }
        }
        float contributoPrevidenza = fattura.getContributoPrevidenza();
        float ritenutaAcconto = fattura.getRitenutaAcconto();
        float IVA = fattura.getIVA();
        // The invoice total adds VAT, the pension contribution and the stamp duty to the taxable
        // amount. With amount 1000, VAT 220, contribution 40 and stamp 2, the total is 1262.
        float totaleFattura = fattura.getImportoTotale() + IVA + contributoPrevidenza + fattura.getBollo();
        // Withholding tax and down payments are both subtracted. With the numbers above,
        // withholding 200 and down payments 300, the net due is 1262 - 200 - 300 = 762.
        float nettoDaVersare = totaleFattura - ritenutaAcconto - totale_acconti;

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        // numFormat keeps the locale's default fraction digits and is used for percentages.
        // numFormat2Dec always shows at least two decimals, so 5 prints with two zero decimals; it
        // is used for money.
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph paragraphDitta = document.createParagraph();
        XWPFRun runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(d.getDenominazione());
        // Carriage returns keep every firm line inside a single paragraph, so the header block has
        // no paragraph spacing between lines.
        runDenominazione.addCarriageReturn();

        if(d.getSottotitolo() != null) {
            XWPFRun runSottotitolo = paragraphDitta.createRun();
            runSottotitolo.setFontFamily("Arial");
            runSottotitolo.setFontSize(8);
            runSottotitolo.setText(d.getSottotitolo());
            runSottotitolo.addCarriageReturn();
        }

        XWPFRun runIndirizzo = paragraphDitta.createRun();
        runIndirizzo.setFontFamily("Arial");
        runIndirizzo.setFontSize(11);
        runIndirizzo.setText(d.getIndirizzo());
        runIndirizzo.addCarriageReturn();

        XWPFRun runCAPComuneProv = paragraphDitta.createRun();
        runCAPComuneProv.setFontFamily("Arial");
        runCAPComuneProv.setFontSize(11);
        runCAPComuneProv.setText(nfCAP.format(d.getCAP()) + " " +
                                 d.getComune() + " " +
                                "(" + d.getProvincia() + ")");
        runCAPComuneProv.addCarriageReturn();

        // Both branches print the telephone number; the fax is added only when one is set.
        if(d.getFax() != null) {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax());
            runTelFax.addCarriageReturn();
        } else {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  " + d.getTelefono());
            runTelFax.addCarriageReturn();
        }

        if(d.getEmail() != null) {
            XWPFRun runEmail = paragraphDitta.createRun();
            runEmail.setFontFamily("Arial");
            runEmail.setFontSize(8);
            runEmail.setText("E-mail  " + d.getEmail());
            runEmail.addCarriageReturn();
        }

        if(d.getSito() != null) {
            XWPFRun runSito = paragraphDitta.createRun();
            runSito.setFontFamily("Arial");
            runSito.setFontSize(8);
            runSito.setText("Sito WEB  " + d.getSito());
            runSito.addCarriageReturn();
        }

        XWPFRun runPI = paragraphDitta.createRun();
        runPI.setFontFamily("Arial");
        runPI.setFontSize(8);
        runPI.setText("P.I.  " + d.getPI());
        runPI.addCarriageReturn();

        // getCF must not be null here, since isEmpty is called on it directly. An empty tax code
        // omits the line.
        if(!d.getCF().isEmpty()) {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  " + d.getCF());
        }

        // ---- Cliente
        XWPFParagraph paragraphCliente = document.createParagraph();
        paragraphCliente.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun runDenCli = paragraphCliente.createRun();
        runDenCli.setFontFamily("Arial");
        runDenCli.setFontSize(12);
        runDenCli.setBold(true);
        runDenCli.setText(cliente.getDenominazione());
        runDenCli.addCarriageReturn();

        XWPFRun runIndCli = paragraphCliente.createRun();
        runIndCli.setFontFamily("Arial");
        runIndCli.setFontSize(10);
        runIndCli.setText(cliente.getIndirizzo());
        runIndCli.addCarriageReturn();

        XWPFRun runCAPComuneProvCli = paragraphCliente.createRun();
        runCAPComuneProvCli.setFontFamily("Arial");
        runCAPComuneProvCli.setFontSize(10);
        runCAPComuneProvCli.setText(nfCAP.format(cliente.getCAP()) + " " +
                                    cliente.getComune() + " " +
                                    "(" + cliente.getProvincia() + ")");
        runCAPComuneProvCli.addCarriageReturn();

        // A client with a VAT number gets both the P.I. line and the C.F. line. Otherwise only the
        // C.F. line is printed.
        if(!cliente.getPI().isEmpty()) {
            XWPFRun runPICli = paragraphCliente.createRun();
            runPICli.setFontFamily("Arial");
            runPICli.setFontSize(9);
            runPICli.setText("P.I.  " + cliente.getPI());
            runPICli.addCarriageReturn();

            XWPFRun runCFCli = paragraphCliente.createRun();
            runCFCli.setFontFamily("Arial");
            runCFCli.setFontSize(9);
            runCFCli.setText("C.F.  " + cliente.getCF());
        } else {
            XWPFRun runCFCli = paragraphCliente.createRun();
            runCFCli.setFontFamily("Arial");
            runCFCli.setFontSize(9);
            runCFCli.setText("C.F.  " + cliente.getCF());
        }

        // ---- Numero e data fattura
        XWPFParagraph paragraphIntroduzione = document.createParagraph();
        XWPFRun runIntroduzione = paragraphIntroduzione.createRun();
        runIntroduzione.setFontFamily("Arial");
        runIntroduzione.setFontSize(11);
        // A positive notice number marks an invoice that follows an invoice notice (avviso). The
        // notice reference is then printed in a smaller run under the invoice line.
        if(fattura.getNumeroAvvisoFattura() > 0) {
            runIntroduzione.setText("Fattura numero " +
                                    fattura.getNumero() + "/" + fattura.getAnno() +
                                    " del " + df.format(fattura.getData().getTime()));
            runIntroduzione.addCarriageReturn();
            XWPFRun runIntroduzione2 = paragraphIntroduzione.createRun();
            runIntroduzione2.setFontFamily("Arial");
            runIntroduzione2.setFontSize(9);
            runIntroduzione2.setText("(Avviso di fattura numero " +
                                    fattura.getNumeroAvvisoFattura() + "/" + fattura.getAnnoAvvisoFattura() +
                                    " del " + df.format(fattura.getDataAvvisoFattura().getTime()) +
                                    ")");
        } else {
            runIntroduzione.setText("Fattura numero " +
                                    fattura.getNumero() + "/" + fattura.getAnno() +
                                    " del " + df.format(fattura.getData().getTime()));
        }

        // Row 0 is the header, and movement i goes in row i+1, so the table needs len+1 rows.
        XWPFTable table = document.createTable(len+1, 2);
        table.setCellMargins(150, 150, 150, 150);

        XWPFTableCell cell_00 = table.getRow(0).getCell(0);
        // New POI cells already contain one empty paragraph. Removing it first stops an empty line
        // from appearing above the styled text; every cell below repeats this step.
        cell_00.removeParagraph(0);
        XWPFParagraph paragraphCell00 = cell_00.addParagraph();
        paragraphCell00.setSpacingAfter(0);
        XWPFRun runCell00 = paragraphCell00.createRun();
        runCell00.setFontFamily("Arial");
        runCell00.setFontSize(11);
        runCell00.setBold(true);
        runCell00.setText("Descrizione");

        XWPFTableCell cell_01 = table.getRow(0).getCell(1);
        cell_01.removeParagraph(0);
        XWPFParagraph paragraphCell01 = cell_01.addParagraph();
        paragraphCell01.setSpacingAfter(0);
        XWPFRun runCell01 = paragraphCell01.createRun();
        runCell01.setFontFamily("Arial");
        runCell01.setFontSize(11);
        runCell01.setBold(true);
        runCell01.setText("Importo");

        for(int i=0;i<len;i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();

            XWPFTableCell cell_i0 = table.getRow(i+1).getCell(0);
            cell_i0.removeParagraph(0);
            XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
            paragraphCell_i0.setSpacingAfter(0);
            XWPFRun runCell_i0 = paragraphCell_i0.createRun();
            runCell_i0.setFontFamily("Courier");
            runCell_i0.setFontSize(10);
            runCell_i0.setText(mov.getDescrizione());

            // Only movements with an exemption code get the extra note line. Any code other than
            // the art. 10 text is printed as the art. 15 expense note.
            if(ce != null) {
                XWPFParagraph paragraph = cell_i0.addParagraph();
                paragraph.setSpacingAfter(0);
                XWPFRun run = paragraph.createRun();
                run.setFontFamily("Courier");
                run.setFontSize(8);
                if(ce.equals("Esenzione IVA (Art. 10)")) {
                    run.setText("(Esente da IVA ex art. 10 DPR 633/72)");
                } else {
                    run.setText("(Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72)");
                }
            }

            // Down payments are shown as negative amounts
            String importo;
            // Down payments are printed negated so they read as deductions. The net due already
            // subtracts them through totale_acconti.
            if(mov.isAcconto()) {
                importo = numFormat2Dec.format(-mov.getImporto());
            } else {
                importo = numFormat2Dec.format(mov.getImporto());
            }

            XWPFTableCell cell_i1 = table.getRow(i+1).getCell(1);
            cell_i1.removeParagraph(0);
            XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
            paragraphCell_i1.setSpacingAfter(0);
            paragraphCell_i1.setAlignment(ParagraphAlignment.RIGHT);
            XWPFRun runCell_i1 = paragraphCell_i1.createRun();
            runCell_i1.setFontFamily("Courier");
            runCell_i1.setFontSize(10);
            runCell_i1.setText(importo);
        }

        document.createParagraph();

        //riepilogo
        XWPFTable tableRiepilogo = document.createTable();
        tableRiepilogo.setCellMargins(150, 150, 150, 150);
        // createTable starts with a default row. It is removed so the first row built below is the
        // first visible summary row.
        tableRiepilogo.removeRow(0);
        String s;
        XWPFTableRow row = tableRiepilogo.createRow();
        // The first summary row builds its two cells explicitly. Later rows read getCell(0) and
        // getCell(1) directly, so they rely on the table having two columns from this first row.
        XWPFTableCell cell = row.createCell();
        cell.removeParagraph(0);
        XWPFParagraph paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        XWPFRun run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Imponibile Prestazioni");
        cell = row.createCell();
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(fattura.getImportoTotale()));

        // The contribution row appears only when the percentage is positive. The label depends on
        // whether the firm's pension setting is "CON_CASSA".
        if(fattura.getPercentualePrevidenza() > 0f) {
            row = tableRiepilogo.createRow();
            if(d.getPrevidenza().equals("CON_CASSA")) {
                s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
            } else {
                s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
            }
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(s);
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(contributoPrevidenza));
        }

        // The VAT row is left out for the NUOVI_MINIMI regime. The IVA value still enters
        // totaleFattura above.
        if(!d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            row =tableRiepilogo.createRow();
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("IVA " + numFormat.format(fattura.getPercentualeIVA()) + "%");
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(IVA));
        }

        row = tableRiepilogo.createRow();
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText("Totale Fattura");
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setText(numFormat2Dec.format(totaleFattura));

        // The withholding row needs both a client VAT number and a positive percentage. This
        // decides only whether the row is shown; nettoDaVersare is computed above either way.
        if(!c.getPI().isEmpty() && fattura.getPercentualeRitenutaAcconto() > 0f) {
            row = tableRiepilogo.createRow();
            cell = row.getCell(0);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText("Ritenuta Acconto " + numFormat.format(fattura.getPercentualeRitenutaAcconto()) + "%");
            cell = row.getCell(1);
            cell.removeParagraph(0);
            paragraph1 = cell.addParagraph();
            paragraph1.setSpacingAfter(0);
            paragraph1.setAlignment(ParagraphAlignment.RIGHT);
            run = paragraph1.createRun();
            run.setFontFamily("Courier");
            run.setFontSize(10);
            run.setText(numFormat2Dec.format(ritenutaAcconto));
        }

        // The net-due row is always last and bold, after every optional row.
        row = tableRiepilogo.createRow();
        cell = row.getCell(0);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText("NETTO DA VERSARE (S.E. & O.)");
        cell = row.getCell(1);
        cell.removeParagraph(0);
        paragraph1 = cell.addParagraph();
        paragraph1.setSpacingAfter(0);
        paragraph1.setAlignment(ParagraphAlignment.RIGHT);
        run = paragraph1.createRun();
        run.setFontFamily("Courier");
        run.setFontSize(10);
        run.setBold(true);
        run.setText(numFormat2Dec.format(nettoDaVersare));

        document.createParagraph();

        // At most one regime note is printed, because the branches are exclusive. The MINIMI note
        // appears only for invoices dated before Consts.CAL_INIZIO_2012. For INIZIATIVE_PRODUTTIVE
        // the note needs a client VAT number.
        if(d.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE")) {
            if(!Utils.isNullOrEmpty(c.getPI())) {
                paragraph1 = document.createParagraph();
                run = paragraph1.createRun();
                run.setFontFamily("Arial");
                run.setFontSize(8);
                run.setText("- Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000");
            }
        } else if(d.getRegimeFiscale().equals("MINIMI") && fattura.getData().before(Consts.CAL_INIZIO_2012)) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008");
        } else if(d.getRegimeFiscale().equals("NUOVI_MINIMI")) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText(
                    "- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 " +
                    "da contribuente soggetto a imposta sostitutiva del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2");
        }

        // The stamp note appears only for a positive stamp amount. Its wording depends on whether
        // the firm pays stamp duty virtually.
        if(fattura.getBollo() > 0) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            if(d.getBolloVirtuale()) {
                run.setText("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014");
            } else {
                run.setText("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()));
            }
        }

        if(fattura.isEsigibilitaDifferita()) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(8);
            run.setText("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2");
        }

        document.createParagraph();

        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Modalit\u00E0 di pagamento: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(fattura.getModalitaPagamento());
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("Banca: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        // The invoice's own bank and IBAN take precedence; the firm's values are used when the
        // invoice has none.
        run.setText(fattura.getBanca() != null ? fattura.getBanca() : d.getBanca());
        paragraph1 = document.createParagraph();
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setBold(true);
        run.setText("IBAN: ");
        run = paragraph1.createRun();
        run.setFontFamily("Arial");
        run.setFontSize(9);
        run.setText(fattura.getIBAN() != null ? fattura.getIBAN() : d.getIBAN());
        // The notes line is printed only when the invoice carries notes.
        if(fattura.getNote() != null) {
            paragraph1 = document.createParagraph();
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setBold(true);
            run.setText("Note: ");
            run = paragraph1.createRun();
            run.setFontFamily("Arial");
            run.setFontSize(9);
            run.setText(fattura.getNote());
        }

        // The document exists only in memory until here, so the file receives its content in a
        // single write and the stream is then closed.
        document.write(fos);
        fos.close();

        return true;
    }
	
	//avviso di fattura
	private boolean generaPDFAvvisoFatturaMinimiPre2012(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		File file = new File(path);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			// On failure the user is told and false is returned before any PDF work starts.
			// Nothing else is left open at this point.
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//determino la presenza di movimenti con esenzione IVA e le spese in conto cliente
		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0f;
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;
		int len = movimenti.size();
		Movimento mov;
		String descrizione, ce;
		int num_of_descr_rows = 0;
		for (int i=0; i<len; i++)
		{
			mov = movimenti.get(i);
			ce = mov.getCodiceEsenzione();
			if (ce == null) descrizione = mov.getDescrizione();
			else
			if (ce.equals("Esenzione IVA (Art. 10)"))
			{
				descrizione = mov.getDescrizione() + "*";
				bCE10 = true;
			}
			else
			{
				descrizione = mov.getDescrizione() + "**";
				bCE15 = true;
			}
			// This pre-pass must append the same "*" or "**" suffixes as the drawing loop below,
			// because the suffix can push a description onto an extra wrapped row. If the two
			// disagree, the page count no longer matches the rows actually drawn.
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			if (mov.isAcconto()) totale_acconti += mov.getImporto();
		}
		//calcolo le pagine necessarie
		if (!bCE10 || !bCE15) RIGHE_PER_PAGINA++;		
		// Ceiling division of wrapped rows by rows per page. For example, 31 rows at 15 per page
		// gives 2.07, so 3 pages. With no movements this yields 0 pages: nothing is drawn, but the
		// job is still ended and the file written.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue()/new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
		
		PDFJob job = new PDFJob(fos, "Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		//pagina A4
		Graphics g = job.getGraphics();			
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		final NumberFormat numFormat = NumberFormat.getInstance();
		final NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		ImageIcon icon;
		String importo;
		String s;
		int l;
		ArrayList<String> descrizione_strings;
		ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
		float importo_next_page = -1f;
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		// totaleFattura is imponibile plus previdenza plus bollo. For example, 1000 + 40 + 2 =
		// 1042. With a ritenuta of 200 the net is 842, and with 300 in acconti the printed net to
		// pay becomes 542.
		float totaleFattura = avviso_fattura.getImportoTotale() + contributoPrevidenza + avviso_fattura.getBollo();
		float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
		int num_righe_mov_inserite, first_mov_index;
		boolean movimento_completato;
		int indice_ultimo_mov_inserito = -1;
		int line_y;
		
		//ciclo su tutte le pagine necessarie
		for (int p=1; p<=num_of_pages; p++)
		{
			// The row count restarts on every page. Carried-over lines below are counted in it
			// too.
			num_righe_mov_inserite = 0;			
			if (p > 1)  //non è la prima pagina
			{
				// The graphics for page 1 are taken before the loop. Each later page needs its own
				// graphics, because the previous one is disposed at the end of each iteration.
				g = job.getGraphics();
			}			
			//logo ditta
			icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null)
			{
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			//dati ditta
			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			// The company block grows downward only by the optional lines that are present. The
			// client block starts at a fixed height, so it does not move with it.
			if (d.getSottotitolo() != null)
			{
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);				
				y += 4;
			}
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN+5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null) g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN+5, y);
			else g.drawString("Tel.  " + d.getTelefono(), MARGIN+5, y);
			if (d.getEmail() != null)
			{
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN+5, y);
			}
			if (d.getSito() != null)
			{
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN+5, y);
			//dati cliente
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// getPI() must not be null here; an empty string means the client has only a C.F.
			if (!c.getPI().isEmpty()) g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
			else g.drawString("C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
			//box dati cliente
			y += 4;
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			//numero avviso
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() + " del " + df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			//box movimenti
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
			g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
			g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);
			//spese in conto cliente o esenzione IVA
			int row_y = heightA4-265;
			line_y = row_y;
			if (bCE10) line_y -= 10;
			if (bCE15) line_y -= 10;
			if (bCE10 || bCE15)
			{
				g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
				g.setColor(Color.BLACK);
			}
			if (bCE15)
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
				row_y -= 10;
			}
			if (bCE10)
			{
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}
			//sfondo voci movimenti
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
			g.setColor(Color.BLACK);
			//linea sotto titoli movimenti
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			//intestazioni movimenti
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN+5, y+30);			
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			//movimenti
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y+50;
			//inserisco le righe avanzate dalla pagina precedente
			for (int i=0; i<descrizione_strings_next_page.size(); i++)
			{
				if (i>0) mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// A movement cut off by the previous page has its amount drawn beside its last carried
			// line. It then counts as completed, so the index advances to that movement.
			if (!descrizione_strings_next_page.isEmpty()) //l'importo del movimento è avanzato 
			{
				importo = numFormat2Dec.format(importo_next_page);
				l = importo.length();
				// The amount is right-aligned on an estimate of 6 points per character, measured
				// from the right border of the table. The same estimate is used for every label
				// and value in the totals column.
				g.drawString(importo, widthA4-MARGIN-5-l*6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}
			// The carry-over buffer is reset only after it has been drawn. A movement that
			// overflows on this page refills it for the next one.
			first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<>();
			importo_next_page = -1f;
			//inserisco i movimenti
			for (int i=first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i<len) ; i++)
			{
				mov = movimenti.get(i);
				ce = mov.getCodiceEsenzione();
				if (ce == null) descrizione = mov.getDescrizione();
				else
				if (ce.equals("Esenzione IVA (Art. 10)"))
				{
					descrizione = mov.getDescrizione() + "*";
				}
				else descrizione = mov.getDescrizione() + "**";				
				descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				movimento_completato = true;
				for (int j=0; j<descrizione_strings.size(); j++)
				{
					if (j>0) mov_y += 20;
					// Once the page is full, the remaining lines of this description are queued
					// instead of drawn. The loop then ends, so at most one movement is ever split
					// across a page boundary.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
					{
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					}
					else //la pagina è piena
					{						
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				if (movimento_completato)
				{
					//importo
					if (mov.isAcconto()) importo = numFormat2Dec.format(-mov.getImporto());
					else importo = numFormat2Dec.format(mov.getImporto());
					l = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-l*6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else if (mov.isAcconto()) importo_next_page = -mov.getImporto();
				else importo_next_page = mov.getImporto();
			}
			//totale
			int start_y = heightA4-245;
			s = "Imponibile Prestazioni";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			// The total labels and the rules between them are drawn on every page, but their
			// values appear only on the last page.
			if (p == num_of_pages) //ultima pagina
			{
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			//contributo previdenza
			if (avviso_fattura.getPercentualePrevidenza() > 0)
			{					
				start_y += 20;
				if (d.getPrevidenza().equals("CON_CASSA")) s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				else s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) //ultima pagina
				{
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			}
			//totale fattura
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) //ultima pagina
			{
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			//ritenuta acconto
			if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0f)
			{					
				start_y += 20;
				s = "Ritenuta Acconto " + numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto()) + "%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) //ultima pagina
				{
					s = numFormat2Dec.format(ritenutaAcconto);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			}
			//netto da versare
			start_y += 20;
			//sfondo			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) //ultima pagina
			{
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);			
			//separatore
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
			g.drawLine(widthA4-MARGIN, y+240, widthA4-MARGIN, start_y+5);
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			//dichiarazione agevolazioni
			g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, start_y+25);
			int newY = start_y + 37;
			//bollo virtuale o su copia originale
			if (avviso_fattura.getBollo() > 0)
			{
				if (d.getBolloVirtuale()) g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			if (avviso_fattura.isEsigibilitaDifferita()) g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalità di pagamento:", MARGIN, start_y+68);
			g.drawString("Banca:", MARGIN, start_y+80);
			g.drawString("IBAN:", MARGIN, start_y+92);
			String note = avviso_fattura.getNote();
			if (note != null) g.drawString("Note:", MARGIN, start_y+108);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN+105, start_y+68);
			// Bank and IBAN on the avviso override the company defaults when they are set.
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN+35, start_y+80);
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN+35, start_y+92);
			//stampo eventuali note
			if (note != null)
			{
				// Notes are wrapped at 100 characters and printed 10 points apart, starting on the
				// "Note:" label line.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y+108;
				for (int i=0; i<note_split.size(); i++)
				{
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}
			//numero di pagina
			if (num_of_pages > 1)
			{
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			g.dispose();
		}
		job.end();
		fos.close();
		return true;
	}

    /**
     * Builds a credit-note PDF with the older layout, drawing the company and
     * client headers, the item table with pagination, and the totals.
     */
    private boolean generaPDFNotaDiCreditoMinimiPre2012(Ditta d, Cliente c, String path,
        NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
    {
        File file = new File(path);
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        boolean bCE10 = false;
        boolean bCE15 = false;
        int RIGHE_PER_PAGINA            = 14;            // numero di righe per pagina (una riga e' dove va la stringa, cioè la decrizione o una riga della stessa, che va a capo)
        int MAX_CARATTERI_PER_RIGA      = 76;            // numero massimo di caratteri per riga
        int len = movimenti.size();
        String descrizione;
        int num_of_descr_rows = 0;
        // This pre-pass adds the same "*" or "**" markers that the drawing loop adds, so each
        // description wraps to the same number of rows in both places.
        for (int i = 0; i < len; ++i)
        {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            if (ce == null)
                descrizione = mov.getDescrizione();
            else if (ce.equals("Esenzione IVA (Art. 10)"))
            {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            }
            else
            {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        // The footnote band takes one line per exemption kind used. When at most one kind appears,
        // one more description row fits on each page, for example 15 rows instead of 14.
        if (!bCE10 || !bCE15)
            RIGHE_PER_PAGINA++;
        // Pages are the wrapped description rows divided by rows per page, rounded up. For
        // example, 30 rows at 15 per page give 2 pages and 31 rows give 3. With no rows this is 0
        // and the loop below draws no page.
        int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();
        PDFJob job = new PDFJob(fos, "Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();
        int widthA4  = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        final int MARGIN = 20;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        ArrayList<String> descrizione_strings;
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1;
        int num_righe_mov_inserite;
        int y, iconWidth, iconHeight;
        float contributoPrevidenza = ndc.getContributoPrevidenza();
        // The net amount due equals the total, since no deduction is applied here.
        float totaleFattura = ndc.getImportoTotale() + contributoPrevidenza;
        float nettoDaVersare = totaleFattura;
        int start_y, i, p, j, importoLen;
        int indice_ultimo_mov_inserito = -1;
        boolean movimento_completato;
        for (p = 1; p <= num_of_pages; ++p)
        {
            num_righe_mov_inserite = 0;
            // The first page uses the Graphics obtained when the job was created. Each later page
            // needs a fresh one from the job, because the previous one is disposed at the end of
            // the loop.
            if (p > 1) g = job.getGraphics();
            // visualizzo il logo (se caricato)
            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            // The logo is optional and is drawn right-aligned at the top margin when one is
            // returned.
            if (icon != null)
            {
                iconWidth  = icon.getIconWidth();
                iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            // stampo le informazioni della ditta
            y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN + 5, y);
            if (d.getSottotitolo() != null)
            {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (d.getFax() != null)
                g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
            else
                g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
            if (d.getEmail() != null)
            {
                y += 11;
                g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
            }
            if (d.getSito() != null)
            {
                y += 11;
                g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
            }
            y += 11;
            g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            // stampo le informazioni del cliente
            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // The client's P.I. is printed only when it is not empty. Only C.F. is shown
            // otherwise.
            if (!c.getPI().isEmpty())
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            else
                g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
            y += 4;
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN,       MARGIN + 100);
            g.drawLine(widthA4 - MARGIN,       MARGIN + 100, widthA4 - MARGIN,       y);
            g.drawLine(widthA4 - MARGIN - 250, y,            widthA4 - MARGIN,       y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
            // nota di credito
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            // This uses y as left by the client box, so the title lines sit just above the bottom
            // edge of the box.
            g.drawString("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()), MARGIN, y - 12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")", MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            int row_y = heightA4 - 265;
            int line_y = row_y;
            // The grey footnote band grows upward by 10 units for each exemption kind present.
            if (bCE10) line_y -= 10;
            if (bCE15) line_y -= 10;
            if (bCE10 || bCE15)
            {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                // The fill is inset by one unit from the band's lines so the borders stay visible.
                g.fillRect(MARGIN+1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }
            // The "**" note is drawn on the bottom line, then row_y moves up, so the "*" note sits
            // above it when both kinds are present.
            if (bCE15)
            {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10)
            {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }
            // descrizione dei movimenti
            // header
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            // movimenti
            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;
            // Rows of a movement that did not fit on the previous page come first on this page,
            // drawn 20 units apart.
            for (i = 0; i < descrizione_strings_next_page.size(); ++i)
            {
                if (i > 0) mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                ++num_righe_mov_inserite;
            }
            // Carried rows mean the movement started on the previous page ends here, whatever its
            // amount. Its amount is drawn next to its last row, and the last-placed index moves on
            // by one so the loop below starts at the following movement.
            if (!descrizione_strings_next_page.isEmpty())
            {
                String importo = numFormat2Dec.format(importo_next_page);
                importoLen = importo.length();
                // Amounts are right-aligned by estimating 6 units per character. For example,
                // "1.234,50" is 8 characters, so it starts at widthA4 - 25 - 48.
                g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                mov_y += 20;
                ++indice_ultimo_mov_inserito;
            }
            int first_mov_index = indice_ultimo_mov_inserito + 1;
            // The carry-over state is reset before filling this page, so any leftover from this
            // page is kept only for the next one.
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1;
            // The loop stops once the page holds RIGHE_PER_PAGINA rows, even if movements remain.
            // Those movements are picked up on the next page through indice_ultimo_mov_inserito.
            for (i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; ++i)
            {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                if (ce == null)
                    descrizione = mov.getDescrizione();
                else if (ce.equals("Esenzione IVA (Art. 10)"))
                    descrizione = mov.getDescrizione() + "*";
                else
                    descrizione = mov.getDescrizione() + "**";
                descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                movimento_completato = true;
                for (j = 0; j < descrizione_strings.size(); ++j)
                {
                    if (j > 0) mov_y += 20;
                    // Rows past the page limit are kept for the next page, and the movement is
                    // marked incomplete, so its amount is not drawn here.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
                    {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        ++num_righe_mov_inserite;
                    }
                    else
                    {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                // The amount is drawn on the row of the last description line, and only a
                // completed movement advances indice_ultimo_mov_inserito.
                if (movimento_completato)
                {
                    String importo = numFormat2Dec.format(mov.getImporto());
                    importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;
                    indice_ultimo_mov_inserito = i;
                }
                else
                    importo_next_page = mov.getImporto();
            }
            // totale e netto da versare
            start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l_str;
            l_str = s.length();
            // Labels end 105 units from the right margin, left of the amount column, which begins
            // 100 units from the margin.
            g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
            // Every page repeats the totals labels, but the figures are printed only on the last
            // page.
            if (p == num_of_pages)
            {
                s = numFormat2Dec.format(ndc.getImportoTotale());
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            // The contribution row is drawn only for a positive percentage. Otherwise the rows
            // below move up by 20 units.
            if (ndc.getPercentualePrevidenza() > 0)
            {
                // The wording depends on whether the company's pension setting is "CON_CASSA".
                if (d.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
                if (p == num_of_pages)
                {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l_str = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }
            s = "Totale Nota di Credito";
            l_str = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
            if (p == num_of_pages)
            {
                s = numFormat2Dec.format(totaleFattura);
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l_str = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l_str * 6), start_y);
            if (p == num_of_pages)
            {
                s = numFormat2Dec.format(nettoDaVersare);
                l_str = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l_str * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN,       start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, y + 15,      widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN,       y + 240,     widthA4 - MARGIN,       start_y + 5);
            // altro
            g.setFont(Consts.FONT_FATTURA_SMALLER);
            g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, start_y + 25);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
            g.drawString("Banca:", MARGIN, start_y + 80);
            g.drawString("IBAN:", MARGIN, start_y + 92);
            String note = ndc.getNote();
            if (note != null)
                g.drawString("Note:", MARGIN, start_y + 108);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndc.getModalitaPagamento(),   MARGIN + 105, start_y + 68);
            // The bank and IBAN on the credit note take precedence, and the company's values are
            // used only when they are null.
            g.drawString(ndc.getBanca() != null ? ndc.getBanca() : d.getBanca(),               MARGIN + 35, start_y + 80);
            g.drawString(ndc.getIBAN() != null ? ndc.getIBAN() : d.getIBAN(),                  MARGIN + 35, start_y + 92);
            if (note != null)
            {
                // Notes wrap at 100 characters, with 10 units between lines, starting beside the
                // "Note:" label.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                int newY = start_y + 108;
                for (i = 0; i < note_split.size(); ++i)
                {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            // stampo il numero di pagina
            if (num_of_pages > 1)
            {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
            // Disposing closes the current page, so it must come after everything for this page is
            // drawn.
            g.dispose();
        }
        // The job is ended before the stream is closed, so the PDF is completely written to the
        // file first.
        job.end();
        fos.close();
        return true;
    }
    
    private boolean generaPDFNotaDiDebitoMinimiPre2012(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        final File file  = new File(path);
        
        FileOutputStream fos;
        // A file that cannot be opened (already open elsewhere, or not writable) is reported to
        // the user, and false is returned without writing anything.
        try { fos = new FileOutputStream(file); } catch (FileNotFoundException e) { JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE); return false; }
        // These flags are set in the first pass over all movements, so every page shows the same
        // footnotes and the same grey band, whatever movements that page holds.
        boolean bCE10 = false, bCE15 = false;
        // Starts at 14 and becomes 15 when at most one exemption footnote is needed, because each
        // footnote line takes the space of one movement row.
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        {
            int len = movimenti.size();
            int num_of_descr_rows = 0;
            for(int i = 0; i < len; ++i) {
                Movimento mov = movimenti.get(i);
                String descrizione, ce = mov.getCodiceEsenzione();
                if(ce == null) descrizione = mov.getDescrizione();
                else if(ce.equals("Esenzione IVA (Art. 10)")) { descrizione = mov.getDescrizione() + "*"; bCE10 = true; }
                else { descrizione = mov.getDescrizione() + "**"; bCE15 = true; }
                // Counting happens on the marked description (with "*" or "**" added), the same
                // string that is split again when drawing, so page count and layout agree on how
                // many rows each movement takes.
                num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            }
            // una riga in piu' per pagina se non servono entrambe le note di esenzione
            if(!bCE10 || !bCE15)
                ++RIGHE_PER_PAGINA;
            // Page count is the ceiling of wrapped description rows over rows per page, e.g. 30
            // rows at 15 per page gives 2 pages, 31 rows gives 3. With zero movements the count is
            // 0, so no page is drawn before job.end().
            int num_of_pages = (new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue()))).intValue();
            
            final PDFJob job=new PDFJob (fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione()); // creazione del job pdf
            PDFInfo info = job.getPDFDocument().getPDFInfo();
            info.setAuthor(d.getDenominazione());
            info.setCreator("Personal Invoicer Pro");
            
            Graphics g=job.getGraphics(); // oggetto con cui disegnare il pdf
            
            int widthA4 = job.getPageDimension().width; // Larghezza in punti font (1/72 pollice)
            int heightA4 = job.getPageDimension().height; // Altezza in punti font (1/72 pollice)
            final int MARGIN = 20; // Margini laterale, superiore ed inferiore in punti
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy"); // Formato della data stampata nel pdf
            NumberFormat numFormat = NumberFormat.getInstance(), numFormat2Dec = NumberFormat.getInstance();
            numFormat2Dec.setMinimumFractionDigits(2);
            
            ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
            float importo_next_page = -1;
            
            final float contributoPrevidenza = ndd.getContributoPrevidenza();
            // No tax or withholding is applied, so the net amount to pay equals the total: taxable
            // amount plus the social-security contribution.
            final float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza;
            final float nettoDaVersare = totaleFattura;
            
            int indice_ultimo_mov_inserito = -1;
            
            // Movements carry over across pages through descrizione_strings_next_page,
            // importo_next_page and indice_ultimo_mov_inserito, so pages must be drawn in order.
            for(int p = 1; p <= num_of_pages; ++p) { // ogni pagina
                int num_righe_mov_inserite = 0;
                
                // Page 1 uses the Graphics obtained before the loop. Each later page needs a fresh
                // one because the previous one is disposed at the end of every iteration.
                if(p > 1)
                    g = job.getGraphics(); // oggetto con cui disegnare il pdf
                
                // LOGO DELL'AZIENDA
                ImageIcon icon = Utils.getLogo(this, d.getPI(), /*max*/ 250, 95);
                if(icon != null) { // potrebbe non essere stato inserito il logo
                    final int iconWidth = icon.getIconWidth();
                    final int iconHeight = icon.getIconHeight();
                    g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
                }
                
                // DATI DITTA
                int y =   MARGIN + 13;
                g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
                g.drawString(d.getDenominazione(), MARGIN + 5, y);
                if(d.getSottotitolo() != null) {
                    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                    y+=12;
                    g.drawString(d.getSottotitolo(), MARGIN + 5, y);
                    y+=4;
                }
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                y+=16;
                g.drawString(d.getIndirizzo(), MARGIN + 5, y);
                y+=14;
                g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
                // riga con tel, fax, email, sito
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y+=16;
                if(d.getFax() != null)
                    g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
                else
                    g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
                if(d.getEmail() != null) {
                    y+=11; g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y); }
                if(d.getSito() != null) {
                    y+=11; g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y); }
                
                y+=11;
                g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
                
                // DATI FATTURATO
                y = MARGIN + 113;
                g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
                g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
                g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
                y+=16;
                g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
                y+=13;
                g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
                
                g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
                y+=16;
                
                // getPI() must not be null here. An empty string means the client has no VAT
                // number, so only the fiscal code is printed.
                if(!c.getPI().isEmpty()) {
                    g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                } else {
                    g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                }
                
                // The client box's bottom edge y is also the baseline for the document title and
                // the invoice reference, and the origin of the movement table below.
                y+=4;
                // disegna riquadro cliente
                g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
                g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);            
                
                //riga nota di debito numero, anno, data
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " del " +  df.format(ndd.getData().getTime()), MARGIN, y-12);
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " +  df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);
                
                // linea orizz sopra la riga mov
                g.drawLine(MARGIN, y+15, widthA4 - MARGIN, y+15);
                
                // linea sinistra
                g.drawLine(MARGIN, y+15, MARGIN, heightA4 - 260);
                // linea destra
                g.drawLine(widthA4 - MARGIN, y+15, widthA4 - MARGIN, heightA4 - 260);
                // linea inferiore
                g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
                
                // CE10 - CE15, eventuale grigio
                int row_y = heightA4 - 265;
                // Each footnote line raises the top of the grey band by 10 points: one footnote
                // gives a 10-point band, both give 20.
                int line_y = row_y;
                if(bCE10) line_y-=10;
                if(bCE15) line_y-=10;
                if(bCE10 || bCE15) {
                    g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                    g.setColor(Color.LIGHT_GRAY);
                    g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y); // grigio parziale
                    g.setColor(Color.BLACK);
                }
                if(bCE15) {
                    g.setFont(Consts.FONT_TABELLA_SMALL);
                    g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                    row_y -= 10;
                }
                if(bCE10) {
                    g.setFont(Consts.FONT_TABELLA_SMALL);
                    g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
                }
                
                // INTESTAZIONE TABELLA MOV
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, y+16, widthA4 - MARGIN * 2 - 2, 18);
                g.setColor(Color.BLACK);
                
                g.drawLine(MARGIN, y+35, widthA4 - MARGIN, y+35);
                
                g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
                g.drawString("Descrizione", MARGIN + 5, y+30);
                g.drawString("Importo", widthA4 - MARGIN - 95, y+30);
                
                // RIGHE MOVIMENTI
                g.setFont(Consts.FONT_TABELLA);
                // The first movement row sits 15 points below the header separator at y+35. Each
                // further row, or wrapped description line, adds 20 points.
                int mov_y = y + 50;

                // righe del movimento rimaste dalla pagina precedente
                for(int i = 0; i < descrizione_strings_next_page.size(); ++i) {
                    if(i > 0) mov_y += 20;
                    g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                    ++num_righe_mov_inserite;
                }
                // Carried-over lines mean the last movement of the previous page was split. Its
                // amount, also 0 or negative, is printed beside the last carried-over line, and the
                // movement now counts as placed.
                if(!descrizione_strings_next_page.isEmpty()) {
                    String importo = numFormat2Dec.format(importo_next_page);
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                    mov_y += 20;
                    ++indice_ultimo_mov_inserito;
                }

                // Restart after the last fully printed movement. The carry-over state is cleared
                // only after being drawn, so only the current page's overflow survives into the
                // next iteration.
                final int first_mov_index = indice_ultimo_mov_inserito + 1;
                descrizione_strings_next_page = new ArrayList<String>();
                importo_next_page = -1;
                // The row limit stops the loop only between movements. Lines of a movement that
                // begins on this page but overflows are collected for the next page, not drawn.
                for(int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; ++i) {
                    Movimento mov = movimenti.get(i);

                    String descrizione, ce = mov.getCodiceEsenzione();
                    if(ce == null) descrizione = mov.getDescrizione();
                    else if(ce.equals("Esenzione IVA (Art. 10)")) { descrizione = mov.getDescrizione() + "*";}
                    else { descrizione = mov.getDescrizione() + "**"; }

                    ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                    boolean movimento_completato = true;
                    for(int j = 0; j < descrizione_strings.size(); ++j) {
                        // mov_y still advances for overflow lines, but nothing is drawn for them
                        // on this page.
                        if(j > 0) mov_y += 20;
                        if(num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                            g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                            ++num_righe_mov_inserite;
                        }
                        else {
                            descrizione_strings_next_page.add(descrizione_strings.get(j));
                            movimento_completato = false;
                        }
                    }
                    if(movimento_completato) {
                        String importo = numFormat2Dec.format(mov.getImporto());
                        int importoLen = importo.length();
                        // Right alignment estimates the text at 6 points per character, e.g.
                        // "1.234,50" is 8 characters, so it starts 48 points left of the right
                        // edge minus 5. The same rule is used for every label and amount in the
                        // totals box.
                        g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                        mov_y += 20;
                        indice_ultimo_mov_inserito = i;
                    }
                    else {
                        // Only the amount is deferred. indice_ultimo_mov_inserito is left
                        // unchanged so the next page continues from this movement.
                        importo_next_page = mov.getImporto();
                    }
                }
                
                // RIQUADRO PREZZI
                int start_y = heightA4 - 245;
                String s = "Imponibile Prestazioni";
                int l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                // Labels and boxes repeat on every page, but amounts are printed only on the last
                // one, so intermediate pages carry no partial totals.
                if(p == num_of_pages) { 
                    s = numFormat2Dec.format(ndd.getImportoTotale());
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                
                if(ndd.getPercentualePrevidenza() > 0) {
                    start_y += 20; 
					// getPrevidenza() must not be null when the percentage is positive. Any value
					// other than "CON_CASSA" is labelled as INPS.
					if(d.getPrevidenza().equals("CON_CASSA"))
						s = "Contributo cassa di previdenza ";
					else 
						s = "Contributo INPS ";
					s += numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                    if(p == num_of_pages) {
                        s = numFormat2Dec.format(contributoPrevidenza);
                        l = s.length();
                        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                    } 
                    g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                }
                
                start_y+=20;
                s = "Totale Nota di Debito";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if(p == num_of_pages) {
                    s = numFormat2Dec.format(totaleFattura);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                } 
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                
                start_y+=20;           
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
                g.setColor(Color.BLACK);
                g.setFont(Consts.FONT_TABELLA_BOLD);
                s = "NETTO DA VERSARE (S.E. & O.)";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if(p == num_of_pages) {
                    s = numFormat2Dec.format(nettoDaVersare);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                } 
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                
                g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
                // This right edge starts at a fixed offset, y+240, not at y+15 like the left
                // divider of the totals column.
                g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);

                // TESTO IVA NON IMPONIBILE
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, start_y + 25);
                
                
                // Modalità pagamento
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
                g.drawString("Banca:", MARGIN, start_y + 80);
                g.drawString("IBAN:", MARGIN, start_y + 92);

                final String note = ndd.getNote();
                if(note != null) {
                    g.drawString("Note:", MARGIN, start_y + 108);
                }
                
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 68);
                // Values set on the debit note win. Otherwise the company's bank and IBAN are
                // used.
                g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
                g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
                if(note != null) {
                    ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                    int newY = start_y+108;
                    for(int i = 0; i < note_split.size(); ++i) {
                        g.drawString(note_split.get(i), MARGIN + 35, newY);
                        newY+=10;
                    }
                }

                // Scrivi "Pagina n di N"
                if(num_of_pages > 1) {
                    g.setFont(Consts.FONT_FATTURA_SMALLER);
                    g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
                }
                // Disposing the Graphics finishes the current PDF page, so the next getGraphics()
                // call opens a new one.
                g.dispose();
            } // fine ciclo pagine
             
             // The PDF is written out by job.end() before the stream is closed. If either call
             // throws, the stream is left open.
             job.end();
             fos.close();
        }
        return true;
    }

   // Writes the invoice of a company to its customer as a PDF file, spread over as many pages as needed
   private boolean generaPDFFatturaMinimiPre2012(Ditta d, Cliente c, String path, Fattura fattura,
         ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {
      File file = new File(path);
      FileOutputStream fos;

      // When the file cannot be opened, the user is told and false is returned before any PDF
      // content is built.
      try {
         fos = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
         JOptionPane.showMessageDialog(GestioneMovimentiDialog.this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
         return false;
      }

      boolean bCE10 = false;
      boolean bCE15 = false;
      float totale_acconti = 0.0f;
      int RIGHE_PER_PAGINA = 14;
      int MAX_CARATTERI_PER_RIGA = 76;
      String descrizione;
      String ce;
      Movimento mov;
      int len = movimenti.size();
      // Counts wrapped lines, not movements, because a description longer than
      // MAX_CARATTERI_PER_RIGA characters takes several rows and pagination has to follow the rows
      // actually drawn.
      int num_of_descr_rows = 0;      //vi può essere un numero di righe di descrizione superiori al numero di movimenti

      for(int i=0; i<len; i++) {
         mov = movimenti.get(i);
         ce = mov.getCodiceEsenzione();

         if(ce == null)
            descrizione = mov.getDescrizione();
         else {
            // Any exemption code other than this exact text is treated as the art. 15 case and
            // marked "**"; the same test is repeated when drawing, so both places must change
            // together.
            if(ce.equals("Esenzione IVA (Art. 10)")) {
               descrizione = mov.getDescrizione() + "*";
               bCE10 = true;
            }
            else {
               descrizione = mov.getDescrizione() + "**";
               bCE15 = true;
            }
         }

         num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

         // Down payments are summed here once over all movements and subtracted only from the
         // final net amount on the last page.
         if(mov.isAcconto())
            totale_acconti += mov.getImporto();
      }

      // One footnote line fits under the table when at most one exemption kind occurs, so a page
      // takes 15 rows instead of 14; only when both footnotes are needed does it stay at 14.
      if(!bCE10 || !bCE15)
         RIGHE_PER_PAGINA++;

      // Page count is the ceiling of wrapped description rows over rows per page: 30 rows at 15
      // per page give 2 pages, 31 give 3. With no movements this is 0 and the page loop below
      // draws nothing, so the file holds no page.
      int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

      PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno()
                              + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());

      PDFInfo info = job.getPDFDocument().getPDFInfo();
      info.setAuthor(d.getDenominazione());
      info.setCreator("Personal Invoicer Pro");

      Graphics g = job.getGraphics();

      int widthA4 = job.getPageDimension().width;
      int heightA4 = job.getPageDimension().height;
      int MARGIN = 20;
      int y;
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
      NumberFormat numFormat = NumberFormat.getInstance();
      NumberFormat numFormat2Dec = NumberFormat.getInstance();
      numFormat2Dec.setMinimumFractionDigits(2);

      ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
      float importo_next_page = -1.0f;
      float contributoPrevidenza = fattura.getContributoPrevidenza();
      // Invoice total is taxable amount plus social security contribution plus stamp duty; the
      // withholding tax is taken off only to get the net amount.
      float totaleFattura = fattura.getImportoTotale() + contributoPrevidenza + fattura.getBollo();
      float ritenutaAcconto = fattura.getRitenutaAcconto();
      float nettoDaVersare = totaleFattura - ritenutaAcconto;
      int indice_ultimo_mov_inserito = -1;

      // Each page repeats the full header, table frame and totals labels; the amounts beside the
      // totals are written only on the last page.
      for(int p = 1; p <= num_of_pages; p++) {
         int num_righe_mov_inserite = 0;

         // The first page uses the Graphics obtained before the loop; every later page needs a
         // fresh one from the job, since the previous one is disposed at the end of each
         // iteration.
         if(p > 1)
            g = job.getGraphics();

         ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);

         if(icon != null) {
            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            g.drawImage(icon.getImage(), (widthA4 - MARGIN - iconWidth), MARGIN, iconWidth,
                     iconHeight, null);
         }

         y = MARGIN + 13;
         g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
         g.drawString(d.getDenominazione(), MARGIN + 5, y);

         if(d.getSottotitolo() != null) {
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 12;
            g.drawString(d.getSottotitolo(), MARGIN + 5, y);
            y += 4;
         }

         g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
         y += 16;
         g.drawString(d.getIndirizzo(), MARGIN + 5, y);
         y += 14;
         // nfCAP pads to five digits without grouping, so a postal code prints as 00123 or 20121.
         g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
         g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
         y += 16;

         if(d.getFax() != null)
            g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
         else
            g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);

         if(d.getEmail() != null) {
            y += 11;
            g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
         }

         if(d.getSito() != null) {
            y += 11;
            g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
         }

         y += 11;
         g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

         y = MARGIN + 113;
         g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
         g.drawString(c.getDenominazione(), (widthA4 - MARGIN - 245), y);
         g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
         y += 16;
         g.drawString(c.getIndirizzo(), (widthA4 - MARGIN - 245), y);
         y += 13;
         g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", (widthA4 - MARGIN - 245), y);
         g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
         y += 16;

         // Customer VAT number is expected to be non-null; an empty string means a private
         // customer and only the tax code is printed.
         if(!c.getPI().isEmpty())
            g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), (widthA4 - MARGIN - 245), y);
         else
            g.drawString("C.F.  " + c.getCF(), (widthA4 - MARGIN - 245), y);

         y += 4;
         g.drawLine((widthA4 - MARGIN - 250), MARGIN + 100, (widthA4 - MARGIN), MARGIN + 100);
         g.drawLine((widthA4 - MARGIN), MARGIN + 100, (widthA4 - MARGIN), y);
         g.drawLine((widthA4 - MARGIN - 250), y, (widthA4 - MARGIN), y);
         g.drawLine((widthA4 - MARGIN - 250), MARGIN + 100, (widthA4 - MARGIN - 250), y);

         g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);

         // A positive invoice-notice number adds a second line below with the notice reference,
         // and the invoice line moves 12 points up.
         if(fattura.getNumeroAvvisoFattura() > 0) {
            g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del "
                         + df.format(fattura.getData().getTime()), MARGIN, y - 12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(Avviso di fattura numero " + fattura.getNumeroAvvisoFattura() + "/"
                        + fattura.getAnnoAvvisoFattura() + " del "
                        + df.format(fattura.getDataAvvisoFattura().getTime()) + ")", MARGIN, y);
         }
         else
            g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del "
                         + df.format(fattura.getData().getTime()), MARGIN, y);

         g.drawLine(MARGIN, y + 15, (widthA4 - MARGIN), y + 15);
         g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
         g.drawLine((widthA4 - MARGIN), y + 15, (widthA4 - MARGIN), heightA4 - 260);
         g.drawLine(MARGIN, heightA4 - 260, (widthA4 - MARGIN), heightA4 - 260);

         // Footnotes are stacked upward from just above the table's bottom border, 10 points per
         // footnote, and the shaded band is sized from that same offset.
         int row_y = heightA4 - 265;       //coordinata y della riga
         int line_y = row_y;               //coordinata y di una rigo (linea)

         if(bCE10)
            line_y -= 10;

         if(bCE15)
            line_y -= 10;

         if(bCE10 || bCE15) {
            g.drawLine(MARGIN, line_y, (widthA4 - MARGIN - 100), line_y);
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
            g.setColor(Color.BLACK);
         }

         if(bCE15) {
            g.setFont(Consts.FONT_TABELLA_SMALL);
            g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
            row_y -= 10;
         }

         if(bCE10) {
            g.setFont(Consts.FONT_TABELLA_SMALL);
            g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
         }

         g.setColor(Color.LIGHT_GRAY);
         g.fillRect(MARGIN + 1, y + 16, (widthA4 - MARGIN * 2 - 2), 18);
         g.setColor(Color.BLACK);
         g.drawLine(MARGIN, y + 35, (widthA4 - MARGIN), y + 35);
         g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
         g.drawString("Descrizione", MARGIN + 5, y + 30);
         g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
         g.setFont(Consts.FONT_TABELLA);

         int mov_y = y + 50;
         String importo;

         // Rows of a movement that did not fit on the previous page come first, and they count
         // toward this page's row limit.
         for(int i=0; i<descrizione_strings_next_page.size(); i++) {
            if(i > 0)
               mov_y += 20;

            g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
            num_righe_mov_inserite++;
         }

         // a movement carried over from the previous page still has its amount to print
         if(!descrizione_strings_next_page.isEmpty()) {
            importo = numFormat2Dec.format(importo_next_page);
            int importoLen = importo.length();
            // Right alignment estimates 6 points per character: "1.234,50" is 8 characters, so it
            // starts 48 points left of the right edge minus 5.
            g.drawString(importo, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
            mov_y += 20;
            indice_ultimo_mov_inserito++;
         }

         // Resetting the carry-over after it is drawn keeps a split movement from being printed
         // again on the next page.
         int first_mov_index = indice_ultimo_mov_inserito + 1;
         descrizione_strings_next_page = new ArrayList<String>();
         importo_next_page = -1.0f;

         // Stops once the page is full; a movement whose rows run past the limit keeps its first
         // rows here and queues the rest for the next page.
         for(int i=first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i<len); i++) {
            mov = movimenti.get(i);
            ce = mov.getCodiceEsenzione();
            if(ce == null)
               descrizione = mov.getDescrizione();
            else
               if(ce.equals("Esenzione IVA (Art. 10)"))
                  descrizione = mov.getDescrizione() + "*";
               else
                  descrizione = mov.getDescrizione() + "**";

            ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
            boolean movimento_completato = true;

            for(int j=0; j<descrizione_strings.size(); j++) {
               if(j > 0)
                  mov_y += 20;

               // Overflowing rows are not drawn, but mov_y is still advanced for them above; this
               // only matters because the amount is then not drawn on this page.
               if(num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                  g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                  num_righe_mov_inserite++;
               }
               else {
                  descrizione_strings_next_page.add(descrizione_strings.get(j));
                  movimento_completato = false;
               }
            }

            // The amount goes on the line of the last description row, so it is printed only on
            // the page where the movement ends; down payments show as negative.
            if(movimento_completato) {
               if(mov.isAcconto())
                  importo = numFormat2Dec.format(-mov.getImporto());
               else
                  importo = numFormat2Dec.format(mov.getImporto());

               int importoLen = importo.length();
               g.drawString(importo, widthA4 - MARGIN - 5 - importoLen*6, mov_y);
               mov_y += 20;
               indice_ultimo_mov_inserito = i;
            }
            else {
               // Stored with the same sign rule as a completed movement, so the carried amount
               // prints exactly as it would have here.
               if(mov.isAcconto())
                  importo_next_page = - mov.getImporto();
               else
                  importo_next_page = mov.getImporto();
            }
         }

         int start_y = heightA4 - 245;
         String s = "Imponibile Prestazioni";
         int l = s.length();
         g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

         if(p == num_of_pages) {
            s = numFormat2Dec.format(fattura.getImportoTotale());
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
         }

         g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
         start_y += 20;

         if(fattura.getPercentualePrevidenza() > 0) {
            if(d.getPrevidenza().equals("CON_CASSA"))
               s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
            else
               s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";

            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

            if(p == num_of_pages) {
               s = numFormat2Dec.format(contributoPrevidenza);
               l = s.length();
               g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
            }

            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
         }

         s = "Totale Fattura";
         l = s.length();
         g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

         if(p == num_of_pages) {
            s = numFormat2Dec.format(totaleFattura);
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
         }

         g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

         // Withholding tax is shown only for a customer with a VAT number and a positive rate, yet
         // nettoDaVersare subtracts ritenutaAcconto in every case.
         if(!c.getPI().isEmpty()) {
			 if(fattura.getPercentualeRitenutaAcconto() > 0) {
				 start_y += 20;
				 s = "Ritenuta Acconto " + numFormat.format(fattura.getPercentualeRitenutaAcconto()) + "%";
				 l = s.length();
				 g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

				 if(p == num_of_pages) {
					 s = numFormat2Dec.format(ritenutaAcconto);
					 l = s.length();
					 g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				 }

				 g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
             }
         }

         start_y += 20;
         g.setColor(Color.LIGHT_GRAY);
         g.fillRect((widthA4 - MARGIN - 99), start_y - 14, 98, 18);
         g.setColor(Color.BLACK);
         g.setFont(Consts.FONT_TABELLA_BOLD);
         s = "NETTO DA VERSARE (S.E. & O.)";
         l = s.length();
         g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);

         if(p == num_of_pages) {
            // Net amount to pay is the total minus withholding tax minus the down payments already
            // received.
            s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
         }

         g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
         g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
         g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);
         g.setFont(Consts.FONT_FATTURA_SMALLER);
			int newY = start_y + 25;
			g.drawString("- Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008", MARGIN, newY);
			newY += 12;

         if(fattura.getBollo() > 0) {
            if(d.getBolloVirtuale())
               g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
            else
               g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);

            newY += 12;
         }

         if(fattura.isEsigibilitaDifferita())
            g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);

         g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
         g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 68);
         g.drawString("Banca:", MARGIN, start_y + 80);
         g.drawString("IBAN:", MARGIN, start_y + 92);
         String note = fattura.getNote();

         if(note != null)
            g.drawString("Note:", MARGIN, start_y + 108);

         g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
         g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
         g.drawString((fattura.getBanca() != null) ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
         g.drawString((fattura.getIBAN() != null) ? fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);

         if(note != null) {
            // Notes wrap every 100 characters with 10 points between lines and are not limited by
            // page height.
            ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
            newY = start_y + 108;

            for(int i=0; i<note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
         }

			// Page numbering appears only when there is more than one page.
			if(num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
         }

         // When enabled, the QR code is drawn on every page, built from the customer field and the
         // full invoice total.
         if(mainFrame.getGenerateQR()) {
            BufferedImage qr = this.generateQRCode(cliente, fattura, totaleFattura);
            g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
         }

         g.dispose();
      }

      // Ending the job writes the PDF to the stream; the stream is closed afterwards and only on
      // this path, so an exception during drawing leaves it open.
      job.end();
      fos.close();
      return true;
   }

 //</editor-fold>

 //<editor-fold defaultstate="collapsed" desc="GENERA PREVENTIVO PDF EX MINIMI">
 private boolean generaPDFPreventivoExMinimi(String path, ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException {
        File file = new File(path);
        FileOutputStream fos;
        try {
            // If the file is open elsewhere or not writable, the user is told and nothing is
            // generated.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean bCE10 = false;
        boolean bCE15 = false;
        float totale_acconti = 0;

        int RIGHE_PER_PAGINA = 14;
        final int MAX_CARATTERI_PER_RIGA = 76;

        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // First pass only counts the wrapped rows and detects which exemption footnotes are
        // needed, so the page count and row capacity are known before anything is drawn.
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String descrizione;
            String ce = mov.getCodiceEsenzione();
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            } else {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            // Acconto amounts are summed here and later subtracted from the net total; they are
            // printed negated in the table.
            if (mov.isAcconto()) {
                totale_acconti += mov.getImporto();
            }
        }
        // Without both exemption footnotes there is room for one more row
        if (!bCE10 || !bCE15) {
            RIGHE_PER_PAGINA++;
        }
        // Pages needed, rounded up from wrapped description rows, e.g. 30 rows at 15 per page give
        // 2 pages. With no movimenti this is 0, so no page is drawn and the job ends with an empty
        // document.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        PDFJob job = new PDFJob(fos, "Preventivo della ditta " + ditta.getDenominazione() + " al cliente " + cliente.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();

        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        int MARGIN = 20;

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();

        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);

        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1;
        float contributoPrevidenza = contr_prev;
        float IVA = iva;
        // Invoice total adds previdenza, IVA and bollo to the taxable amount; the net due
        // subtracts the withholding and, further down, the acconti.
        float totaleFattura = tot + contributoPrevidenza + IVA + bollo;
        float ritenutaAcconto = rit_acc;
        float nettoDaVersare = totaleFattura - ritenutaAcconto;

        // Index of the last movimento whose amount has been printed; it carries across pages so
        // the next page resumes right after it.
        int indice_ultimo_mov_inserito = -1;
        for (int p = 1; p <= num_of_pages; p++) {
            int num_righe_mov_inserite = 0;
            if (p > 1) {
                // Each page after the first needs a new Graphics from the job, because the
                // previous one is disposed at the end of the loop.
                g = job.getGraphics();
            }
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            int y = MARGIN + 13;

            //Header ditta sinistra
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN + 5, y);
            if (ditta.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() + " (" + ditta.getProvincia() + ")", MARGIN + 5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (ditta.getFax() != null) {
                g.drawString("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax(), MARGIN + 5, y);
            } else {
                g.drawString("Tel.  " + ditta.getTelefono(), MARGIN + 5, y);
            }
            if (ditta.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + ditta.getEmail(), MARGIN + 5, y);
            }
            if (ditta.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + ditta.getSito(), MARGIN + 5, y);
            }
            y += 11;
            g.drawString("P.I.  " + ditta.getPI() + " - C.F.  " + ditta.getCF(), MARGIN + 5, y);

            //Header cliente destra
            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(cliente.getDenominazione(), widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(cliente.getIndirizzo(), widthA4 - MARGIN - 245, y);
            y += 13;
            g.drawString(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")", widthA4 - MARGIN - 245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if (!cliente.getPI().isEmpty()) {
                g.drawString("P.I.  " + cliente.getPI() + " - C.F.  " + cliente.getCF(), widthA4 - MARGIN - 245, y);
            } else {
                g.drawString("C.F.  " + cliente.getCF(), widthA4 - MARGIN - 245, y);
            }
            y += 4;

            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
            g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
            g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

            //Tabella Movimenti
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            GregorianCalendar data = new GregorianCalendar();
            g.drawString("Preventivo del " + df.format(data.getTime()), MARGIN, y);
            g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
            // Footnotes sit at the bottom of the table box, stacking upward 10 units each, and the
            // grey band is sized to match how many are present.
            int row_y = heightA4 - 265;
            int line_y = row_y;
            if (bCE10) {
                line_y -= 10;
            }
            if (bCE15) {
                line_y -= 10;
            }
            if (bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - (MARGIN * 2) - 100 - 1, (heightA4 - 262) - line_y);
                g.setColor(Color.BLACK);
            }
            // The art. 15 note is drawn first at the lowest line, so the art. 10 note ends up
            // above it when both appear.
            if (bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - (MARGIN * 2) - 2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;
            // Rows of a description that overflowed the previous page are drawn first on this page
            // and use up its row budget.
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                if (i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
                ++num_righe_mov_inserite;
            }
            // A movimento split across pages gets its amount printed beside its last carried-over
            // row, then counts as completed.
            if (!descrizione_strings_next_page.isEmpty()) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Right-aligned by assuming about 6 units per character, e.g. "1.234,50" (8 chars)
                // starts 48 units left of the right edge minus 5.
                g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                mov_y += 20;
                ++indice_ultimo_mov_inserito;
            }
            // Reset after the carried-over content is drawn, so that only rows overflowing from
            // this page are carried to the next.
            int first_mov_index = indice_ultimo_mov_inserito + 1;
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1;
            // Fills rows until the page budget is spent. A movimento that does not fit is finished
            // on the next page, and its leftover rows and amount are saved for that page.
            for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                Movimento mov = movimenti.get(i);
                String descrizione;
                String ce = mov.getCodiceEsenzione();
                if (ce == null) {
                    descrizione = mov.getDescrizione();
                } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                } else {
                    descrizione = mov.getDescrizione() + "**";
                }
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                boolean movimento_completato = true;
                // mov_y still advances for overflowed rows, which is harmless because nothing more
                // is drawn on this page after a split.
                for (int j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0) {
                        mov_y += 20;
                    }
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        ++num_righe_mov_inserite;
                    } else {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                if (movimento_completato) {
                    String importo;
                    if (mov.isAcconto()) {
                        importo = numFormat2Dec.format(-mov.getImporto());
                    } else {
                        importo = numFormat2Dec.format(mov.getImporto());
                    }
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;
                    indice_ultimo_mov_inserito = i;
                } else {
                    if (mov.isAcconto()) {
                        importo_next_page = -mov.getImporto();
                    } else {
                        importo_next_page = mov.getImporto();
                    }
                }
            }

            //Imponibile
            int start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            // Labels are right-aligned against the amount column, which starts 100 units from the
            // right margin.
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(tot);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            //Contributo previdenza
            start_y += 20;
            // The previdenza line appears only with a positive percentage, and later rows move
            // down only in that case.
            if (ditta.getPercentualePrevidenza() > 0) {
                if (ditta.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                } else {
                    s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                }
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }

            //IVA
            s = "IVA " + numFormat.format(ditta.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            //Totale fattura
            start_y += 20;
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            //Ritenuta d'acconto
            if (!cliente.getPI().isEmpty() && ditta.getPercentualeRitenutaAcconto() > 0) {
                start_y += 20;
                s = "Ritenuta Acconto " + numFormat.format(ditta.getPercentualeRitenutaAcconto()) + "%";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(ritenutaAcconto);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            }

            //Netto da versare
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages) {
                // Acconti already received reduce the amount due.
                s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
            g.drawLine(widthA4 - MARGIN, y + 200, widthA4 - MARGIN, start_y + 5);

            int newY = start_y + 25;
            //Bollo
            if (bollo > 0) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                if (ditta.getBolloVirtuale()) {
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                } else {
                    g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(bollo), MARGIN, newY);
                }
                newY += 12;
            }

            // Notes start at a fixed offset below the totals; when present they take over newY, so
            // they are positioned independently of any bollo line above them.
            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Note:", MARGIN, start_y + 93);
            }
            if (note != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                // Notes wrap at 100 characters with 10 units between lines.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                newY = start_y + 93;
                for (int i = 0; i < note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }
            if (num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
            // Disposing the Graphics closes the current page of the PDF job.
            g.dispose();
        }
        // The job must be ended before the stream is closed, so that the whole document is
        // written.
        job.end();
        fos.close();
        return true;
    }

    /**
     * Returns false only when the output file cannot be opened; a dialog has already told the user
     * why. Other I/O errors propagate. Notices dated before the start of 2012 are delegated to the
     * pre-2012 layout.
     */
    private boolean generaPDFAvvisoFatturaExMinimi(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        if (avviso_fattura.getData().before(Consts.CAL_INIZIO_2012)) {
            return generaPDFAvvisoFatturaMinimiPre2012(d, c, path, avviso_fattura, movimenti);
        }

        FileOutputStream fos;
        File file = new File(path);
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean bCE10 = false, bCE15 = false;
        float totale_acconti = 0;

        // righe della parte descrittiva della fattura per pagina
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;

        // qui calcoliamo quante pagine saranno necessarie
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // First pass over the movements, used only to size the document. It must split
        // descriptions exactly as the drawing loop does, with the same markers and width, or the
        // page count and the rows actually drawn will disagree.
        for (int i = 0; i < len; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            String descrizione;
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            } else {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }

            // A description longer than 76 characters counts as several rows, e.g. 160 characters
            // gives 3 rows.
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

            if (mov.isAcconto()) {
                // Advance payments are totalled so they can be subtracted from the net amount on
                // the last page.
                totale_acconti += mov.getImporto();
            }
        }
        // One footnote line is dropped unless both exemption markers occur, so the table gains a
        // row. With both notes present only 14 rows fit.
        if (!(bCE10 && bCE15)) {
            RIGHE_PER_PAGINA++;
        }

        // Pages = ceil(total description rows / rows per page), e.g. 31 rows at 15 per page gives
        // 3 pages. With no movements this is 0, the page loop never runs and the PDF gets no
        // pages.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        PDFJob job = new PDFJob(fos, "Avviso di fattura numero " + avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();

        // prepara i dati fissi
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;
        int MARGIN = 20;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        // Rows of a movement that did not fit on the current page are carried here and printed at
        // the top of the next page. The movement's amount is also held back until its last row is
        // printed.
        ArrayList<String> descrizione_strings_next_page = new ArrayList();
        float importo_next_page = -1;
        // indica se un movimento spezzato ha un importo da stampare sulla pagina successiva
        boolean importo_next_page_presente = false;


        float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
        float IVA = avviso_fattura.getIVA();
        float totaleFattura = avviso_fattura.getImportoTotale()+contributoPrevidenza+IVA+avviso_fattura.getBollo();
        float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
        float nettoDaVersare = totaleFattura-ritenutaAcconto;

        int first_mov_index;
        // Index of the last movement whose amount has been printed. The next page resumes from the
        // movement after it.
        int indice_ultimo_mov_inserito = -1;
        // Every page repeats the header, the client box, the footnotes and the summary labels.
        // Only the last page shows the summary amounts.
        for (int p = 1; p <= num_of_pages; p++) {
            int num_righe_mov_inserite = 0;
            // Page 1 uses the graphics obtained before the loop. Each following page asks the job
            // for a fresh one, and each page's graphics is disposed at the end of the loop.
            if (p > 1) {
                // altre pagine
                g = job.getGraphics();
            }

            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
            }

            int y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN+5, y);
            if (d.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN+5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (d.getFax() != null) {
                g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
            } else {
                g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);
            }
            if (d.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
            }
            if (d.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
            }
            y += 11;
            g.drawString("P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y);

            // The client block is placed at a fixed offset. It does not depend on how many
            // optional lines the company header used.
            y = MARGIN + 113;
            // Dati Cliente
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // Only the client's VAT number is tested for empty; a null value would throw here and
            // at the withholding check below.
            if (!c.getPI().isEmpty()) {
                g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            } else {
                g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            }
            y += 4;
            // recinto cliente
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);


            // Dati fattura
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.drawString("Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" del "+df.format(avviso_fattura.getData().getTime()), MARGIN, y);
            // inizio recinto fattura
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
            g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);

            // Note a piè di pagina
            int row_y = heightA4-265;
            int line_y = row_y;
            // The shaded area behind the footnotes grows upward by 10 points for each note type
            // present.
            if (bCE10) {
                line_y -= 10;
            }
            if (bCE15) {
                line_y -= 10;
            }
            if (bCE10 || bCE15) {
                // riga chiara dietro alle note
                g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
                g.setColor(Color.BLACK);                
            }
            if (bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
            }
            

            // Parte centrale
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);

            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN+5, y+30);
            g.drawString("Importo", widthA4-MARGIN-95, y+30);

            // elenco movimenti
            g.setFont(Consts.FONT_TABELLA);
            int mov_y = y + 50;
            String s, importo;
            for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
                if (i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // Finishes a movement split across pages: its amount goes beside the last carried-over
            // row. Because it was not counted before, the resume index moves on by one here.
            if (importo_next_page_presente) {
                importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            first_mov_index = indice_ultimo_mov_inserito + 1;
            descrizione_strings_next_page = new ArrayList();
            importo_next_page = -1;
            importo_next_page_presente = false;
            // Fills rows until the page limit is reached. A movement that starts on this page but
            // overflows sends its remaining rows to the carry-over list and stops the loop.
            for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                String descrizione;
                if (ce == null) {
                    descrizione = mov.getDescrizione();
                } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                } else {
                    descrizione = mov.getDescrizione() + "**";
                }
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                boolean movimento_completato = true;

                for (int j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0) {
                        mov_y += 20;
                    }
                    // Rows past the limit are not drawn but queued for the next page. mov_y still
                    // advances for them, which has no visible effect because nothing is drawn
                    // there.
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        num_righe_mov_inserite++;
                    } else {
                        // mandiamo via le righe 'slittate'
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }

                // The amount is printed only when the whole description fit, so an amount always
                // sits beside the final row of its movement.
                if (movimento_completato) {
                    // l'importo lo inseriamo solo se abbiamo inserito tutte le parti relative a questo movimento
                    if (mov.isAcconto()) {
                        // Advance payments are shown negated, because they reduce what is owed.
                        importo = numFormat2Dec.format(-mov.getImporto());
                    } else {
                        importo = numFormat2Dec.format(mov.getImporto());
                    }
                    int importoLen = importo.length();
                    // Right-alignment assumes roughly 6 points per character, e.g. "1.234,50" (8
                    // characters) starts 48 points left of the right edge.
                    g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                    mov_y += 20;
                    indice_ultimo_mov_inserito = i;
                } else {
                    importo_next_page_presente = true;
                    if (mov.isAcconto()) {
                        importo_next_page = -mov.getImporto();
                    } else {
                        importo_next_page = mov.getImporto();
                    }
                }
            }

            // Stampa riassunto
            int start_y = heightA4-265+20;
            s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);

            // Previdenziale
            start_y += 20;
            if (avviso_fattura.getPercentualePrevidenza() > 0) {
                if (d.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
                } else {
                    s = "Contributo INPS "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
                }
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
                start_y += 20;
            }

            // IVA
            s = "IVA "+numFormat.format(avviso_fattura.getPercentualeIVA())+"%";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
            start_y += 20;
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);


            // Withholding tax is shown only for clients with a VAT number. However, nettoDaVersare
            // always subtracts ritenutaAcconto whether or not this row is shown.
            if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0) {
                start_y += 20;
                s = "Ritenuta Acconto " + numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto())+"%";
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(ritenutaAcconto);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
            }

            // Netto da versare
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                // Net amount = total invoice - withholding - advances already received, e.g. 1220
                // - 200 - 300 = 720.
                s = numFormat2Dec.format(nettoDaVersare-totale_acconti);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
            // fine riepilogo a destra
            g.drawLine(widthA4-MARGIN-100, y+15,
                    widthA4-MARGIN-100, start_y+5);
            g.drawLine(widthA4-MARGIN, y+200,
                    widthA4-MARGIN, start_y+5);
            int newY = start_y + 25;

            // note sul bollo
            if (avviso_fattura.getBollo()>0) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                if (d.getBolloVirtuale()) {
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                } else {
                    g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
                }
                newY += 12;
            }
            // importantissima precisazione se l'operazione ha esigibilità differita
            if (avviso_fattura.isEsigibilitaDifferita()) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
            }

            // Pagamenti
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y+53);
            g.drawString("Banca:", MARGIN, start_y+65);
            g.drawString("IBAN:", MARGIN, start_y+77);
            String note = avviso_fattura.getNote();
            if (note != null) {
                g.drawString("Note:", MARGIN, start_y+93);
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN+105, start_y+53);
            // Bank and IBAN set on the notice take precedence over the company's defaults.
            g.drawString((avviso_fattura.getBanca()!=null)?avviso_fattura.getBanca():d.getBanca(), MARGIN+35, start_y+65);
            g.drawString((avviso_fattura.getIBAN()!=null)?avviso_fattura.getIBAN():d.getIBAN(), MARGIN+35, start_y+77);
            if (note != null) {
                // spezza le note in righe
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                // newY is reset here to follow the notes. The deferred-VAT and stamp-duty lines
                // drawn earlier at start_y+25 and below are not moved.
                newY = start_y + 93;
                for (int i=0; i < note_split.size(); i++) {
                    g.drawString(note_split.get(i), MARGIN+35, newY);
                    newY += 10;
                }
            }

            if (num_of_pages > 1) {
                //  Info pagine
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN); 
            }

            g.dispose();
        }

        // The stream is closed only on the normal path. An exception while drawing leaves fos
        // open.
        job.end();
        fos.close();
        return true;
    }

    // Renders a credit note to a multi-page PDF at path; returns false only when the file cannot
    // be opened, after showing an error dialog. Other IO errors propagate to the caller.
    private boolean generaPDFNotaDiCreditoExMinimi(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		// Credit notes dated before Consts.CAL_INIZIO_2012 are delegated entirely to
		// generaPDFNotaDiCreditoMinimiPre2012; this branch covers only later dates.
		if (ndc.getData().before(Consts.CAL_INIZIO_2012))
		{
			return generaPDFNotaDiCreditoMinimiPre2012(d, c, path, ndc, movimenti);
		}
		else
		{
			File file = new File(path);
			FileOutputStream fos;
			try
			{
				fos = new FileOutputStream(file);
			} catch(FileNotFoundException e)
			{
				JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
				return false;
			}

    		boolean bCE10 = false, bCE15 = false;
    		// A page holds 14 description rows of at most 76 characters each. One row is added
    		// back below when fewer than both exemption footnotes are used, because the footnote
    		// band takes less space.
    		int RIGHE_PER_PAGINA = 14, MAX_CARATTERI_PER_RIGA = 76;
    		int len = movimenti.size();
        	int num_of_descr_rows = 0;
        	// First pass: count the wrapped description rows across all movements to size the page
        	// count, and note which exemption markers appear so the footnotes can be laid out.
        	for(int i=0; i<len; i++)
        	{
        		Movimento mov = movimenti.get(i);
        		String ce = mov.getCodiceEsenzione(), descrizione;
        		if (ce == null)
        		{
            		descrizione = mov.getDescrizione();
        		}
        		else
        		{
	        		// Any exemption code other than this exact string is treated as the art. 15
	        		// case and gets the "**" marker. The same rule is repeated in the drawing loop
	        		// and must stay in sync with this one.
	        		if (ce.equals("Esenzione IVA (Art. 10)"))
	        		{
	        			descrizione = mov.getDescrizione() + "*";
	        			bCE10 = true;
	        		}
	        		else
	        		{
	        			descrizione = mov.getDescrizione() + "**";
	        			bCE15 = true;
	        		}
        		}
        		num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        	}
        	// The condition is true unless both markers occur. With one or no footnote the page
        	// takes 15 rows, and with both it takes 14.
        	if (!bCE10 || !bCE15)
        	{
        		RIGHE_PER_PAGINA++;
        	}
        	// Ceiling division, for example 30 rows at 14 per page gives 3 pages. With no
        	// movements num_of_descr_rows is 0, so no page is drawn and the resulting PDF has no
        	// pages.
        	int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        	
            PDFJob job = new PDFJob(fos, "Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
            PDFInfo info = job.getPDFDocument().getPDFInfo();
            info.setAuthor(d.getDenominazione());
    		info.setCreator("Personal Invoicer Pro");
            Graphics g = job.getGraphics();

            int widthA4 = job.getPageDimension().width;
            int heightA4 = job.getPageDimension().height;
            int y, MARGIN = 20;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            NumberFormat numFormat = NumberFormat.getInstance();
            NumberFormat numFormat2Dec = NumberFormat.getInstance();
            numFormat2Dec.setMinimumFractionDigits(2);
            
        	int mov_y, start_y, l;
        	String s;
        	ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
        	// A value of -1 means no movement was split across the page break. The carry-over test
        	// looks at the carried rows, so a split movement of any amount gets it printed.
        	float importo_next_page = -1;
        	ImageIcon icon;

            // Dati della nota di credito
            float contributoPrevidenza = ndc.getContributoPrevidenza(),
            	  IVA = ndc.getIVA(), totaleFattura = ndc.getImportoTotale() + contributoPrevidenza + IVA,
            	  nettoDaVersare = totaleFattura;

    		// Index of the last movement whose amount was printed. The next page resumes from the
    		// following index.
    		int indice_ultimo_mov_inserito = -1;
    		
    		for(int p=1; p<=num_of_pages; p++)
            {
    			int num_righe_mov_inserite = 0;

    			// job.getGraphics() begins a new page. Page 1 reuses the Graphics object obtained
    			// before the loop, and each page's Graphics is disposed at the end of its
    			// iteration.
    			if (p > 1)
    			{
    				g = job.getGraphics();
    			}
    			
            	// Inserisco il logo della Ditta
            	icon = Utils.getLogo(this, d.getPI(), 250, 95);
        		if (icon != null)
        		{
                	int iconWidth = icon.getIconWidth();
                	int iconHeight = icon.getIconHeight();
                    // The logo is right-aligned against the top margin, scaled to fit within
                    // 250x95.
                    g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
                }
                
                // Dati della Ditta
                y = MARGIN+13;
                
                g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
                g.drawString(d.getDenominazione(), MARGIN+5, y);
                if (d.getSottotitolo() != null)
                {
                    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                    y += 12;
                	g.drawString(d.getSottotitolo(), MARGIN+5, y);
                    y += 4;
                }
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                y += 16;
                g.drawString(d.getIndirizzo(), MARGIN+5, y);
                y += 14;
                g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN+5, y);
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 16;
                if (d.getFax() != null)
                {
                	g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN+5, y);
                }
                else
                {
                	g.drawString("Tel.  " + d.getTelefono(), MARGIN+5, y);
                }
                if (d.getEmail() != null)
                {
                    y += 11;
                	g.drawString("E-mail  " + d.getEmail(), MARGIN+5, y);
                }
                if (d.getSito() != null)
                {
                    y += 11;
                	g.drawString("Sito WEB  " + d.getSito(), MARGIN+5, y);
                }
                y += 11;
                g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN+5, y);
                
                // Dati del Cliente
                y = MARGIN+113;
                g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
                g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
                g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
                y += 16;
                g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
                y += 13;
                g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
                g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
                y += 16;
                // getPI() is dereferenced directly, so the client's P.I. must never be null; an
                // empty string selects the C.F.-only line.
                if (!c.getPI().isEmpty())
                {	
                	g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                }
                else
                {
                	g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
                }
                y += 4;
                // The four lines box the client block from MARGIN+100 down to the final y, which
                // grows with the optional lines above.
                g.drawLine(widthA4 - MARGIN - 250, MARGIN+100, widthA4 - MARGIN, MARGIN+100);
                g.drawLine(widthA4 - MARGIN, MARGIN+100, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
                g.drawLine(widthA4 - MARGIN - 250, MARGIN+100, widthA4 - MARGIN - 250, y);
                
                // Dati della nota di credito
                g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
                g.drawString("Nota di credito numero " + ndc.getNumero() + "/" + ndc.getAnno() + " del " + df.format(ndc.getData().getTime()), MARGIN, y-12);
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("(relativa alla fattura numero " + ndc.getNumeroFattura() + "/" + ndc.getAnnoFattura() + " del " + df.format(ndc.getDataFattura().getTime()) + ")", MARGIN, y);
                g.drawLine(MARGIN, y+15, widthA4 - MARGIN, y+15);
                g.drawLine(MARGIN, y+15, MARGIN, heightA4 - 260);
                g.drawLine(widthA4 - MARGIN, y+15, widthA4 - MARGIN, heightA4 - 260);
                g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);                        
                
                // Note dell'eventuale codice di esenzione dall'IVA
                int row_y = heightA4 - 265;
                int line_y = row_y;
                if (bCE10)
                {
                	line_y -= 10;
                }
                if (bCE15)
                {
                	line_y -= 10;
                }
                if (bCE10 || bCE15)
                {
                    g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                	g.setColor(Color.LIGHT_GRAY);
                	g.fillRect(MARGIN+1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                	g.setColor(Color.BLACK);
                }
        		if (bCE15)
        		{
        	        g.setFont(Consts.FONT_TABELLA_SMALL);
        	    	g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
        	    	row_y -= 10;
        		}
        		if (bCE10)
        		{
        	        g.setFont(Consts.FONT_TABELLA_SMALL);
        	    	g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
        		}

                // Prestazioni
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(MARGIN+1, y+16, widthA4 - MARGIN*2 - 2, 18);
                g.setColor(Color.BLACK);
                g.drawLine(MARGIN, y+35, widthA4 - MARGIN, y+35);
                g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
                g.drawString("Descrizione", MARGIN + 5, y+30);
                g.drawString("Importo", widthA4 - MARGIN - 95, y+30);

                mov_y = y + 50;
                g.setFont(Consts.FONT_TABELLA);
                
                // Draw the continuation lines of a movement that overflowed the previous page.
                // These count toward this page's row limit.
                for(int i=0; i<descrizione_strings_next_page.size(); i++)
                {
                	if (i > 0)
                	{
                		mov_y += 20;
                	}
                	g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                	num_righe_mov_inserite++;
                }            	
            	if (!descrizione_strings_next_page.isEmpty())
            	{
            		String importo = numFormat2Dec.format(importo_next_page);
                    int importoLen = importo.length();
                    // Amounts are right-aligned with an approximation of 6 points per character,
                    // not measured font metrics.
                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
                	mov_y += 20;
            		// The carried movement is now complete, so advance past it before resuming.
            		indice_ultimo_mov_inserito++;
            	}

        		int first_mov_index = indice_ultimo_mov_inserito + 1;
            	descrizione_strings_next_page = new ArrayList<String>();
            	importo_next_page = -1;

            	// The loop stops at the row limit. A movement whose rows do not all fit is still
            	// iterated: its leftover rows go to descrizione_strings_next_page and its amount
            	// is deferred, and the next page restarts from the movement after the last
            	// completed one.
            	for (int i = first_mov_index; (num_righe_mov_inserite < RIGHE_PER_PAGINA) && (i<len); i++)            		
            	{
            		Movimento mov = movimenti.get(i);
            		String ce = mov.getCodiceEsenzione(), descrizione;
            		if (ce == null)
            		{
                		descrizione = mov.getDescrizione();
            		}
            		else
            		{
    	        		if (ce.equals("Esenzione IVA (Art. 10)"))
    	        		{
    	        			descrizione = mov.getDescrizione() + "*";
    	        		}
    	        		else
    	        		{
    	        			descrizione = mov.getDescrizione() + "**";
    	        		}
            		}
                    ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                    boolean movimento_completato = true;

                    for(int j=0; j<descrizione_strings.size(); j++)
                    {
                    	if (j > 0)
                    	{
                    		// mov_y advances even for rows that are not drawn, but this only
                    		// affects the amount position of movements that are not drawn on this
                    		// page.
                    		mov_y += 20;
                    	}
                    	if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
                    	{
                        	g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        	num_righe_mov_inserite++;
                    	}
                    	else
                    	{
                    		descrizione_strings_next_page.add(descrizione_strings.get(j));
                    		movimento_completato = false;
                    	}
                    }
                    if (movimento_completato)
                    {
	            		String importo = numFormat2Dec.format(mov.getImporto());
	                    int importoLen = importo.length();
	                    g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
	                	mov_y += 20;
	            		// This is updated only for fully printed movements, so a split movement is
	            		// resumed through the carry-over lists rather than being re-rendered.
	            		indice_ultimo_mov_inserito = i;
                    }
                    else
                    {
                    	importo_next_page = mov.getImporto();
                    }
            	}

            	start_y = heightA4 - 245;
            	s = "Imponibile Prestazioni";
                l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            	// The summary labels appear on every page, while the amounts are printed only on
            	// the last page.
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(ndc.getImportoTotale());
	            	l = s.length();
	                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            	}
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;

                // The pension contribution row appears only when its percentage is positive, which
                // shifts every following row down by 20.
                if (ndc.getPercentualePrevidenza() > 0)
                {
                	if (d.getPrevidenza().equals("CON_CASSA"))
                	{
                    	s = "Contributo cassa di previdenza " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                	}
                	else
                	{
                    	s = "Contributo INPS " + numFormat.format(ndc.getPercentualePrevidenza()) + "%";
                	}
                    l = s.length();
                	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
        			if (p == num_of_pages)
        			{
        				s = numFormat2Dec.format(contributoPrevidenza);
        				l = s.length();
        				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
        			}
        			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
        			start_y += 20;
                }

            	s = "IVA " + numFormat.format(ndc.getPercentualeIVA()) + "%";
                l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
    			if (p == num_of_pages)
    			{
    				s = numFormat2Dec.format(IVA);
    				l = s.length();
    				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
    			}
    			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
                
            	s = "Totale Nota di Credito";
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(totaleFattura);
	            	l = s.length();
	                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            	}
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
                
            	g.setColor(Color.LIGHT_GRAY);
            	g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            	g.setColor(Color.BLACK);
                g.setFont(Consts.FONT_TABELLA_BOLD);
            	s = "NETTO DA VERSARE (S.E. & O.)";
                l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(nettoDaVersare);
	            	l = s.length();
	                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            	}
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

            	g.drawLine(widthA4 - MARGIN - 100, y+15, widthA4 - MARGIN - 100, start_y + 5);
                // This right border starts at y+200 rather than y+15; the upper part is covered by
                // the drawLine at y+15 only if the table's right edge was drawn earlier at line
                // 206.
                g.drawLine(widthA4 - MARGIN, y+200, widthA4 - MARGIN, start_y + 5);

                // Pagamento
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Modalità di pagamento:", MARGIN, start_y + 53);
                g.drawString("Banca:", MARGIN, start_y + 65);
                g.drawString("IBAN:", MARGIN, start_y + 77);
                String note = ndc.getNote();
                if (note != null)
                {
                	g.drawString("Note:", MARGIN, start_y + 93);
                }
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            	g.drawString(ndc.getModalitaPagamento(), MARGIN+105, start_y + 53);
            	// The bank and IBAN stored on the credit note take precedence, and the firm's
            	// defaults are used only when these are null.
            	g.drawString(ndc.getBanca() != null ? ndc.getBanca() : d.getBanca(), MARGIN+35, start_y + 65);
            	g.drawString(ndc.getIBAN() != null ? ndc.getIBAN() : d.getIBAN(), MARGIN+35, start_y + 77);
                if (note != null)
                {
                	// Notes wrap at 100 characters per line with a 10-point spacing, and have no
                	// bound on how many lines they can take.
                	ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                	int newY = start_y + 93;
                	for(int i=0; i<note_split.size(); i++)
                	{
                		g.drawString(note_split.get(i), MARGIN+35, newY);
                		newY += 10;
                	}
                }
                if (num_of_pages > 1)
                {
                	g.setFont(Consts.FONT_FATTURA_SMALLER);
                	g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
                }
                g.dispose();
            }
            // job.end() finishes the PDF before the stream is closed. If an exception is thrown
            // before this point, fos is never closed.
            job.end();

            fos.close();
		}
		return true;
	}
	
	/**
	 * Writes a debit note PDF to path, one page per block of description rows. Notes dated before
	 * the start of 2012 are delegated to the pre-2012 layout. Returns false, with an error dialog
	 * already shown, only when the file cannot be opened; other I/O errors propagate.
	 */
	private boolean generaPDFNotaDiDebitoExMinimi(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException
	{
		if (ndd.getData().before(Consts.CAL_INIZIO_2012))
			return generaPDFNotaDiDebitoMinimiPre2012(d, c, path, ndd, movimenti);
		
		FileOutputStream fos;
    	File file = new File(path);
    	try
    	{
    		fos = new FileOutputStream(file);
    	}
    	catch(FileNotFoundException e)
    	{
    		JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	
    	boolean bCE10 = false;
    	boolean bCE15 = false;
    	int RIGHE_PER_PAGINA = 14; // numero di righe di descrizione nella tabella per ogni pagina
    	final int MAX_CARATTERI_PER_RIGA = 76; // numero massimo di caratteri per ogni riga nella descrizione della tabella
    	int len = movimenti.size();
    	int num_of_descr_rows = 0;
    	// First pass over the movements only counts wrapped description rows and records which
    	// exemption footnotes appear, so the page count is known before drawing starts. The
    	// suffixes must match the ones added in the drawing loop, or the count and the layout
    	// disagree.
    	for (int i = 0; i < len; i++)
    	{
    		Movimento mov = movimenti.get(i);
    		String ce = mov.getCodiceEsenzione();
    		String descrizione;
    		if (ce == null)
    			descrizione = mov.getDescrizione();
    		else
        		if (ce.equals("Esenzione IVA (Art. 10)"))
        		{
        			descrizione = mov.getDescrizione() + "*";
        			bCE10 = true;
        		}
        		else 
        		{
        			descrizione = mov.getDescrizione() + "**";
        			bCE15 = true;
        		}
        	num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
    	}
    	
    	// se non sono presenti entrambe le note di esenzione in fondo alla tabella resta spazio per un'ulteriore riga
    	if (!bCE10 || !bCE15)
    		RIGHE_PER_PAGINA++;
    	
    	// Ceiling division computed in float: 29 description rows at 15 per page gives ceil(1.93)
    	// = 2 pages. With no movements the count is 0, the page loop never runs and the PDF has no
    	// pages.
    	int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

		PDFJob job = new PDFJob(fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
    	NumberFormat numFormat2Dec = NumberFormat.getInstance();
    	numFormat2Dec.setMinimumFractionDigits(2);
    	
    	// Rows that overflow the current page are carried over and drawn first on the next one. A
    	// movement's amount is drawn only on the page where its last row lands.
    	ArrayList<String> descrizione_strings_next_page = new ArrayList<String>(); // se una descrizione è troppo lunga lo split in più righe viene effettuato a pagina già iniziata: le righe che traboccano dalla pagina nella quale si sta scrivendo vanno mantenute qui per essere sistemate nella pagina successiva, non appena creata
    	// -1 means nothing is pending. The test below looks at the carried rows, so a pending
    	// amount of zero or less is drawn too.
    	float importo_next_page = -1; // se la riga che traboccava (vedi sopra) era l'ultima di un movimento il suo importo va impostato qui per essere sistemato nella pagina successiva, non appena nuova 
    	
    	float contributoPrevidenza = ndd.getContributoPrevidenza();
    	float IVA = ndd.getIVA();
    	float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza + IVA;
    	// No withholding is subtracted, so the net to pay always equals the total.
    	float nettoDaVersare = totaleFattura;
    	
    	int indice_ultimo_mov_inserito = -1;
    	
    	for (int p = 1; p <= num_of_pages; p++) 
    	{
    		int num_righe_mov_inserite = 0;

    		// The previous page's Graphics was disposed at the end of its iteration, and each
    		// getGraphics call starts a new PDF page.
    		if (p > 1) // se non è la prima pagina bisogna ricreare l'oggetto Graphics perché quello della pagina precedente è stato rilasciato
    			g = job.getGraphics();
        	
        	ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
        	if (icon != null)
        	{
        		int iconWidth = icon.getIconWidth();
        		int iconHeight = icon.getIconHeight();
        		g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
        	}
        	
            int y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN + 5, y);
            if (d.getSottotitolo() != null)
            {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
    		    g.drawString(d.getSottotitolo(), MARGIN + 5, y);
    		    y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            y += 14;
		    g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
		    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		    y += 16; 
		    if (d.getFax() != null)
		        g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
		    else
		        g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
		    if (d.getEmail() != null)
		    {
		        y += 11;
		        g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
		    }
		    if (d.getSito() != null)
		    {
		        y += 11;
		        g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
		    }
		    y += 11;
		    g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);
            
		    // The client block is anchored at a fixed height, independent of how many optional
		    // company lines were drawn above; y then continues from here to place the box and the
		    // note title.
		    y = MARGIN + 113;
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
		    g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
		    y += 16;
		    g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
		    y += 13;
		    g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
		    y += 16;
		    if (!c.getPI().isEmpty())
		    	g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
		    else
		        g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
		    
		    y += 4;
		    g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
		    g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
		    g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
		    g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
		    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " del " + df.format(ndd.getData().getTime()), MARGIN, y - 12);
		    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		    g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);
    		
	        // TABELLA - Linea perimetrale
		    g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
		    // The table's bottom edge is fixed at 260 points above the page bottom; the footnotes
		    // and the totals box are laid out relative to that line.
		    g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
		    g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
		    g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);
		    
		    // Settaggio coordinate riga
		    int row_y = heightA4 - 265;
		    // Each footnote present takes 10 points, so the shaded footnote band starts 10 or 20
		    // points above the first row baseline.
		    int line_y = row_y;
		    if (bCE10)
		    	line_y -= 10;
		    if (bCE15)
		    	line_y -= 10;
		    
		    // Nota
		    if (bCE10 || bCE15)
		    {
			    g.drawLine(MARGIN, line_y , widthA4 - MARGIN - 100, line_y);
			    g.setColor(Color.LIGHT_GRAY);
			    g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
			    g.setColor(Color.BLACK);
		    }
		    // The art. 15 note is drawn on the bottom row, so when both notes appear the art. 10
		    // note sits 10 points above it.
		    if (bCE15)
		    {
			    g.setFont(Consts.FONT_TABELLA_SMALL);
			    g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
			    row_y -= 10;
		    }
		    if (bCE10)
		    {
			    g.setFont(Consts.FONT_TABELLA_SMALL);
			    g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
		    }
        	
		    // TABELLA - Intestazione
        	g.setColor(Color.LIGHT_GRAY);
        	g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
        	g.setColor(Color.BLACK);
        	g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
        	g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
        	g.drawString("Descrizione", MARGIN + 5, y + 30);
        	g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
        	
        	// Inizio elenco dei movimenti
        	g.setFont(Consts.FONT_TABELLA);
        	// First movement row baseline, 15 points under the header separator line.
        	int mov_y = y + 50;
        	
        	/* inserisce la descrizione non inserita nella pagina precedente di un movimento di cui una parte è stata mantenuta per la pagina corrente. Shifta la y */
        	for (int i = 0; i < descrizione_strings_next_page.size(); i++)
        	{
        		// Carried-over rows continue on one movement, so only rows after the first move
        		// down 20 points.
        		if (i > 0)
        			mov_y += 20;
        		g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
        		num_righe_mov_inserite++;
        	}
        	/* inserisce l'importo del movimento la cui descrizione è stata completata qui sopra. Shifta la y */
        	if (!descrizione_strings_next_page.isEmpty())
        	{
        		String importo = numFormat2Dec.format(importo_next_page);
        		int importoLen = importo.length();
    			g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
    			mov_y += 20;
    			// The carried-over movement is now complete. This relies on the previous page
    			// having left indice_ultimo_mov_inserito on the movement before it.
    			indice_ultimo_mov_inserito++;
    		}
        	
        	/*
        	 * Il primo movimento da inserire nella pagina corrente è quello
        	 * successivo all'ultimo inserito; si azzerano le righe e l'importo
        	 * rimandati alla pagina successiva.
        	 */
        	int first_mov_index = indice_ultimo_mov_inserito + 1;
        	// Cleared only after the carried-over rows are drawn. A movement that overflows again
        	// on this page refills these fields for the next one.
        	descrizione_strings_next_page = new ArrayList<String>();
        	importo_next_page = -1;
        	// Stops when the page's row quota is used up. A movement that starts here still has
        	// all its rows examined, and the surplus rows go to the next page.
        	for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++)
        	{
        		Movimento mov = movimenti.get(i);
        		String ce = mov.getCodiceEsenzione();
        		String descrizione;
        		if (ce == null)
        			descrizione = mov.getDescrizione();
        		else
            		if (ce.equals("Esenzione IVA (Art. 10)"))
            			descrizione = mov.getDescrizione() + "*";
            		else 
            			descrizione = mov.getDescrizione() + "**";
            	ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
	        	
            	// Becomes false as soon as one row does not fit; the index of the last inserted
            	// movement is then left unchanged so the next page resumes after the carry-over.
            	boolean movimento_completato = true; // inizialmente assumiamo che il movimento corrente entri tutto nella pagina corrente, il controllo si ha nel ciclo sulle righe della descrizione
            	for (int j = 0; j < descrizione_strings.size(); j++)
            	{
            		// mov_y advances even for rows that are carried over, but those rows are not
            		// drawn on this page.
            		if (j > 0)
	        			mov_y += 20;
            		if (num_righe_mov_inserite < RIGHE_PER_PAGINA)
            		{
            			g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
            			num_righe_mov_inserite++;
            		}
            		/* se questa riga sfora il range della pagina la si mantiene da parte per inserirla nella pagina successiva */
            		else
            		{
            			descrizione_strings_next_page.add(descrizione_strings.get(j));
            			movimento_completato = false;
            		}
            	}            	
            	
        		if (movimento_completato)
        		{
	            	// l'importo del movimento 
	            	String importo = numFormat2Dec.format(mov.getImporto());
	            	int importoLen = importo.length();
	    			// Right-aligned by estimating 6 points per character rather than measuring the
	    			// font; "1.234,50" (8 characters) starts 48 points left of the right edge.
	    			g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
	    			
	    			mov_y += 20;
	    			// aggiornamento indice ultimo movimento inserito
	    			indice_ultimo_mov_inserito = i;
        		}
        		else
        			importo_next_page = mov.getImporto(); // importo memorizzato per inserirlo nella pagina successiva
            }
        	
        	// imponibile
        	int start_y = heightA4 - 245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(ndd.getImportoTotale());
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            
            // contributo alla cassa/ente di previdenza
            if (ndd.getPercentualePrevidenza() > 0)
            {
            	// Any setting other than "CON_CASSA" is labelled as an INPS contribution.
            	if (d.getPrevidenza().equals("CON_CASSA"))
            		s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
            	else
            		s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            	if (p == num_of_pages)
            	{
            		s = numFormat2Dec.format(contributoPrevidenza);
            		l = s.length();
            		g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            	}
            	g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }
            
            // IVA
            s = "IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(IVA);
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            // totale fattura
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            s = "Totale Nota di Debito";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(totaleFattura);
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            // netto da versare
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4 - MARGIN - 105 - (l * 6), start_y);
            if (p == num_of_pages)
            {
            	s = numFormat2Dec.format(nettoDaVersare);
            	l = s.length();
            	g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), start_y);
            }
            
            // linee di chiusura riquadro
            g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5); // linea orizzontale ultima riga
            g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5); // linea verticale divisoria righe sinistra
            // The right border is redrawn from y + 200 down to the bottom of the totals box,
            // extending the table outline around the totals.
            g.drawLine(widthA4 - MARGIN, y + 200, widthA4 - MARGIN, start_y + 5); // linea verticale divisoria a destra

            // etichette delle modalità di pagamento
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y + 53);
            g.drawString("Banca:", MARGIN, start_y + 65);
            g.drawString("IBAN:", MARGIN, start_y + 77);
            String note = ndd.getNote();
            // The notes label and text are drawn only when the note is non-null; an empty string
            // still prints the label.
            if (note != null)
            	g.drawString("Note:", MARGIN, start_y + 93);
            
            // dati modalità di pagamento
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 53);
            // The note's own bank and IBAN take precedence; the company's values are used when the
            // note's are null.
            g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 65);
            g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 77);
            if (note != null)
            {
            	// Notes wrap every 100 characters at 10 points per line, with no check against the
            	// page bottom.
            	ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
            	int newY = start_y + 93;
            	for (int i = 0; i < note_split.size(); i++)
            	{
            		g.drawString(note_split.get(i), MARGIN + 35, newY);
                	newY += 10;
            	}
            }
            
            // Fine Pagina
            if (num_of_pages > 1)
            {
	            g.setFont(Consts.FONT_FATTURA_SMALLER);
	            g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
            }
           
            g.dispose();

    	}
        
        // Ends the PDF job before the stream is closed. If an exception occurs while drawing, the
        // stream is left open.
        job.end();
        fos.close();
        return true;
	}

    private boolean generaPDFFatturaExMinimi(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {
        // Invoices dated before the start of 2012 use the older layout and never reach the code
        // below.
        if (fattura.getData().before(Consts.CAL_INIZIO_2012))
            return generaPDFFatturaMinimiPre2012(d, c, path, fattura, movimenti);

        File file = new File(path);
        FileOutputStream fos;
        try {
            // The error message hints that a file already open elsewhere is a common cause of this
            // failure; false is returned without creating any page.
            fos = new FileOutputStream(file);
        } catch (java.io.FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean bCE10 = false;  // Esenzione IVA, art. 10
        boolean bCE15 = false;  // No IVA, art.15
        float totale_acconti = 0;

        int RIGHE_PER_PAGINA = 14;  // CE10 and CE15
        int MAX_CARATTERI_PER_RIGA = 76;

        int len = movimenti.size();

        int num_of_descr_rows = 0;
        for (int i=0; i<len; i++) {
            Movimento mov = movimenti.get(i);

            String ce = mov.getCodiceEsenzione();
            String descrizione;
            if (ce == null) {
                descrizione = mov.getDescrizione();
            } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione()+"*";
                bCE10 = true;
            } else {
                descrizione = mov.getDescrizione()+"**";
                bCE15 = true;
            }

            // Rows are counted here with the same suffix and the same split width as the drawing
            // loop below, so the page count matches the rows actually drawn. Changing the suffix
            // or width in only one place breaks the page count.
            num_of_descr_rows += utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

            // Advances are summed as positive amounts here and subtracted from the net amount on
            // the last page, while each advance row shows its amount negated.
            if (mov.isAcconto())
                totale_acconti += mov.getImporto();
        }

        // Each exemption note takes one row at the bottom of the table, so when at most one of the
        // two notes is present the table gains a row. The condition is also true when neither note
        // is present, which gives 15 rows in that case too.
        if (!bCE10 || !bCE15)
            RIGHE_PER_PAGINA++;   // E' presente una sola nota

        // Page count rounds up rows over rows per page: 30 description rows at 15 rows per page
        // give ceil(2.0) = 2 pages, 31 rows give 3. With no movements the count is 0, the page
        // loop never runs and the file holds only what job.end() writes.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        // The title combines invoice number, year, firm and client name; it and the author are
        // written in the PDF info.
        PDFJob job = new PDFJob(fos, "Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");

        // Recupera il Graphics per scrivere sul pdf
        java.awt.Graphics g = job.getGraphics();

        final int widthA4 = (int)job.getPageDimension().getWidth();
        final int heightA4 = (int)job.getPageDimension().getHeight();
        final int MARGIN = 20;     // Utilizziamo 20 punti come margine

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);

        int mov_y, newY;
        int indice_ultimo_mov_inserito;
        int num_righe_mov_inserite;
        int first_mov_index;
        int row_y, line_y;
        int start_y;
        BufferedImage qr;
        String s;
        int i, j, l, y;

        // Lines of a description that did not fit on the previous page; they are drawn first on
        // the next page, before any new movement.
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();        // righe rimaste dalla pagina precedente
        // Amount of the movement whose description spilled over. It is printed beside the last
        // carried-over line and is then counted as completed.
        float importo_next_page = -1f;  // < 0 se non utilizzato

        float contributoPrevidenza = fattura.getContributoPrevidenza();
        float IVA = fattura.getIVA();
        // Total includes services, pension contribution, VAT and stamp duty. The withholding tax
        // is taken off only in the net amount.
        float totaleFattura = fattura.getImportoTotale() + contributoPrevidenza + IVA + fattura.getBollo();
        float ritenutaAcconto = fattura.getRitenutaAcconto();
        float nettoDaVersare = totaleFattura - ritenutaAcconto;

        indice_ultimo_mov_inserito = -1;

        // Aggiungi pagine fino a num_of_pages
        for (int p=1; p<=num_of_pages; p++) {

            num_righe_mov_inserite = 0;

            // The first page uses the Graphics obtained before the loop; each later call to
            // getGraphics starts a new page, and the previous one is closed by dispose at the end
            // of the loop.
            if (p > 1)
                g = job.getGraphics();

            ImageIcon icon = utils.Utils.getLogo(this, d.getPI(), 250, 95);
            if (icon != null) {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                // The logo sits right-aligned against the top margin; the firm's header text
                // starts on the left independently of the logo size.
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            // Titolo
            y = MARGIN + 13;
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN+5, y);
            if (d.getSottotitolo() != null) {
                g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }
            // Indirizzo Ditta
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN+5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (d.getFax() != null)
                g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
            else
                g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);
            if (d.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
            }
            if (d.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
            }
            y += 11;
            g.drawString("P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y);

            // Indirizzo Cliente
            y = MARGIN + 113;
            g.setFont(utils.Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(utils.Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
            g.setFont(utils.Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            if (! c.getPI().isEmpty())
                g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            else
                g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
            y += 4;
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);

            // Riquadro fattura
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_MEDIUM);
            // When an invoice notice exists, the invoice line is raised 12 points and the notice
            // reference goes on the baseline used otherwise.
            if (fattura.getNumeroAvvisoFattura() > 0) {
                g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y-12);
                g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("(Avviso di fattura numero "+fattura.getNumeroAvvisoFattura()+"/"+fattura.getAnnoAvvisoFattura()+" del "+df.format(fattura.getDataAvvisoFattura().getTime())+")", MARGIN, y);
            } else {
                g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y);
            }
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.drawLine(MARGIN, y+15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4-MARGIN, heightA4 - 260);

            // Note (ce10, ce15)
            row_y = heightA4 - 265;
            line_y = row_y;
            if (bCE10)
                line_y -= 10;
            if (bCE15)
                line_y -= 10;
            if (bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(java.awt.Color.LIGHT_GRAY);
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
                g.setColor(java.awt.Color.BLACK);
            }
            if (bCE15) {
                g.setFont(utils.Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
                row_y -= 10;
            }
            if (bCE10) {
                g.setFont(utils.Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
            }

            // 2. Intestazione tabella
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
            g.setColor(java.awt.Color.BLACK);
            g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
            g.setFont(utils.Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN + 5, y + 30);
            g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);

            // 3. Voci movimenti
            g.setFont(utils.Consts.FONT_TABELLA);
            mov_y = y + 50;
            for (int k=0; k<descrizione_strings_next_page.size(); k++) {
                if (k > 0)
                    mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(k), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // A carried-over movement is finished here, also an advance stored as a negative amount.
            if (!descrizione_strings_next_page.isEmpty()) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Right-aligned by an estimate of 6 points per character: "1.234,50" has 8
                // characters and starts 48 points left of the right edge minus 5.
                g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            // The index of the first movement not yet started on any page, from which this page
            // resumes.
            first_mov_index = indice_ultimo_mov_inserito + 1;

            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1f;

            // The row limit is only checked before a movement starts; once started, a movement's
            // extra lines are moved to descrizione_strings_next_page instead of being drawn.
            for (i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i<len; i++) {
                Movimento mov = movimenti.get(i);

                String ce = mov.getCodiceEsenzione();
                String descrizione;
                if (ce == null) {
                    descrizione = mov.getDescrizione();
                } else if (ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione()+"*";
                } else {
                    descrizione = mov.getDescrizione()+"**";
                }

                ArrayList<String> descrizione_strings = utils.Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                boolean movimento_completato = true;
                for (j = 0; j < descrizione_strings.size(); j++) {
                    if (j > 0)
                        mov_y += 20;

                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        num_righe_mov_inserite++;
                    } else {
                        // The y position still advances for lines that are not drawn, so the
                        // amount of a split movement is placed on the next page, not here.
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                if (movimento_completato) {
                    String importo;
                    if (mov.isAcconto())
                        importo = numFormat2Dec.format(-mov.getImporto());
                    else
                        importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                    mov_y += 20;
                    // Only a movement drawn in full counts as inserted; a split one is finished
                    // through importo_next_page on the following page.
                    indice_ultimo_mov_inserito = i;
                } else {
                    if (mov.isAcconto())
                        importo_next_page = -mov.getImporto();
                    else
                        importo_next_page = mov.getImporto();
                } // else continua dopo il ciclo ma senza passare al movimento successivo
            }

            start_y = heightA4 - 245;
            s = "Imponibile Prestazioni";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            // Labels appear on every page, but the values are printed only on the last page, since
            // the totals belong to the whole invoice.
            if (p == num_of_pages) {
                s = numFormat2Dec.format(fattura.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);

            start_y += 20;
            if (fattura.getPercentualePrevidenza() > 0) {
                if (d.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
                start_y += 20;
            }
            s = "IVA "+numFormat.format(fattura.getPercentualeIVA())+"%";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            start_y += 20;
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            // Withholding tax is shown only for a client with a VAT number and a positive rate.
            // The net amount always subtracts ritenutaAcconto, whether or not the row is shown.
            if (! c.getPI().isEmpty() && fattura.getPercentualeRitenutaAcconto() > 0) {
                start_y += 20;
                s = "Ritenuta Acconto "+numFormat.format(fattura.getPercentualeRitenutaAcconto())+"%";
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p == num_of_pages) {
                    s = numFormat2Dec.format(ritenutaAcconto);
                    l = s.length();
                    g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            }
            start_y += 20;
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(java.awt.Color.BLACK);
            g.setFont(utils.Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p == num_of_pages) {
                s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
                l = s.length();
                g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            // Linee verticali
            g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
            // The right border starts at y+200 because the part above it is already drawn by the
            // table frame.
            g.drawLine(widthA4-MARGIN    , y+200, widthA4-MARGIN    , start_y+5);

            // IMPOSTA DI BOLLO
            newY = start_y + 25;
            if (fattura.getBollo() > 0) {
                g.setFont(utils.Consts.FONT_FATTURA_SMALLER);
                if (d.getBolloVirtuale())
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                else
                    g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
                newY += 12;
            }

            // IVA ad esigibilita' differita
            if (fattura.isEsigibilitaDifferita()) {
                g.setFont(utils.Consts.FONT_FATTURA_SMALLER);
                g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
            }

            // 5. Info pagamento
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            // Payment lines use fixed offsets from start_y, independent of newY, so the stamp and
            // deferred VAT lines must stay within 25 to 53 points below the totals.
            g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y + 53);
            g.drawString("Banca:", MARGIN, start_y + 65);
            g.drawString("IBAN:", MARGIN, start_y + 77);
            String note = fattura.getNote();
            if (note != null)
                g.drawString("Note:", MARGIN, start_y+93);
            g.setFont(utils.Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 53);
            // Bank and IBAN on the invoice take priority; the firm's values are used only when the
            // invoice holds none.
            g.drawString((fattura.getBanca() != null) ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 65);
            g.drawString((fattura.getIBAN() != null) ? fattura.getIBAN() :  d.getIBAN(), MARGIN + 35, start_y + 77);
            if (note != null) {
                // Notes are wrapped every 100 characters, one line each 10 points down, with no
                // limit against the page bottom.
                ArrayList<String> note_split = utils.Utils.splitEveryNChars(note, 100);
                newY = start_y + 93;
                for (int k = 0; k < note_split.size(); k++) {
                    g.drawString(note_split.get(k), MARGIN + 35, newY);
                    newY +=10;
                }
            }

            if (num_of_pages > 1) {
                g.setFont(utils.Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4 - MARGIN-60, heightA4 - MARGIN);
            }

            if (mainFrame.getGenerateQR()) {
                // The QR code is built on every page from the client, the invoice and the gross
                // total, not the net amount.
                qr = generateQRCode(cliente, fattura, totaleFattura);
                g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
            }

            g.dispose();
        }

        // Ending the job writes out the document before the stream is closed; closing first would
        // cut the file short.
        job.end();

        // Chiude il file su disco
        fos.close();

        return true;

     }
    
    
    /**
     * Writes a multi-page quote PDF to path and returns true when done, or false after showing an
     * error dialog when the file cannot be opened for writing. Amounts in the totals box are
     * filled in only on the last page; earlier pages show the labels alone.
     */
    private boolean generaPDFPreventivoNuoviMinimi(String path, ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException  {
        
        File file = new File(path);
        
        FileOutputStream fos;
        
        try {
            fos = new FileOutputStream(file);
        }
        catch (FileNotFoundException ex)  {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+
                                                 file.getCanonicalPath()+"\n\n"+
                                                 "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", 
                                                 "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // First pass over the movements: it decides which exemption footnotes are needed, counts
        // the wrapped description rows and sums the advances, all before any page is drawn.
        boolean bCE10 = false, bCE15 = false;
        float totale_acconti = 0f;
        String descrizione;
        int RIGHE_PER_PAGINA = 14;
        int MAX_CARATTERI_PER_RIGA = 76;
        
        int len = movimenti.size();
        
        int num_of_descr_rows = 0;
        
        for (int i=0;i<len;i++)  {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();
            if (ce==null)
                descrizione = mov.getDescrizione();
            else {
                // Any non-null exemption code other than the Art. 10 text is marked "**", so it
                // falls under the art. 15 footnote.
                if (ce.equals("Esenzione IVA (Art. 10)"))  {
                    descrizione = mov.getDescrizione() + "*";
                    bCE10 = true;
                }
                else {
                    descrizione = mov.getDescrizione() + "**";
                    bCE15 = true;
                }
            }
            // This counts wrapped rows, not movements. A 150-character description at 76
            // characters per line adds 2 rows.
            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
            
            // Advances are summed here so the net amount can subtract them, and each one is
            // printed with a negative sign in the table.
            if (mov.isAcconto())
                totale_acconti += mov.getImporto();
        }
        
        // Each footnote takes 10 pixels of the area under the table. With fewer than both notes,
        // one more movement row fits on each page, so 14 becomes 15.
        if ((!bCE10) || (!bCE15))
            RIGHE_PER_PAGINA++;
        
        
        // This is a ceiling division: 31 rows at 15 per page gives 2.07, so 3 pages. With no
        // movements the result is 0 and the loop writes no pages.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue()/new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        

        PDFJob job = new PDFJob(fos, "Preventivo della ditta "+ditta.getDenominazione()+" al cliente "+cliente.getDenominazione()); 
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        
        Graphics g = job.getGraphics();
        
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;

        int MARGIN = 20;        

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        /////////////////////////////////////////////////////////////
        // definisco alcune variabili utilizzate nei cicli successivi
        /////////////////////////////////////////////////////////////
        Movimento mov;
        // These hold the state carried between pages. They keep the description lines that did not
        // fit and the amount of that split movement, which is printed on the next page. A value of
        // -1 means nothing is pending.
        ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
        float importo_next_page = -1f;
        float contributoPrevidenza = contr_prev;
        // The document total adds the pension contribution and the stamp duty to the taxable
        // amount passed in. The net amount printed later also subtracts the advances.
        float totaleFattura = tot + contributoPrevidenza + bollo;
        float nettoDaVersare = totaleFattura;
        int indice_ultimo_mov_inserito = -1;
        int y, line_y, row_y, start_y;
        
        ///////////////////////////////////////////////////////
        // inizio il ciclo di generazione delle pagine
        ///////////////////////////////////////////////////////
        for (int p=1;p<=num_of_pages;p++)  {
            
            int num_righe_mov_inserite = 0;

            // Each getGraphics call after the first opens a new PDF page. The first page uses the
            // context obtained before the loop, and dispose at the end of each iteration closes
            // the page.
            if (p>1)  {
                g = job.getGraphics();
            }

            /////////////////////
            // ***** LOGO ****** //
            /////////////////////
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if (icon!=null)  {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }

            ////////////////////////
            // DATI DITTA         //
            ////////////////////////
            y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN+5, y);
            if (ditta.getSottotitolo()!=null)  {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(ditta.getIndirizzo(), MARGIN+5, y);
            y += 14;
            // The postal code is formatted with the shared number format.
            g.drawString(nfCAP.format(ditta.getCAP())+" "+ditta.getComune()+" ("+ditta.getProvincia()+")", MARGIN+5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if (ditta.getFax()!=null)
                g.drawString("Tel.  "+ditta.getTelefono()+" - Fax  "+ditta.getFax(), MARGIN+5, y);
            else
                g.drawString("Tel.  "+ditta.getTelefono(), MARGIN+5, y);
            if (ditta.getEmail()!=null)  {
                y += 11;
                g.drawString("E-mail  "+ditta.getEmail(), MARGIN+5, y);
            }
            if (ditta.getSito()!=null)  {
                y += 11;
                g.drawString("Sito WEB  "+ditta.getSito(), MARGIN+5, y);
            }
            y += 11;
            g.drawString("P.I.  "+ditta.getPI()+" - C.F.  "+ditta.getCF(), MARGIN+5, y);

            ////////////////////
            // DATI CLIENTE   //
            ////////////////////
            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(cliente.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
            y += 16;
            g.drawString(cliente.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(cliente.getCAP())+" "+cliente.getComune()+" ("+cliente.getProvincia()+")", widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // When the client has an empty VAT number, only the tax code is shown.
            if (!cliente.getPI().isEmpty())
                g.drawString("P.I.  "+cliente.getPI()+" - C.F.  "+cliente.getCF(), widthA4-MARGIN-245, y);
            else
                g.drawString("C.F.  "+cliente.getCF(), widthA4-MARGIN-245, y);
            y += 4;

            // These four lines draw the box around the client block. Its lower edge follows y, so
            // the box grows with the optional lines above.
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
            
            //////////////////////
            // DATI DOCUMENTO   //
            //////////////////////
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            GregorianCalendar data = new GregorianCalendar(); 
            g.drawString("Preventivo del "+df.format(data.getTime()), MARGIN, y);
            
            /////////////////
            // DISEGNO C: //
            ////////////////
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
            g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);
            
            
            ////////////////////////
            // Esenzioni IVA  //
            ////////////////////////
            row_y = heightA4-265;
            // The grey footnote band starts 10 pixels higher for each note present, so its height
            // matches the number of notes drawn in it.
            line_y = row_y;
            if (bCE10)
                line_y -= 10;
            if (bCE15)
                line_y -= 10;
                    
            if (bCE10 || bCE15)  {
                g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
                
                //////////////////////////////////////////////
                // sfondo promemoria esenzioni iva
                //////////////////////////////////////////////
                g.setColor(Color.LIGHT_GRAY);
                // The band stops 100 pixels short of the right border so it stays clear of the
                // amounts column.
                g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
                g.setColor(Color.BLACK);
            }
            
            if (bCE15)  {    
                g.setFont(Consts.FONT_TABELLA_SMALL);
                // The art. 15 note is drawn at the lowest row, and the art. 10 note sits above it
                // when both are present.
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
                row_y -= 10;
            }

            if (bCE10)  {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
            }
            
            /////////////
            // TABELLA //
            /////////////
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN+5, y+30);
            g.drawString("Importo", widthA4-MARGIN-95, y+30);

            ///////////////////////////////
            // voci dell'elenco
            ///////////////////////////////
            
            g.setFont(Consts.FONT_TABELLA);
            
            int mov_y = y + 50;
            // Overflow lines from the previous page come first and count toward this page's row
            // limit.
            for (int i=0;i<descrizione_strings_next_page.size();i++)  {
                if (i>0)
                    mov_y += 20;
                g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // The carried amount is printed on the last overflow line. The index then moves past
            // the split movement so the loop below starts from the next one.
            if (!descrizione_strings_next_page.isEmpty())  {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Amounts are right-aligned with an assumed width of 6 pixels per character. For
                // example, "1.234,56" has 8 characters and starts 48 pixels left of the right edge
                // minus 25.
                g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                mov_y += 20;
                indice_ultimo_mov_inserito++;
            }
            
            int first_mov_index = indice_ultimo_mov_inserito+1;
            descrizione_strings_next_page = new ArrayList<>();
            importo_next_page = -1f;
            // This stops when the page reaches its row limit or the movements run out. A movement
            // that only partly fits is finished on the next page.
            for (int i=first_mov_index;num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len;i++)  {
                    
                mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();
                if (ce==null)
                    descrizione = mov.getDescrizione();
                else {
                    if (ce.equals("Esenzione IVA (Art. 10)"))  {
                        descrizione = mov.getDescrizione() + "*";
                    }
                    else {
                        descrizione = mov.getDescrizione() + "**";
                    }
                }
                ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
                // Once the row limit is hit, the remaining lines of this description are queued
                // for the next page. Its amount is then deferred as well, and the last-inserted
                // index is not advanced.
                boolean movimento_completato = true;
                for (int j=0;j<descrizione_strings.size();j++)  {
                    // Every line after the first moves down 20 pixels, even when it is queued.
                    // This only affects the y used for drawing on this page.
                    if (j>0)
                        mov_y += 20;
                    if (num_righe_mov_inserite < RIGHE_PER_PAGINA)  {
                        g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
                        num_righe_mov_inserite++;
                    }
                    else  {
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                
                // The amount goes on the baseline of the description's last line. Advances are
                // shown as negative values.
                if (movimento_completato)  {
                    String importo;
                    if (mov.isAcconto())
                        importo = numFormat2Dec.format(-mov.getImporto());
                    else
                        importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
                    mov_y += 20;
                    // The index of the last movement printed in full decides where the next page
                    // resumes.
                    indice_ultimo_mov_inserito = i;
                }
                else  {
                    if (mov.isAcconto())
                        importo_next_page = -mov.getImporto();
                    else
                        importo_next_page = mov.getImporto();
                }
            }
            
            ///////////////////////
            // calcolo del totale
            ///////////////////////
            start_y = heightA4-245;
            
            // Labels are right-aligned to end 105 pixels from the right margin, just left of the
            // 100-pixel amounts column, using the same 6-pixels-per-character estimate.
            String s = "Imponibile Prestazioni";
            int l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            
            if (p==num_of_pages)  {
                s = numFormat2Dec.format(tot);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            start_y += 20;
            

            //////////////////////
            // contributo previdenziale
            /////////////////////
            if (ditta.getPercentualePrevidenza() > 0f)  {
                // A pension scheme other than "CON_CASSA" is labelled as INPS.
                if (ditta.getPrevidenza().equals("CON_CASSA"))
                    s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                else
                    s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
                if (p==num_of_pages)  {
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
                start_y += 20;
            }

            //////////////////////
            // totale fattura
            /////////////////////
            s = "Totale Fattura";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p==num_of_pages)  {
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
            start_y += 20;
            
            //////////////////////////////////////
            // netto da versare
            //////////////////////////////////////
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
            if (p==num_of_pages)  {
                // The advances summed in the first pass are taken off here. For example, a total
                // of 1000 with 200 in advances prints 800,00.
                s = numFormat2Dec.format(nettoDaVersare-totale_acconti);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
    
            //////////////////
            // DISEGNO D: //
            //////////////////
            g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
            // The right border of the totals column starts at y+240, not y+15. The table outline
            // drawn above already covers the part higher up.
            g.drawLine(widthA4-MARGIN, y+240, widthA4-MARGIN, start_y+5);
            
            ///////////////////
            // righe informative
            ///////////////////
            
            g.setFont(Consts.FONT_FATTURA_SMALLER);
            g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y+25);
            g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y+37);
        
            // The stamp-duty line goes under the two fixed legal lines, 12 pixels apart.
            int newY = start_y + 49;
            
            if (bollo > 0f)  {
                if (ditta.getBolloVirtuale())
                    g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
                else
                    g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(bollo), MARGIN, newY);
                newY += 12;
            }
            
            
            ///////////////////
            // sezione Note
            ///////////////////
            if (note!=null)  {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
                g.drawString("Note:", MARGIN, start_y+108);
            }
            // The note text starts on the same baseline as the "Note:" label, 35 pixels to the
            // right. It is wrapped at 100 characters, 10 pixels per line, and is not limited by
            // the page height.
            if (note!=null)  {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                newY = start_y + 108;
                for (int i=0;i<note_split.size();i++)  {
                    g.drawString(note_split.get(i), MARGIN+35, newY);
                    newY += 10;
                }
            }
            
            
            //////////////////////////////
            // numero di pagina se le pagine sono più di una
            //////////////////////////////
            if (num_of_pages>1)  {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
            }
            
            /////////////////////////////////////////////////////////
            // chiusura della pagina corrente
            /////////////////////////////////////////////////////////
            g.dispose();
        }

        
        ///////////////////////////////
        // chiusura del job stampa PDF
        ///////////////////////////////
        job.end();
        // The stream is closed after job.end() so the PDF is fully written before the file is
        // released.
        fos.close();
        
        return true;
    }

	/**
	 * Writes the invoice notice as a paginated PDF to path. It returns false only when the file
	 * cannot be opened, after showing an error dialog. Later I/O errors are thrown.
	 */
	private boolean generaPDFAvvisoFatturaNuoviMinimi(Ditta d, Cliente c, String path,
			AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti)
			throws HeadlessException, IOException {
		
		File file = new File(path);
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() +
					"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
				
		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0;

		int RIGHE_PER_PAGINA = 14,
				MAX_CARATTERI_PER_RIGA = 76;
		int len = movimenti.size();
		int num_of_descr_rows = 0;

		// The first pass only counts wrapped description rows, to size the page count. It also
		// records which exemption markers the legend will need, and sums the advance payments to
		// subtract from the total.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			
			// Calcolo il totale righe di descrizione
			// tengo conto anche delle esenzioni
			
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			
			// The suffix rules here must match the second pass below. Otherwise the row count and
			// the rows actually drawn disagree. Any non-null code other than the Art. 10 text is
			// treated as the "**" kind.
			if (ce == null)
				descrizione = mov.getDescrizione();
			else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione() + "*";
				bCE10 = true;
			}
			else {
				descrizione = mov.getDescrizione() + "**";
				bCE15 = true;
			}
			
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
	
			if (mov.isAcconto())
				totale_acconti += mov.getImporto();
		}
		
		// The legend holds at most one line unless both exemption kinds occur, so the table gets
		// one more row. With no exemptions, or only one kind, a page holds 15 rows instead of 14.
		if (!bCE10 || !bCE15)
			RIGHE_PER_PAGINA++;
		
		// Pages are the description rows divided by rows per page, rounded up. For example, 30
		// rows at 14 per page gives 2.14, so 3 pages. With no movements this is 0, no page is
		// drawn and the job is ended empty.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() /
				new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

		PDFJob job = new PDFJob(fos, "Avviso di fattura numero " + avviso_fattura.getNumero() + "/" +
				avviso_fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());

		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		int widthA4 = job.getPageDimension().width,
				heightA4 = job.getPageDimension().height, MARGIN = 20;

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		// descrizione e importo di movimenti spostati in pagina successiva
		// in quanto non ancora completati
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		// -1 means no amount is carried to the next page. It is reset at every page together with
		// the carried description lines.
		float importo_next_page = -1;
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		// The total includes the pension contribution and the stamp duty on top of the taxable
		// amount.
		float totaleFattura = avviso_fattura.getImportoTotale() + contributoPrevidenza + avviso_fattura.getBollo();
		float nettoDaVersare = totaleFattura;
		// Index of the last movement whose amount has been printed. Each page resumes from the
		// movement after it.
		int indice_ultimo_mov_inserito = -1;

		for (int p = 1; p <= num_of_pages; p++) {
			
			int num_righe_mov_inserite = 0;
			
			// The first page uses the Graphics taken before the loop. Every later page asks the
			// job for a new one, because dispose() at the end of each pass closes that page.
			if (p > 1)
				g = job.getGraphics();
			
			// The logo is looked up by the company's VAT number for every page. A null icon simply
			// leaves the top-right corner empty.
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			
			if (icon != null) {
				int iconWidth = icon.getIconWidth(),
						iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}

			//set y just below the margin
			int y = MARGIN + 13;
			//set to FONT_FATTURA_DITTA_BIG font
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString(d.getDenominazione(), MARGIN + 5, y);
			// Stampo il sottotitolo
			if (d.getSottotitolo() != null) {
				//set to FONT_FATTURA_DITTA_SMALL font
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString(d.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}
			//set to FONT_FATTURA_DITTA_MEDIUM font
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString(d.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
			//set to FONT_FATTURA_DITTA_SMALL font
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null)
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
			else
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
			if (d.getEmail() != null) {
				y += 11;
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				//draw String on Graphics at (x=MARGIN+5,y=y)
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			y += 11;
			//draw String on Graphics at (x=MARGIN+5,y=y)
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

			// dati cliente

			y = MARGIN + 113;

			//set to FONT_FATTURA_CLIENTE_BIG font
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
			g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
			//set to FONT_FATTURA_CLIENTE_MEDIUM font
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
			g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
			y += 13;
			//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4
					- MARGIN - 245, y);
			//set to FONT_FATTURA_CLIENTE_SMALL font
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// An empty VAT number marks a private client, who is shown with the tax code only.
			// getPI() must not return null here.
			if (!c.getPI().isEmpty()) //e' una ditta
				//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				//draw String on Graphics at (x=widthA4 - MARGIN - 245,y=y)
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);

			y += 4;

			//draw Line on Graphics at (x=widthA4 - MARGIN - 250,y=MARGIN + 100)
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			//draw Line on Graphics at (x=widthA4 - MARGIN,y=MARGIN + 100)
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			//draw Line on Graphics at (x=widthA4 - MARGIN - 250,y=y)
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			//draw Line on Graphics at (x=widthA4 - MARGIN - 250,y=MARGIN + 100)
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);
			//set to FONT_FATTURA_DITTA_MEDIUM font
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			//draw String on Graphics at (x=MARGIN,y=y)
			g.drawString("Avviso di fattura numero " + avviso_fattura.getNumero() + "/" + avviso_fattura.getAnno() + " del " +
					df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			//draw Line on Graphics at (x=MARGIN,y=y + 15)
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			//draw Line on Graphics at (x=MARGIN,y=y + 15)
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			//draw Line on Graphics at (x=widthA4 - MARGIN,y=y + 15)
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			//draw Line on Graphics at (x=MARGIN,y=heightA4 - 260)
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

			// The exemption legend is stacked upward from the bottom of the table. Each present
			// kind takes 10 points. The gray box above it is sized to fit, so line_y must be
			// adjusted before the box is drawn.
			int row_y = heightA4 - 265;
			int line_y = row_y;
			
			if (bCE10)
				line_y -= 10;
			if (bCE15)
				line_y -= 10;

			// legenda richiedo dinamicamente spazio per collegenda esenzioni
			if (bCE10 || bCE15) {
				//draw Line on Graphics at (x=MARGIN,y=line_y)
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				//set to LIGHT_GRAY color
				g.setColor(Color.LIGHT_GRAY);
				//fill rect at (x=MARGIN + 1,y=line_y + 1) with width=widthA4 - MARGIN * 2 - 101 and height=heightA4
						//- 262 - line_y
				g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
				//reset to BLACK color
				g.setColor(Color.BLACK);
			}

			// The Art. 15 line is drawn at the lowest position and the Art. 10 line above it, so
			// the order of these two blocks sets the legend order.
			if (bCE15) {
				//set to FONT_TABELLA_SMALL font
				g.setFont(Consts.FONT_TABELLA_SMALL);
				//draw String on Graphics at (x=MARGIN + 5,y=row_y)
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
				row_y -= 10;
			}
			if (bCE10) {
				//set to FONT_TABELLA_SMALL font
				g.setFont(Consts.FONT_TABELLA_SMALL);
				//draw String on Graphics at (x=MARGIN + 5,y=row_y)
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}

			//set to LIGHT_GRAY color
			g.setColor(Color.LIGHT_GRAY);
			//fill rect at (x=MARGIN + 1,y=y + 16) with width=widthA4 - MARGIN * 2 - 2 and height=18
			g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
			//reset to BLACK color
			g.setColor(Color.BLACK);
			//draw Line on Graphics at (x=MARGIN,y=y + 35)
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			//set to FONT_INTESTAZIONE_TABELLA font
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			//draw String on Graphics at (x=MARGIN + 5,y=y + 30)
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			//draw String on Graphics at (x=widthA4 - MARGIN - 95,y=y + 30)
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
			//set to FONT_TABELLA font
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;
	
			// The leftover description lines of a movement split across pages are drawn first.
			// They count toward this page's row limit.
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0)
					mov_y += 20;
				//draw String on Graphics at (x=MARGIN + 5,y=mov_y)
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
			
			// The carried amount finishes the split movement, so the index advances past it as if
			// it had completed on the previous page (also an advance, stored as a negative amount).
			if (!descrizione_strings_next_page.isEmpty()) {
				
				String importo = numFormat2Dec.format(importo_next_page);
				//get String length
				int importoLen = importo.length();
				//draw importo on Graphics at (x=widthA4 - MARGIN - 5 - importoLen * 6,y=mov_y)
				g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}
			
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1;

			// This stops when the page's row budget is used up or the movements run out. A
			// movement that begins here but overflows is not marked as inserted.
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				
				if (ce == null)
					descrizione = mov.getDescrizione();
				else if (ce.equals("Esenzione IVA (Art. 10)"))
					descrizione = mov.getDescrizione() + "*";
				else
					descrizione = mov.getDescrizione() + "**";
				
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);				
				boolean movimento_completato = true;
				
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0)
						mov_y += 20;

					// Rows past the page budget are queued for the next page, and the movement's
					// amount is deferred with them. The amount is always printed on the same line
					// as the last description row.
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						//draw String on Graphics at (x=MARGIN + 5,y=mov_y)
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					} else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if (movimento_completato) {
					String importo;
					
					// Advance payments are printed negated, so they read as deductions in the
					// table.
					if (mov.isAcconto())
						importo = numFormat2Dec.format(-mov.getImporto());
					else
						importo = numFormat2Dec.format(mov.getImporto());
					
					int importoLen = importo.length();
					//draw importo on Graphics at (x=widthA4 - MARGIN - 5 - importoLen * 6,y=mov_y)
					g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				} else {
					// The amount of a split movement is saved with the same sign rule, to be
					// printed after its remaining lines on the next page.
					if (mov.isAcconto())
						importo_next_page = -mov.getImporto();
					else
						importo_next_page = mov.getImporto();
				}
			}

			int start_y = heightA4 - 245;
			String s = "Imponibile Prestazioni";
			//get String length
			int l = s.length();
			//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);

			// The labels repeat on every page, but the values are printed only on the last one.
			// Intermediate pages show an empty totals box.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;

			// The contribution row appears only for a positive percentage. When it is absent, the
			// rows below move up by 20 points.
			if (avviso_fattura.getPercentualePrevidenza() > 0) {

				// Only "CON_CASSA" selects the pension fund wording. Any other value prints the
				// INPS wording.
				if (d.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(avviso_fattura.getPercentualePrevidenza()) + "%";
				
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
	
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
					g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
				}
				//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}
			
			s = "Totale Fattura";
			l = s.length();
			//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);

			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;
			//set to LIGHT_GRAY color
			g.setColor(Color.LIGHT_GRAY);
			//fill rect at (x=widthA4 - MARGIN - 99,y=start_y - 14) with width=98 and height=18
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			//reset to BLACK color
			g.setColor(Color.BLACK);
			//set to FONT_TABELLA_BOLD font
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			//draw s on Graphics at (x=widthA4 - MARGIN - 105 - l * 6,y=start_y)
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);

			if (p == num_of_pages) {
				// The net amount is the invoice total minus every advance payment in the list. For
				// example, a total of 1000 with advances of 300 prints 700,00.
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				//draw s on Graphics at (x=widthA4 - MARGIN - 5 - l * 6,y=start_y)
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=start_y + 5)
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			//draw Line on Graphics at (x=widthA4 - MARGIN - 100,y=y + 15)
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
			//draw Line on Graphics at (x=widthA4 - MARGIN,y=y + 240)
			g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);
			//set to FONT_FATTURA_SMALLER font
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			//draw String on Graphics at (x=MARGIN,y=start_y + 25)
			g.drawString(
					"- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva",
					MARGIN, start_y + 25);
			//draw String on Graphics at (x=MARGIN,y=start_y + 37)
			g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN,
					start_y + 37);
			
			// newY tracks the line after the fixed tax notice, so the stamp duty note only shifts
			// later text when a duty is present.
			int newY = start_y + 49;
			
			if (avviso_fattura.getBollo() > 0) {
				
				if (d.getBolloVirtuale())
					//draw String on Graphics at (x=MARGIN,y=newY)
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					//draw String on Graphics at (x=MARGIN,y=newY)
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);

				newY += 12;
			}
			
			//set to FONT_FATTURA_DITTA_SMALL_BOLD font
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			//draw String on Graphics at (x=MARGIN,y=start_y + 68)
			g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
			//draw String on Graphics at (x=MARGIN,y=start_y + 80)
			g.drawString("Banca:", MARGIN, start_y + 80);
			//draw String on Graphics at (x=MARGIN,y=start_y + 92)
			g.drawString("IBAN:", MARGIN, start_y + 92);
			String note = avviso_fattura.getNote();

			if (note != null)
				//draw String on Graphics at (x=MARGIN,y=start_y + 108)
				g.drawString("Note:", MARGIN, start_y + 108);

			//set to FONT_FATTURA_DITTA_SMALL font
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			//draw String on Graphics at (x=MARGIN + 105,y=start_y + 68)
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
			//draw String on Graphics at (x=MARGIN + 35,y=start_y + 80)
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			//draw String on Graphics at (x=MARGIN + 35,y=start_y + 92)
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);

			if (note != null) {
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				// Notes wrap every 100 characters, 10 points apart, starting from a fixed offset
				// below the payment details.
				newY = start_y + 108;

				for (int i = 0; i < note_split.size(); i++) {
					//draw String on Graphics at (x=MARGIN + 35,y=newY)
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
			}

			// The page counter is printed only when there is more than one page.
			if (num_of_pages > 1) {
				//set to FONT_FATTURA_SMALLER font
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				//draw String on Graphics at (x=widthA4 - MARGIN - 60,y=heightA4 - MARGIN)
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}

			g.dispose();
		}

		// The job is finished before the stream is closed, so the PDF trailer is written to an
		// open stream.
		job.end();
		fos.close();
		return true;
	}
	
	
	/**
	 * Writes a multi-page PDF credit note to path and returns false only when the file cannot be
	 * opened for writing. Each page repeats the header, the table frame, the total labels and the
	 * footer.
	 */
	private boolean generaPDFNotaDiCreditoNuoviMinimi(Ditta d, Cliente c, String path, NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException,IOException	{
		FileOutputStream fos;
		File file = new File(path);
		
		try {
			 fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e) {
			// Opening fails when the file is locked by another program or the folder is not
			// writable. In that case the user is told and nothing is written.
			JOptionPane.showMessageDialog(this,"Impossibile creare il file\n" + file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		boolean bCE10 = false;	// Esenzione IVA Art. 10
		boolean bCE15 = false;	// Rimborso spesa
		
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;
		
		int len = movimenti.size();
		int num_of_descr_rows = 0;

		for(int i=0;i<len;i++) {
			Movimento mov = movimenti.get(i);
			// A movement with an exemption code gets one asterisk for the Art. 10 exemption and
			// two for any other code. These flags decide which footnotes are printed.
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if(ce==null)
				descrizione = mov.getDescrizione();
			else if(ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione()+"*";
				bCE10 = true;
			}
			else {
				descrizione = mov.getDescrizione()+"**";
				bCE15 = true;
			}

			// Counting must use the same marked description and the same 76-character split as the
			// drawing loop, or the page count will not match the rows actually placed.
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
		}
		
		// Note aggiuntive
		if(!bCE10 || !bCE15)
			RIGHE_PER_PAGINA++;	
		
		// Page count is the ceiling of wrapped description rows over rows per page, e.g. 30 rows
		// at 15 per page gives 2 pages. If there are no movements the count is 0, the page loop
		// never runs and the document gets no pages.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();			
		
		PDFJob job = new PDFJob(fos,"Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione());
		PDFInfo  info  = job.getPDFDocument().getPDFInfo();
	
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();

		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;

		int MARGIN = 20;
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
				
		float contributoPrevidenza = ndc.getContributoPrevidenza();
		// The total is the amount plus the pension contribution. Since no deduction is applied,
		// the net to be paid equals this total.
		float totaleFattura = ndc.getImportoTotale() + contributoPrevidenza;
		float nettoDaVersare = totaleFattura;
				
		/* Scrittura PDF */
		int indice_ultimo_mov_inserito = -1;	// Utile per capire da dove iniziare
		
		for(int p=1;p<=num_of_pages;p++)	{
			int num_righe_mov_inserite = 0;
			
			// Each new page needs its own Graphics from the job. The previous one is disposed at
			// the end of each loop pass.
			if(p>1)
				g = job.getGraphics();

			/* ========== LOGO E DATI DEL MITTENTE ========== */
			/* ============================================== */
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			// The logo is optional. Without it, the top right corner is left empty.
			if(icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}

			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			
			// A subtitle, when present, moves all following sender lines down by 16 points.
			if(d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);
				y += 4;
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if(d.getFax()!=null)
				g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
			else
				g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);

			if(d.getEmail()!=null) {
				y += 11;
				g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
			}
			if(d.getSito()!=null) {
				y += 11;
				g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y);
			/* ============================================== */
			/* ============================================== */
			
			/* ============ DATI DEL DESTINATARIO =========== */
			/* ============================================== */
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// The VAT number line is shown only when the client has one; otherwise only the tax
			// code appears. c.getPI() must not be null here.
			if(!c.getPI().isEmpty())
				g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			else
				g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			y+=4;
			/* ============================================== */
			/* ============================================== */
			
			/* Linee sotto intestazione */
			/* ======================== */
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250,  MARGIN+100, widthA4-MARGIN-250, y);
			/* ======================== */
			/* ======================== */

			/* Numero e data nota di credito */
			/* ============================= */
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" del "+
						 df.format(ndc.getData().getTime()), MARGIN, y-12);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString("(relativa alla fattura numero "+ndc.getNumeroFattura()+"/"+ndc.getAnnoFattura()+" del "+
						 df.format(ndc.getDataFattura().getTime())+")", MARGIN, y);
			/* ============================= */
			/* ============================= */

			/* Riquadro descrizioni e importi movimenti */
			/* ======================================== */
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
			g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
			g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);

			// The footnotes are written upward from just above the bottom of the box, 10 points
			// apart. The shaded note area grows by 10 for each footnote shown.
			int row_y = heightA4-265;
			int line_y = row_y;
			if(bCE10) line_y-=10;
			if(bCE15) line_y-=10;
			
			// Note aggiuntive
			if(bCE10 || bCE15) 	{
				g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y+1, widthA4-(2*MARGIN)-101, heightA4-262-line_y);
				g.setColor(Color.BLACK);
			}

			if(bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
				row_y -= 10;
			}
			if(bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
			}
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-(2*MARGIN)-2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN+5, y+30);
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y+50;
			// Rows of a description that did not fit on the previous page are drawn first, before
			// any new movement.
			for(int i=0;i<descrizione_strings_next_page.size();i++)	{
				if(i>0) mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// Carried-over rows mean the split movement ends here. Its amount, also zero or less,
			// goes on its last row, and the index moves past it so it is not drawn again.
			if(!descrizione_strings_next_page.isEmpty())	{
				String importo = numFormat2Dec.format(importo_next_page);
				int importoLen = importo.length();
				// Right-aligned by estimating about 6 points per character, e.g. "1.234,50" is 8
				// characters, so it is shifted 48 points left of the column edge.
				g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}

			int first_mov_index = indice_ultimo_mov_inserito+1;
			// The carry-over list and amount are reset only after they are drawn. This way a split
			// found further down this page fills them for the next page.
			descrizione_strings_next_page = new ArrayList<String>();	// Svuotata ogni volta
			importo_next_page = -1.0f;			// Re-inizializzazione per i successivi movimenti delle pagine seguenti

			// Resumes after the last finished movement and stops once the page's row budget is
			// used. Rows carried over from the previous page already count toward that budget.
			for(int i=first_mov_index;num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len;i++)	{
				Movimento mov = movimenti.get(i);
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if(ce==null)
					descrizione = mov.getDescrizione();
				else if(ce.equals("Esenzione IVA (Art. 10)"))
					descrizione = mov.getDescrizione()+"*";
				else 
					descrizione = mov.getDescrizione()+"**";
				
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				
				// Becomes false as soon as one row of this description has to move to the next
				// page. The amount is then held back until the description is finished.
				boolean movimento_completato = true;
				
				// Rows that do not fit are still counted through the loop, so mov_y keeps rising
				// even though nothing more is drawn on this page.
				for(int j=0;j<descrizione_strings.size();j++)	{
					if(j>0) mov_y += 20;
										
					if(num_righe_mov_inserite < RIGHE_PER_PAGINA)	{
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					}
					else	{
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if(movimento_completato)	{
					String importo = numFormat2Dec.format(mov.getImporto());
					int importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
					
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else
					importo_next_page = mov.getImporto();
			}
			/* ======================================== */
			/* ======================================== */

			/* ====== DATI DEL TOTALE DEL DOCUMENTO ===== */
			/* ========================================== */
			int start_y = heightA4-245;
			String s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			
			// Totals are printed only on the last page. Earlier pages show just the labels and the
			// ruled cells.
			if(p==num_of_pages)	{
				s = numFormat2Dec.format(ndc.getImportoTotale());
				l = s.length();	
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;

			if(ndc.getPercentualePrevidenza()>0.0f)	{
				// The label depends on the firm's pension scheme, and the line appears only when a
				// positive percentage is set.
				if(d.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza "+numFormat.format(ndc.getPercentualePrevidenza())+"%";
				else
					s = "Contributo INPS "+numFormat.format(ndc.getPercentualePrevidenza())+"%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
				if(p==num_of_pages)	{
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();	
					g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
				start_y += 20;
			}

			s = "Totale Nota di Credito";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if(p==num_of_pages)	{
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();	
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if(p==num_of_pages)	{
				s = numFormat2Dec.format(nettoDaVersare);
				l = s.length();	
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
			g.drawLine(widthA4-MARGIN, y+240, widthA4-MARGIN, start_y+5);
			/* ========================================== */
			/* ========================================== */

			/* ================ FOOTER ================== */
			/* ========================================== */
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y+25);
			g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y+37);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			
			g.drawString("Modalità di pagamento:", MARGIN, start_y+68);
			g.drawString("Banca:", MARGIN, start_y+80);
			g.drawString("IBAN:", MARGIN, start_y+92);
			String note = ndc.getNote();
			if(note!=null)
				g.drawString("Note:", MARGIN, start_y+108);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(ndc.getModalitaPagamento(), MARGIN+105, start_y+68);
			// The bank and IBAN of the credit note take priority over the firm's own, when they
			// are not null.
			g.drawString(ndc.getBanca()!=null ? ndc.getBanca() : d.getBanca(), MARGIN+35, start_y+80);
			g.drawString(ndc.getIBAN()!=null ? ndc.getIBAN() : d.getIBAN(), MARGIN+35, start_y+92);
		
			if(note!=null) {
				// Notes are wrapped every 100 characters with 10 points between lines.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				int newY = start_y+108;
				for(int i=0;i<note_split.size();i++)	{
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}
				
			// Page numbers are printed only on documents with more than one page.
			if(num_of_pages>1)	{
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			/* ========================================== */
			/* ========================================== */
			
			g.dispose();
		}
		
		// The job is ended before the stream is closed so that the PDF is fully written first.
		job.end();
		fos.close();

		return true;
	}

  private boolean generaPDFNotaDiDebitoNuoviMinimi(Ditta d, Cliente c, String path, NotaDiDebito ndd,
                                                    ArrayList<Movimento> movimenti) throws HeadlessException, IOException
  {
    File file = new File(path);
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      // If the file cannot be opened, the user is told and false is returned before any PDF work
      // starts.
      JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" +
              file.getCanonicalPath() +
              "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    boolean bCE10 = false;
    boolean bCE15 = false;
    int RIGHE_PER_PAGINA = 14;
    int MAX_CARATTERI_PER_RIGA = 76;

    int len = movimenti.size();
    int num_of_descr_rows = 0;
    // This first pass only counts wrapped rows and records which exemption markers appear. The
    // drawing loop below must build each description the same way, or the page count will not
    // match the rows actually drawn.
    for(int i = 0; i < len; i++) {
      Movimento mov = movimenti.get(i);

      String descrizione;
      String ce = mov.getCodiceEsenzione();
      if (ce == null) {
        descrizione = mov.getDescrizione();
      } else if (ce.equals("Esenzione IVA (Art. 10)")) {
        descrizione = mov.getDescrizione() + "*";
        bCE10 = true;
      } else {
        descrizione = mov.getDescrizione() + "**";
        bCE15 = true;
      }

      num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
    }

    // We can allow for 15 rows of description if there's not the two disclaimers at the bottom of the line items' area
    if (!bCE10 || !bCE15) {
      // The extra row is granted unless both markers occur. This matches the single-line shaded
      // band below, which grows by 10 points per marker present.
      RIGHE_PER_PAGINA++;
    }

    // Page count is the total wrapped description rows divided by rows per page, rounded up. For
    // example, 31 rows at 15 per page gives ceil(2.07) = 3 pages. A list that wraps to zero rows
    // gives zero pages, so no page is drawn.
    int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

    PDFJob job = new PDFJob(fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() +
            " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
    PDFInfo info = job.getPDFDocument().getPDFInfo();
    info.setAuthor(d.getDenominazione());
    info.setCreator("Personal Invoicer Pro");
    Graphics g = job.getGraphics();
    int widthA4 = job.getPageDimension().width;
    int heightA4 = job.getPageDimension().height;
    final int MARGIN = 20;

    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    NumberFormat numFormat = NumberFormat.getInstance();
    NumberFormat numFormat2Dec = NumberFormat.getInstance(); numFormat2Dec.setMinimumFractionDigits(2);

    ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
    // These two values carry a movement split across a page break. The lines that did not fit go
    // to the next page, and the amount is printed there under the final line. A value of -1 means
    // nothing is carried.
    float importo_next_page = -1f;

    float contributoPrevidenza = ndd.getContributoPrevidenza();
    float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza;
    // The net amount to pay equals the total. No withholding is subtracted for this document type.
    float nettoDaVersare = totaleFattura;

    // This holds the index of the last movement whose amount has been printed. The next page
    // resumes at the following index.
    int indice_ultimo_mov_inserito = -1;
    for (int p = 1; p <= num_of_pages; p++) {
      int num_righe_mov_inserite = 0;

      if (p > 1) {
        // Each later page needs a fresh Graphics from the job. The previous one was disposed at
        // the end of its iteration.
        g = job.getGraphics();
      }

      ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
      if (icon != null) {
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();
        g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
      }

      int y = MARGIN + 13; // 33;
      g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
      g.drawString(d.getDenominazione(), MARGIN + 5, y);
      if (d.getSottotitolo() != null) {
        g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
        y += 12;
        g.drawString(d.getSottotitolo(), MARGIN + 5, y);
        y += 4;
      }
      g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
      y += 16;
      g.drawString(d.getIndirizzo(), MARGIN + 5, y);
      y += 14;
      // The postal code is formatted with the shared static NumberFormat.
      g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
      y += 16;
      if (d.getFax() != null) g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
      else g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
      if (d.getEmail() != null) { y += 11; g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y); }
      if (d.getSito() != null) { y += 11; g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y); }
      y += 11;
      g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

      y = MARGIN + 113; // 133;
      g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
      g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245,y);
      g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
      y += 16;
      g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
      y += 13;
      g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
      g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
      y += 16;
      // This branch requires a non-null customer VAT number; an empty string means only the fiscal
      // code is printed.
      if (!c.getPI().isEmpty()) {
        g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
      } else {
        g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
      }

      y += 4;
      g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
      g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
      g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
      g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

      g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
      // The title is drawn relative to the bottom of the customer box, so it moves down when that
      // box grows.
      g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno()  + " del " + df.format(ndd.getData().getTime()), MARGIN, y - 12);
      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
      g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) +")", MARGIN, y);
      g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
      g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);

      g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
      g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

      // Exemption 10 and 15 explanation
      int row_y = heightA4 - 265;
      // The shaded disclaimer band sits just above the bottom border of the items box. Its top
      // moves up 10 points for each marker present, so the band height matches the number of
      // disclaimer lines.
      int line_y = row_y;
      if (bCE10) line_y -= 10;
      if (bCE15) line_y -= 10;
      if (bCE10 || bCE15) {
        g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
        g.setColor(Color.BLACK);
      }
      if (bCE15) {
        g.setFont(Consts.FONT_TABELLA_SMALL);
        // The art. 15 note is drawn on the lowest row and the art. 10 note above it. This order
        // follows the row_y decrement.
        g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN + 5, row_y);
        row_y -= 10;
      }
      if (bCE10) {
        g.setFont(Consts.FONT_TABELLA_SMALL);
        g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
      }

      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
      g.setColor(Color.BLACK);

      g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);

      g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
      g.drawString("Descrizione", MARGIN + 5, y + 30);
      g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);
      g.setFont(Consts.FONT_TABELLA);

      int mov_y = y + 50;
      // Leftover lines from a movement cut on the previous page are drawn first. They count toward
      // this page's row limit.
      for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
        if (i > 0) mov_y += 20;
        g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
        num_righe_mov_inserite++;
      }

      if (!descrizione_strings_next_page.isEmpty()) {
        String importo = numFormat2Dec.format(importo_next_page);
        int importoLen = importo.length();
        g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
        mov_y += 20;
        // This marks the carried movement as finished. It only works because that movement is
        // always the one right after the last completed index.
        indice_ultimo_mov_inserito++;
      }

      int first_mov_index = indice_ultimo_mov_inserito + 1;
      descrizione_strings_next_page = new ArrayList<>();
      importo_next_page = -1f;

      // The loop stops once the row limit is reached. A movement that starts near the limit has
      // its remaining lines queued for the next page instead of overflowing the box.
      for(int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
        Movimento mov = movimenti.get(i);

        String descrizione;
        String ce = mov.getCodiceEsenzione();
        if (ce == null) {
          descrizione = mov.getDescrizione();
        } else if (ce.equals("Esenzione IVA (Art. 10)")) {
          descrizione = mov.getDescrizione() + "*";
        } else {
          descrizione = mov.getDescrizione() + "**";
        }

        ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

        boolean movimento_completato = true;
        for (int j = 0; j < descrizione_strings.size(); j++) {
          // Each wrapped line after the first moves down 20 points. Lines that no longer fit do
          // not draw, but they still advance mov_y, which is not used again on this page.
          if (j > 0) mov_y += 20;
          if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
            g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
            num_righe_mov_inserite++;
          } else {
            descrizione_strings_next_page.add( descrizione_strings.get(j));
            movimento_completato = false;
          }
        }

        if (movimento_completato) {
          String importo = numFormat2Dec.format(mov.getImporto());
          int importoLen = importo.length();
          // The amount is right-aligned by assuming about 6 points per character. For example,
          // "1.234,56" has 8 characters and starts 48 points left of the right edge minus 5. The
          // same estimate positions every label and value in the totals block.
          g.drawString(importo, widthA4 - MARGIN - 5 - importoLen * 6, mov_y);
          mov_y += 20;
          // The index only advances when the whole description fit. A split movement is completed
          // on the next page through the carried fields.
          indice_ultimo_mov_inserito = i;
        } else {
          // Only the amount is stored for the split movement. The index stays unchanged, so the
          // next page knows which movement the amount belongs to.
          importo_next_page = mov.getImporto();
        }
      }

      int start_y = heightA4 - 245;
      String s;
      int l;

      s = "Imponibile Prestazioni";
      l = s.length();
      g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
      // The labels appear on every page, but the totals are printed only on the last page. This
      // keeps intermediate pages from showing amounts before the list is complete.
      if (p == num_of_pages) {
        s = numFormat2Dec.format(ndd.getImportoTotale());
        l = s.length();
        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
      }
      g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

      start_y += 20;
      // The pension contribution row appears only when a percentage is set. Otherwise the
      // following rows move up by 20 points.
      if (ndd.getPercentualePrevidenza() > 0f) {
        if (d.getPrevidenza().equals("CON_CASSA")) {
          s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
        } else {
          s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
        }
        l = s.length();
        g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
        if (p == num_of_pages) {
          s = numFormat2Dec.format(contributoPrevidenza);
          l = s.length();
          g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
        }
        g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
        start_y += 20;
      }

      s = "Totale Nota di Debito";
      l = s.length();
      g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
      if (p == num_of_pages) {
        s = numFormat2Dec.format(totaleFattura);
        l = s.length();
        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
      }
      g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

      start_y += 20;
      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
      g.setColor(Color.BLACK);
      g.setFont(Consts.FONT_TABELLA_BOLD);
      s = "NETTO DA VERSARE (S.E. & O.)";
      l = s.length();
      g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
      if (p == num_of_pages) {
        s = numFormat2Dec.format(nettoDaVersare);
        l = s.length();
        g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
      }
      g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);

      g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
      g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);

      g.setFont(Consts.FONT_FATTURA_SMALLER);
      g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y + 25);
      g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y + 37);

      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
      g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
      g.drawString("Banca:", MARGIN, start_y + 80);
      g.drawString("IBAN:", MARGIN, start_y + 92);
      String note = ndd.getNote();
      if (note != null) {
        g.drawString("Note:", MARGIN, start_y +  108);
      }
      g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
      g.drawString(ndd.getModalitaPagamento(), MARGIN + 105, start_y + 68);
      // The bank and IBAN set on the note take precedence over the company defaults.
      g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
      g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
      if (note != null) {
        // Notes are wrapped at 100 characters, with 10 points between lines and no page limit.
        ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
        int newY = start_y + 108;
        for (int i = 0; i < note_split.size(); i++) {
          g.drawString(note_split.get(i), MARGIN + 35, newY);
          newY += 10;
        }
      }

      // Page numbering is printed only when the document has more than one page.
      if (num_of_pages > 1) {
        g.setFont(Consts.FONT_FATTURA_SMALLER);
        g.drawString("Pagina " + (p) + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
      }

      g.dispose();
    }

    // The job must be ended before the stream is closed so the PDF is fully written.
    job.end();
    fos.close();
    return true;
  }

	// genera il PDF della fattura in regime forfettario: dati ditta, dati cliente, movimenti e totali
	private boolean generaPDFFatturaNuoviMinimi(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {

		File file = new File(path);
		FileOutputStream fos;
		try {
			// If the file cannot be opened, the user is shown a dialog and the method returns
			// false without creating the PDF job.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0;
		// 76 perché è il numero di caratteri che vengono fuori con il font corrente
		// e con la larghezza A4 e i margini settati
		final int MAX_CARATTERI_PER_RIGA = 76;
		// incrementata di una riga se manca almeno una delle due didascalie di esenzione
		int RIGHE_PER_PAGINA = 14;
		int len = movimenti.size();

		// pagine
		int num_of_descr_rows = 0;
		// This first pass only counts wrapped description rows and sums the advances, so the page
		// count is known before drawing. It must split text exactly as the drawing loop does, or
		// the page count and the rows drawn will disagree.
		for(int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null)
				descrizione = mov.getDescrizione();
			else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione() + "*";
				bCE10 = true;
			}
			else {
				descrizione = mov.getDescrizione() + "**";
				bCE15 = true;
			}
			ArrayList<String> al = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
			num_of_descr_rows += al.size();
			if (mov.isAcconto())
				totale_acconti += mov.getImporto();
		}
		// The row budget gains one only when at least one of the two footnotes is absent. The
		// footnote box below the table takes 10 points per footnote shown.
		if (!bCE10 || !bCE15)
			RIGHE_PER_PAGINA++;
		// Worked example: 30 description rows with 14 rows per page give ceil(30/14) = 3 pages.
		// With no movements the count is 0 pages, so the loop below draws nothing and the PDF
		// holds no page.
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

		PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator( "Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;

		final int MARGIN = 20;
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);

		ArrayList<String> descrizione_strings = null;
		ArrayList<String> descrizione_strings_next_page = new ArrayList<>();
		String importo = null;
		// NaN indica che non c'è un importo in sospeso per la pagina successiva
		float importo_next_page = Float.NaN;

		// calcola un po' di cose in anticipo
		float contributoPrevidenza = fattura.getContributoPrevidenza();
		// The total includes the pension contribution and the stamp duty on top of the taxable
		// amount.
		float totaleFattura = fattura.getImportoTotale() + contributoPrevidenza + fattura.getBollo();
		float nettoDaVersare = totaleFattura;

		int indice_ultimo_mov_inserito = -1;
		// ciclo per pagine
		for(int p = 1; p <= num_of_pages; p++) {

			int num_righe_mov_inserite = 0;
			// Page 1 uses the Graphics object taken before the loop. Each later page needs a new
			// Graphics object from the job, because the previous one is disposed at the end of
			// each iteration.
			if (p > 1)
				g = job.getGraphics();

			// logo della ditta
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {

				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}

			// scrive stringhe in alto a sx: dati ditta
			int y = MARGIN + 13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN + 5, y);

			if (d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}

			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null)
				g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
			else
				g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
			if (d.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
			}
			y += 11;
			g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);

			// scrive stringhe in alto a dx: dati cliente
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4 - MARGIN - 245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4 - MARGIN - 245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4 - MARGIN - 245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// A client with an empty VAT number is shown with the fiscal code only. A null VAT
			// number is not handled by this check.
			if (!c.getPI().isEmpty())
				g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			else
				g.drawString("C.F.  " + c.getCF(), widthA4 - MARGIN - 245, y);
			y += 4;

			// disegna rettangolo dati cliente
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN, MARGIN + 100);
			g.drawLine(widthA4 - MARGIN, MARGIN + 100, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, y, widthA4 - MARGIN, y);
			g.drawLine(widthA4 - MARGIN - 250, MARGIN + 100, widthA4 - MARGIN - 250, y);

			// scrive data fattura
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			// When an advance notice number is set, the invoice line moves up 12 points so the
			// notice line fits beneath it.
			if (fattura.getNumeroAvvisoFattura() > 0) {
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y - 12);
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("(Avviso di fattura numero " + fattura.getNumeroAvvisoFattura() + "/" + fattura.getAnnoAvvisoFattura() + " del " + df.format(fattura.getDataAvvisoFattura().getTime()) + ")", MARGIN, y);
			}
			else
				g.drawString("Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() + " del " + df.format(fattura.getData().getTime()), MARGIN, y);

			// disegna bordi tabella
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
			g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

			// prepara box ZN
			int row_y = heightA4 - 265;
			// The grey box grows upward by 10 points for each exemption footnote printed. The
			// footnotes are drawn bottom-up starting from row_y.
			int line_y = row_y;
			if (bCE10)
				line_y -= 10;
			if (bCE15)
				line_y -= 10;
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN * 2 - 101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}

			// didascalia eventuali spese ZN
			if (bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72",MARGIN + 5, row_y);
				row_y -= 10;
			}
			if (bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN + 5, row_y);
			}

			// disegna riga colorata con intestazioni
			g.setColor(Color.LIGHT_GRAY);
			// il 18 in basso al rect corrisponde all'altezza della riga
			g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN * 2 - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN + 5, y + 30);
			g.drawString("Importo", widthA4 - MARGIN - 95, y + 30);

			// scrive movimenti in tabella
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;

			// eventuali spezzoni di movimento di pagina precedente
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0)
					mov_y += 20;
				g.drawString(descrizione_strings_next_page.get(i), MARGIN + 5, mov_y);
				num_righe_mov_inserite++;
			}
			// An amount left pending from a split movement is drawn on the same baseline as the
			// last carried-over line. The pending index then advances past that movement.
			if (!Float.isNaN(importo_next_page)) {
				importo = numFormat2Dec.format(importo_next_page);
				int importo_len = importo.length();
				// allinea l'importo a dx
				g.drawString(importo, widthA4 - MARGIN - 5 - importo_len * 6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}

			// Drawing resumes after the last movement whose amount has already been printed. A
			// movement split across pages counts as placed only once its leftover amount is drawn
			// at the top of the next page.
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = Float.NaN;
			// The loop stops when the page's row budget is spent. A movement can still start on
			// the last free row; its lines beyond the budget go into the carry-over list instead
			// of being drawn.
			for(int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {

				Movimento mov = movimenti.get(i);

				// prepara descrizione
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null)
					descrizione = mov.getDescrizione();
				else if (ce.equals("Esenzione IVA (Art. 10)"))
					descrizione = mov.getDescrizione() + "*";
				else
					descrizione = mov.getDescrizione() + "**";
				descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

				// determina se il movimento sarà completato oppure se dovrà
				// andare su una pagina successiva
				boolean movimento_completato = true;
				// Every line of the description is visited even after the budget is exhausted.
				// This ensures all the overflow lines are queued for the next page.
				for(int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0)
						mov_y += 20;
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						// ok, inserisce riga normalmente
						g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
						num_righe_mov_inserite++;
					}
					else {
						// riga rimandata alla pagina successiva
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				if (movimento_completato) {
					// se movimento è stato completato (ossia tutte le sue descrizioni sono
					// avvenute in pagina attuale), inserisce importo,
					// altrimenti sarà inserito nella pagina successiva (prima del primo
					// movimento) all'inizio del for esterno
					if (mov.isAcconto())
						importo = numFormat2Dec.format(-mov.getImporto());
					else
						importo = numFormat2Dec.format(mov.getImporto());
					int importo_len = importo.length();
					// allinea l'importo a dx
					g.drawString(importo, widthA4 - MARGIN - 5 - importo_len * 6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else {
					// The amount is held back and printed beside the last carried-over line on the
					// following page, with the same sign rule as a completed movement.
					if (mov.isAcconto())
						importo_next_page = -mov.getImporto();
					else
						importo_next_page = mov.getImporto();
				}
			} // for movimenti

			// calcola e scrive i totali
			int start_y = heightA4 - 245;
			String s = "Imponibile Prestazioni";
			int l = s.length(); // per allineare verso dx
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			// The labels are repeated on every page, but the figures appear only on the last page.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}

			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;

			// riga solo se contributo presente
			if (fattura.getPercentualePrevidenza() > 0) {
				if (d.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(fattura.getPercentualePrevidenza()) + "%";
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
				}
				g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
				start_y += 20;
			}

			// totale fattura
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}

			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			start_y += 20;

			g.setColor(Color.LIGHT_GRAY);
			// 98 per fare in modo che il bordo destro sia allineato
			g.fillRect(widthA4 - MARGIN - 99, start_y - 14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l * 6, start_y);
			if (p == num_of_pages) {
				// The net amount is the invoice total minus the sum of advances gathered in the
				// first pass. For example, 1000 + 40 + 2 − 300 = 742.
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - l * 6, start_y);
			}
			g.drawLine(widthA4 - MARGIN - 100, start_y + 5, widthA4 - MARGIN, start_y + 5);
			// bordi colonna importi
			g.drawLine(widthA4 - MARGIN - 100, y + 15, widthA4 - MARGIN - 100, start_y + 5);
			g.drawLine(widthA4 - MARGIN, y + 240, widthA4 - MARGIN, start_y + 5);

			// dicitura del regime fiscale
			g.setFont(Consts.FONT_FATTURA_SMALLER);
			g.drawString("- Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva", MARGIN, start_y + 25);
			g.drawString("  del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2", MARGIN, start_y + 37);
			int newY = start_y + 49;
			// The stamp duty line appears only when the stamp amount is positive. Its wording
			// depends on whether the company pays the stamp duty virtually.
			if (fattura.getBollo() > 0) {
				if (d.getBolloVirtuale())
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
				newY += 12;
			}
			// box del pagamento
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalità di pagamento:", MARGIN, start_y + 68);
			g.drawString("Banca:", MARGIN, start_y + 80);
			g.drawString("IBAN:", MARGIN, start_y + 92);
			String note = fattura.getNote();
			if (note != null)
				g.drawString("Note:", MARGIN, start_y + 108);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(fattura.getModalitaPagamento(), MARGIN + 105, start_y + 68);
			// Bank and IBAN values set on the invoice take precedence over the company's defaults.
			g.drawString(fattura.getBanca() != null ? fattura.getBanca() : d.getBanca(), MARGIN + 35, start_y + 80);
			g.drawString(fattura.getIBAN() != null ? fattura.getIBAN() : d.getIBAN(), MARGIN + 35, start_y + 92);
			if (note != null) {
				// note spezzate su righe da 100 caratteri
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y + 108;
				for(int i = 0; i < note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN + 35, newY);
					newY += 10;
				}
			}
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);

				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 60, heightA4 - MARGIN);
			}
			// The QR image is generated again for every page and placed at the bottom-left, over
			// the payment area.
			if (mainFrame.getGenerateQR()) {
				BufferedImage qr = generateQRCode(cliente, fattura, totaleFattura);
				g.drawImage(qr, MARGIN, heightA4 - 255, qr.getWidth(), qr.getHeight(), null);
			}
			g.dispose();
		}

		// chiude il documento PDF
		job.end();
		fos.close();

		return true;
	}

	/**
	 * Writes a multi-page quote PDF to path. Returns false only when the file cannot be opened;
	 * the user has already been shown an error dialog by then. iva, rit_acc, contr_prev and bollo
	 * are drawn as passed, never recomputed here.
	 */
	private boolean generaPDFPreventivoOrdinario(String path,
			ArrayList<Movimento> movimenti, float iva, float rit_acc, float contr_prev, float tot, float bollo, String note) throws HeadlessException, IOException {
			
		File file = new File(path);
        FileOutputStream fos;
        try {
                fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog( this,
                                "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\n" +
                                "Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
                                "Errore", JOptionPane.ERROR_MESSAGE );
                return false;
        }	

        boolean bCE10 = false;
        boolean bCE15 = false;
        // Down payments are summed here and subtracted only from the final net amount, not from
        // the taxable total.
        float totale_acconti = 0;
        
        int RIGHE_PER_PAGINA = 14; // numero di righe contenute in una pagina
        int MAX_CARATTERI_PER_RIGA = 76; // numero max di caratteri di ogni riga
        
        int len = movimenti.size();
        int num_of_descr_rows = 0;
        // This first pass only counts wrapped rows and sets the legend flags. The suffixes must
        // match the second pass exactly, or the page count will not match the rows actually drawn.
        for (int i = 0; i < len; i++) {
        	Movimento mov = movimenti.get(i);
        	
        	String ce = mov.getCodiceEsenzione();
  	   		String descrizione;
  	   		if (ce==null)
  	   			descrizione = mov.getDescrizione();
  	   		else if (ce.equals("Esenzione IVA (Art. 10)")) {
  	   			descrizione = mov.getDescrizione() + "*"; // * per indicare che è esente I.V.A.
  	   			bCE10 = true;
  	   		}
  	   		else {
  	   			descrizione = mov.getDescrizione() + "**"; // ** per indicare che è rivalsa in nome e per conto del cliente
  	   			bCE15 = true;
  	   		}
        	num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        	if (mov.isAcconto())
        		totale_acconti += mov.getImporto();
        	
        }
        
        // Each legend line at the foot of the table takes one row of space. When at most one
        // legend is shown, one more movement row fits on every page, so RIGHE_PER_PAGINA goes from
        // 14 to 15.
        if (!bCE10 || !bCE15) // se mancano C.E., aumenta di 1 il numero di righe disponibili per ogni pagina
        	RIGHE_PER_PAGINA++;

        // The page count comes from the total wrapped description rows, e.g. 30 rows at 14 per
        // page gives ceil(30/14) = 3 pages. With no movements it is 0, the loop never runs and the
        // PDF has no pages.
        int num_of_pages = new Float(Math.ceil( new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue() )).intValue();

	    final PDFJob job = new PDFJob( fos, "Preventivo della ditta " + ditta.getDenominazione() + " al cliente " + cliente.getDenominazione() );
	    PDFInfo info = job.getPDFDocument().getPDFInfo();
	    info.setAuthor(ditta.getDenominazione());
	    info.setCreator("Personal Invoicer Pro");
	    Graphics g = job.getGraphics();
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		int MARGIN = 20;

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
		// indica se l'importo di un movimento spezzato va riportato nella pagina successiva
		boolean importo_in_sospeso = false;
		
		float contributoPrevidenza = contr_prev;
		float IVA = iva;
		// The invoice total adds the pension contribution, VAT and stamp duty to the taxable
		// amount. The withholding is then taken off to give the net.
		float totaleFattura = tot + contributoPrevidenza + IVA + bollo;
		float ritenutaAcconto = rit_acc;
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
	    
		// This index is carried across pages. Each page resumes with the movement after the last
		// one whose amount has been printed.
		int indice_ultimo_mov_inserito = -1;
	    
		for (int p = 1; p <= num_of_pages; p++) {
			
			int y;
			int num_righe_mov_inserite = 0;
		    
		    // The first page uses the Graphics obtained before the loop. Each later call to
		    // getGraphics starts a new page.
		    if (p>1)
		    	g = job.getGraphics();
			
	  	    // LOGO
	  	 	ImageIcon icon = Utils.getLogo (this, ditta.getPI(), 250, 95);
			if (icon != null) {
  	 	    	int iconWidth = icon.getIconWidth();
  	 	    	int iconHeight = icon.getIconHeight();
  	 	    	g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
  	 	    }

		    // INTESTAZIONE DITTA
			y = MARGIN + 13;
		    g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
		    g.drawString(ditta.getDenominazione(), MARGIN + 5, y);
		    if (ditta.getSottotitolo()!=null) {
			    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			    y += 12;
			    g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
			    y += 4;
		    }
		    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    y += 16;
		    g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
		    y += 14;
		    g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() + " (" + ditta.getProvincia() + ")", MARGIN + 5, y);
		    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		    y += 16;
		    if (ditta.getFax()!=null)
			    g.drawString("Tel."+ "  " + ditta.getTelefono() + " - "+"Fax"+"  " + ditta.getFax(), MARGIN + 5, y);
		    else
			    g.drawString("Tel."+ "  " + ditta.getTelefono(), MARGIN + 5, y);
		    if (ditta.getEmail()!=null) {
			    y += 11;
			    g.drawString("E-mail" + "  " + ditta.getEmail(), MARGIN + 5, y);
		    }
		    if (ditta.getSito()!=null) {
			    y += 11;
			    g.drawString("Sito WEB" + "  " + ditta.getSito(), MARGIN + 5, y);
		    }
		    y += 11;
		    g.drawString("P.I."+"  " + ditta.getPI() + " - " + "C.F."+"  " + ditta.getCF(), MARGIN + 5, y);
		    
		    // INTESTAZIONE CLIENTE
			y = MARGIN + 113;
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
		    g.drawString(cliente.getDenominazione(), widthA4-MARGIN-245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
		    y += 16;
		    g.drawString(cliente.getIndirizzo(), widthA4-MARGIN-245, y);
		    y += 13;
		    g.drawString(nfCAP.format(cliente.getCAP()) + " " + cliente.getComune() + " (" + cliente.getProvincia() + ")", widthA4-MARGIN-245, y);
		    g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
		    y += 16;
		    // The client's VAT number must not be null. An empty one means a private client, and
		    // only the tax code is shown.
		    if (!cliente.getPI().isEmpty())
		    	g.drawString("P.I."+"  " + cliente.getPI() + " - "+"C.F."+"  " + cliente.getCF(), widthA4-MARGIN-245, y);
		    else
		    	g.drawString("C.F."+"  " + cliente.getCF(), widthA4-MARGIN-245, y);
		    
		    y += 4;
		    g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
		    g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
		    g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
		    g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
		    
		    // RIGA DELLA DATA
		    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		    GregorianCalendar data = new GregorianCalendar();
		    g.drawString("Preventivo del " + df.format(data.getTime()), MARGIN, y); // RIGA DELLA DATA
		    g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);					// RIGA
		    
		    g.drawLine(MARGIN, y+15, MARGIN, heightA4-260); // colonna sinistra
		    g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260); // colonna destra
		    g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260); // riga fondo tabella
		    
		    // NOTE
		    int row_y = heightA4-265;
		    // The legend box grows upward by 10 points for each legend line, so its top edge
		    // depends on which exemption codes occur.
		    int line_y = row_y;
		    if (bCE10)
		    	line_y -= 10;
		    if (bCE15)
		    	line_y -= 10;
		    if (bCE10 || bCE15) {
		    	g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
		    	// sfondo grigio
		    	g.setColor(Color.LIGHT_GRAY);
		    	g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
		    	g.setColor(Color.BLACK);
		    }

		    if (bCE15) {
		    	g.setFont(Consts.FONT_TABELLA_SMALL);
		    	g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
		    	row_y -= 10;
		    }
		    
		    if (bCE10) {
		    	g.setFont(Consts.FONT_TABELLA_SMALL);
		    	g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
		    }
		    
		    // HEADER TABELLA
		    // sfondo grigio
	    	g.setColor(Color.LIGHT_GRAY);
	    	g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
	    	g.setColor(Color.BLACK);
		    g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
		    g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
		    g.drawString("Descrizione", MARGIN+5, y+30);
		    g.drawString("Importo", widthA4-MARGIN-95, y+30);
		    
		    // MOVIMENTI
		    g.setFont(Consts.FONT_TABELLA);
		    int mov_y = y + 50;
		    // Description rows that overflowed from the previous page are drawn first. They count
		    // against this page's row limit.
		    for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
		    	if (i>0)
	  	   			mov_y += 20;
		    	g.drawString( descrizione_strings_next_page.get(i), MARGIN+5, mov_y );
		    	num_righe_mov_inserite++;
		    }

		    // The split movement's amount goes on its last carried-over row. Once it is printed,
		    // the movement counts as inserted, so its index advances by one.
		    if (importo_in_sospeso) {
		    	String importo = numFormat2Dec.format(importo_next_page);
		    	int importoLen = importo.length();
		    	g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y);
		    	mov_y += 20;
		    	indice_ultimo_mov_inserito++;
		    }
		    
		    int first_mov_index = indice_ultimo_mov_inserito + 1;
		    descrizione_strings_next_page = new ArrayList<String>();
		    importo_next_page = -1f;
		    importo_in_sospeso = false;
		    
		    // The loop stops when the page is full or the movements run out. A movement that only
		    // partly fits does not update the index, so it is resumed on the next page.
		    for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
		    	
		    	Movimento mov = movimenti.get(i);
		    	
		    	String ce = mov.getCodiceEsenzione();
	  	   		String descrizione;
	  	   		if (ce==null)
	  	   			descrizione = mov.getDescrizione();
	  	   		else if (ce.equals("Esenzione IVA (Art. 10)")) {
	  	   			descrizione = mov.getDescrizione() + "*"; // * per indicare che è esente I.V.A.
	  	   		}
	  	   		else {
	  	   			descrizione = mov.getDescrizione() + "**"; // ** per indicare che è rivalsa in nome e per conto del cliente
	  	   		}

	  	   		ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
	  	   		
	  	   		boolean movimento_completato = true;
	  	   		
	  	   		for (int j = 0; j < descrizione_strings.size(); j++) {
	  	   			if (j>0)
	  	   				mov_y += 20;
	  	   			
	  	   			// Rows beyond the page limit are set aside for the next page. The amount is
	  	   			// held back, and the movement is marked incomplete.
	  	   			if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
		  	   			g.drawString( descrizione_strings.get(j), MARGIN+5, mov_y );
		  	   			num_righe_mov_inserite++;
	  	   			}
	  	   			else {
	  	   				descrizione_strings_next_page.add(descrizione_strings.get(j));
	  	   				movimento_completato = false;
	  	   			}
	  	   		}
	  	   		
	  	   		if (movimento_completato) {
	  	   			String importo;
	  	   			// Down payments are shown with a minus sign, both here and when their amount
	  	   			// is carried to the next page.
	  	   			if (mov.isAcconto()) // se è un acconto riporta l'importo con segno negativo
	  	   				importo = numFormat2Dec.format(-mov.getImporto());
	  	   			else
	  	   				importo = numFormat2Dec.format(mov.getImporto());
	  	   			int importoLen = importo.length();
		    		// Amounts are right-aligned by estimating 6 points per character, e.g.
		    		// "1.234,50" (8 chars) starts 48 points left of the right edge less 5.
		    		g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y);
		    		mov_y += 20;
		    		indice_ultimo_mov_inserito = i;
	  	   		}
	  	   		else {
	  	   			importo_in_sospeso = true;
	  	   			if (mov.isAcconto()) // se è un acconto riporta l'importo con segno negativo
	  	   				importo_next_page = -mov.getImporto();
	  	   			else
	  	   				importo_next_page = mov.getImporto();
	  	   		}
				
		    }
		    
		    // SOMMATORIA COLONNA IMPORTO
		    int start_y = heightA4 - 245;
		    String s = "Imponibile Prestazioni";
		    int l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			// The labels appear on every page, but the figures only on the last page, so
			// intermediate pages show an empty totals column.
			if (p == num_of_pages) {
			    s = numFormat2Dec.format(tot);
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
		    
			start_y += 20;
			if (ditta.getPercentualePrevidenza() > 0) {
				if (ditta.getPrevidenza().equals("CON_CASSA"))
					s = "Contributo cassa di previdenza " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
				else
					s = "Contributo INPS " + numFormat.format(ditta.getPercentualePrevidenza()) + "%";
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
				if (p == num_of_pages) {
				    s = numFormat2Dec.format(contributoPrevidenza);
				    l = s.length();			
					g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
				start_y += 20;
			}
			
			s = "IVA " + numFormat.format(ditta.getPercentualeIVA()) + "%"; 
		    l = s.length();			
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if (p == num_of_pages) {
			    s = numFormat2Dec.format(IVA);
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			
			start_y += 20;
			s = "Totale Fattura";
		    l = s.length();			
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			
			// The withholding row is shown only when the client has a VAT number and the company's
			// withholding percentage is positive.
			if (!cliente.getPI().isEmpty() && ditta.getPercentualeRitenutaAcconto() > 0) {
				start_y += 20;
				s = "Ritenuta Acconto " + numFormat.format(ditta.getPercentualeRitenutaAcconto()) + "%"; 
			    l = s.length();
				g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(ritenutaAcconto);
				    l = s.length();			
					g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			}

			start_y += 20;
	    	g.setColor(Color.LIGHT_GRAY);
	    	g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
	    	g.setColor(Color.BLACK);
	    	g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
		    l = s.length();
			g.drawString(s, widthA4 - MARGIN - 105 - l*6, start_y);
			if (p == num_of_pages) {
				// Down payments already collected are deducted from the amount due.
				s = numFormat2Dec.format(nettoDaVersare-totale_acconti); // sottrae eventuali Acconti
			    l = s.length();			
				g.drawString(s, widthA4 - MARGIN - 5 - l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y + 5);
			g.drawLine(widthA4-MARGIN, y+200, widthA4-MARGIN, start_y +5);
			
			int newY = start_y+25;
			if (bollo>0) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				if (ditta.getBolloVirtuale())
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				else
					g.drawString("- Bollo sull'originale da euro " + numFormat2Dec.format(bollo), MARGIN, newY);
				newY+=12;
			}

		    // The notes start 93 points below the last totals row and wrap at 100 characters, 10
		    // points apart.
		    if (note != null) {
		    	g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
		    	g.drawString("Note:", MARGIN, start_y + 93);
		    }
		    if (note != null) {
			    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			    ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
			    newY = start_y+93;
			    for (int i = 0; i < note_split.size(); i++) {
			    	g.drawString(note_split.get(i), MARGIN+35, newY);
			    	newY+=10;
			    }
		    }
		    
		    if (num_of_pages > 1) {
			    g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
		    }
		    
			// Each page's Graphics must be disposed before the next getGraphics call, or the page
			// is not completed.
			g.dispose(); // ALLA FINE DI OGNI PAGINA!!!
			
		} // fine ciclo pagine
	    
	    // Ending the job writes out the PDF. The stream is closed only afterwards, and only on
	    // success; an IOException thrown earlier leaves it open.
	    job.end();
	    fos.close();
	    
	    return true;
	}

	
	/**
	 * Genera PDF dell'avviso di fattura ordinario
	 */
	private boolean generaPDFAvvisoFatturaOrdinario(Ditta d, Cliente c, String path, AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
		
		File file = new File(path);
		FileOutputStream fos = null;
		// If the file cannot be opened, the user is shown a message and false is returned before
		// any PDF work starts.
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"
									+file.getCanonicalPath()
								+"\n\n"
								+"Assicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//Determina i numeri di pagine del PDF
		boolean bCE10 = false;
		boolean bCE15 = false;
		float totale_acconti = 0.0f;
		int RIGHE_PER_PAGINA = 14;
		int MAX_CARATTERI_PER_RIGA = 76;
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		// This pre-pass must add the "*" or "**" suffix in the same way as the drawing loop.
		// Otherwise the wrapped row count differs and the page count no longer matches what is
		// drawn.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null) {
				descrizione = mov.getDescrizione();
			} else if (ce.equals("Esenzione IVA (Art. 10)")) {
				descrizione = mov.getDescrizione()+"*";
				bCE10 = true;
			} else {
				descrizione = mov.getDescrizione()+"**";
				bCE15 = true;
			}
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
			if (mov.isAcconto()) {
				totale_acconti += mov.getImporto();
			}
		}
		// The footer reserves one 10-unit row per exemption note, so a page gains one table row
		// unless both notes are needed. With 30 description rows, 15 rows per page and one note,
		// that gives ceil(30/15) = 2 pages.
		if (!bCE10 || !bCE15) {
			//Una riga in più se non servono entrambe le note di esenzione
			RIGHE_PER_PAGINA += 1;
		}
		// Pages come from the total wrapped description rows, not the movement count. Zero
		// movements give zero pages, so no page is drawn at all.
		int num_of_pages = new Float(Math.ceil(
								new Integer(num_of_descr_rows).floatValue()/
								new Integer(RIGHE_PER_PAGINA).floatValue()
							)).intValue();
		
		
		PDFJob job = new PDFJob(fos, "Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+
									" della ditta "+d.getDenominazione()+
									" al cliente "+c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1.0f;
		float contributoPrevidenza = avviso_fattura.getContributoPrevidenza();
		float IVA = avviso_fattura.getIVA();
		float totaleFattura = avviso_fattura.getImportoTotale()+
						contributoPrevidenza +
						IVA +
						avviso_fattura.getBollo();
		float ritenutaAcconto = avviso_fattura.getRitenutaAcconto();
		// The net amount is the total minus the withholding, and the withholding is always
		// subtracted here. The withholding row, however, is drawn only when the customer has a
		// P.I.
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
		int indice_ultimo_mov_inserito = -1;
		
		// Each pass draws one full page: header, customer box, table frame and summary labels are
		// repeated, but the summary amounts are printed only when p == num_of_pages.
		for (int p = 1; p <= num_of_pages; p++) {
			int num_righe_mov_inserite = 0;
			if (p > 1) {
				 // The first page uses the graphics object obtained before the loop. Every later
				 // page needs a fresh one from the job, and each one is disposed at the end of its
				 // iteration.
				 g = job.getGraphics();
			}
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(),
					(widthA4-MARGIN-iconWidth),
					MARGIN,
					iconWidth,
					iconHeight, null);
			}
			int y = MARGIN+13;
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			if (d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);
				y += 4;
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if (d.getFax() != null) {
				g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
			} else {
				g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);
			}
			if (d.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  "+d.getPI() + " - C.F.  "+d.getCF(), MARGIN+5, y);
			
			y = MARGIN+113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);
			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// Assumes the customer's P.I. is never null. An empty P.I. prints only the C.F.
			if (!c.getPI().isEmpty()) {
				g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			} else {
				g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			}
			y += 4;
			
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.drawString("Avviso di fattura numero "+avviso_fattura.getNumero()+"/"+avviso_fattura.getAnno()+" del "+df.format(avviso_fattura.getData().getTime()), MARGIN, y);
			
			g.drawLine(MARGIN,y+15,widthA4-MARGIN,y+15);
			g.drawLine(MARGIN,y+15,MARGIN,heightA4-260);
			g.drawLine(widthA4-MARGIN,y+15,widthA4-MARGIN,heightA4-260);
			g.drawLine(MARGIN,heightA4-260,widthA4-MARGIN,heightA4-260);
			
			int row_y = heightA4-265;
			int line_y = row_y;
			if (bCE10) {
				line_y -= 10;
			}
			if (bCE15) {
				line_y -= 10;
			}
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN,line_y,widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				
				// Shades the area behind the exemption notes, between the separator line and the
				// bottom edge of the table.
				g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y);
				g.setColor(Color.BLACK);
			}
			if (bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
				row_y -= 10;
			}
			if (bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
			}
			
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN,y+35,widthA4-MARGIN,y+35);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			
			g.drawString("Descrizione", MARGIN+5, y+30);
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			g.setFont(Consts.FONT_TABELLA);
			
			//Inserisce i movimenti avanzati (se ci sono)
			int mov_y = y+50;
			// Carried-over lines are drawn first and counted against this page's row limit. They
			// are never checked against the limit, so a very long description can overrun the
			// page.
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0) {
					mov_y += 20;
				}
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// A carried-over movement is finished here, also an advance payment stored as a
			// negative value.
			if (!descrizione_strings_next_page.isEmpty()) {
				String importo = numFormat2Dec.format(importo_next_page);
				int importoLen = importo.length();
				// Amounts are right-aligned by estimating 6 units per character. "1.234,50" is 8
				// characters, so it starts 48 units left of the right edge minus 5.
				g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito++;
			}
			
			// A movement whose last lines were carried over counts as placed only once its amount
			// is drawn above; the next movement to draw always starts right after it.
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1.0f;
			
			// Stops once the page has RIGHE_PER_PAGINA description rows. Lines of a movement past
			// that limit are held for the next page, along with its amount.
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);
				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null) {
					descrizione = mov.getDescrizione();
				} else if (ce.equals("Esenzione IVA (Art. 10)")) {
					descrizione = mov.getDescrizione()+"*";
				} else {
					descrizione = mov.getDescrizione()+"**";
				}
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				boolean movimento_completato = true;
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0) {
						mov_y += 20;
					}
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					} else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				if (movimento_completato) {
					String importo;
					if (mov.isAcconto()) {
						// Advance payments appear as negative amounts in the table, and their
						// total is subtracted from the net amount at line 371.
						importo = numFormat2Dec.format(-mov.getImporto());
					} else {
						importo = numFormat2Dec.format(mov.getImporto());
					}
					int importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-importoLen*6, mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				} else {
					// When a description is split across pages, its amount is printed beside the
					// last line on the following page. Advance payments are negated here the same
					// way they are at line 283.
					if (mov.isAcconto()) {
						importo_next_page = -mov.getImporto();	
					} else {
						importo_next_page = mov.getImporto();
					}
				}
			}
			
			//Riepilogo costi
			int start_y = heightA4-245;
			String s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(avviso_fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			start_y += 20;
			if (avviso_fattura.getPercentualePrevidenza() > 0.0f) {
				if (d.getPrevidenza().equals("CON_CASSA")) {
					s = "Contributo cassa di previdenza "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
				} else {
					s = "Contributo INPS "+numFormat.format(avviso_fattura.getPercentualePrevidenza())+"%";
				}
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
				start_y += 20;
			}
			s = "IVA " + numFormat.format(avviso_fattura.getPercentualeIVA())+"%";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			
			//Ritenuta d'acconto solo se il cliente ha la PI:
			if (!c.getPI().isEmpty() && avviso_fattura.getPercentualeRitenutaAcconto() > 0.0f) {
				start_y += 20;
				s = "Ritenuta Acconto "+numFormat.format(avviso_fattura.getPercentualeRitenutaAcconto())+"%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(ritenutaAcconto);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
				}
				g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			}
			
			start_y += 20;
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99,start_y-14,98,18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-l*6, start_y);
			if (p == num_of_pages) {
				// Advance payments are subtracted again at this point because totaleFattura is
				// built from getImportoTotale. Example: 1000 net, 200 of advances, 100 of
				// withholding gives 700.
				s = numFormat2Dec.format(nettoDaVersare-totale_acconti);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-l*6, start_y);
			}
			g.drawLine(widthA4-MARGIN-100,start_y+5,widthA4-MARGIN,start_y+5);
			
			g.drawLine(widthA4-MARGIN-100,y+15,widthA4-MARGIN-100,start_y+5);
			g.drawLine(widthA4-MARGIN,y+200,widthA4-MARGIN,start_y+5);
			
			int newY = start_y + 25;
			if (avviso_fattura.getBollo() > 0.0f) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				if (d.getBolloVirtuale()) {
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				} else {
					g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(avviso_fattura.getBollo()), MARGIN, newY);
				}
				newY += 12;
			}
			if (avviso_fattura.isEsigibilitaDifferita()) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("- Operazione con IVA ad esigibilità differita, ai sensi dell'art. 7 "+
						"del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalità di pagamento:", MARGIN, start_y+53);
			g.drawString("Banca:", MARGIN, start_y+65);
			g.drawString("IBAN:", MARGIN, start_y+77);
			String note = avviso_fattura.getNote();
			if (note != null) {
				g.drawString("Note:", MARGIN, start_y+93);
			}
			
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(avviso_fattura.getModalitaPagamento(), MARGIN+105, start_y+53);
			// The bank and IBAN set on the invoice take precedence; when they are null, the
			// company's own values are used.
			g.drawString(avviso_fattura.getBanca() != null ? avviso_fattura.getBanca() : d.getBanca(), MARGIN+35, start_y+65);
			g.drawString(avviso_fattura.getIBAN() != null ? avviso_fattura.getIBAN() : d.getIBAN(), MARGIN+35, start_y+77);
			if (note != null) {
				//Divide le note in righe
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y+93;
				for (int i = 0; i < note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}
			
			if (num_of_pages > 1) {
				//Scrive il numero di pagina
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			
			g.dispose();
		}
		
		// The job must be ended before the stream is closed so the PDF is completely written out.
		job.end();
		fos.close();
		return true;
	}

	/**
	 * Generate on filesystem the PDF file of the credit note
	 * @param d invoicer
	 * @param c client
	 * @param path path of the credit note PDF
	 * @param ndc credit note data
	 * @param movimenti operation elements
	 * @return false if the file could not be created, true otherwise
	 * @throws HeadlessException
	 * @throws IOException
	 */
	private boolean generaPDFNotaDiCreditoOrdinario(Ditta d,
			Cliente c,
			String path,
			NotaDiCredito ndc,
			ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
		File file= new File(path);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// When the file cannot be opened, for example because it is already open or not
			// writable, the user is told and nothing is generated.
			JOptionPane.showMessageDialog( this,
					"Impossibile creare il file\n"
					+file.getCanonicalPath()
					+"\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura",
					"Errore", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		// Each flag records whether any movement carries that exemption; it decides the footnote
		// lines and the rows per page.
		boolean bCE10= false, bCE15= false;

		int RIGHE_PER_PAGINA= 14;	//righe movimento per pagina
		final int MAX_CARATTERI_PER_RIGA= 76;	//larghezza colonna della descrizione

		int len= movimenti.size();
		int num_of_descr_rows= 0;
		for ( int i= 0;i < len;++i ) {
			Movimento mov= movimenti.get( i );

			String ce= mov.getCodiceEsenzione();
			String descrizione;
			if ( ce == null )
				descrizione= mov.getDescrizione();
			else {
				if ( ce.equals( "Esenzione IVA (Art. 10)" ) ) {
					descrizione= mov.getDescrizione()+"*";
					bCE10= true;
				}
				else {
					descrizione= mov.getDescrizione()+"**";
					bCE15= true;
				}
			} 

			// Counts the wrapped lines each description takes at 76 characters per line, including
			// the one or two asterisks appended for the exemption mark.
			num_of_descr_rows+= Utils.splitEveryNChars( descrizione, MAX_CARATTERI_PER_RIGA ).size();
		}

		// Pages hold one extra movement row when at most one footnote kind is present, since at
		// most one footnote line then takes space above the totals; with both kinds the limit
		// stays at 14 rows.
		if ( !bCE10 || !bCE15 )
			++RIGHE_PER_PAGINA;
		// Pages are counted from wrapped description rows, not from movements: e.g. 31 rows at 15
		// per page gives ceil(31/15) = 3 pages.
		int num_of_pages= new Float( Math.ceil( new Integer( num_of_descr_rows ).floatValue() / new Integer( RIGHE_PER_PAGINA).floatValue() ) ).intValue();

		PDFJob job= new PDFJob( fos, "Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" della ditta "+d.getDenominazione()+" al cliente "+c.getDenominazione() );
		PDFInfo info= job.getPDFDocument().getPDFInfo();
		info.setAuthor( d.getDenominazione() );
		info.setCreator( "Personal Invoicer Pro" );

		Graphics g= job.getGraphics();

		int widthA4= job.getPageDimension().width;
		int heightA4= job.getPageDimension().height;

		final int MARGIN= 20;

		SimpleDateFormat df= new SimpleDateFormat( "dd/MM/yyyy" );
		NumberFormat numFormat= NumberFormat.getInstance(); // for the percentages of Previdenza and IVA
		NumberFormat numFormat2Dec= NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits( 2 );
		//end init
		
		//when a movimento row cannot fit on the same page, two different texts are drawn for it: one on current page, another on next page
		ArrayList<String> descrizione_strings_next_page= new ArrayList<String>();
		float importo_next_page= -1.0f;	//importo of the row continued on next page, -1 if none

		float contributoPrevidenza= ndc.getContributoPrevidenza();
		float IVA= ndc.getIVA();
		// Total = taxable amount + pension contribution + VAT; the net amount due is the same
		// value, with no withholding deducted.
		float totaleFattura= ndc.getImportoTotale()+contributoPrevidenza+IVA;
		float nettoDaVersare= totaleFattura;

		// Index of the last movement whose amount has been drawn; a movement split across pages
		// only counts as placed once its amount is printed.
		int indice_ultimo_mov_inserito= -1;
		for ( int p= 1;p <= num_of_pages;++p ) {
			int num_righe_mov_inserite= 0;

			// The first page comes from the getGraphics call made before the loop; every following
			// page needs a new Graphics from the job.
			if ( p > 1 )
				g= job.getGraphics(); //get new page

			// The logo is loaded and drawn again on every page; nothing is drawn when no logo is
			// returned.
			ImageIcon icon= Utils.getLogo( this, d.getPI(), 250, 95 );
			if ( icon != null ) {
				int iconWidth= icon.getIconWidth();
				int iconHeight= icon.getIconHeight();
				g.drawImage( icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null );
			}

			//draw ditta info
			int y= MARGIN+13;
			g.setFont( Consts.FONT_FATTURA_DITTA_BIG );
			g.drawString( d.getDenominazione(), MARGIN+5, y );
			if ( d.getSottotitolo() != null ) {
				g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
				y+= 12;
				g.drawString( d.getSottotitolo(), MARGIN+5, y );
				y+= 4;
			}

			g.setFont( Consts.FONT_FATTURA_DITTA_MEDIUM );
			y+= 16;

			g.drawString( d.getIndirizzo(), MARGIN+5, y );
			y+= 14;
			g.drawString( nfCAP.format( d.getCAP() )+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y );

			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
			y+= 16;
			if ( d.getFax() != null )
				g.drawString( "Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y );
			else
				g.drawString( "Tel.  "+d.getTelefono(), MARGIN+5, y );
			if ( d.getEmail() != null ) {
				y+= 11;
				g.drawString( "E-mail  "+d.getEmail(), MARGIN+5, y );
			}
			if ( d.getSito() != null ) {
				y+= 11;
				g.drawString( "Sito WEB  "+d.getSito(), MARGIN+5, y );
			}
			y+= 11;
			g.drawString( "P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y );

			//draw client info
			y= MARGIN+113;
			g.setFont( Consts.FONT_FATTURA_CLIENTE_BIG );
			g.drawString( c.getDenominazione(), widthA4-MARGIN-245, y );
			g.setFont( Consts.FONT_FATTURA_CLIENTE_MEDIUM );
			y+= 16;
			g.drawString( c.getIndirizzo(), widthA4-MARGIN-245, y );
			y+= 13;
			g.drawString( nfCAP.format( c.getCAP() )+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y );
			g.setFont( Consts.FONT_FATTURA_CLIENTE_SMALL );
			y+= 16;
			// Clients without a VAT number are shown with their tax code only.
			if ( !c.getPI().isEmpty() )
				g.drawString( "P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y );
			else {
				//private/individual
				g.drawString( "C.F.  "+c.getCF(), widthA4-MARGIN-245, y );
			}
			//rectangle around client info
			y+= 4;
			g.drawLine( widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100 );
			g.drawLine( widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y );
			g.drawLine( widthA4-MARGIN-250, y, widthA4-MARGIN, y );
			g.drawLine( widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y );

			//draw credit note info
			g.setFont( Consts.FONT_FATTURA_DITTA_MEDIUM );
			g.drawString( "Nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+" del "+df.format( ndc.getData().getTime() ), MARGIN, y-12 );
			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
			g.drawString( "(relativa alla fattura numero "+ndc.getNumeroFattura()+"/"+ndc.getAnnoFattura()+" del "+df.format( ndc.getDataFattura().getTime() )+")", MARGIN, y );

			g.drawLine( MARGIN, y+15, widthA4-MARGIN, y+15 );	//top
			g.drawLine( MARGIN, y+15, MARGIN, heightA4-260 );	//left
			g.drawLine( widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260 );	//right
			g.drawLine( MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260 );	//bottom

			// The footnotes sit bottom-up just above the bottom edge of the table; line_y is
			// raised 10 points for each footnote kind present so the grey box covers both.
			int row_y= heightA4-265;	//where the Text will be drawn
			int line_y= row_y;	//where the rectangle, the upper left corner, will be drawn
			if ( bCE10 )
				line_y-= 10;
			if ( bCE15 )
				line_y-= 10;
			if ( bCE10 || bCE15 ) {
				g.drawLine( MARGIN, line_y, widthA4-MARGIN-100, line_y );
				g.setColor( Color.LIGHT_GRAY );
				// Fills the footnote area inside the table border, leaving one point of space on
				// each side of the drawn lines.
				g.fillRect( MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4-262-line_y );
				g.setColor( Color.BLACK );
			}
			if ( bCE15 ) {
				g.setFont( Consts.FONT_TABELLA_SMALL );
				g.drawString( "**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y );
				row_y-= 10;
			}
			if ( bCE10 ) {
				g.setFont( Consts.FONT_TABELLA_SMALL );
				g.drawString( "* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y );
			}

			//draw table header
			g.setColor( Color.LIGHT_GRAY );
			g.fillRect( MARGIN-1+2, y+16, widthA4-MARGIN*2-2, 18 );
			g.setColor( Color.BLACK );
			g.drawLine( MARGIN, y+35, widthA4-MARGIN, y+35 );

			g.setFont( Consts.FONT_INTESTAZIONE_TABELLA );
			g.drawString( "Descrizione", MARGIN+5, y+30 );
			g.drawString( "Importo", widthA4-MARGIN-95, y+30 );

			//draw Movimenti table rows
			g.setFont( Consts.FONT_TABELLA );
			int mov_y= y+50;
			// First finishes the description lines of a movement left over from the previous page,
			// before any new movement.
			for ( int i= 0;i < descrizione_strings_next_page.size();++i ) {
				if ( i > 0 )
					mov_y+= 20;
				g.drawString( descrizione_strings_next_page.get( i ), MARGIN+5, mov_y );
				++num_righe_mov_inserite;
			}
			// A carried-over movement gets its amount here, on the page where its description
			// ends, also an amount of zero or less.
			if ( !descrizione_strings_next_page.isEmpty() ) {
				String importo= numFormat2Dec.format( importo_next_page );
				int importoLen= importo.length();
				// Right alignment assumes about 6 points per character, e.g. "1.234,50" (8
				// characters) starts 48 points to the left of the right edge minus 5.
				g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y ); //right-justified

				mov_y+= 20;
				// Marks the carried-over movement as placed, so the loop below starts from the
				// next one.
				++indice_ultimo_mov_inserito;
			}
			int first_mov_index= indice_ultimo_mov_inserito+1;
			descrizione_strings_next_page= new ArrayList<String>();	//reset
			importo_next_page= -1.0f;
			// Stops filling once the row limit is reached; lines that no longer fit are queued for
			// the next page instead of drawn.
			for ( int i= first_mov_index;num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len;++i ) {
				Movimento mov= movimenti.get( i );

				String ce= mov.getCodiceEsenzione();
				String descrizione;
				if ( ce == null )
					descrizione= mov.getDescrizione();
				else {
					if ( ce.equals( "Esenzione IVA (Art. 10)" ) )
						descrizione= mov.getDescrizione()+"*";
					else
						descrizione= mov.getDescrizione()+"**";
				}

				ArrayList<String> descrizione_strings= Utils.splitEveryNChars( descrizione, MAX_CARATTERI_PER_RIGA );
				boolean movimento_completato= true;
				for ( int j= 0;j < descrizione_strings.size();++j ) {
					if ( j > 0 )
						mov_y+= 20;
					if ( num_righe_mov_inserite < RIGHE_PER_PAGINA ) {
						g.drawString( descrizione_strings.get( j ), MARGIN+5, mov_y );
						++num_righe_mov_inserite;
					}
					else {
						//this movimento row does not fit on this page: the rest will be printed next page
						descrizione_strings_next_page.add( descrizione_strings.get( j ) );
						movimento_completato= false;
					}
				}
				// The amount is drawn only beside the last line of a movement that fit completely;
				// a split movement keeps its amount for the next page.
				if ( movimento_completato ) {
					String importo= numFormat2Dec.format( mov.getImporto() );
					int importoLen= importo.length();
					g.drawString( importo, widthA4-MARGIN-5-importoLen*6, mov_y ); //right-justified

					mov_y+= 20;
					indice_ultimo_mov_inserito= i;
				}
				else
					importo_next_page= mov.getImporto();
			}

			int start_y= heightA4-245;	//where the Imponibile row, which is bottom-most for the Movimenti, will be drawn
			String s= "Imponibile Prestazioni";
			int l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			// Labels are repeated on every page, but amounts appear only on the last page, after
			// all movements have been drawn.
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( ndc.getImportoTotale() );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}
			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );

			//totals
			start_y+= 20;
			// The contribution row is only shown when a percentage is set, and it then moves the
			// following rows down by 20.
			if ( ndc.getPercentualePrevidenza() > 0 ) {
				if ( d.getPrevidenza().equals( "CON_CASSA" ) )
					s= "Contributo cassa di previdenza "+numFormat.format( ndc.getPercentualePrevidenza() )+"%";
				else
					s= "Contributo INPS "+numFormat.format( ndc.getPercentualePrevidenza() )+"%";
				l= s.length();
				g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
				if ( p == num_of_pages ) {
					s= numFormat2Dec.format( contributoPrevidenza );
					l= s.length();
					g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
				}
				g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );
				start_y+= 20;
			}
			s= "IVA "+numFormat.format( ndc.getPercentualeIVA() )+"%";
			l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( IVA );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}
			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );
			start_y+= 20;
			s= "Totale Nota di Credito";
			l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( totaleFattura );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}
			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );
			start_y+= 20;
			g.setColor( Color.LIGHT_GRAY );
			g.fillRect( widthA4-MARGIN-99, start_y-14, 98, 18 );
			g.setColor( Color.BLACK );
			g.setFont( Consts.FONT_TABELLA_BOLD );
			s= "NETTO DA VERSARE (S.E. & O.)";
			l= s.length();
			g.drawString( s, widthA4-MARGIN-105-l*6, start_y );	//right-justified
			if ( p == num_of_pages ) {
				s= numFormat2Dec.format( nettoDaVersare );
				l= s.length();
				g.drawString( s, widthA4-MARGIN-5-l*6, start_y ); //right-justified
			}

			g.drawLine( widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5 );	//bottom
			g.drawLine( widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5 );	//left
			g.drawLine( widthA4-MARGIN, y+200, widthA4-MARGIN, start_y+5 ); //right

			//Payment info
			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL_BOLD );
			g.drawString( "Modalità di pagamento:", MARGIN, start_y+53 );
			g.drawString( "Banca:", MARGIN, start_y+65 );
			g.drawString( "IBAN:", MARGIN, start_y+77 );

			String note= ndc.getNote();
			if ( note != null )
				g.drawString( "Note:", MARGIN, start_y+93 );

			g.setFont( Consts.FONT_FATTURA_DITTA_SMALL );
			g.drawString( ndc.getModalitaPagamento(), MARGIN+105, start_y+53 );
			// The bank and IBAN of the credit note take priority over those of the company.
			g.drawString( ndc.getBanca() != null ?
					ndc.getBanca() :
					d.getBanca(), MARGIN+35, start_y+65 );
			g.drawString( ndc.getIBAN() != null ?
					ndc.getIBAN() :
					d.getIBAN(), MARGIN+35, start_y+77 );
			if ( note != null ) {
				// Notes are wrapped at 100 characters, each line 10 points below the previous one.
				ArrayList<String> note_split= Utils.splitEveryNChars( note, 100 );
				int newY= start_y+93;
				for ( int i= 0;i < note_split.size();++i ) {
					g.drawString( note_split.get( i ), MARGIN+35, newY );
					newY+= 10;
				}
			}

			// Page numbers are only printed when the document has more than one page.
			if ( num_of_pages > 1 ) {
				g.setFont( Consts.FONT_FATTURA_SMALLER );
				g.drawString( "Pagina "+p+" di "+num_of_pages,
						widthA4-MARGIN-60,
						heightA4-MARGIN );
			}

			// Disposing of the Graphics closes the current page before the next one is requested.
			g.dispose();
		}
		// The job must end before the stream is closed, so the PDF is fully written to the file.
		job.end();
		fos.close();
		return true;
	}
    
    /**
     * Genera file PDF con Nota Di Debito Ordinaria
     */
    private boolean generaPDFNotaDiDebitoOrdinario(Ditta d, Cliente c, String path, NotaDiDebito ndd, ArrayList<Movimento> movimenti) throws HeadlessException, IOException {
        File file = new File(path);

        FileOutputStream fos;
        // If the file cannot be opened, the user is told and false is returned without writing
        // anything.
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            javax.swing.JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath() + "\n\nAssicurarsi che il file non sia già aperto e di avere i necessari permessi di scrittura", "Errore", javax.swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        boolean bCE10 = false;
        boolean bCE15 = false;
        // These two values must stay the same for the counting pass and the drawing pass.
        int RIGHE_PER_PAGINA = 14; // numero di righe di movimenti per pagina
        int MAX_CARATTERI_PER_RIGA = 76; // numero di caratteri di ciascuna riga di descrizione
        int len = movimenti.size();
        int num_of_descr_rows = 0; // varibile usata per calcolare il numero di pagine necessarie
        // This first pass only counts wrapped rows so the page count is known before drawing. The
        // suffix must match the one added in the drawing loop, or the count and the layout will
        // disagree.
        for(int i = 0 ; i < len ; i++) {
            Movimento mov = movimenti.get(i);
            String ce = mov.getCodiceEsenzione();

            String descrizione;
            if(ce == null) {
                descrizione = mov.getDescrizione();
            }
            else if(ce.equals("Esenzione IVA (Art. 10)")) {
                descrizione = mov.getDescrizione() + "*";
                bCE10 = true;
            }
            else {
                descrizione = mov.getDescrizione() + "**";
                bCE15 = true;
            }

            num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();
        }
        // With only one kind of marker in use (or none), the legend at the bottom of the table is
        // shorter, so one more movement row fits on each page; with both markers each page holds
        // 14 rows.
        if(!bCE10 || !bCE15) {
            RIGHE_PER_PAGINA++;
        }
        // The page count is the number of wrapped description rows divided by rows per page,
        // rounded up. For example, 31 rows at 15 per page gives ceil(2.07) = 3 pages. With no rows
        // the count is 0 and the page loop never runs.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();

        PDFJob job = new PDFJob(fos, "Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(d.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();
        int widthA4 = job.getPageDimension().width;
        int heightA4 = job.getPageDimension().height;

        final int MARGIN = 20;
        int iconWidth, iconHeight;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        NumberFormat numFormat = NumberFormat.getInstance();
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        ArrayList<String> descrizione_strings;
        boolean movimento_completato;
        ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
        float importo_next_page = -1;
        float contributoPrevidenza = ndd.getContributoPrevidenza();
        float IVA = ndd.getIVA();
        // The total is the taxable amount plus the pension contribution plus VAT, for example 1000
        // + 40 + 228.80 = 1268.80.
        float totaleFattura = ndd.getImportoTotale() + contributoPrevidenza + IVA;
        // No withholding is subtracted here, so the net amount to pay always equals the total.
        float nettoDaVersare = totaleFattura;
        int indice_ultimo_mov_inserito = -1;

        int p; // pagina
        for(p=1 ; p<=num_of_pages ; p++) {
            int num_righe_mov_inserite = 0; // numero di righe di movimenti inserite sulla pagina corrente

            // The first page uses the Graphics object obtained before the loop. Each later page
            // needs a fresh one from the job, because the previous one was disposed at the end of
            // its page.
            if(p>1) {
                // Pagine successive alla prima - sono necessarie 2 o più pagine
                g = job.getGraphics();
            }

            // The logo is requested within 250x95 and drawn right-aligned against the top margin
            // using its actual size.
            ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
            if(icon != null) {
                iconWidth = icon.getIconWidth();
                iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }


            // intestazione -------------------------------------------------

            int y = MARGIN + 13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(d.getDenominazione(), MARGIN+5, y);
            if(d.getSottotitolo() != null) {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(d.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(d.getIndirizzo(), MARGIN + 5, y);
            y += 14;
            g.drawString(nfCAP.format(d.getCAP()) + " " + d.getComune() + " (" + d.getProvincia() + ")", MARGIN + 5, y);

            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if(d.getFax() != null) {
                g.drawString("Tel.  " + d.getTelefono() + " - Fax  " + d.getFax(), MARGIN + 5, y);
            }
            else {
                g.drawString("Tel.  " + d.getTelefono(), MARGIN + 5, y);
            }
            if(d.getEmail() != null) {
                y += 11;
                g.drawString("E-mail  " + d.getEmail(), MARGIN + 5, y);
            }
            if(d.getSito() != null) {
                y += 11;
                g.drawString("Sito WEB  " + d.getSito(), MARGIN + 5, y);
            }
            y += 11;
            g.drawString("P.I.  " + d.getPI() + " - C.F.  " + d.getCF(), MARGIN + 5, y);


            // indirizzo e cliente ------------------------------------------

            y = MARGIN + 113;
            g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);
            g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
            g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);

            y += 16;
            g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
            y += 13;
            g.drawString(nfCAP.format(c.getCAP()) + " " + c.getComune() + " (" + c.getProvincia() + ")", widthA4-MARGIN-245, y);

            g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
            y += 16;
            // An empty VAT number means the client has only a tax code, so only the C.F. is
            // printed.
            if(!c.getPI().isEmpty()) {
                g.drawString("P.I.  " + c.getPI() + " - C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
            }
            else { // non c'è la partita iva, mostro solo il codice fiscale
                g.drawString("C.F.  " + c.getCF(), widthA4-MARGIN-245, y);
            }
            y += 4;

            // linee cornice indirizzo
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
            g.drawLine(widthA4-MARGIN, MARGIN+100, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, y, widthA4-MARGIN, y);
            g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);


            // data --------------------------------------------------------

            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            // The note title sits 12 pixels above the bottom of the client box, and the invoice
            // reference sits on its bottom line.
            g.drawString("Nota di debito numero " + ndd.getNumero() + "/" + ndd.getAnno() + " del " + df.format(ndd.getData().getTime()), MARGIN, y-12);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString("(relativa alla fattura numero " + ndd.getNumeroFattura() + "/" + ndd.getAnnoFattura() + " del " + df.format(ndd.getDataFattura().getTime()) + ")", MARGIN, y);

            // tabella movimenti (intestazione) -------------------------------------

            g.drawLine(MARGIN, y + 15, widthA4-MARGIN, y + 15);

            // cornice esterna della tabella
            g.drawLine(MARGIN, y + 15, MARGIN, heightA4 - 260);
            g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, heightA4 - 260);
            g.drawLine(MARGIN, heightA4 - 260, widthA4 - MARGIN, heightA4 - 260);

            // legenda dei simboli * e ** in fondo alla tabella ------------
            int row_y = heightA4 - 265;
            int line_y = row_y;
            if(bCE10) {
                line_y -= 10;
            }
            if(bCE15) {
                line_y -= 10;
            }
            if(bCE10 || bCE15) {
                g.drawLine(MARGIN, line_y, widthA4 - MARGIN - 100, line_y);
                g.setColor(Color.LIGHT_GRAY);
                // The fill starts 1 pixel inside the table border and the legend separator line so
                // it does not cover them.
                g.fillRect(MARGIN + 1, line_y + 1, widthA4 - MARGIN*2 - 101, heightA4 - 262 - line_y);
                g.setColor(Color.BLACK);
            }
            // "**" is drawn on the bottom row so that, when both markers are present, "*" ends up
            // on the row above it.
            if(bCE15) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72",MARGIN + 5, row_y);
                row_y -= 10;
            }
            if(bCE10) {
                g.setFont(Consts.FONT_TABELLA_SMALL);
                g.drawString("* : Esente da IVA ex art. 10 DPR 633/72",MARGIN + 5, row_y);
            }
            // ----------------------------------------------

            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);

            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            g.drawString("Descrizione", MARGIN+5, y+30);
            g.drawString("Importo", widthA4-MARGIN-95, y+30);


            // tabella movimenti ----------------------------------------------------

            g.setFont(Consts.FONT_TABELLA);
            
            int mov_y = y + 50;
            // Description lines that did not fit on the previous page are printed first at the top
            // of this page. They count against this page's row limit.
            for(int i=0 ; i<descrizione_strings_next_page.size() ; i++) {
                if(i > 0) {
                    mov_y += 20;
                }
                g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
                num_righe_mov_inserite++;
            }
            // Without carried lines no movement was carried over. Otherwise the split movement's
            // amount is printed after its last carried line.
            if(!descrizione_strings_next_page.isEmpty()) {
                String importo = numFormat2Dec.format(importo_next_page);
                int importoLen = importo.length();
                // Amounts are right-aligned by estimating about 6 pixels per character. For
                // example, "1.234,50" (8 characters) starts 48 pixels left of the right edge minus
                // 5.
                g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
                mov_y += 20;
                // The carried movement is now complete, so it counts as the last one inserted. The
                // next loop then starts from the movement after it.
                indice_ultimo_mov_inserito++;
            }
            
            int first_mov_index = indice_ultimo_mov_inserito+1;
            // The carry-over buffers are reset only after they have been drawn. Lines that
            // overflow this page refill them for the next one.
            descrizione_strings_next_page = new ArrayList<String>();
            importo_next_page = -1;
            // Filling stops as soon as the page's row limit is reached. Movements not started yet
            // are picked up on the next page from first_mov_index.
            for(int i=first_mov_index ; num_righe_mov_inserite<RIGHE_PER_PAGINA && i<len ; i++) {
                Movimento mov = movimenti.get(i);
                String ce = mov.getCodiceEsenzione();

                String descrizione;
                if(ce == null) {
                    descrizione = mov.getDescrizione();
                }
                else if(ce.equals("Esenzione IVA (Art. 10)")) {
                    descrizione = mov.getDescrizione() + "*";
                }
                else {
                    descrizione = mov.getDescrizione() + "**";
                }

                // Wraps long descriptions down into sub-lines if necessary
                descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);

                // print movimenti
                movimento_completato = true;
                for(int j=0 ; j<descrizione_strings.size() ; j++) {
                    if(j > 0) {
                        mov_y += 20;
                    }
                    // Once the page is full, the remaining lines of this movement are kept for the
                    // next page and its amount is held back until all its lines are printed.
                    if(num_righe_mov_inserite<RIGHE_PER_PAGINA) {
                        g.drawString(descrizione_strings.get(j), MARGIN + 5, mov_y);
                        num_righe_mov_inserite++;
                    }
                    else { // le righe disponibili sulla pagina sono finite, andranno nella prossima pagina
                        descrizione_strings_next_page.add(descrizione_strings.get(j));
                        movimento_completato = false;
                    }
                }
                if(movimento_completato) {
                    // importo
                    String importo = numFormat2Dec.format(mov.getImporto());
                    int importoLen = importo.length();
                    g.drawString(importo, widthA4 - MARGIN - 5 - (importoLen * 6), mov_y);
                    mov_y += 20;

                    // This index is only advanced for movements printed in full, so a split
                    // movement is resumed rather than skipped.
                    indice_ultimo_mov_inserito = i;
                }
                else {
                    // At most one movement can be split per page, because the outer loop stops
                    // once the row limit is hit.
                    importo_next_page = mov.getImporto();
                }
            }

            // print totali --------------------------------------------------------

            int start_y = heightA4-245;
            String s = "Imponibile Prestazioni";
            int l = s.length();
            // Labels are right-aligned the same way against the left edge of the amount column,
            // which is 100 pixels wide.
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            // The labels appear on every page, but the amounts appear only on the last page, so
            // intermediate pages show an empty totals box.
            if(p == num_of_pages) { // l'importo totale compare solamente sull'ultima pagina
                s = numFormat2Dec.format(ndd.getImportoTotale());
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);

            start_y += 20;
            // The contribution row is drawn only when a percentage is set. Otherwise the rows
            // below move up by 20.
            if(ndd.getPercentualePrevidenza() > 0) {
                // Any value other than "CON_CASSA" is labelled as an INPS contribution.
                if(d.getPrevidenza().equals("CON_CASSA")) {
                    s = "Contributo cassa di previdenza " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                } else {
                    s = "Contributo INPS " + numFormat.format(ndd.getPercentualePrevidenza()) + "%";
                }
                l = s.length();
                g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
                if(p == num_of_pages) { // l'importo compare solamente sull'ultima pagina
                    s = numFormat2Dec.format(contributoPrevidenza);
                    l = s.length();
                    g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
                }
                g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);
                start_y += 20;
            }
            s = "IVA " + numFormat.format(ndd.getPercentualeIVA()) + "%";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            if(p == num_of_pages) { // l'importo compare solamente sull'ultima pagina
                s = numFormat2Dec.format(IVA);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            start_y += 20;
            s = "Totale Nota di Debito";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            if(p == num_of_pages) { // l'importo totale compare solamente sull'ultima pagina
                s = numFormat2Dec.format(totaleFattura);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            start_y += 20;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
            g.setColor(Color.BLACK);
            g.setFont(Consts.FONT_TABELLA_BOLD);
            s = "NETTO DA VERSARE (S.E. & O.)";
            l = s.length();
            g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
            if(p == num_of_pages) { // l'importo totale compare solamente sull'ultima pagina
                s = numFormat2Dec.format(nettoDaVersare);
                l = s.length();
                g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
            }
            g.drawLine(widthA4-MARGIN-100, start_y + 5, widthA4-MARGIN, start_y + 5);

            // linee cornice totali
            g.drawLine(widthA4-MARGIN-100, y + 15, widthA4-MARGIN-100, start_y + 5);
            g.drawLine(widthA4-MARGIN, y + 200, widthA4-MARGIN, start_y + 5);


            // modalita di pagamento -------------------------------------------

            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
            g.drawString("Modalità di pagamento:", MARGIN, start_y+53);
            g.drawString("Banca:", MARGIN, start_y+65);
            g.drawString("IBAN:", MARGIN, start_y+77);
            String note = ndd.getNote();
            if(note != null) {
                g.drawString("Note:", MARGIN, start_y+93);
            }

            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            g.drawString(ndd.getModalitaPagamento(), MARGIN+105, start_y+53);
            // Bank and IBAN set on the note take precedence. When they are null, the company's
            // defaults are used.
            g.drawString(ndd.getBanca() != null ? ndd.getBanca() : d.getBanca(), MARGIN+35, start_y+65);
            g.drawString(ndd.getIBAN() != null ? ndd.getIBAN() : d.getIBAN(), MARGIN+35, start_y+77);
            if(note != null) {
                // Notes are wrapped at 100 characters and drawn 10 pixels apart below the payment
                // details.
                ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
                int newY = start_y+93;
                for(int i=0 ; i<note_split.size() ; i++) {
                    g.drawString(note_split.get(i), MARGIN + 35, newY);
                    newY += 10;
                }
            }

            // numero di pagina
            if(num_of_pages > 1) {
                g.setFont(Consts.FONT_FATTURA_SMALLER);
                g.drawString("Pagina " + p + " di " + num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
            }

            // Disposing the Graphics finishes the current page of the job. It must happen before a
            // new page is requested.
            g.dispose();
        }

        // The job must be ended before the stream is closed so the PDF is completely written.
        job.end();
        fos.close();

        return true;
    }
	
	// Genera un PDF di una fattura con regime ordinario
	private boolean generaPDFFatturaOrdinario(Ditta d, Cliente c, String path, Fattura fattura, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, WriterException {
		
		// Creo il file PDF.
		File file = new File(path);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// FileNotFoundException also covers a file locked by another program or a missing
			// write permission, so the message names both.
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath()+"\n\nAssicurarsi che il file non sia gi\u00e0 aperto e di avere i necessari permessi di scrittura", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		boolean bCE10 = false; // esenzione iva ex art. 10
		boolean bCE15 = false; // spese anticipate per conto del cliente ex art. 15
		float totale_acconti = 0;
		
		int RIGHE_PER_PAGINA = 14; // numero di righe di movimenti da visualizzare in ogni pagina
		final int MAX_CARATTERI_PER_RIGA = 76; // numero massimo di caratteri per riga di descrizione
		
		// Determino il numero di pagine necessarie
		int len = movimenti.size();
		int num_of_descr_rows = 0;
		// This pre-pass must build each description exactly as the drawing loop does, adding "*"
		// or "**", so that the wrapped row count matches what is drawn. Any code other than the
		// Art. 10 text is treated as art. 15 and sets bCE15.
		for (int i = 0; i < len; i++) {
			Movimento mov = movimenti.get(i);
			String ce = mov.getCodiceEsenzione();
			String descrizione;
			if (ce == null) {
				descrizione = mov.getDescrizione();
			}
			else {
				if (ce.equals("Esenzione IVA (Art. 10)")) {
					descrizione = mov.getDescrizione()+"*";
					bCE10 = true;
				}
				else {
					descrizione = mov.getDescrizione()+"**";
					bCE15 = true;
				}
			}
			num_of_descr_rows += Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA).size();

			if (mov.isAcconto()) {
				// The sum of advance payments is kept positive here. It is subtracted from the net
				// amount once, on the last page.
				totale_acconti += mov.getImporto();  // sommo se acconto
			}
		}
		
		// Se non servono entrambe le note sulle esenzioni (art. 10 e art. 15) resta spazio per una riga in più
		if (!(bCE10 && bCE15)) {
			RIGHE_PER_PAGINA ++; // una riga in più rispetto al solito
		}
		
		// Pages are rows of description divided by rows per page, rounded up. For example, 30
		// wrapped rows at 15 per page gives ceil(2.0) = 2 pages, and 31 rows gives 3. With no
		// movements the count is 0, so the loop below draws no page before job.end().
		int num_of_pages = new Float(Math.ceil(new Integer(num_of_descr_rows).floatValue() / new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
		
		PDFJob job = new PDFJob(fos, "Fattura numero " + fattura.getNumero() + "/" + fattura.getAnno() +
									" della ditta " + d.getDenominazione() + " al cliente " + c.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(d.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		
		Graphics g = job.getGraphics();
		
		int widthA4 = job.getPageDimension().width, heightA4 = job.getPageDimension().height;
		
		final int MARGIN = 20;
				
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		NumberFormat numFormat = NumberFormat.getInstance();
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
					
		// This carries the wrapped lines of a movement that did not fit on the previous page,
		// along with its amount. A value of -1 means no movement is pending.
		ArrayList<String> descrizione_strings_next_page = new ArrayList<String>();
		float importo_next_page = -1;
		
		
		float contributoPrevidenza = fattura.getContributoPrevidenza();
		float IVA = fattura.getIVA();
		float totaleFattura = fattura.getImportoTotale()+contributoPrevidenza+IVA+fattura.getBollo();
		float ritenutaAcconto = fattura.getRitenutaAcconto();
		float nettoDaVersare = totaleFattura - ritenutaAcconto;
		// This is the index of the last movement whose amount has been drawn. Each page resumes at
		// the next index.
		int indice_ultimo_mov_inserito = -1;
		for (int p = 1; p <= num_of_pages; p++) {
			
			int num_righe_mov_inserite = 0;
			
			// A partire dalla seconda pagina bisogna definire un nuovo Graphics object da job
			if (p > 1) {
				// Each page needs a fresh Graphics from the job. The previous one is disposed at
				// the end of every iteration.
				g = job.getGraphics();
			}
			
			// Mostro il logo della ditta
			ImageIcon icon = Utils.getLogo(this, d.getPI(), 250, 95);
			if (icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			
			int y = MARGIN + 13;
			
			// Disegno il nome della ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(d.getDenominazione(), MARGIN+5, y);
			
			// Se esiste un sottotitolo della ditta lo mostro
			if (d.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(d.getSottotitolo(), MARGIN+5, y);
				y += 4;
			}

			// Disegno i dati della ditta
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(d.getIndirizzo(), MARGIN+5, y);
			y += 14;
			g.drawString(nfCAP.format(d.getCAP())+" "+d.getComune()+" ("+d.getProvincia()+")", MARGIN+5, y);

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			
			y += 16;
			if (d.getFax() != null) {
				g.drawString("Tel.  "+d.getTelefono()+" - Fax  "+d.getFax(), MARGIN+5, y);
			}
			else {
				g.drawString("Tel.  "+d.getTelefono(), MARGIN+5, y);
			}
			if (d.getEmail() != null) {
				y += 11;
				g.drawString("E-mail  "+d.getEmail(), MARGIN+5, y);
			}
			if (d.getSito() != null) {
				y += 11;
				g.drawString("Sito WEB  "+d.getSito(), MARGIN+5, y);
			}
			y += 11;
			g.drawString("P.I.  "+d.getPI()+" - C.F.  "+d.getCF(), MARGIN+5, y);
				
			// Disegno il nome del cliente
			y = MARGIN + 113;
			g.setFont(Consts.FONT_FATTURA_CLIENTE_BIG);					
			g.drawString(c.getDenominazione(), widthA4-MARGIN-245, y);
				
			// Disegno i dati del cliente
			g.setFont(Consts.FONT_FATTURA_CLIENTE_MEDIUM);
			y += 16;
			g.drawString(c.getIndirizzo(), widthA4-MARGIN-245, y);
			y += 13;
			g.drawString(nfCAP.format(c.getCAP())+" "+c.getComune()+" ("+c.getProvincia()+")", widthA4-MARGIN-245, y);

			g.setFont(Consts.FONT_FATTURA_CLIENTE_SMALL);
			y += 16;
			// An empty client VAT number means a private person, so only the tax code is printed.
			if (!c.getPI().isEmpty()) {
				g.drawString("P.I.  "+c.getPI()+" - C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			}
			else {
				g.drawString("C.F.  "+c.getCF(), widthA4-MARGIN-245, y);
			}
			y += 4;			
			// This draws a box around the client block, from fixed top MARGIN+100 down to the
			// final y.
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN, MARGIN+100);
			g.drawLine(widthA4-MARGIN,     MARGIN+100, widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, y,          widthA4-MARGIN, y);
			g.drawLine(widthA4-MARGIN-250, MARGIN+100, widthA4-MARGIN-250, y);
			
			// Scrivo il numero della fattura e la data di emissione
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			if (fattura.getNumeroAvvisoFattura() > 0) {
				g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y-12);
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				g.drawString("(Avviso di fattura numero "+fattura.getNumeroAvvisoFattura()+"/"+fattura.getAnnoAvvisoFattura()+" del "+df.format(fattura.getDataAvvisoFattura().getTime())+")", MARGIN, y);
			}
			else {
				g.drawString("Fattura numero "+fattura.getNumero()+"/"+fattura.getAnno()+" del "+df.format(fattura.getData().getTime()), MARGIN, y);
			}
			
			// Disegno la tabella dei movimenti			
			g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
				
			g.drawLine(MARGIN, y+15, MARGIN, heightA4-260);
			g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, heightA4-260);
			g.drawLine(MARGIN, heightA4-260, widthA4-MARGIN, heightA4-260);
			
			// Scrivo le note sulle esenzioni IVA ai sensi dell'art. 10 DPR 633/72 e sulle spese anticipate per conto del cliente ex art. 15 DPR 633/72, se necessario
			int row_y = heightA4 - 265;
			int line_y = row_y;
			if (bCE10) {
				line_y -= 10;
			}
			if (bCE15) {
				line_y -= 10;
			}
			
			if (bCE10 || bCE15) {
				g.drawLine(MARGIN, line_y, widthA4-MARGIN-100, line_y);
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(MARGIN+1, line_y+1, widthA4-MARGIN*2-101, heightA4 - 262 - line_y);
				g.setColor(Color.BLACK);
			}
			
			if (bCE15) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("**: Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72", MARGIN+5, row_y);
				row_y -= 10;
			}
			if (bCE10) {
				g.setFont(Consts.FONT_TABELLA_SMALL);
				g.drawString("* : Esente da IVA ex art. 10 DPR 633/72", MARGIN+5, row_y);
			}
						
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
			
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("Descrizione", MARGIN+5, y+30);
			g.drawString("Importo", widthA4-MARGIN-95, y+30);
			
			g.setFont(Consts.FONT_TABELLA);
			int mov_y = y + 50;
			for (int i = 0; i < descrizione_strings_next_page.size(); i++) {
				if (i > 0) {
					mov_y += 20;
				}
				g.drawString(descrizione_strings_next_page.get(i), MARGIN+5, mov_y);
				num_righe_mov_inserite++;
			}
			// Completo il movimento rimasto a metà nella pagina precedente (anche se acconto, con importo negativo)
			if (!descrizione_strings_next_page.isEmpty()) {
				String importo = numFormat2Dec.format(importo_next_page);
				int importoLen = importo.length();
				// Amounts are right-aligned by estimating 6 units per character, since there is no
				// font metric here. For example, "1.234,50" is 8 chars, so it starts 48 units left
				// of the right edge minus 5.
				g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
				mov_y += 20;
				indice_ultimo_mov_inserito ++;  // movimento iniziato nella pagina precedente, ora completato
			}
				
			int first_mov_index = indice_ultimo_mov_inserito + 1;
			descrizione_strings_next_page = new ArrayList<String>();
			importo_next_page = -1;
			
			// Disegna i movimenti
			for (int i = first_mov_index; num_righe_mov_inserite < RIGHE_PER_PAGINA && i < len; i++) {
				Movimento mov = movimenti.get(i);

				String ce = mov.getCodiceEsenzione();
				String descrizione;
				if (ce == null) {
					descrizione = mov.getDescrizione();
				}
				else {
					if (ce.equals("Esenzione IVA (Art. 10)")) {
						descrizione = mov.getDescrizione()+"*";
					}
					else {
						descrizione = mov.getDescrizione()+"**";
					}
				}
				ArrayList<String> descrizione_strings = Utils.splitEveryNChars(descrizione, MAX_CARATTERI_PER_RIGA);
				
				boolean movimento_completato = true;
				for (int j = 0; j < descrizione_strings.size(); j++) {
					if (j > 0) {
						// mov_y advances even for lines deferred to the next page. So the amount
						// of a completed movement sits on its last drawn line.
						mov_y += 20;
					}					
					
					if (num_righe_mov_inserite < RIGHE_PER_PAGINA) {
						g.drawString(descrizione_strings.get(j), MARGIN+5, mov_y);
						num_righe_mov_inserite++;
					}
					else {
						descrizione_strings_next_page.add(descrizione_strings.get(j));
						movimento_completato = false;
					}
				}
				
				if (movimento_completato) {
					String importo;
					if (mov.isAcconto()) {
						// Advance payments are shown negated in the movement list, matching how
						// totale_acconti is subtracted from the net.
						importo = numFormat2Dec.format(-mov.getImporto());
					}
					else {
						importo = numFormat2Dec.format(mov.getImporto());
					}

					int importoLen = importo.length();
					g.drawString(importo, widthA4-MARGIN-5-(importoLen*6), mov_y);
					mov_y += 20;
					indice_ultimo_mov_inserito = i;
				}
				else {
					// When a movement is incomplete, its signed amount is saved for the next page.
					// Only one pending movement is possible, because the row limit stops the outer
					// loop right after it.
					if (mov.isAcconto()) {
						importo_next_page = -mov.getImporto();
					}
					else {
						importo_next_page = mov.getImporto();
					}
				}
			}		

			// Evidenzio i subtotali e il totale			
			int start_y = heightA4 - 245;
			String s = "Imponibile Prestazioni";
			int l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			// Labels appear on every page, but the figures only on the last, so intermediate pages
			// show an empty totals box.
			if (p == num_of_pages) {
				s = numFormat2Dec.format(fattura.getImportoTotale());
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;
			// The pension contribution row exists only when a percentage is set. All rows below it
			// shift down 20 units when it is present.
			if (fattura.getPercentualePrevidenza() > 0) {
				if (d.getPrevidenza().equals("CON_CASSA")) {
					s = "Contributo cassa di previdenza "+numFormat.format(fattura.getPercentualePrevidenza())+"%";
				}
				else {
					s = "Contributo INPS "+numFormat.format(fattura.getPercentualePrevidenza())+"%";
				}
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(contributoPrevidenza);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
				start_y += 20;
			}
			s = "IVA "+numFormat.format(fattura.getPercentualeIVA())+"%";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(IVA);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			start_y += 20;
			s = "Totale Fattura";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if (p == num_of_pages) {
				s = numFormat2Dec.format(totaleFattura);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}				
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			// Withholding tax is shown only for clients with a VAT number. However, nettoDaVersare
			// always subtracts ritenutaAcconto, whether or not this row is drawn.
			if (!c.getPI().isEmpty() && fattura.getPercentualeRitenutaAcconto() > 0) {
				start_y += 20;
				s = "Ritenuta Acconto "+numFormat.format(fattura.getPercentualeRitenutaAcconto())+"%";
				l = s.length();
				g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
				if (p == num_of_pages) {
					s = numFormat2Dec.format(ritenutaAcconto);
					l = s.length();
					g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
				}
				g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			}				

			start_y += 20;
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(widthA4-MARGIN-99, start_y-14, 98, 18);
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			s = "NETTO DA VERSARE (S.E. & O.)";
			l = s.length();
			g.drawString(s, widthA4-MARGIN-105-(l*6), start_y);
			if (p == num_of_pages) {
				// The net amount is total plus contribution, VAT and stamp duty, minus withholding
				// and advance payments. For example, 1000+40+228+2-200-100 = 970.
				s = numFormat2Dec.format(nettoDaVersare - totale_acconti);
				l = s.length();
				g.drawString(s, widthA4-MARGIN-5-(l*6), start_y);
			}
			
			g.drawLine(widthA4-MARGIN-100, start_y+5, widthA4-MARGIN, start_y+5);
			
			g.drawLine(widthA4-MARGIN-100, y+15, widthA4-MARGIN-100, start_y+5);
			g.drawLine(widthA4-MARGIN, y+200, widthA4-MARGIN, start_y+5);
			// Altre informazioni sulla fattura: bollo, esigibilità differita, modalità di pagamento, ecc...
			int newY = start_y + 25;
			if (fattura.getBollo() > 0) {
				// Su questa fattura è stato applicato un bollo
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				if (d.getBolloVirtuale()) {
					// Il bollo è virtuale
					g.drawString("- Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014", MARGIN, newY);
				}
				else {
					// Bollo sull'originale da euro ...
					g.drawString("- Bollo sull'originale da euro "+numFormat2Dec.format(fattura.getBollo()), MARGIN, newY);
				}
				newY += 12;
			}
			if (fattura.isEsigibilitaDifferita()) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("- Operazione con IVA ad esigibilit\u00e0 differita, ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2", MARGIN, newY);
			}
			
			// Modalità di pagamento
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL_BOLD);
			g.drawString("Modalit\u00e0 di pagamento:", MARGIN, start_y+53);
			g.drawString("Banca:", MARGIN, start_y+65);
			g.drawString("IBAN:", MARGIN, start_y+77);
			String note = fattura.getNote();
			if (note != null) {
				g.drawString("Note:", MARGIN, start_y+93);
			}

			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			g.drawString(fattura.getModalitaPagamento(), MARGIN+105, start_y+53);
			// Bank details on the invoice take priority, falling back to those of the company.
			g.drawString(fattura.getBanca() != null ? fattura.getBanca() : d.getBanca(), MARGIN+35, start_y+65);
			g.drawString(fattura.getIBAN() != null ? fattura.getIBAN() : d.getIBAN(), MARGIN+35, start_y+77);
			if (note != null) {
				// Notes wrap every 100 characters at 10-unit spacing, with no limit against the
				// page bottom.
				ArrayList<String> note_split = Utils.splitEveryNChars(note, 100);
				newY = start_y+93;
				for (int i = 0; i < note_split.size(); i++) {
					g.drawString(note_split.get(i), MARGIN+35, newY);
					newY += 10;
				}
			}

			// Eventualmente mostro il numero della pagina
			if (num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_SMALLER);
				g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-60, heightA4-MARGIN);
			}
			
			// Generazione dell'eventuale codice QR
			if (mainFrame.getGenerateQR()) {
				// A QR code is drawn on every page, using the client field of the dialog rather
				// than the parameter c.
				BufferedImage qr = generateQRCode(cliente, fattura, totaleFattura);
				g.drawImage(qr, MARGIN, heightA4-255, qr.getWidth(), qr.getHeight(), null);
			}
			
			g.dispose();
		}

		job.end();
		fos.close();
		
		return true;
	}
	
	// Legge dal database i movimenti associati ad ogni avviso di fattura e li immagazzina in locale
	private void storeMovimentiInAvvisiFattura() throws SQLException {
		// Lists are rebuilt from scratch in table-model order. This keeps index i aligned with
		// table model row i for loadMovimentiInAvvisiFattura.
		ArrayList<AvvisoFattura> avvisi_fattura = ((AvvisoFatturaTableModel)tableAvvisiFattura.getModel()).getAvvisiFattura();
		int len = avvisi_fattura.size();
		movimentiInAvvisiFattura.clear();
		for (int i = 0; i < len; i++) {
			AvvisoFattura af = avvisi_fattura.get(i);
			ArrayList<Movimento> movimenti = getMovimentiInAvvisoFattura(null, af);

			movimentiInAvvisiFattura.add(movimenti);
		}
	}
	
	// Restituisce i movimenti immagazzinati in locale per un certo avviso di fattura
	public ArrayList<Movimento> loadMovimentiInAvvisiFattura(int rowIndex) {
		return movimentiInAvvisiFattura.get(rowIndex);
	}

	// Legge dal database i movimenti associati ad ogni fattura e li immagazzina in locale
	private void storeMovimentiInFatture() throws SQLException {
		// Same rule as for invoice notices: index i here matches model row i of tableFatture.
		ArrayList<Fattura> fatture = ((FatturaTableModel)tableFatture.getModel()).getFatture();
		int len = fatture.size();
		movimentiInFatture.clear();
		for (int i = 0; i < len; i++) {
			Fattura f = fatture.get(i);
			ArrayList<Movimento> movimenti = getMovimentiInFattura(null, f);

			movimentiInFatture.add(movimenti);
		}
	}
	
	// Restituisce i movimenti immagazzinati in locale per una certa fattura
	public ArrayList<Movimento> loadMovimentiInFatture(int rowIndex) {
		return movimentiInFatture.get(rowIndex);
	}
	
	// Ritorna l'elenco dei movimenti selezionati in tabella
	public ArrayList<Movimento> getMovimentiSelezionati() {
		int[] selRows = tableMovimenti.getSelectedRows();
		ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
		for (int i = 0; i < selRows.length; i++) {
			// Selected rows are view indices. They must be converted to model indices before
			// lookup, because sorting or filtering reorders the view.
			int modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
			Movimento mov = ((MovimentoTableModel)tableMovimenti.getModel()).getMovimenti().get(modelRow);
			movimenti.add(mov);
		}
		return movimenti;
	}

    /**
     * Getter dell'indirizzo SMTP
     *
     * @return indirizzo SMTP
     */
    public String getSMTPServer() {
        return mainFrame.getSMTPServer();
    }

    /**
     * Getter della ditta
     *
     * @return la ditta selezionata
     */
    public Ditta getDitta() {
        return ditta;
    }

    /**
     * Getter delle note AF
     *
     * @return Ritorna le Note AF
     */
    public String getNoteAF() {
        return mainFrame.getNoteAF();
    }

    /**
     * Getter delle note NDC
     *
     * @return Ritorna le Note NDC
     */
    public String getNoteNDC() {
        return mainFrame.getNoteNDC();
    }

    /**
     * Getter delle note NDD
     *
     * @return Ritorna le Note NDD
     */
    public String getNoteNDD() {
        return mainFrame.getNoteNDD();
    }

    /**
     * Getter delle note FATT
     *
     * @return Ritorna le Note FATT
     */
    public String getNoteFATT() {
        return mainFrame.getNoteFATT();
    }

    /**
     * Genera il codice QR della fattura
     *
     * @param c cliente
     * @param fatt fattura
     * @param totale_fattura totale fattura
     * @return il codice QR come BufferedImage
     * @throws WriterException eccezione
     * @throws IOException eccezione
     */
    private BufferedImage generateQRCode(Cliente c, Fattura fatt, float totale_fattura) throws WriterException, IOException {
        Charset charset = Charset.forName("ISO-8859-15");
        CharsetEncoder encoder = charset.newEncoder();
        SimpleDateFormat df = new SimpleDateFormat(
                "dd/MM/yyyy");
        String cf = c.getCF();
        // A missing partita IVA becomes an empty field so that the separator count stays the same.
        String pi = c.getPI() == null ? "" : c.getPI();
        String ind = c.getIndirizzo();
        int num = fatt.getNumero();
        int anno = fatt.getAnno();
        String data = df.format(fatt.getData().getTime());
        float iva = fatt.getIVA();
        float importo_totale = fatt.getImportoTotale();
        ByteBuffer bbuf;
        // Fields are joined with ';' in a fixed order; a reader of the code depends on that order,
        // and a ';' inside the address would add an extra field.
        String stringa_dati = cf + ";" + pi + ";" + ind + ";" + num + ";" + anno + ";" + data + ";" + importo_totale + ";" + iva + ";" + totale_fattura;
        // Encoding throws a CharacterCodingException if any field holds a character outside
        // ISO-8859-15, so the QR code is never built from lossy data.
        bbuf = encoder.encode(CharBuffer.wrap(stringa_dati));
        byte[] b = bbuf.array();
        // Decoding the same bytes with the same charset yields a string whose characters all map
        // back to ISO-8859-15, the form passed on to the QR writer.
        String dati = new String(b, "ISO-8859-15");
        int h = 100;
        int w = 100;
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(dati, BarcodeFormat.QR_CODE, w, h);
        BufferedImage buf = MatrixToImageWriter.toBufferedImage(matrix);
        // The 100x100 render is cropped to its central 80x80 by removing a 10-pixel margin on each
        // side; changing w or h without adjusting these offsets shifts or clips the code.
        buf = buf.getSubimage(10, 10, 80, 80);
        return buf;
    }

    /**
     * Controlla se il map delle aliquote contiene una certa aliquota
     *
     * @param mapRiepilogoIVA riepilogo IVA per fattura
     * @param ai aliquota IVA
     * @return true se contiene aliquota false altrimenti
     */
    private boolean mapContainsAliquota(HashMap<AliquotaIVA, Float> mapRiepilogoIVA, AliquotaIVA ai) {
        Set<AliquotaIVA> keys = mapRiepilogoIVA.keySet();
        Iterator<AliquotaIVA> iter = keys.iterator();
        // A linear scan compares keys with equals only, so matching does not depend on hashCode.
        while (iter.hasNext()) {
            AliquotaIVA k = iter.next();
            if (k.equals(ai)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aggiunge un certo importo a una aliquota IVA
     *
     * @param mapRiepilogoIVA riepilogo IVA per fattura
     * @param ai aliquota IVA
     * @param imp importo da aggiungere all'aliquota
     */
    private void addImportoAliquota(HashMap<AliquotaIVA, Float> mapRiepilogoIVA, AliquotaIVA ai, float imp) {
        Set<AliquotaIVA> keys = mapRiepilogoIVA.keySet();
        Iterator<AliquotaIVA> iter = keys.iterator();
        // If no key equals ai, nothing is added and the amount is dropped; callers must insert the
        // aliquota first.
        while (iter.hasNext()) {
            AliquotaIVA k = iter.next();
            if (k.equals(ai)) {
                // The key is removed and put back rather than updated in place, so after this the
                // map holds ai itself as the key instead of the equal key found earlier.
                float vecchioTotale = mapRiepilogoIVA.get(k);
                mapRiepilogoIVA.remove(k);
                mapRiepilogoIVA.put(ai, imp + vecchioTotale);
                // Returning right after the map changes keeps the key-set iterator from being
                // advanced again after the modification.
                return;
            }
        }
    }

    public void generaFatturaElettronica(Fattura f, String codice_destinatario, String tipo_ritenuta, String causale_pagamento, String id_contratto, GregorianCalendar cal_data_contratto, String cig_contratto, String cup_contratto, Connection conn) throws SQLException, ParserConfigurationException, TransformerException, HeadlessException, IOException {
        // This format is shared by the file name, ProgressivoInvio, Numero and both CAP values. It
        // zero-pads to at least five digits without grouping, so invoice 42 becomes "00042" and
        // CAP 100 becomes "00100".
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setMinimumIntegerDigits(5);
        numberFormat.setGroupingUsed(false);
        DecimalFormatSymbols custom=new DecimalFormatSymbols();
        custom.setDecimalSeparator('.');
        // With '.' forced as the decimal separator, amounts come out as "1234.50" whatever the
        // default locale is. Because grouping is never set, no thousands separator appears, and at
        // least two decimals are always shown.
        DecimalFormat decimalFormat = new DecimalFormat("#######.##", custom);
        decimalFormat.setMinimumFractionDigits(2);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The file name is "IT", the company tax code, "_", and the padded invoice number. Two
        // invoices with the same number therefore overwrite the same file in the chosen directory.
        String nomefile = "IT" + ditta.getCF() + "_" + numberFormat.format(f.getNumero()) + ".xml";

        // Only three regime names map to a code. Any other value leaves the code null, which is
        // then passed to createTextNode for RegimeFiscale.
        String rf = ditta.getRegimeFiscale();
        String codice_regime_fiscale;
        if (rf.equals("ORDINARIO")) {
            codice_regime_fiscale = "RF01";
        } else if (rf.equals("NUOVI_MINIMI")) {
            codice_regime_fiscale = "RF02";
        } else if (rf.equals("INIZIATIVE_PRODUTTIVE")) {
            codice_regime_fiscale = "RF03";
		} else {
            codice_regime_fiscale = null;
        }

        // The text is compared exactly and is case-sensitive. Bancomat and credit card both map to
        // MP08. Any unlisted method leaves the code null when it is written into
        // ModalitaPagamento.
        String mp = f.getModalitaPagamento();
        String codice_modalita_pagamento;
        if (mp.equals("Contanti")) {
            codice_modalita_pagamento = "MP01";
        } else if (mp.equals("Assegno")) {
            codice_modalita_pagamento = "MP02";
        } else if (mp.equals("Bancomat")) {
            codice_modalita_pagamento = "MP08";
        } else if (mp.equals("Carta di credito")) {
            codice_modalita_pagamento = "MP08";
        } else if (mp.equals("Bonifico")) {
            codice_modalita_pagamento = "MP05";
        } else if (mp.equals("Ri.Ba.")) {
            codice_modalita_pagamento = "MP12";
        } else {
            codice_modalita_pagamento = null;
        }
        
        ArrayList<Movimento> movimenti = getMovimentiInFattura(conn, f);
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        doc.setXmlStandalone(true);

        // The element names carry the literal "p:" prefix and the namespace declarations are added
        // as plain attributes. createElement does not make the document namespace-aware; only the
        // serialized text binds the prefixes.
        Element fatturaElettronica = doc.createElement("p:FatturaElettronica");
        doc.appendChild(fatturaElettronica);

        Attr attr = doc.createAttribute("versione");
        attr.setValue("1.1");
        fatturaElettronica.setAttributeNode(attr);

        attr = doc.createAttribute("xmlns:ds");
        attr.setValue("http://www.w3.org/2000/09/xmldsig#");
        fatturaElettronica.setAttributeNode(attr);

        attr = doc.createAttribute("xmlns:p");
        attr.setValue("http://www.fatturapa.gov.it/sdi/fatturapa/v1.1");
        fatturaElettronica.setAttributeNode(attr);

        attr = doc.createAttribute("xmlns:xsi");
        attr.setValue("http://www.w3.org/2001/XMLSchema-instance");
        fatturaElettronica.setAttributeNode(attr);

        Element fatturaElettronicaHeader = doc.createElement("FatturaElettronicaHeader");
        fatturaElettronica.appendChild(fatturaElettronicaHeader);

        Element datiTrasmissione = doc.createElement("DatiTrasmissione");
        fatturaElettronicaHeader.appendChild(datiTrasmissione);

        Element idTrasmittente = doc.createElement("IdTrasmittente");
        datiTrasmissione.appendChild(idTrasmittente);

        Element idPaese = doc.createElement("IdPaese");
        idPaese.appendChild( doc.createTextNode("IT") );
        idTrasmittente.appendChild(idPaese);

        Element idCodice = doc.createElement("IdCodice");
        idCodice.appendChild( doc.createTextNode(ditta.getCF()) );
        idTrasmittente.appendChild(idCodice);

        Element progressivoInvio = doc.createElement("ProgressivoInvio");
        // The transmission counter is always written as "00001", whatever the invoice number is.
        progressivoInvio.appendChild( doc.createTextNode(numberFormat.format(1)) );
        datiTrasmissione.appendChild(progressivoInvio);

        Element formatoTrasmissione = doc.createElement("FormatoTrasmissione");
        formatoTrasmissione.appendChild( doc.createTextNode("SDI11") );
        datiTrasmissione.appendChild(formatoTrasmissione);

        Element codiceDestinatario = doc.createElement("CodiceDestinatario");
        codiceDestinatario.appendChild( doc.createTextNode(codice_destinatario) );
        datiTrasmissione.appendChild(codiceDestinatario);

        Element contattiTrasmittente = doc.createElement("ContattiTrasmittente");
        datiTrasmissione.appendChild(contattiTrasmittente);

        Element telefono = doc.createElement("Telefono");
        // Spaces are removed from the phone number before it is written.
        telefono.appendChild( doc.createTextNode( ditta.getTelefono().replace(" ","") ) );     // DA TOGLIERE GLI SPAZI
        contattiTrasmittente.appendChild(telefono);

        if (ditta.getEmail() != null && ! ditta.getEmail().isEmpty()) {
            Element email = doc.createElement("Email");
            email.appendChild( doc.createTextNode(ditta.getEmail()) );
            contattiTrasmittente.appendChild(email);
        }

        Element cedentePrestatore = doc.createElement("CedentePrestatore");
        fatturaElettronicaHeader.appendChild(cedentePrestatore);

        Element datiAnagrafici = doc.createElement("DatiAnagrafici");
        cedentePrestatore.appendChild(datiAnagrafici);

        Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
        datiAnagrafici.appendChild(idFiscaleIVA);

        Element idPaeseIVA = doc.createElement("IdPaese");
        idPaeseIVA.appendChild( doc.createTextNode("IT") );
        idFiscaleIVA.appendChild(idPaeseIVA);

        Element idCodiceIVA = doc.createElement("IdCodice");
        idCodiceIVA.appendChild( doc.createTextNode(ditta.getPI()) );
        idFiscaleIVA.appendChild(idCodiceIVA);

        Element anagrafica = doc.createElement("Anagrafica");
        datiAnagrafici.appendChild(anagrafica);

        Element nome = doc.createElement("Nome");
        nome.appendChild( doc.createTextNode(ditta.getNome()) );
        anagrafica.appendChild(nome);

        Element cognome = doc.createElement("Cognome");
        cognome.appendChild( doc.createTextNode(ditta.getCognome()) );
        anagrafica.appendChild(cognome);

        Element regimeFiscale = doc.createElement("RegimeFiscale");
        regimeFiscale.appendChild( doc.createTextNode(codice_regime_fiscale) );
        datiAnagrafici.appendChild(regimeFiscale);

        Element sede = doc.createElement("Sede");
        cedentePrestatore.appendChild(sede);

        Element indirizzo = doc.createElement("Indirizzo");
        indirizzo.appendChild( doc.createTextNode(ditta.getIndirizzo()) );
        sede.appendChild(indirizzo);

        Element CAP = doc.createElement("CAP");
        CAP.appendChild( doc.createTextNode(numberFormat.format(ditta.getCAP())) );
        sede.appendChild(CAP);

        Element comune = doc.createElement("Comune");
        comune.appendChild( doc.createTextNode(ditta.getComune()) );
        sede.appendChild(comune);

        Element provincia = doc.createElement("Provincia");
        provincia.appendChild( doc.createTextNode(ditta.getProvincia()) );
        sede.appendChild(provincia);

        Element nazione = doc.createElement("Nazione");
        nazione.appendChild( doc.createTextNode("IT") );
        sede.appendChild(nazione);

        Element cessionarioCommittente = doc.createElement("CessionarioCommittente");
        fatturaElettronicaHeader.appendChild(cessionarioCommittente);

        Element datiAnagraficiCC = doc.createElement("DatiAnagrafici");
        cessionarioCommittente.appendChild(datiAnagraficiCC);

        // IdFiscaleIVA is added only when the customer has a VAT number. CodiceFiscale is always
        // written, taken from the invoice rather than from cliente.
        if (cliente.getPI() != null && ! cliente.getPI().isEmpty()) {
            Element idFiscaleIVACC = doc.createElement("IdFiscaleIVA");
            datiAnagraficiCC.appendChild(idFiscaleIVACC);

            Element idPaeseIVACC = doc.createElement("IdPaese");
            idPaeseIVACC.appendChild( doc.createTextNode("IT") );
            idFiscaleIVACC.appendChild(idPaeseIVACC);

            Element idCodiceIVACC = doc.createElement("IdCodice");
            idCodiceIVACC.appendChild( doc.createTextNode(cliente.getPI()) );
            idFiscaleIVACC.appendChild(idCodiceIVACC);
        }

        Element codiceFiscale = doc.createElement("CodiceFiscale");
        codiceFiscale.appendChild( doc.createTextNode(f.getCFCliente()) );
        datiAnagraficiCC.appendChild(codiceFiscale);

        Element anagraficaCC = doc.createElement("Anagrafica");
        datiAnagraficiCC.appendChild(anagraficaCC);

        Element denominazioneCC = doc.createElement("Denominazione");
        denominazioneCC.appendChild( doc.createTextNode(cliente.getDenominazione()) );
        anagraficaCC.appendChild(denominazioneCC);

        Element sedeCC = doc.createElement("Sede");
        cessionarioCommittente.appendChild(sedeCC);

        Element indirizzoCC = doc.createElement("Indirizzo");
        indirizzoCC.appendChild( doc.createTextNode(cliente.getIndirizzo()) );
        sedeCC.appendChild(indirizzoCC);

        Element CAPCC = doc.createElement("CAP");
        CAPCC.appendChild( doc.createTextNode(numberFormat.format(cliente.getCAP())) );
        sedeCC.appendChild(CAPCC);

        Element comuneCC = doc.createElement("Comune");
        comuneCC.appendChild( doc.createTextNode(cliente.getComune()) );
        sedeCC.appendChild(comuneCC);

        Element provinciaCC = doc.createElement("Provincia");
        provinciaCC.appendChild( doc.createTextNode(cliente.getProvincia()) );
        sedeCC.appendChild(provinciaCC);

        Element nazioneCC = doc.createElement("Nazione");
        nazioneCC.appendChild( doc.createTextNode("IT") );
        sedeCC.appendChild(nazioneCC);

        Element fatturaElettronicaBody = doc.createElement("FatturaElettronicaBody");
        fatturaElettronica.appendChild(fatturaElettronicaBody);

        Element datiGenerali = doc.createElement("DatiGenerali");
        fatturaElettronicaBody.appendChild(datiGenerali);

        Element datiGeneraliDocumento = doc.createElement("DatiGeneraliDocumento");
        datiGenerali.appendChild(datiGeneraliDocumento);

        Element tipoDocumento = doc.createElement("TipoDocumento");
        tipoDocumento.appendChild( doc.createTextNode("TD01") );
        datiGeneraliDocumento.appendChild(tipoDocumento);

        Element divisa = doc.createElement("Divisa");
        divisa.appendChild( doc.createTextNode("EUR") );
        datiGeneraliDocumento.appendChild(divisa);

        Element data = doc.createElement("Data");
        data.appendChild( doc.createTextNode(dateFormat.format(f.getData().getTime())) );
        datiGeneraliDocumento.appendChild(data);

        Element numero = doc.createElement("Numero");
        numero.appendChild( doc.createTextNode(numberFormat.format(f.getNumero())) );
        datiGeneraliDocumento.appendChild(numero);

        // The stamp-duty block is emitted only for a strictly positive amount. Zero or a negative
        // value omits it entirely.
        if (f.getBollo() > 0) {
            Element datiBollo = doc.createElement("DatiBollo");
            datiGeneraliDocumento.appendChild(datiBollo);

            Element bolloVirtuale = doc.createElement("BolloVirtuale");
            bolloVirtuale.appendChild( doc.createTextNode("SI") );
            datiBollo.appendChild(bolloVirtuale);

            Element importoBollo = doc.createElement("ImportoBollo");
            importoBollo.appendChild( doc.createTextNode(decimalFormat.format(f.getBollo())) );
            datiBollo.appendChild(importoBollo);
        }
                        
        // The withholding block appears only when the amount is positive. tipo_ritenuta and
        // causale_pagamento are then written as given, with no check.
        if (f.getRitenutaAcconto() > 0) {
            Element datiRitenuta = doc.createElement("DatiRitenuta");
            datiGeneraliDocumento.appendChild(datiRitenuta);

            Element tipoRitenuta = doc.createElement("TipoRitenuta");
            tipoRitenuta.appendChild( doc.createTextNode(tipo_ritenuta) );
            datiRitenuta.appendChild(tipoRitenuta);

            Element importoRitenuta = doc.createElement("ImportoRitenuta");
            importoRitenuta.appendChild( doc.createTextNode(decimalFormat.format(f.getRitenutaAcconto())) );
            datiRitenuta.appendChild(importoRitenuta);
            
            Element aliquotaRitenuta = doc.createElement("AliquotaRitenuta");
            aliquotaRitenuta.appendChild( doc.createTextNode(decimalFormat.format(f.getPercentualeRitenutaAcconto())) );
            datiRitenuta.appendChild(aliquotaRitenuta);

            Element causalePagamento = doc.createElement("CausalePagamento");
            causalePagamento.appendChild( doc.createTextNode(causale_pagamento) );
            datiRitenuta.appendChild(causalePagamento);            
        }
            
        // The contract data is emitted only when an id is present. In that case cal_data_contratto
        // must be non-null, because its time is formatted with no check.
        if (id_contratto != null && ! id_contratto.isEmpty()) {
            Element datiContratto = doc.createElement("DatiContratto");
            datiGenerali.appendChild(datiContratto);

            Element idDocumento = doc.createElement("IdDocumento");
            idDocumento.appendChild( doc.createTextNode(id_contratto) );
            datiContratto.appendChild(idDocumento);

            Element dataContratto = doc.createElement("Data");
            dataContratto.appendChild( doc.createTextNode(dateFormat.format(cal_data_contratto.getTime())) );
            datiContratto.appendChild(dataContratto);
            
            // CUP is appended before CIG; the order of the elements inside DatiContratto is kept
            // as written.
            if (cup_contratto != null && ! cup_contratto.isEmpty()) {
                Element codiceCUP = doc.createElement("CodiceCUP");
                codiceCUP.appendChild( doc.createTextNode(cup_contratto) );
                datiContratto.appendChild(codiceCUP);
            }
            
            if (cig_contratto != null && ! cig_contratto.isEmpty()) {
                Element codiceCIG = doc.createElement("CodiceCIG");
                codiceCIG.appendChild( doc.createTextNode(cig_contratto) );
                datiContratto.appendChild(codiceCIG);
            }
        }

        Element datiBeniServizi = doc.createElement("DatiBeniServizi");
        fatturaElettronicaBody.appendChild(datiBeniServizi);

        HashMap<AliquotaIVA, Float> mapRiepilogoIVA = new HashMap<AliquotaIVA, Float>();

        for (int i=0; i<movimenti.size(); i++) {
            Movimento mov = movimenti.get(i);

            Element dettaglioLinee = doc.createElement("DettaglioLinee");
            datiBeniServizi.appendChild(dettaglioLinee);

            Element numeroLinea = doc.createElement("NumeroLinea");
            // Line numbers start at 1 and follow the order of the list returned by
            // getMovimentiInFattura.
            numeroLinea.appendChild( doc.createTextNode(new Integer(i + 1).toString()) );
            dettaglioLinee.appendChild(numeroLinea);

            Element descrizione = doc.createElement("Descrizione");
            descrizione.appendChild( doc.createTextNode(mov.getDescrizione()) );
            dettaglioLinee.appendChild(descrizione);

            // Each movement is treated as quantity one, so its unit price and total price are the
            // same amount.
            Element prezzoUnitario = doc.createElement("PrezzoUnitario");
            prezzoUnitario.appendChild( doc.createTextNode(decimalFormat.format(mov.getImporto())) );
            dettaglioLinee.appendChild(prezzoUnitario);

            Element prezzoTotale = doc.createElement("PrezzoTotale");
            prezzoTotale.appendChild( doc.createTextNode(decimalFormat.format(mov.getImporto())) );
            dettaglioLinee.appendChild(prezzoTotale);

            // A line uses the VAT percentage stored with the invoice, or 0 when it has an exemption
            // code. The formatted string, for example "22.00" or "0.00", also serves as the map key
            // and is compared textually below.
            String sAliquotaIVA = decimalFormat.format(mov.getCodiceEsenzione() == null ? f.getPercentualeIVA() : 0);

            Element aliquotaIVA = doc.createElement("AliquotaIVA");
            aliquotaIVA.appendChild( doc.createTextNode(sAliquotaIVA) );
            dettaglioLinee.appendChild(aliquotaIVA);

            AliquotaIVA ai = new AliquotaIVA(sAliquotaIVA, mov.getCodiceEsenzione());

            // Lines that share the same rate string and exemption code are merged into one summary
            // bucket, so each distinct pair produces exactly one DatiRiepilogo block. How matching
            // works depends on mapContainsAliquota and addImportoAliquota, not on the map's own
            // lookup.
            if (mapContainsAliquota(mapRiepilogoIVA, ai)) {
                addImportoAliquota(mapRiepilogoIVA, ai, mov.getImporto());
            } else {
                mapRiepilogoIVA.put(ai, mov.getImporto());
            }

            // Natura is written only when the rate formats to exactly "0.00". A null exemption
            // code maps to N2, and an unrecognised code writes an empty Natura element. The same
            // mapping is repeated in the summary loop and must be kept in step with this one.
            if (ai.getAliquotaIVA().equals("0.00")) {
                Element natura = doc.createElement("Natura");
                String sNatura;
                if (ai.getCodiceEsenzione() == null) {
                    sNatura = "N2";
                } else if (ai.getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
                    sNatura = "N1";
                } else if (ai.getCodiceEsenzione().equals("Esenzione IVA (Art. 10)")) {
                    sNatura = "N4";
                } else {
                    sNatura = "";
                }
                natura.appendChild( doc.createTextNode(sNatura) );
                dettaglioLinee.appendChild(natura);
            }
        }

        // HashMap iteration order is unspecified, so the order of the summary blocks can vary from
        // run to run.
        Iterator<Map.Entry<AliquotaIVA,Float>> iter = mapRiepilogoIVA.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<AliquotaIVA,Float> entry = iter.next();

            Element datiRiepilogo = doc.createElement("DatiRiepilogo");
            datiBeniServizi.appendChild(datiRiepilogo);

            Element aliquotaIVADR = doc.createElement("AliquotaIVA");
            aliquotaIVADR.appendChild( doc.createTextNode(entry.getKey().getAliquotaIVA()) );
            datiRiepilogo.appendChild(aliquotaIVADR);

            if (entry.getKey().getAliquotaIVA().equals("0.00")) {
                Element natura2 = doc.createElement("Natura");
                String sNatura;
                if(entry.getKey().getCodiceEsenzione() == null) {
                    sNatura = "N2";
                } else if(entry.getKey().getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
                    sNatura = "N1";
                } else if(entry.getKey().getCodiceEsenzione().equals("Esenzione IVA (Art. 10)")) {
                    sNatura = "N4";
                } else {
                    sNatura = "";
                }
                natura2.appendChild( doc.createTextNode(sNatura) );
                datiRiepilogo.appendChild(natura2);
            }

            // Rounds the summed taxable amount to cents by scaling to an int and back, so float
            // drift from repeated additions does not reach the output. For example, 100.10 + 0.20
            // summed as a float gives 100.29999, which rounds to 10030 and then to 100.30. Amounts
            // above about 21 million overflow the int produced by Math.round.
            float imponibile = new Integer(Math.round(entry.getValue().floatValue()*100)).floatValue() / 100;

            Element imponibileImporto = doc.createElement("ImponibileImporto");
            imponibileImporto.appendChild( doc.createTextNode(decimalFormat.format(imponibile)) );
            datiRiepilogo.appendChild(imponibileImporto);

            // The rate is parsed back from the formatted key string, which uses '.' as its decimal
            // separator. That parse succeeds only because decimalFormat was built with the custom
            // symbols.
            float iva = Float.parseFloat((entry.getKey().getAliquotaIVA()));
            // The VAT is computed on the already rounded taxable amount, not on the raw sum, so
            // Imposta always matches the ImponibileImporto printed just above it. Example: 100.30
            // at "22.00" gives 22.066, which rounds to 22.07.
            float fImposta = imponibile * iva/100;
            fImposta = new Integer(Math.round(fImposta*100)).floatValue() / 100;

            Element imposta = doc.createElement("Imposta");
            imposta.appendChild( doc.createTextNode(decimalFormat.format(fImposta)) );
            datiRiepilogo.appendChild(imposta);

            // The RiferimentoNormativo text must pair with the Natura chosen above for the same
            // exemption code. A null code is described as the 5 per cent substitute tax regime.
            if (entry.getKey().getAliquotaIVA().equals("0.00")) {
                Element riferimentoNormativo = doc.createElement("RiferimentoNormativo");
                String sRifNorm;
                if(entry.getKey().getCodiceEsenzione() == null) {
                    sRifNorm = "Contribuente soggetto a imposta sostitutiva del 5 per cento";
                } else if(entry.getKey().getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
                    sRifNorm = "Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72";
                } else if(entry.getKey().getCodiceEsenzione().equals("Esenzione IVA (Art. 10)")) {
                    sRifNorm = "Esente da IVA ex art. 10 DPR 633/72";
                } else {
                    sRifNorm = "";
                }
                riferimentoNormativo.appendChild( doc.createTextNode(sRifNorm) );
                datiRiepilogo.appendChild(riferimentoNormativo);
            }
        }

        Element datiPagamento = doc.createElement("DatiPagamento");
        fatturaElettronicaBody.appendChild(datiPagamento);

        Element condizioniPagamento = doc.createElement("CondizioniPagamento");
        condizioniPagamento.appendChild( doc.createTextNode("TP02") );
        datiPagamento.appendChild(condizioniPagamento);

        Element dettaglioPagamento = doc.createElement("DettaglioPagamento");
        datiPagamento.appendChild(dettaglioPagamento);

        Element modalitaPagamento = doc.createElement("ModalitaPagamento");
        modalitaPagamento.appendChild( doc.createTextNode(codice_modalita_pagamento) );
        dettaglioPagamento.appendChild(modalitaPagamento);

        // The payment amount is the one the invoice's PDF prints under "NETTO DA VERSARE": total,
        // pension contribution, VAT and stamp duty, less the withholding and the advance payments,
        // rounded to cents in the same way as the summary amounts.
        float fImporto = f.getImportoTotale() + f.getContributoPrevidenza() + f.getIVA() + f.getBollo() - f.getRitenutaAcconto();
        for (Movimento mov : movimenti) {
            if (mov.isAcconto()) fImporto -= mov.getImporto();
        }
        fImporto = new Integer(Math.round(fImporto*100)).floatValue() / 100;

        Element importoPagamento = doc.createElement("ImportoPagamento");
        importoPagamento.appendChild( doc.createTextNode(decimalFormat.format(fImporto)) );
        dettaglioPagamento.appendChild(importoPagamento);

        Element istitutoFinanziario = doc.createElement("IstitutoFinanziario");
        istitutoFinanziario.appendChild( doc.createTextNode(ditta.getBanca()) );
        dettaglioPagamento.appendChild(istitutoFinanziario);

        Element iban = doc.createElement("IBAN");
        iban.appendChild( doc.createTextNode(ditta.getIBAN()) );
        dettaglioPagamento.appendChild(iban);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent amount uses the Xalan-specific output property key. Transformers that do not
        // recognise it fall back to their default indentation.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(doc);
        
        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare la directory dove salvare la Fattura Elettronica");
        chooser.setFileFilter( new DirectoryFilter() );
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText("Seleziona");
        chooser.setApproveButtonToolTipText("Seleziona la directory");

        // Show the dialog; wait until dialog is closed
        int returnVal = chooser.showOpenDialog(this);

        // The whole document is built even if the user cancels; nothing is written unless a
        // directory is approved.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            // The path is canonicalised so that the success message shows the absolute location of
            // the file.
            File out = new File(dir.getCanonicalPath() + File.separator + nomefile);

            StreamResult result = new StreamResult(out);

            transformer.transform(source, result);
            JOptionPane.showMessageDialog(this, "La Fattura Elettronica è stata salvata in\n\n" + out.getCanonicalPath(), "Fattura Elettronica generata", JOptionPane.INFORMATION_MESSAGE);
        }
    }
	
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
	
	/**
	 * Single dispatcher for every menu item, popup item and the year combo: the event source is
	 * compared against each field, and each menu item and its popup twin run the same branch.
	 * Every database branch opens its own connection, does all its work on it, then commits and
	 * closes before touching the table models, so the tables are refreshed only from data read
	 * inside that same unit of work.
	 */
	private void performAction(ActionEvent ae) throws SQLException, HeadlessException, IOException, WriterException{
		Object o=ae.getSource();

		// Changing the year reloads only the tables filtered by year; movimenti and avvisi di
		// fattura are left as they are.
		if(o.equals(comboAnnoFatture)){
			refreshTableNoteDiCredito();
			refreshTableNoteDiDebito();
			refreshTableFatture();
		}
		else if(o.equals(itemAggiungiMovimento) || o.equals(itemPopupAggiungiMovimento)){
			InserisciMovimentoDialog imDialog=new InserisciMovimentoDialog(this);
			imDialog.initialize(cliente.getDenominazione());
		}
		else if(o.equals(itemEliminaMovimenti) || o.equals(itemPopupEliminaMovimenti)){
			// Selected rows are view indices; each one must go through convertRowIndexToModel
			// before indexing the model list, otherwise a sorted or filtered table would hand back
			// the wrong movimento.
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti che si intendono eliminare", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int resp;
			// With a single row the confirmation names the movimento and its date; with several
			// rows only the count is shown.
			if(selRows.length==1){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[0]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				GregorianCalendar cal=mov.getData();
				// Calendar.MONTH is zero-based, so it indexes ARRAY_MESI directly: January gives 0
				// and picks the first entry.
				resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare il movimento\n\n'"+mov.getDescrizione()+"'\n\ndel "+cal.get(GregorianCalendar.DAY_OF_MONTH)+" "+Consts.ARRAY_MESI[cal.get(GregorianCalendar.MONTH)]+" "+cal.get(GregorianCalendar.YEAR)+" : continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			}
			else{
				resp=JOptionPane.showConfirmDialog(this, "Stanno per essere eliminati "+selRows.length+" movimenti: continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			}

			// Only an explicit No aborts; closing the confirmation dialog returns a different
			// value and the deletion goes ahead.
			if(resp==JOptionPane.NO_OPTION) return;

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				GregorianCalendar cal=mov.getData();
				// Deletions run one at a time; the first failure stops the loop, and the commit in
				// the catch keeps whatever rows were already deleted, so a partial deletion is
				// possible.
				try{
					deleteMovimento(conn, mov);
				}
				catch(SQLException e){
					Utils.printException(e);
					JOptionPane.showMessageDialog(this, "Errore durante l'eliminazione del movimento\n\n'"+mov.getDescrizione()+"'\n\ndel "+cal.get(GregorianCalendar.DAY_OF_MONTH)+" "+Consts.ARRAY_MESI[cal.get(GregorianCalendar.MONTH)]+" "+cal.get(GregorianCalendar.YEAR), "Errore", JOptionPane.ERROR_MESSAGE);
					conn.commit();
					conn.close();
					return;
				}
			}

			// The list is reloaded before the commit, on the same connection, so it already
			// reflects the deletions just made.
			ArrayList<Movimento> movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel model=(MovimentoTableModel) tableMovimenti.getModel();
			model.setMovimenti(movimenti);
			model.fireTableDataChanged();
			// Column widths are recomputed after every data change because the content may now be
			// wider or narrower.
			Utils.packColumns(tableMovimenti, 1);

			if(selRows.length==1){
				JOptionPane.showMessageDialog(this, "Movimento eliminato correttamente", "Movimento eliminato correttamente", JOptionPane.INFORMATION_MESSAGE);
			}
			else{
				JOptionPane.showMessageDialog(this, "Movimenti eliminati correttamente", "Movimenti eliminati correttamente", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if(o.equals(itemCreaPreventivo) || o.equals(itemPopupCreaPreventivo)){
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nel preventivo", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Acconto movimenti cannot go into a preventivo; a single acconto in the selection
			// blocks the whole operation before the dialog opens.
			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				if(mov.isAcconto()){
					JOptionPane.showMessageDialog(this, "Non è possibile inserire movimenti di tipo 'acconto' in un preventivo", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// The new dialog receives only the ditta; the selected movimenti are not passed here,
			// so they are read from this dialog after the check above.
			GeneraPreventivoDialog gpd=new GeneraPreventivoDialog(this);
			gpd.initialize(ditta);
		}
		else if(o.equals(itemCreaAvvisoFattura) || o.equals(itemPopupCreaAvvisoFattura)){
			int[] selRows=tableMovimenti.getSelectedRows();
			// Unlike preventivo and note, avvisi di fattura accept acconto movimenti: there is no
			// acconto check here.
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nell'avviso di fattura", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			InserisciAvvisoFatturaDialog iafd=new InserisciAvvisoFatturaDialog(this);
			iafd.initialize(ditta);
		}
		else if(o.equals(itemCreaNotaDiCredito) || o.equals(itemPopupCreaNotaDiCredito)){
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nella nota di credito", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Note di credito, like note di debito, reject acconto movimenti.
			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				if(mov.isAcconto()){
					JOptionPane.showMessageDialog(this, "Non è possibile inserire movimenti di tipo 'acconto' in una nota di credito", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// Besides the movimenti, a nota di credito needs one fattura to link to; only the
			// first selected fattura row is used.
			selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura a cui collegare la nota di credito", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// selRows now holds rows of the fatture table, so the conversion must go through
			// tableFatture.
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura fattura=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			InserisciNotaDiCreditoDialog indcd=new InserisciNotaDiCreditoDialog(this);
			indcd.initialize(ditta, fattura);
		}
		else if(o.equals(itemCreaNotaDiDebito) || o.equals(itemPopupCreaNotaDiDebito)){
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nella nota di debito", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				if(mov.isAcconto()){
					JOptionPane.showMessageDialog(this, "Non è possibile inserire movimenti di tipo 'acconto' in una nota di debito", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura a cui collegare la nota di debito", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura fattura=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			InserisciNotaDiDebitoDialog inddd=new InserisciNotaDiDebitoDialog(this);
			inddd.initialize(ditta, fattura);
		}
		else if(o.equals(itemCreaFatturaDaMovimenti) ||
				o.equals(itemPopupCreaFatturaDaMovimenti) ||
				o.equals(itemCreaFatturaDaAvvisoFattura) ||
				o.equals(itemPopupCreaFatturaDaAvvisoFattura)){
			int[] selRows;
			int modelRow;
			// Both creation paths open the same dialog: from movimenti it gets a null avviso, from
			// an avviso it gets that avviso to convert.
			if(o.equals(itemCreaFatturaDaMovimenti) || o.equals(itemPopupCreaFatturaDaMovimenti)){
				selRows=tableMovimenti.getSelectedRows();
				if(selRows.length==0){
					JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nella fattura", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
					return;
				}
				InserisciFatturaDialog ifd=new InserisciFatturaDialog(this);
				ifd.initialize(null, ditta);
			}
			else{
				// Only the first selected avviso is converted, even if more are selected.
				selRows=tableAvvisiFattura.getSelectedRows();
				if(selRows.length==0){
					JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da convertire in fattura", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
					return;
				}
				modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
				AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);
				InserisciFatturaDialog ifd=new InserisciFatturaDialog(this);
				ifd.initialize(af, ditta);
			}
		}
		else if(o.equals(itemEliminaAvvisoFattura) || o.equals(itemPopupEliminaAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura che si vuole eliminare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);
			
			int numero=af.getNumero();
			int anno=af.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Numbering is per year and only the highest number in that year may be deleted, so
			// the sequence stays without gaps. For example, with 1..5 in a year only number 5
			// passes the check.
			int max=getMaxNumAvvisoFattura(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "L'avviso di fattura numero "+numero+" dell'anno "+anno+" non può essere eliminato.\n\nÈ possibile eliminare solo l'ultimo avviso di fattura inserito nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				// Every early exit after the connection is opened commits and closes it, so no
				// branch leaves a connection open.
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare l'avviso di fattura numero "+af.getNumero()+"/"+af.getAnno()+": continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only an explicit No aborts; closing the dialog continues to the second question.
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questo avviso di fattura?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than Yes, including closing the dialog, keeps the movimenti and
			// only unlinks them.
			boolean ok=resp==JOptionPane.YES_OPTION;

			// The movimenti are read before the avviso is deleted, because the link to the avviso
			// is needed to find them.
			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			// Vado a cancellare o a scollegare tutti i movimenti di questo avviso di fattura
			int len=movimenti.size();

			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaAvvisoFattura(conn, mov);
				}
			}

			// Vado a cancellare l'avviso di fattura
			deleteAvvisoFattura(conn, af);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<AvvisoFattura> avvisiFattura=getAvvisiFatturaFromDB(conn);
			movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			AvvisoFatturaTableModel avvisoFatturaModel=(AvvisoFatturaTableModel) tableAvvisiFattura.getModel();
			avvisoFatturaModel.setAvvisiFattura(avvisiFattura);
			// The movimenti attached to each avviso are rebuilt after the new list is set and
			// before the change is fired, so the repaint sees consistent data.
			storeMovimentiInAvvisiFattura();
			avvisoFatturaModel.fireTableDataChanged();
			Utils.packColumns(tableAvvisiFattura, 1);

			JOptionPane.showMessageDialog(this, "Avviso di fattura eliminato correttamente", "Avviso di fattura eliminato", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailAvvisoFattura) || o.equals(itemPopupEmailAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da inviare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Read-only branches still commit before close, matching the pattern used everywhere
			// else in this method.
			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			// Sending happens after the connection is closed, so no database resource is held
			// during the export or send.
			inviaAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaPDFAvvisoFattura) || o.equals(itemPopupEsportaPDFAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da stampare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaPDFAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaDOCXAvvisoFattura) || o.equals(itemPopupEsportaDOCXAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da stampare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaDOCXAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEliminaNotaDiCredito) || o.equals(itemPopupEliminaNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito che si vuole eliminare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);
			
			int numero=ndc.getNumero();
			int anno=ndc.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Same per-year rule as for avvisi: only the last nota di credito of its year can be
			// deleted.
			int max=getMaxNumNotaDiCredito(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "La nota di credito numero "+numero+" dell'anno "+anno+" non può essere eliminata.\n\nÈ possibile eliminare solo l'ultima nota di credito inserita nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare la nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+": continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questa nota di credito?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			boolean ok=resp==JOptionPane.YES_OPTION;

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			// Vado a cancellare o a scollegare tutti i movimenti di questa nota di credito
			int len=movimenti.size();

			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaNotaDiCredito(conn, mov);
				}
			}

			// Vado a cancellare la nota di credito
			deleteNotaDiCredito(conn, ndc);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<NotaDiCredito> noteDiCredito=getNoteDiCreditoFromDB(conn);
			movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			NotaDiCreditoTableModel noteDiCreditoModel=(NotaDiCreditoTableModel) tableNoteDiCredito.getModel();
			noteDiCreditoModel.setNoteDiCredito(noteDiCredito);
			noteDiCreditoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiCredito, 1);

			JOptionPane.showMessageDialog(this, "Nota di credito eliminata correttamente", "Nota di credito eliminata", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailNotaDiCredito) || o.equals(itemPopupEmailNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito da inviare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			conn.commit();
			conn.close();

			inviaNotaDiCredito(ndc, movimenti);
		}
		else if(o.equals(itemEsportaPDFNotaDiCredito) || o.equals(itemPopupEsportaPDFNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito da stampare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			conn.commit();
			conn.close();

			esportaPDFNotaDiCredito(ndc, movimenti);
		}
		else if(o.equals(itemEsportaDOCXNotaDiCredito) || o.equals(itemPopupEsportaDOCXNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito da stampare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			conn.commit();
			conn.close();

			esportaDOCXNotaDiCredito(ndc, movimenti);
		}
		else if(o.equals(itemEliminaNotaDiDebito) || o.equals(itemPopupEliminaNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito che si vuole eliminare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);
			
			int numero=ndd.getNumero();
			int anno=ndd.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Same per-year rule for note di debito.
			int max=getMaxNumNotaDiDebito(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "La nota di debito numero "+numero+" dell'anno "+anno+" non può essere eliminata.\n\nÈ possibile eliminare solo l'ultima nota di debito inserita nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare la nota di debito numero "+ndd.getNumero()+"/"+ndd.getAnno()+": continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questa nota di debito?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			boolean ok=resp==JOptionPane.YES_OPTION;

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			// Vado a cancellare o a scollegare tutti i movimenti di questa nota di debito
			int len=movimenti.size();

			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaNotaDiDebito(conn, mov);
				}
			}

			// Vado a cancellare la nota di debito
			deleteNotaDiDebito(conn, ndd);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<NotaDiDebito> noteDiDebito=getNoteDiDebitoFromDB(conn);
			movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			NotaDiDebitoTableModel noteDiDebitoModel=(NotaDiDebitoTableModel) tableNoteDiDebito.getModel();
			noteDiDebitoModel.setNoteDiDebito(noteDiDebito);
			noteDiDebitoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiDebito, 1);

			JOptionPane.showMessageDialog(this, "Nota di debito eliminata correttamente", "Nota di debito eliminata", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailNotaDiDebito) || o.equals(itemPopupEmailNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito da inviare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			conn.commit();
			conn.close();

			inviaNotaDiDebito(ndd, movimenti);
		}
		else if(o.equals(itemEsportaPDFNotaDiDebito) || o.equals(itemPopupEsportaPDFNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito da stampare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			conn.commit();
			conn.close();

			esportaPDFNotaDiDebito(ndd, movimenti);
		}
		else if(o.equals(itemEsportaDOCXNotaDiDebito) || o.equals(itemPopupEsportaDOCXNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito da stampare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			conn.commit();
			conn.close();

			esportaDOCXNotaDiDebito(ndd, movimenti);
		}
		else if(o.equals(itemEliminaFattura) || o.equals(itemPopupEliminaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura che si vuole eliminare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			
			int numero=f.getNumero();
			int anno=f.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Same per-year rule for fatture; the confirmation text also warns that linked note di
			// credito and di debito go with it.
			int max=getMaxNumFattura(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "La fattura numero "+numero+" dell'anno "+anno+" non può essere eliminata.\n\nÈ possibile eliminare solo l'ultima fattura inserita nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare la fattura numero "+f.getNumero()+"/"+f.getAnno()+".\nVerranno eliminate anche le eventuali note di credito e note di debito collegate a questa fattura: continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questa fattura?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			boolean ok=resp==JOptionPane.YES_OPTION;

			// All movimenti of the fattura are read first, because both loops below depend on
			// their link to it.
			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			// Vado a cancellare o a scollegare tutti i movimenti di questa fattura
			int len=movimenti.size();

			// A numero avviso greater than zero marks a fattura created from an avviso. Only when
			// the movimenti are also being deleted are they first unlinked from that avviso, and
			// then the avviso itself is deleted by its own number and year and the ditta PI.
			if(ok && f.getNumeroAvvisoFattura()>0){
				for(int i=0;i<len;i++){
					Movimento mov=movimenti.get(i);
					deleteMovimentoDaAvvisoFattura(conn, mov);
				}

				// Cancello anche l'avviso di fattura corrispondente
				deleteAvvisoFattura(conn, f.getNumeroAvvisoFattura(), f.getAnnoAvvisoFattura(), ditta.getPI());
			}

			// This loop runs in every case: it deletes the movimenti, or with No just unlinks them
			// from the fattura and leaves any avviso intact.
			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaFattura(conn, mov);
				}
			}

			// Vado a cancellare la fattura
			deleteFattura(conn, f);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<Fattura> fatture=getFattureFromDB(conn);
			ArrayList<AvvisoFattura> avvisiFattura=getAvvisiFatturaFromDB(conn);
			movimenti=getMovimentiFromDB(conn);
			ArrayList<NotaDiCredito> noteDiCredito=getNoteDiCreditoFromDB(conn);
			ArrayList<NotaDiDebito> noteDiDebito=getNoteDiDebitoFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			AvvisoFatturaTableModel avvisoFatturaModel=(AvvisoFatturaTableModel) tableAvvisiFattura.getModel();
			avvisoFatturaModel.setAvvisiFattura(avvisiFattura);
			storeMovimentiInAvvisiFattura();
			avvisoFatturaModel.fireTableDataChanged();
			Utils.packColumns(tableAvvisiFattura, 1);

			NotaDiCreditoTableModel noteDiCreditoModel=(NotaDiCreditoTableModel) tableNoteDiCredito.getModel();
			noteDiCreditoModel.setNoteDiCredito(noteDiCredito);
			noteDiCreditoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiCredito, 1);

			NotaDiDebitoTableModel noteDiDebitoModel=(NotaDiDebitoTableModel) tableNoteDiDebito.getModel();
			noteDiDebitoModel.setNoteDiDebito(noteDiDebito);
			noteDiDebitoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiDebito, 1);

			FatturaTableModel fattureModel=(FatturaTableModel) tableFatture.getModel();
			fattureModel.setFatture(fatture);
			// The movimenti attached to each fattura are rebuilt between setFatture and
			// fireTableDataChanged, as is done for avvisi.
			storeMovimentiInFatture();
			fattureModel.fireTableDataChanged();
			Utils.packColumns(tableFatture, 1);

			JOptionPane.showMessageDialog(this, "Fattura eliminata correttamente", "Fattura eliminata", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailFattura) || o.equals(itemPopupEmailFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura da inviare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			conn.commit();
			conn.close();

			inviaFattura(f, movimenti);
		}
		else if(o.equals(itemEsportaPDFFattura) || o.equals(itemPopupEsportaPDFFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura da stampare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			conn.commit();
			conn.close();

			esportaPDFFattura(f, movimenti);
		}
		else if(o.equals(itemEsportaDOCXFattura) || o.equals(itemPopupEsportaDOCXFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura da stampare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			conn.commit();
			conn.close();

			esportaDOCXFattura(f, movimenti);
		}
		else if(o.equals(itemEmailAvvisoFatturaDaFattura) || o.equals(itemPopupEmailAvvisoFatturaDaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole inviare l'avviso di fattura corrispondente", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			// A null result means the fattura has no avviso di fattura; the branch reports it and
			// closes the connection before returning.
			AvvisoFattura af=getAvvisoFatturaInFattura(conn, f);
			
			if(af==null){
				JOptionPane.showMessageDialog(this, "La fattura selezionata non ha alcun avviso di fattura corrispondente", "Nessun avviso fattura corrispondente", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			inviaAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaPDFAvvisoFatturaDaFattura) || o.equals(itemPopupEsportaPDFAvvisoFatturaDaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole stampare l'avviso di fattura corrispondente", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			AvvisoFattura af=getAvvisoFatturaInFattura(conn, f);
			
			if(af==null){
				JOptionPane.showMessageDialog(this, "La fattura selezionata non ha alcun avviso di fattura corrispondente", "Nessun avviso fattura corrispondente", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaPDFAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaDOCXAvvisoFatturaDaFattura) || o.equals(itemPopupEsportaDOCXAvvisoFatturaDaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole stampare l'avviso di fattura corrispondente", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			AvvisoFattura af=getAvvisoFatturaInFattura(conn, f);
			
			if(af==null){
				JOptionPane.showMessageDialog(this, "La fattura selezionata non ha alcun avviso di fattura corrispondente", "Nessun avviso fattura corrispondente", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaDOCXAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemCreaFatturaElettronica) || o.equals(itemPopupCreaFatturaElettronica)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole generare la versione elettronica", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only the first selected fattura is handed to the electronic invoice dialog.
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			FatturaElettronicaDialog fed=new FatturaElettronicaDialog(this);
			fed.initialize(f);
		}
		else if(o.equals(itemMovimentiNonPagati)){
			// These dialogs need no selection; they work on the whole ditta and cliente of this
			// window.
			MovimentiNonPagatiDialog mnpd=new MovimentiNonPagatiDialog(this);
			mnpd.initialize(ditta, cliente);
		}
		else if(o.equals(itemTotali)){
			TotaliClienteDialog tcd=new TotaliClienteDialog(this);
			tcd.initialize(ditta, cliente);
		}
	}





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
