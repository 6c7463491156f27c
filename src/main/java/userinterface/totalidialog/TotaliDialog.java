/*
 * Builds a modal dialog where the user picks a date range, then queries the embedded Derby
 * database for each client's invoiced totals in that range. The results appear in a sortable table
 * with grand totals below, and the loaded rows can be exported to PDF or DOCX. initialize lays out
 * every widget with absolute bounds and blocks until the dialog closes. Button clicks reach
 * performAction, which validates the dates and then runs ricercaClienti or one of the two export
 * paths. ricercaClienti fills the shared table model and enables the export buttons only when it
 * finds rows; the exports read rows from that model and their period from calDaRicerca and
 * calARicerca, so a successful search must come before any export.
 */
package userinterface.totalidialog;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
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
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.DocxFilter;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

/**
 * Acts as its own ActionListener for all four buttons and as MouseListener for the table header,
 * so performAction tells buttons apart by comparing the event source.
 */
public class TotaliDialog extends JDialog implements ActionListener, MouseListener {

	private static final long serialVersionUID = 5425277683551785449L;
	/**
	 * Company whose VAT number (getPI) filters every query and whose details head both exports;
	 * set once by initialize and read by every later method.
	 */
	private Ditta ditta;
	private JSpinner spinnerAnnoDa;
	private JComboBox<String> comboMeseDa;
	private JSpinner spinnerGiornoDa;
	private JSpinner spinnerAnnoA;
	private JComboBox<String> comboMeseA;
	private JSpinner spinnerGiornoA;
	private JTable tableTotali;
	private JLabel labelTotImponibili;
	private JLabel labelTotIVA;
	private JLabel labelTotRA;
	private JButton buttonVisualizza;
	private JButton buttonEsportaPDF;
	private JButton buttonEsportaDOCX;
	private JButton buttonChiudi;
	/**
	 * Start of the period from the last search that returned without exception. It is null before
	 * the first search, and it is assigned only after ricercaClienti succeeds, so a failed query
	 * leaves the previous period paired with the previous rows.
	 */
	private GregorianCalendar calDaRicerca;
	/**
	 * End of that same period; assigned together with calDaRicerca and read only by the two export
	 * calls.
	 */
	private GregorianCalendar calARicerca;
	/**
	 * Shared by both exports to print the company's postal code.
	 */
	private static NumberFormat nfCAP = NumberFormat.getNumberInstance();
	
	static {
		// Pads to at least five digits and drops grouping, so 123 prints as 00123 and 40100 prints
		// as 40100 rather than with a thousands separator.
		nfCAP.setMinimumIntegerDigits(5);
		nfCAP.setGroupingUsed(false);
	}
	
	/**
	 * Only creates the modal dialog owned by the main frame; no widget exists until initialize is
	 * called, so initialize must follow construction.
	 */
	public TotaliDialog(MainFrame mf) {
		super(mf, "Personal Invoicer Pro - Estratto conto totali fatturati", true);
	}

