package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.NoteClienti;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RapportinoDettaglioActivity extends GOLActivity {

    LinearLayout LinearTuttiServizi;
    TextView TextViewServizi;
    EditText editTextQuantita;
    AutoCompleteTextView editTextTitolo;
    LinearLayout linearMatricola;
    TextView textViewCodProdotto;

    private int idProdottoBarcode = 0;
    private ImageButton btn_modificaAttivita = null;
    private LinearLayout linearFiltroCategoriaProdotti = null;
    private int idDefaultCategoria = 0;
    private int idFiltroCategoria = 0;
    private ArrayList<ContentValues> arrayListCategorieProdotti = null;
    private TextView spinnerFiltroCategoriaProdotti = null;
    private int idRapportinoDettaglio;

    EditText editTextNote;

    private int idAttivita;
    private int idCommessa;
    private int idTipologia;

    CheckBox checkBoxServizi;

    private int idDeposito;
    private String depositiRiga;

    private void abilitaPulsanteModificaAttivita() {
        // INVISIBLE keeps the button's space, so the layout does not shift when no activity is
        // set.
        if (idAttivita == 0) {
            btn_modificaAttivita.setVisibility(View.INVISIBLE);
        } else {
            btn_modificaAttivita.setVisibility(View.VISIBLE);
        }
    }

    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Opens deposit management for the row and returns with request code 6. The "dati" extra holds
     * ';'-separated entries of the form "idDeposito_qta_idAssRigaRappDeposito", e.g.
     * "3_2.5_17;4_1_18".
     */
    public void apriGestioneDepositi(ContentValues values)
    {
        String quantita = editTextQuantita.getText().toString();
        Intent i = new Intent(getApplicationContext(), RigaDeposito.class);
        String dati = "";

        try(DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext())) {
            if (idAttivita != 0) {
                ContentValues cvTest = databaseHandler.getRecord("SELECT OrdiniPreventivi.idDeposito FROM Attivita " +
                        "LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo");
                if (cvTest != null)
                    cvTest.getAsString("idDeposito");
            }

            if (idRapportinoDettaglio != 0) {
                ArrayList<ContentValues> arrayListApp = databaseHandler.eseguiQuery("SELECT * from AssRigaRappDeposito where idRapportinoDettaglio = " + idRapportinoDettaglio);
                if (arrayListApp.size() > 0) {
                    for (ContentValues cv : arrayListApp) {
                        // Saved rows with a missing or empty deposit or quantity are left out of
                        // the string.
                        if (!(cv.get("idDeposito") == null || cv.getAsString("idDeposito").equals("")) && !(cv.get("qta") == null || cv.getAsString("qta").equals(""))) {
                            if (!dati.equals("")) {
                                dati += ";";
                            }
                            dati += cv.getAsString("idDeposito") + "_" + cv.getAsString("qta") + "_" + cv.getAsString("idAssRigaRappDeposito");
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }

        //se ho un deposito già gestito con righe lo utilizzo, altrimenti uso il deposito in anagrafica con la quantità della riga
        if (dati.equals("") && (depositiRiga == null || depositiRiga.equals("")))
            dati = idDeposito + "_" + quantita;
        else
        if (depositiRiga != null && !depositiRiga.equals(""))
            dati = depositiRiga;

        i.putExtra("dati", dati);
        i.putExtra("prodotto", values.getAsString("Descrizione"));
        startActivityForResult(i, 6);
    }

    /**
     * Stores the note text as a customer note linked to the activity and to the report row. A
     * blank or whitespace-only note inserts nothing.
     */
    private void inserisciNota(DatabaseHandler databaseHandler, int idRapportino) {
        String strNota = editTextNote.getText().toString();
        if (!strNota.trim().equals("")) {
            ContentValues values = new ContentValues();

            ContentValues attivita = databaseHandler.getRecord("SELECT * FROM Attivita WHERE idAttivita = " + idAttivita);
            if (attivita != null && attivita.get("idAnagrafica") != null)
                values.put("idAnagrafica", attivita.getAsString("idAnagrafica"));

            values.put("idNota", databaseHandler.getProssimoId(new NoteClienti()));
            values.put("idDitta", Sessione.getIdDitta());
            values.put("nota", strNota);
            // The default note type is used if one exists, otherwise the one with the lowest id.
            // With no note types at all, idTipoNota is left unset.
            ContentValues tipoNota = databaseHandler.getRecord("SELECT * FROM TipologiaNote where tipologiaDefault = 1");
            if (tipoNota == null)
                tipoNota = databaseHandler.getRecord("SELECT * FROM TipologiaNote order by idTipoNota");
            if (tipoNota != null)
                values.put("idTipoNota", tipoNota.getAsInteger("idTipoNota"));
            values.put("dataNota", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatoreNota", Sessione.getidContatto());
            values.put("inRilievo", 0);
            values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatore", Sessione.getidContatto());

            if (attivita != null && attivita.get("idSedeOperativa") != null && !attivita.getAsString("idSedeOperativa").equals(""))
                values.put("idSede", attivita.getAsString("idSedeOperativa"));

            if (attivita != null && attivita.get("idOrdinePreventivo") != null && !attivita.getAsString("idOrdinePreventivo").equals(""))
                values.put("idOrdinePreventivo", attivita.getAsString("idOrdinePreventivo"));

            values.put("idAttivita", idAttivita);
            values.put("daRapportino", 1);

            values.put("idRapportinoDettaglio",idRapportino);

            databaseHandler.insert(new NoteClienti(), values);
        }
    }

    /**
     * Converts a duration typed in hours into milliseconds. A '.' or ',' separates the fraction of
     * an hour. Input with no separator must be a whole number, and an empty or non-numeric string
     * makes parseInt throw NumberFormatException.
     */
    private static long qtaToLong(String quantita) {
        String[] nQuantita = null;
        if (quantita.indexOf('.') > -1)

            nQuantita = quantita.split("\\.");
        else if (quantita.contains(","))

            nQuantita = quantita.split(",");
        if (nQuantita == null)

            return 3600000 * Integer.parseInt(quantita);

        // The digits after the separator are read as a decimal fraction of an hour, not as
        // minutes, then rounded to whole minutes. So "1.5" gives 3600000 + 30 * 60000 = 5400000,
        // and "1.30" gives 1 h 18 min, not 1 h 30 min.
        int mins = (int) Math.round(60 * Double.parseDouble("0." + nQuantita[1]));
        return (long) (3600000 * Integer.parseInt(nQuantita[0])) + 60000 * mins;
    }

    /**
     * Shows the serial-number section only if at least one serial exists for the scanned product
     * that meets all of these: not disused, free or already bound to this row, not sold, and
     * purchased.
     */
    private void esistonoMatricole(DatabaseHandler databaseHandler) {
        String query = "select AssMatricolaProdotto.*  from AssMatricolaProdotto " +
                " WHERE AssMatricolaProdotto.idDitta = " + Sessione.getIdDitta() +
                " AND idProdotto =  " + idProdottoBarcode +
                " AND coalesce(inDisuso,0) = 0 " +
                " AND (idRapportinoDettaglio IS NULL or idRapportinoDettaglio = " + idRapportinoDettaglio + " ) " +
                " AND idRigaVendita IS NULL" +
                " AND idDocumentoLivello2Vendita IS NULL " +
                " AND (idRigaAcquisto IS NOT NULL OR idDocumentoLivello2Acquisto IS NOT NULL) " +
                " ORDER BY idAssMatricolaProdotto";

        ContentValues matricola = databaseHandler.getRecord(query);
        if (matricola == null) {
            // INVISIBLE keeps the section's space in the layout.
            linearMatricola.setVisibility(View.INVISIBLE);
        } else {
            linearMatricola.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog entry 0 is the empty "no filter" choice, so entry n maps to list item n - 1.
     */
    public void selezionaCategoriaProdotto(View view) {
        if (arrayListCategorieProdotti != null && arrayListCategorieProdotti.size() > 0) {
            final String[] categProdotti = new String[arrayListCategorieProdotti.size() + 1];
            //primo elemento vuoto per non effettuare il filtro
            categProdotti[0] = "";
            int index = 0;
            for (ContentValues cv : arrayListCategorieProdotti) {
                index++;
                categProdotti[index] = cv.getAsString(CategoriaProdotti.CategoriaProdotti);
            }

            Utility.mostraSelezioneDialog(getString(R.string.categoria), categProdotti, this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selected) {
                    // Any selection, including the empty one, reloads the product list with the
                    // new filter.
                    if (selected > 0) {
                        idFiltroCategoria = arrayListCategorieProdotti.get(selected - 1).getAsInteger(CategoriaProdotti.idCategoriaProdotti);
                    } else
                        idFiltroCategoria = 0;

                    spinnerFiltroCategoriaProdotti.setText(categProdotti[selected]);
                    abilitaMateriale();
                }
            });
        }
    }

    /**
     * Hidden when there is no default category. In that case the category list stays null and
     * selezionaCategoriaProdotto does nothing.
     */
    private void abilitaFiltroCategoria() {
        if (idDefaultCategoria == 0) {
            linearFiltroCategoriaProdotti.setVisibility(View.GONE);
        } else {
            linearFiltroCategoriaProdotti.setVisibility(View.VISIBLE);
            try(DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext())) {
                arrayListCategorieProdotti = databaseHandler.eseguiQuery("select idCategoriaProdotti, CategoriaProdotti from CategoriaProdotti order by CategoriaProdotti", null);
            }
            if (arrayListCategorieProdotti.size() > 0) {
                for (ContentValues cv : arrayListCategorieProdotti) {
                    if (cv.get(CategoriaProdotti.idCategoriaProdotti) != null) {
                        // Preselects the default category if it exists. If it is not found,
                        // idFiltroCategoria and the label are left unchanged.
                        if (cv.getAsInteger(CategoriaProdotti.idCategoriaProdotti) == idDefaultCategoria) {
                            idFiltroCategoria = idDefaultCategoria;
                            if (cv.get(CategoriaProdotti.CategoriaProdotti) != null) {
                                spinnerFiltroCategoriaProdotti.setText(cv.getAsString(CategoriaProdotti.CategoriaProdotti));
                            }
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads the product list for the autocomplete field on a single background thread, then fills
     * the field on the main thread.
     */
    private static class AbilitaServizio {
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ArrayList<ContentValues> arrayListProdotti = null;
        /**
         * Set once a price-list header is found. It also decides whether the services controls are
         * shown.
         */
        boolean contratto = false;


        public void executeAsync(RapportinoDettaglioActivity view) {

            // Not cancelable, so the user cannot edit the row while the list is loading. It is
            // closed in the main-thread callback.
            final ProgressDialog progressBar = new ProgressDialog(view);
            progressBar.setMax(100);
            progressBar.setMessage(view.getResources().getString(R.string.messaggio_caricamento_articoli));
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCancelable(false);
            progressBar.setIndeterminate(false);
            progressBar.show();

            exec.execute(() -> {
                try(DatabaseHandler databaseHandler = new DatabaseHandler(view)) {
                    boolean hasRecords = false;
                    String accListini = "";

                    if (view.idCommessa != 0) {
                        ContentValues listinoTestata = null;

                        // A price list tied to the activity takes precedence. The order's price
                        // list is the fallback.
                        if (view.idAttivita != 0)
                            listinoTestata = databaseHandler.getRecord("Select * from ListinoTestata where idAttivita=" + view.idAttivita);

                        if (listinoTestata == null)
                            listinoTestata = databaseHandler.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" + view.idCommessa);

                        if (listinoTestata != null) {
                            contratto = true;

                            int idListino = listinoTestata.getAsInteger("idListino");
                            ContentValues cvTest = databaseHandler.getRecord("select case when exists (select * from ListinoCorpo " +
                                    "inner join Prodotti on ListinoCorpo.CodiceProdotto = Prodotti.CodiceProdotto " +
                                    "where ListinoCorpo.idListino = " + idListino + " and Prodotti.idTipologiaSpesa = " + view.idTipologia + ") then 1 else 0 end as presentiProdotti");

                            // hasRecords is true only if the price list contains at least one
                            // product of the current expense type.
                            hasRecords = cvTest.getAsBoolean("presentiProdotti");

                            if (hasRecords) {
                                // Only products whose type is not stock-managed (magazzino 0 or
                                // NULL) enter the price-list restriction.
                                String strListino = "SELECT Prodotti.idProdotto from ListinoCorpo INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE (magazzino =0 or magazzino is NULL) AND ListinoCorpo.idListino=" + idListino;
                                ArrayList<ContentValues> arrayListListini = databaseHandler.eseguiQuery(strListino, null);

                                for (int j = 0; j < arrayListListini.size(); j++) {
                                    accListini += arrayListListini.get(j).getAsInteger("idProdotto").intValue() + ",";
                                }
                            }
                        }
                    }

                    // There are three cases. If price-list products were found, the query is
                    // restricted to them. If a contract has products of this type but none
                    // qualify, "in (0)" forces an empty result. With no contract, there is no
                    // restriction.
                    if (!accListini.equals("")) {
                        // Drops the trailing comma added after each id.
                        accListini = " and Prodotti.idProdotto in (" + accListini.substring(0, accListini.length() - 1) + ")";
                    } else if (contratto && hasRecords) {
                        // non vuoto ma valore impossibile che mi assicuri di avere complessivamente 0 record
                        accListini = " and Prodotti.idProdotto in (0)";
                    }

                    arrayListProdotti = new ArrayList<>();

                    // The price-list restriction in accListini is applied only when services are
                    // not included. The checked branch ignores it.
                    if (!view.checkBoxServizi.isChecked()) {
                        // SOLO PRODOTTI
                        arrayListProdotti = databaseHandler.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
                                "left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
                                "where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + view.idTipologia +
                                " and Prodotti.idDitta=" + Sessione.getIdDitta() + accListini + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    } else {
                        // ANCHE I SERVIZI
                        arrayListProdotti = databaseHandler.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
                                "left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
                                "where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + view.idTipologia +
                                " and Prodotti.idDitta=" + Sessione.getIdDitta() + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    }
                }

                // Views may only be touched on the main thread, so all UI work is posted to the
                // main looper.
                handler.post(() -> {
                    progressBar.cancel();

                    // If the query returned null, the dialog closes and the field keeps its
                    // previous adapter.
                    if (arrayListProdotti == null) {
                        return;
                    }

                    final int size = arrayListProdotti.size();
                    final ArrayList<String> codeAndNames = new ArrayList<>();

                    for (int i = 0; i < size; i++) {
                        // Each item is "id - code - name", with the name part added only when
                        // present. getView relies on this layout.
                        String rigaProd = arrayListProdotti.get(i).getAsInteger("idProdotto") + " - " + Utility.getCodiceProdottoConAlternativi(arrayListProdotti.get(i));

                        if (arrayListProdotti.get(i).get("Prodotto") != null && !arrayListProdotti.get(i).getAsString("Prodotto").equals("")) {
                            rigaProd += " - " + arrayListProdotti.get(i).getAsString("Prodotto");
                        }

                        codeAndNames.add(rigaProd);
                    }

                    MultiFilterAdapter adapter = new MultiFilterAdapter<String>(view, android.R.layout.simple_list_item_1, codeAndNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = convertView;
                            if (view == null) {
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                view = inflater.inflate(R.layout.list_row, null);
                            }
                            String prodotto = getItem(position);
                            if (prodotto != null) {
                                TextView tv = view.findViewById(android.R.id.text1);
                                if (tv != null) {
                                    // Takes the text before the first '-' as the product id,
                                    // removing any "(F)" marker before parsing. For "12 - AB01 -
                                    // Vite" the tag is 12 and the shown text is "AB01 - Vite".
                                    String pincoPallino = prodotto.substring(0, prodotto.indexOf("-"));
                                    if (pincoPallino.contains("(F)")) {
                                        pincoPallino = pincoPallino.replace("(F)", "").trim();
                                    }
                                    view.setTag(Integer.parseInt(pincoPallino.trim()));
                                    tv.setText(prodotto.substring(prodotto.indexOf("-") + 2));
                                }
                            }
                            return view;
                        }
                    };

                    view.editTextTitolo.setAdapter(adapter);
                    // A threshold of 0 lets the dropdown open with nothing typed.
                    view.editTextTitolo.setThreshold(0);
                    view.editTextTitolo.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view, android.R.drawable.arrow_down_float), null);
                    view.editTextTitolo.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // a tap on the right sixth (the arrow icon) opens the list
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (event.getX() > (v.getWidth() / 6) * 5) {
                                    view.editTextTitolo.showDropDown();
                                }
                            }
                            // Returning false lets the normal text-editing handling still receive
                            // the touch.
                            return false;
                        }
                    });

                    view.textViewCodProdotto.setVisibility(View.VISIBLE);

                    // The services controls are only ever made visible here, and only under a
                    // contract.
                    if (contratto) {
                        view.LinearTuttiServizi.setVisibility(View.VISIBLE);
                        view.TextViewServizi.setVisibility(View.VISIBLE);
                    }
                });
            });
        }
    }
}
