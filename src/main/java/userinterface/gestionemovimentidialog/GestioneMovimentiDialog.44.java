package userinterface.gestionemovimentidialog;
import components.Cliente;
import components.Ditta;
import components.Fattura;
import components.Movimento;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import utils.DirectoryFilter;
import utils.MyFileView;

public class GestioneMovimentiDialog extends JDialog implements ComponentListener, ActionListener, WindowListener, MouseListener {

	private Ditta ditta;
	private Cliente cliente;

    public void generaFatturaElettronica(Fattura f, String codice_destinatario, String tipo_ritenuta, String causale_pagamento, String id_contratto, GregorianCalendar cal_data_contratto, String cig_contratto, String cup_contratto, Connection conn) throws SQLException, ParserConfigurationException, TransformerException, HeadlessException, IOException {
        // This format is shared by the file name, ProgressivoInvio, Numero and both CAP values. It
        // zero-pads to at least five digits without grouping, so invoice 42 becomes "00042" and
        // CAP 100 becomes "00100".
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setMinimumIntegerDigits(5);
        numberFormat.setGroupingUsed(false);
        DecimalFormatSymbols custom=new DecimalFormatSymbols();
        custom.setDecimalSeparator('.');
        // With '.' forced as the decimal separator, amounts come out as "1234.50" whatever the
        // default locale is. Because grouping is never set, no thousands separator appears, and at
        // least two decimals are always shown.
        DecimalFormat decimalFormat = new DecimalFormat("#######.##", custom);
        decimalFormat.setMinimumFractionDigits(2);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The file name is "IT", the company tax code, "_", and the padded invoice number. Two
        // invoices with the same number therefore overwrite the same file in the chosen directory.
        String nomefile = "IT" + ditta.getCF() + "_" + numberFormat.format(f.getNumero()) + ".xml";

        // Only three regime names map to a code. Any other value leaves the code null, which is
        // then passed to createTextNode for RegimeFiscale.
        String rf = ditta.getRegimeFiscale();
        String codice_regime_fiscale;
        if (rf.equals("ORDINARIO")) {
            codice_regime_fiscale = "RF01";
        } else if (rf.equals("NUOVI_MINIMI")) {
            codice_regime_fiscale = "RF02";
        } else if (rf.equals("INIZIATIVE_PRODUTTIVE")) {
            codice_regime_fiscale = "RF03";
		} else {
            codice_regime_fiscale = null;
        }

        // The text is compared exactly and is case-sensitive. Bancomat and credit card both map to
        // MP08. Any unlisted method leaves the code null when it is written into
        // ModalitaPagamento.
        String mp = f.getModalitaPagamento();
        String codice_modalita_pagamento;
        if (mp.equals("Contanti")) {
            codice_modalita_pagamento = "MP01";
        } else if (mp.equals("Assegno")) {
            codice_modalita_pagamento = "MP02";
        } else if (mp.equals("Bancomat")) {
            codice_modalita_pagamento = "MP08";
        } else if (mp.equals("Carta di credito")) {
            codice_modalita_pagamento = "MP08";
        } else if (mp.equals("Bonifico")) {
            codice_modalita_pagamento = "MP05";
        } else if (mp.equals("Ri.Ba.")) {
            codice_modalita_pagamento = "MP12";
        } else {
            codice_modalita_pagamento = null;
        }
        
        ArrayList<Movimento> movimenti = getMovimentiInFattura(conn, f);
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        doc.setXmlStandalone(true);

        // The element names carry the literal "p:" prefix and the namespace declarations are added
        // as plain attributes. createElement does not make the document namespace-aware; only the
        // serialized text binds the prefixes.
        Element fatturaElettronica = doc.createElement("p:FatturaElettronica");
        doc.appendChild(fatturaElettronica);

        Attr attr = doc.createAttribute("versione");
        attr.setValue("1.1");
        fatturaElettronica.setAttributeNode(attr);

        attr = doc.createAttribute("xmlns:ds");
        attr.setValue("http://www.w3.org/2000/09/xmldsig#");
        fatturaElettronica.setAttributeNode(attr);

        attr = doc.createAttribute("xmlns:p");
        attr.setValue("http://www.fatturapa.gov.it/sdi/fatturapa/v1.1");
        fatturaElettronica.setAttributeNode(attr);

        attr = doc.createAttribute("xmlns:xsi");
        attr.setValue("http://www.w3.org/2001/XMLSchema-instance");
        fatturaElettronica.setAttributeNode(attr);

        Element fatturaElettronicaHeader = doc.createElement("FatturaElettronicaHeader");
        fatturaElettronica.appendChild(fatturaElettronicaHeader);

        Element datiTrasmissione = doc.createElement("DatiTrasmissione");
        fatturaElettronicaHeader.appendChild(datiTrasmissione);

        Element idTrasmittente = doc.createElement("IdTrasmittente");
        datiTrasmissione.appendChild(idTrasmittente);

        Element idPaese = doc.createElement("IdPaese");
        idPaese.appendChild( doc.createTextNode("IT") );
        idTrasmittente.appendChild(idPaese);

        Element idCodice = doc.createElement("IdCodice");
        idCodice.appendChild( doc.createTextNode(ditta.getCF()) );
        idTrasmittente.appendChild(idCodice);

        Element progressivoInvio = doc.createElement("ProgressivoInvio");
        // The transmission counter is always written as "00001", whatever the invoice number is.
        progressivoInvio.appendChild( doc.createTextNode(numberFormat.format(1)) );
        datiTrasmissione.appendChild(progressivoInvio);

        Element formatoTrasmissione = doc.createElement("FormatoTrasmissione");
        formatoTrasmissione.appendChild( doc.createTextNode("SDI11") );
        datiTrasmissione.appendChild(formatoTrasmissione);

        Element codiceDestinatario = doc.createElement("CodiceDestinatario");
        codiceDestinatario.appendChild( doc.createTextNode(codice_destinatario) );
        datiTrasmissione.appendChild(codiceDestinatario);

        Element contattiTrasmittente = doc.createElement("ContattiTrasmittente");
        datiTrasmissione.appendChild(contattiTrasmittente);

        Element telefono = doc.createElement("Telefono");
        // Spaces are removed from the phone number before it is written.
        telefono.appendChild( doc.createTextNode( ditta.getTelefono().replace(" ","") ) );     // DA TOGLIERE GLI SPAZI
        contattiTrasmittente.appendChild(telefono);

        if (ditta.getEmail() != null && ! ditta.getEmail().isEmpty()) {
            Element email = doc.createElement("Email");
            email.appendChild( doc.createTextNode(ditta.getEmail()) );
            contattiTrasmittente.appendChild(email);
        }

        Element cedentePrestatore = doc.createElement("CedentePrestatore");
        fatturaElettronicaHeader.appendChild(cedentePrestatore);

        Element datiAnagrafici = doc.createElement("DatiAnagrafici");
        cedentePrestatore.appendChild(datiAnagrafici);

        Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
        datiAnagrafici.appendChild(idFiscaleIVA);

        Element idPaeseIVA = doc.createElement("IdPaese");
        idPaeseIVA.appendChild( doc.createTextNode("IT") );
        idFiscaleIVA.appendChild(idPaeseIVA);

        Element idCodiceIVA = doc.createElement("IdCodice");
        idCodiceIVA.appendChild( doc.createTextNode(ditta.getPI()) );
        idFiscaleIVA.appendChild(idCodiceIVA);

        Element anagrafica = doc.createElement("Anagrafica");
        datiAnagrafici.appendChild(anagrafica);

        Element nome = doc.createElement("Nome");
        nome.appendChild( doc.createTextNode(ditta.getNome()) );
        anagrafica.appendChild(nome);

        Element cognome = doc.createElement("Cognome");
        cognome.appendChild( doc.createTextNode(ditta.getCognome()) );
        anagrafica.appendChild(cognome);

        Element regimeFiscale = doc.createElement("RegimeFiscale");
        regimeFiscale.appendChild( doc.createTextNode(codice_regime_fiscale) );
        datiAnagrafici.appendChild(regimeFiscale);

        Element sede = doc.createElement("Sede");
        cedentePrestatore.appendChild(sede);

        Element indirizzo = doc.createElement("Indirizzo");
        indirizzo.appendChild( doc.createTextNode(ditta.getIndirizzo()) );
        sede.appendChild(indirizzo);

        Element CAP = doc.createElement("CAP");
        CAP.appendChild( doc.createTextNode(numberFormat.format(ditta.getCAP())) );
        sede.appendChild(CAP);

        Element comune = doc.createElement("Comune");
        comune.appendChild( doc.createTextNode(ditta.getComune()) );
        sede.appendChild(comune);

        Element provincia = doc.createElement("Provincia");
        provincia.appendChild( doc.createTextNode(ditta.getProvincia()) );
        sede.appendChild(provincia);

        Element nazione = doc.createElement("Nazione");
        nazione.appendChild( doc.createTextNode("IT") );
        sede.appendChild(nazione);

        Element cessionarioCommittente = doc.createElement("CessionarioCommittente");
        fatturaElettronicaHeader.appendChild(cessionarioCommittente);

        Element datiAnagraficiCC = doc.createElement("DatiAnagrafici");
        cessionarioCommittente.appendChild(datiAnagraficiCC);

        // IdFiscaleIVA is added only when the customer has a VAT number. CodiceFiscale is always
        // written, taken from the invoice rather than from cliente.
        if (cliente.getPI() != null && ! cliente.getPI().isEmpty()) {
            Element idFiscaleIVACC = doc.createElement("IdFiscaleIVA");
            datiAnagraficiCC.appendChild(idFiscaleIVACC);

            Element idPaeseIVACC = doc.createElement("IdPaese");
            idPaeseIVACC.appendChild( doc.createTextNode("IT") );
            idFiscaleIVACC.appendChild(idPaeseIVACC);

            Element idCodiceIVACC = doc.createElement("IdCodice");
            idCodiceIVACC.appendChild( doc.createTextNode(cliente.getPI()) );
            idFiscaleIVACC.appendChild(idCodiceIVACC);
        }

        Element codiceFiscale = doc.createElement("CodiceFiscale");
        codiceFiscale.appendChild( doc.createTextNode(f.getCFCliente()) );
        datiAnagraficiCC.appendChild(codiceFiscale);

        Element anagraficaCC = doc.createElement("Anagrafica");
        datiAnagraficiCC.appendChild(anagraficaCC);

        Element denominazioneCC = doc.createElement("Denominazione");
        denominazioneCC.appendChild( doc.createTextNode(cliente.getDenominazione()) );
        anagraficaCC.appendChild(denominazioneCC);

        Element sedeCC = doc.createElement("Sede");
        cessionarioCommittente.appendChild(sedeCC);

        Element indirizzoCC = doc.createElement("Indirizzo");
        indirizzoCC.appendChild( doc.createTextNode(cliente.getIndirizzo()) );
        sedeCC.appendChild(indirizzoCC);

        Element CAPCC = doc.createElement("CAP");
        CAPCC.appendChild( doc.createTextNode(numberFormat.format(cliente.getCAP())) );
        sedeCC.appendChild(CAPCC);

        Element comuneCC = doc.createElement("Comune");
        comuneCC.appendChild( doc.createTextNode(cliente.getComune()) );
        sedeCC.appendChild(comuneCC);

        Element provinciaCC = doc.createElement("Provincia");
        provinciaCC.appendChild( doc.createTextNode(cliente.getProvincia()) );
        sedeCC.appendChild(provinciaCC);

        Element nazioneCC = doc.createElement("Nazione");
        nazioneCC.appendChild( doc.createTextNode("IT") );
        sedeCC.appendChild(nazioneCC);

        Element fatturaElettronicaBody = doc.createElement("FatturaElettronicaBody");
        fatturaElettronica.appendChild(fatturaElettronicaBody);

        Element datiGenerali = doc.createElement("DatiGenerali");
        fatturaElettronicaBody.appendChild(datiGenerali);

        Element datiGeneraliDocumento = doc.createElement("DatiGeneraliDocumento");
        datiGenerali.appendChild(datiGeneraliDocumento);

        Element tipoDocumento = doc.createElement("TipoDocumento");
        tipoDocumento.appendChild( doc.createTextNode("TD01") );
        datiGeneraliDocumento.appendChild(tipoDocumento);

        Element divisa = doc.createElement("Divisa");
        divisa.appendChild( doc.createTextNode("EUR") );
        datiGeneraliDocumento.appendChild(divisa);

        Element data = doc.createElement("Data");
        data.appendChild( doc.createTextNode(dateFormat.format(f.getData().getTime())) );
        datiGeneraliDocumento.appendChild(data);

        Element numero = doc.createElement("Numero");
        numero.appendChild( doc.createTextNode(numberFormat.format(f.getNumero())) );
        datiGeneraliDocumento.appendChild(numero);

        // The stamp-duty block is emitted only for a strictly positive amount. Zero or a negative
        // value omits it entirely.
        if (f.getBollo() > 0) {
            Element datiBollo = doc.createElement("DatiBollo");
            datiGeneraliDocumento.appendChild(datiBollo);

            Element bolloVirtuale = doc.createElement("BolloVirtuale");
            bolloVirtuale.appendChild( doc.createTextNode("SI") );
            datiBollo.appendChild(bolloVirtuale);

            Element importoBollo = doc.createElement("ImportoBollo");
            importoBollo.appendChild( doc.createTextNode(decimalFormat.format(f.getBollo())) );
            datiBollo.appendChild(importoBollo);
        }
                        
        // The withholding block appears only when the amount is positive. tipo_ritenuta and
        // causale_pagamento are then written as given, with no check.
        if (f.getRitenutaAcconto() > 0) {
            Element datiRitenuta = doc.createElement("DatiRitenuta");
            datiGeneraliDocumento.appendChild(datiRitenuta);

            Element tipoRitenuta = doc.createElement("TipoRitenuta");
            tipoRitenuta.appendChild( doc.createTextNode(tipo_ritenuta) );
            datiRitenuta.appendChild(tipoRitenuta);

            Element importoRitenuta = doc.createElement("ImportoRitenuta");
            importoRitenuta.appendChild( doc.createTextNode(decimalFormat.format(f.getRitenutaAcconto())) );
            datiRitenuta.appendChild(importoRitenuta);
            
            Element aliquotaRitenuta = doc.createElement("AliquotaRitenuta");
            aliquotaRitenuta.appendChild( doc.createTextNode(decimalFormat.format(f.getPercentualeRitenutaAcconto())) );
            datiRitenuta.appendChild(aliquotaRitenuta);

            Element causalePagamento = doc.createElement("CausalePagamento");
            causalePagamento.appendChild( doc.createTextNode(causale_pagamento) );
            datiRitenuta.appendChild(causalePagamento);            
        }
            
        // The contract data is emitted only when an id is present. In that case cal_data_contratto
        // must be non-null, because its time is formatted with no check.
        if (id_contratto != null && ! id_contratto.isEmpty()) {
            Element datiContratto = doc.createElement("DatiContratto");
            datiGenerali.appendChild(datiContratto);

            Element idDocumento = doc.createElement("IdDocumento");
            idDocumento.appendChild( doc.createTextNode(id_contratto) );
            datiContratto.appendChild(idDocumento);

            Element dataContratto = doc.createElement("Data");
            dataContratto.appendChild( doc.createTextNode(dateFormat.format(cal_data_contratto.getTime())) );
            datiContratto.appendChild(dataContratto);
            
            // CUP is appended before CIG; the order of the elements inside DatiContratto is kept
            // as written.
            if (cup_contratto != null && ! cup_contratto.isEmpty()) {
                Element codiceCUP = doc.createElement("CodiceCUP");
                codiceCUP.appendChild( doc.createTextNode(cup_contratto) );
                datiContratto.appendChild(codiceCUP);
            }
            
            if (cig_contratto != null && ! cig_contratto.isEmpty()) {
                Element codiceCIG = doc.createElement("CodiceCIG");
                codiceCIG.appendChild( doc.createTextNode(cig_contratto) );
                datiContratto.appendChild(codiceCIG);
            }
        }

        Element datiBeniServizi = doc.createElement("DatiBeniServizi");
        fatturaElettronicaBody.appendChild(datiBeniServizi);

        HashMap<AliquotaIVA, Float> mapRiepilogoIVA = new HashMap<AliquotaIVA, Float>();

        for (int i=0; i<movimenti.size(); i++) {
            Movimento mov = movimenti.get(i);

            Element dettaglioLinee = doc.createElement("DettaglioLinee");
            datiBeniServizi.appendChild(dettaglioLinee);

            Element numeroLinea = doc.createElement("NumeroLinea");
            // Line numbers start at 1 and follow the order of the list returned by
            // getMovimentiInFattura.
            numeroLinea.appendChild( doc.createTextNode(new Integer(i + 1).toString()) );
            dettaglioLinee.appendChild(numeroLinea);

            Element descrizione = doc.createElement("Descrizione");
            descrizione.appendChild( doc.createTextNode(mov.getDescrizione()) );
            dettaglioLinee.appendChild(descrizione);

            // Each movement is treated as quantity one, so its unit price and total price are the
            // same amount.
            Element prezzoUnitario = doc.createElement("PrezzoUnitario");
            prezzoUnitario.appendChild( doc.createTextNode(decimalFormat.format(mov.getImporto())) );
            dettaglioLinee.appendChild(prezzoUnitario);

            Element prezzoTotale = doc.createElement("PrezzoTotale");
            prezzoTotale.appendChild( doc.createTextNode(decimalFormat.format(mov.getImporto())) );
            dettaglioLinee.appendChild(prezzoTotale);

            // Every line uses the company-wide VAT percentage, so within one invoice the summary
            // buckets differ only by exemption code. The formatted string, for example "22.00" or
            // "0.00", also serves as the map key and is compared textually below.
            String sAliquotaIVA = decimalFormat.format(ditta.getPercentualeIVA());

            Element aliquotaIVA = doc.createElement("AliquotaIVA");
            aliquotaIVA.appendChild( doc.createTextNode(sAliquotaIVA) );
            dettaglioLinee.appendChild(aliquotaIVA);

            AliquotaIVA ai = new AliquotaIVA(sAliquotaIVA, mov.getCodiceEsenzione());

            // Lines that share the same rate string and exemption code are merged into one summary
            // bucket, so each distinct pair produces exactly one DatiRiepilogo block. How matching
            // works depends on mapContainsAliquota and addImportoAliquota, not on the map's own
            // lookup.
            if (mapContainsAliquota(mapRiepilogoIVA, ai)) {
                addImportoAliquota(mapRiepilogoIVA, ai, mov.getImporto());
            } else {
                mapRiepilogoIVA.put(ai, mov.getImporto());
            }

            // Natura is written only when the rate formats to exactly "0.00". A null exemption
            // code maps to N2, and an unrecognised code writes an empty Natura element. The same
            // mapping is repeated in the summary loop and must be kept in step with this one.
            if (ai.getAliquotaIVA().equals("0.00")) {
                Element natura = doc.createElement("Natura");
                String sNatura;
                if (ai.getCodiceEsenzione() == null) {
                    sNatura = "N2";
                } else if (ai.getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
                    sNatura = "N1";
                } else if (ai.getCodiceEsenzione().equals("Esenzione IVA (Art. 10)")) {
                    sNatura = "N4";
                } else {
                    sNatura = "";
                }
                natura.appendChild( doc.createTextNode(sNatura) );
                dettaglioLinee.appendChild(natura);
            }
        }

        // HashMap iteration order is unspecified, so the order of the summary blocks can vary from
        // run to run.
        Iterator<Map.Entry<AliquotaIVA,Float>> iter = mapRiepilogoIVA.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<AliquotaIVA,Float> entry = iter.next();

            Element datiRiepilogo = doc.createElement("DatiRiepilogo");
            datiBeniServizi.appendChild(datiRiepilogo);

            Element aliquotaIVADR = doc.createElement("AliquotaIVA");
            aliquotaIVADR.appendChild( doc.createTextNode(entry.getKey().getAliquotaIVA()) );
            datiRiepilogo.appendChild(aliquotaIVADR);

            if (entry.getKey().getAliquotaIVA().equals("0.00")) {
                Element natura2 = doc.createElement("Natura");
                String sNatura;
                if(entry.getKey().getCodiceEsenzione() == null) {
                    sNatura = "N2";
                } else if(entry.getKey().getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
                    sNatura = "N1";
                } else if(entry.getKey().getCodiceEsenzione().equals("Esenzione IVA (Art. 10)")) {
                    sNatura = "N4";
                } else {
                    sNatura = "";
                }
                natura2.appendChild( doc.createTextNode(sNatura) );
                datiRiepilogo.appendChild(natura2);
            }

            // Rounds the summed taxable amount to cents by scaling to an int and back, so float
            // drift from repeated additions does not reach the output. For example, 100.10 + 0.20
            // summed as a float gives 100.29999, which rounds to 10030 and then to 100.30. Amounts
            // above about 21 million overflow the int produced by Math.round.
            float imponibile = new Integer(Math.round(entry.getValue().floatValue()*100)).floatValue() / 100;

            Element imponibileImporto = doc.createElement("ImponibileImporto");
            imponibileImporto.appendChild( doc.createTextNode(decimalFormat.format(imponibile)) );
            datiRiepilogo.appendChild(imponibileImporto);

            // The rate is parsed back from the formatted key string, which uses '.' as its decimal
            // separator. That parse succeeds only because decimalFormat was built with the custom
            // symbols.
            float iva = Float.parseFloat((entry.getKey().getAliquotaIVA()));
            // The VAT is computed on the already rounded taxable amount, not on the raw sum, so
            // Imposta always matches the ImponibileImporto printed just above it. Example: 100.30
            // at "22.00" gives 22.066, which rounds to 22.07.
            float fImposta = imponibile * iva/100;
            fImposta = new Integer(Math.round(fImposta*100)).floatValue() / 100;

            Element imposta = doc.createElement("Imposta");
            imposta.appendChild( doc.createTextNode(decimalFormat.format(fImposta)) );
            datiRiepilogo.appendChild(imposta);

            // The RiferimentoNormativo text must pair with the Natura chosen above for the same
            // exemption code. A null code is described as the 5 per cent substitute tax regime.
            if (entry.getKey().getAliquotaIVA().equals("0.00")) {
                Element riferimentoNormativo = doc.createElement("RiferimentoNormativo");
                String sRifNorm;
                if(entry.getKey().getCodiceEsenzione() == null) {
                    sRifNorm = "Contribuente soggetto a imposta sostitutiva del 5 per cento";
                } else if(entry.getKey().getCodiceEsenzione().equals("Rimborso spese documentate (Art. 15)")) {
                    sRifNorm = "Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72";
                } else if(entry.getKey().getCodiceEsenzione().equals("Esenzione IVA (Art. 10)")) {
                    sRifNorm = "Esente da IVA ex art. 10 DPR 633/72";
                } else {
                    sRifNorm = "";
                }
                riferimentoNormativo.appendChild( doc.createTextNode(sRifNorm) );
                datiRiepilogo.appendChild(riferimentoNormativo);
            }
        }

