package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen for creating or editing one Attivita record. It can optionally create an order with its
 * detail row in the same save.
 */
public class NuovaAttivitaActivity extends GOLActivity {

    private GOLCalendario data;
    private EditText editTextDescrizione, editTextCommessa;
    private EditText ediTextOre;
    private EditText editTextMinuti;
    private CheckBox checkBoxConclusa;
    private CheckBox checkBoxEsito;
    private CheckBox checkBoxReponsabili;
    private CheckBox checkBoxRichiestaOfferta;
    private CheckBox checkRapportiniNonFatturabili;
    private CheckBox altraSede;
    private Switch continuativa;
    private Switch condivisa;
    private Switch pianificabile;
    private CheckBox checkSedeTestuale;
    private TextView textViewOperatore;

    private int idCliente, idAttivita;
    private int idOperatoreSelezionato;
    private int daSincronizzare=0;
    private int idSoggetto=0;
    private int idSedeSelezionata = 0;
    private int idCompetenzaSelezionata = 0;
    private int idCompetenzaDettaglioSelezionata = 0;
    private int idPrioritaSelezionata = 0;
    private int idCommessaSelezionata = 0;
    private int idCommessaDettaglioSelezionata = 0;
    private int idCentroDiCostoSelezionato = 0;
    private int idTipoCommessaSelezionato = 2;
    private int idComponenteSelezionato = 0;
    private EditText textAltraSedeDest, indirizzoSedeDest, localitaSedeDest, CapDest, ProvDest, NazioneDest;

    private boolean daPlanner = false;
    private boolean nuovaCommessa = false;
    private HashMap<String, View> mappaCampiAggiunmtivi = null;

    private int idOrdinePreventivoOld = 0;
    private int idCreazione = 0;
    private boolean daInserimentoRapido = false;
    private boolean generaOrdPrevDett = false;

