/*
 * Lets the user pick a year and, optionally, a revenue threshold. It then lists each customer of
 * the given company with the sum of that year's invoice totals, read from the embedded Derby
 * database, and exports the listed rows to a paged PDF or a DOCX file. A caller builds the dialog
 * and then calls initialize, which lays out the controls and shows the modal dialog. Button and
 * checkbox events reach performAction through actionPerformed, which shows any exception.
 * Visualizza fills the table model, and both exports read their rows back from that model, so they
 * reflect only the last search.
 */
package userinterface.fatturatoannuodialog;

import components.Ditta;

import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFJob;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.DocxFilter;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

/**
 * Listens both to its own controls, as ActionListener, and to the table header, as MouseListener;
 * the four empty mouse methods only satisfy the interface.
 */
public class FatturatoAnnuoDialog extends JDialog implements MouseListener, ActionListener
{
    private static final long serialVersionUID = -2190088699455390384L;
    
    /**
     * Company whose data heads each export and whose partita IVA selects the customers. It is set
     * by initialize and used without null checks by the search and both exports, so initialize
     * must run first.
     */
    private Ditta ditta;
    
    /**
     * Part of the optional filter row; it is enabled and disabled together with comboCriterio and
     * spinnerFatturato when check is toggled.
     */
    private JLabel labelRicerca;
    private JLabel labelEuro;
    /**
     * Year used for the search, the default file names and the export titles; its value is an
     * Integer.
     */
    private JSpinner spinnerAnno;
    /**
     * Threshold in whole euros, from 0 to 1,000,000 in steps of 100, applied only while check is
     * selected.
     */
    private JSpinner spinnerFatturato;
    /**
     * When ticked, the search keeps only customers whose total is strictly above or below
     * spinnerFatturato, and the exports repeat the chosen condition in their title.
     */
    private JCheckBox check;
    /**
     * Index 0 means "maggiore di" and index 1 "minore di"; the search and both exports test
     * getSelectedIndex()==0.
     */
    private JComboBox<String> comboCriterio;
    
    /**
     * Its FatturatiTableModel holds the rows of the last search and is the only source the exports
     * read.
     */
    private JTable tableFatturati;
    
    private JButton buttonVisualizza;
    /**
     * Both export buttons start disabled and are enabled by ricercaClienti only when the search
     * returns at least one row.
     */
    private JButton buttonEsportaPDF;
    private JButton buttonEsportaDOCX;
    private JButton buttonChiudi;
    
    /**
     * Formats the company CAP with at least five digits and no grouping, so 123 prints as 00123
     * and a five-digit CAP prints with no thousands separator.
     */
    private static NumberFormat nfCAP;
    static
    {
        nfCAP = NumberFormat.getNumberInstance();
        nfCAP.setMinimumIntegerDigits(5);
        nfCAP.setGroupingUsed(false);
    }
    
    /**
     * Only the table header registers this dialog as mouse listener, so every click arriving here
     * comes from it; failures are shown in a dialog instead of escaping the event thread.
     */
    @Override
    public void mouseClicked(MouseEvent me)
    {
        try
        {
            performActionMouseClicked(me);
        }
        catch(Exception e)
        {
            Utils.showException(e, this);
        }
    }
    
    @Override
    public void mouseEntered(MouseEvent me)
    {
        
    }
    
    @Override
    public void mouseExited(MouseEvent me)
    {
        
    }
    
    @Override
    public void mousePressed(MouseEvent me)
    {
        
    }
    
    @Override
    public void mouseReleased(MouseEvent me)
    {
        
    }
    
    /**
     * Receives events from check and the four buttons, all registered in initialize. Any exception
     * from the search or the exports, SQLException and IOException included, ends here and is
     * shown to the user.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            performAction(ae);
        }
        catch(Exception e)
        {
            Utils.showException(e, this);
        }
    }
    
    /**
     * Only sets the owner, title and modality; no controls exist until initialize is called.
     */
    public FatturatoAnnuoDialog(MainFrame mf)
    {
        super(mf, "Personal Invoicer Pro - Estratto conto fatturato annuo", true);
    }
    
