/*
 * Declares the AssProduzioneAttivitaMateriali table. Its seven columns are the ids idProdotto and
 * idAttivita, a NUMERIC Quantita, idOperatore and two DATE columns, and
 * idAssProduzioneAttivitaMateriali serves as numerator and key. The layout matches
 * AssProduzioneAttivitaUtensili column for column, apart from the table and key names.
 */
package app.outlink.gol.tables;

public class AssProduzioneAttivitaMateriali extends AbstractTable {

    public static final String idAssProduzioneAttivitaMateriali="idAssProduzioneAttivitaMateriali";
    public static final String idProdotto = "idProdotto";
    public static final String idAttivita = "idAttivita";
    public static final String Quantita = "Quantita";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";

    public AssProduzioneAttivitaMateriali() {
        super();
        setNomeTabella("AssProduzioneAttivitaMateriali");
        // The numerator column is also the only column passed to aggiungiCampoChiave.
        setCampoNumeratore(idAssProduzioneAttivitaMateriali);
        aggiungiCampo(idAssProduzioneAttivitaMateriali , "INTEGER" );
        aggiungiCampo(idProdotto , "INTEGER" );
        aggiungiCampo(idAttivita , "INTEGER" );
        // Quantita is the only NUMERIC column here.
        aggiungiCampo(Quantita , "NUMERIC" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampoChiave(idAssProduzioneAttivitaMateriali);
    }
}
