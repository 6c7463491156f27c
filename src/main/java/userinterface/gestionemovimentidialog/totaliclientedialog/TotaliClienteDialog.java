/*
 * Shows a modal dialog in which the user picks a date range and sees, for one client of one firm,
 * the summed taxable amounts, VAT and withholding tax, and can export that single row as a PDF or
 * DOCX statement. initialize builds the absolutely positioned controls and shows the dialog, and
 * all four buttons report to actionPerformed, which hands the event to performAction. Each button
 * except Chiudi first validates both dates and then calls calcolaTotali, which queries the Derby
 * database, stores the results in the lastTot fields and updates the labels. The export branches
 * then ask for a path, and the generators read those stored totals. Any exception raised along the
 * way is caught in actionPerformed and shown to the user.
 */
package userinterface.gestionemovimentidialog.totaliclientedialog;

import components.Cliente;
import components.Ditta;

import gnu.jpdf.PDFInfo;
import gnu.jpdf.PDFJob;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.DocxFilter;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

/**
 * Finestra di dialogo che estrae i totali fatturati al cliente selezionato.
 */
public class TotaliClienteDialog extends JDialog implements ActionListener
{
	// variabile usata da Java per la serializzazione
	private static final long serialVersionUID = 4510702721755260379L;
	// ditta selezionata
	private Ditta ditta;
	// cliente selezionato
	private Cliente cliente;
	// controlli
	private JSpinner spinnerAnnoDa;
    /**
     * The selected index is the zero-based month, the same numbering GregorianCalendar and
     * Calendar.MONTH use, so performAction passes it unchanged to the calendar constructor and
     * uses it to index the month-length tables.
     */
    private JComboBox<String> comboMeseDa;
    private JSpinner spinnerGiornoDa;
    private JSpinner spinnerAnnoA;
    private JComboBox<String> comboMeseA;
    private JSpinner spinnerGiornoA;
    /**
     * The three total labels start at 1x1 pixels and get their real text, size and right-aligned
     * position only when calcolaTotali finds a total.
     */
    private JLabel labelTotImponibili;
    private JLabel labelTotIVA;
    private JLabel labelTotRA;
    private JButton buttonVisualizza;
    /**
     * Both export buttons stay disabled until calcolaTotali shows a total, and it disables them
     * again when it finds none.
     */
    private JButton buttonEsportaPDF;
    private JButton buttonEsportaDOCX;
    private JButton buttonChiudi;
    // ultimo totale fatturato calcolato
    private float lastTotImp = -1f;
    private float lastTotIVA = -1f;
    private float lastTotRA = -1f;
    // formattazione CAP
    private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
    /**
     * Pads postal codes to at least five integer digits with no grouping separator, so a code held
     * as the number 187 prints as 00187. The formatter is static and is shared by the PDF and DOCX
     * headers.
     */
    static
    {
    	nfCAP.setMinimumIntegerDigits(5);
    	nfCAP.setGroupingUsed(false);
    }
	
	/**
	 * Only sets the owner, the title and modality (the true argument). No control exists until
	 * initialize runs, so initialize must follow construction. Because the dialog is modal, the
	 * setVisible(true) call at the end of initialize blocks until the dialog is closed.
	 */
	public TotaliClienteDialog(GestioneMovimentiDialog gmd)
	{
		super(gmd, "Personal Invoicer Pro - Estratto conto totali fatturati al cliente", true);
	}
	