        Element datiPagamento = doc.createElement("DatiPagamento");
        fatturaElettronicaBody.appendChild(datiPagamento);

        Element condizioniPagamento = doc.createElement("CondizioniPagamento");
        condizioniPagamento.appendChild( doc.createTextNode("TP02") );
        datiPagamento.appendChild(condizioniPagamento);

        Element dettaglioPagamento = doc.createElement("DettaglioPagamento");
        datiPagamento.appendChild(dettaglioPagamento);

        Element modalitaPagamento = doc.createElement("ModalitaPagamento");
        modalitaPagamento.appendChild( doc.createTextNode(codice_modalita_pagamento) );
        dettaglioPagamento.appendChild(modalitaPagamento);

        // The payment amount is the invoice total plus VAT, rounded to cents in the same way as
        // the summary amounts. It does not subtract a withholding or add the stamp duty.
        float fImporto = f.getImportoTotale() + f.getIVA();
        fImporto = new Integer(Math.round(fImporto*100)).floatValue() / 100;

        Element importoPagamento = doc.createElement("ImportoPagamento");
        importoPagamento.appendChild( doc.createTextNode(decimalFormat.format(fImporto)) );
        dettaglioPagamento.appendChild(importoPagamento);

        Element istitutoFinanziario = doc.createElement("IstitutoFinanziario");
        istitutoFinanziario.appendChild( doc.createTextNode(ditta.getBanca()) );
        dettaglioPagamento.appendChild(istitutoFinanziario);

        Element iban = doc.createElement("IBAN");
        iban.appendChild( doc.createTextNode(ditta.getIBAN()) );
        dettaglioPagamento.appendChild(iban);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent amount uses the Xalan-specific output property key. Transformers that do not
        // recognise it fall back to their default indentation.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(doc);
        
        MyFileView mfv = new MyFileView();
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileView(mfv);
        chooser.setDialogTitle("Selezionare la directory dove salvare la Fattura Elettronica");
        chooser.setFileFilter( new DirectoryFilter() );
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText("Seleziona");
        chooser.setApproveButtonToolTipText("Seleziona la directory");

        // Show the dialog; wait until dialog is closed
        int returnVal = chooser.showOpenDialog(this);

        // The whole document is built even if the user cancels; nothing is written unless a
        // directory is approved.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            // The path is canonicalised so that the success message shows the absolute location of
            // the file.
            File out = new File(dir.getCanonicalPath() + File.separator + nomefile);

            StreamResult result = new StreamResult(out);

            transformer.transform(source, result);
            JOptionPane.showMessageDialog(this, "La Fattura Elettronica è stata salvata in\n\n" + out.getCanonicalPath(), "Fattura Elettronica generata", JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
