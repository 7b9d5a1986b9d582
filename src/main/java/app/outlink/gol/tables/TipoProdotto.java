/*
 * Describes the TipoProdotto table, numbered and keyed by idTipoProdotto, with a TEXT name, two
 * INTEGER columns and the audit columns.
 */
package app.outlink.gol.tables;

public class TipoProdotto extends AbstractTable{
	
    public static final String idTipoProdotto="idTipoProdotto";
    public static final String TipoProdotto="TipoProdotto";
	public static final String magazzino="magazzino";
	public static final String spesa="spesa";
	public static final String DataInserimento="DataInserimento";
	public static final String DataModifica="DataModifica";
	public static final String idOperatore="idOperatore";		
	
	public TipoProdotto() {
		super();
		this.setNomeTabella("TipoProdotto");
		this.setCampoNumeratore(idTipoProdotto);
		this.aggiungiCampo(idTipoProdotto, "INTEGER");
		this.aggiungiCampo(TipoProdotto, "TEXT");
		// magazzino and spesa are INTEGER columns; no boolean type label is used in these table
		// classes.
		this.aggiungiCampo(magazzino, "INTEGER");
		this.aggiungiCampo(spesa, "INTEGER");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(idOperatore, "INTEGER");			
		
		this.aggiungiCampoChiave(idTipoProdotto);
	}
	
	
		
	
}
