/*
 * Declares the ClassificazioneOre table for AbstractTable. Constants name eight columns, and the
 * constructor registers them with type strings, using idClassificazioneOre for setCampoNumeratore
 * and as the key.
 */
package app.outlink.gol.tables;

public class ClassificazioneOre extends AbstractTable {

	public static final String idClassificazioneOre = "idClassificazioneOre";
	public static final String nome = "nome";
	public static final String descrizione = "descrizione";
	public static final String orarioDefault = "orarioDefault";
	public static final String idDitta = "idDitta";
	public static final String idOperatore = "idOperatore";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";

	public ClassificazioneOre() {
		setNomeTabella("ClassificazioneOre");
		setCampoNumeratore(idClassificazioneOre);
		aggiungiCampo(idClassificazioneOre, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		aggiungiCampo(descrizione, "TEXT");
		// orarioDefault is registered with the INTEGER type string, not DATE like the two date
		// columns below.
		aggiungiCampo(orarioDefault, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampoChiave(idClassificazioneOre);
	}
}
