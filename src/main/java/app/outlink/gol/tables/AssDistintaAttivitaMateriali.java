/*
 * Declares the table linking a product (idProdotto) to an idDistintaAttivita with a NUMERIC
 * Quantita. The constructor registers the columns with AbstractTable and adds
 * idAssDistintaAttivitaMateriali as both counter and key, after the columns.
 */
package app.outlink.gol.tables;

public class AssDistintaAttivitaMateriali extends AbstractTable{

        public static final String idAssDistintaAttivitaMateriali = "idAssDistintaAttivitaMateriali";
        public static final String idProdotto="idProdotto";
        public static final String idDistintaAttivita="idDistintaAttivita";
        public static final String Quantita="Quantita";
        public static final String idOperatore="idOperatore";
        public static final String DataInserimento="DataInserimento";
        public static final String DataModifica="DataModifica";


    public AssDistintaAttivitaMateriali() {
        super();
        setNomeTabella("AssDistintaAttivitaMateriali");
        setCampoNumeratore(idAssDistintaAttivitaMateriali);
        aggiungiCampo(idAssDistintaAttivitaMateriali, "INTEGER");
        aggiungiCampo(idProdotto,"INTEGER");
        aggiungiCampo(idDistintaAttivita,"INTEGER");
        // Quantita is NUMERIC, so fractional amounts are allowed.
        aggiungiCampo(Quantita,"NUMERIC");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampoChiave(idAssDistintaAttivitaMateriali);

    }
}
