/*
 * Defines the production machines table with nine column constants: idProduzioneMacchine as
 * numerator and key, name and description TEXT, idDitta and idOperatore INTEGER, and the two audit
 * dates as DATE. The constructor sets the numerator first and registers the key only after every
 * column is in place.
 */
package app.outlink.gol.tables;

public class ProduzioneMacchine extends AbstractTable {
	
	//Campi
	public final static String idProduzioneMacchine="idProduzioneMacchine";
	public final static String nome ="nome";
	public final static String descrizione="descrizione";
	public final static String idDitta="idDitta";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String costoOrarioManodopera="costoOrarioManodopera";
	public final static String costoOrarioMacchina="costoOrarioMacchina";
	
	public ProduzioneMacchine() {
		
		setNomeTabella("ProduzioneMacchine");
		setCampoNumeratore(idProduzioneMacchine);		 
		aggiungiCampo(idProduzioneMacchine,"INTEGER");
		aggiungiCampo(nome,"TEXT");
		aggiungiCampo(descrizione,"TEXT");
		aggiungiCampo(idDitta,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		// Both hourly cost columns are NUMERIC, so they can hold fractional amounts, unlike the
		// INTEGER id columns.
		aggiungiCampo(costoOrarioManodopera, "NUMERIC");		 
		aggiungiCampo(costoOrarioMacchina, "NUMERIC");		 
		aggiungiCampoChiave(idProduzioneMacchine);
		
	}
	
}
