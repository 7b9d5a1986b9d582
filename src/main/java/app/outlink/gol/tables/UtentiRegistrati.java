/*
 * Declares the UtentiRegistrati table, where a username and password text row is tied to an
 * idContatto. idUtenteRegistrato is passed to both setCampoNumeratore and aggiungiCampoChiave.
 */
package app.outlink.gol.tables;

public class UtentiRegistrati extends AbstractTable 
{
	public static final String idUtenteRegistrato = "idUtenteRegistrato";
	public static final String idContatto = "idContatto";
	public static final String username = "username";
	public static final String password = "password";
	
	public UtentiRegistrati()
	{
		super();
		setNomeTabella("UtentiRegistrati");
		setCampoNumeratore(idUtenteRegistrato);
		aggiungiCampo(idUtenteRegistrato, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		aggiungiCampo(username, "TEXT");
		aggiungiCampo(password, "TEXT");
		
		aggiungiCampoChiave(idUtenteRegistrato);
	}
}
