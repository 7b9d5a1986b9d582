/*
 * Defines the Lavorazioni table schema. Public constants hold the column names, and callers read
 * and write fields through them. The constructor registers the table name, the numerator column,
 * sixteen columns with their types, and idLavorazioni as the single key, all through AbstractTable
 * calls.
 */
package app.outlink.gol.tables;

public class Lavorazioni extends AbstractTable {
    //region DICHIARAZIONE CAMPI
    public static final String idLavorazioni="idLavorazioni";
    public static final String codice="codice";
    public static final String descrizione="descrizione";
    public static final String idProduzioneReparti="idProduzioneReparti";
    public static final String idProduzioneMacchine="idProduzioneMacchine";
    /**
     * Durations are stored as separate hour and minute columns rather than as a single value, for
     * both setup (Attrezzaggio) and maintenance (Mantenimento). Code that computes a total has to
     * combine each pair itself.
     */
    public static final String OreAttrezzaggio="OreAttrezzaggio";
    public static final String MinutiAttrezzaggio="MinutiAttrezzaggio";
    public static final String OreMantenimento="OreMantenimento";
    public static final String MinutiMantenimento="MinutiMantenimento";
    /**
     * This is declared NUMERIC, not INTEGER like the hour and minute columns. It can therefore
     * carry a non-integer count.
     */
    public static final String NumPezziMantenimento="NumPezziMantenimento";
    public static final String obsoleto="obsoleto";
    public static final String DataInserimento="DataInserimento";
    public static final String DataModifica="DataModifica";
    public static final String idOperatore="idOperatore";
    public static final String idDitta="idDitta";
    /**
     * The constant's name and value are identical. Renaming the constant without changing its
     * string keeps the stored column name as it is.
     */
    public static final String possibilitaGestioneTracciabilitaAPP = "possibilitaGestioneTracciabilitaAPP";
    //endregion

public Lavorazioni()
{
setNomeTabella("Lavorazioni");
  // The numerator column is set before any columns are added. It is the same column that is
  // registered as the key at the end.
  setCampoNumeratore(idLavorazioni);

        aggiungiCampo(idLavorazioni,"INTEGER");
        aggiungiCampo(codice,"TEXT");
        aggiungiCampo(descrizione,"TEXT");
        aggiungiCampo(idProduzioneReparti,"INTEGER");
        aggiungiCampo(idProduzioneMacchine,"INTEGER");
        aggiungiCampo(OreAttrezzaggio,"INTEGER");
        aggiungiCampo(MinutiAttrezzaggio,"INTEGER");
        aggiungiCampo(OreMantenimento,"INTEGER");
        aggiungiCampo(MinutiMantenimento,"INTEGER");
        aggiungiCampo(NumPezziMantenimento,"NUMERIC");
        aggiungiCampo(obsoleto,"INTEGER");
        aggiungiCampo(DataInserimento,"DATE");
        aggiungiCampo(DataModifica,"DATE");
        aggiungiCampo(idOperatore,"INTEGER");
        aggiungiCampo(idDitta,"INTEGER");
        aggiungiCampo(possibilitaGestioneTracciabilitaAPP,"INTEGER");

        aggiungiCampoChiave(idLavorazioni);
}
}
