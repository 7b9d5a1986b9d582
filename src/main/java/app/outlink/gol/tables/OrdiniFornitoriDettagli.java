/*
 * Describes OrdiniFornitoriDettagli, the line table under OrdiniFornitore, joined through
 * idOrdiniFornitore. idOrdiniFornitoriDettagli is both its counter and its only key.
 */
package app.outlink.gol.tables;

public class OrdiniFornitoriDettagli extends AbstractTable
{
	public static final String idOrdiniFornitoriDettagli = "idOrdiniFornitoriDettagli";
	public static final String idOrdiniFornitore = "idOrdiniFornitore";
	public static final String idProdotto = "idProdotto";
	public static final String quantita = "quantita";
	public static final String Descrizione = "Descrizione";
	public static final String idOperatore = "idOperatore";
	public static final String idUDM = "idUDM";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	
	
	
	
	public OrdiniFornitoriDettagli()
	{
		setNomeTabella("OrdiniFornitoriDettagli");
		setCampoNumeratore(idOrdiniFornitoriDettagli);
		aggiungiCampoChiave(idOrdiniFornitoriDettagli);
		aggiungiCampo(idOrdiniFornitoriDettagli, "INTEGER");
		aggiungiCampo(idOrdiniFornitore, "INTEGER");
		aggiungiCampo(idProdotto, "INTEGER");
		// quantita is the only NUMERIC column in these tables, so it can hold a value such as 2.5,
		// unlike the INTEGER id columns.
		aggiungiCampo(quantita, "NUMERIC");
		aggiungiCampo(Descrizione, "TEXT");
		// idUDM is registered before idOperatore, the reverse of the order in which the constants
		// are declared.
		aggiungiCampo(idUDM, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		
	}

}
