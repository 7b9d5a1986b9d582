/*
 * Describes the schema of the Ditte table as data: a set of public String constants that name its
 * columns, and a constructor that passes the table name, a numbering field, a key field and the
 * registered columns with their type strings to setters inherited from AbstractTable. Each
 * constant's value is spelled exactly like its identifier, so Java code and the stored schema use
 * the same text for a column. Nothing here reads or writes rows. Which columns are registered
 * depends on the aggiungiCampo calls in the constructor, not on the constants alone.
 */
package app.outlink.gol.tables;

/**
 * Extending AbstractTable gives the constructor unqualified access to setNomeTabella,
 * setCampoNumeratore, aggiungiCampo and aggiungiCampoChiave. All registration happens in the
 * constructor, so the metadata exists only once a Ditte instance has been created.
 */
public class Ditte extends AbstractTable {
	
	/**
	 * These are public static final String fields set to literals, which makes them compile-time
	 * constants. Other classes that use them get the text inlined when they are compiled, so
	 * changing a value here also means rebuilding those classes. The constructor uses idDitta
	 * three times: as the numbering field, as the first INTEGER column and as the key.
	 */
	public static final String idDitta = "idDitta";
	/**
	 * RagioneSocialeDitta and Sigla are both registered as TEXT. The values keep the identifiers'
	 * capitalisation, which matters wherever column names are compared case-sensitively.
	 */
	public static final String RagioneSocialeDitta = "RagioneSocialeDitta";
	public static final String Sigla = "Sigla";
	/**
	 * idOperatore through idRitenutaAcconto, and idAnagrafica below, are registered as INTEGER,
	 * like every other id-prefixed column in this table.
	 */
	public static final String idOperatore = "idOperatore";
	public static final String idIva = "idIva";
	public static final String idContributoIntegrativo = "idContributoIntegrativo";
	public static final String idRitenutaAcconto = "idRitenutaAcconto";
	public static final String TestoOfferta = "TestoOfferta";
	public static final String idAnagrafica = "idAnagrafica";
	public static final String NoteDittaFattura = "NoteDittaFattura";
	public static final String NoteDittaOfferta = "NoteDittaOfferta";
	/**
	 * These five Percorso-prefixed constants, together with percorsoTimbro and PercorsoFirmeRapp
	 * further down, are all registered as TEXT. Their first letters differ in case, so the strings
	 * must be copied exactly.
	 */
	public static final String Percorso = "Percorso";
	public static final String PercorsoCommesse = "PercorsoCommesse";
	public static final String PercorsoGenerale = "PercorsoGenerale";
	public static final String PercorsoCommesseGen = "PercorsoCommesseGen";
	public static final String PercorsoAmm = "PercorsoAmm";
	public static final String ColoreSfondoDitta = "ColoreSfondoDitta";
	public static final String IntestazioneOfferte = "IntestazioneOfferte";
	public static final String IntestazioneFatture = "IntestazioneFatture";
	/**
	 * SMTP, UserSMTP and PasswordSMTP are TEXT columns. The related settings further down have
	 * mixed types: SSL is registered as INTEGER and portaSMTP as TEXT.
	 */
	public static final String SMTP = "SMTP";
	public static final String UserSMTP = "UserSMTP";
	public static final String PasswordSMTP = "PasswordSMTP";
	/**
	 * The OggettoInvio, TestoInvio, MailInvio and MailCcInvio constants come in matching sets of
	 * four for Fattura, for Sollecito and, further down, for Scadenza. All twelve are registered
	 * as TEXT.
	 */
	public static final String OggettoInvioFattura = "OggettoInvioFattura";
	public static final String TestoInvioFattura = "TestoInvioFattura";
	public static final String OggettoInvioSollecito = "OggettoInvioSollecito";
	public static final String TestoInvioSollecito = "TestoInvioSollecito";
	public static final String MailInvioFattura = "MailInvioFattura";
	public static final String MailCcInvioFattura = "MailCcInvioFattura";
	public static final String MailInvioSollecito = "MailInvioSollecito";
	public static final String MailCcInvioSollecito = "MailCcInvioSollecito";
	public static final String NotePieDiPaginaPreventivo = "NotePieDiPaginaPreventivo";
	public static final String ClausolePreventivo = "ClausolePreventivo";
	/**
	 * Both Autogeneraz constants are registered as INTEGER, as are most of the settings added
	 * after them. The type string is the only information this file gives about their values.
	 */
	public static final String AutogenerazDettaglioCommessa = "AutogenerazDettaglioCommessa";
	public static final String AutogenerazAttivita = "AutogenerazAttivita";
	public static final String ClausoleRapportino = "ClausoleRapportino";
	public static final String NoteLegaliRapportino = "NoteLegaliRapportino";
	public static final String PartitaIva = "PartitaIva";
	/**
	 * The four EmailRapp columns are TEXT. EmailRappCC writes CC in capitals while
	 * MailCcInvioFattura writes Cc, so each spelling should be taken from its constant rather than
	 * retyped.
	 */
	public static final String EmailRappFrom = "EmailRappFrom";
	public static final String EmailRappCC = "EmailRappCC";
	public static final String EmailRappTesto = "EmailRappTesto";
	public static final String EmailRappOggetto = "EmailRappOggetto";
	public static final String SSL = "SSL";
	public static final String percorsoTimbro = "percorsoTimbro";
	public static final String OggettoInvioScadenza = "OggettoInvioScadenza";
	public static final String TestoInvioScadenza = "TestoInvioScadenza";
	public static final String MailInvioScadenza = "MailInvioScadenza";
	public static final String MailCcInvioScadenza = "MailCcInvioScadenza";
	public static final String EmailCommercialista = "EmailCommercialista";
	public static final String portaSMTP = "portaSMTP";
	public static final String GestionePrezziRapportini = "GestionePrezziRapportini";
	public static final String GestioneMovMagazzinoDaRapportini = "GestioneMovMagazzinoDaRapportini";
	public static final String CreaCommessaAssistenza = "CreaCommessaAssistenza";
	public static final String contatoreXML = "contatoreXML";
	public static final String controlloOre = "controlloOre";
	public static final String emailControlloOre = "emailControlloOre";
	public static final String PercorsoFirmeRapp = "PercorsoFirmeRapp";
	public static final String emailAClientePerScadenza = "emailAClientePerScadenza";
	public static final String emailADittaPerScadenza = "emailADittaPerScadenza";
	public static final String idRimborsoDefault = "idRimborsoDefault";
	public static final String idTipologiaCorsi = "idTipologiaCorsi";
	public static final String idUDMCorsi = "idUDMCorsi";
	public static final String ricercaProdottiConDistintaBase = "ricercaProdottiConDistintaBase";
	public static final String RappSenzaPrezzi = "RappSenzaPrezzi";
	/**
	 * tipoLicenza, like sottoLicenza further down, is registered as TEXT in a part of the list
	 * that is otherwise mostly INTEGER.
	 */
	public static final String tipoLicenza = "tipoLicenza";
	public static final String ggTempoDiFornitura = "ggTempoDiFornitura";
	public static final String startStopViaggi = "startStopViaggi";
	public static final String gestioneFusoOrario = "gestioneFusoOrario";
	public static final String viaggioRitornoDopoFirma = "viaggioRitornoDopoFirma";
	public static final String abilitaRichiesteMaterialeDaApp = "abilitaRichiesteMaterialeDaApp";
	public static final String usaUltimoCostoMagInveceDelCostoMedioMag = "usaUltimoCostoMagInveceDelCostoMedioMag";
	public static final String abilitaControlloIntegritaSincronizzazione = "abilitaControlloIntegritaSincronizzazione";
	public static final String idDeposito = "idDeposito";
	public static final String certificatoFGAS = "certificatoFGAS";
	public static final String defaultRapportiniAppNonSincronizzare = "defaultRapportiniAppNonSincronizzare";
	public static final String insObblNumPezziStopLavorazione = "insObblNumPezziStopLavorazione";
	public static final String OperatoreAppPuoConcludereProduzione = "OperatoreAppPuoConcludereProduzione";
	public static final String AvvisaRespChiusuraProduzione = "AvvisaRespChiusuraProduzione";
	public static final String aggiuntaProdEquivalenteProduzione = "aggiuntaProdEquivalenteProduzione";
	public static final String nomeCaposquadra = "nomeCaposquadra";
	public static final String permettiEliminazioneFileScaricatiApp = "permettiEliminazioneFileScaricatiApp";
	public static final String rimuoviAccettazioneRifiutoAttivita = "rimuoviAccettazioneRifiutoAttivita";
	public static final String associaDescAttivitaConTitoloRapp = "associaDescAttivitaConTitoloRapp";
	public static final String listaMaterialeGestitaDaDettaglioOrdine = "listaMaterialeGestitaDaDettaglioOrdine";
	public static final String sedePerRapportini = "sedePerRapportini";
	public static final String defaultInvioMailRapportiniApp = "defaultInvioMailRapportiniApp";
	public static final String sottoLicenza = "sottoLicenza";
	public static final String LunghezzaMassimaCampoTestoReport = "LunghezzaMassimaCampoTestoReport";
	public static final String MaterialePrelevatoInListaMaterialeAPP = "MaterialePrelevatoInListaMaterialeAPP";
	public static final String RaggrManodoperaSuNuovaStampaRapp = "RaggrManodoperaSuNuovaStampaRapp";
	public static final String azioneSuRicercaQRCodeAPP = "azioneSuRicercaQRCodeAPP";
	public static final String nascondiFirmaClienteRapp = "nascondiFirmaClienteRapp";
	public static final String nascondiRigheInterneRapp = "nascondiRigheInterneRapp";
	public static final String popolaDescRappConDescProd = "popolaDescRappConDescProd";
	public static final String gestIdAttivitaGolBancoSuDettOrdine = "gestIdAttivitaGolBancoSuDettOrdine";
	public static final String includiTestReportMailAPP = "includiTestReportMailAPP";
	public static final String firmaTestReportConRapportini = "firmaTestReportConRapportini";
	public static final String creazioneOrdiniAcqDaRappFornitore = "creazioneOrdiniAcqDaRappFornitore";
	public static final String noteAttivitaDaRapportini = "noteAttivitaDaRapportini";
	public static final String soggettiProdottoSuPercorsi = "soggettiProdottoSuPercorsi";
	public static final String abilitaControlloOrariClienteDuranteLaPianificazione = "abilitaControlloOrariClienteDuranteLaPianificazione";
	public static final String nomeAPP = "nomeAPP";
	/**
	 * tempoMinimoAttivitaOre and tempoMinimoAttivitaMinuti are two separate INTEGER columns rather
	 * than one combined value.
	 */
	public static final String tempoMinimoAttivitaOre = "tempoMinimoAttivitaOre";
	public static final String tempoMinimoAttivitaMinuti = "tempoMinimoAttivitaMinuti";
	public static final String idCategoriaProdottiPerFiltroApp = "idCategoriaProdottiPerFiltroApp";
	public static final String notificheNuovePianificazioni = "notificheNuovePianificazioni";
	public static final String raggruppamentiTestReportEspandibili = "raggruppamentiTestReportEspandibili";
	public static final String puliziaAttivitaAPP = "puliziaAttivitaAPP";
	public static final String sincronizzazioneAutomaticaGiornaliera = "sincronizzazioneAutomaticaGiornaliera";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	
	/**
	 * Registration runs in a fixed order: the table name, then the numbering field, then the
	 * columns in the order of these calls, with the key call placed partway through the column
	 * list. The numbering, first-column and key calls all reuse the idDitta constant, so they stay
	 * consistent as long as only that constant is edited.
	 */
	public Ditte() {
		// The table name is a separate literal, not derived from the class name, so renaming the
		// class leaves the registered name unchanged.
		setNomeTabella("Ditte");
		setCampoNumeratore(Ditte.idDitta);
		// idDitta is the first column registered, as INTEGER, and is the same string just set as
		// the numbering field.
		this.aggiungiCampo(idDitta, "INTEGER");
		this.aggiungiCampo(RagioneSocialeDitta, "TEXT");
		this.aggiungiCampo(Sigla, "TEXT");
		this.aggiungiCampo(idOperatore, "INTEGER");
		this.aggiungiCampo(idIva, "INTEGER");
		this.aggiungiCampo(idContributoIntegrativo, "INTEGER");
		this.aggiungiCampo(idRitenutaAcconto, "INTEGER");
		this.aggiungiCampo(TestoOfferta, "TEXT");
		this.aggiungiCampo(idAnagrafica, "INTEGER");
		this.aggiungiCampo(NoteDittaFattura, "TEXT");
		this.aggiungiCampo(NoteDittaOfferta, "TEXT");
		this.aggiungiCampo(Percorso, "TEXT");
		this.aggiungiCampo(PercorsoCommesse, "TEXT");
		this.aggiungiCampo(PercorsoGenerale, "TEXT");
		this.aggiungiCampo(PercorsoCommesseGen, "TEXT");
		this.aggiungiCampo(PercorsoAmm, "TEXT");
		this.aggiungiCampo(ColoreSfondoDitta, "TEXT");
		this.aggiungiCampo(IntestazioneOfferte, "TEXT");
		this.aggiungiCampo(IntestazioneFatture, "TEXT");
		this.aggiungiCampo(SMTP, "TEXT");
		this.aggiungiCampo(UserSMTP, "TEXT");
		this.aggiungiCampo(PasswordSMTP, "TEXT");
		this.aggiungiCampo(OggettoInvioFattura, "TEXT");
		this.aggiungiCampo(TestoInvioFattura, "TEXT");
		this.aggiungiCampo(OggettoInvioSollecito, "TEXT");
		this.aggiungiCampo(TestoInvioSollecito, "TEXT");
		this.aggiungiCampo(MailInvioFattura, "TEXT");
		this.aggiungiCampo(MailCcInvioFattura, "TEXT");
		this.aggiungiCampo(MailInvioSollecito, "TEXT");
		this.aggiungiCampo(MailCcInvioSollecito, "TEXT");
		this.aggiungiCampo(NotePieDiPaginaPreventivo, "TEXT");
		this.aggiungiCampo(ClausolePreventivo, "TEXT");
		this.aggiungiCampo(AutogenerazDettaglioCommessa, "INTEGER");
		this.aggiungiCampo(AutogenerazAttivita, "INTEGER");
		this.aggiungiCampo(ClausoleRapportino, "TEXT");
		this.aggiungiCampo(NoteLegaliRapportino, "TEXT");
		this.aggiungiCampo(PartitaIva, "TEXT");
		this.aggiungiCampo(EmailRappFrom, "TEXT");
		this.aggiungiCampo(EmailRappCC, "TEXT");
		this.aggiungiCampo(EmailRappTesto, "TEXT");
		this.aggiungiCampo(EmailRappOggetto, "TEXT");
		this.aggiungiCampo(SSL, "INTEGER");
		this.aggiungiCampo(percorsoTimbro, "TEXT");
		this.aggiungiCampo(OggettoInvioScadenza, "TEXT");
		this.aggiungiCampo(TestoInvioScadenza, "TEXT");
		this.aggiungiCampo(MailInvioScadenza, "TEXT");
		this.aggiungiCampo(MailCcInvioScadenza, "TEXT");
		this.aggiungiCampo(EmailCommercialista, "TEXT");
		this.aggiungiCampo(portaSMTP, "TEXT");
		this.aggiungiCampo(GestionePrezziRapportini, "INTEGER");
		this.aggiungiCampo(GestioneMovMagazzinoDaRapportini, "INTEGER");
		this.aggiungiCampo(CreaCommessaAssistenza, "INTEGER");
		this.aggiungiCampo(contatoreXML, "INTEGER");
		this.aggiungiCampo(controlloOre, "INTEGER");
		this.aggiungiCampo(emailControlloOre, "TEXT");
		this.aggiungiCampo(PercorsoFirmeRapp, "TEXT");
		this.aggiungiCampo(emailAClientePerScadenza, "INTEGER");
		this.aggiungiCampo(emailADittaPerScadenza, "INTEGER");
		this.aggiungiCampo(idRimborsoDefault, "INTEGER");
		this.aggiungiCampo(idTipologiaCorsi, "INTEGER");
		this.aggiungiCampo(idUDMCorsi, "INTEGER");
		this.aggiungiCampo(ricercaProdottiConDistintaBase, "INTEGER");
		this.aggiungiCampo(RappSenzaPrezzi, "INTEGER");
		this.aggiungiCampo(tipoLicenza, "TEXT");
		this.aggiungiCampo(ggTempoDiFornitura, "INTEGER");
		this.aggiungiCampo(startStopViaggi, "INTEGER");
		this.aggiungiCampo(gestioneFusoOrario, "INTEGER");
		this.aggiungiCampo(viaggioRitornoDopoFirma, "INTEGER");
		this.aggiungiCampo(abilitaRichiesteMaterialeDaApp, "INTEGER");  //richieste materiale da app
		this.aggiungiCampo(usaUltimoCostoMagInveceDelCostoMedioMag, "INTEGER");
		// This key call comes after seventy aggiungiCampo calls and before the last thirty-eight.
		// It passes the same idDitta constant as the numbering field and the first column.
		this.aggiungiCampoChiave(idDitta);	//impostiamo la chiave primaria su idDitta
		this.aggiungiCampo(abilitaControlloIntegritaSincronizzazione,"INTEGER");
		this.aggiungiCampo(idDeposito, "INTEGER");
		this.aggiungiCampo(certificatoFGAS, "TEXT");
		this.aggiungiCampo(defaultRapportiniAppNonSincronizzare, "INTEGER");
		this.aggiungiCampo(insObblNumPezziStopLavorazione, "INTEGER");
		this.aggiungiCampo(OperatoreAppPuoConcludereProduzione, "INTEGER");
		this.aggiungiCampo(AvvisaRespChiusuraProduzione, "INTEGER");
		this.aggiungiCampo(aggiuntaProdEquivalenteProduzione, "INTEGER");
		this.aggiungiCampo(nomeCaposquadra, "TEXT");	
		this.aggiungiCampo(permettiEliminazioneFileScaricatiApp, "INTEGER");
		this.aggiungiCampo(rimuoviAccettazioneRifiutoAttivita, "INTEGER");
		this.aggiungiCampo(associaDescAttivitaConTitoloRapp, "INTEGER");
		this.aggiungiCampo(listaMaterialeGestitaDaDettaglioOrdine, "INTEGER");
		this.aggiungiCampo(sedePerRapportini, "INTEGER");
		this.aggiungiCampo(defaultInvioMailRapportiniApp, "INTEGER");
		this.aggiungiCampo(sottoLicenza, "TEXT");
		this.aggiungiCampo(LunghezzaMassimaCampoTestoReport, "INTEGER");
		this.aggiungiCampo(MaterialePrelevatoInListaMaterialeAPP, "INTEGER");
		this.aggiungiCampo(RaggrManodoperaSuNuovaStampaRapp, "INTEGER");
		this.aggiungiCampo(azioneSuRicercaQRCodeAPP, "INTEGER");
		this.aggiungiCampo(nascondiFirmaClienteRapp, "INTEGER");
		this.aggiungiCampo(nascondiRigheInterneRapp, "INTEGER");
		this.aggiungiCampo(popolaDescRappConDescProd, "INTEGER");
		this.aggiungiCampo(gestIdAttivitaGolBancoSuDettOrdine, "INTEGER");
		this.aggiungiCampo(includiTestReportMailAPP, "INTEGER");
		this.aggiungiCampo(firmaTestReportConRapportini, "INTEGER");
		this.aggiungiCampo(creazioneOrdiniAcqDaRappFornitore, "INTEGER");
		this.aggiungiCampo(noteAttivitaDaRapportini, "INTEGER");
		this.aggiungiCampo(soggettiProdottoSuPercorsi, "INTEGER");
		this.aggiungiCampo(abilitaControlloOrariClienteDuranteLaPianificazione, "INTEGER");
		this.aggiungiCampo(nomeAPP, "TEXT");
		this.aggiungiCampo(tempoMinimoAttivitaOre, "INTEGER");
		this.aggiungiCampo(tempoMinimoAttivitaMinuti, "INTEGER");
		this.aggiungiCampo(idCategoriaProdottiPerFiltroApp, "INTEGER");
		this.aggiungiCampo(notificheNuovePianificazioni, "INTEGER");
		this.aggiungiCampo(raggruppamentiTestReportEspandibili, "INTEGER");
		this.aggiungiCampo(puliziaAttivitaAPP, "INTEGER");
		// This is the last column registered. Adding a column to this table takes both a new
		// constant above and a matching aggiungiCampo call with its type string here, because a
		// constant by itself registers nothing.
		this.aggiungiCampo(sincronizzazioneAutomaticaGiornaliera, "INTEGER");
		
	}
	
}
