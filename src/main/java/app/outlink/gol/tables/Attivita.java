/*
 * Describes the Attivita table to the inherited AbstractTable methods and adds sync-related row
 * selection on top of them. The constructor passes these methods the table name, the idAttivita
 * counter field, each column with a type constant and the key column. getRecordNuovi and
 * getQueryAggiornamentoCodiceUnivocoSessione filter on the same condition: a negative counter
 * value with daSincronizzare equal to 1. So the update tags the rows the select returns, provided
 * nothing changes in between. getAttivitaDaSincronizzare picks the flagged rows whose counter
 * value is positive instead.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Attivita extends AbstractTable{

    /**
     * Each constant's value is its own name, so a column is spelled the same in the constructor,
     * in the SQL below and in any caller, and a misspelt identifier fails at compile time rather
     * than at query time. The declaration order is not the order in which columns are added; the
     * constructor decides that.
     */
    public final static String 
        CampoAgg10="CampoAgg10",
        CampoAgg9="CampoAgg9",
        CampoAgg8="CampoAgg8",
        CampoAgg7="CampoAgg7",
        CampoAgg6="CampoAgg6",
        CampoAgg5="CampoAgg5",
        CampoAgg4="CampoAgg4",
        CampoAgg3="CampoAgg3",
        CampoAgg2="CampoAgg2",
        CampoAgg1="CampoAgg1",
        Descrizione="Descrizione",
        EsitoAttivita="EsitoAttivita",
        dataPresuntoIntervento="dataPresuntoIntervento",
        oraPresuntoIntervento="oraPresuntoIntervento",
        dataEvasione="dataEvasione",
        DataModifica="DataModifica",
        DataInserimento="DataInserimento",
        dataPrevista="dataPrevista",
        idRichiesta="idRichiesta",
        idAttivita="idAttivita",
        idCausale="idCausale",
        idOperatoreAttivita="idOperatoreAttivita",
        idAnagraficaAttivita="idAnagraficaAttivita",
        Ore="Ore",
        Conclusa="Conclusa",
        Ordine="Ordine",
        idOrdinePreventivo="idOrdinePreventivo",
        idGruppo="idGruppo",
        idOperatore="idOperatore",
        idOrdinePreventivoDettaglio="idOrdinePreventivoDettaglio",
        idScadenza="idScadenza",
        idSoggetto="idSoggetto",
        idAnagrafica="idAnagrafica",
        accettata="accettata",
        rifiutata="rifiutata",
        datAccettazione="datAccettazione",
        dataRifiuto="dataRifiuto",
        origine="origine",
        priorita="priorita",
        idOrdinePreventivoDettDiEsecuzione="idOrdinePreventivoDettDiEsecuzione",
        presentiRapportini="presentiRapportini",
        idSedeOperativa="idSedeOperativa",
        condivisione="condivisione",
        pianificabile="pianificabile",
        riferimento="riferimento",
        coordinateGPS="coordinateGPS",
        daSincronizzare="daSincronizzare",
        idAttivitaMaster="idAttivitaMaster",
        idGruppoDettaglio="idGruppoDettaglio",
        idProdotto="idProdotto",
        Annotazioni="Annotazioni",
        senzaScadenza="senzaScadenza",
        avvisoResponsabili="avvisoResponsabili",
        codTicket="codTicket",
                idDitta="idDitta",
                materialiInclusi="materialiInclusi",
                denominazioneDest="denominazioneDest",
                indirizzoDest="indirizzoDest",
                localitaDest="localitaDest",
                capDest="capDest",
                provinciaDest="provinciaDest",
                nazioneDest="nazioneDest",
                sedeTestuale="sedeTestuale",
                idSedeDest="idSedeDest",
                richiestaOfferta="richiestaOfferta",
                altraSede="altraSede",
                nomeFirmaCliente="nomeFirmaCliente",
                nomeFirmaOperatore="nomeFirmaOperatore",
                idDistintaAttivita="idDistintaAttivita",
                rapportiniNonFatturabili="rapportiniNonFatturabili",
                nuovaAnnotazione="nuovaAnnotazione",
                importante="importante",
                nonEvadibile="nonEvadibile",
                idAttivitaPadre="idAttivitaPadre",
                isAssistenza="isAssistenza",
                idCreatore="idCreatore",
                statoAttivita = "statoAttivita",
                produzione = "produzione",
                idCentroDiCosto = "idCentroDiCosto",
            esistonoTestReportMod = "esistonoTestReportMod",
            idAssociazioneChiusuraDaRappFornSogg = "idAssociazioneChiusuraDaRappFornSogg",
            idSoggettoRicambi="idSoggettoRicambi",
            idAttivitaPadreConcat="idAttivitaPadreConcat",
            idAttivitaOrigineDuplicazione="idAttivitaOrigineDuplicazione",
            oreCantiere="oreCantiere",
            iconaPlanner="iconaPlanner",
            idContattoDiRiferimentoDelCliente="idContattoDiRiferimentoDelCliente";

    /**
     * Built once when the class is initialised by joining Utility.getStorageDirectory() with GOL
     * and IconePlanner, using the platform separator. With a storage directory of /data and '/' as
     * the separator, it is /data/GOL/IconePlanner. The field is static but not final, so a later
     * change of storage directory is not picked up unless the field is reassigned.
     */
    public static String CARTELLA_ICONE_PLANNER = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "IconePlanner";

    /**
     * Sets the table name and the counter field before adding any column. The type constants
     * INTEGER, TEXT, NUMERIC and DATE are inherited from AbstractTable. idAttivita ends up as both
     * the counter field and, through the last call, the only key column.
     */
    public Attivita() {
        
        setNomeTabella("Attivita");
        setCampoNumeratore(idAttivita);

        aggiungiCampo(idAttivita, INTEGER);
        aggiungiCampo(idCausale, INTEGER);
        aggiungiCampo(Descrizione, TEXT);
        // Ore and oreCantiere further down are the only NUMERIC columns in this table; every other
        // numeric column is INTEGER.
        aggiungiCampo(Ore, NUMERIC);
        aggiungiCampo(idAnagraficaAttivita, INTEGER);
        aggiungiCampo(idOperatoreAttivita, INTEGER);
        aggiungiCampo(idGruppo, INTEGER);
        aggiungiCampo(idOrdinePreventivo, INTEGER); 
        aggiungiCampo(Conclusa, INTEGER);
        aggiungiCampo(Ordine, INTEGER);
        aggiungiCampo(idRichiesta, INTEGER);
        aggiungiCampo(dataPrevista, DATE);
        aggiungiCampo(dataEvasione, DATE);
        aggiungiCampo(DataInserimento, DATE);
        aggiungiCampo(DataModifica, DATE);
        aggiungiCampo(idOperatore, INTEGER);
        aggiungiCampo(idOrdinePreventivoDettaglio, INTEGER);
        aggiungiCampo(idScadenza, INTEGER);
        aggiungiCampo(idSoggetto, INTEGER);
        aggiungiCampo(idAnagrafica, INTEGER);
        aggiungiCampo(accettata, INTEGER);
        aggiungiCampo(datAccettazione, DATE);
        aggiungiCampo(rifiutata, INTEGER);
        aggiungiCampo(dataRifiuto, DATE);
        aggiungiCampo(origine, TEXT);
        aggiungiCampo(priorita, INTEGER);
        aggiungiCampo(idOrdinePreventivoDettDiEsecuzione, INTEGER);
        aggiungiCampo(idSedeOperativa, INTEGER);
        aggiungiCampo(condivisione, INTEGER);
        aggiungiCampo(pianificabile, INTEGER);
        aggiungiCampo(dataPresuntoIntervento, DATE);
        aggiungiCampo(riferimento, TEXT);
        aggiungiCampo(coordinateGPS, TEXT);
        // daSincronizzare is the column that every query below compares with 1. A row holding any
        // other value, null included, is matched by none of them.
        aggiungiCampo(daSincronizzare, INTEGER);
        aggiungiCampo(EsitoAttivita, INTEGER);
        aggiungiCampo(idAttivitaMaster, INTEGER);
        aggiungiCampo(idGruppoDettaglio, INTEGER);
        // oraPresuntoIntervento is stored as TEXT, unlike dataPresuntoIntervento, which is
        // registered above as DATE.
        aggiungiCampo(oraPresuntoIntervento, TEXT);
        aggiungiCampo(idProdotto, INTEGER);
        aggiungiCampo(Annotazioni, TEXT);
        aggiungiCampo(senzaScadenza, INTEGER);
        aggiungiCampo(avvisoResponsabili, INTEGER);
        aggiungiCampo(codTicket, TEXT);
        aggiungiCampo(idDitta, INTEGER);
        aggiungiCampo(materialiInclusi, INTEGER);
        aggiungiCampo(richiestaOfferta, INTEGER);
        aggiungiCampo(altraSede, INTEGER);
        
        aggiungiCampo(denominazioneDest, TEXT);
        aggiungiCampo(indirizzoDest, TEXT);
        aggiungiCampo(localitaDest, TEXT);
        aggiungiCampo(capDest, TEXT);
        aggiungiCampo(provinciaDest, TEXT);
        aggiungiCampo(nazioneDest, TEXT);
        // sedeTestuale is an INTEGER column even though it sits among the TEXT destination
        // columns.
        aggiungiCampo(sedeTestuale, INTEGER);
        aggiungiCampo(idSedeDest, INTEGER);
            
         // Campi aggiuntivi
        aggiungiCampo(CampoAgg1, TEXT);
        aggiungiCampo(CampoAgg2, TEXT);
        aggiungiCampo(CampoAgg3, TEXT);
        aggiungiCampo(CampoAgg4, TEXT);
        aggiungiCampo(CampoAgg5, TEXT);
        aggiungiCampo(CampoAgg6, TEXT);
        aggiungiCampo(CampoAgg7, TEXT);
        aggiungiCampo(CampoAgg8, TEXT);
        aggiungiCampo(CampoAgg9, TEXT);
        aggiungiCampo(CampoAgg10, TEXT);
        aggiungiCampo(nomeFirmaCliente, TEXT);
        aggiungiCampo(nomeFirmaOperatore, TEXT);
            aggiungiCampo(statoAttivita, TEXT);
            aggiungiCampo(rapportiniNonFatturabili, INTEGER);
            aggiungiCampo(esistonoTestReportMod, INTEGER);
            aggiungiCampo(produzione, INTEGER);
            aggiungiCampo(idDistintaAttivita, INTEGER);
            aggiungiCampo(nuovaAnnotazione, INTEGER);
            aggiungiCampo(importante, INTEGER);
            aggiungiCampo(nonEvadibile, INTEGER);
            aggiungiCampo(idAttivitaPadre, INTEGER);
            aggiungiCampo(isAssistenza, INTEGER);
            aggiungiCampo(idCreatore, INTEGER);
            aggiungiCampo(idCentroDiCosto,INTEGER);
            // presentiRapportini is registered as TEXT, while the nearby rapportiniNonFatturabili
            // and esistonoTestReportMod are INTEGER.
            aggiungiCampo(presentiRapportini,TEXT);
            aggiungiCampo(idAssociazioneChiusuraDaRappFornSogg,INTEGER);
            aggiungiCampo(idSoggettoRicambi, INTEGER);
            aggiungiCampo(idAttivitaPadreConcat, INTEGER);
            aggiungiCampo(idAttivitaOrigineDuplicazione, INTEGER);
            aggiungiCampo(oreCantiere, NUMERIC);
            aggiungiCampo(iconaPlanner, TEXT);
            aggiungiCampo(idContattoDiRiferimentoDelCliente,INTEGER);
            
            
        // Added after all the columns. idAttivita is the single key and the same field that was
        // passed to setCampoNumeratore.
        aggiungiCampoChiave(idAttivita);

    }

    /**
     * Selects every column of rows with a negative counter value and daSincronizzare = 1, passes
     * null as the second argument of eseguiQuery, and turns the result into a list of JSONObject
     * through Utility.toJSONArrayList. Built from getNomeTabella() and getCampoNumeratore(), the
     * SQL reads Select * from Attivita where idAttivita<0 and daSincronizzare=1. A row with
     * idAttivita 0 is matched neither here nor by getAttivitaDaSincronizzare. A JSONException from
     * the conversion propagates to the caller.
     */
    @Override
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler handler) throws JSONException {
        return Utility.toJSONArrayList(handler.eseguiQuery("Select * from " + getNomeTabella() + " where " + getCampoNumeratore() + "<0 and " + daSincronizzare + "=1", null));
    }

    /**
     * Builds an UPDATE without running it. The UPDATE writes codiceSessione into idSessioneSincro
     * for the same rows that getRecordNuovi selects. The code is put between single quotes, so for
     * codiceSessione S1 the result is update 'Attivita' set idSessioneSincro = 'S1' where
     * idAttivita<0 and daSincronizzare=1.
     */
    @Override
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String codiceSessione) {
        return "update '" + getNomeTabella() + "' set idSessioneSincro = '" + codiceSessione + "' where " + getCampoNumeratore() + "<0 and " + daSincronizzare + "=1";
    }

    /**
     * Same shape as getRecordNuovi, but for rows with a positive idAttivita that still have
     * daSincronizzare = 1. The two id conditions cannot both hold, so a row appears in at most one
     * of the two lists.
     */
    public ArrayList<JSONObject> getAttivitaDaSincronizzare(DatabaseHandler databaseHandler) throws JSONException {
        return Utility.toJSONArrayList(databaseHandler.eseguiQuery("Select * from " + getNomeTabella() + " where " + getCampoNumeratore() + ">0 and " + daSincronizzare + "=1 " , null));
    }


}
