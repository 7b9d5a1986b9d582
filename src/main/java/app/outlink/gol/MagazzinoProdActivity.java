/*
 * Runs a material withdrawal and transfer tied to a production activity. onCreate reads the
 * order's quantity, production warehouse and order id, and then the pager builds a header fragment
 * and a body fragment that get those values as arguments. The fragments keep the chosen
 * warehouses, the document date and the material list in static fields, which the static getters
 * here read. salva checks those values and then starts AsyncCaller, which sends a SOAP sincronizza
 * request and reads the reply. onPostExecute either shows an error dialog or calls closer to
 * finish the activity.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.CorpoPrelievoMagProdFragment;
import app.outlink.gol.fragments.TestataPrelievoMagProdFragment;
import app.outlink.gol.tables.DatabaseHandler;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MagazzinoProdActivity extends GOLActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;

	CorpoPrelievoMagProdFragment fragmentCorpo;
	TestataPrelievoMagProdFragment fragmentTestata;

	/**
	 * Set by selezionaTipologia to the first expense type whose name contains "materiale" in one
	 * of three casings, and stays 0 when none matches.
	 */
	private int idTipologia = 0;
	private int idAttivitaProduzione = 0;
	/**
	 * These three are filled from the production-order query in onCreate, keep 0 when no row
	 * matches, and reach both fragments through getItem.
	 */
	private double qta_da_produrre = 0d;
	private int idProdottoDaProdurre = 0;
	private int idDepositoProduzione = 0;
	private int idOrdineProduzione = 0;
	/**
	 * Static, set from the firm's Ditte row by getAggiuntaProdEquivalenteProduzione, with 0 when
	 * the column is null or no row exists.
	 */
	public static int aggiuntaProdEquivalenteProduzione = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazzino_produzione);
		setVisualizzazionePopup(10, 5);

		idAttivitaProduzione = getIntent().getIntExtra("idAttivitaProduzione", 0);
		idProdottoDaProdurre = getIntent().getIntExtra("idProdottoDaProdurre", 0);
		getAggiuntaProdEquivalenteProduzione();

		selezionaTipologia();

		DatabaseHandler gestoreDB = new DatabaseHandler(this);
		// COALESCE makes qta non-null whenever a row matches, so the null check below only tells
		// apart the case where no order row was found.
		ContentValues risultato = gestoreDB
				.getRecord("select COALESCE(QtaTot,0) as qta, OrdiniProduzione.idDepositoProduzione, OrdiniProduzione.idOrdiniProduzione FROM OrdiniProduzione "
						+ "LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione "
						+ "WHERE idAttivitaProduzione = "
						+ idAttivitaProduzione);
		if (risultato != null && risultato.getAsString("qta") != null) {
			idDepositoProduzione = risultato.getAsInteger("idDepositoProduzione");
			idOrdineProduzione = risultato.getAsInteger("idOrdiniProduzione");
			qta_da_produrre = risultato.getAsDouble("qta");
		}

		gestoreDB.close();

		// Built after the order fields are loaded, because getItem copies their current values
		// into each fragment's arguments.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager.setCurrentItem(0);

		// ATTIVA IL LETTORE BARCODE DI DEFAULT SULLA PAGINA DEL CORPO

		final SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
		// When the body page (position 1) is shown and the usaLettoreBarcodeDefault preference is
		// true, the body fragment's barcode reader is activated. The null check covers the time
		// before the adapter has created that fragment.
		mViewPager
		.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 1
						&& pref.getBoolean("usaLettoreBarcodeDefault",
								false)) {
					if (fragmentCorpo != null)
						fragmentCorpo.attivaBarCodeDefault();
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case (1): {
			if (resultCode == Activity.RESULT_OK) {

				int posizione = data.getIntExtra("posizione", 0);

			}
		}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void selezionaTipologia() {
		DatabaseHandler gestoreDB = new DatabaseHandler(this);
		ContentValues risultato = gestoreDB
				.getRecord("select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or TipologiaSpesa like  '%materiale%' or TipologiaSpesa like  '%MATERIALE%'");
		if (risultato != null)
			if (risultato.get("idTipologiaSpesa") != null) {
				idTipologia = risultato.getAsInteger("idTipologiaSpesa");
			}
		gestoreDB.close();
	}

	public void annulla(View v) {
		finish();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Both pages receive the same extras bundle with the three order values added, so the
			// header and the body see the same activity and product ids.
			Bundle args = MagazzinoProdActivity.this.getIntent().getExtras();
			
			args.putInt("idDepositoProduzione", idDepositoProduzione);
			args.putDouble("qta_da_produrre", qta_da_produrre);
			args.putInt("idOrdineProduzione", idOrdineProduzione);	
			

			if (position == 0) {
				fragmentTestata = new TestataPrelievoMagProdFragment();
				fragmentTestata.setArguments(args);
				return fragmentTestata;
			} else if (position == 1) {

				fragmentCorpo = new CorpoPrelievoMagProdFragment();
				fragmentCorpo.setArguments(args);
				return fragmentCorpo;

			}
			return null;
		}

		@Override
		public int getCount() {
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

	/**
	 * These getters read static fields of the fragments, so they return whatever the most recent
	 * fragment instance stored, not values held by this activity.
	 */
	public static int getIdDepositoDa() {
		return TestataPrelievoMagProdFragment.idDepositoDa;
	}

	public static int getIdDepositoA() {
		return TestataPrelievoMagProdFragment.idDepositoA;
	}

	public static String getDataDocumento() {
		return TestataPrelievoMagProdFragment.dataDocumento.getValue();
	}

	public static ArrayList<ContentValues> getArrayMateriali() {
		return CorpoPrelievoMagProdFragment.arrayMateriali;
	}
	
	/**
	 * Produces a single result string: the documento_creato text on success, or else an error text
	 * or an "ERR:" or "Errore di sincronizzazione" reply, which onPostExecute tells apart by its
	 * prefix.
	 */
	private class AsyncCaller extends AsyncTask<Void, Integer, String> {

		private String URLtxt = "";
		Context context;
		private ProgressDialog pd = null;

		public AsyncCaller(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// this method will be running on UI thread

			pd = new ProgressDialog(context);
			pd.setMessage(getString(R.string.creazione_documento));
			pd.setMax(100);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(false);
			pd.setIndeterminate(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			// It starts as the success text and is overwritten only by an error reply or by an
			// exception.
			String result = getString(R.string.documento_creato);
			if (!Utility.isOnline(context)) {
				return this.context.getString(R.string.connessione_non_disponibile);
			} else {
				try {
					SharedPreferences settings = context.getSharedPreferences(
							"GOL", Context.MODE_PRIVATE);
					URLtxt = settings.getString("URL", "");

					if (URLtxt.matches("")) {
						return this.context.getString(R.string.inserire_url);
					}

					String URLtxt2 = settings.getString("URL2", "");
					// The address used is whatever Utility.testaConnessione returns for the two
					// stored URLs.
					URLtxt = Utility.testaConnessione(URLtxt, URLtxt2);

					String NAMESPACE = "app.outlink.gol";
					String METHOD_NAME = "sincronizza";
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

					request.addProperty("nomeUtente",
							settings.getString("mail", ""));
					request.addProperty("password",
							settings.getString("password", ""));

					request.addProperty("documentoTrasferimentoMerce", "true");
					request.addProperty("idDepositoA", getIdDepositoA());
					request.addProperty("idDepositoDa", getIdDepositoDa());
					request.addProperty("idOrdiniProduzione", idOrdineProduzione);

					JSONObject parametri = new JSONObject();
					// The material rows are turned into a JSON array under "materiali", and the
					// whole object is compressed before it is sent as "parametri".
					parametri.accumulate("materiali", new JSONArray(
							Utility.toJSONArrayList(getArrayMateriali())));

					request.addProperty("parametri",
							Utility.comprimi(parametri.toString()));

					request.addProperty("idDitta", "" + Sessione.getIdDitta());
					String dataUltimaSinc = settings.getString(
							"dataUltimaSinc", "19000101000000");
					request.addProperty("dataUltimaSinc", dataUltimaSinc);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					// The ksoap2 timeout is given in milliseconds, so each call waits up to 70
					// seconds.
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							URLtxt + "/Sincronizzatore.asmx", 70000);
					List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
					headerList
					.add(new HeaderProperty("Connection", "close"));
					androidHttpTransport.call("app.outlink.gol/sincronizza",
							envelope, headerList);

					Object resp = envelope.bodyIn;

					publishProgress(2);
					// A SOAP fault's faultstring becomes the result, and onPostExecute shows it in
					// the final else branch.
					if (resp instanceof SoapFault) {
						return ((SoapFault) resp).faultstring;
					} else {
						SoapObject response = (SoapObject) resp;
						// The sincronizzaResult value is decompressed, and the returned string is
						// opened as a file path.
						String filename = response.getProperty(
								"sincronizzaResult").toString();
						String ritorno = Utility.decomprimi(filename);
						FileReader reader = new FileReader(ritorno);
						String output = "";
						try {

							int length;
							char[] buffer = new char[1024];

							String bufferCharacters = "";
							// Only one read of up to 1024 characters is done, so only that opening
							// part of the file is checked for the two error prefixes.
							length = reader.read(buffer);
							for (int arrayIndex = 0; arrayIndex < length; arrayIndex++) {
								bufferCharacters = bufferCharacters
										+ buffer[arrayIndex];
							}
							output = bufferCharacters;

							if (output
									.startsWith("Errore di sincronizzazione")
									|| output.startsWith("ERR:")) {
								result = output;
							}
						} catch (Exception e) {

						} finally {
							reader.close();
						}

					}




				} catch (Exception e) {
					// Any exception in the request or in the reply handling turns into the generic
					// impossibile_creare_documento message.
					result = MagazzinoProdActivity.this
							.getString(R.string.impossibile_creare_documento);
				}
				return result;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// execution of result of Long time consuming operation
			super.onPostExecute(result);

			pd.dismiss();
			if (result.startsWith("Errore di sincronizzazione")) {

				Utility.mostraDialog(
						getString(R.string.attenzione),
						result, MagazzinoProdActivity.this, "OK");
			} else if (result.startsWith("ERR:")) {
				// The text after "ERR:" is a comma-separated list of product ids. For example,
				// "ERR:12, 7" becomes "12, 7", then "12,7" through listaIdNumerici, and finally
				// the query IN (12,7). Any value that does not parse goes to the catch below.
				result = result.substring(4);

				try {

					String query = "Select * from Prodotti where idProdotto in ("
							+ listaIdNumerici(result) + ")";

					DatabaseHandler dbh = new DatabaseHandler(
							MagazzinoProdActivity.this);
					ArrayList<ContentValues> elementi = dbh
							.eseguiQuery(query, null);
					dbh.close();

					String testo = getString(R.string.errore_trasferimento)
							+ " (Lista prodotti: ";

					for (int i = 0; i < elementi.size(); i++) {
						testo += elementi.get(i).getAsString("CodiceProdotto")
								+ ",";
					}
					// This drops the last character. With codes A and B, "...: A,B," becomes "...:
					// A,B)".
					testo = testo.substring(0, testo.length() - 1) + ")";

					Utility.mostraDialog(getString(R.string.attenzione),
							testo,
							MagazzinoProdActivity.this, "OK");
				} catch (Exception e) {
					Utility.mostraDialog(getString(R.string.attenzione),getString(R.string.errore_trasferimento),
							MagazzinoProdActivity.this, "OK");
				}

			} else if (result.equals(getString(R.string.documento_creato))) {
				((MagazzinoProdActivity) context).closer();
			} else {
				Utility.mostraDialog(getString(R.string.attenzione),
						result, MagazzinoProdActivity.this, "OK");
			}
		}
	}


	public void salva(View v) {
		// If either warehouse is 0 or the date is empty, nothing happens and no message is shown.
		// After that, the two warehouses must differ and at least one material must have
		// checkPrelievo equal to 1.
		if (getIdDepositoDa() != 0 && getIdDepositoA() != 0
				&& !getDataDocumento().equals("")) {

			if (getIdDepositoDa() != getIdDepositoA()) {

				boolean ok = false;
				if (getArrayMateriali() == null
						|| getArrayMateriali().size() == 0) {
					Toast.makeText(this, R.string.nessun_materiale_inserito,
							Toast.LENGTH_LONG).show();
				} else {
					// The loop stops at the first row that has checkPrelievo equal to 1. Rows
					// without that key count as not selected.
					for (int q = 0; q < getArrayMateriali().size()
							&& ok == false; q++) {

						if (getArrayMateriali().get(q).containsKey(
								"checkPrelievo")) {
							if (getArrayMateriali().get(q).getAsInteger(
									"checkPrelievo") == 1) {
								// se trovo un articolo selezionato imposto
								// la variabile ok
								ok = true;
							}
						}

					}
					if (ok) {
						new AsyncCaller(this).execute();
					} else
						Toast.makeText(this,
								R.string.nessun_materiale_selezionato,
								Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.avviso_deposito_uguale,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void closer() {

		Toast.makeText(this, R.string.documento_creato, Toast.LENGTH_LONG)
		.show();
		finish();

	}

	public void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Each comma-separated piece is trimmed, blank pieces are skipped, and each value is rebuilt
	 * with Long.parseLong, so the IN list holds only parsed numbers. For example, " 5,,9 " gives
	 * "5,9", and a non-numeric piece throws NumberFormatException.
	 */
	private static String listaIdNumerici(String valori) {
		StringBuilder lista = new StringBuilder();
		for (String valore : valori.split(",")) {
			String id = valore.trim();
			if (id.length() == 0) {
				continue;
			}
			if (lista.length() > 0) {
				lista.append(',');
			}
			lista.append(Long.parseLong(id));
		}
		return lista.toString();
	}

	private void getAggiuntaProdEquivalenteProduzione() {
		DatabaseHandler gestoreDB = new DatabaseHandler(this);
		ContentValues risultato = gestoreDB.getRecord("select COALESCE(aggiuntaProdEquivalenteProduzione,0) as val from Ditte where idDitta = "+
				Sessione.getIdDitta());
		gestoreDB.close();

		// A missing Ditte row gives 0, and COALESCE already maps a null column to 0.
		aggiuntaProdEquivalenteProduzione = risultato != null ? risultato.getAsInteger("val") : 0;
	}
	
	
}
