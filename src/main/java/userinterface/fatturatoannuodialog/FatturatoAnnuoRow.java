/*
 * Holds one client's tax code, VAT number, name and turnover, set once in the constructor with no
 * setters, and orders rows by client name.
 */
package userinterface.fatturatoannuodialog;

public class FatturatoAnnuoRow implements Comparable<FatturatoAnnuoRow> {
	private String cf_cliente;
	private String pi_cliente;
	private String denominazione_cliente;
	private float fatturato;
	
	public FatturatoAnnuoRow(String cf,String pi,String den,float f) {
		cf_cliente=cf;
		pi_cliente=pi;
		denominazione_cliente=den;
		fatturato=f;
	}
	
	public String getCFCliente() {
		return cf_cliente;
	}
	
	public String getPICliente() {
		return pi_cliente;
	}
	
	public String getDenominazioneCliente() {
		return denominazione_cliente;
	}
	
	public float getFatturato() {
		return fatturato;
	}
	
	/**
	 * Orders by denominazione_cliente alone with String.compareTo, so case counts ("b" sorts after
	 * "Z"), two rows with the same name compare as 0 whatever their turnover, and a null name
	 * throws.
	 */
	public int compareTo(FatturatoAnnuoRow far) {
		return denominazione_cliente.compareTo(far.getDenominazioneCliente());
	}
}
