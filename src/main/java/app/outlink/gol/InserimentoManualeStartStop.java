/*
 * Lets the operator enter start/stop time intervals by hand for one activity, as work or as
 * travel, and lists the closed intervals not yet attached to a report. onCreate reads the launch
 * extras and the company flags, pre-fills the date and times, wires the pickers and loads the
 * list. salva validates the input and hands off to _eseguiSalva, which inserts a StartStop row
 * (plus a StartStopViaggi row with timezone offsets for travel), stores its duration and reloads
 * the list through caricaRighe. The fields anno/mese/giorno and the two time text views are the
 * state shared by pickers and saving, and each save moves the start to the previous end so
 * intervals chain. On leaving, the screen either offers to create a report or recalculates the
 * report's automatic rows and opens the time-rule screen when the activity's order has rules.
 */
package app.outlink.gol;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterGestioneRigheStartStop;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class InserimentoManualeStartStop extends GOLActivity
{
    /**
     * Type selectors kept mutually exclusive by their listeners: checking one unchecks the other,
     * but unchecking leaves both clear, which _eseguiSalva rejects with a toast.
     */
    private CheckBox checkTravel, checkWork;
    private TextView txtDataInizio, txtOraInizio, txtOraFine;
    TextView fusoPartenza, fusoArrivo, buttonCambiaFusi;
    Button button_applica, button_termina;
    /**
     * Written at index 1 by both time pickers with today's date and the chosen hour and minute.
     */
    Calendar[] valori = new Calendar[2];
    /**
     * Set to true after each insert in _eseguiSalva.
     */
    boolean almenoUnInserimento = false;
    /**
     * arrotondamento is the minute step of the custom time pickers, 15 unless the intent supplies
     * another value.
     */
    private int idAttivita,arrotondamento;
    private ArrayList<ContentValues> data = null;
    private BaseAdapterGestioneRigheStartStop adapter = null;
    ListView listaRigheStartStop;
    /**
     * 1 when opened to edit existing intervals: Apply is shown instead of Finish, and chiudi skips
     * the report-creation question.
     */
    int arrivoDaModifica = 0;
    int idRapportino = 0;
    int idAnagrafica = 0;
    String dataRapportino = "";
    /**
     * Timezone labels in the form built by loadAllTimeZone, such as "Rome, UTC+1"; fusoDefault
     * holds the Rome entry.
     */
    String fusoDefault = "", fusoInizio = "", fusoFine = "";
    /**
     * True only when the company row has gestioneFusoOrario = 1; enables the departure/arrival
     * timezone controls for travel.
     */
    Boolean gestioneFusiOrari = false;


    private DatePickerDialog.OnDateSetListener mDateSetListener = null;
    private DatePickerDialog datapicker = null;
    /**
     * Selected start date; mese is zero-based as in Calendar, so 0 is January.
     */
    private int anno = 0, mese = 0, giorno = 0;

    /**
     * position is sent back to the caller when getResult is 1.
     */
    private int position = 0, getResult = 0;
    /**
     * Maps the part of each timezone ID before its first slash to the "City, UTC±N" labels under
     * it; filled only when timezones are managed.
     */
    private HashMap<String, ArrayList<String>> mappaTimeZone= new HashMap<>();
    private boolean usaOreViaggioTestata = false;

    /**
     * Reads the launch extras, applies the company flags to the layout, presets the date, times
     * and timezone labels, wires the pickers and the delete-on-tap list, then loads the rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inserimento_manuale_startstop);

        setVisualizzazionePopup(24, 4);

        checkTravel = findViewById(R.id.checkTravel);
        checkWork = findViewById(R.id.checkWork);
        txtDataInizio = findViewById(R.id.txtDataInizio);
        txtOraInizio = findViewById(R.id.txtOraInizio);
        txtOraFine = findViewById(R.id.txtOraFine);
        listaRigheStartStop = findViewById(R.id.listaRigheStartStop);
        button_applica = findViewById(R.id.button_applica);
        button_termina = findViewById(R.id.button_termina);
        fusoPartenza = findViewById(R.id.fusoPartenza);
        fusoArrivo = findViewById(R.id.fusoArrivo);
        buttonCambiaFusi = findViewById(R.id.buttonCambiaFusi);
        // idAttivita 0 means no activity, in which case ricaricaPaginaGestioneFasceOrarie returns
        // at once; dataRapportino is only forwarded to the rule screen.
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        arrotondamento = getIntent().getIntExtra("arrotondamento", 15);
        arrivoDaModifica = getIntent().getIntExtra("arrivoDaModifica", 0);
        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        idAnagrafica = getIntent().getIntExtra("idAnagrafica", 0);
        dataRapportino = getIntent().getStringExtra("dataRapportino");
        position = getIntent().getIntExtra("position",0);
        getResult = getIntent().getIntExtra("getResult",0);
        usaOreViaggioTestata = getIntent().getBooleanExtra("usaOreViaggioTestata",false);

        DatabaseHandler database = new DatabaseHandler(this);

        // A missing company row or null columns leave timezones off and the type selector visible.
        ContentValues ditta = database.getRecord("select gestioneFusoOrario, startStopViaggi from Ditte where idDitta = " + Sessione.getIdDitta());

        if (ditta != null){
            if (ditta.get("gestioneFusoOrario") != null) {
                if (ditta.getAsInteger("gestioneFusoOrario") == 1) gestioneFusiOrari = true;
            }

            if (ditta.get("startStopViaggi") != null) {
                // When travel start/stop is disabled for the company the work/travel selector is
                // hidden, so only the default work type can be saved.
                if (!ditta.getAsBoolean("startStopViaggi")){
                    findViewById(R.id.linearSelezioneTipo).setVisibility(View.GONE);
                    findViewById(R.id.separatore2).setVisibility(View.GONE);
                }
            }
        }

        database.close();

        if(gestioneFusiOrari){
            loadAllTimeZone();
            // Europe/Rome is filed under "Europe"; the loop keeps the last label starting with
            // Rome, for example "Rome, UTC+1", as default for both departure and arrival.
            ArrayList<String> elencoLLetterale = mappaTimeZone.get("Europe");

            if(elencoLLetterale.size() > 0){
                for(int i = 0; i < elencoLLetterale.size(); i++){
                    if(elencoLLetterale.get(i).startsWith("Rome")){
                        fusoDefault = elencoLLetterale.get(i);
                        fusoPartenza.setText(fusoDefault);
                        fusoArrivo.setText(fusoDefault);
                    }
                }
            }
        }else{
            fusoPartenza.setVisibility(View.GONE);
            fusoArrivo.setVisibility(View.GONE);
            buttonCambiaFusi.setVisibility(View.GONE);
        }

        // Edit mode shows Apply (applicaModifiche); otherwise Finish (chiudi) is shown.
        if(arrivoDaModifica == 1){
            button_applica.setVisibility(View.VISIBLE);
            button_termina.setVisibility(View.GONE);
        }else{
            button_applica.setVisibility(View.GONE);
            button_termina.setVisibility(View.VISIBLE);
        }

        Calendar ora = Calendar.getInstance();
        int oraCorrente = ora.get(Calendar.HOUR_OF_DAY), minutoCorrente = ora.get(Calendar.MINUTE);

        // Checked before the listeners below are attached, so this triggers none of their
        // visibility changes.
        checkWork.setChecked(true);

        // Start is the current time and end one hour later, both formatted by the utility with a
        // 5-minute step; at 9:xx the end hour passed is 10.
        txtOraInizio.setText(Utility.arrotondaValoriString(5,oraCorrente,minutoCorrente, true, null));
        txtOraFine.setText(Utility.arrotondaValoriString(5, oraCorrente + 1, minutoCorrente, false, null));

        checkWork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a check acts: it clears the travel box and hides the timezone controls;
                // unchecking changes nothing.
                if(isChecked) {
                    checkTravel.setChecked(false);
                    fusoPartenza.setVisibility(View.GONE);
                    fusoArrivo.setVisibility(View.GONE);
                    buttonCambiaFusi.setVisibility(View.GONE);
                }
            }
        });

        checkTravel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    checkWork.setChecked(false);
                    // Timezone controls appear for travel only when the company manages timezones.
                    if (gestioneFusiOrari) {
                        fusoPartenza.setVisibility(View.VISIBLE);
                        fusoArrivo.setVisibility(View.VISIBLE);
                        buttonCambiaFusi.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Date defaults to today; the dialog is built once with it, and each pick updates
        // anno/mese/giorno and the label.
        final Calendar dataOggi = Calendar.getInstance();
        anno = dataOggi.get(Calendar.YEAR);
        mese = dataOggi.get(Calendar.MONTH);
        giorno = dataOggi.get(Calendar.DAY_OF_MONTH);
        _aggiornaDataInizio();

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, final int year, int month, int dayOfMonth) {
                anno = year;
                mese = month;
                giorno = dayOfMonth;
                _aggiornaDataInizio();
            }
        };
        datapicker = new DatePickerDialog(this, mDateSetListener, anno, mese, giorno);

        txtDataInizio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datapicker.show();
            }
        });

        txtOraInizio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the shown start time split on ':', so the text is expected
                // in HH:mm form.
                CustomTimePickerDialog timeEdit = new CustomTimePickerDialog(InserimentoManualeStartStop.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String ore = "" + hourOfDay;
                        String minuti = "" + minute;
                        // Zero-pads both parts, so 9 and 5 become "09:05".
                        String valore = (hourOfDay < 10 ? ("0" + ore) : ore) + ":" + (minute < 10 ? ("0" + minuti) : minuti);
                        txtOraInizio.setText(valore);

                        Calendar valore2 = Calendar.getInstance();
                        valore2.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        valore2.set(Calendar.MINUTE, minute);

                        valori[1] = valore2;
                    }
                }, Integer.parseInt(txtOraInizio.getText().toString().split(":")[0]), Integer.parseInt(txtOraInizio.getText().toString().split(":")[1]), true, arrotondamento);
                timeEdit.setTitle(getString(R.string.cambia_orario));
                timeEdit.show();
            }
        });

        txtOraFine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a save the end field is empty, so the picker opens at the start time;
                // otherwise at the current end time.
                int ore = Integer.parseInt(txtOraInizio.getText().toString().split(":")[0]);
                int minuti = Integer.parseInt(txtOraInizio.getText().toString().split(":")[1]);
                if(!txtOraFine.getText().toString().equals("")){
                    ore = Integer.parseInt(txtOraFine.getText().toString().split(":")[0]);
                    minuti = Integer.parseInt(txtOraFine.getText().toString().split(":")[1]);
                }
                CustomTimePickerDialog timeEdit = new CustomTimePickerDialog(InserimentoManualeStartStop.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String ore = "" + hourOfDay;
                        String minuti = "" + minute;
                        String valore = (hourOfDay < 10 ? ("0" + ore) : ore) + ":" + (minute < 10 ? ("0" + minuti) : minuti);
                        txtOraFine.setText(valore);

                        Calendar valore2 = Calendar.getInstance();
                        valore2.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        valore2.set(Calendar.MINUTE, minute);

                        valori[1] = valore2;

                    }
                }, ore, minuti, true, arrotondamento);
                timeEdit.setTitle(getString(R.string.cambia_orario));
                timeEdit.show();
            }
        });

        listaRigheStartStop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows carrying an idStartStop can be deleted; confirming removes the
                // StartStop row and any linked StartStopViaggi row, then reloads the list.
                ContentValues item = (ContentValues) listaRigheStartStop.getItemAtPosition(position);
                if (item.containsKey("idStartStop")) {
                    final int idStartStop = item.getAsInteger("idStartStop");
                    Utility.mostraConfermaDialog(InserimentoManualeStartStop.this,
                            InserimentoManualeStartStop.this.getString(R.string.attenzione),
                            InserimentoManualeStartStop.this.getString(R.string.elimina) + "?",
                            InserimentoManualeStartStop.this.getString(R.string.si),
                            InserimentoManualeStartStop.this.getString(R.string.no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        DatabaseHandler db = new DatabaseHandler(InserimentoManualeStartStop.this);
                                        db.getReadableDatabase().execSQL("delete from StartStop where idStartStop = " + idStartStop);
                                        db.getReadableDatabase().execSQL("delete from StartStopViaggi where idStartStop = " + idStartStop);
                                        db.close();
                                        caricaRighe();
                                    }
                                }
                            });
                }
            }
        });

        // Cleared so that caricaRighe creates and attaches the adapter on this first load.
        adapter = null;
        caricaRighe();
    }

    /**
     * Writes the selected date as dd/MM/yyyy; since mese is zero-based, mese < 9 is the same test
     * as month < 10, so mese 8 prints "09".
     */
    private void _aggiornaDataInizio() {
        String d = "" + giorno;
        String m = "" + (mese + 1);
        txtDataInizio.setText(new StringBuilder()
                .append(giorno < 10 ? "0" + d : d).append("/")
                .append(mese < 9 ? "0" + m : m).append("/")
                .append(anno));
    }

    /**
     * Reloads the activity's closed intervals that are not yet attached to a report, in start
     * order, into the same list object the adapter holds, so notifyDataSetChanged is enough after
     * the first load.
     */
    private void caricaRighe() {
        DatabaseHandler database = new DatabaseHandler(this);
        if (data != null) data.clear();
        else data = new ArrayList<>();

        // The constant columns checked and nascondiTasti are 1 on every row handed to the adapter.
        data.addAll(database.eseguiQuery("select *,1 as checked,1 as nascondiTasti from StartStop" + " where idAttivita = " + idAttivita + " and idRapportino is null and oraStop is not null order by oraStart asc"));

        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                ContentValues item = data.get(i);
                // A row counts as travel (tipoViaggio 1) when a StartStopViaggi row references it,
                // and its departure and arrival labels are then copied onto the item; otherwise
                // tipoViaggio is 0.
                ContentValues viaggio = database.getRecord("select * from StartStopViaggi where idStartStop = " + data.get(i).getAsInteger("idStartStop"));
                if (viaggio != null) {
                    item.put("tipoViaggio",1);
                    item.put("cittaStart",viaggio.getAsString("cittaStart"));
                    item.put("cittaStop",viaggio.getAsString("cittaStop"));
                }else{
                    item.put("tipoViaggio",0);
                }
            }
        }

        // The adapter is created only once; later calls just refresh it.
        if (adapter == null) {
            adapter = new BaseAdapterGestioneRigheStartStop(this, data);
            listaRigheStartStop.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        database.close();
    }

    /**
     * Apply button handler in edit mode: runs the recalculation and rule step, and when the caller
     * asked for a result returns the list position with RESULT_OK before closing.
     */
    public void applicaModifiche(View view){
        ricaricaPaginaGestioneFasceOrarie();
        if(getResult == 1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("position",position);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
        finish();
    }

    /**
     * Opens the timezone chooser with the current labels; its answer comes back to
     * onActivityResult under request code 1.
     */
    public void cambiaFusiOrari(View view){
        Intent intent = new Intent(this,CambiaFusiOrari.class);
        intent.putExtra("fusoInizio", fusoPartenza.getText().toString());
        intent.putExtra("fusoFine", fusoArrivo.getText().toString());
        startActivityForResult(intent, 1);
    }

    /**
     * Finish handler. In new-entry mode it asks whether to create a report, starts that flow on
     * yes and closes on either answer; in edit mode it runs the recalculation and rule step first.
     */
    public void chiudi(View view){
        if(arrivoDaModifica == 0){
            Utility.mostraConfermaDialog(this,getResources().getString(R.string.attenzione),getResources().getString(R.string.creazione_rapportino),
                    getResources().getString(R.string.si),getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE){
                        creaNuovoRapportino();
                        finish();
                    }else{
                        finish();
                    }
                }
            });
        }else{
            ricaricaPaginaGestioneFasceOrarie();
            finish();
        }
    }

    /**
     * Does nothing without an activity. With a report it first rebuilds the report's automatic
     * rows, then opens GestioneRegoleOrarieStartStop only when the activity has a nonzero order,
     * that order has a RegoleOrarieServiziTestate row, and at least one closed interval is still
     * unattached.
     */
    private void ricaricaPaginaGestioneFasceOrarie() {
        if(idAttivita == 0) return;

        DatabaseHandler database = new DatabaseHandler(this);

        if(idRapportino != 0) {
            ricalcolaRigheAutomatiche();
        }

        // coalesce turns a null order into 0, so the check below treats both as not linked.
        ContentValues attivita = database.getRecord("select coalesce(idOrdinePreventivo,0) as idOrdinePreventivo,idOrdinePreventivoDettaglio from Attivita where idAttivita = " + idAttivita);
        //se l'attività è legata ad un preventivo...
        if (attivita != null && attivita.get("idOrdinePreventivo") != null && attivita.getAsInteger("idOrdinePreventivo") != 0) {
            ContentValues riga = database.getRecord("select * from RegoleOrarieServiziTestate where idOrdinePreventivo = " + attivita.getAsInteger("idOrdinePreventivo"));
            //...e con delle regole orarie
            if (riga != null) {
                ContentValues start_stop = database.getRecord("select * from StartStop where idAttivita = " + idAttivita + " and idRapportino is null and oraStop is not null");
                //...e ancora da calcolare
                if (start_stop != null) {
                    Intent intent = new Intent(this, GestioneRegoleOrarieStartStop.class);
                    intent.putExtra("idAttivita", idAttivita);
                    intent.putExtra("idOrdinePreventivo", attivita.getAsInteger("idOrdinePreventivo"));
                    intent.putExtra("idOrdinePreventivoDettaglio", attivita.getAsInteger("idOrdinePreventivoDettaglio"));
                    intent.putExtra("dataRapportino", dataRapportino);
                    intent.putExtra("idRapportino", idRapportino);
                    intent.putExtra("idAnagrafica", idAnagrafica);
                    startActivity(intent);
                }
            }
        }
        database.close();
    }

    /**
     * Recomputes the report's travel hours from the unattached travel intervals, stores them in
     * Rapportini.oreViaggio, then has RapportiniDettaglio regenerate the automatic detail rows
     * from the operator's default hourly cost and the report's distance.
     */
    private void ricalcolaRigheAutomatiche(){
        DatabaseHandler database = new DatabaseHandler(this);

        //DATI CONTATTI
        double costoOra = 0;
        int idDettaglioEscluso = 0;
        // The contact is the session operator; below, only whether this row exists is used.
        final ContentValues righeContatti = database.getRecord("select Contatti.*,TipologiaSpese.Lavoro from Contatti left join TipologiaSpese on Contatti.idTipologiaDefault=TipologiaSpese.idTipologiaSpesa where idContatto=" + Sessione.getidContatto());

        // costoOra stays 0 when the contact or its default hour classification cost is missing.
        // idDettaglioEscluso is always 0.
        if (righeContatti != null) {

            ContentValues costi = database.getRecord("select * from assContattiCostiClassificazioneOre inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre where assContattiCostiClassificazioneOre.idDitta=" + Sessione.getIdDitta() + " and ClassificazioneOre.orarioDefault=1 and assContattiCostiClassificazioneOre.idContatto=" + Sessione.getidContatto());
            // The cost comes from the operator's cost row for the company's default hour
            // classification.
            if (costi != null) costoOra = costi.getAsDouble("costo");
        }

        //RIGHE RAPPORTINO
        final RapportiniDettaglio rapportino = new RapportiniDettaglio();

        //Elenco start/stop
        final ArrayList<ContentValues> elencoStartStop = new ArrayList<>();

        elencoStartStop.addAll(database.eseguiQuery("select *,1 as checked,1 as nascondiTasti from StartStop"
                + " where idAttivita = " + idAttivita + " and idRapportino is null and oraStop is not null order by valorePerStampaStart asc"));



        if (elencoStartStop.size() > 0) {
            for (int i = 0; i < elencoStartStop.size(); i++) {
                ContentValues item = elencoStartStop.get(i);
                ContentValues viaggio = database.getRecord("select * from StartStopViaggi where idStartStop = " + elencoStartStop.get(i).getAsInteger("idStartStop"));
                if (viaggio != null) {
                    item.put("tipoViaggio", 1);
                } else {
                    item.put("tipoViaggio", 0);
                }
            }
        }


        // Sums durataMinuti over travel rows only, for example 50 + 45 = 95 minutes.
        int minuti = 0;
        if (elencoStartStop.size() > 0) {
            for (int i = 0; i < elencoStartStop.size(); i++){
                if (elencoStartStop.get(i).getAsInteger("tipoViaggio") == 1){
                    minuti += elencoStartStop.get(i).getAsInteger("durataMinuti");
                }
            }
        }

        // Split into hours and minutes for the utility, so 95 gives 1 and 35, which it turns into
        // decimal hours.
        int ore = minuti/60;
        int minutiDa = minuti % 60;
        double oreViaggio = Utility.trasformaInDecimale("" + ore, "" + minutiDa);

        // Stored before the header override below, so the table keeps the summed value.
        database.eseguiQuery("update Rapportini set oreViaggio = " + oreViaggio + " where idRapportino = " + idRapportino);

        ContentValues rapportini = database.getRecord("select distanza, oreViaggioTestata from Rapportini where idRapportino = " + idRapportino);
        double distanza = 0;
        if (rapportini != null){
            if (rapportini.get("distanza") != null) distanza = rapportini.getAsDouble("distanza");
            // A header travel value replaces the sum for row generation only, doubled: 1.5 becomes
            // 3.0.
            if (rapportini.get("oreViaggioTestata") != null) oreViaggio = rapportini.getAsDouble("oreViaggioTestata") * 2;
        }

        rapportino.inserisciRigheAutomatiche(database, idAttivita, idRapportino, costoOra, idDettaglioEscluso, distanza, oreViaggio, false);

        database.close();
    }

    /**
     * Starts report creation: an activity with child activities goes to the detail selection
     * screen, otherwise the activity row is reloaded and NuovoRapportinoActivity opens with
     * arrivoDaStartStop set.
     */
    private void creaNuovoRapportino()
    {
        //LEGGO DATI ATTIVITA'
        DatabaseHandler database = new DatabaseHandler(this);
        // numeroFigli counts the activities whose idAttivitaMaster is this activity.
        ContentValues attivita = database.getRecord("select *,(select count(*) from Attivita as figli where figli.idAttivitaMaster=" + idAttivita+") as numeroFigli from Attivita where idAttivita = " + idAttivita);
        database.close();

        //SE L'ATTIVITA HA DEI FIGLI
        if (attivita.getAsInteger("numeroFigli") > 0)
        {
            Intent intent = new Intent(this, AttivitaDettaglioRappActivity.class);
            intent.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
            startActivity(intent);
        }
        else
        {
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues where = new ContentValues();
            where.put("idAttivita",attivita.getAsInteger("idAttivita"));
            ArrayList<ContentValues> attivita_dettaglio = db.eseguiSelect(new Attivita(),where,null);

            // No screen opens when the activity row is not found.
            if(attivita_dettaglio.size() > 0){

                ContentValues attivita_interna = attivita_dettaglio.get(0);

                ContentValues prefill = new ContentValues();
                prefill.put("idAnagrafica",attivita_interna.getAsInteger("idAnagrafica"));

                ArrayList<ContentValues> dati_ordini = db.eseguiQuery("select * from OrdiniPreventivi where idOrdinePreventivo=" + (attivita_interna.getAsInteger("idOrdinePreventivo") != null ? attivita_interna.getAsInteger("idOrdinePreventivo") : 0), null);
                if(dati_ordini.size() > 0){
                    if(dati_ordini.get(0).get("idPartitario") != null){
                        Integer idPartitario = dati_ordini.get(0).getAsInteger("idPartitario");
                        prefill.put("idPartitario",idPartitario);
                    }
                }

                Intent intent = new Intent(this, NuovoRapportinoActivity.class);
                intent.putExtra("idAttivita",attivita_interna.getAsInteger("idAttivita"));
                intent.putExtra("arrivoDaStartStop",true);
                startActivity(intent);
            }
            db.close();
        }
    }

    /**
     * Save button handler: checks the chosen day against the listed rows and that an end time
     * exists, then saves directly or after confirming that the interval ends on the next day.
     */
    public void salva(View view){
        if (data != null && data.size() > 0) {
            // Controllo che il giorno selezionato sia uguale a quello della/e riga/he del rapportino
            if(data.get(0).get("oraStartMan") != null) {
                String m = String.valueOf(mese + 1);
                m = (mese + 1 < 10 ? "0" + m : m);
                String d = String.valueOf(giorno);
                d = (giorno < 10 ? "0" + d : d);
                // Builds yyyyMMdd from the picker, zero-padding month and day, and expects the
                // first listed row's oraStartMan to begin with it, so a new row must fall on that
                // row's day.
                String dataSelezionata = "" + anno + m + d;
                if (!data.get(0).getAsString("oraStartMan").startsWith(dataSelezionata)){
                    Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.controllo_giorno_righe_start_stop), this, getString(R.string.ok));
                    return;
                }
            }
        }
        // An empty end time means the previous save cleared it and no new end has been picked.
        if(txtOraFine.getText().toString().equals("")){
            Toast.makeText(InserimentoManualeStartStop.this, getString(R.string.seleziona_ora_fine), Toast.LENGTH_LONG).show();
        }else{
            String oraInizio = txtOraInizio.getText().toString().split(":")[0];
            String minutoInizio = txtOraInizio.getText().toString().split(":")[1];
            String oraFine = txtOraFine.getText().toString().split(":")[0];
            String minutoFine = txtOraFine.getText().toString().split(":")[1];

            Integer oraInizioMinuti = Integer.valueOf(oraInizio) * 60 + Integer.valueOf(minutoInizio);
            Integer oraFineMinuti = Integer.valueOf(oraFine) * 60 + Integer.valueOf(minutoFine);

            //controllo tempi: se l'ora di fine non è successiva all'inizio chiedo conferma per il giorno successivo
            if(oraInizioMinuti >= oraFineMinuti){
                // Equal times count too, so 08:00 to 08:00 is taken as ending the next day;
                // declining the dialog saves nothing.
                Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.ora_fine_su_giorno_successivo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            _eseguiSalva();
                        }
                    }
                });
            }else {
                _eseguiSalva();
            }
        }
    }

    /**
     * Inserts one interval from the text views and the selected date, then prepares the form for
     * the next one. Work inserts a StartStop row; travel also inserts a StartStopViaggi row with
     * departure/arrival labels and offsets in milliseconds. After each insert the duration
     * computed by Utility is stored in durataMinuti and the list is reloaded.
     */
    private void _eseguiSalva(){
        String oraInizio = txtOraInizio.getText().toString().split(":")[0];
        String minutoInizio = txtOraInizio.getText().toString().split(":")[1];
        String oraFine = txtOraFine.getText().toString().split(":")[0];
        String minutoFine = txtOraFine.getText().toString().split(":")[1];

        Integer oraInizioMinuti = Integer.valueOf(oraInizio) * 60 + Integer.valueOf(minutoInizio);
        Integer oraFineMinuti = Integer.valueOf(oraFine) * 60 + Integer.valueOf(minutoFine);
        int dataSuccessiva = 0;
        // Recomputed here because the confirmation path calls in later; 22:30 to 01:00 gives 1350
        // >= 60, so the end falls on the next day.
        if(oraInizioMinuti >= oraFineMinuti){
            dataSuccessiva = 1;
        }

        // Chains entries: the next interval starts where this one ended, and the end must be
        // picked again.
        txtOraInizio.setText("" + oraFine + ":" + minutoFine);
        txtOraFine.setText("");

        Calendar dataIni = Calendar.getInstance();
        dataIni.set(Calendar.YEAR, anno);
        dataIni.set(Calendar.MONTH, mese);
        dataIni.set(Calendar.DAY_OF_MONTH, giorno);

        Calendar dataFin = Calendar.getInstance();
        dataFin.set(Calendar.YEAR, anno);
        dataFin.set(Calendar.MONTH, mese);
        dataFin.set(Calendar.DAY_OF_MONTH, giorno);
        // Crossing midnight also moves the selected date forward one day, so the following entry
        // starts on the end day; Calendar.add rolls month and year as needed.
        if(dataSuccessiva != 0){
            dataFin.add(Calendar.DATE, 1);
            anno = dataFin.get(Calendar.YEAR);
            mese = dataFin.get(Calendar.MONTH);
            giorno = dataFin.get(Calendar.DAY_OF_MONTH);
            _aggiornaDataInizio();
        }

        dataIni.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraInizio));
        dataIni.set(Calendar.MINUTE, Integer.parseInt(minutoInizio));

        dataFin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraFine));
        dataFin.set(Calendar.MINUTE, Integer.parseInt(minutoFine));

        Long dataOraIni;
        Long dataOraFin;
        // Both instants are turned into the numeric form stored in the StartStop time columns.
        dataOraIni = Utility.dataOraToNumber(dataIni);
        dataOraFin = Utility.dataOraToNumber(dataFin);

        // The listeners keep at most one box checked, so at most one of the two branches below
        // runs.
        if(!checkTravel.isChecked() && !checkWork.isChecked()){
            Toast.makeText(this, getString(R.string.nessun_elemento_selezionato), Toast.LENGTH_SHORT).show();
        }else{
            DatabaseHandler database = new DatabaseHandler(this);

            //Individuo la posizione presente
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String latitude = "";
            String longitude = "";
            try {
                // Uses only the last GPS fix; without one, or without location permission, the
                // coordinates stay empty and gpsStart/gpsStop are stored as ",".
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude() + "";
                    longitude = location.getLongitude() + "";
                }else{
                    Toast.makeText(this, getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
                }
            } catch (SecurityException e) {
            }

            //punti orari
            if(checkWork.isChecked()){
                //INSERISCO UN NUOVO PUNTO DI ARRIVO
                ContentValues value1 = new ContentValues();
                // The id is taken before the insert so the duration update and the duplicate check
                // can address this row.
                int r = database.getProssimoId(new StartStop());
                value1.put("idStartStop", r);
                value1.put("oraStart", dataOraIni);
                value1.put("oraStop", dataOraFin);
                value1.put("oraStartMan", dataOraIni);
                value1.put("oraStopMan", dataOraFin);
                value1.put("gpsStart", latitude + "," + longitude);
                value1.put("gpsStop", latitude + "," + longitude);
                value1.put("idAttivita", idAttivita);
                value1.put("idOperatore", Sessione.getidContatto());
                // valorePerStampa fields keep the typed HH:mm text, while oraStart/oraStop and
                // their Man copies hold the numeric instants.
                value1.put("valorePerStampaStart",oraInizio + ":" + minutoInizio);
                value1.put("valorePerStampaStop",oraFine + ":" + minutoFine);
                database.insert(new StartStop(), value1);
                // The duration is computed from the stored row, so it must follow the insert.
                int durata = Utility.calcolaDurataStartStop(idAttivita, this, r, 0);
                database.getReadableDatabase().execSQL("Update StartStop set durataMinuti = " + durata + " where idStartStop = " + r);
                // For work rows the duplicate check runs after the duration is stored.
                Utility.checkAndRemoveDuplicatesStartStop(InserimentoManualeStartStop.this, r);

                caricaRighe();
                almenoUnInserimento = true;
            }

            //punti viaggio
            if(checkTravel.isChecked()){
                //INSERISCO UN NUOVO PUNTO DI ARRIVO
                ContentValues value1 = new ContentValues();
                // Same fields as a work row; the travel-specific data goes into StartStopViaggi
                // below.
                int r = database.getProssimoId(new StartStop());
                value1.put("idStartStop", r);
                value1.put("oraStart", dataOraIni);
                value1.put("oraStop", dataOraFin);
                value1.put("oraStartMan", dataOraIni);
                value1.put("oraStopMan", dataOraFin);
                value1.put("gpsStart", latitude + "," + longitude);
                value1.put("gpsStop", latitude + "," + longitude);
                value1.put("idAttivita", idAttivita);
                value1.put("idOperatore", Sessione.getidContatto());
                value1.put("valorePerStampaStart",oraInizio + ":" + minutoInizio);
                value1.put("valorePerStampaStop",oraFine + ":" + minutoFine);

                database.insert(new StartStop(), value1);
                int durata = 0;

                // Offsets are whole hours parsed from labels such as "Rome, UTC+1" and "New_York,
                // UTC-5", giving "1" and "-5"; they are "0" when timezones are not managed.
                String hour_start_fuset = "";

                String hour_stop_fuset = "";

                if (gestioneFusiOrari) {

                    // For "Rome, UTC+1" the part after UTC is "+1" and after the plus "1".
                    if (fusoPartenza.getText().toString().contains("UTC+"))
                        hour_start_fuset = fusoPartenza.getText().toString().split("UTC")[1].split("\\+")[1];
                    else hour_start_fuset = "";

                    // For "New_York, UTC-5" the part after UTC is "-5"; the digits after the minus
                    // get the sign back, giving "-5".
                    if (fusoPartenza.getText().toString().contains("UTC-"))
                        hour_start_fuset = "-" + fusoPartenza.getText().toString().split("UTC")[1].split("-")[1];

                    if (fusoArrivo.getText().toString().contains("UTC+"))
                        hour_stop_fuset = fusoArrivo.getText().toString().split("UTC")[1].split("\\+")[1];
                    else hour_stop_fuset = "";

                    if (fusoArrivo.getText().toString().contains("UTC-"))
                        hour_stop_fuset = "-" + fusoArrivo.getText().toString().split("UTC")[1].split("-")[1];


                    // Aggiungo un'ora se la città è in ora legale
                    String[] ids = TimeZone.getAvailableIDs();
                    // The city is the label before the comma, matched with the second part of each
                    // ID, so Europe/Rome gives Rome; the first match decides, and one hour is
                    // added if that zone is in daylight time when saving (new Date()), so Rome in
                    // summer turns 1 into 2.
                    if (!hour_start_fuset.equals("")) {
                        int fuso = Integer.parseInt(hour_start_fuset);
                        String place_from = fusoPartenza.getText().toString().split(",")[0];
                        for (String id : ids) {
                            if (id.contains("/")) {
                                String city = id.split("/")[1];
                                if (city.equals(place_from)) {
                                    TimeZone tz = TimeZone.getTimeZone(id);
                                    boolean ora_legale = tz.inDaylightTime(new Date());
                                    if (ora_legale) {
                                        fuso += 1;
                                        hour_start_fuset = Integer.toString(fuso);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Same daylight rule for the arrival label.
                    if (!hour_stop_fuset.equals("")) {
                        int fuso = Integer.parseInt(hour_stop_fuset);
                        String place_to = fusoArrivo.getText().toString().split(",")[0];
                        for (String id : ids) {
                            if (id.contains("/")) {
                                String city = id.split("/")[1];
                                if (city.equals(place_to)) {
                                    TimeZone tz = TimeZone.getTimeZone(id);
                                    boolean ora_legale = tz.inDaylightTime(new Date());
                                    if (ora_legale) {
                                        fuso += 1;
                                        hour_stop_fuset = Integer.toString(fuso);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }else{
                    // Without timezone management both offsets are zero, so fusoStart and fusoStop
                    // are stored as 0.
                    hour_start_fuset =  "0";
                    hour_stop_fuset = "0";
                }

                // For travel the duplicate check runs before the StartStopViaggi row and the
                // duration are written.
                Utility.checkAndRemoveDuplicatesStartStop(InserimentoManualeStartStop.this, r);

                ContentValues valuesViaggio = new ContentValues();
                valuesViaggio.put("idStartStopViaggi",database.getProssimoId(new StartStopViaggi()));
                valuesViaggio.put("idStartStop",r);
                valuesViaggio.put("oraStopFuso",dataOraFin);
                // Hours to milliseconds, so 2 gives 7,200,000.
                valuesViaggio.put("fusoStart", Integer.valueOf(hour_start_fuset) * 60 * 60 * 1000);
                valuesViaggio.put("fusoStop", Integer.valueOf(hour_stop_fuset) * 60 * 60 * 1000);
                valuesViaggio.put("cittaStart",fusoPartenza.getText().toString());
                valuesViaggio.put("cittaStop",fusoArrivo.getText().toString());
                database.insert(new StartStopViaggi(),valuesViaggio);


                // The last argument is 1 only when timezones are managed, and by now the
                // StartStopViaggi row with the offsets exists.
                if(gestioneFusiOrari){
                    durata = Utility.calcolaDurataStartStop(idAttivita, this, r, 1);
                }else{
                    durata = Utility.calcolaDurataStartStop(idAttivita, this, r, 0);
                }

                database.getReadableDatabase().execSQL("Update StartStop set durataMinuti = " + durata + " where idStartStop = " + r);

                caricaRighe();
                almenoUnInserimento = true;
            }
            database.close();
        }
    }

    /**
     * Takes the chosen departure and arrival labels from the timezone chooser; any other result
     * leaves them unchanged. _eseguiSalva parses these labels later, so they are expected in the
     * "City, UTC±N" form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if(resultCode == RESULT_OK) {
                fusoPartenza.setText(data.getStringExtra("fusoInizio"));
                fusoArrivo.setText(data.getStringExtra("fusoFine"));

            }
        }
    }

    /**
     * Builds mappaTimeZone from every platform timezone ID: the part before the first slash is the
     * key, and the rest plus the whole-hour raw offset is the label.
     */
    private void loadAllTimeZone(){

        String[] allIDs = TimeZone.getAvailableIDs();
        for (int i=0;i<allIDs.length;i++){
            int indice = allIDs[i].indexOf("/");
            String elencoLettera = allIDs[i];
            String elencoNumerico = "";
            // The raw offset excludes daylight time; _eseguiSalva adds that hour when saving.
            int offsetFuso = TimeZone.getTimeZone(elencoLettera).getRawOffset();
            String segno = "";
            // Negative offsets already carry their minus sign, so only non-negative ones get
            // "UTC+": -18,000,000 ms gives "UTC-5" and 0 gives "UTC+0".
            if (offsetFuso >= 0) {
                segno = "UTC+";
            }else{
                segno = "UTC";
            }
            // toHours truncates, so a 19,800,000 ms (5h30) offset becomes 5.
            offsetFuso = (int) TimeUnit.MILLISECONDS.toHours(offsetFuso);

            elencoNumerico = segno + offsetFuso;

            String descrizione = "";
            // IDs without a slash, such as UTC, keep the whole ID as key with an empty label; for
            // America/Argentina/Buenos_Aires the key is America and the label is
            // "Argentina/Buenos_Aires, UTC-3".
            if(indice > 0) {
                elencoLettera = allIDs[i].substring(0, indice);
                descrizione = allIDs[i].substring(indice + 1, allIDs[i].length()) + ", " + elencoNumerico;
            }
            // A new key starts a list and an existing one is appended to, keeping the platform's
            // ID order.
            if(!mappaTimeZone.containsKey(elencoLettera)){
                ArrayList<String> dati = new ArrayList<>();
                dati.add(descrizione);
                mappaTimeZone.put(elencoLettera,dati);
            }else{
                ArrayList<String> dati = mappaTimeZone.get(elencoLettera);
                dati.add(descrizione);
                mappaTimeZone.put(elencoLettera,dati);
            }
        }
    }

    /**
     * Time picker whose minute wheel moves in steps of intervalminuti. The superclass gets the
     * minute as a step index, onAttachedToWindow relabels the wheel with real minutes, and onClick
     * multiplies the index back before calling the listener; if the minute wheel cannot be found
     * it falls back to plain minutes.
     */
    public static class CustomTimePickerDialog extends TimePickerDialog {
        /**
         * Set when the minute wheel is not found; the dialog then reports plain minutes.
         */
        private boolean usavecchiomodo = false;
        private int intervalminuti;
        private int minuto;
        private final OnTimeSetListener callback;
        /**
         * Found in onAttachedToWindow; while it is null, confirming calls no listener.
         */
        private TimePicker timePicker;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int intervalMinutes) {
            // The minute is passed as a step index, so 45 with a 15-minute step becomes 3;
            // intervalMinutes must be positive because it divides the minute.
            super(context, callBack, hourOfDay, minute / intervalMinutes, is24HourView);

            intervalminuti = intervalMinutes;
            // Original minute kept for the fallback path.
            minuto = minute;
            callback = callBack;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button reports a time; index 3 with step 15 reports minute 45.
            if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
                timePicker.clearFocus();
                if(!usavecchiomodo) {
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * intervalminuti);
                }else{
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
            }
        }

        /**
         * Empty body, so the superclass's onStop does not run; the time reaches the listener
         * through onClick above.
         */
        @Override
        protected void onStop() {
            // Lasciato vuoto di proposito
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
            super.onTimeChanged(view, hourOfDay, minuteOfHour);

        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                //Identify the NumberPicker responsible for the minute selector using reflections
                NumberPicker minPicker = null;
                // Below API 26 the internal view ids are read by reflection from
                // com.android.internal.R$id; from API 26 they are looked up by name in the android
                // package.
                if(Build.VERSION.SDK_INT < 26) {
                    Class<?> ref = Class.forName("com.android.internal.R$id");
                    int timePickerId = ref.getField("timePicker").getInt(null);
                    timePicker = (TimePicker) findViewById(timePickerId);
                    int minute = ref.getField("minute").getInt(null);
                    minPicker = (NumberPicker) timePicker.findViewById(minute);
                }else{//SUPPORTA ANDROID 8.0+
                    int minute = Resources.getSystem().getIdentifier("minute", "id", "android");

                    int timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android");
                    timePicker = (TimePicker) findViewById(timePickerId);
                    minPicker = (NumberPicker) timePicker.findViewById(minute);
                }
                // Without a minute wheel the dialog keeps plain minutes and restores the original
                // minute, because the superclass received the step index.
                if(minPicker == null){ //se minPicker è null uso il metodo vecchio senza intervalli di minuti
                    usavecchiomodo = true;
                    timePicker.setCurrentMinute(minuto);
                }else {

                    minPicker.setMinValue(0);
                    // Step 15 gives indices 0 to 3 shown as 00, 15, 30 and 45; step 5 gives 12
                    // values.
                    minPicker.setMaxValue((60 / intervalminuti) - 1);
                    List<String> displayedValues = new ArrayList<>();
                    for (int i = 0; i < 60; i += intervalminuti) {
                        displayedValues.add(String.format("%02d", i));
                    }
                    minPicker.setDisplayedValues(displayedValues.toArray(new String[0]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
