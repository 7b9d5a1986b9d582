/*
 * Describes the UnitaMisura table by its name, nine columns with SQL type names, and idUDM as the
 * column passed to both setCampoNumeratore and aggiungiCampoChiave.
 */
package app.outlink.gol.tables;

public class UnitaMisura extends AbstractTable 
{
	public static final String idUDM = "idUDM";
	public static final String CodiceUDM = "CodiceUDM";
	public static final String DescrizioneUDM = "DescrizioneUDM";
	public static final String idTipoMisura = "idTipoMisura";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	public static final String defaultRimborso = "defaultRimborso";
	public static final String defaultOre = "defaultOre";
	
	/**
	 * Each constant's value is the column name itself, so the constant is the handle for that
	 * column. Changing a value changes which column gets declared here.
	 */
	public UnitaMisura()
	{
		super();
		setNomeTabella("UnitaMisura");
		setCampoNumeratore(idUDM);
		aggiungiCampo(idUDM, "INTEGER");
		aggiungiCampo(CodiceUDM, "TEXT");
		aggiungiCampo(DescrizioneUDM, "TEXT");
		aggiungiCampo(idTipoMisura, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(defaultRimborso, "INTEGER");
		aggiungiCampo(defaultOre, "INTEGER");
		
		aggiungiCampoChiave(idUDM);
	}
}
