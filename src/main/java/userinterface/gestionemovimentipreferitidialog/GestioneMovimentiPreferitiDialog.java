package userinterface.gestionemovimentipreferitidialog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import userinterface.mainframe.MainFrame;

import utils.Utils;

public class GestioneMovimentiPreferitiDialog extends JDialog implements ActionListener{

    private static final long serialVersionUID = -6309664188786805818L;

    private MainFrame mainFrame;

    private JScrollPane scrollPane;
    private JTable table;

    private JButton buttonAggiungi;
    private JButton buttonElimina;
    private JButton buttonChiudi;

    /**
     * Costruttore
     * @param mf L'istanza del JFrame padre
     */
    public GestioneMovimentiPreferitiDialog(MainFrame mf)
    {
        super(mf,"Personal Invoicer Pro - Movimenti Preferiti",true);
        mainFrame = mf;
    }

    /**
     * Inizializza la GUI
     */
    public void initialize() throws SQLException
    {
        //Imposto il content pane del JDialog
        Container contentPane = getContentPane();
        // Absolute layout: every component below needs explicit bounds, and the dialog size comes
        // from the preferred size set on the content pane.
        contentPane.setLayout(null);

        Font defaultFont = new JLabel().getFont();
        Font boldFont = new Font(defaultFont.getName(),Font.BOLD, defaultFont.getSize());

        //Inizializzo la connessione al database
        Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

        //Creo il MovimentoPreferitoModel da usare come model della tabella
        MovimentoPreferitoModel model = new MovimentoPreferitoModel(mainFrame.getMovimentiPreferiti(conn));

        //Chiudo la connessione al database
        conn.close();

        //Creo la label del contenuto della tabella
        JLabel label = new JLabel("Elenco dei movimenti preferiti:");
        label.setFont(boldFont);

        //Istanzio la tabella con il model precedentemente creato
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.setShowGrid(true);
        table.setRowHeight(22);

        TableMovimentoPreferitoRenderer renderer = new TableMovimentoPreferitoRenderer();
        // Registered for String.class, which MovimentoPreferitoModel returns for its only column.
        table.setDefaultRenderer(String.class,renderer);

        //Istanzio la JScrollPane
        Color tableBackground = table.getBackground();
        scrollPane = new JScrollPane(table);
        // Matches the viewport to the table so the empty area below the rows has the table's
        // color.
        scrollPane.getViewport().setBackground(tableBackground);

        //Istanzio i vari bottoni
        buttonAggiungi = new JButton("Aggiungi");
        buttonAggiungi.addActionListener(this);

        buttonElimina = new JButton("Elimina");
        buttonElimina.addActionListener(this);

        buttonChiudi = new JButton("Chiudi");
        buttonChiudi.addActionListener(this);

        //Aggiungo i vari componenti
        contentPane.add(label);
        contentPane.add(scrollPane);
        contentPane.add(buttonAggiungi);
        contentPane.add(buttonElimina);
        contentPane.add(buttonChiudi);

        //Ottengo le dimensioni preferite
        Dimension dimLabel = label.getPreferredSize();
        Dimension dimButtonAggiungi = buttonAggiungi.getPreferredSize();
        Dimension dimButtonElimina = buttonElimina.getPreferredSize();
        Dimension dimButtonChiudi = buttonChiudi.getPreferredSize();

        //Setto il bound dei vari componenti
        label.setBounds(10,10,dimLabel.width,dimLabel.height);

        scrollPane.setBounds(label.getX(), label.getY() + label.getHeight() + 10,
                400,300);

        buttonAggiungi.setBounds(scrollPane.getX(),
                scrollPane.getY() + scrollPane.getHeight() + 5,
                dimButtonAggiungi.width,dimButtonAggiungi.height);

        buttonElimina.setBounds(buttonAggiungi.getX() + buttonAggiungi.getWidth() + 5,
                buttonAggiungi.getY(),
                dimButtonElimina.width,dimButtonElimina.height);

        // Width is the table's right edge plus a 10 px margin, e.g. 10 + 400 + 10 = 420.
        final int PANEL_WIDTH = scrollPane.getX() + scrollPane.getWidth() + 10;

        buttonChiudi.setBounds((PANEL_WIDTH - dimButtonChiudi.width)/2,
                buttonAggiungi.getY() + buttonAggiungi.getHeight() + 20,
                dimButtonChiudi.width,dimButtonChiudi.height);

        // Height is the bottom of Chiudi plus a 10 px margin; these two values drive pack().
        final int PANEL_HEIGHT = buttonChiudi.getY() + buttonChiudi.getHeight() + 10;

        getRootPane().setDefaultButton(buttonChiudi);

        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));

        //Impacchetto il dialog e lo mostro
        pack();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        setLocationRelativeTo(null);
        // The dialog is modal, so setVisible blocks until it is closed.
        setVisible(true);
    }

    /**
     * Svolge le operazioni in base al JButton cliccato
     * @param ae L'ActionEvent scatenato
     */
    private void performAction(ActionEvent ae) throws SQLException
    {
        //Seleziono il JButton cliccato
        Object o = ae.getSource();

        // Buttons are compared by identity against the three fields created in initialize().
        if(o.equals(buttonChiudi))
        {
            dispose();
        }
        else if(o.equals(buttonAggiungi))
        {
            //Creo un JOptionPane di input
            String s = (String)JOptionPane.showInputDialog(this,
                    "Descrizione del movimento:",
                    "Aggiungi movimento preferito",
                    JOptionPane.PLAIN_MESSAGE,null,null,null);

            //Controllo che sia stato inserito qualcosa
            if(s==null || s.trim().isEmpty())
                return;

            //Creo la connessione al database
            Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

            //Limito la stringa a un massimo di 150 caratteri
            String s1 = s.trim();

            // Input is trimmed, then cut to at most 150 characters; empty or cancelled input was
            // rejected earlier.
            if(s1.length() > 150)
                s1 = s1.substring(0,150);

            //Inserisco il movimento preferito
            mainFrame.inserisciMovimentoPreferito(conn,s1);

            //Ottengo l'ArrayList dei movimenti preferiti aggiornato
            ArrayList<String> movs = mainFrame.getMovimentiPreferiti(conn);

            //Chiudo la connessione al database
            conn.close();

            //Aggiorno il model
            MovimentoPreferitoModel model = (MovimentoPreferitoModel)table.getModel();
            // The list is reloaded from the database rather than edited locally, so the table
            // shows exactly what was stored.
            model.setMovimenti(movs);
            model.fireTableDataChanged();
        }
        else if(o.equals(buttonElimina))
        {
            //Ottengo la riga selezionata e controllo che sia stato selezionato qualcosa
            int selRow = table.getSelectedRow();

            if(selRow<0)
            {
                JOptionPane.showMessageDialog(this,
                        "Selezionare un movimento",
                        "Nessun movimento selezionato",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            //Converto l'indice di riga
            int modelRow = table.convertRowIndexToModel(selRow);

            //Ottengo il model
            MovimentoPreferitoModel model = (MovimentoPreferitoModel)table.getModel();
            // The row is identified by its description text, which is what gets passed to the
            // delete.
            String mov = model.getMovimenti().get(modelRow);

            //Creo la connessione al database ed elimino il movimento preferito
            Connection conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
            // If this or the reload throws, conn.close() below is skipped.
            mainFrame.eliminaMovimentoPreferito(conn,mov);

            //Ottengo la nuova lista dei movimenti preferiti e chiudo la connessione al database
            ArrayList<String> movs = mainFrame.getMovimentiPreferiti(conn);
            conn.close();

            //Aggiorno il model
            model.setMovimenti(movs);
            model.fireTableDataChanged();
        }
    }

    @Override
    /**
     * Funzione per l'aggancio dell'ActionListener
     * @param ae L'ActionEvent scatenato
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Every exception from the handlers, including SQLException, ends up in an error dialog.
        try {
            performAction(ae);
        } catch (Exception e) {
            Utils.showException(e, this);
        }
    }
}
