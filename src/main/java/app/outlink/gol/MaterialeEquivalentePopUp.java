/*
 * Lets the user pick a substitute material for one component row of a product's bill of materials
 * and records it as an equivalent alternative in AssDistintaBase. onCreate reads the product,
 * component, production order and list position from the launching intent. It then calls
 * selezionaTipologia to find the material expense type and caricaMateriali to fill the
 * autocomplete with matching products. Picking an entry stores its id and text in fields that
 * salva reads. salva rejects a product already in the bill, marks the original row as an
 * alternative, inserts the new row, starts a sync when online and returns the row position to the
 * caller.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.outlink.gol.tables.AssDistintaBase;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class MaterialeEquivalentePopUp extends GOLActivity {
    private AutoCompleteTextView editTextMateriali = null;
    private int idTipologia = 0;
    /**
     * Full dropdown text of the chosen substitute. Together with idMaterialeEq it stays empty or 0
     * until an item is picked, and salva treats that as no selection.
     */
    private String nomeMaterialeEq = "";
    private int idMaterialeEq = 0;
    private int idProdottoDaProdurre = 0;
    private int idSottoProdotto = 0;
    /**
     * Group label passed by the caller. salva uses it as RaggAlternativa when the original
     * component row has no group of its own.
     */
    private String nomeMaterialeCompresso = "";
    private int idOrdineProduzione = 0;
    /**
     * Sent back in the result intent so the caller can find the row that opened this popup.
     */
    private int posizioneRigaPartenza = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiale_equivalente);
        setVisualizzazionePopup(3, 2);
        String nomeP = getIntent().getStringExtra("nomeMateriale");
        idProdottoDaProdurre = getIntent().getIntExtra("idProdottoDaProdurre", 0);
        idSottoProdotto = getIntent().getIntExtra("idSottoProdotto", 0);
        nomeMaterialeCompresso = getIntent().getStringExtra("nomeMaterialeCompresso");
        idOrdineProduzione = getIntent().getIntExtra("idOrdineProduzione", 0);
        posizioneRigaPartenza = getIntent().getIntExtra("posizione", 0);

        Toast.makeText(this, nomeMaterialeCompresso, Toast.LENGTH_LONG).show();

        TextView txtNomeProdotto = (TextView) findViewById(R.id.txtNomeProdotto);
        txtNomeProdotto.setText(nomeP);
        // Both ids are needed to find the original bill-of-materials row that salva reads and
        // updates, so the popup is closed when either extra is missing or 0.
        if (idProdottoDaProdurre == 0 || idSottoProdotto == 0)
            finish();
        editTextMateriali = (AutoCompleteTextView) findViewById(R.id.editTextMateriali);
        editTextMateriali.setMaxLines(1);
        editTextMateriali.setSingleLine(true);
        editTextMateriali.setEllipsize(TextUtils.TruncateAt.END);

        // Must run before caricaMateriali, because the product query filters on idTipologia, which
        // stays 0 until this call sets it.
        selezionaTipologia();
        caricaMateriali(editTextMateriali);

        editTextMateriali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each dropdown entry starts with the product id followed by " - " (see
                // caricaMateriali), so the text before the first hyphen is the id. For example,
                // "42 - AB1 - Bolt" gives "42 ".
                String stringa = parent.getItemAtPosition(position).toString().trim();
                String idVal = stringa.substring(0, stringa.indexOf("-"));

                nomeMaterialeEq = parent.getItemAtPosition(position).toString().trim();
                // The trim removes the space before the hyphen, so parseInt receives only the
                // digits.
                idMaterialeEq = Integer.parseInt("" + idVal.trim());
            }
        });
    }

    /**
     * Stores in idTipologia the idTipologiaSpesa of the record whose TipologiaSpesa contains
     * "materiale" in one of three casings. If no record or no id is found, idTipologia is set to
     * 0, and the product list then matches only products with type 0.
     */
    public void selezionaTipologia() {
        String query = "";
        int idT = 0;

        DatabaseHandler db = new DatabaseHandler(MaterialeEquivalentePopUp.this);
        query = "select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or TipologiaSpesa like  '%materiale%' or TipologiaSpesa like  '%MATERIALE%'";
        ContentValues valP = db.getRecord(query);

        if (valP != null && valP.get("idTipologiaSpesa") != null)
            idT = valP.getAsInteger("idTipologiaSpesa");

        idTipologia = idT;

        db.close();
    }

    /**
     * Loads the products of the material type for the current company that are neither suspended
     * nor excluded from search, and turns each row into one dropdown string.
     */
    private void caricaMateriali(AutoCompleteTextView editTextMateriali) {
        int righe = 0;
        ArrayList<ContentValues> vals = null;

        DatabaseHandler db = new DatabaseHandler(MaterialeEquivalentePopUp.this);

        // The left join returns one row per alternative code. A product with two alternative codes
        // therefore appears twice, each with its own code in brackets, while a product without one
        // appears once.
        String query = "select Prodotti.CodiceProdotto, Prodotti.idProdotto, Prodotti.Prodotto, Prodotti.CodiceAbarre, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
                "left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
                "where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null)" +
                " and Prodotti.idTipologiaSpesa= " + idTipologia;

        query += " and Prodotti.idDitta=" + Sessione.getIdDitta();
        //condizione su prodottoCustomRigaOrdine
        query += " and ((Prodotti.prodottoCustomRigaOrdine is not null and Prodotti.prodottoCustomRigaOrdine = 1 " +
                "and Prodotti.idProdotto IN (SELECT idSottoProdotto FROM AssDistintaBase where idProdotto = " + idProdottoDaProdurre + ")) " +
                "or (Prodotti.prodottoCustomRigaOrdine is null or Prodotti.prodottoCustomRigaOrdine = 0))";

        query += " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo";

        vals = db.eseguiQuery(query, null);
        db.close();
        righe = vals.size();
        ArrayList<String> items = new ArrayList<String>();

        for (int a = 0; a < righe; a++) {
            String codProd = vals.get(a).getAsString("CodiceProdotto");
            // The alternative code is appended in brackets only when it is present and non-empty,
            // e.g. "AB1 (X9)".
            if (vals.get(a).get("CodiceAlternativo") != null && !vals.get(a).getAsString("CodiceAlternativo").equals("")) {
                codProd += " (" + vals.get(a).getAsString("CodiceAlternativo") + ")";
            }
            // The id must stay first and be followed by a hyphen, because onItemClick parses it
            // from the text before the first "-".
            String material = vals.get(a).getAsString("idProdotto") + " - " + codProd + " - " + vals.get(a).getAsString("Prodotto");

            if (vals.get(a).getAsString("CodiceAbarre").length() > 0)
                material = material + " - " + vals.get(a).getAsString("CodiceAbarre");

            items.add(material);
        }

        // getView inflates list_row only when there is no recycled view, then writes the item text
        // into its android.R.id.text1 view. A reused row therefore only has its text replaced.
        FilterWithSpaceAdapter<String> itemsAdapter = new FilterWithSpaceAdapter<String>(this, android.R.layout.simple_list_item_1, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_row, null);
                }

                String item = getItem(position);
                if (item != null) {
                    TextView itemView = (TextView) convertView.findViewById(android.R.id.text1);
                    if (itemView != null)
                        itemView.setText(item);
                }


                return convertView;
            }
        };
        editTextMateriali.setAdapter(itemsAdapter);
        editTextMateriali.setThreshold(0);

        editTextMateriali.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, android.R.drawable.arrow_down_float), null);

        // If clicked on drawableRight
        editTextMateriali.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release in the rightmost sixth of the field, where the arrow drawable
                    // sits, counts as a tap on the arrow. Integer division applies, so on a 600 px
                    // field 600/6*5 = 500, and any x above 500 opens the full list.
                    if (event.getX() > v.getWidth() / 6 * 5) {
                        editTextMateriali.showDropDown();
                    }
                }
                // Returning false lets the field handle the touch as usual, so focus and cursor
                // placement still work.
                return false;
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Closes without touching the database and reports RESULT_CANCELED to the caller.
     */
    public void annulla(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void salva(View v) {
        // The value 1 used for every flag set on the updated row and on the new row.
        int eqFlag = 1;
        if (idMaterialeEq == 0 || nomeMaterialeEq.length() <= 0)
            Toast.makeText(this, "Seleziona un prodotto equivalente", Toast.LENGTH_LONG).show();
        else {
            DatabaseHandler db = new DatabaseHandler(this);
            // Reads the original component row: its quantity is copied to the new row, and its
            // alternativa flag and group decide whether that row is rewritten. COALESCE turns a
            // null flag into 0.
            ContentValues valsApp = db.getRecord("SELECT idAssDistintaBase, " +
                    "COALESCE(alternativa,0) as alternativa, qta, RaggAlternativa " +
                    "FROM AssDistintaBase " +
                    "WHERE idProdotto = " + idProdottoDaProdurre + " " +
                    "AND idSottoProdotto = " + idSottoProdotto);

            Double qtaAssociata = valsApp.getAsDouble("qta");
            qtaAssociata.doubleValue();

            String raggrAlt = valsApp.getAsString("RaggAlternativa");

            boolean aggiornaAlt = false;
            boolean isValAlt = false;

            // An existing group label is kept. Without one, the caller's nomeMaterialeCompresso
            // becomes the group and the original row is marked for update, so both rows share the
            // label.
            if (raggrAlt != null && raggrAlt.length() > 0) {
                aggiornaAlt = false;
            } else {
                aggiornaAlt = true;
                raggrAlt = nomeMaterialeCompresso;
            }

            // A non-zero flag means the original row is already an alternative. A flag of 0 forces
            // the update.
            if (valsApp.getAsString("alternativa") != null) {
                if (valsApp.getAsInteger("alternativa").intValue() != 0) {
                    isValAlt = true;
                } else {
                    aggiornaAlt = true;
                }
            }

            // Looks for the chosen product among the components of the same product. Any match
            // stops the insert.
            valsApp = db.getRecord("SELECT idAssDistintaBase, alternativa, alternativaEquivalente, RaggAlternativa FROM AssDistintaBase WHERE idProdotto = " + idProdottoDaProdurre + " AND idSottoProdotto = " + idMaterialeEq);
            if (valsApp != null && valsApp.size() > 0) {

                String raggrAltAss = valsApp.getAsString("RaggAlternativa");

                // The message depends on the match. If the group matches, ignoring case, and
                // alternativaEquivalente is 1, the product is already an equivalent. Otherwise it
                // is simply already in the bill.
                if (raggrAltAss != null && raggrAltAss.compareToIgnoreCase(raggrAlt) == 0 && Integer.valueOf(1).equals(valsApp.getAsInteger("alternativaEquivalente")))
                    Utility.mostraDialog("", "Il prodotto selezionato è già un'alternativa equivalente al prodotto di origine.", this, "OK");
                else
                    Utility.mostraDialog("", "Prodotto già presente nella distinta materiale del prodotto da produrre.", this, "OK");
                db.close();
            } else {
                // The original row is skipped only when it already has a non-zero alternativa and
                // a group. For example, flag 1 with group "X" skips the update, while flag 0
                // always updates.
                if (aggiornaAlt || !isValAlt) {
                    ContentValues valori = new ContentValues();
                    ContentValues valoriChiave = new ContentValues();

                    valori.put("alternativa", eqFlag);
                    valori.put("alternativaDefault", eqFlag);
                    valori.put("RaggAlternativa", raggrAlt);
                    valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    valori.put("idOperatore", Sessione.getidContatto());
                    valori.put("daSincronizzare", eqFlag);

                    valoriChiave.put("idProdotto", idProdottoDaProdurre);
                    valoriChiave.put("idSottoProdotto", idSottoProdotto);

                    // The update is keyed on the product/component pair. It makes the original row
                    // the default alternative and flags it daSincronizzare.
                    db.update(new AssDistintaBase(), valori, valoriChiave);
                }

                ContentValues valoriApp = new ContentValues();

                // The new row's id comes from getProssimoId. It is marked daAutorizzare and linked
                // to the production order that opened the popup.
                valoriApp.put("idAssDistintaBase", db.getProssimoId(new AssDistintaBase()));
                valoriApp.put("daAutorizzare", eqFlag);
                valoriApp.put("idOrdiniProduzione", idOrdineProduzione);
                valoriApp.put("idProdotto", idProdottoDaProdurre);
                valoriApp.put("idSottoProdotto", idMaterialeEq);
                valoriApp.put("qta", qtaAssociata);
                valoriApp.put("alternativa", eqFlag);
                valoriApp.put("alternativaEquivalente", eqFlag);
                // The substitute is not the default, so the original row stays the default
                // alternative.
                valoriApp.put("alternativaDefault", 0);
                valoriApp.put("RaggAlternativa", raggrAlt);
                valoriApp.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                valoriApp.put("idOperatore", Sessione.getidContatto());
                valoriApp.put("idCreatore", Sessione.getidContatto());

                db.insert(new AssDistintaBase(), valoriApp);
                db.close();

                Toast.makeText(MaterialeEquivalentePopUp.this, "Associazione prodotto equivalente aggiunta", Toast.LENGTH_LONG).show();

                // The sync task starts only when online. Otherwise a notice is shown and the rows
                // remain only in the local database.
                if (Utility.isOnline(this)) {
                    SincronizzatoreAssDistintaBase sincronizzatoreAssDistintaBase = new SincronizzatoreAssDistintaBase(this, false);
                    sincronizzatoreAssDistintaBase.execute(new Void[0]);
                } else {
                    Toast.makeText(this, this.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                }

                // The caller receives RESULT_OK with the starting row position, so it can refresh
                // that row.
                Intent return_intent = new Intent();
                return_intent.putExtra("posizione", posizioneRigaPartenza);
                setResult(RESULT_OK, return_intent);
                finish();
            }
        }
    }
}
