/*
 * Describes the StatoRichiestaMateriale table, which holds only an id and audit columns with no
 * text of its own. StatoRichiestaMaterialeDesc carries a column of the same name alongside a nome
 * for each lingua.
 */
package app.outlink.gol.tables;

public class StatoRichiestaMateriale extends AbstractTable{
	
    public static final String idStatoRichiestaMateriale ="idStatoRichiestaMateriale";
    public static final String DataInserimento ="DataInserimento";
	public static final String DataModifica ="DataModifica";
	public static final String idOperatore ="idOperatore";
		
	
	public StatoRichiestaMateriale() {
		super();
		this.setNomeTabella("StatoRichiestaMateriale");
		this.setCampoNumeratore(idStatoRichiestaMateriale);
		this.aggiungiCampo(idStatoRichiestaMateriale, "INTEGER");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(idOperatore, "INTEGER");			
		
		this.aggiungiCampoChiave(idStatoRichiestaMateriale);
	}
	
	
		
	
}