	/**
	 * Builds and places every widget, then shows the dialog. Because the dialog is modal, the
	 * final setVisible call does not return until the dialog is disposed, so callers resume only
	 * after the user closes it.
	 */
	public void initialize(Ditta dittaInput) {
		
		// salviamo la ditta
		ditta = dittaInput;
		
		Container contentPane = getContentPane();
		// With a null layout nothing moves on its own, so every component below gets explicit
		// bounds computed from preferred sizes and from the positions of components placed before
		// it.
		contentPane.setLayout(null);
		
		Font defaultFont = new JLabel().getFont();
		Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
		
		JLabel labelTot = new JLabel("Estrazione totali fatturati");
		labelTot.setFont(boldFont);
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
		// One calendar read at startup seeds both dates with today, so a first search covers a
		// single day until the user changes it.
		GregorianCalendar cal = new GregorianCalendar();
		// Years range from twenty years back to one year ahead; for example, with 2024 as the
		// current year the spinner accepts 2004 through 2025.
		SpinnerNumberModel spinnerAnnoDaModel = new SpinnerNumberModel(cal.get(Calendar.YEAR),
				cal.get(Calendar.YEAR) - 20, cal.get(Calendar.YEAR) + 1, 1);
		spinnerAnnoDa = new JSpinner(spinnerAnnoDaModel);
		// The "#" pattern shows the year without a grouping separator, so 2024 is not displayed
		// with a thousands mark.
		spinnerAnnoDa.setEditor(new JSpinner.NumberEditor(spinnerAnnoDa, "#"));
		comboMeseDa = new JComboBox<String>(Consts.ARRAY_MESI);
		// Calendar.MONTH is zero-based, matching both the combo index and the month argument that
		// performAction later passes to GregorianCalendar.
		comboMeseDa.setSelectedIndex(cal.get(Calendar.MONTH));
		// The spinner allows 1 to 31 for every month; the real month length is checked only in
		// performAction.
		SpinnerNumberModel spinnerGiornoDaModel = new SpinnerNumberModel(cal.get(Calendar.DATE), 1, 31, 1);
		spinnerGiornoDa = new JSpinner(spinnerGiornoDaModel);
		SpinnerNumberModel spinnerAnnoAModel = new SpinnerNumberModel(cal.get(Calendar.YEAR),
				cal.get(Calendar.YEAR) - 20, cal.get(Calendar.YEAR) + 1, 1);
		spinnerAnnoA = new JSpinner(spinnerAnnoAModel);
		spinnerAnnoA.setEditor(new JSpinner.NumberEditor(spinnerAnnoA, "#"));
		comboMeseA = new JComboBox<String>(Consts.ARRAY_MESI);
		comboMeseA.setSelectedIndex(cal.get(Calendar.MONTH));
		SpinnerNumberModel spinnerGiornoAModel = new SpinnerNumberModel(cal.get(Calendar.DATE), 1, 31, 1);
		spinnerGiornoA = new JSpinner(spinnerGiornoAModel);
		
		// creiamo il renderer per la tabella
		TotaliTableRenderer renderer = new TotaliTableRenderer();
		
		// creiamo il modello per la tabella e la tabella stessa
		TotaliTableModel model = new TotaliTableModel(new ArrayList<TotaliRow>());
		// The table starts on an empty model, so ricercaClienti only swaps the model's rows
		// instead of building a new table.
		tableTotali = new JTable(model);
		tableTotali.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tableTotali.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tableTotali.getTableHeader().setReorderingAllowed(false);
		// The automatic row sorter reorders only the view when a header is clicked; the model rows
		// that the exports read keep the order set in ricercaClienti.
		tableTotali.setAutoCreateRowSorter(true);
		tableTotali.setFillsViewportHeight(true);
		tableTotali.setShowGrid(true);
		tableTotali.setRowHeight(22);
		tableTotali.setDefaultRenderer(Object.class, renderer);
		// Header clicks also reach mouseClicked on this dialog, which queues a refresh of the
		// table.
		tableTotali.getTableHeader().addMouseListener(this);
		Color tableBackground = tableTotali.getBackground();
		JScrollPane scrollPane = new JScrollPane(tableTotali);
		scrollPane.getViewport().setBackground(tableBackground);
		Utils.packColumns(tableTotali, 1);
		
		URL imageURL = getClass().getResource("icons/visualizza.png");
		ImageIcon icon = new ImageIcon(imageURL);
		buttonVisualizza = new JButton("Visualizza", icon);
		buttonVisualizza.addActionListener(this);
		
		imageURL = getClass().getResource("icons/pdf.png");
		icon = new ImageIcon(imageURL);
		buttonEsportaPDF = new JButton("Esporta in PDF", icon);
		buttonEsportaPDF.addActionListener(this);
		// Export stays disabled until a search finds at least one row, which also guarantees that
		// calDaRicerca and calARicerca are set when an export runs.
		buttonEsportaPDF.setEnabled(false);
		
		imageURL = getClass().getResource("icons/word.png");
		icon = new ImageIcon(imageURL);
		buttonEsportaDOCX = new JButton("Esporta in DOCX", icon);
		buttonEsportaDOCX.addActionListener(this);
		buttonEsportaDOCX.setEnabled(false);
		
		buttonChiudi = new JButton("Chiudi");
		buttonChiudi.addActionListener(this);
		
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
		contentPane.add(scrollPane);
		contentPane.add(buttonEsportaPDF);
		contentPane.add(buttonEsportaDOCX);
		contentPane.add(labelImponibili);
		contentPane.add(labelTotImponibili);
		contentPane.add(labelIVA);
		contentPane.add(labelTotIVA);
		contentPane.add(labelRA);
		contentPane.add(labelTotRA);
		contentPane.add(buttonChiudi);
		
		Dimension dimLabelTot = labelTot.getPreferredSize();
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
		
		// The wider of the two date captions sets a shared column, so the year spinners of both
		// rows start at the same x.
		int LABEL_WIDTH = Math.max(dimLabelDa.width, dimLabelA.width);
		// The widest of the three total captions sets where the total values start, so the three
		// values line up in one column.
		int LABEL_BOTTOM_WIDTH = Math.max(dimLabelImponibili.width, Math.max(dimLabelIVA.width, dimLabelRA.width));
		
		labelTot.setBounds(10, 10, dimLabelTot.width, dimLabelTot.height);
		
		labelDa.setBounds(labelTot.getX(), labelTot.getY() + labelTot.getHeight() + 10, dimLabelDa.width,
				dimLabelDa.height);
		spinnerAnnoDa
				.setBounds(labelDa.getX() + LABEL_WIDTH + 5, labelDa.getY(), dimSpinnerAnnoDa.width, dimSpinnerAnnoDa.height);
		comboMeseDa.setBounds(spinnerAnnoDa.getX() + spinnerAnnoDa.getWidth() + 5, spinnerAnnoDa.getY(), dimComboMeseDa.width,
				dimComboMeseDa.height);
		spinnerGiornoDa.setBounds(comboMeseDa.getX() + comboMeseDa.getWidth() + 5, comboMeseDa.getY(), dimSpinnerGiornoDa.width,
				dimSpinnerGiornoDa.height);
		
		labelA.setBounds(labelDa.getX(), spinnerGiornoDa.getY() + spinnerGiornoDa.getHeight() + 10, dimLabelA.width,
				dimLabelA.height);
		// The end-date spinner reuses the start row's x and sizes, so both rows align vertically.
		spinnerAnnoA
				.setBounds(spinnerAnnoDa.getX(), labelA.getY(), dimSpinnerAnnoDa.width, dimSpinnerAnnoDa.height);
		comboMeseA.setBounds(spinnerAnnoA.getX() + spinnerAnnoA.getWidth() + 5, spinnerAnnoA.getY(), dimComboMeseDa.width,
				dimComboMeseDa.height);
		spinnerGiornoA.setBounds(comboMeseA.getX() + comboMeseA.getWidth() + 5, comboMeseA.getY(), dimSpinnerGiornoDa.width,
				dimSpinnerGiornoDa.height);
		
		buttonVisualizza.setBounds(spinnerGiornoA.getX() + spinnerGiornoA.getWidth() + 20, spinnerGiornoA.getY(),
				dimButtonVisualizza.width, dimButtonVisualizza.height);
		
		// The fixed 600 by 200 scroll pane sets the dialog width: PANEL_WIDTH becomes 10 + 600 +
		// 10 = 620.
		scrollPane.setBounds(labelA.getX(), spinnerGiornoA.getY() + spinnerGiornoA.getHeight() + 10, 600, 200);
		
		// The DOCX button is anchored to the right edge of the scroll pane, and the PDF button is
		// placed to its left with a 5-pixel gap.
		buttonEsportaDOCX.setBounds(scrollPane.getX() + scrollPane.getWidth() - dimButtonEsportaDOCX.width,
				scrollPane.getY() + scrollPane.getHeight() + 5, dimButtonEsportaDOCX.width, dimButtonEsportaDOCX.height);
		buttonEsportaPDF.setBounds(buttonEsportaDOCX.getX() - dimButtonEsportaPDF.width - 5, buttonEsportaDOCX.getY(),
				dimButtonEsportaPDF.width, dimButtonEsportaPDF.height);
		
		labelImponibili.setBounds(scrollPane.getX(), scrollPane.getY() + scrollPane.getHeight() + 10,
				dimLabelImponibili.width, dimLabelImponibili.height);
		// A 1 by 1 placeholder: the real size depends on the formatted total, which is unknown
		// until ricercaClienti sets the text and resizes the label.
		labelTotImponibili.setBounds(labelImponibili.getX() + LABEL_BOTTOM_WIDTH + 10, labelImponibili.getY(), 1, 1);
		
		labelIVA.setBounds(labelImponibili.getX(), labelImponibili.getY() + labelImponibili.getHeight() + 10,
				dimLabelIVA.width, dimLabelIVA.height);
		labelTotIVA.setBounds(labelIVA.getX() + LABEL_BOTTOM_WIDTH + 10, labelIVA.getY(), 1, 1);
		
		labelRA.setBounds(labelIVA.getX(), labelIVA.getY() + labelIVA.getHeight() + 10, dimLabelRA.width,
				dimLabelRA.height);
		labelTotRA.setBounds(labelRA.getX() + LABEL_BOTTOM_WIDTH + 10, labelRA.getY(), 1, 1);
		
		// The width is measured from the scroll pane's right edge plus a 10-pixel margin, and the
		// height from the close button's bottom, so the pane wraps exactly what was placed.
		int PANEL_WIDTH = scrollPane.getX() + scrollPane.getWidth() + 10;
		// Centers the close button horizontally: with a panel 620 wide and a button 80 wide, x is
		// 270.
		buttonChiudi.setBounds((PANEL_WIDTH - dimButtonChiudi.width) / 2, labelRA.getY() + labelRA.getHeight() + 20,
				dimButtonChiudi.width, dimButtonChiudi.height);
		
		int PANEL_HEIGHT = buttonChiudi.getY() + buttonChiudi.getHeight() + 10;
		// Setting the content pane's preferred size before pack is what gives the dialog its size,
		// since a null layout reports no preferred size of its own.
		contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		
		pack();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		setResizable(false);
		
		// Pressing Enter anywhere in the dialog runs a search.
		getRootPane().setDefaultButton(buttonVisualizza);
		
		setVisible(true);
	}

	/**
	 * Subtracts one client's credit-note amounts from the first row whose tax code matches and
	 * whose VAT number is equal or both null. The match stops at the first hit, and a client with
	 * credit notes but no invoice row in the period is ignored. Only turnover and VAT change; the
	 * withholding amount is left as it was.
	 */
	private void subtractNotaDiCreditoValues(String cf, String pi, ArrayList<TotaliRow> rows, float fatturato, float iva) {
		int len = rows.size();
		for(int i = 0; i < len; i++) {
			TotaliRow row = rows.get(i);
			if(row.getCFCliente().equals(cf) &&
					Utils.areStringsEqualOrBothNull(pi, row.getPartitaIVA())) {
				row.setFatturato(row.getFatturato() - fatturato);
				row.setIVA(row.getIVA() - iva);
				break;
			}
		}
	}
	