	/**
	 * Inizializza la dialog.
	 */
	public void initialize(Ditta d, Cliente c)
	{
		// The firm and client are kept for calcolaTotali, which binds their tax codes as query
		// parameters, and for the two generators, which print their header data.
		ditta = d;
		cliente = c;
		
		Container contentPane = getContentPane();
		// With a null layout, every control below is placed by setBounds from its preferred size.
		// The content pane's preferred size is then set by hand so that pack() has a size to fit.
		contentPane.setLayout(null);
        
		// The bold font is derived from the platform's default label font, so the totals keep the
		// same face and size and differ only in weight.
		Font defaultFont = new JLabel().getFont();
		Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
		// etichetta intestazione
	    JLabel labelTot = new JLabel("<html><b>Estrazione totali fatturati al cliente " +
	    		c.getDenominazione() + "</b></html>");
	    // etichette
		JLabel labelDa = new JLabel("Dal giorno:");
	    JLabel labelA = new JLabel("Al giorno:");
	    JLabel labelImponibili = new JLabel("Totale imponibili:");
	    JLabel labelIVA = new JLabel("Totale IVA:");
	    JLabel labelRA = new JLabel("Totale ritenute d'acconto:");
	    labelTotImponibili = new JLabel();
	    labelTotImponibili.setFont(boldFont);
	    labelTotIVA = new JLabel();
	    labelTotIVA.setFont(boldFont);
	    labelTotRA = new JLabel();
	    labelTotRA.setFont(boldFont);
	    // imposta l'anno alla data attuale (da 20 anni prima a 1 anno dopo)
	    GregorianCalendar cal = new GregorianCalendar();
	    // Both year spinners run from the current year minus 20 up to the current year plus 1,
	    // step 1, and start on the current year.
	    SpinnerNumberModel spinnerAnnoDaModel = new SpinnerNumberModel(cal.get(Calendar.YEAR),
	    		cal.get(Calendar.YEAR)-20, cal.get(Calendar.YEAR)+1, 1);
	    spinnerAnnoDa = new JSpinner(spinnerAnnoDaModel);
		// togli il separatore delle migliaia
	    spinnerAnnoDa.setEditor(new JSpinner.NumberEditor(spinnerAnnoDa, "#"));
	    // crea la combo box contenente i mesi
	    comboMeseDa = new JComboBox<>(Consts.ARRAY_MESI);
	    // Both date rows start on today's date. Calendar.MONTH is zero-based, like the combo
	    // index.
	    comboMeseDa.setSelectedIndex(cal.get(Calendar.MONTH));
	    // crea il relativo spinner
	    SpinnerNumberModel spinnerGiornoDaModel = new SpinnerNumberModel(
	    	cal.get(Calendar.DAY_OF_MONTH),	1, 31, 1);
	    // The day spinner allows 1 to 31 for every month. The real month length is checked only in
	    // performAction, so an impossible day is rejected there rather than here.
	    spinnerGiornoDa = new JSpinner(spinnerGiornoDaModel);
	    // imposta l'anno alla data attuale (da 20 anni prima a 1 anno dopo)
	    SpinnerNumberModel spinnerAnnoAModel = new SpinnerNumberModel(cal.get(Calendar.YEAR),
	    		cal.get(Calendar.YEAR)-20, cal.get(Calendar.YEAR)+1, 1);
	    spinnerAnnoA = new JSpinner(spinnerAnnoAModel);
		// togli il separatore delle migliaia
	    spinnerAnnoA.setEditor(new JSpinner.NumberEditor(spinnerAnnoA, "#"));
	    // crea la combo box contenente i mesi
	    comboMeseA = new JComboBox<>(Consts.ARRAY_MESI);
	    comboMeseA.setSelectedIndex(cal.get(Calendar.MONTH));
	    // crea il relativo spinner
	    SpinnerNumberModel spinnerGiornoAModel = new SpinnerNumberModel(
	    	    	cal.get(Calendar.DAY_OF_MONTH),	1, 31, 1);
	    spinnerGiornoA = new JSpinner(spinnerGiornoAModel);
	    // pulsante "Visualizza"
	    URL imageURL = getClass().getResource("icons/visualizza.png");
	    ImageIcon icon = new ImageIcon(imageURL);
	    buttonVisualizza = new JButton("Visualizza", icon);
	    buttonVisualizza.addActionListener(this);
	    // pulsante "Esporta in PDF"
	    imageURL = getClass().getResource("icons/pdf.png");
	    icon = new ImageIcon(imageURL);
		buttonEsportaPDF = new JButton("Esporta in PDF", icon);
		buttonEsportaPDF.addActionListener(this);
		buttonEsportaPDF.setEnabled(false);
		// pulsante "Esporta in DOCX"
	    imageURL = getClass().getResource("icons/word.png");
	    icon = new ImageIcon(imageURL);
		buttonEsportaDOCX = new JButton("Esporta in DOCX", icon);
		buttonEsportaDOCX.addActionListener(this);
		buttonEsportaDOCX.setEnabled(false);
	    // pulsante "Chiudi"
	    buttonChiudi = new JButton("Chiudi");
	    buttonChiudi.addActionListener(this);
	    // aggiungi i controlli
	    contentPane.add(labelTot);
	    contentPane.add(labelDa);
	    contentPane.add(spinnerAnnoDa);
	    contentPane.add(comboMeseDa);
	    contentPane.add(spinnerGiornoDa);
	    contentPane.add(labelA);
	    contentPane.add(spinnerAnnoA);
	    contentPane.add(comboMeseA);
	    contentPane.add(spinnerGiornoA);
	    contentPane.add(buttonVisualizza);
	    contentPane.add(buttonEsportaPDF);
	    contentPane.add(buttonEsportaDOCX);
	    contentPane.add(labelImponibili);
	    contentPane.add(labelTotImponibili);
	    contentPane.add(labelIVA);
	    contentPane.add(labelTotIVA);
	    contentPane.add(labelRA);
	    contentPane.add(labelTotRA);
	    contentPane.add(buttonChiudi);
	    // imposta le dimensioni di tutti i controlli
	    Dimension	 dimLabelTot = labelTot.getPreferredSize();
		Dimension dimLabelDa = labelDa.getPreferredSize();
		Dimension dimSpinnerAnnoDa = spinnerAnnoDa.getPreferredSize();
		Dimension dimComboMeseDa = comboMeseDa.getPreferredSize();
		Dimension dimSpinnerGiornoDa = spinnerGiornoDa.getPreferredSize();
		Dimension dimLabelA = labelA.getPreferredSize();
		Dimension dimLabelImponibili = labelImponibili.getPreferredSize();
		Dimension dimLabelIVA = labelIVA.getPreferredSize();
		Dimension dimLabelRA = labelRA.getPreferredSize();
	    Dimension dimButtonVisualizza = buttonVisualizza.getPreferredSize();
	    Dimension dimButtonEsportaPDF = buttonEsportaPDF.getPreferredSize();
	    Dimension dimButtonEsportaDOCX = buttonEsportaDOCX.getPreferredSize();
	    Dimension dimButtonChiudi = buttonChiudi.getPreferredSize();
	    // LABEL_WIDTH is the wider of the two date captions, so both rows of spinners start at the
	    // same x. LABEL_BOTTOM_WIDTH does the same for the three total captions and their value
	    // labels.
	    int LABEL_WIDTH = Math.max(dimLabelDa.width, dimLabelA.width);
	    int LABEL_BOTTOM_WIDTH = Math.max(dimLabelImponibili.width,
	    		Math.max(dimLabelIVA.width, dimLabelRA.width));
	    // posiziona e ridimensiona i controlli
	    labelTot.setBounds(10, 10, dimLabelTot.width, dimLabelTot.height);
	    // Each control is placed relative to the one before it: 10 px vertical gaps between rows
	    // and 5 px horizontal gaps within a row.
	    labelDa.setBounds(labelTot.getX(), labelTot.getY() + labelTot.getHeight() + 10,
	        dimLabelDa.width, dimLabelDa.height);
		spinnerAnnoDa.setBounds(labelDa.getX() + LABEL_WIDTH + 5, labelDa.getY(),
			dimSpinnerAnnoDa.width, dimSpinnerAnnoDa.height);
		comboMeseDa.setBounds(spinnerAnnoDa.getX() + spinnerAnnoDa.getWidth() + 5,
			spinnerAnnoDa.getY(), dimComboMeseDa.width, dimComboMeseDa.height);
		spinnerGiornoDa.setBounds(comboMeseDa.getX() + comboMeseDa.getWidth() + 5,
			comboMeseDa.getY(), dimSpinnerGiornoDa.width, dimSpinnerGiornoDa.height);
		labelA.setBounds(labelDa.getX(), spinnerGiornoDa.getY() + spinnerGiornoDa.getHeight() + 10,
		    dimLabelA.width, dimLabelA.height);
		spinnerAnnoA.setBounds(spinnerAnnoDa.getX(), labelA.getY(), dimSpinnerAnnoDa.width,
			dimSpinnerAnnoDa.height);
		comboMeseA.setBounds(spinnerAnnoA.getX() + spinnerAnnoA.getWidth() + 5,
			spinnerAnnoA.getY(), dimComboMeseDa.width, dimComboMeseDa.height);
		spinnerGiornoA.setBounds(comboMeseA.getX() + comboMeseA.getWidth() + 5,
			comboMeseA.getY(), dimSpinnerGiornoDa.width, dimSpinnerGiornoDa.height);
		// Visualizza sits 30 px to the right of the end-date day spinner. Its right edge plus a 10
		// px margin fixes PANEL_WIDTH.
		buttonVisualizza.setBounds(spinnerGiornoA.getX() + spinnerGiornoA.getWidth() + 30,
			spinnerGiornoA.getY(), dimButtonVisualizza.width, dimButtonVisualizza.height);
		labelImponibili.setBounds(labelA.getX(), labelA.getY() + labelA.getHeight() + 50,
			dimLabelImponibili.width, dimLabelImponibili.height);
		// Value labels start 10 px after the widest total caption at a placeholder size of 1x1.
		// calcolaTotali later shifts and resizes them from this position.
		labelTotImponibili.setBounds(labelImponibili.getX() + LABEL_BOTTOM_WIDTH + 10,
			labelImponibili.getY(), 1, 1);
		labelIVA.setBounds(labelImponibili.getX(), labelImponibili.getY() + labelImponibili.getHeight() + 10,
			dimLabelIVA.width, dimLabelIVA.height);
		labelTotIVA.setBounds(labelIVA.getX() + LABEL_BOTTOM_WIDTH + 10,
			labelIVA.getY(), 1, 1);
		labelRA.setBounds(labelIVA.getX(), labelIVA.getY() + labelIVA.getHeight() + 10,
			dimLabelRA.width, dimLabelRA.height);
		labelTotRA.setBounds(labelRA.getX() + LABEL_BOTTOM_WIDTH + 10,
			labelRA.getY(), 1, 1);
		// The export buttons sit under the totals on one row, PDF first and DOCX 5 px to its
		// right.
		buttonEsportaPDF.setBounds(labelRA.getX(), labelRA.getY() + labelRA.getHeight() + 10,
			dimButtonEsportaPDF.width, dimButtonEsportaPDF.height);
		buttonEsportaDOCX.setBounds(buttonEsportaPDF.getX() + buttonEsportaPDF.getWidth() + 5,
			buttonEsportaPDF.getY(), dimButtonEsportaDOCX.width, dimButtonEsportaDOCX.height);
		// Chiudi is centred in the panel width, with x equal to (PANEL_WIDTH - button width)/2.
		// For example, a 400 px panel and an 80 px button give x = 160.
		final int PANEL_WIDTH = buttonVisualizza.getX() + buttonVisualizza.getWidth() + 10;
		buttonChiudi.setBounds((PANEL_WIDTH - dimButtonChiudi.width)/2,
			buttonEsportaPDF.getY() + buttonEsportaPDF.getHeight() + 30, dimButtonChiudi.width,
			dimButtonChiudi.height);
		// The panel height ends 10 px below Chiudi, which is the lowest control.
		final int PANEL_HEIGHT = buttonChiudi.getY() + buttonChiudi.getHeight() + 10;
		// ridimensiona il pannello
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		// ridimensiona la dialog
		pack();
		// distrugge la dialog alla chiusura
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// allinea la dialog al centro dello schermo
	    setLocationRelativeTo(null);
		// blocca il ridimensionamento della dialog
		setResizable(false);
		// imposta il pulsante predefinito
		getRootPane().setDefaultButton(buttonVisualizza);
		// mostra la dialog
		setVisible(true);
 }
	
