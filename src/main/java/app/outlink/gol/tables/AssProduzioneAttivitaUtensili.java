/*
 * Declares the AssProduzioneAttivitaUtensili table. Its seven columns are idProdotto, idAttivita,
 * a NUMERIC Quantita, idOperatore and two DATE columns, and idAssProduzioneAttivitaUtensili serves
 * as numerator and key. Apart from its table and key names, it has the same column list and types
 * as AssProduzioneAttivitaMateriali. No query methods are overridden.
 */
package app.outlink.gol.tables;

public class AssProduzioneAttivitaUtensili extends AbstractTable {

    public static final String idAssProduzioneAttivitaUtensili="idAssProduzioneAttivitaUtensili";
    public static final String idProdotto = "idProdotto";
    public static final String idAttivita = "idAttivita";
    public static final String Quantita = "Quantita";                      // NUMERIC
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";      // DATE
    public static final String DataModifica = "DataModifica";

    public AssProduzioneAttivitaUtensili() {
        super();
        setNomeTabella("AssProduzioneAttivitaUtensili");
        // The numerator and the only key are the same column.
        setCampoNumeratore(idAssProduzioneAttivitaUtensili);
        aggiungiCampo(idAssProduzioneAttivitaUtensili , "INTEGER" );
        aggiungiCampo(idProdotto , "INTEGER" );
        aggiungiCampo(idAttivita , "INTEGER" );
        aggiungiCampo(Quantita , "NUMERIC" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampoChiave(idAssProduzioneAttivitaUtensili);
    }
}
