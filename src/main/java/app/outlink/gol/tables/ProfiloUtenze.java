/*
 * Defines the ProfiloUtenze table: one row per idTipoUtenza, holding a TipoUtenza label and a set
 * of INTEGER permission and role columns. The constructor makes idTipoUtenza both the numerator
 * and the key, and it registers the key only after all columns are added. The constants are
 * declared in an order that differs from the order the constructor adds them, so the constructor
 * alone gives the column order.
 */
package app.outlink.gol.tables;

public class ProfiloUtenze extends AbstractTable {
	
	//Campi
	public final static String  DataInserimento="DataInserimento";
	public final static String  DataModifica="DataModifica";
	public final static String  idOperatore="idOperatore";
	/**
	 * idTipoUtenza is the numerator and key, but the constructor declares it TEXT, as Prodotti
	 * does with idProdotto, so its values should not be assumed to be numbers.
	 */
	public final static String idTipoUtenza="idTipoUtenza";
	/**
	 * tipoOperatore is declared near the top but added as a column only after the audit fields, as
	 * INTEGER.
	 */
	public final static String tipoOperatore="tipoOperatore";
	public final static String TipoUtenza="TipoUtenza";
	/**
	 * Every Abilitato constant, from this one down to AbilitatoPrezziAPP, is added as an INTEGER
	 * column.
	 */
	public final static String AbilitatoAssegnazioneAttProprieCompetenze="AbilitatoAssegnazioneAttProprieCompetenze";
	public final static String AbilitatoAssegnazioneAttTutteCompetenze="AbilitatoAssegnazioneAttTutteCompetenze";
	public final static String AbilitatoCreazioneModTuttiRapp="AbilitatoCreazioneModTuttiRapp";
	public final static String AbilitatoVisualizzazioneparteEconRapp="AbilitatoVisualizzazioneparteEconRapp";
	public final static String AbilitatoCreazPrevOrdiniContr="AbilitatoCreazPrevOrdiniContr";
	public final static String AbilitatoCreazPrevOrdiniContrSenzaPrezzi="AbilitatoCreazPrevOrdiniContrSenzaPrezzi";
	public final static String AbilitatoInsNuoveAnagrafiche="AbilitatoInsNuoveAnagrafiche";
	public final static String AbilitatoSalvataggioPuntiAccesso="AbilitatoSalvataggioPuntiAccesso";
	public final static String AbilitatoSezioneMagazzino="AbilitatoSezioneMagazzino";
	public final static String  AbilitatoCreazioneAttivitaApp="AbilitatoCreazioneAttivitaApp";
	public final static String  AbilitatoModificaAnagraficheApp="AbilitatoModificaAnagraficheApp";
	public final static String   AbilitatoModificaAttivitaApp="AbilitatoModificaAttivitaApp";
	public final static String  AbilitatoModificaSoggettiApp="AbilitatoModificaSoggettiApp";
	/**
	 * The two ResponsabileCantiere columns are INTEGER like the Abilitato flags and are added
	 * between tipoOperatore and AbilitatoImpostazioneParametriManutenzione.
	 */
	public final static String ResponsabileCantiere="ResponsabileCantiere";
	public final static String ResponsabileCantiereSoloConAttivitaAssegnate="ResponsabileCantiereSoloConAttivitaAssegnate";
	public final static String AbilitatoImpostazioneParametriManutenzione="AbilitatoImpostazioneParametriManutenzione";
	public final static String AbilitatoAPartiEconomiche="AbilitatoAPartiEconomiche";
	public final static String AbilitatoPrezziAPP ="AbilitatoPrezziAPP";
	
	
	public ProfiloUtenze() {
		
		setNomeTabella("ProfiloUtenze");
		setCampoNumeratore(idTipoUtenza);
		
		// The two TEXT columns, id and label, come first, ahead of the permission columns.
		aggiungiCampo(idTipoUtenza,"TEXT");
		aggiungiCampo(TipoUtenza,"TEXT");
		aggiungiCampo(AbilitatoAssegnazioneAttProprieCompetenze,"INTEGER");
		aggiungiCampo(AbilitatoAssegnazioneAttTutteCompetenze,"INTEGER");
		aggiungiCampo(AbilitatoCreazioneModTuttiRapp,"INTEGER");
		aggiungiCampo(AbilitatoVisualizzazioneparteEconRapp,"INTEGER");
		aggiungiCampo(AbilitatoCreazPrevOrdiniContr,"INTEGER");
		aggiungiCampo(AbilitatoCreazPrevOrdiniContrSenzaPrezzi,"INTEGER");
		aggiungiCampo(AbilitatoInsNuoveAnagrafiche,"INTEGER");
		aggiungiCampo(AbilitatoSalvataggioPuntiAccesso,"INTEGER");
		aggiungiCampo(AbilitatoSezioneMagazzino,"INTEGER");
		aggiungiCampo(AbilitatoCreazioneAttivitaApp,"INTEGER");
		aggiungiCampo(AbilitatoModificaAnagraficheApp,"INTEGER");
		aggiungiCampo(AbilitatoModificaAttivitaApp,"INTEGER");
		aggiungiCampo(AbilitatoModificaSoggettiApp,"INTEGER");
		// The audit columns idOperatore, DataInserimento and DataModifica come after the App
		// permission flags here, while Planner adds them near its start.
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(tipoOperatore,"INTEGER");
		aggiungiCampo(ResponsabileCantiere,"INTEGER");
		aggiungiCampo(ResponsabileCantiereSoloConAttivitaAssegnate,"INTEGER");
		aggiungiCampo(AbilitatoImpostazioneParametriManutenzione,"INTEGER");
		aggiungiCampo(AbilitatoAPartiEconomiche,"INTEGER");
		aggiungiCampo(AbilitatoPrezziAPP,"INTEGER");
		
		// The key is registered only after all 24 columns are added.
		aggiungiCampoChiave(idTipoUtenza);
		
	}
	
	
	
}
