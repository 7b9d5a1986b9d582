/*
 * Shows one subject's details and its image attachments, and lets the user open, download or add
 * attachments. onCreate reads the subject from the local database and fills the list through
 * popolaListView. Tapping an attachment opens the local copy with an ACTION_VIEW intent chosen by
 * file extension, or offers to download it from the server if it is missing. nuovoAllegato opens a
 * gallery or camera chooser. onActivityResult sends gallery picks to a background task and camera
 * shots through CropImage, and both end in _insertAllegato. _insertAllegato stores a FileSoggetti
 * row marked for sync and saves the image file, after which the list is reloaded.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.outlink.gol.adapters.BaseAdapterFileSoggetti;
import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileSoggetti;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SoggettoActivity extends GOLActivity {

	/**
	 * Subject id taken from the "idSoggetto" intent extra (0 when absent); it filters both queries
	 * and is stamped on every new attachment row.
	 */
	private int idSoggetto= 0;
	private ListView lista = null;
	private TextView caricaAllegato = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
			super.onCreate(savedInstanceState);
			setVisualizzazionePopup(100, 10);
			setContentView(R.layout.activity_soggetto);
			
			idSoggetto = getIntent().getIntExtra("idSoggetto", 0);			
			
			
			caricaAllegato=(TextView) findViewById(R.id.aggiungiAllegati);
			
			// The add-attachment control is shown unless the session is in document-only mode
			// (getSoloDocumentale() == 1).
			if(Sessione.getSoloDocumentale()!=1)
			{
				caricaAllegato.setVisibility(View.VISIBLE);	
			}	
			else
				caricaAllegato.setVisibility(View.GONE);
			
			DatabaseHandler mDatabaseHandler= new DatabaseHandler(this);
			
			// The LEFT OUTER JOIN on idSoggettoPadre still returns the row for a subject without a
			// parent, with soggetto_padre null; idSoggetto is an int, so it is concatenated
			// straight into the SQL.
			ArrayList<ContentValues> dati= mDatabaseHandler.eseguiQuery("SELECT  ScadenziarioSoggetti_1.idSoggetto, ScadenziarioSoggetti.nome,ScadenziarioSoggetti.idTestuale, ScadenziarioSoggetti.descrizione, ScadenziarioSoggetti.note, ScadenziarioSoggetti_1.nome AS soggetto_padre FROM  ScadenziarioSoggetti LEFT OUTER JOIN ScadenziarioSoggetti AS ScadenziarioSoggetti_1 ON ScadenziarioSoggetti.idSoggettoPadre = ScadenziarioSoggetti_1.idSoggetto where ScadenziarioSoggetti.idSoggetto="+idSoggetto, null);
			
			
			// When no row matches, the header views keep whatever the layout defines.
			if(dati.size()>0)
			{
				ContentValues cv = dati.get(0);
				
				String nomeSoggetto="";
				
				// Uses nomeCompleto when present and non-empty, otherwise builds the name with
				// Utility.generaNome from the id and the raw nome.
				if(cv.getAsString("nomeCompleto")!=null && !cv.getAsString("nomeCompleto").equals(""))
				{
					nomeSoggetto=cv.getAsString("nomeCompleto");
				}
				else
					nomeSoggetto= Utility.generaNome(idSoggetto,cv.getAsString("nome"), mDatabaseHandler);
				
				
				((TextView)findViewById(R.id.textViewSoggetto)).setText(nomeSoggetto);
				
				// A null soggetto_padre means the join found no parent, so the parent line is
				// hidden.
				if(cv.getAsString("soggetto_padre")!=null)
					((TextView)findViewById(R.id.textViewSoggettoPadre)).setText(getString(R.string.soggetto_padre)+": "+cv.getAsString("soggetto_padre"));
				else
					findViewById(R.id.textViewSoggettoPadre).setVisibility(View.GONE);
				
				if(cv.getAsString("descrizione")!=null && !cv.getAsString("descrizione").equals(""))
				((TextView)findViewById(R.id.textViewDescrizione)).setText(cv.getAsString("descrizione"));
				else
					findViewById(R.id.textViewDescrizione).setVisibility(View.GONE);	
				
			
			}
			
			// Closed before popolaListView, which opens its own handler.
			mDatabaseHandler.close();
			
			lista = (ListView) findViewById(R.id.listViewAllegati);
			popolaListView();
			
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		        {
		        	final ContentValues allegato = (ContentValues)lista.getItemAtPosition(position);
		        	
		    		// The local path is the attachments folder plus nomeFittizzio, which
		    		// _insertAllegato builds as "<idSoggetto>_<fileName>", so downloads and
		    		// inserts both resolve to this same file.
		    		File f = new File(FileSoggetti.CARTELLA_ALLEGATI+ File.separator + allegato.getAsString("nomeFittizzio"));
		    		
		    		if(f.exists())
		    		{
		    			boolean verificato = false;
		    			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    			if(f.getName().toLowerCase().endsWith(".pdf"))
		    			{
		    				verificato = true;
		    				Uri uri = Utility.getUriForFile(SoggettoActivity.this, f);
		    				intent.setDataAndType(uri, "application/pdf");
		    			}
		    			
		    			if(f.getName().toLowerCase().endsWith(".txt"))
		    			{
		    				verificato = true;
		    				Uri uri = Utility.getUriForFile(SoggettoActivity.this, f);
		    				intent.setDataAndType(uri, "text/plain");
		    			}
		    			
		    			if(f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".bmp") || f.getName().toLowerCase().endsWith(".jpg")  || f.getName().toLowerCase().endsWith(".gif")|| f.getName().toLowerCase().endsWith(".jpeg"))
		    			{
		    				verificato = true;
		    				Uri uri = Utility.getUriForFile(SoggettoActivity.this, f);
		    				intent.setDataAndType(uri, "image/*");	    				
		    			}
		    			
		    			if(f.getName().toLowerCase().endsWith(".gz") || f.getName().toLowerCase().endsWith(".rar")|| f.getName().toLowerCase().endsWith(".zip"))
		    			{
		    				verificato = true;
		    				Uri uri = Utility.getUriForFile(SoggettoActivity.this, f);
		    				intent.setDataAndType(uri, Utility.tipoMime(f.getName(), "application/*"));
		    			}
		    			
		    			// With a known type the typed intent is launched; otherwise only the URI
		    			// is set and the system chooses a handler from it alone.
		    			if(verificato==true)
		    			{
			    			try
			    			{
			    				// Any launch failure, such as no app able to handle the type, is
			    				// reported with a warning dialog instead of crashing.
			    				SoggettoActivity.this.startActivity(intent);		    			
			    			}
			    			catch(Exception ex)
			    			{
			    				String tit = getString(R.string.attenzione);
			    				String msg = getString(R.string.avviso_applicazione_non_disp);
								String bottone1 = getString(R.string.ok);
								
			    				Utility.mostraDialog(tit, msg, SoggettoActivity.this, bottone1);
			    			}
		    				
		    			}
		    			else
		    			{
			    			try
			    			{
			    				Uri uri = Utility.getUriForFile(SoggettoActivity.this, f);
			    				intent.setData(uri);
			    				SoggettoActivity.this.startActivity(intent);		    			
			    			}
			    			catch(Exception ex)
			    			{
			    				String tit = getString(R.string.attenzione);
			    				String msg = getString(R.string.avviso_applicazione_non_disp);
								String bottone1 = getString(R.string.ok);
			    				
			    				Utility.mostraDialog(tit, msg, SoggettoActivity.this, bottone1);
			    			}
		    			}
		    		}
		    		else
		    		{	    			
		    			
		    			// The file is not on the device, so a confirmation dialog asks whether to
		    			// download it; only the positive button acts.
		    			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		    			{
		    				@Override
		    				public void onClick(DialogInterface dialog, int which)
		    				{
		    					switch (which)
		    					{
			    					case DialogInterface.BUTTON_POSITIVE:
			    						//Yes button clicked
			    						
			    						SharedPreferences preferenze = getSharedPreferences("GOL", MODE_PRIVATE);
			    						
			    						//verifico di fare il download
			    						String urlDownload ="";
			    						String urlServer = Utility.getURL(preferenze);

			    						String mail = preferenze.getString("mail", "");
			    						String password = preferenze.getString("password", "");
			    						
			    						File fileDownload;
			    						
			    						try
			    						{	    				
			    						    fileDownload=new File(FileSoggetti.CARTELLA_ALLEGATI+File.separator+allegato.getAsString("nomeFittizzio"));
			    							// Mail and password from preferences are URL-encoded
			    							// as UTF-8 and sent with the file id and the company
			    							// id. The download target is the same path tested
			    							// above, so the next tap opens it locally.
			    							urlDownload = urlServer + File.separator + "DownloadAllegati.aspx?salvaLog=si&u="+URLEncoder.encode(mail, "UTF-8")+"&p="+URLEncoder.encode(password, "UTF-8")+"&tipo=FileSoggetti&idFile="+allegato.getAsInteger("idFile")+"&idDitta="+Sessione.getIdDitta();
			    							// Encoding or download errors are swallowed, and the
			    							// list is not refreshed here.
			    							Utility.downloadFile(SoggettoActivity.this, urlDownload, allegato.getAsString("nomeFittizzio"), fileDownload);
			    							
			    						}
			    						catch (Exception e) 
			    						{
			    							
			    						}	    							
			    						
			    						
			    						break;

			    					case DialogInterface.BUTTON_NEGATIVE:
			    						//No button clicked
			    						break;
			    				}
		    					
		    				}
		    			};
		    			
		    			Utility.mostraConfermaDialog(SoggettoActivity.this, "", getString(R.string.dwnl)+"?", dialogClickListener);	    			
		    		}
		            
		        }
		    });
			
	}
	
	
	
	/**
	 * Builds a chooser whose main option picks one or more images (ALLOW_MULTIPLE) and whose extra
	 * option is the camera writing to GOL/temp_img.jpg; the result comes back with request code 1.
	 */
	public void nuovoAllegato(View v)
	{
		
		
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);
		pickIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		
		
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		File p=new File(Utility.getStorageDirectory()+File.separator+"GOL","temp_img.jpg");
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(this, "app.outlink.gol.provider", p);
		} else {
			 uri = Uri.fromFile(p);
		}
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
		Intent chooserIntent = Intent.createChooser(pickIntent, this.getString(R.string.seleziona_icona));
		chooserIntent.putExtra(
				Intent.EXTRA_INITIAL_INTENTS,
				new Intent[]
						{ takePhotoIntent });
		
		startActivityForResult(chooserIntent, 1);
	}
	
	/**
	 * EXIF data read from the camera file just before it is cropped.
	 */
	private ExifInterface exifTemp = null;
	ArrayList<ContentValues> arrayListAllegati = new ArrayList<ContentValues>();
	/**
	 * Id of the last attachment row inserted by _insertAllegato.
	 */
	int idFileSoggetto=0;
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		boolean isFormatoJPGAbilitato = Utility.isFormatoJPGAllegatiAbilitato(this);
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			File f = new File(Utility.getStorageDirectory() + File.separator +"GOL", "temp_img.jpg");			
			// A gallery pick returns a URI or ClipData. A camera shot written via EXTRA_OUTPUT
			// does not, so the else branch assumes temp_img.jpg holds the new photo.
			if (data != null && (data.getData() != null || data.getClipData() != null))
			{

				// Decoding and resizing run off the main thread behind a non-cancelable progress
				// dialog.
				new AsyncTask<Intent, Integer, Void>() {					
					ProgressDialog pd=null;
					@Override
					protected void onPreExecute() {
					
							super.onPreExecute();
							pd= ProgressDialog.show(SoggettoActivity.this, "", getString(R.string.ridimensionamento_file), true, false);						
					
					}
					
					@Override
					protected Void doInBackground(Intent... params) {
						
						Intent data= params[0];

						Uri selectedImage;
                        if(data.getClipData()!=null)
                        {
                        	ClipData tmpData= data.getClipData();
                        	// Each selected item is inserted separately, and an exception on one
                        	// does not stop the rest.
                        	for(int i=0;i<tmpData.getItemCount();i++)
                        	{
                        		ClipData.Item selectedImageItem= tmpData.getItemAt(i);
	         				   selectedImage = selectedImageItem.getUri();
	         				
	         				   
	     					try
	     					{
	     						// Publishes (current, total); e.g. with 3 images the dialog shows
	     						// "…1 di 3", "2 di 3", "3 di 3".
	     						publishProgress(i + 1, tmpData.getItemCount());
	     						
	     						_insertAllegato("", selectedImage,isFormatoJPGAbilitato);
	     						
	     					} 
	     					catch (Exception e) 
	     					{
	     					}
	         				   
                        	}
                        }
                        else  if(data.getData()!=null)
                        {
                        	selectedImage = data.getData();
	         		   
                        	
                        	try
                        	{
	        				_insertAllegato("", selectedImage, isFormatoJPGAbilitato);
                        	}
                        	catch (Exception e) 
                        	{
                        	}
	        				
                        }

						return null;
					}	
					
					@Override
					protected void onPostExecute(Void result) {
						
						super.onPostExecute(result);
						
						// Runs on the UI thread after every insert has finished, so the list is
						// reloaded once.
						pd.dismiss();
						popolaListView();
						
					}
					@Override
					protected void onProgressUpdate(Integer... values) {
					
						super.onProgressUpdate(values);
						
						pd.setMessage(getString(R.string.ridimensionamento_file)+values[0]+ " di "+ values[1]);
						
					}
				}.execute(data);
			
			}
			else
			{
				// The camera photo goes to CropImage (free aspect ratio, scaling on), which
				// returns the cropped file path in "image-path" under request code 2.
				Intent intent = new Intent(this, CropImage.class);
				try 
				{
					exifTemp = new ExifInterface(f.getPath());
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
				Uri imageUri = Uri.fromFile(f);
				intent.putExtra("image-path", f.getPath());
				intent.setData(imageUri);
				intent.putExtra("scale", true);
				
				intent.putExtra("aspectX", 0);
				intent.putExtra("aspectY", 0);
				try 
				{
					startActivityForResult(intent, 2);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		if (requestCode == 2 && resultCode == RESULT_OK) 
		{
			// A missing path means there is nothing to insert.
			String mImagePath= data.getStringExtra("image-path");
			if(mImagePath== null)
				return;
			_insertAllegato(mImagePath, null, isFormatoJPGAbilitato);
			popolaListView();
		}
	}
	
	/**
	 * Stores one attachment from either a file path (cropped camera photo, selectedImageUri null)
	 * or a content URI (gallery). A bitmap is decoded only when the image needs shrinking or comes
	 * from a path; otherwise the URI content is copied as is.
	 */
	private void _insertAllegato(String percorso, Uri selectedImageUri,boolean isFormatoJPGAbilitato)
	{
		
		Date data = new Date();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss");
		String datastr = dateFormat.format(data);
		String orastr = dateFormat.format(data);
		
		Bitmap immaginePresa = null;
		
		
		if(selectedImageUri!=null) 
		{
			try
			{
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
				{
					InputStream m = getContentResolver().openInputStream(selectedImageUri);
					HashMap<String,String> hm= Utility._getInfoExtra(m);
					m.close();
					if(hm.containsKey("DATA"))
					{
						String dataTemp = hm.get("DATA");
					}
				}
				InputStream m = getContentResolver().openInputStream(selectedImageUri);
				//Controllo dimensioni foto
				BitmapFactory.Options bfo=new BitmapFactory.Options();
				// The first pass reads only the dimensions and allocates no pixels; the stream is
				// reopened for the real decode.
				bfo.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(m, null, bfo);
				m.close();

				//Determinazione del rapporto tra altezza e larghezza
				int height = bfo.outHeight;
				int width = bfo.outWidth;
				int heightNew = height;
				int widthNew = width;
				int fattore = 0;
				bfo.inJustDecodeBounds = false;

				//Calcolo del fattore di riduzione
				if(widthNew<=heightNew) 
				{
					// Integer division of the longer side by 1000. 4000x3000 gives 4 (about
					// 1000x750); 1920x1080 gives 1 (full size); 800x600 gives 0, so no bitmap is
					// decoded and the original is copied from the URI. The decoder rounds
					// inSampleSize down to a power of two, so 3000 px gives 3, used as 2.
					fattore=heightNew/1000;
				} else
				{
					fattore=widthNew/1000;
				}
				if(fattore>0) 
				{
					bfo.inSampleSize = fattore;
					m = getContentResolver().openInputStream(selectedImageUri);
					immaginePresa = BitmapFactory.decodeStream(m, null, bfo);
					m.close();
				}
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		else
		{
			immaginePresa = BitmapFactory.decodeFile(percorso);
		}
		
		if(arrayListAllegati==null)
		{
			arrayListAllegati= new ArrayList<ContentValues>();
		}
		
		// A gallery URI is stored even when no bitmap was decoded; a path whose decode failed
		// inserts nothing.
		if(immaginePresa!= null || selectedImageUri!=null)
		{
					
			DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
			ContentValues content;								
			
			content = new ContentValues();
			int ID= mDatabaseHandler.getProssimoId(new FileSoggetti());
			
			idFileSoggetto=ID;							
			content.put("idFile", ID);
			content.put("idSoggetto", idSoggetto);
			
			String nomeImmagine;
			
			// A decoded bitmap is named .jpg when JPG attachments are enabled, else .png. A raw
			// URI copy is .jpg only if that option is on and the content type ends in "jpeg"; a
			// null type throws and falls back to .png.
			if(immaginePresa!=null){
				
				if(isFormatoJPGAbilitato){
					nomeImmagine = "ALL_"+System.currentTimeMillis()+".jpg";
				}else{
					nomeImmagine = "ALL_"+System.currentTimeMillis()+".png";
				}
			}
			else
			{
				
				try
				{
					String type = getContentResolver().getType(selectedImageUri);
					if(isFormatoJPGAbilitato && type.endsWith("jpeg")){
						nomeImmagine = "ALL_"+System.currentTimeMillis()+".jpg";
					}else{
						nomeImmagine = "ALL_"+System.currentTimeMillis()+".png";
					}
				}
				catch(Exception ex)
				{
					nomeImmagine = "ALL_"+System.currentTimeMillis()+".png";
				}
				
			}
			
			content.put("nomeFile", nomeImmagine);
			
			// e.g. subject 42 and "ALL_<millis>.jpg" give "42_ALL_<millis>.jpg", the name the open
			// and download code look up.
			content.put("nomeFittizzio", content.getAsInteger("idSoggetto")+"_"+nomeImmagine);
			
			Calendar dataC = Calendar.getInstance();
			// Insertion time as a number; popolaListView orders the list by this column.
			content.put("DataInserimento", Utility.dataOraToNumber(dataC) + "");			
			content.put("idOperatore", Sessione.getidContatto());
			
			// Flags the row for upload by the sync process.
			content.put("daSincronizzare",1);
			
			mDatabaseHandler.insert(new FileSoggetti(),
					content);
			mDatabaseHandler.close();
			
			if(immaginePresa!=null)	
			{
				// A bitmap is saved through the bitmap overload; otherwise the URI content is
				// saved under the same file name.
				Utility.salvaAllegatoSoggetto(immaginePresa, content.getAsInteger("idSoggetto")+ "_" + nomeImmagine);		
			}
			else
			{
				Utility.salvaAllegatoSoggetto(selectedImageUri, this, content.getAsInteger("idSoggetto")+ "_" + nomeImmagine);
			}
			
			
			
	        try
	        {
			    String cartella = FileSoggetti.CARTELLA_ALLEGATI + File.separator + content.getAsInteger("idSoggetto");
	        }
			catch(Exception ex)
			{
			}
			
		}
	}
	
	/**
	 * Reloads the subject's attachment rows ordered by insertion time and installs a new adapter;
	 * called at creation and after each batch of inserts.
	 */
	private void popolaListView()
	{
		DatabaseHandler mDatabaseHandler= new DatabaseHandler(this);
		ArrayList<ContentValues> dati= mDatabaseHandler.eseguiQuery("Select * from FileSoggetti where idSoggetto="+idSoggetto+" order by DataInserimento", null);

		mDatabaseHandler.close();
		BaseAdapterFileSoggetti adapter=new BaseAdapterFileSoggetti(this, dati);
		lista.setAdapter(adapter);
			
	}
	/**
	 * Closes the screen; its View parameter lets it be bound as a click handler.
	 */
	public void chiudi(View v)
	{
		finish();
	}
}
