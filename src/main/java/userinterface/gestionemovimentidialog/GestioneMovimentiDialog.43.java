package userinterface.gestionemovimentidialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import javax.swing.JDialog;
import userinterface.mainframe.MainFrame;

public class GestioneMovimentiDialog extends JDialog implements
        ComponentListener, ActionListener, WindowListener, MouseListener {

    private MainFrame mainFrame;
    private Ditta ditta;

    /**
     * Getter dell'indirizzo SMTP
     *
     * @return indirizzo SMTP
     */
    public String getSMTPServer() {
        return mainFrame.getSMTPServer();
    }

    /**
     * Getter della ditta
     *
     * @return la ditta selezionata
     */
    public Ditta getDitta() {
        return ditta;
    }

    /**
     * Getter delle note AF
     *
     * @return Ritorna le Note AF
     */
    public String getNoteAF() {
        return mainFrame.getNoteAF();
    }

    /**
     * Getter delle note NDC
     *
     * @return Ritorna le Note NDC
     */
    public String getNoteNDC() {
        return mainFrame.getNoteNDC();
    }

    /**
     * Getter delle note NDD
     *
     * @return Ritorna le Note NDD
     */
    public String getNoteNDD() {
        return mainFrame.getNoteNDD();
    }

    /**
     * Getter delle note FATT
     *
     * @return Ritorna le Note FATT
     */
    public String getNoteFATT() {
        return mainFrame.getNoteFATT();
    }

    /**
     * Genera il codice QR della fattura
     *
     * @param c cliente
     * @param fatt fattura
     * @param totale_fattura totale fattura
     * @return il codice QR come BufferedImage
     * @throws WriterException eccezione
     * @throws IOException eccezione
     */
    private BufferedImage generateQRCode(Cliente c, Fattura fatt, float totale_fattura) throws WriterException, IOException {
        Charset charset = Charset.forName("ISO-8859-15");
        CharsetEncoder encoder = charset.newEncoder();
        SimpleDateFormat df = new SimpleDateFormat(
                "dd/MM/yyyy");
        String cf = c.getCF();
        // A missing partita IVA becomes an empty field so that the separator count stays the same.
        String pi = c.getPI() == null ? "" : c.getPI();
        String ind = c.getIndirizzo();
        int num = fatt.getNumero();
        int anno = fatt.getAnno();
        String data = df.format(fatt.getData().getTime());
        float iva = fatt.getIVA();
        float importo_totale = fatt.getImportoTotale();
        ByteBuffer bbuf;
        // Fields are joined with ';' in a fixed order; a reader of the code depends on that order,
        // and a ';' inside the address would add an extra field.
        String stringa_dati = cf + ";" + pi + ";" + ind + ";" + num + ";" + anno + ";" + data + ";" + importo_totale + ";" + iva + ";" + totale_fattura;
        // Encoding throws a CharacterCodingException if any field holds a character outside
        // ISO-8859-15, so the QR code is never built from lossy data.
        bbuf = encoder.encode(CharBuffer.wrap(stringa_dati));
        byte[] b = bbuf.array();
        // Decoding the same bytes with the same charset yields a string whose characters all map
        // back to ISO-8859-15, the form passed on to the QR writer.
        String dati = new String(b, "ISO-8859-15");
        int h = 100;
        int w = 100;
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(dati, BarcodeFormat.QR_CODE, w, h);
        BufferedImage buf = MatrixToImageWriter.toBufferedImage(matrix);
        // The 100x100 render is cropped to its central 80x80 by removing a 10-pixel margin on each
        // side; changing w or h without adjusting these offsets shifts or clips the code.
        buf = buf.getSubimage(10, 10, 80, 80);
        return buf;
    }

    /**
     * Controlla se il map delle aliquote contiene una certa aliquota
     *
     * @param mapRiepilogoIVA riepilogo IVA per fattura
     * @param ai aliquota IVA
     * @return true se contiene aliquota false altrimenti
     */
    private boolean mapContainsAliquota(HashMap<AliquotaIVA, Float> mapRiepilogoIVA, AliquotaIVA ai) {
        Set<AliquotaIVA> keys = mapRiepilogoIVA.keySet();
        Iterator<AliquotaIVA> iter = keys.iterator();
        // A linear scan compares keys with equals only, so matching does not depend on hashCode.
        while (iter.hasNext()) {
            AliquotaIVA k = iter.next();
            if (k.equals(ai)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aggiunge un certo importo a una aliquota IVA
     *
     * @param mapRiepilogoIVA riepilogo IVA per fattura
     * @param ai aliquota IVA
     * @param imp importo da aggiungere all'aliquota
     */
    private void addImportoAliquota(HashMap<AliquotaIVA, Float> mapRiepilogoIVA, AliquotaIVA ai, float imp) {
        Set<AliquotaIVA> keys = mapRiepilogoIVA.keySet();
        Iterator<AliquotaIVA> iter = keys.iterator();
        // If no key equals ai, nothing is added and the amount is dropped; callers must insert the
        // aliquota first.
        while (iter.hasNext()) {
            AliquotaIVA k = iter.next();
            if (k.equals(ai)) {
                // The key is removed and put back rather than updated in place, so after this the
                // map holds ai itself as the key instead of the equal key found earlier.
                float vecchioTotale = mapRiepilogoIVA.get(k);
                mapRiepilogoIVA.remove(k);
                mapRiepilogoIVA.put(ai, imp + vecchioTotale);
                // Returning right after the map changes keeps the key-set iterator from being
                // advanced again after the modification.
                return;
            }
        }
    }
}
