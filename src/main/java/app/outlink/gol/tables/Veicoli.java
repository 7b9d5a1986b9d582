/*
 * Declares the Veicoli table with fifteen columns, and idVeicolo as both numerator and sole key.
 * It does not override the sync queries the way VarchiAccesso does, so it keeps whatever the base
 * class provides.
 */
package app.outlink.gol.tables;

public class Veicoli extends AbstractTable 
{
	public static final String idVeicolo = "idVeicolo";
	public static final String idDitta = "idDitta";
	public static final String nome = "nome";
	public static final String tariffa = "tariffa";
	public static final String privato = "privato";
	public static final String idSoggetto = "idSoggetto";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idProdotto = "idProdotto";
	public static final String attivo = "attivo";
	public static final String idOperatore = "idOperatore";
	public static final String utilizzatoDaTutti = "utilizzatoDaTutti";
	public static final String idGruppo = "idGruppo";
	public static final String idGruppoDettaglio = "idGruppoDettaglio";
	public static final String idDepositoMobile = "idDepositoMobile";
	
	
	public Veicoli()
	{
		super();
		setNomeTabella("Veicoli");
		setCampoNumeratore(idVeicolo);
		aggiungiCampo(idVeicolo, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		// tariffa is the only NUMERIC column in this table, so it can hold fractional amounts.
		// Every other numeric column here is INTEGER.
		aggiungiCampo(tariffa, "NUMERIC");
		// privato, attivo and utilizzatoDaTutti are declared INTEGER, because no boolean type
		// appears in any column list in these tables.
		aggiungiCampo(privato, "INTEGER");
		aggiungiCampo(idSoggetto, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idProdotto, "INTEGER");
		aggiungiCampo(attivo, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(utilizzatoDaTutti, "INTEGER");
		aggiungiCampo(idGruppo, "INTEGER");
		aggiungiCampo(idGruppoDettaglio, "INTEGER");
		aggiungiCampo(idDepositoMobile, "INTEGER");
		
		aggiungiCampoChiave(idVeicolo);
	}
}
