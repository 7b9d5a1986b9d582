package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;

import com.toptoche.searchablespinnerlibrary.SearchableListDialog;
import java.util.ArrayList;
import java.util.Calendar;

public class NuovaAttivitaActivity extends GOLActivity {
    private AutoCompleteTextView editTextCliente;
    private TextView spinnerSede, spinnerCommessa, spinnerDettaglioCommessa, spinnerPriorita, spinnerCDC, spinnerTipoCommessa;
    private int idAttivita;
    private EditText editTextAnnotazioni;
    private GOLCalendario data;
    private CheckBox checkBoxConclusa, checkBoxEsito, checkBoxReponsabili;
    private Switch condivisa;
    private ArrayList<ContentValues> arrayListCommesse = new ArrayList<>(),
            arrayListDettagliCommesse = new ArrayList<>(),
            arrayListPriorita = new ArrayList<>(),
            arrayListSedi = new ArrayList<>();
    private int idCliente;
    private boolean nuovaCommessa = false;
    private int idSoggetto = 0;
    private int idSedeSelezionata = 0;
    private int idPrioritaSelezionata = 0;
    private int idCommessaSelezionata = 0;
    private int idCommessaDettaglioSelezionata = 0;
    private int idCentroDiCostoSelezionato = 0;
    private int idTipoCommessaSelezionato = 2;
    private boolean daPlanner = false;
    private int idCreazione = 0;
    private EditText indirizzoSedeDest;
    private EditText NazioneDest;
    private EditText CapDest;
    private EditText ProvDest;
    private EditText localitaSedeDest;
    private CheckBox altraSede;
    private EditText textAltraSedeDest;
    private boolean daRappDettPerModifica;
    private boolean ritornaIdAttivita;
    private boolean generaOrdPrevDett = false;

    private void popolaSedi() {
        popolaSedi(false);
    }

    /**
     * Loads the sites for the current client, or for every client when the other-site box is
     * checked. The first site in SedeOperativa order becomes the selection only if the list is
     * non-empty, the box is unchecked, and either the activity is new or forzaPrimaSede is true.
     * When editing without the flag, the stored selection is kept.
     */
    private void popolaSedi(boolean forzaPrimaSede) {
        DatabaseHandler db = new DatabaseHandler(this);
        // In inserimento (idAttivita == 0) le sedi obsolete sono escluse; in modifica vengono caricate tutte.
        String filtroObsolete = (idAttivita == 0)
                ? " and (SediOperative.Obsoleta is null or SediOperative.Obsoleta = '0')" : "";
        if (!altraSede.isChecked()) {
            arrayListSedi = db.eseguiQuery("select * from Anagrafica" +
                    " inner join SediOperative on Anagrafica.idAnagrafica" +
                    "=SediOperative.idAnagrafica where SediOperative.idAnagrafica=" + idCliente + filtroObsolete
                    + " order by SedeOperativa", null);
        } else {
            arrayListSedi = db.eseguiQuery("select * from Anagrafica" +
                    " inner join SediOperative on Anagrafica.idAnagrafica" +
                    "=SediOperative.idAnagrafica where 1=1" + filtroObsolete + " order by SedeOperativa", null);
        }
        db.close();
        // With the other-site box checked nothing is preselected. The user picks from the full
        // list and the click handler fills the destination fields.
        if (arrayListSedi.size() > 0 && !altraSede.isChecked()) {
            if (idAttivita == 0 || forzaPrimaSede) {
                idSedeSelezionata = arrayListSedi.get(0).getAsInteger("idSedeOperativa");
                spinnerSede.setText(arrayListSedi.get(0).getAsString("SedeOperativa"));
            }
        }
    }

