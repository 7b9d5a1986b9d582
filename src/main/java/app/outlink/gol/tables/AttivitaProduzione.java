/*
 * Describes the AttivitaProduzione table to AbstractTable. The constructor names the table and
 * makes idAttivitaProduzione both the counter field and the only key. It then registers every
 * declared constant as a typed column. Durations are kept as whole seconds in INTEGER columns, and
 * separate INTEGER hour, minute and second Calc columns sit alongside them for the Previsto,
 * Attrezzaggio, Mantenimento and Lavorazione times. Unlike Attivita, it defines no sync queries
 * even though it has a daSincronizzare column.
 */
package app.outlink.gol.tables;

public class AttivitaProduzione extends AbstractTable{

	
	/**
	 * Each value equals its constant's name. numeroOperatori and NumOperatori are two distinct
	 * columns, both registered, so code must use the one it means. NumPezzi, numPezziProdotti and
	 * NumPezziMantenimento are likewise three separate columns.
	 */
	public final static String
		idAttivitaProduzione="idAttivitaProduzione",
		Descrizione="Descrizione",
		tempoPrevistoSecondi="tempoPrevistoSecondi",
		orePrevisteCalc="orePrevisteCalc",
		minutiPrevistiCalc="minutiPrevistiCalc",
		secondiPrevistiCalc="secondiPrevistiCalc",
		dataPrevista="dataPrevista",
		dataEvasione="dataEvasione",
		DataInserimento="DataInserimento",
		DataModifica="DataModifica",
		idOperatore="idOperatore",
		idOperatoreAttivita="idOperatoreAttivita",
		idGruppo="idGruppo",
		idGruppoDettaglio="idGruppoDettaglio",
		pianificabile="pianificabile",
		nascondiPianificazioneInevasa="nascondiPianificazioneInevasa",
		numeroOperatori="numeroOperatori",
		statoAttivita="statoAttivita",
		idProduzioneMacchine="idProduzioneMacchine",
		idProduzioneReparti="idProduzioneReparti",
		NumOperatori="NumOperatori",
		NumPezzi="NumPezzi",
		numPezziProdotti="numPezziProdotti",
		idDistintaAttivita="idDistintaAttivita",
		NumPezziMantenimento="NumPezziMantenimento",
		idLavorazioni="idLavorazioni",
		costoUnitarioMedioMateriale="costoUnitarioMedioMateriale",
		costoUnitarioMedioManodopera="costoUnitarioMedioManodopera",
		idServizioRepartoEsternoProduzione="idServizioRepartoEsternoProduzione",
		qtaServizioRepartoEsternoProduzione="qtaServizioRepartoEsternoProduzione",
		idUDMServizioRepartoEsternoProduzione="idUDMServizioRepartoEsternoProduzione",
		esclusoDallaProduzione="esclusoDallaProduzione",
		idAttivitaPadrePerProduzione="idAttivitaPadrePerProduzione",
		idOrdiniProduzione="idOrdiniProduzione",
		daSincronizzare="daSincronizzare",
        tempoAttrezzaggioSecondi = "tempoAttrezzaggioSecondi",
        tempoMantenimentoSecondi = "tempoMantenimentoSecondi",
        tempoLavorazioneSecondi = "tempoLavorazioneSecondi",
        oreAttrezzaggioCalc = "oreAttrezzaggioCalc",
        minutiAttrezzaggioCalc = "minutiAttrezzaggioCalc",
        secondiAttrezzaggioCalc = "secondiAttrezzaggioCalc",
        oreMantenimentoCalc = "oreMantenimentoCalc",
        minutiMantenimentoCalc = "minutiMantenimentoCalc",
        secondiMantenimentoCalc = "secondiMantenimentoCalc",
        oreLavorazioneCalc = "oreLavorazioneCalc",
        minutiLavorazioneCalc = "minutiLavorazioneCalc",
        secondiLavorazioneCalc = "secondiLavorazioneCalc",
	posizione="posizione";
	
