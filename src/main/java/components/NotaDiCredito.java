/*
 * Immutable record of a credit note: its own number, year and date, plus the number, year and date
 * of the invoice it refers to. It also holds the firm and client identifiers, the amounts with VAT
 * and pension-fund percentages, and payment details. Unlike Fattura it has no withholding,
 * stamp-duty or deferred-VAT fields. The invoice is referenced by values, not by a Fattura object,
 * and notes sort by year, then note number.
 */
package components;

import java.util.GregorianCalendar;

public class NotaDiCredito implements Comparable<NotaDiCredito> {

	private int numero_nota_di_credito;
	private int numero_fattura; //Numero di fattura associata
	private String pi_ditta;
	private int id_ditta;
	private String cf_cliente; //Codice fiscale del cliente
	private String pi_cliente; //Partita IVA del cliente
	private int id_cliente;
	private int anno;
	private GregorianCalendar data;
	private int anno_fattura; //Anno della fattura associata
	private GregorianCalendar data_fattura;
	private float importo_totale;
	private float IVA;
	private float contributo_previdenza;
	private float perc_IVA;
	private float perc_previdenza;
	private String modalita_pagamento; //Tipo di pagamento
	private String banca;
	private String IBAN;
	private String note;
	
	/**
	 * Positional only: n is the note's number and nf the invoice's, a and af the two years, d and
	 * df the two dates. No pair is checked against the other.
	 */
	public NotaDiCredito(int n, int nf, String pid, int idd, String cfc, String pic, int idc, int a, GregorianCalendar d, int af, GregorianCalendar df, float imp, float iva, float cp, float piva, float pp,
			String mp, String bank, String iban, String no){
		numero_nota_di_credito = n;
		numero_fattura = nf;
		pi_ditta = pid;
		id_ditta = idd;
		cf_cliente = cfc;
		pi_cliente = pic;
		id_cliente = idc;
		anno = a;
		data = d;
		anno_fattura = af;
		data_fattura = df;
		importo_totale = imp;
		IVA = iva;
		contributo_previdenza = cp;
		perc_IVA = piva;
		perc_previdenza = pp;
		modalita_pagamento = mp;
		banca = bank;
		IBAN = iban;
		note = no;
	}

	public int getNumero() {
		return numero_nota_di_credito;
	}

	public int getNumeroFattura(){
		return numero_fattura;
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

	public GregorianCalendar getData() {
		return data;
	}
	
	public int getAnnoFattura() {
		return anno_fattura;
	}

	public GregorianCalendar getDataFattura() {
		return data_fattura;
	}

	public float getImportoTotale() {
		return importo_totale;
	}

	public float getIVA() {
		return IVA;
	}

	public float getContributoPrevidenza() {
		return contributo_previdenza;
	}

	public float getPercentualeIVA() {
		return perc_IVA;
	}

	public float getPercentualePrevidenza() {
		return perc_previdenza;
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
	
	@Override
	public int compareTo(NotaDiCredito ndc) {
		// A note from an earlier year always sorts first. In the same year, note 4 against note 10
		// yields 4 - 10 = -6, placing note 4 earlier. The invoice fields play no part.
		if(anno < ndc.getAnno())
			return -1;
		else if(anno > ndc.getAnno())
			return 1;
		else //se uguali
			return numero_nota_di_credito - ndc.getNumero(); //torna positivo se questa nota è successiva
	}

	
	
}