	/**
	 * Mirror of subtractNotaDiCreditoValues for debit notes: adds turnover and VAT to the first
	 * matching row and ignores clients without an invoice row.
	 */
	private void addNotaDiDebitoValues(String cf, String pi, ArrayList<TotaliRow> rows, float fatturato, float iva) {
		int len = rows.size();
		for(int i = 0; i < len; i++) {
			TotaliRow row = rows.get(i);
			if(row.getCFCliente().equals(cf) &&
					Utils.areStringsEqualOrBothNull(pi, row.getPartitaIVA())) {
				row.setFatturato(row.getFatturato() + fatturato);
				row.setIVA(row.getIVA() + iva);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the table for the given period in three passes over one connection: invoice totals
	 * per client, then credit notes subtracted, then debit notes added. The rows are sorted,
	 * loaded into the model and summed into the three total labels, and the export buttons are
	 * enabled or disabled depending on whether any row came back.
	 */
	private void ricercaClienti(GregorianCalendar calDa, GregorianCalendar calA) throws SQLException {
		ResultSet result;
		Connection conn = null;
		ArrayList<TotaliRow> rows = new ArrayList<TotaliRow>();
		// eseguiamo la query
		String sqlClienti = "SELECT CLIENTE.CF AS CODFIS, CLIENTE.PARTITA_IVA AS PIVA, CLIENTE_PERIOD.DENOMINAZIONE AS DEN, SUM(FATTURA.IMPORTO_TOTALE) AS FATTURATO, SUM(FATTURA.IVA) AS IVA, SUM(FATTURA.RITENUTA_ACCONTO) AS RITENUTA_ACCONTO FROM (CLIENTE INNER JOIN CLIENTE_PERIOD ON CLIENTE.CF=CLIENTE_PERIOD.CF AND CLIENTE.PARTITA_IVA=CLIENTE_PERIOD.PARTITA_IVA AND CLIENTE.PI_DITTA=CLIENTE_PERIOD.PI_DITTA AND CLIENTE_PERIOD.ID=(SELECT MAX(ID) FROM CLIENTE_PERIOD WHERE CF=CLIENTE.CF AND PARTITA_IVA=CLIENTE.PARTITA_IVA AND PI_DITTA=?)) INNER JOIN FATTURA ON CLIENTE.CF=FATTURA.CF_CLIENTE AND CLIENTE.PARTITA_IVA=FATTURA.PI_CLIENTE AND CLIENTE.PI_DITTA=FATTURA.PI_DITTA WHERE CLIENTE.PI_DITTA=? AND FATTURA.DATA BETWEEN ? AND ? GROUP BY CLIENTE.CF, CLIENTE.PARTITA_IVA, CLIENTE_PERIOD.DENOMINAZIONE";
		// Both note queries group by tax code and VAT number only, and carry no company name,
		// because their sums are merged into rows that already exist rather than creating new
		// ones.
		String sqlNotaCredito = "SELECT CLIENTE.CF AS CODFIS, CLIENTE.PARTITA_IVA AS PIVA, SUM(NOTA_DI_CREDITO.IMPORTO_TOTALE) AS FATTURATO, SUM(NOTA_DI_CREDITO.IVA) AS IVA FROM CLIENTE INNER JOIN NOTA_DI_CREDITO ON CLIENTE.CF=NOTA_DI_CREDITO.CF_CLIENTE AND CLIENTE.PARTITA_IVA=NOTA_DI_CREDITO.PI_CLIENTE AND CLIENTE.PI_DITTA=NOTA_DI_CREDITO.PI_DITTA WHERE CLIENTE.PI_DITTA=? AND NOTA_DI_CREDITO.DATA BETWEEN ? AND ? GROUP BY CLIENTE.CF, CLIENTE.PARTITA_IVA";
		String sqlNotaDebito = "SELECT CLIENTE.CF AS CODFIS, CLIENTE.PARTITA_IVA AS PIVA, SUM(NOTA_DI_DEBITO.IMPORTO_TOTALE) AS FATTURATO, SUM(NOTA_DI_DEBITO.IVA) AS IVA FROM CLIENTE INNER JOIN NOTA_DI_DEBITO ON CLIENTE.CF=NOTA_DI_DEBITO.CF_CLIENTE AND CLIENTE.PARTITA_IVA=NOTA_DI_DEBITO.PI_CLIENTE AND CLIENTE.PI_DITTA=NOTA_DI_DEBITO.PI_DITTA WHERE CLIENTE.PI_DITTA=? AND NOTA_DI_DEBITO.DATA BETWEEN ? AND ? GROUP BY CLIENTE.CF, CLIENTE.PARTITA_IVA";
		try {
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// The invoice query joins each client to its CLIENTE_PERIOD entry with the highest ID,
			// so the name shown is the most recent one; clients with no invoice dated in the
			// period produce no row.
			PreparedStatement statement = conn.prepareStatement(sqlClienti);
			statement.clearParameters();
			// The company VAT number is bound twice: once inside the MAX(ID) subquery and once in
			// the outer WHERE.
			statement.setString(1, ditta.getPI());
			statement.setString(2, ditta.getPI());
			// BETWEEN includes both ends, and when the start date is after the end date it matches
			// nothing, which leaves the table empty and the exports disabled.
			statement.setDate(3, new Date(calDa.getTimeInMillis()));
			statement.setDate(4, new Date(calA.getTimeInMillis()));
			result = statement.executeQuery();
			
			// carichiamo i risultati
			while(result.next()) {
				// Each row starts from the invoice sums; the two loops below only adjust turnover
				// and VAT in place.
				rows.add(new TotaliRow(result.getString("CODFIS"), result.getString("PIVA"), result.getString("DEN"), 
						result.getFloat("FATTURATO"), result.getFloat("IVA"),
						result.getFloat("RITENUTA_ACCONTO")));
			}
			
			// calcoliamo i totali delle note di credito
			statement = conn.prepareStatement(sqlNotaCredito);
			statement.clearParameters();
			statement.setString(1, ditta.getPI());
			statement.setDate(2, new Date(calDa.getTimeInMillis()));
			statement.setDate(3, new Date(calA.getTimeInMillis()));
			result = statement.executeQuery();
			
			// sottraiamo le note di credito dai totali
			while(result.next()) {
				// The credit-note pass must run after the invoice rows are loaded, since it can
				// only adjust rows that already exist.
				subtractNotaDiCreditoValues(result.getString("CODFIS"), result.getString("PIVA"), rows,
						result.getFloat("FATTURATO"), result.getFloat("IVA"));
			}
			
			// calcoliamo i totali delle note di debito
			statement = conn.prepareStatement(sqlNotaDebito);
			statement.clearParameters();
			statement.setString(1, ditta.getPI());
			statement.setDate(2, new Date(calDa.getTimeInMillis()));
			statement.setDate(3, new Date(calA.getTimeInMillis()));
			result = statement.executeQuery();
			
			// aggiungiamo le note di debito ai totali
			while(result.next()) {
				// Uses the same matching rule as the credit-note pass, so the order of the two
				// note passes does not change the result.
				addNotaDiDebitoValues(result.getString("CODFIS"), result.getString("PIVA"), rows,
						result.getFloat("FATTURATO"), result.getFloat("IVA"));
			}

			statement.close();
			result.close();
		} finally {
			if(conn != null) {
				// The finally block commits and closes even when a query throws, and the exception
				// then propagates to actionPerformed, leaving the table, labels and buttons as
				// they were.
				conn.commit();
				conn.close();
			}
		}
		
		// ordiniamo le righe
		Collections.sort(rows);
		
		// carichiamo le righe nel modello
		TotaliTableModel model = (TotaliTableModel)tableTotali.getModel();
		// Replacing the rows and firing a data change is what makes the existing table show the
		// new period.
		model.setRows(rows);
		model.fireTableDataChanged();
		
		// ridimensioniamo la tabella in base al contenuto
		Utils.packColumns(tableTotali, 1);
		
		// calcoliamo i totali
		float totImponibili = 0.0f, totIVA = 0.0f, totRA = 0.0f;
		int rows_len = rows.size();
		// The total labels are filled and resized only when rows exist; otherwise they are blanked
		// and both exports are disabled again.
		if(rows_len > 0) {
			// creiamo il formattatore per i totali
			NumberFormat nf = NumberFormat.getNumberInstance();
			// Exactly two decimals, with the default half-even rounding: 1234.5 shows .50 and
			// 0.125 shows 0.12.
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			
			// otteniamo un oggetto font metrics per calcolare le larghezze delle label in base al contenuto
			FontMetrics fm = getContentPane().getFontMetrics(labelTotImponibili.getFont());
			
			// calcoliamo i totali e otteniamo le relative stringhe formattate
			for(int i = 0; i < rows_len; i++) {
				TotaliRow row = rows.get(i);
				totImponibili += row.getFatturato();
				totIVA += row.getIVA();
				totRA += row.getRitenutaAcconto();
			}
			String sImponibili = nf.format(totImponibili) + " €";
			String sIVA = nf.format(totIVA) + " €";
			String sRA = nf.format(totRA) + " €";
			// The widths are measured with the labels' own bold font, so the widest total sets the
			// column that the other two align to.
			int imponibiliWidth = fm.stringWidth(sImponibili);
			int IVAWidth = fm.stringWidth(sIVA);
			int RAWidth = fm.stringWidth(sRA);
			int maxWidth = Math.max(imponibiliWidth, Math.max(IVAWidth, RAWidth));
			labelTotImponibili.setText(sImponibili);
			labelTotIVA.setText(sIVA);
			labelTotRA.setText(sRA);
			Dimension dimLabelTotImponibili = labelTotImponibili.getPreferredSize();
			Dimension dimLabelTotIVA = labelTotIVA.getPreferredSize();
			Dimension dimLabelTotRA = labelTotRA.getPreferredSize();
			// Each label moves right by the gap between the widest string and its own width; with
			// widths 80, 60 and 50, the IVA label shifts 20 and the withholding label shifts 30,
			// so the right edges line up.
			labelTotImponibili.setBounds(labelTotImponibili.getX() + (maxWidth - dimLabelTotImponibili.width),
					labelTotImponibili.getY(), dimLabelTotImponibili.width, dimLabelTotImponibili.height);
			labelTotIVA.setBounds(labelTotIVA.getX() + (maxWidth - dimLabelTotIVA.width),
					labelTotIVA.getY(), dimLabelTotIVA.width, dimLabelTotIVA.height);
			labelTotRA.setBounds(labelTotRA.getX() + (maxWidth - dimLabelTotRA.width),
					labelTotRA.getY(), dimLabelTotRA.width, dimLabelTotRA.height);
			
			// Reached only with at least one row, so an export never runs on an empty table.
			buttonEsportaPDF.setEnabled(true);	// ora possiamo abilitare il pulsante per l'esportazione in PDF
			buttonEsportaDOCX.setEnabled(true);	// ora possiamo abilitare il pulsante per l'esportazione in DOCX
		} else {
			labelTotImponibili.setText("");
			labelTotIVA.setText("");
			labelTotRA.setText("");
			buttonEsportaPDF.setEnabled(false);		// resettiamo al suo valore iniziale il pulsante per l'esportazione in PDF
			buttonEsportaDOCX.setEnabled(false);	// resettiamo al suo valore iniziale il pulsante per l'esportazione in DOCX
		}
	}
	
	/**
	 * Asks for a target path, makes sure it ends in .pdf, confirms any overwrite, writes the file
	 * through generaPDF and then tries to open it with the desktop's default application.
	 */
	private void esportaPDF(GregorianCalendar calDa, GregorianCalendar calA) throws HeadlessException, IOException {
		MyFileView mfv = new MyFileView();
		
		// The chooser opens in the working directory and suggests a name containing the company
		// VAT number.
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new PDFFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Totale_Fatturati_IVA_Ritenute_Acconto_" + ditta.getPI() + ".pdf"));
		
		//APRIAMO LA FINESTRA PER LA SELEZIONE DEL FILE CREATO...
		int returnVal = chooser.showSaveDialog(this);
		
		//OTTENIAMO IL PERCORSO AL FILE...
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			// The extension check makes "report" become report.pdf and "report.txt" become
			// report.txt.pdf, while "REPORT.PDF" is kept as it is because the comparison ignores
			// case.
			String percorso = f.getCanonicalPath();
			if(!Utils.getFileExtension(f).equalsIgnoreCase("pdf")) {
				percorso = percorso + ".pdf";
			}
			// The overwrite prompt checks the final path after the extension is added, so it sees
			// the file that will actually be written.
			if(new File(percorso).isFile()) {
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + percorso + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(resp != JOptionPane.YES_OPTION) return;
			}
			
			// A false result means the error was already shown, so no success message follows.
			boolean ok = generaPDF(percorso, calDa, calA);
			if(!ok) return;
			
			JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente", "Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
			boolean canOpenFile;
			Desktop desktop = null;
			// The file is opened only when the platform supports both Desktop and its OPEN action;
			// otherwise the export ends silently after the success message.
			if(Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			} else {
				canOpenFile = false;
			}
			if(canOpenFile) {
				try {
					// f is set to the canonical output file first, so a failed open reports the
					// file that was actually written.
					f = new File(percorso).getCanonicalFile();
					desktop.open(f);
				} catch(IOException e) {
					Utils.showFileNotOpened(this, f);
				}
			}
		}
	}
	
	/**
	 * Draws the model rows as a multi-page PDF, 14 clients per page, each page repeating the
	 * company header and table frame, with the grand totals filled in only on the last page. It
	 * returns false after showing an error if the file cannot be created; other I/O failures
	 * propagate.
	 */
	private boolean generaPDF(String path, GregorianCalendar calDa, GregorianCalendar calA) throws IOException {
		
		// carichiamo le righe della tabella
		TotaliTableModel model = (TotaliTableModel)tableTotali.getModel();
		// Rows come from the model, so they match what the last search loaded and the totals
		// labels show.
		ArrayList<TotaliRow> rows = model.getRows();
		
		// creiamo il file
		File file = new File(path);
		
		// apriamo lo stream sul file
		FileOutputStream fos;
		try {
			// Opening the stream first means an unwritable path is reported before any drawing
			// work starts.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// definiamo delle costanti per l'impaginazione
		int CLIENTI_PER_PAGINA = 14;
		// Longer client names are split into pieces of at most this many characters, drawn on
		// successive lines.
		int MAX_CARATTERI_PER_RIGA = 58;
		
		// calcoliamo i totali
		int len = rows.size();
		float totImponibili = 0.0f, totIVA = 0.0f, totRA = 0.0f;
		// Recomputes the grand totals from the model rows in the same way ricercaClienti does for
		// the labels.
		for(int i = 0; i < len; i++) {
			TotaliRow row = rows.get(i);
			totImponibili += row.getFatturato();
			totIVA += row.getIVA();
			totRA += row.getRitenutaAcconto();
		}
		
		// calcoliamo il numero di pagine
		int num_of_pages = new Float(Math.ceil(new Integer(len).floatValue() / new Integer(CLIENTI_PER_PAGINA).floatValue())).intValue();
		
		// ora creiamo il PDF
		PDFJob job = new PDFJob(fos, "Estratto conto totali fatturati della ditta " + ditta.getDenominazione());
		PDFInfo info = job.getPDFDocument().getPDFInfo();
		info.setAuthor(ditta.getDenominazione());
		info.setCreator("Personal Invoicer Pro");
		Graphics g = job.getGraphics();
		// Every horizontal position below is measured from the page width, so the layout follows
		// whatever page size the job reports.
		int widthA4 = job.getPageDimension().width;
		int heightA4 = job.getPageDimension().height;
		final int MARGIN = 20;
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// Only the minimum is set, so the default maximum of three fraction digits remains: 10.5
		// prints as 10.50 but 0.125 prints as 0.125.
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		// Pages run from 1 to ceil(len / 14): 30 clients give ceil(2.14) = 3 pages, with 14, 14
		// and 2 clients.
		for(int p = 1; p <= num_of_pages; p++) {
			// As with any PrintJob, each getGraphics call begins the next page; page 1 uses the
			// Graphics obtained before the loop.
			if(p > 1) g = job.getGraphics();
			
			// intestiamo il PDF con eventuale loghetto aziendale
			ImageIcon icon = Utils.getLogo(this, ditta.getPI(), 250, 95);
			// The logo is looked up again on every page and drawn right-aligned at the top margin
			// only when getLogo returns one.
			if(icon != null) {
				int iconWidth = icon.getIconWidth();
				int iconHeight = icon.getIconHeight();
				g.drawImage(icon.getImage(), widthA4 - MARGIN - iconWidth, MARGIN, iconWidth, iconHeight, null);
			}
			
			// aggiungiamo le informazioni sulla ditta
			int y = MARGIN + 13;
			// y is a running baseline: each optional line (subtitle, fax, e-mail, site, tax code)
			// adds its own step only when present, so everything below moves up when a field is
			// missing.
			g.setFont(Consts.FONT_FATTURA_DITTA_BIG);
			g.drawString(ditta.getDenominazione(), MARGIN + 5, y);
			if(ditta.getSottotitolo() != null) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				y += 12;
				g.drawString(ditta.getSottotitolo(), MARGIN + 5, y);
				y += 4;
			}
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			y += 16;
			g.drawString(ditta.getIndirizzo(), MARGIN + 5, y);
			y += 14;
			// The postal code goes through nfCAP, so a code stored as a number keeps its leading
			// zeros.
			g.drawString(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() +
					" (" + ditta.getProvincia() + ")", MARGIN + 5, y);
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			y += 16;
			if(ditta.getFax() != null)
				g.drawString("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax(), MARGIN + 5, y);
			else
				g.drawString("Tel.  " + ditta.getTelefono(), MARGIN + 5, y);
			if(ditta.getEmail() != null) {
				y += 11; g.drawString("E-mail  " + ditta.getEmail(), MARGIN + 5, y);
			}
			if(ditta.getSito() != null) {
				y += 11; g.drawString("Sito WEB  " + ditta.getSito(), MARGIN + 5, y);
			}
			y += 11; g.drawString("P.I.  " + ditta.getPI(), MARGIN + 5, y);
			// The tax code line is skipped when the tax code is empty.
			if(!ditta.getCF().isEmpty()) {
				y += 11; g.drawString("C.F.  " + ditta.getCF(), MARGIN + 5, y);
			}
			
			// inseriamo il riquadro coi dettagli di fatturazione
			y += 30;
			g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
			// Prints the stored search period passed in by performAction.
			String s = "Dettaglio totali fatturati (periodo " + df.format(calDa.getTime()) + " - " + df.format(calA.getTime()) + ")";
			g.drawString(s, MARGIN, y);
			// A line at y+15, a gray band from y+16 to y+34 and a line at y+35 form the header
			// strip whose captions sit at y+30.
			g.drawLine(MARGIN, y + 15, widthA4 - MARGIN, y + 15);
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(MARGIN + 1, y + 16, widthA4 - (MARGIN * 2) - 2, 18);
			g.setColor(Color.BLACK);
			g.drawLine(MARGIN, y + 35, widthA4 - MARGIN, y + 35);
			
			// inseriamo l'intestazione
			g.setFont(Consts.FONT_FATTURA_DITTA_MEDIUM);
			g.setFont(Consts.FONT_INTESTAZIONE_TABELLA);
			g.drawString("C. F. / P. I.", MARGIN + 5, y + 30);
			g.drawString("Denominazione", MARGIN + 110, y + 30);
			g.drawString("Imponibile/IVA/R.A.", widthA4 - MARGIN - 103, y + 30);
			
			// inseriamo le righe (clienti)
			int cli_y = y + 50;
			// Page p starts at client (p - 1) * 14, so page 2 covers indexes 14 to 27.
			int first_cli_index = (p - 1) * CLIENTI_PER_PAGINA;
			g.setFont(Consts.FONT_TABELLA);
			// The i < len test stops the last page early when fewer than 14 clients remain.
			for(int i = first_cli_index; i < first_cli_index + CLIENTI_PER_PAGINA && i < len; i++) {
				TotaliRow row = rows.get(i);
				// Each client takes 35 points: the first baseline is 5 above the running y, then
				// IVA and withholding follow 10 points apart, the separator line is 5 lower, and
				// the next client starts 15 after that (-5 + 10 + 10 + 5 + 15 = 35).
				cli_y -= 5;	// prima inseriamo qualsiasi contenuto sulla linea
				int newY = cli_y;
				g.drawString(row.getCFCliente(), MARGIN + 5, newY);
				// The client VAT number goes on a second line under the tax code only when it is
				// not empty.
				if(!row.getPartitaIVA().isEmpty()) {
					g.drawString(row.getPartitaIVA(), MARGIN + 5, newY + 15);
				}
				// Extra name lines go 10 points lower each but do not advance cli_y, so names stay
				// within the row's fixed 35-point height.
				ArrayList<String> denominazione_strings = Utils.splitEveryNChars(row.getDenominazioneCliente(), MAX_CARATTERI_PER_RIGA);
				for(int j = 0; j < denominazione_strings.size(); j++) {
					if(j > 0) newY += 10;
					g.drawString(denominazione_strings.get(j), MARGIN + 110, newY); 
				}
				String totale = numFormat2Dec.format(row.getFatturato());
				int totaleLen = totale.length();
				// The amounts are right-aligned by assuming 6 points per character: an 8-character
				// amount starts 48 points left of the right edge minus 25.
				g.drawString(totale, widthA4 - MARGIN - 5 - (totaleLen * 6), cli_y);
				cli_y += 10;
				totale = numFormat2Dec.format(row.getIVA());
				totaleLen = totale.length();
				g.drawString(totale, widthA4 - MARGIN - 5 - (totaleLen * 6), cli_y);
				cli_y += 10;
				totale = numFormat2Dec.format(row.getRitenutaAcconto());
				totaleLen = totale.length();
				g.drawString(totale, widthA4 - MARGIN - 5 - (totaleLen * 6), cli_y);
				cli_y += 5;
				g.drawLine(MARGIN, cli_y, widthA4 - MARGIN, cli_y);
				cli_y += 15;
			}
			// Undoing the last 15-point step leaves cli_y on the last separator line, where the
			// side borders of the client table end.
			cli_y -= 15;
			g.drawLine(MARGIN, y + 15, MARGIN, cli_y);
			// The right border and the amount column's left border run 33 points further to
			// enclose the totals box below the last row.
			g.drawLine(widthA4 - MARGIN, y + 15, widthA4 - MARGIN, cli_y + 33);
			g.drawLine(MARGIN + 105, y + 15, MARGIN + 105, cli_y);
			g.drawLine(widthA4 - MARGIN - 108, y + 15, widthA4 - MARGIN - 108, cli_y + 33);
			g.drawLine(widthA4 - MARGIN - 108, cli_y + 33, widthA4 - MARGIN, cli_y + 33);
			g.setColor(Color.LIGHT_GRAY);
			// The gray fill covers the totals box on every page, even where the totals themselves
			// are not printed.
			g.fillRect(widthA4 - MARGIN - 107, cli_y + 1, 106, 31);
			
			// inseriamo i totali solo nell'ultima pagina
			g.setColor(Color.BLACK);
			g.setFont(Consts.FONT_TABELLA_BOLD);
			// The caption appears on every page, but the numbers follow only on the last one.
			g.drawString("TOTALE:", widthA4 - MARGIN - 152, cli_y + 18);
			if(p == num_of_pages) {
				// Stepping back 15 and drawing at +25 puts the three totals 10, 20 and 30 points
				// below the last separator, inside the gray box.
				cli_y -= 15;
				s = numFormat2Dec.format(totImponibili);
				int l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), cli_y + 25);
				cli_y += 10;
				s = numFormat2Dec.format(totIVA);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), cli_y + 25);
				cli_y += 10;
				s = numFormat2Dec.format(totRA);
				l = s.length();
				g.drawString(s, widthA4 - MARGIN - 5 - (l * 6), cli_y + 25);
			}
			
			// aggiungiamo a piè di pagina il numero della pagina formattato "Pagina X di Y" (a meno che il numero totale di pagine non sia 1)
			if(num_of_pages > 1) {
				g.setFont(Consts.FONT_FATTURA_DITTA_SMALL);
				// The page number appears only when there is more than one page, in the
				// bottom-right corner.
				g.drawString("Pagina " + p + " di " + num_of_pages, widthA4 - MARGIN - 65, heightA4 - MARGIN - 10);
			}
			
			// alla fine della pagina, libeare le risorse
			g.dispose();
		}
		
