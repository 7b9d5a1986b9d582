/*
 * Describes the RegoleOrarieServiziTestate table. Each column name is a constant, and the
 * constructor sets the table name. It declares idRegolaTestata as numerator and key field before
 * adding the nineteen typed columns.
 */
package app.outlink.gol.tables;

public class RegoleOrarieServiziTestate extends AbstractTable {

	public static final String idRegolaTestata = "idRegolaTestata";

	public static final String idDitta = "idDitta";

	public static final String idAnagrafica = "idAnagrafica";

	public static final String idOrdinePreventivo = "idOrdinePreventivo";

	public static final String tipoRegola = "tipoRegola";

	public static final String lunedi = "lunedi";

	public static final String martedi = "martedi";

	public static final String mercoledi = "mercoledi";

	public static final String giovedi = "giovedi";

	public static final String venerdi = "venerdi";

	public static final String sabato = "sabato";

	public static final String domenica = "domenica";

	public static final String comprendiViaggio = "comprendiViaggio";

	public static final String idOperatore = "idOperatore";

	public static final String dataInserimento = "dataInserimento";

	public static final String dataModifica = "dataModifica";

	public static final String validita = "validita";

	public static final String sommaOreEccezioni = "sommaOreEccezioni";

	public static final String idServizioOreViaggio = "idServizioOreViaggio";

	public RegoleOrarieServiziTestate() {

		super();
		setNomeTabella("RegoleOrarieServiziTestate");
		// The same idRegolaTestata name is half of the two-column key of RegoleOrarieServiziRighe.
		setCampoNumeratore("idRegolaTestata");
		aggiungiCampoChiave(idRegolaTestata);
		aggiungiCampo(idRegolaTestata, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(idAnagrafica, "INTEGER");
		aggiungiCampo(idOrdinePreventivo, "INTEGER");
		aggiungiCampo(tipoRegola, "TEXT");
		// The seven columns from lunedi to domenica are all INTEGER, one per weekday name.
		aggiungiCampo(lunedi, "INTEGER");
		aggiungiCampo(martedi, "INTEGER");
		aggiungiCampo(mercoledi, "INTEGER");
		aggiungiCampo(giovedi, "INTEGER");
		aggiungiCampo(venerdi, "INTEGER");
		aggiungiCampo(sabato, "INTEGER");
		aggiungiCampo(domenica, "INTEGER");
		aggiungiCampo(comprendiViaggio, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(dataInserimento, "DATE");
		aggiungiCampo(dataModifica, "DATE");
		// validita is kept as TEXT, whereas dataInserimento and dataModifica are DATE.
		aggiungiCampo(validita, "TEXT");
		aggiungiCampo(sommaOreEccezioni, "INTEGER");
		aggiungiCampo(idServizioOreViaggio, "INTEGER");
	}

}
