/*
 * Shows one swipeable tab per note type that the current user's profile may see, each tab a
 * NoteFragment. onCreate reads the client, subject, activity and write flag from the intent and
 * loads the tab list from the database. Only after that does it attach SectionsPagerAdapter, whose
 * getCount and getPageTitle read that list and count. Every fragment receives the same ids plus
 * its own note type.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.NoteFragment;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Locale;

public class NoteActivity extends GOLActivity {
    private int numTab = 0;
    private ArrayList<ContentValues> note;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private DatabaseHandler myDatabaseHandler;
    private int scriviNota = 0;
    private int idSoggetto = 0,idAttivita = 0;

    private int idCliente = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees it while its own onCreate runs.
        controlloLogin = false;
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(50,30);
        setContentView(R.layout.activity_note);

        idCliente = getIntent().getIntExtra("idCliente",0);
        scriviNota = getIntent().getIntExtra("scriviNota",0);
        idSoggetto = getIntent().getIntExtra("idSoggetto",0);
        idAttivita = getIntent().getIntExtra("idAttivita",0);

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        // When the activity has non-empty Annotazioni, the tab query gains an extra 'Annotazioni'
        // row with type id 0. A missing record or empty text adds no tab, as with the default
        // idAttivita 0.
        ContentValues risultato = db.getRecord("SELECT COALESCE(Annotazioni, '') as Annotazioni FROM Attivita where idAttivita = " + idAttivita);
        db.close();
        String tipoAnnotazione="";
        if(risultato!=null && risultato.get("Annotazioni") != null && !risultato.getAsString("Annotazioni").equals(""))
            tipoAnnotazione=" UNION  SELECT 'Annotazioni' as TipoNota, 0 as idTipologiaNota";

        myDatabaseHandler = new DatabaseHandler(this);
        note = myDatabaseHandler.eseguiQuery("select TipoNota, idTipologiaNota from AssociazioneProfiliTipoNota inner join TipologiaNote on " +
                "AssociazioneProfiliTipoNota.idTipologiaNota=TipologiaNote.idTipoNota where AssociazioneProfiliTipoNota.idTipoUtenza="+
                Sessione.getIdTipoUtenza() + tipoAnnotazione,null);
        myDatabaseHandler.close();
        // numTab must be filled before the adapter is attached, since getCount returns it.
        numTab = note.size();

        mSectionsPagerAdapter = new NoteActivity.SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        GOLPagerTabStrip pagerTabStrip = findViewById(R.id.pager_title_strip);
        pagerTabStrip.setBackgroundColor(Color.TRANSPARENT);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int p) {
            Fragment tab = new NoteFragment();
            Bundle bundle = new Bundle();
            // Page p takes row p of note, so the tab order follows the query's row order. Each
            // fragment gets the activity's ids plus that row's type id.
            bundle.putInt("tipologia", note.get(p).getAsInteger("idTipologiaNota"));
            bundle.putInt("idCliente", idCliente);
            bundle.putInt("scriviNota",scriviNota);
            bundle.putInt("idSoggetto",idSoggetto);
            bundle.putInt("idAttivita",idAttivita);
            tab.setArguments(bundle);
            return tab;
        }

        @Override
        public int getCount() {
            return numTab;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each title is the note type name, uppercased in the device's default locale.
            return note.get(position).getAsString("TipoNota").toUpperCase(Locale.getDefault());
        }
    }

    public void chiudi(View v){finish();}
}
