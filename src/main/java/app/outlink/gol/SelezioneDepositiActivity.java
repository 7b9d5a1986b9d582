/*
 * Lets the user pick a deposit, optionally narrowed by a deposit category, and returns the chosen
 * deposit id to the calling activity. The launching intent can carry a preselected deposit, a
 * customer id and a flag for returns to a construction site, and these decide which SQL query
 * caricaDepositi builds. Tapping the category text queries the categories and, after a choice,
 * reloads the deposit list into the shared arrayListDepositi cache. Tapping the deposit text reads
 * that cache, loading it on first use, and offers a choice. salva sends idDeposito back with
 * RESULT_OK, while chiudi just finishes.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class SelezioneDepositiActivity extends GOLActivity {

    private TextView categoriaTxt;
    private TextView depositoTxt;
    /**
     * Selected deposit; 0 means none, and this is the value salva returns.
     */
    private int idDeposito = 0;
    /**
     * 0 leaves caricaDepositi unfiltered by category; the placeholder category row also carries 0.
     */
    private int idCategoria = 0;
    /**
     * Non-zero switches both queries to deposits tied to this customer's site orders (cantiere =
     * 1).
     */
    private int idCliente = 0;
    /**
     * Cache of deposit rows (idDeposito, descrizione); null until the first deposit tap loads it,
     * and replaced whenever a category is chosen.
     */
    private ArrayList<ContentValues> arrayListDepositi = null;
    /**
     * Read only when idCliente is 0, to pick the query listing non-site deposits that have no
     * vertical warehouse.
     */
    private boolean destinazioneResoCantiere = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selezione_depositi);
        setVisualizzazionePopup(5, 0);

        categoriaTxt = (TextView) findViewById(R.id.categoriaTxt);
        depositoTxt = (TextView) findViewById(R.id.depositoTxt);

        categoriaTxt.setOnClickListener(mostraSelezioneCategoria);
        depositoTxt.setOnClickListener(mostraSelezioneDepositi);

        idDeposito = getIntent().getIntExtra("idDeposito", 0);
        destinazioneResoCantiere = getIntent().getBooleanExtra("destinazioneResoCantiere", false);
        // A preselected deposit only sets the label; the list itself is not loaded until the
        // deposit text is tapped.
        if (idDeposito != 0) {
            DatabaseHandler handler = new DatabaseHandler(getApplicationContext());
            // The whole row is read only to show its description.
            ContentValues riga = handler.getRecord("SELECT * FROM Depositi WHERE idDeposito = " + idDeposito);
            handler.close();
            depositoTxt.setText(riga.getAsString("descrizione"));
        }

        // The category always starts cleared, matching idCategoria 0.
        categoriaTxt.setText(R.string.nessuna_categoria);
        if (getIntent().getIntExtra("idCliente", 0) != 0) {
            idCliente = getIntent().getIntExtra("idCliente", 0);
        }


    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED, so any selection is
     * discarded.
     */
    public void chiudi(View view) {
        finish();
    }

    /**
     * Can return 0 when no deposit was chosen, or when a category choice reset it and no single
     * deposit was then picked.
     */
    public void salva(View view) {
        Intent intent = new Intent();
        intent.putExtra("idDeposito", idDeposito);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final View.OnClickListener mostraSelezioneDepositi = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Lazy load: a list already set by the category listener, even an empty one, is reused
            // as is.
            if (arrayListDepositi == null) {
                try (DatabaseHandler db = new DatabaseHandler(getApplicationContext())) {
                    arrayListDepositi = caricaDepositi(db);
                }
            }
            int size = arrayListDepositi.size();
            String[] arrayCodici = new String[size];
            // arrayCodici holds descriptions in list order, so a dialog index maps straight back
            // to the same row.
            for (int x = 0; x < arrayListDepositi.size(); x++) {
                arrayCodici[x] = arrayListDepositi.get(x).getAsString("descrizione");
            }

            // With two or more deposits the user picks from a dialog, and arg1 indexes
            // arrayListDepositi.
            if (size > 1) {
                Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), arrayCodici, SelezioneDepositiActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        idDeposito = arrayListDepositi.get(arg1).getAsInteger("idDeposito");
                        depositoTxt.setText(arrayListDepositi.get(arg1).getAsString("descrizione"));
                    }
                }, true);
            }
            // A single deposit is chosen without asking; with none, nothing changes.
            if (size > 0 && size == 1) {
                idDeposito = arrayListDepositi.get(0).getAsInteger("idDeposito");
                depositoTxt.setText(arrayListDepositi.get(0).getAsString("descrizione"));
            }
        }
    };

    private final View.OnClickListener mostraSelezioneCategoria = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            String query;
            // Both queries prepend a synthetic row with idCategoriaDeposito 0, so choosing it
            // clears the filter. They list only categories that have at least one deposit; in the
            // customer branch, that deposit must be on one of the customer's site orders.
            if (idCliente == 0) {
                query = "SELECT 0 as idDitta, '--nessuna categoria--' as CategoriaDeposito, 0 as DataInserimento, 0 as DataModifica, 0 as idCategoriaDeposito, 0 as idOperatore UNION SELECT* FROM CategoriaDepositi where idDitta = " + Sessione.getIdDitta() +
                        " AND idCategoriaDeposito  IN (SELECT idCategoriaDeposito FROM Depositi WHERE idDitta = " + Sessione.getIdDitta() + ")";
            } else {
                query = "SELECT 0 as idDitta, '--nessuna categoria--' as CategoriaDeposito, 0 as DataInserimento, 0 as DataModifica, 0 as idCategoriaDeposito, 0 as idOperatore UNION SELECT* FROM CategoriaDepositi where idDitta = " + Sessione.getIdDitta() +
                        " AND idCategoriaDeposito  IN (SELECT idCategoriaDeposito from Depositi left join OrdiniPreventivi on Depositi.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo where" +
                        " Depositi.idDitta = " + Sessione.getIdDitta() +
                        " and coalesce(OrdiniPreventivi.cantiere, 0) = 1 and coalesce(OrdiniPreventivi.idAnagrafica, 0) = " + idCliente +
                        ")";
            }

            final ArrayList<ContentValues> arrayListCategorie = db.eseguiQuery(query, null);
            db.close();
            int size = arrayListCategorie.size();
            String[] arrayCodici = new String[size];
            for (int x = 0; x < arrayListCategorie.size(); x++) {
                arrayCodici[x] = arrayListCategorie.get(x).getAsString("CategoriaDeposito");
            }

            // Because the placeholder row is always returned, more than one row means at least one
            // real category exists.
            if (size > 1) {
                Utility.mostraSelezioneDialog(getString(R.string.messaggio_categoria), arrayCodici, SelezioneDepositiActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        idCategoria = arrayListCategorie.get(arg1).getAsInteger("idCategoriaDeposito");
                        categoriaTxt.setText(arrayListCategorie.get(arg1).getAsString("CategoriaDeposito"));
                        // The old deposit choice is cleared because it may not belong to the new
                        // category.
                        idDeposito = 0;
                        arrayListDepositi = caricaDepositi(db);
                        // One match is chosen at once, several prompt the user to pick, and none
                        // shows a no-deposit message.
                        if (arrayListDepositi.size() == 1) {
                            idDeposito = arrayListDepositi.get(0).getAsInteger("idDeposito");
                            depositoTxt.setText(arrayListDepositi.get(0).getAsString("descrizione"));
                        } else if (arrayListDepositi.size() > 0) {
                            depositoTxt.setText(getString(R.string.seleziona_deposito));
                        } else {
                            depositoTxt.setText(getString(R.string.nessun_deposito_disponibile_per_il_cliente_selezionato));
                        }
                    }
                }, true);
            } else {
                // With no real category the cache becomes an empty list, so a later deposit tap
                // offers nothing.
                arrayListDepositi = new ArrayList<>();
            }
        }
    };

    /**
     * Builds one of three base queries, then appends the category filter and the ordering. Each
     * base query ends inside its WHERE clause, so the appended AND joins it.
     */
    private ArrayList<ContentValues> caricaDepositi(DatabaseHandler db) {
        String query;

        String idContatto = "" + Sessione.getidContatto();

        // In every branch a deposit is dropped when it is a mobile deposit assigned to another
        // non-zero contact, unless it is also assigned to the current contact.
        if (idCliente != 0) {
            query = "select Depositi.idDeposito, Depositi.descrizione, OrdiniPreventivi.idOrdinePreventivo from Depositi left join OrdiniPreventivi on Depositi.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo where" +
                    " Depositi.idDitta = " + Sessione.getIdDitta() +
                    " and coalesce(OrdiniPreventivi.cantiere, 0) = 1 and coalesce(OrdiniPreventivi.idAnagrafica, 0) = " + idCliente+

                    " AND (Depositi.idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 AND COALESCE(idContatto, 0) <> " +
                    idContatto+" " +
                    " )" +
                    "  OR Depositi.idDeposito in (Select  COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where idContatto = " +idContatto +
                    ")" +
                    ")"

            ;
        } else {
            if(destinazioneResoCantiere){
                query = "select Depositi.idDeposito, Depositi.descrizione from Depositi left join OrdiniPreventivi on Depositi.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo where" +
                        " Depositi.idDitta = " + Sessione.getIdDitta() +
                        " and coalesce(OrdiniPreventivi.cantiere, 0) = 0 and coalesce(Depositi.idMagazzinoVerticale, 0) = 0 and (Depositi.idOrdinePreventivo is null or OrdiniPreventivi.idOrdinePreventivo is not null)" +
                        " AND (Depositi.idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 AND COALESCE(idContatto, 0) <> " +
                        idContatto+" " +
                        " )" +
                        "  OR Depositi.idDeposito in (Select  COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where idContatto = " +idContatto +
                        ")" +
                        ")"

                ;
            } else {

                query = "SELECT Depositi.idDeposito, Depositi.descrizione FROM Depositi where idDitta = " + Sessione.getIdDitta()+

                        " AND (idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 AND COALESCE(idContatto, 0) <> " +
                        idContatto+" " +
                        " )" +
                        "  OR idDeposito in (Select  COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where idContatto = " +idContatto + ")" +
                        ")";
            }

        }

        // Appended after the contact condition's closing parenthesis, so it applies to the whole
        // WHERE clause.
        if (idCategoria != 0)
        {
            query += " AND Depositi.idCategoriaDeposito = " + idCategoria;
        }
        // Sorts deposits without an order first, then by the mobile and production flags, then by
        // the number after 'n°' in the description, then by the text. For 'n°12 nord' the text
        // after 'n°' is '12 nord', its first space is at position 3, SUBSTR takes '12 ' and CAST
        // gives 12. Text that does not begin with digits casts to 0.
        query += " order by case when Depositi.idOrdinePreventivo is null then 0 else 1 end, coalesce(Depositi.mobile, 0), coalesce(Depositi.produzione, 0), CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER), Depositi.descrizione";
        return db.eseguiQuery(query, null);
    }
}
