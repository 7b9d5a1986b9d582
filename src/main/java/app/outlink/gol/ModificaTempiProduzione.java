/*
 * Edits the three durations of one production activity: setup, maintenance and processing. Each is
 * stored in seconds in AttivitaProduzione. onCreate loads the seconds, splits each total into
 * hours, minutes and leftover seconds kept in fields, and shows the hours and minutes in paired
 * inputs. Minute inputs are capped at 59 as the user types. salva rebuilds each total from the
 * edited hours and minutes plus the stored leftover seconds, writes only the changed durations
 * together with the sync flag and modification time, and returns RESULT_OK. chiudi returns
 * RESULT_CANCELED without writing.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import app.outlink.gol.tables.AttivitaProduzione;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.Calendar;

public class ModificaTempiProduzione extends GOLActivity {
    private int idAttivitaProduzione;
    private EditText edtOreAttrezzaggio;
    private EditText edtMinAttrezzaggio;
    private EditText edtOreMantenimento;
    private EditText edtMinMantenimento;
    private EditText edtOreLavorazione;
    private EditText edtMinLavorazione;

    /**
     * Totals in seconds as loaded from the database. They stay 0 when the column is null or empty.
     */
    private int tempoAttrezzaggio = 0;
    private int tempoMantenimento = 0;
    private int tempoLavorazione = 0;

    /**
     * Parts split from each loaded total. salva compares the edited hours and minutes against
     * these and adds back the seconds, which have no input field.
     */
    private int secAttrezzaggio = 0;
    private int minAttrezzaggio = 0;
    private int oreAttrezzaggio = 0;

    private int secMantenimento = 0;
    private int minMantenimento = 0;
    private int oreMantenimento = 0;

    private int secLavorazione = 0;
    private int minLavorazione = 0;
    private int oreLavorazione = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica_tempi_produzione);
        setVisualizzazionePopup(10, 3);

        idAttivitaProduzione = getIntent().getIntExtra("idAttivitaProduzione", 0);
        // Without an activity id there is no row to edit, so the caller gets RESULT_CANCELED.
        if (idAttivitaProduzione == 0) {
            Intent return_intent = new Intent();
            setResult(Activity.RESULT_CANCELED, return_intent);
            finish();
        }

        edtOreAttrezzaggio = findViewById(R.id.edtOreAttrezzaggio);
        edtMinAttrezzaggio = findViewById(R.id.edtMinAttrezzaggio);
        edtOreMantenimento = findViewById(R.id.edtOreMantenimento);
        edtMinMantenimento = findViewById(R.id.edtMinMantenimento);
        edtOreLavorazione = findViewById(R.id.edtOreLavorazione);
        edtMinLavorazione = findViewById(R.id.edtMinLavorazione);

        int oreAtt = 0, minAtt = 0;
        int oreMant = 0, minMant = 0;
        int oreLav = 0, minLav = 0;

        DatabaseHandler db = new DatabaseHandler(ModificaTempiProduzione.this);
        String query = "SELECT tempoAttrezzaggioSecondi, tempoMantenimentoSecondi, tempoLavorazioneSecondi FROM AttivitaProduzione WHERE idAttivitaProduzione = " + idAttivitaProduzione;
        ContentValues valsTempi = db.getRecord(query);
        db.close();

        // A null or empty column leaves both inputs blank and all parts at 0.
        if (valsTempi.containsKey("tempoAttrezzaggioSecondi") && valsTempi.getAsString("tempoAttrezzaggioSecondi") != null && valsTempi.getAsString("tempoAttrezzaggioSecondi").length() > 0) {
            tempoAttrezzaggio = valsTempi.getAsInteger("tempoAttrezzaggioSecondi");

            // For example, 5430 s gives 5430/3600 = 1 hour, (5430%3600)/60 = 1830/60 = 30 minutes
            // and 5430%60 = 30 leftover seconds.
            oreAttrezzaggio = tempoAttrezzaggio / 3600;
            minAttrezzaggio = (tempoAttrezzaggio % 3600) / 60;
            secAttrezzaggio = (tempoAttrezzaggio % 60);

            oreAtt = oreAttrezzaggio;
            minAtt = minAttrezzaggio;

            // Zero parts are not written, so 0 shows as an empty input, which salva reads back as
            // 0.
            if (oreAtt > 0)
                edtOreAttrezzaggio.setText(String.valueOf(oreAtt));

            if (minAtt > 0)
                edtMinAttrezzaggio.setText(String.valueOf(minAtt));
        }

        if (valsTempi.containsKey("tempoMantenimentoSecondi") && valsTempi.getAsString("tempoMantenimentoSecondi") != null && valsTempi.getAsString("tempoMantenimentoSecondi").length() > 0) {
            tempoMantenimento = valsTempi.getAsInteger("tempoMantenimentoSecondi");

            oreMantenimento = tempoMantenimento / 3600;
            minMantenimento = (tempoMantenimento % 3600) / 60;
            secMantenimento = (tempoMantenimento % 60);

            oreMant = oreMantenimento;
            minMant = minMantenimento;

            if (oreMant > 0)
                edtOreMantenimento.setText(String.valueOf(oreMant));

            if (minMant > 0)
                edtMinMantenimento.setText(String.valueOf(minMant));
        }

        if (valsTempi.containsKey("tempoLavorazioneSecondi") && valsTempi.getAsString("tempoLavorazioneSecondi") != null && valsTempi.getAsString("tempoLavorazioneSecondi").length() > 0) {
            tempoLavorazione = valsTempi.getAsInteger("tempoLavorazioneSecondi");

            oreLavorazione = tempoLavorazione / 3600;
            minLavorazione = (tempoLavorazione % 3600) / 60;
            secLavorazione = (tempoLavorazione % 60);

            oreLav = oreLavorazione;
            minLav = minLavorazione;

            if (oreLav > 0)
                edtOreLavorazione.setText(String.valueOf(oreLav));
            if (minLav > 0)
                edtMinLavorazione.setText(String.valueOf(minLav));
        }

        edtMinAttrezzaggio.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any value of 60 or more is replaced with 59. The setText call fires this watcher
            // again, but 59 passes unchanged, so it does not loop.
            @Override
            public void afterTextChanged(Editable s) {
                String testo = s.toString();
                int max = 59;

                if (testo.length() > 0) {
                    if (Integer.parseInt(testo) >= 60)
                        edtMinAttrezzaggio.setText(String.valueOf(max));
                }
            }
        });

        edtMinMantenimento.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String testo = s.toString();
                int max = 59;

                if (testo.length() > 0) {
                    if (Integer.parseInt(testo) >= 60)
                        edtMinMantenimento.setText(String.valueOf(max));
                }
            }
        });

        edtMinLavorazione.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String testo = s.toString();
                int max = 59;

                if (testo.length() > 0) {
                    if (Integer.parseInt(testo) >= 60)
                        edtMinLavorazione.setText(String.valueOf(max));
                }
            }
        });
    }

    public void chiudi(View v) {
        Intent return_intent = new Intent();
        setResult(Activity.RESULT_CANCELED, return_intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void salva(View v) {
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues valori = new ContentValues();

        int oreAtt = 0, minAtt = 0;
        int oreMant = 0, minMant = 0;
        int oreLav = 0, minLav = 0;

        // Empty inputs count as 0, so clearing both inputs of a duration sets it to its leftover
        // seconds only.
        if (edtOreAttrezzaggio.getText().toString().length() > 0) {
            oreAtt = Integer.parseInt(edtOreAttrezzaggio.getText().toString());
        }
        if (edtMinAttrezzaggio.getText().toString().length() > 0) {
            minAtt = Integer.parseInt(edtMinAttrezzaggio.getText().toString());
        }

        if (edtOreMantenimento.getText().toString().length() > 0) {
            oreMant = Integer.parseInt(edtOreMantenimento.getText().toString());
        }
        if (edtMinMantenimento.getText().toString().length() > 0) {
            minMant = Integer.parseInt(edtMinMantenimento.getText().toString());
        }

        if (edtOreLavorazione.getText().toString().length() > 0) {
            oreLav = Integer.parseInt(edtOreLavorazione.getText().toString());
        }

        if (edtMinLavorazione.getText().toString().length() > 0) {
            minLav = Integer.parseInt(edtMinLavorazione.getText().toString());
        }

        // A duration is written only when its hours or minutes differ from the loaded ones. The
        // loaded leftover seconds are added back, so 5430 s edited to 2 h 0 min becomes 7200 + 0 +
        // 30 = 7230.
        if (oreAttrezzaggio != oreAtt || minAttrezzaggio != minAtt)
            valori.put("tempoAttrezzaggioSecondi", (oreAtt * 3600 + minAtt * 60 + secAttrezzaggio));

        if (oreMantenimento != oreMant || minMantenimento != minMant)
            valori.put("tempoMantenimentoSecondi", (oreMant * 3600 + minMant * 60 + secMantenimento));

        if (oreLavorazione != oreLav || minLavorazione != minLav)
            valori.put("tempoLavorazioneSecondi", (oreLav * 3600 + minLav * 60 + secLavorazione));

        // These keys are always added, so valori is never empty and the row is updated and flagged
        // for sync even when no duration changed.
        valori.put("daSincronizzare", 1);
        valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));

        ContentValues valoriChiave = new ContentValues();
        valoriChiave.put("idAttivitaProduzione", idAttivitaProduzione);

        if (valori.size() > 0)
            db.update(new AttivitaProduzione(), valori, valoriChiave);

        db.close();

        // The result carries no extras. The caller only learns that a save happened.
        Intent return_intent = new Intent();
        setResult(Activity.RESULT_OK, return_intent);
        finish();
    }
}
