/*
 * Edits how one product quantity is split across deposits and hands the split back to the calling
 * activity. onCreate decodes the "dati" extra into the dati rows shown by BaseAdapterRigaDepositi,
 * and starts caricaDepositi to fill the deposit picker in the background. aggiungi appends a row
 * from the picked deposit and typed quantity. salva encodes the rows again and returns them with
 * the caller's list index. qtaMax and conPre only decide the mostraDialog flag of the result.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.outlink.gol.adapters.BaseAdapterRigaDepositi;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class RigaDeposito extends GOLActivity {

    private TextView textViewProdotto;
    private EditText editQtaIns;
    private ListView listViewDepositi;
    /**
     * Index of the caller's list item from "indiceLista", default 0, echoed after '|' in the
     * result so the caller can tell which item the split belongs to.
     */
    private Integer pos;
    /**
     * Rows with idDeposito, qta and an optional idAssRigaRappDeposito; the adapter shares this
     * list, so changes need notifyDataSetChanged to show.
     */
    private ArrayList<ContentValues> dati;
    private BaseAdapterRigaDepositi adapter;
    private Context ctx;
    private AutoCompleteTextView spinnerDepositoIns;
    /**
     * 0 until a deposit is picked from the drop-down; aggiungi uses it as it is, so a row added
     * before any pick carries idDeposito 0.
     */
    private int idDepIns = 0;
    /**
     * Raw copy of the "dati" extra, assigned only when that extra is non-empty; otherwise it stays
     * null.
     */
    private String datiStringa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riga_depositi);

        setVisualizzazionePopup(5,0);

        listViewDepositi = (ListView) findViewById(R.id.listViewDepositi);
        textViewProdotto = (TextView) findViewById(R.id.textViewProdotto);
        spinnerDepositoIns = (AutoCompleteTextView) findViewById(R.id.spinnerDepositoIns);
        editQtaIns = (EditText) findViewById(R.id.editQtaIns);

        pos = getIntent().getIntExtra("indiceLista", 0);

        dati = new ArrayList<ContentValues>();

        ctx = getApplicationContext();

        // Signed decimal input, so quantities such as -1.5 can be typed.
        editQtaIns.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The "dati" extra holds entries separated by ';', each written as idDeposito_qta with an
        // optional _idAssRigaRappDeposito. For example, "3_2.5;7_1_41" gives two rows, the second
        // linked to 41. A trailing ';' adds no row, but an entry without '_' throws. An entry with
        // nothing after '_', as in "5_", gives a row with an empty quantity.
        if (getIntent().getStringExtra("dati") != null && !getIntent().getStringExtra("dati").equals("")) {
            for (String s : getIntent().getStringExtra("dati").split(";")) {
                datiStringa = getIntent().getStringExtra("dati");
                ContentValues cv = new ContentValues();

                cv.put("idDeposito", s.split("_")[0]);
                // The -1 limit keeps a trailing empty part: "5_" splits to "5" and "", whereas the
                // default split drops it and index 1 would be out of range.
                cv.put("qta", s.split("_", -1)[1]);

                if (s.split("_").length > 2)
                    cv.put("idAssRigaRappDeposito", s.split("_")[2]);

                dati.add(cv);
            }
        }

        //Se ho come dato il prodotto, lo inserisco
        if (getIntent().getStringExtra("prodotto") != null && !getIntent().getStringExtra("prodotto").equals(""))
        {
            String prodotto = "Prodotto: " + getIntent().getStringExtra("prodotto");
            textViewProdotto.setText(prodotto);
        }

        if (adapter == null) {
            adapter = new BaseAdapterRigaDepositi(RigaDeposito.this, dati);
            listViewDepositi.setAdapter(adapter);
        }

        spinnerDepositoIns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag of the chosen row view is the deposit id that getView took from the text
                // before the first '-'.
                idDepIns = Integer.parseInt(view.getTag().toString());
            }
        });

        caricaDepositi();

    }

    public void salva(View view) {

        // Rebuilds the same format as the "dati" extra, with every entry ending in ';'. A row with
        // an empty quantity is left out, since "3_;" could not be read back.
        String res = "";

        for (ContentValues cv : dati) {
            if (cv.getAsString("qta").equals(""))
                continue;
            res += cv.getAsString("idDeposito") + "_" + cv.getAsString("qta");

            if (cv.get("idAssRigaRappDeposito") != null && !cv.getAsString("idAssRigaRappDeposito").equals("")) {
                res += "_" + cv.getAsString("idAssRigaRappDeposito");
            }

            res += ";";
        }

        boolean mostraDialog = false;

        // Only a numeric qtaMax below 0 is considered; a qtaMax that is not a number makes
        // parseDouble throw. conPre "P" sets the flag, "C" clears it, and any other value or none
        // sets it and finishes here.
        if (getIntent().getStringExtra("qtaMax") != null &&
                0 > Double.parseDouble(getIntent().getStringExtra("qtaMax"))) {
            if (getIntent().getStringExtra("conPre") != null &&
                    getIntent().getStringExtra("conPre").equals("P")) {
                mostraDialog = true;
            } else if (getIntent().getStringExtra("conPre") != null &&
                    getIntent().getStringExtra("conPre").equals("C")) {
                mostraDialog = false;
            } else {
                mostraDialog = true;
                Intent i = new Intent();
                i.putExtra("mostraDialog", true);
                setResult(RESULT_OK, i);
                // finish does not leave the method, so the code below still runs and its setResult
                // replaces this result with one that also carries data.
                finish();
            }
        }

        Intent i = new Intent();
        // The caller gets the rows and the index joined by '|', for example "3_2.5;7_1_41;|4".
        i.putExtra("data", res + "|" + pos);
        i.putExtra("mostraDialog", mostraDialog);
        setResult(RESULT_OK, i);
        finish();

    }

    /**
     * Closes without setResult, so the caller sees RESULT_CANCELED and no data.
     */
    public void chiudi(View view) {
        finish();
    }

    public void aggiungi(View view) {

        ContentValues cv = new ContentValues();
        // The quantity is stored as raw text and may be empty. Rows added here carry no
        // idAssRigaRappDeposito, so salva writes them as two-part entries, or leaves them out when
        // the quantity is empty.
        cv.put("idDeposito", idDepIns);
        cv.put("qta", editQtaIns.getText().toString());
        dati.add(cv);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the deposit names off the main thread. The field is first disabled with a loading
     * hint, then the query fills depositi in doInBackground, and onPostExecute attaches the
     * adapter and re-enables the field.
     */
    private void caricaDepositi() {

        final ArrayList<String> depositi = new ArrayList<String>();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                spinnerDepositoIns.setEnabled(false);
                spinnerDepositoIns.setHint("Loading...");
            }

            @Override
            protected Void doInBackground(Void... params) {

                DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());

                // Lists the current company's deposits, treating null obsoleto or cespite as not
                // set. Deposits without idOrdinePreventivo come first, then non-mobile and
                // non-production ones. Order-linked deposits are then sorted by the number after
                // 'n°' in the description, so "Cantiere n°12 nord" and "Cantiere n°12" sort as 12.
                String query = "SELECT idDeposito, Descrizione FROM Depositi where idDitta = " + Sessione.getIdDitta() + " AND (obsoleto <> 1 or obsoleto is null) AND (cespite <> 1 or cespite is null) " +
                        " order by case when idOrdinePreventivo is null then 0 else 1 end, coalesce(mobile, 0), coalesce(produzione, 0), " +
                        " CASE " +
                        "     WHEN idOrdinePreventivo IS NULL THEN 0 " +
                        "     ELSE CAST (SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2, INSTR(SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER) " +
                        " END, " +
                        " descrizione";

                ArrayList<ContentValues> dati = dbHandler.eseguiQuery(query);

                for (int i = 0; i < dati.size(); i++) {
                    ContentValues cv = dati.get(i);
                    // Each entry is "id - descrizione"; getView splits it back at the first '-'.
                    depositi.add(cv.getAsString("idDeposito") + " - " + cv.getAsString("descrizione"));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                FilterWithSpaceAdapter adapter = new FilterWithSpaceAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, depositi) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.list_row, null);
                        }

                        String item = getItem(position);
                        if (item != null) {
                            TextView myTextView = (TextView) convertView.findViewById(android.R.id.text1);

                            if (myTextView != null) {
                                // For "12 - Main" the tag becomes 12 and the text "Main". A
                                // description holding '-' still works since only the first '-' is
                                // used, but the text before it must parse as an integer.
                                convertView.setTag(Integer.parseInt(item.substring(0, item.indexOf("-")).trim()));
                                myTextView.setText(item.substring(item.indexOf("-") + 2));
                            }
                        }
                        return convertView;
                    }
                };

                spinnerDepositoIns.setEnabled(true);
                spinnerDepositoIns.setHint(R.string.deposito);
                spinnerDepositoIns.setAdapter(adapter);
                spinnerDepositoIns.setThreshold(0);

                spinnerDepositoIns.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.arrow_down_float), null);

                spinnerDepositoIns.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only a tap released over the rightmost sixth, where the arrow drawable
                        // sits, opens the list; with width 600 that means x above 500. Returning
                        // false lets the field handle the touch as usual.
                        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > (v.getWidth() / 6) * 5) {
                            spinnerDepositoIns.showDropDown();
                        }
                        return false;
                    }
                });
            }
        }.execute();
    }

    /**
     * Returns the raw "dati" extra kept in onCreate, or null when it was absent or empty, unless
     * replaced through setDatiStringa.
     */
    public String getDatiStringa() {
        return datiStringa;
    }

    public void setDatiStringa(String datiStringa) {
        this.datiStringa = datiStringa;
    }

}
