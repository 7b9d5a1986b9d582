/*
 * Describes the OrariStandard table: a weekly timetable attached to a row of some other table,
 * identified by the pair of id and tipoTabellaCollegata. For each of the seven days it registers
 * an INTEGER day column, four TEXT time columns and, at the end, a TEXT notes column. No counter
 * column is set, so the key pair is the only way rows are told apart.
 */
package app.outlink.gol.tables;

public class OrariStandard extends AbstractTable {
	/**
	 * id alone is not unique; it is half of the key together with tipoTabellaCollegata.
	 */
	public static final String id = "id";
	/**
	 * Stored as TEXT, so the key mixes an INTEGER and a TEXT column. For example, id 5 with
	 * tipoTabellaCollegata A and id 5 with B are two distinct rows.
	 */
	public static final String tipoTabellaCollegata = "tipoTabellaCollegata";
	/**
	 * Each day name is an INTEGER column of its own, separate from that day's four time columns.
	 */
	public static final String lunedi = "lunedi";
	public static final String LUNoraDa1 = "LUNoraDa1";
	public static final String LUNoraA1 = "LUNoraA1";
	public static final String LUNoraDa2 = "LUNoraDa2";
	public static final String LUNoraA2 = "LUNoraA2";
	public static final String martedi = "martedi";
	public static final String MARoraDa1 = "MARoraDa1";
	public static final String MARoraA1 = "MARoraA1";
	public static final String MARoraDa2 = "MARoraDa2";
	public static final String MARoraA2 = "MARoraA2";
	public static final String mercoledi = "mercoledi";
	public static final String MERoraDa1 = "MERoraDa1";
	public static final String MERoraA1 = "MERoraA1";
	public static final String MERoraDa2 = "MERoraDa2";
	public static final String MERoraA2 = "MERoraA2";
	public static final String giovedi = "giovedi";
	public static final String GIOoraDa1 = "GIOoraDa1";
	public static final String GIOoraA1 = "GIOoraA1";
	public static final String GIOoraDa2 = "GIOoraDa2";
	public static final String GIOoraA2 = "GIOoraA2";
	public static final String venerdi = "venerdi";
	public static final String VENoraDa1 = "VENoraDa1";
	public static final String VENoraA1 = "VENoraA1";
	public static final String VENoraDa2 = "VENoraDa2";
	public static final String VENoraA2 = "VENoraA2";
	public static final String sabato = "sabato";
	public static final String SABoraDa1 = "SABoraDa1";
	public static final String SABoraA1 = "SABoraA1";
	public static final String SABoraDa2 = "SABoraDa2";
	public static final String SABoraA2 = "SABoraA2";
	public static final String domenica = "domenica";
	public static final String DOMoraDa1 = "DOMoraDa1";
	public static final String DOMoraA1 = "DOMoraA1";
	public static final String DOMoraDa2 = "DOMoraDa2";
	public static final String DOMoraA2 = "DOMoraA2";
	
	/**
	 * One TEXT notes column per day, kept apart from the day blocks above.
	 */
	public static final String noteLun = "noteLun";
	public static final String noteMar = "noteMar";
	public static final String noteMer = "noteMer";
	public static final String noteGio = "noteGio";
	public static final String noteVen = "noteVen";
	public static final String noteSab = "noteSab";
	public static final String noteDom = "noteDom";

	/**
	 * No setCampoNumeratore call is made, unlike tables such as NoteClienti that set one.
	 */
	public OrariStandard() {

		setNomeTabella("OrariStandard");
		aggiungiCampo(id, "INTEGER");
		aggiungiCampo(tipoTabellaCollegata, "TEXT");
		aggiungiCampo(lunedi, "INTEGER");
		// Within every day, the time columns are registered in the order Da1, Da2, A1, A2. This
		// differs from the order in which the constants are declared (Da1, A1, Da2, A2), so check
		// the registration order before relying on column position.
		aggiungiCampo(LUNoraDa1, "TEXT");
		aggiungiCampo(LUNoraDa2, "TEXT");
		aggiungiCampo(LUNoraA1, "TEXT");
		aggiungiCampo(LUNoraA2, "TEXT");
		aggiungiCampo(martedi, "INTEGER");
		aggiungiCampo(MARoraDa1, "TEXT");
		aggiungiCampo(MARoraDa2, "TEXT");
		aggiungiCampo(MARoraA1, "TEXT");
		aggiungiCampo(MARoraA2, "TEXT");
		aggiungiCampo(mercoledi, "INTEGER");
		aggiungiCampo(MERoraDa1, "TEXT");
		aggiungiCampo(MERoraDa2, "TEXT");
		aggiungiCampo(MERoraA1, "TEXT");
		aggiungiCampo(MERoraA2, "TEXT");
		aggiungiCampo(giovedi, "INTEGER");
		aggiungiCampo(GIOoraDa1, "TEXT");
		aggiungiCampo(GIOoraDa2, "TEXT");
		aggiungiCampo(GIOoraA1, "TEXT");
		aggiungiCampo(GIOoraA2, "TEXT");
		aggiungiCampo(venerdi, "INTEGER");
		aggiungiCampo(VENoraDa1, "TEXT");
		aggiungiCampo(VENoraDa2, "TEXT");
		aggiungiCampo(VENoraA1, "TEXT");
		aggiungiCampo(VENoraA2, "TEXT");
		aggiungiCampo(sabato, "INTEGER");
		aggiungiCampo(SABoraDa1, "TEXT");
		aggiungiCampo(SABoraDa2, "TEXT");
		aggiungiCampo(SABoraA1, "TEXT");
		aggiungiCampo(SABoraA2, "TEXT");
		aggiungiCampo(domenica, "INTEGER");
		aggiungiCampo(DOMoraDa1, "TEXT");
		aggiungiCampo(DOMoraDa2, "TEXT");
		aggiungiCampo(DOMoraA1, "TEXT");
		aggiungiCampo(DOMoraA2, "TEXT");

		// The seven notes columns are registered after all seven day blocks, so they come last in
		// registration order.
		aggiungiCampo(noteLun, "TEXT");
		aggiungiCampo(noteMar, "TEXT");
		aggiungiCampo(noteMer, "TEXT");
		aggiungiCampo(noteGio, "TEXT");
		aggiungiCampo(noteVen, "TEXT");
		aggiungiCampo(noteSab, "TEXT");
		aggiungiCampo(noteDom, "TEXT");

		// The composite key is registered id first, then tipoTabellaCollegata. Both must be given
		// to pick out a single timetable row.
		aggiungiCampoChiave(id);
		aggiungiCampoChiave(tipoTabellaCollegata);

	}

}
