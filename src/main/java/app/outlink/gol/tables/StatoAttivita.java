/*
 * Describes the StatoAttivita table: idStatoAttivita as numbering field and key, a TEXT
 * statoAttivita code and a TEXT descrizioneGol.
 */
package app.outlink.gol.tables;

public class StatoAttivita extends AbstractTable {
    public static final String idStatoAttivita = "idStatoAttivita";
    public static final String statoAttivita = "statoAttivita";
    public static final String descrizioneGol = "descrizioneGol";


    public StatoAttivita() {
        super();
        this.setNomeTabella("StatoAttivita");
        this.setCampoNumeratore(idStatoAttivita);
        this.aggiungiCampo(idStatoAttivita, "INTEGER");
        this.aggiungiCampo(statoAttivita, "TEXT");
        this.aggiungiCampo(descrizioneGol, "TEXT");

        this.aggiungiCampoChiave(idStatoAttivita);
    }
	
}
