package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import components.NotaDiCredito;
import components.NotaDiDebito;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import userinterface.mainframe.MainFrame;
import utils.Utils;

/**
 * Dialogo per la gestione dei movimenti di un cliente e dei relativi avvisi di fattura,
 * note di credito, note di debito e fatture.
 */
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
  private MainFrame mainFrame;
  private Ditta ditta;
  private Cliente cliente;
  
  private JTable tableNoteDiCredito;
  private JTable tableNoteDiDebito;
  private JTable tableFatture;
  
  private JComboBox<Integer> comboAnnoFatture;
  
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
}
