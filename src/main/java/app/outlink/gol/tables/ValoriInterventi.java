/*
 * Declares the ValoriInterventi table. Each row holds one Valore tied by id to a subject, an
 * idCampoAggiuntivo and an idRapportino, plus insertion and modification dates and the operator
 * id. idValoreIntervento is both numerator and key.
 */
package app.outlink.gol.tables;

public class ValoriInterventi extends AbstractTable 
{
	public static final String idValoreIntervento = "idValoreIntervento";
	public static final String idSoggetto = "idSoggetto";
	public static final String idCampoAggiuntivo = "idCampoAggiuntivo";
	public static final String idRapportino = "idRapportino";
	public static final String Valore = "Valore";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	
	public ValoriInterventi()
	{
		super();
		setNomeTabella("ValoriInterventi");
		setCampoNumeratore(idValoreIntervento);
		aggiungiCampo(idValoreIntervento, "INTEGER");
		aggiungiCampo(idSoggetto, "INTEGER");
		aggiungiCampo(idCampoAggiuntivo, "INTEGER");
		aggiungiCampo(idRapportino, "INTEGER");
		// Valore is declared TEXT whatever field it belongs to, so numbers or dates stored here
		// are kept as strings.
		aggiungiCampo(Valore, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		
		aggiungiCampoChiave(idValoreIntervento);
	}
}
