package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import components.NotaDiCredito;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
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
    private JTable tableNoteDiCredito;
    private JTable tableFatture;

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
}
