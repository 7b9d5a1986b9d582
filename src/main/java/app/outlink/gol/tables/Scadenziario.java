/*
 * Describes the Scadenziario table for the shared AbstractTable code and builds new rows for it.
 * The constructor declares each column with a type string and names idScadenza as both key and
 * numbering field. inserisciScadenza assembles one ContentValues row from up to four inputs
 * (impegno, soggetto, config and scadenza). It fills the session, date and default fields itself,
 * then hands the row to DatabaseHandler.insert.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.util.Calendar;

public class Scadenziario extends AbstractTable {

    /**
     * Each constant's value equals its own name, so the same strings act as column names in the
     * schema and as keys in the ContentValues built below. coordinateGPS, RFID, barcode and
     * idTestuale are the same strings ScadenziarioSoggetti uses, which lets inserisciScadenza read
     * them directly from a soggetto row.
     */
    public static final String idScadenza = "idScadenza";
    public static final String idSoggetto = "idSoggetto";
    public static final String idTipoScadenza = "idTipoScadenza";
    public static final String idOrdinePreventivoDettaglio = "idOrdinePreventivoDettaglio";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String nome = "nome";
    public static final String descrizione = "descrizione";
    public static final String dataInizio = "dataInizio";
    public static final String evasa = "evasa";
    public static final String preavviso = "preavviso";
    public static final String dataEvasa = "dataEvasa";
    public static final String intervallo = "intervallo";
    public static final String periodo = "periodo";
    public static final String attivaSenzaContratto = "attivaSenzaContratto";
    public static final String note = "note";
    public static final String costo = "costo";
    public static final String privato = "privato";
    public static final String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String DataInserimento = "DataInserimento";
    public static final String idDitta = "idDitta";
    public static final String idModelloScadenze = "idModelloScadenze";
    public static final String RifEmail = "RifEmail";
    public static final String RifTel = "RifTel";
    public static final String rifNote = "rifNote";
    public static final String idGruppo = "idGruppo";
    public static final String avvisaCliente = "avvisaCliente";
    public static final String avvisaDitta = "avvisaDitta";
    public static final String idSedeCliente = "idSedeCliente";
    public static final String coordinateGPS = "coordinateGPS";
    public static final String RFID = "RFID";
    public static final String barcode = "barcode";
    public static final String idTestuale = "idTestuale";
    public static final String idCategoriaScadenza = "idCategoriaScadenza";
    public static final String numeroPrevisto = "numeroPrevisto";
    public static final String icona = "icona";
    public static final String dataRevisione = "dataRevisione";

    public Scadenziario() {
        setNomeTabella("Scadenziario");
        setCampoNumeratore(idScadenza);
        aggiungiCampo(idScadenza, "INTEGER");
        aggiungiCampo(idSoggetto, "INTEGER");
        aggiungiCampo(idTipoScadenza, "INTEGER");
        aggiungiCampo(idOrdinePreventivoDettaglio, "INTEGER");
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(nome, "TEXT");
        aggiungiCampo(descrizione, "TEXT");
        aggiungiCampo(dataInizio, "DATE");
        aggiungiCampo(evasa, "INTEGER");
        aggiungiCampo(preavviso, "INTEGER");
        aggiungiCampo(dataEvasa, "DATE");
        aggiungiCampo(intervallo, "INTEGER");
        aggiungiCampo(periodo, "TEXT");
        aggiungiCampo(attivaSenzaContratto, "INTEGER");
        aggiungiCampo(note, "TEXT");
        aggiungiCampo(costo, "NUMERIC");
        aggiungiCampo(privato, "INTEGER");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(idModelloScadenze, "INTEGER");
        aggiungiCampo(RifEmail, "TEXT");
        aggiungiCampo(RifTel, "TEXT");
        aggiungiCampo(rifNote, "TEXT");
        aggiungiCampo(idGruppo, "INTEGER");
        aggiungiCampo(avvisaCliente, "INTEGER");
        aggiungiCampo(avvisaDitta, "INTEGER");
        aggiungiCampo(idSedeCliente, "INTEGER");
        aggiungiCampo(coordinateGPS, "TEXT");
        aggiungiCampo(RFID, "TEXT");
        aggiungiCampo(barcode, "TEXT");
        aggiungiCampo(idTestuale, "TEXT");
        aggiungiCampo(idCategoriaScadenza,"INTEGER");
        aggiungiCampo(numeroPrevisto,"NUMERIC");
        aggiungiCampo(icona,"TEXT");
        aggiungiCampo(dataRevisione,"DATE");
        aggiungiCampoChiave(idScadenza);
    }

    /**
     * impegno and soggetto are read without null checks, so both must be passed. config and
     * scadenza are checked for null before use, so either may be left out.
     */
    public void inserisciScadenza(DatabaseHandler db, ContentValues impegno, ContentValues soggetto, ContentValues config, ContentValues scadenza) {

        // Stays 0 when no scadenza row is passed; otherwise it is copied from that row's
        // idModelloScadenze.
        int idModelloScadenza = 0;

        if (scadenza != null) {
            idModelloScadenza = scadenza.getAsInteger(idModelloScadenze);
        }

        // nome, descrizione and note fall back to empty strings, not null, when impegno lacks them
        // or holds null for them.
        String nomeScadenza = "";

        if (impegno.get("nome") != null) {
            nomeScadenza = impegno.getAsString("nome");
        }
        String descrizioneScadenza = "";
        if (impegno.get("descrizione") != null) {
            descrizioneScadenza = impegno.getAsString("descrizione");
        }

        String noteScadenza = "";
        if (impegno.get("note") != null) {
            noteScadenza = impegno.getAsString("note");
        }

        ContentValues insert = new ContentValues();
        // The id is fetched before the row exists; the row is only written by db.insert at the end
        // of the method.
        insert.put(idScadenza, db.getProssimoId(this));
        // DataInserimento uses Utility.dataOraToNumber, while dataInizio and dataRevisione below
        // use Utility.dataToNumber. Each call gets a fresh Calendar for the current moment.
        insert.put(DataInserimento, Utility.dataOraToNumber(Calendar.getInstance()));
        insert.put(idOperatore, Sessione.getidContatto());
        insert.put(idSoggetto, soggetto.getAsInteger(idSoggetto));
        insert.put(idDitta, Sessione.getIdDitta());
        // New rows always start with evasa 0; dataEvasa is never set here.
        insert.put(evasa, 0);
        insert.put(idAnagrafica, soggetto.getAsInteger(idAnagrafica));
        insert.put(idModelloScadenze, idModelloScadenza);
        insert.put(nome, nomeScadenza);
        insert.put(descrizione, descrizioneScadenza);
        insert.put(note, noteScadenza);
        insert.put(dataInizio,Utility.dataToNumber(Calendar.getInstance()));
        insert.put(dataRevisione,Utility.dataToNumber(Calendar.getInstance()));
        if (impegno.get("preavviso") != null) {
            insert.put(preavviso, impegno.getAsInteger("preavviso"));
        }
        // periodo is written only together with intervallo and defaults to "A". For example,
        // impegno with intervallo 6 and no periodo gives intervallo 6 and periodo "A". An impegno
        // without intervallo leaves both columns out, even if it carries periodo.
        if (impegno.get("intervallo") != null) {
            insert.put(intervallo, impegno.getAsInteger("intervallo"));
            if (impegno.get("periodo") != null) {
                insert.put(periodo, impegno.getAsString("periodo"));
            } else {
                insert.put(periodo, "A");
            }

        }

        // Put without a check: when impegno lacks the key, getAsInteger returns null and the
        // column is put as null.
        insert.put(attivaSenzaContratto, impegno.getAsInteger("attivaSenzaContratto"));

        // A null config and a missing key both give 0; otherwise the config value is copied as an
        // integer. The same rule applies to avvisaDitta below.
        if (config != null && config.get("emailAClientePerScadenza") != null) {
            insert.put(avvisaCliente, config.getAsInteger("emailAClientePerScadenza"));
        } else {
            insert.put(avvisaCliente, 0);
        }

        if (config != null && config.get("emailADittaPerScadenza") != null) {
            insert.put(avvisaDitta, config.getAsInteger("emailADittaPerScadenza"));
        } else {
            insert.put(avvisaDitta, 0);
        }

        if(impegno.get("idGruppo")!=null)
        {
            insert.put(idGruppo, impegno.getAsInteger("idGruppo"));
        }
        // The incoming key is idCategoria, while the column it fills is idCategoriaScadenza.
        if(impegno.get("idCategoria")!=null)
        {
            insert.put(idCategoriaScadenza, impegno.getAsInteger("idCategoria"));
        }
        if(impegno.get("numeroPrevisto")!=null)
        {
            // Read as a Float, in line with the NUMERIC type declared for this column.
            insert.put(numeroPrevisto, impegno.getAsFloat("numeroPrevisto"));
        }

        // These four are copied from soggetto even when absent there, in which case they are put
        // as null.
        insert.put(coordinateGPS, soggetto.getAsString(coordinateGPS));
        insert.put(RFID, soggetto.getAsString(RFID));
        insert.put(barcode, soggetto.getAsString(barcode));
        insert.put(idTestuale, soggetto.getAsString(idTestuale));

        // The key in scadenza is spelled Icona with a capital I, unlike the icona column it fills;
        // the column is skipped when the key is absent.
        if(scadenza!=null && scadenza.get("Icona") != null) {
            insert.put(icona, scadenza.getAsString("Icona"));
        }
        db.insert(this, insert);
    }
}
