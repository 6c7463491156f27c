/*
 * Immutable record of an issued invoice: firm and client identifiers, its year and date, the
 * amounts with their percentages, stamp duty, payment details and a fixed total. It names its
 * payment notice only by that notice's number, year and date, not by an AvvisoFattura reference,
 * so the link is resolved by matching those values. Invoices sort by year and then number, the
 * same order AvvisoFattura uses.
 */
package components;

import java.util.GregorianCalendar;

public class Fattura implements Comparable<Fattura> {
	
	private int numero;
	/**
	 * Read together with anno_avviso_fattura: AvvisoFattura orders by year first, so a number
	 * alone does not place a notice.
	 */
	private int numero_avviso_fattura;
	private String pi_ditta; 			//Partita IVA della ditta
	private int id_ditta; 				//ID della ditta
	private String cf_cliente; 			//Codice fiscale del cliente
	private String pi_cliente;
	private int id_cliente;
	private int anno;
	private GregorianCalendar data;
	private int anno_avviso_fattura;
	private GregorianCalendar data_avviso_fattura; //Data dell'avviso fattura associato
	private float importo_totale;
	private float IVA;
	private float ritenuta_acconto;
	private float contributo_previdenza;
	private float perc_IVA;
	private float perc_ritenuta_acconto;
	private float perc_previdenza;
	private float bollo;
	private String modalita_pagamento; 	//Tipo di pagamento
	private String banca;
	private String IBAN;
	private String note;
	private boolean esigibilita_differita; //Tasso d'iva ad esigibilità differita
	private float totale_fissato;
	
	/**
	 * Positional arguments are stored without checks. n and naf are both ints, as are a and aaf,
	 * so transposing the invoice's and the notice's number or year compiles and goes unnoticed.
	 */
	public Fattura(int n, int naf, String pid, int idd, String cfc, String pic, int idc, int a, GregorianCalendar d, int aaf, GregorianCalendar daf, float imp, float iva, float ra, float cp, float piva, float pra, float pp, float b, String mp, String bank, String iban, String no, boolean ed, float tf){
		numero = n;
		numero_avviso_fattura = naf;
		pi_ditta = pid;
		id_ditta = idd;
		cf_cliente = cfc;
		pi_cliente = pic;
		id_cliente = idc;
		anno = a;
		data = d;
		anno_avviso_fattura = aaf;
		data_avviso_fattura = daf;
		importo_totale = imp;
		IVA = iva;
		ritenuta_acconto = ra;
		contributo_previdenza = cp;
		perc_IVA = piva;
		perc_ritenuta_acconto = pra;
		perc_previdenza = pp;
		bollo = b;
		modalita_pagamento = mp;
		banca = bank;
		IBAN = iban;
		note = no;
		esigibilita_differita = ed;
		totale_fissato = tf;
	}

	public int getNumero() {
		return numero;
	}
	
	public int getNumeroAvvisoFattura(){
		return numero_avviso_fattura;
	}

	public String getPIDitta() {
		return pi_ditta;
	}

	public int getIDDitta() {
		return id_ditta;
	}

	public String getCFCliente() {
		return cf_cliente;
	}

	public String getPICliente() {
		return pi_cliente;
	}
	
	public int getIDCliente() {
		return id_cliente;
	}

	public int getAnno() {
		return anno;
	}

	/**
	 * The calendar is handed out as stored, so edits through it reach this invoice. compareTo does
	 * not read it, though, so a changed date does not move the invoice in a sorted order.
	 */
	public GregorianCalendar getData() {
		return data;
	}
	
	public int getAnnoAvvisoFattura(){
		return anno_avviso_fattura;
	}
	
	public GregorianCalendar getDataAvvisoFattura(){
		return data_avviso_fattura;
	}

	public float getImportoTotale() {
		return importo_totale;
	}

	public float getIVA() {
		return IVA;
	}

	public float getRitenutaAcconto() {
		return ritenuta_acconto;
	}

	public float getContributoPrevidenza() {
		return contributo_previdenza;
	}

	public float getPercentualeIVA() {
		return perc_IVA;
	}

	public float getPercentualeRitenutaAcconto() {
		return perc_ritenuta_acconto;
	}

	public float getPercentualePrevidenza() {
		return perc_previdenza;
	}

	public float getBollo() {
		return bollo;
	}

	public String getModalitaPagamento() {
		return modalita_pagamento;
	}

	public String getBanca() {
		return banca;
	}

	public String getIBAN() {
		return IBAN;
	}

	public String getNote() {
		return note;
	}
	
	public boolean isEsigibilitaDifferita() {
		return esigibilita_differita;
	}
	
	public float getTotaleFissato(){
		return totale_fissato;
	}

	@Override
	public int compareTo(Fattura f) {
		// Invoice 2021/1 sorts after 2020/45 because the year is checked first. For 2021/12
		// against 2021/9 the result is 12 - 9 = 3, so 12 comes later.
		if(anno < f.getAnno())
			return -1;
		else if(anno > f.getAnno())
			return 1;
		else //se uguali
			return numero - f.getNumero(); //torna positivo se questa fattura è successiva
	}

	
}
