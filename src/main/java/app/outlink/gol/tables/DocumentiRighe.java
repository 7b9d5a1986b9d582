/*
 * Describes the schema of the DocumentiRighe table with one public String constant per column,
 * each spelled like its identifier. The constructor sets the table name, makes idRiga both the
 * numbering field and the key, and then passes every constant to aggiungiCampo exactly once, with
 * its type string. Unlike in Ditte, the key is registered before any column is added, and the type
 * strings include NUMERIC and DATE as well as INTEGER and TEXT.
 */
package app.outlink.gol.tables;

public class DocumentiRighe extends AbstractTable{
			
	/**
	 * The constructor uses idRiga three times: as the numbering field, as the key and as the first
	 * INTEGER column.
	 */
	public static final String idRiga = "idRiga";	
	public static final String idDocumento = "idDocumento";
	/**
	 * idRigaDocOrigine and the other idRiga-prefixed columns (idRigaDDT,
	 * idRigaDocumentoDiCuiSonoImposta, idRigaColli, idRigaIngressoPerRiparazione, idRigaReso) are
	 * all registered as INTEGER, the same type as idRiga.
	 */
	public static final String idRigaDocOrigine = "idRigaDocOrigine";
	public static final String idProdotto = "idProdotto";
	public static final String CodiceProdotto = "CodiceProdotto";
	public static final String Titolo = "Titolo";
	public static final String Dettaglio = "Dettaglio";
	/**
	 * Quantita is NUMERIC, as is every column from PrezzoAcquisto through ImportoIva. UnitaMisura,
	 * which sits between them, is TEXT.
	 */
	public static final String Quantita = "Quantita";
	public static final String UnitaMisura = "UnitaMisura";
	public static final String PrezzoAcquisto = "PrezzoAcquisto";
	public static final String Ricarico = "Ricarico";
	public static final String PrezzoVendita = "PrezzoVendita";
	/**
	 * Sconti is NUMERIC, but ScontiListAcq and ScontiTesto further down are TEXT, so the three
	 * Sconti columns do not share a type.
	 */
	public static final String Sconti = "Sconti";
	public static final String PrezzoFinale = "PrezzoFinale";
	public static final String aliquota = "aliquota";
	public static final String Importo = "Importo";
	public static final String ImportoIva = "ImportoIva";
	public static final String posizione = "posizione";
	public static final String idOperatore = "idOperatore";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOrdiniFornitoriDettagli = "idOrdiniFornitoriDettagli";
	public static final String idRigaDDT = "idRigaDDT";	
	public static final String chiuso = "chiuso";
	public static final String usaPrezziLiv2 = "usaPrezziLiv2";
	/**
	 * idCausale is registered as TEXT, while every other id-prefixed column in this table is
	 * INTEGER.
	 */
	public static final String idCausale = "idCausale";
	public static final String associabileCommessa = "associabileCommessa";
	public static final String nascondiRigaOprezziDaStampa = "nascondiRigaOprezziDaStampa";
	public static final String idRigaDocumentoDiCuiSonoImposta = "idRigaDocumentoDiCuiSonoImposta";
	public static final String idLetteraIntentoUsata = "idLetteraIntentoUsata";
	public static final String numColli = "numColli";
	public static final String nomeColli = "nomeColli";
	public static final String pesoNettoCollo = "pesoNettoCollo";
	public static final String idRigaColli = "idRigaColli";
	public static final String percProvvigione = "percProvvigione";
	public static final String idTipoImballo = "idTipoImballo";
	public static final String idSpeseOrdiniAcquisto = "idSpeseOrdiniAcquisto";
	public static final String nonCalcolataPerGiacenza = "nonCalcolataPerGiacenza";
	public static final String ScontiListAcq = "ScontiListAcq";
	public static final String PrezzoAcquistoListino = "PrezzoAcquistoListino";
	public static final String idIva = "idIva";
	public static final String qtaResa = "qtaResa";
	public static final String idRigaIngressoPerRiparazione = "idRigaIngressoPerRiparazione";
	public static final String ScontiTesto = "ScontiTesto";
	public static final String idRigaReso = "idRigaReso";
	public static final String nonRestituibile = "nonRestituibile";
	public static final String PrezzoVenditaIvato = "PrezzoVenditaIvato";
	public static final String codiceProdottoOrigine = "codiceProdottoOrigine";
	public static final String EscludiRitenutaAcconto = "EscludiRitenutaAcconto";
	public static final String EscludiContributoIntegrativo = "EscludiContributoIntegrativo";
	public static final String rigaBollo = "rigaBollo";
	
