/*
 * Describes the SediOperative table. The constructor names the table, makes idSedeOperativa both
 * the numbering field and the only key, and registers every column with a type label. Each public
 * constant holds exactly the column name it is called by, so queries can be built from the
 * constants instead of from literal strings.
 */
package app.outlink.gol.tables;

public class SediOperative extends AbstractTable{
	public static final String idSedeOperativa="idSedeOperativa";
	public static final String idAnagrafica="idAnagrafica";
	public static final String SedeOperativa="SedeOperativa";
	public static final String DataInserimento="DataInserimento";
	public static final String Indirizzo="Indirizzo";
	public static final String Localita="Localita";
	public static final String Cap="Cap";
	public static final String Provincia="Provincia";
	public static final String Telefono="Telefono";
	public static final String Telefono2="Telefono2";
	public static final String Fax="Fax";
	
	public static final String Mail="Mail";
	public static final String Web="Web";
	public static final String Note="Note";
	public static final String DataModifica="DataModifica";
	public static final String idOperatore="idOperatore";
	public static final String Nazione="Nazione";
	public static final String Km="Km";
	public static final String TempoOre="TempoOre";
	public static final String sedeAmministrativa="sedeAmministrativa";
	public static final String coordinateGPS="coordinateGPS";
	public static final String Obsoleta="Obsoleta";
	public static final String CodiceComuneISTAT="CodiceComuneISTAT";
		
		public static final String MailRapportini="MailRapportini";

	public SediOperative() {
		super();
		this.setNomeTabella("SediOperative");		
		// idSedeOperativa is the numbering field here and is also the one column passed to
		// aggiungiCampoChiave at the end of the constructor.
		this.setCampoNumeratore(idSedeOperativa);
		this.aggiungiCampo(idSedeOperativa, "INTEGER");
		this.aggiungiCampo(idAnagrafica, "INTEGER");
		this.aggiungiCampo(SedeOperativa, "TEXT");
		this.aggiungiCampo(DataInserimento, "DATE");
		this.aggiungiCampo(Indirizzo, "TEXT");
		this.aggiungiCampo(Localita, "TEXT");
		this.aggiungiCampo(Cap, "TEXT");
		this.aggiungiCampo(Provincia, "TEXT");
		this.aggiungiCampo(Telefono, "TEXT");
		this.aggiungiCampo(Telefono2, "TEXT");
		this.aggiungiCampo(Fax, "TEXT");
		this.aggiungiCampo(Mail, "TEXT");
		this.aggiungiCampo(Web, "TEXT");
		this.aggiungiCampo(Note, "TEXT");
		this.aggiungiCampo(DataModifica, "DATE");
		this.aggiungiCampo(idOperatore, "INTEGER");
		this.aggiungiCampo(Nazione, "TEXT");
		// Km and TempoOre are the only NUMERIC columns in this table; every other column is
		// INTEGER, TEXT or DATE.
		this.aggiungiCampo(Km, "NUMERIC");
		this.aggiungiCampo(TempoOre, "NUMERIC");
		// sedeAmministrativa and Obsoleta are registered as INTEGER. No boolean type label is used
		// anywhere in these table classes.
		this.aggiungiCampo(sedeAmministrativa, "INTEGER");
		this.aggiungiCampo(coordinateGPS, "TEXT");
		this.aggiungiCampo(Obsoleta, "INTEGER");
		this.aggiungiCampo(CodiceComuneISTAT, "TEXT");
	
		// MailRapportini is registered last, after CodiceComuneISTAT, in the same order as the
		// constants are declared. Adding a column means adding both a constant and an
		// aggiungiCampo call.
		this.aggiungiCampo(MailRapportini, "TEXT");
		
		
		this.aggiungiCampoChiave(idSedeOperativa);
	}
	
}
