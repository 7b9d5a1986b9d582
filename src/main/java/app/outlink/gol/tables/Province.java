/*
 * Defines the Province table: IDProvincia as numerator, key and INTEGER column, Nome and Sigla as
 * TEXT, plus the audit dates and idOperatore.
 */
package app.outlink.gol.tables;

public class Province extends AbstractTable {
	
	
	//Campi
	public final static String IDProvincia="IDProvincia";
	public final static String Nome="Nome";
	public final static String Sigla="Sigla";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	
	
	public Province() {
		
		setNomeTabella("Province");
		setCampoNumeratore(IDProvincia);
		// As in Prodotti and PrioritaAttivita, the key is registered before its column is added.
		aggiungiCampoChiave(IDProvincia);
		
		aggiungiCampo(IDProvincia,"INTEGER");
		aggiungiCampo(Nome,"TEXT");
		aggiungiCampo(Sigla,"TEXT");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
	
		
		
		
	}
	
}
