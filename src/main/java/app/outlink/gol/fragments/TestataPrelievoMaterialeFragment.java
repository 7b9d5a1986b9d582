/*
 * Builds a header form where the user picks a client, one of that client's open orders, an
 * optional order detail and a deposit, reading everything from the local database through
 * DatabaseHandler. The chosen ids live in public static fields, so a selection made in one
 * instance is still present when the fragment is recreated. onCreateView seeds them from the
 * arguments, the activity record, the contact's default order or a flagged default order, and
 * onResume rebuilds the visible labels from those ids. Picking a client loads its orders, and
 * picking an order may ask for a deposit and then loads its details. popolaDettaglioOrdini always
 * resets the detail, so callers that must keep one save it before the call and restore it after.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class TestataPrelievoMaterialeFragment extends Fragment
{
    /**
     * Static, so the value survives recreation of the fragment; zero means no client chosen, and
     * the other static ids use zero the same way.
     */
    public static int idCliente = 0;
    public static int idOrdine = 0;
    public static int idOrdineDettaglio = 0;
    public static int idDeposito = 0;
    /**
     * Read from the arguments; in maintenance mode a non-zero value selects the Attivita row whose
     * idAnagrafica becomes the client.
     */
    private int idAttivita = 0;
    TextView spinnerOrdine;
    TextView spinnerOrdineDettaglio;
    TextView textViewOrdineDettaglio;
    LinearLayout linearCliente;
    LinearLayout linearOrdine;
    LinearLayout linearDettaglioOrdine;
    ArrayList<ContentValues> arrayListClienti = new ArrayList<>();
    /**
     * Open orders of idCliente, newest first; the order dialog builds its labels in this same
     * order, so a dialog index is a direct index into this list.
     */
    ArrayList<ContentValues> arrayListiOrdini = new ArrayList<>();
    /**
     * Details of idOrdine as filled by popolaDettaglioOrdini; the detail dialog shows them shifted
     * one place behind a blank first entry.
     */
    ArrayList<ContentValues> arrayListDettaglioOrdini = new ArrayList<>();
    AutoCompleteTextView editTextCliente;
    /**
     * Root view kept in a field so the text watcher can look up button1 later.
     */
    View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_testata_prelievo, container, false);

        // getArguments() must be non-null, since every argument read below dereferences it. A
        // value of 1 hides the client, order and detail rows, but the ids below are still
        // resolved.
        final int arrivoDaAttivita = getArguments().getInt("arrivoDaAttivita", 0);

        linearCliente = v.findViewById(R.id.linearCliente);
        linearOrdine = v.findViewById(R.id.linearOrdine);
        linearDettaglioOrdine = v.findViewById(R.id.linearDettaglioOrdine);

        editTextCliente = v.findViewById(R.id.autoCompleteCliente);
        spinnerOrdine = v.findViewById(R.id.spinnerOrdine);
        spinnerOrdineDettaglio = v.findViewById(R.id.spinnerOrdineDettaglio);
        textViewOrdineDettaglio = v.findViewById(R.id.textViewOrdineDettaglio);

        spinnerOrdine.setOnClickListener(selezionaOrdine);
        spinnerOrdineDettaglio.setOnClickListener(selezionaOrdineDettaglio);

        // idDeposito is reset from the arguments on each creation, with getInt giving 0 when the
        // key is absent, while the other static ids keep their earlier values at this point.
        idDeposito = getArguments().getInt("depositoDefault");
        idAttivita = getArguments().getInt("idAttivita");


        DatabaseHandler db = new DatabaseHandler(getContext());

        if (arrivoDaAttivita == 1) {
            idAttivita = getArguments().getInt("idAttivita", 0);

            linearCliente.setVisibility(View.GONE);
            linearOrdine.setVisibility(View.GONE);
            linearDettaglioOrdine.setVisibility(View.GONE);
        }


        // In maintenance mode the user does not choose the client: it is the company's own
        // anagrafica when no activity is given, otherwise the activity's idAnagrafica. If the
        // activity row or that column is missing, idCliente keeps its earlier value.
        if (Utility.isManutenzione(db)) {

            linearCliente.setVisibility(View.GONE);

            if (idAttivita == 0) {
                idCliente = Utility.getIdAnagraficaDitta(db);
            } else {
                ContentValues attivita = db.getRecord("SELECT idAnagrafica FROM Attivita WHERE idAttivita = " + idAttivita);

                if (attivita != null && attivita.get("idAnagrafica") != null) {
                    idCliente = attivita.getAsInteger("idAnagrafica");
                }
            }

           // Uses the still-open db, so it must run before db.close() at the end of the method.
           ricaricaOrdiniDelCliente(db);

        } else {
            linearCliente.setVisibility(View.VISIBLE);

            // Clients of the session company whose association type is 'C', sorted ignoring case;
            // each row is wrapped in an AnagraficaRecord, and ArrayAdapter shows each item through
            // its toString().
            arrayListClienti = db.eseguiQuery("select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica=AssDittaAnagrafica.idAnagrafica inner join Ditte on Ditte.idDitta=AssDittaAnagrafica.idDitta where Ditte.idDitta=" + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo = 'C' order by lower(Anagrafica.RagioneSociale)", null);

            int numeroClienti = arrayListClienti.size();

            AnagraficaRecord[] clienti = new AnagraficaRecord[numeroClienti];

            for (int i = 0; i < numeroClienti; i++) {
                clienti[i] = new AnagraficaRecord(arrayListClienti.get(i));
            }

            ArrayAdapter<AnagraficaRecord> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, clienti);

            editTextCliente.setAdapter(adapter);
            editTextCliente.setThreshold(0);

            // The field is cleared before the text watcher is attached, so this reset does not
            // fire the watcher and static ids left by an earlier instance survive.
            editTextCliente.setText("");
            editTextCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    AnagraficaRecord clienteClikato = (AnagraficaRecord) parent.getItemAtPosition(position);

                    idCliente = clienteClikato.getValori().getAsInteger("idAnagrafica");

                    arrayListiOrdini = db.eseguiQuery("select idOrdinePreventivo, OrdinePreventivo, cuv from OrdiniPreventivi where (chiuso=0 or chiuso is null) and OrdiniPreventivi.idAnagrafica=" + idCliente + " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " order by DataOrdinePreventivo desc", null);

                    //se ci sono commesse seleziono automaticamente la prima
                    if (arrayListiOrdini.size() > 0) {
                        // Example: if the client has orders A (newest) and B, A is selected at
                        // once and its details are loaded, with the detail itself left empty.
                        idOrdine = arrayListiOrdini.get(0).getAsInteger("idOrdinePreventivo");

                        spinnerOrdine.setText(arrayListiOrdini.get(0).getAsString("cuv") + " - " + arrayListiOrdini.get(0).getAsString("OrdinePreventivo"));

                        popolaDettaglioOrdini();
                    } else {
                        // With no open orders the order and detail ids drop back to zero, so the
                        // detail dialog will not open.
                        idOrdine = 0;
                        spinnerOrdine.setText("");
                        idOrdineDettaglio = 0;
                        spinnerOrdineDettaglio.setText("");
                    }
                }
            });
            editTextCliente.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only an empty field counts as clearing the client; editing it to other text
                    // leaves idCliente and the order untouched until a new item is picked.
                    if (editTextCliente.getText().toString().matches("")) {
                        ImageView bottoneBiancoCross = v.findViewById(R.id.button1);
                        bottoneBiancoCross.setVisibility(View.GONE);

                        idCliente = 0;

                        idOrdine = 0;
                        spinnerOrdine.setText("");

                        idOrdineDettaglio = 0;
                        spinnerOrdineDettaglio.setText("");
                    }
                }
            });

            Utility.isManutenzione(getContext());

            // In this branch a non-zero idOrdine can only be left by an earlier instance, because
            // nothing above sets it; then the client's lists are reloaded instead of looking up
            // defaults.
            if (idOrdine == 0) {
                DatabaseHandler db2 = new DatabaseHandler(getContext());

                //inizializzo in idDeposito in base a quello selezionato nella ditta
                ContentValues AssociazioneContatto = db.getRecord("SELECT AssociazioneContattiADitte.idOrdineDefault, AssociazioneContattiADitte.idDepositoMobile, OrdiniPreventivi.idAnagrafica  FROM AssociazioneContattiADitte  LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = AssociazioneContattiADitte.idOrdineDefault   where idContatto =  " + Sessione.getidContatto() + " AND idOrdineDefault IS NOT NULL AND idOrdineDefault <> 0");
                // The contact's default order is used only when both the order id and its client
                // resolve; the left join leaves idAnagrafica null when the order row is absent,
                // which sends control to the fallback.
                if (AssociazioneContatto != null && AssociazioneContatto.get("idOrdineDefault") != null && AssociazioneContatto.get("idAnagrafica") != null) {
                    idOrdine = AssociazioneContatto.getAsInteger("idOrdineDefault");
                    idCliente = AssociazioneContatto.getAsInteger("idAnagrafica");

                    arrayListiOrdini = db.eseguiQuery("select idOrdinePreventivo, OrdinePreventivo, cuv from OrdiniPreventivi where (chiuso=0 or chiuso is null) and OrdiniPreventivi.idAnagrafica=" + idCliente + " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " order by DataOrdinePreventivo desc", null);

                    popolaDettaglioOrdini();

                    // The contact's mobile deposit, when set, overrides the deposit passed in the
                    // arguments.
                    if (AssociazioneContatto.get("idDepositoMobile") != null) {
                        idDeposito = AssociazioneContatto.getAsInteger("idDepositoMobile");
                    }
                } else {
                    // Fallback: the order flagged for quick insertion from the app. Its client and
                    // deposit are taken only when both are present; otherwise idOrdine is set
                    // while idCliente and idDeposito keep their values.
                    ContentValues commessaDefault = db.getRecord("SELECT idOrdinePreventivo FROM OrdiniPreventivi WHERE defaultPerInserimentoRapidoDaApp = 1");

                    if (commessaDefault != null && commessaDefault.getAsInteger("idOrdinePreventivo") != null) {
                        idOrdine = commessaDefault.getAsInteger("idOrdinePreventivo");

                        ContentValues commessa = db2.getRecord("SELECT * FROM OrdiniPreventivi WHERE idOrdinePreventivo = " + idOrdine);
                        if (commessa != null && commessa.get("idAnagrafica") != null && commessa.get("idDeposito") != null) {
                            idCliente = commessa.getAsInteger("idAnagrafica");
                            idDeposito = commessa.getAsInteger("idDeposito");
                        }
                    }
                }
                db2.close();
            } else {
                ricaricaOrdiniDelCliente(db);
            }
        }

        db.close();
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Without an order nothing is shown, and the client name is restored only alongside an
        // order.
        if (idOrdine == 0)
            return;

        // try-with-resources closes the handler even if a query throws.
        try (DatabaseHandler db = new DatabaseHandler(getContext())) {

            ContentValues commessa = db.getRecord("SELECT cuv, OrdinePreventivo FROM OrdiniPreventivi where idOrdinePreventivo = " + idOrdine);
            if(commessa != null && commessa.getAsString("OrdinePreventivo") != null){
                spinnerOrdine.setText(commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo"));
            }


            if(idOrdineDettaglio != 0) {

                ContentValues commessaDett = db.getRecord("SELECT Titolo FROM OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + idOrdineDettaglio);
                if (commessaDett != null && commessaDett.getAsString("Titolo") != null) {
                    spinnerOrdineDettaglio.setText(commessaDett.getAsString("Titolo"));
                }
            }

            if(idCliente != 0) {

                ContentValues anagrafica = db.getRecord("SELECT RagioneSociale FROM Anagrafica where idAnagrafica = " + idCliente);
                if (anagrafica != null) {
                    // Setting the text fires the client text watcher, which resets the ids only
                    // when the text is empty.
                    editTextCliente.setText(anagrafica.getAsString("RagioneSociale"));
                }
            }
        }
    }

    /**
     * Reloads the open orders of idCliente and their details, keeping the detail already held in
     * the static idOrdineDettaglio, which popolaDettaglioOrdini would clear.
     */
    private void ricaricaOrdiniDelCliente(DatabaseHandler db)
    {
        arrayListiOrdini = db.eseguiQuery("select idOrdinePreventivo, OrdinePreventivo, cuv from OrdiniPreventivi where (chiuso=0 or chiuso is null) and OrdiniPreventivi.idAnagrafica=" + idCliente + " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " order by DataOrdinePreventivo desc", null);
        // Example: with idOrdineDettaglio 7 the value is saved, zeroed by popolaDettaglioOrdini
        // and set back to 7; the detail label cleared by that call is filled again in onResume,
        // which runs after onCreateView. The restored id is not checked against the reloaded
        // details.
        int idDettaglioSalvato = idOrdineDettaglio;
        popolaDettaglioOrdini();
        idOrdineDettaglio = idDettaglioSalvato;
    }

    /**
     * Loads the details of the current idOrdine, so idOrdine must be set first. A detail is listed
     * when its idTipoCommessa is 2 or its semaforo is anything but 'ROSSO', with a null semaforo
     * counted as not 'ROSSO' through coalesce. The detail id and label end up cleared whatever the
     * query returns.
     */
    private void popolaDettaglioOrdini()
    {
        idOrdineDettaglio = 0;
        spinnerOrdineDettaglio.setText("");

        DatabaseHandler db = new DatabaseHandler(getContext());

        arrayListDettaglioOrdini = db.eseguiQuery("select OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio, OrdiniPreventiviDettaglio.Titolo from OrdiniPreventivi inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo where OrdiniPreventiviDettaglio.idOrdinePreventivo=" + idOrdine + " and (OrdiniPreventiviDettaglio.idTipoCommessa=2 or coalesce(OrdiniPreventiviDettaglio.semaforo, '') <>'ROSSO')", null);
        db.close();

        idOrdineDettaglio = 0;
        spinnerOrdineDettaglio.setText("");
    }

    // Crea il listener per la spinnerOrdine
    private View.OnClickListener selezionaOrdine = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Without a client the user only gets a message. Otherwise labels are built as "cuv -
            // OrdinePreventivo" in list order, and choosing one offers a deposit choice before
            // reloading details, which clears any earlier detail.
            if (idCliente == 0) {
                Toast.makeText(getContext(), getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
            } else {
                final String[] commesse = new String[arrayListiOrdini.size()];
                for (int i = 0; i < arrayListiOrdini.size(); i++) {
                    commesse[i] = arrayListiOrdini.get(i).getAsString("cuv") + " - " + arrayListiOrdini.get(i).getAsString("OrdinePreventivo");
                }
                Utility.mostraSelezioneDialog(getString(R.string.commessa), commesse, getContext(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        idOrdine = arrayListiOrdini.get(which).getAsInteger("idOrdinePreventivo");
                        spinnerOrdine.setText(commesse[which]);

                        _mostraSelezioneDeposito();

                        popolaDettaglioOrdini();
                    }
                });
            }
        }
    };

    // Crea il listener per la spinnerOrdineDettaglio
    private View.OnClickListener selezionaOrdineDettaglio = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The click does nothing unless both a client and an order are set.
            if (idCliente != 0 && idOrdine != 0) {
                // Slot 0 is a blank entry that clears the detail. Example: with two details the
                // array holds three labels, and choosing index 2 picks list index 1.
                String[] commessedett = new String[arrayListDettaglioOrdini.size()+1];
                commessedett[0] =  "";

                // Creo il menu con tutti i dettagli ordini trovati
                for (int i = 0; i < arrayListDettaglioOrdini.size(); i++) {
                    commessedett[i+1] = arrayListDettaglioOrdini.get(i).getAsString("Titolo");
                }
                Utility.mostraSelezioneDialog(getString(R.string.dettaglio_commessa), commessedett, getContext(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0) {
                            idOrdineDettaglio = 0;
                            spinnerOrdineDettaglio.setText("");
                        } else {
                            idOrdineDettaglio = arrayListDettaglioOrdini.get(which - 1).getAsInteger("idOrdinePreventivoDettaglio");
                            spinnerOrdineDettaglio.setText(commessedett[which]);
                        }
                    }
                });
            }
        }
    };

    /**
     * Lists the session company's deposits that are not vertical warehouses and are either not
     * another contact's mobile deposit or are the current contact's own. With more than one such
     * deposit the user is asked only while idDeposito is still zero; a single one is taken at
     * once, replacing any earlier idDeposito; with none, idDeposito is left unchanged.
     */
    private void _mostraSelezioneDeposito()
    {
        DatabaseHandler db = new DatabaseHandler(getContext());


        final ArrayList<ContentValues> arrayListDepositi = db.eseguiQuery("Select * from Depositi where idDitta=" + Sessione.getIdDitta() + " and COALESCE(idMagazzinoVerticale, 0) = 0  AND (idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 AND COALESCE(idContatto, 0) <> "+ Sessione.getidContatto() +"  )  OR idDeposito in (Select COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where idContatto = "+ Sessione.getidContatto() +"))");
        db.close();

        int numDepositi = arrayListDepositi.size();

        String[] arrayDepositi = new String[numDepositi];

        for (int i = 0; i < arrayListDepositi.size(); i++) {
            arrayDepositi[i] = arrayListDepositi.get(i).getAsString("descrizione");
        }

        if (numDepositi > 1 && idDeposito == 0) {
            Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), arrayDepositi, getContext(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    selezionaDeposito(which, arrayListDepositi);
                }
            }, true);
        } else if (numDepositi == 1) {
            selezionaDeposito(0, arrayListDepositi);
        }
    }

    private void selezionaDeposito(int selection, ArrayList<ContentValues> arrayListDepositi)
    {
        // selection indexes the same list that built the dialog labels, so dialog position and row
        // stay aligned.
        ContentValues deposito = arrayListDepositi.get(selection);

        idDeposito = deposito.getAsInteger("idDeposito");
    }

    /**
     * Fills the header from ids the caller has already set in the static fields, using the
     * caller's open db. Setting descrizione fires the text watcher, so an empty value zeroes
     * idCliente, idOrdine and idOrdineDettaglio before the queries run.
     */
    public void reperisciPreparazione(String descrizione, DatabaseHandler db)
    {
        editTextCliente.setText(descrizione);

        // Carica le commesse del cliente
        arrayListiOrdini = db.eseguiQuery("select idOrdinePreventivo, OrdinePreventivo, cuv from OrdiniPreventivi where (chiuso=0 or chiuso is null) and OrdiniPreventivi.idAnagrafica=" + idCliente + " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " order by DataOrdinePreventivo desc", null);

        for (ContentValues ordine : arrayListiOrdini) {
            // idOrdine is an int, so the Integer is unboxed and compared by value; if no open
            // order matches, the order label keeps its previous text.
            if (ordine.getAsInteger("idOrdinePreventivo") == idOrdine) {
                descrizione = ordine.getAsString("cuv") + " - " + ordine.getAsString("OrdinePreventivo");
                spinnerOrdine.setText(descrizione);
                break;
            }
        }

        // popolaDettaglioOrdini clears the detail, so the one of the preparation is kept aside.
        int idDettaglioPreparazione = idOrdineDettaglio;
        popolaDettaglioOrdini();

        for (ContentValues dettaglio : arrayListDettaglioOrdini) {
            // The preparation's detail is restored only if it is among the details just loaded;
            // otherwise it stays at the zero set by popolaDettaglioOrdini.
            if (dettaglio.getAsInteger("idOrdinePreventivoDettaglio") == idDettaglioPreparazione) {
                idOrdineDettaglio = idDettaglioPreparazione;
                spinnerOrdineDettaglio.setText(dettaglio.getAsString("Titolo"));
                break;
            }
        }

        // Moves focus to the detail field as if it had been touched.
        spinnerOrdineDettaglio.requestFocusFromTouch();
    }
}
