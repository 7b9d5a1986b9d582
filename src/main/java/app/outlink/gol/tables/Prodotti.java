/*
 * Defines the local Prodotti table as column-name constants, each equal to its own identifier,
 * plus a static folder path for icons. The constructor sets the table name, makes idProdotto both
 * the numerator and the key, and then adds each declared column with an SQL type name through the
 * AbstractTable setters. Prices, sizes, volumes, weights and costoMedio use NUMERIC. Flags such as
 * Sospeso, acquistabile or generico use INTEGER, and codes, notes and file paths use TEXT. Apart
 * from the constructor, the class has no methods of its own.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class Prodotti extends AbstractTable {
	
	//Campi
	public final static String idProdotto = "idProdotto";
	public final static String idTipologia="idTipologia";
	public final static String Descrizione="Descrizione";
	public final static String Note="Note";
	public final static String CodiceAbarre="CodiceAbarre";
	public final static String CodiceProdotto="CodiceProdotto";
	public final static String Prodotto="Prodotto";
	public final static String idCategoria="idCategoria";
	public final static String idUDM="idUDM";
	public final static String idAliquotaIva="idAliquotaIva";
	public final static String Link= "Link";
	public final static String idFornitore="idFornitore";
	public final static String MesiGaranzia="MesiGaranzia";
	public final static String CodProdottoFornitore="CodProdottoFornitore";
	public final static String PrezzoAcquistoFornitoreNetto="PrezzoAcquistoFornitoreNetto";
	public final static String NoteFornitore="NoteFornitore";
	public final static String idUDMDimensioni="idUDMDimensioni";
	public final static String LarghezzaNetta="LarghezzaNetta";
	public final static String LarghezzaLorda="LarghezzaLorda";
	public final static String AltezzaNetta="AltezzaNetta";
	public final static String AltezzaLorda="AltezzaLorda";
	public final static String ProfonditaNetta="ProfonditaNetta";
	public final static String ProfonditaLorda="ProfonditaLorda";
	public final static String VolumeNetto="VolumeNetto"	;
	public final static String VolumeLordo="VolumeLordo";
	public final static String idUDMPeso="idUDMPeso";
	public final static String PesoNetto="PesoNetto";
	public final static String PesoLordo="PesoLordo";
	public final static String PrezzoListinoNetto="PrezzoListinoNetto";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String percorsoImmagine="percorsoImmagine";
	public final static String DataUltimaAcq="DataUltimaAcq";
	public final static String Sospeso="Sospeso";
	public final static String idSottocategoria="idSottocategoria";
	public final static String flagARotazione="flagARotazione";
	public final static String utilizzabileSuMappa="utilizzabileSuMappa";
	public final static String percorsoIcona="percorsoIcona";
	
	/**
	 * Icon folder, built once when the class is initialised from Utility's storage directory
	 * followed by GOL and Icone, joined with File.separator; a storage directory /data/x gives
	 * /data/x/GOL/Icone where the separator is '/'. It is the only static field here that is not
	 * final, so any code can reassign it, and it is never passed to aggiungiCampo, so it is not a
	 * column.
	 */
	public static String CARTELLA_ICONE=Utility.getStorageDirectory()+File.separator+"GOL"+File.separator+"Icone";
	/**
	 * The constants from here down are declared after the icon path, but the constructor still
	 * adds each of them as a column.
	 */
	public final static String idDitta="idDitta";
	public final static String spesa="spesa";
	public final static String idTipologiaSpesa="idTipologiaSpesa";
	public final static String prefisso="prefisso";
	public final static String suffisso="suffisso";
	public final static String costoMedio="costoMedio";
	public final static String codiceMarca="codiceMarca";
	public final static String idCentroDiCosto="idCentroDiCosto";
	public final static String criticoPerTracciabilita="criticoPerTracciabilita";

	public final static String  prodottoCustomRigaOrdine="prodottoCustomRigaOrdine";
	public final static String	escludiDaRicerca="escludiDaRicerca";
	public final static String acquistabile="acquistabile";
	public final static String generico="generico";
	public final static String manodoperaStraordinaria="manodoperaStraordinaria";

	public Prodotti() {
		
		setNomeTabella("Prodotti");
		setCampoNumeratore(idProdotto);
		
		// The key is registered before any column is added, so idProdotto is both numerator and
		// key before its own aggiungiCampo call.
		aggiungiCampoChiave(idProdotto);
		
		// idProdotto is declared TEXT, not INTEGER, although it is the numerator column, so code
		// that reads the key should not assume a numeric value.
		aggiungiCampo(idProdotto,"TEXT");
		aggiungiCampo(CodiceProdotto,"TEXT");
		aggiungiCampo(Prodotto,"TEXT");
		aggiungiCampo(Descrizione,"TEXT");
		aggiungiCampo(idTipologia,"INTEGER");
		aggiungiCampo(idCategoria,"INTEGER");
		aggiungiCampo(idUDM,"INTEGER");
		aggiungiCampo(Note,"TEXT");			
		aggiungiCampo(CodiceAbarre,"TEXT");
		aggiungiCampo(idAliquotaIva,"INTEGER");			
		aggiungiCampo(Link,"TEXT");
		aggiungiCampo(idFornitore,"INTEGER");			
		aggiungiCampo(MesiGaranzia,"INTEGER");
		aggiungiCampo(CodProdottoFornitore,"TEXT");			
		// The net supplier purchase price is NUMERIC so that fractional amounts are kept;
		// PrezzoListinoNetto and costoMedio below use the same type.
		aggiungiCampo(PrezzoAcquistoFornitoreNetto,"NUMERIC");
		aggiungiCampo(NoteFornitore,"TEXT");			
		// The net and gross width, height, depth and volume columns that follow are grouped after
		// idUDMDimensioni, and all of them are NUMERIC.
		aggiungiCampo(idUDMDimensioni,"INTEGER");
		aggiungiCampo(LarghezzaNetta,"NUMERIC");
		aggiungiCampo(LarghezzaLorda,"NUMERIC");			
		aggiungiCampo(AltezzaNetta,"NUMERIC");
		aggiungiCampo(AltezzaLorda,"NUMERIC");
		aggiungiCampo(ProfonditaNetta,"NUMERIC");			
		aggiungiCampo(ProfonditaLorda,"NUMERIC");
		aggiungiCampo(VolumeNetto,"NUMERIC");
		aggiungiCampo(VolumeLordo,"NUMERIC");
		
		// The weight pair after idUDMPeso follows the same pattern as the size group above: one
		// INTEGER id column, then NUMERIC net and gross values.
		aggiungiCampo(idUDMPeso,"INTEGER");
		aggiungiCampo(PesoNetto,"NUMERIC");
		aggiungiCampo(PesoLordo,"NUMERIC");			
		aggiungiCampo(PrezzoListinoNetto,"NUMERIC");
		aggiungiCampo(DataInserimento,"DATE");			
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");			
		// percorsoImmagine and percorsoIcona hold paths as TEXT; nothing in this class links
		// percorsoIcona to CARTELLA_ICONE.
		aggiungiCampo(percorsoImmagine,"TEXT");
		aggiungiCampo(DataUltimaAcq,"DATE");
		// Sospeso and the flag columns added after it are INTEGER, like Planner's daSincronizzare,
		// which Planner's query compares with 1.
		aggiungiCampo(Sospeso,"INTEGER");
		aggiungiCampo(idSottocategoria,"INTEGER");
		aggiungiCampo(flagARotazione,"INTEGER");
		aggiungiCampo(utilizzabileSuMappa,"INTEGER");
		aggiungiCampo(percorsoIcona,"TEXT");
		aggiungiCampo(idDitta,"INTEGER");
		aggiungiCampo(spesa,"INTEGER");
		aggiungiCampo(idTipologiaSpesa, "INTEGER");
		aggiungiCampo(prefisso,"TEXT");
		aggiungiCampo(suffisso,"TEXT");
		aggiungiCampo(costoMedio,"NUMERIC");
		aggiungiCampo(codiceMarca,"TEXT");
		// idCentroDiCosto is TEXT, unlike the other id columns of this table apart from
		// idProdotto, which are INTEGER.
		aggiungiCampo(idCentroDiCosto,"TEXT");
		aggiungiCampo(criticoPerTracciabilita,"INTEGER");
		aggiungiCampo(prodottoCustomRigaOrdine,"INTEGER");
		aggiungiCampo(escludiDaRicerca,"INTEGER");
		aggiungiCampo(acquistabile,"INTEGER");
		aggiungiCampo(generico,"INTEGER");
		aggiungiCampo(manodoperaStraordinaria,"INTEGER");
		
		
		
	}
	
}
