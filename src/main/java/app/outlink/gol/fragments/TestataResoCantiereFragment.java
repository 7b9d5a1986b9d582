/*
 * Builds the header form for a return from a building site: the user picks a customer, an origin
 * deposit tied to that customer's site orders, a destination deposit, a document date, a return
 * type and an order detail line. onCreateView loads the customers and the destination deposits
 * from the local database. When an activity id is given, it prefills the customer and calls
 * caricaDepositiOrigine, which picks the origin deposit, stores its order in idOrdine and then has
 * popolaDettaglioCommessa fill the detail lines. The deposit fields open either a choice dialog
 * over the cached lists or, when deposits are grouped by category, SelezioneDepositiActivity,
 * whose answer comes back through onActivityResult. The chosen ids stay in fields that the host
 * reads through the getters.
 */
package app.outlink.gol.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.outlink.gol.GOLCalendario;
import app.outlink.gol.R;
import app.outlink.gol.SelezioneDepositiActivity;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class TestataResoCantiereFragment extends Fragment {
    private View v = null;

    private AutoCompleteTextView editTextCliente = null;
    private TextView spinnerDepositoDa = null;
    private TextView spinnerDepositoA = null;
    private GOLCalendario dataDocumento = null;
    private TextView spinnerTipoReso = null;
    private TextView spinnerDettaglioOrdine = null;

    /**
     * True when at least one deposit of the session company has a category; it switches both
     * deposit fields from an in-place dialog to SelezioneDepositiActivity.
     */
    private boolean categorieDepositi;
    private LinearLayout linearDettaglioOrdine = null;

    /**
     * Selected ids, where 0 means nothing chosen; the getters hand these values to the host as
     * they are.
     */
    private int idDepositoDa = 0;
    private int idDepositoA = 0;
    private int idCliente = 0;
    /**
     * Index into arrayTipiReso: 0 is the transport document, 1 the work report, which exists only
     * when Sessione.isMovimentaMagDaRapp() is true.
     */
    private int tipoReso = 0;
    /**
     * Order of the chosen origin deposit; while it is 0, popolaDettaglioCommessa does nothing and
     * the detail field refuses to open.
     */
    private int idOrdine = 0;
    private int idDettaglioOrdine = 0;
    /**
     * Activity to prefill the customer and origin from; 0 skips the prefill.
     */
    private int idAttivita = 0;

    /**
     * Query results kept so that the deposit and detail dialogs can map a tapped index back to its
     * row; depositiOrigine is rebuilt by caricaDepositiOrigine whenever a customer is picked.
     */
    private ArrayList<ContentValues> depositiOrigine = null;
    private ArrayList<ContentValues> depositiDestinazione = null;
    private ArrayList<ContentValues> dettagliOrdine = null;

    private String[] arrayTipiReso = null;

    /**
     * Request codes that tell onActivityResult which deposit field the SelezioneDepositiActivity
     * answer belongs to.
     */
    private final int REQUEST_CATEGORIA_DEPOSITI_DA = 1;
    private final int REQUEST_CATEGORIA_DEPOSITI_A = 2;



    /**
     * The framework uses this constructor when it recreates the fragment, which leaves idAttivita
     * at 0 and so skips the prefill.
     */
    public TestataResoCantiereFragment() {
    }

    public TestataResoCantiereFragment(int idAttivita) {
        this.idAttivita = idAttivita;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_testata_reso_cantiere, container, false);

        editTextCliente = v.findViewById(R.id.autoCompleteCliente);
        spinnerDepositoDa = v.findViewById(R.id.spinnerDepositoDa);
        spinnerDepositoDa.setOnClickListener(mostraSelezioneDeposito);


        spinnerDepositoA = v.findViewById(R.id.spinnerDepositoA);
        spinnerDepositoA.setOnClickListener(mostraSelezioneDeposito);


        dataDocumento = v.findViewById(R.id.dataDocumento);
        spinnerTipoReso = v.findViewById(R.id.spinnerTipoReso);
        spinnerDettaglioOrdine = v.findViewById(R.id.spinnerDettaglioOrdine);
        linearDettaglioOrdine = v.findViewById(R.id.linearDettaglioOrdine);

        // One handler serves all the loading below and is closed when the block ends.
        try (DatabaseHandler dbh = new DatabaseHandler(getContext())) {
            // Customers are the registry entries linked to the session company with type 'C',
            // ordered by company name ignoring case.
            String valoriString = "select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica = AssDittaAnagrafica.idAnagrafica inner join Ditte on Ditte.idDitta = AssDittaAnagrafica.idDitta where Ditte.idDitta = " + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo = 'C' order by lower(Anagrafica.RagioneSociale)";

            ArrayList<ContentValues> valori = dbh.eseguiQuery(valoriString, null);

            int size = valori.size();
            AnagraficaRecord[] clienti = new AnagraficaRecord[size];

            for (int i = 0; i < size; i++) {
                clienti[i] = new AnagraficaRecord(valori.get(i));
            }


            // Verifica che esistano dei depositi abbinati a delle categorie
            ContentValues recordDepositi = dbh.getRecord("SELECT COUNT(*) FROM Depositi WHERE idDitta = " + Sessione.getIdDitta() + " AND idCategoriaDeposito is not null GROUP by idCategoriaDeposito");
            // The grouped count yields one row per category in use, so any row means categories
            // exist; the flag is true whenever getRecord returns a row.
            categorieDepositi = recordDepositi != null;


            ArrayAdapter<AnagraficaRecord> adapter = new ArrayAdapter<AnagraficaRecord>(getContext(), android.R.layout.simple_list_item_1, clienti);

            editTextCliente.setAdapter(adapter);
            // A threshold of 0 lets the suggestion list open before any character is typed.
            editTextCliente.setThreshold(0);
            editTextCliente.setOnItemClickListener((parent, view, position, id) -> {
                AnagraficaRecord record = (AnagraficaRecord) parent.getItemAtPosition(position);
                idCliente = record.getValori().getAsInteger("idAnagrafica");

                // Picking a customer reloads its site deposits with no preset order or detail, so
                // the first listed deposit becomes the origin and replaces the one the text
                // watcher cleared.
                caricaDepositiOrigine(0, 0, dbh);
            });

            editTextCliente.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only an emptied field drops the customer, order and detail and hides
                    // button1. Any edit, including one made by setText, clears the origin deposit,
                    // because that deposit belongs to the previous customer.
                    if (editTextCliente.getText().toString().matches("")) {
                        ImageView btnClose = v.findViewById(R.id.button1);
                        btnClose.setVisibility(View.GONE);
                        idCliente = 0;
                        idOrdine = 0;
                        idDettaglioOrdine = 0;
                    }

                    idDepositoDa = 0;
                    spinnerDepositoDa.setText("");
                }
            });

            // Destination deposits don't depend on the customer, so they are loaded once here.
            caricaDepositiDestinazione(dbh);

            if (idAttivita != 0) {
                ContentValues cvAttivita = dbh.getRecord("select Attivita.idAnagrafica, Attivita.idOrdinePreventivo, Attivita.idOrdinePreventivoDettaglio, Anagrafica.RagioneSociale from Attivita inner join Anagrafica on Attivita.idAnagrafica = Anagrafica.idAnagrafica where Attivita.idAttivita = " + idAttivita);

                if (cvAttivita != null){
                    // idCliente is set before setText so that caricaDepositiOrigine filters by
                    // this customer; an empty company name would make the watcher reset it to 0.
                    idCliente = cvAttivita.getAsInteger("idAnagrafica");
                    // setText fires the text watcher, which clears idDepositoDa. The origin
                    // deposit is restored only because caricaDepositiOrigine runs afterwards, so
                    // these two steps must keep this order.
                    editTextCliente.setText(cvAttivita.getAsString("RagioneSociale"));

                    // Null order or detail columns become 0, meaning no preset. With both present,
                    // the origin list is limited to that order's deposits and the given detail
                    // line is preselected.
                    caricaDepositiOrigine(
                            cvAttivita.get("idOrdinePreventivo") != null ? cvAttivita.getAsInteger("idOrdinePreventivo") : 0,
                            cvAttivita.get("idOrdinePreventivoDettaglio") != null ? cvAttivita.getAsInteger("idOrdinePreventivoDettaglio") : 0,
                            dbh
                    );
                }
            }
        }


        // Il tipo reso è selezionabile: il rapportino è disponibile
        // solo se si movimenta il magazzino da rapportino
        if (Sessione.isMovimentaMagDaRapp()) {
            arrayTipiReso = new String[2];
            arrayTipiReso[0] = getString(R.string.documento_di_trasporto);
            arrayTipiReso[1] = getString(R.string.rapportino);

        } else {
            arrayTipiReso = new String[1];
            arrayTipiReso[0] = getString(R.string.documento_di_trasporto);
        }

        // The transport document is the default whatever the session setting.
        tipoReso = 0;
        spinnerTipoReso.setText(arrayTipiReso[0]);
        spinnerTipoReso.setOnClickListener(v -> {
            Utility.mostraSelezioneDialog(null, arrayTipiReso, getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's index, so it lines up with arrayTipiReso.
                    tipoReso = which;
                    spinnerTipoReso.setText(arrayTipiReso[which]);
                }
            });


        });


        // The detail choice needs a customer and then an order, which only an origin deposit with
        // an order supplies; each path that sets idOrdine then calls popolaDettaglioCommessa,
        // which fills dettagliOrdine.
        spinnerDettaglioOrdine.setOnClickListener(v -> {
            if (idCliente == 0) {
                Toast.makeText(getContext(), getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();

            } else if (idOrdine == 0) {
                Toast.makeText(getContext(), R.string.seleziona_deposito_origine, Toast.LENGTH_LONG).show();

            } else {
                if (dettagliOrdine.size() == 0) {
                    Toast.makeText(getContext(), getString(R.string.nessun_dettaglio_ordine), Toast.LENGTH_LONG).show();

                } else {
                    // Titles are listed in query order, so the tapped index picks the same row in
                    // dettagliOrdine.
                    String[] commesseDett = new String[dettagliOrdine.size()];
                    for (int i = 0; i < dettagliOrdine.size(); i++) {
                        commesseDett[i] = dettagliOrdine.get(i).getAsString("Titolo");
                    }

                    Utility.mostraSelezioneDialog(getString(R.string.commessa), commesseDett, getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            idDettaglioOrdine = dettagliOrdine.get(which).getAsInteger("idOrdinePreventivoDettaglio");
                            spinnerDettaglioOrdine.setText(commesseDett[which]);
                        }
                    });
                }
            }
        });

        return v;
    }

    /**
     * Fills depositiDestinazione and preselects the company's default deposit when the list
     * contains it.
     */
    private void caricaDepositiDestinazione(DatabaseHandler dbh) {
        // Keeps the company's deposits that are not site deposits and not vertical warehouses, and
        // that either have no order or have an order that still exists. Non-mobile, non-production
        // deposits come first, then the rest by description.
        String sql = "select Depositi.idDeposito, Depositi.descrizione from Depositi left join OrdiniPreventivi on Depositi.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo where Depositi.idDitta = " + Sessione.getIdDitta()

                + " and coalesce(OrdiniPreventivi.cantiere, 0) = 0 " // non prendo i cantieri
                + " and coalesce(Depositi.idMagazzinoVerticale, 0) = 0 "
                + " and (Depositi.idOrdinePreventivo is null or OrdiniPreventivi.idOrdinePreventivo is not null)"
                + " order by coalesce(Depositi.mobile, 0), coalesce(Depositi.produzione, 0), Depositi.descrizione"
                ;

        depositiDestinazione = dbh.eseguiQuery(sql, null);

        if (depositiDestinazione != null) {
            if (depositiDestinazione.size() > 0) {

                // The default comes from the company's idDeposito. If that is null, 0 or not among
                // the rows, idDepositoA stays 0 and the field keeps its layout text.
                ContentValues cvDatiDitta = dbh.getRecord("select idDeposito from Ditte where idDitta = " + Sessione.getIdDitta());
                int idDepositoDefault = 0;

                if (cvDatiDitta != null && cvDatiDitta.get("idDeposito") != null){
                    idDepositoDefault = cvDatiDitta.getAsInteger("idDeposito");
                }

                if (idDepositoDefault != 0) {
                    for (ContentValues deposito : depositiDestinazione) {
                        // The null check comes first because comparing getAsInteger with an int
                        // unboxes it, and a null column would throw.
                        if (deposito.get("idDeposito") != null && deposito.getAsInteger("idDeposito") == idDepositoDefault) {
                            idDepositoA = idDepositoDefault;
                            spinnerDepositoA.setText(deposito.getAsString("descrizione"));
                            // Stops at the first match.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the detail lines of idOrdine and preselects idDettaglio when found, else the first
     * line. The field and idDettaglioOrdine are cleared first, so a missing order or an empty
     * result leaves nothing selected.
     */
    private void popolaDettaglioCommessa(int idDettaglio, DatabaseHandler dbh) {
        spinnerDettaglioOrdine.setText("");
        idDettaglioOrdine = 0;

        if (idOrdine == 0) return;

        // Only lines with tipoRiga 0 or null are offered.
        String sql = "select * from OrdiniPreventivi" +
                " inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo" +
                " where OrdiniPreventiviDettaglio.idOrdinePreventivo = " + idOrdine +
                " and (tipoRiga = 0 or tipoRiga is null)";

        dettagliOrdine = dbh.eseguiQuery(sql, null);

        if (dettagliOrdine.size() >  0) {
            boolean trovato = false;

            if (idDettaglio != 0) {
                // cerco tra i dettagli dell'ordine quello passato
                for (ContentValues c : dettagliOrdine) {
                    // The loop does not stop at a match, so with repeated ids the last one wins.
                    if (c.get("idOrdinePreventivoDettaglio") != null && c.getAsInteger("idOrdinePreventivoDettaglio") == idDettaglio) {
                        spinnerDettaglioOrdine.setText(c.getAsString("Titolo"));
                        idDettaglioOrdine = c.getAsInteger("idOrdinePreventivoDettaglio");
                        trovato = true;
                    }
                }
            }

            // se non è stato trovato preseleziono il primo dettaglio
            if (trovato == false) {
                spinnerDettaglioOrdine.setText(dettagliOrdine.get(0).getAsString("Titolo"));
                idDettaglioOrdine = dettagliOrdine.get(0).getAsInteger("idOrdinePreventivoDettaglio");
            }
        }
    }

    /**
     * Loads the current customer's site deposits into depositiOrigine and makes one the origin,
     * also setting this.idOrdine and the detail lines from that deposit's order. A non-zero
     * idOrdine parameter limits the list to that order's deposits; idDettaglio is passed on for
     * preselection.
     */
    private void caricaDepositiOrigine(int idOrdine, int idDettaglio, DatabaseHandler dbh) {
        String sql = "select Depositi.idDeposito, Depositi.descrizione, OrdiniPreventivi.idOrdinePreventivo from Depositi left join OrdiniPreventivi on Depositi.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo where Depositi.idDitta = " + Sessione.getIdDitta()

                + " and coalesce(OrdiniPreventivi.cantiere, 0) = 1 " // prendo solo i cantieri
                + " and coalesce(OrdiniPreventivi.idAnagrafica, 0) = " + idCliente
                ;

        if(idOrdine != 0) {
            sql +=  " and Depositi.idOrdinePreventivo = " + idOrdine;
        }


        // Ranks deposits by whether they have an order, then by the mobile and production flags,
        // then by the integer after 'n°' in the description, then by the description. Example: for
        // 'Cantiere n°12 Roma' the text after 'n°' is '12 Roma', whose first space is at position
        // 3, so SUBSTR takes '12 ' and CAST gives 12, placing it before 'Cantiere n°105'.
        sql +=  " order by case when Depositi.idOrdinePreventivo is null then 0 else 1 end, "
        + "coalesce(Depositi.mobile, 0), coalesce(Depositi.produzione, 0), CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER), Depositi.descrizione";

        depositiOrigine = dbh.eseguiQuery(sql, null);

        if (depositiOrigine != null) {
            if (depositiOrigine.size() > 0) {


                // When an order was requested its deposit and details are set here. The query has
                // already kept only that order's deposits, so the first row set below belongs to
                // the same order.
                if(idOrdine != 0) {
                    // se è stato selezionato un ordine, mi interessa quello
                    for(ContentValues a : depositiOrigine){
                        if(a.get("idOrdinePreventivo") != null && a.getAsInteger("idOrdinePreventivo") == idOrdine){
                            idDepositoDa = a.getAsInteger("idDeposito");
                            spinnerDepositoDa.setText(a.getAsString("descrizione"));

                            this.idOrdine = a.getAsInteger("idOrdinePreventivo");

                            popolaDettaglioCommessa(idDettaglio, dbh);
                        }
                    }
                }

                // In every case the first row ends up as the origin, and its order, if any, drives
                // the detail lines with idDettaglio.
                idDepositoDa = depositiOrigine.get(0).getAsInteger("idDeposito");
                spinnerDepositoDa.setText(depositiOrigine.get(0).getAsString("descrizione"));
                if(depositiOrigine.get(0).get("idOrdinePreventivo") != null) {
                    this.idOrdine = depositiOrigine.get(0).getAsInteger("idOrdinePreventivo");
                    popolaDettaglioCommessa(idDettaglio, dbh);
                }
            }
        }
    }

    /**
     * Both deposit fields share this listener; the clicked view's id tells origin from
     * destination.
     */
    private View.OnClickListener mostraSelezioneDeposito = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if ( !categorieDepositi) {
                boolean origine = (v.getId() == R.id.spinnerDepositoDa);

                // Origin deposits depend on the customer, so without one only a message is shown.
                if(origine && idCliente == 0){
                    Toast.makeText(getContext(), R.string.selezionare_cliente, Toast.LENGTH_SHORT).show();
                    return;
                }

                try (DatabaseHandler dbh = new DatabaseHandler(getContext())) {

                    ArrayList<ContentValues> depositiVisualizzati = origine ? depositiOrigine : depositiDestinazione;

                    if (depositiVisualizzati != null) {
                        int numeroDepositi = depositiVisualizzati.size();
                        String[] nomiDepositi = new String[numeroDepositi];

                        for (int i = 0; i < depositiVisualizzati.size(); i++) {
                            nomiDepositi[i] = depositiVisualizzati.get(i).getAsString("descrizione");
                        }

                        // No deposits gives a message, and a single deposit is taken at once
                        // without a dialog. With more, a list opens whose tapped index maps back
                        // into depositiVisualizzati.
                        if (numeroDepositi == 0) {
                            Toast.makeText(getContext(), R.string.nessun_deposito_disponibile_per_il_cliente_selezionato, Toast.LENGTH_SHORT).show();
                        } else if(numeroDepositi == 1) {
                            int idDepositoSelezionato = depositiVisualizzati.get(0).getAsInteger("idDeposito");
                            String descrizioneDepositoSelezionato = depositiVisualizzati.get(0).getAsString("descrizione");

                            // In the single-deposit case only the deposit changes; idOrdine and
                            // the detail lines keep what caricaDepositiOrigine set.
                            if (origine) {
                                idDepositoDa = idDepositoSelezionato;
                                spinnerDepositoDa.setText(descrizioneDepositoSelezionato);
                            } else {
                                idDepositoA = idDepositoSelezionato;
                                spinnerDepositoA.setText(descrizioneDepositoSelezionato);
                            }
                        } else {
                            Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), nomiDepositi, getContext(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    int idDepositoSelezionato = depositiVisualizzati.get(which).getAsInteger("idDeposito");
                                    String descrizioneDepositoSelezionato = depositiVisualizzati.get(which).getAsString("descrizione");

                                    if (origine) {
                                        idDepositoDa = idDepositoSelezionato;
                                        spinnerDepositoDa.setText(descrizioneDepositoSelezionato);

                                        // An origin deposit that carries an order replaces
                                        // idOrdine and reloads its detail lines, with the first
                                        // one preselected.
                                        if(depositiVisualizzati.get(which).get("idOrdinePreventivo") != null){
                                            idOrdine = depositiVisualizzati.get(which).getAsInteger("idOrdinePreventivo");
                                            popolaDettaglioCommessa(0, dbh);
                                        }
                                    } else {
                                        idDepositoA = idDepositoSelezionato;
                                        spinnerDepositoA.setText(descrizioneDepositoSelezionato);
                                    }


                                }
                            }, true
                            );
                        }

                    }
                }
            } else {
                // With categories, the choice goes to SelezioneDepositiActivity with the current
                // id. The result comes back in onActivityResult under the request code of the
                // field.
                boolean origine = v.getId() == R.id.spinnerDepositoDa;
                Intent intent = new Intent(getContext(), SelezioneDepositiActivity.class);

                if (origine) {
                    if(idCliente == 0){
                        Toast.makeText(getContext(), R.string.selezionare_cliente, Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("idDeposito", idDepositoDa);
                        intent.putExtra("idCliente", idCliente);
                        startActivityForResult(intent, REQUEST_CATEGORIA_DEPOSITI_DA);
                    }
                } else {
                    intent.putExtra("idDeposito", idDepositoA);
                    // Unlike the origin request, the destination request sends no customer but
                    // sets destinazioneResoCantiere to true.
                    intent.putExtra("destinazioneResoCantiere", true);
                    startActivityForResult(intent, REQUEST_CATEGORIA_DEPOSITI_A);
                }
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ---------------------------------------------------------
        //              MEMORIZZAZIONE REQUEST CATEGORIE
        // ---------------------------------------------------------

        if (requestCode == REQUEST_CATEGORIA_DEPOSITI_DA && resultCode == Activity.RESULT_OK) {
            // A missing extra reads as 0 and is ignored, as is an id with no Depositi row. Only
            // the deposit id and label change, not idOrdine or the detail lines.
            int idDeposito = data.getIntExtra("idDeposito", 0);

            if (idDeposito != 0) {
                ContentValues cvDeposito;
                // The handler is closed before the fields are updated, since only the row is
                // needed.
                try (DatabaseHandler dbh = new DatabaseHandler(getContext())) {
                    cvDeposito = dbh.getRecord("SELECT * FROM Depositi WHERE idDeposito = " + idDeposito);
                }

                if (cvDeposito != null) {
                    idDepositoDa = idDeposito;
                    spinnerDepositoDa.setText(cvDeposito.getAsString("descrizione"));
                }
            }
        }

        // The destination field goes through the same steps.
        if (requestCode == REQUEST_CATEGORIA_DEPOSITI_A && resultCode == Activity.RESULT_OK) {
            int idDeposito = data.getIntExtra("idDeposito", 0);

            if (idDeposito != 0) {
                ContentValues cvDeposito;
                try (DatabaseHandler dbh = new DatabaseHandler(getContext())) {
                    cvDeposito = dbh.getRecord("SELECT * FROM Depositi WHERE idDeposito = " + idDeposito);
                }

                if (cvDeposito != null) {
                    idDepositoA = idDeposito;
                    spinnerDepositoA.setText(cvDeposito.getAsString("descrizione"));
                }
            }
        }

    }

    /**
     * The host reads these once the form is filled; 0 means no deposit was chosen.
     */
    public int getIdDepositoDa() {
        return idDepositoDa;
    }

    public int getIdDepositoA() {
        return idDepositoA;
    }

    /**
     * Returns the date widget itself, which is null before onCreateView has run.
     */
    public GOLCalendario getDataDocumento() {
        return dataDocumento;
    }

    public int getTipoReso() {
        return tipoReso;
    }

    /**
     * 0 when no order or no detail line is selected.
     */
    public int getIdDettaglioOrdine() {
        return idDettaglioOrdine;
    }
}
