/*
 * Lists the notes of one activity, taken from the idAttivita intent extra, with each note's author
 * name and attached file, ordered by insertion date. carica empties and refills the dati list from
 * the database, then hands that same list to a new adapter.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterNoteAttivita;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class NoteAttivitaActivity extends GOLActivity {
    BaseAdapterNoteAttivita baseAdapterNoteAttivita;
    ListView listViewTicket;
    int idAttivita = 0;
    ArrayList<ContentValues> dati = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ativity_note_attivita);
        setVisualizzazionePopup(10,5);

        listViewTicket = (ListView) findViewById(R.id.listViewTicket);
        idAttivita = getIntent().getIntExtra("idAttivita", 0);

        carica();
    }

    private void carica() {

        if (dati == null)
            dati = new ArrayList<>();
        else
            dati.clear();

        DatabaseHandler db = new DatabaseHandler(this);
        // The left join repeats a note once per attached file and keeps notes without files, with
        // null file columns. The inner join drops notes whose contact row is missing.
        dati.addAll(db.eseguiQuery("select NoteAttivita.*,Contatti.Nome,Contatti.Cognome,FileAttivita.idFile,FileAttivita.nomeFittizzio,FileAttivita.nomeFile from NoteAttivita " +
                "inner join Contatti ON Contatti.idContatto = NoteAttivita.idContatto " +
                "left join FileAttivita ON FileAttivita.idNoteAttivita = NoteAttivita.idNoteAttivita " +
                "where NoteAttivita.idAttivita = " + idAttivita + " " +
                "order by DataInserimento asc", null));

        // With no rows no new adapter is set, so the ListView keeps whatever adapter it already
        // had, none on first load.
        if (dati.size() > 0) {
            baseAdapterNoteAttivita = new BaseAdapterNoteAttivita(this, dati);
            listViewTicket.setAdapter(baseAdapterNoteAttivita);
        }
    }

    public void annulla(View v) {
        finish();
    }
}
