/*
 * Lists the active registry records and marks each one as customer or supplier for the session's
 * company. It supports text search, a single-record filter passed in the intent, and opening or
 * deleting a record. onCreate works out whether the current contact is a terzista, which limits
 * the list to the ids from Utility.trovaClientiTerzista, and decides whether the new-record button
 * is shown. popolaListView runs the queries in an AsyncTask and swaps the results into
 * arrayListClienti. It runs on every resume, after every search text change and after a deletion.
 * Taps and the context menu read rows from that list and start NuovoClienteActivity.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterCliente;
import app.outlink.gol.tables.Anagrafica;
import app.outlink.gol.tables.AssDittaAnagrafica;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ClientiActivity extends GOLActivity {
    Intent intentNuovoCliente;
    ArrayList<ContentValues> arrayListClienti = new ArrayList<ContentValues>();
    ListView listaClienti;
    EditText editTextCerca;
    /**
     * This single handler is used by every background load in popolaListView.
     */
    DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
    private String filtroRicerca = "";
    boolean terzista = false;
    /**
     * Filled only for terzista contacts and spliced as-is into an "IN (...)" clause, so it must
     * already be valid SQL list text.
     */
    String clientiDaMostrare = "";
    /**
     * 0 means no filter. Any other id restricts the query to that one record and hides the filter
     * panel.
     */
    int idAnagraficaFiltro = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_clienti);

       intentNuovoCliente = new Intent(this, NuovoClienteActivity.class);

        listaClienti = (ListView) findViewById(R.id.listViewClienti);
        editTextCerca = (EditText) findViewById(R.id.editTextCercaCliente);
        idAnagraficaFiltro = getIntent().getIntExtra("idAnagraficaFiltro",0);

        DatabaseHandler db = new DatabaseHandler(this);
        // If no record comes back, terzista stays false and no restriction on ids is applied.
        ContentValues record = db.getRecord("SELECT terzista FROM Contatti where idContatto = " +
                Sessione.getidContatto());
        db.close();
        if (record != null) {
            if (record.get("terzista") != null) {
                // Only the value 1 enables the terzista restriction. Any other value, or a null
                // column, leaves every active record visible.
                if (record.getAsInteger("terzista") == 1) {
                    this.terzista = true;
                    this.clientiDaMostrare=Utility.trovaClientiTerzista(this);
                } else {
                    this.terzista = false;
                }
            } else {
                this.terzista = false;
            }
        }

        listaClienti.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        listaClienti.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                final ContentValues anag = arrayListClienti.get(position);
                // Both columns are non-null when the record is tied to the session company both as
                // customer and as supplier. The user then chooses which view to open: option 0
                // opens it as "C" and option 1 as "F".
                if (anag.getAsString("tipoCliente") !=null && anag.getAsString("tipoFornitore") !=null) {
                    String[] opzioni = new String[]{
                            getString(R.string.mostra_anag_cliente),
                            getString(R.string.mostra_anag_forni)
                    };
                    Utility.mostraSelezioneDialog("", opzioni, ClientiActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Intent i = new Intent(ClientiActivity.this, NuovoClienteActivity.class);
                                i.putExtra("idCliente", anag.getAsInteger("idAnagrafica"));
                                i.putExtra("tipo", "C");
                                startActivity(i);
                            }

                            if (which == 1) {
                                Intent i = new Intent(ClientiActivity.this, NuovoClienteActivity.class);
                                i.putExtra("idCliente", anag.getAsInteger("idAnagrafica"));
                                i.putExtra("tipo", "F");
                                startActivity(i);
                            }
                        }
                    });
                } else {
                    Intent i = new Intent(ClientiActivity.this, NuovoClienteActivity.class);
                    i.putExtra("idCliente", arrayListClienti.get(position).getAsInteger("idAnagrafica"));
                    // With only one of the two types set, tipo follows it. With neither set, no
                    // tipo extra is sent.
                    if (anag.getAsString("tipoCliente") != null)
                        i.putExtra("tipo", "C");
                    if (anag.getAsString("tipoFornitore") != null)
                        i.putExtra("tipo", "F");
                    startActivity(i);
                }
            }
        });

       registerForContextMenu(listaClienti);

        editTextCerca.addTextChangedListener(new TextWatcher() {

            // Each edit starts a new load. The task reads the text itself in onPreExecute, so the
            // Editable passed here is not needed.
            public void afterTextChanged(Editable s) {
                popolaListView();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

       DatabaseHandler db2 = null;
        try {
             db2 = new DatabaseHandler(this);
        // The button appears only when the user type may add records, maintenance is off and the
        // session is not document-only. If this check throws, visibility and hint stay as the
        // layout sets them.
        if ( Sessione.getTipoUtenza().isAbilitatoInsNuoveAnagrafiche() && !Utility.isManutenzione(db2) && Sessione.getSoloDocumentale()!=1)
        {
            findViewById(R.id.imageButtonNuovoCliente).setVisibility(View.VISIBLE);
            editTextCerca.setHint(R.string.cerca_cliente);
        }  else
        {
            findViewById(R.id.imageButtonNuovoCliente).setVisibility(View.GONE);
            editTextCerca.setHint(R.string.cerca);
        }
        } catch (Exception e)
        {
            // errore ignorato: la chiusura avviene nel finally
        }
        finally {
            if (db2 != null)
                db2.close();
        }
        // With a fixed record id, search has no use, so the filter panel is hidden.
        if (idAnagraficaFiltro != 0)
        {
            findViewById(R.id.relativeFiltro).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes records created or edited in NuovoClienteActivity show
        // up on return.
        popolaListView();
    }

    private void popolaListView()
    {
        AsyncTask<Void, Void, ArrayList<ContentValues>> task = new AsyncTask<Void, Void, ArrayList<ContentValues>>() {
            // A snapshot of the search text taken on the UI thread, so that doInBackground never
            // touches the EditText.
            private String filtroTask = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                filtroRicerca = editTextCerca.getText().toString();
                filtroTask = filtroRicerca;
                listaClienti.setVisibility(View.GONE);
                findViewById(R.id.progressBarCaricamento).setVisibility(View.VISIBLE);

            }

            @Override
            protected ArrayList<ContentValues> doInBackground(Void... params) {
                    //SELEZIONA ANAGRAFICA
                    final String filtroRicerca = filtroTask;
                    // A non-empty filter matches the company name, or any contact's first name,
                    // surname, or "Nome Cognome" joined with a space. For example, "Mario Ro"
                    // matches a contact Mario Rossi through the joined form.
                    String where = (filtroRicerca.matches("")?"":" and (RagioneSociale like ? or (select count(*) from Contatti where Contatti.idAnagrafica=Anagrafica.idAnagrafica and (Contatti.Nome like ? or Contatti.Cognome like ? or Contatti.Nome||' '||Contatti.Cognome like ? )>0))");
                    // Four copies of the pattern, one for each placeholder in the clause above.
                    // When there is no filter, null is passed because the clause has no
                    // placeholders.
                    String[] parametri = filtroRicerca.matches("") ? null : new String[]{"%"+filtroRicerca+"%","%"+filtroRicerca+"%","%"+filtroRicerca+"%","%"+filtroRicerca+"%"};
                    String sottoQuery = terzista ? " and Anagrafica.idAnagrafica IN ("+clientiDaMostrare+")" : "";
                    ArrayList<Integer> idAnagConContatti = new ArrayList<>();
                    // The ids collected here and from SediOperative below are used after the main
                    // query to set presence flags on each row.
                    ArrayList<ContentValues> listaContatti = myDatabaseHandler.eseguiQuery("Select distinct idAnagrafica from Contatti where Attivo=1",null);
                    for(int i = 0; i<listaContatti.size();i++){
                        idAnagConContatti.add(listaContatti.get(i).getAsInteger("idAnagrafica"));
                    }
                    ArrayList<Integer> idAnagSedi = new ArrayList<>();
                    ArrayList<ContentValues> listaSedi = myDatabaseHandler.eseguiQuery("Select distinct idAnagrafica from SediOperative where sedeAmministrativa=0 or sedeAmministrativa is null",null);
                    for(int i = 0; i< listaSedi.size(); i++){
                        idAnagSedi.add(listaSedi.get(i).getAsInteger("idAnagrafica"));
                    }
                    // A fixed record id replaces the whole search clause, so this query uses no
                    // text condition.
                    if(idAnagraficaFiltro != 0){
                        where = " and Anagrafica.idAnagrafica = "+idAnagraficaFiltro;
                    }
                    // The subqueries return 'C' or 'F' when the record is associated with the
                    // session company with that type, and null otherwise. numeroNote counts the
                    // notes not flagged daCancellare. Rows are ordered by lowercased company name.
                    ArrayList<ContentValues> listaAnagrafica = myDatabaseHandler.eseguiQuery("select Anagrafica.*,(select count(*) as numeroNote from NoteClienti where (daCancellare=0 or daCancellare is null) and NoteClienti.idAnagrafica=Anagrafica.idAnagrafica) as numeroNote, " +
                            "(select 'C' from  AssDittaAnagrafica where idDitta=" + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo  ='C' and AssDittaAnagrafica.idAnagrafica=Anagrafica.idAnagrafica) as tipoCliente," +
                            "(select 'F' from  AssDittaAnagrafica where idDitta=" + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo = 'F' and AssDittaAnagrafica.idAnagrafica=Anagrafica.idAnagrafica) as tipoFornitore " +
                            "from Anagrafica " +
                            "where Anagrafica.Attivo=1 " + where + sottoQuery + " order by lower(Anagrafica.RagioneSociale)", parametri);
                    myDatabaseHandler.close();
                    // numeroContatti and numeroSedi are set to 1 or 0. They record only presence
                    // from the two id lists, not real counts.
                    for(int i = 0; i < listaAnagrafica.size();i++) {
                        ContentValues anagrafica = listaAnagrafica.get(i);
                        if(idAnagConContatti.contains(anagrafica.getAsInteger("idAnagrafica"))){
                            anagrafica.put("numeroContatti",1);
                        } else {
                            anagrafica.put("numeroContatti",0);
                        }
                        if(idAnagSedi.contains(anagrafica.getAsInteger("idAnagrafica"))){
                            anagrafica.put("numeroSedi",1);
                        } else {
                            anagrafica.put("numeroSedi",0);
                        }
                    }
                  return  listaAnagrafica;
            }

            @Override
            protected void onPostExecute(ArrayList<ContentValues> contentValues) {
                super.onPostExecute(contentValues);

                // The same list object is kept and refilled because the click listener reads rows
                // from arrayListClienti by position.
                if (arrayListClienti == null) arrayListClienti = new ArrayList<ContentValues>();
                arrayListClienti.clear();
                arrayListClienti.addAll(contentValues);
                findViewById(R.id.progressBarCaricamento).setVisibility(View.GONE);
                listaClienti.setVisibility(View.VISIBLE);

                // A new adapter is built on each load instead of notifying the previous one.
                BaseAdapterCliente adapterCliente = new BaseAdapterCliente(ClientiActivity.this, arrayListClienti);
                listaClienti.setAdapter( adapterCliente);


            }
        };
        task.execute();

    }

    public void nuovoCliente(View view)
    {
        startActivity(intentNuovoCliente);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;

        final ContentValues cliente = (ContentValues)listaClienti.getItemAtPosition(info.position);
        // Items are added only for records with a negative id. Other records get no edit or delete
        // entries.
        if(cliente.getAsInteger("idAnagrafica") < 0) {


            menu.setHeaderTitle(cliente.getAsString("RagioneSociale"));
            menu.add(0, 1, 0, getString(R.string.modifica));
            menu.add(0, 2, 0, getString(R.string.elimina));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final ContentValues cliente = (ContentValues)listaClienti.getItemAtPosition(info.position);
        // Item 1 opens the record for editing without a tipo extra.
        if (item.getItemId()==1) {
            Intent i = new Intent(this,NuovoClienteActivity.class);
            i.putExtra("idCliente", cliente.getAsInteger("idAnagrafica"));
            startActivity(i);
        }

        if (item.getItemId()==2) {
            Utility.mostraConfermaCancellazioneDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // BUTTON_POSITIVE is the confirm button.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        DatabaseHandler dbh =new DatabaseHandler(ClientiActivity.this);
                        ContentValues valoriWhere = new ContentValues();
                        valoriWhere.put("idAnagrafica", cliente.getAsInteger("idAnagrafica"));
                        // Rows with this idAnagrafica are deleted from Anagrafica and then from
                        // AssDittaAnagrafica. After that the list is reloaded.
                        dbh.delete(new Anagrafica().getNomeTabella(),valoriWhere);
                        dbh.delete(new AssDittaAnagrafica().getNomeTabella(),valoriWhere);
                        dbh.close();
                        popolaListView();

                    }
                }
            });
        }
        return super.onContextItemSelected(item);
    }

    public void note(View view) {
    }

}
