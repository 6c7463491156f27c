/*
 * Holds one invoice line of the list: its number, year, client name, client tax code and total.
 * Rows order naturally by year and then by invoice number.
 */
package userinterface.elencofatturedialog;

public class ElencoFattureRow implements Comparable<ElencoFattureRow> {
    private int numero;
    private int anno;
    private String denominazione_cliente;
    private String cf_cliente;
    private float totale;

    public ElencoFattureRow(int num, int anno, String den, String cf, float tot) {
        numero = num;
        this.anno = anno;
        denominazione_cliente = den;
        cf_cliente = cf;
        totale = tot;
    }

    public int getNumero() {
        return numero;
    }

    public int getAnno() {
        return anno;
    }

    public float getTotale() {
        return totale;
    }

    public String getDenominazioneCliente() {
        return denominazione_cliente;
    }

    public String getCFCliente() {
        return cf_cliente;
    }

    /**
     * Compares by year first and uses the invoice number only to break ties. For example, year 5
     * with number 10 sorts before year 6 with number 1, and equal year and number return 0.
     */
    public int compareTo(ElencoFattureRow efr) {
        if (anno < efr.getAnno()) return -1;
        else if (anno > efr.getAnno()) return 1;
        if (numero < efr.getNumero()) return -1;
        else if (numero > efr.getNumero()) return 1;
        return 0;
    }
}
