/*
 * Describes the SezioniOpzionali table, whose seven columns are registered with INTEGER, TEXT or
 * DATE type labels.
 */
package app.outlink.gol.tables;

public class SezioniOpzionali extends AbstractTable{
	public static final String CodiceSezione="CodiceSezione";
	public static final String Descrizione="Descrizione";
	public static final String SezioneAbilitata="SezioneAbilitata";	
	public static final String DataInserimento="DataInserimento";
	public static final String DataModifica="DataModifica";
	public static final String idOperatore="idOperatore";
	public static final String tipo="tipo";
	
	
	public SezioniOpzionali() {
		super();
		this.setNomeTabella("SezioniOpzionali");		
		this.aggiungiCampo(CodiceSezione, "TEXT");
		this.aggiungiCampo(Descrizione, "TEXT");
		this.aggiungiCampo(SezioneAbilitata, "INTEGER");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(DataModifica, "DATE");		
		this.aggiungiCampo(idOperatore, "INTEGER");
		this.aggiungiCampo(tipo, "TEXT");
		
		// No numbering field is set for this table. Its key is the TEXT column CodiceSezione
		// rather than an INTEGER id.
		this.aggiungiCampoChiave(CodiceSezione);
	}
	
}