	/**
	 * The constructor sets the table name and the numbering field, registers the key, and then
	 * adds the columns in the same order as the constants are declared. idRiga is always passed
	 * through its constant, so renaming that column means editing only the constant's value.
	 */
	public DocumentiRighe() {
		setNomeTabella("DocumentiRighe");
		setCampoNumeratore(idRiga);
		aggiungiCampoChiave(idRiga);		
		this.aggiungiCampo(idRiga, "INTEGER");
		this.aggiungiCampo(idDocumento, "INTEGER");
		this.aggiungiCampo(idRigaDocOrigine, "INTEGER");
		this.aggiungiCampo(idProdotto, "INTEGER");
		this.aggiungiCampo(CodiceProdotto, "TEXT");
		this.aggiungiCampo(Titolo, "TEXT");
		this.aggiungiCampo(Dettaglio, "TEXT");
		this.aggiungiCampo(Quantita, "NUMERIC");
		this.aggiungiCampo(UnitaMisura, "TEXT");
		this.aggiungiCampo(PrezzoAcquisto, "NUMERIC");
		this.aggiungiCampo(Ricarico, "NUMERIC");
		this.aggiungiCampo(PrezzoVendita, "NUMERIC");
		this.aggiungiCampo(Sconti, "NUMERIC");
		this.aggiungiCampo(PrezzoFinale, "NUMERIC");
		this.aggiungiCampo(aliquota, "NUMERIC");
		this.aggiungiCampo(Importo, "NUMERIC");
		this.aggiungiCampo(ImportoIva, "NUMERIC");
		this.aggiungiCampo(posizione, "INTEGER");
		this.aggiungiCampo(idOperatore, "INTEGER");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(DataModifica, "DATE");			
		this.aggiungiCampo(idOrdiniFornitoriDettagli, "INTEGER");
		this.aggiungiCampo(idRigaDDT, "INTEGER");			
		this.aggiungiCampo(chiuso, "INTEGER");
		this.aggiungiCampo(usaPrezziLiv2, "INTEGER");
		this.aggiungiCampo(idCausale, "TEXT");	
		this.aggiungiCampo(associabileCommessa, "INTEGER");
		// nascondiRigaOprezziDaStampa is registered as TEXT, while its neighbours
		// associabileCommessa and idRigaDocumentoDiCuiSonoImposta are INTEGER.
		this.aggiungiCampo(nascondiRigaOprezziDaStampa, "TEXT");
		this.aggiungiCampo(idRigaDocumentoDiCuiSonoImposta, "INTEGER");
		this.aggiungiCampo(idLetteraIntentoUsata, "INTEGER");
		this.aggiungiCampo(numColli, "INTEGER");
		this.aggiungiCampo(nomeColli, "TEXT");
		this.aggiungiCampo(pesoNettoCollo, "NUMERIC");
		this.aggiungiCampo(idRigaColli, "INTEGER");
		this.aggiungiCampo(percProvvigione, "NUMERIC");
		this.aggiungiCampo(idTipoImballo, "INTEGER");
		this.aggiungiCampo(idSpeseOrdiniAcquisto, "INTEGER");
		this.aggiungiCampo(nonCalcolataPerGiacenza, "INTEGER");
		this.aggiungiCampo(ScontiListAcq, "TEXT");
		this.aggiungiCampo(PrezzoAcquistoListino, "NUMERIC");
		this.aggiungiCampo(idIva,"INTEGER");
		this.aggiungiCampo(qtaResa,"NUMERIC");
		this.aggiungiCampo(idRigaIngressoPerRiparazione,"INTEGER");
		this.aggiungiCampo(ScontiTesto,"TEXT");
		this.aggiungiCampo(idRigaReso,"INTEGER");
		this.aggiungiCampo(nonRestituibile,"INTEGER");
		// PrezzoVenditaIvato is NUMERIC like PrezzoVendita. It is registered at its declared
		// position near the end, not next to PrezzoVendita.
		this.aggiungiCampo(PrezzoVenditaIvato, "NUMERIC");
		this.aggiungiCampo(codiceProdottoOrigine, "TEXT");
		this.aggiungiCampo(EscludiRitenutaAcconto,"INTEGER");
		this.aggiungiCampo(EscludiContributoIntegrativo,"INTEGER");
		// This is the last column registered. Each constant above has a matching call in this
		// constructor, so a new column needs both a constant and a call here.
		this.aggiungiCampo(rigaBollo,"INTEGER");
	}

}
