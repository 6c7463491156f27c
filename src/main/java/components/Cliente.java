package components;

/**
 * Client of one firm, linked to it through pi_ditta. The arrears flag always starts false and
 * changes only through setArretrati.
 */
public class Cliente implements Comparable<Cliente> {

	private String denominazione; //Nome di ditta (Nome e cognome nel caso di persone fisiche)
	private String CF;						//Codice fiscale
	private String pi_ditta; 					//Partita IVA della ditta
	private String PI; 						//Partita IVA del cliente
	private String indirizzo;
	private String comune;
	private String provincia; 
	private int CAP;
	private String telefono;
	private String fax;
	private String email;
	private String codice_univoco_fe; //codice univoco cliente per la fatturazione elettronica
	private boolean arretrati;		//true se il cliente ha arretrati non ancora pagati
	private int ID;					//identificativo del cliente
	
	/**
	 * The arrears state is not a parameter and always starts as false. The unique e-invoicing code
	 * may be replaced later through its setter.
	 */
	public Cliente(String den, String cf, String pid, String pi, String ind, String com, String prov, int cap, String tel, String f, String em, String cufe, int id) {
		denominazione = den;
		CF = cf;
		pi_ditta = pid;
		PI = pi;
		indirizzo = ind;
		comune = com;
		provincia = prov;
		CAP = cap;
		telefono = tel;
		fax = f;
		email = em;
		codice_univoco_fe = cufe;
		arretrati = false;
		ID = id;
	}
	
	public String getDenominazione() {
		return denominazione;
	}
	
	public String getCF(){
		return CF;
	}
	
	public String getPIDitta() {
		return pi_ditta;
	}
	
	public String getPI() {
		return PI;
	}
	
	public String getIndirizzo() {
		return indirizzo;
	}
	
	public String getComune() {
		return comune;
	}
	
	public String getProvincia() {
		return provincia;
	}
	
	public int getCAP() {
		return CAP;
	}
	
	public String getTelefono() {
		return telefono;
	}
	
	public String getFax() {
		return fax;
	}
	
	public String getEmail() {
		return email;
	}
	
	public int getID(){
		return ID;
	}
	
	/**
	 * Sorts clients alphabetically by name with String.compareTo, which is case-sensitive, so
	 * uppercase names come before lowercase ones.
	 */
	@Override
	public int compareTo(Cliente c){
		return denominazione.compareTo(c.getDenominazione());
	}

	/**
	 * Imposta gli arretrati come da parametro
	 * @param b true se il cliente ha arretrati
	 */
	public void setArretrati(boolean b){
		// Overwrites the flag unconditionally, so the caller decides the current state each time.
		arretrati = b;
	}
	
	/**
	 * Restituisce true se il cliente ha arretrati
	 * @return true se il cliente ha arretrati
	 */
	public boolean getArretrati(){
		return arretrati;
	}

	public String getCodice_univoco_fe() {
		return codice_univoco_fe;
	}

	public void setCodice_univoco_fe(String codice_univoco_fe) {
		this.codice_univoco_fe = codice_univoco_fe;
	}
	
}
