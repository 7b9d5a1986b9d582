/*
 * Declares the AllegatiNote table: nine columns with idAllegato as both the numbering column and
 * the only primary key. Each constant is both the column name and the JSON key read when binding.
 */
package app.outlink.gol.tables;

public class AllegatiNote extends AbstractTable {
	
	public static final String idAllegato = "idAllegato";
	public static final String idNota = "idNota";
	public static final String nomeFile = "nomeFile";
	public static final String descrizioneAllegato = "descrizioneAllegato";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	public static final String daSincronizzare = "daSincronizzare";
	public static final String daCancellare = "daCancellare";
	
	/**
	 * The two DATE columns are declared NUMERIC by getSQL_create.
	 */
	public AllegatiNote() {
		this.setNomeTabella("AllegatiNote");
		this.setCampoNumeratore(idAllegato);
		this.aggiungiCampo(idAllegato,AbstractTable.INTEGER);
		this.aggiungiCampo(idNota,AbstractTable.INTEGER);
		this.aggiungiCampo(nomeFile,AbstractTable.TEXT);
		this.aggiungiCampo(descrizioneAllegato,AbstractTable.TEXT);
		this.aggiungiCampo(DataInserimento,AbstractTable.DATE);
		this.aggiungiCampo(DataModifica,AbstractTable.DATE);
		this.aggiungiCampo(idOperatore,AbstractTable.INTEGER);
		this.aggiungiCampo(daSincronizzare,AbstractTable.INTEGER);
		this.aggiungiCampo(daCancellare,AbstractTable.INTEGER);
		
		this.aggiungiCampoChiave(idAllegato);
	}
	
}
