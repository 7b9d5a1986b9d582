/*
 * Describes the SottocategoriaProdotti table, numbered and keyed by idSottocategoriaProdotti, plus
 * the usual audit columns.
 */
package app.outlink.gol.tables;

public class SottocategoriaProdotti extends AbstractTable{
	public static String idSottocategoriaProdotti="idSottocategoriaProdotti";
	public static String idCategoriaProdotti="idCategoriaProdotti";	
	public static String SottocategoriaProdotti="SottocategoriaProdotti";
	public static String DataInserimento="DataInserimento";
	public static String DataModifica="DataModifica";
	public static String idOperatore="idOperatore";
	
	
	public SottocategoriaProdotti() {
		super();
		this.setNomeTabella("SottocategoriaProdotti");
		this.setCampoNumeratore(idSottocategoriaProdotti);		
		this.aggiungiCampo(idSottocategoriaProdotti, "INTEGER");
		// idCategoriaProdotti is an ordinary INTEGER column; only idSottocategoriaProdotti is
		// passed to aggiungiCampoChiave.
		this.aggiungiCampo(idCategoriaProdotti, "INTEGER");	
		this.aggiungiCampo(SottocategoriaProdotti, "TEXT");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(idOperatore, "INTEGER");		
		
		this.aggiungiCampoChiave(idSottocategoriaProdotti);
	}
	
}
