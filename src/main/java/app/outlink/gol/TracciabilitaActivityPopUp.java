/*
 * Hosts a popup with two swipeable pages: the first is a TracciabilitaFragment and the second a
 * MaterialiCriticiFragment. onCreate reads four int ids from the launching intent, with 0 when an
 * extra is absent. The pager adapter copies those ids into the arguments of whichever page it
 * builds. When a child screen started with request code 3 returns RESULT_OK, onActivityResult
 * finds the first-page fragment and calls caricaLista on it so its list is loaded again.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.MaterialiCriticiFragment;
import app.outlink.gol.fragments.TracciabilitaFragment;

import java.util.ArrayList;
import java.util.Locale;

public class TracciabilitaActivityPopUp extends GOLActivity {

    TracciabilitaFragment fragmentTracciabilita;
    MaterialiCriticiFragment fragmentComponentiCritici;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private Context ctx;
    /**
     * These four ids are filled in onCreate from the intent and stay 0 when the matching extra is
     * missing. getItem then passes them on to both pages.
     */
    private int idProdotto = 0;
    private int idAttivitaProduzione = 0;
    private int idOrdiniProduzione = 0;
    private int presenteCritico = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracciabilita);
        setVisualizzazionePopup(10, 3);
        ctx = this;

        idAttivitaProduzione = getIntent().getIntExtra("idAttivitaProduzione", 0);
        idProdotto = getIntent().getIntExtra("idProdotto", 0);
        idOrdiniProduzione = getIntent().getIntExtra("idOrdiniProduzione", 0);
        presenteCritico = getIntent().getIntExtra("presenteCritico", 0);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The pager opens on page 0, the TracciabilitaFragment.
        mViewPager.setCurrentItem(0);
    }

    /**
     * Returns whatever list the static arrayListAdapter field of TracciabilitaFragment holds at
     * the moment of the call. The field is static, so every caller sees the same list, and no
     * instance of this activity is needed.
     */
    public static ArrayList<ContentValues> getArrayAssociazioni() {
        return TracciabilitaFragment.arrayListAdapter;
    }

    /**
     * Supplies exactly two pages. getItem builds each one and also stores it in the activity field
     * for that page, which onActivityResult reads later.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {



        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
                Bundle arg = getIntent().getExtras();
                arg.putInt("idProdotto", idProdotto);
                arg.putInt("idAttivitaProduzione", idAttivitaProduzione);
                arg.putInt("idOrdiniProduzione", idOrdiniProduzione);
                arg.putInt("presenteCritico", presenteCritico);
            if (position == 0) {
                fragmentTracciabilita = new TracciabilitaFragment(ctx);
                fragmentTracciabilita.setArguments(arg);
                return fragmentTracciabilita;
            }
            if (position == 1) {
                fragmentComponentiCritici = new MaterialiCriticiFragment();
                fragmentComponentiCritici.setArguments(arg);
                return fragmentComponentiCritici;
            }



            // Never reached in normal paging, because getCount reports exactly 2 pages (positions
            // 0 and 1).
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are upper-cased with the device's default locale.
            Locale l = Locale.getDefault();

            switch (position) {
                case 0:
                    return getString(R.string.tracciabilita).toUpperCase(l);

                case 1:
                    return getString(R.string.componenti_critici).toUpperCase(l);

            }
            return null;
        }
    }

    public void chiudi(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();

    }

   @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 3 triggers a reload. Any other code or result
        // is ignored after the super call.
        if (resultCode == RESULT_OK && requestCode == 3) {
            // The field is null when the pager reused a fragment it already had and never called
            // getItem, so the fragment manager is searched. If there are several matches, the last
            // one found wins.
            if (fragmentTracciabilita == null) {
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof TracciabilitaFragment) {
                        fragmentTracciabilita = (TracciabilitaFragment) f;
                    }
                }
            }
            if (fragmentTracciabilita != null) {
                fragmentTracciabilita.caricaLista();
            }
        }
    }
}
