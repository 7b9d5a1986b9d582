/*
 * Describes the Notifiche table: six columns with idNotifica as both the counter and the only key.
 * Campo and Tabella are TEXT, while idCampo is INTEGER.
 */
package app.outlink.gol.tables;

public class Notifiche extends AbstractTable
{
	public static final String idNotifica = "idNotifica";
	public static final String Notifica = "Notifica";
	public static final String Data = "Data";
	public static final String idCampo = "idCampo";
	public static final String Campo = "Campo";
	public static final String Tabella = "Tabella";
	
	public Notifiche()
	{
		setNomeTabella("Notifiche");
		setCampoNumeratore(idNotifica);
		aggiungiCampo(idNotifica, "INTEGER");
		aggiungiCampo(Notifica, "TEXT");
		aggiungiCampo(Data, "DATE");
		aggiungiCampo(idCampo, "INTEGER");
		aggiungiCampo(Campo, "TEXT");
		aggiungiCampo(Tabella, "TEXT");
		aggiungiCampoChiave(idNotifica);
	}
	
	
}