	/**
	 * Sums the client's invoices, subtracts credit notes and adds debit notes for this client and
	 * firm, with both end dates included. Withholding tax comes from invoices only. The results
	 * are stored in the lastTot fields and shown in the labels. The finally block commits and
	 * closes the connection even when a query throws, and in that case the SQLException reaches
	 * the caller before any field or label changes.
	 */
	private void calcolaTotali(GregorianCalendar calDa, GregorianCalendar calA)
			throws SQLException
	{
		Connection conn = null;
		// NEGATIVE_INFINITY marks that no invoice row was read. Adding or subtracting finite sums
		// keeps it at -infinity, so the check before display still sees it and clears the labels
		// instead of showing a value.
		float totImponibili = Float.NEGATIVE_INFINITY;
		float totIVA = Float.NEGATIVE_INFINITY;
		float totRA = Float.NEGATIVE_INFINITY;
		// The join selects the client by tax code, VAT number and firm VAT number and ties each
		// invoice to that client. BETWEEN includes both dates and matches nothing when the start
		// date is after the end date. Without GROUP BY the query returns one row, whose sums are
		// SQL NULL when no invoice falls in the period.
		String sqlFatturati = "SELECT SUM(FATTURA.IMPORTO_TOTALE) AS FATTURATO, " +
			"SUM(FATTURA.IVA) AS IVA, " +
			"SUM(FATTURA.RITENUTA_ACCONTO) AS RITENUTA_ACCONTO FROM FATTURA INNER JOIN " +
			"CLIENTE ON CLIENTE.CF=? AND CLIENTE.PARTITA_IVA=? AND "+
			"CLIENTE.PI_DITTA=? AND FATTURA.CF_CLIENTE=CLIENTE.CF AND FATTURA.PI_CLIENTE=" +
			"CLIENTE.PARTITA_IVA AND FATTURA.PI_DITTA=CLIENTE.PI_DITTA WHERE " +
			"FATTURA.DATA BETWEEN ? AND ?";
		// Same shape as the invoice query but on credit notes, and with no withholding column.
		String sqlNoteCredito = "SELECT SUM(NOTA_DI_CREDITO.IMPORTO_TOTALE) AS FATTURATO, " +
			"SUM(NOTA_DI_CREDITO.IVA) AS IVA FROM NOTA_DI_CREDITO " +
			"INNER JOIN " +
			"CLIENTE ON CLIENTE.CF=? AND CLIENTE.PARTITA_IVA=? AND "+
			"CLIENTE.PI_DITTA=? AND NOTA_DI_CREDITO.CF_CLIENTE=CLIENTE.CF AND " +
			"NOTA_DI_CREDITO.PI_CLIENTE=" +
			"CLIENTE.PARTITA_IVA AND NOTA_DI_CREDITO.PI_DITTA=CLIENTE.PI_DITTA WHERE " +
			"NOTA_DI_CREDITO.DATA BETWEEN ? AND ?";
		String sqlNoteDebito = "SELECT SUM(NOTA_DI_DEBITO.IMPORTO_TOTALE) AS FATTURATO, " +
			"SUM(NOTA_DI_DEBITO.IVA) AS IVA FROM NOTA_DI_DEBITO " +
			"INNER JOIN " +
			"CLIENTE ON CLIENTE.CF=? AND CLIENTE.PARTITA_IVA=? AND "+
			"CLIENTE.PI_DITTA=? AND NOTA_DI_DEBITO.CF_CLIENTE=CLIENTE.CF AND " +
			"NOTA_DI_DEBITO.PI_CLIENTE=" +
			"CLIENTE.PARTITA_IVA AND NOTA_DI_DEBITO.PI_DITTA=CLIENTE.PI_DITTA WHERE " +
			"NOTA_DI_DEBITO.DATA BETWEEN ? AND ?";
		try
		{
			// inizia la connessione e apri il database
	        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
	        PreparedStatement statement = conn.prepareStatement(sqlFatturati);
			statement.clearParameters();
			// The parameter order is the same in all three queries: client tax code, client VAT
			// number (bound as a VARCHAR NULL when absent, since setNull needs an SQL type), firm
			// VAT number, then the start and end dates.
			statement.setString(1, cliente.getCF());
			if (cliente.getPI() == null)
				statement.setNull(2, java.sql.Types.VARCHAR);
			else
				statement.setString(2, cliente.getPI());
			statement.setString(3, ditta.getPI());
			// The calendars come from performAction at local midnight, so each java.sql.Date
			// carries only the chosen day.
			statement.setDate(4, new Date(calDa.getTimeInMillis()));
			statement.setDate(5, new Date(calA.getTimeInMillis()));
			ResultSet result = statement.executeQuery();
			if (result.next())
			{
				// ottieni i totali fatturati
				totImponibili = result.getFloat("FATTURATO");
				totIVA = result.getFloat("IVA");
				totRA = result.getFloat("RITENUTA_ACCONTO");
			}
			// interroga il database per le note di credito
			statement = conn.prepareStatement(sqlNoteCredito);
			statement.clearParameters();
			statement.setString(1, cliente.getCF());
			if (cliente.getPI() == null)
				statement.setNull(2, java.sql.Types.VARCHAR);
			else
				statement.setString(2, cliente.getPI());
			statement.setString(3, ditta.getPI());
			statement.setDate(4, new Date(calDa.getTimeInMillis()));
			statement.setDate(5, new Date(calA.getTimeInMillis()));
			result = statement.executeQuery();
			if (result.next())
			{
				// sottrai i totali delle note di credito
				totImponibili -= result.getFloat("FATTURATO");
				totIVA -= result.getFloat("IVA");
			}
			// interroga il database per le note di debito
			statement = conn.prepareStatement(sqlNoteDebito);
			statement.clearParameters();
			statement.setString(1, cliente.getCF());
			if (cliente.getPI() == null)
				statement.setNull(2, java.sql.Types.VARCHAR);
			else
				statement.setString(2, cliente.getPI());
			statement.setString(3, ditta.getPI());
			statement.setDate(4, new Date(calDa.getTimeInMillis()));
			statement.setDate(5, new Date(calA.getTimeInMillis()));
			result = statement.executeQuery();
			if (result.next())
			{
				// somma i totali delle note di debito
				totImponibili += result.getFloat("FATTURATO");
				totIVA += result.getFloat("IVA");
			}
			statement.close();
			result.close();
		}
		finally
		{
			// assicurati di chiudere la connessione al database e di effettuare i COMMIT
       		if (conn != null)
			{
				// execute the queries into the DB performing the COMMIT
				conn.commit();
				// and close the connection
				conn.close();
			}
		}
		// imposta l'ultimo totale fatturato calcolato
		lastTotImp = totImponibili;
		lastTotIVA = totIVA;
		lastTotRA = totRA;
		// se totale fatturati esistente, mostralo
		if (totImponibili > Float.NEGATIVE_INFINITY)
		{
			// The formatter uses exactly two decimals in the default locale. A space and the euro
			// sign are appended to each total.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			// ottieni le metriche del font attuale
			FontMetrics fm = getContentPane().getFontMetrics(labelTotImponibili.getFont());
			// genera le stringhe con 2 cifre decimali corrispondenti ai totali
			String sImponibili = nf.format(totImponibili) + " \u20ac";
			String sIVA = nf.format(totIVA) + " \u20ac";
			String sRA = nf.format(totRA) + " \u20ac";
			// ottieni le larghezze necessarie per mostrare le 3 stringhe
			int imponibiliWidth = fm.stringWidth(sImponibili);
			int IVAWidth = fm.stringWidth(sIVA);
			int RAWidth = fm.stringWidth(sRA);
			// ottieni la larghezza massima tra le 3 stringhe
			int maxWidth = Math.max(imponibiliWidth, Math.max(IVAWidth, RAWidth));
			// imposta le 3 etichette contenenti i totali
			labelTotImponibili.setText(sImponibili);
			labelTotIVA.setText(sIVA);
			labelTotRA.setText(sRA);
			// ottieni le dimensioni delle etichette dei totali
			Dimension dimLabelTotImponibili = labelTotImponibili.getPreferredSize();
			Dimension dimLabelTotIVA = labelTotIVA.getPreferredSize();
			Dimension dimLabelTotRA = labelTotRA.getPreferredSize();
			// ridimensiona e riposiziona le 3 etichette contenenti i totali in modo che siano
			// allineate a destra
			labelTotImponibili.setBounds(labelTotImponibili.getX() +
				(maxWidth - dimLabelTotImponibili.width), labelTotImponibili.getY(),
				dimLabelTotImponibili.width, dimLabelTotImponibili.height);
			labelTotIVA.setBounds(labelTotIVA.getX() + (maxWidth - dimLabelTotIVA.width),
				labelTotIVA.getY(), dimLabelTotIVA.width, dimLabelTotIVA.height);
			labelTotRA.setBounds(labelTotRA.getX() + (maxWidth - dimLabelTotRA.width),
				labelTotRA.getY(), dimLabelTotRA.width, dimLabelTotRA.height);
			
			// abilita i pulsanti per l'esportazione in PDF e in DOCX
			buttonEsportaPDF.setEnabled(true);
			buttonEsportaDOCX.setEnabled(true);
		}
		else
		{
			// With no total, the values are blanked and both exports are disabled until a later
			// computation finds a row.
			labelTotImponibili.setText("");
			labelTotIVA.setText("");
			labelTotRA.setText("");
			// disabilita il pulsante per l'esportazione in PDF e in DOCX
			buttonEsportaPDF.setEnabled(false);
			buttonEsportaDOCX.setEnabled(false);
		}
	}
	