		// concludiamo il job e chiudiamo
		job.end();
		// The stream is closed only after job.end has written the finished document into it.
		fos.close();
		
		return true;
	}
	
	/**
	 * Same flow as esportaPDF (save dialog, extension check, overwrite prompt, open with the
	 * desktop), but with the .docx extension and generaDOCX as the writer.
	 */
	private void esportaDOCX(GregorianCalendar calDa, GregorianCalendar calA) throws HeadlessException, IOException {
		MyFileView mfv = new MyFileView();
		
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new DocxFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Totale_Fatturati_IVA_Ritenute_Acconto_" + ditta.getPI() + ".docx"));
		
		//APRIAMO LA FINESTRA PER LA SELEZIONE DEL FILE CREATO...
		int returnVal = chooser.showSaveDialog(this);
		
		//OTTENIAMO IL PERCORSO AL FILE...
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String percorso = f.getCanonicalPath();
			// Like the PDF path: "report" becomes report.docx, and a name already ending in .docx
			// in any case is kept.
			if(!Utils.getFileExtension(f).equalsIgnoreCase("docx")) {
				percorso = percorso + ".docx";
			}
			if(new File(percorso).isFile()) {
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + percorso + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(resp != JOptionPane.YES_OPTION) return;
			}
			
			boolean ok = generaDOCX(percorso, calDa, calA);
			if(!ok) return;
			
			JOptionPane.showMessageDialog(this, "Estratto conto esportato correttamente", "Estratto conto esportato", JOptionPane.INFORMATION_MESSAGE);
			boolean canOpenFile;
			Desktop desktop = null;
			if(Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			} else {
				canOpenFile = false;
			}
			if(canOpenFile) {
				try {
					f = new File(percorso).getCanonicalFile();
					desktop.open(f);
				} catch(IOException e) {
					Utils.showFileNotOpened(this, f);
				}
			}
		}
	}
	
	/**
	 * Writes a Word document with the company header, the period line, one table with a header row
	 * plus one row per client, and a separate 3 by 2 totals table. Word handles page breaks
	 * itself, so unlike the PDF there is no manual paging. Returns false after showing an error if
	 * the file cannot be created.
	 */
	private boolean generaDOCX(String path, GregorianCalendar calDa, GregorianCalendar calA) throws IOException {
		
		// carichiamo le righe della tabella
		TotaliTableModel model = (TotaliTableModel)tableTotali.getModel();
		ArrayList<TotaliRow> rows = model.getRows();
		
		// creiamo il file
		File file = new File(path);
		
		// apriamo lo stream sul file
		FileOutputStream fos;
		try {
			// As in generaPDF, failure to open the stream is shown to the user and reported as
			// false so the caller skips its success message.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, "Impossibile creare il file\n" + file.getCanonicalPath(), "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// calcoliamo i totali
		int len = rows.size();
		float totImponibili = 0.0f, totIVA = 0.0f, totRA = 0.0f;
		// Same sums as in generaPDF and ricercaClienti, recomputed from the model rows.
		for(int i = 0; i < len; i++) {
			TotaliRow tr = rows.get(i);
			totImponibili += tr.getFatturato();
			totIVA += tr.getIVA();
			totRA += tr.getRitenutaAcconto();
		}
		
		// creiamo i formatter per la data e per gli importi
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// Only the minimum fraction digits is set, so amounts print with two or three decimals, as
		// in the PDF.
		NumberFormat numFormat2Dec = NumberFormat.getInstance();
		numFormat2Dec.setMinimumFractionDigits(2);
		
		// creiamo il documento Word
		XWPFDocument document = new XWPFDocument();
		
		// scriviamo le informazioni sulla ditta nel paragrafo relativo
		XWPFParagraph paragraphDitta = document.createParagraph();
		// All company details are runs in one paragraph, separated by carriage returns rather than
		// separate paragraphs, so no paragraph spacing appears between the lines.
		XWPFRun runDenominazione = paragraphDitta.createRun();
		runDenominazione.setFontFamily("Arial");
		runDenominazione.setFontSize(16);
		runDenominazione.setBold(true);
		runDenominazione.setText(ditta.getDenominazione());
		runDenominazione.addCarriageReturn();
		if(ditta.getSottotitolo() != null) {
			XWPFRun runSottotitolo = paragraphDitta.createRun();
			runSottotitolo.setFontFamily("Arial");
			runSottotitolo.setFontSize(8);;
			runSottotitolo.setText(ditta.getSottotitolo());
			runSottotitolo.addCarriageReturn();
		}
		XWPFRun runIndirizzo = paragraphDitta.createRun();
		runIndirizzo.setFontFamily("Arial");
		runIndirizzo.setFontSize(11);
		runIndirizzo.setText(ditta.getIndirizzo());
		runIndirizzo.addCarriageReturn();
		XWPFRun runCAPComuneProv = paragraphDitta.createRun();
		runCAPComuneProv.setFontFamily("Arial");
		runCAPComuneProv.setFontSize(11);
		runCAPComuneProv.setText(nfCAP.format(ditta.getCAP()) + " " + ditta.getComune() + " (" +
				ditta.getProvincia() + ")");
		runCAPComuneProv.addCarriageReturn();
		if(ditta.getFax() != null) {
			XWPFRun runTelFax = paragraphDitta.createRun();
			runTelFax.setFontFamily("Arial");
			runTelFax.setFontSize(8);;
			runTelFax.setText("Tel.  " + ditta.getTelefono() + " - Fax  " + ditta.getFax());
			runTelFax.addCarriageReturn();
		} else {
			XWPFRun runTelFax = paragraphDitta.createRun();
			runTelFax.setFontFamily("Arial");
			runTelFax.setFontSize(8);;
			runTelFax.setText("Tel.  " + ditta.getTelefono());
			runTelFax.addCarriageReturn();
		}
		if(ditta.getEmail() != null) {
			XWPFRun runEmail = paragraphDitta.createRun();
			runEmail.setFontFamily("Arial");
			runEmail.setFontSize(8);;
			runEmail.setText("E-mail  " + ditta.getEmail());
			runEmail.addCarriageReturn();
		}
		if(ditta.getSito() != null) {
			XWPFRun runSito = paragraphDitta.createRun();
			runSito.setFontFamily("Arial");
			runSito.setFontSize(8);;
			runSito.setText("Sito WEB  " + ditta.getSito());
			runSito.addCarriageReturn();
		}
		XWPFRun runPI = paragraphDitta.createRun();
		runPI.setFontFamily("Arial");
		runPI.setFontSize(8);;
		runPI.setText("P.I.  " + ditta.getPI());
		runPI.addCarriageReturn();
		// The tax code run has no carriage return because it is the paragraph's last line; when it
		// is skipped, the VAT number line ends the block with a trailing break.
		if(!ditta.getCF().isEmpty()) {
			XWPFRun runCF = paragraphDitta.createRun();
			runCF.setFontFamily("Arial");
			runCF.setFontSize(8);;
			runCF.setText("C.F.  " + ditta.getCF());
		}
		
		// aggiungiamo un paragrafo vuoto
		document.createParagraph();
		
		// inseriamo i dettagli di fatturazione
		XWPFParagraph paragraphDettaglioTotali = document.createParagraph();
		XWPFRun runDettaglioTotali = paragraphDettaglioTotali.createRun();
		runDettaglioTotali.setFontFamily("Arial");
		runDettaglioTotali.setFontSize(8);;
		runDettaglioTotali.setText("Dettaglio totali fatturati (periodo " + df.format(calDa.getTime()) + " - " + df.format(calA.getTime()) + ")");
		
		// inseriamo i clienti
		XWPFTable table = document.createTable(len + 1, 3);
		// The client table has len + 1 rows, row 0 being the header; cell margins of 150 on each
		// side are in twentieths of a point, that is 7.5 points.
		table.setCellMargins(150, 150, 150, 150);
		
		// inseriamo l'intestazione
		XWPFTableCell cell_00 = table.getRow(0).getCell(0);
		// A newly created cell already holds one empty paragraph; removing it before adding
		// content keeps a blank line from appearing above the text.
		cell_00.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		XWPFParagraph paragraphCell00 = cell_00.addParagraph();
		// Zero spacing after each paragraph keeps the stacked lines in a cell tight, for example
		// the tax code and VAT number.
		paragraphCell00.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		XWPFRun runCell00 = paragraphCell00.createRun();
		runCell00.setFontFamily("Arial");
		runCell00.setFontSize(11);
		runCell00.setBold(true);
		runCell00.setText("C. F. / P. I.");
		XWPFTableCell cell_01 = table.getRow(0).getCell(1);
		cell_01.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		XWPFParagraph paragraphCell01 = cell_01.addParagraph();
		paragraphCell01.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		XWPFRun runCell01 = paragraphCell01.createRun();
		runCell01.setFontFamily("Arial");
		runCell01.setFontSize(11);
		runCell01.setBold(true);
		runCell01.setText("Denominazione");
		XWPFTableCell cell_02 = table.getRow(0).getCell(2);
		cell_02.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		XWPFParagraph paragraphCell02 = cell_02.addParagraph();
		paragraphCell02.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		XWPFRun runCell02 = paragraphCell02.createRun();
		runCell02.setFontFamily("Arial");
		runCell02.setFontSize(11);
		runCell02.setBold(true);
		runCell02.setText("Imponibile/IVA/R.A.");
		
		// inseriamo le voci (clienti)
		for(int i = 0; i < len; i++) {
			TotaliRow tr = rows.get(i);
			// Client i goes into table row i + 1 because row 0 holds the header.
			XWPFTableCell cell_i0 = table.getRow(i + 1).getCell(0);
			cell_i0.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
			XWPFParagraph paragraphCell_i0 = cell_i0.addParagraph();
			paragraphCell_i0.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
			XWPFRun runCell_i0 = paragraphCell_i0.createRun();
			runCell_i0.setFontFamily("Courier");
			runCell_i0.setFontSize(10);
			runCell_i0.setText(tr.getCFCliente());
			// The VAT number becomes a second paragraph in the same cell only when it is not
			// empty, matching the PDF layout.
			if(!tr.getPartitaIVA().isEmpty()) {
				XWPFParagraph paragraphCell_i0_pi = cell_i0.addParagraph();
				paragraphCell_i0_pi.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
				XWPFRun runCell_i0_pi = paragraphCell_i0_pi.createRun();
				runCell_i0_pi.setFontFamily("Courier");
				runCell_i0_pi.setFontSize(10);
				runCell_i0_pi.setText(tr.getPartitaIVA());
			}
			XWPFTableCell cell_i1 = table.getRow(i + 1).getCell(1);
			cell_i1.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
			XWPFParagraph paragraphCell_i1 = cell_i1.addParagraph();
			paragraphCell_i1.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
			XWPFRun runCell_i1 = paragraphCell_i1.createRun();
			runCell_i1.setFontFamily("Courier");
			runCell_i1.setFontSize(10);
			runCell_i1.setText(tr.getDenominazioneCliente());
			XWPFTableCell cell_i2 = table.getRow(i + 1).getCell(2);
			cell_i2.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
			String totale = numFormat2Dec.format(tr.getFatturato());
			XWPFParagraph paragraphCell_i2_imp = cell_i2.addParagraph();
			paragraphCell_i2_imp.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
			// Turnover, VAT and withholding become three right-aligned paragraphs stacked in the
			// third cell, in the same order as the header caption.
			paragraphCell_i2_imp.setAlignment(ParagraphAlignment.RIGHT);
			XWPFRun runCell_i2_imp = paragraphCell_i2_imp.createRun();
			runCell_i2_imp.setFontFamily("Courier");
			runCell_i2_imp.setFontSize(10);
			runCell_i2_imp.setText(totale);
			totale = numFormat2Dec.format(tr.getIVA());
			XWPFParagraph paragraphCell_i2_iva = cell_i2.addParagraph();
			paragraphCell_i2_iva.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
			paragraphCell_i2_iva.setAlignment(ParagraphAlignment.RIGHT);
			XWPFRun runCell_i2_iva = paragraphCell_i2_iva.createRun();
			runCell_i2_iva.setFontFamily("Courier");
			runCell_i2_iva.setFontSize(10);
			runCell_i2_iva.setText(totale);
			totale = numFormat2Dec.format(tr.getRitenutaAcconto());
			XWPFParagraph paragraphCell_i2_ra = cell_i2.addParagraph();
			paragraphCell_i2_ra.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
			paragraphCell_i2_ra.setAlignment(ParagraphAlignment.RIGHT);
			XWPFRun runCell_i2_ra = paragraphCell_i2_ra.createRun();
			runCell_i2_ra.setFontFamily("Courier");
			runCell_i2_ra.setFontSize(10);
			runCell_i2_ra.setText(totale);
		}
		
		// aggiungiamo un paragrafo vuoto
		document.createParagraph();
				
		// inseriamo i totali
		XWPFTable tableTot = document.createTable(3, 2);
		// The totals table has three caption and value pairs, and each value cell is right-aligned
		// like the per-client amounts.
		tableTot.setCellMargins(150, 150, 150, 150);
		XWPFTableCell cell = tableTot.getRow(0).getCell(0);
		cell.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		XWPFParagraph paragraph2 = cell.addParagraph();
		paragraph2.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		XWPFRun run = paragraph2.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText("TOTALE IMPONIBILI:");
		cell = tableTot.getRow(0).getCell(1);
		cell.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		String totale = numFormat2Dec.format(totImponibili);
		paragraph2 = cell.addParagraph();
		paragraph2.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		paragraph2.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph2.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText(totale);
		cell = tableTot.getRow(1).getCell(0);
		cell.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		paragraph2 = cell.addParagraph();
		paragraph2.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		run = paragraph2.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText("TOTALE IVA:");
		cell = tableTot.getRow(1).getCell(1);
		cell.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		totale = numFormat2Dec.format(totIVA);
		paragraph2 = cell.addParagraph();
		paragraph2.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		paragraph2.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph2.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText(totale);
		cell = tableTot.getRow(2).getCell(0);
		cell.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		paragraph2 = cell.addParagraph();
		paragraph2.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		run = paragraph2.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText("TOTALE R.A.:");
		cell = tableTot.getRow(2).getCell(1);
		cell.removeParagraph(0);	// rimuoviamo sempre il paragrafo preesistente
		totale = numFormat2Dec.format(totRA);
		paragraph2 = cell.addParagraph();
		paragraph2.setSpacingAfter(0);	// nessuno spazio dopo il paragrafo
		paragraph2.setAlignment(ParagraphAlignment.RIGHT);
		run = paragraph2.createRun();
		run.setFontFamily("Courier");
		run.setFontSize(10);
		run.setText(totale);
		
		// scriviamo il documento e chiudiamo
		document.write(fos);
		// The stream is closed after the whole document has been written into it.
		fos.close();
		
		return true;
	}
	
	/**
	 * Queues a TableRefresher for the dialog and the clicked header's table, rather than running
	 * it inside the mouse event.
	 */
	private void performActionMouseClicked(MouseEvent me) {
		JTableHeader header = (JTableHeader)me.getSource();
		TableRefresher tr = new TableRefresher(this, header.getTable());
		// invokeLater runs the refresher after the current event finishes dispatching, that is,
		// after every listener of this header click, including the sorter's, has handled it.
		SwingUtilities.invokeLater(tr);
	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
		// Any exception from the header-click handling is shown in a dialog instead of reaching
		// the event thread.
		try {
			performActionMouseClicked(me);
		} catch(Exception e) {
			Utils.showException(e, this);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// non facciamo nulla
	}

	@Override
	public void mouseExited(MouseEvent me) {
		// non facciamo nulla
	}

	@Override
	public void mousePressed(MouseEvent me) {
		// non facciamo nulla
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		// non facciamo nulla
	}

	/**
	 * Every button except Chiudi first validates both dates against the real month length, with
	 * February depending on leap years. Exports print the period of the last search, so it
	 * matches the rows they contain.
	 */
	private void performAction(ActionEvent ae) throws SQLException, HeadlessException, IOException {
		// Buttons are told apart by identity; a source that matches none of the four does nothing.
		Object o = ae.getSource();
		if(o.equals(buttonVisualizza)) {
			// The spinner models hold Integer values, so the casts match what the models were
			// created with.
			int annoDa = (Integer)spinnerAnnoDa.getValue();
			// The combo index is the zero-based month used both to look up the month length and to
			// build the GregorianCalendar.
			int meseDa = comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer)spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if(Utils.isAnnoBisestile(annoDa))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			// Rejects a day beyond the month length, for example 31 in a 30-day month, and moves
			// focus back to the matching year spinner.
			if(giornoDa < 1 || giornoDa > giorni_nel_mese) {
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoDa + " " +
						Consts.ARRAY_MESI[meseDa] + " " + annoDa + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			int annoA = (Integer)spinnerAnnoA.getValue();
			int meseA = comboMeseA.getSelectedIndex();
			int giornoA = (Integer)spinnerGiornoA.getValue();
			if(Utils.isAnnoBisestile(annoA))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			if(giornoA < 1 || giornoA > giorni_nel_mese) {
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoA + " " +
						Consts.ARRAY_MESI[meseA] + " " + annoA + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoA.requestFocusInWindow();
				return;
			}
			// Both calendars are built at local midnight of the chosen days, which ricercaClienti
			// binds as SQL dates.
			GregorianCalendar calDa = new GregorianCalendar(annoDa, meseDa, giornoDa);
			GregorianCalendar calA = new GregorianCalendar(annoA, meseA, giornoA);
			// The stored period is updated only after ricercaClienti returns; if the query throws,
			// the stored dates stay paired with the rows still shown.
			ricercaClienti(calDa, calA);
			calDaRicerca = calDa;
			calARicerca = calA;
		} else if(o.equals(buttonEsportaPDF)) {
			int annoDa = (Integer)spinnerAnnoDa.getValue();
			int meseDa = comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer)spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if(Utils.isAnnoBisestile(annoDa))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			if(giornoDa < 1 || giornoDa > giorni_nel_mese) {
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoDa + " " +
						Consts.ARRAY_MESI[meseDa] + " " + annoDa + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			int annoA = (Integer)spinnerAnnoA.getValue();
			int meseA = comboMeseA.getSelectedIndex();
			int giornoA = (Integer)spinnerGiornoA.getValue();
			if(Utils.isAnnoBisestile(annoA))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			if(giornoA < 1 || giornoA > giorni_nel_mese) {
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoA + " " +
						Consts.ARRAY_MESI[meseA] + " " + annoA + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoA.requestFocusInWindow();
				return;
			}
			// The check above only blocks the export when the current spinners hold an impossible
			// date; the file uses the stored period of the last search.
			esportaPDF(calDaRicerca, calARicerca);
		} else if(o.equals(buttonEsportaDOCX)) {
			int annoDa = (Integer)spinnerAnnoDa.getValue();
			int meseDa = comboMeseDa.getSelectedIndex();
			int giornoDa = (Integer)spinnerGiornoDa.getValue();
			int giorni_nel_mese;
			if(Utils.isAnnoBisestile(annoDa))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseDa];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseDa];
			if(giornoDa < 1 || giornoDa > giorni_nel_mese) {
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoDa + " " +
						Consts.ARRAY_MESI[meseDa] + " " + annoDa + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoDa.requestFocusInWindow();
				return;
			}
			int annoA = (Integer)spinnerAnnoA.getValue();
			int meseA = comboMeseA.getSelectedIndex();
			int giornoA = (Integer)spinnerGiornoA.getValue();
			if(Utils.isAnnoBisestile(annoA))
				giorni_nel_mese = Consts.DURATE_MESI_BISESTILE[meseA];
			else
				giorni_nel_mese = Consts.DURATE_MESI[meseA];
			if(giornoA < 1 || giornoA > giorni_nel_mese) {
				JOptionPane.showMessageDialog(this, "Il giorno " + giornoA + " " +
						Consts.ARRAY_MESI[meseA] + " " + annoA + " non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
				spinnerAnnoA.requestFocusInWindow();
				return;
			}
			// Same rule as the PDF export: validated spinner dates gate the action, and the stored
			// search period is what gets written.
			esportaDOCX(calDaRicerca, calARicerca);
		} else if(o.equals(buttonChiudi)) {
			// With DISPOSE_ON_CLOSE, the close button and the window's close control end the
			// dialog the same way, which lets initialize return.
			dispose();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Every failure from a button action, whether SQL, I/O or headless, is shown in an error
		// dialog, so the event thread never sees it.
		try {
			performAction(ae);
		} catch(Exception e) {
			Utils.showException(e, this);
		}
	}

}
