/*
 * Android screen where the user builds a material request as a list of product rows and returns
 * them to the calling screen as a result. A background loader fills the product autocomplete with
 * labels that include stock totals. Picking a label stores its product id in idProdotto. Adding a
 * row copies that id, the quantity and the description into arrayDettaglioSelezione, which the
 * list adapter shows, and then clears the id. Saving packs the rows, date, optional time and flags
 * into the result Intent. Closing while rows exist asks for confirmation and deletes attachment
 * records linked to detail positions.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import app.outlink.gol.adapters.BaseAdapterListaDettaglioOpzioniListaMateriale;
import app.outlink.gol.tables.DatabaseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows can arrive already filled from the caller through the "dettaglioSelezione" extra, and more
 * can be added here before saving or discarding.
 */
public class OpzioniListaMateriale extends GOLActivity  {
    CheckBox consegnaUnica;
    EditText editNote;
    AutoCompleteTextView editTextMateriali;
    TextView textUDM;
    GOLCalendario dataConsegnaRichiesta;
    CheckBox apprSuRichiesta;
    CheckBox tassativa;
    ListView listaDettaglioSelezione;
    TextView quantitaAggiunta, txtOraConsegna, textTime;
    EditText edtDescrizione;
    /**
     * Position given to each row added here. It starts at -1 so the first increment gives 0, and
     * it is reset to -1 when pending rows are discarded.
     */
    int contatore = -1;
    /**
     * Only index 1 is written in this class: it holds the time chosen in the delivery-time picker.
     */
    Calendar[] valori = new Calendar[2];
    BaseAdapterListaDettaglioOpzioniListaMateriale adapter;
    /**
     * Expense type id found by selezionaTipologia; it stays 0 when no matching type exists.
     */
    int idTipologia = 0;
    /**
     * Product chosen in the autocomplete; 0 means none, and aggiungiRigaRichiestaMateriale refuses
     * to add a row while it is 0.
     */
    int idProdotto= 0;
    /**
     * Backing list shared with the adapter, so adding to it and calling notifyDataSetChanged is
     * enough to refresh the list.
     */
    ArrayList<ContentValues> arrayDettaglioSelezione = new ArrayList<ContentValues>();
    boolean aggiungiRiga;
    boolean richiesteApprovate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opzioni_lista_materiale);
        setVisualizzazionePopup(10,10);
        consegnaUnica = findViewById(R.id.consegnaUnica);
        editNote = findViewById(R.id.editNote);
        dataConsegnaRichiesta = findViewById(R.id.textData);
        apprSuRichiesta = findViewById(R.id.apprSuRichiesta);
        tassativa = findViewById(R.id.tassativa);
        txtOraConsegna = findViewById(R.id.txtOraConsegna);
        listaDettaglioSelezione =  findViewById(R.id.listaDettaglioSelezione);
        textTime = findViewById(R.id.textTime);
        editTextMateriali = findViewById(R.id.editTextMateriali);
        textUDM = findViewById(R.id.textUDM);
        quantitaAggiunta = findViewById(R.id.quantitaAggiunta);
        edtDescrizione = findViewById(R.id.descrizione);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // aggiungiRiga governs whether the approval checkbox's value can reach the result in
        // salva.
        aggiungiRiga = getIntent().getBooleanExtra("aggiungiRiga",false);
        richiesteApprovate = getIntent().getBooleanExtra("richiesteApprovate",false);
        String dettaglioSelezione = getIntent().getStringExtra("dettaglioSelezione");
        Button button_salva = findViewById(R.id.button_salva);
        // With already approved requests the confirm button reads as a plain save.
        if(richiesteApprovate){
            button_salva.setText(getResources().getString(R.string.salva));
        }
        // Expected format: rows split by ';', fields by '|' as
        // idProdotto|Prodotto|Quantita|idAttivita|tipo. For example "12|Cable|3|7|2" yields one
        // row with ricambio true. Each row needs five fields or the array access throws.
        if(dettaglioSelezione !=null){
            String[] listaProdotti = dettaglioSelezione.split(";");
            String[] p ;
            for (String lp : listaProdotti){
                p = lp.split("\\|");
                ContentValues row = new ContentValues();
                row.put("Prodotto",p[1]);
                row.put("Quantita", p[2]);
                row.put("idProdotto", p[0]);
                row.put("idAttivita", p[3]);
                // ricambio is true only when the fifth field is exactly "2".
                row.put("ricambio", p[4].equals("2")? true : false);
                arrayDettaglioSelezione.add(row);
            }
            // During onCreate the adapter is still null here, so this branch creates it and binds
            // it to the list.
            if(adapter == null) { adapter = new BaseAdapterListaDettaglioOpzioniListaMateriale(this, arrayDettaglioSelezione); listaDettaglioSelezione.setAdapter(adapter); } else { adapter.notifyDataSetChanged (); }
        }
        // Default requested delivery date is tomorrow, applied below unless maintenance mode
        // leaves it blank.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE,1);
        ((TextView)findViewById(R.id.textAggiungi)).setText(getString(R.string.aggiungi).toLowerCase());
        editTextMateriali.setMaxLines(1);
        editTextMateriali.setSingleLine(true);
        editTextMateriali.setEllipsize(TextUtils.TruncateAt.END);
        selezionaTipologia();
        caricaMateriali();
        if(Utility.isManutenzione(getApplicationContext())){
            dataConsegnaRichiesta.setValue("");
        }else{
            dataConsegnaRichiesta.setValue(Utility.dataToString(cal));
        }
        // "00:00" doubles as the "no time chosen" marker; salva sends an empty oraRitorno for it.
        txtOraConsegna.setText("00:00");
        // controllaAbilitazioneMagazzino, called next, resets this checkbox's visibility according
        // to the user's profile, so its result decides what is shown.
        if(aggiungiRiga) apprSuRichiesta.setVisibility(View.VISIBLE); else  apprSuRichiesta.setVisibility(View.GONE);
        controllaAbilitazioneMagazzino();
        consegnaUnica.setVisibility(View.GONE);
        txtOraConsegna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        // Hours and minutes are zero-padded to two digits, e.g. 9 and 5 become
                        // "09:05".
                        String hrs = hourOfDay+"";
                        String mns = minute+"";
                        String oraConsegna = (hourOfDay < 10 ? "0"+hourOfDay : hrs)+":"+(minute < 10 ? "0"+minute  : mns);
                        txtOraConsegna.setText(oraConsegna);
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        valori[1] = c;
                    }
                };
                // The dialog opens on the time currently shown, parsed from the "HH:mm" text, with
                // minutes in 5-minute steps.
                CustomTimePickerDialog dialog = new CustomTimePickerDialog(OpzioniListaMateriale.this, mTimeSetListener, Integer.parseInt(txtOraConsegna.getText().toString().split(":")[0]) , Integer.parseInt(txtOraConsegna.getText().toString().split(":")[1]), true, 5);
                dialog.setTitle(getString(R.string.cambia_orario));
                dialog.show();

            }
        });
        // The two checkboxes exclude each other: checking one unchecks the other.
        consegnaUnica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    apprSuRichiesta.setChecked(false);
                }
            }
        });
        apprSuRichiesta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    consegnaUnica.setChecked(false);
                }
            }
        });
        editTextMateriali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // la voce inizia con "idProdotto - ..."
                String descrittiva = parent.getItemAtPosition(position).toString();
                descrittiva = descrittiva.trim();
                int pos = descrittiva.indexOf("-");
                String codice = descrittiva.substring(0, pos);
                idProdotto = Integer.parseInt("" + codice.trim());
                DatabaseHandler dbh = new DatabaseHandler(OpzioniListaMateriale.this);
                // Looks up the unit-of-measure code of the chosen product to show it next to the
                // quantity.
                String query = "select CodiceUDM from UnitaMisura INNER JOIN Prodotti ON Prodotti.idUDM = UnitaMisura.idUDM where idProdotto = " + idProdotto;
                ContentValues cv = dbh.getRecord(query);
                if (cv != null && cv.get("CodiceUDM") != null) {
                    textUDM.setText(cv.getAsString("CodiceUDM"));
                }
                dbh.close();
            }
        });

        // Back presses go through chiudi so pending rows trigger the same confirmation as the
        // close button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                chiudi(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(OpzioniListaMateriale.this, callback);
    }
    /**
     * Hides the approval checkbox and the time fields first, then shows them only when the current
     * contact's user type has AbilitatoSezioneMagazzino equal to 1. A missing record or null value
     * leaves them hidden.
     */
    private void controllaAbilitazioneMagazzino(){
        apprSuRichiesta.setVisibility(View.INVISIBLE);
        txtOraConsegna.setVisibility(View.INVISIBLE);
        textTime.setVisibility(View.INVISIBLE);
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        ContentValues stato = databaseHandler.getRecord("select AbilitatoSezioneMagazzino from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = "+Sessione.getidContatto());
        if(stato!=null && stato.get("AbilitatoSezioneMagazzino")!=null && stato.getAsInteger("AbilitatoSezioneMagazzino")==1){
            apprSuRichiesta.setVisibility(View.VISIBLE);
            txtOraConsegna.setVisibility(View.VISIBLE);
            textTime.setVisibility(View.VISIBLE);
        }
        databaseHandler.close();
    }
    /**
     * With no rows in the adapter it closes at once. Otherwise it asks for confirmation, and on
     * the positive button it removes FileListaMateriale rows bound to a detail position, resets
     * the counter and finishes with no result set.
     */
    public void chiudi(View v){
        if(adapter!=null && adapter.getCount()!=0){
            Utility.mostraConfermaDialog(OpzioniListaMateriale.this, getString(R.string.attenzione), getString(R.string.conferma_uscita_con_dati_non_salvati), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirmation, attachment rows tied to a detail position are deleted
                    // before closing, because the rows they belong to are being discarded.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DatabaseHandler dbh = new DatabaseHandler(getApplicationContext());
                            dbh.eseguiQuery("DELETE FROM FileListaMateriale where assPosizioneDettaglio is not null");
                            dbh.close();
                            contatore = -1;
                            finish();
                        }
                }
            });
        }
        else{
            finish();
        }
    }
    /**
     * Same flow as chiudi: with pending rows, confirmation then cleanup, otherwise an immediate
     * finish.
     */
    public void annulla(View v){
        if(adapter!=null && adapter.getCount()!=0) {
            Utility.mostraConfermaDialog(OpzioniListaMateriale.this, getString(R.string.attenzione), getString(R.string.conferma_uscita_con_dati_non_salvati), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cleanup and the reset of the counter match chiudi.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        DatabaseHandler dbh = new DatabaseHandler(getApplicationContext());
                        dbh.eseguiQuery("DELETE FROM FileListaMateriale where assPosizioneDettaglio is not null");
                        dbh.close();
                        contatore = -1;
                        finish();
                    }
                }
            });
        }
        else{
            finish();
        }
    }
    /**
     * Checks run in order: connectivity, then a date value of "0" meaning no date, then at least
     * one row. Each failure shows a toast and keeps the screen open.
     */
    public void salva(View v) {
        if(!Utility.isOnline(this)) { Toast.makeText(this, R.string.connessione_assente, Toast.LENGTH_LONG).show(); return; }
        if(dataConsegnaRichiesta.getValue().equals("0")) { Toast.makeText(this, getString(R.string.data_consegna_mancante), Toast.LENGTH_LONG).show(); return; }
        if(adapter!=null && adapter.getCount()!=0) {
            Intent intent = new Intent();
            // Checkbox states travel as 1 or 0 integers, not booleans.
            int tbUnica = consegnaUnica.isChecked()?1:0;
            int tbTassativa = tassativa.isChecked()?1:0;
            intent.putExtra("consegnaUnica",tbUnica);
            intent.putExtra("note", editNote.getText().toString());
            intent.putExtra("dataRitorno", dataConsegnaRichiesta.getValue());
            intent.putExtra("idDitta",Sessione.getIdDitta());
            intent.putExtra("tassativamente",tbTassativa);
            // The "00:00" marker becomes an empty string. Any other time is put as the
            // CharSequence returned by getText.
            if(txtOraConsegna.getText().toString().equals("00:00")) intent.putExtra("oraRitorno","");
            else intent.putExtra("oraRitorno",txtOraConsegna.getText());
            // Approval on request is sent as true only when rows are being added to an existing
            // request and the box is checked.
            if(aggiungiRiga && apprSuRichiesta.isChecked()) intent.putExtra("apprSuRichiesta",true);
            else intent.putExtra("apprSuRichiesta",false);
            ArrayList<String> listaProdotti = new ArrayList<String>();
            for(int i=0; i<adapter.getCount();i++) {
                ContentValues p = (ContentValues) adapter.getItem(i);
                // Each row is encoded as "idProdotto:Quantita:descrizione", e.g. "12:3:" for a row
                // without description, such as the preloaded ones.
                listaProdotti.add(p.getAsString("idProdotto") + ":" + p.getAsString("Quantita")+":"+ (p.getAsString("descrizione") != null ? p.getAsString("descrizione") : ""));
            }
            intent.putExtra("products",listaProdotti);
            // RESULT_OK is set only on this path; the other exits finish without a result.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else Toast.makeText(this, getString(R.string.seleziona_un_prodotto), Toast.LENGTH_LONG).show();
    }
    /**
     * Takes the record returned for types whose name contains "Materiale" in any of the three
     * listed casings and keeps its id when present.
     */
    private  void selezionaTipologia(){
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues tipologia;
        tipologia = db.getRecord("select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or TipologiaSpesa like  '%materiale%' or TipologiaSpesa like  '%MATERIALE%'");
        if (tipologia !=null && tipologia.get ("idTipologiaSpesa") !=null) {
            idTipologia = tipologia.getAsInteger("idTipologiaSpesa");
        }
        db.close();
    }
    /**
     * Starts the background loader, lets the dropdown open with no typed characters, and adds a
     * down-arrow icon.
     */
    private void caricaMateriali(){
        new AsyncCaricaMateriale().executeAsync(OpzioniListaMateriale.this);
        editTextMateriali.setThreshold(0);
        editTextMateriali.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(this,android.R.drawable.arrow_down_float),null);
        editTextMateriali.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only taps on the right sixth, where the arrow sits, open the list. With
                    // integer math a 600-pixel view gives 600/6*5 = 500, so x above 500 qualifies.
                    // Returning false lets normal text handling continue.
                    if (event.getX() > v.getWidth() / 6 * 5) {
                        editTextMateriali.showDropDown();
                    }
                }
                return false;
            }
        });
    }
    /**
     * Runs the product queries on a single background thread and hands the built adapter to the
     * main thread through a Handler on the main looper.
     */
    private static class AsyncCaricaMateriale {
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        public void executeAsync(OpzioniListaMateriale p) {
            // The progress dialog cannot be cancelled by the user; it is closed only in the
            // main-thread callback once the adapter is ready.
            final ProgressDialog progressDialog = new ProgressDialog(p);
            progressDialog.setMax(100);
            progressDialog.setMessage(p.getResources().getString(R.string.messaggio_caricamento_articoli));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            exec.execute(() -> { // attività lunga
                // try-with-resources closes the DatabaseHandler when the task ends, even on
                // exceptions.
                try (DatabaseHandler dbh = new DatabaseHandler(p)) {
                    // Sums current stock per product over every depot of the session's company;
                    // COALESCE turns a null sum into 0.
                    ArrayList<ContentValues> giacenze = dbh.eseguiQuery("select COALESCE(sum(giacenzaAttuale),0) as giacenza,MagazzinoArticoli.idProdotto from MagazzinoArticoli " +
                            "inner join Depositi on MagazzinoArticoli.idDeposito=Depositi.idDeposito and MagazzinoArticoli.idDitta=Depositi.idDitta " +
                            "where MagazzinoArticoli.idDitta=" + Sessione.getIdDitta() + " group by MagazzinoArticoli.idProdotto", null);
                    Map<String, Integer> mapGiacenze = new HashMap<String, Integer>();
                    String key = "";
                    // Stock keyed by idProdotto as a string, so lookups below use the string form
                    // of the id.
                    for (int i = 0; i < giacenze.size(); i++) mapGiacenze.put(giacenze.get(i).getAsString("idProdotto"), giacenze.get(i).getAsInteger("giacenza"));
                    // Keeps products that are not suspended and not excluded from search, and that
                    // are either stock items or purchasable non-stock items of the current
                    // company. The left join repeats a product once per alternative code.
                    ArrayList<ContentValues> listaProdotti = dbh.eseguiQuery( "select Prodotti.CodiceProdotto, Prodotti.idProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti LEFT JOIN TipoProdotto on Prodotti.idTipologia = TipoProdotto.idTipoProdotto left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and ((COALESCE(TipoProdotto.magazzino, 0) = 0 AND Prodotti.acquistabile = 1) OR TipoProdotto.magazzino = 1) and Prodotti.idDitta=" + Sessione.getIdDitta() + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    int lunghezza = listaProdotti.size();
                    ArrayList<String> prodottiPerLista = new ArrayList<String>();
                    for (int i = 0; i < lunghezza; i++) {
                        int giacenza = 0;
                        key = listaProdotti.get(i).getAsString("idProdotto");
                        // Products with no stock rows show 0.
                        if (mapGiacenze.containsKey(key)) giacenza = mapGiacenze.get(key);
                        // The label starts with the numeric id and " - ", which the item-click
                        // parser in onCreate relies on. The name part is skipped when empty, and "
                        // - G: " plus the stock total closes the label.
                        String prodottoSelect = listaProdotti.get(i).getAsInteger("idProdotto") + " - " + Utility.getCodiceProdottoConAlternativi(listaProdotti.get(i));
                        if (listaProdotti.get(i).get("Prodotto") != null && !listaProdotti.get(i).getAsString("Prodotto").equals(""))
                            prodottoSelect += " - " + listaProdotti.get(i).getAsString("Prodotto");
                        prodottiPerLista.add(prodottoSelect + " - G: " + giacenza);
                    }
                    FilterWithSpaceAdapter adapter = new FilterWithSpaceAdapter<String>(p, android.R.layout.simple_list_item_1,prodottiPerLista) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Inflates list_row only for new views; recycled views are reused and
                            // just get new text.
                            if (convertView == null) {
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                convertView = inflater.inflate(R.layout.list_row, null);
                            }
                            String item = getItem(position);
                            if (item != null) {
                                TextView text1 = convertView.findViewById(android.R.id.text1);
                                if (text1 != null) { text1.setText(item); }
                            }
                            return convertView;
                        }
                    };
                    // Widgets may only be touched on the main thread, hence the post before
                    // closing the dialog and attaching the adapter.
                    handler.post(() -> {
                        progressDialog.cancel();
                        p.editTextMateriali.setAdapter(adapter);
                    });
                }
            });
            // shutdown lets the already submitted task finish and stops the thread afterwards.
            exec.shutdown();
        }
    }

    /**
     * Time picker whose minute wheel holds step indices instead of minutes. The superclass gets
     * minute/intervalminuti as its initial value, and the callback gets the index multiplied back,
     * e.g. 35 with 5-minute steps becomes index 7 and returns 35.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {
        private TimePicker timePicker;
        private final OnTimeSetListener      callback;
        private int intervalminuti;
        private int minutoIniziale;
        /**
         * Set when the minute wheel cannot be found; then real minutes are used unscaled.
         */
        private boolean usavecchiomodo = false;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
                                      int minute, boolean is24HourView, int intervalminuti) {
            super(context, callBack, hourOfDay, minute/intervalminuti, is24HourView);
            this.intervalminuti=intervalminuti;
            this.minutoIniziale=minute;
            callback=callBack;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button reports a time, and only once onAttachedToWindow has found
            // the TimePicker.
            if (which == DialogInterface.BUTTON_POSITIVE)
                if (callback != null && timePicker != null) {
                    // clearFocus lets a value still being typed in the picker be committed before
                    // it is read.
                    timePicker.clearFocus();
                    if (!usavecchiomodo)
                        callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute()*intervalminuti);
                    else
                    {
                        callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());
                    }
                }
        }

        /**
         * Left empty so nothing from the superclass's onStop runs when the dialog stops.
         */
        @Override
        protected void onStop() {
        }
        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            super.onTimeChanged(timePicker, hour, minute);

        }
        /**
         * Finds the dialog's TimePicker and its minute NumberPicker. Before API 26 it reads the
         * ids by reflection from com.android.internal.R$id, and from API 26 on by name lookup in
         * system resources.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            try {
                NumberPicker minutePicker = null;
                if (Build.VERSION.SDK_INT < 26) {
                    Class<?> classForid = Class.forName("com.android.internal.R$id");
                    Field timePickerField = classForid.getField("timePicker");
                    timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
                    Field field = classForid.getField("minute");
                    minutePicker = (NumberPicker) timePicker.findViewById(field.getInt(null));
                } else {
                    timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
                    minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
                }
                // Without a minute wheel there is nothing to relabel, so the original minute
                // replaces the scaled index given to the constructor.
                if (minutePicker == null) { usavecchiomodo = true; timePicker.setCurrentMinute(minutoIniziale); return; }
                minutePicker.setMinValue(0);
                // With 5-minute steps the wheel runs 0..11 and shows "00", "05", … "55".
                minutePicker.setMaxValue((60 / intervalminuti) - 1);
                List<String> displayedValues = new ArrayList<String>();
                for (int i = 0; i < 60; i += intervalminuti) {
                    displayedValues.add(String.format("%02d", i));
                }
                minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The counter advances before the product check, so a row gets the value reached after this
     * increment.
     */
    public  void aggiungiRigaRichiestaMateriale(View view){
        contatore++;
        if(idProdotto == 0 ){ Toast.makeText(this, getString(R.string.seleziona_un_prodotto), Toast.LENGTH_LONG).show(); return; }
        // An empty quantity defaults to "1".
        if(quantitaAggiunta.getText().toString().equals("")) quantitaAggiunta.setText("1");
        ContentValues row =  new ContentValues();
        row.put("Prodotto", editTextMateriali.getText().toString());
        row.put("Posizione", contatore);
        row.put("Quantita", quantitaAggiunta.getText().toString());
        row.put("idProdotto", idProdotto);
        row.put("descrizione", edtDescrizione.getText().toString());
        // Starts without attachments; onActivityResult flips this flag when an attachment is
        // reported for the row's position.
        row.put("fileAllegati", false);
        arrayDettaglioSelezione.add(row);
        if(adapter == null){
            adapter = new BaseAdapterListaDettaglioOpzioniListaMateriale(this, arrayDettaglioSelezione);
            listaDettaglioSelezione.setAdapter(adapter);
        } else { adapter.notifyDataSetChanged();  }
        // Inputs and idProdotto are cleared, so the next row needs a fresh selection from the
        // list.
        quantitaAggiunta.setText("");
        editTextMateriali.setText("");
        edtDescrizione.setText("");
        idProdotto = 0;
        Toast.makeText(this, getString(R.string.prodotto_aggiunto), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        boolean allegato = false;
        if (data != null) {
            // 9999 marks a missing position. The row at the returned index is marked as having
            // attachments only when "allegato" is true.
            int position = data.getIntExtra("position", 9999);
            allegato = data.getBooleanExtra("allegato", false);
            if (position != 9999 && allegato) {
                ContentValues cv = arrayDettaglioSelezione.get(position);
                cv.put("fileAllegati", true);
            }
            // The list refreshes whenever any result data arrives, even if no row changed.
            adapter.notifyDataSetChanged();
        }
    }



}
