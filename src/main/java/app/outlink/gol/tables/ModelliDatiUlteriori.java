/*
 * Defines the ModelliDatiUlteriori table. Four of the six declared constants are registered as
 * columns, and idModelloDatiUlteriori is the key. No numerator column is set.
 */
package app.outlink.gol.tables;

public class ModelliDatiUlteriori extends AbstractTable {

    public static final String idModelloDatiUlteriori =  "idModelloDatiUlteriori";
    public static final String nomeModello =   "nomeModello";
    public static final String tabCorrispondente =   "tabCorrispondente";
    public static final String campoTabCorrispondente = "campoTabCorrispondente";
    public static final String descrizione = "descrizione";
    public static final String idDitta= "idDitta";


    public ModelliDatiUlteriori() {
        setNomeTabella("ModelliDatiUlteriori");

        // Only idModelloDatiUlteriori, nomeModello, descrizione and idDitta are passed to
        // aggiungiCampo.
        aggiungiCampo(idModelloDatiUlteriori, "INTEGER");
        aggiungiCampo(nomeModello, "TEXT");
        aggiungiCampo(descrizione,"TEXT");
        aggiungiCampo(idDitta, "INTEGER");

        aggiungiCampoChiave(idModelloDatiUlteriori);

    }
}
