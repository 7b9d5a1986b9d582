/*
 * Popup activity that shows one of two lists, chosen by the "idAttivita" extra. With no activity
 * id it lists the active contacts of the customer from "idCliente" and hides the insertion row.
 * With an activity id it lists the operators to notify when a note is added; the user picks an
 * operator from a dialog, adds them, and can delete some rows by tapping them. Both modes fill the
 * shared data list behind one adapter, so a reload clears and refills data and then notifies the
 * adapter. caricaOperatori must run before selezionaOperatore, because the dialog is built from
 * arrayListOperatoriSpinner.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterListaContatti;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.OpDaAvvisareCambioAttivita;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class mostraContattiActivityPopUp extends GOLActivity {

    /**
     * Customer id from the intent; 0 when the extra is missing.
     */
    int idCliente = 0;
    /**
     * Anagrafica id of the session's company, or 0 if no Ditte row matches; caricaLista compares
     * it with idCliente.
     */
    int idAnagraficaDitta = 0;

    int idAttivita = 0;
    ListView ListViewContatti = null;
    private BaseAdapterListaContatti adapter;
    /**
     * Rows shown by the list in both modes; the click handler removes entries from it by position,
     * and selezionaOperatore scans it for duplicates.
     */
    private ArrayList<ContentValues> data = null;

    TextView ragioneSocialeText = null;
    private TextView spinnerOperatore;
    private ArrayList<ContentValues> arrayListOperatoriSpinner = new ArrayList<>();
    /**
     * 0 means no operator is chosen, and aggiungiOperatore then does nothing.
     */
    int idOperatoreSelezionato = 0;
    private LinearLayout linearInserimento = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostra_contatti_layout);
        setVisualizzazionePopup(10, 3);


        ListViewContatti = (ListView) this.findViewById(R.id.listViewContatti);
        ragioneSocialeText = findViewById(R.id.ragioneSocialeText);
        spinnerOperatore = findViewById(R.id.spinnerOperatore);
        linearInserimento = findViewById(R.id.linearInserimento);
        Intent intent = getIntent();
        idCliente = intent.getIntExtra("idCliente", 0);
        idAttivita = intent.getIntExtra("idAttivita", 0);
        // The try-with-resources closes this handler when onCreate's block ends, so the delete
        // callback below opens its own handler.
        try (DatabaseHandler db = new DatabaseHandler(this)) {
            if (idAttivita == 0) {
                ContentValues anagrafica = db.getRecord("select RagioneSociale from Anagrafica where idAnagrafica = " + idCliente);
                if (anagrafica != null) {
                    ragioneSocialeText.setText(anagrafica.getAsString("RagioneSociale"));
                }

            } else {
                ragioneSocialeText.setText(getString(R.string.nominativi_da_avvisare_in_caso_venga_aggiunta_una_nota));
                // Operators are loaded only in activity mode, the only mode whose dialog reads
                // them.
                caricaOperatori(db);
            }

            // This runs before caricaLista because caricaLista reads idAnagraficaDitta.
            ContentValues ditta = db.getRecord("select idAnagrafica from Ditte where idDitta = " + Sessione.getIdDitta());
            if (ditta != null) {
                idAnagraficaDitta = ditta.getAsInteger("idAnagrafica");
            }
            if (idAttivita == 0) {
                linearInserimento.setVisibility(View.GONE);
                caricaLista(db);
            } else {
                linearInserimento.setVisibility(View.VISIBLE);
                caricaOperatoriDaNotificare(db);
                ListViewContatti.setOnItemClickListener((parent, view, position, id) -> {
                    ContentValues ct = (ContentValues) ListViewContatti.getItemAtPosition(position);
                    // Only rows from the "already inserted" query carry this key, so tapping a
                    // planner or creator row does nothing; because the first row found for a
                    // contact is kept, a contact who is also in the planner keeps the keyless
                    // planner row.
                    if (ct.get("idOpDaAvvisareCambioAttivita") != null) {
                        // Only negative ids open the delete prompt: -3 asks for confirmation, 5 is
                        // ignored.
                        if (ct.getAsInteger("idOpDaAvvisareCambioAttivita") < 0) {
                            int idOpDaAvvisareCambioAttivita = ct.getAsInteger("idOpDaAvvisareCambioAttivita");
                            Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.elimina) + "?", getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        try (DatabaseHandler db = new DatabaseHandler(mostraContattiActivityPopUp.this)) {
                                            db.getReadableDatabase().execSQL("delete from OpDaAvvisareCambioAttivita where idOpDaAvvisareCambioAttivita = " + idOpDaAvvisareCambioAttivita);
                                        }
                                        // The position captured at tap time is removed from data
                                        // directly, so the list updates without a reload.
                                        data.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                        }
                    }
                });
            }
        }
    }

    /**
     * Lists the customer's active contacts. If the session user's profile has tipoOperatore 1, 2,
     * 4 or 5 and the customer is the session's own company, only the user's own contact is shown.
     * Example: tipoOperatore "2" and idCliente == idAnagraficaDitta == 7 appends "and idContatto =
     * <session contact>".
     */
    private void caricaLista(DatabaseHandler db) {
        if (data != null) {
            data.clear();
        } else {
            data = new ArrayList<ContentValues>();
        }

        ContentValues cv = db.getRecord("select tipoOperatore from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + Sessione.getidContatto());
        // Compares the value as a string; a missing profile row or a null tipoOperatore gives
        // false, which keeps the full list.
        boolean flagVisibile = cv != null && cv.get("tipoOperatore") != null && (cv.getAsString("tipoOperatore").equals("1") || cv.getAsString("tipoOperatore").equals("2") || cv.getAsString("tipoOperatore").equals("4") || cv.getAsString("tipoOperatore").equals("5"));

        String myQuery = "SELECT * FROM Contatti where Attivo=1 and idAnagrafica = " + idCliente;
        if (flagVisibile == true && idCliente == idAnagraficaDitta) {
            myQuery = myQuery + " and idContatto = " + Sessione.getidContatto();
        }
        data.addAll(db.eseguiQuery(myQuery, null));

        // The adapter wraps data once; later calls mutate the same list and only notify.
        if (adapter == null) {
            adapter = new BaseAdapterListaContatti(this, data);
            ListViewContatti.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void chiudi(View v) {
        finish();
    }

    /**
     * Loads active, non-administrator operators ordered by surname then name. COALESCE makes a
     * null administrator count as 0.
     */
    private void caricaOperatori(DatabaseHandler db) {
        if (arrayListOperatoriSpinner == null) {
            arrayListOperatoriSpinner = new ArrayList<>();
        }
        // Clearing first stops repeated calls from duplicating entries.
        arrayListOperatoriSpinner.clear();
        arrayListOperatoriSpinner.addAll(db.eseguiQuery("select *  from Contatti where Attivo = 1 AND Operatore = 1 AND COALESCE(administrator,0)= 0 order by Cognome, Nome", null));
    }

    /**
     * Merges three sources into data, in order: planner contacts of the activity (Tabella 'C'),
     * contacts already saved in OpDaAvvisareCambioAttivita, and the activity's creator unless
     * isAssistenza is true. The first two sources exclude the session contact. A row is added only
     * if its idContatto is not yet in data, so the earliest source wins, and the result is then
     * sorted by name.
     */
    private void caricaOperatoriDaNotificare(DatabaseHandler db) {

        if (data != null) {
            data.clear();
        } else {
            data = new ArrayList<ContentValues>();
        }
        String myQuery = "";

        ContentValues attivita = db.getRecord("SELECT idOrdinePreventivo, isAssistenza from Attivita where idAttivita = " + idAttivita);
        String idOrdinePreventivo = null;
        if (attivita != null && attivita.get("idOrdinePreventivo") != null) {
            idOrdinePreventivo = attivita.getAsString("idOrdinePreventivo");
        }

        boolean flagContatto = false;
        /**
         Operatori del planner (diversi da chi inserisce la nota)
         */
        myQuery = "Select Contatti.*  " +
                "FROM Planner AS P  " +
                "INNER JOIN Contatti ON P.idTabella = Contatti.idContatto " +
                " WHERE P.idAttivita=" + idAttivita + " AND Tabella = 'C' AND Contatti.idContatto <>" + Sessione.getidContatto();
        // For each planner contact, a linear scan of data decides whether it is a duplicate.
        List<ContentValues> operatori = db.eseguiQuery(myQuery);
        for (ContentValues cv : operatori) {
            int idContatto = cv.getAsInteger("idContatto");
            flagContatto = false;
            for (ContentValues ctRis : data) {
                if (ctRis.getAsInteger("idContatto").intValue() == idContatto) {
                    flagContatto = true;
                    break;
                }
            }
            if (flagContatto == false) {
                data.add(cv);
            }
        }

        /**
         Operatori già inseriti
         */
        myQuery = "Select Contatti.*, OpDaAvvisareCambioAttivita.idOpDaAvvisareCambioAttivita  " +
                "FROM OpDaAvvisareCambioAttivita  " +
                " INNER JOIN Contatti ON Contatti.idContatto = OpDaAvvisareCambioAttivita.idContatto " +
                " WHERE idAttivita=" + idAttivita + " And Contatti.idContatto <>" + Sessione.getidContatto();
        // These rows carry idOpDaAvvisareCambioAttivita, which the click handler relies on for
        // deletion.
        operatori = db.eseguiQuery(myQuery);
        for (ContentValues cv : operatori) {
            int idContatto = cv.getAsInteger("idContatto");
            flagContatto = false;
            for (ContentValues ctRis : data) {
                if (ctRis.getAsInteger("idContatto").intValue() == idContatto) {
                    flagContatto = true;
                    break;
                }
            }
            if (flagContatto == false) {
                data.add(cv);
            }
        }

        /**
         Operatori che hanno creato l'attività (diversi da chi inserisce la nota)
         */
        if (attivita != null && attivita.get("isAssistenza") != null && attivita.getAsBoolean("isAssistenza") == true) {
        } else {

            // Runs when the activity row is missing or isAssistenza is null or false; unlike the
            // queries above, this one filters out only administrators, not the session contact.
            myQuery = "Select Contatti.*  " +
                    "FROM Attivita  " +
                    "INNER JOIN Contatti ON Contatti.idContatto = Attivita.idCreatore " +
                    " WHERE Attivita.idAttivita=" + idAttivita + " AND Contatti.Administrator <> 1";
            List<ContentValues> creatori = db.eseguiQuery(myQuery);
            for (ContentValues cv : creatori) {
                int idContatto = cv.getAsInteger("idContatto");
                flagContatto = false;
                for (ContentValues ctRis : data) {
                    if (ctRis.getAsInteger("idContatto").intValue() == idContatto) {
                        flagContatto = true;
                        break;
                    }
                }
                if (flagContatto == false) {
                    data.add(cv);
                }
            }
        }



        // Orders by Cognome, then by Nome, when both rows have a Cognome; if either lacks one, it
        // compares by Nome; otherwise the rows count as equal. Example: Rossi Anna comes before
        // Rossi Luca, because Cognome ties and "Anna" < "Luca". compareTo is case-sensitive, so
        // "rossi" sorts after "Verdi".
        Collections.sort(data, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues o1, ContentValues o2) {
                if (o1.get("Cognome") != null && o2.get("Cognome") != null) {
                    int cmp = o1.getAsString("Cognome").compareTo(o2.getAsString("Cognome"));
                    if (cmp != 0) {
                        return cmp;
                    } else {
                        if (o1.get("Nome") != null && o2.get("Nome") != null) {
                            return o1.getAsString("Nome").compareTo(o2.getAsString("Nome"));
                        } else {
                            return cmp;
                        }
                    }

                } else if (o1.get("Nome") != null && o2.get("Nome") != null) {
                    return o1.getAsString("Nome").compareTo(o2.getAsString("Nome"));
                } else {
                    return 0;
                }
            }
        });

        // The adapter is reused just as in caricaLista, since both methods share data.
        if (adapter == null) {
            adapter = new BaseAdapterListaContatti(this, data);

            ListViewContatti.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the dialog items with an empty first entry that clears the choice; item x+1 is
     * arrayListOperatoriSpinner entry x, shown as "Cognome Nome".
     */
    public void selezionaOperatore(View v) {
        String[] itemsOperatori = new String[arrayListOperatoriSpinner.size() + 1];
        itemsOperatori[0] = "";

        for (int x = 0; x < arrayListOperatoriSpinner.size(); x++) {
            ContentValues cv = arrayListOperatoriSpinner.get(x);
            itemsOperatori[x + 1] = cv.getAsString("Cognome") + " " + cv.getAsString("Nome");
        }

        Utility.mostraSelezioneDialog(getString(R.string.Operatore),itemsOperatori, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int selection) {
                if (selection == 0) {
                    idOperatoreSelezionato = 0;
                    spinnerOperatore.setText("");
                    return;
                }


                selection--;
                ContentValues cv = arrayListOperatoriSpinner.get(selection);

                int idContatto = cv.getAsInteger("idContatto");

                // An operator already in the notify list is rejected and the selection is reset,
                // so the same contact is never inserted twice from here.
                for (ContentValues ctRis : data) {
                    if (ctRis.getAsInteger("idContatto").intValue() == idContatto) {
                        Utility.mostraDialog(getString(R.string.errore), getString(R.string.contatto_gia_presente), mostraContattiActivityPopUp.this, "OK");
                        idOperatoreSelezionato = 0;
                        spinnerOperatore.setText("");
                        return;
                    }
                }
                idOperatoreSelezionato = idContatto;
                spinnerOperatore.setText(itemsOperatori[++selection]);


            }
        });

    }

    /**
     * Inserts a notify row with the next id from getProssimoId, the chosen contact, the activity,
     * the session user as inserter, and the current date and time. It then reloads the list and
     * clears the selection.
     */
    public void aggiungiOperatore(View v) {
        if (idOperatoreSelezionato == 0) {
            return;
        }
        try (DatabaseHandler db = new DatabaseHandler(this)) {

            ContentValues cv = new ContentValues();
            int idOpDaAvvisare = db.getProssimoId(new OpDaAvvisareCambioAttivita());
            cv.put("idOpDaAvvisareCambioAttivita", idOpDaAvvisare);
            cv.put("idContatto", idOperatoreSelezionato);
            cv.put("idAttivita", idAttivita);
            cv.put("idOperatore", Sessione.getidContatto());
            cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            db.insert(new OpDaAvvisareCambioAttivita(), cv);

            // The reload reuses the still-open handler, so the new row appears under the "already
            // inserted" source.
            caricaOperatoriDaNotificare(db);
            idOperatoreSelezionato = 0;
            spinnerOperatore.setText("");

        }
    }
}
