package userinterface.gestionemovimentidialog.movimentinonpagatidialog;

import javax.swing.JTable;

import utils.Utils;

/**
 * Classe implementante Runnable per il pack delle colonne della tabella.
 */
public class TableRefresher implements Runnable{

    //Riferimento al MovimentiNonPagatiDialog
    private MovimentiNonPagatiDialog dialog;

    //Riferimento alla JTable
    private JTable table;

    public TableRefresher(MovimentiNonPagatiDialog mnpd, JTable t)
    {
        dialog = mnpd;
        table = t;
    }

    //Invoca la funzione per il packing delle colonne. In caso di eccezioni mostra all'utente
    //il messaggio di eccezione
    @Override
    public void run()
    {
        try {
            // Intended to run through invokeLater after the model changes, so columns are sized
            // once the table has its new rows.
            Utils.packColumns(table, 1);
        } catch (Exception e) {
            // Any failure is shown to the user with the dialog as parent instead of propagating.
            Utils.showException(e, dialog);
        }
    }


}
