/*
 * Lets the user choose a day and a start time for the activity whose id arrives in the intent,
 * then sends that plan to the SOAP service either as a new planning or as an update of an existing
 * one. onCreate reads the intent extras, looks up the local planner id when the activity is
 * already planned, and fills the time field. Tapping the time opens CustomTimePickerDialog, whose
 * minutes move in 5-minute steps. salva builds the "id|date time" string in valoriAttivita, and
 * the background task reads it together with alreadyPlanned and idPlanner. When the call ends
 * without an exception, a Sincronizzatore run follows.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PianificaAttivitaDaLista extends GOLActivity {

    Button button_salva;
    GOLCalendario calendarioInizio ;
    TextView txtOraInizio;

    /**
     * Only index 1 is ever written, by the time picker callback, with today's date and the chosen
     * hour and minute.
     */
    Calendar[] valori = new Calendar[2];
    int idAttivita = 0;
    /**
     * Payload sent as datiAttivita, in the form idAttivita + "|" + start date and time; salva
     * fills it before the background task starts.
     */
    String valoriAttivita = "";
    /**
     * 1 selects aggiornaPianificazioneDaTablet and adds idPlanner to the request; 0 selects
     * pianificaDaTabletWebMethod.
     */
    int alreadyPlanned = 0;
    /**
     * Stays 0 unless alreadyPlanned is 1 and the Planner table holds a non-null idPlanner for this
     * activity.
     */
    int idPlanner = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pianifica_attivita_dalista);
        setVisualizzazionePopup(3, 2);

        button_salva = (Button) findViewById(R.id.button_salva);

        calendarioInizio = (GOLCalendario) findViewById(R.id.calendarioInizio);
        txtOraInizio = (TextView) findViewById(R.id.txtOraInizio);
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        alreadyPlanned = getIntent().getIntExtra("alreadyPlanned", 0);

        if (alreadyPlanned == 1) {
            DatabaseHandler db = new DatabaseHandler(this);
            // The id is concatenated straight into the SQL text; with several matching rows, which
            // one getRecord returns depends on DatabaseHandler.
            ContentValues cv = db.getRecord("select idPlanner from Planner where idAttivita = "  + idAttivita);
            if (cv != null) {
                if (cv.get("idPlanner") != null) {
                    idPlanner = cv.getAsInteger("idPlanner");
                }
            }
            db.close();
        }

        Calendar calendario = Calendar.getInstance();

        int hh = calendario.get(Calendar.HOUR_OF_DAY);
        int mm = calendario.get(Calendar.MINUTE);
        // Seeds the field from the current time, rounded by Utility with a 5-minute step; the
        // click handler and salva both split this text on ":" as "HH:MM".
        txtOraInizio.setText(Utility.arrotondaValoriString(5, hh, mm, true, null));

        try{
            txtOraInizio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            String oreString = "" + i;
                            String minutiString = "" + i1;
                            // Pads each part to two digits, so hour 9 and minute 5 give "09:05",
                            // which keeps the later split on ":" working.
                            String tempo = ((i < 10) ? "0" + i : oreString) + ":" + ((i1 < 10) ? "0" + i1 : minutiString);

                            txtOraInizio.setText(tempo);
                            Calendar calendario = Calendar.getInstance();
                            calendario.set(Calendar.HOUR_OF_DAY, i);
                            calendario.set(Calendar.MINUTE, i1);
                            valori[1] = calendario;
                        }
                    };

                    // The dialog opens on the time currently shown, so reopening it keeps the last
                    // choice.
                    int hhdefault = Integer.parseInt(txtOraInizio.getText().toString().split(":")[0]);
                    int mmdefault = Integer.parseInt(txtOraInizio.getText().toString().split(":")[1]);

                    // Step of 5 minutes, matching the rounding used when the field was seeded.
                    TimePickerDialog dialog = new CustomTimePickerDialog(PianificaAttivitaDaLista.this, callback,hhdefault, mmdefault, true, 5);

                    dialog.setTitle(getString(R.string.cambia_orario));
                    dialog.show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(PianificaAttivitaDaLista.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void chiudi(View view) {
        finish();
    }

    public void salva(View v) {
        // A negative activity id shows a warning dialog and returns without building a request.
        if(idAttivita < 0) {Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.necessario_sincronizzare_per_pianificare), this, getString(R.string.ok));return;}
        Calendar now = Calendar.getInstance();

        // The day comes from the calendar widget's numeric value, and the hour and minute are then
        // taken from the time text.
        Calendar dataInizio = Utility.numberToDataCalendar(calendarioInizio.getValue());

        int startHours = Integer.valueOf(txtOraInizio.getText().toString().split(":")[0]);
        int startMinuts = Integer.valueOf(txtOraInizio.getText().toString().split(":")[1]);

        dataInizio.set(Calendar.HOUR_OF_DAY, startHours);
        dataInizio.set(Calendar.MINUTE, startMinuts);

        // Round-trips the date through Utility's numeric form, turns "." into ":" and replaces "
        // alle " with a space to give the date-time text sent to the server.
        String dataoraInizio = Utility.numberToDataOra(Utility.dataOraToNumber(dataInizio)).replace(".",":").replace(" alle ", " ");
        DatabaseHandler tb = new DatabaseHandler(this);

        ContentValues cv = tb.getRecord("select * from Attivita where idAttivita = "+ idAttivita);
        tb.close();

        valoriAttivita = idAttivita + "|" + dataoraInizio;
        // When offline nothing is sent and no message is shown.
        if (Utility.isOnline(this)) chiamaPianificazioneOnline();
    }

    private void chiamaPianificazioneOnline() {
        AsyncTask<Void, Integer, String> utt = new AsyncTask<Void, Integer, String>() {
            ProgressDialog pd = null;
            Context ctx = PianificaAttivitaDaLista.this;
            SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

            @Override
            protected String doInBackground(Void... voids) {
                String ok = "";
                try {
                    boolean test = pref.getString("URL", "").contains("http:");
                    // The base address is whatever Utility.testaConnessione returns for the stored
                    // URL and URL2 preferences; the service path is appended below.
                    String URL = Utility.testaConnessione(pref.getString("URL", ""), pref.getString("URL2", ""));
                    URL url = new URL(URL);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(5000);

                    // new planning or update of an existing one
                    SoapObject envelope;
                    if (alreadyPlanned == 0) {
                        envelope = new SoapObject("app.outlink.gol", "pianificaDaTabletWebMethod");
                    } else {
                        envelope = new SoapObject("app.outlink.gol", "aggiornaPianificazioneDaTablet");

                    }


                    // Credentials and company come from the "GOL" preferences and Sessione; mail
                    // and password default to empty strings when missing.
                    envelope.addProperty("nomeUtente", pref.getString("mail", ""));
                    envelope.addProperty("password", pref.getString("password", ""));
                    envelope.addProperty("idDitta", Sessione.getIdDitta());
                    envelope.addProperty("datiAttivita", valoriAttivita);
                    envelope.addProperty("idOperatore",Sessione.getidContatto() );
                    // Only updates carry idPlanner, which tells the server which existing planning
                    // to change.
                    if (alreadyPlanned == 1) {
                        envelope.addProperty("idPlanner", idPlanner);
                    }

                    // dotNet = true matches the .asmx endpoint below.
                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.setOutputSoapObject(envelope);

                    // Requests go to Sincronizzatore.asmx under the base URL, with a 70000 ms
                    // transport timeout.
                    HttpTransportSE se = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);

                    ArrayList<HeaderProperty> li = new ArrayList<>();
                    // "Connection: close" asks the server not to keep the HTTP connection open
                    // after the reply.
                    li.add(new HeaderProperty("Connection", "close"));
                    if (alreadyPlanned == 0) {
                        // The SOAP action must name the same method as the SoapObject built above,
                        // so both branches test alreadyPlanned the same way.
                        se.call("app.outlink.gol/pianificaDaTabletWebMethod", soapEnvelope, li);
                    } else {
                        se.call("app.outlink.gol/aggiornaPianificazioneDaTablet", soapEnvelope, li);
                    }
                    Object recv = soapEnvelope.bodyIn;

                    // Result codes: an empty string means no fault, a fault string means the
                    // server rejected the call, and "ERR" means an exception was thrown on this
                    // side.
                    if (recv instanceof SoapFault) {
                        ok = ((SoapFault) recv).faultstring;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ok = "ERR";
                }
                return ok;
            }

            @Override
            protected void onPreExecute() {
                // Indeterminate and not cancelable, so the user waits until the call ends; the max
                // of 100 has no visible effect while indeterminate.
                pd = new ProgressDialog(ctx);
                pd.setMax(100);
                pd.setTitle(ctx.getResources().getString(R.string.sincronizzazione));
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                pd.cancel();
                // A SOAP fault string or an exception ("ERR") is shown, as the planning was not
                // saved. Only an exception yields "ERR"; a fault still starts the Sincronizzatore.
                if (!s.isEmpty())
                    Toast.makeText(ctx, s.equals("ERR") ? getString(R.string.errore) : s, Toast.LENGTH_LONG).show();
                if (!s.equals("ERR")) {
                    new Sincronizzatore(PianificaAttivitaDaLista.this).execute();
                }
            }
        };
        utt.execute();
    }

    /**
     * Time picker whose minute wheel steps by a fixed interval; the picker holds
     * the step index, which is scaled back to minutes on confirmation.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {
        private TimePicker timePicker;
        private final OnTimeSetListener callback;
        private int intervalminuti ;
        /**
         * Becomes true when the internal minute wheel cannot be found; the picker then holds real
         * minutes and onClick passes them on unscaled.
         */
        private boolean usavecchiomodo = false;
        /**
         * Unscaled minute kept so fallback mode can put the real value back into the picker.
         */
        private int minuto;
        /**
         * The picker receives the minute divided by the interval, for example 37 / 5 = 7, because
         * its minute wheel counts steps; any remainder is dropped.
         */
        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int intervallominuti) {
            super(context, callBack, hourOfDay, minute / intervallominuti, is24HourView);
            this.intervalminuti = intervallominuti;
            this.minuto = minute;
            this.callback = callBack;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // timePicker is assigned only in onAttachedToWindow; while it is null, pressing OK
            // does not invoke the callback.
            if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
                timePicker.clearFocus();
                if (!usavecchiomodo) {
                    // Turns the step index back into minutes, for example index 7 × 5 = 35, before
                    // handing it to the callback.
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * intervalminuti);
                }
                else {
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() );
                }
            }
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute );
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                // locate the internal minute picker to restrict it to the interval steps
                NumberPicker minutePicker = null;
                // Below Android O the view ids are read by reflection from
                // com.android.internal.R$id; from O on they are looked up by name in the "android"
                // package.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    Class<?> classForId = null;
                    classForId = Class.forName("com.android.internal.R$id");
                    Field timePickerField = classForId.getField("timePicker");
                    timePicker = findViewById( timePickerField.getInt(null) );
                    Field minuteField = classForId.getField("minute");
                    minutePicker = timePicker.findViewById(minuteField.getInt(null));

                } else {
                    int timePickerInt = Resources.getSystem().getIdentifier("timePicker", "id", "android");
                    timePicker = findViewById(timePickerInt);
                    int minuteInt = Resources.getSystem().getIdentifier("minute", "id", "android");
                    minutePicker = timePicker.findViewById(minuteInt);
                }

                // No wheel was found, so the picker falls back to full minutes and the value
                // divided in the constructor is replaced by the real one.
                if (minutePicker == null) {
                    usavecchiomodo = true;
                    timePicker.setCurrentMinute(minuto);
                } else {
                    minutePicker.setMinValue(0);
                    // With an interval of 5 the maximum index is 60 / 5 − 1 = 11, giving twelve
                    // positions shown as "00" to "55"; the label count matches the range only when
                    // the interval divides 60.
                    minutePicker.setMaxValue((60 / intervalminuti) - 1);

                    List<String> displayedValues = new ArrayList<>();
                    for (int i = 0; i < 60; i += intervalminuti) {
                        displayedValues.add(String.format("%02d", i));
                    }

                    minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * super.onStop is not called, so the base dialog's own stop handling is skipped.
         */
        @Override
        protected void onStop() {
            //nop
        }
    }

}
