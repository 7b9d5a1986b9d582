/*
 * Declares and registers the columns of the SoggettiRicambi table, with idSoggettoRicambi as both
 * the numbering field and the only key.
 */
package app.outlink.gol.tables;

public class SoggettiRicambi extends AbstractTable{		
	/**
	 * The constants are declared in a different order from the aggiungiCampo calls in the
	 * constructor, so compare the two lists by name when adding or removing a column.
	 */
	public static final String idSoggettoRicambiPadre="idSoggettoRicambiPadre";
	public static final String idProdotto="idProdotto";
	public static final String idSoggetto="idSoggetto";
	public static final String idSoggettoRicambi="idSoggettoRicambi";
	public static final String nome="nome";
	public static final String idOperatore="idOperatore";
	public static final String dataModifica="dataModifica";
	public static final String dataInserimento="dataInserimento";	
	public static final String descrizione="descrizione";	
	public static final String prefisso="prefisso";	
	public static final String prefissoCompleto="prefissoCompleto";	
	 
	public SoggettiRicambi() {
		super();
		this.setNomeTabella("SoggettiRicambi"); 
		this.setCampoNumeratore(idSoggettoRicambi);
		this.aggiungiCampo(idSoggettoRicambi,"INTEGER");
		this.aggiungiCampo(idProdotto,"INTEGER");
		this.aggiungiCampo(idSoggetto,"INTEGER");
		this.aggiungiCampo(idSoggettoRicambiPadre,"INTEGER");
		this.aggiungiCampo(nome,"TEXT");		
		this.aggiungiCampo(idOperatore,"INTEGER");
		this.aggiungiCampo(dataModifica,"DATE");
		this.aggiungiCampo(dataInserimento,"DATE");		
		this.aggiungiCampo(descrizione,"TEXT");
		// prefisso is registered as INTEGER and prefissoCompleto as TEXT, so the two columns do
		// not share a type.
		this.aggiungiCampo(prefisso,"INTEGER");
		this.aggiungiCampo(prefissoCompleto,"TEXT");
		
		
		this.aggiungiCampoChiave(idSoggettoRicambi);
	}
	 
	 
		
	
}
