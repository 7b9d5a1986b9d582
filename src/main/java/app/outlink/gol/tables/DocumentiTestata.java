/*
 * Describes one table to the AbstractTable base. Each public constant holds a column name whose
 * text matches its identifier. The constructor calls inherited methods in a fixed sequence: it
 * sets the table name, sets the numerator and the key, and then adds every column with a type
 * string. Other code can use the constants instead of retyping a literal. Because registration
 * uses the same constants, the name used in code and the name in the table definition are always
 * one value.
 */
package app.outlink.gol.tables;

/**
 * Keeps no state of its own; all column constants are static and final, so every instance shares
 * them and they are fixed at compile time.
 */
public class DocumentiTestata extends AbstractTable {
    /**
     * idDocumento is used three times in the constructor: as numerator, as key and as an INTEGER
     * column, so changing its text changes all three together.
     */
    public static final String idDocumento = "idDocumento";
    public static final String TipoDoc = "TipoDoc";
    public static final String numerazione = "numerazione";
    /**
     * A new constant registers nothing by itself. Each column needs its own aggiungiCampo call in
     * the constructor, and its text should stay equal to its identifier as the existing constants
     * do.
     */
    public static final String NumeroDocumento = "NumeroDocumento";
    public static final String DataDocumento = "DataDocumento";
    public static final String idDitta = "idDitta";
    public static final String Stato = "Stato";
    public static final String idPartitario = "idPartitario";
    public static final String Anno = "Anno";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String RagioneSociale = "RagioneSociale";
    public static final String Indirizzo = "Indirizzo";
    public static final String Localita = "Localita";
    public static final String Cap = "Cap";
    public static final String Provincia = "Provincia";
    public static final String Telefono = "Telefono";
    public static final String Fax = "Fax";
    public static final String idMetodoPagamento = "idMetodoPagamento";
    public static final String idBancaAppoggio = "idBancaAppoggio";
    public static final String BancaAppoggio = "BancaAppoggio";
    public static final String ABI = "ABI";
    public static final String CAB = "CAB";
    public static final String idNostraBanca = "idNostraBanca";
    public static final String NostraBanca = "NostraBanca";
    public static final String Note = "Note";
    /**
     * The two perc columns and the totals that follow are declared NUMERIC, unlike the id and
     * count columns, which are INTEGER.
     */
    public static final String percContributoIntegrativo = "percContributoIntegrativo";
    public static final String percRitenutaAcconto = "percRitenutaAcconto";
    public static final String TotaleImponibile = "TotaleImponibile";
    public static final String ContributoIntegrativo = "ContributoIntegrativo";
    public static final String RitenutaAcconto = "RitenutaAcconto";
    public static final String TotaleIva = "TotaleIva";
    public static final String TotaleDocumento = "TotaleDocumento";
    public static final String SpeseTrasporto = "SpeseTrasporto";
    public static final String IvaTrasporto = "IvaTrasporto";
    public static final String NettoDocumento = "NettoDocumento";
    public static final String TotalePagato = "TotalePagato";
    public static final String PartitaIva = "PartitaIva";
    public static final String CodiceFiscale = "CodiceFiscale";
    public static final String NoteDittaFattura = "NoteDittaFattura";
    public static final String TrasportoACuraDel = "TrasportoACuraDel";
    public static final String Resa = "Resa";
    public static final String DataRitiro = "DataRitiro";
    public static final String OraRitiro = "OraRitiro";
    public static final String CausaleTrasporto = "CausaleTrasporto";
    public static final String AspettoEsteriore = "AspettoEsteriore";
    public static final String NumeroColli = "NumeroColli";
    public static final String Peso = "Peso";
    public static final String NoteDitta = "NoteDitta";
    /**
     * Pagata, InviataInAttesa and Inviata are INTEGER columns, kept apart from the DATE column
     * DataInvio and the TEXT column MailInvio.
     */
    public static final String Pagata = "Pagata";
    public static final String MailFatture = "MailFatture";
    public static final String InviataInAttesa = "InviataInAttesa";
    public static final String Inviata = "Inviata";
    public static final String DataInvio = "DataInvio";
    public static final String MailInvio = "MailInvio";
    public static final String DataInvioSollecito = "DataInvioSollecito";
    public static final String MailInvioSollecito = "MailInvioSollecito";
    public static final String idSedeDestinatario = "idSedeDestinatario";
    public static final String RagioneSocialeDestinatario = "RagioneSocialeDestinatario";
    public static final String IndirizzoDestinatario = "IndirizzoDestinatario";
    public static final String CapDestinatario = "CapDestinatario";
    public static final String LocalitaDestinatario = "LocalitaDestinatario";
    public static final String ProvinciaDestinatario = "ProvinciaDestinatario";
    public static final String NumeroProtocollo = "NumeroProtocollo";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    /**
     * EmailCliente and EmailCommercialista are registered as INTEGER, while MailFatture, MailInvio
     * and MailInvioSollecito are TEXT; keep each type string in step with the values written to
     * that column.
     */
    public static final String EmailCliente = "EmailCliente";
    public static final String EmailCommercialista = "EmailCommercialista";
    public static final String idMagazzino = "idMagazzino";
    public static final String numFAF = "numFAF";
    public static final String nomeXML = "nomeXML";

