/*
 * Shows and manages the attachments of one activity record, or of a material-request or
 * material-list detail, with the mode chosen by the intent extras read in onCreate. popolaListView
 * refills arrayListAllegati from the local database on every onResume and after each insert or
 * delete. The adapter shows that same list, so rows can carry a transient "SEL" flag for
 * multi-selection. A tap downloads, opens or prints a file, and a long press starts selection
 * mode. nuovoAllegato opens a chooser whose result comes back to onActivityResult with request
 * code 1, and with code 2 after a camera photo has been cropped. _insertAllegato turns each picked
 * image or file into a new table row plus a saved file, taking position and capture time from EXIF
 * data when present.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.outlink.gol.adapters.BaseAdapterFileAttivita;
import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.FileListaMateriale;

import com.dimagi.android.zebraprinttool.PrintReceiverActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AllegatiAttivitaActivity extends GOLActivity {
	DatabaseHandler myDatabaseHandler;
	ListView listViewAllegati;
	TextView textViewIntestazione;
	/**
	 * Backing list shared by reference with the adapter, which is created once; popolaListView
	 * clears and refills it in place rather than replacing it, so the adapter keeps seeing the
	 * current rows.
	 */
	ArrayList<ContentValues> arrayListAllegati = new ArrayList<ContentValues>();
	int idAttivita;
	ImageButton imageButtonNuovoAllegato;
	/**
	 * Read from the "partenza" extra; when true, rows come from FileListaMateriale filtered by the
	 * "posizione" extra, and new attachments go to that table.
	 */
	boolean daRichiestaMateriale;
	/**
	 * In this mode the add button is hidden and rows match either of the two association ids read
	 * in onCreate.
	 */
	boolean daListaMateriale;
	int idAssDistintaBase;
	int idAssApprovigionamento;
	int idFileRichiesta;
	int idRichiestaMaterialeDettaglio;
	/**
	 * Becomes true once an attachment is picked or inserted; chiudi reports it to the caller in
	 * material-request mode and then resets it.
	 */
	boolean allegato = false;
	/**
	 * Holds the id of the last FileAttivita row inserted, or of the PDF sent for signing; request
	 * code 999 uses it to delete GOL/temp/<id>.
	 */
	int idFileAttivita = 0;
	private BaseAdapterFileAttivita baseAdapterAllegati = null;
	/**
	 * True while the selection toolbar is shown; the back key turns it off instead of leaving the
	 * screen.
	 */
	private boolean selezioneAttiva = false;
	/**
	 * EXIF of the camera photo, read before the crop screen starts; path-based inserts take their
	 * GPS position from it.
	 */
	private ExifInterface exifTemp = null;
	/**
	 * Set in onDestroy so the background insert task does not dismiss its progress dialog after
	 * the activity is gone.
	 */
	private boolean destroid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVisualizzazionePopup(100, 10);
		setContentView(R.layout.activity_allegati_attivita);
		listViewAllegati = (ListView) findViewById(R.id.listViewAllegati);
		textViewIntestazione = (TextView) findViewById(R.id.textViewIntestazione);
		imageButtonNuovoAllegato = (ImageButton) findViewById(R.id.imageButtonNuovoAllegato);
		// Defaults to 0 when the caller passes no activity id.
		idAttivita = getIntent().getIntExtra("idAttivita", 0);
		daRichiestaMateriale = getIntent().getBooleanExtra("partenza", false);
		daListaMateriale = getIntent().getBooleanExtra("daListaMateriale", false);
		// Only list-material mode reads the association ids, and it hides the add button so no
		// attachment can be added from here.
		if (daListaMateriale) {
			idAssDistintaBase = getIntent().getIntExtra("idAssDistintaBaseOrdiniPrevDett", 0);
			idAssApprovigionamento = getIntent().getIntExtra("idAssApprovigionamentoOrdiniPrevDett", 0);
			imageButtonNuovoAllegato.setVisibility(View.GONE);
		}

		DatabaseHandler dh = new DatabaseHandler(this);
		ArrayList<ContentValues> attivitaTemp = dh.eseguiQuery("select Descrizione from Attivita where idAttivita="
				+ idAttivita, null);
		// The activity description is shown only in plain activity mode when the row exists; the
		// two material modes use fixed strings, and otherwise the header keeps its layout text.
		if (attivitaTemp.size() > 0 && !daRichiestaMateriale && !daListaMateriale)
			textViewIntestazione.setText(getString(R.string.intestazioneAllegati) + " "
					+ (attivitaTemp.get(0).getAsString("Descrizione")));
		else
			if (daRichiestaMateriale)
				textViewIntestazione.setText(getString(R.string.allegati_richiesta_materiale));
			else
				if (daListaMateriale)
					textViewIntestazione.setText(getString(R.string.allegati_lista_materiale));
		dh.close();

		// A long press turns on selection mode and marks only the pressed row with "SEL"; once the
		// mode is on, further long presses change nothing.
		listViewAllegati.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ContentValues cvToModify = arrayListAllegati.get(position);
				if (!selezioneAttiva) {
					attivaSelezione(true);
					cvToModify.remove("SEL");
					cvToModify.put("SEL", "1");
				}
				// Returning true consumes the event, so the click handler below does not also run.
				return true;
			}

		});

		listViewAllegati.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				final ContentValues cvTemp = arrayListAllegati.get(position);
				if (!daListaMateriale && !daRichiestaMateriale) {
					// A row with a negative idFile but a positive idFileCopia is treated as a file
					// that cannot be found, and only a warning is shown.
					if (cvTemp.get("idFileCopia") != null && cvTemp.getAsInteger("idFileCopia") > 0
							&& cvTemp.getAsInteger("idFile") < 0) {
						Utility.mostraDialog(getString(R.string.attenzione),
								getString(R.string.file_non_trovato), AllegatiAttivitaActivity.this, "Ok");
					} else {
						// A negative idFile marks a locally created attachment: it opens from
						// GOL/FileAttivita under its nomeFittizzio, as a PDF when the name ends in
						// "pdf" and as an image otherwise. If the file is missing, the tap does
						// nothing.
						if (cvTemp.getAsInteger("idFile") < 0) {
							String pathFile = cvTemp.getAsString("nomeFittizzio");
							File file = new File(Utility.getStorageDirectory() + File.separator
									+ "GOL" + File.separator + "FileAttivita"
									+ File.separator + pathFile);
							if (file.exists()) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Lets the viewer app read the content URI produced for API 24 and
								// above.
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								if (pathFile.endsWith("pdf")) {
									intent.setDataAndType(Utility.getUriForFile(AllegatiAttivitaActivity.this, file),
											"application/pdf");
								}

								else {
									intent.setDataAndType(Utility.getUriForFile(AllegatiAttivitaActivity.this, file),
											"image/*");
								}
								startActivity(intent);
							}
						} else {
							// Rows with idFile of zero or more are fetched from the server instead
							// of opened locally.
							String nomeFile = cvTemp.getAsString("nomeFile");
							boolean necessitaFirma = false;
							//La firma dell'allegato viene proposta solo da api 21 e solo se richiesta
							if (Build.VERSION.SDK_INT >= 21 && cvTemp.get("necessitaFirma") != null
									&& cvTemp.getAsBoolean("necessitaFirma"))
								necessitaFirma = true;
							// Any name not ending in .jpg or .png gets a choice of test-report
							// print, view and, when signing applies, sign. Images download at
							// once.
							if (!nomeFile.endsWith(".jpg") && !nomeFile.endsWith(".png")) {

								// The list has 2 entries, or 3 when signing is offered, so a pos
								// value of 2 can only come from the signing entry.
								String[] array = new String[necessitaFirma ? 3 : 2];
								array[0] = getString(R.string.stampa_test_report);
								array[1] = getString(R.string.visualizza);
								if (necessitaFirma)
									array[2] = getString(R.string.firma_allegato);
								Utility.mostraSelezioneDialog(getString(R.string.scegli), array,
										AllegatiAttivitaActivity.this, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface d, int pos) {
												// Test report: the server file is requested as
												// <idFile>.zpl with tipo=TestReport and saved
												// locally under the same name.
												if (pos == 0) {
													if (Utility.isOnline(AllegatiAttivitaActivity.this)) {
														SharedPreferences pref = getSharedPreferences("GOL",
																Context.MODE_PRIVATE);
														String url = Utility.getURL(pref);
														String userName = pref.getString("mail", "");
														String pwd = pref.getString("password", "");
														// matches("") is true only for an empty configured
														// URL, and in that case the user is asked to set
														// one.
														if (url.matches("")) {
															Toast.makeText(AllegatiAttivitaActivity.this,
																	getString(R.string.inserire_url), Toast.LENGTH_SHORT)
																	.show();
															return;
														}
														String toSend = url
																+ "/DownloadAllegati.aspx?idDitta="
																+ Sessione.getIdDitta()
																+ "&u="
																+ Uri.encode(userName)
																+ "&p="
																+ Uri.encode(pwd)
																+ "&f="
																+ cvTemp.getAsString("idFile")
																+ ".zpl&tipo=TestReport"
																+ "&idAttivita="
																+ cvTemp.getAsInteger("idAttivita")
																+ "&idFile="
																+ cvTemp.getAsInteger("idFile");
														Utility.downloadFile(AllegatiAttivitaActivity.this, toSend, cvTemp.getAsString("idFile") + ".zpl");
													} else {
														Toast.makeText(AllegatiAttivitaActivity.this,
																getString(R.string.connessione_non_disponibile),
																Toast.LENGTH_SHORT).show();
													}

												} else if (pos == 1) {
													if (Utility.isOnline(AllegatiAttivitaActivity.this)) {
														SharedPreferences pref = getSharedPreferences("GOL",
																Context.MODE_PRIVATE);
														String url = Utility.getURL(pref);
														String userName = pref.getString("mail", "");
														String pwd = pref.getString("password", "");
														if (url.matches("")) {
															Toast.makeText(AllegatiAttivitaActivity.this,
																	getString(R.string.inserire_url), Toast.LENGTH_SHORT)
																	.show();
															return;
														}
														// Only the credentials go through Uri.encode; spaces
														// in nomeFittizzio are replaced by %20 by hand. The
														// local file name turns "/" into "_" so it stays a
														// single path segment.
														String toSend = url
																+ "/DownloadAllegati.aspx?idDitta="
																+ Sessione.getIdDitta()
																+ "&u="
																+ Uri.encode(userName)
																+ "&p="
																+ Uri.encode(pwd)
																+ "&f="
																+ cvTemp.getAsString("nomeFittizzio").replace(" ",
																"%20") + "&tipo=Attivita"
																+ "&idFile=" + cvTemp.getAsInteger("idFile");
														String fileName = cvTemp.getAsString("nomeFile").replace("/",
																"_");
														Utility.downloadFile(AllegatiAttivitaActivity.this, toSend,
																fileName);
													} else {
														Toast.makeText(AllegatiAttivitaActivity.this,
																getString(R.string.connessione_non_disponibile),
																Toast.LENGTH_SHORT).show();
													}
												} else if (pos == 2) {
													if (Utility.isOnline(AllegatiAttivitaActivity.this)) {
														// Remembered so that, on return with request code
														// 999, the temp folder for this id is deleted.
														idFileAttivita = cvTemp.getAsInteger("idFile");
														Utility.firmaPDF(AllegatiAttivitaActivity.this,
																cvTemp.getAsString("nomeFittizzio"), idFileAttivita,
																cvTemp.getAsInteger("idAttivita"));

													} else {
														Toast.makeText(AllegatiAttivitaActivity.this,
																getString(R.string.connessione_non_disponibile),
																Toast.LENGTH_SHORT).show();
													}
												}
											}
										});
							} else {
								// Images skip the choice dialog and are downloaded with the same
								// URL shape as the view entry above.
								if (Utility.isOnline(AllegatiAttivitaActivity.this)) {
									SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
									String url = Utility.getURL(pref);
									String userName = pref.getString("mail", "");
									String pwd = pref.getString("password", "");
									if (url.matches("")) {
										Toast.makeText(AllegatiAttivitaActivity.this, getString(R.string.inserire_url),
												Toast.LENGTH_SHORT).show();
										return;
									}
									String toSend = url + "/DownloadAllegati.aspx?idDitta=" + Sessione.getIdDitta()
											+ "&u=" + Uri.encode(userName) + "&p=" + Uri.encode(pwd) + "&f="
											+ cvTemp.getAsString("nomeFittizzio").replace(" ", "%20") + "&tipo=Attivita"
											+ "&idFile=" + cvTemp.getAsInteger("idFile");
									String fileName = cvTemp.getAsString("nomeFile").replace("/", "_");
									Utility.downloadFile(AllegatiAttivitaActivity.this, toSend, fileName);
								} else {
									Toast.makeText(AllegatiAttivitaActivity.this,
											getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}

				} else {
					// Only .jpg, .png and .pdf names are downloaded, with tipo FileListaMateriale;
					// taps on other rows do nothing.
					if (daListaMateriale) {
						String filePath = cvTemp.getAsString("nomeFile");
						if (filePath.endsWith(".jpg") || filePath.endsWith(".png") || filePath.endsWith(".pdf"))
							if (Utility.isOnline(AllegatiAttivitaActivity.this)) {
								SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
								String url = Utility.getURL(pref);
								String userName = pref.getString("mail", "");
								String pwd = pref.getString("password", "");
								if (url.matches("")) {
									Toast.makeText(AllegatiAttivitaActivity.this, getString(R.string.inserire_url),
											Toast.LENGTH_SHORT).show();
									return;
								}

								String toSend = url + "/DownloadAllegati.aspx?idDitta=" + Sessione.getIdDitta() + "&u="
										+ Uri.encode(userName) + "&p=" + Uri.encode(pwd) + "&f=" + filePath
										+ "&tipo=FileListaMateriale&idFile=" + cvTemp.getAsInteger("idFile");
								String fileName = cvTemp.getAsString("nomeFile").replace("/", "_");
								Utility.downloadFile(AllegatiAttivitaActivity.this, toSend, fileName);

							} else {
								Toast.makeText(AllegatiAttivitaActivity.this,
										getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
							}

					}
					else if (daRichiestaMateriale) {
						// Material-request files are opened from the local FileListaMateriale
						// folder, not downloaded.
						String pathFile = cvTemp.getAsString("nomeFile");
						apriCaricati(pathFile, AllegatiAttivitaActivity.this);
					}
				}
			}

		});

	}


	/**
	 * Hands a ZPL template to the print receiver activity as a single bundle named REPORT:
	 * "zebra:bundle_list" lists the bundle names, and each name maps to a Bundle holding the job
	 * title and the template path.
	 */
	public void stampaFile(String pathFile) {

		Intent printIntent = new Intent(this, PrintReceiverActivity.class);
		final String bundleItem = "REPORT";
		final ArrayList<String> dataList = new ArrayList<String>();
		dataList.add(bundleItem);
		printIntent.putExtra("zebra:bundle_list", dataList);
		//Set the template file path as an intent extra

		Bundle itemData = new Bundle();
		itemData.putString("zebra:print_job_title", "REPORT");
		itemData.putString("zebra:template_file_path", pathFile);

		printIntent.putExtra(bundleItem, itemData);

		startActivity(printIntent);

	}

	/**
	 * Rebuilds arrayListAllegati from the database for the current mode and refreshes the adapter,
	 * creating the adapter only on the first call. attivaSelezione and the code-999 result need
	 * that first call to have run, and onResume makes sure it has.
	 */
	private void popolaListView() {
		listViewAllegati.invalidate();
		listViewAllegati.setVisibility(View.VISIBLE);
		arrayListAllegati.clear();
		myDatabaseHandler = new DatabaseHandler(this);
		if (daRichiestaMateriale) {
			// 999 is the default when no position extra is passed; it is compared as a quoted
			// string against assPosizioneDettaglio.
			int posizioneDettaglio = getIntent().getIntExtra("posizione", 999);
			arrayListAllegati.addAll(myDatabaseHandler.eseguiQuery(
					"select * from FileListaMateriale where assPosizioneDettaglio ='" + posizioneDettaglio
							+ "' order by idFile", null));
		} else if (daListaMateriale) {
			// A row matches if either association id matches. The LEFT JOIN keeps files that have
			// no matching RichiestaMaterialeDettaglio row.
			arrayListAllegati
					.addAll(myDatabaseHandler
							.eseguiQuery(
									"select * from FileListaMateriale LEFT JOIN RichiestaMaterialeDettaglio ON RichiestaMaterialeDettaglio.idRichiestaMaterialeDettaglio = "
									+ "FileListaMateriale.idRichiestaMaterialeDettaglio where idAssApprovigionamentoOrdiniPrevDett='"
									+ idAssApprovigionamento
									+ "' OR idAssDistintaBaseOrdiniPrevDett ='"
									+ idAssDistintaBase + "' order by idFile", null));
		} else {
			// Non-PDF files come first, ordered by idFile, then PDFs ordered by name, so PDFs
			// always follow images. Rows with daCancellare=1 are hidden, and NULL counts as not
			// deleted.
			arrayListAllegati.addAll(myDatabaseHandler
					.eseguiQuery(
							"select * from FileAttivita where nomeFile not like '%.pdf' and idAttivita=" +
									idAttivita + " and (daCancellare=0 or daCancellare is null)" + " order by idFile",
							null));

			arrayListAllegati.addAll(myDatabaseHandler.eseguiQuery(
					"select * from FileAttivita where nomeFile  like '%.pdf' and idAttivita=" + idAttivita +
							" and (daCancellare=0 or daCancellare is null)" + " order by nomeFile", null));

		}
		myDatabaseHandler.close();
		if (baseAdapterAllegati == null) {
			baseAdapterAllegati = new BaseAdapterFileAttivita(this, arrayListAllegati, daRichiestaMateriale);
			listViewAllegati.setAdapter(baseAdapterAllegati);
		}
		baseAdapterAllegati.notifyDataSetChanged();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, which also covers coming back from the viewer, chooser and crop
		// screens.
		popolaListView();

	}

	/**
	 * If camera permission is denied, it only asks for it and does not open the chooser, so the
	 * user taps again after granting it.
	 */
	public void nuovoAllegato(View view) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			//Controllo se l'autorizzazione per la fotocamera è stata concessa
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		}  else {
			//permission has been granted.
			Intent intent = new Intent();
			// With the system gallery setting equal to 1, the main chooser target picks several
			// images. Otherwise the base intent has no action or type unless the material-request
			// branch below replaces it.
			if (Sessione.getGalleriaDiSistema() == 1) {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.setType("image/*");
			}
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


			// replace extras with the desired file adding the putExtra MediaStore.EXTRA.OUTPUT and the new URI
			// This will tell the camera to save the file at the desired location it needs permission to do this

			// we check the android version to perform a different intent action
			File photo = new File(Utility.getStorageDirectory() + File.separator + "GOL",

					"temp_img.jpg");
			if (Build.VERSION.SDK_INT >= 24) {
				// from build version 7 (24) the URI is provided through the FileProvider

				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
						this,
						"app.outlink.gol.provider",

						photo
				));
			} else {
				// we are below build 7 (24) so we can just get the URI directly from the photo
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			}

			// Material requests accept any file type, several at once, in place of the gallery
			// intent.
			if (daRichiestaMateriale) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			Intent multipleImagesPickerIntent = new Intent(
					AllegatiAttivitaActivity.this,
					MultipleImagesPicker.class
			);
			multipleImagesPickerIntent.putExtra("maxImages", 100);
			multipleImagesPickerIntent.putExtra("minImages", 1);
			// Besides the main intent, the chooser offers the camera and the in-app picker (1 to
			// 100 images); all of them return with request code 1.
			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.seleziona_icona));
			chooserIntent.putExtra(
					Intent.EXTRA_INITIAL_INTENTS,
					new Parcelable[]{cameraIntent, multipleImagesPickerIntent}
			);
			startActivityForResult(chooserIntent, 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroid = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Read once on the main thread; the background task below captures it.
		boolean formatoJPG = Utility.isFormatoJPGAllegatiAbilitato(this);
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				File photo = new File(Utility.getStorageDirectory() + File.separator + "GOL",
						"temp_img.jpg");
				// A URI, clip data or an "imageData" list means files were picked; a camera
				// capture that returns no data falls through to the crop branch. In
				// material-request mode any non-null result goes to the task, even one carrying
				// none of these, and in that case nothing is inserted.
				if(data != null && (data.getData() != null || data.getClipData() != null || data.getSerializableExtra("imageData") != null || daRichiestaMateriale)) {
					//Aggiungo spinner di sistema per caricare immagini
					new AsyncTask<Intent, Integer, Void>() {

						ProgressDialog pd = null;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// Indeterminate and not cancelable, so the user waits until every file
							// has been handled.
							pd = ProgressDialog.show(AllegatiAttivitaActivity.this, "",
									getString(R.string.ridimensionamento_file), true, false);
						}

						@Override
						protected Void doInBackground(final Intent... params) {
							// Clip data is checked first, so when a result has both clip items and
							// a single URI, the clip items are used. A failing item is skipped and
							// the rest are still inserted.
							if (params[0].getClipData() != null) {
								ClipData clipData = params[0].getClipData();
								for (int i = 0; i < clipData.getItemCount(); i++) {
									Uri uri = clipData.getItemAt(i).getUri();
									try {
										// Progress is zero-based: with 3 files the dialog shows "0
										// di 3" for the first one.
										publishProgress(new Integer(i),
												new Integer(clipData.getItemCount()));
										_insertAllegato("", uri, formatoJPG);
									}
									catch(Exception Ex) { }
								}
							}
							else if (params[0].getSerializableExtra("imageData") != null) {
								ArrayList<Uri> uris = (ArrayList<Uri>) params[0].getSerializableExtra("imageData");
								if (uris != null) {
									for (int i = 0; i < uris.size(); i++)
										try {
											publishProgress(new Integer(i), new Integer(uris.size()));
											Uri uri = uris.get(i);
											_insertAllegato("", uri, formatoJPG);
										}
										catch(Exception Ex) { }
								}
							}
							else if (params[0].getData() != null) {
								try {
									_insertAllegato("", params[0].getData(), formatoJPG);
								}
								catch(Exception Ex) { }
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void param) {
							super.onPostExecute(param);
							// Dismissing is skipped once the activity is destroyed; popolaListView
							// still runs.
							if (!destroid)
							{
								pd.dismiss();

							}
							popolaListView();
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							super.onProgressUpdate(values);
							// The count is appended straight after the base message, giving, for
							// example, "...1 di 3".
							pd.setMessage(getString(R.string.ridimensionamento_file) + values[0] + " di " + values[1]);
						}
					}.execute(data);
				}
				else {
					//foto scattata
					Intent crop = new Intent(this, CropImage.class);

					try {
						// EXIF is taken from the uncropped capture, and _insertAllegato uses it
						// for the position of the cropped file.
						exifTemp = new ExifInterface(photo.getPath());
					}
					catch(IOException Ex) {
						Ex.printStackTrace();
					}

					Uri uriToSave = Uri.fromFile(
							new File(Utility.getStorageDirectory() + File.separator + "GOL",
									"temp_img.jpg"));


					// The crop screen gets the same temp file both as "image-path" and as its data
					// URI.
					crop.putExtra("image-path", photo.getPath());

					crop.setData(uriToSave);
					crop.putExtra("scale", true);
					crop.putExtra("aspectX", 0);
					crop.putExtra("aspectY", 0);
					crop.putExtra("max-size", 2048);
					try {
						// The crop result comes back with request code 2.
						startActivityForResult(crop, 2);
					}
					catch (Exception Ex) {
						Ex.printStackTrace();

					}
				}
			}
		}
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// The crop screen returns the saved file path in "image-path"; if there is none,
				// nothing is inserted.
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}

				// Unlike request code 1, this single insert runs on the main thread, and the list
				// is reloaded straight after it.
				_insertAllegato(path, null, formatoJPG);
				popolaListView();

			}
		}

		// Stores a position returned by another screen on the FileAttivita row whose idFile equals
		// ID_FILE; LAT and LON default to 0 when absent.
		if (requestCode == 10) {

			if (resultCode == Activity.RESULT_OK && data != null) {
				double latitudine = data.getDoubleExtra("LAT", 0);
				double longitudine = data.getDoubleExtra("LON", 0);
				String idFile = data.getStringExtra("ID_FILE");
				if (idFile != null) {
					DatabaseHandler databaseHandler = new DatabaseHandler(this);
					ContentValues cvDaSaltare = new ContentValues();
					cvDaSaltare.put("latitudine", latitudine);
					cvDaSaltare.put("longitudine", longitudine);
					ContentValues cvClause = new ContentValues();
					cvClause.put("idFile", idFile);
	
					databaseHandler.update(new FileAttivita(), cvDaSaltare, cvClause);
					databaseHandler.close();
					popolaListView();
				}
			}

		}
		if (requestCode == 999) {
			// The temp folder is deleted only when a positive id was remembered. The list is then
			// just redrawn, not reloaded from the database.
			if (idFileAttivita > 0)
				Utility.deleteFolder(new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator
						+ "temp" + File.separator + idFileAttivita));
			listViewAllegati.invalidate();
			baseAdapterAllegati.notifyDataSetChanged();

		}

	}


	/**
	 * Creates one attachment from either a URI (a picked file) or a local path (a cropped photo).
	 * Images are downsampled and rotated into a Bitmap; if no bitmap results but a URI exists, the
	 * raw content is saved instead. It inserts a FileAttivita row unless daRichiestaMateriale is
	 * set, in which case it inserts a FileListaMateriale row. It runs on the background thread for
	 * request code 1.
	 */
	private void _insertAllegato(String path, Uri uri, boolean formatoJPG) {
		Bitmap bitmap = null;
		float latitudine = 0;
		float longitudine = 0;
		String dataAcquisizione = "";
		Date date = new Date();
		SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		formatoData.format(date);
		// The capture time starts as the current time in dd/MM/yyyy HH:mm:ss and is replaced by
		// the EXIF DATA value when one is found.
		dataAcquisizione = formatoData.format(date);
		String nomeOriginale = "";

		if (uri != null) {
			nomeOriginale = getFileName(uri);
			allegato = true;
			try {
				// EXIF is read only on API 24 and above, from its own stream, which is closed even
				// if parsing throws.
				if (Build.VERSION.SDK_INT >= 24) {
					InputStream inputStream = getContentResolver().openInputStream(
							uri);
					HashMap<String, String> hmExifTemp;
					try {
						hmExifTemp = Utility._getInfoExtra(inputStream);
					} finally {
						inputStream.close();
					}
					// A LAT or LONG value that does not parse throws into the outer catch before
					// any decoding, so the file is then saved as raw content.
					if (hmExifTemp.containsKey("LAT"))
						latitudine = Float.parseFloat(hmExifTemp.get("LAT"));
					if (hmExifTemp.containsKey("LONG"))
						longitudine = Float.parseFloat(hmExifTemp.get("LONG"));
					if (hmExifTemp.containsKey("DATA"))
						dataAcquisizione = hmExifTemp.get("DATA");

				}

				InputStream is = getContentResolver().openInputStream(uri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				is.close();
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				int densita = 1;
				//tolgo di decodificare l'immagine
				options.inJustDecodeBounds = false;
				//vedo quale lato dell'immagine è più grande
				if (imageWidth > imageHeight) {
					// The sample size is the longer side divided by 1000, using integer division.
					// For example, 4032x3024 gives 4 and decodes at about 1008x756. A value of 3
					// is rounded down to 2, because BitmapFactory uses powers of two. Sides under
					// 1000 give 0, which acts as 1, so there is no downsampling.
					densita = imageWidth / 1000;
				} else {
					densita = imageHeight / 1000;
				}
				if (densita >= 0) {
					options.inSampleSize = densita;
					is = getContentResolver().openInputStream(uri); // Reset.
					bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();
				}
				// If decoding returned null, createBitmap below throws and the catch leaves the
				// bitmap null.
				int rotazione = Utility.getImageOrientation(this, uri);
				Matrix matrix = new Matrix();
				//rotate the bitmap
				matrix.postRotate(rotazione);

				//creo l'oggetto Bitmap con la matrice
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			} catch (Exception Ex) {
				// Any failure keeps whatever bitmap was decoded so far: null before decoding,
				// unrotated after it.
				Ex.printStackTrace();
			}
		} else {
			// For the cropped photo, the position comes from exifTemp and the capture time stays
			// the current time.
			bitmap = BitmapFactory.decodeFile(path);
			if (exifTemp != null) {
				float[] latLong = new float[2];
				if (exifTemp.getLatLong(latLong)) {
					latitudine = latLong[0];
					longitudine = latLong[1];
				}

			}

		}
		if (arrayListAllegati == null) {
			arrayListAllegati = new ArrayList<ContentValues>();
		}
		// Rows go to FileAttivita whenever daRichiestaMateriale is false.
		if ((bitmap != null || uri != null) && !daRichiestaMateriale) {
			DatabaseHandler databaseHandler = new DatabaseHandler(this);
			ContentValues cvDaSaltare = new ContentValues();
			// Kept in the field, so it always holds the id of the last row inserted here.
			idFileAttivita = databaseHandler.getProssimoId(new FileAttivita());
			cvDaSaltare.put("idFile", idFileAttivita);
			cvDaSaltare.put("idAttivita", idAttivita);
			String nomeFileDaScegliere = "";
			// A decoded bitmap is saved as .jpg when the JPG format is enabled, otherwise as .png.
			// A raw copy gets .jpg only for a jpeg MIME type with that format enabled; any other
			// type, including a null one that throws in endsWith, gives .png.
			if (bitmap != null) {
				if (formatoJPG)
					nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".jpg";
				else
					nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".png";
			} else
				try {
					String mimeType = getContentResolver().getType(uri);
					if (formatoJPG && mimeType.endsWith("jpeg"))
						nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".jpg";
					else
						nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".png";
				} catch (Exception Ex) {
					nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".png";
				}
			cvDaSaltare.put("nomeFile", nomeFileDaScegliere);
			// The activity id is the prefix: activity 42 with ALL_123.jpg gives 42_ALL_123.jpg.
			// That is the name the file is saved under and the one the tap handler opens.
			cvDaSaltare.put("nomeFittizzio", cvDaSaltare.getAsInteger("idAttivita") + "_" + nomeFileDaScegliere);
			// Stored in numeric form here, whereas FileListaMateriale rows store the formatted
			// date string.
			cvDaSaltare.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
			cvDaSaltare.put("idOperatore", Sessione.getidContatto());
			cvDaSaltare.put("dataAcquisizione", dataAcquisizione);
			cvDaSaltare.put("latitudine", latitudine);
			cvDaSaltare.put("longitudine", longitudine);
			cvDaSaltare.put("nomeOriginale", nomeOriginale);
			databaseHandler.insert(new FileAttivita(), cvDaSaltare);
			databaseHandler.close();
			if (bitmap != null) {
				Utility.salvaAllegatoAttivita(bitmap,
						cvDaSaltare.getAsInteger("idAttivita") + "_" + nomeFileDaScegliere);

			}
			else
				Utility.salvaAllegatoAttivita(uri, this,
						cvDaSaltare.getAsInteger("idAttivita") + "_" + nomeFileDaScegliere);

			try {
				File fileFolder = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileAttivita" +
						File.separator + cvDaSaltare.getAsInteger("idAttivita"));
			} catch (Exception Ex) {
			}
		} else if ((bitmap != null || uri != null) && (daRichiestaMateriale || daListaMateriale)) {
			DatabaseHandler databaseHandler = new DatabaseHandler(this);
			ContentValues cvDaSaltare = new ContentValues();
			idFileRichiesta = databaseHandler.getProssimoId(new FileListaMateriale());
			cvDaSaltare.put("idFile", idFileRichiesta);
			cvDaSaltare.put("idRichiestaMaterialeDettaglio", idRichiestaMaterialeDettaglio);
			String nomeFileDaScegliere = "";
			if (bitmap != null) {
				if (formatoJPG)
					nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".jpg";
				else
					nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".png";
			} else {
				// Inside the try, jpeg with the JPG format enabled gives .jpg, pdf gives .pdf, and
				// anything else gives the MIME subtype, so text/plain becomes .plain.
				String mimeType = getContentResolver().getType(uri);
				try {
					if (formatoJPG && mimeType.endsWith("jpeg"))
						nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".jpg";
					else if (mimeType.endsWith("pdf"))
						nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + ".pdf";
					else
						nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + "."+mimeType.substring(mimeType.lastIndexOf('/') + 1);
				} catch (Exception Ex) {
					nomeFileDaScegliere = "ALL_" + System.currentTimeMillis() + "."+mimeType;

				}
			}

			cvDaSaltare.put("nomeFile", nomeFileDaScegliere);
			// The prefix here is the new idFile, but the save call below gets the bare name, which
			// is the nomeFile that apriCaricati and deletion use for the local path.
			cvDaSaltare.put("nomeFittizzio", cvDaSaltare.getAsInteger("idFile") + "_" + nomeFileDaScegliere);
			cvDaSaltare.put("DataModifica", (String) null);
			cvDaSaltare.put("DataInserimento", formatoData.format(date));
			cvDaSaltare.put("idOperatore", Sessione.getidContatto());
			cvDaSaltare.put("dataAcquisizione", dataAcquisizione);
			cvDaSaltare.put("latitudine", latitudine);
			cvDaSaltare.put("longitudine", longitudine);
			cvDaSaltare.put("nomeOriginale", nomeOriginale);
			cvDaSaltare.put("daSincronizzare", 1);
			// Uses the same 999 default as popolaListView, so the new row matches the reload
			// query.
			int posizioneDettaglio = getIntent().getIntExtra("posizione", 999);
			cvDaSaltare.put("assPosizioneDettaglio", posizioneDettaglio);
			allegato = true;
			databaseHandler.insert(new FileListaMateriale(), cvDaSaltare);
			databaseHandler.close();
			if (bitmap != null)
				Utility.salvaAllegatoRichiestaMateriale(bitmap, nomeFileDaScegliere);
			else
				Utility.salvaAllegatoRichiestaMateriale(uri, this, nomeFileDaScegliere);
			try {
				File fileFolder = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator +
						"FileListaMateriale" + File.separator + cvDaSaltare.getAsInteger("idRichiestaMaterialeDettaglio"));
			} catch (Exception Ex) {
			}
		}
	}

	/**
	 * For content: URIs it uses the provider's display name. Otherwise, or when the provider gives
	 * none, it uses the last path segment, so /storage/x/IMG_1.jpg gives IMG_1.jpg.
	 */
	private String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}
	/**
	 * Always finishes with RESULT_CANCELED. The caller gets idAttivita when it is non-zero and, in
	 * material-request mode, the original position (defaulting to 0 here, not 999) as "position",
	 * plus whether anything was attached.
	 */
	public void chiudi(View view) {
		Intent intent = new Intent();
		int idAttivita = getIntent().getIntExtra("idAttivita", 0);
		if (idAttivita != 0)
			intent.putExtra("idAttivita", idAttivita);
		if (daRichiestaMateriale) {
			intent.putExtra("position", getIntent().getIntExtra("posizione", 0));
			intent.putExtra("allegato", allegato);
		}
		setResult(Activity.RESULT_CANCELED, intent);
		allegato = false;
		finish();
	}

	public boolean isSelezioneAttiva() {
		return selezioneAttiva;
	}

	public void setSelezioneAttiva(boolean selezioneAttiva) {
		this.selezioneAttiva = selezioneAttiva;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode and only then closes the screen.
		if (isSelezioneAttiva())
			attivaSelezione(false);
		else
			super.onBackPressed();
	}

	/**
	 * Shows or hides the selection toolbar; turning it off removes every SEL mark. It relies on
	 * baseAdapterAllegati, which the first popolaListView call sets.
	 */
	private void attivaSelezione(boolean b) {
		this.selezioneAttiva = b;
		if (b) {
			findViewById(R.id.opzioniselezione).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.opzioniselezione).setVisibility(View.GONE);
			for (int i = 0; i < arrayListAllegati.size(); i++) {
				arrayListAllegati.get(i).remove("SEL");
			}
		}
		listViewAllegati.invalidate();
		baseAdapterAllegati.notifyDataSetChanged();
	}

	/**
	 * Marks every row; the remove before put keeps a single SEL value per row.
	 */
	public void selezionaTutto(View v) {
		for (int i = 0; i < arrayListAllegati.size(); i++) {
			arrayListAllegati.get(i).remove("SEL");
			arrayListAllegati.get(i).put("SEL", "1");
		}
		listViewAllegati.invalidate();
		baseAdapterAllegati.notifyDataSetChanged();
	}

	/**
	 * After confirmation, handles each row marked SEL. In activity mode, an unsynced row (negative
	 * idFile) is deleted together with its file. A synced row is only flagged daCancellare and
	 * daSincronizzare, which popolaListView's filter then hides.
	 */
	public void eliminaSelezionati(View v) {
		Utility.mostraConfermaCancellazioneDialog(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int pos) {
				if (pos == Dialog.BUTTON_POSITIVE) {
					// cv is reused as the where clause for every selected row, and its idFile is
					// overwritten on each pass.
					ContentValues cv = new ContentValues();
					DatabaseHandler dh = new DatabaseHandler(AllegatiAttivitaActivity.this);
					for (int i = 0; i < arrayListAllegati.size(); i++) {
						ContentValues cvTemp = arrayListAllegati.get(i);
						if (cvTemp.containsKey("SEL")) {
							cv.put("idFile", cvTemp.getAsInteger("idFile"));
							if (daRichiestaMateriale || daListaMateriale) {
								// The list shows FileListaMateriale rows. Only those not sent yet (negative
								// id) go, with their file; no deletion of a sent one reaches the server.
								if (cvTemp.getAsInteger("idFile") < 0) {
									dh.delete(new FileListaMateriale().getNomeTabella(), cv);
									new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileListaMateriale"
											+ File.separator + cvTemp.getAsString("nomeFile")).delete();
								}
							} else if (cvTemp.getAsInteger("idFile") < 0) {
								dh.delete(new FileAttivita().getNomeTabella(), cv);
								Utility.eliminaFile(cvTemp.getAsString("nomeFittizzio"));
							} else {
								ContentValues cvCancellato = new ContentValues();
								cvCancellato.put("daSincronizzare", 1);
								cvCancellato.put("daCancellare", 1);
								dh.update(new FileAttivita(), cvCancellato, cv);
							}
						}
					}
					dh.close();
					// Selection is turned off before the reload; the reload then fetches fresh
					// rows, so no stale SEL marks remain.
					attivaSelezione(false);
					popolaListView();
				}
			}
		});
	}

	public void indietro(View v) {
		attivaSelezione(false);
	}

	/**
	 * Opens a locally stored material-list file. .zpl files go to stampaFile, which requires
	 * context to be this activity. Known extensions get an explicit MIME type, and if no app can
	 * open the file a warning is shown.
	 */
	public void apriCaricati(String path, Context context) {
		File file = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileListaMateriale" +
				File.separator + path);
		String filePath = file.getPath();
		if (filePath.startsWith("ERR|") || filePath.toLowerCase().endsWith(".zpl")) {
			if (filePath.toLowerCase().endsWith(".zpl"))
				((AllegatiAttivitaActivity) context).stampaFile(filePath);
			else
				Utility.mostraDialog("", context.getString(R.string.errore_download_file) + ": "+filePath, context, context.getString(R.string.ok));
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			boolean trovato = false;
			// The checks ignore case, so "A.PDF" opens as a PDF.
			if (filePath.toLowerCase().endsWith(".pdf")) {
				intent.setDataAndType(getUriForFile(context, new File(filePath)),
						"application/pdf");
				trovato = true;
			}
			if (filePath.toLowerCase().endsWith(".txt")) {
				intent.setDataAndType(getUriForFile(context, new File(filePath)),
						"text/plain");
				trovato = true;
			}
			if (filePath.toLowerCase().endsWith(".png") || filePath.toLowerCase().endsWith(".jpg")
					|| filePath.toLowerCase().endsWith(".gif")
					|| filePath.toLowerCase().endsWith(".jpeg")) {
				intent.setDataAndType(getUriForFile(context, new File(filePath)),
						"image/*");
				trovato = true;
			}
			try {
				// No MIME type is set for other extensions; only the URI is passed.
				if (!trovato)
					intent.setData(getUriForFile(context, new File(filePath)));
				context.startActivity(intent);
			} catch (Exception Ex) {
				Utility.mostraDialog(context.getString(R.string.attenzione),
						context.getString(R.string.avviso_applicazione_non_disp),
						context, "OK");
			}
		}
	}
	public static Uri getUriForFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(context, "app.outlink.gol.provider", file);
		} else
			return Uri.fromFile(file);
	}

}
