/*
 * Describes the TipologiaNote table, numbered and keyed by idTipoNota, with a TEXT TipoNota, an
 * INTEGER tipologiaDefault and the audit columns.
 */
package app.outlink.gol.tables;

public class TipologiaNote extends AbstractTable {

    public static final String idTipoNota = "idTipoNota";
    public static final String TipoNota = "TipoNota";
    public static final String tipologiaDefault = "tipologiaDefault";


    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";


    public TipologiaNote() {
        super();
        this.setNomeTabella("TipologiaNote");
        this.setCampoNumeratore(idTipoNota);
        this.aggiungiCampo(idTipoNota, "INTEGER");
        this.aggiungiCampo(TipoNota, "TEXT");

        this.aggiungiCampo(DataInserimento, "DATE");
        this.aggiungiCampo(DataModifica, "DATE");

        this.aggiungiCampo(idOperatore, "INTEGER");
        // tipologiaDefault is declared next to the type fields but registered last, after
        // idOperatore.
        this.aggiungiCampo(tipologiaDefault, "INTEGER");

        this.aggiungiCampoChiave(idTipoNota);
    }


}
