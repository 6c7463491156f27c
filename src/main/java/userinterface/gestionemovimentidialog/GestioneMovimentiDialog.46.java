package userinterface.gestionemovimentidialog;
import com.google.zxing.WriterException;

import components.AvvisoFattura;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import components.NotaDiCredito;
import components.NotaDiDebito;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import userinterface.fatturaelettronicadialog.FatturaElettronicaDialog;
import userinterface.gestionemovimentidialog.generapreventivodialog.GeneraPreventivoDialog;
import userinterface.gestionemovimentidialog.inserisciavvisofatturadialog.InserisciAvvisoFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscifatturadialog.InserisciFatturaDialog;
import userinterface.gestionemovimentidialog.inseriscimovimentodialog.InserisciMovimentoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadicreditodialog.InserisciNotaDiCreditoDialog;
import userinterface.gestionemovimentidialog.inseriscinotadidebitodialog.InserisciNotaDiDebitoDialog;
import userinterface.gestionemovimentidialog.movimentinonpagatidialog.MovimentiNonPagatiDialog;
import userinterface.gestionemovimentidialog.totaliclientedialog.TotaliClienteDialog;

import utils.Consts;
import utils.Utils;

/**
 *
 * <p>
 * La finestra su cui l'utente compie tutte le operazioni di gestione dei movimenti, delle fatture, delle note di credito, delle note di debito e degli avvisi di fatture.
 * </p>
 * <p>
 * L'utente può generare nuovi movimenti di prestazione.
 * </p>
 */

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener{
	private Ditta ditta;
	private Cliente cliente;

	private JTable tableMovimenti;
	private JTable tableAvvisiFattura;
	private JTable tableNoteDiCredito;
	private JTable tableNoteDiDebito;
	private JTable tableFatture;
	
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
	 * Single dispatcher for every menu item, popup item and the year combo: the event source is
	 * compared against each field, and each menu item and its popup twin run the same branch.
	 * Every database branch opens its own connection, does all its work on it, then commits and
	 * closes before touching the table models, so the tables are refreshed only from data read
	 * inside that same unit of work.
	 */
	private void performAction(ActionEvent ae) throws SQLException, HeadlessException, IOException, WriterException{
		Object o=ae.getSource();

		// Changing the year reloads only the tables filtered by year; movimenti and avvisi di
		// fattura are left as they are.
		if(o.equals(comboAnnoFatture)){
			refreshTableNoteDiCredito();
			refreshTableNoteDiDebito();
			refreshTableFatture();
		}
		else if(o.equals(itemAggiungiMovimento) || o.equals(itemPopupAggiungiMovimento)){
			InserisciMovimentoDialog imDialog=new InserisciMovimentoDialog(this);
			imDialog.initialize(cliente.getDenominazione());
		}
		else if(o.equals(itemEliminaMovimenti) || o.equals(itemPopupEliminaMovimenti)){
			// Selected rows are view indices; each one must go through convertRowIndexToModel
			// before indexing the model list, otherwise a sorted or filtered table would hand back
			// the wrong movimento.
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti che si intendono eliminare", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int resp;
			// With a single row the confirmation names the movimento and its date; with several
			// rows only the count is shown.
			if(selRows.length==1){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[0]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				GregorianCalendar cal=mov.getData();
				// Calendar.MONTH is zero-based, so it indexes ARRAY_MESI directly: January gives 0
				// and picks the first entry.
				resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare il movimento\n\n'"+mov.getDescrizione()+"'\n\ndel "+cal.get(GregorianCalendar.DAY_OF_MONTH)+" "+Consts.ARRAY_MESI[cal.get(GregorianCalendar.MONTH)]+" "+cal.get(GregorianCalendar.YEAR)+" : continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			}
			else{
				resp=JOptionPane.showConfirmDialog(this, "Stanno per essere eliminati "+selRows.length+" movimenti: continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			}

			// Only an explicit No aborts; closing the confirmation dialog returns a different
			// value and the deletion goes ahead.
			if(resp==JOptionPane.NO_OPTION) return;

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				GregorianCalendar cal=mov.getData();
				// Deletions run one at a time; the first failure stops the loop, and the commit in
				// the catch keeps whatever rows were already deleted, so a partial deletion is
				// possible.
				try{
					deleteMovimento(conn, mov);
				}
				catch(SQLException e){
					Utils.printException(e);
					JOptionPane.showMessageDialog(this, "Errore durante l'eliminazione del movimento\n\n'"+mov.getDescrizione()+"'\n\ndel "+cal.get(GregorianCalendar.DAY_OF_MONTH)+" "+Consts.ARRAY_MESI[cal.get(GregorianCalendar.MONTH)]+" "+cal.get(GregorianCalendar.YEAR), "Errore", JOptionPane.ERROR_MESSAGE);
					conn.commit();
					conn.close();
					return;
				}
			}

			// The list is reloaded before the commit, on the same connection, so it already
			// reflects the deletions just made.
			ArrayList<Movimento> movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel model=(MovimentoTableModel) tableMovimenti.getModel();
			model.setMovimenti(movimenti);
			model.fireTableDataChanged();
			// Column widths are recomputed after every data change because the content may now be
			// wider or narrower.
			Utils.packColumns(tableMovimenti, 1);

			if(selRows.length==1){
				JOptionPane.showMessageDialog(this, "Movimento eliminato correttamente", "Movimento eliminato correttamente", JOptionPane.INFORMATION_MESSAGE);
			}
			else{
				JOptionPane.showMessageDialog(this, "Movimenti eliminati correttamente", "Movimenti eliminati correttamente", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if(o.equals(itemCreaPreventivo) || o.equals(itemPopupCreaPreventivo)){
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nel preventivo", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Acconto movimenti cannot go into a preventivo; a single acconto in the selection
			// blocks the whole operation before the dialog opens.
			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				if(mov.isAcconto()){
					JOptionPane.showMessageDialog(this, "Non è possibile inserire movimenti di tipo 'acconto' in un preventivo", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// The new dialog receives only the ditta; the selected movimenti are not passed here,
			// so they are read from this dialog after the check above.
			GeneraPreventivoDialog gpd=new GeneraPreventivoDialog(this);
			gpd.initialize(ditta);
		}
		else if(o.equals(itemCreaAvvisoFattura) || o.equals(itemPopupCreaAvvisoFattura)){
			int[] selRows=tableMovimenti.getSelectedRows();
			// Unlike preventivo and note, avvisi di fattura accept acconto movimenti: there is no
			// acconto check here.
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nell'avviso di fattura", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			InserisciAvvisoFatturaDialog iafd=new InserisciAvvisoFatturaDialog(this);
			iafd.initialize(ditta);
		}
		else if(o.equals(itemCreaNotaDiCredito) || o.equals(itemPopupCreaNotaDiCredito)){
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nella nota di credito", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Note di credito, like note di debito, reject acconto movimenti.
			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				if(mov.isAcconto()){
					JOptionPane.showMessageDialog(this, "Non è possibile inserire movimenti di tipo 'acconto' in una nota di credito", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// Besides the movimenti, a nota di credito needs one fattura to link to; only the
			// first selected fattura row is used.
			selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura a cui collegare la nota di credito", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// selRows now holds rows of the fatture table, so the conversion must go through
			// tableFatture.
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura fattura=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			InserisciNotaDiCreditoDialog indcd=new InserisciNotaDiCreditoDialog(this);
			indcd.initialize(ditta, fattura);
		}
		else if(o.equals(itemCreaNotaDiDebito) || o.equals(itemPopupCreaNotaDiDebito)){
			int[] selRows=tableMovimenti.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nella nota di debito", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}
			for(int i=0;i<selRows.length;i++){
				int modelRow=tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov=((MovimentoTableModel) tableMovimenti.getModel()).getMovimenti().get(modelRow);
				if(mov.isAcconto()){
					JOptionPane.showMessageDialog(this, "Non è possibile inserire movimenti di tipo 'acconto' in una nota di debito", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura a cui collegare la nota di debito", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura fattura=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			InserisciNotaDiDebitoDialog inddd=new InserisciNotaDiDebitoDialog(this);
			inddd.initialize(ditta, fattura);
		}
		else if(o.equals(itemCreaFatturaDaMovimenti) ||
				o.equals(itemPopupCreaFatturaDaMovimenti) ||
				o.equals(itemCreaFatturaDaAvvisoFattura) ||
				o.equals(itemPopupCreaFatturaDaAvvisoFattura)){
			int[] selRows;
			int modelRow;
			// Both creation paths open the same dialog: from movimenti it gets a null avviso, from
			// an avviso it gets that avviso to convert.
			if(o.equals(itemCreaFatturaDaMovimenti) || o.equals(itemPopupCreaFatturaDaMovimenti)){
				selRows=tableMovimenti.getSelectedRows();
				if(selRows.length==0){
					JOptionPane.showMessageDialog(this, "Selezionare i movimenti da inserire nella fattura", "Nessun movimento selezionato", JOptionPane.ERROR_MESSAGE);
					return;
				}
				InserisciFatturaDialog ifd=new InserisciFatturaDialog(this);
				ifd.initialize(null, ditta);
			}
			else{
				// Only the first selected avviso is converted, even if more are selected.
				selRows=tableAvvisiFattura.getSelectedRows();
				if(selRows.length==0){
					JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da convertire in fattura", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
					return;
				}
				modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
				AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);
				InserisciFatturaDialog ifd=new InserisciFatturaDialog(this);
				ifd.initialize(af, ditta);
			}
		}
		else if(o.equals(itemEliminaAvvisoFattura) || o.equals(itemPopupEliminaAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura che si vuole eliminare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);
			
			int numero=af.getNumero();
			int anno=af.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Numbering is per year and only the highest number in that year may be deleted, so
			// the sequence stays without gaps. For example, with 1..5 in a year only number 5
			// passes the check.
			int max=getMaxNumAvvisoFattura(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "L'avviso di fattura numero "+numero+" dell'anno "+anno+" non può essere eliminato.\n\nÈ possibile eliminare solo l'ultimo avviso di fattura inserito nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				// Every early exit after the connection is opened commits and closes it, so no
				// branch leaves a connection open.
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare l'avviso di fattura numero "+af.getNumero()+"/"+af.getAnno()+": continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only an explicit No aborts; closing the dialog continues to the second question.
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questo avviso di fattura?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than Yes, including closing the dialog, keeps the movimenti and
			// only unlinks them.
			boolean ok=resp==JOptionPane.YES_OPTION;

			// The movimenti are read before the avviso is deleted, because the link to the avviso
			// is needed to find them.
			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			// Vado a cancellare o a scollegare tutti i movimenti di questo avviso di fattura
			int len=movimenti.size();

			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaAvvisoFattura(conn, mov);
				}
			}

			// Vado a cancellare l'avviso di fattura
			deleteAvvisoFattura(conn, af);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<AvvisoFattura> avvisiFattura=getAvvisiFatturaFromDB(conn);
			movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			AvvisoFatturaTableModel avvisoFatturaModel=(AvvisoFatturaTableModel) tableAvvisiFattura.getModel();
			avvisoFatturaModel.setAvvisiFattura(avvisiFattura);
			// The movimenti attached to each avviso are rebuilt after the new list is set and
			// before the change is fired, so the repaint sees consistent data.
			storeMovimentiInAvvisiFattura();
			avvisoFatturaModel.fireTableDataChanged();
			Utils.packColumns(tableAvvisiFattura, 1);

			JOptionPane.showMessageDialog(this, "Avviso di fattura eliminato correttamente", "Avviso di fattura eliminato", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailAvvisoFattura) || o.equals(itemPopupEmailAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da inviare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Read-only branches still commit before close, matching the pattern used everywhere
			// else in this method.
			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			// Sending happens after the connection is closed, so no database resource is held
			// during the export or send.
			inviaAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaPDFAvvisoFattura) || o.equals(itemPopupEsportaPDFAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da stampare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaPDFAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaDOCXAvvisoFattura) || o.equals(itemPopupEsportaDOCXAvvisoFattura)){
			int[] selRows=tableAvvisiFattura.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare l'avviso di fattura da stampare", "Nessun avviso di fattura selezionato", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableAvvisiFattura.convertRowIndexToModel(selRows[0]);
			AvvisoFattura af=((AvvisoFatturaTableModel) tableAvvisiFattura.getModel()).getAvvisiFattura().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaDOCXAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEliminaNotaDiCredito) || o.equals(itemPopupEliminaNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito che si vuole eliminare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);
			
			int numero=ndc.getNumero();
			int anno=ndc.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Same per-year rule as for avvisi: only the last nota di credito of its year can be
			// deleted.
			int max=getMaxNumNotaDiCredito(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "La nota di credito numero "+numero+" dell'anno "+anno+" non può essere eliminata.\n\nÈ possibile eliminare solo l'ultima nota di credito inserita nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare la nota di credito numero "+ndc.getNumero()+"/"+ndc.getAnno()+": continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questa nota di credito?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			boolean ok=resp==JOptionPane.YES_OPTION;

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			// Vado a cancellare o a scollegare tutti i movimenti di questa nota di credito
			int len=movimenti.size();

			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaNotaDiCredito(conn, mov);
				}
			}

			// Vado a cancellare la nota di credito
			deleteNotaDiCredito(conn, ndc);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<NotaDiCredito> noteDiCredito=getNoteDiCreditoFromDB(conn);
			movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			NotaDiCreditoTableModel noteDiCreditoModel=(NotaDiCreditoTableModel) tableNoteDiCredito.getModel();
			noteDiCreditoModel.setNoteDiCredito(noteDiCredito);
			noteDiCreditoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiCredito, 1);

			JOptionPane.showMessageDialog(this, "Nota di credito eliminata correttamente", "Nota di credito eliminata", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailNotaDiCredito) || o.equals(itemPopupEmailNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito da inviare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			conn.commit();
			conn.close();

			inviaNotaDiCredito(ndc, movimenti);
		}
		else if(o.equals(itemEsportaPDFNotaDiCredito) || o.equals(itemPopupEsportaPDFNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito da stampare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			conn.commit();
			conn.close();

			esportaPDFNotaDiCredito(ndc, movimenti);
		}
		else if(o.equals(itemEsportaDOCXNotaDiCredito) || o.equals(itemPopupEsportaDOCXNotaDiCredito)){
			int[] selRows=tableNoteDiCredito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di credito da stampare", "Nessuna nota di credito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiCredito.convertRowIndexToModel(selRows[0]);
			NotaDiCredito ndc=((NotaDiCreditoTableModel) tableNoteDiCredito.getModel()).getNoteDiCredito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiCredito(conn, ndc);

			conn.commit();
			conn.close();

			esportaDOCXNotaDiCredito(ndc, movimenti);
		}
		else if(o.equals(itemEliminaNotaDiDebito) || o.equals(itemPopupEliminaNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito che si vuole eliminare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);
			
			int numero=ndd.getNumero();
			int anno=ndd.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Same per-year rule for note di debito.
			int max=getMaxNumNotaDiDebito(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "La nota di debito numero "+numero+" dell'anno "+anno+" non può essere eliminata.\n\nÈ possibile eliminare solo l'ultima nota di debito inserita nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare la nota di debito numero "+ndd.getNumero()+"/"+ndd.getAnno()+": continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questa nota di debito?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			boolean ok=resp==JOptionPane.YES_OPTION;

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			// Vado a cancellare o a scollegare tutti i movimenti di questa nota di debito
			int len=movimenti.size();

			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaNotaDiDebito(conn, mov);
				}
			}

			// Vado a cancellare la nota di debito
			deleteNotaDiDebito(conn, ndd);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<NotaDiDebito> noteDiDebito=getNoteDiDebitoFromDB(conn);
			movimenti=getMovimentiFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			NotaDiDebitoTableModel noteDiDebitoModel=(NotaDiDebitoTableModel) tableNoteDiDebito.getModel();
			noteDiDebitoModel.setNoteDiDebito(noteDiDebito);
			noteDiDebitoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiDebito, 1);

			JOptionPane.showMessageDialog(this, "Nota di debito eliminata correttamente", "Nota di debito eliminata", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailNotaDiDebito) || o.equals(itemPopupEmailNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito da inviare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			conn.commit();
			conn.close();

			inviaNotaDiDebito(ndd, movimenti);
		}
		else if(o.equals(itemEsportaPDFNotaDiDebito) || o.equals(itemPopupEsportaPDFNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito da stampare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			conn.commit();
			conn.close();

			esportaPDFNotaDiDebito(ndd, movimenti);
		}
		else if(o.equals(itemEsportaDOCXNotaDiDebito) || o.equals(itemPopupEsportaDOCXNotaDiDebito)){
			int[] selRows=tableNoteDiDebito.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la nota di debito da stampare", "Nessuna nota di debito selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableNoteDiDebito.convertRowIndexToModel(selRows[0]);
			NotaDiDebito ndd=((NotaDiDebitoTableModel) tableNoteDiDebito.getModel()).getNoteDiDebito().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInNotaDiDebito(conn, ndd);

			conn.commit();
			conn.close();

			esportaDOCXNotaDiDebito(ndd, movimenti);
		}
		else if(o.equals(itemEliminaFattura) || o.equals(itemPopupEliminaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura che si vuole eliminare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			
			int numero=f.getNumero();
			int anno=f.getAnno();

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			// Same per-year rule for fatture; the confirmation text also warns that linked note di
			// credito and di debito go with it.
			int max=getMaxNumFattura(conn, anno);

			if(numero<max){
				JOptionPane.showMessageDialog(this, "La fattura numero "+numero+" dell'anno "+anno+" non può essere eliminata.\n\nÈ possibile eliminare solo l'ultima fattura inserita nell'anno in questione.", "Errore", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			int resp=JOptionPane.showConfirmDialog(this, "Si sta per eliminare la fattura numero "+f.getNumero()+"/"+f.getAnno()+".\nVerranno eliminate anche le eventuali note di credito e note di debito collegate a questa fattura: continuare?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(resp==JOptionPane.NO_OPTION){
				conn.commit();
				conn.close();
				return;
			}

			resp=JOptionPane.showConfirmDialog(this, "Eliminare anche i movimenti inseriti in questa fattura?", "Richiesta conferma", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			boolean ok=resp==JOptionPane.YES_OPTION;

			// All movimenti of the fattura are read first, because both loops below depend on
			// their link to it.
			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			// Vado a cancellare o a scollegare tutti i movimenti di questa fattura
			int len=movimenti.size();

			// A numero avviso greater than zero marks a fattura created from an avviso. Only when
			// the movimenti are also being deleted are they first unlinked from that avviso, and
			// then the avviso itself is deleted by number, fattura year and ditta PI.
			if(ok && f.getNumeroAvvisoFattura()>0){
				for(int i=0;i<len;i++){
					Movimento mov=movimenti.get(i);
					deleteMovimentoDaAvvisoFattura(conn, mov);
				}

				// Cancello anche l'avviso di fattura corrispondente
				deleteAvvisoFattura(conn, f.getNumeroAvvisoFattura(), f.getAnno(), ditta.getPI());
			}

			// This loop runs in every case: it deletes the movimenti, or with No just unlinks them
			// from the fattura and leaves any avviso intact.
			for(int i=0;i<len;i++){
				Movimento mov=movimenti.get(i);
				if(ok){
					deleteMovimento(conn, mov);
				}
				else{
					deleteMovimentoDaFattura(conn, mov);
				}
			}

			// Vado a cancellare la fattura
			deleteFattura(conn, f);

			// Vado a prendere tutte le informazioni per ricostruire la finestra
			ArrayList<Fattura> fatture=getFattureFromDB(conn);
			ArrayList<AvvisoFattura> avvisiFattura=getAvvisiFatturaFromDB(conn);
			movimenti=getMovimentiFromDB(conn);
			ArrayList<NotaDiCredito> noteDiCredito=getNoteDiCreditoFromDB(conn);
			ArrayList<NotaDiDebito> noteDiDebito=getNoteDiDebitoFromDB(conn);

			conn.commit();
			conn.close();

			MovimentoTableModel movimentiModel=(MovimentoTableModel) tableMovimenti.getModel();
			movimentiModel.setMovimenti(movimenti);
			movimentiModel.fireTableDataChanged();
			Utils.packColumns(tableMovimenti, 1);

			AvvisoFatturaTableModel avvisoFatturaModel=(AvvisoFatturaTableModel) tableAvvisiFattura.getModel();
			avvisoFatturaModel.setAvvisiFattura(avvisiFattura);
			storeMovimentiInAvvisiFattura();
			avvisoFatturaModel.fireTableDataChanged();
			Utils.packColumns(tableAvvisiFattura, 1);

			NotaDiCreditoTableModel noteDiCreditoModel=(NotaDiCreditoTableModel) tableNoteDiCredito.getModel();
			noteDiCreditoModel.setNoteDiCredito(noteDiCredito);
			noteDiCreditoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiCredito, 1);

			NotaDiDebitoTableModel noteDiDebitoModel=(NotaDiDebitoTableModel) tableNoteDiDebito.getModel();
			noteDiDebitoModel.setNoteDiDebito(noteDiDebito);
			noteDiDebitoModel.fireTableDataChanged();
			Utils.packColumns(tableNoteDiDebito, 1);

			FatturaTableModel fattureModel=(FatturaTableModel) tableFatture.getModel();
			fattureModel.setFatture(fatture);
			// The movimenti attached to each fattura are rebuilt between setFatture and
			// fireTableDataChanged, as is done for avvisi.
			storeMovimentiInFatture();
			fattureModel.fireTableDataChanged();
			Utils.packColumns(tableFatture, 1);

			JOptionPane.showMessageDialog(this, "Fattura eliminata correttamente", "Fattura eliminata", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(o.equals(itemEmailFattura) || o.equals(itemPopupEmailFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura da inviare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			conn.commit();
			conn.close();

			inviaFattura(f, movimenti);
		}
		else if(o.equals(itemEsportaPDFFattura) || o.equals(itemPopupEsportaPDFFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura da stampare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			conn.commit();
			conn.close();

			esportaPDFFattura(f, movimenti);
		}
		else if(o.equals(itemEsportaDOCXFattura) || o.equals(itemPopupEsportaDOCXFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura da stampare", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");

			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);

			ArrayList<Movimento> movimenti=getMovimentiInFattura(conn, f);

			conn.commit();
			conn.close();

			esportaDOCXFattura(f, movimenti);
		}
		else if(o.equals(itemEmailAvvisoFatturaDaFattura) || o.equals(itemPopupEmailAvvisoFatturaDaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole inviare l'avviso di fattura corrispondente", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			// A null result means the fattura has no avviso di fattura; the branch reports it and
			// closes the connection before returning.
			AvvisoFattura af=getAvvisoFatturaInFattura(conn, f);
			
			if(af==null){
				JOptionPane.showMessageDialog(this, "La fattura selezionata non ha alcun avviso di fattura corrispondente", "Nessun avviso fattura corrispondente", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			inviaAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaPDFAvvisoFatturaDaFattura) || o.equals(itemPopupEsportaPDFAvvisoFatturaDaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole stampare l'avviso di fattura corrispondente", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			AvvisoFattura af=getAvvisoFatturaInFattura(conn, f);
			
			if(af==null){
				JOptionPane.showMessageDialog(this, "La fattura selezionata non ha alcun avviso di fattura corrispondente", "Nessun avviso fattura corrispondente", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaPDFAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemEsportaDOCXAvvisoFatturaDaFattura) || o.equals(itemPopupEsportaDOCXAvvisoFatturaDaFattura)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole stampare l'avviso di fattura corrispondente", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			AvvisoFattura af=getAvvisoFatturaInFattura(conn, f);
			
			if(af==null){
				JOptionPane.showMessageDialog(this, "La fattura selezionata non ha alcun avviso di fattura corrispondente", "Nessun avviso fattura corrispondente", JOptionPane.ERROR_MESSAGE);
				conn.commit();
				conn.close();
				return;
			}

			ArrayList<Movimento> movimenti=getMovimentiInAvvisoFattura(conn, af);

			conn.commit();
			conn.close();

			esportaDOCXAvvisoFattura(af, movimenti);
		}
		else if(o.equals(itemCreaFatturaElettronica) || o.equals(itemPopupCreaFatturaElettronica)){
			int[] selRows=tableFatture.getSelectedRows();
			if(selRows.length==0){
				JOptionPane.showMessageDialog(this, "Selezionare la fattura di cui si vuole generare la versione elettronica", "Nessuna fattura selezionata", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only the first selected fattura is handed to the electronic invoice dialog.
			int modelRow=tableFatture.convertRowIndexToModel(selRows[0]);
			Fattura f=((FatturaTableModel) tableFatture.getModel()).getFatture().get(modelRow);
			FatturaElettronicaDialog fed=new FatturaElettronicaDialog(this);
			fed.initialize(f);
		}
		else if(o.equals(itemMovimentiNonPagati)){
			// These dialogs need no selection; they work on the whole ditta and cliente of this
			// window.
			MovimentiNonPagatiDialog mnpd=new MovimentiNonPagatiDialog(this);
			mnpd.initialize(ditta, cliente);
		}
		else if(o.equals(itemTotali)){
			TotaliClienteDialog tcd=new TotaliClienteDialog(this);
			tcd.initialize(ditta, cliente);
		}
	}
}
