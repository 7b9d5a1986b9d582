/*
 * Builds a stock transfer document that moves materials from one depository to another. The screen
 * has a header page and a body page in a ViewPager. On creation it adds
 * AttivitaMaterialeEvadibilita rows for the products of the activity's order line. The header and
 * body fragments keep the source and destination depositories, date, notes and material rows in
 * static fields, which this activity reads through its static getters. salva checks those values
 * and starts AsyncCaller, which sends the compressed material list to the SOAP "sincronizza"
 * service, writes the returned tables locally through inserisciDati, and closes the screen on
 * success. A scanned preparation code fills the body list through CaricaMaterialeSpedizione, and a
 * scanned activity ticket loads that activity's materials into the body.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.CorpoTrasferimentoFragment;
import app.outlink.gol.fragments.TestataTrasferimentoFragment;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AssApprovigionamentoOrdiniPrevDett;
import app.outlink.gol.tables.AssDistintaBaseOrdiniPrevDett;
import app.outlink.gol.tables.AttivitaMaterialeEvadibilita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.MagazzinoArticoli;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TrasferimentoMateriale extends GOLActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	
	/**
	 * Both come from the launching intent and default to 0. When idAttivita is 0 there is no
	 * activity, and every reset of AttivitaMaterialeEvadibilita rows is skipped.
	 */
	private int arrivoDaAttivita = 0;
	private int idAttivita= 0;
	/**
	 * onCreate resolves these from the Attivita and OrdiniPreventivi tables. They stay 0 when no
	 * record is found, and idDepositoDefault is passed to both fragments as an argument.
	 */
	private int idOrdine = 0, idOrdineDettaglio = 0, idDepositoDefault = 0;
	/**
	 * These codes tell onActivityResult whether the scanner was opened for a preparation code or
	 * for an activity ticket.
	 */
	private static final int REQUEST_CODE_RICERCA_SPEDIZIONE = 1,REQUEST_CODE_RICERCA_ATTIVITA = 2;
	/**
	 * The field is static, so its value is shared by every instance of this screen. AsyncCaller
	 * sends it as "codiceRichiestaDoc", and it is empty until a preparation is scanned.
	 */
	private static String codiceRichiestaDoc  = "";
	private SharedPreferences pref;
	/**
	 * CaricaMaterialeSpedizione sets this after it loads a preparation. salva then copies the
	 * header values into every material row before sending.
	 */
	private boolean daPreparazione = false;
	
	/**
	 * getItem assigns these fields, so they are null until the pager has created the matching
	 * page; the page listener checks fragmentCorpo for null before using it.
	 */
	TestataTrasferimentoFragment fragmentTestata;
	CorpoTrasferimentoFragment fragmentCorpo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start clears the request code. A recreated activity, which has a saved
		// state, keeps the code scanned before.
		if (savedInstanceState == null) codiceRichiestaDoc = "";
        setContentView(R.layout.activity_trasferimento_materiale); 
        setVisualizzazionePopup(10, 5);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        arrivoDaAttivita = getIntent().getIntExtra("arrivoDaAttivita", 0);
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		 
		pref = getSharedPreferences( "GOL",Context.MODE_PRIVATE);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {          

            @Override
            public void onPageSelected(int arg0) {
            	   // Index 1 is the body page. Each time it is shown, the default barcode reader
            	   // can be started and the body's depositories are realigned with the header.
            	   if(arg0 == 1){
            		   if(pref.getBoolean("usaLettoreBarcodeDefault", false) && fragmentCorpo!=null)
            		   {
            			   fragmentCorpo.attivaBarCodeDefault();
            		   }
            		   if(fragmentCorpo!=null) fragmentCorpo.allineaDepositi();
            	   }               	
            }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {				
			}
        });

		DatabaseHandler dbh = new DatabaseHandler(this);
		// The order and order line come from the activity. If no record is found, both ids stay 0
		// and the default depository is not looked up.
		ContentValues recOrd = dbh.getRecord("select idOrdinePreventivo,idOrdinePreventivoDettaglio from Attivita where idAttivita = "+idAttivita);
		if(recOrd != null){
			idOrdine = recOrd.getAsInteger("idOrdinePreventivo");
			idOrdineDettaglio = recOrd.getAsInteger("idOrdinePreventivoDettaglio");
			ContentValues recOrdPrev = dbh.getRecord("select idDeposito from OrdiniPreventivi where idOrdinePreventivo = "+idOrdine);
			if(recOrdPrev != null){
				idDepositoDefault = recOrdPrev.getAsInteger("idDeposito");
			}
		}

		//Carico i prodotti utilizzati da questo ordine cliente.
		ArrayList<ContentValues> resultSOL = new ArrayList<>();
		// The query lists the distinct products in the bill of materials of this order line,
		// limited to stock records held in the order's own depository; qtaOrd is the
		// bill-of-materials quantity.
		resultSOL.addAll(dbh.eseguiQuery("select distinct  Prodotti.idProdotto,AssDistintaBaseOrdiniPrevDett.qta as qtaOrd from AssDistintaBaseOrdiniPrevDett inner join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo inner join prodotti ON Prodotti.idProdotto = MagazzinoArticoli.idProdotto where AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = "+idOrdineDettaglio+" and OrdiniPreventivi.idDeposito = MagazzinoArticoli.idDeposito "));
		if(resultSOL.size()>0){
			for(int i = 0;i<resultSOL.size();i++){
				// A row is added only when none exists yet for this product and activity.
				// Reopening the screen therefore adds no duplicate rows and leaves quantities
				// already stored unchanged.
				ContentValues recSOLD = dbh.getRecord("select idProdotto from AttivitaMaterialeEvadibilita where idProdotto = "+resultSOL.get(i).getAsInteger("idProdotto")+" and idAttivita = "+idAttivita);
				if(recSOLD==null){
					ContentValues newSold = new ContentValues();
					// The new row takes its id from dbh.getProssimoId for the
					// AttivitaMaterialeEvadibilita table, and its quantity from qtaOrd.
					newSold.put("idAttivitaMaterialeEvadibilita", dbh.getProssimoId(new AttivitaMaterialeEvadibilita()));
					newSold.put("idAttivita", idAttivita);
					newSold.put("idProdotto", resultSOL.get(i).getAsInteger("idProdotto"));
					newSold.put("Quantita", resultSOL.get(i).getAsInteger("qtaOrd"));
					newSold.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
					newSold.put("idOperatore", Sessione.getidContatto());
					dbh.insert(new AttivitaMaterialeEvadibilita(), newSold);
				}
			}
		}

		// This warning does not stop the screen. AsyncCaller checks the connection again before it
		// sends anything.
		if(!isNetworkAvailable())
		{
			Utility.mostraDialog(
					"Attenzione",
					"Connessione non disponibile. Non sarà possibile completare l'operazione.",
					this,"Ok");
		}
		
		 dbh.close();

		 // After the rows are added, the pager gets a new adapter and is set back to the header
		 // page.
		 mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		 mViewPager = findViewById(R.id.pager);
		 mViewPager.setAdapter(mSectionsPagerAdapter);
		 mViewPager.setCurrentItem(0);
	}
	

	/**
	 * Asks for confirmation before leaving. On yes it sets every row of the activity back to
	 * unchecked with qtaPrelievo equal to Quantita, clears the static depository ids so the next
	 * transfer starts empty, and finishes.
	 */
	public void annulla(View v)
	{				
		DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (idAttivita != 0) {
						DatabaseHandler dbh = new DatabaseHandler(TrasferimentoMateriale.this);
						dbh.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 0,qtaPrelievo = Quantita where idAttivita = " + idAttivita);
						dbh.close();
					}
					TestataTrasferimentoFragment.idDepositoA = 0;
					TestataTrasferimentoFragment.idDepositoDa = 0;
					finish();
				}
			}
		};
		Utility.mostraConfermaDialog(TrasferimentoMateriale.this, getString(R.string.attenzione), getString(R.string.uscire), getString(R.string.si), getString(R.string.no),listen);
				
	}
					
	/**
	 * Sends the transfer document in the background while a spinner that cannot be cancelled is
	 * shown. doInBackground always returns a text, and onPostExecute picks its action by the
	 * prefix or exact value of that text.
	 */
	private class AsyncCaller extends  AsyncTask<Void, Integer, String> {
		private ProgressDialog pd = null;
		private String URLtxt="";
		Context context = null;
		  
		 public AsyncCaller(Context ctx){
			//assegnazione del contesto
			context = ctx;			 
		 }
		 
		 @Override
		 protected void onPreExecute() {
			super.onPreExecute();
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
			String resultString="";
			String messaggioFinale = getString(R.string.documento_creato);
			
			// When offline, the connection text is returned at once. onPostExecute matches it by
			// its "Connessione non disponibile" prefix.
			if(!Utility.isOnline(context))
			{
				return context.getString(R.string.connessione_non_disponibile);
			}
			else {
				try
				{
					SharedPreferences pref = context.getSharedPreferences("GOL",MODE_PRIVATE);
					URLtxt = pref.getString("URL", "");
					
					// With no server URL configured, no request is built and the user is asked to
					// enter one.
					if(URLtxt.matches(""))
					{
						resultString = context.getString(R.string.inserire_url);
						return resultString;
					}
					
					String URLins = pref.getString("URL2", "");
					// URL and URL2 are both passed to Utility.testaConnessione, and its result is
					// the base address used for the call.
					URLtxt = Utility.testaConnessione(URLtxt, URLins);
					SoapObject request = new SoapObject("app.outlink.gol", "sincronizza");
					request.addProperty("nomeUtente", pref.getString("mail", ""));
					request.addProperty("password", pref.getString("password", ""));
					// The flag is sent as the string "true", together with both depository ids
					// from the header and the last scanned preparation code.
					request.addProperty("documentoTrasferimentoMerce","true");
					request.addProperty("idDepositoA",Integer.valueOf(getIdDepositoA()));
					request.addProperty("idDepositoDa",Integer.valueOf(getIdDepositoDa()));
					request.addProperty("codiceRichiestaDoc", codiceRichiestaDoc);
					
					JSONObject parametri = new JSONObject();
					// The body rows are turned into a JSON array under "materiali". The JSON text
					// is compressed with Utility.comprimi and sent as "parametri".
					JSONArray arrayMat = new JSONArray( Utility.toJSONArrayList(getArrayMateriali()));
					parametri.accumulate("materiali", arrayMat);
					final String parametriCompressi = Utility.comprimi(parametri.toString());
					request.addProperty("parametri",parametriCompressi);
					request.addProperty("idDitta", ""+Sessione.getIdDitta());
					// When no sync date is stored, the fixed default "19000101000000" is sent.
					request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));
					
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					// The request goes to Sincronizzatore.asmx under the base URL, with a timeout
					// of 70000 milliseconds.
					HttpTransportSE androidHttpTransport = new HttpTransportSE(URLtxt+"/Sincronizzatore.asmx", 70000);
					List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
					headerList.add(new HeaderProperty("Connection", "close"));
					androidHttpTransport.call("app.outlink.gol/sincronizza", envelope,headerList);
					Object resultRequestSOAP = envelope.bodyIn;
					publishProgress(2);
					// A SOAP fault's text becomes the result. It matches none of the known
					// prefixes, so onPostExecute shows it in a plain dialog.
					if (resultRequestSOAP instanceof SoapFault) {
						resultString =  ((SoapFault) resultRequestSOAP).faultstring;
					} 
					else
					{
						SoapObject resultSoap =(SoapObject) resultRequestSOAP;
						String rispostaCompressa = resultSoap.getProperty("sincronizzaResult").toString();					
						// The decompressed response is used as the path of a file, and that file
						// holds the server's reply.
						String percorso = Utility.decomprimi(rispostaCompressa);						
						FileReader frj = new FileReader(percorso);
						DatabaseHandler dbh = null;
						try {
							// Only one read of up to 1024 characters is made, and it is used only
							// for the prefix checks. For an empty file k is -1, so the loop adds
							// nothing.
							int dim = 1024;
							char[] letti = new char[dim];
							int k = frj.read(letti);
							for(int i=0;i<k;i++ )
								resultString+=letti[i];
							
							if(resultString.startsWith("Errore di sincronizzazione")) {
								messaggioFinale = resultString;
							}
							else if(resultString.startsWith("ERR:")){
								messaggioFinale = resultString;
							}
							else {
								// On success the whole file is parsed as JSON. Up to four tables
								// are written, in this fixed order, and each one only if the
								// response contains it.
								dbh = new DatabaseHandler(context);
								JSONObject jObject = Utility.costruisciJsonObject(percorso);
								AssApprovigionamentoOrdiniPrevDett aSOLD = new AssApprovigionamentoOrdiniPrevDett();
								AssDistintaBaseOrdiniPrevDett aSOD = new AssDistintaBaseOrdiniPrevDett();
								MagazzinoArticoli ma = new MagazzinoArticoli();
								AttivitaMaterialeEvadibilita ame = new AttivitaMaterialeEvadibilita();
								if(jObject.has(aSOLD.getNomeTabella())) {
									inserisciDati(jObject.getJSONArray(aSOLD.getNomeTabella()), dbh, aSOLD, pref.getString("dataUltimaSinc", "19000101000000"), context);
								}
								if(jObject.has(aSOD.getNomeTabella())) {
									inserisciDati(jObject.getJSONArray(aSOD.getNomeTabella()), dbh, aSOD, pref.getString("dataUltimaSinc", "19000101000000"), context);
								}
								if(jObject.has(ma.getNomeTabella())) {
									inserisciDati(jObject.getJSONArray(ma.getNomeTabella()), dbh, ma, pref.getString("dataUltimaSinc", "19000101000000"), context);
								}
								if(jObject.has(ame.getNomeTabella())) {
									inserisciDati(jObject.getJSONArray(ame.getNomeTabella()), dbh, ame, pref.getString("dataUltimaSinc", "19000101000000"), context);
								}
								// The document-created text is returned as it is, because
								// onPostExecute compares it with equals.
								resultString = messaggioFinale;
							}
						}
						
						catch (Exception exc) {
							// Any exception while reading or applying the response reports that
							// the document could not be created.
							resultString = getString(R.string.impossibile_creare_documento);
						}
						finally {
							// The reader is always closed. The database is closed only if the
							// success branch opened it.
							frj.close();
							if(dbh != null)
								dbh.close();
						}

					}//else 2		        
						
				}
				catch(Exception e)
				{
					// Any failure outside the inner block, such as a network, SOAP or cast error,
					// gives the same could-not-create text.
					resultString = getString(R.string.impossibile_creare_documento);
				}
			}//else 1
			
			return resultString;
		 }

		 @Override
		 protected void onPostExecute(String result) {
			// execution of result of Long time consuming operation
			 super.onPostExecute(result);
			 // The dialog is dismissed before any other dialog is shown or the screen is closed.
			 pd.dismiss();
			 // Only the document-created text reaches the branch that resets the activity rows
			 // and closes the screen through closer(). Any other text is shown in a dialog.
			 if(result.startsWith("Errore di sincronizzazione"))
			 {
				 Utility.mostraDialog(getString(R.string.attenzione),result,TrasferimentoMateriale.this,"OK");
			 }
			 else if(result.startsWith("Connessione non disponibile"))
			 {
				 Utility.mostraDialog(getString(R.string.attenzione),result,TrasferimentoMateriale.this,"OK");
			 }
			 else if(result.startsWith("ERR:")){
				 // After "ERR:" comes a comma list of product ids. For example, "ERR:12, 7"
				 // becomes "12,7", the matching codes are looked up, and the message ends with
				 // "(Lista prodotti: A1,B2)".
				 String prodottiRes = result.substring(4);
				 try{
					 DatabaseHandler dbh = new DatabaseHandler(TrasferimentoMateriale.this);
					 // elencoIdNumerici throws NumberFormatException on any part that is not a
					 // number. The catch below then shows the generic transfer error.
					 ArrayList<ContentValues> prodotti = dbh.eseguiQuery("Select * from Prodotti where idProdotto in ("+elencoIdNumerici(prodottiRes)+")");
					 dbh.close();
					 String listaProdotti = getString(R.string.errore_trasferimento)+" (Lista prodotti: ";
					 for(int i = 0;i<prodotti.size();i++)
					 {
						 listaProdotti +=  prodotti.get(i).getAsString("CodiceProdotto")+",";
					 }
					 // This removes the last comma. If no product matched, it removes the space
					 // after the colon instead, which gives "(Lista prodotti:)".
					 listaProdotti = listaProdotti.substring(0,listaProdotti.length()-1)+")";
					 Utility.mostraDialog(getString(R.string.attenzione),listaProdotti,TrasferimentoMateriale.this,"OK");
				 }
				 catch(Exception e)
				 {
					 Utility.mostraDialog(getString(R.string.attenzione),getString(R.string.errore_trasferimento),TrasferimentoMateriale.this,"OK");
				 }
			 }
			 else if(result.equals(getString(R.string.documento_creato)))
			 {
				 // On success the activity's rows are reset and closer ends the screen.
				 if(idAttivita != 0 ){
					 DatabaseHandler dbh = new DatabaseHandler(TrasferimentoMateriale.this);
					 dbh.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 0,qtaPrelievo = Quantita where idAttivita = "+idAttivita);
					 dbh.close();
				 }
				((TrasferimentoMateriale) context).closer();
			 }
			 else
			 {
				 Utility.mostraDialog(getString(R.string.attenzione),result,TrasferimentoMateriale.this,"OK");
			 }
		 }
	}

	/**
	 * Sending needs both depositories and a non-empty date. On the header page a press only moves
	 * to the body page. On the body page the two depositories must differ, and at least one
	 * material must be checked.
	 */
	public void salva(View v){
		if ((getIdDepositoDa() != 0 )&& (getIdDepositoA() != 0) && (!getDataDocumento().equals(""))) {
			if(mViewPager.getCurrentItem() == 0 )
			{
				mViewPager.setCurrentItem(1);
				return;
			}
			else {
				if (!(getIdDepositoDa() == getIdDepositoA())){
					// For a loaded preparation, the date, notes and both depositories are copied
					// into every material row. The destination key is "idDepositaA".
					if (daPreparazione) {
						for (ContentValues cv : getArrayMateriali()) {
							cv.put("data", getDataDocumento());
							cv.put("note", getNote());
							cv.put("idDepositoDa", getIdDepositoDa());
							cv.put("idDepositaA", getIdDepositoA());
						}
					}
					if (materialiSelezionati()) {
						new AsyncCaller(this).execute();
					} else {
						Toast.makeText(this, R.string.nessun_materiale_inserito, Toast.LENGTH_LONG).show();
						// salva reaches this branch only from the body page, so the page does not
						// change here.
						if (mViewPager.getCurrentItem() == 0) {
							mViewPager.setCurrentItem(1);
						}
					}
				}
				else{
					Toast.makeText(this, R.string.avviso_deposito_uguale, Toast.LENGTH_SHORT).show();
					if(mViewPager.getCurrentItem() == 1){
						mViewPager.setCurrentItem(0);
					}
				}
			}
		}
		else{
			Toast.makeText(this, R.string.avviso_compilazione_campi, Toast.LENGTH_SHORT).show();
			if(mViewPager.getCurrentItem() == 1){
				mViewPager.setCurrentItem(0);
			}
		}
	}

	/**
	 * The values live in static fields of the fragments and are read without a fragment instance.
	 * The depository ids outlive this screen until annulla or closer sets them to 0.
	 */
	private static String getDataDocumento(){
		return TestataTrasferimentoFragment.dataDocumento.getValue();
	}

	private static int getIdDepositoDa(){
		return TestataTrasferimentoFragment.idDepositoDa;
	}

	private static int getIdDepositoA(){
		return TestataTrasferimentoFragment.idDepositoA;
	}

	private static ArrayList<ContentValues> getArrayMateriali(){
		return CorpoTrasferimentoFragment.arrayMateriali;
	}

	private static String getNote(){
		return TestataTrasferimentoFragment.noteTrasferimento.getText().toString();
	}

	/**
	 * Splits on commas, trims each part, skips empty parts and writes each number back through
	 * Long.parseLong. For example, " 5, ,08" becomes "5,8". A part that is not a number throws
	 * NumberFormatException.
	 */
	private static String elencoIdNumerici(String valori) {
		StringBuilder sb = new StringBuilder();
		for (String parte : valori.split(",")) {
			String p = parte.trim();
			if (p.isEmpty()) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(Long.parseLong(p));
		}
		return sb.toString();
	}

	/**
	 * Returns true as soon as any row has checkPrelievo equal to 1. Rows without that key are
	 * skipped, and a null or empty list gives false.
	 */
	private boolean materialiSelezionati(){
		ArrayList<ContentValues> arrayMateriali = getArrayMateriali();
		boolean corpoCompilato = false;

		if(arrayMateriali!=null && arrayMateriali.size() > 0) {
			int i = 0;
			while(i < arrayMateriali.size() && !corpoCompilato){
				if(arrayMateriali.get(i).containsKey("checkPrelievo")){
					corpoCompilato = (arrayMateriali.get(i).getAsInteger("checkPrelievo")==1);
				}
				i++;
			}
		}
		return corpoCompilato;
	}

	/**
	 * Adapter providing the header and body fragments of the transfer.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Serves two pages, the header at 0 and the body at 1, each built with the intent extras
		 * plus arrivoDaAttivita, idAttivita and idDepositoDefault.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			
			Bundle args = TrasferimentoMateriale.this.getIntent().getExtras();
			if(args == null)
				args = new Bundle();
			args.putInt("arrivoDaAttivita", arrivoDaAttivita);
			args.putInt("idAttivita", idAttivita);
			args.putInt("idDepositoDefault", idDepositoDefault);

			 // Each new page is also stored in fragmentTestata or fragmentCorpo, so the activity
			 // and CaricaMaterialeSpedizione can call it directly.
			 if (position == 0) {
			 	fragmentTestata = new TestataTrasferimentoFragment();
			 	fragmentTestata.setArguments(args);
				return fragmentTestata;
			} else if (position == 1) {
				fragmentCorpo = new CorpoTrasferimentoFragment();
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
	 * Shows the created message, sets the activity's rows back to unchecked with full quantity,
	 * clears the static depository ids and finishes the screen.
	 */
	public void closer(){
		Toast.makeText(this,R.string.documento_creato,Toast.LENGTH_LONG).show();
		if (idAttivita != 0){
			DatabaseHandler db = new DatabaseHandler(this);
			db.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 0,qtaPrelievo = Quantita where idAttivita = " + idAttivita);
			db.close();
		}
		TestataTrasferimentoFragment.idDepositoA = 0;
		TestataTrasferimentoFragment.idDepositoDa = 0;
		finish();

	}

	public void hideSoftKeyboard() {
		if(getCurrentFocus()!=null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Handles both scanner results. A preparation code starts CaricaMaterialeSpedizione. An
	 * activity ticket is looked up by codTicket, and on a match the body switches to activity mode
	 * and loads that activity's materials.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String scanContent = "";
		if(requestCode==REQUEST_CODE_RICERCA_SPEDIZIONE && resultCode==RESULT_OK){
			scanContent = data.getStringExtra("SCAN_RESULT");
			if (!scanContent.equals("")) {
				new CaricaMaterialeSpedizione(TrasferimentoMateriale.this).execute(scanContent);
			}
		}
		if(requestCode==REQUEST_CODE_RICERCA_ATTIVITA && resultCode==RESULT_OK){
			DatabaseHandler db = new DatabaseHandler(getApplicationContext());
			scanContent = data.getStringExtra("SCAN_RESULT");
			if (!scanContent.equals("")) {
				try {
					// The scanned text is escaped with sqlEscapeString, so it is passed to the
					// query as a quoted literal.
					ContentValues attivita = db.getRecord("SELECT idAttivita FROM Attivita WHERE codTicket=" + DatabaseUtils.sqlEscapeString(scanContent));

					if ((attivita != null) && (attivita.get("idAttivita") != null)) {
						idAttivita = attivita.getAsInteger("idAttivita");
						// This also replaces the screen's own idAttivita, so the later row resets
						// apply to the scanned activity.
						fragmentCorpo.setArrivoDaAttivita(1);
						fragmentCorpo.setIdAttivita(idAttivita);
						fragmentCorpo.caricaMaterialiInAutomatico(true);
						Toast.makeText(this, getString(R.string.operazione_terminata_correttamente), Toast.LENGTH_LONG).show();
						if(mViewPager.getCurrentItem()==0){
							mViewPager.setCurrentItem(1);
						}
					} else Toast.makeText(getApplicationContext(), R.string.attivita_non_trovata, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.errore_app, Toast.LENGTH_LONG).show();
				}
			}
			db.close();
		}
	}

	/**
	 * Writes each JSON row as an upsert: it runs the update first and, if no row changed, the
	 * insert. Both statements are compiled once from the first row, so every row must have the
	 * same fields. An empty array compiles nothing.
	 */
	private void inserisciDati(JSONArray jArray, DatabaseHandler dbh,
							   AbstractTable table, String dataUltimaSincronizzazione, Context ct) throws JSONException {
		final int size = jArray.length();
		SQLiteStatement stInsert = null,stUpdate = null;
		for(int i=0; i<size; i++) {
			if(stInsert == null) {
				stInsert = dbh.getReadableDatabase().compileStatement(table.costruisciInsertStatement());
			}
			if(stUpdate == null) {
				stUpdate = dbh.getReadableDatabase().compileStatement(table.costruisciUpdateStatement(jArray.getJSONObject(i)));
			}
			// Bindings are cleared on each pass, so no value from the previous row is left behind.
			stInsert.clearBindings();
			stUpdate.clearBindings();
			table.costruisciUpdateParametri(stUpdate, jArray.getJSONObject(i),ct);
			int rowAffected = stUpdate.executeUpdateDelete();
			if(rowAffected == 0) {
				table.costruisciInsertParametri(stInsert, jArray.getJSONObject(i),ct);
				stInsert.executeInsert();
			}
		}
		if(stInsert != null) stInsert.close();
		if(stUpdate != null) stUpdate.close();
	}

	/**
	 * Loads a preparation from the server for a scanned code. The call runs on a single-thread
	 * executor, and its result is posted back to the main thread through a Handler on the main
	 * looper, where postExecute updates the dialog, the header and the body.
	 */
	private static class CaricaMaterialeSpedizione {
		private final ExecutorService exec;
		private final Handler handler;
		private ProgressDialog pd = null;
		private TrasferimentoMateriale ctx;
		public CaricaMaterialeSpedizione(TrasferimentoMateriale c) {
			this.exec = Executors.newSingleThreadExecutor();
			this.handler = new Handler(Looper.getMainLooper());
			this.ctx = c;
		}
		public void execute(String scanResult){
			pd = new ProgressDialog(ctx);
			pd.setMax(100);
			pd.setMessage(ctx.getResources().getString(R.string.download_dati_dal_server));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setCancelable(false);
			pd.setIndeterminate(false);
			pd.show();

			// codiceRichiestaDoc is written here and is sent with the transfer document by
			// AsyncCaller. It keeps the last scanned code until a new transfer screen is created.
			codiceRichiestaDoc = scanResult;
			exec.execute(() -> {
				try
				{
					SharedPreferences pref = ctx.getSharedPreferences("GOL",Context.MODE_PRIVATE);
					String URLtxt = pref.getString("URL", "");					
					final String urlType2 = pref.getString("URL2", "");
					URLtxt = Utility.testaConnessione(URLtxt, urlType2);
					// An empty base address from testaConnessione ends the work with an "ERR|"
					// text instead of making a call.
					if ( URLtxt.equals("")){
						handler.post(() -> postExecute("ERR|"+ctx.getString(R.string.errore_connessione_server)));
						return;
					}
					SoapObject request = new SoapObject("app.outlink.gol", "getMaterialeSpedizione");
					request.addProperty("nomeUtente", pref.getString("mail", ""));
					request.addProperty("password", pref.getString("password", ""));
					request.addProperty("codiceRichiesta",scanResult);
					request.addProperty("lingua",Sessione.getLingua());

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(URLtxt+"/Sincronizzatore.asmx", 70000);
					List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
					headerList.add(new HeaderProperty("Connection", "close"));
					androidHttpTransport.call("app.outlink.gol/getMaterialeSpedizione", envelope,headerList);
					Object resultRequestSOAP = envelope.bodyIn;
					SoapObject resultSoap;
					// A reply without the result property is reported as "ERR|no_data". A body
					// that is not a SoapObject makes the cast fail, and the catch below reports
					// the app error instead.
					if(!((SoapObject)resultRequestSOAP).hasProperty("getMaterialeSpedizioneResult") ) {
						handler.post(() -> {
							postExecute("ERR|no_data");
						});
						return;
					}
					resultSoap = (SoapObject)resultRequestSOAP;
					final String result = resultSoap.getProperty("getMaterialeSpedizioneResult").toString();
					handler.post(()->{
						postExecute(result);
					});
				}
				catch (Exception e)
				{
					handler.post(() -> postExecute("ERR|" +ctx.getString(R.string.errore_app)));
				}
			});
			// shutdown lets the submitted task finish and takes no new tasks; this executor serves
			// only this call.
			exec.shutdown();
		}

		private void postExecute(final String result) {
			pd.cancel();
			// Errors arrive as "ERR|text". For example, "ERR|no_data" shows the no-preparation
			// toast, and any other text after the bar is shown in a dialog.
			if(result.startsWith("ERR")){
				if(result.split("\\|")[1].equals("no_data")){
					Toast.makeText(ctx,ctx.getString(R.string.nessuna_preparazione_trovata),Toast.LENGTH_LONG).show();
				}
				else {
					Utility.mostraDialog(ctx.getString(R.string.errore), result.split("\\|")[1], ctx, ctx.getString(R.string.ok),(DialogInterface dialog, int which) -> {});
				}
			}
			else {
				try {
					JSONObject res = new JSONObject(result);
					// On the header page the returned depository becomes the source and the header
					// loads the preparation. On the body page the depository must equal the
					// current source, or the list is left unchanged.
					int idDeposito = res.getInt("idDeposito");
					if (ctx.mViewPager.getCurrentItem() == 0) {
						//Mi trovo in testata lo utilizzo per il deposito da.
						TestataTrasferimentoFragment.idDepositoDa = idDeposito;
						DatabaseHandler dbh = null;
						try  {
							dbh = new DatabaseHandler(ctx);
							String nomeDeposito = res.getString("descDeposito");
							ctx.fragmentTestata.reperisciPreparazione(nomeDeposito, dbh);
						}
						finally {
							if (dbh != null)
								dbh.close();
						}
					} else {
						if (!(TestataTrasferimentoFragment.idDepositoDa == idDeposito)) {
							Toast.makeText(ctx, ctx.getString(R.string.errore_preparazione_deposito), Toast.LENGTH_LONG).show();
							return;
						}
					}
					ArrayList<ContentValues> lista = getArrayMateriali();
					// The shared body list is emptied and filled again, so any rows added before
					// are lost.
					lista.clear();
					JSONArray arr = res.getJSONArray("listaMateriali");
					for (int i = 0;i < arr.length();i++){
						String idMateriale = arr.getJSONObject(i).getString("idProdotto");
						String codiceMateriale = arr.getJSONObject(i).getString("CodiceProdotto");
						String nomeMateriale = arr.getJSONObject(i).getString("nome");
						String qta = arr.getJSONObject(i).getString("qta");
						String idSpedzionecorpo = arr.getJSONObject(i).getString("idSpedizioneCorpo");
						String qtaPreparata = arr.getJSONObject(i).getString("qtaPreparataDaMagazziniere");
						// Quantities may use a decimal comma, which is replaced by a dot before
						// parsing. For example, "2,5" becomes 2.5.
						double dqta = Double.parseDouble(qta.replace((char) 44, (char) 46));
						ContentValues cv = new ContentValues();
						cv.put("idMateriale", idMateriale);
						cv.put("nomeMateriale", codiceMateriale + " - " + nomeMateriale);
						cv.put("arrivoDaAttivita", 0);
						cv.put("checkPrelievo", 1);
						cv.put("idAttivita", ctx.idAttivita);
						cv.put("idSpedizioneCorpo",idSpedzionecorpo);
						// A quantity prepared by the warehouse worker takes the place of the
						// ordered one and also sets depositiRiga. For example, depository 3 with
						// quantity 2.5 gives "3_2.5;".
						if(!qtaPreparata.equals("")){
							dqta = Double.parseDouble(qtaPreparata.replace((char) 44, (char) 46));
							cv.put("qtaPrelievo", dqta);
							cv.put("quantita", dqta);
							cv.put("depositiRiga",idDeposito+"_"+dqta+";");
						}
						else {
							cv.put("qtaPrelievo", dqta);
							cv.put("quantita", dqta);
						}
						lista.add(lista.size(), cv);
					}
					// The body list is refreshed, and daPreparazione makes the next salva copy the
					// header values into these rows.
					ctx.fragmentCorpo.updateAdapter();
					ctx.daPreparazione = true;
					if(ctx.mViewPager.getCurrentItem()==0){
						ctx.mViewPager.setCurrentItem(1);
					}
				}catch(Exception e){
					Utility.mostraDialog(ctx.getString(R.string.errore),ctx.getString(R.string.errore_app),ctx,ctx.getString(R.string.ok),(DialogInterface dialog, int which) -> {});
				}
			}
		}
	}

	/**
	 * Returns true only when the system reports an active network that is connected; a missing
	 * connectivity service gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = null;
		if (cm != null) {
			netInfo = cm.getActiveNetworkInfo();
		}
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Without the camera permission, only the permission request is made, and the user must tap
	 * again to open the scanner.
	 */
	public void caricaMaterialeSpedizione(View v){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
		}
		else
			startActivityForResult(Utility.getIntentBarcodeActivity(this), REQUEST_CODE_RICERCA_SPEDIZIONE);
	}
	
	/**
	 * Same permission check as caricaMaterialeSpedizione, but the scan result is handled as an
	 * activity ticket code.
	 */
	public void caricaAttivita(View v){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
		}
		else
			startActivityForResult(Utility.getIntentBarcodeActivity(this), REQUEST_CODE_RICERCA_ATTIVITA);
	}
}
