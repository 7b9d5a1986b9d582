package app.outlink.gol;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.RapportiniDettaglio;
import java.util.ArrayList;
import java.util.Calendar;

public class RapportinoDettaglioActivity extends GOLActivity {
    LinearLayout linearOreMinuti;

    TextView spinnerCommessa;
    TextView spinnerDettaglioCommessa;
    TextView spinnerAttivita;
    TextView spinnerTipologia;

    EditText editTextOre;
    EditText editTextQuantita;
    EditText editTextMinuti;
    AutoCompleteTextView editTextTitolo;
    EditText editTextDescrizione;

    /**
     * 0 means the row is new and not yet saved.
     */
    private int idRapportinoDettaglio;
    private int idRapportino;
    private int idAttivita;
    private int idCommessa;
    private int idDettaglioCommessa;
    private int idTipologia;
    private int idCliente;
    private double oreViaggio;
    private double distanza;

    ContentValues testataRapportino;

    ArrayList<ContentValues> arrayListCommesse = new ArrayList<>();
    ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<>();
    ArrayList<ContentValues> arrayListAttivita = new ArrayList<>();
    ArrayList<ContentValues> arrayListTipologia = new ArrayList<>();

    /**
     * 0 means automatic rows cannot create a new activity.
     */
    private int idSoggettoPerAttivitaNuova = 0;
    private int positionTipologia = 0;

    private double costoManodopera = 0.0D;

    /**
     * Set to false after the first order choice, so the automatic-rows prompt is not shown again.
     */
    private boolean primaSelezione = true;

    // CENCO
    private TextView spinnerCDC = null;
    /**
     * 0 means no cost center has been chosen.
     */
    private int idCentroDiCosto = 0;
    // fine CENCO

    private int _inserisciNuovaAttivita(DatabaseHandler dba) {
        ContentValues valuesAttivita = new ContentValues();
        valuesAttivita.put("idDitta", Sessione.getIdDitta());
        // The id is reserved before the insert, and it is the value returned at the end.
        int id = dba.getProssimoId(new Attivita());
        valuesAttivita.put("idAttivita", id);
        String descrizione = editTextDescrizione.getText().toString().trim();
        if (descrizione.equals("")) {
            descrizione = editTextTitolo.getText().toString().trim();
            if (descrizione.equals("")) {
                descrizione = "Intervento";
            }
        }
        valuesAttivita.put("Descrizione", descrizione);

        // calcolo le ore o la quantita
        double quantita = 0;
        // With the hours/minutes row visible, the value is a decimal quantity of hours built from
        // both fields. Otherwise the plain quantity field is used, and an empty field counts as 0.
        if (linearOreMinuti.getVisibility() == View.VISIBLE) {
            quantita = Utility.trasformaInDecimale(editTextOre.getText().toString(), editTextMinuti.getText().toString());
        } else {
            if (editTextQuantita.getText().toString().equals("")) {
                quantita = 0;
            } else {
                quantita = Double.parseDouble(editTextQuantita.getText().toString().trim());
            }
        }
        valuesAttivita.put("Ore", quantita);
        valuesAttivita.put("idAnagrafica", idCliente);
        valuesAttivita.put("daSincronizzare", 1);

        // A missing or "null" operating site is stored as the literal text "null". The same
        // convention is used for idGruppoDettaglio and for a missing idAttivita below.
        if (testataRapportino.get("idSediOperative") != null) {
            if (!testataRapportino.getAsString("idSediOperative").equals("null"))
                valuesAttivita.put("idSedeOperativa", testataRapportino.getAsInteger("idSediOperative"));
            else
                valuesAttivita.put("idSedeOperativa", "null");
        } else {
            valuesAttivita.put("idSedeOperativa", "null");
        }

        valuesAttivita.put("priorita", 30);
        valuesAttivita.put("idOrdinePreventivo", idCommessa);
        valuesAttivita.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
        // The contact's default competence goes into idGruppo.
        int idcompetenza = Utility.prendiCompetenzaDefault(Sessione.getidContatto(), dba);
        // popolo tutti i campi idgruppo
        valuesAttivita.put("idGruppo", idcompetenza);
        valuesAttivita.put("idGruppoDettaglio", "null");
        valuesAttivita.put("idOperatoreAttivita", Sessione.getidContatto());
        // uso sempre la data del rapportino
        valuesAttivita.put("dataPrevista", testataRapportino.getAsLong("DataRapportino"));

        valuesAttivita.put("Conclusa", 1);
        valuesAttivita.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
        valuesAttivita.put("idOperatore", Sessione.getidContatto());
        valuesAttivita.put("accettata", 1);
        valuesAttivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
        valuesAttivita.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
        valuesAttivita.put("EsitoAttivita", 1);
        valuesAttivita.put("idSoggetto", idSoggettoPerAttivitaNuova);

        // la condivisione dell'attività la prendo dall'ordine
        String ricercaCompetenza = "Select * from OrdiniPreventivi where idOrdinePreventivo=" + idCommessa;
        // Sharing is inherited from the order. A missing order or an unreadable condividiAttivita
        // gives 0.
        ContentValues ordine = dba.getRecord(ricercaCompetenza);
        if (ordine != null) {
            try {
                valuesAttivita.put("condivisione", ordine.getAsInteger("condividiAttivita"));
            } catch (Exception e) {
                valuesAttivita.put("condivisione", 0);
            }
        } else {
            valuesAttivita.put("condivisione", 0);
        }

        valuesAttivita.put("pianificabile", 1);
        valuesAttivita.put("senzaScadenza", 0);

        // criticità del soggetto riportata sull'attività
        if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
            String idCriticita = Utility.getCriticitaSoggetto(idSoggettoPerAttivitaNuova, dba);
            if (idCriticita != null && !idCriticita.equals("")) {

                // verifico se il campo della criticità su attività esiste
                String campoCriticita = Utility.getCampoCriticitaAttivita(dba);
                if (campoCriticita != null) {
                    valuesAttivita.put(campoCriticita, idCriticita);
                }
            }
        }