    /**
     * Reloads the client's orders for the session company, leaving out refused, closed and
     * hidden-on-app ones, newest first. Both the order and the detail selection are reset to 0, so
     * an earlier choice is dropped after every reload.
     */
    private void popolaCommesse() {
        DatabaseHandler db = new DatabaseHandler(this);

        arrayListCommesse = db.eseguiQuery("select * from Anagrafica" +
                        "  inner join OrdiniPreventivi on Anagrafica.idAnagrafica=OrdiniPreventivi.idAnagrafica" +
                        "  where OrdiniPreventivi.idAnagrafica=" + idCliente + " and (OrdiniPreventivi.Rifiutato <> 1 or OrdiniPreventivi.Rifiutato is null) " + " " +
                        " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " and OrdiniPreventivi.chiuso=0 " + " and COALESCE(OrdiniPreventivi.nascondiSuApp, 0) = 0 " +
                        "ORDER BY DataOrdinePreventivo DESC, cuv DESC ",
                null);
        db.close();
        ContentValues cv = new ContentValues();
        cv.put("idOrdinePreventivo", 0);
        cv.put("OrdinePreventivo", "");
        cv.put("cuv", "");
        // A blank entry with id 0 sits at index 0, so choosing it in the picker means no order.
        arrayListCommesse.add(0, cv);
        spinnerCommessa.setText("");
        idCommessaSelezionata = 0;
        spinnerDettaglioCommessa.setText("");
        idCommessaDettaglioSelezionata = 0;
    }

