/*
 * Defines the production departments table with eight column constants; idProduzioneReparti is the
 * numerator and the INTEGER key, and it is registered as the key after the other columns are
 * added.
 */
package app.outlink.gol.tables;

public class ProduzioneReparti extends AbstractTable {
	
	//Campi
	public final static String idProduzioneReparti="idProduzioneReparti";
	public final static String nome ="nome";
	public final static String descrizione="descrizione";
	public final static String idDitta="idDitta";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String faseEsterna="faseEsterna";
	
	
	
	public ProduzioneReparti() {
		
		setNomeTabella("ProduzioneReparti");
		setCampoNumeratore(idProduzioneReparti);
		
		aggiungiCampo(idProduzioneReparti,"INTEGER");
		aggiungiCampo(nome,"TEXT");
		aggiungiCampo(descrizione,"TEXT");
		aggiungiCampo(idDitta,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");			
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		// faseEsterna is an INTEGER column added last; it is the only column this table has beyond
		// the ones it shares with ProduzioneMacchine.
		aggiungiCampo(faseEsterna,"INTEGER");
		aggiungiCampoChiave(idProduzioneReparti);
		
	}
	
}
