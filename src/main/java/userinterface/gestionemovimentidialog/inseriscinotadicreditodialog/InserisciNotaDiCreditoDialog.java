package userinterface.gestionemovimentidialog.inseriscinotadicreditodialog;

import components.Ditta;
import components.Fattura;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import userinterface.gestionemovimentidialog.GestioneMovimentiDialog;

import utils.Consts;
import utils.Utils;

public class InserisciNotaDiCreditoDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = -7947720413032762363L;
    
    // dialog dal quale proviene l'invocazione di questo dialog
    private GestioneMovimentiDialog dialog;
    
    // componenti
    private JSpinner spinnerAnno;
    private JComboBox<String> comboMese;
    private JSpinner spinnerGiorno;
    private JComboBox<String> comboModalita;
    private JComboBox<String> comboIBAN;
    private JTextField textNote;
    private JSpinner spinnerPercIVA;
    private JButton buttonOK;
    private JButton buttonAnnulla;
    
    
    public InserisciNotaDiCreditoDialog(GestioneMovimentiDialog gmd)
    {
        // The last argument makes the dialog modal, which blocks input to the parent
        // GestioneMovimentiDialog while this one is open.
        super(gmd,"Personal Invoicer Pro - Nuova Nota di Credito", true);
        dialog=gmd;
    }
    
    /**
     * Builds, lays out and shows the dialog. The dialog is modal, so the final setVisible call
     * blocks until OK or Annulla disposes it. The fattura supplies only the initial VAT rate, and
     * the ditta decides whether a second account can be chosen.
     */
    public void initialize(Ditta ditta, Fattura fattura)
    {
        // per mostrare il pannello
        Container contentPane;
        
        // etichette
        JLabel labelData;
        JLabel labelModalita;
        JLabel labelIBAN;
        JLabel labelNote;
        JLabel labelPercIVA;
        JLabel labelPerc;
        
        // oggetti per impostare gli spinner
        GregorianCalendar cal;
        SpinnerNumberModel spinnerAnnoModel;
        SpinnerNumberModel spinnerGiornoModel;
        SpinnerNumberModel spinnerPercIVAModel;
        
        // dimensioni dei componenti
        Dimension dimLabelData;
        Dimension dimSpinnerAnno;
        Dimension dimComboMese;
        Dimension dimSpinnerGiorno;
        Dimension dimLabelModalita;
        Dimension dimComboModalita;
        Dimension dimLabelIBAN;
        Dimension dimComboIBAN;
        Dimension dimLabelNote;
        Dimension dimText;
        Dimension dimLabelPercIVA;
        Dimension dimSpinnerPercIVA;
        Dimension dimLabelPerc;
        Dimension dimButtonOK;
        Dimension dimButtonAnnulla;
        
        // larghezza etichette
        int LABELS_WIDTH;
        
        // larghezza campo testuale
        int TEXT_WIDTH;
        
        // larghezza degli spinner
        int SPINNER_WIDTH;
        
        // 'get' del pannello
        contentPane=getContentPane();
        
        // layout pannello del dialog
        contentPane.setLayout(null);
        
        // crea etichette
        labelData=new JLabel("Data*:");
        labelModalita=new JLabel("Modalità di pagamento*:");
        labelIBAN=new JLabel("Conto Corrente*:");
        labelNote=new JLabel("Note:");
        labelPercIVA=new JLabel("Percentuale IVA*:");
        labelPerc=new JLabel("%");
        
        // crea interfaccia verso l'utente per la data
        cal=new GregorianCalendar();                 
        // The year can only be the current year or the one before or after. For example, in 2024
        // the choices are 2023 to 2025.
        spinnerAnnoModel=new SpinnerNumberModel(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR)-1, 
                                                cal.get(Calendar.YEAR)+1, 1);
        spinnerAnno=new JSpinner(spinnerAnnoModel);
        // The "#" pattern shows the year without a grouping separator, so it appears as 2024 and
        // not 2.024.
        spinnerAnno.setEditor(new JSpinner.NumberEditor(spinnerAnno, "#"));                
        comboMese=new JComboBox<String>(Consts.ARRAY_MESI);
        // Calendar.MONTH is 0-based, as are the indexes of ARRAY_MESI, so January selects entry 0.
        comboMese.setSelectedIndex(cal.get(Calendar.MONTH));        
        // The day range is a flat 1..31. Whether the day exists in the chosen month is checked
        // only when OK is pressed.
        spinnerGiornoModel=new SpinnerNumberModel(cal.get(Calendar.DAY_OF_MONTH), 1, 31, 1);
        spinnerGiorno=new JSpinner(spinnerGiornoModel);
        
        // crea interfaccia verso l'utente per la modalità di pagamento
        comboModalita=new JComboBox<String>(Consts.ARRAY_MOD_PAGAM);
        
        // crea interfaccia verso l'utente per IBAN (solo se la ditta ha due IBAN)
        if (ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
        {
            comboIBAN=new JComboBox<String>();
            comboIBAN.addItem(ditta.getBanca()+" ("+ditta.getIBAN()+")");
            comboIBAN.addItem(ditta.getBanca2()+" ("+ditta.getIBAN2()+")");
        }
        
        // crea interfaccia verso l'utente per le 'Note'
        textNote=new JTextField();
        // Notes already entered on the parent dialog are offered as the starting text.
        if (dialog.getNoteNDC()!=null)
            textNote.setText(dialog.getNoteNDC());
        
        // crea interfaccia verso l'utente per la percentuale iva
        float perc_iva=fattura.getPercentualeIVA();
        // se la percentuale iva della fattura è negativa, la nota di credito
        // avrà percentuale iva 0
        if (perc_iva<0)
            perc_iva=0;
        // The rate is truncated to a whole number because the spinner steps by integers. For
        // example, 22.5 becomes 22. It must stay within 0..100, or the model constructor throws.
        spinnerPercIVAModel=new SpinnerNumberModel(new Float(perc_iva).intValue(), 0, 100, 1);
        spinnerPercIVA=new JSpinner(spinnerPercIVAModel);
        // non permette di modificare l'aliquota iva se la ditta
        // è in regime 'NUOVI MINIMI'
        spinnerPercIVA.setEnabled(!ditta.getRegimeFiscale().equals("NUOVI_MINIMI"));
        
        // crea pulsanti                
        buttonOK=new JButton("OK");
        buttonOK.addActionListener(this);            
        buttonAnnulla=new JButton("Annulla");
        buttonAnnulla.addActionListener(this);
                
        // inserimento componenti in finestra
        contentPane.add(labelData);
        contentPane.add(spinnerAnno);
        contentPane.add(comboMese);
        contentPane.add(spinnerGiorno);
        contentPane.add(labelModalita);
        contentPane.add(comboModalita);
        if (ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
        {
            contentPane.add(labelIBAN);
            contentPane.add(comboIBAN);
        }
        contentPane.add(labelPercIVA);
        contentPane.add(spinnerPercIVA);
        contentPane.add(labelPerc);
        contentPane.add(labelNote);
        contentPane.add(textNote);        
        contentPane.add(buttonOK);
        contentPane.add(buttonAnnulla);
                
        // dimensioni componenti
        dimLabelData=labelData.getPreferredSize();
        dimSpinnerAnno=spinnerAnno.getPreferredSize();
        dimComboMese=comboMese.getPreferredSize();
        dimSpinnerGiorno=spinnerGiorno.getPreferredSize();
        dimLabelModalita=labelModalita.getPreferredSize();
        dimComboModalita=comboModalita.getPreferredSize();
        dimLabelIBAN=labelIBAN.getPreferredSize();
        dimComboIBAN=null;
        if (ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
            dimComboIBAN=comboIBAN.getPreferredSize();
        dimLabelNote=labelNote.getPreferredSize();
        dimText=textNote.getPreferredSize();
        dimLabelPercIVA=labelPercIVA.getPreferredSize();
        dimSpinnerPercIVA=spinnerPercIVA.getPreferredSize();
        dimLabelPerc=labelPerc.getPreferredSize();
        dimButtonOK=buttonOK.getPreferredSize();
        dimButtonAnnulla=buttonAnnulla.getPreferredSize();
        
        // larghezza etichette: la più lunga determina l'ampiezza delle etichette
        LABELS_WIDTH=Math.max(dimLabelData.width, Math.max(dimLabelModalita.width, 
                                                  Math.max(dimLabelNote.width, dimLabelPercIVA.width)));
        if (ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
            LABELS_WIDTH=Math.max(LABELS_WIDTH, dimLabelIBAN.width);
                
        // imposta larghezza campi di testo        
        TEXT_WIDTH=300;                
        // imposta larghezza degli spinner
        SPINNER_WIDTH=50;
        
        // imposta posizione e dimensione dei componenti nella finestra
        
        // riga 1: data
        labelData.setBounds(10, 10, dimLabelData.width, dimLabelData.height);        
        spinnerAnno.setBounds(labelData.getX()+LABELS_WIDTH+5, labelData.getY(), 
                              dimSpinnerAnno.width, dimSpinnerAnno.height);        
        comboMese.setBounds(spinnerAnno.getX()+spinnerAnno.getWidth()+5, spinnerAnno.getY(), 
                            dimComboMese.width, dimComboMese.height);
        spinnerGiorno.setBounds(comboMese.getX()+comboMese.getWidth()+5, comboMese.getY(), 
                                dimSpinnerGiorno.width, dimSpinnerGiorno.height);
        
        // riga 2: modalità di pagamento
        labelModalita.setBounds(labelData.getX(), spinnerAnno.getY()+spinnerAnno.getHeight()+10, 
                                dimLabelModalita.width, dimLabelModalita.height);
        comboModalita.setBounds(labelModalita.getX()+LABELS_WIDTH+5, labelModalita.getY(), 
                                dimComboModalita.width, dimComboModalita.height);
        
        // riga 3: IBAN (solo se la ditta ha due IBAN)
        if (ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
        {
            labelIBAN.setBounds(labelModalita.getX(), comboModalita.getY()+comboModalita.getHeight()+10, 
                                dimLabelIBAN.width, dimLabelIBAN.height);
            comboIBAN.setBounds(comboModalita.getX(), labelIBAN.getY(), dimComboIBAN.width, 
                                dimComboIBAN.height);
        }
        
        // riga 4: percentuale iva
        labelPercIVA.setBounds(labelModalita.getX(), ((ditta.getBanca2()!=null && 
                               ditta.getIBAN2()!=null) ? (comboIBAN.getY()+comboIBAN.getHeight()+10) : 
                              (comboModalita.getY()+comboModalita.getHeight()+10)), dimLabelPercIVA.width, 
                               dimLabelPercIVA.height);
        spinnerPercIVA.setBounds(comboModalita.getX(), labelPercIVA.getY(), SPINNER_WIDTH, 
                                 dimSpinnerPercIVA.height);
        labelPerc.setBounds(spinnerPercIVA.getX()+spinnerPercIVA.getWidth()+5, spinnerPercIVA.getY(), 
                            dimLabelPerc.width, dimLabelPerc.height);
        
        // riga 5: note
        labelNote.setBounds(labelPercIVA.getX(), spinnerPercIVA.getY()+spinnerPercIVA.getHeight()+10, 
                            dimLabelNote.width, dimLabelNote.height);        
        textNote.setBounds(comboModalita.getX(), labelNote.getY(), TEXT_WIDTH, dimText.height);
        
        // larghezza pannello
        int PANEL_WIDTH=Math.max(textNote.getX()+textNote.getWidth()+10, spinnerGiorno.getX()+
                                 spinnerGiorno.getWidth()+10);
        if (ditta.getBanca2()!=null && ditta.getIBAN2()!=null)
            PANEL_WIDTH=Math.max(PANEL_WIDTH, comboIBAN.getX()+comboIBAN.getWidth()+10);
        
        // riga 6: pulsanti 'OK' e 'Annulla'
        buttonOK.setBounds(PANEL_WIDTH/2-dimButtonOK.width, textNote.getY()+textNote.getHeight()+20, 
                           dimButtonOK.width, dimButtonOK.height);
        buttonAnnulla.setBounds(buttonOK.getX()+buttonOK.getWidth()+5, buttonOK.getY(), 
                                dimButtonAnnulla.width, dimButtonAnnulla.height);
        
        // altezza pannello
        int PANEL_HEIGHT=buttonOK.getY()+buttonOK.getHeight()+10;
        
        // imposta dimensione pannello
        contentPane.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
                      
        // assembla la finestra
        pack();
        
        // imposta operazione da svolgere quando il dialog viene chiuso
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // imposta la posizione del dialog al centro dello schermo
        setLocationRelativeTo(null);
        
        // impedisce il resize della finestra del dialog
        setResizable(false);
        
        // se nel dialog ci sono più pulsanti e si preme semplicemente 'Invio', riconosce il pulsante
        // predefinito 
        getRootPane().setDefaultButton(buttonOK);
        
        // visualizza il dialog
        setVisible(true);
    }
    
    /**
     * Credit notes for a ditta must have non-decreasing dates. This returns true when cal is on or
     * after the latest stored date, or when no note exists yet. An equal date is accepted.
     */
    private boolean isValidDate(GregorianCalendar cal) throws SQLException
    {
        // data della nota di credito più recente della presente ditta
        GregorianCalendar maxDate=new GregorianCalendar();
        
        // connessione col database
        Connection conn=DriverManager.getConnection("jdbc:derby:PersonalInvoicerDB");
        
        // query SQL
        String query="SELECT MAX(DATA) FROM NOTA_DI_CREDITO WHERE PI_DITTA=?";
        
        // prepara l'istruzione
        PreparedStatement statement=conn.prepareStatement(query);
        
        // cancella i parametri dell'istruzione
        statement.clearParameters();
        
        // imposta i parametri
        statement.setString(1, dialog.getDitta().getPI());
        
        // esegue query
        ResultSet result=statement.executeQuery();
        
        // An aggregate MAX always yields one row, so this branch is the normal path. The final
        // return true is reached only if no row comes back.
        if (result.next())
        {
            Date date=result.getDate(1);
            
            // When no rows match, MAX returns SQL NULL. getDate gives null for it, and wasNull is
            // what detects that case.
            if (result.wasNull())
            {
                // la tabella non contiene note di credito per la presente ditta
                result.close();
                conn.close();
                return true;
            }
            else
                maxDate.setTime(date);
            
            result.close();
            conn.close();
            // This is true when the stored maximum is not later than the new date. For example, a
            // latest note dated 10 March allows 10 March but rejects 9 March.
            return !maxDate.after(cal);
        }
                
        result.close();
        conn.close();
        
        return true;                        
    }
    
    private void performAction(ActionEvent ae) throws SQLException
    {
        // 'source' dell'evento
        Object source=ae.getSource();
        
        // oggetti utilizzati nel codice
        int anno,mese,giorno;
        int giorni_nel_mese;
        String mod_pagam,note;
        String banca,iban;
        float perc_iva;
        int index;
        GregorianCalendar cal;
        
        if (source.equals(buttonOK))
        {
            // determina la data
            anno=(Integer)spinnerAnno.getValue();
            // The index is 0-based, which matches both the GregorianCalendar month argument and
            // the month-length arrays.
            mese=comboMese.getSelectedIndex();
            giorno=(Integer)spinnerGiorno.getValue();
            
            // verifica l'esistenza della data
            if (Utils.isAnnoBisestile(anno))
                giorni_nel_mese=Consts.DURATE_MESI_BISESTILE[mese];
            else
                giorni_nel_mese=Consts.DURATE_MESI[mese];
                
            // GregorianCalendar is lenient and would roll an impossible date forward, turning 31
            // April into 1 May. The date is therefore validated here before it is built. In a leap
            // year, 29 February passes and 30 February fails.
            if (giorno<1 || giorno>giorni_nel_mese)
            {
                JOptionPane.showMessageDialog(this, "Il giorno "+giorno+" "+Consts.ARRAY_MESI[mese]+" "+
                                              anno+" non esiste", "Data errata", JOptionPane.ERROR_MESSAGE);
                spinnerAnno.requestFocusInWindow();
                return;                
            }
            
            // determina la data della nota di credito
            cal=new GregorianCalendar(anno, mese, giorno);
            // The ordering check runs only after the date is known to exist. It queries the
            // database, so an SQLException reaches actionPerformed.
            if (!isValidDate(cal))
            {
                JOptionPane.showMessageDialog(this, "Non è possibile creare una nota di credito "+
                                              "avente data antecedente ad una nota di credito già creata",
                                              "Data non valida", JOptionPane.ERROR_MESSAGE);
                spinnerAnno.requestFocusInWindow();
                return;                
            }
            
            // legge il campo 'Modalità di pagamento'                        
            mod_pagam=(String)comboModalita.getSelectedItem();
            // controlla che sia stata selezionato il metodo di pagamento
            if (mod_pagam.equals(""))
            {
                JOptionPane.showMessageDialog(this, "Selezionare la modalità di pagamento",
                                              "Nessuna modalità di pagamento selezionata", 
                                              JOptionPane.ERROR_MESSAGE);
                comboModalita.requestFocusInWindow();
                return;
            }           
            
            // banca e IBAN
            if (comboIBAN==null)
            {
                banca=dialog.getDitta().getBanca();
                iban=dialog.getDitta().getIBAN();
            }
            else
            {
                index=comboIBAN.getSelectedIndex();
                // Index 0 was added first in initialize and corresponds to the first account. Any
                // other index means the second account.
                if (index==0)
                {
                    banca=dialog.getDitta().getBanca();
                    iban=dialog.getDitta().getIBAN();
                }
                else
                {
                    banca=dialog.getDitta().getBanca2();
                    iban=dialog.getDitta().getIBAN2();
                }
            }
            
            // legge il campo 'Note' 
            note=textNote.getText().trim();
            // controlla che la lunghezza del campo non superi i 200 caratteri
            if (note.length()>200)
            {
                JOptionPane.showMessageDialog(this, "La lunghezza massima del campo 'Note' è 200", "Campo errato", 
                                              JOptionPane.ERROR_MESSAGE);
                textNote.requestFocusInWindow();
                textNote.selectAll();
                return;
            }
            
            // legge il campo 'Percentuale IVA'
            perc_iva=((Integer)spinnerPercIVA.getValue()).floatValue();                     
            
            // inserisce la nota di credito nel sistema
            dialog.createNotaDiCredito(cal, mod_pagam, banca, iban, note, perc_iva);
            
            // distrugge il dialog
            dispose();
            
            // mostra un messaggio
            JOptionPane.showMessageDialog(this, "Nota di credito inserita correttamente", 
                                          "Nota di credito inserita", JOptionPane.INFORMATION_MESSAGE);
        }
        else
            if (source.equals(buttonAnnulla))
                dispose();
    }
    
    // metodo invocato quando viene selezionato uno dei pulsanti
    @Override
	public void actionPerformed(ActionEvent ae)
    {
        // Any exception from the checks or from creating the note is shown to the user instead of
        // propagating out of the event handler. The dialog stays open in that case.
        try
        {
            performAction(ae);
        }
        catch (Exception e)
        {
            Utils.showException(e, this);
        }
    }
}
