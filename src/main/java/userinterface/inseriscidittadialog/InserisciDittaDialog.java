/*
 * A four-step Swing wizard in one JFrame. It collects an optional new login, a company's registry
 * and bank data, its pension contribution type and its tax regime. It then writes them to the
 * embedded Derby database PersonalInvoicerDB and hands the resulting Utente and Ditta to the
 * MainFrame. All four step panels share one absolute size and origin in a null-layout content
 * pane, and this class listens to them as action, component and focus listener, switching steps by
 * changing which panel is visible. The constructor only stores the MainFrame, and initialize must
 * run next to build, lay out and show the window. Forward buttons validate their step; Fatto calls
 * insertUtente (only for a new user), then insertDitta, then MainFrame.endInitialize, and disposes
 * the frame, while any exception is shown through Utils.showException and leaves the window open.
 */
package userinterface.inseriscidittadialog;

import components.Ditta;
import components.Utente;

import controls.NumberField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;

import userinterface.mainframe.MainFrame;

import utils.Consts;
import utils.LowercaseDocumentFilter;
import utils.UppercaseDocumentFilter;
import utils.Utils;

/**
 * Dialog per l'inserimento di dati di una ditta
 */
public class InserisciDittaDialog extends JFrame implements ActionListener, ComponentListener, FocusListener
{
    private static final long serialVersionUID = -7947118654573768419L;

    /**
     * Owner window. It supplies the current Utente when no new user is created, and receives the
     * new Utente, the new Ditta and the endInitialize call once Fatto succeeds.
     */
    private MainFrame          mainFrame;

    /**
     * The four wizard steps in display order: user, company data, pension choice, tax regime. Each
     * is a null-layout panel at (0,0) with the same bounds, and every transition in performAction
     * makes exactly one of them visible. Each registers this class as ComponentListener, so
     * componentShown can move focus when it appears.
     */
    private JPanel             panelInserimentoUtente;
    private JPanel             panelInserimentoDitta;
    private JPanel             panelSceltaCassaPrevenzione;
    private JPanel             panelSceltaRegimeFiscale;
    
    /**
     * Login fields. When initialize gets false they are prefilled from the MainFrame's current
     * Utente and never shown, but textUser still supplies NOME_UTENTE for the DITTA row in
     * insertDitta.
     */
    private JTextField         textUser;
    private JPasswordField     textPassword;
    private JPasswordField     textRipetiPassword;
    
    /**
     * Company data fields. performAction validates them on buttonAvanti1, and insertDitta reads
     * them trimmed, turning the optional ones that are left empty into SQL NULL.
     */
    private JTextField         textDenominazione;
    private JTextField         textSottotitolo;
    private JTextField         textNome;
    private JTextField         textCognome;
    private JTextField         textCF;
    private JTextField         textPI;
    private JTextField         textIndirizzo;
    private JTextField         textComune;
    private JComboBox<String>  comboProvincia;
    private JTextField         textCAP;
    private JTextField         textTelefono;
    private JTextField         textFax;
    private JTextField         textEmail;
    private JTextField         textSito;
    private JTextField         textBanca;
    private JTextField         textBanca2;
    private JTextField         textIBAN;
    private JTextField         textIBAN2;
    
    /**
     * Percent spinners, all backed by SpinnerNumberModels built from ints, so their values are
     * Integer objects that insertDitta casts and converts to float. For the ritenuta and IVA
     * spinners, the enabled state decides whether insertDitta writes the value or NULL.
     */
    private JSpinner           spinnerContributoCassaPrevidenza;
    private JSpinner           spinnerContributoGestioneSeparata;
    private JSpinner           spinnerPercRitenutaAcconto;
    private JSpinner           spinnerPercBaseImponibileRitenutaAcconto;
    private JSpinner           spinnerPercIVA;
    
    /**
     * Pension type choice, held in one ButtonGroup. The selected one decides the PREVIDENZA string
     * and which spinner supplies PERC_PREVIDENZA.
     */
    private JRadioButton       radioProfessionistaConCassa;
    private JRadioButton       radioProfessionistaSenzaCassa;
    
    /**
     * Tax regime choice, held in one ButtonGroup. The handlers in performAction enable or disable
     * the ritenuta and IVA spinners to match the chosen regime.
     */
    private JRadioButton       radioIniziativeProduttive;
    private JRadioButton       radioExMinimi;
    private JRadioButton       radioNuoviMinimi;
    private JRadioButton       radioOrdinario;
    
    private JCheckBox          checkBolloVirtuale;
    
    /**
     * Navigation buttons, numbered by step with the user step as step 1. Avanti1 leaves the
     * company step, Avanti2 leaves the pension step, and each IndietroN goes back from step N+1 to
     * step N.
     */
    private JButton            buttonAvantiUtente;  
    private JButton            buttonAvanti1;
    private JButton            buttonAvanti2;
    private JButton            buttonIndietro1;
    private JButton            buttonIndietro2;
    private JButton            buttonIndietro3;
    private JButton            buttonFatto;
    
    /**
     * Set by initialize. When true, buttonFatto calls insertUtente before insertDitta.
     */
    private boolean            insertNewUser;
    
    /**
     * Sets only the title, the window icon and the MainFrame, and creates no components, so
     * initialize must be called before any listener can fire. The icon name is relative, so
     * Class.getResource resolves it against this class's package.
     */
    public InserisciDittaDialog(MainFrame mf)
    {
		super("Personal Invoicer Pro - Inserimento ditta");
		
		URL imageURL = getClass().getResource("icons/icon.png");
		ImageIcon icon = new ImageIcon(imageURL);
		setIconImage(icon.getImage());
		
		mainFrame = mf;
    }
	
	/**
	 * Builds the four step panels with absolute bounds, sizes the frame and shows it. newUser
	 * picks the first visible step. With true the wizard starts on the user panel. With false it
	 * starts on the company panel, prefills the login fields from MainFrame.getUtente() (which
	 * must then be non-null) and hides buttonIndietro1, so the user step can't be reached.
	 */
	public void initialize(boolean newUser)
	{
	    insertNewUser = newUser;

		// Pixel widths: TEXT_WIDTH for ordinary text fields, SMALL_TEXT_WIDTH only for the CAP
		// field.
		final int TEXT_WIDTH       = 200;
		final int SMALL_TEXT_WIDTH = 60;
		
		Container contentPane = getContentPane();
		// With no layout manager, every component below gets explicit bounds. Because the step
		// panels overlap exactly, visibility alone picks the step shown, and newUser decides which
		// of the first two panels starts visible while the last two start hidden.
		contentPane.setLayout(null);

		panelInserimentoUtente = new JPanel(null);
		panelInserimentoUtente.setVisible(newUser);
		panelInserimentoUtente.addComponentListener(this);
		
        panelInserimentoDitta = new JPanel(null);
        panelInserimentoDitta.setVisible(!newUser);
        panelInserimentoDitta.addComponentListener(this);
		
		panelSceltaCassaPrevenzione = new JPanel(null);
        panelSceltaCassaPrevenzione.setVisible(false);
        panelSceltaCassaPrevenzione.addComponentListener(this);
		
		panelSceltaRegimeFiscale = new JPanel(null);
        panelSceltaRegimeFiscale.setVisible(false);
        panelSceltaRegimeFiscale.addComponentListener(this);
		
		contentPane.add(panelInserimentoUtente);
		contentPane.add(panelInserimentoDitta);
		contentPane.add(panelSceltaCassaPrevenzione);
		contentPane.add(panelSceltaRegimeFiscale);

        // The bold title font is derived from a fresh JLabel's default font, so it keeps the
        // current look-and-feel face and size.
        Font defaultFont = new JLabel().getFont();
        Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize());
        
        JLabel labelInserireUtente = new JLabel("Creazione nuovo utente:");
        labelInserireUtente.setFont(boldFont);
        
        JLabel labelUser = new JLabel("Nome utente*:");
        JLabel labelPassword = new JLabel("Password*:");
        JLabel labelRipetiPassword = new JLabel("Ripeti password*:");
        
        textUser = new JTextField();
        if (!newUser)
            textUser.setText(mainFrame.getUtente().getNomeUtente());
        
        textPassword = new JPasswordField();
        if (!newUser)
            textPassword.setText(mainFrame.getUtente().getPassword());
        
        textRipetiPassword = new JPasswordField();
        if (!newUser)
            textRipetiPassword.setText(mainFrame.getUtente().getPassword());

        buttonAvantiUtente = new JButton("Avanti >");
        buttonAvantiUtente.addActionListener(this);
		
		panelInserimentoUtente.add(labelInserireUtente);
		
		panelInserimentoUtente.add(labelUser);
		panelInserimentoUtente.add(textUser);
		
		panelInserimentoUtente.add(labelPassword);
		panelInserimentoUtente.add(textPassword);
		
        panelInserimentoUtente.add(labelRipetiPassword);
        panelInserimentoUtente.add(textRipetiPassword);

		panelInserimentoUtente.add(buttonAvantiUtente);

		Dimension dimLabelInserireUtente    = labelInserireUtente.getPreferredSize();
		
		Dimension dimLabelUser              = labelUser.getPreferredSize();
        Dimension dimLabelPassword          = labelPassword.getPreferredSize();
        Dimension dimLabelRipetiPassword    = labelRipetiPassword.getPreferredSize();
		
		Dimension dimText                   = textUser.getPreferredSize();
		
        Dimension dimButtonAvantiUtente     = buttonAvantiUtente.getPreferredSize();

        // Width of the widest of the three login labels. Every login field starts LABELS_WIDTH + 5
        // pixels right of the label column, so the fields line up; for example, label widths 80,
        // 70 and 105 put all three fields at the labels' x plus 110.
        final int LABELS_WIDTH = Math.max(dimLabelUser.width, Math.max(dimLabelPassword.width, dimLabelRipetiPassword.width));
		
	    labelInserireUtente.setBounds(10, 10, dimLabelInserireUtente.width, dimLabelInserireUtente.height);
	    
	    // Rows are chained: each label's y is the previous label's bottom plus a gap (30 below the
	    // title, then 20), and each field reuses its label's y.
	    labelUser.setBounds(labelInserireUtente.getX() + 10, labelInserireUtente.getY() + labelInserireUtente.getHeight() + 30, dimLabelUser.width, dimLabelUser.height);
        textUser.setBounds(labelUser.getX() + LABELS_WIDTH + 5, labelUser.getY(), TEXT_WIDTH, dimText.height);
        