    /**
     * super() runs before any setter, so the base exists before columns are added. The literal
     * "DocumentiTestata" matches the class name but is not derived from it, so renaming the class
     * leaves the table name unchanged.
     */
    public DocumentiTestata() {
        super();
        setNomeTabella("DocumentiTestata");
        // The numerator and the key both name idDocumento and are set before idDocumento itself is
        // added as a column; nothing in this class checks that the named column exists.
        setCampoNumeratore(idDocumento);
        aggiungiCampoChiave(idDocumento);
        aggiungiCampo(idDocumento, "INTEGER");
        aggiungiCampo(TipoDoc, "TEXT");
        aggiungiCampo(numerazione, "TEXT");
        aggiungiCampo(NumeroDocumento, "INTEGER");
        // DataDocumento, DataRitiro, DataInvio, DataInvioSollecito, DataInserimento and
        // DataModifica use DATE, while OraRitiro is TEXT, kept separate from the DATE column
        // DataRitiro.
        aggiungiCampo(DataDocumento, "DATE");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(Stato, "TEXT");
        aggiungiCampo(idPartitario, "INTEGER");
        // Anno is TEXT even though NumeroDocumento, registered just before it, is INTEGER.
        aggiungiCampo(Anno, "TEXT");
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(RagioneSociale, "TEXT");
        aggiungiCampo(Indirizzo, "TEXT");
        aggiungiCampo(Localita, "TEXT");
        // Cap, Telefono, Fax, ABI, CAB, PartitaIva and CodiceFiscale are TEXT, so a value like
        // "00123" keeps its leading zeros, which an INTEGER column would drop.
        aggiungiCampo(Cap, "TEXT");
        aggiungiCampo(Provincia, "TEXT");
        aggiungiCampo(Telefono, "TEXT");
        aggiungiCampo(Fax, "TEXT");
        aggiungiCampo(idMetodoPagamento, "INTEGER");
        aggiungiCampo(idBancaAppoggio, "INTEGER");
        aggiungiCampo(BancaAppoggio, "TEXT");
        aggiungiCampo(ABI, "TEXT");
        aggiungiCampo(CAB, "TEXT");
        aggiungiCampo(idNostraBanca, "INTEGER");
        aggiungiCampo(NostraBanca, "TEXT");
        aggiungiCampo(Note, "TEXT");
        aggiungiCampo(percContributoIntegrativo, "NUMERIC");
        aggiungiCampo(percRitenutaAcconto, "NUMERIC");
        aggiungiCampo(TotaleImponibile, "NUMERIC");
        aggiungiCampo(ContributoIntegrativo, "NUMERIC");
        aggiungiCampo(RitenutaAcconto, "NUMERIC");
        aggiungiCampo(TotaleIva, "NUMERIC");
        aggiungiCampo(TotaleDocumento, "NUMERIC");
        aggiungiCampo(SpeseTrasporto, "NUMERIC");
        aggiungiCampo(IvaTrasporto, "NUMERIC");
        aggiungiCampo(NettoDocumento, "NUMERIC");
        aggiungiCampo(TotalePagato, "NUMERIC");
        aggiungiCampo(PartitaIva, "TEXT");
        aggiungiCampo(CodiceFiscale, "TEXT");
        aggiungiCampo(NoteDittaFattura, "TEXT");
        aggiungiCampo(TrasportoACuraDel, "TEXT");
        aggiungiCampo(Resa, "TEXT");
        aggiungiCampo(DataRitiro, "DATE");
        aggiungiCampo(OraRitiro, "TEXT");
        aggiungiCampo(CausaleTrasporto, "TEXT");
        aggiungiCampo(AspettoEsteriore, "TEXT");
        // NumeroColli is INTEGER for whole counts, while Peso is NUMERIC so a weight such as 12.5
        // is not limited to whole numbers.
        aggiungiCampo(NumeroColli, "INTEGER");
        aggiungiCampo(Peso, "NUMERIC");
        aggiungiCampo(NoteDitta, "TEXT");
        aggiungiCampo(Pagata, "INTEGER");
        aggiungiCampo(MailFatture, "TEXT");
        aggiungiCampo(InviataInAttesa, "INTEGER");
        aggiungiCampo(Inviata, "INTEGER");
        aggiungiCampo(DataInvio, "DATE");
        aggiungiCampo(MailInvio, "TEXT");
        aggiungiCampo(DataInvioSollecito, "DATE");
        aggiungiCampo(MailInvioSollecito, "TEXT");
        aggiungiCampo(idSedeDestinatario, "INTEGER");
        aggiungiCampo(RagioneSocialeDestinatario, "TEXT");
        aggiungiCampo(IndirizzoDestinatario, "TEXT");
        aggiungiCampo(CapDestinatario, "TEXT");
        aggiungiCampo(LocalitaDestinatario, "TEXT");
        aggiungiCampo(ProvinciaDestinatario, "TEXT");
        aggiungiCampo(NumeroProtocollo, "TEXT");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(EmailCliente, "INTEGER");
        aggiungiCampo(EmailCommercialista, "INTEGER");
        aggiungiCampo(idMagazzino, "INTEGER");
        aggiungiCampo(numFAF, "TEXT");
        // nomeXML is the last column added; the base receives the columns in the order of these
        // aggiungiCampo calls, not in the order the constants are declared.
        aggiungiCampo(nomeXML, "TEXT");
    }

}
