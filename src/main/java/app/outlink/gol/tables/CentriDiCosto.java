/*
 * Declares the CentriDiCosto table for AbstractTable with five columns and idCentroDiCosto as the
 * key; it makes no setCampoNumeratore call.
 */
package app.outlink.gol.tables;

public class CentriDiCosto extends AbstractTable {

	public CentriDiCosto() {
		setNomeTabella("CentriDiCosto");
		// The constructor reads constants declared below it; as static final String literals they
		// are compile-time constants, so their position in the class does not matter.
		aggiungiCampo(idCentroDiCosto, "INTEGER");
		aggiungiCampo(CodiceCDC, "TEXT");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(flagAttivo, "INTEGER");
		aggiungiCampo(Nome, "TEXT");
		aggiungiCampoChiave(idCentroDiCosto);
	}

	public static final String idCentroDiCosto = "idCentroDiCosto";
	public static final String CodiceCDC = "CodiceCDC";
	public static final String idDitta = "idDitta";
	public static final String flagAttivo = "flagAttivo";
	public static final String Nome = "Nome";
}
