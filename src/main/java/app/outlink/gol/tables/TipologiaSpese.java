/*
 * Describes the TipologiaSpese table: idTipologiaSpesa as numbering field and key, TEXT
 * TipologiaSpesa and Note columns, DATE audit columns, and a run of INTEGER columns that includes
 * idDitta. Each constant's value is the column name registered for it.
 */
package app.outlink.gol.tables;

public class TipologiaSpese extends AbstractTable{
	
	public static final String idTipologiaSpesa="idTipologiaSpesa";
	public static final String TipologiaSpesa="TipologiaSpesa";
	public static final String Note="Note";
	public static final String Spesa="Spesa";
	public static final String NonModificabile="NonModificabile";
	public static final String idOperatore="idOperatore";
	public static final String DataModifica="DataModifica";
	public static final String DataInserimento="DataInserimento";
	public static final String Lavoro="Lavoro";
	public static final String Materiale="Materiale";
	public static final String idDitta="idDitta";
	public static final String Servizi="Servizi";
	public static final String Descrittivo="Descrittivo";
	public static final String nonFatturabile ="nonFatturabile";
	public static final String rimborsoKm ="rimborsoKm";
	public static final String nascondiSuApp ="nascondiSuApp";
	
	public TipologiaSpese() {
		super();
		this.setNomeTabella("TipologiaSpese");	
		// The literal passed here equals the idTipologiaSpesa constant. Renaming only the constant
		// would leave the numbering field on the old name while the column and the key use the new
		// one.
		this.setCampoNumeratore("idTipologiaSpesa");
		this.aggiungiCampo(idTipologiaSpesa, "INTEGER");
		this.aggiungiCampo(TipologiaSpesa, "TEXT");
		this.aggiungiCampo(idOperatore, "INTEGER");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(Note, "TEXT");
		// From Spesa onward, every column registered in this constructor is INTEGER.
		this.aggiungiCampo(Spesa, "INTEGER");
		this.aggiungiCampo(NonModificabile, "INTEGER");
		this.aggiungiCampo(Lavoro, "INTEGER");
		this.aggiungiCampo(Materiale, "INTEGER");
		this.aggiungiCampo(idDitta, "INTEGER");
		this.aggiungiCampo(Servizi, "INTEGER");
		this.aggiungiCampo(Descrittivo, "INTEGER");
		this.aggiungiCampo(nonFatturabile, "INTEGER");
		this.aggiungiCampo(rimborsoKm, "INTEGER");
		this.aggiungiCampo(nascondiSuApp, "INTEGER");
		
		
		this.aggiungiCampoChiave(idTipologiaSpesa);
	}
	
}
