/*
 * Declares VistaOccupazioneOperatori with four columns, NUMERIC attivita and ore_rapportini plus
 * two ids. Neither setCampoNumeratore nor aggiungiCampoChiave is called.
 */
package app.outlink.gol.tables;

public class VistaOccupazioneOperatori extends AbstractTable 
{
	public static final String attivita = "attivita";
	public static final String ore_rapportini = "ore_rapportini";
	public static final String idOperatoreAttivita = "idOperatoreAttivita";
	public static final String idContatto = "idContatto";
	
	public VistaOccupazioneOperatori()
	{
		super();
		setNomeTabella("VistaOccupazioneOperatori");
		aggiungiCampo(attivita, "NUMERIC");
		aggiungiCampo(ore_rapportini, "NUMERIC");
		aggiungiCampo(idOperatoreAttivita, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		
	}
}
