/*
 * Describes the OrdiniPreventiviDettaglio table: public constants name its columns, and the
 * constructor registers each column with a SQL type word, then marks idOrdinePreventivoDettaglio
 * as the key. Its idOrdinePreventivo column has the same name as the OrdiniPreventivi key. Its own
 * key name appears again as a column in OrdiniProduzioneDettaglio, so the three tables can be
 * matched on those column names.
 */
package app.outlink.gol.tables;

public class OrdiniPreventiviDettaglio extends AbstractTable{
	public final static String idOrdinePreventivo="idOrdinePreventivo";
	public final static String idOrdinePreventivoDettaglio="idOrdinePreventivoDettaglio";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String Titolo="Titolo";
	public final static String Dettaglio="Dettaglio";
	public final static String PrezzoAcquisto="PrezzoAcquisto";
	public final static String Ricarico="Ricarico";
	public final static String PrezzoVenditaUnitario="PrezzoVenditaUnitario";
	public final static String Quantita="Quantita";
	public final static String PrezzoTotale="PrezzoTotale";
	public final static String Posizione="Posizione";
	public final static String UnitaMisura="UnitaMisura";
	public final static String idRiga="idRiga";
	public final static String TipoDoc="TipoDoc";
	public final static String Anno="Anno";
	public final static String PrezzoListino="PrezzoListino";
	public final static String Sconto="Sconto";
	public final static String MarginalitaLorda="MarginalitaLorda";
	public final static String PercSpeseGenerali="PercSpeseGenerali";
	public final static String MarginalitaNetta="MarginalitaNetta";
	public final static String idProdotto="idProdotto";
	public final static String percorsoImmagine="percorsoImmagine";
	public final static String formazione="formazione";
	public final static String chiuso="chiuso";
	public final static String semaforo="semaforo";
	public final static String qtaspedita="qtaspedita";
	public final static String qtafatturata="qtafatturata";
	public final static String idMaster="idMaster";
	
	public final static String posizioneFiglio="posizioneFiglio";
	public final static String nonFatturare="nonFatturare";
	public final static String idTipoCommessa="idTipoCommessa";
	public final static String qtaImpegnataMagazzino="qtaImpegnataMagazzino";
	public final static String possInsRapp="possInsRapp";
	public final static String idTipoAzioneDettComm="idTipoAzioneDettComm";
	public final static String tipoRiga="tipoRiga";
	public final static String listaMaterialeGestitaDaDettaglioOrdine="listaMaterialeGestitaDaDettaglioOrdine";
	/**
	 * idCausale is registered as TEXT even though its name begins with "id" like the INTEGER id
	 * columns, so values for it must be handled as text.
	 */
	public final static String idCausale="idCausale";
	public final static String gestIdAttivitaGolBancoSuDettOrdine="gestIdAttivitaGolBancoSuDettOrdine";
	public final static String idCentroDiCosto="idCentroDiCosto";
	
	
	
	
	
	public OrdiniPreventiviDettaglio() {
		setNomeTabella("OrdiniPreventiviDettaglio");
		// The numbering column is given as a literal that equals the idOrdinePreventivoDettaglio
		// constant, so a rename has to change both.
		setCampoNumeratore("idOrdinePreventivoDettaglio");
		
		// The add order differs from the declaration order above. The key column comes before
		// idOrdinePreventivo, and idTipoAzioneDettComm is added right after idProdotto rather than
		// near the end.
		aggiungiCampo(idOrdinePreventivoDettaglio,"INTEGER");
		aggiungiCampo(idOrdinePreventivo,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(Titolo,"TEXT");
		aggiungiCampo(Dettaglio,"TEXT");
		// Prices, markup, quantity and margin columns are NUMERIC, so values such as a quantity of
		// 2.5 fit without rounding to an integer.
		aggiungiCampo(PrezzoAcquisto,"NUMERIC");
		aggiungiCampo(Ricarico,"NUMERIC");
		aggiungiCampo(PrezzoVenditaUnitario,"NUMERIC");
		aggiungiCampo(Quantita,"NUMERIC");
		aggiungiCampo(PrezzoTotale,"NUMERIC");
		aggiungiCampo(Posizione,"INTEGER");
		aggiungiCampo(UnitaMisura,"TEXT");
		aggiungiCampo(idRiga,"INTEGER");
		aggiungiCampo(TipoDoc,"TEXT");
		aggiungiCampo(Anno,"TEXT");
		aggiungiCampo(PrezzoListino,"NUMERIC");
		aggiungiCampo(Sconto,"NUMERIC");
		aggiungiCampo(MarginalitaLorda,"NUMERIC");
		aggiungiCampo(PercSpeseGenerali,"NUMERIC");
		aggiungiCampo(MarginalitaNetta,"NUMERIC");
		aggiungiCampo(idProdotto,"INTEGER");
		aggiungiCampo(idTipoAzioneDettComm,"INTEGER");
		aggiungiCampo(percorsoImmagine,"TEXT");
		aggiungiCampo(formazione,"TEXT");
		aggiungiCampo(chiuso,"INTEGER");
		aggiungiCampo(semaforo,"TEXT");
		// qtaspedita and qtafatturata are NUMERIC like Quantita, so values in these three columns
		// share one type.
		aggiungiCampo(qtaspedita,"NUMERIC");
		aggiungiCampo(qtafatturata,"NUMERIC");
		aggiungiCampo(idMaster,"INTEGER");
		aggiungiCampo(posizioneFiglio,"INTEGER");
		aggiungiCampo(nonFatturare,"INTEGER");
		aggiungiCampo(idTipoCommessa,"INTEGER");
		aggiungiCampo(qtaImpegnataMagazzino,"NUMERIC");
		aggiungiCampo(possInsRapp,"INTEGER");
		aggiungiCampo(tipoRiga,"INTEGER");
		aggiungiCampo(listaMaterialeGestitaDaDettaglioOrdine,"INTEGER");
		// This column is the only "id" column in the table registered as TEXT.
		aggiungiCampo(idCausale,"TEXT");
		aggiungiCampo(gestIdAttivitaGolBancoSuDettOrdine,"INTEGER");
		aggiungiCampo(idCentroDiCosto,"INTEGER");
		
		
		// The key is declared last and matches the numbering column set at the start of the
		// constructor.
		aggiungiCampoChiave(idOrdinePreventivoDettaglio);
	}
}
