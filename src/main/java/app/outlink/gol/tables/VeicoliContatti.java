/*
 * Declares the VeicoliContatti table, which links an idVeicolo to an idContatto. Unlike
 * VarchiAccesso_Contatti, the pair is not the key. idAssociazione is both numerator and sole key,
 * so the declared key puts no limit on repeating the same pair.
 */
package app.outlink.gol.tables;

public class VeicoliContatti extends AbstractTable 
{
	public static final String idAssociazione = "idAssociazione";
	public static final String idVeicolo = "idVeicolo";
	public static final String idContatto = "idContatto";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	
	public VeicoliContatti()
	{
		super();
		setNomeTabella("VeicoliContatti");
		setCampoNumeratore(idAssociazione);
		aggiungiCampo(idAssociazione, "INTEGER");
		aggiungiCampo(idVeicolo, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		
		aggiungiCampoChiave(idAssociazione);
	}
}
