/*
 * Defines the Log_Sincro table. It has four columns and is keyed on a text session identifier.
 */
package app.outlink.gol.tables;

public class Log_Sincro extends AbstractTable {
    public static final String idSessioneSincro = "idSessioneSincro";
    public static final String idOperatore = "idOperatore";
    public static final String esito = "esito";
    public static final String DataInserimento = "DataInserimento";


    public Log_Sincro() {
        setNomeTabella("Log_Sincro");

        // The key column is TEXT, and no numerator is set. Keys must therefore come from the
        // caller rather than from a numbered column.
        aggiungiCampo(idSessioneSincro, "TEXT");
        aggiungiCampo(idOperatore, "INTEGER");
        // esito is INTEGER here, whereas the column of the same name in LogNotifichePush is TEXT.
        aggiungiCampo(esito, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");


        aggiungiCampoChiave(idSessioneSincro);
    }
}