        labelPassword.setBounds(labelUser.getX(), labelUser.getY() + labelUser.getHeight() + 20, dimLabelPassword.width, dimLabelPassword.height);
        textPassword.setBounds(textUser.getX(), labelPassword.getY(), TEXT_WIDTH, dimText.height);
        
        labelRipetiPassword.setBounds(labelPassword.getX(), labelPassword.getY() + labelPassword.getHeight() + 20, dimLabelRipetiPassword.width, dimLabelRipetiPassword.height);
        textRipetiPassword.setBounds(textPassword.getX(), labelRipetiPassword.getY(), TEXT_WIDTH, dimText.height);
		
        JLabel labelInserireDati = new JLabel("Inserire i dati della ditta:");
        labelInserireDati.setFont(boldFont);
        
	    JLabel labelDenominazione = new JLabel("Denominazione*:");
        JLabel labelSottotitolo = new JLabel("Sottotitolo:");
	    JLabel labelNome = new JLabel("Nome*:");
        JLabel labelCognome = new JLabel("Cognome*:");
        JLabel labelCF = new JLabel("Codice Fiscale*:");
        JLabel labelPI = new JLabel("Partita IVA*:");
        JLabel labelIndirizzo = new JLabel("Indirizzo*:");
        JLabel labelComune = new JLabel("Comune*:");
        JLabel labelProvincia = new JLabel("Provincia*:");
        JLabel labelCAP = new JLabel("C. A. P. *:");
        JLabel labelTelefono = new JLabel("Telefono*:");
        JLabel labelFax = new JLabel("Fax:");
        JLabel labelEmail = new JLabel("E-mail:");
        JLabel labelSito = new JLabel("Sito WEB:");
        JLabel labelBanca = new JLabel("Banca*:");
        JLabel labelIBAN = new JLabel("IBAN*:");
        JLabel labelBanca2 = new JLabel("Banca 2:");
        JLabel labelIBAN2 = new JLabel("IBAN 2:");
		
		textDenominazione = new JTextField();
        textSottotitolo = new JTextField();        
	    textNome = new JTextField();
        textCognome = new JTextField();

        // One filter of each kind is shared by several documents: uppercase for codice fiscale,
        // partita IVA and both IBANs, lowercase for e-mail and web site. These same six fields
        // also get this class as FocusListener, so performActionFocusLost re-cases their text when
        // focus leaves.
        UppercaseDocumentFilter udf = new UppercaseDocumentFilter();
        LowercaseDocumentFilter ldf = new LowercaseDocumentFilter();
        
        textCF = new JTextField();
        textCF.addFocusListener(this);
        ((AbstractDocument) textCF.getDocument()).setDocumentFilter(udf);    
        textPI = new JTextField();
        textPI.addFocusListener(this);
        ((AbstractDocument) textPI.getDocument()).setDocumentFilter(udf);
        textIndirizzo = new JTextField();
        textComune = new JTextField();
        
        // Items come from Consts.ARRAY_PROVINCE. insertDitta expects the selected item to contain
        // '(' followed by at least two characters, which it keeps as the province code.
        comboProvincia = new JComboBox<String>(Consts.ARRAY_PROVINCE);
        
        // performAction still parses the CAP text with Integer.parseInt and requires a value above
        // zero before leaving the step.
        textCAP = new NumberField(false);
        textTelefono = new JTextField();
        textFax = new JTextField();
        textEmail = new JTextField();
        textEmail.addFocusListener(this);
        ((AbstractDocument) textEmail.getDocument()).setDocumentFilter(ldf);
        textSito = new JTextField();
        textSito.addFocusListener(this);
        ((AbstractDocument) textSito.getDocument()).setDocumentFilter(ldf);
        textBanca = new JTextField();
        textIBAN = new JTextField(); 
        textIBAN.addFocusListener(this);
        ((AbstractDocument) textIBAN.getDocument()).setDocumentFilter(udf);
        textBanca2 = new JTextField();
        textIBAN2 = new JTextField();
        textIBAN2.addFocusListener(this);
        ((AbstractDocument) textIBAN2.getDocument()).setDocumentFilter(udf);
        
        // pulsanti
        buttonAvanti1    = new JButton("Avanti >");
        buttonAvanti1.addActionListener(this);
        buttonIndietro1    = new JButton("< Indietro");
        buttonIndietro1.addActionListener(this);
        // Hidden when the wizard serves an existing user, so the company step is the first
        // reachable step.
        buttonIndietro1.setVisible(newUser);
  		 
		panelInserimentoDitta.add(labelInserireDati);
		panelInserimentoDitta.add(labelDenominazione);
		panelInserimentoDitta.add(textDenominazione);
		panelInserimentoDitta.add(labelSottotitolo);
        panelInserimentoDitta.add(textSottotitolo);
		panelInserimentoDitta.add(labelNome);
		panelInserimentoDitta.add(textNome);
		panelInserimentoDitta.add(labelCognome);
        panelInserimentoDitta.add(textCognome);
		panelInserimentoDitta.add(labelCF);
		panelInserimentoDitta.add(textCF);
		panelInserimentoDitta.add(labelPI);
		panelInserimentoDitta.add(textPI);
		panelInserimentoDitta.add(labelIndirizzo);
        panelInserimentoDitta.add(textIndirizzo);
		panelInserimentoDitta.add(labelComune);
		panelInserimentoDitta.add(textComune);
        panelInserimentoDitta.add(labelProvincia);
        panelInserimentoDitta.add(comboProvincia);
		panelInserimentoDitta.add(labelCAP);
		panelInserimentoDitta.add(textCAP);
		panelInserimentoDitta.add(labelTelefono);
		panelInserimentoDitta.add(textTelefono);
		panelInserimentoDitta.add(labelFax);
		panelInserimentoDitta.add(textFax);
		panelInserimentoDitta.add(labelEmail);
		panelInserimentoDitta.add(textEmail);
		panelInserimentoDitta.add(labelSito);
		panelInserimentoDitta.add(textSito);
		panelInserimentoDitta.add(labelBanca);
		panelInserimentoDitta.add(textBanca);
		panelInserimentoDitta.add(labelIBAN);
		panelInserimentoDitta.add(textIBAN);
		panelInserimentoDitta.add(labelBanca2);
        panelInserimentoDitta.add(textBanca2);
        panelInserimentoDitta.add(labelIBAN2);
        panelInserimentoDitta.add(textIBAN2);
		
		panelInserimentoDitta.add(buttonIndietro1);
		panelInserimentoDitta.add(buttonAvanti1);		
		
		Dimension dimLabelInserireDati			     = labelInserireDati.getPreferredSize();
		Dimension dimLabelDenominazione              = labelDenominazione.getPreferredSize();
		Dimension dimLabelSottotitolo                = labelSottotitolo.getPreferredSize();
		Dimension dimLabelNome                       = labelNome.getPreferredSize();
        Dimension dimLabelCognome                    = labelCognome.getPreferredSize();
		Dimension dimLabelCF                         = labelCF.getPreferredSize();
        Dimension dimLabelPI                         = labelPI.getPreferredSize();
        Dimension dimLabelIndirizzo                  = labelIndirizzo.getPreferredSize();
        Dimension dimLabelComune                     = labelComune.getPreferredSize();
        Dimension dimLabelProvincia                  = labelProvincia.getPreferredSize();
        Dimension dimLabelCAP                        = labelCAP.getPreferredSize();
        Dimension dimLabelTelefono                   = labelTelefono.getPreferredSize();
        Dimension dimLabelFax                        = labelFax.getPreferredSize();
        Dimension dimLabelEmail                      = labelEmail.getPreferredSize();
        Dimension dimLabelSito                       = labelSito.getPreferredSize();
        Dimension dimLabelBanca                      = labelBanca.getPreferredSize();
        Dimension dimLabelBanca2                     = labelBanca2.getPreferredSize();
        Dimension dimLabelIBAN                       = labelIBAN.getPreferredSize();
        Dimension dimLabelIBAN2                      = labelIBAN2.getPreferredSize();
        
        Dimension dimComboProvincia                  = comboProvincia.getPreferredSize();
		 
		// dimButtonAvanti2 holds buttonAvanti1's preferred size. Together with dimButtonIndietro1,
		// it places the company step's buttons on the shared button row further down.
		Dimension dimButtonIndietro1                 = buttonIndietro1.getPreferredSize();
		Dimension dimButtonAvanti2                   = buttonAvanti1.getPreferredSize();
		
		// Width of the widest company label. The first fields start at the label column plus
		// LABEL_WIDTH + 5, and later rows copy the x of the field above, which keeps every field
		// in that same column.
		final int LABEL_WIDTH = Math.max( dimLabelDenominazione.width,
		                           Math.max( dimLabelSottotitolo.width,
                                      Math.max( dimLabelNome.width, 
                                         Math.max( dimLabelCognome.width,
                                            Math.max( dimLabelCF.width,
                                               Math.max( dimLabelPI.width, 
                                                  Math.max( dimLabelIndirizzo.width,
                                                     Math.max( dimLabelComune.width,
                                                        Math.max( dimLabelProvincia.width,
                                                           Math.max( dimLabelCAP.width, 
                                                              Math.max( dimLabelTelefono.width, 
                                                                 Math.max( dimLabelFax.width,
                                                                    Math.max( dimLabelEmail.width,
                                                                       Math.max( dimLabelSito.width,
                                                                          Math.max( dimLabelIBAN.width, 
                                                                             Math.max( dimLabelIBAN2.width, 
                                                                                Math.max( dimLabelBanca.width, dimLabelBanca2.width )))))))))))))))));
		
		
	    labelInserireDati.setBounds(10, 10, dimLabelInserireDati.width, dimLabelInserireDati.height);
	    
        // Company rows are chained 10 pixels apart. Each label's y is the previous label's bottom
        // plus 10, starting 15 below the bold title, and each field takes its label's y.
        labelDenominazione   .setBounds(labelInserireDati.getX() + 10,labelInserireDati.getY() + labelInserireDati.getHeight() + 15, dimLabelDenominazione.width, dimLabelDenominazione.height);
        textDenominazione    .setBounds(labelDenominazione   .getX() + LABEL_WIDTH + 5, labelDenominazione   .getY(), TEXT_WIDTH, dimText.height);
        
        labelSottotitolo     .setBounds(labelDenominazione.getX(),labelDenominazione.getY() + labelDenominazione.getHeight() + 10, dimLabelSottotitolo.width, dimLabelSottotitolo.height);
        textSottotitolo      .setBounds(labelSottotitolo   .getX() + LABEL_WIDTH + 5, labelSottotitolo   .getY(), TEXT_WIDTH, dimText.height);
        
