/*
 * Defines the activity priority table with six column constants; priorita is the numerator, the
 * key and an INTEGER column, and giorniEvasione is an INTEGER column.
 */
package app.outlink.gol.tables;

public class PrioritaAttivita extends AbstractTable {
	
	//Campi
	public final static String priorita="priorita";
	public final static String descrizione="descrizione";
	public final static String giorniEvasione="giorniEvasione";
	public final static String DataModifica ="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String DataInserimento="DataInserimento";

	
	public PrioritaAttivita() {
		
		setNomeTabella("PrioritaAttivita");
		setCampoNumeratore(priorita);
		// The key is registered before priorita is added as a column, the same order Prodotti and
		// Province use; Planner registers its key last.
		aggiungiCampoChiave(priorita);
		aggiungiCampo(priorita,"INTEGER");
		aggiungiCampo(descrizione,"TEXT");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(giorniEvasione,"INTEGER");
		
		
		
	}
	
}
