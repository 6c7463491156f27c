/*
 * Holds the application's fixed settings as public static fields with no methods: the demo switch
 * and the display name it selects, the database name and its JDBC URL, folder and file names,
 * per-field length limits, stamp duty amounts and threshold, province, month and payment-mode
 * lists, the legal wording printed on invoices, payment-reason texts, and the fonts and colours
 * for invoice and table layout. Primitive and String fields built from literals are compile-time
 * constants, so other classes copy their values in when they are compiled. The arrays and the
 * calendar are objects whose contents any caller can still change, because final pins only the
 * reference.
 */
package utils;

import java.awt.Font;
import java.util.GregorianCalendar;

/**
 * No constructor is declared, so the compiler supplies a public no-argument one, but every member
 * is static and an instance adds nothing.
 */
public class Consts {

    /**
     * Flipping this changes PROGRAM_NAME, but classes that copied either value at compile time
     * keep the old text until they are recompiled as well.
     */
    static final public boolean IS_DEMO = false;

    static final public String PROGRAM_NAME_NORMAL = "Personal Invoicer Pro";
    static final public String PROGRAM_NAME_DEMO = "Personal Invoicer Pro - Versione di prova";
    /**
     * The compiler resolves this conditional, so with IS_DEMO false the value is
     * PROGRAM_NAME_NORMAL and no run-time check happens.
     */
    static final public String PROGRAM_NAME = IS_DEMO ? PROGRAM_NAME_DEMO : PROGRAM_NAME_NORMAL;
    static final public String VERSION = "1.8";

    static final public String DATABASE_NAME = "PersonalInvoicerDB";
    /**
     * Prepends the Derby JDBC prefix to DATABASE_NAME, giving jdbc:derby:PersonalInvoicerDB; a
     * bare name with no path is resolved by the embedded driver against derby.system.home, or the
     * working directory when that property is unset.
     */
    static final public String DB_CONNECTION_STRING = "jdbc:derby:" + DATABASE_NAME;

    /**
     * Bare folder names with no separator or parent; DATABASE_DIR is independent of DATABASE_NAME,
     * so renaming one leaves the other unchanged.
     */
    static final public String DATABASE_DIR = "db";
    static final public String TMP_DIR = "tmp";
    static final public String LOGHI_DIR = "loghi";

    /**
     * File names with no directory part; the manual's name contains spaces.
     */
    static final public String PROPERTIES_FILE_NAME = "props.properties";
    static final public String ERROR_FILE_NAME = "ApplicationError.txt";
    static final public String MANUALE_FILE_NAME = "Personal Invoicer Pro.pdf";

    static final public String SITE_URL = "http://www.invoicer-site.example";
    /**
     * Built by appending a fixed path to SITE_URL, so changing the site address moves this one
     * with it.
     */
    static final public String LAST_VERSION_FILE_URL = SITE_URL + "/versions/pip_last_version.txt";

    /**
     * Maximum character counts, one per input field and named after it; nothing in this class
     * enforces them.
     */
    static final public int CF_MAXLENGTH = 20;
    static final public int NOME_UTENTE_MAXLENGTH = 20;
    static final public int PASSWORD_MAXLENGTH = 20;
    static final public int PARTITA_IVA_MAXLENGTH = 20;
    static final public int PREVIDENZA_DITTA_MAXLENGTH = 100;
    static final public int REGIME_FISCALE_DITTA_MAXLENGTH = 100;

    static final public int NOME_MAXLENGTH = 100;
    static final public int COGNOME_MAXLENGTH = 100;
    static final public int DENOMINAZIONE_MAXLENGTH = 100;
    static final public int SOTTOTITOLO_MAXLENGTH = 100;
    static final public int INDIRIZZO_MAXLENGTH = 100;
    static final public int COMUNE_MAXLENGTH = 100;
    static final public int PROVINCIA_MAXLENGTH = 100;
    static final public int TELEFONO_MAXLENGTH = 20;
    static final public int EMAIL_MAXLENGTH = 100;
    static final public int FAX_MAXLENGTH = 20;
    static final public int SITO_DITTA_MAXLENGTH = 100;
    static final public int BANCA_DITTA_MAXLENGTH = 100;
    static final public int IBAN_DITTA_MAXLENGTH = 30;

