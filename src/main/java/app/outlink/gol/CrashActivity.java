/*
 * Shows a crash dialog for the text passed in the ERRORE extra, from which the user can email it,
 * copy it through a context menu, or end the app. The window opens small with a generic message,
 * and a click handler enlarges it and shows the error. invia_mail builds the subject from the
 * device, app version and company name, and sends the error text as the body.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;

public class CrashActivity extends Activity {

	/**
	 * Never reset, so every click after the fifth repeats the enlargement.
	 */
	int counter = 0;
	TextView errore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crash);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int pWidth = size.x;
		int pHeight = size.y;
		// On a 1080x1920 display the window is 864 wide and 384 high.
		getWindow().setLayout(pWidth - pWidth / 5, pHeight / 5);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		String error = getIntent().getStringExtra("ERRORE");

		errore = (TextView) findViewById(R.id.textView1);
		errore.setText(getString(R.string.invia_errore));

		// A long press copies whatever the label shows at that moment, which is the generic
		// message until five clicks have revealed the error.
		registerForContextMenu(errore);

		// Dopo cinque tocchi la finestra si allarga e mostra il testo dell'errore
		errore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				counter++;
				if (counter >= 5){

					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int pWidth = size.x;
					int pHeight = size.y;
					getWindow().setLayout(pWidth, pHeight);
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

					errore.setText(getIntent()
							.getStringExtra("ERRORE"));
				}
			}
		});
	}

	public void chiudi(View arg0) {
		// System.exit ends the whole process, not only this activity.
		System.exit(0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.crash_report).add(Menu.NONE, 0, Menu.NONE,
				R.string.copia_testo_errore);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The single menu entry copies the label's current text; the toast follows and returning
		// true marks the selection handled.
		int type = 0;
		ClipboardManager clipboard;

		switch (type) {
		case 0:
			clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(errore.getText());
			break;
		}
		Toast.makeText(this, R.string.testo_copiato_appunti,
				Toast.LENGTH_SHORT).show();
		return true;
	}

	public void invia_mail(View w) {
		// If getPackageInfo throws, versionCode stays 0 and nomeDitta stays "", so the database
		// fallback is skipped.
		PackageInfo pInfo = null;
		int versionCode = 0;
		String nomeDitta = "";
		try {
			pInfo = getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
			versionCode = pInfo.versionCode;
			nomeDitta = Sessione.getNomeDitta();
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Only a null name from Sessione triggers reading RagioneSocialeDitta from the first Ditte
		// record; any failure there leaves it null in the subject.
		if (nomeDitta == null) {
			try {
				DatabaseHandler db = new DatabaseHandler(this);
				ContentValues ditta = db.getRecord("Select * from Ditte");
				db.close();
				if (ditta != null)
					nomeDitta = ditta.getAsString("RagioneSocialeDitta");
			} catch (Exception ignored) {
			}
		}

		// The subject joins API level, device model, version code and company name, and the body
		// is the raw error text.
		Utility.inviaMailDoppia(
				this,
				"sviluppo1@mail.example;sviluppo2@mail.example;sviluppo3@mail.example",
				getString(R.string.gol_crash_api)
				+ android.os.Build.VERSION.SDK_INT + " "
				+ this.getString(R.string.modello)
				+ android.os.Build.MODEL + " "
				+ getString(R.string.versione) + " " + versionCode
				+ " - " + nomeDitta + ")",
				getIntent().getStringExtra("ERRORE"), "supporto@mail.example"
		);
	}
}
