/*
 * Defines the ListinoMansioni table schema. Its pricing columns (segnoVariazione,
 * valoreVariazionePerc, prezzoFisso, importoFissoDaAgg) use the same names and types as in
 * ListinoCorpo. Code that handles price variations can therefore read either table with one set of
 * column names. idListinoMansione is both numerator and key.
 */
package app.outlink.gol.tables;

public class ListinoMansioni extends AbstractTable {

    public static final String idListinoMansione = "idListinoMansione";
    public static final String idListino = "idListino";
    public static final String idProdotto = "idProdotto";
    public static final String idMansione = "idMansione";
    /**
     * The sign is TEXT and the percentage is NUMERIC. This matches the pair registered in
     * ListinoCorpo.
     */
    public static final String segnoVariazione = "segnoVariazione";
    public static final String valoreVariazionePerc = "valoreVariazionePerc";
    public static final String prezzoFisso = "prezzoFisso";
    public static final String importoFissoDaAgg = "importoFissoDaAgg";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";


    public ListinoMansioni(){
        setNomeTabella("ListinoMansioni");
        // The numerator column is registered before the columns and is reused as the key at the
        // end.
        setCampoNumeratore(idListinoMansione);

        aggiungiCampo(idListinoMansione, "INTEGER");
        aggiungiCampo(idListino, "INTEGER");
        aggiungiCampo(idProdotto, "INTEGER");
        aggiungiCampo(idMansione, "INTEGER");
        aggiungiCampo(segnoVariazione, "TEXT");
        aggiungiCampo(valoreVariazionePerc, "NUMERIC");
        aggiungiCampo(prezzoFisso, "NUMERIC");
        aggiungiCampo(importoFissoDaAgg, "NUMERIC");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");

        aggiungiCampoChiave(idListinoMansione);
    }
}
