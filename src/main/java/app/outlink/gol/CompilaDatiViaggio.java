/*
 * Runs as a popup that lets the user correct one trip's departure and arrival times and time
 * zones, all passed in through Intent extras. Two copies of one row layout are filled with a
 * continent/city label split from each zone ID, plus the original and the rounded time. Time edits
 * collect in mappaModificati under idStartStop, while zone choices stay only in the TextViews
 * until salva reads them back. salva writes StartStop and StartStopViaggi, recomputes the stop
 * time shifted by the zone difference and the duration, then closes through the overridden finish.
 * When opened from the floating popup, finish first asks whether to start work, which restarts
 * FloatingViewService.
 */
package app.outlink.gol;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CompilaDatiViaggio extends GOLActivity {

    /**
     * Plain TextViews used as selectors: clicking one opens a choice dialog filled from
     * mappaTimeZone, and salva rebuilds the zone IDs from their text.
     */
    private TextView spinnerFusoContinenteStart;
    private TextView spinnerFusoContinenteStop;
    private TextView spinnerFusoCittaStart;
    private TextView spinnerFusoCittaStop;

    /**
     * Zone IDs received from the Intent; salva compares the rebuilt IDs against them to decide
     * whether any zone column must be written.
     */
    private String cittaStart;
    private String cittaStop;

    LinearLayout linearContenitore;

    /**
     * Row keys from the Intent, 0 when an extra is absent; idStartStop selects the rows that salva
     * updates in both tables.
     */
    int idAttivita;
    int idStartStop;
    int idStartStopViaggi;

    /**
     * When true, the first finish call shows a confirmation instead of closing; startLavoro and
     * the dialog's negative branch set it false again.
     */
    private boolean fromFloatingPopup;

    /**
     * Holds at most the one entry keyed by idStartStop, whose value is the array shared by both
     * time listeners: index 0 is the new start, index 1 the new stop, and a null slot means that
     * time was not edited.
     */
    private HashMap<Integer, Calendar[]> mappaModificati = new HashMap<Integer, Calendar[]>();
    /**
     * Maps the part of a zone ID before its first slash to labels such as "Buenos_Aires, UTC-3",
     * filled once by loadAllTimeZone.
     */
    private HashMap<String, ArrayList<String>>mappaTimeZone = new HashMap<String, ArrayList<String>>();

    /**
     * Reads the Intent extras, builds the departure and arrival rows, and wires the zone selectors
     * and time pickers; nothing is saved until salva runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compila_dati_viaggio);
        int larghezza = 10;
        int altezza = 3;
        setVisualizzazionePopup(larghezza, altezza);

        linearContenitore = (LinearLayout) findViewById(R.id.linearContenitore);


        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        idStartStop = getIntent().getIntExtra("idStartStop", 0);
        idStartStopViaggi = getIntent().getIntExtra("idStartStopViaggi", 0);
        fromFloatingPopup = getIntent().getBooleanExtra("fromFloatingPopup",false);

        // These numbers are read as text below, with the hour at digits 8-9 and the minute at
        // digits 10-11, so both extras must be present and at least 12 digits long.
        long oraStart = getIntent().getLongExtra("oraStart",0);
        long oraStop = getIntent().getLongExtra("oraStop",0);

        int fusoStart = getIntent().getIntExtra("fusoStart",0);
        int fusoStop = getIntent().getIntExtra("fusoStop",0);

        // Both city extras must be non-null, because indexOf is called on them straight away.
        cittaStart = getIntent().getStringExtra("cittaStart");
        cittaStop = getIntent().getStringExtra("cittaStop");
        int arrotondamento = getIntent().getIntExtra("arrotondamento",0);


        // Must run before any selector is clicked, since every selector listener reads
        // mappaTimeZone.
        loadAllTimeZone();


        // Uses the same label format as loadAllTimeZone: "UTC+" for non-negative offsets and plain
        // "UTC" for negative ones, whose number already carries the minus sign. toHours truncates,
        // so 19800000 ms (5h30) gives "UTC+5" and -12600000 ms gives "UTC-3".
        String fStop = "UTC+";
        if(fusoStop<0) fStop = "UTC";

        String strFusoStart = "UTC+" + TimeUnit.MILLISECONDS.toHours(fusoStart);
        if(fusoStart<0) strFusoStart = "UTC" + TimeUnit.MILLISECONDS.toHours(fusoStart);

        String strFusoStop = fStop + TimeUnit.MILLISECONDS.toHours(fusoStop);


        // The same layout is inflated twice, so each row has views with the same ids; every lookup
        // below goes through vistaStart or vistaStop, never through the activity.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vistaStart = inflater.inflate(R.layout.singola_start_stop_viaggio, null);
        View vistaStop = inflater.inflate(R.layout.singola_start_stop_viaggio, null);




        spinnerFusoContinenteStart = (TextView) vistaStart.findViewById(R.id.spinnerFusoContinente);
        spinnerFusoCittaStart = (TextView) vistaStart.findViewById(R.id.spinnerFusoCitta);

        spinnerFusoContinenteStop = (TextView) vistaStop.findViewById(R.id.spinnerFusoContinente);
        spinnerFusoCittaStop = (TextView) vistaStop.findViewById(R.id.spinnerFusoCitta);

        // Splits the zone ID at its first slash: "America/Argentina/Buenos_Aires" shows "America"
        // and "Argentina/Buenos_Aires, UTC-3". An ID with no slash, or with one only at index 0,
        // becomes the continent text and leaves the city text empty.
        String continenteStart = "";
        String cittaContinenteStart = "";
        //GESTIONE START
        if(cittaStart.indexOf("/")>0){
            continenteStart = cittaStart.substring(0,cittaStart.indexOf("/"));
            cittaContinenteStart = cittaStart.substring(cittaStart.indexOf("/")+1, cittaStart.length()) + ", "+strFusoStart;
        }else{
            continenteStart = cittaStart;
        }
        spinnerFusoContinenteStart.setText(continenteStart);
        spinnerFusoCittaStart.setText(cittaContinenteStart);


        // Same split for the arrival zone, labelled with the arrival offset.
        String continenteStop = "";
        String cittaContinenteStop = "";
        //GESTIONE STOP
        if(cittaStop.indexOf("/")>0){
            continenteStop = cittaStop.substring(0,cittaStop.indexOf("/"));
            cittaContinenteStop = cittaStop.substring(cittaStop.indexOf("/")+1, cittaStop.length()) + ", "+strFusoStop;
        }else{
            continenteStop = cittaStop;
        }
        spinnerFusoContinenteStop.setText(continenteStop);
        spinnerFusoCittaStop.setText(cittaContinenteStop);


        TextView txtPartenzaArrivoStart = (TextView)vistaStart.findViewById(R.id.txtPartenzaArrivo);
        TextView txtPartenzaArrivoStop = (TextView)vistaStop.findViewById(R.id.txtPartenzaArrivo);

        txtPartenzaArrivoStart.setText(getResources().getString(R.string.partenza));
        txtPartenzaArrivoStop.setText(getResources().getString(R.string.arrivo));


        TextView txtOraStartMan = (TextView)vistaStart.findViewById(R.id.txtOraMan);
        TextView txtOraStopMan = (TextView)vistaStop.findViewById(R.id.txtOraMan);

        TextView txtOriginalStart = (TextView)vistaStart.findViewById(R.id.txtOriginal);
        TextView txtOriginalStop = (TextView)vistaStop.findViewById(R.id.txtOriginal);

        // Calendars built from the stored numbers; the time pickers clone them, so an edited time
        // keeps its original date.
        Calendar c = Utility.numberToDataOraCalendar(oraStart);
        Calendar cFine = Utility.numberToDataOraCalendar(oraStop);

        // The editable field shows the time rounded by arrotondamento, while txtOriginal shows the
        // stored hour and minute unchanged.
        String oraInizio = Utility.arrotondaValoriString(arrotondamento, 0, 0,true, c);
        String oraFine = Utility.arrotondaValoriString(arrotondamento, 0, 0,false, cFine);

        String strOraStart = oraStart+"";
        String strOraStop = oraStop+"";
        String ore = strOraStart.substring(8, 10);
        String minuti= strOraStart.substring(10, 12);

        String oreFine = strOraStop.substring(8, 10);
        String minutiFine= strOraStop.substring(10, 12);


        txtOriginalStart.setText(ore +":"+minuti);
        txtOriginalStop.setText(oreFine+":"+minutiFine);

        txtOraStartMan.setText(oraInizio);
        txtOraStopMan.setText(oraFine);


        linearContenitore.addView(vistaStart);
        linearContenitore.addView(vistaStop);


        // One array instance is shared by both time listeners and stored in mappaModificati, so
        // editing one end never clears the other end's edit.
        final Calendar[] valori = new Calendar[2];
        // The pickers open at these unrounded times, not at the rounded text shown in the field.
        final int oraFineFinal = Integer.parseInt(oreFine);
        final int minutiFineFinal =Integer.parseInt(minutiFine);

        final int oraInizio1 = Integer.parseInt(ore);
        final int minutiInizio = Integer.parseInt(minuti);

        // Offers every continent key, in HashMap order rather than sorted. Picking one also resets
        // the city label to that continent's first entry, so the pair keeps naming an existing
        // zone.
        spinnerFusoContinenteStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> keyCont = new ArrayList<String>(mappaTimeZone.keySet());
                final String[] keyCont1 = keyCont.toArray(new String[keyCont.size()]);
                Utility.mostraSelezioneDialog("",keyCont1, CompilaDatiViaggio.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinnerFusoContinenteStart.setText(keyCont1[which]);
                        ArrayList<String> citta = new ArrayList<String>(mappaTimeZone.get(keyCont1[which]));
                        if(citta.size()>0){
                            spinnerFusoCittaStart.setText(citta.get(0));
                        }else{
                            spinnerFusoCittaStart.setText("");
                        }
                    }
                });

            }
        });
        // Mirror of the departure selector, acting on the arrival row.
        spinnerFusoContinenteStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> keyCont = new ArrayList<String>(mappaTimeZone.keySet());
                final String[] keyCont1 = keyCont.toArray(new String[keyCont.size()]);
                Utility.mostraSelezioneDialog("",keyCont1, CompilaDatiViaggio.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinnerFusoContinenteStop.setText(keyCont1[which]);
                        ArrayList<String> citta = new ArrayList<String>(mappaTimeZone.get(keyCont1[which]));
                        if(citta.size()>0){
                            spinnerFusoCittaStop.setText(citta.get(0));
                        }else{
                            spinnerFusoCittaStop.setText("");
                        }
                    }
                });

            }
        });

        // Lists the cities of whatever continent text is currently shown; that text must be a key
        // of mappaTimeZone, because a missing key gives null to the ArrayList constructor.
        spinnerFusoCittaStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> listCitta = new ArrayList<String>(mappaTimeZone.get(spinnerFusoContinenteStart.getText().toString()));
                final String[] keyCitt = listCitta.toArray(new String[listCitta.size()]);
                Utility.mostraSelezioneDialog("",keyCitt, CompilaDatiViaggio.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinnerFusoCittaStart.setText(keyCitt[which]);
                    }
                });

            }
        });
        spinnerFusoCittaStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> listCitta = new ArrayList<String>(mappaTimeZone.get(spinnerFusoContinenteStop.getText().toString()));
                final String[] keyCitt = listCitta.toArray(new String[listCitta.size()]);
                Utility.mostraSelezioneDialog("",keyCitt, CompilaDatiViaggio.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinnerFusoCittaStop.setText(keyCitt[which]);
                    }
                });

            }
        });



        // The pickers clone these base calendars on every confirmation, so repeated edits all
        // start from the stored date rather than from an earlier edit.
        final Calendar finalC = c;
        final Calendar finalCFine = cFine;
        final int finalArrotondamento = arrotondamento;
        txtOraStartMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Pads the chosen values to two digits, so 9 and 5 display as "09:05", then
                // records a copy of the start calendar with only the hour and minute replaced.
                final TimePickerDialog.OnTimeSetListener mTimeSetListener =
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int min) {

                                String hh = "" + hour;
                                String mm = ""+min;
                                if (hour < 10) {
                                    hh = "0" + hour;
                                }
                                if (min < 10) {
                                    mm = "0" + min;
                                }
                                txtOraStartMan.setText(hh + ":" + mm);


                                Calendar cal = (Calendar) finalC.clone();
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, min);

                                valori[0] = cal;

                                // Putting the same array again does no harm; it registers the edit
                                // the first time and is a no-op after that.
                                mappaModificati.put(idStartStop,valori);


                            }
                        };
                // The minute step is arrotondamento, which must be positive, because the dialog
                // constructor divides the minute by it.
                CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(CompilaDatiViaggio.this,mTimeSetListener, oraInizio1,
                        minutiInizio, true, finalArrotondamento);
                timePickerDialog.setTitle(getString(R.string.cambia_orario));


                timePickerDialog.show();

            }

        });



        // Same flow for the arrival time, writing slot 1 of the shared array.
        txtOraStopMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                final TimePickerDialog.OnTimeSetListener mTimeSetListener =
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int min) {

                                String hh = "" + hour;
                                String mm = ""+min;
                                if (hour < 10) {
                                    hh = "0" + hour;
                                }
                                if (min < 10) {
                                    mm = "0" + min;
                                }
                                txtOraStopMan.setText(hh + ":" + mm);


                                // Cloned from the stop calendar, so an arrival edit keeps the
                                // arrival date even when it differs from the departure date.
                                Calendar cal = (Calendar) finalCFine.clone();
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, min);

                                valori[1] = cal;

                                mappaModificati.put(idStartStop,valori);


                            }
                        };
                CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(CompilaDatiViaggio.this,
                        mTimeSetListener, oraFineFinal,
                        minutiFineFinal, true, finalArrotondamento);
                timePickerDialog.setTitle(getString(R.string.cambia_orario));


                timePickerDialog.show();

            }

        });
    }

    /**
     * Walks every zone ID the runtime knows and groups each one under the text before its first
     * slash, keeping getAvailableIDs order inside each list. The label uses the raw offset, so
     * daylight saving is ignored. An ID with no slash adds an empty label under its own key.
     */
    private void loadAllTimeZone(){
        String ids[] =  TimeZone.getAvailableIDs();

        for(int i=0; i<ids.length;i++){

            int rawOffset = 0;

            int indice = ids[i].indexOf("/");

            String continente = "";

            String cittaContinente = "";


            rawOffset = TimeZone.getTimeZone(ids[i]).getRawOffset();

            String f = "UTC+";
            if(rawOffset<0) f = "UTC";

            String strFuso = f + TimeUnit.MILLISECONDS.toHours(rawOffset);

            if(indice>0){
                continente = ids[i].substring(0,indice);
                cittaContinente = ids[i].substring(indice+1, ids[i].length()) + ", "+strFuso;
            }else{
                continente = ids[i];
            }


            // The first ID for a continent creates its list; later IDs append to that same list.
            if(!mappaTimeZone.containsKey(continente)){
                ArrayList<String>arrayCitta = new ArrayList<String>();
                arrayCitta.add(cittaContinente);
                mappaTimeZone.put(continente,arrayCitta);

            }else{
                ArrayList<String>arrayCitta =  mappaTimeZone.get(continente);
                arrayCitta.add(cittaContinente);
                mappaTimeZone.put(continente,arrayCitta);
            }
        }


    }
    /**
     * Takes a View so it fits a layout onClick attribute; closing still goes through the
     * overridden finish below.
     */
    public void chiudi(View v){
        finish();
    }

    /**
     * salva, chiudi and startLavoro all close through here. The dialog is asynchronous, so while
     * the flag is set this call returns without closing anything.
     */
    @Override
    public void finish(){
        // When coming from the floating popup, closing first asks whether to start work. The flag
        // is cleared before finishing again so the second call reaches super.finish.
        if(fromFloatingPopup){
            Utility.mostraConfermaDialog(this, getResources().getString(R.string.attenzione), getResources().getString(R.string.domanda_avvio_start_lavoro), getResources().getString(R.string.si), getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // On confirmation, startLavoro clears the flag and calls finish itself; any
                    // other button just closes.
                    if(id==DialogInterface.BUTTON_POSITIVE){
                        startLavoro();
                    }else{
                        fromFloatingPopup =false;
                        finish();
                    }
                }
            });
        }else{
            super.finish();
        }
    }

    /**
     * Makes the minute wheel step by intervalminuti: the NumberPicker holds an index and shows
     * index × interval. With an interval of 15 the values 0..3 show "00", "15", "30" and "45", and
     * confirming index 2 reports 30 minutes.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {

        private final OnTimeSetListener callback;
        private TimePicker timePicker;
        /**
         * Set to true when no minute NumberPicker is found; the picker then holds real minutes and
         * onClick reports them unscaled.
         */
        private boolean usavecchiomodo = false;
        private int intervalminuti;
        private int minutoOriginale;

        public CustomTimePickerDialog(Context context,
                                      OnTimeSetListener callBack, int hourOfDay, int minute,
                                      boolean is24HourView, int intervalminuti) {
            // The superclass gets the minute as an index, so 37 with an interval of 15 starts at
            // index 2, shown as "30", which rounds down.
            super(context, callBack, hourOfDay, minute / intervalminuti, is24HourView);
            this.intervalminuti = intervalminuti;
            // Kept so the fallback in onAttachedToWindow can restore the real minute in place of
            // the index.
            this.minutoOriginale = minute;
            this.callback = callBack;
        }

        /**
         * Only the positive button reports a time, and only once onAttachedToWindow has found the
         * TimePicker; clearFocus first commits any value still being typed into a wheel.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (callback != null && timePicker != null) {
                        timePicker.clearFocus();
                        if (!usavecchiomodo) {
                            // il picker dei minuti mostra solo multipli di intervalminuti
                            callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                                    timePicker.getCurrentMinute() * intervalminuti);
                        } else {
                            callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                                    timePicker.getCurrentMinute());
                        }
                    }
                    break;
            }
        }

        /**
         * Left empty so that stopping the dialog runs none of the superclass's stop handling; the
         * listener is reached only from onClick.
         */
        @Override
        protected void onStop() {
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
        }

        /**
         * Finds the TimePicker and its minute wheel through framework ids: below API 26 by
         * reflection on the internal R$id class, from 26 by Resources.getSystem().getIdentifier in
         * the "android" package. Any exception is printed and the pickers are left as they are.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                Class<?> classForid = null;
                NumberPicker minutePicker = null;

                if (Build.VERSION.SDK_INT < 26) {
                    classForid = Class.forName("com.android.internal.R$id");


                    timePicker = (TimePicker) findViewById(classForid.getField(
                            "timePicker").getInt(null));

                    Field f3 = classForid.getField("minute");

                    minutePicker = (NumberPicker) timePicker.findViewById(f3.getInt(null));
                }else{
                    timePicker = findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
                    minutePicker = timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
                }

                if (minutePicker == null) {
                    // picker dei minuti non trovato: si usano i minuti così come sono
                    usavecchiomodo = true;
                    // The constructor passed minute / intervalminuti, so without this line the
                    // wheel would show 2 instead of 37.
                    timePicker.setCurrentMinute(minutoOriginale);
                    return;
                }

                // The range gets one slot per step, for example 0..3 for an interval of 15, and
                // the labels list each multiple below 60 with two digits.
                minutePicker.setMinValue(0);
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
     * Restarts FloatingViewService for this activity: a running instance is stopped first, then it
     * is started again with these extras, using startForegroundService from API 26 onward as the
     * platform requires.
     */
    private void startLavoro() {
        Intent floatingService = new Intent(CompilaDatiViaggio.this, FloatingViewService.class);

        if (Utility.isMyServiceRunning(FloatingViewService.class,CompilaDatiViaggio.this)) {
            stopService(floatingService);
        }

        floatingService.putExtra("idAttivita" ,idAttivita);
        floatingService.putExtra("viaggio" ,false);
        floatingService.putExtra("inizializzaRigaStartStop" ,true);

        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(floatingService);
        } else {
            startService(floatingService);
        }

        Sessione.setRegistrazione(1);
        // The flag is cleared so the finish call below reaches super.finish instead of asking
        // again.
        fromFloatingPopup =false;
        finish();
    }

    /**
     * Works in three stages. Edited times are written to StartStop only when this popup changed
     * one. Zone names are rebuilt from the labels and written to StartStopViaggi when they differ
     * from the Intent values. Then the stored rows are reread to recompute oraStopFuso and
     * durataMinuti.
     */
    public void salva(View v){
        if(!mappaModificati.isEmpty() && mappaModificati.containsKey(idStartStop)){
            Calendar calendari[] = mappaModificati.get(idStartStop);
            Calendar cInizio = calendari[0];

            long oraInizio = 0;
            if(cInizio!=null){
               cInizio.set(Calendar.HOUR_OF_DAY, cInizio.get(Calendar.HOUR_OF_DAY)); //questi qui li possiamo togliere, ma sicuro
               cInizio.set(Calendar.MINUTE,  calendari[0].get(Calendar.MINUTE)); //questi qui li possiamo togliere, ma sicuro
                if(cInizio!=null){
                    oraInizio = Utility.dataOraToNumber(cInizio);
                }
            }
            Calendar cFine = calendari[1];
            long oraFine = 0;
            if(cFine!=null){
                cFine.set(Calendar.HOUR_OF_DAY, cFine.get(Calendar.HOUR_OF_DAY)); //questi qui li possiamo togliere, ma sicuro
                cFine.set(Calendar.MINUTE,  calendari[1].get(Calendar.MINUTE)); //questi qui li possiamo togliere, ma sicuro
                if(cFine!=null){
                    oraFine = Utility.dataOraToNumber(cFine);
                }
            }

            // The printable value is taken from digits 8-11 of the number: digits "0930" become
            // "09:30". A zero time means not edited and gives no text.
            String valoreStart = "";
            if(oraInizio!=0){
               String oreMinuti = Long.toString(oraInizio).substring(8,12);
               valoreStart =  oreMinuti.substring(0,2) + ":"+ oreMinuti.substring(2,oreMinuti.length());
            }
            String valoreStop = "";
            if(oraFine!=0){
                String oreMinuti = Long.toString(oraFine).substring(8,12);
                valoreStop = oreMinuti.substring(0,2) + ":"+ oreMinuti.substring(2,oreMinuti.length());
            }


            DatabaseHandler dh = new DatabaseHandler(this);


            // valuesStartStop holds the columns to set, and updateStartStop holds the idStartStop
            // key that picks the row.
            ContentValues updateStartStop = new ContentValues();
            ContentValues valuesStartStop = new ContentValues();
            // A time that was not edited is left out, so its stored column keeps its value.
            if(oraInizio!=0) {

                 valuesStartStop.put("oraStart", oraInizio);
                 valuesStartStop.put("valorePerStampaStart", valoreStart);
            }

            if(oraFine!=0){
                 valuesStartStop.put("oraStop", oraFine);
                 valuesStartStop.put("valorePerStampaStop", valoreStop);
            }

            updateStartStop.put("idStartStop", idStartStop);

            dh.update(new StartStop(), valuesStartStop, updateStartStop);

            dh.close();
        }

        //Sempre
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues updateStartStopViaggi = new ContentValues();
        ContentValues valuesStartStopViaggi = new ContentValues();

        // Rebuilds the zone ID from the labels: "America" with "Argentina/Buenos_Aires, UTC-3"
        // gives "America/Argentina/Buenos_Aires". An empty city label leaves the continent alone,
        // which matches IDs with no slash; a non-empty label must contain ", ".
        String nomeSpinnerStart = "";
        nomeSpinnerStart = spinnerFusoContinenteStart.getText().toString();


        if(spinnerFusoCittaStart.getText().toString().length()>0){
            nomeSpinnerStart +="/" + spinnerFusoCittaStart.getText().toString().substring(0,spinnerFusoCittaStart.getText().toString().indexOf(", "));
        }

        // Only a changed zone is written. The offset is the zone's raw offset in milliseconds,
        // without daylight saving; TimeZone.getTimeZone returns GMT for an ID it does not
        // recognise.
        if(!(nomeSpinnerStart.compareTo(cittaStart)==0)){
            TimeZone tz = TimeZone.getTimeZone(nomeSpinnerStart);
            int rawOffsetMillisecond = tz.getRawOffset();

            valuesStartStopViaggi.put("fusoStart", rawOffsetMillisecond);
            valuesStartStopViaggi.put("cittaStart", nomeSpinnerStart);
        }


        // Same rebuild and comparison for the arrival zone.
        String nomeSpinnerStop = "";
        nomeSpinnerStop = spinnerFusoContinenteStop.getText().toString();

        if(spinnerFusoCittaStop.getText().toString().length()>0){
            nomeSpinnerStop +="/" + spinnerFusoCittaStop.getText().toString().substring(0,spinnerFusoCittaStop.getText().toString().indexOf(", "));
        }

        if(!(nomeSpinnerStop.compareTo(cittaStop)==0)){
            TimeZone tz = TimeZone.getTimeZone(nomeSpinnerStop);
            int rawOffsetMillisecond = tz.getRawOffset();

            valuesStartStopViaggi.put("fusoStop", rawOffsetMillisecond);
            valuesStartStopViaggi.put("cittaStop", nomeSpinnerStop);
        }


        updateStartStopViaggi.put("idStartStop", idStartStop);


        // The update runs only when at least one zone changed, and any exception it throws is
        // caught here, so the rest of salva still runs.
        if(valuesStartStopViaggi.size()>0){
            try {
                db.update(new StartStopViaggi(), valuesStartStopViaggi, updateStartStopViaggi);
            } catch (Exception e) {

            }
        }








        //dovremmo aggiornare anche i fusi, facendo l'update sulla tabella viaggi
        ContentValues mappaStartStopViaggi = db.getRecord("select * from StartStopViaggi where idStartStop = "+idStartStop);
        // Both rows are reread after the updates, so the shift below uses the stored offsets
        // whether or not this save changed them; a missing row skips the step.
        ContentValues mappaStartStop = db.getRecord("select oraStop from StartStop where idStartStop = "+idStartStop);
        db.close();

        if(mappaStartStopViaggi!=null && mappaStartStop!=null){

            // Unboxed directly, so both offset columns must be non-null in the stored row.
            int fusoInizio = mappaStartStopViaggi.getAsInteger("fusoStart");
            int fusoFine = mappaStartStopViaggi.getAsInteger("fusoStop");

            long oraStop = mappaStartStop.getAsLong("oraStop");

            Calendar cOraStop = Utility.numberToDataOraCalendar(oraStop);


            DatabaseHandler db2 = new DatabaseHandler(this);
            ContentValues updateStartStopViaggi1 = new ContentValues();
            ContentValues valuesStartStopViaggi1 = new ContentValues();

            // i fusi sono in millisecondi
            if(fusoFine!=fusoInizio){
                // Both branches subtract (fusoFine - fusoInizio) from the stop time. With
                // departure UTC+1 (3600000) and arrival UTC+3 (10800000), a 14:00 stop becomes
                // 12:00, the same moment on the departure zone's clock.
                if(fusoFine<fusoInizio){
                    cOraStop.add(Calendar.MILLISECOND, (fusoInizio-fusoFine));
                }else{
                    cOraStop.add(Calendar.MILLISECOND, (fusoFine-fusoInizio)*-1);
                }
            }
            // Written even when the offsets are equal, so oraStopFuso then just copies oraStop.
            valuesStartStopViaggi1.put("oraStopFuso", Utility.dataOraToNumber(cOraStop));
            updateStartStopViaggi1.put("idStartStop", idStartStop);
            db2.update(new StartStopViaggi(), valuesStartStopViaggi1, updateStartStopViaggi1);

            db2.close();
        }




        // Must come after every update above, since the duration is worked out from the rows as
        // they now stand.
        int durata = Utility.calcolaDurataStartStop(idAttivita,CompilaDatiViaggio.this,idStartStop,1);


        DatabaseHandler db1 = new DatabaseHandler(this);

        ContentValues updateStartStop1 = new ContentValues();
        ContentValues valuesStartStop1 = new ContentValues();

        //aggiorna la durata in minuti
        valuesStartStop1.put("durataMinuti", durata);

        // The new duration in minutes is written to the same StartStop row.
        updateStartStop1.put("idStartStop", idStartStop);

        db1.update(new StartStop(), valuesStartStop1, updateStartStop1);

        db1.close();

        // Closes through the overridden finish, so when opened from the floating popup the
        // start-work question appears after saving.
        finish();
    }

}
