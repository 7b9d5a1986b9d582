/*
 * Shows how busy each operator is in the groups the session user leads, and opens that operator's
 * activities on tap. onCreate walks leader groups, then their members, and runs two sum queries
 * per member. It collects one ContentValues per member into operatori, closes the database and
 * binds the list through BaseAdapterOperatore. onResume rebinds the same in-memory list without
 * querying again.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterOperatore;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class OccupazioneOperatoriActivity extends GOLActivity {

    DatabaseHandler myDatabaseHandler;
    /**
     * One entry per group membership, with keys idOperatore, oreAttivita and oreRapp. An operator
     * in two led groups appears twice. List positions match ListView rows, which the click handler
     * relies on.
     */
    ArrayList<ContentValues> operatori;
    ListView listaOperatori;
    int ore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_occupazione_operatori);

        listaOperatori = (ListView) findViewById(R.id.listViewOperatori);

        myDatabaseHandler = new DatabaseHandler(this);
        operatori = new ArrayList<ContentValues>();

        // The session contact id is concatenated into the SQL, and responsabile=1 keeps only
        // groups this user leads. For example, leading groups 3 and 5 yields two rows, and an
        // empty result leaves operatori empty.
        ArrayList<ContentValues> gruppiResponsabile = myDatabaseHandler.eseguiQuery("select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss=" + Sessione.getidContatto() + " and responsabile=1", null);      //trova l'id del o dei gruppi di cui sono responsabile
        if (gruppiResponsabile.size() > 0){      //se trovo il/i gruppi di cui sono responsabile
            for(int i = 0; i < gruppiResponsabile.size(); i++){
                int idGruppo = gruppiResponsabile.get(i).getAsInteger("idGruppo");
                ArrayList<ContentValues> operatoriGruppo;
                // Every association in the group is returned, so the leader also gets a row for
                // their own workload.
                operatoriGruppo = myDatabaseHandler.eseguiQuery("select idOperatoreAss from AssociazioneGruppoOperatore where idGruppo=" + idGruppo,null); //trovare gli operatori all'interno di quel gruppo
                if(operatoriGruppo.size()>0){
                    for(int j=0; j < operatoriGruppo.size(); j++){
                        Integer idLavoratore = operatoriGruppo.get(j).getAsInteger("idOperatoreAss");
                        int idLavoratoreInt = idLavoratore;
                        // Only activities with Conclusa=0 count, so closed work is excluded from
                        // the planned hours.
                        ArrayList<ContentValues> sommeAttivita = myDatabaseHandler.eseguiQuery("select sum(Ore) as sommaOreAttivita from Attivita where idOperatoreAttivita=" + idLavoratoreInt + " and Conclusa=0 ", null);      //trovare la somma delle ore di attività per questo operatore
                        // Counts Quantita only for expense types marked Lavoro=1 in the session's
                        // company, on rows linked to this operator's open activities.
                        ArrayList<ContentValues> sommeRapportini = myDatabaseHandler.eseguiQuery("select SUM(Quantita) as sommaOreRapp, Contatti.Nome, Contatti.Cognome from TipologiaSpese INNER JOIN RapportiniDettaglio ON TipologiaSpese.idTipologiaSpesa = RapportiniDettaglio.idTipologiaSpese inner join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino inner join Contatti on Rapportini.idOperatoreRapportino=Contatti.idContatto inner join Attivita on Attivita.idAttivita=RapportiniDettaglio.idAttivita where Attivita.idOperatoreAttivita=" + idLavoratoreInt + " and TipologiaSpese.Lavoro=1 and Attivita.Conclusa=0 and TipologiaSpese.idDitta=" + Sessione.getIdDitta() + " group by Contatti.Nome, Contatti.Cognome", null); //trovare la somma delle ore di lavoro dei rapportini sulle attività non concluse di questo operatore
                        int oreAttivita;
                        int oreRapp;
                        // An aggregate over zero rows still returns one row whose sum is null, so
                        // both the size check and the null check are needed to fall back to 0.
                        if((sommeAttivita.size() != 0) && (sommeAttivita.get(0).getAsInteger("sommaOreAttivita") != null)){
                            oreAttivita = sommeAttivita.get(0).getAsInteger("sommaOreAttivita");
                        }
                        else oreAttivita = 0;
                        // Results are grouped by contact name, so only the first group's total is
                        // read. No matching row leaves sommeRapportini empty and gives 0.
                        if((sommeRapportini.size() != 0) && (sommeRapportini.get(0).getAsInteger("sommaOreRapp") != null)){
                            oreRapp = sommeRapportini.get(0).getAsInteger("sommaOreRapp");
                        }
                        else oreRapp = 0;
                        ContentValues cv = new ContentValues();
                        cv.put("idOperatore", idLavoratore);
                        cv.put("oreAttivita", oreAttivita);
                        cv.put("oreRapp", oreRapp);
                        operatori.add(cv);
                    }
                }
            }

        }
        // Closing here is fine because every result has already been copied into operatori.
        myDatabaseHandler.close();
        popolaListView();

        listaOperatori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(OccupazioneOperatoriActivity.this, AttivitaActivity.class);
                // The position indexes operatori directly, so the adapter must show the list in
                // the same order.
                intent.putExtra("idOperatore", operatori.get(position).getAsInteger("idOperatore"));     //passare l'id del contatto alla finestra successiva
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the adapter is set twice on first display.
        popolaListView();
    }

    private void popolaListView(){
        listaOperatori.setAdapter(new BaseAdapterOperatore(this, operatori));
    }
}