    /**
     * MOD_PAGAM_FATTURA_MAXLENGTH of 50 holds the longest payment mode below, Carta di credito at
     * 16 characters, and CODICE_ESENZIONE_MAXLENGTH of 50 holds the longer exemption text,
     * Rimborso spese documentate (Art. 15), at 36.
     */
    static final public int DESCRIZIONE_MOVIMENTO_MAXLENGTH = 150;
    static final public int NOTE_FATTURA_MAXLENGTH = 200;
    static final public int MOD_PAGAM_FATTURA_MAXLENGTH = 50;
    static final public int CODICE_ESENZIONE_MAXLENGTH = 50;
    static final public int CODICE_UNIVOCO_FE_MAXLENGTH = 20;

    static final public int TABLE_ROW_HEIGHT = 22;
    static final public int LOGO_PREVIEW_DIM = 150;
    /**
     * The invoice logo box is 250 by 95, about 2.6 times as wide as tall, while the preview uses
     * LOGO_PREVIEW_DIM of 150 for both sides, so an image fitted to one box is not simply a resize
     * of the other.
     */
    static final public int LOGO_FATTURA_WIDTH = 250;
    static final public int LOGO_FATTURA_HEIGHT = 95;

    // aggiornare le date se necessario
    static final public float BOLLO_FINO_30062013 = 1.81f;
    /**
     * Written as the int literal 2 and widened to the float 2.0, while the earlier amount keeps
     * two decimals; the names split the two amounts at a cut-off, and picking between them is left
     * to the caller.
     */
    static final public float BOLLO_DOPO_30062013 = 2;
    static final public float SOGLIA_IMPORTO_PER_BOLLO = 77.47f;
    /**
     * Held as the whole number 22, not the fraction 0.22, so any code applying it as a rate has to
     * divide by 100.
     */
    static final public float IVA_DEFAULT = 22f;

