/*
 * Pairs a VAT rate string with an exemption code that may be null, both fixed at construction.
 */
package userinterface.gestionemovimentidialog;

public class AliquotaIVA {
	private String aliquotaIVA;
	private String codiceEsenzione;
	
	public AliquotaIVA(String aiva,String cese) {
		aliquotaIVA=aiva;
		codiceEsenzione=cese;
	}
	
	public String getAliquotaIVA() {
		return aliquotaIVA;
	}
	
	public String getCodiceEsenzione() {
		return codiceEsenzione;
	}
	
	/**
	 * Rates must match exactly, and a null exemption code matches only another null: (x, null)
	 * equals (x, null) but not (x, "E"). A null ai or a null own rate throws.
	 */
	public boolean equals(AliquotaIVA ai) {
		if(codiceEsenzione==null)
			return aliquotaIVA.equals(ai.getAliquotaIVA()) && ai.getCodiceEsenzione()==null;
		return aliquotaIVA.equals(ai.getAliquotaIVA()) && codiceEsenzione.equals(ai.getCodiceEsenzione());
	}
}
