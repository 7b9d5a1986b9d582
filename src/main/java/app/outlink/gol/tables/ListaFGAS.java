/*
 * Declares the ListaFGAS table, with two columns. It is keyed on the text column Sigla, and no
 * numerator column is set.
 */
package app.outlink.gol.tables;

public class ListaFGAS extends AbstractTable {

    public static final String Sigla = "Sigla";
    public static final String GWP = "GWP";


    public ListaFGAS(){
        setNomeTabella("ListaFGAS");

        aggiungiCampo(Sigla, "TEXT");
        aggiungiCampo(GWP, "INTEGER");

        aggiungiCampoChiave(Sigla);

    }
}
