/*
 * Defines the MetodiPagamento table. It registers idMetodoPagamento as numerator and key first,
 * then twelve typed columns. The columns hold a description, month, instalment and day counts,
 * text type and mode fields, and end-of-month flags.
 */
package app.outlink.gol.tables;

public class MetodiPagamento extends AbstractTable {

    public static final String idMetodoPagamento = "idMetodoPagamento";
    public static final String MetodoPagamento = "MetodoPagamento";
    public static final String NumeroMesi = "NumeroMesi";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String NumeroScadenze = "NumeroScadenze";
    public static final String Giorni = "Giorni";
    public static final String tipoRisorsa = "tipoRisorsa";
    public static final String modalita = "modalita";
    public static final String fineMese = "fineMese";
    public static final String giorniFineAgostoDicembre = "giorniFineAgostoDicembre";

    public MetodiPagamento(){
        setNomeTabella("MetodiPagamento");
        setCampoNumeratore(idMetodoPagamento);
        // The key and numerator are set before any column is added, as in MagazzinoArticoli.
        aggiungiCampoChiave(idMetodoPagamento);

        // The registration order differs from the order of the constant declarations. NumeroMesi,
        // for example, is declared second but registered sixth.
        aggiungiCampo(idMetodoPagamento,"INTEGER");
        aggiungiCampo(MetodoPagamento,"TEXT");
        aggiungiCampo(DataModifica,"DATE");
        aggiungiCampo(idOperatore,"INTEGER");
        aggiungiCampo(DataInserimento,"DATE");
        aggiungiCampo(NumeroMesi,"INTEGER");
        aggiungiCampo(NumeroScadenze,"INTEGER");
        aggiungiCampo(Giorni,"INTEGER");
        aggiungiCampo(tipoRisorsa,"TEXT");
        aggiungiCampo(modalita,"TEXT");
        // fineMese and giorniFineAgostoDicembre are INTEGER columns registered last.
        aggiungiCampo(fineMese,"INTEGER");
        aggiungiCampo(giorniFineAgostoDicembre,"INTEGER");



    }

}