    /**
     * 110 entries, each a name followed by its two-letter code in parentheses, so the code is the
     * text inside the last brackets, e.g. Roma (RM) gives RM. The order is alphabetical by eye but
     * not by String.compareTo: Ogliastra (OG) sits between Torino and Trapani, and L'Aquila
     * follows La Spezia although the apostrophe sorts first, so a lookup that assumes sorted order
     * would miss entries.
     */
    static final public String[] ARRAY_PROVINCE = {
        "Agrigento (AG)", "Alessandria (AL)", "Ancona (AN)", "Aosta (AO)", "Arezzo (AR)", "Ascoli Piceno (AP)", "Asti (AT)",
        "Avellino (AV)", "Bari (BA)", "Barletta-Andria-Trani (BT)", "Belluno (BL)", "Benevento (BN)", "Bergamo (BG)", "Biella (BI)",
        "Bologna (BO)", "Bolzano (BZ)", "Brescia (BS)", "Brindisi (BR)", "Cagliari (CA)", "Caltanissetta (CL)", "Campobasso (CB)",
        "Carbonia-Iglesias (CI)", "Caserta (CE)", "Catania (CT)", "Catanzaro (CZ)", "Chieti (CH)", "Como (CO)", "Cosenza (CS)",
        "Cremona (CR)", "Crotone (KR)", "Cuneo (CN)", "Enna (EN)", "Fermo (FM)", "Ferrara (FE)", "Firenze (FI)", "Foggia (FG)",
        "Forlì-Cesena (FC)", "Frosinone (FR)", "Genova (GE)", "Gorizia (GO)", "Grosseto (GR)", "Imperia (IM)", "Isernia (IS)",
        "La Spezia (SP)", "L'Aquila (AQ)", "Latina (LT)", "Lecce (LE)", "Lecco (LC)", "Livorno (LI)", "Lodi (LO)", "Lucca (LU)",
        "Macerata (MC)", "Mantova (MN)", "Massa-Carrara (MS)", "Matera (MT)", "Medio Campidano (VS)", "Messina (ME)", "Milano (MI)",
        "Modena (MO)", "Monza-Brianza (MB)", "Napoli (NA)", "Novara (NO)", "Nuoro (NU)", "Olbia-Tempio (OT)", "Oristano (OR)",
        "Padova (PD)", "Palermo (PA)", "Parma (PR)", "Pavia (PV)", "Perugia (PG)", "Pesaro-Urbino (PU)", "Pescara (PE)",
        "Piacenza (PC)", "Pisa (PI)", "Pistoia (PT)", "Pordenone (PN)", "Potenza (PZ)", "Prato (PO)", "Ragusa (RG)", "Ravenna (RA)",
        "Reggio Calabria (RC)", "Reggio Emilia (RE)", "Rieti (RI)", "Rimini (RN)", "Roma (RM)", "Rovigo (RO)", "Salerno (SA)",
        "Sassari (SS)", "Savona (SV)", "Siena (SI)", "Siracusa (SR)", "Sondrio (SO)", "Taranto (TA)", "Teramo (TE)", "Terni (TR)",
        "Torino (TO)", "Ogliastra (OG)", "Trapani (TP)", "Trento (TN)", "Treviso (TV)", "Trieste (TS)", "Udine (UD)", "Varese (VA)",
        "Venezia (VE)", "Verbano-Cusio-Ossola (VB)", "Vercelli (VC)", "Verona (VR)", "Vibo Valentia (VV)", "Vicenza (VI)", "Viterbo (VT)"
    };
    /**
     * Index 0 is Gennaio, matching the zero-based month numbers of java.util.Calendar and the
     * indexes of the two day-count arrays below.
     */
    static final public String[] ARRAY_MESI = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};
    /**
     * Days per month in a common year, summing to 365; the leap-year array differs only at index
     * 1, 29 instead of 28, giving 366, and choosing which one applies to a year is left to
     * callers.
     */
    static final public int[] DURATE_MESI = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    static final public int[] DURATE_MESI_BISESTILE = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    static final public String PREVIDENZA_CON_CASSA = "CON_CASSA";
    static final public String PREVIDENZA_SENZA_CASSA = "SENZA_CASSA";

    static final public String RF_INIZIATIVE_PRODUTTIVE = "INIZIATIVE_PRODUTTIVE";
    /**
     * Named EX_MINIMI but valued MINIMI; any comparison matches the string itself, so renaming the
     * constant is harmless while changing the string changes what every comparison against it
     * matches.
     */
    static final public String RF_EX_MINIMI = "MINIMI";
    static final public String RF_NUOVI_MINIMI = "NUOVI_MINIMI";
    static final public String RF_ORDINARIO = "ORDINARIO";

    static final public String MOD_PAGAM_CONTANTI = "Contanti";
    static final public String MOD_PAGAM_ASSEGNO = "Assegno";
    static final public String MOD_PAGAM_BANCOMAT = "Bancomat";
    static final public String MOD_PAGAM_CARTA_DI_CREDITO = "Carta di credito";
    static final public String MOD_PAGAM_BONIFICO = "Bonifico";
    static final public String MOD_PAGAM_RIBA = "Ri.Ba.";
    /**
     * Starts with an empty string, so index 0 is a blank choice and the six payment modes sit at
     * indexes 1 to 6; a new mode needs both its own constant and an entry here.
     */
    static final public String[] ARRAY_MOD_PAGAM = {"", MOD_PAGAM_CONTANTI, MOD_PAGAM_ASSEGNO, MOD_PAGAM_BANCOMAT, MOD_PAGAM_CARTA_DI_CREDITO, MOD_PAGAM_BONIFICO, MOD_PAGAM_RIBA};

    static final public String COD_ESENZIONE_10 = "Esenzione IVA (Art. 10)";
    static final public String COD_ESENZIONE_15 = "Rimborso spese documentate (Art. 15)";
    /**
     * Same layout as the payment array: an empty first entry, then the two exemption texts at
     * indexes 1 and 2.
     */
    static final public String[] ARRAY_COD_ESENZIONI = {"", COD_ESENZIONE_10, COD_ESENZIONE_15};

    static final public String FRASE_ART_10 = "Esente da IVA ex art. 10 DPR 633/72";
    static final public String FRASE_ART_15 = "Spese sostenute in nome e per conto del cliente ex art. 15 DPR 633/72";
    static final public String FRASE_FATTURA_INIZIATIVE_PRODUTTIVE = "Operazione non soggetta a ritenuta d'acconto ai sensi dell'art. 13 L. 388/2000";
    static final public String FRASE_FATTURA_MINIMI = "Operazione non imponibile IVA ai sensi dell'art. 1, comma 100, della Legge Finanziaria per il 2008";
    /**
     * Two halves of one sentence: _1 ends just before del 5 per cento, which opens _2, and neither
     * carries the joining space, so whoever concatenates them adds it; the BREVE constant gives
     * shorter wording on the same substitute tax.
     */
    static final public String FRASE_FATTURA_NUOVI_MINIMI_1 = "Operazione effettuata a norma dell'art.27 d.l. n.98 del 6/7/2011 convertito in legge n.111 del 15/7/2011 da contribuente soggetto a imposta sostitutiva";
    static final public String FRASE_FATTURA_NUOVI_MINIMI_2 = "del 5 per cento. Provv.to del direttore dell'Agenzia Entrate n.185820/2011 punto 5.2";
    static final public String FRASE_FATTURA_NUOVI_MINIMI_BREVE = "Contribuente soggetto a imposta sostitutiva del 5 per cento";
    /**
     * Ends with a space after euro so an amount can be appended directly; the number's format is
     * up to the caller.
     */
    static final public String FRASE_BOLLO = "Bollo sull'originale da euro ";
    static final public String FRASE_BOLLO_VIRTUALE = "Imposta di bollo assolta ai sensi dell'art. 6 del DM 17 giugno 2014";
    /**
     * The two literals are joined at compile time, and the first ends with a comma and space so
     * the result reads as one sentence.
     */
    static final public String FRASE_ESIGIBILITA_DIFFERITA = "Operazione con IVA ad esigibilità differita, "
            + "ai sensi dell'art. 7 del D.L. 29 novembre 2008, n. 185, convertito dalla L. 28 gennaio 2009, n.2";

    /**
     * Labels telling an individual from a legal entity; code comparing against them must use
     * exactly this text, case included.
     */
    static final public String PERSONA_FISICA = "Persona Fisica";
    static final public String PERSONA_GIURIDICA = "Persona Giuridica";

    /**
     * One text for each letter from A to Z except J and K, 24 in all; each starts with its letter
     * followed by space, hyphen, space, so the first character is the code. Unlike payment modes
     * and exemptions, no array here gathers them, so listing them means naming each constant.
     */
    static final public String CAUSALE_PAGAMENTO_A = "A - Prestazioni di lavoro autonomo rientranti nell'esercizio di arte o professione abituale";
    static final public String CAUSALE_PAGAMENTO_B = "B - Utilizzazione economica, da parte dell'autore o dell'inventore, di opere dell'ingegno, di brevetti industriali e di processi, formule o informazioni relativi ad esperienze acquisite in campo industriale, commerciale o scientifico";
    static final public String CAUSALE_PAGAMENTO_C = "C - Utili derivanti da contratti di associazione in partecipazione e da contratti di cointeressenza, quando l'apporto è costituito esclusivamente dalla prestazione di lavoro";
    static final public String CAUSALE_PAGAMENTO_D = "D - Utili spettanti ai soci promotori ed ai soci fondatori delle società di capitali";
    static final public String CAUSALE_PAGAMENTO_E = "E - Levata di protesti cambiari da parte dei segretari comunali";
    static final public String CAUSALE_PAGAMENTO_F = "F - Prestazioni rese dagli sportivi con contratto di lavoro autonomo";
    static final public String CAUSALE_PAGAMENTO_G = "G - Indennità corrisposte per la cessazione di attività sportiva professionale";
    /**
     * Multi-part texts such as this one are joined by the compiler, and every piece ends with a
     * space or a comma and space where the next begins, so the joined result has no missing or
     * doubled spaces.
     */
    static final public String CAUSALE_PAGAMENTO_H = "H - Indennità corrisposte per la cessazione dei rapporti di agenzia delle persone fisiche e delle società di persone "
            + "con esclusione delle somme maturate entro il 31 dicembre 2003, già imputate per competenza e tassate come reddito d'impresa";
    static final public String CAUSALE_PAGAMENTO_I = "I - Indennità corrisposte per la cessazione da funzioni notarili";
    static final public String CAUSALE_PAGAMENTO_L = "L - Utilizzazione economica, da parte di soggetto diverso dall'autore o dall'inventore, di opere dell'ingegno, di brevetti industriali "
            + "e di processi, formule e informazioni relativi ad esperienze acquisite in campo industriale, commerciale o scientifico";
    static final public String CAUSALE_PAGAMENTO_M = "M - Prestazioni di lavoro autonomo non esercitate abitualmente, obblighi di fare, di non fare o permettere";
    static final public String CAUSALE_PAGAMENTO_N = "N - Indennità di trasferta, rimborso forfetario di spese, premi e compensi erogati o nell'esercizio diretto di attività sportive dilettantistiche "
            + "o in relazione a rapporti di collaborazione coordinata e continuativa di carattere amministrativo-gestionale di natura non professionale resi a favore di società e associazioni sportive dilettantistiche "
            + "e di cori, bande e filodrammatiche da parte del direttore e dei collaboratori tecnici";
    static final public String CAUSALE_PAGAMENTO_O = "O - Prestazioni di lavoro autonomo non esercitate abitualmente, obblighi di fare, di non fare o permettere, "
            + "per le quali non sussiste l'obbligo di iscrizione alla gestione separata (Cir. INPS n. 104/2001)";
    static final public String CAUSALE_PAGAMENTO_P = "P - Compensi corrisposti a soggetti non residenti privi di stabile organizzazione per l'uso o la concessione in uso di attrezzature industriali, "
            + "commerciali o scientifiche che si trovano nel territorio dello Stato ovvero a società svizzere o stabili organizzazioni di società svizzere "
            + "che possiedono i requisiti di cui all'art. 15, comma 2 dell'Accordo tra la Comunità europea e la Confederazione svizzera del 26 ottobre 2004 "
            + "(pubblicato in G.U.C.E. del 29 dicembre 2004 n. L385/30)";
    static final public String CAUSALE_PAGAMENTO_Q = "Q - Provvigioni corrisposte ad agente o rappresentante di commercio monomandatario";
    static final public String CAUSALE_PAGAMENTO_R = "R - Provvigioni corrisposte ad agente o rappresentante di commercio plurimandatario";
    static final public String CAUSALE_PAGAMENTO_S = "S - Provvigioni corrisposte a commissionario";
    static final public String CAUSALE_PAGAMENTO_T = "T - Provvigioni corrisposte a mediatore";
    static final public String CAUSALE_PAGAMENTO_U = "U - Provvigioni corrisposte a procacciatore di affari";
    static final public String CAUSALE_PAGAMENTO_V = "V - Provvigioni corrisposte a incaricato per le vendite a domicilio; provvigioni corrisposte a incaricato per la vendita porta a porta e per la vendita ambulante di giornali quotidiani e periodici (L. 25 febbraio 1987, n. 67)";
    static final public String CAUSALE_PAGAMENTO_W = "W - Corrispettivi erogati nel 2008 per prestazioni relative a contratti d'appalto cui si sono resi applicabili le disposizioni contenute nell'art. 25-ter del D.P.R. n. 600 del 1973";
    static final public String CAUSALE_PAGAMENTO_X = "X - Canoni corrisposti nel 2004 da società o enti residenti ovvero da stabili organizzazioni di società estere di cui all'art. 26-quater, comma 1, lett. a) e b) del D.P.R. 600/73, "
            + "a società o stabili organizzazioni di società, situate in altro stato membro dell'Unione Europea in presenza dei requisiti di cui al citato art. 26-quater, del D.P.R. 600/73, per i quali è stato effettuato, nell'anno 2006, il rimborso della ritenuta ai sensi dell'art. 4 del D.Lgs. 30 maggio 2005 n. 143";
    static final public String CAUSALE_PAGAMENTO_Y = "Y - Canoni corrisposti dall'1 gennaio 2005 al 26 luglio 2005 da società o enti residenti ovvero da stabili organizzazioni di società estere di cui all'art. 26-quater, comma 1, lett. a) e b) del D.P.R. n. 600 del 1973, "
            + "a società o stabili organizzazioni di società, situate in altro stato membro dell'Unione Europea in presenza dei requisiti di cui al citato art. 26-quater, del D.P.R. n. 600 del 1973, per i quali è stato effettuato, nell'anno 2006, il rimborso della ritenuta ai sensi dell'art. 4 del D.Lgs. 30 maggio 2005 n. 143";
    static final public String CAUSALE_PAGAMENTO_Z = "Z - Titolo diverso dai precedenti";

    /**
     * Uses the logical names SANS_SERIF and MONOSPACED, which the Java runtime maps to an
     * installed face, so the printed look can vary between machines; sizes are in points, and Font
     * objects are immutable, so one shared instance serves every use.
     */
    static final public Font FONT_FATTURA_DITTA_SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    static final public Font FONT_FATTURA_DITTA_MEDIUM = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    static final public Font FONT_FATTURA_DITTA_BIG = new Font(Font.SANS_SERIF, Font.BOLD, 16);
    static final public Font FONT_FATTURA_DITTA_SMALL_BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 9);
    static final public Font FONT_FATTURA_CLIENTE_BIG = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    static final public Font FONT_FATTURA_CLIENTE_MEDIUM = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    static final public Font FONT_FATTURA_CLIENTE_SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    static final public Font FONT_INTESTAZIONE_TABELLA = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    /**
     * Monospaced, so every character has the same width and values padded to a fixed count of
     * characters line up in columns.
     */
    static final public Font FONT_TABELLA = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    static final public Font FONT_TABELLA_BOLD = new Font(Font.MONOSPACED, Font.BOLD, 10);
    static final public Font FONT_TABELLA_SMALL = new Font(Font.MONOSPACED, Font.PLAIN, 8);
    static final public Font FONT_FATTURA_SMALLER = new Font(Font.SANS_SERIF, Font.PLAIN, 8);

    /**
     * Red, green and blue components from 0 to 255; Color is immutable, so sharing one instance
     * across the program is fine.
     */
    static final public java.awt.Color COLOR_LABELS_TABELLE = new java.awt.Color(139, 69, 19);
    static final public java.awt.Color COLOR_PANEL_TITLES = new java.awt.Color(0, 70, 213);
    static final public java.awt.Color COLOR_MOVIMENTI_NON_FATTURATI = new java.awt.Color(255, 250, 205);
    static final public java.awt.Color COLOR_MOVIMENTI_ACCONTO = new java.awt.Color(152, 251, 152);

    /**
     * The month argument is zero-based, so 0 is the first month; calling set or add on this shared
     * calendar would change it for every reader, so code that needs to adjust it should clone it
     * first.
     */
    static final public GregorianCalendar CAL_INIZIO_2012 = new GregorianCalendar(2012, 0, 1);
}
