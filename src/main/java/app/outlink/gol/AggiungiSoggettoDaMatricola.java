/*
 * Lets the user pick a product, confirm or edit its serial number (matricola) and choose a parent
 * subject, then records a new subject under that parent. The product list comes from the Prodotti
 * table and is filtered again on every keystroke in the search box. Tapping a product opens a
 * confirmation dialog. On "yes" the chosen product, description and serial number are saved in
 * fields, and DocumentaleActivity is started in selection mode. Its result triggers salvaSoggetto,
 * which reads those fields, writes the subject, the activity link and the serial-number
 * association, and returns the new idSoggetto to the caller. The dialog must therefore always run
 * before the selection returns.
 */
package app.outlink.gol;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterArticoli;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.util.ArrayList;
import java.util.Calendar;

public class AggiungiSoggettoDaMatricola extends GOLActivity {
    private BaseAdapterArticoli adapterArticoli;
    private ArrayList<ContentValues> data;
    private EditText editCercaProdotto;
    private ListView listaMateriali;
    String testoCerca = "";
    private int idProdottoScelto = 0;
    private String matricolaScelta = "";
    private String descrizioneProdottoScelto = "";
    private int idSoggettoPadre = 0;
    private int idCliente = 0;
    private int idAttivita = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, so it already holds false while the base class's
        // onCreate runs.
        controlloLogin = false;
        super.onCreate(savedInstanceState);

        setVisualizzazionePopup(50, 7);

        setContentView(R.layout.activity_aggiungi_soggetto);

        listaMateriali = findViewById(R.id.listaMateriali);
        editCercaProdotto = findViewById(R.id.editCercaProdotto);

        // Both ids default to 0 when the caller omits them. idAttivita is later used as the where
        // value of the Attivita update, and idCliente as the idAnagrafica of the serial-number
        // row.
        idCliente = getIntent().getIntExtra("idCliente",0);
        idAttivita = getIntent().getIntExtra("idAttivita",0);

        // Loads the list once with an empty filter, so every usable product is shown before any
        // search.
        caricaMateriali();

        listaMateriali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position indexes straight into data, which is the same list the
                // adapter displays, so row i of the view is entry i of data.
                final int idProdotto = data.get(i).getAsInteger("idProdotto");
                final String descrizioneProdotto = data.get(i).getAsString("Prodotto");
                final String codiceProdotto = data.get(i).getAsString("CodiceProdotto");

                AlertDialog.Builder builder = new AlertDialog.Builder(AggiungiSoggettoDaMatricola.this);
                builder.setTitle(getString(R.string.conferma_matricola));
                builder.setMessage(getString(R.string.conferma_matricola));

