/*
 * Describes one database table, OrdiniPreventivi, as public column-name constants plus a
 * constructor that registers those columns through helpers inherited from AbstractTable. Other
 * code can refer to a column through its constant, so the column text lives in one place. The
 * constructor gives each column a SQL type word (INTEGER, TEXT, DATE or NUMERIC). It runs in a
 * fixed order: table name, numbering column, every column, then the key. Several integer columns
 * carry the same names as keys of other tables here, such as idPartitario in Partitari.
 */
package app.outlink.gol.tables;

public class OrdiniPreventivi extends AbstractTable{
	/**
	 * Each constant's value is the exact column name that the constructor passes to aggiungiCampo.
	 * For every constant except RappSenzaPrezzi, the value is identical to the identifier.
	 */
	public final static String idOrdinePreventivo="idOrdinePreventivo";
	public final static String idOrdine="idOrdine";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String idAnagrafica="idAnagrafica";
	public final static String idAnagrafica_TAM="idAnagrafica_TAM";
	public final static String OrdinePreventivo="OrdinePreventivo";
	public final static String DataConsegna="DataConsegna";
	public final static String Introduzione="Introduzione";
	public final static String idDitta="idDitta";
	public final static String PrezzoTotaleOrdinePreventivo="PrezzoTotaleOrdinePreventivo";
	public final static String NoteNascoste="NoteNascoste";
	public final static String numero="numero";
	/**
	 * Anno is registered as TEXT while numero is INTEGER, so code that builds values for these two
	 * columns must not assume they share a type.
	 */
	public final static String Anno="Anno";
	public final static String Archiviato="Archiviato";
	public final static String NumeroOrdineCliente="NumeroOrdineCliente";
	public final static String NomeCartella="NomeCartella";
	public final static String DataOrdinePreventivo="DataOrdinePreventivo";
	public final static String Rifiutato="Rifiutato";
	public final static String Semaforo="Semaforo";
	public final static String NoteSemaforo="NoteSemaforo";
	public final static String DataSemaforo="DataSemaforo";
	public final static String idMetodoPagamento="idMetodoPagamento";
	public final static String ScontoSulTotale="ScontoSulTotale";
	public final static String chiamateAssistenza="chiamateAssistenza";
	public final static String GiorniValiditaPreventivo="GiorniValiditaPreventivo";
	public final static String AutogenerazDettaglioCommessa="AutogenerazDettaglioCommessa";
	public final static String AutogenerazAttivita="AutogenerazAttivita";
	public final static String SottocartelleGN="SottocartelleGN";
	public final static String SottocartellePR="SottocartellePR";
	public final static String SottocartelleAM="SottocartelleAM";
	public final static String DataTrasformazioneOrdine="DataTrasformazioneOrdine";
	public final static String idListinoSelezionato="idListinoSelezionato";
	public final static String idSedeCliente="idSedeCliente";
	public final static String dataInizioContratto="dataInizioContratto";
	public final static String dataFineContratto="dataFineContratto";
	public final static String chiuso="chiuso";
	/**
	 * idPartitario has the same name as the key column of Partitari, so a join written on that
	 * name lines up with the Partitari key.
	 */
	public final static String idPartitario="idPartitario";
	public final static String posizioneArchiviazione="posizioneArchiviazione";
	public final static String sfondoAttestato="sfondoAttestato";
	public final static String dataAttestato="dataAttestato";
	public final static String idRespCommessa="idRespCommessa";
	public final static String cuv="cuv";
	public final static String idTipoCommessa="idTipoCommessa";
	public final static String condividiAttivita="condividiAttivita";
	/**
	 * The string value is spelled RappSenzaPRezzi, with a capital R after "Senza" and a second
	 * capital R, unlike the identifier. Any query that types this column name by hand must match
	 * the value, not the identifier.
	 */
	public final static String RappSenzaPrezzi="RappSenzaPRezzi";
	public final static String nascPrezzoTempoSuRapp="nascPrezzoTempoSuRapp";
	public final static String modello="modello";
	public final static String nomeModello="nomeModello";
	public final static String idOrdinePreventivoOriginale="idOrdinePreventivoOriginale";
	public final static String idDeposito="idDeposito";
	public final static String idIntestazioniRapportino="idIntestazioniRapportino";
	public final static String contaOreViaggioComeManodoperaOrd="contaOreViaggioComeManodoperaOrd";
	public final static String generaAutomatOrdPrevDettDopoInsAtt="generaAutomatOrdPrevDettDopoInsAtt";
	public final static String tariffeBasateSuOperatore="tariffeBasateSuOperatore";
	public final static String defaultPerInserimentoRapidoDaApp="defaultPerInserimentoRapidoDaApp";
	public final static String SoggettoObbligatorioSuAttivitaAssociate="SoggettoObbligatorioSuAttivitaAssociate";
	public final static String cantiere="cantiere";
	public final static String DenominazioneConsegna="DenominazioneConsegna";
	public final static String IndirizzoConsegna="IndirizzoConsegna";
	public final static String LocalitaConsegna="LocalitaConsegna";
	public final static String CapConsegna="CapConsegna";
	public final static String ProvinciaConsegna="ProvinciaConsegna";
	public final static String NazioneConsegna="NazioneConsegna";
	public final static String idAttVelociDaApp="idAttVelociDaApp";
	public final static String contratto="contratto";
	public final static String titoloSuAttivita="titoloSuAttivita";
	public final static String nascondiSuApp="nascondiSuApp";
	public final static String idSoggettoDefPerAttVeloci="idSoggettoDefPerAttVeloci";

	
	
	
	
	
	/**
	 * All registration happens here, on each new instance. The numbering column is passed as a
	 * literal rather than through the idOrdinePreventivo constant, and both hold the same text, so
	 * renaming that column means editing both places.
	 */
	public OrdiniPreventivi() {
		setNomeTabella("OrdiniPreventivi");
		setCampoNumeratore("idOrdinePreventivo");
		
		// Columns are added one call per column with a type word, in the same order as the
		// constants are declared above, starting with the key column.
		aggiungiCampo(idOrdinePreventivo,"INTEGER");
		aggiungiCampo(idOrdine,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		aggiungiCampo(idAnagrafica,"INTEGER");
		aggiungiCampo(idAnagrafica_TAM,"INTEGER");
		aggiungiCampo(OrdinePreventivo,"TEXT");
		aggiungiCampo(DataConsegna,"DATE");
		aggiungiCampo(Introduzione,"TEXT");
		aggiungiCampo(idDitta,"INTEGER");
		// Money columns such as this one and ScontoSulTotale use NUMERIC rather than INTEGER, so
		// they can hold non-whole amounts.
		aggiungiCampo(PrezzoTotaleOrdinePreventivo,"NUMERIC");
		aggiungiCampo(NoteNascoste,"TEXT");
		aggiungiCampo(numero,"INTEGER");
		aggiungiCampo(Anno,"TEXT");
		// Yes/no style columns such as Archiviato, Rifiutato and chiuso are registered as INTEGER;
		// this table uses no separate boolean type word.
		aggiungiCampo(Archiviato,"INTEGER");
		aggiungiCampo(NumeroOrdineCliente,"TEXT");
		aggiungiCampo(NomeCartella,"TEXT");
		aggiungiCampo(DataOrdinePreventivo,"DATE");
		aggiungiCampo(Rifiutato,"INTEGER");
		// Semaforo is TEXT, and it is grouped with NoteSemaforo (TEXT) and DataSemaforo (DATE).
		aggiungiCampo(Semaforo,"TEXT");
		aggiungiCampo(NoteSemaforo,"TEXT");
		aggiungiCampo(DataSemaforo,"DATE");
		aggiungiCampo(idMetodoPagamento,"INTEGER");
		aggiungiCampo(ScontoSulTotale,"NUMERIC");
		aggiungiCampo(chiamateAssistenza,"INTEGER");
		aggiungiCampo(GiorniValiditaPreventivo,"INTEGER");
		aggiungiCampo(AutogenerazDettaglioCommessa,"INTEGER");
		aggiungiCampo(AutogenerazAttivita,"INTEGER");
		aggiungiCampo(SottocartelleGN,"TEXT");
		aggiungiCampo(SottocartellePR,"TEXT");
		aggiungiCampo(SottocartelleAM,"TEXT");
		aggiungiCampo(DataTrasformazioneOrdine,"DATE");
		aggiungiCampo(idListinoSelezionato,"INTEGER");
		aggiungiCampo(idSedeCliente,"INTEGER");
		aggiungiCampo(dataInizioContratto,"DATE");
		aggiungiCampo(dataFineContratto,"DATE");
		aggiungiCampo(chiuso,"INTEGER");
		aggiungiCampo(idPartitario,"INTEGER");
		aggiungiCampo(posizioneArchiviazione,"TEXT");
		aggiungiCampo(sfondoAttestato,"TEXT");
		aggiungiCampo(dataAttestato,"DATE");
		aggiungiCampo(idRespCommessa,"INTEGER");
		aggiungiCampo(cuv,"INTEGER");
		aggiungiCampo(idTipoCommessa,"INTEGER");
		aggiungiCampo(condividiAttivita,"INTEGER");
		// This call registers the column under the constant's value, RappSenzaPRezzi, so that
		// spelling is the one the table uses.
		aggiungiCampo(RappSenzaPrezzi,"INTEGER");	
		aggiungiCampo(nascPrezzoTempoSuRapp,"INTEGER");					
		aggiungiCampo(modello,"INTEGER");					
		aggiungiCampo(nomeModello,"TEXT");	
		aggiungiCampo(idOrdinePreventivoOriginale,"INTEGER");				
		aggiungiCampo(idDeposito,"INTEGER");				
		aggiungiCampo(idIntestazioniRapportino,"INTEGER");					
		aggiungiCampo(contaOreViaggioComeManodoperaOrd,"INTEGER");					
		aggiungiCampo(generaAutomatOrdPrevDettDopoInsAtt,"INTEGER");					
		aggiungiCampo(tariffeBasateSuOperatore,"INTEGER");				
		aggiungiCampo(defaultPerInserimentoRapidoDaApp,"INTEGER");		
		aggiungiCampo(SoggettoObbligatorioSuAttivitaAssociate,"INTEGER");	
		aggiungiCampo(cantiere,"INTEGER");	
		// The six ...Consegna columns are all TEXT, CapConsegna included, even though most of the
		// surrounding columns are INTEGER.
		aggiungiCampo(DenominazioneConsegna,"TEXT");	
		aggiungiCampo(IndirizzoConsegna,"TEXT");	
		aggiungiCampo(LocalitaConsegna,"TEXT");	
		aggiungiCampo(CapConsegna,"TEXT");	
		aggiungiCampo(ProvinciaConsegna,"TEXT");	
		aggiungiCampo(NazioneConsegna,"TEXT");	
		aggiungiCampo(idAttVelociDaApp,"INTEGER");	
		aggiungiCampo(contratto,"INTEGER");	
		aggiungiCampo(titoloSuAttivita,"INTEGER");	
		aggiungiCampo(nascondiSuApp,"INTEGER");	
		aggiungiCampo(idSoggettoDefPerAttVeloci,"INTEGER");	
		
		// The key is declared only after every column has been added. It names the same column
		// that was passed to setCampoNumeratore, so the numbering column and the key column are
		// one field.
		aggiungiCampoChiave(idOrdinePreventivo);
	}
}