        labelNome            .setBounds(labelSottotitolo.getX(), labelSottotitolo.getY() + labelSottotitolo.getHeight() + 10, dimLabelNome.width, dimLabelNome.height);
        textNome             .setBounds(labelNome   .getX() + LABEL_WIDTH + 5,labelNome     .getY(), TEXT_WIDTH, dimText.height);
        
        labelCognome         .setBounds(labelNome.getX(), labelNome.getY() + labelNome.getHeight() + 10, dimLabelCognome.width, dimLabelCognome.height);
        textCognome          .setBounds(textNome          .getX(), labelCognome      .getY(), TEXT_WIDTH, dimText.height);
        
        labelCF              .setBounds(labelCognome.getX(), labelCognome.getY() + labelCognome.getHeight() + 10, dimLabelCF.width, dimLabelCF.height);
        textCF               .setBounds(textCognome .getX(), labelCF      .getY(), TEXT_WIDTH, dimText.height);
        
        labelPI              .setBounds(labelCF.getX(), labelCF.getY() + labelCF.getHeight() + 10, dimLabelPI.width, dimLabelPI.height);
        textPI               .setBounds(textCF  .getX(), labelPI.getY(), TEXT_WIDTH, dimText.height);
        
        labelIndirizzo       .setBounds(labelPI.getX(), labelPI.getY() + labelPI.getHeight() + 10, dimLabelIndirizzo.width, dimLabelIndirizzo.height);
        textIndirizzo        .setBounds(textCF   .getX(), labelIndirizzo.getY(), TEXT_WIDTH, dimText.height);
        
        labelComune          .setBounds(labelIndirizzo.getX(), labelIndirizzo.getY() + labelIndirizzo.getHeight() + 10, dimLabelComune.width, dimLabelComune.height);
        textComune           .setBounds(textIndirizzo  .getX(), labelComune    .getY(), TEXT_WIDTH, dimText.height);
        
        labelProvincia       .setBounds(labelComune.getX(), labelComune.getY() + labelComune.getHeight() + 10, dimLabelProvincia.width, dimLabelProvincia.height);
        // The province combo keeps its own preferred width instead of TEXT_WIDTH.
        comboProvincia       .setBounds(textComune                   .getX(), labelProvincia.getY(), dimComboProvincia.width, dimComboProvincia.height);
        
        labelCAP             .setBounds(labelProvincia.getX(), labelProvincia.getY() + labelProvincia.getHeight() + 10, dimLabelCAP.width, dimLabelCAP.height);
        textCAP              .setBounds(comboProvincia                .getX(), labelCAP         .getY(), SMALL_TEXT_WIDTH, dimText.height);
        
        labelTelefono        .setBounds(labelCAP.getX(), labelCAP.getY() + labelCAP.getHeight() + 10, dimLabelTelefono.width, dimLabelTelefono.height);
        textTelefono         .setBounds(textCAP          .getX(), labelTelefono  .getY(), TEXT_WIDTH, dimText.height);
        
        labelFax             .setBounds(labelTelefono.getX(),labelTelefono.getY() + labelTelefono.getHeight() + 10, dimLabelFax.width, dimLabelFax.height);
        textFax              .setBounds(textTelefono    .getX(), labelFax   .getY(), TEXT_WIDTH, dimText.height);
        
        labelEmail           .setBounds(labelFax.getX(), labelFax.getY() + labelFax.getHeight() +10, dimLabelEmail.width, dimLabelEmail.height);
        textEmail            .setBounds(textTelefono    .getX(), labelEmail .getY(), TEXT_WIDTH, dimText.height);
        
        labelSito            .setBounds(labelEmail.getX(), labelEmail.getY() + labelEmail.getHeight()+ 10, dimLabelSito.width, dimLabelSito.height);
        textSito             .setBounds(textEmail       .getX(), labelSito  .getY(), TEXT_WIDTH, dimText.height);
        
        labelBanca           .setBounds(labelSito.getX(), labelSito.getY() + labelSito.getHeight() + 10, dimLabelBanca.width, dimLabelBanca.height);
        textBanca            .setBounds(textSito        .getX(), labelBanca .getY(), TEXT_WIDTH, dimText.height);
        
        labelIBAN            .setBounds(labelBanca.getX(), labelBanca.getY() + labelBanca.getHeight() + 10, dimLabelIBAN.width, dimLabelIBAN.height);
        textIBAN             .setBounds(textBanca       .getX(), labelIBAN  .getY(), TEXT_WIDTH, dimText.height);
        
        labelBanca2             .setBounds(labelIBAN.getX(), labelIBAN.getY() + labelIBAN.getHeight() + 10, dimLabelBanca2.width, dimLabelBanca2.height);
        textBanca2             .setBounds(textIBAN        .getX(), labelBanca2 .getY(), TEXT_WIDTH, dimText.height);
        
        labelIBAN2             .setBounds(labelBanca2.getX(), labelBanca2.getY() + labelBanca2.getHeight() + 10, dimLabelIBAN2.width, dimLabelIBAN2.height);
        // textIBAN2 is the lowest company field. buttonAvanti1 is placed 20 pixels below it, and
        // that y then sets the shared button row and the common panel height.
        textIBAN2             .setBounds(textIBAN        .getX(), labelIBAN2 .getY(), TEXT_WIDTH, dimText.height);
			
        JLabel labelSceltaPrevidenza = new JLabel("Scegliere il tipo di previdenza:");
        labelSceltaPrevidenza.setFont(boldFont);
        
        JLabel labelCassaPrevidenza = new JLabel("Percentuale contributo cassa di previdenza:");
        JLabel labelGestioneSeparata = new JLabel("Percentuale contributo INPS:");
		
        JLabel labelPerc1 = new JLabel("%");
        JLabel labelPerc2 = new JLabel("%");
		
        // Starts selected, so the cassa spinner starts enabled and the gestione separata spinner
        // starts disabled; the two radio handlers swap this state.
        radioProfessionistaConCassa = new JRadioButton("Professionista con cassa di previdenza", true); 
        radioProfessionistaConCassa.addActionListener(this);
        radioProfessionistaSenzaCassa = new JRadioButton("<html>Professionista senza cassa di previdenza<br>(gestione separata INPS)</html>"); 
        radioProfessionistaSenzaCassa.addActionListener(this); 
		
		// Both contribution spinners start at 4 and range from 0 to 100 in steps of 1.
		SpinnerNumberModel spinnerContributoCassaPrevidenzaModel = new SpinnerNumberModel(4, 0, 100, 1);
		spinnerContributoCassaPrevidenza = new JSpinner(spinnerContributoCassaPrevidenzaModel);
		
        SpinnerNumberModel spinnerContributoGestioneSeparataModel = new SpinnerNumberModel(4, 0, 100, 1);
        spinnerContributoGestioneSeparata = new JSpinner(spinnerContributoGestioneSeparataModel);
        spinnerContributoGestioneSeparata.setEnabled(false);
		
        buttonIndietro2    = new JButton("< Indietro");
        buttonIndietro2.addActionListener(this);
        buttonAvanti2    = new JButton("Avanti >");
        buttonAvanti2.addActionListener(this);
		
        ButtonGroup group2 = new ButtonGroup();
        group2.add(radioProfessionistaConCassa);
        group2.add(radioProfessionistaSenzaCassa);
		
		panelSceltaCassaPrevenzione.add(labelSceltaPrevidenza);
		panelSceltaCassaPrevenzione.add(radioProfessionistaConCassa);
		panelSceltaCassaPrevenzione.add(labelCassaPrevidenza);
		panelSceltaCassaPrevenzione.add(spinnerContributoCassaPrevidenza);
		panelSceltaCassaPrevenzione.add(labelPerc1);
		panelSceltaCassaPrevenzione.add(radioProfessionistaSenzaCassa);
		panelSceltaCassaPrevenzione.add(labelGestioneSeparata);
        panelSceltaCassaPrevenzione.add(spinnerContributoGestioneSeparata);
        panelSceltaCassaPrevenzione.add(labelPerc2);
		panelSceltaCassaPrevenzione.add(buttonIndietro2);
		panelSceltaCassaPrevenzione.add(buttonAvanti2);
		
		
        Dimension dimLabelSceltaCassaPrevenzione = labelSceltaPrevidenza.getPreferredSize();
        Dimension dimRadioProfessionistaConCassa = radioProfessionistaConCassa.getPreferredSize();
        Dimension dimRadioProfessionistaSenzaCassa = radioProfessionistaSenzaCassa.getPreferredSize();
        Dimension dimLabelCassaPrevidenza = labelCassaPrevidenza.getPreferredSize();
        Dimension dimLabelGestioneSeparata = labelGestioneSeparata.getPreferredSize();
        Dimension dimLabelPerc = labelPerc1.getPreferredSize();
		Dimension dimButtonIndietro3 = buttonIndietro2.getPreferredSize();
		Dimension dimButtonAvanti4 = buttonAvanti2.getPreferredSize();
		
		Dimension dimSpinner = spinnerContributoCassaPrevidenza.getPreferredSize();
		
        final int SPINNER_PERC_WIDTH = 55;
        // Wider of the two contribution labels. Both contribution spinners start LABELS_W + 5
        // right of the label column, and every spinner in the dialog uses the fixed
        // SPINNER_PERC_WIDTH.
        final int LABELS_W = Math.max(dimLabelCassaPrevidenza.width, dimLabelGestioneSeparata.width);
		
