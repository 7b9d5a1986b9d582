/*
 * Describes the two-column StatoOrdine table. setCampoNumeratore is called after the key is set,
 * and idStatoOrdine serves as both.
 */
package app.outlink.gol.tables;

public class StatoOrdine extends AbstractTable {

	
	public static final String idStatoOrdine = "idStatoOrdine";
	public static final String Stato = "Stato";
	
	
	
	public StatoOrdine() {
		super();
		this.setNomeTabella("StatoOrdine");
		this.aggiungiCampo(idStatoOrdine,"INTEGER");
		this.aggiungiCampo(Stato,"TEXT");	
		
		this.aggiungiCampoChiave(idStatoOrdine);
		this.setCampoNumeratore(idStatoOrdine);
	}

	
	
		
	
}
