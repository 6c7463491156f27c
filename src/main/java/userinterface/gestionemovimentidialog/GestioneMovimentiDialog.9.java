package userinterface.gestionemovimentidialog;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import userinterface.mainframe.MainFrame;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

//--------------------------------------------
public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
    //-----attributi
    private MainFrame mainFrame; //riferimento alla finestra principale
    private Ditta ditta; //ditta di cui si gestiscono i movimenti
    private Cliente cliente; //cliente a cui si riferiscono i movimenti
    private JTable tableMovimenti;
    
    //------metodi privati
    private void deleteFattura(Connection conn, Fattura f) throws SQLException
    {
        String str;
        PreparedStatement statement;
        ResultSet result;

        //connessione a db
        conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        
        //elimina f da db
        str = "DELETE FROM FATTURA WHERE NUMERO=? AND ANNO=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        
        //elimina i movimenti associati alle NC di f
        str = "SELECT NUMERO, ANNO FROM NOTA_DI_CREDITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        result = statement.executeQuery();
        // One delete statement is prepared once and re-run for every credit note returned by the
        // query, with its parameters reset each time. A fattura with no credit notes skips the
        // loop and deletes nothing here.
        String str2 = "DELETE FROM MOVIMENTO WHERE NUMERO_NOTA_CREDITO=? AND ANNO_NOTA_CREDITO=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str2);
        while (result.next())
        {
            //elimina movimenti associati
            statement.clearParameters();
            statement.setInt(1, result.getInt("NUMERO"));
            statement.setInt(2, result.getInt("ANNO"));
            statement.setString(3, ditta.getPI());
            statement.executeUpdate();
        }
        
        //elimina i movimenti associati alle ND di f
        str = "SELECT NUMERO, ANNO FROM NOTA_DI_DEBITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        result = statement.executeQuery();
        // This mirrors the credit-note step, using the debit-note link columns of MOVIMENTO.
        str2 = "DELETE FROM MOVIMENTO WHERE NUMERO_NOTA_DEBITO=? AND ANNO_NOTA_DEBITO=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str2);
        while (result.next())
        {
            //elimina movimenti associati
            statement.clearParameters();
            statement.setInt(1, result.getInt("NUMERO"));
            statement.setInt(2, result.getInt("ANNO"));
            statement.setString(3, ditta.getPI());
            statement.executeUpdate();
        }
        
        //elimina le NC associate a f
        str = "DELETE FROM NOTA_DI_CREDITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        
        //elimina le ND associate a f
        str = "DELETE FROM NOTA_DI_DEBITO WHERE NUMERO_FATTURA=? AND ANNO_FATTURA=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, f.getNumero());
        statement.setInt(2, f.getAnno());
        statement.setString(3, ditta.getPI());
        statement.executeUpdate();
        
        statement.close();
    }
    
    //funzioni per ottenere/inserire il codice univoco per fattura elettronica del cliente
    public String getCodiceUnivocoFEDelCliente(Connection conn) throws SQLException
    {
        // The code lookup is delegated to the main frame for the cliente of this dialog.
        return mainFrame.getCodiceUnivocoFEDelCliente(cliente, conn);
    }
    public void insertCodiceUnivocoFEInCliente(String codice, Connection conn) throws SQLException
    {
        String str;
        PreparedStatement statement;
        
        //prepara statement
        str = "UPDATE CLIENTE_PERIOD SET CODICE_UNIVOCO_FE=? WHERE CF=? AND PARTITA_IVA=? AND PI_DITTA=? AND DATA_A IS NULL";
        statement = conn.prepareStatement(str);
        
        //fai update
        statement.clearParameters();
        statement.setString(1, codice);
        statement.setString(2, cliente.getCF());
        statement.setString(3, cliente.getPI());
        statement.setString(4, cliente.getPIDitta());
        statement.executeUpdate();
        statement.close();
    }
    
    //metodo per associare un movimento a un avviso di fattura
    private void insertMovimentoInAvvisoFattura(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_AVVISO_FATTURA=?, ANNO_AVVISO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da un avviso di fattura
    private void deleteMovimentoDaAvvisoFattura(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_AVVISO_FATTURA=?, ANNO_AVVISO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per associare un movimento a una NC
    private void insertMovimentoInNotaDiCredito(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_CREDITO=?, ANNO_NOTA_CREDITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da una NC
    private void deleteMovimentoDaNotaDiCredito(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_CREDITO=?, ANNO_NOTA_CREDITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per associare un movimento a una ND
    private void insertMovimentoInNotaDiDebito(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_DEBITO=?, ANNO_NOTA_DEBITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da una ND
    private void deleteMovimentoDaNotaDiDebito(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_NOTA_DEBITO=?, ANNO_NOTA_DEBITO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per associare un movimento a una fattura
    private void insertMovimentoInFattura(Connection conn, Movimento mov, int num, int anno) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_FATTURA=?, ANNO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setInt(1, num);
        statement.setInt(2, anno);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per dissociare un movimento da una fattura
    private void deleteMovimentoDaFattura(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //prepara statement
        str = "UPDATE MOVIMENTO SET NUMERO_FATTURA=?, ANNO_FATTURA=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setNull(1, java.sql.Types.INTEGER);
        statement.setNull(2, java.sql.Types.INTEGER);
        statement.setDate(3, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(4, mov.getDescrizione());
        statement.setString(5, cliente.getCF());
        statement.setString(6, cliente.getPI());
        statement.setString(7, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }
    
    /**
     * Adds a movimento for the current cliente and ditta with every invoice, notice and note link
     * left NULL, so it starts out unassigned to any document. Returns false when the database
     * rejects it as a duplicate. In both cases the table is reloaded from the database afterwards.
     */
    public boolean addMovimento(GregorianCalendar d, String desc, float p, String ce, boolean acc, boolean pref) throws SQLException
    {
        boolean ret = true;
        MovimentoTableModel model;
        ArrayList<Movimento> movimenti;
        String str;
        PreparedStatement statement;
        Connection dbConnection = null;

        try
        {
            //connessione a db
            dbConnection = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            
            //inserimento del movimento in db
            str = "INSERT INTO MOVIMENTO "
                  + "(CF_CLIENTE, "
                  + "PI_CLIENTE, "
                  + "PI_DITTA, "
                  + "NUMERO_FATTURA, "
                  + "ANNO_FATTURA, "
                  + "NUMERO_AVVISO_FATTURA, "
                  + "ANNO_AVVISO_FATTURA, "
                  + "NUMERO_NOTA_CREDITO, "
                  + "ANNO_NOTA_CREDITO, "
                  + "NUMERO_NOTA_DEBITO, "
                  + "ANNO_NOTA_DEBITO, "
                  + "DATA, "
                  + "DESCRIZIONE, "
                  + "IMPORTO, "
                  + "CODICE_ESENZIONE, "
                  + "ACCONTO) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            statement = dbConnection.prepareStatement(str);
            statement.clearParameters();
            statement.setString(1, cliente.getCF());
            statement.setString(2, cliente.getPI());
            statement.setString(3, ditta.getPI());
            statement.setNull(4, java.sql.Types.INTEGER);
            statement.setNull(5, java.sql.Types.INTEGER);
            statement.setNull(6, java.sql.Types.INTEGER);
            statement.setNull(7, java.sql.Types.INTEGER);
            statement.setNull(8, java.sql.Types.INTEGER);
            statement.setNull(9, java.sql.Types.INTEGER);
            statement.setNull(10, java.sql.Types.INTEGER);
            statement.setNull(11, java.sql.Types.INTEGER);
            // Only the date part of the calendar reaches the DATE column. Two movimenti on the
            // same day with the same description therefore collide on the key used by every other
            // method in this class.
            statement.setDate(12, new java.sql.Date(d.getTimeInMillis()));
            statement.setString(13, desc);
            statement.setFloat(14, p);
            // A null exemption code is stored as SQL NULL, not as a string.
            if (ce == null)
                statement.setNull(15, java.sql.Types.VARCHAR);
            else
                statement.setString(15, ce);
            statement.setBoolean(16, acc);

            // A duplicate key is caught here rather than passed up, so the favourite description
            // is still saved, the connection is still committed and the table is still refreshed.
            // Any other SQLException leaves the method after the finally block has committed and
            // closed the connection.
            try
            {
                statement.executeUpdate();
            } catch (SQLIntegrityConstraintViolationException e)
            {
                ret = false;
                Utils.printException(e);
                Utils.showMovimentiDuplicati(this, cliente.getCF(), d, desc);
            }

            //se richiesto, inserisci la descrizione tra i movimenti preferiti
            if (pref) 
                mainFrame.inserisciMovimentoPreferito(dbConnection, desc);          
        } finally
        {
            //commit e chiusura della connessione a db
            if (dbConnection != null)
            {
                // The connection is committed before it is closed. The insert and the
                // favourite-description write only become permanent here, and this happens even if
                // an exception is on its way out.
                dbConnection.commit();
                dbConnection.close();
            }
        }

        statement.close();

        //aggiorna la tabella dei movimenti
        movimenti = getMovimentiFromDB(null);
        model = (MovimentoTableModel) tableMovimenti.getModel();
        model.setMovimenti(movimenti);
        model.fireTableDataChanged();
        Utils.packColumns(tableMovimenti, 1);

        //se e' stato aggiunto un movimento, ritorna true
        return ret;
    }
    
    /**
     * A movimento has no single key column here. It is found by description, date, cliente CF and
     * PI, and ditta PI. Two movimenti that agree on all five would both be deleted.
     */
    private void deleteMovimento(Connection conn, Movimento mov) throws SQLException
    {
        String str;
        PreparedStatement statement;

        //elimina mov da db
        str = "DELETE FROM MOVIMENTO WHERE DESCRIZIONE=? AND DATA=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
        statement = conn.prepareStatement(str);
        statement.clearParameters();
        statement.setString(1, mov.getDescrizione());
        statement.setDate(2, new java.sql.Date(mov.getData().getTimeInMillis()));
        statement.setString(3, cliente.getCF());
        statement.setString(4, cliente.getPI());
        statement.setString(5, ditta.getPI());
        statement.executeUpdate();
        statement.close();
    }

    //metodo per invocare la finestra di esportazione PDF di un avviso di fattura
    private void esportaPDFAvvisoFattura(AvvisoFattura avviso_fattura, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException
    {
        Connection conn = null;
        Ditta d = null;
        Cliente c = null;

        String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
        String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";

        //recupera ditta e cliente dai rispettivi ID
        try
        {
            conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            PreparedStatement statement = conn.prepareStatement(query1);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDDitta());
            ResultSet result = statement.executeQuery();
            if (result.next())
            {
                String PI = result.getString("PARTITA_IVA");
                String denominazione = result.getString("DENOMINAZIONE");
                String sottotitolo = result.getString("SOTTOTITOLO");
                // wasNull refers to the column read just before it. Each check must stay directly
                // after its own getString or getFloat.
                if (result.wasNull())
                {
                    sottotitolo = null;
                }
                String nome = result.getString("NOME");
                String cognome = result.getString("COGNOME");
                String CF = result.getString("CF");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                String fax = result.getString("FAX");
                if (result.wasNull())
                {
                    fax = null;
                }
                String email = result.getString("EMAIL");
                if (result.wasNull())
                {
                    email = null;
                }
                String sito = result.getString("SITO_WEB");
                if (result.wasNull())
                {
                    sito = null;
                }
                String banca = result.getString("BANCA");
                String iban = result.getString("IBAN");
                String banca2 = result.getString("BANCA2");
                if (result.wasNull())
                {
                    banca2 = null;
                }
                String iban2 = result.getString("IBAN2");
                if (result.wasNull())
                {
                    iban2 = null;
                }
                String previdenza = result.getString("PREVIDENZA");
                float perc_prev = result.getFloat("PERC_PREVIDENZA");
                String regime_fiscale = result.getString("REGIME_FISCALE");
                float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
                if (result.wasNull())
                {
                    // -1 marks an absent percentage, since a float cannot hold NULL. Code that
                    // reads these values must treat -1 as "not set", not as a real rate.
                    perc_rit_acc = -1;
                }
                float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
                if (result.wasNull())
                {
                    perc_base_imp_rit_acc = -1;
                }
                float perc_iva = result.getFloat("PERC_IVA");
                if (result.wasNull())
                {
                    perc_iva = -1;
                }
                boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
                d = new Ditta(denominazione, sottotitolo, nome, cognome, CF, PI, indirizzo, comune, provincia, CAP, telefono, fax, email, sito, banca, iban, banca2, iban2, previdenza, perc_prev, regime_fiscale, perc_rit_acc, perc_base_imp_rit_acc, perc_iva, bollo_virtuale, avviso_fattura.getIDDitta());
            }
            statement = conn.prepareStatement(query2);
            statement.clearParameters();
            statement.setInt(1, avviso_fattura.getIDCliente());
            result = statement.executeQuery();
            if (result.next())
            {
                String denominazione = result.getString("DENOMINAZIONE");
                String CF = result.getString("CF");
                String PI = result.getString("PARTITA_IVA");
                String indirizzo = result.getString("INDIRIZZO");
                String comune = result.getString("COMUNE");
                String provincia = result.getString("PROVINCIA");
                int CAP = result.getInt("CAP");
                String telefono = result.getString("TELEFONO");
                if (result.wasNull())
                {
                    telefono = null;
                }
                String fax = result.getString("FAX");
                if (result.wasNull())
                {
                    fax = null;
                }
                String email = result.getString("EMAIL");
                if (result.wasNull())
                {
                    email = null;
                }
                String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
                if (result.wasNull())
                {
                    codice_univoco_fe = null;
                }
                // The cliente is built with the ditta PI of this dialog, not one read from the
                // cliente period row.
                c = new Cliente(denominazione, CF, ditta.getPI(), PI, indirizzo, comune, provincia, CAP, telefono, fax, email, codice_univoco_fe, avviso_fattura.getIDCliente());
            }
            statement.close();
            result.close();
        } finally
        {
            // The connection is committed and closed whether or not the lookups succeed. The file
            // chooser is only shown after it has been released.
            if (conn != null)
            {
                //commit e chiusura della connessione a db
                conn.commit();
                conn.close();
            }
        }

        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare il percorso del file");
        chooser.setFileFilter(new PDFFilter());
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested file name is built from the ditta PI, the number and the year, for example
        // Avviso_Fattura_<PI>_12_2023.pdf for avviso 12 of 2023.
        chooser.setSelectedFile(new File("Avviso_Fattura_" + ditta.getPI() + "_" + avviso_fattura.getNumero() + "_" + avviso_fattura.getAnno() + ".pdf"));

        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            
            String str = f.getCanonicalPath();
            // ".pdf" is appended only when it is missing, compared without regard to case. So
            // "report" becomes "report.pdf", while "REPORT.PDF" is kept as it is.
            if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
            {
                str += ".pdf";
            }
            
            //se str esiste, chiedi all'utente se sovrascriverlo o no
            if (new File(str).isFile())
            {
                int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + str + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (resp == JOptionPane.NO_OPTION)
                {
                    return;
                }
            }
            
            //osservo il regime fiscale dell'emittente
            boolean ok;
            // Any regime other than the three named here gets the ordinary layout. rf must not be
            // null, and d stays null if no ditta period row matched the ID.
            String rf = d.getRegimeFiscale();
            if (rf.equals("INIZIATIVE_PRODUTTIVE"))
            {
                ok = generaPDFAvvisoFatturaNuoveIniziative(d, c, str, avviso_fattura, movimenti);
            } else if (rf.equals("MINIMI"))
            {
                ok = generaPDFAvvisoFatturaExMinimi(d, c, str, avviso_fattura, movimenti);
            } else if (rf.equals("NUOVI_MINIMI"))
            {
                ok = generaPDFAvvisoFatturaNuoviMinimi(d, c, str, avviso_fattura, movimenti);
            } else
            {
                ok = generaPDFAvvisoFatturaOrdinario(d, c, str, avviso_fattura, movimenti);
            }

            // When generation fails, the success message and the attempt to open the file are both
            // skipped.
            if (!ok)
            {
                return;
            }
            
            JOptionPane.showMessageDialog(this, "Avviso di fattura esportato correttamente", "Avviso di fattura esportato", JOptionPane.INFORMATION_MESSAGE);
            
            //apertura del file esportato, se supportata
            Desktop desktop = null;
            boolean canOpenFile;
            // Opening the file is optional. On headless or unsupported desktops the export simply
            // ends after the success message.
            if (Desktop.isDesktopSupported())
            {
                desktop = Desktop.getDesktop(); //ottengo il riferimento all'oggetto desktop
                canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
            } else
            {
                canOpenFile = false;
            }
            
            if (canOpenFile) //tento di aprire il file
            {
                try
                {
                    // The file is reopened from str so that the added ".pdf" extension is used,
                    // not the name the chooser returned.
                    f = new File(str).getCanonicalFile();
                    desktop.open(f);
                } catch (IOException e)
                {
                    Utils.showFileNotOpened(this, f);
                }
            }
        }
    }
    //-------------
}
