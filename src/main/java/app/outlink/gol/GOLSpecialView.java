package app.outlink.gol;

/**
 * Interfaccia per rappresentare le view speciali di gestione campi
 */
public interface GOLSpecialView {

	/**
	 * Common contract so field views can be filled and read back as plain strings, whatever their
	 * kind.
	 */
	public abstract void setValue(String valore);

	public abstract String getValue();

}
