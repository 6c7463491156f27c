package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import components.NotaDiDebito;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener,
  WindowListener, MouseListener {
  private Ditta ditta;
  private Cliente cliente;
  private JTable tableMovimenti;
  private JTable tableAvvisiFattura;
  private JTable tableNoteDiDebito;
  private JTable tableFatture;
  private JComboBox<Integer> comboAnnoFatture;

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
}
