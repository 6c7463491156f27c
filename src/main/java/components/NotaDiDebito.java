/*
 * Immutable record of a debit note, built and read exactly like NotaDiCredito. It holds its own
 * number, year and date, the referenced invoice's number, year and date, firm and client
 * identifiers, amounts with VAT and pension-fund percentages, and payment details. The invoice is
 * identified by values rather than an object reference. Ordering is by year, then by note number
 * within that year.
 */
package components;

import java.util.GregorianCalendar;

public class NotaDiDebito implements Comparable<NotaDiDebito> {

	private int numero_nota_di_debito;
	/**
	 * Matches a Fattura only together with anno_fattura, since Fattura numbers are compared only
	 * within the same year.
	 */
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
	 * Arguments are stored in the given order without validation. The int pairs n/nf and a/af, and
	 * the calendars d/df, can be swapped without a compile error.
	 */
	public NotaDiDebito(int n, int nf, String pid, int idd, String cfc, String pic, int idc, int a, GregorianCalendar d, int af, GregorianCalendar df,  float imp, float iva, float cp, float piva, float pp,
			String mp, String bank, String iban, String no) {
		numero_nota_di_debito = n;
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
		return numero_nota_di_debito;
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
	public int compareTo(NotaDiDebito ndd) {
		// Same rule as the credit note: a 2022 note 1 sorts after a 2021 note 30. Within one year,
		// the difference of the numbers gives the sign.
		if(anno < ndd.getAnno())
			return -1;
		else if(anno > ndd.getAnno())
			return 1;
		else //se uguali
			return numero_nota_di_debito - ndd.getNumero(); //torna positivo se questa nota è successiva
	}

	
}