                // The field starts with the product code as a suggested serial number. Whatever
                // text it holds when "yes" is pressed becomes matricolaScelta.
                final EditText input = new EditText(AggiungiSoggettoDaMatricola.this);
                input.setText(codiceProdotto);
                LinearLayout ll = new LinearLayout(AggiungiSoggettoDaMatricola.this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.addView(input);
                builder.setView(ll);

                builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // These three fields carry the choice across the DocumentaleActivity round
                        // trip. salvaSoggetto reads them only after that activity returns.
                        idProdottoScelto = idProdotto;
                        matricolaScelta = input.getText().toString();
                        descrizioneProdottoScelto = descrizioneProdotto;

                        /** In questa scherata sfrutto la solita Activity del documentale */
                        Intent intent = new Intent(AggiungiSoggettoDaMatricola.this, DocumentaleActivity.class);
                        // Request code 1 is the only code onActivityResult reacts to. SELEZIONA
                        // puts the documentale screen in selection mode for this client, and it
                        // reports the chosen subject in the idSoggetto extra.
                        intent.putExtra("SELEZIONA", true);
                        intent.putExtra("idCliente", idCliente);
                        startActivityForResult(intent, 1);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        editCercaProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change to the text reloads the list from the database, one query per
                // keystroke.
                testoCerca = charSequence.toString();
                caricaMateriali();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A cancelled selection saves nothing. A missing idSoggetto extra gives 0.
            if (resultCode == RESULT_OK) {
                idSoggettoPadre = data.getIntExtra("idSoggetto", 0);
                salvaSoggetto();
            }
        }
    }

    /**
     * Writes three records in order. First a ScadenziarioSoggetti child of idSoggettoPadre, then
     * an update pointing the current Attivita at it, then an AssMatricolaProdotto row linking
     * serial number, product and subject. It then closes the database and ends the screen with the
     * new id as its result.
     */
    private void salvaSoggetto(){
        DatabaseHandler db = new DatabaseHandler(this);
        // The parent row is read only to copy its idAnagrafica into the new subject.
        ContentValues soggettoPadre = db.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="+idSoggettoPadre);

        ContentValues values = new ContentValues();
        ScadenziarioSoggetti model = new ScadenziarioSoggetti();
        // The new subject's id comes from getProssimoId and is reused below as the activity's
        // idSoggetto, the association's idSoggetto and the returned result.
        final int idSoggetto = db.getProssimoId(model);
        values.put("idSoggetto", idSoggetto);
        values.put("idDitta", Sessione.getIdDitta());
        values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
        values.put("idOperatore", Sessione.getidContatto());
        values.put("idSoggettoPadre", idSoggettoPadre);
        // The display name joins the product description and the serial number, e.g. "Caldaia" and
        // "X12" give "Caldaia - X12".
        values.put("nome", descrizioneProdottoScelto+" - "+matricolaScelta);
        values.put("descrizione", "");
        values.put("note", "");
        values.put("coordinateGPS", "");
        // Warranty expiry and installation date are both set to the current moment, like
        // DataInserimento. Each call takes its own Calendar.
        values.put("dataScadenzaGaranzia", Utility.dataOraToNumber(Calendar.getInstance()));
        values.put("NoteGaranzia", "");
        values.put("RFID", "");
        values.put("barcode", "");
        values.put("idTestuale", "");
        values.put("dataInstallazione", Utility.dataOraToNumber(Calendar.getInstance()));
        // The subject's customer comes from the parent record. The association row below uses
        // idCliente from the intent instead.
        values.put("idAnagrafica", soggettoPadre.getAsInteger("idAnagrafica"));
        values.put("contatoreFiglio", "0");
        values.put("idProdotto", idProdottoScelto);
        db.insert(new ScadenziarioSoggetti(), values);

        // Marks the activity identified by idAttivita as linked to the new subject and flags it
        // with daSincronizzare 1.
        ContentValues where = new ContentValues();
        ContentValues extra = new ContentValues();
        extra.put("idSoggetto", idSoggetto);
        extra.put("daSincronizzare", 1);
        where.put("idAttivita", idAttivita);
        db.update(new Attivita(), extra, where);

        ContentValues assMatricola = new ContentValues();
        int idAssMatricolaProdotto = db.getProssimoId(new AssMatricolaProdotto());
        assMatricola.put("idAssMatricolaProdotto", idAssMatricolaProdotto);
        assMatricola.put("matricola", matricolaScelta);
        assMatricola.put("idSoggetto", idSoggetto);
        assMatricola.put("idProdotto", idProdottoScelto);
        // idAnagrafica here is the client passed in by the caller, not the parent's value used for
        // the subject.
        assMatricola.put("idAnagrafica", idCliente);
        assMatricola.put("idDitta", Sessione.getIdDitta());;
        assMatricola.put("daSincronizzare", 1);
        assMatricola.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
        assMatricola.put("idOperatore", Sessione.getidContatto());
        db.insert(new AssMatricolaProdotto(), assMatricola);

        db.close();

        // The caller receives the new subject id under the same idSoggetto key that
        // DocumentaleActivity uses.
        Intent intent = new Intent();
        intent.putExtra("idSoggetto", idSoggetto);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rebuilds data in place, clearing it instead of replacing it, because the adapter holds this
     * same list and only needs notifyDataSetChanged. Only products that are not suspended, are
     * usable on the map and are not excluded from search are listed, with null counting as 0. They
     * are sorted case-insensitively by name.
     */
    protected void caricaMateriali(){
        String condizioneCerca = "";
        if(!testoCerca.equals("")){
            // apici raddoppiati per non spezzare la stringa SQL
            String testoSql = testoCerca.replace("'", "''");
            // The text is matched anywhere in either the code or the name, e.g. "l'olio" becomes
            // like '%l''olio%'.
            condizioneCerca = " and (Prodotti.CodiceProdotto like '%"+testoSql+"%' or Prodotti.Prodotto like '%"+testoSql+"%') ";
        }

        if(data!=null){
            data.clear();
        }else{
            data = new ArrayList<>();
        }

        DatabaseHandler db = new DatabaseHandler(this);
        data.addAll(db.eseguiQuery("SELECT Prodotti.* FROM Prodotti where (sospeso=0 or sospeso is null) and utilizzabileSuMappa=1 and (escludiDaRicerca=0 or escludiDaRicerca is null) "+condizioneCerca+" ORDER BY lower(Prodotto)", null));
        db.close();

        if(adapterArticoli==null){
            adapterArticoli = new BaseAdapterArticoli(AggiungiSoggettoDaMatricola.this, data);
            listaMateriali.setAdapter(adapterArticoli);
        }else{
            adapterArticoli.notifyDataSetChanged();
        }
    }

    /**
     * Finishes without calling setResult, so the caller gets no result extras.
     */
    public void annulla(View v){
        finish();
    }
}
