/*
 * Declares the Ditta_ParametriOrario table for AbstractTable with five INTEGER columns keyed on
 * idDitta.
 */
package app.outlink.gol.tables;

public class Ditta_ParametriOrario extends AbstractTable {

	public static final String idDitta = "idDitta";
	public static final String compensaAssenze = "compensaAssenze";
	public static final String arrotondaOrario = "arrotondaOrario";
	public static final String arrotondaOrarioAttivita = "arrotondaOrarioAttivita";
	public static final String scaglioneStraordinari = "scaglioneStraordinari";

	public Ditta_ParametriOrario() {
		setNomeTabella("Ditta_ParametriOrario");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(compensaAssenze, "INTEGER");
		aggiungiCampo(arrotondaOrario, "INTEGER");
		aggiungiCampo(arrotondaOrarioAttivita, "INTEGER");
		aggiungiCampo(scaglioneStraordinari, "INTEGER");
		// With no setCampoNumeratore call, idDitta serves here only as the key, and it uses the
		// same column name as the idDitta columns of the other tables.
		aggiungiCampoChiave(idDitta);
	}

}
