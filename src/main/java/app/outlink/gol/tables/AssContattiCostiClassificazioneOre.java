/*
 * Declares the table of cost and price per contact and hour classification. Each row links an
 * idContatto and an idClassificazioneOre, with costo, prezzo and an idDitta. The constructor
 * registers the columns and sets idAssContattiCostiClassificazioneOre as counter and key.
 */
package app.outlink.gol.tables;

public class AssContattiCostiClassificazioneOre extends AbstractTable{

    public static final String idAssContattiCostiClassificazioneOre="idAssContattiCostiClassificazioneOre";
    public static final String idContatto="idContatto";
    public static final String idClassificazioneOre="idClassificazioneOre";
    public static final String costo="costo";
    public static final String prezzo="prezzo";
    public static final String idDitta="idDitta";
    public static final String idOperatore="idOperatore";
    public static final String DataInserimento="DataInserimento";
    public static final String DataModifica="DataModifica";


    public AssContattiCostiClassificazioneOre() {
        super();
        // The table name passed here starts with a lower-case letter, unlike the class name, so
        // any name-based lookup must use this exact spelling.
        setNomeTabella("assContattiCostiClassificazioneOre");
        setCampoNumeratore(idAssContattiCostiClassificazioneOre);
        aggiungiCampo(idAssContattiCostiClassificazioneOre, "INTEGER");
        aggiungiCampo(idContatto, "INTEGER");
        aggiungiCampo(idClassificazioneOre, "INTEGER");
        // costo and prezzo are NUMERIC, so they can hold fractional amounts.
        aggiungiCampo(costo, "NUMERIC");
        aggiungiCampo(prezzo, "NUMERIC");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampoChiave(idAssContattiCostiClassificazioneOre);

    }
}
