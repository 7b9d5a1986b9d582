/*
 * Declares the column layout of the Anagrafica table for the AbstractTable base class. Each public
 * constant holds a column name equal to its own identifier. The constructor passes those constants
 * to inherited calls that set the table name, the counter column, each column with an SQL-style
 * type name, and the key column. Other code can use the constants instead of literal strings, so a
 * column name is written in one place.
 */
package app.outlink.gol.tables;

public class Anagrafica extends AbstractTable {
    /**
     * The constructor passes these same constants to aggiungiCampo, so each value must stay equal
     * to the stored column name; changing a value renames the column for every caller that uses
     * the constant.
     */
    public static final String idAnagrafica = "idAnagrafica";
    public static final String RagioneSociale = "RagioneSociale";
    public static final String DataInserimento = "DataInserimento";
    public static final String Indirizzo = "Indirizzo";
    public static final String Localita = "Localita";
    public static final String Cap = "Cap";
    public static final String Provincia = "Provincia";
    public static final String Telefono = "Telefono";
    public static final String Telefono2 = "Telefono2";
    public static final String Fax = "Fax";
    public static final String Mail = "Mail";
    public static final String Web = "Web";
    public static final String Note = "Note";
    public static final String NoteFattura = "NoteFattura";
    public static final String CodiceFiscale = "CodiceFiscale";
    public static final String PartitaIVA = "PartitaIVA";
    public static final String BancaAppoggio = "BancaAppoggio";
    public static final String ABI = "ABI";
    public static final String CAB ="CAB";
    public static final String ContoCorrente = "ContoCorrente";
    public static final String CIN ="CIN";
    public static final String CINPaese = "CINPaese";
    public static final String IBAN = "IBAN";
    public static final String CINEUR = "CINEUR";
    /**
     * Attivo is stored as INTEGER, like the other flag-like columns below (NoFatture, EsenteIva,
     * InvioDocEmail, LiberoProfessionista, ConfermaRapportino, condividiAttivita,
     * daSincronizzare); none of them uses a boolean type name.
     */
    public static final String Attivo = "Attivo";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String km = "km";
    public static final String MailFatture = "MailFatture";
    public static final String NoFatture = "NoFatture";
    public static final String EsenteIva = "EsenteIva";
    public static final String PEC ="PEC";
    public static final String Nazione ="Nazione";
    public static final String idPorto = "idPorto";
    public static final String idIncaricoTrasporto = "idIncaricoTrasporto";
    /**
     * Sconti and Fido are registered as TEXT, not as a numeric type, so their values come through
     * as text.
     */
    public static final String Sconti = "Sconti";
    public static final String Fido ="Fido";
    public static final String InvioDocEmail = "InvioDocEmail";
    public static final String idAvviso = "idAvviso";
    public static final String LiberoProfessionista = "LiberoProfessionista";
    public static final String idIva = "idIva";
    public static final String idContributoIntegrativo = "idContributoIntegrativo";
    public static final String idRitenutaAcconto = "idRitenutaAcconto";
    public static final String idAteco = "idAteco";
    public static final String codice = "codice";
    public static final String ConfermaRapportino = "ConfermaRapportino";
    public static final String EmailRapportino = "EmailRapportino";
    public static final String condividiAttivita = "condividiAttivita";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String ggTempoDiFornitura = "ggTempoDiFornitura";
    public static final String coordinateGPS = "coordinateGPS";




    /**
     * Only registers metadata through the inherited setters and adders; it reads or writes no row
     * data.
     */
    public Anagrafica() {
        super();

        // The table name is the same literal as the class name.
        setNomeTabella("Anagrafica");

        // idAnagrafica is both the counter column here and the key column registered at the end of
        // the constructor.
        setCampoNumeratore(idAnagrafica);

        // Columns are registered in the order listed. Ids, flags, km and ggTempoDiFornitura take
        // INTEGER, DataInserimento and DataModifica take DATE, and every other column takes TEXT;
        // this table has no NUMERIC column.
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(RagioneSociale, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(Indirizzo, "TEXT");
        aggiungiCampo(Localita, "TEXT");
        aggiungiCampo(Cap, "TEXT");
        aggiungiCampo(Provincia, "TEXT");
        aggiungiCampo(Telefono, "TEXT");
        aggiungiCampo(Telefono2, "TEXT");
        aggiungiCampo(Fax, "TEXT");
        aggiungiCampo(Mail, "TEXT");
        aggiungiCampo(Web, "TEXT");
        aggiungiCampo(Note, "TEXT");
        aggiungiCampo(NoteFattura ,"TEXT");
        aggiungiCampo(CodiceFiscale, "TEXT");
        aggiungiCampo(PartitaIVA, "TEXT");
        aggiungiCampo(BancaAppoggio, "TEXT");
        aggiungiCampo(ABI, "TEXT");
        aggiungiCampo(CAB, "TEXT");
        aggiungiCampo(ContoCorrente, "TEXT");
        aggiungiCampo(CIN, "TEXT");
        aggiungiCampo(CINPaese, "TEXT");
        aggiungiCampo(IBAN, "TEXT");
        aggiungiCampo(CINEUR, "TEXT");
        aggiungiCampo(Attivo, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(km, "INTEGER");
        aggiungiCampo(MailFatture, "TEXT");
        aggiungiCampo(NoFatture, "INTEGER");
        aggiungiCampo(EsenteIva, "INTEGER");
        aggiungiCampo(PEC, "TEXT");
        aggiungiCampo(Nazione, "TEXT");
        aggiungiCampo(idPorto,"INTEGER");
        aggiungiCampo(idIncaricoTrasporto,"INTEGER");
        aggiungiCampo(Sconti,"TEXT");
        aggiungiCampo(Fido,"TEXT");
        aggiungiCampo(InvioDocEmail,"INTEGER");
        aggiungiCampo(idAvviso,"INTEGER");
        aggiungiCampo(LiberoProfessionista,"INTEGER");
        aggiungiCampo(idIva,"INTEGER");
        aggiungiCampo(idContributoIntegrativo,"INTEGER");
        aggiungiCampo(idRitenutaAcconto,"INTEGER");
        aggiungiCampo(idAteco,"INTEGER");
        aggiungiCampo(codice,"TEXT");
        aggiungiCampo(ConfermaRapportino, "INTEGER");
        aggiungiCampo(EmailRapportino, "TEXT");
        aggiungiCampo(condividiAttivita,"INTEGER");
        aggiungiCampo(daSincronizzare,"INTEGER");
        aggiungiCampo(ggTempoDiFornitura,"INTEGER");
        // coordinateGPS is a single TEXT column, so any coordinate pair is kept in one string.
        aggiungiCampo(coordinateGPS,"TEXT");

        // The key is registered only after every column has been added.
        aggiungiCampoChiave(idAnagrafica);
    }
}
