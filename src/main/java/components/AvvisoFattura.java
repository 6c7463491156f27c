/*
 * Immutable record of one payment notice: the firm and client (each by tax code and numeric ID),
 * the amounts already computed with their percentages, and the payment details. The constructor
 * sets every value once, and getters only read them back; nothing here derives one amount from
 * another. Notices sort by year, then by number within that year, so a sorted list runs in issue
 * order.
 */
package components;

import java.util.GregorianCalendar;

public class AvvisoFattura implements Comparable<AvvisoFattura> {

	private int numero;
	private String pi_ditta; //Partita IVA della ditta
	private int id_ditta; //ID della ditta
	private String cf_cliente; //Codice fiscale del cliente
	private String pi_cliente; //Partita IVA del cliente
	private int id_cliente;
	private int anno;
	private GregorianCalendar data; //Data di emissione dell'avviso fattura
	private float importo_totale;
	private float IVA;
	private float ritenuta_acconto;
	private float contributo_previdenza;
	private float perc_IVA;
	private float perc_ritenuta_acconto;
	private float perc_previdenza;
	private float bollo;
	private String modalita_pagamento; //Tipo di pagamento
	private String banca;
	private String IBAN;
	private String note;
	private boolean esigibilita_differita; //Tasso d'iva ad esigibilità differita
	private float totale_fissato;
	
	/**
	 * Arguments are stored in the order given, with no checks. imp, iva, ra and cp are the amounts
	 * and piva, pra and pp the matching percentages, so swapping two floats compiles but silently
	 * mixes values.
	 */
	public AvvisoFattura(int n, String pid, int idd, String cfc, String pic, int idc, int a, GregorianCalendar d, float imp, float iva, float ra, float cp, float piva, float pra, float pp, float b, String mp, String bank, String iban, String no, boolean ed, float tf) {
		numero = n;
		pi_ditta = pid;
		id_ditta = idd;
		cf_cliente = cfc;
		pi_cliente = pic;
		id_cliente = idc;
		anno = a;
		data = d;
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
	public int getIDCliente(){
		return id_cliente;
	}
	public int getAnno() {
		return anno;
	}
	/**
	 * Returns the stored calendar itself, so changing it through this reference changes the
	 * notice's date.
	 */
	public GregorianCalendar getData() {
		return data;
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
	public int compareTo(AvvisoFattura af) {
		// Year decides first: a 2019 notice sorts before a 2020 one whatever their numbers. Within
		// the same year, numbers 7 and 3 give 7 - 3 = 4, so number 7 comes after.
		if(anno < af.getAnno())
			return -1;
		else if(anno > af.getAnno())
			return 1;
		else //se uguali
			return numero - af.getNumero();
	}
	
}
