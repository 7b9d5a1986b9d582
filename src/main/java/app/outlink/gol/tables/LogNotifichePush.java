/*
 * Defines the LogNotifichePush table. It has a numeric id as both numerator and key, four text
 * columns for the action, result, token and error, and an insertion date.
 */
package app.outlink.gol.tables;

public class LogNotifichePush extends AbstractTable {

    public static final String id="id";
    public static final String azione="azione";
    public static final String esito="esito";
    public static final String token="token";
    public static final String errore="errore";
    public static final String DataInserimento="DataInserimento";

    public LogNotifichePush(){
       setNomeTabella("LogNotifichePush");
       setCampoNumeratore(id);

        // Unlike most tables here, no DataModifica or idOperatore column is registered. Each row
        // carries only its insertion date.
        aggiungiCampo(id,"INTEGER");
        aggiungiCampo(azione,"TEXT");
        aggiungiCampo(esito,"TEXT");
        aggiungiCampo(token,"TEXT");
        aggiungiCampo(errore,"TEXT");
        aggiungiCampo(DataInserimento,"DATE");

       aggiungiCampoChiave(id);
    }
}