	/**
	 * Opens a save dialog limited to PDF files and suggests a name built from the firm VAT number
	 * and the client tax code. It then completes the extension, asks before overwriting, writes
	 * the file through generaPDF and tries to open it with the desktop's default application.
	 * Cancelling the chooser returns without writing anything.
	 */
	private void esportaPDF(GregorianCalendar calDa, GregorianCalendar calA)
			throws HeadlessException, IOException
	{
		// mostra la finestra di dialogo "Salva"
	    MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new PDFFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Totale_Fatturati_IVA_Ritenute_Acconto_" +
				ditta.getPI() + "_" + cliente.getCF() + ".pdf"));
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// ottieni il file selezionato
			File f = chooser.getSelectedFile();
			// The canonical path is taken first. When Utils.getFileExtension does not give pdf,
			// ignoring case, .pdf is appended, so the existence check and the writer both use the
			// completed name.
			String path = f.getCanonicalPath();
			// l'estensione c'e'?
			if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
				path = path + ".pdf";
			// controlla se il file esiste gia'
			if ((new File(path)).isFile())
			{
				// chiedi se sovrascrivere il file
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + path +
					"\nesiste già: si desidera sovrascriverlo?", "File già esistente",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Only an explicit No stops the export. Any other answer, including closing the
				// confirmation window, continues and overwrites the file.
				if (resp == JOptionPane.NO_OPTION)
					return;
			}
			// genera il file PDF
			boolean ok = generaPDF(path, calDa, calA);
			// generaPDF returns false only after showing its own error message, so the success
			// message is skipped without another dialog.
			if (!ok) return;
			JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente",
					"Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
			// prova ad aprire il file appena generato
			Desktop desktop = null;
			boolean canOpenFile;
			// Before more Desktop API is used, first check whether the API is
			// supported by this particular virtual machine (VM) on this
			// particular host.
			if (Desktop.isDesktopSupported())
			{
				// The file is opened only when the Desktop API and its OPEN action are both
				// supported. Otherwise the file is written but not opened.
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else
				canOpenFile = false;
			// se l'apertura dei file e' supportata
			if (canOpenFile)
			{
				try
				{
					// An IOException from opening the file is reported through
					// Utils.showFileNotOpened. The file itself has already been written.
					f = (new File(path)).getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e)
				{
					Utils.showFileNotOpened(this, f);
				}
			}
		}
	}
	
	/**
	 * Draws the statement on one page through PDFJob's Graphics. The page holds the firm header
	 * with an optional logo on the right, the period line, a grey table header and one client row
	 * with the three stored totals stacked on the right. y grows downward, and each drawString y
	 * is a text baseline. Returns false only when the output file cannot be created; other
	 * IOExceptions propagate to the caller.
	 */
	private boolean generaPDF(String path, GregorianCalendar calDa, GregorianCalendar calA) throws IOException
	{
		// apri il file di output
		File file = new File(path);
		FileOutputStream fos;
		try
		{
			// If the file cannot be created or opened for writing, the user sees the canonical
			// path in an error message and false tells esportaPDF to stop.
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(this,"Impossibile creare il file\n" +
				file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// numero di caratteri massimi per riga nella tabella
		final int MAX_CARATTERI_PER_RIGA = 58;
		// crea il documento PDF
		PDFJob job = new PDFJob(fos, "Estratto conto totali fatturati della ditta " +
				ditta.getDenominazione() + " al cliente " + cliente.getDenominazione());
		// imposta le informazioni del documento
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(ditta.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		// ottieni il contesto grafico
        Graphics g = job.getGraphics();
        // ottieni le dimensioni della pagina
        final int widthA4 = job.getPageDimension().width;
        final int MARGIN = 20;
        // formattatore di date
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    	// formattatore di numeri a 2 decimali
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        // Totals get at least two decimals. The maximum stays at the formatter's default, and the
        // grouping separator depends on the locale.
        numFormat2Dec.setMinimumFractionDigits(2);
        // ottieni l'icona del logo
        final javax.swing.ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
        // se esiste il logo, mostralo
        if (icon != null)
		{
        	// When Utils.getLogo returns an icon for this firm's VAT number, it is drawn at its
        	// own size with its right edge on the right margin and its top at MARGIN.
        	final int iconWidth = icon.getIconWidth();
        	final int iconHeight = icon.getIconHeight();
        	g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN,
        			iconWidth, iconHeight, null);
		}
		
        // scrivi le informazioni della ditta
        int y = MARGIN + 13;
    	// The header starts on baseline MARGIN + 13 = 33, and y grows by a fixed step before each
    	// line. Optional lines such as the subtitle, e-mail, site and tax code therefore push
    	// everything below them down.
    	g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
    	g.drawString(ditta.getDenominazione(), MARGIN + 5, y);
		// draw subtitle
		if (ditta.getSottotitolo() != null)
		{
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			// The subtitle adds 12 before its baseline and 4 after it, which leaves extra space
			// above the address.
			y += 12;
			g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
			y += 4;
		}
		// draw address
		g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
		y += 16;
		g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
		y += 14;
		// The postal code goes through nfCAP, so leading zeros are kept in front of the town and
		// province.
		g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() +
				" (" + ditta.getProvincia() + ")", MARGIN + 5, y);
		g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
		y += 16;
	    // The fax number shares the phone line and appears only when it is not null.
	    if (ditta.getFax() != null)
			g.drawString("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax(), MARGIN + 5, y);
		else
	    	g.drawString("Tel.  " + ditta.getTelefono(), MARGIN + 5, y);
	    if (ditta.getEmail() != null)
	    {
        	y += 11;
    		g.drawString("E-mail  " + ditta.getEmail(), MARGIN + 5, y);
	    }
	    if (ditta.getSito() != null)
	    {
        	y += 11;
    		g.drawString("Sito WEB  " + ditta.getSito(), MARGIN + 5, y);
	    }
		y += 11;
		g.drawString("P.I.  " + ditta.getPI(), MARGIN + 5, y);
		// The tax-code line is drawn only for a non-empty value. getCF is dereferenced here, so it
		// must not be null.
		if (!ditta.getCF().isEmpty())
		{
			y += 11;
			g.drawString("C.F.  " + ditta.getCF(), MARGIN + 5, y);
		}
	    // A 30-unit gap separates the header from the table. All table geometry below is measured
	    // from this y.
	    y += 30;
	    // inizia la tabella
	    g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
	    String periodo = "Dettaglio totali fatturati (periodo " + df.format(calDa.getTime()) +
	    	" - " + df.format(calA.getTime()) + ")";
	    g.drawString(periodo, MARGIN, y);
	    // The table frame has its top line at y+15, a grey header band starting at y+16 and 18
	    // high, the header underline at y+35, and the column captions on baseline y+30.
	    g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
	    // disegna l'intestazione della tabella
	    g.setColor(Color.LIGHT_GRAY);
	    g.fillRect(MARGIN + 1, y + 16, widthA4 - MARGIN*2 - 2, 18);
	    g.setColor(Color.BLACK);
	    g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
	    g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
	    g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
	    g.drawString("C. F. / P. I.", MARGIN + 5, y + 30);
	    g.drawString("Denominazione", MARGIN + 110, y + 30);
	    g.drawString("Imponibile/IVA/R.A.", widthA4 - MARGIN - 103, y + 30);
	    int cli_y = y + 50;
	    // disegna la tabella
	    g.setFont(Consts.FONT_TABELLA);
	    // The first data baseline is y + 45, ten units below the header underline.
	    cli_y -= 5;
	    int newY = cli_y;
	    // The client tax code goes in the left column, with the VAT number 15 lower when it is
	    // non-empty. isEmpty is called on getPI, so it must not be null here.
	    g.drawString(cliente.getCF(), MARGIN + 5, newY);
	    if (!cliente.getPI().isEmpty())
	    	g.drawString(cliente.getPI(), MARGIN + 5, newY + 15);
	    // The client name is split by Utils.splitEveryNChars with MAX_CARATTERI_PER_RIGA, and the
	    // pieces are stacked 10 units apart in the middle column starting at MARGIN + 110.
	    ArrayList<String> denominazione_strings = Utils.splitEveryNChars(
		    	cliente.getDenominazione(), MAX_CARATTERI_PER_RIGA);
	    for (int j=0; j<denominazione_strings.size(); j++)
	    {
	    	if (j > 0) newY += 10;
	    	g.drawString(denominazione_strings.get(j), MARGIN + 110, newY);
	    }
	    // Totals are right-aligned by estimating 6 units per character. For example, an
	    // 8-character string starts 48 units left of widthA4 - MARGIN - 5. Taxable total, VAT and
	    // withholding tax sit on baselines cli_y, cli_y+10 and cli_y+20.
	    String totale = numFormat2Dec.format(lastTotImp);
        int totaleLen = totale.length();
        g.drawString(totale, widthA4 - MARGIN - 5 - totaleLen*6, cli_y);
        cli_y += 10;
        totale = numFormat2Dec.format(lastTotIVA);
        totaleLen = totale.length();
        g.drawString(totale, widthA4 - MARGIN - 5 - totaleLen*6, cli_y);
        cli_y += 10;
        totale = numFormat2Dec.format(lastTotRA);
        totaleLen = totale.length();
        g.drawString(totale, widthA4 - MARGIN - 5 - totaleLen*6, cli_y);
        // disegna la linea al di sotto della riga
        cli_y += 5;
        // The row's bottom line is 5 below the last total. The four vertical lines then run from
        // the table top at y+15 down to it, with inner column borders at MARGIN+105 and
        // widthA4-MARGIN-108.
        g.drawLine(MARGIN, cli_y, widthA4 - MARGIN, cli_y);
        // disegna le linee di separazione delle colonne
        g.drawLine(MARGIN, y + 15, MARGIN, cli_y);
        g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, cli_y);
        g.drawLine(MARGIN + 105, y + 15, MARGIN + 105, cli_y);
        g.drawLine(widthA4 - MARGIN - 108, y + 15, widthA4 - MARGIN - 108, cli_y);
		// libera le risorse usate da g
		g.dispose();
		// chiudi il documento
        job.end();
		// chiudi il file di output
		fos.close();
		return true;
	}
	
	/**
	 * Follows the same steps as esportaPDF, with a DOCX filter, a .docx suggested name and
	 * extension, and generaDOCX as the writer.
	 */
	private void esportaDOCX(GregorianCalendar calDa, GregorianCalendar calA)
			throws IOException, HeadlessException, InvalidFormatException
			{
		// mostra la finestra di dialogo "Salva"
	    MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new DocxFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Totale_Fatturati_IVA_Ritenute_Acconto_" +
				ditta.getPI() + "_" + cliente.getCF() + ".docx"));
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// ottieni il file selezionato
			File f = chooser.getSelectedFile();
			String path = f.getCanonicalPath();
			// l'estensione c'e'?
			if (!Utils.getFileExtension(f).equalsIgnoreCase("docx"))
				path = path + ".docx";
			// controlla se il file esiste gia'
			if ((new File(path)).isFile())
			{
				// chiedi se sovrascrivere il file
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + path +
					"\nesiste già: si desidera sovrascriverlo?", "File già esistente",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// As in the PDF export, only an explicit No cancels. Any other answer overwrites
				// the existing file.
				if (resp == JOptionPane.NO_OPTION)
					return;
			}
			// genera il file DOCX
			boolean ok = generaDOCX(path, calDa, calA);
			// A false result means generaDOCX has already told the user that the file could not be
			// created.
			if (!ok) return;
			JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente",
					"Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
			// prova ad aprire il file appena generato
			Desktop desktop = null;
			boolean canOpenFile;
			// Before more Desktop API is used, first check whether the API is
			// supported by this particular virtual machine (VM) on this
			// particular host.
			if (Desktop.isDesktopSupported())
			{
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else
				canOpenFile = false;
			// se l'apertura dei file e' supportata
			if (canOpenFile)
			{
				try
				{
					f = (new File(path)).getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e)
				{
					Utils.showFileNotOpened(this, f);
				}
			}
		}
	}
	
	/**
	 * Builds the same statement with Apache POI. It writes one paragraph of firm header runs
	 * separated by line breaks, an empty paragraph, the period caption, and a 2x3 table whose
	 * second row holds the client codes, name and three totals. No logo is placed in this format.
	 * Returns false only when the file cannot be created.
	 */
	private boolean generaDOCX(String path, GregorianCalendar calDa, GregorianCalendar calA) throws HeadlessException, IOException, InvalidFormatException
	{
		// apri il file di output
		File file = new File(path);
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(this,"Impossibile creare il file\n" +
				file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// formattatore di date
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    	// formattatore di numeri a 2 decimali
        NumberFormat numFormat2Dec = NumberFormat.getInstance();
        numFormat2Dec.setMinimumFractionDigits(2);
		// The document is built in memory, and nothing reaches fos until document.write near the
		// end.
		XWPFDocument document = new XWPFDocument();
		 
	    // stampa le informazioni della ditta
		XWPFParagraph paragraphDitta = document.createParagraph();
	    XWPFRun runDenominazione = paragraphDitta.createRun();
	    runDenominazione.setFontFamily("Arial");
	    runDenominazione.setFontSize(16);
	    runDenominazione.setBold(true);
	    runDenominazione.setText(ditta.getDenominazione());
	    // Each header line is its own run ending in a carriage return, so all header lines stay
	    // inside one paragraph.
	    runDenominazione.addCarriageReturn();
	    // stampa il sottotitolo se presente
	    if (ditta.getSottotitolo() != null)
	    {
		    XWPFRun runSottotitolo = paragraphDitta.createRun();
		    runSottotitolo.setFontFamily("Arial");
		    runSottotitolo.setFontSize(8);
		    runSottotitolo.setText(ditta.getSottotitolo());
		    runSottotitolo.addCarriageReturn();
	    }
	    // stampa indirizzo, CAP, Comune e provincia
	    XWPFRun runIndirizzo = paragraphDitta.createRun();
	    runIndirizzo.setFontFamily("Arial");
	    runIndirizzo.setFontSize(11);
	    runIndirizzo.setText(ditta.getIndirizzo());
	    runIndirizzo.addCarriageReturn();
	    XWPFRun runCAPComuneProv = paragraphDitta.createRun();
	    runCAPComuneProv.setFontFamily("Arial");
	    runCAPComuneProv.setFontSize(11);
	    runCAPComuneProv.setText(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() +
	    			" (" + ditta.getProvincia() + ")");
	    runCAPComuneProv.addCarriageReturn();
	    if (ditta.getFax() != null)
	    {
		    XWPFRun runTelFax = paragraphDitta.createRun();
		    runTelFax.setFontFamily("Arial");
		    runTelFax.setFontSize(8);
		    runTelFax.setText("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax());
		    runTelFax.addCarriageReturn();
	    }
	    else
	    {
		    XWPFRun runTelFax = paragraphDitta.createRun();
		    runTelFax.setFontFamily("Arial");
		    runTelFax.setFontSize(8);
		    runTelFax.setText("Tel.  " + ditta.getTelefono());
		    runTelFax.addCarriageReturn();
	    }
	    // stampa la mail se presente
	    if (ditta.getEmail() != null)
	    {
		    XWPFRun runEmail = paragraphDitta.createRun();
		    runEmail.setFontFamily("Arial");
		    runEmail.setFontSize(8);
			runEmail.setText("E-mail  " + ditta.getEmail());
		    runEmail.addCarriageReturn();
	    }
	    // stampa il sito se presente
	    if (ditta.getSito() != null)
	    {
		    XWPFRun runSito = paragraphDitta.createRun();
		    runSito.setFontFamily("Arial");
		    runSito.setFontSize(8);
			runSito.setText("Sito WEB  " + ditta.getSito());
	    	runSito.addCarriageReturn();
	    }
	    XWPFRun runPI = paragraphDitta.createRun();
	    runPI.setFontFamily("Arial");
	    runPI.setFontSize(8);
		runPI.setText("P.I.  " + ditta.getPI());
		runPI.addCarriageReturn();
		// The tax-code run is last and gets no carriage return. getCF must not be null because
		// isEmpty is called on it.
		if (!ditta.getCF().isEmpty())
		{
	    	XWPFRun runCF = paragraphDitta.createRun();
		    runCF.setFontFamily("Arial");
		    runCF.setFontSize(8);
			runCF.setText("C.F.  " + ditta.getCF());
		}
	    // inserisci una riga vuota
	    document.createParagraph();
	    // stampa l'intestazione della tabella
	    XWPFParagraph paragraphDettaglioTotali = document.createParagraph();
	    XWPFRun runDettaglioTotali = paragraphDettaglioTotali.createRun();
	    runDettaglioTotali.setFontFamily("Arial");
	    runDettaglioTotali.setFontSize(8);
	    runDettaglioTotali.setText("Dettaglio totali fatturati (periodo " + df.format(calDa.getTime()) +
	    	" - " + df.format(calA.getTime()) + ")");
	    // disegna la tabella
		XWPFTable table = document.createTable(2, 3);
		table.setCellMargins(150, 150, 150, 150);
		// disegna l'intestazione della tabella
		XWPFTableCell cell_00 = table.getRow(0).getCell(0);
		// A new cell already holds one empty paragraph. Removing it before adding the styled one
		// keeps a blank line from appearing above the text in the cell.
		cell_00.removeParagraph(0);
		XWPFParagraph paragraphCell00 = cell_00.addParagraph();
		paragraphCell00.setSpacingAfter(0);
		XWPFRun runCell00 = paragraphCell00.createRun();
		runCell00.setFontFamily("Arial");
		runCell00.setFontSize(11);
		runCell00.setBold(true);
		runCell00.setText("C. F. / P. I.");
		
		XWPFTableCell cell_01 = table.getRow(0).getCell(1);
		cell_01.removeParagraph(0);
		XWPFParagraph paragraphCell01 = cell_01.addParagraph();
		paragraphCell01.setSpacingAfter(0);
		XWPFRun runCell01 = paragraphCell01.createRun();
		runCell01.setFontFamily("Arial");
		runCell01.setFontSize(11);
		runCell01.setBold(true);
		runCell01.setText("Denominazione");
		
		XWPFTableCell cell_02 = table.getRow(0).getCell(2);
		cell_02.removeParagraph(0);
		XWPFParagraph paragraphCell02 = cell_02.addParagraph();
		paragraphCell02.setSpacingAfter(0);
		XWPFRun runCell02 = paragraphCell02.createRun();
		runCell02.setFontFamily("Arial");
		runCell02.setFontSize(11);
		runCell02.setBold(true);
		runCell02.setText("Imponibile/IVA/R.A.");
		// disegna la riga del cliente
		XWPFTableCell cell_10 = table.getRow(1).getCell(0);
		cell_10.removeParagraph(0);
		XWPFParagraph paragraphCell10 = cell_10.addParagraph();
		paragraphCell10.setSpacingAfter(0);
		XWPFRun runCell10 = paragraphCell10.createRun();
		runCell10.setFontFamily("Courier");
		runCell10.setFontSize(10);
		runCell10.setText(cliente.getCF());
		// The VAT number goes in a second paragraph in the same cell only when it is non-empty.
		// isEmpty is called on it, so it must not be null.
		if (!cliente.getPI().isEmpty())
		{
			XWPFParagraph paragraphCell10_pi = cell_10.addParagraph();
			paragraphCell10_pi.setSpacingAfter(0);
			XWPFRun runCell10_pi = paragraphCell10_pi.createRun();
			runCell10_pi.setFontFamily("Courier");
			runCell10_pi.setFontSize(10);
			runCell10_pi.setText(cliente.getPI());
		}
		XWPFTableCell cell_11 = table.getRow(1).getCell(1);
		cell_11.removeParagraph(0);
		XWPFParagraph paragraphCell11 = cell_11.addParagraph();
		paragraphCell11.setSpacingAfter(0);
		XWPFRun runCell11 = paragraphCell11.createRun();
		runCell11.setFontFamily("Courier");
		runCell11.setFontSize(10);
		// Unlike in the PDF, the name is not split by MAX_CARATTERI_PER_RIGA. It is written as one
		// run and wraps inside the cell.
		runCell11.setText(cliente.getDenominazione());
		XWPFTableCell cell_12 = table.getRow(1).getCell(2);
		cell_12.removeParagraph(0);
		// The taxable total, VAT and withholding tax are three right-aligned paragraphs stacked in
		// the last cell. They are formatted from the lastTot fields that the preceding
		// calcolaTotali call stored.
		String totale = numFormat2Dec.format(lastTotImp);
		XWPFParagraph paragraphCell12_imp = cell_12.addParagraph();
		paragraphCell12_imp.setSpacingAfter(0);
		paragraphCell12_imp.setAlignment(ParagraphAlignment.RIGHT);
		XWPFRun runCell12_imp = paragraphCell12_imp.createRun();
		runCell12_imp.setFontFamily("Courier");
		runCell12_imp.setFontSize(10);
		runCell12_imp.setText(totale);
        totale = numFormat2Dec.format(lastTotIVA);
		XWPFParagraph paragraphCell12_iva = cell_12.addParagraph();
		paragraphCell12_iva.setSpacingAfter(0);
		paragraphCell12_iva.setAlignment(ParagraphAlignment.RIGHT);
		XWPFRun runCell12_iva = paragraphCell12_iva.createRun();
		runCell12_iva.setFontFamily("Courier");
		runCell12_iva.setFontSize(10);
		runCell12_iva.setText(totale);
        totale = numFormat2Dec.format(lastTotRA);
		XWPFParagraph paragraphCell12_ra = cell_12.addParagraph();
		paragraphCell12_ra.setSpacingAfter(0);
		paragraphCell12_ra.setAlignment(ParagraphAlignment.RIGHT);
		XWPFRun runCell12_ra = paragraphCell12_ra.createRun();
		runCell12_ra.setFontFamily("Courier");
		runCell12_ra.setFontSize(10);
		runCell12_ra.setText(totale);
	    // scrivi il documento
		document.write(fos);
		// chiudi il file di output
		fos.close();
		return true;
	}
	
	/**
	 * Esegue l'azione corrispondente all'ActionEvent.
	 * In caso di errori, lancia un'eccezione.
	 */
	private void performAction(ActionEvent ae) throws SQLException, HeadlessException, IOException, InvalidFormatException
	{
		// The event source is compared with each button field. The three computing branches repeat
		// the same date validation, and a source that matches no button does nothing.
		Object o = ae.getSource();
		if (o.equals(buttonVisualizza))
		{
			// The spinner values are Integer because their models were built from int values.
			int annoDa = ((Integer)spinnerAnnoDa.getValue()).intValue();
			int meseDa = comboMeseDa.getSelectedIndex();
			int giornoDa = ((Integer)spinnerGiornoDa.getValue()).intValue();
			int giorni_nel_mese;
			// The month length comes from the leap-year table when Utils.isAnnoBisestile says the
			// year is a leap year. A day beyond it, which the 1 to 31 spinner allows, is rejected
			// with a message, and focus returns to the year spinner before returning.
			if (Utils.isAnnoBisestile(annoDa))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese))
			{
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoDa + " " +
						Consts.ARRAY_MESI[meseDa] + " " + annoDa + " non esiste",
							"Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			int annoA = ((Integer)spinnerAnnoA.getValue()).intValue();
			int meseA = comboMeseA.getSelectedIndex();
			int giornoA = ((Integer)spinnerGiornoA.getValue()).intValue();
			if (Utils.isAnnoBisestile(annoA))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			if ((giornoA < 1) || (giornoA > giorni_nel_mese))
			{
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoA + " " +
						Consts.ARRAY_MESI[meseA] + " " + annoA + " non esiste",
							"Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoA.requestFocusInWindow();
				return;
			}
			// crea le date del periodo
			GregorianCalendar calDa = new GregorianCalendar(annoDa, meseDa, giornoDa);
			GregorianCalendar calA = new GregorianCalendar(annoA, meseA, giornoA);
			// For Visualizza this is the last step. The result updates the labels and enables or
			// disables the export buttons.
			calcolaTotali(calDa, calA);
		}
		else if (o.equals(buttonEsportaPDF))
		{
			// The export takes the dates the spinners hold now, and the totals it prints are
			// computed again for those dates.
			int annoDa = ((Integer)spinnerAnnoDa.getValue()).intValue();
			int meseDa = comboMeseDa.getSelectedIndex();
			int giornoDa = ((Integer)spinnerGiornoDa.getValue()).intValue();
			int giorni_nel_mese;
			if (Utils.isAnnoBisestile(annoDa))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese))
			{
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoDa + " " +
						Consts.ARRAY_MESI[meseDa] + " " + annoDa + " non esiste",
							"Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			int annoA = ((Integer)spinnerAnnoA.getValue()).intValue();
			int meseA = comboMeseA.getSelectedIndex();
			int giornoA = ((Integer)spinnerGiornoA.getValue()).intValue();
			if (Utils.isAnnoBisestile(annoA))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			if ((giornoA < 1) || (giornoA > giorni_nel_mese))
			{
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoA + " " +
						Consts.ARRAY_MESI[meseA] + " " + annoA + " non esiste",
							"Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoA.requestFocusInWindow();
				return;
			}
			// crea le date del periodo
			GregorianCalendar calDa = new GregorianCalendar(annoDa, meseDa, giornoDa);
			GregorianCalendar calA = new GregorianCalendar(annoA, meseA, giornoA);
			// If calcolaTotali throws, the exception leaves performAction before any file chooser
			// opens, so no file is written.
			calcolaTotali(calDa, calA);
			esportaPDF(calDa, calA);
		}
		else if (o.equals(buttonEsportaDOCX))
		{
			int annoDa = ((Integer)spinnerAnnoDa.getValue()).intValue();
			int meseDa = comboMeseDa.getSelectedIndex();
			int giornoDa = ((Integer)spinnerGiornoDa.getValue()).intValue();
			int giorni_nel_mese;
			if (Utils.isAnnoBisestile(annoDa))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			if ((giornoDa < 1) || (giornoDa > giorni_nel_mese))
			{
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoDa + " " +
						Consts.ARRAY_MESI[meseDa] + " " + annoDa + " non esiste",
							"Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			int annoA = ((Integer)spinnerAnnoA.getValue()).intValue();
			int meseA = comboMeseA.getSelectedIndex();
			int giornoA = ((Integer)spinnerGiornoA.getValue()).intValue();
			if (Utils.isAnnoBisestile(annoA))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			if ((giornoA < 1) || (giornoA > giorni_nel_mese))
			{
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoA + " " +
						Consts.ARRAY_MESI[meseA] + " " + annoA + " non esiste",
							"Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoA.requestFocusInWindow();
				return;
			}
			// crea le date del periodo
			GregorianCalendar calDa = new GregorianCalendar(annoDa, meseDa, giornoDa);
			GregorianCalendar calA = new GregorianCalendar(annoA, meseA, giornoA);
			calcolaTotali(calDa, calA);
			// The totals are recomputed for the current dates before the DOCX export, as the PDF
			// branch does, so the DOCX file shows the same figures for the same period.
			esportaDOCX(calDa, calA);
		}
		else if (o.equals(buttonChiudi))
			this.dispose();
	}
	
	/**
	 * Invocato quando avviene un evento dall'UI.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// Every Exception from performAction, checked or unchecked, is caught here and shown
			// through Utils.showException, so none escapes the listener.
			performAction(ae);
		}
		catch (Exception e)
		{
			Utils.showException(e, this);
		}
	}
}
