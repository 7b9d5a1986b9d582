/*
 * Shows one subject's map image with the subject's child elements placed on it, a menu of products
 * that can be added to the map, and a popup for hiding categories and subcategories. onCreate
 * reads the intent extras, then an AsyncTask loads the map record, the category list and the image
 * off the main thread; its onPostExecute installs the image, builds the map elements and then the
 * menu, whose text watchers reload subcategories and menu items. Both loaders end in
 * _aggiornaVisibilitaElementi, which reads the shared categorieVisibili flags and the
 * articoliVisibilitaSelezionati exceptions. Clicks on menu items start an insertion, and clicks on
 * map elements open an action dialog; edits come back through onActivityResult with request codes
 * 1 and 2. Accelerometer and magnetometer readings rotate a compass image, with listeners
 * registered in onResume and removed in onPause.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterFinestraNascondiCategorie;
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import app.outlink.gol.tables.SottocategoriaProdotti;
import app.outlink.gol.views.FrameLayoutMappa;
import app.outlink.gol.views.GOLElementoMappa;
import app.outlink.gol.views.GOLElementoMenu;
import app.outlink.gol.views.GOLSplitPaneLayout;

import com.caverock.androidsvg.SVG;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One onClick serves both menu items (GOLElementoMenu) and map elements (GOLElementoMappa), and
 * onLongClick toggles per-product visibility exceptions for menu items. The sensor callbacks drive
 * the compass.
 */
