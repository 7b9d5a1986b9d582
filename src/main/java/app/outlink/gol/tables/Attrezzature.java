/*
 * Describes the Attrezzature table. idAttrezzatura is the counter field and the only key, nome is
 * TEXT, the two date columns are DATE, and every other column is INTEGER. No queries are added
 * beyond what AbstractTable provides.
 */
package app.outlink.gol.tables;

public class Attrezzature extends AbstractTable {

	public final static String
		idAttrezzatura="idAttrezzatura",
		idDitta="idDitta",
		nome="nome",
		DataInserimento                 = "DataInserimento",
		DataModifica		= "DataModifica",
		idProdotto = "idProdotto",
		idSoggetto = "idSoggetto",
		attivo = "attivo",
		idOperatore = "idOperatore",
		idGruppo = "idGruppo",
		idGruppoDettaglio = "idGruppoDettaglio",
	 	idContatto = "idContatto";
		
	public Attrezzature() {
		super();
		
		setNomeTabella("Attrezzature");
		setCampoNumeratore(idAttrezzatura);
		
		aggiungiCampo(idAttrezzatura,INTEGER);
        aggiungiCampo(idDitta,INTEGER);
        aggiungiCampo(nome, TEXT);
        aggiungiCampo(DataInserimento,DATE);
		aggiungiCampo(DataModifica,DATE);
		aggiungiCampo(idProdotto,INTEGER);
		aggiungiCampo(idSoggetto,INTEGER);
		aggiungiCampo(attivo,INTEGER);
		aggiungiCampo(idOperatore,INTEGER);
		aggiungiCampo(idGruppo,INTEGER);
		aggiungiCampo(idGruppoDettaglio,INTEGER);
		aggiungiCampo(idContatto,INTEGER);
		// The key is declared after every column and matches the counter field chosen above.
		aggiungiCampoChiave(idAttrezzatura);
	}

}
