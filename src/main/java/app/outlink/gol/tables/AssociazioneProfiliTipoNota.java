/*
 * Declares the AssociazioneProfiliTipoNota table with five columns and no numerator. Its key is
 * made of the two columns idTipoUtenza and idTipologiaNota, each passed to aggiungiCampoChiave in
 * turn.
 */
package app.outlink.gol.tables;

public class AssociazioneProfiliTipoNota extends AbstractTable
{
    public static final String idTipoUtenza = "idTipoUtenza";
    public static final String idTipologiaNota = "idTipologiaNota";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";

    public AssociazioneProfiliTipoNota()
    {
        setNomeTabella("AssociazioneProfiliTipoNota");
        aggiungiCampo(idTipoUtenza, "INTEGER");
        aggiungiCampo(idTipologiaNota, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        // Two aggiungiCampoChiave calls form a composite key. The base class receives them in this
        // order: idTipoUtenza first, then idTipologiaNota.
        aggiungiCampoChiave(idTipoUtenza);
        aggiungiCampoChiave(idTipologiaNota);
    }
}