        labelSceltaPrevidenza                    .setBounds(10, 10, dimLabelSceltaCassaPrevenzione.width, dimLabelSceltaCassaPrevenzione.height);
        // Radios are indented 20 pixels from the title, and contribution labels 40 pixels from
        // their radio. The second radio sits 50 pixels below the first spinner.
        radioProfessionistaConCassa                .setBounds(labelSceltaPrevidenza.getX() + 20, labelSceltaPrevidenza.getY() + labelSceltaPrevidenza.getHeight() + 20, dimRadioProfessionistaConCassa.width, dimRadioProfessionistaConCassa.height);
        labelCassaPrevidenza                    .setBounds(radioProfessionistaConCassa.getX() + 40, radioProfessionistaConCassa.getY() + radioProfessionistaConCassa.getHeight() + 20, dimLabelCassaPrevidenza.width, dimLabelCassaPrevidenza.height);
        spinnerContributoCassaPrevidenza        .setBounds(labelCassaPrevidenza.getX() + LABELS_W + 5, labelCassaPrevidenza.getY(), SPINNER_PERC_WIDTH, dimSpinner.height);
        // The right edge of labelPerc1 is the rightmost point of the pension step, and it becomes
        // PANEL_WIDTH further down.
        labelPerc1                                .setBounds(spinnerContributoCassaPrevidenza.getX() + spinnerContributoCassaPrevidenza.getWidth() + 5, spinnerContributoCassaPrevidenza.getY(), dimLabelPerc.width, dimLabelPerc.height);
        radioProfessionistaSenzaCassa            .setBounds(radioProfessionistaConCassa.getX(), spinnerContributoCassaPrevidenza.getY() + spinnerContributoCassaPrevidenza.getHeight() + 50, dimRadioProfessionistaSenzaCassa.width, dimRadioProfessionistaSenzaCassa.height);
        labelGestioneSeparata                    .setBounds(labelCassaPrevidenza.getX(), radioProfessionistaSenzaCassa.getY() + radioProfessionistaSenzaCassa.getHeight() + 20, dimLabelGestioneSeparata.width, dimLabelGestioneSeparata.height);
        spinnerContributoGestioneSeparata        .setBounds(spinnerContributoCassaPrevidenza.getX(), labelGestioneSeparata.getY(), SPINNER_PERC_WIDTH, dimSpinner.height);
        labelPerc2                                .setBounds(spinnerContributoGestioneSeparata.getX() + spinnerContributoGestioneSeparata.getWidth() + 5, spinnerContributoGestioneSeparata.getY(), dimLabelPerc.width, dimLabelPerc.height);
		
		JLabel labelSceltaRegimeFiscale = new JLabel("Scegliere il regime fiscale:");
		labelSceltaRegimeFiscale.setFont(boldFont);
		
		JLabel labelPercRitenutaAcconto = new JLabel("Percentuale:");
		JLabel labelPercBaseImponibileRitenutaAcconto = new JLabel("Percentuale base imponibile:");
		JLabel labelPercIVA = new JLabel("Percentuale:");

        JLabel labelPerc3 = new JLabel("%");
        JLabel labelPerc4 = new JLabel("%");
        JLabel labelPerc5 = new JLabel("%");
		
		// Starts selected, which is why the two ritenuta spinners are created disabled just below.
		radioIniziativeProduttive = new JRadioButton("<html>Nuove iniziative produttive<br>(Art. 13, L. 388/2000)</html>", true);
		radioIniziativeProduttive.addActionListener(this);
		radioExMinimi = new JRadioButton("<html>Regime degli ex minimi<br>(Art. 1, Commi 96-117, L. 244/2007, fino al 31/12/2011)</html>");
		radioExMinimi.addActionListener(this);
        radioNuoviMinimi = new JRadioButton("<html>Regime dei nuovi minimi<br>(Art. 1, Commi 96-117, L. 244/2007, dal 01/01/2012)</html>");
        radioNuoviMinimi.addActionListener(this);
		radioOrdinario = new JRadioButton("Regime ordinario");
        radioOrdinario.addActionListener(this);
		
		// The ritenuta spinner starts at 20 percent and the base imponibile spinner at 100
		// percent, both ranging from 0 to 100.
		SpinnerNumberModel spinnerPercRitenutaAccontoModel = new SpinnerNumberModel(20, 0, 100, 1);
		spinnerPercRitenutaAcconto = new JSpinner(spinnerPercRitenutaAccontoModel);
		// Initial states follow the radios: the ritenuta spinners are disabled because iniziative
		// produttive is selected. The IVA spinner is enabled because ex minimi is not selected,
		// which is the same state the iniziative produttive handler sets later.
		spinnerPercRitenutaAcconto.setEnabled(!radioIniziativeProduttive.isSelected());
		
        SpinnerNumberModel spinnerPercBaseImponibileRitenutaAccontoModel = new SpinnerNumberModel(100, 0, 100, 1);
        spinnerPercBaseImponibileRitenutaAcconto = new JSpinner(spinnerPercBaseImponibileRitenutaAccontoModel);
        spinnerPercBaseImponibileRitenutaAcconto.setEnabled(!radioIniziativeProduttive.isSelected());
		
        // Float.valueOf(22.0F).intValue() is 22, so the IVA spinner starts at 22 in an integer
        // model ranging from 0 to 100.
        SpinnerNumberModel spinnerPercIVAModel = new SpinnerNumberModel(Float.valueOf(22.0F).intValue(), 0, 100, 1);
        spinnerPercIVA = new JSpinner(spinnerPercIVAModel);
        spinnerPercIVA.setEnabled(!radioExMinimi.isSelected());
        
        // No listener is attached. insertDitta reads isSelected() directly into BOLLO_VIRTUALE.
        checkBolloVirtuale = new JCheckBox("Imposta di bollo virtuale");
        
        buttonIndietro3    = new JButton("< Indietro");
        buttonIndietro3.addActionListener(this);
		buttonFatto    = new JButton("Fatto");
        buttonFatto.addActionListener(this);
		
		ButtonGroup group3 = new ButtonGroup();
		group3.add(radioIniziativeProduttive);
        group3.add(radioExMinimi);
		group3.add(radioNuoviMinimi);
		group3.add(radioOrdinario);
		
		// panel ritenuta d'acconto
		TitledBorder tBorder = BorderFactory.createTitledBorder("Ritenuta d'acconto");
		tBorder.setTitleFont(boldFont);
		tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
		
		// The titled sub-panels also use null layouts. Each computes its preferred size from its
		// children's far edges plus 10 pixels of padding, and that size then becomes its bounds
		// inside the regime step.
		JPanel panelRitenutaAcconto = new JPanel(null);
		panelRitenutaAcconto.setBorder(tBorder);
		panelRitenutaAcconto.setOpaque(false);
		
		panelRitenutaAcconto.add(labelPercRitenutaAcconto);
		panelRitenutaAcconto.add(spinnerPercRitenutaAcconto);
        panelRitenutaAcconto.add(labelPerc3);
		panelRitenutaAcconto.add(labelPercBaseImponibileRitenutaAcconto);
		panelRitenutaAcconto.add(spinnerPercBaseImponibileRitenutaAcconto);
        panelRitenutaAcconto.add(labelPerc4);

        Dimension dimLabelPercRitenutaAcconto = labelPercRitenutaAcconto.getPreferredSize();
        Dimension dimLabelPercBaseImponibileRitenutaAcconto = labelPercBaseImponibileRitenutaAcconto.getPreferredSize();

		// Children start 25 pixels down, below the top edge where the titled border draws its
		// title. The spinner's x uses the width of the longer base imponibile label, so both
		// spinners of this panel share one column.
		labelPercRitenutaAcconto.setBounds(10, 25, dimLabelPercRitenutaAcconto.width, dimLabelPercRitenutaAcconto.height);
		spinnerPercRitenutaAcconto.setBounds(labelPercRitenutaAcconto.getX() + dimLabelPercBaseImponibileRitenutaAcconto.width + 5, labelPercRitenutaAcconto.getY(), SPINNER_PERC_WIDTH, dimSpinner.height);
        labelPerc3                        .setBounds(spinnerPercRitenutaAcconto.getX() + spinnerPercRitenutaAcconto.getWidth() + 5, spinnerPercRitenutaAcconto.getY(), dimLabelPerc.width, dimLabelPerc.height);
		labelPercBaseImponibileRitenutaAcconto.setBounds(labelPercRitenutaAcconto.getX(), labelPercRitenutaAcconto.getY() + labelPercRitenutaAcconto.getHeight() + 10, dimLabelPercBaseImponibileRitenutaAcconto.width, dimLabelPercBaseImponibileRitenutaAcconto.height);
		spinnerPercBaseImponibileRitenutaAcconto.setBounds(spinnerPercRitenutaAcconto.getX(), labelPercBaseImponibileRitenutaAcconto.getY(), SPINNER_PERC_WIDTH, dimSpinner.height);
        labelPerc4                        .setBounds(spinnerPercBaseImponibileRitenutaAcconto.getX() + spinnerPercBaseImponibileRitenutaAcconto.getWidth() + 5, spinnerPercBaseImponibileRitenutaAcconto.getY(), dimLabelPerc.width, dimLabelPerc.height);
		panelRitenutaAcconto.setPreferredSize(new Dimension(labelPerc4.getX() + labelPerc4.getWidth() + 10, spinnerPercBaseImponibileRitenutaAcconto.getY() + spinnerPercBaseImponibileRitenutaAcconto.getHeight() + 10));
		
		// panel IVA
        tBorder = BorderFactory.createTitledBorder("IVA");
        tBorder.setTitleFont(boldFont);
        tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
        
        JPanel panelIVA = new JPanel(null);
        panelIVA.setBorder(tBorder);
        panelIVA.setOpaque(false);
        
        panelIVA.add(labelPercIVA);
        panelIVA.add(spinnerPercIVA);
        panelIVA.add(labelPerc5);
        
        Dimension dimLabelPercIVA = labelPercIVA.getPreferredSize();
        labelPercIVA.setBounds(10, 25, dimLabelPercIVA.width, dimLabelPercIVA.height);
        // Copies the x of the ritenuta spinners. Both titled panels start at the same x inside the
        // regime step, so the IVA spinner lines up with them.
        spinnerPercIVA.setBounds(spinnerPercBaseImponibileRitenutaAcconto.getX(), labelPercIVA.getY(), SPINNER_PERC_WIDTH, dimSpinner.height);
        labelPerc5                        .setBounds(spinnerPercIVA.getX() + spinnerPercIVA.getWidth() + 5, spinnerPercIVA.getY(), dimLabelPerc.width, dimLabelPerc.height);
        panelIVA.setPreferredSize(new Dimension(labelPerc5.getX() + labelPerc5.getWidth() + 10, spinnerPercIVA.getY()+ spinnerPercIVA.getHeight() + 10));
        
        // panel imposta di bollo
        tBorder = BorderFactory.createTitledBorder("Imposta di Bollo");
        tBorder.setTitleFont(boldFont);
        tBorder.setTitleColor(Consts.COLOR_PANEL_TITLES);
        
        JPanel panelImpostaBollo = new JPanel(null);
        panelImpostaBollo.setBorder(tBorder);
        panelImpostaBollo.setOpaque(false);
        
        panelImpostaBollo.add(checkBolloVirtuale);
        
