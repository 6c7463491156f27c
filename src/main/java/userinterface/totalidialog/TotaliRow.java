/*
 * Holds one client's totals row: three identifying strings plus three float amounts, of which only
 * fatturato and IVA can be changed after construction; rows sort by their denominazione string.
 */
package userinterface.totalidialog;

public class TotaliRow implements Comparable<TotaliRow> {
	private String cf_cliente;
	private String pi_cliente;
	private String denominazione_cliente;
	private float fatturato;
	private float IVA;
	private float ritenuta_acconto;

	public TotaliRow(String cf, String pi, String den, float f, float i, float ra) {
		this.cf_cliente = cf;
		this.pi_cliente = pi;
		this.denominazione_cliente = den;
		this.fatturato = f;
		this.IVA = i;
		this.ritenuta_acconto = ra;
	}

	public String getCFCliente() {
		return this.cf_cliente;
	}
	public String getPartitaIVA() {
		return this.pi_cliente;
	}
	public String getDenominazioneCliente() {
		return this.denominazione_cliente;
	}
	public float getFatturato() {
		return this.fatturato;
	}
	/**
	 * ritenuta_acconto has no setter, so it keeps the value given to the constructor.
	 */
	public void setFatturato(float f) {
		this.fatturato = f;
	}
	public float getIVA() {
		return this.IVA;
	}
	public void setIVA(float i) {
		this.IVA = i;
	}
	public float getRitenutaAcconto() {
		return this.ritenuta_acconto;
	}

	/**
	 * Uses String.compareTo, so ordering is case-sensitive; a null denominazione on either row
	 * throws NullPointerException.
	 */
	public int compareTo(TotaliRow fr) {
		return this.denominazione_cliente.compareTo(fr.getDenominazioneCliente());
	}
}