    /**
     * A new activity (idAttivita < 1) only sees detail rows that are type 2, not ROSSO, or have
     * possInsRapp set to 1. A null semaphore counts as not ROSSO. When editing, every row of the
     * order is loaded so the existing link stays selectable. Both branches keep only tipoRiga 0 or
     * null, and the first row is then auto-selected.
     */
    private void popolaDettaglioCommessa() {
        DatabaseHandler db = new DatabaseHandler(this);
        if (idAttivita < 1) {
            arrayListDettagliCommesse = db.eseguiQuery("select * from OrdiniPreventivi" +
                            " inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                            "where OrdiniPreventiviDettaglio.idOrdinePreventivo=" + idCommessaSelezionata +
                            " and ((OrdiniPreventiviDettaglio.idTipoCommessa=2" + " or "
                            + "coalesce(OrdiniPreventiviDettaglio.semaforo, '') <>'ROSSO' or COALESCE(possInsRapp,0)=1" + ") and (tipoRiga=0 or tipoRiga IS NULL))", null);
        } else {
            arrayListDettagliCommesse = db.eseguiQuery("select * from OrdiniPreventivi" +
                            " inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                            "where OrdiniPreventiviDettaglio.idOrdinePreventivo=" + idCommessaSelezionata +
                            " and (tipoRiga=0 or tipoRiga IS NULL)",
                    null);
        }
        db.close();
        // Cleared first so that an empty result leaves no detail selected, with id 0.
        spinnerDettaglioCommessa.setText("");
        idCommessaDettaglioSelezionata = 0;
        if (arrayListDettagliCommesse.size() > 0) {
            spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(0), this));
            // The null check comes first because getAsBoolean yields null for a missing key, and
            // unboxing it in the condition would throw.
            if (arrayListDettagliCommesse.get(0).get("titoloSuAttivita") != null && arrayListDettagliCommesse.get(0).getAsBoolean("titoloSuAttivita")) {
                applicaDettaglioDescrizione(Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(0), this));
            }
            idCommessaDettaglioSelezionata = arrayListDettagliCommesse.get(0).getAsInteger("idOrdinePreventivoDettaglio");
            // The cost centre is copied from the first detail only for a new activity, and only
            // when the referenced centre has a non-empty code.
            if (idAttivita == 0 &&
                    arrayListDettagliCommesse.get(0).get("idCentroDiCosto") != null &&
                    !arrayListDettagliCommesse.get(0).getAsString("idCentroDiCosto").equals("")) {
                DatabaseHandler dbh = new DatabaseHandler(this.getApplicationContext());
                ContentValues c = dbh.getRecord("SELECT CodiceCDC, nome from CentriDiCosto where idCentroDiCosto = " + arrayListDettagliCommesse.get(0).getAsString("idCentroDiCosto"));
                if (c != null && c.get("CodiceCDC") != null && !c.getAsString("CodiceCDC").equals("")) {
                    idCentroDiCostoSelezionato = arrayListDettagliCommesse.get(0).getAsInteger("idCentroDiCosto");
                    spinnerCDC.setText(c.getAsString("Nome"));
                }
            }
        }
    }

    public void nuovoCliente(View v) {
        startActivityForResult(new Intent(this, NuovoClienteActivity.class), 1);
    }

    /**
     * Request codes are 1 for a new client, 2 for a chosen subject and 3 for a scan result.
     * Results other than RESULT_OK leave the state untouched.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (1):
                if (resultCode == RESULT_OK) {
                    editTextCliente.setText(data.getStringExtra("ragioneSociale"));
                    // A missing extra gives client 0, which the site and order pickers reject.
                    idCliente = data.getIntExtra("idCliente", 0);
                }
                break;

            case (2):
                if (resultCode == RESULT_OK) {
                    idSoggetto = data.getIntExtra("idSoggetto", 0);
                    DatabaseHandler dbh = new DatabaseHandler(this);
                    caricaSoggetto(dbh);
                    // The notes are rebuilt from client, subject and order, replacing the current
                    // text.
                    editTextAnnotazioni.setText(Utility.getNoteAttivita(idCliente, idSoggetto, idCommessaSelezionata, this, dbh));
                    dbh.close();
                }
                break;
            case (3):
                if (resultCode == RESULT_OK) {
                    String SCANResult = data.getStringExtra("SCAN_RESULT");
                    postRicercaSoggetto(SCANResult);
                }
                break;
        }
    }

    /**
     * Toggles between choosing an existing order and entering a new one. The type defaults to 2
     * only when empty, so an earlier choice survives toggling.
     */
    public void nuovaCommessa(View v) {
        if (!nuovaCommessa) {
            spinnerCommessa.setVisibility(View.GONE);
            spinnerDettaglioCommessa.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewDettCommessa)).setVisibility(View.GONE);
            findViewById(R.id.linearNuovaCommessa).setVisibility(View.VISIBLE);
            if (spinnerTipoCommessa.getText().toString().equals("")) {
                spinnerTipoCommessa.setText(R.string.cons);
                idTipoCommessaSelezionato = 2;
            }
            ((ImageButton) v).setImageResource(R.drawable.back);
            nuovaCommessa = true;
        } else {
            spinnerCommessa.setVisibility(View.VISIBLE);
            spinnerDettaglioCommessa.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewDettCommessa)).setVisibility(View.VISIBLE);
            findViewById(R.id.linearNuovaCommessa).setVisibility(View.GONE);
            ((ImageButton) v).setImageResource(R.drawable.nuovo);
            nuovaCommessa = false;
        }
    }

    /**
     * Writes the completion state of activity idAttivita and closes the screen. An existing
     * activity (id > 0) is always marked for sync, even when sincronizzabile is false.
     */
    private void _conclusa(boolean sincronizzabile) {
        ContentValues cv = new ContentValues();
        ContentValues where = new ContentValues();
        Integer zero = 0;
        Integer uno = 1;
        if (sincronizzabile || idAttivita > 0) {
            cv.put("daSincronizzare", uno);
        } else {
            cv.put("daSincronizzare", zero);
        }

        cv.put("Annotazioni", editTextAnnotazioni.getText().toString());
        if (checkBoxConclusa.isChecked()) {
            cv.put("Conclusa", uno);
            cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
            if (checkBoxEsito.isChecked()) {
                cv.put("EsitoAttivita", uno);
            } else {
                cv.put("EsitoAttivita", zero);
            }
            if (checkBoxReponsabili.isChecked()) {
                cv.put("avvisoResponsabili", uno);
            } else {
                cv.put("avvisoResponsabili", zero);
            }
            if (checkBoxEsito.isChecked()) {
                cv.put("statoAttivita", "H");
            } else {
                cv.put("statoAttivita", "I");
            }

        } else {
            cv.put("Conclusa", zero);
            cv.put("EsitoAttivita", uno);
            cv.putNull("dataEvasione");
            cv.put("statoAttivita", "C");
        }
        where.put("idAttivita", idAttivita);
        DatabaseHandler dbh = new DatabaseHandler(this);
        dbh.update(new Attivita(), cv, where);
        dbh.close();
        // Each setResult replaces the previous one, so when several flags are set
        // daRappDettPerModifica wins over ritornaIdAttivita, which wins over daPlanner.
        if (daPlanner) {
            Intent intent = new Intent(this, mainPlanner.class);
            int anno, mese, giorno;
            anno = data.getAnno();
            // The +1 turns a zero-based month into a calendar month. The resulting string is
            // day/month/year without padding, so day 5 with month index 0 gives 5/1/ followed by
            // the year.
            mese = data.getMese() + 1;
            giorno = data.getGiorno();
            intent.putExtra("data", giorno + "/" + mese + "/" + anno);
            setResult(RESULT_OK, intent);
        }

        if (ritornaIdAttivita) {
            Intent intent = new Intent();
            intent.putExtra("idAttivitaCreata", idCreazione);
            setResult(RESULT_OK, intent);

        }

        if (daRappDettPerModifica) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);

        }

        finish();
    }

    public void conclusa(View v) {
        _conclusa(true);
    }

    public void note(View v) {
        Intent intent = new Intent(this, NoteActivity.class);
        intent.putExtra("idCliente", idCliente);
        startActivity(intent);
    }

    public void apriDettaglio(View v) {
        Intent intent = new Intent(this, AttivitaDettaglioActivity.class);
        intent.putExtra("idAttivita", idAttivita);
        startActivity(intent);
    }

    public void cambiaSoggetto(View view) {
        Intent intent = new Intent(this, DocumentaleActivity.class);
        // The subject is passed only when one is set, so the picker gets no preselection for 0.
        if (idSoggetto != 0)
            intent.putExtra("idSoggetto", idSoggetto);
        intent.putExtra("SELEZIONA", true);
        intent.putExtra("idCliente", idCliente);
        startActivityForResult(intent, 2);
    }

    public void selezionaSede(View v) {
        if (idCliente == 0 && !altraSede.isChecked()) {
            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
            return;

        }
        // An empty site list returns silently, without a message.
        if (arrayListSedi.size() == 0)
            return;

        final String[] sedi = new String[arrayListSedi.size()];

        for (int i = 0; i < arrayListSedi.size(); i++) {
            ContentValues values = arrayListSedi.get(i);
            // Le sedi obsolete (caricate solo in modifica) vengono segnalate nell'elenco.
            String suffissoObsoleta = (values.get("Obsoleta") != null
                    && values.getAsInteger("Obsoleta") == 1) ? "(Obsoleta)" : "";
            if (!altraSede.isChecked()) {
                sedi[i] = values.getAsString("RagioneSociale") + ": " + values.getAsString("SedeOperativa") + " (" + values.getAsString("Indirizzo") + " " + values.getAsString("Localita") + ")" + suffissoObsoleta;
            } else {
                sedi[i] = values.getAsString("RagioneSociale") + ": " + values.getAsString("SedeOperativa") + " (" + values.getAsString("Indirizzo") + " " + values.getAsString("Localita") + ")" + suffissoObsoleta;
            }
        }

        Utility.mostraSelezioneDialog("", sedi, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                spinnerSede.setText(sedi[which]);
                // The index is valid for both sedi and arrayListSedi only while the list is not
                // reloaded with the dialog open, since both are built in the same order.
                idSedeSelezionata = arrayListSedi.get(which).getAsInteger("idSedeOperativa");
                // In other-site mode the destination fields are overwritten with the picked site's
                // address.
                if (altraSede.isChecked()) {
                    textAltraSedeDest.setText(arrayListSedi.get(which).getAsString("SedeOperativa"));
                    indirizzoSedeDest.setText(arrayListSedi.get(which).getAsString("Indirizzo"));
                    localitaSedeDest.setText(arrayListSedi.get(which).getAsString("Localita"));
                    CapDest.setText(arrayListSedi.get(which).getAsString("Cap"));
                    ProvDest.setText(arrayListSedi.get(which).getAsString("Provincia"));
                    NazioneDest.setText(arrayListSedi.get(which).getAsString("Nazione"));
                }
            }
        });
    }

    public void selezionaCompetenza(View v) {
        new SearchableListDialog();
    }

    public void selezionaPriorita(View v) {
        final String[] priorita = new String[arrayListPriorita.size()];

        for (int i = 0; i < arrayListPriorita.size(); i++) {
            priorita[i] = arrayListPriorita.get(i).getAsString("descrizione");
        }

        Utility.mostraSelezioneDialog(getString(R.string.priorita), priorita, this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                idPrioritaSelezionata = arrayListPriorita.get(which).getAsInteger("priorita");
                spinnerPriorita.setText(priorita[which]);


                // The planner date is kept; otherwise the due date is today plus the days for this
                // priority and order. Calendar.add rolls over month ends, so day 30 of a 30-day
                // month plus 3 gives day 3 of the next month.
                if (!daPlanner) {
                    try (DatabaseHandler dbh = new DatabaseHandler(NuovaAttivitaActivity.this)) {
                        int giorni = Utility.getGiorniPriorita(idPrioritaSelezionata, idCommessaSelezionata, dbh);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, giorni);
                        data.setValue(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
                    }
                }
            }
        });
    }

    public void selezionaCommessa(View v) {
        if (idCliente == 0) {
            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
            return;
        }

        // After popolaCommesse the list holds at least the blank entry, so this only triggers if
        // the list was never loaded.
        if (arrayListCommesse.size() == 0) {
            Toast.makeText(this, getString(R.string.nessun_ordine), Toast.LENGTH_LONG).show();
            return;
        }

        final String[] commesse = new String[arrayListCommesse.size()];

        ContentValues values;

        for (int i = 0; i < arrayListCommesse.size(); i++) {
            values = arrayListCommesse.get(i);

            commesse[i] = values.getAsString("cuv") + " - " + values.getAsString("OrdinePreventivo");
        }
        Utility.mostraSelezioneDialog(getString(R.string.commessa), commesse, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = arrayListCommesse.get(which);
                idCommessaSelezionata = values.getAsInteger("idOrdinePreventivo");
                spinnerCommessa.setText(commesse[which]);
                // The shared flag is inherited from the order only for new activities. A missing
                // value makes the unboxing throw, and the catch turns that into false.
                if (idAttivita == 0) {
                    try {
                        condivisa.setChecked(values.getAsBoolean("condividiAttivita"));
                    } catch (Exception e) {
                        condivisa.setChecked(false);
                    }

                }

                if (values.get("generaAutomatOrdPrevDettDopoInsAtt") != null &&
                        values.getAsInteger("generaAutomatOrdPrevDettDopoInsAtt") == 1 &&
                        NuovaAttivitaActivity.this.getIntent().getIntExtra("idDettaglioCommessaDaUsare", 0) == 0) {

                    if (idAttivita == 0) {
                        idCommessaDettaglioSelezionata = 0;
                        if (arrayListDettagliCommesse != null)
                            arrayListDettagliCommesse.clear();
                        spinnerDettaglioCommessa.setText(getResources().getString(R.string.generato_automaticamente));
                        generaOrdPrevDett = true;
                    }
                    if (idAttivita < 0)
                        popolaDettaglioCommessa();
                } else {
                    NuovaAttivitaActivity.this.generaOrdPrevDett = false;
                    popolaDettaglioCommessa();
                }

                // Notes and the textual site are inherited from the chosen order, overwriting what
                // was typed. The due date is recomputed unless the screen came from the planner.
                try (DatabaseHandler dbh = new DatabaseHandler(NuovaAttivitaActivity.this)) {
                    editTextAnnotazioni.setText(Utility.getNoteAttivita(idCliente, idSoggetto, idCommessaSelezionata, NuovaAttivitaActivity.this, dbh));
                    ereditaSedeTestuale(idCommessaSelezionata, dbh);

                    if (!daPlanner) {
                        int giorni = Utility.getGiorniPriorita(idPrioritaSelezionata, idCommessaSelezionata, dbh);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, giorni);
                        data.setValue(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
                    }
                }

            }
        });
    }

}
