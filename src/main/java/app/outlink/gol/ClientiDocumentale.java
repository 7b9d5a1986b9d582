/*
 * Searches the active records of the Anagrafica table in the local database and opens the document
 * screen for the one the user picks. onCreate reads whether the session contact is flagged as
 * terzista and, if so, keeps a string that is later pasted into an SQL IN list to narrow the
 * results. Typing three or more characters starts an AsyncTask: onPreExecute copies the search
 * text into filtroRicerca, doInBackground runs the queries on myDatabaseHandler, and onPostExecute
 * refills arrayListClienti and binds a new adapter. Tapping a row opens DocumentaleActivity only
 * for records marked as client or supplier of the session company.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterClientiDocumentale;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ClientiDocumentale extends GOLActivity {


    ListView listaClienti;
    EditText editTextCerca;
    /**
     * Rows currently shown; the click listener reads it by position, so it must stay in step with
     * the adapter's data.
     */
    ArrayList<ContentValues> arrayListClienti = new ArrayList<>();
    /**
     * One handler shared by every search task; doInBackground closes it after its queries, and the
     * next search calls the same object again.
     */
    DatabaseHandler myDatabaseHandler = new DatabaseHandler(ClientiDocumentale.this);

    /**
     * Copy of the search text taken on the UI thread in onPreExecute, so the background thread
     * does not read the EditText.
     */
    private String filtroRicerca = "";
    // Gestione terzista
    boolean terzista = false;
    /**
     * Filled only when terzista is true; it goes unquoted between the parentheses of an IN clause.
     */
    String clientiDaMostrare = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_clienti_documentale);

        listaClienti = (ListView) findViewById(R.id.listViewClienti);
        editTextCerca = (EditText) findViewById(R.id.editTextCercaCliente);

        listaClienti.setVisibility(View.GONE);
        // Gestione terzista
        DatabaseHandler database = new DatabaseHandler(ClientiDocumentale.this);
        // The session contact id is concatenated into the SQL; if no record comes back, terzista
        // keeps its default of false.
        ContentValues cvContatto = database.getRecord("SELECT terzista FROM Contatti where idContatto = " + Sessione.getidContatto());
        database.close();
        if (cvContatto != null) {
            if (cvContatto.get("terzista") != null) {
                // Only the value 1 turns on the restriction; 0 or any other number leaves terzista
                // false.
                if (cvContatto.getAsInteger("terzista") == 1) {
                    terzista = true;
                    clientiDaMostrare = Utility.trovaClientiTerzista(this);
                } else {
                    terzista = false;
                }
            } else {
                terzista = false;
            }
        }

        listaClienti.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        listaClienti.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                ContentValues c = arrayListClienti.get(i);
                // Il documentale si apre solo per clienti o fornitori
                if (c.getAsString("tipoCliente") == null && c.getAsString("tipoFornitore") == null) {
                    return;
                }

                // The record's idAnagrafica travels under the extra name "idCliente".
                int idAnagrafica = c.getAsInteger("idAnagrafica");
                Intent intent = new Intent(ClientiDocumentale.this, DocumentaleActivity.class);
                intent.putExtra("idCliente", idAnagrafica);
                startActivity(intent);

            }

        });


        editTextCerca.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A search runs on every change once the text has at least three characters; below
                // that the held rows are cleared and the list hidden. Because each keystroke can
                // start a task, onPostExecute checks the length again.
                if (s.toString().length() >= 3) {
                    popolaListView();
                } else {
                    if (arrayListClienti != null)
                    {
                        arrayListClienti.clear();
                        listaClienti.setVisibility(View.GONE);
                    }
                }

            }

        });



        // Se si possono inserire clienti impostiamo il testo nel campo di ricerca
        DatabaseHandler database1 = null;
        try {
            database1 = new DatabaseHandler(this);
            // The customer-search hint needs all three conditions: the user type may add records,
            // the app is not in maintenance, and getSoloDocumentale is not 1; an exception keeps
            // the hint from the layout.
            if (Sessione.getTipoUtenza().isAbilitatoInsNuoveAnagrafiche() && !Utility.isManutenzione(database1) && Sessione.getSoloDocumentale()!=1) {
                editTextCerca.setHint(R.string.cerca_cliente);
            } else {
                editTextCerca.setHint(R.string.cerca);
            }
        } catch (Exception ex) {
        } finally {
            if (database1 != null) {
                database1.close();
            }
        }


    }

    @Override
    public void onResume() {

        super.onResume();

    }





    /**
     * Runs the search off the UI thread and shows a progress bar until the results replace the
     * list.
     */
    private void popolaListView() {

        AsyncTask<Void, Void, ArrayList<ContentValues>> task = new AsyncTask<Void, Void, ArrayList<ContentValues>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                filtroRicerca = editTextCerca.getText().toString();

                listaClienti.setVisibility(View.GONE);

                findViewById(R.id.progressBarCaricamento).setVisibility(View.VISIBLE);

            }

            @Override
            protected ArrayList<ContentValues> doInBackground(
                    Void... arg0) {

                // Il terzista vede solo i propri clienti
                String filtroTerzista = "";
                if (terzista)
                {
                    // For example, if clientiDaMostrare were "4,9" the query would gain "and
                    // Anagrafica.idAnagrafica IN (4,9)".
                    filtroTerzista = " and Anagrafica.idAnagrafica IN (" + clientiDaMostrare + ")";
                }

                String filtro = ""; // Ricerca su ragione sociale e nomi dei contatti
                String[] ritornoFiltroCliente = null;
                // The text is never empty here, because the task starts only from three
                // characters. Each of the four placeholders gets the same value: typing "ros"
                // binds "%ros%", which matches on RagioneSociale, Nome, Cognome, or "Nome Cognome"
                // joined with a space.
                if (!filtroRicerca.matches("")) {
                    ritornoFiltroCliente = new String[4];
                    ritornoFiltroCliente[0] = "%" + filtroRicerca + "%";
                    ritornoFiltroCliente[1] = "%" + filtroRicerca + "%";
                    ritornoFiltroCliente[2] = "%" + filtroRicerca + "%";
                    ritornoFiltroCliente[3] = "%" + filtroRicerca + "%";
                    filtro = " and (RagioneSociale like ? or (select count(*) from Contatti where Contatti.idAnagrafica=Anagrafica.idAnagrafica and (Contatti.Nome like ? or Contatti.Cognome like ? or Contatti.Nome||' '||Contatti.Cognome like ? )>0))";
                }

                // Estraggo le anagrafiche con contatti attivi
                ArrayList<Integer> idAnagraficaConContatti = new ArrayList<>();
                // Ids that have at least one active contact; each result row is later checked
                // against this list with contains.
                ArrayList<ContentValues> listaAnagraficheContatti = myDatabaseHandler.eseguiQuery("Select distinct idAnagrafica from Contatti where Attivo=1", null);
                for (int y = 0; y < listaAnagraficheContatti.size(); y++)
                {
                    idAnagraficaConContatti.add(listaAnagraficheContatti.get(y).getAsInteger("idAnagrafica"));
                }

                // Estraggo le anagrafiche con sedi operative non amministrative
                ArrayList<Integer> idAnagraficaConSedi = new ArrayList<>();
                // A sede counts as operative when sedeAmministrativa is 0 or null.
                ArrayList<ContentValues> listaAnagraficheSedi = myDatabaseHandler.eseguiQuery("Select distinct idAnagrafica from SediOperative where sedeAmministrativa=0 or sedeAmministrativa is null", null);
                for (int y = 0; y < listaAnagraficheSedi.size(); y++)
                {
                    idAnagraficaConSedi.add(listaAnagraficheSedi.get(y).getAsInteger("idAnagrafica"));
                }

                // Active records with their count of notes not marked for deletion and the C/F
                // flags for the session company, whose id is concatenated into the SQL. Rows are
                // sorted case-insensitively through lower().
                ArrayList<ContentValues> listaClientiLocale = myDatabaseHandler.eseguiQuery("select Anagrafica.*," +
                                "(select count(*) as numeroNote from NoteClienti where (daCancellare=0 or daCancellare is null) and NoteClienti.idAnagrafica=Anagrafica.idAnagrafica) as numeroNote, " +
                                "(select 'C' from  AssDittaAnagrafica where idDitta=" + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo  ='C' and AssDittaAnagrafica.idAnagrafica=Anagrafica.idAnagrafica) as tipoCliente," +
                                "(select 'F' from  AssDittaAnagrafica where idDitta=" + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo = 'F' and AssDittaAnagrafica.idAnagrafica=Anagrafica.idAnagrafica) as tipoFornitore " +
                        "from Anagrafica " +
                        "where Anagrafica.Attivo=1 " + filtro + filtroTerzista + " order by lower(Anagrafica.RagioneSociale)", ritornoFiltroCliente);

                // Closed before the loop because everything after it works on the lists already in
                // memory.
                myDatabaseHandler.close();
                // Indico per ogni anagrafica se ha contatti e sedi operative
                for (int r = 0; r < listaClientiLocale.size(); r++)
                {
                    ContentValues riga = listaClientiLocale.get(r);
                    // numeroContatti and numeroSedi are stored as flags of 1 or 0, not as real
                    // counts.
                    if (idAnagraficaConContatti.contains(riga.getAsInteger("idAnagrafica")))
                    {
                        riga.put("numeroContatti",1);
                    }
                    else
                    {
                        riga.put("numeroContatti",0);
                    }

                    if (idAnagraficaConSedi.contains(riga.getAsInteger("idAnagrafica")))
                    {
                        riga.put("numeroSedi",1);
                    }
                    else
                    {
                        riga.put("numeroSedi",0);
                    }
                }
                return listaClientiLocale;
            }

            @Override
            protected void onPostExecute(
                    ArrayList<ContentValues> result) {

                super.onPostExecute(result);

                // Results are dropped if the text has meanwhile fallen under three characters; the
                // progress bar is hidden in both cases.
                if (editTextCerca.getText().length() < 3)
                {
                    findViewById(R.id.progressBarCaricamento).setVisibility(View.GONE);
                    return;
                }

                if (arrayListClienti == null)
                {
                    arrayListClienti = new ArrayList<ContentValues>();
                }

                // The same list object is refilled rather than replaced, so the click listener
                // keeps reading the rows the adapter shows.
                arrayListClienti.clear();
                arrayListClienti.addAll(result);

                findViewById(R.id.progressBarCaricamento).setVisibility(View.GONE);
                listaClienti.setVisibility(View.VISIBLE);

                // A new adapter is built for each finished search instead of notifying the old
                // one.
                listaClienti.setAdapter(new BaseAdapterClientiDocumentale(ClientiDocumentale.this, arrayListClienti));
            }

        };

        task.execute();
    }




}
