/*
 * Edits the start and stop times of one StartStop record in a small popup and saves them together
 * with the recomputed duration. The record id and both times arrive as intent extras and are shown
 * in two text fields. Tapping a field opens CustomTimePickerDialog preset to that field's "HH:mm"
 * value, and the dialog's callback writes the chosen time back into the field. salva reads both
 * fields, derives the minutes between them with trasformaInMinuti and updates the row, while
 * chiudi closes without saving. The picker moves minutes in steps of 5 whenever its minute wheel
 * can be found.
 */
package app.outlink.gol;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SingolaModificaRigaStartStop extends GOLActivity {

    TextView txtOraInizio, txtOraFine;
    String oraInizio = "", oraFine = "";
    /**
     * Zero means no record was passed; salva then does nothing and the popup stays open.
     */
    int idStartStop = 0;


    Calendar[] valori = new Calendar[2];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.singola_modifica_riga_startstop);


        setVisualizzazionePopup(2, 2);

        txtOraInizio = (TextView) findViewById(R.id.txtOraInizio);
        txtOraFine = (TextView) findViewById(R.id.txtOraFine);

        oraInizio = getIntent().getStringExtra("oraInizio");
        oraFine = getIntent().getStringExtra("oraFine");
        idStartStop = getIntent().getIntExtra("idStartStop", 0);


        txtOraInizio.setText(oraInizio);
        txtOraFine.setText(oraFine);

        // START
        txtOraInizio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int oreDaVisualizzare, int minuti) {

                        // Hours and minutes are zero-padded so the field keeps the "HH:mm" form
                        // that the click handlers and trasformaInMinuti split on ':'. For example,
                        // 7 and 5 become "07:05".
                        String ore = oreDaVisualizzare + "";
                        String min = minuti + "";
                        if (oreDaVisualizzare < 10) {
                            ore = "0" + oreDaVisualizzare;
                        }

                        if (minuti < 10) {
                            min = "0" + minuti;
                        }
                        txtOraInizio.setText(ore + ":" + min);

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, oreDaVisualizzare);
                        cal.set(Calendar.MINUTE, minuti);

                        valori[1] = cal;
                    }
                };


                // The dialog opens at the time shown in the field, so the text must hold an hour
                // and a minute separated by ':'; a blank or malformed extra makes parseInt throw
                // here. The last argument, 5, is the minute step.
                int ore = Integer.parseInt(txtOraInizio.getText().toString().split(":")[0]);
                int min = Integer.parseInt(txtOraInizio.getText().toString().split(":")[1]);
                CustomTimePickerDialog timePicker = new CustomTimePickerDialog((SingolaModificaRigaStartStop.this), myCallBack, ore, min, true, 5);
                timePicker.setTitle(getString(R.string.cambia_orario));
                timePicker.show();
            }
        });

        // STOP
        txtOraFine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int oreDaVisualizzare, int minuti) {

                        String ore = oreDaVisualizzare + "";
                        String min = minuti + "";
                        if (oreDaVisualizzare < 10) {
                            ore = "0" + oreDaVisualizzare;
                        }

                        if (minuti < 10) {
                            min = "0" + minuti;
                        }
                        txtOraFine.setText(ore + ":" + min);

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, oreDaVisualizzare);
                        cal.set(Calendar.MINUTE, minuti);

                        valori[1] = cal;
                    }
                };

                int ore = Integer.parseInt(txtOraFine.getText().toString().split(":")[0]);
                int min = Integer.parseInt(txtOraFine.getText().toString().split(":")[1]);
                CustomTimePickerDialog timePicker = new CustomTimePickerDialog((SingolaModificaRigaStartStop.this), myCallBack, ore, min, true, 5);
                timePicker.setTitle(getString(R.string.cambia_orario));
                timePicker.show();
            }
        });
    }

    // TASTI
    public void chiudi(View v) {
        finish();
    }

    public void salva(View v) {
        if (idStartStop != 0) {
            // The duration is taken from the texts, so times passed in the extras count as well. A
            // stop before the start is read as crossing midnight: 22:30 to 01:15 gives 75 - 1350 =
            // -1275, and adding 1440 gives 165 minutes.
            int minuti = trasformaInMinuti(txtOraFine.getText().toString()) - trasformaInMinuti(txtOraInizio.getText().toString());
            if (minuti < 0) {
                minuti += 1440;
            }

            DatabaseHandler myDatabase = new DatabaseHandler(this);
            // Both displayed strings are stored as print values along with the duration, matched
            // by idStartStop. The statement is closed in finally even if the update fails, and the
            // popup closes only after the write.
            SQLiteStatement statement = myDatabase.getReadableDatabase().compileStatement("update StartStop set valorePerStampaStart = ?, valorePerStampaStop = ?, durataMinuti = ? where idStartStop = ?");
            try {
                statement.bindString(1, txtOraInizio.getText().toString());
                statement.bindString(2, txtOraFine.getText().toString());
                statement.bindLong(3, minuti);
                statement.bindLong(4, idStartStop);
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            myDatabase.close();

            finish();
        }
    }

    // DIALOG CUSTOM
    public class CustomTimePickerDialog extends TimePickerDialog {

        private final OnTimeSetListener callback;
        private TimePicker timePicker;
        private boolean usavecchiomodo = false;
        private int _intervalminuti = 1;
        private int _minuto = 0;


        /**
         * The parent receives minute / intervalminuti because, once onAttachedToWindow narrows the
         * minute wheel, the wheel holds a step index rather than a minute. For example, minute 37
         * with step 5 gives index 7, shown as "35". The exact minute is kept in _minuto for when
         * no wheel is found.
         */
        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack,
                                      int hourOfDay, int minute, boolean is24HourView, int intervalminuti) {
            super(context, callBack, hourOfDay, minute / intervalminuti, is24HourView);

            _intervalminuti = intervalminuti;
            _minuto = minute;
            callback = callBack;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the OK button reports a time, and only once onAttachedToWindow has stored a
            // picker. In step mode the index is multiplied back, so index 7 with step 5 reports
            // minute 35.
            if (which == TimePickerDialog.BUTTON_POSITIVE && callback != null && timePicker != null) {
                timePicker.clearFocus();
                // il selettore dei minuti restituisce l'indice dell'intervallo: lo riconverto in minuti
                if (!usavecchiomodo) {
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute() * _intervalminuti);
                } else {
                    callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());
                }
            }
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
            super.onTimeChanged(view, hourOfDay, minuteOfHour);
        }

        @Override
        protected void onStop() {

        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            try {
                Class<?> classForID = null;
                // prima di Android 8.0 gli id interni si leggono via reflection
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    classForID = Class.forName("com.android.internal.R$id");
                    timePicker = (TimePicker) findViewById(
                            classForID.getField("timePicker").getInt(null));
                    NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(
                            classForID.getField("minute").getInt(null));
                    // With no minute wheel the dialog falls back to plain minutes: usavecchiomodo
                    // makes onClick skip the multiplication, and the exact original minute is
                    // restored.
                    if (mMinuteSpinner == null) {
                        usavecchiomodo = true;
                        timePicker.setCurrentMinute(_minuto);
                    } else {
                        mMinuteSpinner.setMinValue(0);
                        // With step 5 the wheel runs from index 0 to 11 and shows the twelve
                        // labels 00, 05, ..., 55. The step is expected to divide 60 so that the
                        // labels and the range have the same count.
                        mMinuteSpinner.setMaxValue((60 / _intervalminuti) - 1);
                        List<String> displayedValues = new ArrayList<String>();
                        for (int i = 0; i < 60; i += _intervalminuti) {
                            displayedValues.add(String.format("%02d", i));
                        }
                        mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
                    }
                } else {
                    // da Android 8.0 gli id si cercano per nome tra le risorse di sistema
                    Resources resources = Resources.getSystem();
                    int resourceIdMinute = resources.getIdentifier("minute", "id", "android");
                    int resourceIdTimePicker = resources.getIdentifier("timePicker", "id", "android");
                    timePicker = (TimePicker) findViewById(resourceIdTimePicker);
                    NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(resourceIdMinute);
                    if (mMinuteSpinner == null) {
                        usavecchiomodo = true;
                        timePicker.setCurrentMinute(_minuto);
                    } else {
                        mMinuteSpinner.setMinValue(0);
                        mMinuteSpinner.setMaxValue((60 / _intervalminuti) - 1);
                        List<String> displayedValues = new ArrayList<String>();
                        for (int i = 0; i < 60; i += _intervalminuti) {
                            displayedValues.add(String.format("%02d", i));
                        }
                        mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
                    }
                }
            } catch (Exception e) {
                // A lookup or reflection failure is only logged; if it happens before the picker
                // is stored, OK reports nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts "HH:mm" to minutes since midnight, so "08:45" gives 8 * 60 + 45 = 525. Text without
     * ':' throws.
     */
    private int trasformaInMinuti(String s) {
        int ore = Integer.valueOf(s.split(":")[0]) * 60;
        int min = Integer.valueOf(s.split(":")[1]);
        return ore + min;
    }

}
