package app.outlink.gol;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;
import java.util.ArrayList;

public class RapportinoDettaglioActivity extends GOLActivity {

    ArrayList<ContentValues> arrayListUDM = new ArrayList<ContentValues>();

    TextView textViewCodProdotto;
    AutoCompleteTextView editTextTitolo;

    CheckBox checkBoxProdotti;

    ContentValues testataRapportino;
    LinearLayout linearTuttiProdotti;

    private int idRapportino, idAttivita, idCommessa, idRapportinoDettaglio, idTipologia, idCliente;

    private int idSoggetto = 0;

    private LinearLayout linearScan = null;

    private int idProdottoInsert = 0;

    private int idFiltroCategoria = 0;

    private void _mostraSelezioneDeposito() {
        DatabaseHandler dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        // Deposits of the company that are either not tied to an order or tied to an order of this
        // client. Rows with a nonzero idMagazzinoVerticale are excluded.
        final ArrayList<ContentValues> arrayListDepositi = dbh.eseguiQuery("Select * from Depositi where idDitta=" + Sessione.getIdDitta() + " and (coalesce(idOrdinePreventivo, 0) = 0 or idOrdinePreventivo in (select idOrdinePreventivo from OrdiniPreventivi where idAnagrafica=" + idCliente + ")) and COALESCE(idMagazzinoVerticale, 0) = 0", null);
        dbh.close();
        String[] depositi = new String[arrayListDepositi.size()];
        for (int i = 0; i < arrayListDepositi.size(); i++) {
            ContentValues currentDeposito = arrayListDepositi.get(i);
            depositi[i] = currentDeposito.getAsString("descrizione");
        }

        // With more than one deposit the user must choose. Tapping the field reopens the dialog
        // until selezionaDeposito removes this listener.
        if (depositi.length > 1) {
            Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), depositi, RapportinoDettaglioActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selezionaDeposito(which, arrayListDepositi);
                }
            }, true);

            editTextTitolo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), depositi, RapportinoDettaglioActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selezionaDeposito(which, arrayListDepositi);
                        }
                    }, true);
                }
            });
        }

        // A single deposit is chosen without a dialog. With none, nothing is chosen and the
        // material list is never loaded from here.
        if (depositi.length > 0 && depositi.length == 1)
            selezionaDeposito(0, arrayListDepositi);
    }

    private void abilitaMateriale() {
        // Read on the UI thread before the task starts, because doInBackground must not touch the
        // checkbox.
        final boolean checkprodotti = checkBoxProdotti.isChecked();

        AsyncTask<Void, Integer, ArrayList<String>> asyncTask = new AsyncTask<Void, Integer, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                editTextTitolo.setEnabled(false);
                // A new detail shows a placeholder while loading. An existing one keeps its text.
                if (idRapportinoDettaglio == 0)
                    editTextTitolo.setText("loading...");
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {

                DatabaseHandler databaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);
                String condizioneProdotti = "";
                boolean listinoTrovato = false;
                boolean condizioneFiltroAttivo = false;

                // con una commessa e senza "tutti i prodotti" si filtra sui prodotti del listino
                if (idCommessa != 0 && !checkprodotti){
                    ContentValues testListino = null;
                    if (idAttivita != 0)
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idAttivita=" + idAttivita);

                    if (testListino == null){
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" + idCommessa);
                    }
                    if (testListino != null) {
                        listinoTrovato = true;
                        int idListino = testListino.getAsInteger("idListino");
                        // True only if the price list holds at least one product of the current
                        // tipologia. Otherwise no price-list filter is applied.
                        ContentValues condizione = databaseHandler.getRecord("select case when exists (select * from ListinoCorpo inner join Prodotti on ListinoCorpo.CodiceProdotto = Prodotti.CodiceProdotto where ListinoCorpo.idListino = " + idListino + " and Prodotti.idTipologiaSpesa = " + idTipologia + ") then 1 else 0 end as presentiProdotti");
                        condizioneFiltroAttivo = condizione.getAsBoolean("presentiProdotti");
                        if (condizioneFiltroAttivo) {
                            // Only products whose TipoProdotto has magazzino=1 go into the id
                            // list.
                            ArrayList<ContentValues> elencoProdotti = databaseHandler.eseguiQuery("SELECT Prodotti.idProdotto from ListinoCorpo INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE magazzino=1 and ListinoCorpo.idListino=" + idListino, null);
                            for (int idx = 0; idx < elencoProdotti.size(); idx++)
                                condizioneProdotti += elencoProdotti.get(idx).getAsInteger("idProdotto").intValue() + ",";
                        }
                    }
                }
                // Drops the trailing comma and wraps the ids. "3,7," becomes " and
                // Prodotti.idProdotto in (3,7)".
                if (!condizioneProdotti.equals("")) {
                    condizioneProdotti = condizioneProdotti.substring(0, condizioneProdotti.length() - 1);
                    condizioneProdotti = " and Prodotti.idProdotto in (" + condizioneProdotti + ")";
                }
                else if (listinoTrovato && condizioneFiltroAttivo)
                    condizioneProdotti = " and Prodotti.idProdotto in (0)";

                String condizioneCategoria = "";
                if (idFiltroCategoria != 0){
                    condizioneCategoria = " and Prodotti.idCategoria = " + idFiltroCategoria;
                }

                ArrayList<ContentValues> arrayRicerca = databaseHandler.eseguiQuery("SELECT Ditte.ricercaProdottiConDistintaBase FROM Ditte WHERE idDitta = " + Sessione.getIdDitta(), null);
                int ricercaProdottiConDistintaBase = 1;
                if (arrayRicerca.size() > 0)
                    ricercaProdottiConDistintaBase = arrayRicerca.get(0).get("ricercaProdottiConDistintaBase") != null ? arrayRicerca.get(0).getAsInteger("ricercaProdottiConDistintaBase") : 0;
                ArrayList<ContentValues> array = new ArrayList<ContentValues>();
                if (ricercaProdottiConDistintaBase == 1) {
                    // Spare parts are filtered only by category here. They reach the list only
                    // when their parent is among the listed products.
                    ArrayList<ContentValues> arrayRicambi = databaseHandler.eseguiQuery("Select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto,AssDistintaBase.idProdotto as idProdottoPadre, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti inner join AssDistintaBase on Prodotti.idProdotto=AssDistintaBase.idSottoProdotto left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where AssDistintaBase.ricambio = 1 " + condizioneCategoria, null);
                    ArrayList<ContentValues> arrayProdottiEDettagli = null;
                    if (!checkprodotti)
                        arrayProdottiEDettagli = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneProdotti + condizioneCategoria + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    else
                        arrayProdottiEDettagli = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneCategoria + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);

                    for (int i = 0; i < arrayProdottiEDettagli.size(); i++) {
                        ContentValues prodottoOrDettaglio = arrayProdottiEDettagli.get(i);
                        String idProdotto = prodottoOrDettaglio.getAsString("idProdotto");
                        array.add(prodottoOrDettaglio);
                        for (int x = 0; x < arrayRicambi.size(); x++) {
                            ContentValues prod = arrayRicambi.get(x);
                            // Each spare part is added right after every row of its parent, so it
                            // shows once per matching parent row. The row object is changed in
                            // place, and its code becomes "parent-->part".
                            if (prod.getAsString("idProdottoPadre").equals(idProdotto)) {
                                prod.put("ProdottoOriginale", prod.getAsString("CodiceProdotto") + " - " + prod.getAsString("Prodotto"));
                                prod.put("CodiceProdotto", Utility.getCodiceProdottoConAlternativi(prodottoOrDettaglio) + "-->" + Utility.getCodiceProdottoConAlternativi(prod));
                                array.add(prod);
                            }
                        }
                    }
                } else {
                    if (!checkprodotti)
                        array = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneProdotti + condizioneCategoria + "  order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    else
                        array = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneCategoria + "  order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                }
                ArrayList<String> arrayprodotti = new ArrayList<String>();
                ArrayList<ContentValues> prodottiFiltrati = new ArrayList<ContentValues>();
                // Highlighted products come from the subject's detail rows. They are used only
                // when both idAttivita and idSoggetto are set.
                if (idAttivita != 0 && idSoggetto != 0) {
                    prodottiFiltrati.addAll(databaseHandler.eseguiQuery("select distinct Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from VistaRigheDettaglioSoggetti inner join Prodotti ON VistaRigheDettaglioSoggetti.idProdotto = Prodotti.idProdotto inner join TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where VistaRigheDettaglioSoggetti.idSoggetto = " + idSoggetto + " and TipologiaSpese.Materiale = 1 order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null));
                    prodottiFiltrati.addAll(databaseHandler.eseguiQuery("select distinct Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto from VistaRigheDettaglioSoggetti inner join Prodotti ON VistaRigheDettaglioSoggetti.idProdotto = Prodotti.idProdotto inner join TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where VistaRigheDettaglioSoggetti.idSoggetto = " + idSoggetto + " and TipologiaSpese.Materiale = 1 " + condizioneCategoria, null));
                }

                // prodotti del soggetto in evidenza, marcati con (F)
                ArrayList<String> idProdottoInEvidenza = new ArrayList<String>();
                for ( int idxProdottoInEvidenza=0 ; idxProdottoInEvidenza < prodottiFiltrati.size() ; idxProdottoInEvidenza++ ) {
                    ContentValues prodottoInEvidenza = prodottiFiltrati.get(idxProdottoInEvidenza);
                    arrayprodotti.add("(F) " + prodottoInEvidenza.getAsString("idProdotto") + " - " + Utility.getCodiceProdottoConAlternativi(prodottiFiltrati.get(idxProdottoInEvidenza)) + " - " + prodottoInEvidenza.getAsString("Prodotto"));
                    // The index always equals the current size, so this appends.
                    idProdottoInEvidenza.add(idxProdottoInEvidenza, prodottoInEvidenza.getAsString("idProdotto"));
                }

                databaseHandler.close();
                int numProdotti = array.size();
                for (int i = 0; i < numProdotti; i++) {
                    ContentValues record = array.get(i);
                    // i prodotti già in evidenza non vengono ripetuti
                    if (idProdottoInEvidenza.contains(record.getAsString("idProdotto")))
                        continue;

                    // Rows with no CodiceProdotto are left out of the list.
                    if (record.get("CodiceProdotto") != null){
                        // Spare-part codes already hold "-->" and are kept as built. All other
                        // codes are rebuilt with their alternative codes.
                        String codicia = (record.getAsString("CodiceProdotto").contains("-->") ? record.getAsString("CodiceProdotto") : Utility.getCodiceProdottoConAlternativi(record));
                        arrayprodotti.add(record.getAsString("idProdotto") + " - " + codicia + " - " + record.getAsString("Prodotto"));
                    }
                }
                return arrayprodotti;
            }

            @Override
            protected void onPostExecute(final ArrayList<String> arrayListProdotti) {
                super.onPostExecute(arrayListProdotti);

                MultiFilterAdapter<String> arrayAdapterProdotti = new MultiFilterAdapter<String>(RapportinoDettaglioActivity.this, android.R.layout.simple_list_item_1, arrayListProdotti) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.list_row, null);
                        }

                        String item = this.getItem(position);
                        if (item != null) {
                            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                            if (text != null) {
                                // l'id del prodotto precede il primo "-"
                                String code = item.substring(0, item.indexOf("-"));
                                if (code.contains("(F)"))
                                    code = code.replace("(F)", "").trim();

                                // Keeps the numeric product id on the row view, since the shown
                                // text no longer contains it.
                                convertView.setTag(Integer.parseInt(code.trim()));
                                String description = item.substring(item.indexOf("-") + 2);
                                text.setText(description);
                            }
                        }
                        return convertView;
                    }
                };

                editTextTitolo.setAdapter(arrayAdapterProdotti);
                editTextTitolo.setEnabled(true);
                // The placeholder is cleared only for a new detail with no product already chosen.
                if (idRapportinoDettaglio == 0) {
                    if (idProdottoInsert == 0)
                        editTextTitolo.setText("");
                }

                // Repeats the price-list lookup, on the UI thread. The "all products" row is shown
                // only when a price list exists.
                try (DatabaseHandler databaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this)) {
                    ContentValues testListino = null;
                    if (idAttivita != 0)
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idAttivita=" + idAttivita);

                    if (testListino == null)
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" + idCommessa);

                    if (testListino != null) {
                        linearTuttiProdotti.setVisibility(View.VISIBLE);
                    }
                }
                linearScan.setVisibility(View.VISIBLE);
            }
        };

        asyncTask.execute();

        // The full list is opened by the arrow via showDropDown, not only by typing.
        editTextTitolo.setThreshold(0);
        editTextTitolo.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(RapportinoDettaglioActivity.this, android.R.drawable.arrow_down_float), null);
        editTextTitolo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // tocco sull'ultimo sesto a destra (la freccia) apre l'elenco
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Opens the list only on ACTION_UP in the rightmost sixth, where the arrow
                    // drawable sits. Integer division: width 600 gives 600 / 6 * 5 = 500, so x >
                    // 500 opens it. Returning false lets the field still take focus and place the
                    // cursor.
                    if (event.getX() > (v.getWidth() / 6) * 5) {
                        editTextTitolo.showDropDown();
                    }
                }
                return false;
            }
        });
        textViewCodProdotto.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the chosen deposit on the Rapportini row. It is also copied into testataRapportino so
     * controlloDeposito sees it without reloading.
     */
    private void selezionaDeposito(int which, ArrayList<ContentValues> arrayListDepositi) {
        Integer idDeposito = arrayListDepositi.get(which).getAsInteger("idDeposito");
        idDeposito.intValue();
        DatabaseHandler dh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        ContentValues cv = new ContentValues();
        cv.put("idDeposito", idDeposito);
        ContentValues cv1 = new ContentValues();
        cv1.put("idRapportino", idRapportino);
        dh.update(new Rapportini(),cv,cv1);
        dh.close();
        testataRapportino.put("idDeposito", idDeposito);
        // Removes the reopen listener and clears the drawables. abilitaMateriale then puts the
        // dropdown arrow back.
        editTextTitolo.setOnClickListener(null);
        editTextTitolo.setCompoundDrawables(null, null, null, null);
        abilitaMateriale();
    }

    /**
     * Always true when the session does not move stock from reports. Otherwise true only with a
     * positive idDeposito. A missing value fails on unboxing and returns false.
     */
    private boolean controlloDeposito() {
        if (Sessione.isMovimentaMagDaRapp()) {
            try {
                if (testataRapportino.getAsInteger("idDeposito") > 0) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception ex) {
                return false;
            }
        } else {
            return true;
        }
    }

    private void popolaUnitaMisura() {
        DatabaseHandler dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        // Replaces the whole list rather than adding to it.
        arrayListUDM = dbh.eseguiQuery("select * from UnitaMisura", null);
        dbh.close();
    }

}
