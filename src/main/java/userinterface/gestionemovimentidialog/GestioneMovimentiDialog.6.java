package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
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
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private Ditta ditta;
	private Cliente cliente;

	private JTable tableMovimenti;

	@SuppressWarnings("unchecked")
	public void createPreventivo(String note, float totale_fissato) throws HeadlessException, IOException {

		float totale = 0;
		float imponibileIVA = 0;
		float imponibileRA = 0;
		float imponibileNoIVA = 0;
		float tot_fis = totale_fissato;
		float totale_acconti = 0;

		int [] selRows = tableMovimenti.getSelectedRows();

		ArrayList<Movimento> movimenti = new ArrayList<Movimento>();
		
		float IVA;
		float contributo_previdenza;
		float ritenuta_acconto;
		float bollo;

		GregorianCalendar cal = new GregorianCalendar();
		
		// A positive totale_fissato means gross-up from a fixed total; otherwise totals are summed
		// from the selected movements.
		if(totale_fissato > 0) {

			for(int i = 0; i < selRows.length; i++) {
				// Selected rows are view indices; they must be converted before indexing the
				// model, or the wrong movements are taken when the table is sorted.
				int modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov = (Movimento) ((MovimentoTableModel)tableMovimenti.getModel()).getMovimenti().get(modelRow);
				movimenti.add(mov);

				if(mov.isAcconto()) {
					totale_acconti += mov.getImporto();
				}

				if(mov.getCodiceEsenzione()!=null && !mov.getCodiceEsenzione().isEmpty()) {
					// Exempt movements keep their own amount and only reduce what is left to
					// split. A negative remainder means the fixed total is too small.
					tot_fis = tot_fis - mov.getImporto();
					imponibileNoIVA += mov.getImporto();
				}

				if(tot_fis < 0) {
					JOptionPane.showMessageDialog(this, "L'importo dei movimenti supera l'importo totale impostato", "Errore", JOptionPane.ERROR_MESSAGE);
					return;
				}

			}

			if(totale_acconti > totale_fissato) {
				JOptionPane.showMessageDialog(this, "Gli acconti superano l'importo totale impostato", "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//Calcolo bollo
			if(imponibileNoIVA > 77.47f || (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) && totale_fissato > 77.47f)) {
				bollo = Utils.calcolaBollo(new GregorianCalendar());
			} else {
				bollo = 0;
			}

			// The stamp duty is taken out before the gross-up, so the fixed total already includes
			// it.
			tot_fis = tot_fis - bollo;

			float denominatore = 1f + (ditta.getPercentualePrevidenza()/100f);

			if(!Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
				denominatore += (ditta.getPercentualeIVA()/100f)+(ditta.getPercentualeIVA()*ditta.getPercentualePrevidenza()/10000f);
			}

			// Gross-up from a fixed total: the net is tot_fis divided by 1 + previdenza% (+ IVA%
			// on net and on previdenza). E.g. 1220 with 4% previdenza and 22% IVA gives
			// denominatore 1.2688 and about 961.54.
			float importo_movimento_indefinito = tot_fis/denominatore;
			// Rounds to cents through an Integer. Math.round(float) returns int, so amounts above
			// about 21 million overflow.
			importo_movimento_indefinito = (new Integer(Math.round(importo_movimento_indefinito*100))).floatValue()/100;

			contributo_previdenza = (importo_movimento_indefinito*ditta.getPercentualePrevidenza())/100;
			contributo_previdenza = (new Integer(Math.round(contributo_previdenza*100))).floatValue()/100;

			if(Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
				IVA = 0;
			} else {
				// IVA is charged on the net plus the previdenza contribution, matching the term
				// added to denominatore.
				IVA = importo_movimento_indefinito*(ditta.getPercentualeIVA()/100f+(ditta.getPercentualeIVA()*ditta.getPercentualePrevidenza()/10000f));
			}
			IVA = (new Integer(Math.round(IVA*100))).floatValue()/100;

			// No withholding for these two regimes, or when the client has no partita IVA. getPI()
			// must not be null here.
			if(ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE") || ditta.getRegimeFiscale().equals("NUOVI_MINIMI") || cliente.getPI().isEmpty()) {
				ritenuta_acconto = 0;
			} else {
				if(ditta.getPrevidenza().equals("SENZA_CASSA")) {
					// Without a fund (SENZA_CASSA) the withholding base includes the previdenza
					// contribution, hence the extra term over 1000000f.
					ritenuta_acconto = importo_movimento_indefinito*((ditta.getPercentualeBaseImponibileRitenutaAcconto()*ditta.getPercentualeRitenutaAcconto())/10000f+(ditta.getPercentualeBaseImponibileRitenutaAcconto()*ditta.getPercentualeRitenutaAcconto()*ditta.getPercentualePrevidenza())/1000000f);
				} else {
					ritenuta_acconto = importo_movimento_indefinito*((ditta.getPercentualeBaseImponibileRitenutaAcconto()*ditta.getPercentualeRitenutaAcconto())/10000f);
				}
			}
			ritenuta_acconto = (new Integer(Math.round(ritenuta_acconto*100))).floatValue()/100;

			for(int i = 0; i < movimenti.size(); i++) {
				Movimento mov = movimenti.get(i);
				// Only the first non-exempt, non-deposit movement gets the computed net; any
				// others keep their stored amounts. The exemption check tests null only, unlike
				// the non-empty check above.
				if(mov.getCodiceEsenzione()==null && !mov.isAcconto()) {
					// This changes the movement object held by the table model, not the database.
					mov.setImporto(importo_movimento_indefinito);
					break;
				}
			}

			totale = importo_movimento_indefinito+imponibileNoIVA;

		} else {

			for(int i = 0; i < selRows.length; i++) {
				int modelRow = tableMovimenti.convertRowIndexToModel(selRows[i]);
				Movimento mov = (Movimento) ((MovimentoTableModel)tableMovimenti.getModel()).getMovimenti().get(modelRow);
				movimenti.add(mov);

				if(mov.isAcconto()) {
					totale_acconti += mov.getImporto();
				} else {
					totale += mov.getImporto();
				}

				if(!mov.isAcconto()) {
					if(mov.getCodiceEsenzione()==null) {
						imponibileIVA += mov.getImporto();
						imponibileRA += mov.getImporto();
					} else {
						imponibileNoIVA += mov.getImporto();
						// This exemption code stays out of the withholding base but still counts
						// as non-taxable for the stamp duty.
						if(!mov.getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
							imponibileRA += mov.getImporto();
						}
					}
				}

			}

			if(totale_acconti > totale) {
				JOptionPane.showMessageDialog(this, "Gli acconti superano l'importo totale", "Errore", JOptionPane.ERROR_MESSAGE);
				return;
			}

			contributo_previdenza = (imponibileRA*ditta.getPercentualePrevidenza())/100;
			contributo_previdenza = (new Integer(Math.round(contributo_previdenza*100))).floatValue()/100;

			if(Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal)) {
				IVA = 0;
			} else {
				// In this path IVA is charged on the taxable amount plus previdenza.
				imponibileIVA += contributo_previdenza;
				IVA = (imponibileIVA*ditta.getPercentualeIVA())/100f;
				IVA = (new Integer(Math.round(IVA*100))).floatValue()/100;
			}

			if(ditta.getRegimeFiscale().equals("INIZIATIVE_PRODUTTIVE") || ditta.getRegimeFiscale().equals("NUOVI_MINIMI") || cliente.getPI().isEmpty()) {

				ritenuta_acconto = 0;

			} else {

				float baseImponibileRA;
				if(ditta.getPrevidenza().equals("SENZA_CASSA")) {
					baseImponibileRA = ((imponibileRA+contributo_previdenza)*ditta.getPercentualeBaseImponibileRitenutaAcconto())/100f;
				} else {
					baseImponibileRA = (imponibileRA*ditta.getPercentualeBaseImponibileRitenutaAcconto())/100f;	
				}
				// The withholding base is rounded to cents before the rate is applied, so the
				// result can differ by a cent from rounding once.
				baseImponibileRA = (new Integer(Math.round(baseImponibileRA*100))).floatValue()/100;

				ritenuta_acconto = (baseImponibileRA*ditta.getPercentualeRitenutaAcconto())/100f;
				ritenuta_acconto = (new Integer(Math.round(ritenuta_acconto*100))).floatValue()/100;

			}
			
			//Calcolo bollo
			if(imponibileNoIVA > 77.47f || (Utils.isRegimeFiscaleSenzaIVA(ditta.getRegimeFiscale(), cal) && totale > 77.47f)) {
				bollo = Utils.calcolaBollo(new GregorianCalendar());
			} else {
				bollo = 0;
			}

		}

		boolean ok;
		// The file name depends only on the company and the client, so a new quote overwrites the
		// previous one for the same pair.
		String path = "tmp" + File.separator + "Preventivo_" + ditta.getPI() + "_" + cliente.getCF() + ".pdf";
		String rf = ditta.getRegimeFiscale();
		if(rf.equals("INIZIATIVE_PRODUTTIVE")) {
			ok = generaPDFPreventivoNuoveIniziative(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		} else if(rf.equals("MINIMI")) {

			ok = generaPDFPreventivoExMinimi(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		} else if(rf.equals("NUOVI_MINIMI")) {
			ok = generaPDFPreventivoNuoviMinimi(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		} else {
			ok = generaPDFPreventivoOrdinario(path, movimenti, IVA, ritenuta_acconto, contributo_previdenza, totale, bollo, note);
		}

		// The generators report their own errors, so a failure just returns.
		if(!ok) {
			return;
		}

		JOptionPane.showMessageDialog(this, "Preventivo generato correttamente", "Preventivo generato", JOptionPane.INFORMATION_MESSAGE);

		Desktop desktop = null;
		boolean canOpenFile = false;

		File f = null;

		//first check if Desktop is supported by Platform or not
		if(Desktop.isDesktopSupported()){
			desktop = Desktop.getDesktop();
			canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
		}

		// Opening the PDF is optional; without desktop OPEN support the file is only written.
		if(canOpenFile){

			try {
				f = new File(path).getCanonicalFile();
				desktop.open(f);

			} catch (IOException e) {

				// f is still null if getCanonicalFile threw.
				Utils.showFileNotOpened(this, f);

			}
		}

	}

	private void cambiaImportoMovimento(Connection conn, Movimento mov, float importo) throws SQLException {

		// Movements have no id column; they are matched by date, description and party keys. The
		// client PI comes from the dialog's client, not from the movement.
		String sql = "UPDATE MOVIMENTO SET IMPORTO=? WHERE DATA=? AND DESCRIZIONE=? AND CF_CLIENTE=? AND PI_CLIENTE=? AND PI_DITTA=?";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.clearParameters();
		statement.setFloat(1, importo);
		statement.setDate(2, new java.sql.Date(mov.getData().getTimeInMillis()));
		statement.setString(3, mov.getDescrizione());
		statement.setString(4, mov.getCFCliente());
		statement.setString(5, cliente.getPI());
		statement.setString(6, mov.getPIDitta());
		statement.executeUpdate();
		statement.close();

	}
	
	/**
	 * Returns normally even on a duplicate number; the violation is only shown to the user, so
	 * callers cannot tell whether the row was inserted.
	 */
	private void insertNewAvvisoFattura(Connection conn, int num, GregorianCalendar cal, float tot, float IVA, float perc_iva, float ritenuta_acconto, float contributo_previdenza, float bollo, String mod_pagam, String banca, String iban, String note, boolean esigibilita_differita, float totale_fissato) throws SQLException {
		String sql = "INSERT INTO AVVISO_FATTURA (NUMERO, PI_DITTA, ID_DITTA, CF_CLIENTE, PI_CLIENTE, ID_CLIENTE, ANNO, DATA, IMPORTO_TOTALE, IVA, RITENUTA_ACCONTO, CONTRIBUTO_PREVIDENZA, PERCENTUALE_IVA, PERCENTUALE_RITENUTA_ACCONTO, PERCENTUALE_PREVIDENZA, BOLLO, MODALITA_PAGAMENTO, BANCA, IBAN, NOTE, ESIGIBILITA_DIFFERITA, TOTALE_FISSATO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.clearParameters();
		statement.setInt(1, num);
		statement.setString(2, ditta.getPI());
		statement.setInt(3, ditta.getID());
		statement.setString(4, cliente.getCF());
		statement.setString(5, cliente.getPI());
		statement.setInt(6, cliente.getID());
		statement.setInt(7, cal.get(GregorianCalendar.YEAR));
		statement.setDate(8, new java.sql.Date(cal.getTimeInMillis()));
		statement.setFloat(9, tot);
		statement.setFloat(10, IVA);
		statement.setFloat(11, ritenuta_acconto);
		statement.setFloat(12, contributo_previdenza);
		statement.setFloat(13, perc_iva);
		statement.setFloat(14, ditta.getPercentualeRitenutaAcconto());
		statement.setFloat(15, ditta.getPercentualePrevidenza());
		statement.setFloat(16, bollo);
		statement.setString(17, mod_pagam);
		statement.setString(18, banca);
		statement.setString(19, iban);
		// Empty notes are stored as NULL, not as an empty string.
		if(Utils.isNullOrEmpty(note)) {
			statement.setNull(20, java.sql.Types.VARCHAR);
		} else {
			statement.setString(20, note);
		}
		statement.setBoolean(21, esigibilita_differita);
		// A negative totale_fissato is stored as NULL, meaning no fixed total.
		if(totale_fissato < 0) {
			statement.setNull(22, java.sql.Types.FLOAT);
		} else {
			statement.setFloat(22, totale_fissato);
		}
		try {
			statement.executeUpdate();
		} catch(SQLIntegrityConstraintViolationException e) {
			Utils.printException(e);
			Utils.showAvvisiFatturaDuplicati(this, num, ditta.getPI());
		}
		statement.close();
	}

}
