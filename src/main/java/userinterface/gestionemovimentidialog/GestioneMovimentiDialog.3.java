package userinterface.gestionemovimentidialog;
import components.Cliente;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import utils.Utils;

/**
 * Dialog that is its own ComponentListener, ActionListener, WindowListener and MouseListener;
 * every menu and popup item registers this same instance, so actionPerformed must tell items apart
 * by source reference, not by label, since several labels repeat.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

    // Shared
    private Cliente cliente;
    
    // Menu
    private JMenuItem itemAggiungiMovimento;
    /**
     * Bar items and their popup twins below are separate JMenuItem instances with the same label
     * and icon.
     */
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
    
    // Popup
    private JPopupMenu popupMenuMovimenti;
    /**
     * Popups exist only for movements, invoice notices and credit notes; debit notes and invoices
     * are reachable only from the menu bar.
     */
    private JPopupMenu popupMenuAvvisiFattura;
    private JPopupMenu popupMenuNoteDiCredito;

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
}
