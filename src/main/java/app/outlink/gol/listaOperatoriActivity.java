/*
 * Lets the user pick operators to receive copies of an existing report, then clones that report
 * for each checked operator. onCreate reads the report id from the intent, loads the report's date
 * and starting activity, and fills the shared data list through ricerca(), which runs again each
 * time the date field changes. Tapping a row flips its "valore" flag in that list. The save button
 * leads through loadFragment() either to a dialog over the report's detail rows or straight to
 * listaCheckati(). listaCheckati() then writes one new header per checked row, with the chosen
 * detail rows, StartStop rows and travel records, and closes the screen.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.outlink.gol.Dialog.RigheRapportinoDialog;
import app.outlink.gol.adapters.BaseAdapterListaOperatori;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class listaOperatoriActivity extends GOLActivity {

    /**
     * Row count is checked by salvaLista and listaCheckati, so nothing is saved while the list is
     * empty.
     */
    private ListView lista = null;
    private BaseAdapterListaOperatori adapter;
    /**
     * Rows shown by the adapter; the same list instance is reused across searches, and each row's
     * "valore" key is the checked state that listaCheckati reads.
     */
    private ArrayList<ContentValues> data = null;
    private GOLCalendario edit_dataRapportino;
    /**
     * Report being duplicated; stays 0 when the intent carries no "idRapportino".
     */
    private int idRapportino = 0;
    /**
     * Starting activity of the report; when non-zero, ricerca also pulls the operators planned on
     * it for the chosen day.
     */
    private int idAttivita = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_clienti);

        setVisualizzazionePopup(10, 5);

        edit_dataRapportino = (GOLCalendario) findViewById(R.id.edit_dataRapportino);

        lista = (ListView) findViewById(R.id.visite);
        // The list takes focus ahead of its row views, so taps can reach the item click listener
        // below.
        lista.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues valori = data.get(position);
                // The row starts as the 0 or 1 produced by the query and holds a Boolean after the
                // first tap; either way it is toggled in place and read back later by
                // listaCheckati.
                if (valori.getAsBoolean("valore")) {
                    valori.put("valore", false);
                } else {
                    valori.put("valore", true);
                }

                adapter.notifyDataSetChanged();
            }
        });

        idRapportino = getIntent().getIntExtra("idRapportino", 0);

        DatabaseHandler db = new DatabaseHandler(this);
        // The header record supplies the initial date and the optional starting activity; with no
        // record found, both keep their defaults.
        ContentValues valori = db.getRecord("Select * from Rapportini where idRapportino=" + idRapportino);
        db.close();

        if (valori != null) {
            edit_dataRapportino.setValue(valori.getAsLong("DataRapportino") + "");
            // The column may hold a real null or the text "null", so both are treated as "no
            // activity".
            if (valori.get("idAttivitaPartenza") != null && !valori.get("idAttivitaPartenza").equals("null")) {
                idAttivita = valori.getAsInteger("idAttivitaPartenza");
            }
        }

        // Every edit of the date re-runs the search, because the planned-operator query depends on
        // the day.
        edit_dataRapportino.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ricerca();
            }
        });
        // First fill of the list, after the date field has been set from the report.
        ricerca();
    }

    /**
     * Refills data from the database and creates the adapter on first use, otherwise just notifies
     * it; clearing rather than replacing the list keeps the adapter's reference valid.
     */
    private void ricerca() {
        if (data != null) {
            data.clear();
        } else {
            data = new ArrayList<ContentValues>();
        }

        DatabaseHandler db = new DatabaseHandler(this);

        // The report's own operator is excluded from the candidates, since it already owns the
        // original report.
        ContentValues rapportino = db.getRecord("select idOperatore from Rapportini where idRapportino = " + idRapportino);
        int selezionato = rapportino.getAsInteger("idOperatore");

        // For the "Star" company setting the exclusion id becomes 0, so the report's own operator
        // is listed too.
        if(Sessione.getAppSettingsDitta().equals("Star")){
            selezionato = 0;
        }

        // Without a starting activity, every operator of the session company except the excluded
        // one is listed, all unchecked.
        if (idAttivita == 0) {
            data.addAll(db.eseguiQuery("SELECT 0 as valore, idContatto, Nome, Cognome FROM Contatti where idDitta = " + Sessione.getIdDitta() + " AND Operatore = 1 and idContatto <> " + selezionato + " ORDER BY Cognome, Nome", null));
        } else {

            // Only the first eight digits of the numeric date are kept and compared with the first
            // eight characters of Planner.DataInizio.
            String giorno = String.valueOf(Utility.dataToNumber(edit_dataRapportino.getTesto().getText().toString())).substring(0, 8);

            // Two groups are joined: operators planned on the activity that day (gruppoAttivita 1,
            // pre-checked unless they are the report's operator) and the remaining company
            // operators (gruppoAttivita 0, unchecked). Example: with report operator 7 under
            // "Star", the exclusion id is 0, so planned contact 7 appears unchecked while the
            // other planned contacts appear checked. ORDER BY sorts the combined result.
            data.addAll(db.eseguiQuery("select distinct 1 as gruppoAttivita, CASE WHEN Planner.idTabella = " + rapportino.getAsInteger("idOperatore") + " THEN 0 ELSE 1 END AS valore, Planner.idTabella as idContatto,Contatti.Nome AS Nome,Contatti.Cognome AS Cognome " +
                    "from Planner " +
                    "inner join Contatti on Planner.idTabella = Contatti.idContatto " +
                    "where Planner.idAttivita = " + idAttivita + " and Planner.Tabella = 'C' and Contatti.idContatto <> " + selezionato + " and substr(Planner.DataInizio, 1, 8) = '" + giorno + "' " +
                    "union all " +
                    "SELECT 0 as gruppoAttivita, 0 as valore, idContatto, Nome, Cognome FROM Contatti where idDitta = " + Sessione.getIdDitta() + " AND Operatore = 1 and idContatto <> " + selezionato + " and idContatto not in (select idTabella from Planner where Planner.idAttivita = " + idAttivita + " and Planner.Tabella = 'C' and substr(Planner.DataInizio, 1, 8) = '" + giorno + "') ORDER BY Cognome, Nome", null));
        }
        db.close();

        if (adapter == null) {
            adapter = new BaseAdapterListaOperatori(this, data);
            lista.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void annulla(View view) {
        finish();
    }

    /**
     * If the report has detail rows, a RigheRapportinoDialog receives the report id so rows can be
     * chosen. If it has none, duplication runs at once with an empty selection, so only headers
     * and StartStop data are copied. The local list shadows the ListView field.
     */
    public void loadFragment(View view) {
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<ContentValues> lista = db.eseguiQuery("SELECT 1 as valore,* FROM RapportiniDettaglio where idRapportino = "+idRapportino,null);
        db.close();

        if(lista.size()>0) {
            RigheRapportinoDialog dialog = new RigheRapportinoDialog();
            Bundle args = new Bundle();
            args.putInt("idRapportino", idRapportino);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "Test");
        }else{
            listaCheckati(new ArrayList<Integer>());
        }
    }

    /**
     * Saving only starts when the list view has rows to choose from.
     */
    public void salvaLista(View view) {
        if(lista.getCount()>0) {
            loadFragment(view);
        }
    }

    /**
     * Sets the date to the current date and time, then shows a toast with the resulting text of
     * the field.
     */
    public void impostaOggi(View view) {
        edit_dataRapportino.setValue(Utility.dataOraToNumber(Calendar.getInstance()) + "");
        Toast.makeText(this, getString(R.string.data_impostata_a)+" "+edit_dataRapportino.getTesto().getText().toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one new report per checked row in data. Each copy takes the original header, the
     * detail rows whose ids are in listaSelezionati, and every StartStop row (with one travel
     * record each). The screen closes afterwards whether or not anything was copied.
     */
    public void listaCheckati(ArrayList<Integer> listaSelezionati) {
        if(lista.getCount()>0) {
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues rapportinoOrigine = db.getRecord("SELECT * FROM Rapportini where idRapportino = " + idRapportino);
            // idApp is dropped from the source so it is not carried into the copies.
            rapportinoOrigine.remove("idApp");
            boolean duplicato = false;

            //crea una stringa con i dettagli del rapportino in base agli id selezionati
            int dim = listaSelezionati.size();
            // Example: selected ids [12, 15] build "12,15," and the trailing comma is cut below to
            // give "12,15" for the IN clause.
            String listaId = "";
            if (dim > 0) {
                //In listaId ci saranno i dettagli della voce originale che devono essere duplicati
                //questi soltanto quelli che sono stati selezionati dal dialog
                for (int i = 0; i < listaSelezionati.size(); i++) {
                    listaId += listaSelezionati.get(i) + ",";
                }
            }

            // Stays empty when nothing was selected, so the detail-copy loop below does nothing.
            ArrayList<ContentValues> listaRigheDettaglioRapportino = new ArrayList<ContentValues>();

            if (listaId.length() > 0) {
                //elimina la virgola in fondo alla stringa
                listaId = listaId.substring(0, listaId.length() - 1);
                listaRigheDettaglioRapportino = db.eseguiQuery("SELECT * FROM RapportiniDettaglio where idRapportino = " + idRapportino + " and idRapportinoDettaglio IN (" + listaId + ")", null);
            }

            for (int i = 0; i < data.size(); i++) {
                ContentValues operatore = data.get(i);
                boolean valore = operatore.getAsBoolean("valore");
                int idContatto = operatore.getAsInteger("idContatto");

                //se è stato checkato allora crea i duplicati
                if (valore) {
                    // Hourly cost of the operator for the session company; rows are sorted by
                    // ClassificazioneOre.orarioDefault descending, so rows flagged as default come
                    // first. With no row found, the cost stays 0.
                    ContentValues costo = db.getRecord("select * from assContattiCostiClassificazioneOre inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre where assContattiCostiClassificazioneOre.idDitta="+Sessione.getIdDitta()+"  and assContattiCostiClassificazioneOre.idContatto="+idContatto+" order by ClassificazioneOre.orarioDefault desc");
                    double costoOrario = 0;
                    if (costo!=null) {
                        costoOrario = costo.getAsDouble("costo");
                    }
                    ContentValues testata = new ContentValues();
                    // The copy starts from every column of the original header; the puts below
                    // override identity, ownership and signature fields.
                    testata.putAll(rapportinoOrigine);
                    int idTestata = db.getProssimoId(new Rapportini());

                    testata.put("DataRapportino", edit_dataRapportino.getValue());
                    testata.put("idRapportino", idTestata);
                    // The checked contact becomes the report's operator, while idOperatore records
                    // the session contact that made the copy.
                    testata.put("idOperatoreRapportino", operatore.getAsInteger("idContatto"));
                    testata.put("daSincronizzare", 1);
                    testata.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                    testata.put("idOperatore", Sessione.getidContatto());
                    // Signature names are reset to the text "null", matching how this code stores
                    // missing values.
                    testata.put("nomeFirmaCliente", "null");
                    testata.put("nomeFirmaOperatore", "null");
                    testata.put("numero", 0);

                    boolean veicoloAssegnato = false;
                    // The original vehicle is kept only if the new operator may use it. An
                    // operator with linked vehicles in the company may use only those. An operator
                    // with none may use any vehicle that is not private or is marked usable by
                    // all. Example: operator A is linked to vehicle 3 only and the report uses
                    // vehicle 5, so contatto is true, canUseVehicle is 0, the fallback is skipped
                    // and idVeicolo becomes "null".
                    if(rapportinoOrigine.get("idVeicolo")!=null && !rapportinoOrigine.getAsString("idVeicolo").equals("null")) {
                        boolean contatto = false;
                        int idVeicolo = rapportinoOrigine.getAsInteger("idVeicolo");
                        ContentValues veicoloAssegnatoAContatto = db.getRecord("select case when exists(select * from VeicoliContatti t1 inner join Veicoli t2 on t1.idVeicolo = t2.idVeicolo where t1.idContatto = "+idContatto+" and t2.idDitta = "+Sessione.getIdDitta()+") then 1 else 0 end as hasVehicles");
                        if(veicoloAssegnatoAContatto!=null){
                            contatto = veicoloAssegnatoAContatto.getAsBoolean("hasVehicles");
                            if(contatto) {
                                ContentValues veicoloAssegnatoAContattos = db.getRecord("select case when exists(select * from VeicoliContatti t1 inner join Veicoli t2 on t1.idVeicolo = t2.idVeicolo where t1.idVeicolo = " + idVeicolo + " and t1.idContatto = " + idContatto + " and t2.idDitta = " + Sessione.getIdDitta() + ") then 1 else 0 end as canUseVehicle");
                                if (veicoloAssegnatoAContattos != null) {
                                    veicoloAssegnato = veicoloAssegnatoAContattos.getAsBoolean("canUseVehicle");
                                }
                            }
                        }

                        if(!veicoloAssegnato && !contatto) {
                            veicoloAssegnatoAContatto = db.getRecord("select case when exists(select * from Veicoli where idDitta = " + Sessione.getIdDitta() + " and idVeicolo = " + idVeicolo + " and (coalesce(privato, 0) = 0 or coalesce(utilizzatoDaTutti, 0) = 1)) then 1 else 0 end as canUseVehicle");
                            if (veicoloAssegnatoAContatto != null) {
                                veicoloAssegnato = veicoloAssegnatoAContatto.getAsBoolean("canUseVehicle");
                            }
                        }

                        if(!veicoloAssegnato) {
                            testata.put("idVeicolo", "null");
                        }
                    }

                    // The header is inserted before its detail rows so they can point to
                    // idTestata.
                    db.insert(new Rapportini(), testata);

                    //scorre la lista dei dettagli presi dal rapportino che voleva duplicare
                    for (int w = 0; w < listaRigheDettaglioRapportino.size(); w++) {
                        ContentValues dettaglio = new ContentValues();
                        // idApp is removed from the source row as well, so neither the copy nor
                        // any later use of the row carries it.
                        listaRigheDettaglioRapportino.get(w).remove("idApp");
                        dettaglio.putAll(listaRigheDettaglioRapportino.get(w));
                        int idDettaglio = db.getProssimoId(new RapportiniDettaglio());

                        //I valori null vengono sostituiti con stringhe vuote
                        if (listaRigheDettaglioRapportino.get(w).get("TempoOre") == null) {
                            dettaglio.put("TempoOre", "");
                        }
                        if (listaRigheDettaglioRapportino.get(w).get("Km") == null) {
                            dettaglio.put("Km", "");
                        }
                        if (listaRigheDettaglioRapportino.get(w).get("Quantita") == null) {
                            dettaglio.put("Quantita", "");
                        }
                        if (listaRigheDettaglioRapportino.get(w).get("Prezzo") == null) {
                            dettaglio.put("Prezzo", "");
                        }
                        if (listaRigheDettaglioRapportino.get(w).get("prezzoAcquisto") == null) {
                            dettaglio.put("prezzoAcquisto", "");
                        }
                        if (listaRigheDettaglioRapportino.get(w).get("prezzoVendita") == null) {
                            dettaglio.put("prezzoVendita", "");
                        }
                        // A usage request flag of 1 is reset to 0 on the copy.
                        if(listaRigheDettaglioRapportino.get(w).get("richiediUtilizzo")!= null && listaRigheDettaglioRapportino.get(w).getAsInteger("richiediUtilizzo")==1){
                            dettaglio.put("richiediUtilizzo",0);
                        }
                        boolean utilizzoPrezzoAcquisto = false;
                        // Expense type and unit of measure decide whether the purchase price
                        // becomes the operator's hourly cost.
                        ContentValues ts = db.getRecord("Select * from TipologiaSpese where idTipologiaSpesa="+dettaglio.getAsInteger("idTipologiaSpese"));
                        ContentValues um = db.getRecord("Select * from UnitaMisura where idUDM="+dettaglio.getAsInteger("idUDM"));

                        if(ts!=null && um!=null){

                            // Distance-refund types measured in the default-hours unit take the
                            // hourly cost as purchase price.
                            if(ts.getAsBoolean("rimborsoKm") && um.get("defaultOre")!=null && um.getAsBoolean("defaultOre")){
                                //KM
                                dettaglio.put("prezzoAcquisto", costoOrario);
                            }
                            boolean lavoro = false;
                            if(ts.getAsInteger("Lavoro") == 1){
                                lavoro = true;
                            }
                            // Work-type rows also take the hourly cost, and utilizzoPrezzoAcquisto
                            // is passed on to the price list lookup.
                            if(lavoro){
                                utilizzoPrezzoAcquisto = true;//Ore
                                dettaglio.put("prezzoAcquisto", costoOrario);
                            }
                        }

                        int idOrdine =0;
                        if(listaRigheDettaglioRapportino.get(w).get("idOrdinePreventivo")!=null){
                            idOrdine = listaRigheDettaglioRapportino.get(w).getAsInteger("idOrdinePreventivo");
                        }
                        int idAnagrafica =0;
                        if(rapportinoOrigine.get("idAnagrafica")!=null){
                            idAnagrafica = rapportinoOrigine.getAsInteger("idAnagrafica");
                        }
                        // This local shadows the idAttivita field; it holds the detail row's own
                        // activity, and stays 0 for a null or "null" value.
                        int idAttivita =0;

                        if(listaRigheDettaglioRapportino.get(w).get("idAttivita") !=null && !listaRigheDettaglioRapportino.get(w).getAsString("idAttivita").equals("null")) {
                            idAttivita = listaRigheDettaglioRapportino.get(w).getAsInteger("idAttivita");
                        }

                        int idProdotto = 0;
                        if(listaRigheDettaglioRapportino.get(w).get("idProdotto") !=null && !listaRigheDettaglioRapportino.get(w).getAsString("idProdotto").equals("null")) {
                            idProdotto = listaRigheDettaglioRapportino.get(w).getAsInteger("idProdotto");
                        }

                        ListinoTestata listinotestata = new ListinoTestata();
                        int idListino = 0;
                        // A price list is searched only when the row has an order or an activity;
                        // otherwise the sale price copied from the original row is kept.
                        if(idOrdine!=0 || idAttivita!=0){
                            idListino = listinotestata.trovaIdListino(db,idOrdine,idAnagrafica,idAttivita);
                        }

                        if(idListino!=0){
                            //Query per verificare se si devono inserire anche i costi
                            ContentValues verificaInserimento = db.getRecord("SELECT ListinoCorpo.nonInserireCostiSuiRapportini FROM ListinoCorpo INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE (ListinoCorpo.rigaInRapportino=1 or ListinoCorpo.rigaInRapportinoSePressoCliente=1) AND Prodotti.idProdotto="+listaRigheDettaglioRapportino.get(w).getAsInteger("idProdotto")+" AND ListinoCorpo.idListino= " + idListino);
                            // When the matching price list line has nonInserireCostiSuiRapportini
                            // set to 1, both the stored purchase price and the cost passed to the
                            // price lookup become 0.
                            double costoOrarioTecnico = costoOrario;
                            if(verificaInserimento!=null && verificaInserimento.get("nonInserireCostiSuiRapportini")!=null && verificaInserimento.getAsInteger("nonInserireCostiSuiRapportini")==1){
                                //Nel caso sia 1 il flag "nonInserireCostiSuiRapportini" inserisco a 0 il costo
                                dettaglio.put("prezzoAcquisto",0);
                                costoOrarioTecnico = 0;
                            }
                            HashMap<String, String> prezzoSopra = listinotestata.trovaValoriListino(db, idAnagrafica, idProdotto, idListino, rapportinoOrigine.get("idDeposito")!=null?rapportinoOrigine.getAsInteger("idDeposito"):0, utilizzoPrezzoAcquisto, costoOrarioTecnico, idContatto);
                            // The "PREZZO" entry is parsed as a double; operators with a job role
                            // (idMansioni) get the price recalculated through
                            // calcolaPrezzoMansione from that same base price.
                            double prezzoVenditaSopra = Double.parseDouble(prezzoSopra.get("PREZZO"));
                            ContentValues contatto = db.getRecord("select idMansioni from Contatti where idContatto = "+idContatto);
                            if(contatto!=null && contatto.get("idMansioni")!=null) {
                                prezzoVenditaSopra = ListinoTestata.calcolaPrezzoMansione(idContatto, idProdotto, idListino, Double.parseDouble(prezzoSopra.get("PREZZO")), db);
                            }
                            dettaglio.put("prezzoVendita", prezzoVenditaSopra);
                        }

                        //ad ogni scrittura aggiorna l'idDettaglio preso dal database
                        dettaglio.put("idRapportinoDettaglio", idDettaglio);
                        dettaglio.put("idRapportino", idTestata);
                        dettaglio.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        dettaglio.put("idOperatore", Sessione.getidContatto());
                        db.insert(new RapportiniDettaglio(), dettaglio);

                    }
                    //copia anche gli StartStop del rapportino originale
                    ArrayList<ContentValues> listaStartStop = db.eseguiQuery("select * from StartStop where idRapportino = " + idRapportino);

                    // The StartStop rows are read again for every checked operator, so each copy
                    // gets its own rows with new ids, the duplicato flag and the new operator.
                    for (int s = 0; s < listaStartStop.size(); s++) {
                        ContentValues dettaglioSS = new ContentValues();
                        dettaglioSS.putAll(listaStartStop.get(s));
                        int idSS = db.getProssimoId(new StartStop());
                        dettaglioSS.put("idStartStop", idSS);
                        dettaglioSS.put("idRapportino", idTestata);
                        dettaglioSS.put("duplicato", 1);
                        dettaglioSS.put("idOperatore", operatore.getAsInteger("idContatto"));
                        db.insert(new StartStop(), dettaglioSS);

                        // Only the single record returned by getRecord is copied for each
                        // StartStop, re-linked to the new StartStop id.
                        ContentValues viaggi = db.getRecord("select * from StartStopViaggi where idStartStop = " + listaStartStop.get(s).getAsInteger("idStartStop"));

                        if (viaggi != null && viaggi.size() > 0) {
                            viaggi.put("idStartStopViaggi", db.getProssimoId(new StartStopViaggi()));
                            viaggi.put("idStartStop", idSS);
                            db.insert(new StartStopViaggi(), viaggi);
                        }

                    }
                    // Marks that at least one copy was written, which decides whether the
                    // confirmation toast is shown.
                    duplicato = true;
                }
            }
            if (duplicato) {
                Toast.makeText(this, R.string.rapportini_duplicati, Toast.LENGTH_SHORT).show();
            }
            db.close();

            // The activity closes even when no row was checked and nothing was inserted.
            finish();
        }
    }

}
