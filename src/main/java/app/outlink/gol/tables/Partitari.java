/*
 * Describes the Partitari table, with column constants and a constructor that registers eight
 * typed columns and then the idPartitario key, which is also the numbering column. The key name
 * matches the idPartitario column in OrdiniPreventivi, so rows of that table can be matched to a
 * row here.
 */
package app.outlink.gol.tables;

public class Partitari extends AbstractTable{
	public final static String idPartitario="idPartitario";
	public final static String partitario="partitario";
	public final static String idDitta="idDitta";
	public final static String descrizione="descrizione";
	public final static String idUDMdefault="idUDMdefault";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	
	
	
	
	
	public Partitari() {
		setNomeTabella("Partitari");
		setCampoNumeratore("idPartitario");
		
		aggiungiCampo(idPartitario,"INTEGER");
		// partitario is a TEXT column, separate from the integer key of the same base name.
		aggiungiCampo(partitario,"TEXT");
		aggiungiCampo(idDitta,"INTEGER");
		aggiungiCampo(descrizione,"TEXT");
		aggiungiCampo(idUDMdefault,"INTEGER");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		
		
		// The key is declared last and names the same column passed to setCampoNumeratore.
		aggiungiCampoChiave(idPartitario);
	}
}
