/*
 * Describes the AttivitaSezioniVisibili table. It is keyed on the pair codiceVeloce and idDitta
 * and has no counter field, so a row is identified only by that pair.
 */
package app.outlink.gol.tables;

public class AttivitaSezioniVisibili extends AbstractTable {

	public final static String
		codiceVeloce = "codiceVeloce",
		sezioneAttivita = "sezioneAttivita",
		nascondi = "nascondi",
		DataInserimento                 = "DataInserimento",
		DataModifica		= "DataModifica",
		idDitta = "idDitta",
		idOperatore = "idOperatore";

	public AttivitaSezioniVisibili() {
		super();
		
		setNomeTabella("AttivitaSezioniVisibili");
		// The keys are declared before their columns are added, the reverse of the other tables
		// here.
		aggiungiCampoChiave(codiceVeloce);
		aggiungiCampoChiave(idDitta);
		aggiungiCampo(codiceVeloce,TEXT);
		aggiungiCampo(sezioneAttivita,TEXT);
		aggiungiCampo(nascondi,INTEGER);
        aggiungiCampo(idDitta,INTEGER);
        aggiungiCampo(DataInserimento,DATE);
		aggiungiCampo(DataModifica,DATE);
		aggiungiCampo(idOperatore,INTEGER);
	}

}
