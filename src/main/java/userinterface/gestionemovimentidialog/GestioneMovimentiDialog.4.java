package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiCredito;
import components.NotaDiDebito;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import utils.Utils;

/**
 * Dialog that lists a customer's documents and movements for one supplier, and offers popup
 * actions on debit notes and invoices. The ditta, cliente and comboAnnoFatture fields must be set
 * before any of the methods below run.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener{

    /* Riferimenti */
    private Ditta ditta;
    private Cliente cliente;

    /* Componenti */
    private JComboBox<Integer> comboAnnoFatture;
    
    /* popupMenu */
    private JPopupMenu popupMenuNoteDiDebito;
    private JPopupMenu popupMenuFatture;

    /* Componenti popupMenuNoteDiDebito */
    private JMenuItem itemPopupEliminaNotaDiDebito;
    private JMenuItem itemPopupEmailNotaDiDebito;
    private JMenuItem itemPopupEsportaPDFNotaDiDebito;
    private JMenuItem itemPopupEsportaDOCXNotaDiDebito;

    /* Componenti popupMenuFatture */
    private JMenuItem itemPopupEliminaFattura;
    private JMenuItem itemPopupEmailFattura;
    private JMenuItem itemPopupEsportaPDFFattura;
    private JMenuItem itemPopupEsportaDOCXFattura;
    private JMenuItem itemPopupEmailAvvisoFatturaDaFattura;
    private JMenuItem itemPopupEsportaPDFAvvisoFatturaDaFattura;
    private JMenuItem itemPopupEsportaDOCXAvvisoFatturaDaFattura;
    private JMenuItem itemPopupCreaFatturaElettronica;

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
}
