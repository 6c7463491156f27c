/*
 * Holds one login account: name, password exactly as given to the constructor, creation date and
 * an integer privilege level. All are set once and only read back.
 */
package components;

import java.util.GregorianCalendar;

public class Utente {

	private String nome_utente;
	private String password;
	private GregorianCalendar data_creazione;
	private int privilegi; //Livello dei privilegi dell'utente
	
	public Utente(String nu, String pswd, GregorianCalendar dc, int priv){
		nome_utente = nu;
		password = pswd;
		data_creazione = dc;
		privilegi = priv;
	}
	
	public String getNomeUtente(){
		return nome_utente;
	}
	
	public String getPassword(){
		return password;
	}
	
	public GregorianCalendar getDataCreazione(){
		return data_creazione;
	}
	
	public int getPrivilegi(){
		return privilegi;
	}
	
}
