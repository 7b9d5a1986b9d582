/*
 * Declares VistaRigheDettaglioSoggetti as a flat set of twenty-one columns. It mixes ids of
 * subjects, reports, detail rows, orders, activities, units and products with their text fields.
 * Only idRapportinoDettaglio is marked as key.
 */
package app.outlink.gol.tables;

public class VistaRigheDettaglioSoggetti extends AbstractTable 
{
	public static final String idSoggetto = "idSoggetto";
	public static final String idRapportino = "idRapportino";
	public static final String idRapportinoDettaglio = "idRapportinoDettaglio";
	public static final String Titolo = "Titolo";
	public static final String idOperatore = "idOperatore";
	public static final String Quantita = "Quantita";
	public static final String idAnagrafica = "idAnagrafica";
	public static final String idOrdine = "idOrdine";
	public static final String idOrdinePreventivo = "idOrdinePreventivo";
	public static final String idOrdinePreventivoDettaglio = "idOrdinePreventivoDettaglio";
	public static final String idAttivita = "idAttivita";
	public static final String idUDM = "idUDM";
	public static final String idProdotto = "idProdotto";
	public static final String nome = "nome";
	public static final String Dettaglio = "Dettaglio";
	public static final String dataRapportino = "dataRapportino";
	public static final String descPartitario = "descPartitario";
	public static final String descAttivita = "descAttivita";
	public static final String idAttivitaMaster = "idAttivitaMaster";
	public static final String numero = "numero";
	public static final String anno = "anno";
	
	/**
	 * setCampoNumeratore is never called here, unlike UnitaMisura or Veicoli. Key values for
	 * idRapportinoDettaglio therefore come from the rows themselves.
	 */
	public VistaRigheDettaglioSoggetti()
	{
		super();
		setNomeTabella("VistaRigheDettaglioSoggetti");
		aggiungiCampo(idSoggetto, "INTEGER");
		aggiungiCampo(idRapportino, "INTEGER");
		aggiungiCampo(idRapportinoDettaglio, "INTEGER");
		aggiungiCampo(Titolo, "TEXT");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(Quantita, "NUMERIC");
		// idAnagrafica through idOrdinePreventivoDettaglio, four id columns, are declared NUMERIC.
		// The other ids in this list are INTEGER.
		aggiungiCampo(idAnagrafica, "NUMERIC");
		aggiungiCampo(idOrdine, "NUMERIC");
		aggiungiCampo(idOrdinePreventivo, "NUMERIC");
		aggiungiCampo(idOrdinePreventivoDettaglio, "NUMERIC");
		aggiungiCampo(idAttivita, "INTEGER");
		aggiungiCampo(idUDM, "INTEGER");
		aggiungiCampo(idProdotto, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		aggiungiCampo(Dettaglio, "TEXT");
		// dataRapportino uses the same DATE type name as the DataInserimento and DataModifica
		// columns elsewhere.
		aggiungiCampo(dataRapportino, "DATE");
		aggiungiCampo(descPartitario, "TEXT");
		aggiungiCampo(descAttivita, "TEXT");
		aggiungiCampo(idAttivitaMaster, "INTEGER");
		// numero and anno are TEXT, so comparing or sorting them follows string order. For
		// example, '10' sorts before '9'.
		aggiungiCampo(numero, "TEXT");
		aggiungiCampo(anno, "TEXT");
		
		aggiungiCampoChiave(idRapportinoDettaglio);
	}
}
