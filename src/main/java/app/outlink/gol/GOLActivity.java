package app.outlink.gol;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import app.outlink.gol.tables.DatabaseHandler;

/**
 * Base of the app's screens: the login check, the popup size, the options menu (sync,
 * notifications, access points, settings, log out and the open recording) and the one-time set-up of the
 * application context and of the crash screen.
 */
public class GOLActivity extends AppCompatActivity {

	/**
	 * The screen currently in the foreground, or null. FloatingViewService reloads its menu after
	 * a start or stop.
	 */
	public static GOLActivity instance = null;

	/**
	 * True for screens that need a logged-in user. Screens reachable before login set it to false
	 * before calling super.onCreate.
	 */
	protected boolean controlloLogin = true;

	/**
	 * A dialog still open when the screen is destroyed, such as the sync progress, is closed
	 * then, so that the window does not leak.
	 */
	private Dialog dialogToDismiss = null;

	private static final int MENU_REGISTRAZIONE = 1;
	private static final int MENU_SINCRONIZZA = 2;
	private static final int MENU_NOTIFICHE = 3;
	private static final int MENU_IMPOSTAZIONI = 4;
	private static final int MENU_LOGOUT = 5;
	private static final int MENU_PUNTI_ACCESSO = 6;

	private static boolean gestoreErroriImpostato = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application context is set before anything else, since the storage folder and the
		// notifications read it.
		Utility.contextApp = getApplicationContext();
		// Firebase is set up from res/values (google_app_id...), as its init provider does in a built app.
		FirebaseApp.initializeApp(this);
		if (!gestoreErroriImpostato) {
			gestoreErroriImpostato = true;
			impostaGestoreErrori();
		}
		super.onCreate(savedInstanceState);
		if (!permettiRotazione()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// After the system has ended the process the session is read back from its preferences;
		// without a logged-in user the screen gives way to the login.
		if (controlloLogin && Sessione.getidContatto() == 0) {
			Sessione.creaDaSharedPreferences(getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE), this);
			if (Sessione.getidContatto() == 0) {
				Intent login = new Intent(this, LoginActivity.class);
				login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(login);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		ricaricaMenu();
	}

	@Override
	protected void onDestroy() {
		if (dialogToDismiss != null && dialogToDismiss.isShowing()) {
			try {
				dialogToDismiss.dismiss();
			} catch (Exception e) {
			}
		}
		dialogToDismiss = null;
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/**
	 * Shows the screen as a popup. Each side is the screen's side less its n-th part, for example
	 * 10 gives nine tenths and 2 gives half; 0 leaves that side full.
	 */
	public void setVisualizzazionePopup(int larghezza, int altezza) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = larghezza > 0 ? dm.widthPixels - dm.widthPixels / larghezza : ViewGroup.LayoutParams.MATCH_PARENT;
		int h = altezza > 0 ? dm.heightPixels - dm.heightPixels / altezza : ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setLayout(w, h);
		if (isAnimazionePopup()) {
			getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
		}
	}

	/** A popup screen opens with the dialog animation; a screen that opens without it returns false. */
	protected boolean isAnimazionePopup() {
		return true;
	}

	/** The screens stay upright; a screen that may turn (signatures, maps) returns true. */
	protected boolean permettiRotazione() {
		return false;
	}

	public void setDialogToDismiss(Dialog dialog) {
		this.dialogToDismiss = dialog;
	}

	/**
	 * Rebuilds the options menu, for example after a start or stop changed Sessione.registrazione
	 * or after a sync.
	 */
	public void ricaricaMenu() {
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_REGISTRAZIONE, 0, R.string.registrazione_in_corso)
				.setIcon(R.drawable.stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_SINCRONIZZA, 1, R.string.sincronizzazione)
				.setIcon(R.drawable.sincro).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_NOTIFICHE, 2, R.string.notifiche);
		menu.add(Menu.NONE, MENU_PUNTI_ACCESSO, 2, R.string.punti_accesso);
		menu.add(Menu.NONE, MENU_IMPOSTAZIONI, 3, R.string.impostazioni);
		menu.add(Menu.NONE, MENU_LOGOUT, 4, R.string.logout);
		return true;
	}

	/**
	 * Sync, notifications, access points and log out need a logged-in user; the recording item shows only
	 * while a start/stop is open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean loggato = Sessione.getidContatto() > 0;
		menu.findItem(MENU_REGISTRAZIONE).setVisible(loggato && Sessione.getRegistrazione() == 1);
		menu.findItem(MENU_SINCRONIZZA).setVisible(loggato);
		menu.findItem(MENU_NOTIFICHE).setVisible(loggato);
		menu.findItem(MENU_PUNTI_ACCESSO).setVisible(loggato);
		menu.findItem(MENU_IMPOSTAZIONI).setVisible(!(this instanceof SettingsActivity));
		menu.findItem(MENU_LOGOUT).setVisible(loggato);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_REGISTRAZIONE:
				// Opens the job whose start/stop is open, as the floating chronometer does.
				try (DatabaseHandler db = new DatabaseHandler(this)) {
					ContentValues cv = db.getRecord("select idAttivita from StartStop where oraStart is not null and oraStop is null");
					if (cv != null && cv.get("idAttivita") != null) {
						Intent intent = new Intent(this, AttivitaActivity.class);
						intent.putExtra("filtroWidget", cv.getAsInteger("idAttivita"));
						startActivity(intent);
					}
				}
				return true;
			case MENU_SINCRONIZZA:
				Utility.eseguiSincro(this);
				return true;
			case MENU_NOTIFICHE:
				startActivity(new Intent(this, ControllaNotificheSwipe.class));
				return true;
			case MENU_PUNTI_ACCESSO:
				startActivity(new Intent(this, PuntiAccesso.class));
				return true;
			case MENU_IMPOSTAZIONI:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case MENU_LOGOUT:
				Intent login = new Intent(this, LoginActivity.class);
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				login.putExtra("daQrCode", true);
				startActivity(login);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An error that nothing catches opens CrashActivity with the stack trace in ERRORE, then ends
	 * the process.
	 */
	private static void impostaGestoreErrori() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Context app = Utility.contextApp;
				Intent intent = new Intent(app, CrashActivity.class);
				intent.putExtra("ERRORE", Log.getStackTraceString(e));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				app.startActivity(intent);
				Process.killProcess(Process.myPid());
			}
		});
	}
}