        // inserisco il record nel db
        dba.insert(new Attivita(), valuesAttivita);
        return valuesAttivita.getAsInteger("idAttivita");
    }

    /**
     * A new row (id 0) goes back to the report view with CLEAR_TOP, passing the report and
     * activity ids. An existing row simply closes.
     */
    public void annulla(View view) {
        if (idRapportinoDettaglio == 0) {
            Intent intent = new Intent(this, VistaRapportinoActivity.class);
            intent.putExtra("idRapportino", idRapportino);
            intent.putExtra("idAttivita", idAttivita);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * idCommessa is updated before any dialog appears, so declining the prompt still leaves the
     * new order selected. The prompt is offered only once per screen, and only for a new row.
     */
    public void controllaInserimentoRigheAutomatiche(final String commessa, ArrayList<ContentValues> arrayListCommesse, int i) {
        idCommessa = arrayListCommesse.get(i).getAsInteger("idOrdinePreventivo");
        // solo per un nuovo rapportino e solo alla prima selezione dell'ordine
        if (primaSelezione && idRapportinoDettaglio == 0) {
            // Cleared before the query runs, so later order changes never ask again, even if this
            // order had no automatic rows.
            primaSelezione = false;
            // cerco nel listino della commessa se ci sono righe da inserire nel rapportino di default
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            // Counts the order's price list lines flagged for the report, either always or when on
            // site at the customer.
            String sql = "SELECT COUNT(*) as numeroRighe FROM  " + "" +
                    "ListinoCorpo INNER JOIN ListinoTestata ON " + "" +
                    "ListinoCorpo.idListino = ListinoTestata.idListino WHERE " +
                    "ListinoTestata.idOrdinePreventivo = " + idCommessa + " and " +
                    "(rigaInRapportino=1 or " +
                    "rigaInRapportinoSePressoCliente=1)";
            ContentValues values = databaseHandler.getRecord(sql);
            databaseHandler.close();
            if (values.get("numeroRighe") != null && values.getAsInteger("numeroRighe") > 0) {
                Utility.mostraConfermaDialog(this
                        , getString(R.string.attenzione)
                        , getString(R.string.messaggio_rapportino_contratto)
                        , getString(R.string.si)
                        , getString(R.string.no)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (idDettaglioCommessa == 0)
                                        popolaDettaglioCommessa();
                                    RapportiniDettaglio r = new RapportiniDettaglio();
                                    DatabaseHandler databaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);
                                    ContentValues rapportinoDettaglio = new ContentValues();
                                    rapportinoDettaglio.put("idOrdinePreventivo", idCommessa);
                                    rapportinoDettaglio.put("idRapportino", idRapportino);
                                    rapportinoDettaglio.put("idRapportinoDettaglio", 0);
                                    rapportinoDettaglio.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);

                                    // uso l'attivita già selezionata anzichè volere necessariamente una nuova attivita
                                    if (idAttivita != 0) {
                                        // verifico che l'attività appartenga alla commessa
                                        ContentValues valuesAtt = databaseHandler.getRecord("select idOrdinePreventivo from Attivita where idAttivita = " + idAttivita);
                                        // An already chosen activity is linked only if it belongs
                                        // to the selected order. Otherwise idAttivita is not put
                                        // in the values at all, rather than set to "null".
                                        if (valuesAtt != null && valuesAtt.get("idOrdinePreventivo") != null && valuesAtt.getAsInteger("idOrdinePreventivo") == idCommessa) {
                                            // l'attività è corretta quindi lo metto nel rapportino
                                            rapportinoDettaglio.put("idAttivita", idAttivita);
                                        }
                                    } else if (idSoggettoPerAttivitaNuova != 0) {
                                        idAttivita = _inserisciNuovaAttivita(databaseHandler);
                                        rapportinoDettaglio.put("idAttivita", idAttivita);
                                    } else {
                                        rapportinoDettaglio.put("idAttivita", "null");
                                    }

                                    r.inserisciRigheAutomatiche(databaseHandler, rapportinoDettaglio, costoManodopera, distanza, oreViaggio, false);

                                    databaseHandler.close();
                                    // idAttivita is not passed back here, unlike in annulla.
                                    Intent intent = new Intent(RapportinoDettaglioActivity.this, VistaRapportinoActivity.class);
                                    intent.putExtra("idRapportino", idRapportino);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    // Declining still shows the order, because idCommessa was set
                                    // on entry.
                                    spinnerCommessa.setText(commessa);
                                }
                            }
                        });
            } else {
                spinnerCommessa.setText(commessa);
            }
        } else {
            spinnerCommessa.setText(commessa);
        }
    }

    public void selezionaCommessa(View view) {
        final String[] commesse = new String[arrayListCommesse.size()];
        for (int i = 0; i < arrayListCommesse.size(); i++) {
            ContentValues row = arrayListCommesse.get(i);
            // il testo mostra il CUV seguito dall'ordine
            commesse[i] = row.getAsString("cuv") + " - " + row.getAsString("OrdinePreventivo");
        }
        Utility.mostraSelezioneDialog(getString(R.string.commessa)
                , commesse
                , this
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        controllaInserimentoRigheAutomatiche(commesse[which], arrayListCommesse, which);
                    }
                });
    }

    public void selezionaDettaglioCommessa(View view) {
        final String[] commesseDett = new String[arrayListDettagliCommesse.size()];
        for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
            ContentValues row = arrayListDettagliCommesse.get(i);
            commesseDett[i] = Utility.getTestoDettaglioOrdine(row, this);
        }
        Utility.mostraSelezioneDialog(getString(R.string.dettaglio_commessa)
                , commesseDett
                , this
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The detail is rejected with a toast when its nonFatturare differs from
                        // the billing state of rows already present. A missing record or a null
                        // flag is accepted.
                        final int idDettaglio = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");
                        int fatturabilitaPresenti = verificaDettagliPresentiFatturabilita();
                        DatabaseHandler dba = new DatabaseHandler(RapportinoDettaglioActivity.this);
                        ContentValues record = dba.getRecord("select nonFatturare from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + idDettaglio);
                        boolean fatturabileDiversa = false;
                        if (record != null) {
                            if (record.get("nonFatturare") != null) {
                                int fatturabilita = record.getAsInteger("nonFatturare");
                                if (fatturabilitaPresenti != fatturabilita) {
                                    fatturabileDiversa = true;
                                }
                            }
                        }
                        dba.close();

                        if (!fatturabileDiversa) {
                            idDettaglioCommessa = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");
                            spinnerDettaglioCommessa.setText(commesseDett[which]);

                            // CENCO
                            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this)) {
                                // se il dettaglio ha un centro di costo lo imposto
                                if (arrayListDettagliCommesse.get(which).get("idCentroDiCosto") != null
                                        && !arrayListDettagliCommesse.get(which).getAsString("idCentroDiCosto").equals("")) {
                                    idCentroDiCosto = arrayListDettagliCommesse.get(which).getAsInteger("idCentroDiCosto");
                                    spinnerCDC.setText(arrayListDettagliCommesse.get(which).getAsString("Nome"));
                                }
                            }
                            // fine CENCO
                        } else
                            Toast.makeText(RapportinoDettaglioActivity.this, getString(R.string.avviso_dettaglio_ordine_fatt), Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void selezionaAttivita(View view) {
        final String[] attivita = new String[arrayListAttivita.size()];
        for (int i = 0; i < arrayListAttivita.size(); i++) {
            ContentValues row = arrayListAttivita.get(i);
            attivita[i] = row.getAsString("Descrizione");
        }
        Utility.mostraSelezioneDialog(getString(R.string.attivita)
                , attivita
                , this
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // controllo che la fatturabilità sia congruente con le attività già nel rapportino
                        DatabaseHandler dba = new DatabaseHandler(RapportinoDettaglioActivity.this);

                        ArrayList<ContentValues> elencoAttivitaRapportino = new ArrayList<>();
                        boolean congruente = true;
                        ContentValues queryAttivita = null;
                        // il valore iniziale è quello della nuova attivita che sto inserendo
                        boolean fatturabileReplicaDaInserire = false;
                        queryAttivita = dba.getRecord("select rapportiniNonFatturabili from Attivita where idAttivita = " + arrayListAttivita.get(which).getAsInteger("idAttivita"));
                        if (queryAttivita != null) {
                            if (queryAttivita != null && queryAttivita.get("rapportiniNonFatturabili") != null
                                    && queryAttivita.getAsInteger("rapportiniNonFatturabili") == 1) {

                                fatturabileReplicaDaInserire = true;

                            }
                        }
                        // recupero le altre righe già presenti
                        String sql = "select idAttivita from RapportiniDettaglio where idRapportino = " + idRapportino
                                + " and idAttivita is not null";
                        elencoAttivitaRapportino.addAll(dba.eseguiQuery(sql, null));
                        if (elencoAttivitaRapportino.size() > 0) {
                            for (int indice = 0; indice < elencoAttivitaRapportino.size(); indice++) {
                                queryAttivita = dba.getRecord("Select rapportiniNonFatturabili from Attivita where idAttivita = " + elencoAttivitaRapportino.get(indice).getAsInteger("idAttivita"));
                                if (queryAttivita != null) {
                                    if (queryAttivita != null && queryAttivita.get("rapportiniNonFatturabili") != null) {
                                        // Compared as a boolean, so any non-zero flag counts as
                                        // non-billable. Rows with a null flag are ignored.
                                        if (queryAttivita.getAsBoolean("rapportiniNonFatturabili") != fatturabileReplicaDaInserire) {
                                            congruente = false;
                                        }
                                    }
                                }
                            }
                            // fine controllo se le attività replicate hanno stessa fatturabilita

                        }
                        dba.close();
                        if (congruente) {
                            // idAttivita is updated before the label, title and cost helpers run.
                            idAttivita = arrayListAttivita.get(which).getAsInteger("idAttivita");
                            spinnerAttivita.setText(setActivityText(attivita[which], RapportinoDettaglioActivity.this));
                            _impostaTitolo();
                            _gestioneCostoPrezzo();

                            // CENCO
                            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this)) {
                                if (arrayListAttivita.get(which).get("idCentroDiCosto") != null
                                        && !arrayListAttivita.get(which).getAsString("idCentroDiCosto").equals("")) {
                                    // The activity list names the center "nomeCentro", while the
                                    // detail list uses "Nome".
                                    idCentroDiCosto = arrayListAttivita.get(which).getAsInteger("idCentroDiCosto");
                                    spinnerCDC.setText(arrayListAttivita.get(which).getAsString("nomeCentro"));
                                }
                            }
                            // fine CENCO
                        } else
                            Toast.makeText(RapportinoDettaglioActivity.this, RapportinoDettaglioActivity.this.getString(R.string.congruenza_fatturabilita), Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void selezionaTipologia(View view) {
        final String[] tipi = new String[arrayListTipologia.size()];
        for (int i = 0; i < arrayListTipologia.size(); i++) {
            ContentValues row = arrayListTipologia.get(i);
            tipi[i] = row.getAsString("TipologiaSpesa");
        }
        Utility.mostraSelezioneDialog(getString(R.string.tipologia)
                , tipi
                , this
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        idTipologia = arrayListTipologia.get(which).getAsInteger("idTipologiaSpesa");
                        // Index into arrayListTipologia, kept together with the id.
                        positionTipologia = which;
                        spinnerTipologia.setText(tipi[which]);
                    }
                });
    }

}