        Dimension dimCheckBolloVirtuale = checkBolloVirtuale.getPreferredSize();
        checkBolloVirtuale.setBounds(10, 20, dimCheckBolloVirtuale.width, dimCheckBolloVirtuale.height);
        // The bollo panel's preferred size is computed here, but its bounds are later copied from
        // panelIVA's width and height.
        panelImpostaBollo.setPreferredSize(new Dimension(checkBolloVirtuale.getX() + checkBolloVirtuale.getWidth() + 10, checkBolloVirtuale.getY() + checkBolloVirtuale.getHeight() + 10));
		
		panelSceltaRegimeFiscale.add(labelSceltaRegimeFiscale);
		panelSceltaRegimeFiscale.add(radioIniziativeProduttive);
		panelSceltaRegimeFiscale.add(radioExMinimi);
		panelSceltaRegimeFiscale.add(radioNuoviMinimi);
		panelSceltaRegimeFiscale.add(radioOrdinario);
		panelSceltaRegimeFiscale.add(panelRitenutaAcconto);
		panelSceltaRegimeFiscale.add(panelIVA);
		panelSceltaRegimeFiscale.add(panelImpostaBollo);
		panelSceltaRegimeFiscale.add(buttonIndietro3);
		panelSceltaRegimeFiscale.add(buttonFatto);
		
		Dimension dimLabelSceltaRegimeFiscale = labelSceltaRegimeFiscale.getPreferredSize();
		Dimension dimRadioIniziativeProduttive = radioIniziativeProduttive.getPreferredSize();
		Dimension dimRadioExMinimi = radioExMinimi.getPreferredSize();
		Dimension dimRadioNuoviMinimi = radioNuoviMinimi.getPreferredSize();
		Dimension dimRadioOrdinario = radioOrdinario.getPreferredSize();
		Dimension dimButtonIndietro4 = buttonIndietro3.getPreferredSize();
		Dimension dimButtonFatto = buttonFatto.getPreferredSize();

        labelSceltaRegimeFiscale                .setBounds(10, 10, dimLabelSceltaRegimeFiscale.width, dimLabelSceltaRegimeFiscale.height);
		radioIniziativeProduttive               .setBounds(labelSceltaRegimeFiscale.getX() + 20, labelSceltaRegimeFiscale.getY() + labelSceltaRegimeFiscale.getHeight() + 20, dimRadioIniziativeProduttive.width, dimRadioIniziativeProduttive.height);
        radioExMinimi                           .setBounds(radioIniziativeProduttive.getX(), radioIniziativeProduttive.getY() + radioIniziativeProduttive.getHeight() + 10, dimRadioExMinimi.width, dimRadioExMinimi.height);
        radioNuoviMinimi                        .setBounds(radioExMinimi.getX(), radioExMinimi.getY()+ radioExMinimi.getHeight() + 10, dimRadioNuoviMinimi.width, dimRadioNuoviMinimi.height);
        radioOrdinario                          .setBounds(radioNuoviMinimi.getX(), radioNuoviMinimi.getY()+ radioNuoviMinimi.getHeight() + 10, dimRadioOrdinario.width, dimRadioOrdinario.height);
        panelRitenutaAcconto                    .setBounds(labelSceltaRegimeFiscale.getX(), radioOrdinario.getY() + radioOrdinario.getHeight() + 30, panelRitenutaAcconto.getPreferredSize().width, panelRitenutaAcconto.getPreferredSize().height);
        panelIVA                                .setBounds(panelRitenutaAcconto.getX(), panelRitenutaAcconto.getY() + panelRitenutaAcconto.getHeight() + 10, panelIVA.getPreferredSize().width, panelIVA.getPreferredSize().height);
        // Takes panelIVA's size instead of its own preferred size, so the three titled panels
        // stack 10 pixels apart, and the last two have equal dimensions.
        panelImpostaBollo                       .setBounds(panelIVA.getX(), panelIVA.getY() + panelIVA.getHeight() + 10, panelIVA.getWidth(), panelIVA.getHeight());
		
        // Common width of every step: the right edge of the first % label in the pension step plus
        // 10 pixels.
        final int PANEL_WIDTH = labelPerc1.getX() + labelPerc1.getWidth() + 10;
		
		// Forward buttons (Avanti, Fatto) are right-aligned 10 pixels inside PANEL_WIDTH, all on
		// buttonAvanti1's row, and each Indietro sits 10 pixels left of its step's forward button.
		// For example, a PANEL_WIDTH of 400 and a 90-pixel button give x = 400 - 90 - 10 = 300.
		buttonAvanti1 .setBounds(PANEL_WIDTH - dimButtonAvanti2        .width - 10, textIBAN2.getY() + textIBAN2.getHeight() + 20, dimButtonAvanti2.width, dimButtonAvanti2.height);
		buttonAvanti2 .setBounds(PANEL_WIDTH - dimButtonAvanti4        .width - 10, buttonAvanti1.getY(), dimButtonAvanti4.width, dimButtonAvanti4.height);
        buttonAvantiUtente.setBounds(PANEL_WIDTH - dimButtonAvantiUtente.width - 10, buttonAvanti1.getY(), dimButtonAvantiUtente.width, dimButtonAvantiUtente.height);
		buttonIndietro1      .setBounds(buttonAvanti1.getX() - dimButtonIndietro1.width - 10, buttonAvanti1.getY(), dimButtonIndietro1.width, dimButtonIndietro1.height);
		buttonIndietro2      .setBounds(buttonAvanti2.getX() - dimButtonIndietro3.width - 10, buttonAvanti2.getY(), dimButtonIndietro3.width, dimButtonIndietro3.height);
		buttonFatto   .setBounds(PANEL_WIDTH - dimButtonFatto.width - 10, buttonAvanti2.getY(), dimButtonFatto.width, dimButtonFatto.height);
		buttonIndietro3    .setBounds(buttonFatto.getX() - dimButtonIndietro4.width - 10, buttonFatto.getY(), dimButtonIndietro4.width, dimButtonIndietro4.height);		

		// Common height of every step: the bottom of the shared button row plus 10. That row is
		// placed under the company step's last field.
		final int PANEL_HEIGHT = buttonAvanti1.getY() + buttonAvanti1.getHeight() + 10;
		
		// The content pane has no layout manager, so pack() sizes the frame from this preferred
		// size. Each step panel also gets the same bounds at (0,0).
		contentPane            .setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        panelInserimentoUtente .setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		panelInserimentoDitta  .setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		panelSceltaCassaPrevenzione    .setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		panelSceltaRegimeFiscale       .setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        panelInserimentoUtente .setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		panelInserimentoDitta  .setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		panelSceltaCassaPrevenzione    .setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		panelSceltaRegimeFiscale       .setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		
		pack();
		
		// Closing the window disposes it without writing to the database and without calling
		// MainFrame.endInitialize. The size is fixed because every bound is absolute,
		// setLocationRelativeTo(null) centres the frame on the screen, and initialize itself makes
		// the frame visible.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
    /**
     * Inserisce l'utente appena creato nel DB
     * 
     * @throws SQLException 
     */
    private void insertUtente() throws SQLException
    {
        // Opens its own Derby connection and inserts one UTENTE row with the trimmed user name,
        // the untrimmed password, today's date and a privilegi value of 1. Only after that insert
        // succeeds does it store a matching Utente in the MainFrame. The finally block commits and
        // closes whenever a connection was obtained; an SQLException propagates to performAction,
        // which then stops before insertDitta.
        Connection dbConnection = null;
        // One calendar value supplies both DATA_CREAZIONE and the Utente object, so both hold the
        // same instant.
        GregorianCalendar cal = new GregorianCalendar();
        
        String user = textUser.getText().trim();
        // The password is taken as typed, without trimming, unlike the user name. Before the
        // wizard could reach this point, buttonAvantiUtente already checked its length and that it
        // equals the repeat field.
        String password = new String(textPassword.getPassword());
        int privilegi = 1;
        
        try
        {
            dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            
            // inserimento utente in DB
            
            PreparedStatement statement = dbConnection.prepareStatement("INSERT INTO UTENTE(NOME_UTENTE, PASSWORD, DATA_CREAZIONE, PRIVILEGI) VALUES(?, ?, ?, ?)");
            statement.clearParameters();
            statement.setString(1, user);
            statement.setString(2, password);
            statement.setDate(3, new java.sql.Date(cal.getTimeInMillis()));
            statement.setInt(4, privilegi);
            statement.executeUpdate();
            
            mainFrame.setUtente(new Utente(user, password, cal, privilegi));
        }
        finally 
        {
            if(dbConnection != null) 
            {
                dbConnection.commit();
                dbConnection.close();
            }
        }
    }
	
