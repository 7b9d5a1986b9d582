/*
 * Defines the ListinoCorpo table. Each constant is a column name, and the constructor registers
 * every one of them with a type through AbstractTable, in declaration order. The columns cover
 * price variations against an origin list, four discount slots, quantity and hour limits, and
 * flags for report rows. The generic id column serves as both numerator and key.
 */
package app.outlink.gol.tables;

public class ListinoCorpo extends AbstractTable {

    //region DICHIARAZIONE CAMPI
    public static final String id="id";
    public static final String idListino="idListino";
    public static final String CodiceProdotto="CodiceProdotto";
    public static final String idCategoriaProdotto="idCategoriaProdotto";
    public static final String idSottocategoriaProdotto="idSottocategoriaProdotto";
    public static final String codiceMarca="codiceMarca";
    public static final String idListinoOrigine="idListinoOrigine";
    /**
     * The sign of the variation is stored as TEXT, separately from the NUMERIC percentage column
     * below. A variation is read from the two columns together.
     */
    public static final String segnoVariazione="segnoVariazione";
    public static final String valoreVariazionePerc="valoreVariazionePerc";
    public static final String importoFissoDaAgg="importoFissoDaAgg";
    /**
     * arrotondamento, importoFissoDaAgg and prezzoFisso are NUMERIC like the percentage column.
     * Fractional amounts can therefore be stored.
     */
    public static final String arrotondamento="arrotondamento";
    public static final String prezzoFisso="prezzoFisso";
    public static final String rigaInRapportino="rigaInRapportino";
    public static final String rigaInRapportinoSePressoCliente="rigaInRapportinoSePressoCliente";
    public static final String noRigaInStampa="noRigaInStampa";
    /**
     * The four discount columns sconto1 to sconto4 are separate NUMERIC fields rather than a list.
     * Supporting a fifth discount means adding a constant and a registration call.
     */
    public static final String sconto1="sconto1";
    public static final String sconto2="sconto2";
    public static final String sconto3="sconto3";
    public static final String sconto4="sconto4";
    public static final String DataInserimento="DataInserimento";
    public static final String DataModifica="DataModifica";
    public static final String idOperatore="idOperatore";
    /**
     * quantita and quantitaMax, like ore and oreMax, are paired NUMERIC columns. This code places
     * no ordering rule between the values in a pair.
     */
    public static final String quantita="quantita";
    public static final String quantitaMax="quantitaMax";
    public static final String ore="ore";
    public static final String oreMax="oreMax";
    public static final String nonInserireCostiSuiRapportini="nonInserireCostiSuiRapportini";
    public static final String idCentroDiCosto="idCentroDiCosto";
    public static final String usaOreViaggioCliente="usaOreViaggioCliente";
    public static final String richiediUtilizzo="richiediUtilizzo";
    public static final String TipoStartStop="TipoStartStop";
    //endregion

public ListinoCorpo()
{
setNomeTabella("ListinoCorpo");
  // The numerator is the plain column named id, not a table-prefixed id as in the other tables
  // here. Callers must use ListinoCorpo.id for this table.
  setCampoNumeratore(id);

        aggiungiCampo(id,"INTEGER");
        aggiungiCampo(idListino,"INTEGER");
        aggiungiCampo(CodiceProdotto,"TEXT");
        aggiungiCampo(idCategoriaProdotto,"INTEGER");
        aggiungiCampo(idSottocategoriaProdotto,"INTEGER");
        aggiungiCampo(codiceMarca,"TEXT");
        aggiungiCampo(idListinoOrigine,"INTEGER");
        aggiungiCampo(segnoVariazione,"TEXT");
        aggiungiCampo(valoreVariazionePerc,"NUMERIC");
        aggiungiCampo(importoFissoDaAgg,"NUMERIC");
        aggiungiCampo(arrotondamento,"NUMERIC");
        aggiungiCampo(prezzoFisso,"NUMERIC");
        // Flag-like columns such as rigaInRapportino are declared INTEGER, since no boolean type
        // is used in these schemas.
        aggiungiCampo(rigaInRapportino,"INTEGER");
        aggiungiCampo(rigaInRapportinoSePressoCliente,"INTEGER");
        aggiungiCampo(noRigaInStampa,"INTEGER");
        aggiungiCampo(sconto1,"NUMERIC");
        aggiungiCampo(sconto2,"NUMERIC");
        aggiungiCampo(sconto3,"NUMERIC");
        aggiungiCampo(sconto4,"NUMERIC");
        aggiungiCampo(DataInserimento,"DATE");
        aggiungiCampo(DataModifica,"DATE");
        aggiungiCampo(idOperatore,"INTEGER");
        aggiungiCampo(quantita,"NUMERIC");
        aggiungiCampo(quantitaMax,"NUMERIC");
        aggiungiCampo(ore,"NUMERIC");
        aggiungiCampo(oreMax,"NUMERIC");
        aggiungiCampo(nonInserireCostiSuiRapportini,"INTEGER");
        aggiungiCampo(idCentroDiCosto,"INTEGER");
        aggiungiCampo(usaOreViaggioCliente,"INTEGER");
        aggiungiCampo(richiediUtilizzo,"INTEGER");
        aggiungiCampo(TipoStartStop,"TEXT");

        // The key is added last, after all columns, and is the same column as the numerator.
        aggiungiCampoChiave(id);
}
}
