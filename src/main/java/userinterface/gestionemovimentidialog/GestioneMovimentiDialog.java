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

}
