/*
 * Describes the NotificheContatti table: each row ties an idNotifica to an idContatto, with
 * Nascondi and daSincronizzare as INTEGER columns and DataVisualizzata as a DATE.
 */
package app.outlink.gol.tables;

public class NotificheContatti extends AbstractTable
{
	public static final String idNotificaUtente = "idNotificaUtente";
	public static final String idNotifica = "idNotifica";
	public static final String idContatto = "idContatto";
	public static final String Nascondi = "Nascondi";
	public static final String DataVisualizzata = "DataVisualizzata";
	public static final String daSincronizzare = "daSincronizzare";
	
	public NotificheContatti()
	{
		setNomeTabella("NotificheContatti");
		setCampoNumeratore(idNotificaUtente);
		aggiungiCampo(idNotificaUtente, "INTEGER");
		aggiungiCampo(idNotifica, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		aggiungiCampo(Nascondi, "INTEGER");
		aggiungiCampo(DataVisualizzata, "DATE");
		aggiungiCampo(daSincronizzare, "INTEGER");
		// Only idNotificaUtente is a key, so the key alone does not stop the same idNotifica and
		// idContatto pair from appearing in several rows.
		aggiungiCampoChiave(idNotificaUtente);
	}
	
	
}
