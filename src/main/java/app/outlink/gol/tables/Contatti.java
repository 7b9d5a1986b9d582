/*
 * Declares the Contatti table for AbstractTable. Thirty-nine string constants name its columns,
 * and the constructor registers each one once with a type string. It passes idContatto to
 * setCampoNumeratore and marks it as the key after all the columns. The same row carries personal
 * data, login data (Username, Password, Administrator, idTipoUtenza) and cost and role fields.
 */
package app.outlink.gol.tables;

public class Contatti extends AbstractTable {
	public static final String idContatto = "idContatto";
	public static final String idAnagrafica = "idAnagrafica";
	public static final String Nome = "Nome";
	public static final String Cognome = "Cognome";
	public static final String Telefono = "Telefono";
	public static final String Mail = "Mail";
	public static final String Note = "Note";
	public static final String Incarico = "Incarico";

	public static final String DataInserimento = "DataInserimento";
	public static final String Operatore = "Operatore"; // idContatto
	public static final String Username = "Username";
	public static final String Password = "Password";
	/**
	 * A separate INTEGER column from idDitta, which is registered further down; the two are not
	 * linked in this class.
	 */
	public static final String idDittaSelezionata = "idDittaSelezionata";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";

	/**
	 * Registered as TEXT, not as a number or DATE.
	 */
	public static final String Anno = "Anno";	
	// contatto è gestore od operatrore (cioè un'utenza LOGIN)!
	public static final String Administrator = "Administrator";	
	public static final String Auto = "Auto"; //targa
	public static final String Costokm = "Costokm";
	public static final String Attivo = "Attivo";
	public static final String idTipoUtenza = "idTipoUtenza"; //tipo di persona (puo' impostare o avere o tutto)

	public static final String CostoOrario = "CostoOrario";
	public static final String Dipendente = "Dipendente";
	public static final String riceviEmailCompetenza = "riceviEmailCompetenza";
	public static final String idDitta = "idDitta";
	public static final String PrezzoOrarioVendita = "PrezzoOrarioVendita";
	public static final String style= "style";

	public static final String oreGiornaliere = "oreGiornaliere";
	public static final String idTipologiaDefault = "idTipologiaDefault";
	public static final String idCausaleDefault = "idCausaleDefault";

	public static final String terzista = "terzista";
	public static final String idGruppoDef = "idGruppoDef";
	public static final String certificatoFGAS ="certificatoFGAS";
	public static final String CodiceFiscale ="CodiceFiscale";
	public static final String soloDocumentaleApp ="soloDocumentaleApp";
	public static final String idMansioni ="idMansioni";
	public static final String confermaAssenze="confermaAssenze";
	public static final String confermaAssenzeSecondoLivello="confermaAssenzeSecondoLivello";
	public static final String magazziniere="magazziniere";


	public Contatti() {
		setNomeTabella("Contatti");
		setCampoNumeratore(idContatto);
		aggiungiCampo(idContatto, "INTEGER");
      aggiungiCampo(idAnagrafica, "INTEGER");
      aggiungiCampo(Nome, "TEXT");
      aggiungiCampo(Cognome, "TEXT");
      aggiungiCampo(Telefono, "TEXT");
      aggiungiCampo(Mail, "TEXT");
      aggiungiCampo(Note, "TEXT");
      aggiungiCampo(Incarico, "TEXT");
      aggiungiCampo(DataInserimento, "DATE");
      aggiungiCampo(Operatore, "INTEGER");
      aggiungiCampo(Username, "TEXT");
      aggiungiCampo(Password, "TEXT");
      aggiungiCampo(idDittaSelezionata, "INTEGER");
      aggiungiCampo(DataModifica, "DATE");
      aggiungiCampo(idOperatore, "INTEGER");
      aggiungiCampo(Anno, "TEXT");
      aggiungiCampo(Administrator, "INTEGER");
      aggiungiCampo(Auto, "TEXT");
      // Costokm, CostoOrario, PrezzoOrarioVendita and oreGiornaliere are the only NUMERIC columns
      // in this table.
      aggiungiCampo(Costokm, "NUMERIC");
      aggiungiCampo(Attivo, "INTEGER");
      aggiungiCampo(idTipoUtenza, "INTEGER");
      aggiungiCampo(CostoOrario, "NUMERIC");
      aggiungiCampo(Dipendente, "INTEGER");
      aggiungiCampo(riceviEmailCompetenza, "INTEGER");
      aggiungiCampo(idDitta, "INTEGER");
      aggiungiCampo(PrezzoOrarioVendita, "NUMERIC");
      aggiungiCampo(style, "TEXT");
      aggiungiCampo(oreGiornaliere, "NUMERIC");
      // From here on the calls pass string literals that currently equal the constants declared
      // above. Changing a constant's value therefore does not change the column registered here,
      // and both must be edited together.
      aggiungiCampo("idTipologiaDefault", "INTEGER");
      aggiungiCampo("idCausaleDefault", "INTEGER");
      aggiungiCampo("terzista", "INTEGER");
      aggiungiCampo("idGruppoDef", "INTEGER");
      aggiungiCampo("certificatoFGAS", "TEXT");
      aggiungiCampo("CodiceFiscale", "TEXT");
      aggiungiCampo("soloDocumentaleApp", "INTEGER");
      aggiungiCampo("idMansioni", "INTEGER");
      aggiungiCampo("confermaAssenze", "INTEGER");
      aggiungiCampo("confermaAssenzeSecondoLivello", "INTEGER");
      aggiungiCampo("magazziniere", "INTEGER");

      // The key is marked only after all thirty-nine columns have been registered.
      aggiungiCampoChiave(idContatto);
	}

}
