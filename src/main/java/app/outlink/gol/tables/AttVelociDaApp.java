/*
 * Declares the AttVelociDaApp table with six columns. idAttVelociDaApp serves as the numerator and
 * the key, and nome and descrizione are its TEXT fields, all registered through AbstractTable
 * methods.
 */
package app.outlink.gol.tables;

public class AttVelociDaApp extends AbstractTable
{
    public static final String idAttVelociDaApp = "idAttVelociDaApp";
    public static final String nome = "nome";
    public static final String descrizione = "descrizione";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";

    public AttVelociDaApp()
    {
        setNomeTabella("AttVelociDaApp");
        // The numerator is named before its column is added. The key is set only after the other
        // five columns.
        setCampoNumeratore(idAttVelociDaApp);
        aggiungiCampo(idAttVelociDaApp, "INTEGER");
        aggiungiCampo(nome, "TEXT");
        aggiungiCampo(descrizione, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampoChiave(idAttVelociDaApp);
    }
}
