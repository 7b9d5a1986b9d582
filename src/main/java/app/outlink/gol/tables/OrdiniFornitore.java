/*
 * Describes the OrdiniFornitore order header table. idOrdiniFornitore is both its counter and its
 * only key, and OrdiniFornitoriDettagli rows point back to it through the same column name.
 * Besides the order's anno and numero integers, it holds three DATE columns (data, dataArrivo,
 * dataPresArrivo), a status id and an INTEGER contratto.
 */
package app.outlink.gol.tables;

public class OrdiniFornitore extends AbstractTable {
	public static final String idOrdiniFornitore = "idOrdiniFornitore";
	public static final String idAnagrafica = "idAnagrafica";
	public static final String data = "data";
	public static final String anno = "anno";
	public static final String numero = "numero";
	public static final String idOperatore = "idOperatore";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String dataArrivo = "dataArrivo";
	public static final String dataPresArrivo = "dataPresArrivo";
	public static final String idStatoOrdine = "idStatoOrdine";
	public static final String contratto = "contratto";
	
	
	
	

	public OrdiniFornitore() {

		setNomeTabella("OrdiniFornitore");
		setCampoNumeratore(idOrdiniFornitore);
		// The key is registered before the columns are added, an order also used in
		// OrariTestate_Contatti and OrdiniFornitoriDettagli.
		aggiungiCampoChiave(idOrdiniFornitore);
		aggiungiCampo(idOrdiniFornitore, "INTEGER");
		aggiungiCampo(idAnagrafica, "INTEGER");
		aggiungiCampo(data, "DATE");
		aggiungiCampo(anno, "INTEGER");
		aggiungiCampo(numero, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(dataArrivo, "DATE");
		aggiungiCampo(dataPresArrivo, "DATE");
		aggiungiCampo(idStatoOrdine, "INTEGER");
		aggiungiCampo(contratto, "INTEGER");
		
	}

}
