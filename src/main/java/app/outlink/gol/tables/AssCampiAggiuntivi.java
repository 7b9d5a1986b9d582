/*
 * Declares the AssCampiAggiuntivi table. Each row stores one valore for an idCampoAggiuntivo,
 * against a generic id plus a nomeTabella text column. The constructor registers these with
 * AbstractTable and sets idAssCampiAggiuntivi as counter and key.
 */
package app.outlink.gol.tables;

public class AssCampiAggiuntivi extends AbstractTable {

    public static final String idAssCampiAggiuntivi = "idAssCampiAggiuntivi";
    public static final String id = "id";
    public static final String nomeTabella = "nomeTabella";
    public static final String idCampoAggiuntivo = "idCampoAggiuntivo";
    public static final String valore = "valore";
    public static final String DataInserimento = "DataInserimento";
    public static final String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String daSincronizzare = "daSincronizzare";



    public AssCampiAggiuntivi() {
        super();

        setNomeTabella("AssCampiAggiuntivi");

        setCampoNumeratore(idAssCampiAggiuntivi);

        aggiungiCampo(idAssCampiAggiuntivi, "INTEGER");
        // id has no table-specific name; the nomeTabella column stored beside it is plain TEXT.
        aggiungiCampo(id, "INTEGER");
        aggiungiCampo(nomeTabella, "TEXT");
        aggiungiCampo(idCampoAggiuntivo, "INTEGER");
        // valore is always TEXT, whatever kind of value it holds.
        aggiungiCampo(valore, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(daSincronizzare, "INTEGER");



        aggiungiCampoChiave(idAssCampiAggiuntivi);
    }
}
