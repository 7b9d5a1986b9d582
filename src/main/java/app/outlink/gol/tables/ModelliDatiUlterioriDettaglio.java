/*
 * Defines the ModelliDatiUlterioriDettaglio table. Each row describes one field of a model from
 * ModelliDatiUlteriori, linked through idModelloDatiUlteriori. The row stores a label, a data
 * type, select values, a mandatory flag, a unit, a range, and layout columns for section, grouping
 * and position. The constructor registers the columns through AbstractTable with idDatoUlteriore
 * as key, and sets no numerator.
 */
package app.outlink.gol.tables;

public class ModelliDatiUlterioriDettaglio extends AbstractTable {

    public static final String idDatoUlteriore = "idDatoUlteriore";
    public static final String idModelloDatiUlteriori = "idModelloDatiUlteriori";
    public static final String etichetta =  "etichetta";
    public static final String tipoDato =  "tipoDato";
    /**
     * valoriSelect and range are TEXT columns. Any list or interval they hold is kept as a single
     * string.
     */
    public static final String valoriSelect = "valoriSelect";
    public static final String obbligatorio = "obbligatorio";
    public static final String idUDM = "idUDM";
    public static final String range = "range";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String sezione = "sezione";
    public static final String raggruppamento = "raggruppamento";
    public static final String posizione = "posizione";
    public static final String posizioneRaggruppamento = "posizioneRaggruppamento";
    /**
     * These two columns share their names with constants declared in ModelliDatiUlteriori.
     */
    public static final String tabCorrispondente = "tabCorrispondente";
    public static final String campoTabCorrispondente  = "campoTabCorrispondente";
    public static final String nonModificabile  = "nonModificabile";
    public static final String campoFirma = "campoFirma";
    public static final String posizioneNellaStampaModello  = idDatoUlteriore;
    public static final String campoIdentificativoColonna  = "campoIdentificativoColonna";
    public static final String scrittura  = "scrittura";
    public static final String idCampoAggiuntivo  = "idCampoAggiuntivo";

    public ModelliDatiUlterioriDettaglio() {
        setNomeTabella("ModelliDatiUlterioriDettaglio");

        // The id is INTEGER and the foreign idModelloDatiUlteriori is INTEGER too. Joins between
        // the two tables compare integer columns.
        aggiungiCampo(idDatoUlteriore, "INTEGER");
        aggiungiCampo(idModelloDatiUlteriori, "INTEGER");
        aggiungiCampo(etichetta, "TEXT");
        aggiungiCampo(tipoDato,"TEXT");
        aggiungiCampo(valoriSelect, "TEXT");
        aggiungiCampo(obbligatorio, "INTEGER");
        aggiungiCampo(idUDM, "INTEGER");
        aggiungiCampo(range, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(sezione, "TEXT");
        aggiungiCampo(raggruppamento, "TEXT");
        // posizione and posizioneRaggruppamento are INTEGER, so they order fields numerically
        // within a section and within a group.
        aggiungiCampo(posizione, "INTEGER");
        aggiungiCampo(posizioneRaggruppamento, "INTEGER");
        aggiungiCampo(tabCorrispondente, "TEXT");
        aggiungiCampo(campoTabCorrispondente, "TEXT");
        aggiungiCampo(nonModificabile, "INTEGER");
        aggiungiCampo(campoFirma, "INTEGER");
        aggiungiCampo(posizioneNellaStampaModello, "TEXT");
        aggiungiCampo(campoIdentificativoColonna, "TEXT");
        aggiungiCampo(scrittura, "INTEGER");
        aggiungiCampo(idCampoAggiuntivo, "INTEGER");


        // Only the key is set. No setCampoNumeratore call is made for this table.
        aggiungiCampoChiave(idDatoUlteriore);
    }
}
