/*
 * Two callbacks, each given the index of a list entry.
 */
package app.outlink.gol.fragments;

public interface InterfacciaGestioneDepositi {
	public void apriGestioneDepositi(int indiceLista);
    public void selezionaProdottoListaMateriale(int indiceLista);	
}
