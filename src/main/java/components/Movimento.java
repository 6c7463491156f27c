/*
 * One line of a document: description, amount, date, exemption code and down-payment flag, plus
 * references to the invoice, payment notice, credit note or debit note it belongs to. Only the
 * amount and the down-payment flag can change after construction. Lines sort by date, then by
 * description ignoring case.
 */
package components;

import java.util.GregorianCalendar;

public class Movimento implements Comparable<Movimento> {

	private String pi_ditta;
	private String cf_cliente;
	private String pi_cliente;
	private Fattura fattura;
	private AvvisoFattura avviso_fattura;
	private NotaDiCredito nota_di_credito;
	private NotaDiDebito nota_di_debito;
	private GregorianCalendar data;
	private String descrizione;
	private float importo;
	private String codice_esenzione;
	private boolean acconto;			//true se è stato versato un acconto
	
	/**
	 * The four document references are stored as passed; the constructor enforces nothing about
	 * how many are non-null.
	 */
	public Movimento(String pid, String cfc, String pic, Fattura f, AvvisoFattura af, NotaDiCredito ndc, NotaDiDebito ndd, 
			GregorianCalendar d, String desc, float imp, String ce, boolean acc){
		pi_ditta = pid;
		cf_cliente = cfc;
		pi_cliente = pic;
		fattura = f;
		avviso_fattura = af;
		nota_di_credito = ndc;
		nota_di_debito = ndd;
		data = d;
		descrizione = desc;
		importo = imp;
		codice_esenzione = ce;
		acconto = acc;
	}
	
	public String getPIDitta(){
		return pi_ditta;
	}
	
	public String getCFCliente(){
		return cf_cliente;
	}
	
	public String getPICliente(){
		return pi_cliente;
	}
	
	public Fattura getFattura(){
		return fattura;
	}
	
	public AvvisoFattura getAvvisoFattura(){
		return avviso_fattura;
	}
	
	public NotaDiCredito getNotaDiCredito(){
		return nota_di_credito;
	}
	
	public NotaDiDebito getNotaDiDebito(){
		return nota_di_debito;
	}
	
	
	public GregorianCalendar getData(){
		return data;
	}

	public String getDescrizione(){
		return descrizione;
	}

	public float getImporto(){
		return importo;
	}
	
	public void setImporto(float p){
		importo = p;
	}
	
	public String getCodiceEsenzione(){
		return codice_esenzione;
	}
	
	public void setAcconto(boolean b){
		acconto = b;
	}
	
	public boolean isAcconto(){
		return acconto;
	}
	
	
	@Override
	public int compareTo(Movimento m) {
		// before and after compare the two calendars' instants, so lines on the same day but at
		// different times are ordered by time. Only identical instants fall through to the
		// description, where "Affitto" and "affitto" compare equal (0).
		if(data.before(m.getData()))
			return -1;
		else if(data.after(m.getData()))
			return 1;
		else //se uguali
			return descrizione.compareToIgnoreCase(m.getDescrizione());
	}

	
}
