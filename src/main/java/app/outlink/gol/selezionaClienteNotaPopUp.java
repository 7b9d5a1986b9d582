/*
 * Lets the user write a note for a customer and save it locally after picking a note type. A
 * background task loads the current company's customers into the autocomplete box, and picking one
 * stores its idAnagrafica in idCliente. In maintenance mode the customer field is hidden and
 * idCliente becomes the company's own anagrafica instead. salva checks that a customer and text
 * are present, asks for one of the note types allowed for the session's user type, then inserts a
 * NoteClienti row; Anagrafica instead opens NoteActivity for the chosen customer.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.NoteClienti;

import java.util.ArrayList;
import java.util.Calendar;

public class selezionaClienteNotaPopUp extends GOLActivity {

    /**
     * 0 means no customer chosen; salva and Anagrafica both refuse to go on while it stays 0.
     */
    private int idCliente = 0;
    private AutoCompleteTextView editTextCliente;
    private ArrayList<ContentValues> arrayListClienti = new ArrayList<ContentValues>();
    private EditText nuovaNota;
    /**
     * Built on the background thread by getDataFromSqlite and handed to the adapter in
     * onPostExecute; null until then.
     */
    AnagraficaRecord[] arrayClienti = null;

    private int idTipoNota = 0;
    private CheckBox ricordaNota;

    /**
     * Mirrors the checkbox as 1 or 0 and is written to ricordameloNelleProssimeAttivita on insert.
     */
    private int ricordaNotaValore = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleziona_cliente);
        setVisualizzazionePopup(5, 5);
        // Starting the task before the views are looked up still works: onPostExecute runs on the
        // main thread, which cannot happen until onCreate returns, so editTextCliente is set by
        // then.
        new LongOperation().execute();
        editTextCliente = (AutoCompleteTextView) findViewById(R.id.autoCompleteCliente);
        nuovaNota = (EditText) findViewById(R.id.nuovaNota);
        ricordaNota = (CheckBox) findViewById(R.id.ricordaNota);
        DatabaseHandler db = null;
        // If anything in this block throws, the rest of it is skipped; the handle is still closed
        // in finally and the listeners below are still attached.
        try {
            db = new DatabaseHandler(this);
            // INVISIBLE keeps the row's space in the layout; in this mode no item listener is
            // added to the box.
            if (Utility.isManutenzione(db)) {
                LinearLayout lCliente = (LinearLayout) findViewById(R.id.linearCliente);
                lCliente.setVisibility(View.INVISIBLE);
                idCliente = Utility.getIdAnagraficaDitta(db);

            } else {
                editTextCliente.setHint(getString(R.string.seleziona_cliente));
                editTextCliente
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {

                                AnagraficaRecord r = (AnagraficaRecord) parent
                                        .getItemAtPosition(position);
                                // Only the id is taken from the chosen record; typing text without
                                // picking an item leaves idCliente unchanged.
                                if (r.getValori().getAsInteger("idAnagrafica") != idCliente)
                                    idCliente = r.getValori().getAsInteger(
                                            "idAnagrafica");
                            }
                        });
            }
        } catch (Exception e) {

        } finally {
            if (db != null)
                db.close();
        }

        ricordaNota.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    ricordaNotaValore = 1;
                else
                    ricordaNotaValore = 0;
            }
        });

        editTextCliente.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editTextCliente.getText().toString().matches("")) {

                }
            }

        });
    }

    public void getDataFromSqlite() {
        DatabaseHandler db = new DatabaseHandler(this);
        // Runs off the main thread. Selects the customers (tipo 'C') linked to the session's
        // company, ordered case-insensitively by RagioneSociale; an empty result gives an empty
        // array and an empty suggestion list.
        arrayListClienti = db
                .eseguiQuery(
                        "select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica=AssDittaAnagrafica.idAnagrafica inner join Ditte on Ditte.idDitta=AssDittaAnagrafica.idDitta where Ditte.idDitta="
                                + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo = 'C' order by lower(Anagrafica.RagioneSociale)", null);
        db.close();
        int size = arrayListClienti.size();
        arrayClienti = new AnagraficaRecord[size];
        // Each row is wrapped in a record because an ArrayAdapter with simple_list_item_1 shows
        // each item through its toString.
        for (int i = 0; i < size; i++) {
            arrayClienti[i] = new AnagraficaRecord(arrayListClienti.get(i));
        }

    }

    public void salva(View v) {

        // Both conditions must hold; otherwise the else branch shows one toast for each missing
        // part, so both can appear.
        if (idCliente != 0 && !nuovaNota.getText().toString().equals("")) {
            DatabaseHandler db = new DatabaseHandler(this);
            // Only note types linked to the session's user type are offered.
            final ArrayList<ContentValues> arrayListTipiNota = db
                    .eseguiQuery(
                            "select * from AssociazioneProfiliTipoNota inner join TipologiaNote on "
                                    + "AssociazioneProfiliTipoNota.idTipologiaNota=TipologiaNote.idTipoNota where AssociazioneProfiliTipoNota.idTipoUtenza="
                                    + Sessione.getIdTipoUtenza(), null);
            db.close();

            // Filled in the same order as arrayListTipiNota, so the dialog's which index selects
            // the matching row.
            String[] tipiNota = new String[arrayListTipiNota.size()];
            for (int i = 0; i < arrayListTipiNota.size(); i++) {
                tipiNota[i] = arrayListTipiNota.get(i).getAsString("TipoNota");
            }

            // The insert happens only inside this listener, after a type is picked.
            Utility.mostraSelezioneDialog(
                    getString(R.string.utenza),
                    tipiNota, this,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            idTipoNota = arrayListTipiNota
                                    .get(which).getAsInteger(
                                            "idTipoNota");
                            DatabaseHandler db = new DatabaseHandler(
                                    selezionaClienteNotaPopUp.this);
                            ContentValues val = new ContentValues();
                            val.put("idNota", db.getProssimoId(new NoteClienti()));
                            val.put("nota", nuovaNota.getText().toString());
                            val.put("inRilievo", 0);
                            val.put("idTipoNota", idTipoNota);
                            // dataNota and DataInserimento both take the current time, each from
                            // its own Calendar instance.
                            val.put("dataNota", Utility
                                    .dataOraToNumber(Calendar
                                            .getInstance()));
                            val.put("DataInserimento", Utility
                                    .dataOraToNumber(Calendar
                                            .getInstance()));
                            val.put("idOperatore", Sessione.getidContatto());
                            val.put("idOperatoreNota", Sessione.getidContatto());
                            val.put("idAnagrafica", idCliente);
                            val.put("idDitta", Sessione.getIdDitta());
                            val.put("daSincronizzare", 1);
                            val.put("ricordameloNelleProssimeAttivita", ricordaNotaValore);

                            db.insert(new NoteClienti(), val);
                            db.close();
                            // Only the text fields are reset; idCliente keeps the last customer,
                            // so another note can be saved for it without picking again.
                            nuovaNota.setText("");
                            editTextCliente.setText("");

                            Toast.makeText(
                                    selezionaClienteNotaPopUp.this,
                                    R.string.nota_inserita,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

            );
        } else {
            if (idCliente == 0)
                Toast.makeText(this,
                        getResources().getString(R.string.selezionare_cliente),
                        Toast.LENGTH_LONG).show();
            if (nuovaNota.getText().toString().equals(""))
                Toast.makeText(this,
                        getResources().getString(R.string.scrivi_una_nota),
                        Toast.LENGTH_LONG).show();
        }
    }

    public void Anagrafica(View v) {
        if (idCliente != 0) {
            // finish only marks this popup to close, so the intent below is still started;
            // NoteActivity gets the customer id and scriviNota 1.
            selezionaClienteNotaPopUp.this.finish();
            Intent intent = new Intent(getApplicationContext(),
                    NoteActivity.class);
            intent.putExtra("idCliente", idCliente);
            intent.putExtra("scriviNota", 1);
            startActivity(intent);
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.selezionare_cliente),
                    Toast.LENGTH_LONG).show();
        }

    }

    public void chiudi(View v) {
        this.finish();
    }

    /**
     * Loads the customer list off the main thread and binds it to the autocomplete box when done;
     * the pre and progress hooks do nothing.
     */
    private class LongOperation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            getDataFromSqlite();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ArrayAdapter<AnagraficaRecord> adapterCliente = new ArrayAdapter<AnagraficaRecord>(
                    selezionaClienteNotaPopUp.this,
                    android.R.layout.simple_list_item_1, arrayClienti);
            editTextCliente.setAdapter(adapterCliente);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
