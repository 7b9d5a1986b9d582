/*
 * Describes the OrariRighe table: one row per day entry under an OrariTestate header, sharing its
 * idOrarioTestata column. Each row has two pairs of TEXT time columns and an INTEGER attivo flag.
 */
package app.outlink.gol.tables;

public class OrariRighe extends AbstractTable
{
	public static final String idOrarioRiga = "idOrarioRiga";
	public static final String attivo = "attivo";
	public static final String giorno = "giorno";
	public static final String oraIngresso1 = "oraIngresso1";
	public static final String oraUscita1 = "oraUscita1";
	public static final String oraIngresso2 = "oraIngresso2";
	public static final String oraUscita2 = "oraUscita2";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOrarioTestata = "idOrarioTestata";
	
	/**
	 * No counter column is set here, unlike the header table's neighbours such as NoteClienti.
	 */
	public OrariRighe()
	{
		setNomeTabella("OrariRighe");
		aggiungiCampo(idOrarioTestata, "INTEGER");
		aggiungiCampo(idOrarioRiga, "INTEGER");
		aggiungiCampo(giorno, "TEXT");
		aggiungiCampo(attivo, "INTEGER");
		aggiungiCampo(oraIngresso1, "TEXT");
		aggiungiCampo(oraUscita1, "TEXT");
		aggiungiCampo(oraIngresso2, "TEXT");
		aggiungiCampo(oraUscita2, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		// The key is the pair idOrarioTestata plus idOrarioRiga, so the same idOrarioRiga may
		// repeat under different headers.
		aggiungiCampoChiave(idOrarioTestata);
		aggiungiCampoChiave(idOrarioRiga);
	}

}
