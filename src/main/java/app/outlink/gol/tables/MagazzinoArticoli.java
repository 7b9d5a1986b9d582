/*
 * Defines the MagazzinoArticoli table. It holds per-product, per-deposit, per-company, per-year
 * stock figures as NUMERIC columns, plus cost values, dates and two return fields. The constructor
 * sets the numerator and key to idMagazzinoArticoli, then registers twenty columns through
 * AbstractTable.
 */
package app.outlink.gol.tables;

public class MagazzinoArticoli extends AbstractTable {

    public static final String idMagazzinoArticoli = "idMagazzinoArticoli";
    public static final String idProdotto = "idProdotto";
    public static final String idDeposito = "idDeposito";
    public static final String idDitta = "idDitta";
    public static final String anno = "anno";
    public static final String giacenzaIniziale = "giacenzaIniziale";
    public static final String giacenzaAttuale = "giacenzaAttuale";
    public static final String disponibilita = "disponibilita";
    public static final String ordinatoFornitore = "ordinatoFornitore";
    public static final String ordinatoCliente = "ordinatoCliente";
    public static final String impegnatoProduzione = "impegnatoProduzione";
    public static final String ultimoCosto = "ultimoCosto";
    public static final String costoMedio = "costoMedio";
    public static final String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String DataInserimento = "DataInserimento";
    public static final String scortaMinima = "scortaMinima";
    public static final String dataPrelievo = "dataPrelievo";
    public static final String checkResoTotale = "checkResoTotale";
    public static final String qtaResoApp = "qtaResoApp";

    public MagazzinoArticoli() {
        setNomeTabella("MagazzinoArticoli");
        // A string literal is passed here instead of the constant. The literal has the same text
        // as idMagazzinoArticoli, so renaming the constant alone would not change the numerator.
        setCampoNumeratore("idMagazzinoArticoli");

        // The key is registered before its column is added with aggiungiCampo. Most other tables
        // here add the key last.
        aggiungiCampoChiave(idMagazzinoArticoli);
        aggiungiCampo(idMagazzinoArticoli, "INTEGER");
        aggiungiCampo(idProdotto, "INTEGER");
        aggiungiCampo(idDeposito, "INTEGER");
        aggiungiCampo(idDitta, "INTEGER");
        // anno is registered as INTEGER next to the product, deposit and company ids. These four
        // columns are the integer identifiers that sit before the quantity columns.
        aggiungiCampo(anno, "INTEGER");
        // All stock quantities and costs from here on are NUMERIC, so fractional quantities can be
        // stored.
        aggiungiCampo(giacenzaIniziale, "NUMERIC");
        aggiungiCampo(giacenzaAttuale, "NUMERIC");
        aggiungiCampo(disponibilita, "NUMERIC");
        aggiungiCampo(ordinatoFornitore, "NUMERIC");
        aggiungiCampo(ordinatoCliente, "NUMERIC");
        aggiungiCampo(impegnatoProduzione, "NUMERIC");
        aggiungiCampo(ultimoCosto, "NUMERIC");
        aggiungiCampo(costoMedio, "NUMERIC");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(scortaMinima, "NUMERIC");
        aggiungiCampo(dataPrelievo, "DATE");
        // checkResoTotale is an INTEGER column. qtaResoApp is NUMERIC, like the other quantities.
        aggiungiCampo(checkResoTotale, "INTEGER");
        aggiungiCampo(qtaResoApp, "NUMERIC");



    }
}