	public AttivitaProduzione() {
		// Explicit call to AbstractTable's no-argument constructor. Attivita leaves it out, which
		// Java treats the same way.
		super();
		setNomeTabella("AttivitaProduzione");
		setCampoNumeratore(idAttivitaProduzione);
		
		aggiungiCampo(idAttivitaProduzione,INTEGER);
		aggiungiCampo(Descrizione,TEXT);
		// tempoPrevistoSecondi is an INTEGER count of seconds, so a value such as 90.5 cannot be
		// stored exactly. The same holds for the three tempo...Secondi columns added later. The
		// Calc columns that follow are independent INTEGER columns, and nothing in this class
		// fills them in.
		aggiungiCampo(tempoPrevistoSecondi,INTEGER);
		aggiungiCampo(orePrevisteCalc,INTEGER);
		aggiungiCampo(minutiPrevistiCalc,INTEGER);
		aggiungiCampo(secondiPrevistiCalc,INTEGER);
		aggiungiCampo(idOperatoreAttivita, INTEGER);
		aggiungiCampo(idGruppo, INTEGER);
		aggiungiCampo(idGruppoDettaglio, INTEGER);
		aggiungiCampo(dataPrevista, DATE);
		aggiungiCampo(dataEvasione, DATE);
		aggiungiCampo(DataInserimento, DATE);
		aggiungiCampo(DataModifica, DATE);
		aggiungiCampo(idOperatore, INTEGER);
		aggiungiCampo(pianificabile,INTEGER);
		aggiungiCampo(nascondiPianificazioneInevasa,INTEGER);
		aggiungiCampo(numeroOperatori,INTEGER);
		aggiungiCampo(statoAttivita,TEXT);
		aggiungiCampo(idProduzioneMacchine,INTEGER);
		aggiungiCampo(idProduzioneReparti,INTEGER);
		aggiungiCampo(NumOperatori,INTEGER);
		aggiungiCampo(NumPezzi,INTEGER);
		aggiungiCampo(numPezziProdotti,INTEGER);
		aggiungiCampo(idDistintaAttivita,INTEGER);
		aggiungiCampo(NumPezziMantenimento,INTEGER);
		aggiungiCampo(idLavorazioni,INTEGER);
		// These two costs and qtaServizioRepartoEsternoProduzione are the only NUMERIC columns.
		// All other numbers, piece counts included, are INTEGER.
		aggiungiCampo(costoUnitarioMedioMateriale,NUMERIC);
		aggiungiCampo(costoUnitarioMedioManodopera,NUMERIC);
		aggiungiCampo(idServizioRepartoEsternoProduzione,INTEGER);
		aggiungiCampo(qtaServizioRepartoEsternoProduzione,NUMERIC);
		aggiungiCampo(idUDMServizioRepartoEsternoProduzione,INTEGER);
		aggiungiCampo(esclusoDallaProduzione,INTEGER);
		aggiungiCampo(idAttivitaPadrePerProduzione,INTEGER);
		aggiungiCampo(idOrdiniProduzione,INTEGER);
		aggiungiCampo(tempoAttrezzaggioSecondi,INTEGER);
		aggiungiCampo(tempoMantenimentoSecondi, INTEGER);
		aggiungiCampo(tempoLavorazioneSecondi, INTEGER);
		aggiungiCampo(oreAttrezzaggioCalc,INTEGER);
		aggiungiCampo(minutiAttrezzaggioCalc,INTEGER);
		aggiungiCampo(secondiAttrezzaggioCalc,INTEGER);
		aggiungiCampo(oreMantenimentoCalc,INTEGER);
		aggiungiCampo(minutiMantenimentoCalc,INTEGER);
		aggiungiCampo(secondiMantenimentoCalc,INTEGER);
		aggiungiCampo(oreLavorazioneCalc,INTEGER);
		aggiungiCampo(minutiLavorazioneCalc,INTEGER);
		aggiungiCampo(secondiLavorazioneCalc,INTEGER);
		aggiungiCampo(daSincronizzare, INTEGER);
		aggiungiCampo(posizione, INTEGER);

		// The key is declared last and is the same field set as counter at the start, so a new
		// table with a different id must change both calls.
		aggiungiCampoChiave(idAttivitaProduzione);
	}
	
	
	
}
