/*
 * Describes the AttivitaMaterialeEvadibilita table, with INTEGER references idAttivita, idProdotto
 * and idOperatore, NUMERIC quantities Quantita and qtaPrelievo, and an INTEGER checkPrelievo. It
 * adds no queries of its own.
 */
package app.outlink.gol.tables;

public class AttivitaMaterialeEvadibilita extends AbstractTable{
    
  	public final static String 
        idAttivitaMaterialeEvadibilita 	= "idAttivitaMaterialeEvadibilita",
        idOperatore						= "idOperatore",
        idAttivita						= "idAttivita",
        Quantita						= "Quantita",
        idProdotto						= "idProdotto",
        DataInserimento					= "DataInserimento",
        DataModifica					= "DataModifica",
        checkPrelievo					= "checkPrelievo",
        qtaPrelievo						= "qtaPrelievo";
  	
    
    public AttivitaMaterialeEvadibilita(){
    	setNomeTabella("AttivitaMaterialeEvadibilita");
    	
    	aggiungiCampo(idAttivitaMaterialeEvadibilita, INTEGER);
		aggiungiCampo(idAttivita, INTEGER);
		aggiungiCampo(Quantita, NUMERIC);
		aggiungiCampo(idProdotto, INTEGER);
		aggiungiCampo(DataInserimento, DATE);
		aggiungiCampo(DataModifica, DATE);
		aggiungiCampo(idOperatore, INTEGER);
		aggiungiCampo(checkPrelievo, INTEGER);
		aggiungiCampo(qtaPrelievo, NUMERIC);
		
		// Here the counter field is set after the columns are added, whereas Attivita sets it
		// first. The same column is then made the only key.
		setCampoNumeratore(idAttivitaMaterialeEvadibilita);
		aggiungiCampoChiave(idAttivitaMaterialeEvadibilita);
    }
}