	/**
	 * Inserisce la ditta appena creata nel DB
	 */
	private void insertDitta() throws Exception
	{
		// Reads every wizard field and converts optional or disabled ones to SQL NULL. It then
		// writes one DITTA row (partita IVA and user name), followed by one open DITTA_PERIOD row
		// whose DATA_DA is today and whose DATA_A is NULL. It reads back that period's ID and
		// stores a new Ditta with it in the MainFrame. An integrity violation on the period insert
		// resets the ID identity past the current maximum and retries once, and any failure after
		// the DITTA row exists deletes the rows for this partita IVA before rethrowing.
		Connection dbConnection = null;
		
		// Stays -1 if no open period for this partita IVA is found after the insert; the Ditta is
		// then built with -1.
		int id = -1;
		boolean bollo_virtuale = checkBolloVirtuale.isSelected();
		String denominazione = textDenominazione.getText().trim();
		String sottotitolo = textSottotitolo.getText().trim();
		// Empty optional fields become null here and are bound with setNull in the period insert.
		if (sottotitolo.isEmpty())
		    sottotitolo = null;
		String nome = textNome.getText().trim();
		String cognome = textCognome.getText().trim();
		String CF = textCF.getText().trim().toUpperCase();
		String PI = textPI.getText().trim();
		String indirizzo = textIndirizzo.getText().trim();
		String comune = textComune.getText().trim();
		String provincia = (String) comboProvincia.getSelectedItem();
		// Keeps the two characters after the first '('. For example, an item written as 'Name
		// (XY)' splits into 'Name ' and 'XY)', and trim plus substring(0, 2) yields 'XY'. An item
		// without '(' makes the [1] index throw, and fewer than two characters after it make
		// substring throw.
		provincia = provincia.split("\\(")[1].trim().substring(0, 2);
		// performAction already checked that this text parses to a value above zero before the
		// wizard could get here.
		int CAP = Integer.parseInt(textCAP.getText().trim());
		String telefono = textTelefono.getText().trim();
		String fax = textFax.getText().trim();
        if (fax.isEmpty())
            fax = null;
		String email = textEmail.getText().trim();
        if (email.isEmpty())
            email = null;
		String sito = textSito.getText().trim();
        if (sito.isEmpty())
            sito = null;
		String banca = textBanca.getText().trim();
		String iban = textIBAN.getText().trim();
		String banca2 = textBanca2.getText().trim();
        if (banca2.isEmpty())
            banca2 = null;
        String iban2 = textIBAN2.getText().trim();
		if (iban2.isEmpty())
		    iban2 = null;
		String previdenza;
		float perc_prev;
		// The selected radio decides the PREVIDENZA string and which spinner's Integer becomes the
		// float percentage. The other spinner's value is ignored.
		if (radioProfessionistaConCassa.isSelected())
		{
			previdenza = "CON_CASSA";
			perc_prev = ((Integer) spinnerContributoCassaPrevidenza.getValue()).floatValue();
		}
		else
		{
			previdenza = "SENZA_CASSA";
			perc_prev = ((Integer) spinnerContributoGestioneSeparata.getValue()).floatValue();
		}
        String regime_fiscale;
        // Maps the selected regime radio to the string stored in REGIME_FISCALE, with ORDINARIO as
        // the final fallback.
        if (radioIniziativeProduttive.isSelected())
        	regime_fiscale = "INIZIATIVE_PRODUTTIVE";
        else if (radioExMinimi.isSelected())
        	regime_fiscale = "MINIMI";
        else if (radioNuoviMinimi.isSelected())
        	regime_fiscale = "NUOVI_MINIMI";
        else
        	regime_fiscale = "ORDINARIO";
        float perc_rit_acc, perc_base_imp_rit_acc;
        // The enabled state, not the regime, decides the value. Through the handlers in
        // performAction, the ritenuta spinners are enabled under ex minimi and ordinario, and
        // disabled under iniziative produttive and nuovi minimi. Disabled yields -1, which is
        // bound as SQL NULL and also passed as -1 to the Ditta.
        if (spinnerPercRitenutaAcconto.isEnabled())
        {
            perc_rit_acc = ((Integer) spinnerPercRitenutaAcconto.getValue()).floatValue();
            perc_base_imp_rit_acc = ((Integer) spinnerPercBaseImponibileRitenutaAcconto.getValue()).floatValue();
        }
        else
        {
        	perc_rit_acc = -1;
        	perc_base_imp_rit_acc = -1;
        }
        float perc_iva;
        // The IVA spinner is disabled only after nuovi minimi is chosen, which gives -1 here and a
        // NULL PERC_IVA.
        if (spinnerPercIVA.isEnabled())
            perc_iva = ((Integer) spinnerPercIVA.getValue()).floatValue();
        else
        	perc_iva = -1;
        
        // DITTA links the partita IVA to a user; DITTA_PERIOD holds the dated details, with 27
        // placeholders bound below in column order. The restart statement is completed by
        // concatenating an integer onto sqlRestartIdPrefix.
        String sqlInsertDitta = "INSERT INTO DITTA (PARTITA_IVA, NOME_UTENTE) VALUES (?, ?)";
        String sqlInsertDittaPeriod = "INSERT INTO DITTA_PERIOD (DENOMINAZIONE, SOTTOTITOLO, NOME, COGNOME, CF, PARTITA_IVA, INDIRIZZO, COMUNE, PROVINCIA, CAP, TELEFONO, FAX, EMAIL, SITO_WEB, BANCA, IBAN, BANCA2, IBAN2, PREVIDENZA, PERC_PREVIDENZA, REGIME_FISCALE, PERC_RITENUTA_ACCONTO, PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO, PERC_IVA, BOLLO_VIRTUALE, DATA_DA, DATA_A) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String sqlSelectDittaId = "SELECT ID FROM DITTA_PERIOD WHERE PARTITA_IVA=? AND DATA_A IS NULL";
        String sqlSelectMaxId = "SELECT MAX(ID) FROM DITTA_PERIOD";
        String sqlRestartIdPrefix = "ALTER TABLE DITTA_PERIOD ALTER COLUMN ID RESTART WITH ";
        String sqlDeletePeriod = "DELETE FROM DITTA_PERIOD WHERE PARTITA_IVA=?";
        String sqlDeleteDitta = "DELETE FROM DITTA WHERE PARTITA_IVA=?";

        PreparedStatement statement;
        ResultSet resultset;
        GregorianCalendar cal;
        Ditta ditta;
        // Set right after the DITTA insert succeeds. While it is false, the outer catch rethrows
        // without deleting anything, so a DITTA insert rejected by a constraint leaves existing
        // rows for that partita IVA untouched. Being true also guarantees that dbConnection is
        // non-null there.
        boolean dittaInserted = false;
		try
		{
			// connect to derby database
			dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			// inserimento in DITTA
			statement = dbConnection.prepareStatement(sqlInsertDitta);
			statement.clearParameters();
            // One calendar, taken before the period insert, supplies DATA_DA for both the first
            // attempt and the retry.
            cal = new GregorianCalendar();
            statement.setString(1, PI);
            // NOME_UTENTE comes from textUser even when no new user was created; in that case it
            // holds the current Utente's name, loaded by initialize.
            statement.setString(2, textUser.getText().trim());
			statement.executeUpdate();
			dittaInserted = true;

			// inserimento in DITTA_PERIOD
			statement = dbConnection.prepareStatement(sqlInsertDittaPeriod);
			statement.clearParameters();
            statement.setString(1, denominazione);
            if (sottotitolo != null)
                statement.setString(2, sottotitolo);
            else
                statement.setNull(2, java.sql.Types.VARCHAR);
            statement.setString(3, nome);
            statement.setString(4, cognome);
            statement.setString(5, CF);
            statement.setString(6, PI);
            statement.setString(7, indirizzo);
            statement.setString(8, comune);
            statement.setString(9, provincia);
            statement.setInt(10, CAP);
            statement.setString(11, telefono);
            if (fax != null)
                statement.setString(12, fax);
            else
                statement.setNull(12, java.sql.Types.VARCHAR);
            if (email != null)
                statement.setString(13, email);
            else
                statement.setNull(13, java.sql.Types.VARCHAR);
            if (sito != null)
                statement.setString(14, sito);
            else
                statement.setNull(14, java.sql.Types.VARCHAR);
            statement.setString(15, banca);
            statement.setString(16, iban);
            if (banca2 != null)
                statement.setString(17, banca2);
            else
            	statement.setNull(17, java.sql.Types.VARCHAR);
            if (iban2 != null)
            	statement.setString(18, iban2);
            else
                statement.setNull(18, java.sql.Types.VARCHAR);
            statement.setString(19, previdenza);
            statement.setFloat(20, perc_prev);
            statement.setString(21, regime_fiscale);
            // A value of zero or more is a real percentage, and only the -1 marker becomes NULL.
            // Because the spinners range from 0 to 100, a chosen 0 is stored as 0, not NULL.
            if (perc_rit_acc >= 0)
            	statement.setFloat(22, perc_rit_acc);
            else
            	statement.setNull(22, java.sql.Types.FLOAT);
            if (perc_base_imp_rit_acc >= 0)
            	statement.setFloat(23, perc_base_imp_rit_acc);
            else
            	statement.setNull(23, java.sql.Types.FLOAT);
            if (perc_iva >= 0)
            	statement.setFloat(24, perc_iva);
            else
            	statement.setNull(24, java.sql.Types.FLOAT);
            statement.setBoolean(25, bollo_virtuale);
            // DATA_DA is today and DATA_A is NULL; a NULL DATA_A marks the open period that
            // sqlSelectDittaId looks up.
            statement.setDate(26, new java.sql.Date(cal.getTimeInMillis()));
            statement.setNull(27, java.sql.Types.DATE);
			try
			{
				// An integrity violation from this period insert is handled by the inner catch
				// below. Any other exception goes to the outer catch, which removes the DITTA row
				// again.
				statement.executeUpdate();
				
				// get id
				statement = dbConnection.prepareStatement(sqlSelectDittaId);
				statement.clearParameters();
                statement.setString(1, PI);
				resultset = statement.executeQuery();
				
				// Takes the first open period found for this partita IVA; if none matches, id
				// stays -1.
				if (resultset.next())
					id = resultset.getInt("ID");
				
				// aggiorno la ditta corrente
				ditta = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, id);
				// The MainFrame receives the new Ditta only after the period row is stored, so a
				// failure before this point leaves the MainFrame's ditta unchanged.
				mainFrame.setDitta(ditta);
				
				statement.close();
				resultset.close();
			}
			catch(SQLIntegrityConstraintViolationException e)
			{
				// la chiave primaria e' gia' stata inserita in precedenza,
				// eseguo la riparazione automatica
				
				statement = dbConnection.prepareStatement(sqlSelectMaxId);
				statement.clearParameters();
				resultset = statement.executeQuery();
				
				if (resultset.next())
				{
					int max_id = resultset.getInt(1);
					resultset.close();
					
					statement = dbConnection.prepareStatement(sqlRestartIdPrefix + (max_id + 1));
					statement.clearParameters();
					statement.executeUpdate();
					
					// Same 27 bindings and values as the first attempt, including the same
					// DATA_DA. A second failure here is not caught locally; it reaches the outer
					// catch, which deletes the rows and rethrows.
					statement = dbConnection.prepareStatement(sqlInsertDittaPeriod);
					statement.clearParameters();
		            statement.setString(1, denominazione);
		            if (sottotitolo != null)
		                statement.setString(2, sottotitolo);
		            else
		                statement.setNull(2, java.sql.Types.VARCHAR);
		            statement.setString(3, nome);
		            statement.setString(4, cognome);
		            statement.setString(5, CF);
		            statement.setString(6, PI);
		            statement.setString(7, indirizzo);
		            statement.setString(8, comune);
		            statement.setString(9, provincia);
		            statement.setInt(10, CAP);
		            statement.setString(11, telefono);
		            if (fax != null)
		                statement.setString(12, fax);
		            else
		                statement.setNull(12, java.sql.Types.VARCHAR);
		            if (email != null)
		                statement.setString(13, email);
		            else
		                statement.setNull(13, java.sql.Types.VARCHAR);
		            if (sito != null)
		                statement.setString(14, sito);
		            else
		                statement.setNull(14, java.sql.Types.VARCHAR);
		            statement.setString(15, banca);
		            statement.setString(16, iban);
		            if (banca2 != null)
		                statement.setString(17, banca2);
		            else
		            	statement.setNull(17, java.sql.Types.VARCHAR);
		            if (iban2 != null)
		            	statement.setString(18, iban2);
		            else
		                statement.setNull(18, java.sql.Types.VARCHAR);
		            statement.setString(19, previdenza);
		            statement.setFloat(20, perc_prev);
		            statement.setString(21, regime_fiscale);
		            if (perc_rit_acc >= 0)
		            	statement.setFloat(22, perc_rit_acc);
		            else
		            	statement.setNull(22, java.sql.Types.FLOAT);
		            if (perc_base_imp_rit_acc >= 0)
		            	statement.setFloat(23, perc_base_imp_rit_acc);
		            else
		            	statement.setNull(23, java.sql.Types.FLOAT);
		            if (perc_iva >= 0)
		            	statement.setFloat(24, perc_iva);
		            else
		            	statement.setNull(24, java.sql.Types.FLOAT);
		            statement.setBoolean(25, bollo_virtuale);
		            statement.setDate(26, new java.sql.Date(cal.getTimeInMillis()));
		            statement.setNull(27, java.sql.Types.DATE);
					statement.executeUpdate();
					
					// get id
					statement = dbConnection.prepareStatement(sqlSelectDittaId);
					statement.clearParameters();
                    statement.setString(1, PI);
					resultset = statement.executeQuery();
					
					if (resultset.next())
						id = resultset.getInt("ID");
					
					// aggiorno la ditta corrente
					ditta = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, id);
					mainFrame.setDitta(ditta);
					
					statement.close();
					resultset.close();
				}
			}
		}
		catch (Exception e)
		{
			// A failure before the DITTA insert is rethrown unchanged. After it, every
			// DITTA_PERIOD row and then the DITTA row for this partita IVA are deleted, periods
			// first, and the original exception is rethrown. If one of the deletes throws, that
			// exception propagates instead.
			if (!dittaInserted)
				throw e;
			statement = dbConnection.prepareStatement(sqlDeletePeriod);
            statement.clearParameters();
            statement.setString(1, PI);
            statement.executeUpdate();
			
			statement = dbConnection.prepareStatement(sqlDeleteDitta);
            statement.clearParameters();
            statement.setString(1, PI);
			statement.executeUpdate();
			
			throw e;
		}
		finally
		{
			// Commits and closes whenever a connection was opened: after success, after the
			// cleanup deletes, and after an early failure alike.
			if(dbConnection != null) 
			{
				dbConnection.commit();
				dbConnection.close();
			}
		}
	}
	
	private void performAction(ActionEvent ae) throws Exception
	{
		// A single dispatcher for every button and radio. It compares the event source with each
		// field in turn and runs the matching branch. Forward buttons validate their step and
		// return on the first bad field after showing a message and selecting that field. Backward
		// buttons switch panels without checks, and exceptions are left to actionPerformed.
		Object o = ae.getSource();
		
        if (o.equals(buttonAvantiUtente))
        {
            // Checks run in a fixed order: user name length, then non-empty, then password and
            // repeat length from 5 to PASSWORD_MAXLENGTH, then equality, then the database lookup.
            // The name is checked trimmed, and the passwords as typed.
            String text = textUser.getText().trim();
            if (text.length() > Consts.NOME_UTENTE_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Nome utente' è 20", "Campo errato", JOptionPane.OK_OPTION);
                textUser.requestFocusInWindow();
                textUser.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'Nome utente' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textUser.requestFocusInWindow();
                textUser.selectAll();
                return;
            }
            String txtPswd = new String(textPassword.getPassword());
            if (txtPswd.length() > Consts.PASSWORD_MAXLENGTH || txtPswd.length() < 5)
            {
                JOptionPane.showMessageDialog(this, "La password deve essere lunga tra i 5 e i 20 caratteri", "Campo errato", JOptionPane.OK_OPTION);
                textPassword.requestFocusInWindow();
                textPassword.selectAll();
                return;
            }
            String txtRipPswd = new String(textRipetiPassword.getPassword());
            if (txtRipPswd.length() > Consts.PASSWORD_MAXLENGTH || txtRipPswd.length() < 5)
            {
                JOptionPane.showMessageDialog(this, "La password deve essere lunga tra i 5 e i 20 caratteri", "Campo errato", JOptionPane.OK_OPTION);
                textRipetiPassword.requestFocusInWindow();
                textRipetiPassword.selectAll();
                return;
            }
            if (!txtPswd.equals(txtRipPswd))
            {
                // A mismatch sends focus back to the first password field, not the repeat field.
                JOptionPane.showMessageDialog(this, "I campi 'Password' e 'Ripeti password' contengono valori differenti", "Password errata", JOptionPane.OK_OPTION);
                textPassword.requestFocusInWindow();
                textPassword.selectAll();
                return;
            }
            // Checks uniqueness against UTENTE on its own short connection. ok stays true only
            // when no row matches the trimmed name, and a database error propagates with the user
            // step still visible.
            Connection conn = null;
            PreparedStatement statement;
            ResultSet result;
            boolean ok = true;
            try
            {
                conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
                statement = conn.prepareStatement("SELECT 1 FROM UTENTE WHERE NOME_UTENTE=?");
                statement.clearParameters();
                statement.setString(1, text);
                result = statement.executeQuery();
                if (result.next())
                {
                    JOptionPane.showMessageDialog(this, "L'utente '" + text + "' esiste già.\n\nScegliere un altro nome utente", "Utente già esistente", JOptionPane.OK_OPTION);
                    textUser.requestFocusInWindow();
                    textUser.selectAll();
                    ok = false;
                }
                result.close();
                statement.close();
            }
            finally
            {
                if (conn != null)
                {
                    conn.commit();
                    conn.close();
                }
            }
            // Moves to the company step only after the connection is closed and the name turned
            // out to be free.
            if (ok)
            {
                panelInserimentoUtente.setVisible(false);
                panelInserimentoDitta.setVisible(true);
                panelSceltaCassaPrevenzione.setVisible(false);
                panelSceltaRegimeFiscale.setVisible(false);
            }
        }
		else if (o.equals(buttonAvanti1))
		{
		    // Company checks, each against its Consts limit on trimmed text, plus an emptiness
		    // check for required fields. Sottotitolo, fax, e-mail, sito and the second bank pair
		    // are optional and only length-checked, with an added format check for e-mail.
		    String text = textDenominazione.getText().trim();
		    if (text.length() > Consts.DENOMINAZIONE_MAXLENGTH)
		    {
		        JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Denominazione' è 100", "Campo errato", JOptionPane.OK_OPTION);
		        textDenominazione.requestFocusInWindow();
		        textDenominazione.selectAll();
		        return;
		    }
		    if (text.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Denominazione' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
				textDenominazione.requestFocusInWindow();
				textDenominazione.selectAll();
				return;
			}
            text = textSottotitolo.getText().trim();
            if (text.length() > Consts.SOTTOTITOLO_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Sottotitolo' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textSottotitolo.requestFocusInWindow();
                textSottotitolo.selectAll();
                return;
            }
            text = textNome.getText().trim();
            if (text.length() > Consts.NOME_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Nome' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textNome.requestFocusInWindow();
                textNome.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'Nome' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textNome.requestFocusInWindow();
                textNome.selectAll();
                return;
            }
            text = textCognome.getText().trim();
            if (text.length() > Consts.COGNOME_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Cognome' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textCognome.requestFocusInWindow();
                textCognome.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'Cognome' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textCognome.requestFocusInWindow();
                textCognome.selectAll();
                return;
            }
			text = textCF.getText().trim();
			if (text.length() > Consts.CF_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Codice Fiscale' è 20", "Campo errato", JOptionPane.OK_OPTION);
                textCF.requestFocusInWindow();
                textCF.selectAll();
                return;
            }
			if (text.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Codice Fiscale' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
				textCF.requestFocusInWindow();
                textCF.selectAll();
				return;
			}
			// Accepted if it is valid either as a personal codice fiscale or as a company one,
			// according to the two Utils checks.
			if (!Utils.isValidCFPersonaFisica(text) && !Utils.isValidCFDitta(text))
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Codice Fiscale' è errato", "Campo errato", JOptionPane.OK_OPTION);
				textCF.requestFocusInWindow();
                textCF.selectAll();
				return;
			}
			text = textPI.getText().trim();
            if (text.length() > Consts.PARTITA_IVA_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Partita IVA' è 20", "Campo errato", JOptionPane.OK_OPTION);
                textPI.requestFocusInWindow();
                textPI.selectAll();
                return;
            }
			if (text.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Partita IVA' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textPI.requestFocusInWindow();
                textPI.selectAll();
				return;
			}
			// Besides the length and emptiness checks, the partita IVA must pass Utils.isValidPI.
			if (!Utils.isValidPI(text))
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Partita IVA' è errato", "Campo errato", JOptionPane.OK_OPTION);
                textPI.requestFocusInWindow();
                textPI.selectAll();
				return;
			}
            text = textIndirizzo.getText().trim();
            if (text.length() > Consts.INDIRIZZO_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Indirizzo' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textIndirizzo.requestFocusInWindow();
                textIndirizzo.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'Indirizzo' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textIndirizzo.requestFocusInWindow();
                textIndirizzo.selectAll();
                return;
            }
            text = textComune.getText().trim();
            if (text.length() > Consts.COMUNE_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Comune' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textComune.requestFocusInWindow();
                textComune.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'Comune' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textComune.requestFocusInWindow();
                textComune.selectAll();
                return;
            }
			// CAP has no length check; it must be non-empty and parse to an int greater than zero.
			// For example, '00100' parses to 100 and passes, while '0' gives 0 and fails.
			// Non-digits make parseInt throw, which is caught and treated as invalid.
			text = textCAP.getText().trim();
			int cap = -1;
			if (text.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Il campo 'C. A. P.' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textCAP.requestFocusInWindow();
                textCAP.selectAll();
				return;
			}
			boolean ok;
			try
			{
				cap = Integer.parseInt(text);
				ok = (cap > 0);
			}
			catch (Exception e)
			{
				ok = false;
			}
			if (!ok)
			{
				JOptionPane.showMessageDialog(this, "Il campo 'C. A. P.' è errato", "Campo errato", JOptionPane.OK_OPTION);
                textCAP.requestFocusInWindow();
                textCAP.selectAll();
				return;
			}
			text = textTelefono.getText().trim();
            if (text.length() > Consts.TELEFONO_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Telefono' è 20", "Campo errato", JOptionPane.OK_OPTION);
                textTelefono.requestFocusInWindow();
                textTelefono.selectAll();
                return;
            }
			if (text.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Il campo 'Telefono' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textTelefono.requestFocusInWindow();
                textTelefono.selectAll();
				return;
			}
			text = textFax.getText().trim();
            if (text.length() > Consts.FAX_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Fax' è 20", "Campo errato", JOptionPane.OK_OPTION);
                textFax.requestFocusInWindow();
                textFax.selectAll();
                return;
            }
			text = textEmail.getText().trim();
            if (text.length() > Consts.EMAIL_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'E-mail' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textEmail.requestFocusInWindow();
                textEmail.selectAll();
                return;
            }
			if (!text.isEmpty())
			{
				Pattern pattern = Pattern.compile("[\\w\\.-]+@[\\w\\.-]+\\.\\w\\w+");
				Matcher matcher = pattern.matcher(text);
				if (!matcher.matches())
				{
					JOptionPane.showMessageDialog(this, "Il campo 'E-mail' è errato", "Campo errato", JOptionPane.OK_OPTION);
	                textEmail.requestFocusInWindow();
	                textEmail.selectAll();
					return;
				}
			}
            // The web site is only length-checked, with no format check.
            text = textSito.getText().trim();
            if (text.length() > Consts.SITO_DITTA_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Sito WEB' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textSito.requestFocusInWindow();
                textSito.selectAll();
                return;
            }
            text = textBanca.getText().trim();
            if (text.length() > Consts.BANCA_DITTA_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Banca' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textBanca.requestFocusInWindow();
                textBanca.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'Banca' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textBanca.requestFocusInWindow();
                textBanca.selectAll();
                return;
            }
            text = textIBAN.getText().trim();
            if (text.length() > Consts.IBAN_DITTA_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'IBAN' è 30", "Campo errato", JOptionPane.OK_OPTION);
                textIBAN.requestFocusInWindow();
                textIBAN.selectAll();
                return;
            }
            if (text.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "Il campo 'IBAN' non può essere vuoto", "Campo errato", JOptionPane.OK_OPTION);
                textIBAN.requestFocusInWindow();
                textIBAN.selectAll();
                return;
            }
            text = textBanca2.getText().trim();
            if (text.length() > Consts.BANCA_DITTA_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Banca 2' è 100", "Campo errato", JOptionPane.OK_OPTION);
                textBanca2.requestFocusInWindow();
                textBanca2.selectAll();
                return;
            }
            text = textIBAN2.getText().trim();
            if (text.length() > Consts.IBAN_DITTA_MAXLENGTH)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'IBAN 2' è 30", "Campo errato", JOptionPane.OK_OPTION);
                textIBAN2.requestFocusInWindow();
                textIBAN2.selectAll();
                return;
            }
            // Banca 2 and IBAN 2 must be both empty or both filled, compared after trimming. On a
            // mismatch, focus goes to Banca 2 whichever of the two is missing.
            if ((text.isEmpty() && !textBanca2.getText().trim().isEmpty()) ||
                (!text.isEmpty() && textBanca2.getText().trim().isEmpty()))
            {
                JOptionPane.showMessageDialog(this, "I campi 'Banca 2' e 'IBAN 2' devono essere o entrambi vuoti o entrambi valorizzati", "Campo errato", JOptionPane.OK_OPTION);
                textBanca2.requestFocusInWindow();
                textBanca2.selectAll();
                return;
            }
            
			panelInserimentoUtente.setVisible(false);
			panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(true);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonIndietro1))
		{
            // Reachable only when buttonIndietro1 is visible, which means only when initialize got
            // newUser true.
            panelInserimentoUtente.setVisible(true);
			panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(false);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonAvanti2)) 
		{
			// The pension step has no checks; the spinner models keep both values between 0 and
			// 100.
			panelInserimentoUtente.setVisible(false);
			panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(false);
			panelSceltaRegimeFiscale.setVisible(true);
		}
		else if (o.equals(buttonIndietro2)) 
		{
            panelInserimentoUtente.setVisible(false);
			panelInserimentoDitta.setVisible(true);
			panelSceltaCassaPrevenzione.setVisible(false);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonIndietro3)) 
		{
            panelInserimentoUtente.setVisible(false);
            panelInserimentoDitta.setVisible(false);
			panelSceltaCassaPrevenzione.setVisible(true);
			panelSceltaRegimeFiscale.setVisible(false);
		}
		else if (o.equals(buttonFatto)) 
		{
		    // insertUtente runs first and commits on its own connection. If insertDitta then
		    // fails, the new UTENTE row is already committed and the MainFrame already holds the
		    // new Utente. The frame stays open, and endInitialize and dispose run only when both
		    // inserts succeed.
		    if (insertNewUser)
		        insertUtente();
			insertDitta();
			mainFrame.endInitialize();
			dispose();
		}
		else if (o.equals(radioProfessionistaConCassa))
		{
			// Enables the cassa spinner, disables the gestione separata one and focuses the
			// enabled spinner; the senza cassa branch below is the mirror image.
			spinnerContributoCassaPrevidenza.setEnabled(true);
			spinnerContributoGestioneSeparata.setEnabled(false);
			spinnerContributoCassaPrevidenza.requestFocusInWindow();
		}
		else if (o.equals(radioProfessionistaSenzaCassa)) 
		{
			spinnerContributoCassaPrevidenza.setEnabled(false);
			spinnerContributoGestioneSeparata.setEnabled(true);   
			spinnerContributoGestioneSeparata.requestFocusInWindow();
		}
        else if (o.equals(radioIniziativeProduttive))
        {
            // The regime handlers apply this table: iniziative produttive disables both ritenuta
            // spinners and enables IVA, ex minimi and ordinario enable all three, and nuovi minimi
            // disables all three. b records whether the spinner to be focused was disabled
            // beforehand. Focus therefore moves only when the switch newly enables that spinner,
            // for example from nuovi minimi to iniziative produttive.
            boolean b = spinnerPercIVA.isEnabled();
            spinnerPercRitenutaAcconto.setEnabled(false);
            spinnerPercBaseImponibileRitenutaAcconto.setEnabled(false);
            spinnerPercIVA.setEnabled(true);
            if (!b)
                spinnerPercIVA.requestFocusInWindow();
        }
        else if (o.equals(radioExMinimi))
        {
            boolean b = spinnerPercRitenutaAcconto.isEnabled();
            spinnerPercRitenutaAcconto.setEnabled(true);
            spinnerPercBaseImponibileRitenutaAcconto.setEnabled(true);
            spinnerPercIVA.setEnabled(true);
            if (!b)
                spinnerPercRitenutaAcconto.requestFocusInWindow();
        }
        else if (o.equals(radioNuoviMinimi))
        {
        	// Disables all three spinners, so insertDitta stores NULL for both ritenuta
        	// percentages and for PERC_IVA; focus is not moved.
        	spinnerPercRitenutaAcconto.setEnabled(false);
        	spinnerPercBaseImponibileRitenutaAcconto.setEnabled(false);
        	spinnerPercIVA.setEnabled(false);
        }
        else if (o.equals(radioOrdinario))
        {
        	boolean b = spinnerPercRitenutaAcconto.isEnabled();
        	spinnerPercRitenutaAcconto.setEnabled(true);
        	spinnerPercBaseImponibileRitenutaAcconto.setEnabled(true);
        	spinnerPercIVA.setEnabled(true);
        	if (!b)
                spinnerPercRitenutaAcconto.requestFocusInWindow();
        }
	}

	/**
	 * Entry point for all ActionListener events. It wraps performAction so that any exception,
	 * from the uniqueness lookup or from the final inserts, is shown by Utils.showException with
	 * this frame as parent.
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

	@Override
	public void componentHidden(ComponentEvent ce) {}

	@Override
	public void componentMoved(ComponentEvent ce) {}

	@Override
	public void componentResized(ComponentEvent ce) {}

	/**
	 * Runs when a step panel becomes visible through setVisible(true) and moves keyboard focus to
	 * that step's first input. On the user and company steps it also selects the field's text, so
	 * typing replaces it.
	 */
	@Override
	public void componentShown(ComponentEvent ce)
	{
		Object o = ce.getSource();
		
        if (o.equals(panelInserimentoUtente))
        {
            textUser.requestFocusInWindow();
            textUser.selectAll();
        }
		else if (o.equals(panelInserimentoDitta))
		{
			textDenominazione.requestFocusInWindow();
			textDenominazione.selectAll();
		}
		else if (o.equals(panelSceltaCassaPrevenzione))
		{
			// Focuses whichever contribution spinner belongs to the selected radio, which is the
			// enabled one.
			if (radioProfessionistaConCassa.isSelected())
				spinnerContributoCassaPrevidenza.requestFocusInWindow();
			else
				spinnerContributoGestioneSeparata.requestFocusInWindow();
		}
		else if (o.equals(panelSceltaRegimeFiscale))
		{
			// Focus goes to the first regime radio whichever regime is currently selected.
			radioIniziativeProduttive.requestFocusInWindow();
		}
	}
	
	@Override
	public void focusGained(FocusEvent fe) {}

	/**
	 * Re-cases the whole text of the field that lost focus: codice fiscale, partita IVA and both
	 * IBANs to upper case, and e-mail and web site to lower case, matching the document filter set
	 * on each in initialize. Only these six fields register this listener, and any other source is
	 * ignored.
	 */
	private void performActionFocusLost(FocusEvent fe)
	{
		Object o = fe.getSource();
		
        if (o.equals(textCF))
        {
            textCF.setText(textCF.getText().toUpperCase());
        }
        else if (o.equals(textPI))
        {
            textPI.setText(textPI.getText().toUpperCase());
        }
        else if (o.equals(textEmail))
        {
            textEmail.setText(textEmail.getText().toLowerCase());
        }
        else if (o.equals(textSito))
        {
            textSito.setText(textSito.getText().toLowerCase());
        }
        else if (o.equals(textIBAN))
        {
            textIBAN.setText(textIBAN.getText().toUpperCase());
        }
        else if (o.equals(textIBAN2))
        {
            textIBAN2.setText(textIBAN2.getText().toUpperCase());
        }
	}
	
	/**
	 * Wraps performActionFocusLost so that any exception during re-casing is shown by
	 * Utils.showException with this frame as parent.
	 */
	@Override
	public void focusLost(FocusEvent fe)
	{
	    try
	    {
	        performActionFocusLost(fe);
	    }
	    catch(Exception e)
	    {
	        Utils.showException(e, this);
	    }
	}

}
