/*
 * Declares the AssContrattoScadSogg table. Each row links a subject id and a tipo text to an
 * idOrdinePreventivoDettaglio. The constructor registers the columns with AbstractTable, and the
 * key is added before the columns.
 */
package app.outlink.gol.tables;

public class AssContrattoScadSogg extends AbstractTable{

	/**
	 * These constants are private, so code outside this class must spell the column names as
	 * literals.
	 */
	private static final String idAssContrattoScadSogg = "idAssContrattoScadSogg";
	/**
	 * The constant is named idSoggetto, but the column it registers is called "id".
	 */
	private static final String idSoggetto  = "id";
	private static final String idOrdinePreventivoDettaglio  = "idOrdinePreventivoDettaglio";
	private static final String tipo  = "tipo";
	private static final String DataInserimento  = "DataInserimento";
	private static final String DataModifica  = "DataModifica";
	private static final String idOperatore  = "idOperatore";
	
	
	public AssContrattoScadSogg() {
		super();

		 setNomeTabella("AssContrattoScadSogg");

		    setCampoNumeratore(idAssContrattoScadSogg);
		    
		    // The key is registered before the columns; idAssContrattoScadSogg is also the counter
		    // column.
		    aggiungiCampoChiave(idAssContrattoScadSogg);
		    
		    aggiungiCampo(idAssContrattoScadSogg , "INTEGER");
		    aggiungiCampo(idSoggetto  , "INTEGER");
		    aggiungiCampo(idOrdinePreventivoDettaglio  , "INTEGER");
		    aggiungiCampo(tipo  , "TEXT");
		    aggiungiCampo(DataInserimento  , "DATE");
		    aggiungiCampo(DataModifica  , "DATE");
		    aggiungiCampo(idOperatore  , "INTEGER");
		   
			
	}
}