    /**
     * Builds the whole dialog with absolute positions and shows it. Because the dialog is modal,
     * setVisible(true) at the end blocks the caller until the dialog is disposed, so every setup
     * step must come before it.
     */
    public void initialize(Ditta d)
    {
        ditta = d;
        
        Container contentPane = getContentPane();
        // With a null layout, each component is placed below by setBounds from its preferred size.
        // The content pane's preferred size is set by hand so pack() can size the window.
        contentPane.setLayout(null);
        
        JLabel labelEstrazioneFatt = new JLabel("<html><b>Estrazione fatturato annuo</b></html>");
        JLabel labelAnno = new JLabel("Anno:");
        labelRicerca = new JLabel("Clienti con fatturato annuo");
        // The filter label, combo, spinner and euro sign start disabled to match the unticked
        // checkbox.
        labelRicerca.setEnabled(false);
        labelEuro = new JLabel("€");
        labelEuro.setEnabled(false);
        
        GregorianCalendar cal = new GregorianCalendar();
        // With the current year Y, the spinner starts at Y and allows Y-50 to Y+1 in steps of 1.
        SpinnerNumberModel spinnerAnnoModel = new SpinnerNumberModel(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR)-50, cal.get(Calendar.YEAR)+1, 1);
        spinnerAnno = new JSpinner(spinnerAnnoModel);
        // The "#" pattern shows the year as plain digits, without a grouping separator.
        spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno, "#"));
        
        check = new JCheckBox();
        check.addActionListener(this);
        
        var criteri = new String[] {"maggiore di", "minore di"};
        comboCriterio = new JComboBox<>(criteri);
        comboCriterio.setEnabled(false);
        
        // Integer model, so getValue() returns an Integer, which ricercaClienti and the exports
        // cast directly.
        SpinnerNumberModel spinnerFatturatoModel = new SpinnerNumberModel(0, 0, 1000000, 100);
        spinnerFatturato = new JSpinner(spinnerFatturatoModel);
        spinnerFatturato.setEnabled(false);
        
        // The table starts empty; ricercaClienti later swaps in the real rows through setRows.
        FatturatiTableModel model = new FatturatiTableModel(new ArrayList<>());
        FatturatiTableRenderer renderer = new FatturatiTableRenderer();
        
        tableFatturati = new JTable(model);
        tableFatturati.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableFatturati.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tableFatturati.getTableHeader().setReorderingAllowed(false);
        // The sorter only reorders the view. The model order, which the exports use, stays the one
        // set by ricercaClienti.
        tableFatturati.setAutoCreateRowSorter(true);
        tableFatturati.setFillsViewportHeight(true);
        tableFatturati.setShowGrid(true);
        tableFatturati.setRowHeight(22);
        // Registered for Object.class, so it is the fallback for any column without a more
        // specific renderer.
        tableFatturati.setDefaultRenderer(Object.class, renderer);
        // Header clicks, such as those that sort a column, reach mouseClicked.
        tableFatturati.getTableHeader().addMouseListener(this);
        
        JScrollPane scrollPane = new JScrollPane(tableFatturati);
        Color tableBackground = tableFatturati.getBackground();
        scrollPane.getViewport().setBackground(tableBackground);
        
        Utils.packColumns(tableFatturati, 1);
        
        // Icons are looked up relative to this class's package.
        URL imageURL = getClass().getResource("icons/visualizza.png");
        var icon = new ImageIcon(imageURL);
        buttonVisualizza = new JButton("Visualizza", icon);
        buttonVisualizza.addActionListener(this);
        
        imageURL = getClass().getResource("icons/pdf.png");
        icon = new ImageIcon(imageURL);
        buttonEsportaPDF = new JButton("Esporta in PDF", icon);
        buttonEsportaPDF.addActionListener(this);
        buttonEsportaPDF.setEnabled(false);
        
        imageURL = getClass().getResource("icons/word.png");
        icon = new ImageIcon(imageURL);
        buttonEsportaDOCX = new JButton("Esporta in DOCX", icon);
        buttonEsportaDOCX.addActionListener(this);
        buttonEsportaDOCX.setEnabled(false);
        
        buttonChiudi = new JButton("Chiudi");
        buttonChiudi.addActionListener(this);
        
        contentPane.add(labelEstrazioneFatt);
        contentPane.add(labelAnno);
        contentPane.add(spinnerAnno);
        contentPane.add(check);
        contentPane.add(labelRicerca);
        contentPane.add(comboCriterio);
        contentPane.add(spinnerFatturato);
        contentPane.add(labelEuro);
        contentPane.add(scrollPane);
        contentPane.add(buttonVisualizza);
        contentPane.add(buttonEsportaPDF);
        contentPane.add(buttonEsportaDOCX);
        contentPane.add(buttonChiudi);
        
        Dimension dimLabelEstrazioneFatt = labelEstrazioneFatt.getPreferredSize();
        Dimension dimLabelAnno = labelAnno.getPreferredSize();
        Dimension dimSpinnerAnno = spinnerAnno.getPreferredSize();
        Dimension dimCheck = check.getPreferredSize();
        Dimension dimLabelRicerca = labelRicerca.getPreferredSize();
        Dimension dimComboCriterio = comboCriterio.getPreferredSize();
        Dimension dimSpinnerFatturato = spinnerFatturato.getPreferredSize();
        Dimension dimLabelEuro = labelEuro.getPreferredSize();
        Dimension dimButtonVisualizza = buttonVisualizza.getPreferredSize();
        Dimension dimButtonEsportaPDF = buttonEsportaPDF.getPreferredSize();
        Dimension dimButtonEsportaDOCX = buttonEsportaDOCX.getPreferredSize();
        Dimension dimButtonChiudi = buttonChiudi.getPreferredSize();
        
        // Each component is placed relative to the one before it. The title sits at (10,10), the
        // year row 10 below it, the filter row 20 lower, Visualizza 20 below that, and the 600x200
        // table 5 under the button.
        labelEstrazioneFatt.setBounds(10, 10, dimLabelEstrazioneFatt.width, dimLabelEstrazioneFatt.height);
        labelAnno.setBounds(labelEstrazioneFatt.getX(), labelEstrazioneFatt.getY()+labelEstrazioneFatt.getHeight()+10, dimLabelAnno.width, dimLabelAnno.height);
        spinnerAnno.setBounds(labelAnno.getX()+labelAnno.getWidth()+10, labelAnno.getY(), dimSpinnerAnno.width, dimSpinnerAnno.height);
        check.setBounds(labelAnno.getX(), labelAnno.getY()+labelAnno.getHeight()+20, dimCheck.width, dimCheck.height);
        // The +3 offsets move the label and the euro sign down to sit level with the taller
        // checkbox and spinner.
        labelRicerca.setBounds(check.getX()+check.getWidth()+3, check.getY()+3, dimLabelRicerca.width, dimLabelRicerca.height);
        comboCriterio.setBounds(labelRicerca.getX()+labelRicerca.getWidth()+10, check.getY(), dimComboCriterio.width, dimComboCriterio.height);
        spinnerFatturato.setBounds(comboCriterio.getX()+comboCriterio.getWidth()+10, comboCriterio.getY(), dimSpinnerFatturato.width, dimSpinnerFatturato.height);
        labelEuro.setBounds(spinnerFatturato.getX()+spinnerFatturato.getWidth()+3, labelRicerca.getY(), dimLabelEuro.width, dimLabelEuro.height);
        buttonVisualizza.setBounds(check.getX(), check.getY()+check.getHeight()+20, dimButtonVisualizza.width, dimButtonVisualizza.height);
        scrollPane.setBounds(buttonVisualizza.getX(), buttonVisualizza.getY()+buttonVisualizza.getHeight()+5, 600, 200);
        // DOCX is placed first, right-aligned with the table edge, and PDF goes 5 to its left, so
        // the pair ends where the table ends.
        buttonEsportaDOCX.setBounds(scrollPane.getX()+scrollPane.getWidth()-dimButtonEsportaDOCX.width, scrollPane.getY()+scrollPane.getHeight()+5, dimButtonEsportaDOCX.width, dimButtonEsportaDOCX.height);
        buttonEsportaPDF.setBounds(buttonEsportaDOCX.getX()-dimButtonEsportaPDF.width-5, buttonEsportaDOCX.getY(), dimButtonEsportaPDF.width, dimButtonEsportaPDF.height);
        
        // The table's left edge of 10, plus its width of 600, plus a 10 margin gives 620. Chiudi
        // is centred in that width, and the height ends 10 below Chiudi.
        int PANEL_WIDTH = scrollPane.getX()+scrollPane.getWidth()+10;
        buttonChiudi.setBounds((PANEL_WIDTH-dimButtonChiudi.width)/2, buttonEsportaPDF.getY()+buttonEsportaPDF.getHeight()+20, dimButtonChiudi.width, dimButtonChiudi.height);
        
        int PANEL_HEIGHT = buttonChiudi.getY()+buttonChiudi.getHeight()+10;
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        
        pack();
        // Closing the window disposes it, as Chiudi does.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);
        // Pressing Enter anywhere in the dialog runs the search.
        getRootPane().setDefaultButton(buttonVisualizza);
        setVisible(true);
    }
    
    /**
     * Runs the yearly revenue query for the company, filters the rows in Java when check is
     * selected, sorts them and loads them into the table. On an SQLException the model is never
     * touched, so the table and the export buttons keep their previous state.
     */
    private void ricercaClienti() throws SQLException
    {
        Connection conn = null;
        
        // The threshold is read once before the loop; it matters only when check is selected.
        int spinner_fatturato_val = (Integer) spinnerFatturato.getValue();
        var rows = new ArrayList<FatturatoAnnuoRow>();
        // Each customer of the company with invoices in the chosen year gives one row. The
        // denomination comes from that customer's CLIENTE_PERIOD record with the highest ID, and
        // FATTURATO sums IMPORTO_TOTALE over the customer's invoices of that year. Parameters 1
        // and 3 are the year and parameter 2 is the company partita IVA.
        String query = "SELECT CLIENTE.CF AS CODFIS, CLIENTE.PARTITA_IVA AS P_IVA, CLIENTE_PERIOD.DENOMINAZIONE AS DEN, SUM(FATTURA.IMPORTO_TOTALE) AS FATTURATO "+
                       "FROM (CLIENTE INNER JOIN CLIENTE_PERIOD ON CLIENTE.CF=CLIENTE_PERIOD.CF AND CLIENTE.PARTITA_IVA=CLIENTE_PERIOD.PARTITA_IVA AND CLIENTE.PI_DITTA=CLIENTE_PERIOD.PI_DITTA AND "+
                       "CLIENTE_PERIOD.ID=(SELECT MAX(ID) FROM CLIENTE_PERIOD WHERE CF=CLIENTE.CF AND PARTITA_IVA=CLIENTE.PARTITA_IVA AND PI_DITTA=CLIENTE.PI_DITTA)) "+
                       "INNER JOIN FATTURA ON CLIENTE.CF=FATTURA.CF_CLIENTE AND CLIENTE.PARTITA_IVA=FATTURA.PI_CLIENTE AND CLIENTE.PI_DITTA=FATTURA.PI_DITTA AND FATTURA.ANNO=? "+
                       "WHERE CLIENTE.PI_DITTA=? AND EXISTS (SELECT 1 FROM FATTURA WHERE FATTURA.CF_CLIENTE=CLIENTE.CF AND FATTURA.PI_CLIENTE=CLIENTE.PARTITA_IVA AND FATTURA.PI_DITTA=CLIENTE.PI_DITTA AND FATTURA.ANNO=?) "+
                       "GROUP BY CLIENTE.CF, CLIENTE.PARTITA_IVA, CLIENTE_PERIOD.DENOMINAZIONE";
                       
        try
        {
            // Opens the embedded Derby database PersonalInvoicerDB by name; each search uses a new
            // connection.
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            var statement = conn.prepareStatement(query);
            statement.clearParameters();
            // The year is bound twice, once for the join and once for the EXISTS test, in
            // placeholder order.
            statement.setInt(1, (Integer) spinnerAnno.getValue());
            statement.setString(2, ditta.getPI());
            statement.setInt(3, (Integer) spinnerAnno.getValue());
            
            var result = statement.executeQuery();
            while(result.next())
            {
                if(check.isSelected())
                {
                    // Comparisons are strict: with a threshold of 1000, a total of exactly 1000.00
                    // is left out under both "maggiore di" and "minore di".
                    if(comboCriterio.getSelectedIndex()==0)
                    {
                        if(result.getFloat("FATTURATO")>spinner_fatturato_val)
                        {
                            rows.add(new FatturatoAnnuoRow(result.getString("CODFIS"), result.getString("P_IVA"), 
                                                           result.getString("DEN"), result.getFloat("FATTURATO")));
                        }
                    }
                    else
                    {
                        if(result.getFloat("FATTURATO")<spinner_fatturato_val)
                        {
                            rows.add(new FatturatoAnnuoRow(result.getString("CODFIS"), result.getString("P_IVA"), 
                                                           result.getString("DEN"), result.getFloat("FATTURATO")));
                        }
                    }
                }
                else
                {
                    // Without the filter every grouped row is kept.
                    rows.add(new FatturatoAnnuoRow(result.getString("CODFIS"), result.getString("P_IVA"), 
                                                   result.getString("DEN"), result.getFloat("FATTURATO")));
                }
            }
            statement.close();
            result.close();
        }
        finally
        {
            // Runs even when the query throws, so any connection that was opened is committed and
            // closed either way.
            if(conn!=null)
            {
                conn.commit();
                conn.close();
            }
        }
        
        // Uses FatturatoAnnuoRow's natural order, and sorting happens before the model gets the
        // list, so both exports follow this order.
        Collections.sort(rows);
        var model = (FatturatiTableModel) tableFatturati.getModel();
        model.setRows(rows);
        // Notifies the table of the new rows, then re-fits the column widths to the new content.
        model.fireTableDataChanged();
        Utils.packColumns(tableFatturati, 1);
        
        // An empty result disables both exports, so the buttons cannot start generaPDF or
        // generaDOCX with no rows.
        if(rows.size()>0)
        {
            buttonEsportaPDF.setEnabled(true);
            buttonEsportaDOCX.setEnabled(true);
        }
        else
        {
            buttonEsportaPDF.setEnabled(false);
            buttonEsportaDOCX.setEnabled(false);
        }
    }
    
    /**
     * Asks where to save and confirms any overwrite. It then writes the PDF through generaPDF,
     * reports success and tries to open the file with the desktop's default application.
     */
    private void esportaPDF() throws HeadlessException, IOException
    {
        MyFileView mfv = new MyFileView();
        // The chooser opens in the working directory and offers only the PDF filter.
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        
        chooser.setDialogTitle("Selezionare il percorso del file");
        
        chooser.setFileFilter(new PDFFilter());
        
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        // The suggested name is built as Fatturazione_Annua_<partita IVA>_<year>.pdf from the
        // company and the spinner.
        chooser.setSelectedFile(new File("Fatturazione_Annua_"+ditta.getPI()+"_"+spinnerAnno.getValue()+".pdf"));
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal==JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            String path = f.getCanonicalPath();
            // The extension check ignores case: "estratto" becomes "estratto.pdf", while
            // "estratto.PDF" is kept as it is.
            if(!Utils.getFileExtension(f).equalsIgnoreCase("pdf")) path=path+".pdf";
            
            // Only an explicit No cancels; any other answer to the confirm box goes on and
            // overwrites the file.
            if(new File(path).isFile())
            {
                int resp = JOptionPane.showConfirmDialog(this,
                                                         "Il file\n"+path+"\nesiste già: si desidera sovrascriverlo?",
                                                         "File già esistente",
                                                         JOptionPane.YES_NO_OPTION,
                                                         JOptionPane.QUESTION_MESSAGE);
                if(resp==JOptionPane.NO_OPTION) return;
            }
            boolean ok = generaPDF(path);
            // generaPDF has already told the user when the file could not be created, so nothing
            // more is shown.
            if(!ok) return;
            
            JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente", "Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
            
            Desktop desktop = null;
            boolean canOpenFile;
            
            // Opening is tried only when the platform supports Desktop and its OPEN action;
            // otherwise the success message is all the user sees.
            if(Desktop.isDesktopSupported())
            {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            }
            else
            {
                canOpenFile = false;
            }
            
            if(canOpenFile)
            {
                try
                {
                    f = new File(path).getCanonicalFile();
                    desktop.open(f);
                }
                catch(IOException e)
                {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }
    
    /**
     * Draws the model rows as a table on pages sized by the PDFJob, with the company header
     * repeated on every page and at most 25 denomination lines per page. It returns false, after
     * showing an error, only when the output file cannot be created; other I/O errors propagate to
     * the caller.
     */
    private boolean generaPDF(String path) throws HeadlessException, IOException
    {
        FatturatiTableModel model = (FatturatiTableModel) tableFatturati.getModel();
        ArrayList<FatturatoAnnuoRow> rows = model.getRows();
        
        File file = new File(path);
        FileOutputStream fos;
        
        try
        {
            fos = new FileOutputStream(file);
        }
        catch(FileNotFoundException e)
        {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // First pass: counting the printed lines means the page count, and so the "Pagina p di n"
        // footer, is known before anything is drawn.
        int num_of_denom_rows = 0;
        ArrayList<String> denominazione_strings_next_page = new ArrayList<>();
        // A value of -1 means no customer was cut across a page break. Otherwise it is the total
        // still owed to the first customer of the next page.
        float totale_next_page = -1;
        
        // Each page takes at most 25 denomination lines, and each denomination is split into
        // pieces of at most 61 characters.
        final int RIGHE_PER_PAGINA = 25;
        final int MAX_CARATTERI_PER_RIGA = 61;
        
        int len = rows.size();
        for(int i=0; i<len; i++)
        {
            FatturatoAnnuoRow row = rows.get(i);
            // counts the lines as they are printed, partita IVA included
            String denominazione = row.getPICliente().isEmpty() ? row.getDenominazioneCliente()
                                                                : row.getDenominazioneCliente()+" ("+row.getPICliente()+")";
            // Each row adds the number of pieces its text is split into, the same pieces the
            // drawing loop will print.
            num_of_denom_rows += Utils.splitEveryNChars(denominazione, MAX_CARATTERI_PER_RIGA).size();
        }
        
        // Pages are ceil(lines/25): 25 lines give 1 page, 26 give 2 and 60 give 3, while no rows
        // give 0 pages.
        int num_of_pages = new Float(Math.ceil(new Integer(num_of_denom_rows).floatValue()/new Integer(RIGHE_PER_PAGINA).floatValue())).intValue();
        
        // The document title and author come from the company, and getGraphics() returns the
        // drawing surface of the first page.
        PDFJob job = new PDFJob(fos, "Estratto conto fatturazione annua della ditta "+ditta.getDenominazione());
        PDFInfo info = job.getPDFDocument().getPDFInfo();
        info.setAuthor(ditta.getDenominazione());
        info.setCreator("Personal Invoicer Pro");
        Graphics g = job.getGraphics();
        
        // Page width and height in the job's units; every x position below is measured from these
        // and the margin of 20.
        int widthA4 = (int) job.getPageDimension().getWidth();
        int heightA4 = (int) job.getPageDimension().getHeight();
        final int MARGIN = 20;
        
        int y;
        // Totals and the threshold are printed with at least two decimals in the default locale's
        // format.
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        // Index of the last customer whose total has been drawn, or -1 before any. Each page
        // resumes from the customer after it, once any carried customer is finished.
        int indice_ultimo_cliente_inserito = -1;
        
        for(int p=1; p<=num_of_pages; p++)
        {
            int num_righe_cli_inserite = 0;
            
            // Page 1 uses the graphics obtained before the loop; every later page asks the job for
            // a new one after the previous one was disposed.
            if(p>1) g = job.getGraphics();
            
            // The company logo, when one is available, is drawn at the top right with its right
            // edge on the margin.
            ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
            if(icon!=null)
            {
                int iconWidth = icon.getIconWidth();
                int iconHeight = icon.getIconHeight();
                g.drawImage(icon.getImage(), widthA4-MARGIN-iconWidth, MARGIN, iconWidth, iconHeight, null);
            }
            
            // Company block: y moves down by fixed steps per line. The subtitle, e-mail, website
            // and C.F. lines add their step only when present, while a missing fax only shortens
            // the phone line.
            y = MARGIN+13;
            g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
            g.drawString(ditta.getDenominazione(), MARGIN+5, y);
            if(ditta.getSottotitolo()!=null)
            {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                y += 12;
                g.drawString(ditta.getSottotitolo(), MARGIN+5, y);
                y += 4;
            }
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            y += 16;
            g.drawString(ditta.getIndirizzo(), MARGIN+5, y);
            y += 14;
            // The CAP goes through nfCAP so that leading zeros are kept.
            g.drawString(nfCAP.format(ditta.getCAP())+" "+ditta.getComune()+" ("+ditta.getProvincia()+")", MARGIN+5, y);
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            y += 16;
            if(ditta.getFax()!=null)
            {
                g.drawString("Tel.  "+ditta.getTelefono()+" - Fax  "+ditta.getFax(), MARGIN+5, y);
            }
            else
            {
                g.drawString("Tel.  "+ditta.getTelefono(), MARGIN+5, y);
            }
            if(ditta.getEmail()!=null)
            {
                y += 11;
                g.drawString("E-mail  "+ditta.getEmail(), MARGIN+5, y);
            }
            if(ditta.getSito()!=null)
            {
                y += 11;
                g.drawString("Sito WEB  "+ditta.getSito(), MARGIN+5, y);
            }
            y += 11;
            g.drawString("P.I.  "+ditta.getPI(), MARGIN+5, y);
            if(!ditta.getCF().isEmpty())
            {
                y += 11;
                g.drawString("C.F.  "+ditta.getCF(), MARGIN+5, y);
            }
            
            // Leaves 30 points of space before the table title. y is the baseline of that title,
            // and every table coordinate below is an offset from it.
            y += 30;
            
            String s;
            
            g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
            // The title repeats the active filter and its direction, with the threshold formatted
            // to two decimals.
            if(check.isSelected())
            {
                int val = (Integer) spinnerFatturato.getValue();
                if(comboCriterio.getSelectedIndex()==0)
                {
                    s = "Dettaglio fatturato anno "+spinnerAnno.getValue()+" (clienti con fatturato > "+numFormat2Dec.format(val)+" €)";
                }
                else
                {
                    s = "Dettaglio fatturato anno "+spinnerAnno.getValue()+" (clienti con fatturato < "+numFormat2Dec.format(val)+" €)";
                }
            }
            else
            {
                s = "Dettaglio fatturato anno "+spinnerAnno.getValue();
            }
            
            g.drawString(s, MARGIN, y);
            // Header band: a rule at y+15, a light gray fill of height 18 just inside it, a rule
            // at y+35, and the column titles on baseline y+30.
            g.drawLine(MARGIN, y+15, widthA4-MARGIN, y+15);
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(MARGIN+1, y+16, widthA4-MARGIN*2-2, 18);
            g.setColor(Color.BLACK);
            g.drawLine(MARGIN, y+35, widthA4-MARGIN, y+35);
            g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
            g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
            
            // The codice fiscale starts at margin+5, the denomination at margin+110 and the total
            // near the right edge. The separators drawn later sit at margin+105 and at
            // width-margin-90.
            g.drawString("Codice Fiscale", MARGIN+5, y+30);
            g.drawString("Denominazione (Partita IVA)", MARGIN+110, y+30);
            g.drawString("Totale", widthA4-MARGIN-85, y+30);
            
            // The first data baseline sits 15 below the header band, and each further line is 20
            // lower.
            int cli_y = y+50;
            
            g.setFont(Consts.FONT_TABELLA);
            
            // Leftover lines of a customer cut at the end of the previous page are drawn first, in
            // the denomination column only, and count toward this page's 25 lines.
            for(int i=0; i<denominazione_strings_next_page.size(); i++)
            {
                if(i>0) cli_y+=20;
                g.drawString(denominazione_strings_next_page.get(i), MARGIN+110, cli_y);
                num_righe_cli_inserite++;
            }
            
            // Drawing the carried total completes the split customer, so the index moves past it,
            // whatever the total.
            if(!denominazione_strings_next_page.isEmpty())
            {
                // The total is right-aligned by estimating 6 points per character, so an
                // 8-character total starts 48 points left of width-margin-5.
                String totale = numFormat2Dec.format(totale_next_page);
                int totaleLen = totale.length();
                g.drawString(totale, widthA4-MARGIN-5-totaleLen*6, cli_y);
                cli_y+=20;
                indice_ultimo_cliente_inserito += 1;
            }
            
            int first_cli_index = indice_ultimo_cliente_inserito+1;
            
            // Resets the carry-over so that only a customer cut on this page fills it.
            denominazione_strings_next_page = new ArrayList<>();
            totale_next_page=-1;
            boolean cliente_completato;
            
            int i=first_cli_index;
            // Adds customers until the page holds 25 lines or the rows run out. A customer whose
            // pieces do not all fit draws the ones that do, moves the rest to the carry-over list
            // and keeps its total for the next page. Because that happens only once the page is
            // full, the loop then stops.
            while(num_righe_cli_inserite<RIGHE_PER_PAGINA && i<len)
            {
                FatturatoAnnuoRow row = rows.get(i);
                g.drawString(row.getCFCliente(), MARGIN+5, cli_y);
                
                ArrayList<String> denominazione_strings;
                if(row.getPICliente().isEmpty())
                    denominazione_strings = Utils.splitEveryNChars(row.getDenominazioneCliente(), MAX_CARATTERI_PER_RIGA);
                else
                    denominazione_strings = Utils.splitEveryNChars(row.getDenominazioneCliente()+" ("+row.getPICliente()+")", MAX_CARATTERI_PER_RIGA);
                
                cliente_completato = true;
                for(int j=0; j<denominazione_strings.size(); j++)
                {
                    if(j>0) cli_y+=20;
                    if(num_righe_cli_inserite<RIGHE_PER_PAGINA)
                    {
                        g.drawString(denominazione_strings.get(j), MARGIN+110, cli_y);
                        num_righe_cli_inserite++;
                    }
                    else
                    {
                        denominazione_strings_next_page.add(denominazione_strings.get(j));
                        cliente_completato = false;
                    }
                }
                
                // Only a fully drawn customer gets its total here and moves the last-drawn index.
                // A cut one leaves the index unchanged, so the next page prints its leftover lines
                // first and then resumes after it.
                if(cliente_completato)
                {
                    String totale = numFormat2Dec.format(row.getFatturato());
                    int totaleLen = totale.length();
                    g.drawString(totale, widthA4-MARGIN-5-totaleLen*6, cli_y);
                    cli_y+=20;
                    indice_ultimo_cliente_inserito=i;
                }
                else
                {
                    totale_next_page = row.getFatturato();
                }
                i++;
            }
            
            // Undoes the last 20-point step so the bottom border closes 10 below the last
            // baseline.
            cli_y-=20;
            
            // The outer borders run from the top rule of the header band down to that bottom line,
            // and the two inner lines split off the codice fiscale and total columns.
            g.drawLine(MARGIN, y+15, MARGIN, cli_y+10);
            g.drawLine(widthA4-MARGIN, y+15, widthA4-MARGIN, cli_y+10);
            g.drawLine(MARGIN, cli_y+10, widthA4-MARGIN, cli_y+10);
            
            g.drawLine(MARGIN+105, y+15, MARGIN+105, cli_y+10);
            g.drawLine(widthA4-MARGIN-90, y+15, widthA4-MARGIN-90, cli_y+10);
            
            // A single-page export gets no page footer.
            if(num_of_pages>1)
            {
                g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
                g.drawString("Pagina "+p+" di "+num_of_pages, widthA4-MARGIN-65, heightA4-MARGIN-10);
            }
            
            // Releases this page's graphics; the next iteration's getGraphics() starts the
            // following page.
            g.dispose();
        }
        
        // Finishes the PDF into the stream, which is then closed; the caller shows success only
        // after this returns true.
        job.end();
        fos.close();
        
        return true;
    }
    
    /**
     * Follows the same flow as esportaPDF, with the DOCX filter, a .docx default name and
     * extension, and generaDOCX as the writer.
     */
    private void esportaDOCX() throws HeadlessException, IOException
    {
        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        
        chooser.setDialogTitle("Selezionare il percorso del file");
        
        chooser.setFileFilter(new DocxFilter());
        
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        chooser.setSelectedFile(new File("Fatturazione_Annua_"+ditta.getPI()+"_"+spinnerAnno.getValue()+".docx"));
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal==JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            String path = f.getCanonicalPath();
            // As with the PDF, "estratto" becomes "estratto.docx", while a name already ending in
            // .DOCX is kept.
            if(!Utils.getFileExtension(f).equalsIgnoreCase("docx")) path=path+".docx";
            
            if(new File(path).isFile())
            {
                int resp = JOptionPane.showConfirmDialog(this,
                                                         "Il file\n"+path+"\nesiste già: si desidera sovrascriverlo?",
                                                         "File già esistente",
                                                         JOptionPane.YES_NO_OPTION,
                                                         JOptionPane.QUESTION_MESSAGE);
                // Only an explicit No cancels the overwrite.
                if(resp==JOptionPane.NO_OPTION) return;
            }
            boolean ok = generaDOCX(path);
            if(!ok) return;
            
            JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente", "Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
            
            Desktop desktop = null;
            boolean canOpenFile;
            
            if(Desktop.isDesktopSupported())
            {
                desktop = Desktop.getDesktop();
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            }
            else
            {
                canOpenFile = false;
            }
            
            if(canOpenFile)
            {
                try
                {
                    f = new File(path).getCanonicalFile();
                    desktop.open(f);
                }
                catch(IOException e)
                {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }
    
    /**
     * Writes the same data as generaPDF into a Word document: a company paragraph, a blank
     * paragraph, the title, and one table with a header row and one row per model row. Nothing is
     * paged by hand here, unlike the PDF. It returns false only when the file cannot be created.
     */
    private boolean generaDOCX(String path) throws HeadlessException, IOException
    {
        FatturatiTableModel model = (FatturatiTableModel) tableFatturati.getModel();
        ArrayList<FatturatoAnnuoRow> rows = model.getRows();
        
        File file = new File(path);
        FileOutputStream fos;
        
        try
        {
            fos = new FileOutputStream(file);
        }
        catch(FileNotFoundException e)
        {
            JOptionPane.showMessageDialog(this, "Impossibile creare il file\n"+file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        int len = rows.size();
        
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
        
        final XWPFDocument document = new XWPFDocument();
        
        //PRIMO PARAGRAFO: DATI DITTA
        final XWPFParagraph paragraphDitta = document.createParagraph();
        
        //DENOMINAZIONE (GRASSETTO, 16PT)
        var runDenominazione = paragraphDitta.createRun();
        runDenominazione.setFontFamily("Arial");
        runDenominazione.setFontSize(16);
        runDenominazione.setBold(true);
        runDenominazione.setText(ditta.getDenominazione());
        // Each company line is its own run ending in a carriage return, so all of them stay inside
        // one paragraph with line breaks between them.
        runDenominazione.addCarriageReturn();
        
        //SOTTOTITOLO (NORMALE, 8PT)
        if(ditta.getSottotitolo()!=null)
        {
            XWPFRun runSottotitolo = paragraphDitta.createRun();
            runSottotitolo.setFontFamily("Arial");
            runSottotitolo.setFontSize(8);
            runSottotitolo.setText(ditta.getSottotitolo());
            runSottotitolo.addCarriageReturn();
        }
        
        //INDIRIZZO (NORMALE, 11PT)
        var runIndirizzo = paragraphDitta.createRun();
        runIndirizzo.setFontFamily("Arial");
        runIndirizzo.setFontSize(11);
        runIndirizzo.setText(ditta.getIndirizzo());
        runIndirizzo.addCarriageReturn();
        
        //C.A.P. COMUNE (PROV.) (NORMALE, 11PT)
        var runCAPComuneProv = paragraphDitta.createRun();
        runCAPComuneProv.setFontFamily("Arial");
        runCAPComuneProv.setFontSize(11);
        runCAPComuneProv.setText(nfCAP.format(ditta.getCAP())+" "+ditta.getComune()+" ("+ditta.getProvincia()+")");
        runCAPComuneProv.addCarriageReturn();
        
        //TELEFONO E FAX (NORMALE, 8PT)
        if(ditta.getFax()!=null)
        {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  "+ditta.getTelefono()+" - Fax  "+ditta.getFax());
            runTelFax.addCarriageReturn();
        }
        else
        {
            XWPFRun runTelFax = paragraphDitta.createRun();
            runTelFax.setFontFamily("Arial");
            runTelFax.setFontSize(8);
            runTelFax.setText("Tel.  "+ditta.getTelefono());
            runTelFax.addCarriageReturn();
        }
        
        //EMAIL (NORMALE, 8PT)
        if(ditta.getEmail()!=null)
        {
            XWPFRun runEmail = paragraphDitta.createRun();
            runEmail.setFontFamily("Arial");
            runEmail.setFontSize(8);
            runEmail.setText("E-mail  "+ditta.getEmail());
            runEmail.addCarriageReturn();
        }
        
        //SITO (NORMALE, 8PT)
        if(ditta.getSito()!=null)
        {
            XWPFRun runSito = paragraphDitta.createRun();
            runSito.setFontFamily("Arial");
            runSito.setFontSize(8);
            runSito.setText("Sito WEB  "+ditta.getSito());
            runSito.addCarriageReturn();
        }
        
        //P. IVA (NORMALE, 8PT)
        XWPFRun runPI = paragraphDitta.createRun();
        runPI.setFontFamily("Arial");
        runPI.setFontSize(8);
        runPI.setText("P.I.  "+ditta.getPI());
        runPI.addCarriageReturn();
        
        //C. F. (NORMALE, 8PT)
        if(!ditta.getCF().isEmpty())
        {
            XWPFRun runCF = paragraphDitta.createRun();
            runCF.setFontFamily("Arial");
            runCF.setFontSize(8);
            runCF.setText("C.F.  "+ditta.getCF());
        }
        
        String s;
        if(check.isSelected())
        {
            int val = (Integer) spinnerFatturato.getValue();
            if(comboCriterio.getSelectedIndex()==0)
                s = "Dettaglio fatturato anno "+spinnerAnno.getValue()+" (clienti con fatturato > "+numFormat2Dec.format(val)+" €)";
            else
                s = "Dettaglio fatturato anno "+spinnerAnno.getValue()+" (clienti con fatturato < "+numFormat2Dec.format(val)+" €)";
        }
        else
        {
            s = "Dettaglio fatturato anno "+spinnerAnno.getValue();
        }
        
        // A blank paragraph spaces the company block from the title.
        document.createParagraph();
        XWPFParagraph paragraphDettaglioFatturato = document.createParagraph();
        XWPFRun runDettaglioFatturato = paragraphDettaglioFatturato.createRun();
        runDettaglioFatturato.setFontFamily("Arial");
        runDettaglioFatturato.setFontSize(8);
        runDettaglioFatturato.setText(s);
        
        // One header row plus one row per customer, in three columns; with 4 customers the table
        // has 5 rows.
        var table = document.createTable(len+1,3);
        // The same inner margin applies on the top, left, bottom and right of every cell.
        table.setCellMargins(150, 150, 150, 150);
        
        //TITOLI
        var cell_00 = table.getRow(0).getCell(0);
        // New table cells already hold an empty paragraph. Removing it and adding one with zero
        // spacing after keeps each cell to a single tight paragraph.
        cell_00.removeParagraph(0);
        var paragraphCell00 = cell_00.addParagraph();
        paragraphCell00.setSpacingAfter(0);
        var runCell00 = paragraphCell00.createRun();
        runCell00.setFontFamily("Arial");
        runCell00.setFontSize(11);
        runCell00.setBold(true);
        runCell00.setText("Codice Fiscale");
        
        var cell_01 = table.getRow(0).getCell(1);
        cell_01.removeParagraph(0);
        var paragraphCell01 = cell_01.addParagraph();
        paragraphCell01.setSpacingAfter(0);
        var runCell01 = paragraphCell01.createRun();
        runCell01.setFontFamily("Arial");
        runCell01.setFontSize(11);
        runCell01.setBold(true);
        runCell01.setText("Denominazione (Partita IVA)");
        
        var cell_02 = table.getRow(0).getCell(2);
        cell_02.removeParagraph(0);
        var paragraphCell02 = cell_02.addParagraph();
        paragraphCell02.setSpacingAfter(0);
        var runCell02 = paragraphCell02.createRun();
        runCell02.setFontFamily("Arial");
        runCell02.setFontSize(11);
        runCell02.setBold(true);
        runCell02.setText("Totale");
        
        //RIGHE DATI
        for(int i=0; i<len; i++)
        {
            // Table row i+1 holds model row i, so the header at row 0 is never overwritten.
            FatturatoAnnuoRow far = rows.get(i);
            
            var cell_i0 = table.getRow(i+1).getCell(0);
            cell_i0.removeParagraph(0);
            var paragraphCell_i0 = cell_i0.addParagraph();
            paragraphCell_i0.setSpacingAfter(0);
            var runCell_i0 = paragraphCell_i0.createRun();
            // A monospaced font is used for codici fiscali, denominations and totals. The
            // denomination is written whole, without the 61-character pieces used in the PDF.
            runCell_i0.setFontFamily("Courier");
            runCell_i0.setFontSize(10);
            runCell_i0.setText(far.getCFCliente());
            
            var cell_i1 = table.getRow(i+1).getCell(1);
            cell_i1.removeParagraph(0);
            var paragraphCell_i1 = cell_i1.addParagraph();
            paragraphCell_i1.setSpacingAfter(0);
            var runCell_i1 = paragraphCell_i1.createRun();
            runCell_i1.setFontFamily("Courier");
            runCell_i1.setFontSize(10);
            if(far.getPICliente().isEmpty())
                runCell_i1.setText(far.getDenominazioneCliente());
            else
                runCell_i1.setText(far.getDenominazioneCliente()+" ("+far.getPICliente()+")");
            
            var cell_i2 = table.getRow(i+1).getCell(2);
            cell_i2.removeParagraph(0);
            var paragraphCell_i2 = cell_i2.addParagraph();
            paragraphCell_i2.setSpacingAfter(0);
            // Totals are right-aligned by the paragraph itself, instead of by the width estimate
            // used in the PDF.
            paragraphCell_i2.setAlignment(ParagraphAlignment.RIGHT);
            var runCell_i2 = paragraphCell_i2.createRun();
            runCell_i2.setFontFamily("Courier");
            runCell_i2.setFontSize(10);
            runCell_i2.setText(numFormat2Dec.format(far.getFatturato()));
        }
        
        // The whole document is built in memory and written in one go; the caller reports success
        // after this returns true.
        document.write(fos);
        fos.close();
        
        return true;
    }
    
    /**
     * The source is cast to JTableHeader because only the table header has this listener. The
     * refresh is queued with invokeLater, so it runs after every listener has handled the current
     * click.
     */
    private void performActionMouseClicked(MouseEvent me)
    {
        JTableHeader header = (JTableHeader) me.getSource();
        TableRefresher tr = new TableRefresher(this, header.getTable());
        SwingUtilities.invokeLater(tr);
    }
    
    /**
     * Dispatches on the event source; sources other than these five are ignored.
     */
    private void performAction(ActionEvent ae) throws SQLException, HeadlessException, IOException
    {
        Object o = ae.getSource();
        
        if(o.equals(check))
        {
            // Enabling affects only input: the search and the exports read the filter values
            // solely when check is selected.
            if(check.isSelected())
            {
                labelRicerca.setEnabled(true);
                comboCriterio.setEnabled(true);
                spinnerFatturato.setEnabled(true);
                labelEuro.setEnabled(true);
            }
            else
            {
                labelRicerca.setEnabled(false);
                comboCriterio.setEnabled(false);
                spinnerFatturato.setEnabled(false);
                labelEuro.setEnabled(false);
            }
        }
        else if(o.equals(buttonVisualizza))
        {
            // The search must run first, because the exports read whatever rows it last put in the
            // model.
            ricercaClienti();
        }
        else if(o.equals(buttonEsportaPDF))
        {
            esportaPDF();
        }
        else if(o.equals(buttonEsportaDOCX))
        {
            esportaDOCX();
        }
        else if(o.equals(buttonChiudi))
        {
            // Closes and releases the dialog, which also returns control to the caller blocked in
            // initialize.
            dispose();
        }
    }
}
