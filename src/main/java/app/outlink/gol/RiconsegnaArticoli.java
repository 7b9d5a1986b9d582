/*
 * Lets the current operator hand back material recorded on reports for one activity, and writes
 * the returned amounts into the local database. onCreate reads idAttivita,
 * creaListaDettagliRapportini fills listaDettagliRapportini, and those same ContentValues back the
 * list adapter. salva reads the "checked" and "qtaRiconsegnata" keys it expects on them. It lowers
 * either the detail line or its deposit association row, then recomputes each deposit-split detail
 * line from its association rows. annulla asks for confirmation, resets the picking state of the
 * activity and closes.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.util.ArrayList;
import java.util.Calendar;

public class RiconsegnaArticoli extends GOLActivity {

    ListView lista;
    /**
     * Stays 0 when the intent carries no idAttivita; then no list is loaded and annulla skips its
     * database reset.
     */
    private int idAttivita = 0;
    /**
     * One row per returnable line from the query in creaListaDettagliRapportini, passed by
     * reference to the adapter. salva reads its qta, rigaRapportinoSingola and ids from these same
     * rows.
     */
    private ArrayList<ContentValues> listaDettagliRapportini = new ArrayList<ContentValues>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riconsegna_articoli);

        setVisualizzazionePopup(10,5);

        idAttivita = getIntent().getIntExtra("idAttivita",0);

        lista = (ListView) findViewById(R.id.listView);

        if (idAttivita != 0) {

            creaListaDettagliRapportini();

            // An empty result shows a warning and closes the activity when OK is pressed.
            if (listaDettagliRapportini == null || listaDettagliRapportini.size() <= 0){
                Utility.mostraDialog(getString(R.string.attenzione), "Non esistono righe materiale da riconsegnare", RiconsegnaArticoli.this, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

            }else{
                lista.setAdapter(new BaseAdapterRapportiniRiconsegna(this, listaDettagliRapportini));
            }

        }

    }

    /**
     * Builds one row per material line of this activity entered by the session operator. A detail
     * line with AssRigaRappDeposito rows yields one row per association, each with its own qta and
     * deposit and rigaRapportinoSingola 0. A line without them yields a single row with
     * rigaRapportinoSingola 1, the detail quantity and the report's own deposit. For example, a
     * line of 6 split 4 and 2 across two deposits appears twice, as 4 and 2. Only rows with
     * quantity above 0 and no idRiga are kept, newest reports first.
     */
    private void creaListaDettagliRapportini() {

        String Query = " SELECT case when idAssRigaRappDeposito is NOT null then 0 else 1 end as rigaRapportinoSingola, " +
                " Rapportini.idRapportino, Rapportini.DataInserimento as dataRapportino, Rapportini.anno || '-' || Rapportini.numero as numeroRapportino, " +
                " Anagrafica.RagioneSociale as cliente, " +
                " RapportiniDettaglio.idRapportinoDettaglio, RapportiniDettaglio.Titolo, " +
                " RapportiniDettaglio.Quantita as quantitaRapportinoDettaglio, " +
                " AssRigaRappDeposito.idAssRigaRappDeposito, " +
                " CASE WHEN idASsRigaRappDeposito is not null then AssRigaRappDeposito.qta else RapportiniDettaglio.quantita end  as qta, " +
                " Depositi.descrizione as nomeDeposito , Depositi.idDeposito " +

                " FROM RapportiniDettaglio " +
                " LEFT JOIN TipologiaSpese on RapportiniDettaglio.idTipologiaSpese = TipologiaSpese.idTipologiaSpesa " +
                " LEFT JOIN Rapportini on RapportiniDettaglio.idRapportino = Rapportini.idRapportino " +
                " LEFT JOIN AssRigaRappDeposito on AssRigaRappDeposito.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio " +
                " LEFT JOIN Anagrafica on Anagrafica.idAnagrafica = Rapportini.idAnagrafica " +
                " LEFT JOIN Depositi on (AssRigaRappDeposito.idDeposito = Depositi.idDeposito AND RapportiniDettaglio.idRapportinoDettaglio in (select idRapportinoDettaglio from AssRigaRappDeposito)) OR (Depositi.idDeposito = Rapportini.idDeposito and rapportiniDettaglio.idRapportinoDettaglio not in (select idRapportinoDettaglio from AssRigaRappDeposito)) " +

                " WHERE TipologiaSpese.Materiale = 1 " +

                " AND RapportiniDettaglio.idAttivita = " + idAttivita +
                " AND Rapportini.idOperatore = " + Sessione.getidContatto() +
                " AND COALESCE(qta, quantita) > 0 " +
                " AND RapportiniDettaglio.idRiga is null " +
                " ORDER BY Rapportini.idRapportino DESC, Rapportini.DataInserimento DESC";

        // Try-with-resources closes the handler once the rows are read.
        try (DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext())) {
            listaDettagliRapportini = dbHandler.eseguiQuery(Query);
        }
    }

    /**
     * Asks before leaving. On Yes with an activity set, every AttivitaMaterialeEvadibilita row of
     * that activity gets checkPrelievo 0 and qtaPrelievo set back to its Quantita, then the
     * activity closes; No keeps it open.
     */
    public void annulla(View v){

        Utility.mostraConfermaDialog(RiconsegnaArticoli.this, getString(R.string.attenzione), getString(R.string.uscire),
                getString(R.string.si), getString(R.string.no),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            if (idAttivita != 0){
                                DatabaseHandler dbHandler = new DatabaseHandler(RiconsegnaArticoli.this);
                                dbHandler.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 0," +
                                        "qtaPrelievo = Quantita where idAttivita = " + idAttivita);
                                dbHandler.close();
                            }

                            finish();
                        }
                    }
                });
    }

    /**
     * Runs in two phases. First it applies each checked return to the row it came from. Then it
     * brings every deposit-split detail line of the activity in line with the sum of its
     * association rows.
     */
    public void salva(View v){

        ArrayList<ContentValues> listaValori = new ArrayList<>();

        for (int i=0; i<listaDettagliRapportini.size(); i++){
            // Rows not marked checked, or without a returned quantity, are left untouched.
            if (listaDettagliRapportini.get(i).get("checked") != null && listaDettagliRapportini.get(i).getAsBoolean("checked") && listaDettagliRapportini.get(i).get("qtaRiconsegnata")!= null){

                // The returned amount is subtracted from the shown quantity: with qta 5 and
                // qtaRiconsegnata 2 the new quantity is 3, and returning all 5 gives 0.
                double differenza = listaDettagliRapportini.get(i).getAsDouble("qta") - listaDettagliRapportini.get(i).getAsDouble("qtaRiconsegnata");

                if (listaDettagliRapportini.get(i).getAsBoolean("rigaRapportinoSingola")){ // cioè, se la riga del rapportino non ha righe di AssRigaRappDeposito

                    // Single line: the detail row itself, matched by idRapportinoDettaglio, takes
                    // the new quantity, with DataModifica set to now and daSincronizzare 1.
                    try (DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext())) {
                        ContentValues cv = new ContentValues();
                        cv.put("idRapportinoDettaglio", listaDettagliRapportini.get(i).getAsInteger("idRapportinoDettaglio"));

                        ContentValues cv_valori = new ContentValues();
                        cv_valori.put("Quantita", differenza);
                        cv_valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                        cv_valori.put("daSincronizzare", 1);
                        dbHandler.update(new RapportiniDettaglio(), cv_valori, cv);

                        //aggiorno il rapportino: se la quantità è 0 e idRapportinoDettaglio è negativo, cancello la riga.
                        if (differenza == 0 && listaDettagliRapportini.get(i).getAsInteger("idRapportinoDettaglio") < 0) {
                            // Only a line with a negative id is removed at zero; one with a
                            // non-negative id stays with quantity 0 and the sync flag set.
                            dbHandler.delete(new RapportiniDettaglio().getNomeTabella(), cv);

                            Integer idRapportinoRiga = listaDettagliRapportini.get(i).getAsInteger("idRapportino");

                            String queryCont = " SELECT * from RapportiniDettaglio where idRapportino = " + idRapportinoRiga.intValue();
                            ArrayList<ContentValues> listaRigheRapportino = dbHandler.eseguiQuery(queryCont);

                            // This count includes lines with quantity 0, so the report header is
                            // removed only when it has no detail lines at all.
                            if (listaRigheRapportino.size() <= 0) {
                                ContentValues cv2 = new ContentValues();
                                cv2.put("idRapportino", idRapportinoRiga);
                                dbHandler.delete(new Rapportini().getNomeTabella(), cv2);
                            }
                        }
                    }
                } else {
                    // Deposit-split line: only the association row's qta is lowered here; the
                    // detail line total is recomputed in the second phase.
                    try (DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext())) {
                        ContentValues cv = new ContentValues();
                        cv.put("idAssRigaRappDeposito", listaDettagliRapportini.get(i).getAsInteger("idAssRigaRappDeposito"));

                        ContentValues cv_valori = new ContentValues();
                        cv_valori.put("qta", differenza);
                        cv_valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                        cv_valori.put("daSincronizzare", 1);
                        dbHandler.update(new AssRigaRappDeposito(), cv_valori, cv);
                    }
                }

            }
        }

        //aggiorno il rapportino per ogni riga innestata nei depositi

        try (DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext())) {

            // Sums qta over the association rows of each detail line of this activity that has
            // any, covering all such lines, not only those changed in this save. Example: a line
            // of 6 split 4 and 2 sums to 5 after 1 is returned from the first.
            String queryGroup = "SELECT RapportiniDettaglio.idRapportinoDettaglio, RapportiniDettaglio.idRapportino, " +
                    " sum(qta) as nuovaQuantita, quantita " +
                    " from RapportiniDettaglio " +
                    " INNER join AssRigaRappDeposito on AssRigaRappDeposito.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio " +
                    " where idAttivita =" + idAttivita +
                    " group by RapportiniDettaglio.idRapportinoDettaglio, idRapportino ";

            ArrayList<ContentValues> listaRigheDaAggiornare = dbHandler.eseguiQuery(queryGroup);

            for (int k = 0; k < listaRigheDaAggiornare.size(); k++) {

                double quantitaOriginale = listaRigheDaAggiornare.get(k).getAsDouble("Quantita");
                double nuovaQuantita = listaRigheDaAggiornare.get(k).getAsDouble("nuovaQuantita");
                int idRapportinoDettaglio = listaRigheDaAggiornare.get(k).getAsInteger("idRapportinoDettaglio");
                int idRapportino = listaRigheDaAggiornare.get(k).getAsInteger("idRapportino");

                ContentValues cv = new ContentValues();
                cv.put("idRapportinoDettaglio", idRapportinoDettaglio);

                // The detail quantity is only lowered here; a sum equal to or above the stored
                // quantity leaves the line unchanged. In the example, 5 < 6, so the line becomes
                // 5.
                if (nuovaQuantita < quantitaOriginale) {

                    ContentValues cv_valori = new ContentValues();
                    cv_valori.put("quantita", nuovaQuantita);
                    cv_valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    cv_valori.put("daSincronizzare", 1);


                    //cancello la riga del dettaglio se la nuova quantità è 0 e idRapportinoDettaglio è negativo
                    if (nuovaQuantita == 0 && idRapportinoDettaglio < 0) { // vuol dire che ho dovuto riconsegnare tutta la riga
                        dbHandler.delete(new RapportiniDettaglio().getNomeTabella(), cv);

                        // Unlike the first phase, only lines with Quantita above 0 count, so a
                        // header whose remaining lines are all at 0 is deleted too.
                        String queryCont = " SELECT * from RapportiniDettaglio where idRapportino =  " + idRapportino + " AND Quantita > 0";
                        ArrayList<ContentValues> listaRigheRapportino = dbHandler.eseguiQuery(queryCont);

                        if (listaRigheRapportino == null || listaRigheRapportino.size() == 0) { // cancello l'intera testata del rapportino se non ho più righe
                            ContentValues cv2 = new ContentValues();
                            cv2.put("idRapportino", idRapportino);
                            dbHandler.delete(new Rapportini().getNomeTabella(), cv2);
                        }
                    }

                    dbHandler.update(new RapportiniDettaglio(), cv_valori, cv);
                }
            }
        }
        // No result is set, so a caller that started this activity for a result sees
        // RESULT_CANCELED.
        finish();
    }

}
