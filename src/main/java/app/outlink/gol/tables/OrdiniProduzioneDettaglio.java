/*
 * Describes the OrdiniProduzioneDettaglio table. Its rows carry idOrdiniProduzione and
 * idOrdinePreventivoDettaglio, the key names of OrdiniProduzione and OrdiniPreventiviDettaglio,
 * along with idDeposito, a NUMERIC qta and a dataConsegna date. The constructor registers the
 * table name and numbering column, then the nine columns, then the key.
 */
package app.outlink.gol.tables;

public class OrdiniProduzioneDettaglio extends AbstractTable {
	public final static String idOrdiniProduzioneDettaglio="idOrdiniProduzioneDettaglio";
	public final static String idOrdiniProduzione="idOrdiniProduzione";
	public final static String idOrdinePreventivoDettaglio="idOrdinePreventivoDettaglio";
	public final static String idDeposito="idDeposito";
	public final static String qta="qta";
	public final static String dataConsegna="dataConsegna";
	public final static String idOperatore="idOperatore";
	public final static String DataModifica="DataModifica";
	public final static String DataInserimento="DataInserimento";
	
	
	
	
	public OrdiniProduzioneDettaglio() {
		setNomeTabella("OrdiniProduzioneDettaglio");
		setCampoNumeratore("idOrdiniProduzioneDettaglio");
		
		
		aggiungiCampo(idOrdiniProduzioneDettaglio,"INTEGER");
		aggiungiCampo(idOrdiniProduzione,"INTEGER");
		aggiungiCampo(idOrdinePreventivoDettaglio,"INTEGER");
		aggiungiCampo(idDeposito,"INTEGER");
		// qta is NUMERIC, matching QtaTot in OrdiniProduzione and Quantita in
		// OrdiniPreventiviDettaglio.
		aggiungiCampo(qta,"NUMERIC");
		aggiungiCampo(dataConsegna,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(DataInserimento,"DATE");
		
		
		// The key is declared last and is the same column that was passed to setCampoNumeratore.
		aggiungiCampoChiave(idOrdiniProduzioneDettaglio);
	}
}
