/*
 * Holds the data of the user's own firm: names, tax codes, address and contacts, up to two bank
 * accounts, and the pension-fund, withholding and VAT rates. The constructor fixes every value and
 * getters only read them; there are no setters and no ordering, and all fields are strings or
 * primitives. So an instance stays unchanged for its lifetime.
 */
package components;

/**
 * Rappresenta la propria ditta, non una ditta cliente
 */
public class Ditta {

	private String denominazione; 		//Nome di ditta (Nome e cognome nel caso di persone fisiche)
	private String sottotitolo;
	private String nome;				//Nome della persona fisica
	private String cognome;			//Cognome della persona fisica
	private String CF; 					//Codice fiscale
	private String PI; 					//Partita IVA
	private String indirizzo;
	private String comune;
	private String provincia;
	private int CAP;
	private String telefono;
	private String fax;
	private String email;
	private String sito;
	private String banca;
	private String banca2;
	private String IBAN;
	private String IBAN2;
	private String previdenza;
	/**
	 * Rates are kept as raw floats with no range check, so whether they are read as whole
	 * percentages or fractions is decided by the code that uses them.
	 */
	private float perc_previdenza;
	private String regime_fiscale; 		//il regime fiscale della ditta
	private float perc_ritenuta_acconto;
	private float perc_base_imponibile_ritenuta_acconto;
	private float perc_iva;
	private boolean bollo_virtuale; 	
	private int ID; 					// identificativo della ditta
	
	//Costruttore
	public Ditta(String den, String sot, String n, String cog, String cf, String pi,String ind, String com, 
			String prov, int cap, String tel, String f, String em, String sw, 
			String bank, String iban, String bank2, String iban2, String prev,
			float perc_prev, String rf, float pra, float pbira, float piva, boolean bv, int id){
		
		// The parameters come as bank, iban, bank2, iban2, while the fields are declared banca,
		// banca2, IBAN, IBAN2. Assignments go by name, so callers must follow the parameter order,
		// not the field order.
		denominazione = den;
		sottotitolo = sot;
		nome = n;
		cognome = cog;
		CF = cf;
		PI = pi;
		indirizzo = ind;
		comune = com;
		provincia = prov;
		CAP = cap;
		telefono = tel;
		fax = f;
		email = em;
		sito = sw;
		banca = bank;
		banca2 = bank2;
		IBAN = iban;
		IBAN2 = iban2;
		previdenza = prev;
		perc_previdenza = perc_prev; 
		regime_fiscale = rf; 
		perc_ritenuta_acconto = pra;
		// The constructor receives this as pbira, right after pra, both floats. Transposing them
		// compiles and silently swaps the two withholding values.
		perc_base_imponibile_ritenuta_acconto = pbira; 
		perc_iva = piva; 			
		bollo_virtuale = bv; 	
		ID = id; 				
	}
	
//Getter
	public String getDenominazione(){
		return denominazione;
	}
	
	public String getSottotitolo(){
		return sottotitolo;
	}
	
	public String getNome(){
		return nome;
	}
	
	public String getCognome(){
		return cognome;
	}

	public String getCF(){
		return CF;
	}
	
	public String getPI(){
		return PI;
	}
	
	public String getIndirizzo(){
		return indirizzo;
	}
	
	public String getComune(){
		return comune;
	}
	
	public String getProvincia(){
		return provincia;
	}
	
	public int getCAP(){
		return CAP;
	}

	public String getTelefono(){
		return telefono;
	}
	
	public String getFax(){
		return fax;
	}
	
	public String getEmail(){
		return email;
	}
	
	public String getSito(){
		return sito;
	}
	
	public String getBanca(){
		return banca;
	}
	
	public String getBanca2(){
		return banca2;
	}
	
	public String getIBAN(){
		return IBAN;
	}
	
	public String getIBAN2(){
		return IBAN2;
	}
	
	public String getPrevidenza(){
		return previdenza;
	}
	
	public float getPercentualePrevidenza(){
		return perc_previdenza;
	}
	
	public String getRegimeFiscale(){
		return regime_fiscale;
	}
	
	public float getPercentualeRitenutaAcconto(){
		return perc_ritenuta_acconto;
	}
	
	public float getPercentualeBaseImponibileRitenutaAcconto(){
		return perc_base_imponibile_ritenuta_acconto;
	}
	
	public float getPercentualeIVA(){
		return perc_iva;
	}
	
	/**
	 * Boolean getter named with get rather than is, unlike isEsigibilitaDifferita in the document
	 * classes.
	 */
	public boolean getBolloVirtuale(){
		return bollo_virtuale;
	}
	
	/**
	 * The invoices and notes carry id_ditta and pi_ditta fields of the same types as ID and PI
	 * here.
	 */
	public int getID(){
		return ID;
	}
	
}