    /**
     * Validates the form, optionally creates the order data, then inserts or updates the activity.
     */
    public void salva(View v) {

        // The checks run in this order: client, description, competenza. The first failure shows
        // its message and nothing is written.
        if (idCliente == 0) {

            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_SHORT).show();

        } else if (editTextDescrizione.getText().toString().matches("")) {

            Toast.makeText(this, getString(R.string.inserisci_descrizione), Toast.LENGTH_SHORT).show();

        } else if (idCompetenzaSelezionata==0){
                Toast.makeText(this, getString(R.string.seleziona_competenza), Toast.LENGTH_SHORT).show();
        } else {

            // Empty fields are set to "0" so that the parseInt call below and the hour conversion
            // never receive an empty string.
            if (ediTextOre.getText().toString().equals("")) {

                ediTextOre.setText("0");
            }

            if (editTextMinuti.getText().toString().equals("")) {

                editTextMinuti.setText("0");
            }

            int minuti = Integer.parseInt(editTextMinuti.getText().toString());

            // Minutes must be a multiple of 15. For example, 30 or 45 pass, while 20 shows the
            // warning and nothing is saved.
            if (minuti % 15 != 0) {

                Toast.makeText(this, R.string.avviso_regola_minuti, Toast.LENGTH_SHORT).show();
                return;
            }

            if (altraSede.isChecked() && textAltraSedeDest.getText().toString().equals("")) {

                Toast.makeText(this, R.string.avviso_campo_denominazione, Toast.LENGTH_SHORT).show();
                return;
            }

            // The required-subject check applies only when the ditta setting is "Menu", no subject
            // was chosen and an order is selected.
            if (Sessione.getAppSettingsDitta().equals("Menu")) {

                if (idSoggetto == 0) {

                    // controllo l'impostazione dell'ordine. Se è attivo il check "Soggetto obbligatorio su attività associate"
                    // allora mostro il messaggio

                    if (idCommessaSelezionata != 0) {
                        DatabaseHandler db = null;
                        try {

                            db = new DatabaseHandler(this);

                            ContentValues contentValues = db.getRecord("select SoggettoObbligatorioSuAttivitaAssociate from OrdiniPreventivi where idOrdinePreventivo = " + idCommessaSelezionata);

                            if (contentValues != null) {
                                if (contentValues.get("SoggettoObbligatorioSuAttivitaAssociate") != null) {
                                    if (contentValues.getAsBoolean("SoggettoObbligatorioSuAttivitaAssociate")) {
                                        // allora obbligo l'inserimento del soggetto
                                        Toast.makeText(this, R.string.soggetto_obbligatorio, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                        }catch(Exception ex){
                            // in caso di errore si prosegue con il salvataggio
                        }finally {
                            // The finally block also runs on the return above, so the handler is
                            // closed whether the save is blocked, allowed, or the lookup fails.
                            if(db!=null){
                                db.close();
                            }
                        }
                    }

                }
            }

            // This runs before the insert/update branch because it replaces idCommessaSelezionata
            // and idCommessaDettaglioSelezionata. The activity saved below is then linked to the
            // new order and its single detail row. It is skipped when the order name is blank,
            // even if nuovaCommessa is set.
            if(nuovaCommessa && !editTextCommessa.getText().toString().matches("")){
                // bisogna creare la commessa
                ContentValues commessa = new ContentValues();
                DatabaseHandler db = new DatabaseHandler(this);
                // The new order uses the same value for idOrdinePreventivo and idOrdine.
                idCommessaSelezionata=db.getProssimoId(new OrdiniPreventivi());
                commessa.put("idOrdinePreventivo",idCommessaSelezionata);
                commessa.put("idOrdine",idCommessaSelezionata);
                commessa.put("idAnagrafica",idCliente);
                commessa.put("idDitta", Sessione.getIdDitta());
                commessa.put("OrdinePreventivo",editTextCommessa.getText().toString());
                commessa.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                commessa.put("idOperatore",Sessione.getidContatto());

                commessa.put("idPartitario",Sessione.getIdPartitarioDefault());
                commessa.put("DataOrdinePreventivo",Utility.dataToNumber(Calendar.getInstance()));
                commessa.put("idTipoCommessa", idTipoCommessaSelezionato);
                // si recupera l'idListino
                ContentValues res=db.getRecord("Select * from AssDittaAnagrafica where idDitta="+
                        Sessione.getIdDitta()+
                        " and idAnagrafica="+
                        idCliente+
                        " and tipo='C'");
                // If there is no customer link row, or its listino is empty, the price list is
                // stored as 0.
                if (res!=null && res.get("idListino")!=null && !res.getAsString("idListino").equals("")) {
                    commessa.put("idListinoSelezionato",res.getAsInteger("idListino").intValue());
                }else{
                    commessa.put("idListinoSelezionato",0);
                }

                // recupera l'idMetodoPagamento
                ArrayList<ContentValues> result=db.eseguiQuery("select idMetodoPagamento from AssDittaAnagrafica where idAnagrafica="+idCliente+" and idDitta="+Sessione.getIdDitta()+" and tipo='C'",null);
                // A missing or zero payment method is stored as the text "null", not as 0.
                if(result.size()>0){
                    if(result.get(0).get("idMetodoPagamento")!=null){
                        Integer idMetodoPagamento=result.get(0).getAsInteger("idMetodoPagamento");
                        if(idMetodoPagamento==0)
                            commessa.put("idMetodoPagamento","null");
                        else
                            commessa.put("idMetodoPagamento",idMetodoPagamento);
                    }
                    else
                        commessa.put("idMetodoPagamento","null");
                }
                else
                    commessa.put("idMetodoPagamento","null");

                commessa.put("chiuso",0);


                db.insert(new OrdiniPreventivi(),commessa);

                commessa=new ContentValues();
                idCommessaDettaglioSelezionata=db.getProssimoId(new OrdiniPreventiviDettaglio());
                commessa.put("idOrdinePreventivoDettaglio",idCommessaDettaglioSelezionata);
                commessa.put("idOrdinePreventivo", idCommessaSelezionata);
                commessa.put("Titolo", editTextCommessa.getText().toString());
                commessa.put("Quantita", 1);
                commessa.put("idTipoCommessa", idTipoCommessaSelezionato);


                // The unit of measure comes from the current contact's default partitario for this
                // ditta. Only the first row is used.
                String sql="SELECT Partitari.*,UnitaMisura.CodiceUDM from " +
                        "AssociazioneContattiADitte " +
                        "inner join Partitari on AssociazioneContattiADitte.idPartitario=Partitari.idPartitario "+
                        "inner join UnitaMisura on Partitari.idUDMdefault=UnitaMisura.idUDM " +
                        "where AssociazioneContattiADitte.idContatto="+ Sessione.getidContatto()+" and AssociazioneContattiADitte.idDitta="+ Sessione.getIdDitta();
                ArrayList<ContentValues> partitario=db.eseguiQuery(sql,null);
                if(partitario.size()==0){
                    commessa.put("UnitaMisura", "null");
                }else{
                    // An idUDMdefault of 0 means no default unit, so "null" is stored.
                    if(partitario.get(0).getAsInteger("idUDMdefault")==0){
                        commessa.put("UnitaMisura", "null");
                    }
                    else {
                        commessa.put("UnitaMisura", partitario.get(0).getAsString("CodiceUDM"));
                    }
                }
                commessa.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                commessa.put("idOperatore",Sessione.getidContatto());
                db.insert(new OrdiniPreventiviDettaglio(),commessa);

                db.close();
            }

            // An idAttivita of 0 means a new record and is inserted. Any other value updates the
            // record with that id.
            if (idAttivita == 0) {

                // This adds a detail row titled with the activity description, with type 1 and
                // causale "COC", under the selected order. Its id overwrites
                // idCommessaDettaglioSelezionata, so when a new order was also created above, the
                // activity links to this row, not to the first one.
                if(generaOrdPrevDett){

                    ContentValues commessa = new ContentValues();
                    DatabaseHandler db = new DatabaseHandler(this);

                    commessa.put("idOrdinePreventivoDettaglio",idCommessaDettaglioSelezionata=db.getProssimoId(new OrdiniPreventiviDettaglio()));
                    commessa.put("idOrdinePreventivo",idCommessaSelezionata);
                    commessa.put("Titolo",editTextDescrizione.getText().toString());
                    commessa.put("Quantita",1);
                    commessa.put("idTipoCommessa", 1);




                    String sql="SELECT Partitari.*,UnitaMisura.CodiceUDM from " +
                            "AssociazioneContattiADitte " +
                            "inner join Partitari on AssociazioneContattiADitte.idPartitario=Partitari.idPartitario "+
                            "inner join UnitaMisura on Partitari.idUDMdefault=UnitaMisura.idUDM " +
                            "where AssociazioneContattiADitte.idContatto="+ Sessione.getidContatto()+" and AssociazioneContattiADitte.idDitta="+ Sessione.getIdDitta();
                    ArrayList<ContentValues> partitario=db.eseguiQuery(sql,null);
                    if(partitario.size()==0){
                        commessa.put("UnitaMisura", "null");
                    }else{
                        if(partitario.get(0).getAsInteger("idUDMdefault")==0){
                            commessa.put("UnitaMisura", "null");
                        }
                        else {
                            commessa.put("UnitaMisura", partitario.get(0).getAsString("CodiceUDM"));
                        }
                    }
                    commessa.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                    commessa.put("idOperatore",Sessione.getidContatto());


                    // riporto nella riga dell'ordine l'impostazione della ditta "listaMaterialeGestitaDaDettaglioOrdine"
                    ContentValues appSettings= db.getRecord("select listaMaterialeGestitaDaDettaglioOrdine from Ditte where idDitta = " + Sessione.getIdDitta());

                    // The company setting is copied into the detail row only when Ditte has a
                    // value for it.
                    if(appSettings!=null && appSettings.get("listaMaterialeGestitaDaDettaglioOrdine")!=null)
                        commessa.put("listaMaterialeGestitaDaDettaglioOrdine", appSettings.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine"));

                    commessa.put("idCausale", "COC");

                    db.insert(new OrdiniPreventiviDettaglio(),commessa);

                    db.close();
                }

                ContentValues attivita = new ContentValues();

                DatabaseHandler db = new DatabaseHandler(this);

                attivita.put("idDitta", Sessione.getIdDitta());
                // recupero l'idAttivita
                idCreazione=db.getProssimoId(new Attivita());
                attivita.put("idAttivita", idCreazione);
                attivita.put("Descrizione", editTextDescrizione.getText().toString().trim());
                if (ediTextOre.getText().toString().matches("") && editTextMinuti.getText().toString().matches("")) {
                    attivita.put("Ore", 0.0);
                } else
                    attivita.put("Ore", Utility.trasformaInDecimale(ediTextOre.getText().toString(), editTextMinuti.getText().toString()));

                attivita.put("idAnagrafica", idCliente);
                attivita.put("daSincronizzare", daSincronizzare);

                // No site id is stored when no site is selected, or when a textual or other site
                // is used instead.
                if (idSedeSelezionata == 0 || checkSedeTestuale.isChecked() || altraSede.isChecked())
                    attivita.put("idSedeOperativa", "null");
                else
                    attivita.put("idSedeOperativa", idSedeSelezionata);

                // Status on insert, where later lines win. The default is "A" and an offer request
                // gives "E". Concluded with esito gives "H" and concluded without esito gives "I".
                // For example, offer plus concluded without esito saves "I".
                attivita.put("statoAttivita", "A");
                if (checkBoxRichiestaOfferta.isChecked()) {
                    attivita.put("richiestaOfferta", 1);
                    attivita.put("statoAttivita", "E"); // "E" se richiesta offerta
                } else attivita.put("richiestaOfferta", 0);

                if (checkRapportiniNonFatturabili.isChecked())
                    attivita.put("rapportiniNonFatturabili", 1);
                else {
                    attivita.put("rapportiniNonFatturabili", 0);
                }

                if (checkBoxConclusa.isChecked() && checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "H");
                if (checkBoxConclusa.isChecked() && !checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "I");


                if (checkBoxReponsabili.isChecked())
                    attivita.put("avvisoResponsabili", 1);
                else
                    attivita.put("avvisoResponsabili", 0);
                attivita.put("priorita", idPrioritaSelezionata);

                // The detail row is linked only together with its order, and only when a detail
                // was chosen.
                if (idCommessaSelezionata != 0) {
                    attivita.put("idOrdinePreventivo", idCommessaSelezionata);
                    if (idCommessaDettaglioSelezionata != 0) {
                        attivita.put("idOrdinePreventivoDettaglio", idCommessaDettaglioSelezionata);
                    }
                }
                attivita.put("idGruppo", idCompetenzaSelezionata);
                if (idCompetenzaDettaglioSelezionata > 0)
                    attivita.put("idGruppoDettaglio", idCompetenzaDettaglioSelezionata);
                else
                    attivita.put("idGruppoDettaglio", "null");
                // An explicitly chosen operator is marked accepted now. With none chosen but the
                // operator field visible, the current user is assigned and accepted. Otherwise the
                // activity stays unassigned and not accepted.
                if (idOperatoreSelezionato != 0) {
                    attivita.put("idOperatoreAttivita", idOperatoreSelezionato);
                    attivita.put("accettata", 1);
                    attivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
                } else {
                    if (textViewOperatore.getVisibility() == View.VISIBLE) {
                        attivita.put("idOperatoreAttivita", Sessione.getidContatto());
                        attivita.put("accettata", 1);
                        attivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
                    } else {
                        attivita.putNull("idOperatoreAttivita");
                        attivita.put("accettata", 0);
                    }
                }

                attivita.put("dataPrevista", data.getValue());
                attivita.put("Conclusa", 0);

                attivita.put("avvisoResponsabili", 0);
                attivita.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                attivita.put("idOperatore", Sessione.getidContatto());

                if (idSoggetto!=0)
                    attivita.put("idSoggetto", idSoggetto);

                if (condivisa.isChecked())
                    attivita.put("condivisione", 1);
                else
                    attivita.put("condivisione", 0);

                if (pianificabile.isChecked())
                    attivita.put("pianificabile", 1);
                else
                    attivita.put("pianificabile", 0);

                if (continuativa.isChecked())
                    attivita.put("senzaScadenza", 1);
                else
                    attivita.put("senzaScadenza",0);

                // The destination data is saved only for another site. idSedeDest keeps the
                // selected site id even though idSedeOperativa is cleared.
                if(altraSede.isChecked()){
                    attivita.put("altraSede", 1);
                    attivita.put("denominazioneDest",textAltraSedeDest.getText().toString());
                    attivita.put("indirizzoDest",indirizzoSedeDest.getText().toString());
                    attivita.put("localitaDest",localitaSedeDest.getText().toString());
                    attivita.put("capDest",CapDest.getText().toString());
                    attivita.put("provinciaDest",ProvDest.getText().toString());
                    attivita.put("nazioneDest",NazioneDest.getText().toString());
                    attivita.put("idSedeDest",idSedeSelezionata);
                    if (checkSedeTestuale.isChecked()) {
                        attivita.put("sedeTestuale", 1);
                        attivita.put("idSedeOperativa", "null");
                    }
                    else
                        attivita.put("sedeTestuale", 0);
                }


                // The map keys are written as column names as they stand. mappaCampiAggiunmtivi
                // starts as null, so it must be filled before salva runs. Check boxes become
                // "True"/"False". A calendar whose value is "0" becomes an empty string; otherwise
                // its displayed text is stored, not its numeric value.
                for (String chiave : mappaCampiAggiunmtivi.keySet()) {
                    View campoAggiuntivo = mappaCampiAggiunmtivi.get(chiave);
                    // EditText and CheckBox both extend TextView, so they must be tested before
                    // the TextView branch or they would be saved as plain text. The same order
                    // holds in the update loop below.
                    if (campoAggiuntivo instanceof EditText)
                        attivita.put(chiave, ((EditText) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof CheckBox) {
                        if (((CheckBox) campoAggiuntivo).isChecked())
                            attivita.put(chiave, "True");
                        else
                            attivita.put(chiave, "False");
                    } else if (campoAggiuntivo instanceof TextView)
                        attivita.put(chiave, ((TextView) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof GOLCalendario) {
                        if (((GOLCalendario) campoAggiuntivo).getValue().equals("0"))
                            attivita.put(chiave, "");
                        else
                            attivita.put(chiave, ((GOLCalendario) campoAggiuntivo).getTesto().getText().toString());
                    }

                }

                attivita.put("idCreatore", Sessione.getidContatto());
                attivita.put("origine", "Da APP");
                if (idCentroDiCostoSelezionato != 0)
                    attivita.put("idCentroDiCosto", idCentroDiCostoSelezionato);

                if (idComponenteSelezionato != 0)
                    attivita.put("idSoggettoRicambi", idComponenteSelezionato);

                db.insert(new Attivita(), attivita);

                // Keeping the new id here means a second call to salva on this screen takes the
                // update branch instead of inserting the same activity again.
                idAttivita = idCreazione;

                // From the planner, an activity without an operator is given the current user
                // before salvaSuPlanner runs.
                if (daPlanner) {

                    if (this.idOperatoreSelezionato == 0) {
                        this.idOperatoreSelezionato = Sessione.getidContatto();
                        DatabaseHandler dbRicercaTecnici = new DatabaseHandler(this);
                        dbRicercaTecnici.getRecord("select * from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + Sessione.getIdDitta() + " and Contatti.idContatto=" + this.idOperatoreSelezionato + " and Contatti.Operatore=1");
                        dbRicercaTecnici.close();
                    }

                    salvaSuPlanner();
                }

                db.close();

                // After a quick insert, the activity list opens filtered on the id just created.
                if(daInserimentoRapido){
                    Intent intent = new Intent(this, AttivitaActivity.class);
                    intent.putExtra("filtroDaInserimentoRapido", idAttivita);
                    startActivity(intent);
                }

            } else {

                ContentValues attivita = new ContentValues();
                DatabaseHandler db = new DatabaseHandler(this);

                if (ediTextOre.getText().toString().matches("") && editTextMinuti.getText().toString().matches("")) {
                    attivita.put("Ore", 0.0);
                } else
                    attivita.put("Ore", Utility.trasformaInDecimale(ediTextOre.getText().toString(), editTextMinuti.getText().toString()));

                // Editing an activity with a positive id always marks it for sync. Other ids keep
                // the screen's daSincronizzare value.
                if (idAttivita > 0)
                    attivita.put("daSincronizzare", 1);
                else
                    attivita.put("daSincronizzare", daSincronizzare);

                attivita.put("Descrizione", editTextDescrizione.getText().toString().trim());
                attivita.put("idAnagrafica", idCliente);


                if (idSedeSelezionata == 0 || checkSedeTestuale.isChecked() || altraSede.isChecked())
                    attivita.put("idSedeOperativa", "null");
                else
                    attivita.put("idSedeOperativa", idSedeSelezionata);

                // recupero lo stato attuale dell'attività

                DatabaseHandler dbRecuperoStatoAttivita = new DatabaseHandler(this);
                // The stored status is read first so that "A" is used only when the record has no
                // non-empty status.
                ContentValues rec = dbRecuperoStatoAttivita.getRecord("select statoAttivita from Attivita where idAttivita = "+idAttivita);
                dbRecuperoStatoAttivita.close();

                attivita.put("statoAttivita", "A");

                if(rec!=null && rec.get("statoAttivita")!=null && !rec.getAsString("statoAttivita").equals("")) {

                    attivita.put("statoAttivita", rec.getAsString("statoAttivita"));
                }

                if (checkBoxRichiestaOfferta.isChecked()){
                    attivita.put("richiestaOfferta", 1);
                    attivita.put("statoAttivita", "E"); // "E" se richiesta offerta
                } else
                    attivita.put("richiestaOfferta", 0);

                if (checkRapportiniNonFatturabili.isChecked())
                    attivita.put("rapportiniNonFatturabili", 1);
                else
                    attivita.put("rapportiniNonFatturabili", 0);

                if (checkBoxConclusa.isChecked() && checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "H");
                if (checkBoxConclusa.isChecked() && !checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "I");

                // With neither concluded nor offer request checked, the status goes back to "A",
                // whatever was read from the stored record.
                if (!checkBoxConclusa.isChecked() && !checkBoxRichiestaOfferta.isChecked())
                    attivita.put("statoAttivita", "A");

                if (checkBoxReponsabili.isChecked())
                    attivita.put("avvisoResponsabili", 1);
                else
                    attivita.put("avvisoResponsabili", 0);
                attivita.put("priorita", idPrioritaSelezionata);

                if(idCommessaSelezionata==0) {
                    if (idOrdinePreventivoOld != 0) {

                        ContentValues recupero = db.getRecord("select nascondiSuApp from OrdiniPreventivi where idOrdinePreventivo = " + idOrdinePreventivoOld);

                        // The old order link is cleared only when that order still exists and is
                        // not hidden on the app. If the order is missing or hidden, the columns
                        // are not put at all, so the update leaves the stored link unchanged.
                        if (recupero == null || (recupero.get("nascondiSuApp") != null && recupero.getAsBoolean("nascondiSuApp"))) {

                        } else {
                            // l'ordine esiste e non è nascosto sull'app
                            attivita.putNull("idOrdinePreventivo");
                            attivita.putNull("idOrdinePreventivoDettaglio");
                        }
                    } else {
                        attivita.putNull("idOrdinePreventivo");
                        attivita.putNull("idOrdinePreventivoDettaglio");
                    }
                }else{
                    attivita.put("idOrdinePreventivo", idCommessaSelezionata);
                }
                // Whenever an order is selected the detail id is written, so it can be 0 when no
                // detail was chosen.
                if (idCommessaSelezionata != 0){
                    attivita.put("idOrdinePreventivoDettaglio", idCommessaDettaglioSelezionata);
                }
                attivita.put("idGruppo", idCompetenzaSelezionata);
                if (idCompetenzaDettaglioSelezionata > 0)
                    attivita.put("idGruppoDettaglio", idCompetenzaDettaglioSelezionata);
                else
                    attivita.putNull("idGruppoDettaglio");
                // On update, no chosen operator clears the assignment. Acceptance fields are left
                // as stored.
                if (idOperatoreSelezionato != 0)
                    attivita.put("idOperatoreAttivita", idOperatoreSelezionato);
                else
                    attivita.putNull("idOperatoreAttivita");

                attivita.put("dataPrevista", data.getValue());

                attivita.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                attivita.put("idOperatore", Sessione.getidContatto());

                if (idSoggetto!=0)
                    attivita.put("idSoggetto", idSoggetto);

                if (condivisa.isChecked())
                    attivita.put("condivisione", 1);
                else
                    attivita.put("condivisione", 0);

                if (pianificabile.isChecked())
                    attivita.put("pianificabile", 1);
                else
                    attivita.put("pianificabile", 0);

                if (continuativa.isChecked())
                    attivita.put("senzaScadenza", 1);
                else
                    attivita.put("senzaScadenza",0);


                if(altraSede.isChecked()){
                    attivita.put("altraSede", 1);
                    attivita.put("denominazioneDest",textAltraSedeDest.getText().toString());
                    attivita.put("indirizzoDest",indirizzoSedeDest.getText().toString());
                    attivita.put("localitaDest",localitaSedeDest.getText().toString());
                    attivita.put("capDest",CapDest.getText().toString());
                    attivita.put("provinciaDest",ProvDest.getText().toString());
                    attivita.put("nazioneDest",NazioneDest.getText().toString());
                    attivita.put("idSedeDest",idSedeSelezionata);
                    if (checkSedeTestuale.isChecked()) {
                        attivita.put("sedeTestuale", 1);
                        attivita.put("idSedeOperativa", "null");
                    }
                    else
                        attivita.put("sedeTestuale", 0);
                }

                for (String chiave : mappaCampiAggiunmtivi.keySet()) {
                    View campoAggiuntivo = mappaCampiAggiunmtivi.get(chiave);
                    if (campoAggiuntivo instanceof EditText)
                        attivita.put(chiave, ((EditText) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof CheckBox) {
                        if (((CheckBox) campoAggiuntivo).isChecked())
                            attivita.put(chiave, "True");
                        else
                            attivita.put(chiave, "False");
                    } else if (campoAggiuntivo instanceof TextView)
                        attivita.put(chiave, ((TextView) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof GOLCalendario) {
                        if (((GOLCalendario) campoAggiuntivo).getValue().equals("0"))
                            attivita.put(chiave, "");
                        else
                            attivita.put(chiave, ((GOLCalendario) campoAggiuntivo).getTesto().getText().toString());
                    }
                }

                if (idCentroDiCostoSelezionato != 0)
                    attivita.put("idCentroDiCosto", idCentroDiCostoSelezionato);

                if (idComponenteSelezionato!=0)
                    attivita.put("idSoggettoRicambi", idComponenteSelezionato);

                // The update matches on idAttivita only.
                ContentValues where = new ContentValues();
                where.put("idAttivita", idAttivita);
                db.update(new Attivita(), attivita, where);
                db.close();
            }

            // This is reached after both insert and update, but never after a validation message.
            this._conclusa(daSincronizzare == 1);

        }
    }
}
