/*
 * Declares the tools counterpart of AssDistintaAttivitaMateriali, with the same columns apart from
 * its own idAssDistintaAttivitaUtensili. The constructor registers the columns and sets that id as
 * counter and key.
 */
package app.outlink.gol.tables;

public class AssDistintaAttivitaUtensili extends AbstractTable{

	public static final String idAssDistintaAttivitaUtensili = "idAssDistintaAttivitaUtensili";
	public static final String idProdotto="idProdotto";
	public static final String idDistintaAttivita="idDistintaAttivita";
	public static final String Quantita="Quantita";
	public static final String idOperatore="idOperatore";
	public static final String DataInserimento="DataInserimento";
	public static final String DataModifica="DataModifica";


	public AssDistintaAttivitaUtensili() {
		super();
		setNomeTabella("AssDistintaAttivitaUtensili");
		setCampoNumeratore(idAssDistintaAttivitaUtensili);
		aggiungiCampo(idAssDistintaAttivitaUtensili, "INTEGER");
		aggiungiCampo(idProdotto,"INTEGER");
		aggiungiCampo(idDistintaAttivita,"INTEGER");
		// Quantita is NUMERIC, as in the materials table.
		aggiungiCampo(Quantita,"NUMERIC");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampoChiave(idAssDistintaAttivitaUtensili);

	}
}
