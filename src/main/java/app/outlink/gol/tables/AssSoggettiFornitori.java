/*
 * Declares the AssSoggettiFornitori table with four INTEGER columns, naming idAssSoggettiFornitori
 * as both numerator and key through the inherited AbstractTable methods.
 */
package app.outlink.gol.tables;

public class AssSoggettiFornitori extends AbstractTable
{
    public static final String idAssSoggettiFornitori = "idAssSoggettiFornitori";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String idSoggetto = "idSoggetto";
    public static final String idContatto = "idContatto";

    public AssSoggettiFornitori()
    {
        setNomeTabella("AssSoggettiFornitori");
        setCampoNumeratore(idAssSoggettiFornitori);
        aggiungiCampoChiave(idAssSoggettiFornitori);

        aggiungiCampo(idAssSoggettiFornitori, "INTEGER");
        // Columns are added in a different order from the constants above. The constants only
        // supply the name strings, so their declaration order plays no part here.
        aggiungiCampo(idSoggetto, "INTEGER");
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(idContatto, "INTEGER");
    }
}