public class MappaActivity extends GOLActivity implements View.OnClickListener,
		SensorEventListener, View.OnLongClickListener {

	/**
	 * Used in _caricaElementiSoggetto to size elements when the map has a real width in metres.
	 * For example, a 2000 px wide image and metriMappa 50 give 2000*60/(68*50) = 35 px per
	 * element.
	 */
	public static final int LARGHEZZA_METRO_PX = 68;
	private GOLSplitPaneLayout split = null;
	private FrameLayout menu = null;
	private GestureImageView img = null;
	/**
	 * Subject whose map is shown, taken from the "idSoggetto" extra; 0 skips the synchronous flag
	 * query in onCreate.
	 */
	private int idSoggetto = 0;
	private TextView spinnerCategorie = null;
	private TextView spinnerSottoCategorie = null;
	private ImageButton buttonDrag = null;
	private ImageButton buttonImpostazioni = null;
	private GridLayout linearElementi = null;
	/**
	 * Toggled by abilitaSpostamenti and forwarded to the map container; it starts false, so
	 * elements are not draggable until the user or an insertion enables it.
	 */
	private boolean spostamentiAbilitati = false;
	/**
	 * 0 means "all categories", the first entry of the selection dialog; any other value adds an
	 * idCategoria filter in _caricaElementiMenu.
	 */
	private int idCategoriaSelezionata = 0;
	/**
	 * 0 means "all subcategories"; it is reset to 0 by _caricaSottoCategorie each time the
	 * category changes.
	 */
	private int idSottoCategoriaSelezionata = 0;
	private boolean mostraAvviso = true;
	/**
	 * Set just before _caricaElementiSoggetto reloads after an edit so that the matching element
	 * comes back selected, then put back to 0.
	 */
	private int idSelezionato = 0;
	/**
	 * True while an insertion started from the menu is pending, so the result handler knows to
	 * collapse the menu, enable dragging and reload the product list.
	 */
	private boolean inInserimento = false;
	/**
	 * Map width in metres from the subject record; 0 keeps the default 60 px element size and the
	 * default zoom limit.
	 */
	float metriMappa = 0.0f;
	/**
	 * Element to select, zoom to and centre on at the first load; it is cleared to 0 once matched,
	 * so later reloads do not move the view again.
	 */
	private int idSoggettoPartenza = 0;
	private int scalaturaIniziale = 1;

	ArrayList<ContentValues> arrayListCategorie = null;
	ArrayList<ContentValues> arrayListSottoCategorie = null;

	/**
	 * The spinner labels are kept here because _initMenu inflates new views on rotation and must
	 * restore the chosen texts.
	 */
	private String testoCategoria = "";
	private String testoSottoCategoria = "";

	/**
	 * Parent of the shown subject, read from its record in the background task; eseguiAggiunta
	 * refuses to add elements while it is 0.
	 */
	private int idSoggettoPadre = 0;

	private ImageView imageBussola;

	private SensorManager mSensorManager;

	/**
	 * Latest accelerometer and magnetometer readings; the compass is computed only once both have
	 * arrived.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	/**
	 * Last applied compass rotation in degrees; updates smaller than 4 degrees away from it are
	 * ignored.
	 */
	private float currentDegree = 0f;
	/**
	 * Menu cell size computed by _calcolaLarghezzaElementoMenu: the width is used in portrait and
	 * the height in landscape, and only the one for the current orientation is refreshed.
	 */
	private int larghezzaElemento = 0;
	private int altezzaElemento = 0;

	/**
	 * Positions of the entries in the element action dialog built in onClick; each constant is
	 * both the array index and the value compared against which.
	 */
	private static int ACTION_VISUALIZZA_ALBERO = 0;
	private static int ACTION_MODIFICA = 1;
	private static int ACTION_ATTIVITA = 2;
	private static int ACTION_ALLEGATI = 3;
	private static int ACTION_NUOVO_RAPPORTINO = 4;
	private static int ACTION_ELIMINA = 5;

	private static int ACTION_APRI_SOTTOMAPPA = 6;
	private FrameLayout finestraFiltroCategorie = null;
	private ListView listaCategorie = null;
	private BaseAdapterFinestraNascondiCategorie adapterFinestraNascondiCategorie = null;
	// lista a cui si aggiungono tutte le categorie e sottocategorie presenti
	// nel soggetto attuale: sara' la lista usata dall'adapter per rendere le
	// singole righe della lista
	private ArrayList<ContentValues> categorieVisibili = null;
	/**
	 * Product ids long-pressed in the menu; a product in this list has its category visibility
	 * rule inverted in _aggiornaVisibilitaElementi.
	 */
	private ArrayList<Integer> articoliVisibilitaSelezionati = null;
	// se e' true, ritorniamo l'idSoggetto che l'utente ha cliccato come
	// risultato di questa Activity
	private boolean selezionaSoggettoPerAttivita = false;
	/**
	 * Ratio of the resized bitmap width to the original width, handed to each GOLElementoMappa; it
	 * stays 1 for SVG maps and for images that were not shrunk.
	 */
	private float rapportoResize = 1.0f;

	/**
	 * Read from vediAncheProdottiSottonodi; when true, the map, menu and filter queries cover the
	 * subject plus the ids from prendiSoggettiRicorsivoSenzaMappa instead of only its direct
	 * children.
	 */
	private boolean vediProdSottonodi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the category filter rows survive recreation; every other field is rebuilt from the
		// intent and the database.
		if (savedInstanceState != null) {
			// ripristino dello stato salvato in onSaveInstanceState
			if (savedInstanceState.containsKey("CATEGORIE_VISIBILI"))
				this.categorieVisibili = savedInstanceState
						.getParcelableArrayList("CATEGORIE_VISIBILI");
			else
				categorieVisibili = new ArrayList<ContentValues>();
		} else
			categorieVisibili = new ArrayList<ContentValues>();

		setContentView(R.layout.activity_mappa);
		articoliVisibilitaSelezionati = new ArrayList<Integer>();
		split = (GOLSplitPaneLayout) findViewById(R.id.split);
		// The split pane stays hidden, with the progress bar shown, until onPostExecute has an
		// image to display.
		split.setVisibility(View.GONE);

		menu = (FrameLayout) findViewById(R.id.menu);

		img = (GestureImageView) findViewById(R.id.imageView1);

		this.idSoggetto = getIntent().getIntExtra("idSoggetto", 0);
		this.idSoggettoPartenza = getIntent().getIntExtra("idSoggettoPartenza",
				0);

		// In selection mode, tapping a map element returns its id to the caller instead of opening
		// the action dialog.
		selezionaSoggettoPerAttivita = getIntent().getBooleanExtra(
				"SELEZIONA", false);

		imageBussola = (ImageView) findViewById(R.id.image_bussola);

		finestraFiltroCategorie = (FrameLayout) findViewById(R.id.popupFiltroCategorie);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// This flag is read on the main thread before the task starts because onPostExecute,
		// through _caricaElementiSoggetto and _initMenu, needs it; a missing record leaves it
		// false.
		if (this.idSoggetto != 0) {
			DatabaseHandler h = new DatabaseHandler(this);
			ContentValues cbb = h
					.getRecord("select COALESCE(vediAncheProdottiSottonodi,0) as val from ScadenziarioSoggetti where idSoggetto = "
							+ this.idSoggetto);
			if (cbb != null)
				this.vediProdSottonodi = cbb.getAsInteger("val") == 1 ? true
						: false;
			else
				this.vediProdSottonodi = false;
			h.close();
		}

		// Loads the record and the image off the main thread; the result is an Object because it
		// can be either a Bitmap or a PictureDrawable.
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {

				DatabaseHandler h = new DatabaseHandler(MappaActivity.this);
				ContentValues file = h
						.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="
								+ MappaActivity.this.idSoggetto);
				// The category list is filled here and read later by the category spinner dialog,
				// which is only reachable after onPostExecute has built the menu.
				MappaActivity.this.arrayListCategorie = h.eseguiSelect(
						new CategoriaProdotti(), null, null);
				h.close();

				Object risultato = null;
				PictureDrawable drawable = null;
				// A record without nomeMappa, or a missing file, falls through to the white
				// background below; metriMappa and idSoggettoPadre are then left at 0.
				if (file != null && file.getAsString("nomeMappa") != null) {

					MappaActivity.this.idSoggettoPadre = file
							.getAsInteger("idSoggettoPadre");

					if (file.get("metriMappa") != null)
						MappaActivity.this.metriMappa = file
								.getAsFloat("metriMappa");

					String nomeFile = file.getAsString("nomeMappa");

					File imgFile = new File(
							ScadenziarioSoggetti.CARTELLA_MAPPE
									+ File.separator + nomeFile);
					if (imgFile.exists()) {

						// SVG maps are rendered once into a Picture; if parsing throws, drawable
						// stays null and the white background is used.
						if (nomeFile.endsWith(".svg")) {
							FileInputStream inputStream = null;
							try {

								inputStream = new FileInputStream(imgFile);
								SVG svg = SVG.getFromInputStream(inputStream);
								Picture picture = svg.renderToPicture();
								drawable = new PictureDrawable(picture);

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}

						} else {
							Bitmap bitmap = BitmapFactory
									.decodeFile(ScadenziarioSoggetti.CARTELLA_MAPPE
											+ File.separator + nomeFile);

							// Bitmaps are shrunk only when a side exceeds 2048 and the session
							// setting is 1. For example, a 4096x3072 image becomes 2048x1536, so
							// rapportoResize = 2048/4096 = 0.5.
							if (bitmap != null
									&& (bitmap.getWidth() > 2048 || bitmap
											.getHeight() > 2048)
									&& Sessione.getRidimensionaImmagini() == 1) {
								int larghezzaVecchiaMappa = bitmap.getWidth();
								bitmap = getResizedBitmap(bitmap, 2048);
								try {
									MappaActivity.this.rapportoResize = (float) bitmap
											.getWidth()
											/ larghezzaVecchiaMappa;
								} catch (Exception e) {
									MappaActivity.this.rapportoResize = 1;
								}
							}

							risultato = bitmap;

						}

					}
				}

				// senza mappa si usa uno sfondo bianco
				if (risultato == null && drawable == null) {
					risultato = BitmapFactory.decodeResource(getResources(),
							R.drawable.mappa_bianca);
				}
				// A Bitmap (the decoded map or the white fallback) takes priority; otherwise the
				// SVG drawable is returned.
				return risultato != null ? risultato : drawable;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				findViewById(R.id.progressBar).setVisibility(View.GONE);

				split.setVisibility(View.VISIBLE);
				// The splitter's minimum is the height of one double field plus one single field,
				// and the pane opens at that minimum.
				split.setmSplitterMinPosition(getResources()
						.getDimensionPixelSize(R.dimen.altezza_campo_doppia)
						+ getResources().getDimensionPixelSize(
								R.dimen.altezza_campo));
				split.setSplitterPosition(split.getmSplitterMinPosition());
				// Bitmaps are drawn on a hardware layer, while the PictureDrawable gets a software
				// layer because older hardware-accelerated canvases cannot draw a Picture.
				if (result instanceof Bitmap) {
					img.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					img.setImageBitmap((Bitmap) result);
				}

				if (result instanceof Drawable) {
					img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					img.setImageDrawable((Drawable) result);
				}

				// The container must be attached before _caricaElementiSoggetto, which adds the
				// elements to it and reads image sizes through img.
				img.setContenitore((FrameLayoutMappa) findViewById(R.id.contenitore));
				_caricaElementiSoggetto();

				// i punti vengono impostati in ritardo, quindi si ridisegna
				// il frame layout della mappa
				img.postDelayed(new Runnable() {

					@Override
					public void run() {

						img.getContenitore().invalidate();
						img.getContenitore().requestLayout();
					}
				}, 500);

				// These texts must be set before _initMenu, which writes them into the spinners
				// and so fires the watchers that load the subcategories and the menu.
				testoCategoria = getString(R.string.tutte_le_categorie);
				testoSottoCategoria = getString(R.string.tutte_le_sotto_categorie);
				_initMenu();
				// spostiamo gli elementi fuori mappa in alto a sinistra in
				// modo che si riescano a spostare
				_controllaElementiFuoriMappa();
			}

		}.execute();

	}

	/**
	 * Scales so that the longer side becomes maxSize while keeping the aspect ratio; a square
	 * image takes the else branch and becomes maxSize on both sides. For example, 1000x3000 gives
	 * a ratio of 0.333, so the result is 682x2048; smaller images would be enlarged, but the only
	 * caller passes images larger than 2048.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float) width / (float) height;
		if (bitmapRatio > 1) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/**
	 * Finds elements whose left or top margin lies within 5 px of, or beyond, the image's right or
	 * bottom edge, and asks the user whether to move them back onto the map.
	 */
	private void _controllaElementiFuoriMappa() {

		final int larghezzaMappa = this.img.getImageWidth();
		final int altezzaMappa = this.img.getImageHeight();

		ArrayList<GOLElementoMappa> listaeee = this.img.getContenitore()
				.getElementi();
		if (listaeee != null) {
			final ArrayList<GOLElementoMappa> elementiFuoriMappa = new ArrayList<GOLElementoMappa>();
			for (int i = 0; i < listaeee.size(); i++) {

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listaeee
						.get(i).getLayoutParams();

				// The 5 px margin treats an element sitting on the last pixels of the edge as
				// outside too.
				if (params.leftMargin > larghezzaMappa - 5
						|| params.topMargin > altezzaMappa - 5) {
					elementiFuoriMappa.add(listaeee.get(i));
				}

			}

			if (elementiFuoriMappa.size() > 0) {
				Utility.mostraConfermaDialog(this,
						getString(R.string.attenzione), getString(
								R.string.elementi_fori_mappa, new String[] { ""
										+ elementiFuoriMappa.size() }),
						getString(R.string.si), getString(R.string.no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									for (int k = 0; k < elementiFuoriMappa
											.size(); k++) {
										FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) elementiFuoriMappa
												.get(k).getLayoutParams();
										// Moved elements are spread along a diagonal so they do
										// not overlap: element 0 goes to (5,5), element 1 to
										// (10,10), and so on.
										params.leftMargin = params.topMargin = (k * 5) + 5;
										elementiFuoriMappa.get(k)
												.setLayoutParams(params);
									}
								}

							}
						});
			}

		}

	}

	/**
	 * Called only for configuration changes the activity declares it handles itself; the menu is
	 * rebuilt because portrait and landscape use different layouts.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this._initMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer is always registered, but without a magnetometer the compass container
		// is hidden, since no heading can be computed.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_UI);
		} else
			findViewById(R.id.image_bussola_container)
					.setVisibility(View.GONE);

	}

	/**
	 * Inflates the layout for the current orientation and refetches every menu view, because
	 * removeAllViews discards the previous ones, including their listeners and text.
	 */
	private void _initMenu() {
		menu.removeAllViews();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			View menuVertical = View.inflate(this,
					R.layout.menu_mappa_vertical, null);
			this.menu.addView(menuVertical);

			if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)
				findViewById(R.id.image_bussola_container).setVisibility(
						View.VISIBLE);

		} else {
			View menuHorizontal = View.inflate(this,
					R.layout.menu_mappa_horizontal, null);
			this.menu.addView(menuHorizontal);
			findViewById(R.id.image_bussola_container).setVisibility(View.GONE);
			// In landscape the splitter is placed at 7 percent of the pane.
			split.setSplitterPositionPercent(0.07f);
		}
		this.spinnerCategorie = (TextView) menu
				.findViewById(R.id.spinnerCategorie);
		this.spinnerSottoCategorie = (TextView) menu
				.findViewById(R.id.spinnerSottoCategorie);
		this.buttonDrag = (ImageButton) menu
				.findViewById(R.id.button_drag_si_no);
		this.buttonImpostazioni = (ImageButton) menu
				.findViewById(R.id.buttonAzioni);

		this.linearElementi = (GridLayout) menu
				.findViewById(R.id.linearElementi);

		this._calcolaLarghezzaElementoMenu();

		// Users without permission to modify subjects lose the add, drag and actions buttons, and
		// the spinner branch below hides the filters too, so the menu stays empty.
		if (!Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()) {
			Button buttonAggiungiElementi = (Button) menu
					.findViewById(R.id.buttonAggiungiElementi);
			if (buttonAggiungiElementi != null)
				buttonAggiungiElementi.setVisibility(View.GONE);

			this.buttonDrag.setVisibility(View.GONE);
			this.buttonImpostazioni.setVisibility(View.GONE);
		}

		if (Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()) {
			this.spinnerCategorie.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Index 0 is "all categories", so a dialog choice of which maps to
					// arrayListCategorie.get(which - 1).
					String[] items = new String[MappaActivity.this.arrayListCategorie
							.size() + 1];
					items[0] = MappaActivity.this
							.getString(R.string.tutte_le_categorie);
					final String[] arrayDaPassare = items;
					for (int i = 0; i < MappaActivity.this.arrayListCategorie
							.size(); i++) {
						items[i + 1] = MappaActivity.this.arrayListCategorie
								.get(i).getAsString("CategoriaProdotti");
					}

					Utility.mostraSelezioneDialog("", items,
							MappaActivity.this, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (which == 0)
										MappaActivity.this.idCategoriaSelezionata = 0;
									else
										MappaActivity.this.idCategoriaSelezionata = MappaActivity.this.arrayListCategorie
												.get(which - 1)
												.getAsInteger(
														CategoriaProdotti.idCategoriaProdotti);

									MappaActivity.this.spinnerCategorie
											.setText(arrayDaPassare[which]);
									MappaActivity.this.testoCategoria = arrayDaPassare[which];

								}
							});

				}

			});

			// Changing the category text reloads the subcategory list, which resets the
			// subcategory to "all", and then the menu products.
			this.spinnerCategorie.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					MappaActivity.this._caricaSottoCategorie();
					MappaActivity.this._caricaElementiMenu();

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// Setting the restored text fires the watcher just added, which fills the subcategory
			// list and the menu for the first time; the subcategory watcher does not exist yet at
			// this point.
			this.spinnerCategorie.setText(this.testoCategoria);

			this.spinnerSottoCategorie.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String[] items = new String[MappaActivity.this.arrayListSottoCategorie
							.size() + 1];
					items[0] = MappaActivity.this
							.getString(R.string.tutte_le_sotto_categorie);
					for (int i = 0; i < MappaActivity.this.arrayListSottoCategorie
							.size(); i++) {
						items[i + 1] = MappaActivity.this.arrayListSottoCategorie
								.get(i)
								.getAsString("SottocategoriaProdotti");
					}
					final String[] arrayDaPassare = items;
					Utility.mostraSelezioneDialog("", items,
							MappaActivity.this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (which == 0)
										MappaActivity.this.idSottoCategoriaSelezionata = 0;
									else
										MappaActivity.this.idSottoCategoriaSelezionata = MappaActivity.this.arrayListSottoCategorie
												.get(which - 1)
												.getAsInteger(
														SottocategoriaProdotti.idSottocategoriaProdotti);

									MappaActivity.this.spinnerSottoCategorie
											.setText(arrayDaPassare[which]);
									MappaActivity.this.testoSottoCategoria = arrayDaPassare[which];

								}
							});

				}
			});

			// Once this watcher exists, the setText in _caricaSottoCategorie also fires it, so a
			// category change reloads the menu from both watchers.
			this.spinnerSottoCategorie.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					MappaActivity.this._caricaElementiMenu();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			this.spinnerCategorie.setVisibility(View.GONE);
			this.spinnerSottoCategorie.setVisibility(View.GONE);
		}

	}

	/**
	 * Resets the subcategory selection to "all" and reloads the subcategories of the chosen
	 * category; with category 0 the query matches only rows whose idCategoriaProdotti is 0.
	 */
	private void _caricaSottoCategorie() {
		DatabaseHandler h = new DatabaseHandler(this);
		this.testoSottoCategoria = getString(R.string.tutte_le_sotto_categorie);
		this.idSottoCategoriaSelezionata = 0;
		this.spinnerSottoCategorie.setText(this.testoSottoCategoria);
		this.arrayListSottoCategorie = h
				.eseguiQuery("Select * from SottocategoriaProdotti where idCategoriaProdotti="
						+ this.idCategoriaSelezionata, null);
		h.close();
	}

	/**
	 * Rebuilds every map element from the database: product elements for subjects in scope that
	 * are not in state 'E', plus submap buttons when vediProdSottonodi is set, then applies the
	 * visibility filters.
	 */
	private void _caricaElementiSoggetto() {
		DatabaseHandler h = new DatabaseHandler(this);
		ArrayList<ContentValues> listaSottoMappe = new ArrayList<ContentValues>();
		String condizioni = "";
		// The IN list quotes each id and then drops the trailing ", ". For example, ids 12 and 15
		// plus the subject 7 give " idSoggetto IN ('12', '15', '7') ".
		if (vediProdSottonodi) {
			ArrayList<String> lista = Utility
					.prendiSoggettiRicorsivoSenzaMappa(this,
							String.valueOf(idSoggetto));
			lista.add(String.valueOf(this.idSoggetto));
			condizioni = " idSoggetto IN (";
			for (int i = 0; i < lista.size(); i++)
				condizioni += "'" + lista.get(i) + "', ";
			condizioni = condizioni.substring(0, condizioni.length() - 2) + ") ";

			// Subjects linked to this map through AssScadenziarioSoggettiMappe, excluding those
			// marked daCancellare, become submap buttons unless they are already in the product
			// scope; this list stays empty when vediProdSottonodi is false.
			ArrayList<ContentValues> listaTemp = h
					.eseguiQuery("select A.* from AssScadenziarioSoggettiMappe AS B inner join ScadenziarioSoggetti AS A ON A.idSoggetto = B.idSoggettoVisibile WHERE COALESCE(B.daCancellare,0) = 0 and B.idSoggettoMappa = "
							+ this.idSoggetto);

			if (listaTemp != null) {
				for (int i = 0; i < listaTemp.size(); i++) {
					if (!lista
							.contains(listaTemp.get(i).getAsString("idSoggetto")))
						listaSottoMappe.add(listaTemp.get(i));
				}
			}

			lista.clear();
		} else {
			condizioni = "idSoggettoPadre=" + this.idSoggetto;
		}

		ArrayList<ContentValues> list = h
				.eseguiQuery("Select ScadenziarioSoggetti.*,Prodotti.percorsoIcona,Prodotti.idCategoria,Prodotti.idSottocategoria from ScadenziarioSoggetti inner join Prodotti on ScadenziarioSoggetti.idProdotto=Prodotti.idProdotto WHERE "
						+ condizioni + " and (stato is null or stato<>'E')", null);
		h.close();
		this.img.getContenitore().resetElementi();
		int pixeElemento = 60;
		float scalatura = 0.0f;
		// With a known width in metres the element size follows the scale, and the zoom limit is
		// raised for tiny elements. For example, a 1000 px image over 100 m gives 60000/6800 = 8
		// px, a scalatura of 8/34 = 0.235 and a max scale of (int)(5/0.235) = 21.
		if (this.metriMappa != 0) {
			pixeElemento = (int) ((this.img.getImageWidth() * 60) / (LARGHEZZA_METRO_PX * this.metriMappa));
			// A result of 0 is raised to 1 so that scalatura, and the 1/scalatura zoom below, stay
			// nonzero.
			pixeElemento = pixeElemento == 0 ? 1 : pixeElemento;
			scalatura = pixeElemento / 34.0f;
			if (scalatura != 0 && scalatura < 1) {
				this.img.setMaxScale((int) (5 / scalatura));
			}
		}

		// per ogni record si crea il relativo elemento della mappa
		for (int i = 0; i < list.size(); i++) {
			GOLElementoMappa v = new GOLElementoMappa(this, list.get(i),
					this.rapportoResize);
			v.setPixeElemento(pixeElemento);
			v.setIcona(list.get(i).getAsString("percorsoIcona"));

			v.setOnClickListener(this);
			if (v.getIdSoggetto() == this.idSelezionato) {
				v.setSelected(true);
				this.img.getContenitore().setElementoSelezionato(v);
			}
			// The starting element is zoomed to 1/scalatura and used as the view's start point,
			// shifted by (10,7) toward its centre. Near the edge the point snaps to the image
			// size: with leftMargin 500 and an image width of 550, 550-510 = 40 < 54, so x becomes
			// 550.
			if (this.idSoggettoPartenza == v.getIdSoggetto()) {
				v.setSelected(true);
				this.img.getContenitore().setElementoSelezionato(v);
				this.idSoggettoPartenza = 0;
				if (scalatura != 0)
					this.img.setScale(1 / scalatura);

				int xprova = ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin;
				xprova += 10;

				if (this.img.getImageWidth() - xprova < 54) {
					xprova = this.img.getImageWidth();
				}

				int yprova = ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin;
				yprova += 7;

				if (this.img.getImageHeight() - yprova < 54) {
					yprova = this.img.getImageHeight();
				}

				this.img.setStartingPosition(xprova, yprova);

			}
			this.img.getContenitore().aggiungiElemento(v);
		}

		// elementi delle sottomappe
		for (int i = 0; i < listaSottoMappe.size(); i++) {
			GOLElementoMappa v = new GOLElementoMappa(this,
					listaSottoMappe.get(i), this.rapportoResize);
			v.setPixeElemento(pixeElemento);
			v.setIconaMappa();

			v.setOnClickListener(this);
			if (v.getIdSoggetto() == this.idSelezionato) {
				v.setSelected(true);
				this.img.getContenitore().setElementoSelezionato(v);
			}

			this.img.getContenitore().aggiungiElemento(v);
		}

		_aggiornaVisibilitaElementi();
	}

	/**
	 * Fills the product grid: first the products already used in scope, most recently inserted
	 * first and with their use count, then every other usable, non-suspended product
	 * alphabetically with a count of 0, both filtered by the selected category and subcategory.
	 */
	private void _caricaElementiMenu() {
		if (!Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp())
			return;

		String condizioni = "";
		if (this.idCategoriaSelezionata != 0)
			condizioni += " and idCategoria=" + this.idCategoriaSelezionata;
		if (this.idSottoCategoriaSelezionata != 0)
			condizioni += " and idSottocategoria="
					+ this.idSottoCategoriaSelezionata;

		DatabaseHandler h = new DatabaseHandler(this);

		String condizioniIdSoggetto = "";
		if (vediProdSottonodi) {
			ArrayList<String> lista = Utility
					.prendiSoggettiRicorsivoSenzaMappa(this,
							String.valueOf(idSoggetto));
			lista.add(String.valueOf(this.idSoggetto));
			condizioniIdSoggetto = " idSoggetto IN (";
			for (int i = 0; i < lista.size(); i++)
				condizioniIdSoggetto += "'" + lista.get(i) + "', ";
			condizioniIdSoggetto = condizioniIdSoggetto.substring(0,
					condizioniIdSoggetto.length() - 2)
					+ ") ";
		} else {
			condizioniIdSoggetto = "idSoggettoPadre=" + this.idSoggetto;
		}

		ArrayList<ContentValues> listaPrimoUtilizzo = h
				.eseguiQuery("Select Prodotti.idProdotto,Prodotti.Prodotto,Prodotti.percorsoIcona,Prodotti.idCategoria,Prodotti.idSottocategoria,count(*) as numeroUtilizzi,max(ScadenziarioSoggetti.dataInserimento) as dataInserimento from ScadenziarioSoggetti inner join Prodotti on ScadenziarioSoggetti.idProdotto=Prodotti.idProdotto WHERE "
						+ condizioniIdSoggetto
						+ " and (stato is null or stato<>'E') "
						+ condizioni
						+ " group by Prodotti.idProdotto,Prodotti.Prodotto,Prodotti.percorsoIcona order by dataInserimento desc",
						null);

		// Comma-separated ids of the used products, with the last comma trimmed. With no used
		// products it is empty and the clause becomes "not in ()", which SQLite accepts as
		// matching every row.
		String appoggio = "";
		for (int i = 0; i < listaPrimoUtilizzo.size(); i++) {
			appoggio += listaPrimoUtilizzo.get(i).getAsInteger("idProdotto")
					.intValue()
					+ ",";
		}
		if (appoggio.endsWith(","))
			appoggio = appoggio.substring(0, appoggio.length() - 1);

		ArrayList<ContentValues> listaSecondoUtilizzo = h
				.eseguiQuery("SELECT Prodotti.*,0 as numeroUtilizzi FROM Prodotti where (sospeso=0 or sospeso is null) and utilizzabileSuMappa=1 and idProdotto not in ("
						+ appoggio + ")" + condizioni + " ORDER BY lower(Prodotto)",
						null);

		h.close();

		ArrayList<ContentValues> listaComplessiva = new ArrayList<ContentValues>();
		listaComplessiva.addAll(listaPrimoUtilizzo);
		listaComplessiva.addAll(listaSecondoUtilizzo);

		this.linearElementi.removeAllViews();
		for (int i = 0; i < listaComplessiva.size(); i++) {
			GOLElementoMenu v = null;
			// Portrait cells take the computed column width and a fixed icon height; landscape
			// cells take a fixed icon width and the computed row height.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				v = new GOLElementoMenu(this, listaComplessiva.get(i),
						this.larghezzaElemento, getResources()
								.getDimensionPixelSize(
										R.dimen.altezza_icona_menu_scadenziario));
			} else {
				v = new GOLElementoMenu(this, listaComplessiva.get(i),
						getResources()
								.getDimensionPixelSize(
										R.dimen.altezza_icona_menu),
						this.altezzaElemento);
			}
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			this.linearElementi.addView(v);
		}
		// Visibility is reapplied because the rebuilt menu items start with no filter state.
		_aggiornaVisibilitaElementi();// serve per la finestra che hai di
										// filtrare le singole categorie

	}

	/**
	 * Button handler that flips the current drag state.
	 */
	public void abilitaSpostamenti(View v) {
		this.abilitaSpostamenti(!this.spostamentiAbilitati);
	}

	/**
	 * Updates the button icon, shows a toast and passes the flag to the map container, which uses
	 * it to allow or block dragging elements.
	 */
	public void abilitaSpostamenti(boolean abilita) {
		this.spostamentiAbilitati = abilita;
		if (this.spostamentiAbilitati) {
			this.buttonDrag.setImageResource(R.drawable.drag_and_drop);
			Toast.makeText(this, getString(R.string.spostamenti_abilitati),
					Toast.LENGTH_SHORT).show();
		} else {
			this.buttonDrag.setImageResource(R.drawable.drag_and_drop_lock);
			Toast.makeText(this, getString(R.string.spostamenti_disabilitati),
					Toast.LENGTH_SHORT).show();
		}
		this.img.getContenitore().setSpostamentiAbilitati(
				this.spostamentiAbilitati);
	}

	/**
	 * Shows map management and, when prendiSoggettoPadreMappaRicorsivo returns a nonempty id, a
	 * second entry that opens that upper map; the array size decides whether the second entry
	 * exists.
	 */
	public void apriMenu(View b) {
		String idSoggettoMappa = "";
		String[] items = new String[1];

		if (this.idSoggetto != 0) {
			idSoggettoMappa = Utility.prendiSoggettoPadreMappaRicorsivo(this,
					String.valueOf(this.idSoggetto));

			if (idSoggettoMappa.length() > 0) {
				items = new String[2];
			}
		}

		items[0] = getString(R.string.gestione_mappa);
		if (items.length > 1)
			items[1] = getString(R.string.vai_a_mappa_superiore);

		final String finaleIdSoggetto = idSoggettoMappa;

		Utility.mostraSelezioneDialog("", items, this,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == 0) {
							Intent intent = new Intent(MappaActivity.this,
									CaricaMappaActivity.class);
							intent.putExtra("idSoggetto",
									MappaActivity.this.idSoggetto);
							// Request code 2 is handled in onActivityResult through the CANCELLATA
							// and RICARICA extras.
							startActivityForResult(intent, 2);
						}

						if (which == 1) {

							// The upper map opens on top of this one; this activity is not
							// finished.
							Intent intent = new Intent(MappaActivity.this,
									MappaActivity.class);
							intent.putExtra("idSoggetto",
									Integer.parseInt(finaleIdSoggetto));
							startActivity(intent);
						}

					}

				});
	}

	/**
	 * A menu item starts an insertion of its product. A map element is selected (the previous one
	 * deselected) and then either opens its submap, returns its id in selection mode, or shows the
	 * six-entry action dialog.
	 */
	@Override
	public void onClick(final View v) {

		if (v instanceof GOLElementoMenu) {
			eseguiAggiunta(((GOLElementoMenu) v).getIdProdotto());
		}
		if (v instanceof GOLElementoMappa) {

			if (this.img.getContenitore().getElementoSelezionato() != null)
				this.img.getContenitore().getElementoSelezionato()
						.setSelected(false);
			v.setSelected(true);

			final GOLElementoMappa g = (GOLElementoMappa) v;

			if (g.isSottoMappaBtn()) {
				Intent intent = new Intent(this, MappaActivity.class);
				intent.putExtra("idSoggetto", g.getIdSoggetto());
				startActivity(intent);
			} else {

				// In selection mode the caller receives the id under "idSoggettoSelezionato" and
				// the activity closes, so no action dialog is shown.
				if (selezionaSoggettoPerAttivita) {
					Intent intent = new Intent();
					intent.putExtra("idSoggettoSelezionato", g.getIdSoggetto());
					setResult(Activity.RESULT_OK, intent);
					finish();
					return;
				}

				this.img.getContenitore().setElementoSelezionato(g);

				String[] items = new String[6];
				items[MappaActivity.ACTION_VISUALIZZA_ALBERO] = getString(R.string.visualizza_nell_albero);
				items[MappaActivity.ACTION_MODIFICA] = getString(R.string.modifica);
				items[MappaActivity.ACTION_ATTIVITA] = getString(R.string.attivita);
				items[MappaActivity.ACTION_ALLEGATI] = getString(R.string.allegati);
				items[MappaActivity.ACTION_NUOVO_RAPPORTINO] = getString(R.string.nuovo_rapportino);
				items[MappaActivity.ACTION_ELIMINA] = getString(R.string.elimina);

				Utility.mostraSelezioneDialog(g.getNome(), items, this,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (which == MappaActivity.ACTION_VISUALIZZA_ALBERO) {// visualizza nell'albero

									Intent intent = new Intent(
											MappaActivity.this,
											DocumentaleActivity.class);
									intent.putExtra("idCliente",
											((GOLElementoMappa) v)
													.getIdAnagrafica());
									intent.putExtra("idSoggetto",
											((GOLElementoMappa) v)
													.getIdSoggetto());
									startActivity(intent);

								}

								if (which == MappaActivity.ACTION_MODIFICA) {// modifica
									Intent intent = new Intent(
											MappaActivity.this,
											SoggettoModActivity.class);
									intent.putExtra("idSoggetto",
											((GOLElementoMappa) v)
													.getIdSoggetto());
									// Request code 1 reloads the map after the edit and reselects
									// the edited subject.
									startActivityForResult(intent, 1);
								}

								if (which == MappaActivity.ACTION_ATTIVITA) {// attivita
									Intent intent = new Intent(
											MappaActivity.this,
											AttivitaActivity.class);
									intent.putExtra("idSoggetto",
											((GOLElementoMappa) v)
													.getIdSoggetto());
									startActivity(intent);
								}

								if (which == MappaActivity.ACTION_ALLEGATI) {// allegati
									Intent intent = new Intent(
											MappaActivity.this,
											SoggettoActivity.class);
									intent.putExtra("idSoggetto",
											((GOLElementoMappa) v)
													.getIdSoggetto());
									startActivity(intent);
								}

								if (which == MappaActivity.ACTION_NUOVO_RAPPORTINO) {

									// attivita' non concluse del soggetto
									// assegnate all'operatore corrente

									DatabaseHandler q = new DatabaseHandler(
											MappaActivity.this);

									// Open activities of this subject are those assigned to the
									// current operator that are standalone or their own master,
									// plus (next query) those whose master activity is assigned to
									// the operator.
									final ArrayList<ContentValues> listaAttivita = q
											.eseguiQuery("Select * from Attivita where idSoggetto="
													+ ((GOLElementoMappa) v)
															.getIdSoggetto()
													+ " and idOperatoreAttivita="
													+ Sessione.getidContatto()
													+ " and conclusa=0 and (idAttivitaMaster is null or idAttivitaMaster=0 or idAttivitaMaster=idAttivita)",
													null);

									final ArrayList<ContentValues> listaAttivitaMaster = q
											.eseguiQuery("Select Att.* from Attivita as Att inner join Attivita as AttMaster on Att.idAttivitaMaster=AttMaster.idAttivita  where Att.idSoggetto="
													+ ((GOLElementoMappa) v)
															.getIdSoggetto()
													+ " and AttMaster.idOperatoreAttivita="
													+ Sessione.getidContatto()
													+ " and Att.conclusa=0",
													null);

									q.close();

									listaAttivita.addAll(listaAttivitaMaster);

									if (listaAttivita.size() > 0) {
										String[] items = new String[listaAttivita
												.size() + 1];
										for (int k = 0; k < listaAttivita.size(); k++) {
											items[k] = Utility
													.numberToData(listaAttivita
															.get(k)
															.getAsLong(
																	"dataPrevista"))
													+ " - "
													+ listaAttivita
															.get(k)
															.getAsString(
																	"Descrizione");
										}

										// The extra last entry means "new activity", so a choice
										// of which equal to the list size starts a blank report;
										// any other index picks listaAttivita.get(which).
										items[listaAttivita.size()] = "*** "
												+ getString(R.string.nuova_attivita)
												+ " ***";
										Utility.mostraSelezioneDialog(
												getString(R.string.seleziona_attivita_o_nuova),
												items,
												MappaActivity.this,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														// selezionata l'ultima voce: nuova attivita
														if (which == listaAttivita
																.size()) {

															Intent intent = new Intent(
																	MappaActivity.this,
																	NuovoRapportinoActivity.class);
															intent.putExtra(
																	"idSoggettoPerAttivitaNuova",
																	((GOLElementoMappa) v)
																			.getIdSoggetto());
															intent.putExtra(
																	"idOperatoreRapportino",
																	Sessione.getidContatto());
															startActivity(intent);

														} else {

															Intent intent = new Intent(
																	MappaActivity.this,
																	NuovoRapportinoActivity.class);
															intent.putExtra(
																	"idAttivita",
																	listaAttivita
																			.get(which)
																			.getAsInteger(
																					"idAttivita"));
															intent.putExtra(
																	"idOperatoreRapportino",
																	Sessione.getidContatto());
															startActivity(intent);
														}
													}
												});

									} else {
										// With no open activities the report screen opens directly
										// for a new activity on this subject.
										Intent intent = new Intent(
												MappaActivity.this,
												NuovoRapportinoActivity.class);
										intent.putExtra(
												"idSoggettoPerAttivitaNuova",
												((GOLElementoMappa) v)
														.getIdSoggetto());
										intent.putExtra("idOperatoreRapportino",
												Sessione.getidContatto());
										startActivity(intent);
									}

								}

								if (which == MappaActivity.ACTION_ELIMINA) {

									Utility.mostraConfermaCancellazioneDialog(MappaActivity.this, 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialogInterface,
														int which) {

													// BUTTON1 is the positive button of the confirmation
													// dialog; after deletion both the map and the menu
													// are reloaded so the element and its use counts
													// disappear.
													if (which == AlertDialog.BUTTON1) {
														ScadenziarioSoggetti tipo = new ScadenziarioSoggetti();
														
														DatabaseHandler database = new DatabaseHandler(MappaActivity.this);
														tipo.eliminaSoggetto(((GOLElementoMappa) v)
																.getIdSoggetto(), database);
														database.close();
														_caricaElementiSoggetto();
														_caricaElementiMenu();
													}

												}
											});
								}

							}

						});

			}
		}

	}

	/**
	 * Asks for a quantity of the chosen product. A quantity of 1 opens the subject editor so the
	 * user fills in the details; any other number creates that many records directly at the
	 * current view position, and 0 or a negative number creates none.
	 */
	private void eseguiAggiunta(final int idProdotto) {

		if (this.idSoggettoPadre == 0) {
			// soggetto principale: non si possono aggiungere figli
			Utility.mostraDialog(getString(R.string.attenzione),
					getString(R.string.impossibile_aggiungere_figli_soggetto_principale),
					this, getString(R.string.ok));
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.inserisci_quantita));

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			alert.setView(input);
			
			// The field starts at "1"; clearing it makes Integer.valueOf throw, and the dialog
			// then closes without doing anything.
			input.setText("1");

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					
					int quantita;
					try {
						quantita = Integer.valueOf(input.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					
					if (quantita == 1) {
						// un solo elemento: si passa alla schermata di inserimento del soggetto
						
						Intent intent = new Intent(MappaActivity.this, SoggettoModActivity.class);
						intent.putExtra("idSoggetto", 0);
						intent.putExtra("idSoggettoPadre", idSoggetto);
						intent.putExtra("idProdotto", idProdotto);
						// The new element is placed 30,21 px from the visible top-left corner of
						// the container, the same offset impostaNuovo uses.
						int[] camera = img.getContenitore().getTopLeftPosition();
						intent.putExtra("coordinateMappa", "["
								+ (camera[0] + 30) + "," + (camera[1] + 21)
								+ "]");
						inInserimento = true;
						// The image animation is stopped before leaving, and inInserimento tells
						// onActivityResult to collapse the menu and enable dragging afterwards.
						img.animationStop();
						startActivityForResult(intent, 1);
					} else {
						
						// inserisce la quantita' richiesta del prodotto selezionato
						
						for (int i = 0; i < quantita; i++) {
							// Each call reads the existing numbering again, so the records
							// inserted by earlier iterations raise the next progressive number.
							impostaNuovo(0, idProdotto, idSoggetto);
						}
						
						// inInserimento is set right before the check, so the block always runs
						// here and repeats the post-insert steps of onActivityResult, except that
						// the split collapses instead of moving to its minimum.
						inInserimento = true;
						_caricaElementiSoggetto();
						idSelezionato = 0;
						if (inInserimento) {
							split.collapse();
							inInserimento = false;
							abilitaSpostamenti(true);
							_caricaElementiMenu();
						}
					}
				}
			});
			
			alert.setNegativeButton(getString(R.string.annulla),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			alert.show();
		}
	}

	/**
	 * Creates one child subject of idSoggettoPadre from a product record, with a progressive
	 * textual id built from the product's prefix and suffix, placed at the current view position.
	 * Nothing is inserted when idProdottoOrdinabile is 0 or the product is missing; the first
	 * parameter is not read.
	 */
	private void impostaNuovo(int idProdotto, int idProdottoOrdinabile,
			int idSoggettoPadre) {

		DatabaseHandler h = new DatabaseHandler(this);
		if (idProdottoOrdinabile != 0) {
			ContentValues c = h
					.getRecord("Select * from Prodotti where idProdotto="
							+ idProdottoOrdinabile);
			if (c != null) {
				String prefissoTestuale = c.getAsString("prefisso");
				if (prefissoTestuale == null)
					prefissoTestuale = "";

				String suffissoTestuale = c.getAsString("suffisso");
				if (suffissoTestuale == null)
					suffissoTestuale = "";

				// la numerazione si calcola su tutti i soggetti della sede di
				// appartenenza, se presente
				ContentValues sedeAppartenenza = Utility
						.prendiSedeDaSoggetto(idSoggettoPadre, h);

				ArrayList<ContentValues> lista = new ArrayList<ContentValues>();

				// With a site above the parent, the numbering looks through every descendant of
				// that site; otherwise only siblings under the same parent whose idTestuale
				// matches the prefix and suffix are used.
				if (sedeAppartenenza != null)
					trovaSoggettiStessoPrefissoSuffisso(
							lista,
							sedeAppartenenza.getAsInteger("idSoggetto"),
							prefissoTestuale, suffissoTestuale, h);
				else {
					lista.addAll(h
							.eseguiQuery("Select idTestuale from ScadenziarioSoggetti where idTestuale like '"
									+ prefissoTestuale
									+ "%' and idTestuale like '%"
									+ suffissoTestuale
									+ "' and idSoggettoPadre="
									+ idSoggettoPadre, null));// soggetti con stesso
															// prefisso e suffisso
															// e stesso idSoggettoPadre
				}

				// ora dobbiamo recuperare il numero progressivo
				int numero = 1;
				// The next number is one more than the highest numeric part found. With prefix
				// "EST" and suffix "-A", "EST0003-A" yields "0003", so 3; values such as "ESTX"
				// fail to parse and are skipped; with 3 and 10 found, numero becomes 11.
				for (int i = 0; i < lista.size(); i++) {

					String stringa = lista.get(i).getAsString("idTestuale")
							.substring(prefissoTestuale.length());
					// indexOf takes the first occurrence of the suffix, so the part kept is
					// everything between the prefix and that occurrence.
					if (suffissoTestuale.length() > 0)
						stringa = stringa.substring(0,
								stringa.indexOf(suffissoTestuale));
					int numeroTemporaneo;
					try {
						numeroTemporaneo = Integer.parseInt(stringa);
						if (numeroTemporaneo >= numero)
							numero = numeroTemporaneo + 1;
					} catch (Exception e) {
					}
				}

				// The number passes through completaStringa with "0" and 4 before the prefix and
				// suffix are added back.
				String idTestualeSoggetto = prefissoTestuale
						+ Utility.completaStringa(numero + "", "0", 4)
						+ suffissoTestuale;
				String Descrizione = c.getAsString("Prodotto") + " "
						+ c.getAsString("CodiceProdotto");
				String Nota = c.getAsString("Descrizione");
				String Nota2 = c.getAsString("Note");
				String Nota3 = this.getString(R.string.cod) + " "
						+ c.getAsString("CodiceProdotto") + " "
						+ c.getAsString("Prodotto");

				String arbitrario = "";
				String barcode = c.getAsString("CodiceAbarre");

				ContentValues soggettoPadre = h
						.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="
								+ idSoggettoPadre);

				ContentValues values = new ContentValues();
				values.put("idSoggetto",
						h.getProssimoId(new ScadenziarioSoggetti()));
				values.put("idDitta", Sessione.getIdDitta());
				values.put("DataInserimento",
						Utility.dataOraToNumber(Calendar.getInstance()));
				values.put("idOperatore",
						Sessione.getidContatto());
				values.put("idSoggettoPadre",
						idSoggettoPadre);
				values.put("nome", Descrizione);
				values.put("descrizione", Nota);
				values.put("note", Nota2);
				values.put("coordinateGPS", "");
				values.put("NoteGaranzia", "");
				values.put("RFID", arbitrario);
				values.put("barcode", barcode);
				values.put("idTestuale", idTestualeSoggetto);
				// The new subject inherits idAnagrafica from its parent record.
				values.put("idAnagrafica",
						soggettoPadre.getAsInteger("idAnagrafica"));
				values.put("contatoreFiglio", "0");
				if (idProdottoOrdinabile == 0)
					values.put("idProdotto", "null");
				else
					values.put("idProdotto", idProdottoOrdinabile);

				// Every record created in one batch gets the same coordinates, 30,21 px from the
				// visible top-left corner, so they start stacked on one point.
				int[] camera = this.img.getContenitore().getTopLeftPosition();

				values.put("coordinateMappa", "["
						+ (camera[0] + 30) + "," + (camera[1] + 21) + "]");

				h.insert(new ScadenziarioSoggetti(), values);
			}
		}
		h.close();

	}

	/**
	 * Depth-first walk under idSedeAppartenenza: every child is visited recursively whether or not
	 * it matches, and children whose idTestuale starts with the prefix and ends with the suffix
	 * are appended to listaSoggetti. It ends only if the parent links form a tree.
	 */
	private void trovaSoggettiStessoPrefissoSuffisso(
			ArrayList<ContentValues> listaSoggetti, int idSedeAppartenenza,
			String prefisso, String suffisso, DatabaseHandler h) {

		ArrayList<ContentValues> lista = h
				.eseguiQuery("Select idTestuale,idSoggetto from ScadenziarioSoggetti where idSoggettoPadre="
						+ idSedeAppartenenza, null);

		for (int i = 0; i < lista.size(); i++) {
			ContentValues temporaneo = lista.get(i);
			String idTestuale = temporaneo.getAsString("idTestuale");
			if (idTestuale != null)
				if (idTestuale.startsWith(prefisso)
						&& idTestuale.endsWith(suffisso))
					listaSoggetti.add(temporaneo);

			// ora richiamiamo lo stesso metodo per il soggetto da cui
			// abbiamo
			// preso la lista
			trovaSoggettiStessoPrefissoSuffisso(listaSoggetti,
					temporaneo.getAsInteger("idSoggetto"), prefisso, suffisso,
					h);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 comes from SoggettoModActivity, both for editing from the action dialog and
		// for single insertions from eseguiAggiunta.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				// The returned id is held only during the reload so that the saved element comes
				// back selected.
				this.idSelezionato = data.getIntExtra("idSoggetto", 0);
				_caricaElementiSoggetto();
				idSelezionato = 0;
				// After an insertion the menu shrinks to its minimum, dragging is enabled so the
				// new element can be placed, and the product list is reloaded and scrolled back to
				// the top; this relies on the grid's parent being a ScrollView.
				if (this.inInserimento) {
					this.split.setSplitterPosition(split
							.getmSplitterMinPosition());
					this.inInserimento = false;
					abilitaSpostamenti(true);
					_caricaElementiMenu();
					((ScrollView) this.linearElementi.getParent()).setScrollY(0);
				}

			} else {
				this.inInserimento = false;
			}
		}

		// Request 2 comes from CaricaMappaActivity: a deleted map finishes this screen with
		// "eliminata" set, and a changed map restarts the activity for the same subject so the
		// image is loaded again.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {

				if (data.getStringExtra("CANCELLATA") != null
						&& data.getStringExtra("CANCELLATA").equals("SI")) {

					Intent i = new Intent();
					i.putExtra("eliminata", true);
					setResult(Activity.RESULT_OK, i);
					finish();
				}

				if (data.getStringExtra("RICARICA") != null
						&& data.getStringExtra("RICARICA").equals("SI")) {
					Intent intent = new Intent(this, MappaActivity.class);
					intent.putExtra("idSoggetto", this.idSoggetto);
					startActivity(intent);
					finish();
				}

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes both sensor listeners registered in onResume, so no compass updates arrive while
		// paused.
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Keeps the latest reading of each sensor and, once both exist, converts them to an azimuth
	 * and rotates the compass image.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}
		if (mGravity != null && mGeomagnetic != null) {
			float rotationMatrix[] = new float[9];
			float R[] = new float[9];
			// The first array receives the rotation matrix and the second the inclination matrix;
			// the call fails, and nothing is updated, when the readings are unusable, for example
			// during free fall.
			boolean success = SensorManager.getRotationMatrix(R,
					rotationMatrix, mGravity, mGeomagnetic);
			if (success) {

				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);

				// The azimuth in radians is turned into degrees and negated so the image turns
				// against the heading. For example, an azimuth of 1.5708 rad (facing east) gives
				// about -90 degrees.
				float azimut = -orientation[0] * 360 / 6.28318f;

				// Small jitter is ignored. From 10 degrees, a reading of 12 (difference -2) is
				// skipped, while 15 (difference -5) rotates the image; crossing from 179 to -179
				// counts as a 358 degree change.
				if (this.currentDegree - azimut > 4 // la precisione non e'
													// sufficiente, quindi
													// meglio verificare ogni 4
													// gradi
						|| this.currentDegree - azimut < -4) {
					this.currentDegree = azimut;
					imageBussola.setRotation(azimut);
					imageBussola.invalidate();
				}

			}

		}

	}

	@Override
	protected boolean permettiRotazione() {
		return true;
	}

	/**
	 * Toggles the bottom pane: above half open it collapses, otherwise it expands.
	 */
	public void espandiTendina(View v) {
		if (this.split.getSplitterPositionPercent() > 0.5f) {
			this.split.collapse();
		} else {
			this.split.expand();
		}
	}

	/**
	 * Splits the screen among the grid's columns in portrait, or its height minus four double
	 * fields among the rows in landscape. For example, a width of 1080 with 4 columns gives 270 px
	 * cells.
	 */
	private void _calcolaLarghezzaElementoMenu() {
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int larghezza = size.x;
		int altezza = size.y
				- (4 * getResources().getDimensionPixelSize(
						R.dimen.altezza_campo_doppia));

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int colonne = getResources().getInteger(
					R.integer.colonne_griglia_menu);
			this.larghezzaElemento = larghezza / colonne;
			this.linearElementi.setColumnCount(colonne);
		} else {
			int righe = getResources().getInteger(
					R.integer.righe_griglia_menu);
			this.altezzaElemento = altezza / righe;
			this.linearElementi.setRowCount(righe);
		}

	}

	/**
	 * Shows the filter popup and rebuilds its rows from the categories and subcategories actually
	 * used in scope, keeping the hidden state of rows that existed before.
	 */
	public void apriFinestraFiltroCategorie(View v) {
		this.finestraFiltroCategorie.setVisibility(View.VISIBLE);

		// The list view, adapter and click listener are set up only on the first opening; later
		// openings only rebuild the data.
		if (this.listaCategorie == null) {
			this.listaCategorie = (ListView) findViewById(R.id.listaCategorie);
			this.adapterFinestraNascondiCategorie = new BaseAdapterFinestraNascondiCategorie(
					this, this.categorieVisibili);
			this.listaCategorie
					.setAdapter(this.adapterFinestraNascondiCategorie);

			this.listaCategorie.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View convertView,
						int position, long id) {

					// pulisce l'array dei singoli articoli di interesse
					MappaActivity.this.articoliVisibilitaSelezionati.clear();

					ContentValues categoriaSel = MappaActivity.this.categorieVisibili
							.get(position);

					// The new state is computed before toggling. For a category row it is copied
					// to every row with the same idCategoriaProdotti, so its subcategories follow
					// it, while a subcategory row changes only itself.
					boolean visibile = !categoriaSel.getAsBoolean("visibile");

					categoriaSel.put("visibile",
							!categoriaSel.getAsBoolean("visibile"));

					if (!categoriaSel.getAsBoolean("sottocategoria"))
						for (int i = 0; i < MappaActivity.this.categorieVisibili
								.size(); i++) {
							Integer idCategoria = MappaActivity.this.categorieVisibili
									.get(i).getAsInteger("idCategoriaProdotti");
							Integer idCategoriaSel = categoriaSel
									.getAsInteger("idCategoriaProdotti");
							if (idCategoria == null ? idCategoriaSel == null
									: idCategoria.equals(idCategoriaSel)) {
								MappaActivity.this.categorieVisibili.get(i)
										.put("visibile", visibile);
							}
						}

					MappaActivity.this.adapterFinestraNascondiCategorie
							.notifyDataSetChanged();

					_aggiornaVisibilitaElementi();

				}
			});
		}

		// Hidden rows are remembered as "C<id>" for categories and "S<id>" for subcategories,
		// because the list is cleared below and rebuilt with new objects.
		ArrayList<String> categorieSottoCategorieNascoste = new ArrayList<String>();
		for (int k = 0; k < this.categorieVisibili.size(); k++) {
			if (!this.categorieVisibili.get(k).getAsBoolean("visibile")) {
				if (this.categorieVisibili.get(k).getAsBoolean("sottocategoria"))
					categorieSottoCategorieNascoste.add("S"
							+ this.categorieVisibili.get(k).getAsInteger(
									"idSottocategoriaProdotti"));
				else
					categorieSottoCategorieNascoste.add("C"
							+ this.categorieVisibili.get(k).getAsInteger(
									"idCategoriaProdotti"));

			}
		}

		this.categorieVisibili.clear();// ora svuotiamo questa lista e la
										// ricarichiamo
		DatabaseHandler h = new DatabaseHandler(this);

		String condizioni = "";
		if (vediProdSottonodi) {
			ArrayList<String> lista = Utility.prendiSoggettiRicorsivoSenzaMappa(
					this, String.valueOf(idSoggetto));
			lista.add(String.valueOf(this.idSoggetto));
			condizioni = " idSoggetto IN (";
			for (int i = 0; i < lista.size(); i++)
				condizioni += "'" + lista.get(i) + "', ";
			condizioni = condizioni.substring(0, condizioni.length() - 2) + ") ";
		} else {
			condizioni = "idSoggettoPadre=" + this.idSoggetto;
		}

		ArrayList<ContentValues> listaCategorieEsistentiNelSoggetto = h
				.eseguiQuery("Select distinct Prodotti.idCategoria,Prodotti.idSottocategoria from ScadenziarioSoggetti inner join Prodotti on ScadenziarioSoggetti.idProdotto=Prodotti.idProdotto WHERE "
						+ condizioni + " and (stato is null or stato<>'E')", null);

		ArrayList<Integer> singoleCategorie = new ArrayList<Integer>();
		ArrayList<Integer> singoleSottoCategorie = new ArrayList<Integer>();

		// Collects the distinct category and subcategory ids used by the products in scope; null
		// ids are skipped.
		for (int i = 0; i < listaCategorieEsistentiNelSoggetto.size(); i++) {
			ContentValues cb = listaCategorieEsistentiNelSoggetto.get(i);

			if (cb.getAsString("idCategoria") != null) {
				Integer idCategoria = cb.getAsInteger("idCategoria");
				if (!singoleCategorie.contains(idCategoria))
					singoleCategorie.add(idCategoria);
			}

			if (cb.getAsString("idSottocategoria") != null) {
				Integer idSC = cb.getAsInteger("idSottocategoria");
				if (!singoleSottoCategorie.contains(idSC))
					singoleSottoCategorie.add(idSC);
			}
		}

		ArrayList<ContentValues> listaCat = h
				.eseguiQuery("Select CategoriaProdotti.idCategoriaProdotti,CategoriaProdotti.CategoriaProdotti,SottocategoriaProdotti.idSottocategoriaProdotti,SottocategoriaProdotti.SottocategoriaProdotti from CategoriaProdotti left join SottocategoriaProdotti on CategoriaProdotti.idCategoriaProdotti=SottocategoriaProdotti.idCategoriaProdotti order by CategoriaProdotti.CategoriaProdotti,SottocategoriaProdotti.SottocategoriaProdotti",
						null);
		h.close();

		int idCatAttuale = 0;
		// Rows come ordered by category name, so a header row is added whenever the category id
		// changes, followed by that category's used subcategories. For example, category 3 with
		// subcategories 7 and 8, where only 8 is used, yields a header for 3 and one row for 8.
		for (int i = 0; i < listaCat.size(); i++) {
			ContentValues values = listaCat.get(i);

			Integer idCategoria = values
					.getAsInteger("idCategoriaProdotti");
			if (singoleCategorie.contains(idCategoria)) {
				if (idCategoria.intValue() != idCatAttuale) {
					idCatAttuale = idCategoria.intValue();
					ContentValues cb = new ContentValues();
					cb.put("sottocategoria", false);
					if (categorieSottoCategorieNascoste.contains("C"
							+ idCategoria))
						cb.put("visibile", false);
					else
						cb.put("visibile", true);

					cb.put("categoria",
							values.getAsString("CategoriaProdotti"));
					cb.put("idCategoriaProdotti", idCategoria);
					this.categorieVisibili.add(cb);
				}

				if (values.getAsString("SottocategoriaProdotti") != null)
					if (singoleSottoCategorie.contains(values
							.getAsInteger("idSottocategoriaProdotti"))) {

						ContentValues cb = new ContentValues();
						cb.put("sottocategoria", true);
						if (categorieSottoCategorieNascoste.contains("S"
								+ values
										.getAsInteger("idSottocategoriaProdotti")))
							cb.put("visibile", false);
						else
							cb.put("visibile", true);
						cb.put("categoria",
								values.getAsString("SottocategoriaProdotti"));
						cb.put("idCategoriaProdotti",
								values.getAsInteger("idCategoriaProdotti"));
						cb.put("idSottocategoriaProdotti",
								values.getAsInteger("idSottocategoriaProdotti"));
						this.categorieVisibili.add(cb);
					}
			}

		}

		this.adapterFinestraNascondiCategorie.notifyDataSetChanged();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saves the filter rows so that hidden categories survive recreation; onCreate reads them
		// back under the same key.
		outState.putParcelableArrayList("CATEGORIE_VISIBILI",
				this.categorieVisibili);
		super.onSaveInstanceState(outState);
	}

	public void chiudiFinestraFiltroCategorie(View v) {
		this.finestraFiltroCategorie.setVisibility(View.GONE);
	}

	/**
	 * Applies the category filter and the per-product exceptions to the map elements and to the
	 * menu items that have uses.
	 */
	private void _aggiornaVisibilitaElementi() {

		// controllare la categoria o sottocategoria del prodotto

		ArrayList<String> categorieSottoCategorieNascoste = new ArrayList<String>();
		for (int k = 0; k < this.categorieVisibili.size(); k++) {
			if (!this.categorieVisibili.get(k).getAsBoolean("visibile")) {
				if (this.categorieVisibili.get(k).getAsBoolean("sottocategoria"))
					categorieSottoCategorieNascoste.add("S"
							+ this.categorieVisibili.get(k).getAsInteger(
									"idSottocategoriaProdotti"));
				else
					categorieSottoCategorieNascoste.add("C"
							+ this.categorieVisibili.get(k).getAsInteger(
									"idCategoriaProdotti"));

			}
		}

		// per i pallini all'interno della mappa
		ArrayList<GOLElementoMappa> lista = this.img.getContenitore()
				.getElementi();
		for (int i = 0; i < lista.size(); i++) {

			GOLElementoMappa elementoMappa = lista.get(i);
			// Each element starts visible, and elements without a product id, such as submap
			// buttons, stay visible.
			elementoMappa.setVisibility(View.VISIBLE);

			// per le eccezioni
			if (elementoMappa.getIdProdotto() != null) {

				// A long-pressed product inverts the rule: it is hidden unless its category is
				// hidden. For example, with category 3 hidden, product 20 in category 3 is shown
				// only if it was long-pressed, while an unpressed product 21 in category 3 is
				// hidden.
				if (this.articoliVisibilitaSelezionati
						.contains(elementoMappa.getIdProdotto())) {
					elementoMappa.setVisibility(View.GONE);

					if (elementoMappa.getIdCategoria() != null) {

						// When an element has a subcategory, only its "S" key is checked; the
						// category key is used only for elements without a subcategory.
						if (elementoMappa.getIdSottoCategoria() != null) {
							if (categorieSottoCategorieNascoste.contains("S"
									+ elementoMappa.getIdSottoCategoria()))
								elementoMappa.setVisibility(View.VISIBLE);

						} else {
							if (categorieSottoCategorieNascoste.contains("C"
									+ elementoMappa.getIdCategoria()))
								elementoMappa.setVisibility(View.VISIBLE);
						}

					}

				} else {
					if (elementoMappa.getIdCategoria() != null) {

						if (elementoMappa.getIdSottoCategoria() != null) {
							if (categorieSottoCategorieNascoste.contains("S"
									+ elementoMappa.getIdSottoCategoria()))
								elementoMappa.setVisibility(View.GONE);

						} else {
							if (categorieSottoCategorieNascoste.contains("C"
									+ elementoMappa.getIdCategoria()))
								elementoMappa.setVisibility(View.GONE);
						}

					}
				}

			}
		}

		// per i pallini all'interno del menu
		if (this.linearElementi != null)
			for (int k = 0; k < this.linearElementi.getChildCount(); k++) {
				if (this.linearElementi.getChildAt(k) instanceof GOLElementoMenu) {

					GOLElementoMenu elementoMenu = (GOLElementoMenu) this.linearElementi
							.getChildAt(k);
					// Menu products with zero uses are not on the map, so their state is left
					// untouched.
					if (elementoMenu.getNumeroUtilizzi() > 0) {
						elementoMenu.aggiornaVisibilitaArticolo(
								this.articoliVisibilitaSelezionati,
								categorieSottoCategorieNascoste);

					}

				}
			}

	}

	/**
	 * Long press on a used menu product adds it to or removes it from the visibility exceptions
	 * and reapplies the filters; returning true consumes the event, so no click follows.
	 */
	@Override
	public boolean onLongClick(View sender) {

		if (sender instanceof GOLElementoMenu) {

			GOLElementoMenu g = (GOLElementoMenu) sender;
			if (g.getNumeroUtilizzi() > 0) {
				Integer valore = g.getIdProdotto();

				// valore is an Integer, so remove(Object) is chosen and removes the id by value,
				// not by index.
				if (this.articoliVisibilitaSelezionati.contains(valore)) {
					this.articoliVisibilitaSelezionati.remove(valore);
				} else {
					this.articoliVisibilitaSelezionati.add(valore);
				}
				_aggiornaVisibilitaElementi();
			}
		}

		return true;
	}

}
