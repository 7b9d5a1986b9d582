/*
 * Describes the StatoProduzione table: an INTEGER id that is both numbering field and key, a TEXT
 * StatoProduzione value, and the idOperatore, DataModifica and DataInserimento audit columns.
 */
package app.outlink.gol.tables;

public class StatoProduzione extends AbstractTable{
	public static final String idStatoProduzione="idStatoProduzione";
	public static final String StatoProduzione="StatoProduzione";
	public static final String idOperatore="idOperatore";
	public static final String DataModifica="DataModifica";
	public static final String DataInserimento="DataInserimento";
	
	public StatoProduzione() {
		super();
		this.setNomeTabella("StatoProduzione");	
		this.setCampoNumeratore(idStatoProduzione);
		this.aggiungiCampo(idStatoProduzione, "INTEGER");
		this.aggiungiCampo(StatoProduzione, "TEXT");
		this.aggiungiCampo(idOperatore, "INTEGER");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(DataInserimento, "DATE");
		
		this.aggiungiCampoChiave(idStatoProduzione);
		
	}
}
