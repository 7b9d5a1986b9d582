/*
 * Shows one report row from the Rapportini table, picked by the "idRapportino" extra, in two
 * pages: a header fragment and a detail fragment. Two switches write the daSincronizzare and
 * inviaMailCliente columns of that row each time they are toggled. onCreate builds the pager and,
 * when not in maintenance mode, warns if the customer mail flag is set but no mail address is
 * stored, then opens MailRapportinoActivityPopUp. onResume reads the row again, syncs the switches
 * and the round-trip flag, and attaches the listeners. For a negative id with the gestione_regole
 * extra it also starts the rule handling once. Button handlers edit, delete, sign, duplicate,
 * print or mail the report, and onActivityResult keeps the mail switch in line with the outcome of
 * the mail popup for request codes 1 and 2.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.DettaglioRapportinoFragment;
import app.outlink.gol.fragments.TestataRapportinoFragment;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;

import java.util.ArrayList;
import java.util.Locale;

public class VistaRapportinoActivity extends GOLActivity{
    DettaglioRapportinoFragment fragment;
    TestataRapportinoFragment fragmenttestata;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
	private Context ctx;
	private int idRapportino;

    /**
     * Set to 1 only in onActivityResult for request code 2. While it is 1, checking the mail
     * switch stores the flag without opening the mail popup again.
     */
    private int giaSincro = 0;
    /**
     * Working values for the switch listeners: each toggle sets them to 1 or 0 before writing them
     * into the Rapportini row.
     */
    private int daSincronizzare = 0;
    private int inviareMailAlCliente = 0;
    Switch sincronizza;
    Switch mailCliente;
    boolean andata_ritorno = false; //false indica delle righe di tipo partenza/arrivo

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vista_rapportio);
		ctx = this;

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(1); //andiamo sempre al dettaglio perché vogliamo che venga caricato
        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        sincronizza = (Switch)findViewById(R.id.switchSincronizzaRapportino);
        mailCliente = (Switch)findViewById(R.id.switchInviaMail);
        mailCliente.setChecked(false);
        // These defaults only last until onResume, which overwrites both switches from the stored
        // row when that row exists.
        sincronizza.setChecked(true);

        // A positive id hides the linearSincronizzaNuovo block; onResume applies the same rule
        // again after its signature check.
        if (idRapportino > 0)
            findViewById(R.id.linearSincronizzaNuovo).setVisibility(View.GONE);

        // The result is not used here; onResume calls the same check and acts on it.
        Utility.esisteFirma(getIntent().getIntExtra("idRapportino", 0), this);

        DatabaseHandler mDatabaseHandler = null;
        try {
            mDatabaseHandler = new DatabaseHandler(this);

            // In maintenance mode the mail switch is hidden and the missing-address check below is
            // skipped.
            if (Utility.isManutenzione(mDatabaseHandler)) {
                mailCliente.setVisibility(View.GONE);
            } else {
                ContentValues cv = mDatabaseHandler.getRecord("select mailRapportino, inviaMailCliente from Rapportini where idRapportino = " + idRapportino);
                if (cv != null) {
                    // The column can be SQL null or the literal text "null". Either one skips the
                    // check, so only a stored value of 1 leads on to the address test.
                    if (cv.get("inviaMailCliente") != null && !cv.getAsString("inviaMailCliente").equals("null"))
                        if (cv.getAsInteger("inviaMailCliente") == 1) {
                            // A missing address means a null value, an empty string or the text
                            // "null". Any of these brings up the warning dialog.
                            if (cv.get("mailRapportino") == null || cv.getAsString("mailRapportino").equals("") || cv.getAsString("mailRapportino").equals("null")) {
                                // Pressing OK opens the mail popup with request code 1.
                                // onActivityResult then checks the switch on OK, or unchecks it
                                // and stores 0 on cancel.
                                Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.alert_mail_mancante_per_invio_rapportino), this, getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(VistaRapportinoActivity.this, MailRapportinoActivityPopUp.class);
                                        i.putExtra("idRapportino", getIntent().getIntExtra("idRapportino", 0));
                                        startActivityForResult(i, 1);
                                    }
                                });
                            }
                        }
                }
            }
        } catch (Exception ex) {

        } finally {
            // The database handler is closed whether or not the lookup above threw.
            if (mDatabaseHandler != null)
                mDatabaseHandler.close();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

        // The block is shown only when no signature exists. The check just below then hides it
        // again for any positive id, so a positive id always ends with it hidden.
        if (!Utility.esisteFirma(getIntent().getIntExtra("idRapportino", 0), this))
            findViewById(R.id.linearSincronizzaNuovo).setVisibility(View.VISIBLE);

        if (idRapportino > 0)
            findViewById(R.id.linearSincronizzaNuovo).setVisibility(View.GONE);

        DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
		// The row is read again on every resume so the switches show changes made by other
		// screens, such as the mail popup, while this one was paused.
		ArrayList<ContentValues> cvResult = mDatabaseHandler.eseguiQuery("select * from Rapportini where idRapportino="+idRapportino, null);
        mDatabaseHandler.close();
		// With no matching row the switches keep their previous state and no listeners are
		// attached in this pass.
		if (cvResult.size() > 0) {
            ContentValues aRapportino = cvResult.get(0);

            // A stored 1 checks the switch; any other value unchecks it.
            if (aRapportino.getAsInteger("daSincronizzare") == 1)
                sincronizza.setChecked(true);
            else
                sincronizza.setChecked(false);

            if (aRapportino.get("inviaMailCliente") != null && aRapportino.getAsInteger("inviaMailCliente") == 1)
                mailCliente.setChecked(true);
            else
                mailCliente.setChecked(false);

            // True only when tempAndataRitorno is exactly 1. Null or any other value gives false,
            // which by the field's comment means departure/arrival rows.
            if (aRapportino.get("tempAndataRitorno") != null && aRapportino.getAsInteger("tempAndataRitorno") == 1)
                andata_ritorno = true;
            else
                andata_ritorno = false;

            // The detail fragment exists only once the pager has built page 1. Until then, getItem
            // passes the flag when it creates that page.
            if (this.fragment != null) {
                this.fragment.setAndataRitorno(andata_ritorno);
            }

            // On the first resume the listeners are attached after the setChecked calls above, so
            // loading the row does not set off database writes.
            sincronizza.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (sincronizza.isChecked()) {
                        daSincronizzare = 1;
                    } else {
                        daSincronizzare = 0;
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("daSincronizzare", daSincronizzare);

                    ContentValues cvCondition = new ContentValues();
                    cvCondition.put("idRapportino", idRapportino);

                    DatabaseHandler mDatabaseHandler = new DatabaseHandler(VistaRapportinoActivity.this);
                    // Writes daSincronizzare as 1 or 0 into the Rapportini row whose idRapportino
                    // matches.
                    mDatabaseHandler.update(new app.outlink.gol.tables.Rapportini(), cv, cvCondition);
                    mDatabaseHandler.close();
                }
            });

            mailCliente.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the switch stores 1 straight away and, unless giaSincro is 1, opens
                    // the mail popup with request code 1. If that popup is cancelled,
                    // onActivityResult unchecks the switch and writes 0 back.
                    if (mailCliente.isChecked()) {
                        inviareMailAlCliente = 1;
                        if (giaSincro != 1) {
                            Intent i = new Intent(VistaRapportinoActivity.this, MailRapportinoActivityPopUp.class);
                            i.putExtra("idRapportino", getIntent().getIntExtra("idRapportino", 0));
                            startActivityForResult(i, 1);
                        }
                    } else
                        inviareMailAlCliente = 0;

                    ContentValues cv = new ContentValues();
                    cv.put("inviaMailCliente", inviareMailAlCliente);

                    ContentValues cvCondition = new ContentValues();
                    cvCondition.put("idRapportino", idRapportino);

                    DatabaseHandler mDatabaseHandler = new DatabaseHandler(VistaRapportinoActivity.this);
                    mDatabaseHandler.update(new app.outlink.gol.tables.Rapportini(), cv, cvCondition);
                    mDatabaseHandler.close();
                }
            });
        }

        // gestione regole
        if (idRapportino < 0 && getIntent().getBooleanExtra("gestione_regole", false) == true) {
            // The extra is removed first so the rule handling runs only once, not again on every
            // later resume.
            getIntent().removeExtra("gestione_regole");

            // This uses the first row of the query above, so a row must exist for the negative id.
            ContentValues aRapportino = cvResult.get(0);
            ArrayList<ContentValues> arrayRaggruppamenti = (ArrayList<ContentValues>)getIntent().getSerializableExtra("dettagli");

            if (arrayRaggruppamenti != null && arrayRaggruppamenti.size() > 0) {
                String sidAttivitaRaggruppateSelezionate = "";
                for (ContentValues cv: arrayRaggruppamenti) {
                    // Builds comma-separated "idAttivita_hours" pairs. For example, entries (12,
                    // 1.5) and (7, 2.0) give "12_1.5,7_2.0,", and the next line trims the trailing
                    // comma to leave "12_1.5,7_2.0".
                    sidAttivitaRaggruppateSelezionate += cv.getAsInteger("idAttivita").intValue() + "_" + cv.getAsDouble("totaleOreSelezione").doubleValue() + ",";
                }
                sidAttivitaRaggruppateSelezionate = sidAttivitaRaggruppateSelezionate.substring(0, sidAttivitaRaggruppateSelezionate.length() - 1);
                DatabaseHandler dbH = new DatabaseHandler(this);
                // The joined string is stored in idAttivitaRaggruppateSelezionate of this report.
                dbH.eseguiQuery("update Rapportini set idAttivitaRaggruppateSelezionate = '" + sidAttivitaRaggruppateSelezionate + "' where idRapportino = " + idRapportino);
                dbH.close();
            }

            // The grouped list is passed as well. It may be null or empty, in which case nothing
            // was stored above.
            Utility.apriGestioneRegoleOrarieStartStop(idRapportino, getIntent().getIntExtra("idAttivita",0), aRapportino.getAsString("DataRapportino"), aRapportino.getAsInteger("idAnagrafica"), this, arrayRaggruppamenti);
        }
    }

    /**
     * Builds the header page (position 0) and the detail page (position 1). Both take the
     * activity's intent extras as their arguments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if(position == 0){
                fragmenttestata = new TestataRapportinoFragment();
                fragmenttestata.setArguments(getIntent().getExtras());
                return fragmenttestata;
            }
            else if(position == 1){
                fragment = new DettaglioRapportinoFragment();
                fragment.setArguments(getIntent().getExtras());
                // Gives the page the round-trip value as it stands when the page is created.
                // onResume pushes later values through setAndataRitorno.
                fragment.setAndataRitorno(andata_ritorno);
                return fragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.testata).toUpperCase(l);

			case 1:
				return getString(R.string.corpo).toUpperCase(l);
			}
            return null;
        }
    }

    public void modificaTestata(View v){
        DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
        // Reads the report's operator id so the edit screen can be given it together with the
        // report id.
        int idOperatore = mDatabaseHandler.getRecord("select idOperatoreRapportino from Rapportini where idRapportino = " + this.idRapportino).getAsInteger("idOperatoreRapportino");
        mDatabaseHandler.close();

        Intent i = new Intent(this,NuovoRapportinoActivity.class);
        i.putExtra("idRapportino", getIntent().getIntExtra("idRapportino", 0));
        i.putExtra("idOperatoreRapportino", idOperatore);
        // The modificaTestata flag is passed as true along with the report and operator ids.
        i.putExtra("modificaTestata", true);
        startActivity(i);
    }


    
    public void eliminaRapportino(View v){
    	Utility.mostraConfermaCancellazioneDialog(this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes the report. After deleting, RapportiniActivity
				// is started; this activity is not finished.
				if(which == DialogInterface.BUTTON_POSITIVE){
					DatabaseHandler mDatabaseHandler = new DatabaseHandler(VistaRapportinoActivity.this);
					new Rapportini().eliminaRapportino(mDatabaseHandler, idRapportino);
					mDatabaseHandler.close();
					Intent intent = new Intent(ctx, RapportiniActivity.class);
					startActivity(intent);
				}
			}
		});
    }
    
    public void nuovoDettaglio(View v){
		// gestisco nuovo dettaglio
		Intent intent = new Intent(this, RapportinoDettaglioActivity.class);
		intent.putExtra("idRapportino", getIntent().getIntExtra("idRapportino", 0));
        intent.putExtra("andata_ritorno", andata_ritorno); //mettiamo in questa activity di titolo se che tipo di righe dobbiamo caricare
		startActivity(intent);
    }
    
    public void firma(View v) {
    	
    	// verifico se il rapportino che l'utente sta per firmare ha almeno una riga start/stop per impedire di firmarlo
        if (Sessione.getAppSettingsDitta().equals("BMB")) {
            // This start/stop check runs only for one particular company-settings value. A failed
            // check shows a toast and stops before signing; an exception inside the check is
            // swallowed and signing goes on.
            int idRapportino = getIntent().getIntExtra("idRapportino", 0);

            DatabaseHandler mDatabaseHandler = null;
            try {
                mDatabaseHandler = new DatabaseHandler(this);

                if (!Utility.checkStartStopTime(idRapportino, this, mDatabaseHandler)) {
                    Toast.makeText(this, R.string.alert_tempo_start_stop_firma, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ex) {

            } finally {
                if (mDatabaseHandler != null)
                    mDatabaseHandler.close();
            }
        }

        // The signing screen opens only when no detail rows still need handling.
        if (checkRigheObbligatorie()) {
            Intent intent = new Intent(this, FirmaRapportiniActivity.class);
            intent.putExtra("idRapportino", idRapportino);
            startActivity(intent);
        }
    }
    
    public void apriPDF(View v){
    	
    	// Needs a connection and a configured server URL. An empty URL shows a toast and nothing
    	// is downloaded.
    	if(Utility.isOnline(this)){
				String url = Utility.getURL(getSharedPreferences("GOL", MODE_PRIVATE));
				if(url.matches("")){
					Toast.makeText(ctx, ctx.getString(R.string.inserire_url), Toast.LENGTH_SHORT).show();
					return;
				}
			
				DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
				ArrayList<ContentValues> cvUtente = mDatabaseHandler.eseguiQuery("select * from Contatti " +
						"where idContatto=" + Sessione.getidContatto(), null);
				mDatabaseHandler.close();
				
				if (cvUtente.size() > 0) {
					// The stored password of the current contact is sent as an MD5 hash in the
					// query string of the PDF request.
					String pwd = cvUtente.get(0).getAsString("Password");
					// Saves the printed report as rapportino.pdf; mailDaInviare=no is sent with
					// the request.
					Utility.downloadFile(this,url + "/RS_StampaRapportinoDaApp.aspx?id="+ idRapportino +"&idDitta=" + Sessione.getIdDitta() + "&idOperatore=" + Sessione.getidContatto() + "&pwd=" + Utility.getMd5Hash(pwd) + "&mailDaInviare=no","rapportino.pdf");
				}
        	
    	}else{
    		Toast.makeText(ctx, ctx.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void duplicaRapportino(View v) {
	    // Duplication goes through the same mandatory-row check as signing before the operator
	    // list opens.
	    if (checkRigheObbligatorie()) {
            Intent startListaOperatori = new Intent(this, listaOperatoriActivity.class);
            startListaOperatori.putExtra("idRapportino", idRapportino);
            startActivity(startListaOperatori);
        }
    }

    public void inviaCopiaRapportino(View v) {
        // The mail flag is stored as 1 before the popup opens. Request code 2 passes giaSincro=1,
        // and a cancel writes 0 back in onActivityResult.
        ContentValues cv = new ContentValues();
        cv.put("inviaMailCliente", 1);

        ContentValues cvCondition = new ContentValues();
        cvCondition.put("idRapportino", idRapportino);

        DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
        mDatabaseHandler.update(new app.outlink.gol.tables.Rapportini(), cv, cvCondition);
        mDatabaseHandler.close();

        Intent i = new Intent(this, MailRapportinoActivityPopUp.class);
        i.putExtra("idRapportino", getIntent().getIntExtra("idRapportino", 0));
        i.putExtra("giaSincro", 1);
        startActivityForResult(i, 2);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the mail switch or from the onCreate warning dialog. Cancel
        // unchecks the switch and stores 0; OK leaves the switch checked.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                mailCliente.setChecked(false);

                ContentValues cv = new ContentValues();
                cv.put("inviaMailCliente", 0);

                ContentValues cvCondition = new ContentValues();
                cvCondition.put("idRapportino", idRapportino);

                DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
                mDatabaseHandler.update(new app.outlink.gol.tables.Rapportini(), cv, cvCondition);
                mDatabaseHandler.close();
            }
            if (resultCode == RESULT_OK) {
                mailCliente.setChecked(true);
            }
        }

        // Request code 2 comes from inviaCopiaRapportino. Both outcomes set giaSincro to 1, so
        // checking the switch later stores the flag without opening the popup; OK also shows a
        // notice.
        if (requestCode == 2) {
            if (resultCode == RESULT_CANCELED) {
                giaSincro = 1;
                mailCliente.setChecked(false);

                ContentValues cv = new ContentValues();
                cv.put("inviaMailCliente", 0);

                ContentValues cvCondition = new ContentValues();
                cvCondition.put("idRapportino", idRapportino);

                DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
                mDatabaseHandler.update(new app.outlink.gol.tables.Rapportini(), cv, cvCondition);
                mDatabaseHandler.close();
            }
            if (resultCode == RESULT_OK) {
                giaSincro = 1;
                Toast.makeText(this, R.string.avviso_sincronizza_invio, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	public int getIdRapportino(){
		return this.idRapportino;
	}

    /**
     * Does nothing until the pager has created the header page.
     */
    public void aggiornaPressoCliente(boolean presoCliente) {
        if(fragmenttestata != null)
            fragmenttestata.aggiornaPressoCliente(presoCliente);
    }

    /**
     * Only ids of 0 or below are checked; a positive id always passes. The rows counted are
     * RapportiniDettaglio rows with richiediUtilizzo = 1, and a count of 2, for example, shows the
     * dialog and returns false.
     */
    private boolean checkRigheObbligatorie() {
        if (idRapportino <= 0) {
            DatabaseHandler mDatabaseHandler = null;
            try {
                mDatabaseHandler = new DatabaseHandler(this);
                ContentValues cv = mDatabaseHandler.getRecord("select count(*) as tot from RapportiniDettaglio where idRapportino = " + idRapportino + " and richiediUtilizzo = 1");

                if (cv != null && cv.containsKey("tot") && cv.getAsInteger("tot") > 0) {
                    Utility.mostraDialog(getResources().getString(R.string.attenzione), getResources().getString(R.string.alert_dett_rapp_da_gestire), this, "OK");
                    return false;
                } else
                    return true;
            } finally {
                if (mDatabaseHandler != null)
                    mDatabaseHandler.close();
            }
        } else
            return true;
    }
}
