/*
 * Describes the OreViaggi table. Each row has an idPartenza and an idArrivo, and each of these
 * integer ids is paired with a TEXT tipo column. The constructor registers nine typed columns and
 * then the idViaggio key, which is also the numbering column.
 */
package app.outlink.gol.tables;

public class OreViaggi extends AbstractTable{
	public final static String idViaggio="idViaggio";
	public final static String idPartenza="idPartenza";
	/**
	 * Each end of the row is an integer id plus a text type, so code that reads idPartenza needs
	 * tipoPartenza alongside it (and idArrivo needs tipoArrivo) to know what the id refers to.
	 */
	public final static String tipoPartenza="tipoPartenza";
	public final static String idArrivo="idArrivo";
	public final static String tipoArrivo="tipoArrivo";
	/**
	 * oreViaggio is NUMERIC, not INTEGER, so it can hold non-whole values such as 1.5.
	 */
	public final static String oreViaggio="oreViaggio";
	public final static String idOperatore="idOperatore";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	
	
	
	
	
	public OreViaggi() {
		setNomeTabella("OreViaggi");
		setCampoNumeratore("idViaggio");
		
		
		aggiungiCampo(idViaggio,"INTEGER");
		aggiungiCampo(idPartenza,"INTEGER");
		aggiungiCampo(tipoPartenza,"TEXT");
		aggiungiCampo(idArrivo,"INTEGER");
		aggiungiCampo(tipoArrivo,"TEXT");
		aggiungiCampo(oreViaggio,"NUMERIC");
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		
		
		
		// The key is declared after all columns and matches the numbering column.
		aggiungiCampoChiave(idViaggio);
	}
}
