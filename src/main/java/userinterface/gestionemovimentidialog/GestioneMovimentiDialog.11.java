package userinterface.gestionemovimentidialog;

import components.Cliente;
import components.Ditta;
import components.Movimento;
import components.NotaDiCredito;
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
import java.util.ArrayList;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import userinterface.inviomail.InvioMailDialog;
import userinterface.mainframe.MainFrame;
import utils.DocxFilter;
import utils.MyFileView;
import utils.PDFFilter;
import utils.Utils;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener
{
	private MainFrame mainFrame;
	private Ditta ditta;
	private Cliente cliente;

	/**
	 * Exports a credit note to a PDF chosen by the user. It loads the firm and client rows linked
	 * to the note, asks for a target path, picks the layout from the firm's tax regime, then tries
	 * to open the result.
	 */
	private void esportaPDFNotaDiCredito(NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException
	{
		Connection conn = null;
		Ditta d = null;
		Cliente c = null;
		// Firm and client data are read from the _PERIOD tables by the IDs stored in the note, not
		// taken from the dialog's current ditta and cliente.
		String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
		String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
		try
		{
			// This is an embedded Derby database opened by name, so it resolves against the Derby
			// system directory, usually the working directory.
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Genero la ditta relativa alla nota di credito ndc
			PreparedStatement statement = conn.prepareStatement(query1);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDDitta());
			ResultSet result = statement.executeQuery();
			// At most one row is expected for the ID. When no row exists, d stays null and the
			// code after the query relies on d being set.
			if (result.next())
			{
				String PI = result.getString("PARTITA_IVA");
				String denominazione = result.getString("DENOMINAZIONE");
				String sottotitolo = result.getString("SOTTOTITOLO");
				// Each wasNull call refers only to the column read just before it, so every check
				// must stay right after its own getString or getFloat.
				if (result.wasNull())
					sottotitolo = null;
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
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String sito = result.getString("SITO_WEB");
				if (result.wasNull())
					sito = null;
				String banca = result.getString("BANCA");
				String iban = result.getString("IBAN");
				String banca2 = result.getString("BANCA2");
				if (result.wasNull())
					banca2 = null;
				String iban2 = result.getString("IBAN2");
				if (result.wasNull())
					iban2 = null;
				String previdenza = result.getString("PREVIDENZA");
				// PERC_PREVIDENZA gets no wasNull check, so a NULL here arrives in Ditta as 0.
				float perc_prev = result.getFloat("PERC_PREVIDENZA");
				String regime_fiscale = result.getString("REGIME_FISCALE");
				float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
				// A NULL percentage becomes -1 because getFloat returns 0 for NULL, and 0 is a
				// valid rate; code reading Ditta can therefore tell "not set" (-1) apart from
				// "zero percent" (0).
				if (result.wasNull())
					perc_rit_acc = -1;
				float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_base_imp_rit_acc = -1;
				float perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull())
					perc_iva = -1;
				boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
				d = new Ditta(denominazione,
									  sottotitolo,
									  nome,
									  cognome,
									  CF,
									  PI,
									  indirizzo,
									  comune,
									  provincia,
									  CAP,
									  telefono,
									  fax,
									  email,
									  sito,
									  banca,
									  iban,
									  banca2,
									  iban2,
									  previdenza,
									  perc_prev,
									  regime_fiscale,
									  perc_rit_acc,
									  perc_base_imp_rit_acc,
									  perc_iva,
									  bollo_virtuale,
									  ndc.getIDDitta());
			}
			
			statement = conn.prepareStatement(query2);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDCliente());
			result = statement.executeQuery();
			// As with the firm, a missing client row leaves c null, and that null is then handed
			// on to the generators.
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
					telefono = null;
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
				if (result.wasNull())
					codice_univoco_fe = null;
				// The third argument comes from the dialog's own ditta field rather than from the
				// row just read into d, so the client carries the VAT number of the firm the
				// dialog was opened for.
				c = new Cliente(denominazione,
										CF,
										ditta.getPI(),
										PI,
										indirizzo,
										comune,
										provincia,
										CAP,
										telefono,
										fax,
										email,
										codice_univoco_fe,
										ndc.getIDCliente());
			}
			
			statement.close();
			result.close();
		}
		finally
		{
			if (c == null)
				if (conn != null)
				{
					conn.commit();
					conn.close();
				}
		}
		final MyFileView mfv = new MyFileView();
		// The chooser opens in the working directory, accepts only files matching the PDF filter,
		// and allows a single selection.
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new PDFFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Example of the suggested name: firm VAT number 01234567890, note number 5, year 2023
		// gives "Nota_Di_Credito_01234567890_5_2023.pdf".
		chooser.setSelectedFile(new File("Nota_Di_Credito_" + ditta.getPI() + "_" + ndc.getNumero() + "_" + ndc.getAnno() + ".pdf"));
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			// The canonical path is taken here so the confirmation message and the generator both
			// work with the resolved absolute location.
			String filePath = f.getCanonicalPath();
			// The ".pdf" extension is added only when the chosen name lacks it. For example,
			// "nota" becomes "nota.pdf", and "NOTA.PDF" is kept as it is, because the comparison
			// ignores case.
			if (!Utils.getFileExtension(f).equalsIgnoreCase("pdf"))
				filePath += ".pdf";
			// The overwrite check runs on the final path, after the extension is added, so it sees
			// the file that will actually be written.
			if ((new File(filePath)).isFile())
			{
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + filePath + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (resp == JOptionPane.NO_OPTION)
					return;
			}
			
			boolean ok;
			// The PDF layout depends on the firm's tax regime. Only the three exact strings listed
			// pick a specialised generator, and any other value, including a different letter
			// case, falls through to the ordinary layout.
			String rf = d.getRegimeFiscale();
			if (rf.equals("INIZIATIVE_PRODUTTIVE"))
				ok = generaPDFNotaDiCreditoNuoveIniziative(d, c, filePath, ndc, movimenti);
			else if (rf.equals("MINIMI"))
				ok = generaPDFNotaDiCreditoExMinimi(d, c, filePath, ndc, movimenti);
			else if (rf.equals("NUOVI_MINIMI"))
				ok = generaPDFNotaDiCreditoNuoviMinimi(d, c, filePath, ndc, movimenti);
			else
				ok = generaPDFNotaDiCreditoOrdinario(d, c, filePath, ndc, movimenti);
			
			// When the generator reports failure, the method ends quietly, with no success message
			// and no attempt to open the file.
			if (!ok)
				return;
			JOptionPane.showMessageDialog(this, "Nota di credito esportata correttamente", "Nota di credito esportata", JOptionPane.INFORMATION_MESSAGE);
			
			Desktop desktop = null;
			boolean canOpenFile;
			// Opening the file is best effort. Without desktop support or the OPEN action the
			// method simply stops after the success message, and desktop stays null only on that
			// path.
			if (Desktop.isDesktopSupported())
			{
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else
				canOpenFile = false;
			if (canOpenFile)
				try
				{
					// The file is rebuilt from filePath because f still holds the name picked in
					// the chooser, which may lack the added extension.
					f = new File(filePath);
					f = f.getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e)
				{
					// A failure to open the exported file is reported, but the export itself has
					// already succeeded.
					Utils.showFileNotOpened(this, f);
				}
		}
	}

	/**
	 * Same flow as the PDF export, but with one DOCX generator for every tax regime and the
	 * ".docx" extension enforced instead.
	 */
	private void esportaDOCXNotaDiCredito(NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws IOException, SQLException, HeadlessException
	{
		Connection conn = null;
		Ditta d = null;
		Cliente c = null;
		String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
		String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
		try
		{
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Genero la ditta relativa alla nota di credito ndc
			PreparedStatement statement = conn.prepareStatement(query1);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDDitta());
			ResultSet result = statement.executeQuery();
			if (result.next())
			{
				String PI = result.getString("PARTITA_IVA");
				String denominazione = result.getString("DENOMINAZIONE");
				String sottotitolo = result.getString("SOTTOTITOLO");
				if (result.wasNull())
					sottotitolo = null;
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
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String sito = result.getString("SITO_WEB");
				if (result.wasNull())
					sito = null;
				String banca = result.getString("BANCA");
				String iban = result.getString("IBAN");
				String banca2 = result.getString("BANCA2");
				if (result.wasNull())
					banca2 = null;
				String iban2 = result.getString("IBAN2");
				if (result.wasNull())
					iban2 = null;
				String previdenza = result.getString("PREVIDENZA");
				float perc_prev = result.getFloat("PERC_PREVIDENZA");
				String regime_fiscale = result.getString("REGIME_FISCALE");
				float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_rit_acc = -1;
				float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_base_imp_rit_acc = -1;
				float perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull())
					perc_iva = -1;
				boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
				d = new Ditta(denominazione,
									  sottotitolo,
									  nome,
									  cognome,
									  CF,
									  PI,
									  indirizzo,
									  comune,
									  provincia,
									  CAP,
									  telefono,
									  fax,
									  email,
									  sito,
									  banca,
									  iban,
									  banca2,
									  iban2,
									  previdenza,
									  perc_prev,
									  regime_fiscale,
									  perc_rit_acc,
									  perc_base_imp_rit_acc,
									  perc_iva,
									  bollo_virtuale,
									  ndc.getIDDitta());
			}
			
			statement = conn.prepareStatement(query2);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDCliente());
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
					telefono = null;
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
				if (result.wasNull())
					codice_univoco_fe = null;
				c = new Cliente(denominazione,
										CF,
										ditta.getPI(),
										PI,
										indirizzo,
										comune,
										provincia,
										CAP,
										telefono,
										fax,
										email,
										codice_univoco_fe,
										ndc.getIDCliente());
			}
			
			statement.close();
			result.close();
		}
		finally
		{
			if (c == null)
				if (conn != null)
				{
					conn.commit();
					conn.close();
				}
		}
		final MyFileView mfv = new MyFileView();
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileView(mfv);
		chooser.setDialogTitle("Selezionare il percorso del file");
		chooser.setFileFilter(new DocxFilter());
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(new File("Nota_Di_Credito_" + ditta.getPI() + "_" + ndc.getNumero() + "_" + ndc.getAnno() + ".docx"));
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			String filePath = f.getCanonicalPath();
			if (!Utils.getFileExtension(f).equalsIgnoreCase("docx"))
				filePath += ".docx";
			if ((new File(filePath)).isFile())
			{
				int resp = JOptionPane.showConfirmDialog(this, "Il file\n" + filePath + "\nesiste già: si desidera sovrascriverlo?", "File già esistente", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (resp == JOptionPane.NO_OPTION)
					return;
			}
			
			// No regime switch is made here, so generaDOCXNotaDiCredito has to handle every tax
			// regime itself.
			boolean ok = generaDOCXNotaDiCredito(d, c, filePath, ndc, movimenti);
			
			if (!ok)
				return;
			JOptionPane.showMessageDialog(this, "Nota di credito esportata correttamente", "Nota di credito esportata", JOptionPane.INFORMATION_MESSAGE);
			
			Desktop desktop = null;
			boolean canOpenFile;
			if (Desktop.isDesktopSupported())
			{
				desktop = Desktop.getDesktop();
				canOpenFile = desktop.isSupported(Desktop.Action.OPEN);
			}
			else
				canOpenFile = false;
			if (canOpenFile)
				try
				{
					f = new File(filePath);
					f = f.getCanonicalFile();
					desktop.open(f);
				}
				catch (IOException e)
				{
					Utils.showFileNotOpened(this, f);
				}
		}
	}

	/**
	 * Builds a temporary PDF of the credit note and opens the mail dialog with it attached. The
	 * same firm and client lookup as the exports runs before the SMTP check, so the database is
	 * read even when sending is then refused.
	 */
	private void inviaNotaDiCredito(NotaDiCredito ndc, ArrayList<Movimento> movimenti) throws HeadlessException, IOException, SQLException
	{
		Connection conn = null;
		Ditta d = null;
		Cliente c = null;
		String query1 = "SELECT * FROM DITTA_PERIOD WHERE ID=?";
		String query2 = "SELECT * FROM CLIENTE_PERIOD WHERE ID=?";
		try
		{
			conn = DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
			
			// Genero la ditta relativa alla nota di credito ndc
			PreparedStatement statement = conn.prepareStatement(query1);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDDitta());
			ResultSet result = statement.executeQuery();
			if (result.next())
			{
				String PI = result.getString("PARTITA_IVA");
				String denominazione = result.getString("DENOMINAZIONE");
				String sottotitolo = result.getString("SOTTOTITOLO");
				if (result.wasNull())
					sottotitolo = null;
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
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String sito = result.getString("SITO_WEB");
				if (result.wasNull())
					sito = null;
				String banca = result.getString("BANCA");
				String iban = result.getString("IBAN");
				String banca2 = result.getString("BANCA2");
				if (result.wasNull())
					banca2 = null;
				String iban2 = result.getString("IBAN2");
				if (result.wasNull())
					iban2 = null;
				String previdenza = result.getString("PREVIDENZA");
				float perc_prev = result.getFloat("PERC_PREVIDENZA");
				String regime_fiscale = result.getString("REGIME_FISCALE");
				float perc_rit_acc = result.getFloat("PERC_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_rit_acc = -1;
				float perc_base_imp_rit_acc = result.getFloat("PERC_BASE_IMPONIBILE_RITENUTA_ACCONTO");
				if (result.wasNull())
					perc_base_imp_rit_acc = -1;
				float perc_iva = result.getFloat("PERC_IVA");
				if (result.wasNull())
					perc_iva = -1;
				boolean bollo_virtuale = result.getBoolean("BOLLO_VIRTUALE");
				d = new Ditta(denominazione,
									  sottotitolo,
									  nome,
									  cognome,
									  CF,
									  PI,
									  indirizzo,
									  comune,
									  provincia,
									  CAP,
									  telefono,
									  fax,
									  email,
									  sito,
									  banca,
									  iban,
									  banca2,
									  iban2,
									  previdenza,
									  perc_prev,
									  regime_fiscale,
									  perc_rit_acc,
									  perc_base_imp_rit_acc,
									  perc_iva,
									  bollo_virtuale,
									  ndc.getIDDitta());
			}
			
			statement = conn.prepareStatement(query2);
			statement.clearParameters();
			statement.setInt(1, ndc.getIDCliente());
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
					telefono = null;
				String fax = result.getString("FAX");
				if (result.wasNull())
					fax = null;
				String email = result.getString("EMAIL");
				if (result.wasNull())
					email = null;
				String codice_univoco_fe = result.getString("CODICE_UNIVOCO_FE");
				if (result.wasNull())
					codice_univoco_fe = null;
				c = new Cliente(denominazione,
										CF,
										ditta.getPI(),
										PI,
										indirizzo,
										comune,
										provincia,
										CAP,
										telefono,
										fax,
										email,
										codice_univoco_fe,
										ndc.getIDCliente());
			}
			
			statement.close();
			result.close();
		}
		finally
		{
			if (c == null)
				if (conn != null)
				{
					conn.commit();
					conn.close();
				}
		}
		
		// Sending needs an SMTP server set in the options, and an empty or null value stops here
		// before any file is written.
		String smtp_server = mainFrame.getSMTPServer();
		if (Utils.isNullOrEmpty(smtp_server))
		{
			JOptionPane.showMessageDialog(this, "È necessario impostare il campo 'Server SMTP' nel pannello 'Configurazione -> Opzioni...'", "Server SMTP non impostato", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The attachment goes under a relative "tmp" folder with the same naming as the export.
		// Example: "tmp/Nota_Di_Credito_01234567890_5_2023.pdf" on systems whose separator is "/".
		String path = "tmp" + File.separator + "Nota_Di_Credito_" + ditta.getPI() + "_" + ndc.getNumero() + "_" + ndc.getAnno() + ".pdf";
		
		String rf = d.getRegimeFiscale();
		// The generator's result is ignored here, unlike in the exports, so the mail dialog opens
		// even if the PDF was not produced.
		if (rf.equals("INIZIATIVE_PRODUTTIVE"))
			generaPDFNotaDiCreditoNuoveIniziative(d, c, path, ndc, movimenti);
		else if (rf.equals("MINIMI"))
			generaPDFNotaDiCreditoExMinimi(d, c, path, ndc, movimenti);
		else if (rf.equals("NUOVI_MINIMI"))
			generaPDFNotaDiCreditoNuoviMinimi(d, c, path, ndc, movimenti);
		else
			generaPDFNotaDiCreditoOrdinario(d, c, path, ndc, movimenti);
		
		// deleteOnExit removes the temporary PDF only when the JVM exits normally, so it must stay
		// on disk while the mail dialog is in use.
		File f = new File(path);
		f.deleteOnExit();
		InvioMailDialog imd = new InvioMailDialog(this);
		// The mail dialog receives the dialog's ditta and cliente fields, not the d and c loaded
		// from the database, while the PDF itself was built from d and c.
		imd.initialize(ditta,
								cliente,
								null,
								ndc,
								null,
								null,
								path,
								smtp_server,
								mainFrame.getMailUser(),
								mainFrame.getMailPassword(),
								mainFrame.getMailPort(),
								mainFrame.isMailSSL());
	}
}
