/*
 * Describes the OrdiniProduzione table as column-name constants plus a constructor. The
 * constructor sets the table name and numbering column, adds seventeen typed columns, and then
 * declares idOrdiniProduzione as the key. The key name reappears as a column of
 * OrdiniProduzioneDettaglio, which lets detail rows be matched to a row here.
 */
package app.outlink.gol.tables;

public class OrdiniProduzione extends AbstractTable{
	public final static String idOrdiniProduzione="idOrdiniProduzione";
	public final static String idProdotto="idProdotto";
	public final static String idDitta="idDitta";
	public final static String dataOrdine="dataOrdine";
	public final static String dataPrevista="dataPrevista";
	public final static String dataConsegna="dataConsegna";
	/**
	 * QtaTot is NUMERIC, so it can hold a non-whole total.
	 */
	public final static String QtaTot="QtaTot";
	public final static String note="note";
	public final static String idStatoProduzione="idStatoProduzione";
	public final static String codiceLottoProduzione="codiceLottoProduzione";
	public final static String idCreatore="idCreatore";
	public final static String idOperatore="idOperatore";
	public final static String DataModifica="DataModifica";
	public final static String DataInserimento="DataInserimento";
	/**
	 * daSincronizzare is stored as INTEGER, in the same way this package stores its other
	 * flag-like columns.
	 */
	public final static String daSincronizzare="daSincronizzare";
	public final static String idDepositoProduzione="idDepositoProduzione";
	public final static String idDistintaEquivalenteTestata="idDistintaEquivalenteTestata";
	
	
	
	
	
	public OrdiniProduzione() {
		setNomeTabella("OrdiniProduzione");
		// This literal equals the idOrdiniProduzione constant, so the two must be renamed
		// together.
		setCampoNumeratore("idOrdiniProduzione");
		
		
		aggiungiCampo(idOrdiniProduzione,"INTEGER");
		aggiungiCampo(idProdotto,"INTEGER");
		aggiungiCampo(idDitta,"INTEGER");
		aggiungiCampo(dataOrdine,"DATE");
		aggiungiCampo(dataPrevista,"DATE");
		aggiungiCampo(dataConsegna,"DATE");
		aggiungiCampo(QtaTot,"NUMERIC");
		aggiungiCampo(note,"TEXT");
		aggiungiCampo(idStatoProduzione,"INTEGER");
		aggiungiCampo(codiceLottoProduzione,"TEXT");
		aggiungiCampo(idCreatore,"INTEGER");
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(daSincronizzare,"INTEGER");
		aggiungiCampo(idDepositoProduzione,"INTEGER");
		aggiungiCampo(idDistintaEquivalenteTestata,"INTEGER");
		
		
		// The key is declared after all columns have been added, and it names the numbering
		// column.
		aggiungiCampoChiave(idOrdiniProduzione);
	}
}
