/*
 * Shows the files attached to a report (rapportino) in a read-only list. The intent supplies
 * either a detail id or a report id. A detail id selects that detail's files from
 * FileRimborsiRapportini, and otherwise a report id selects the files of all its detail rows.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class AllegatiRapportiniActivity extends GOLActivity {

    ListView listViewAllegati;
    ImageButton btnChiudi;
    ArrayList<ContentValues> arrayListAllegati = new ArrayList<>();
    int idRapportino;
    int idRapportinoDettaglio;
    TextView txtTitolo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(100, 10);
        setContentView(R.layout.activity_allegati_rapportini);
        listViewAllegati = findViewById(R.id.listViewAllegati);

        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        idRapportinoDettaglio = getIntent().getIntExtra("idRapportinoDettaglio", 0);

        popolaListView();

    }


    BaseAdapterFileRapportini baseAdapterFileRapportini = null;
    private void popolaListView(){
        String query = "";
        // A non-zero detail id takes precedence. The report id is used only when the detail id is
        // 0, through a subquery over RapportiniDettaglio.
        if(idRapportinoDettaglio !=0){
            query = "SELECT * FROM FileRimborsiRapportini where idRapportinoDettaglio = "+idRapportinoDettaglio;
        }else if(idRapportino !=0){
            query = "SELECT * FROM FileRimborsiRapportini WHERE idRapportinoDettaglio IN (SELECT idRapportinoDettaglio from RapportiniDettaglio where idRapportino = "+idRapportino+")";
        }
        // try-with-resources closes the database even if the query throws.
        try (DatabaseHandler db = new DatabaseHandler(this)) {
            arrayListAllegati = db.eseguiQuery(query);
        }


        if(baseAdapterFileRapportini == null){
            baseAdapterFileRapportini = new BaseAdapterFileRapportini(arrayListAllegati, AllegatiRapportiniActivity.this);
            listViewAllegati.setAdapter(baseAdapterFileRapportini);
        }else{
            baseAdapterFileRapportini.notifyDataSetChanged();
        }
    }

    public void chiudi(View v){
        finish();
    }
}
