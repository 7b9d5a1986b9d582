/*
 * Describes the StatoRichiestaMaterialeDesc table, numbered and keyed by its own
 * idStatoRichiestaMaterialeDesc. idStatoRichiestaMateriale, nome and lingua are ordinary columns.
 */
package app.outlink.gol.tables;

public class StatoRichiestaMaterialeDesc extends AbstractTable{
	
    public static final String idStatoRichiestaMaterialeDesc="idStatoRichiestaMaterialeDesc";
    /**
     * This holds the same string as StatoRichiestaMateriale.idStatoRichiestaMateriale. Because
     * only idStatoRichiestaMaterialeDesc is the key, nothing here prevents two rows with the same
     * status and lingua.
     */
    public static final String idStatoRichiestaMateriale ="idStatoRichiestaMateriale";
    public static final String nome ="nome";
	public static final String lingua ="lingua";		
	public static final String DataInserimento ="DataInserimento";
	public static final String DataModifica ="DataModifica";
	public static final String idOperatore ="idOperatore";
		
	
	public StatoRichiestaMaterialeDesc() {
		super();
		this.setNomeTabella("StatoRichiestaMaterialeDesc");
		this.setCampoNumeratore(idStatoRichiestaMaterialeDesc);
		this.aggiungiCampo(idStatoRichiestaMaterialeDesc, "INTEGER");
		this.aggiungiCampo(idStatoRichiestaMateriale, "INTEGER");
		this.aggiungiCampo(nome, "TEXT");
		this.aggiungiCampo(lingua, "TEXT");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(idOperatore, "INTEGER");			
		
		this.aggiungiCampoChiave(idStatoRichiestaMaterialeDesc);
	}
	
	
		
	
}
