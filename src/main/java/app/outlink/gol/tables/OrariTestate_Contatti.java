/*
 * Describes OrariTestate_Contatti, which links headers to contacts. Its key is the pair of
 * idOrarioTestata and idContatto, so each pair can occur only once; the keys are registered before
 * the columns.
 */
package app.outlink.gol.tables;

public class OrariTestate_Contatti extends AbstractTable
{
	public static final String idOrarioTestata = "idOrarioTestata";
	public static final String idContatto = "idContatto";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	
	public OrariTestate_Contatti()
	{
		setNomeTabella("OrariTestate_Contatti");
		aggiungiCampoChiave(idOrarioTestata);
		aggiungiCampoChiave(idContatto);
		aggiungiCampo(idOrarioTestata, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
	}

}
