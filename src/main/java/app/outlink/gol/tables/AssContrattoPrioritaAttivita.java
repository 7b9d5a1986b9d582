/*
 * Declares a small table that gives a priorita and a giorniEvasione value to an
 * idOrdinePreventivo. The constructor registers the four INTEGER columns with AbstractTable and
 * sets idAssContrattoPrioritaAttivita as both counter and key.
 */
package app.outlink.gol.tables;

public class AssContrattoPrioritaAttivita extends AbstractTable {
    public static final String idAssContrattoPrioritaAttivita = "idAssContrattoPrioritaAttivita";
    public static final String idOrdinePreventivo = "idOrdinePreventivo";
    public static final String priorita = "priorita";
    public static final String giorniEvasione = "giorniEvasione";

    public AssContrattoPrioritaAttivita() {
        super();

        setNomeTabella("AssContrattoPrioritaAttivita");

        setCampoNumeratore(idAssContrattoPrioritaAttivita);

        aggiungiCampo(idAssContrattoPrioritaAttivita, "INTEGER");
        aggiungiCampo(idOrdinePreventivo, "INTEGER");
        aggiungiCampo(priorita, "INTEGER");
        // giorniEvasione is a whole number of days (INTEGER).
        aggiungiCampo(giorniEvasione, "INTEGER");

        aggiungiCampoChiave(idAssContrattoPrioritaAttivita);

    }
}
