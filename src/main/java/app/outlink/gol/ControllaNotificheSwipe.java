/*
 * Shows the current contact's notifications from the last seven days through tomorrow in a
 * swipeable list, then marks that contact's unseen notification links as viewed. onCreate reads
 * the contact id from Sessione and calls trovaNotifiche(0). trovaNotifiche queries the joined
 * tables, attaches a BaseAdapterSwipeNotifiche, is passed to that adapter through setCaricatore,
 * scrolls to the requested row, and calls setVisualizzate on the same open database handler.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterSwipeNotifiche;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class ControllaNotificheSwipe extends GOLActivity {

	/**
	 * Stays 0 until onCreate copies it from Sessione; both the query and the update filter on it.
	 */
	private int idContatto = 0;

	private ListView mListView;

	/**
	 * Each call to trovaNotifiche replaces this list, and the new adapter receives the new list.
	 */
	ArrayList<ContentValues> notifiche;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controlla_notifiche_swipe_activity);
		mListView = findViewById(R.id.listViewNotifiche);

		setVisualizzazionePopup(10, 3);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		idContatto = Sessione.getidContatto();
		trovaNotifiche(0);
	}

	/**
	 * pos is the list index to scroll to after the reload; onCreate passes 0.
	 */
	public void trovaNotifiche(final int pos) {
		// try-with-resources closes the handler only after setVisualizzate, so the update runs on
		// an open connection.
		try (DatabaseHandler db = new DatabaseHandler(this)) {

			notifiche = new ArrayList<>();

			Calendar da = Calendar.getInstance();
			Calendar a = Calendar.getInstance();
			// On the 10th of a month, a moves to the 11th and da to the 3rd.
			a.add(Calendar.DAY_OF_MONTH, 1);
			da.add(Calendar.DAY_OF_MONTH, -7);

			// dataAl holds tomorrow as the upper bound for Data<= and dataDa holds seven days ago
			// as the lower bound for Data>=.
			Long dataAl = Utility.dataToNumber(a);
			Long dataDa = Utility.dataToNumber(da);

			// Hidden rows are left out, and within the remaining rows the highest idNotifica comes
			// first.
			String query = "SELECT * FROM Notifiche" +
					" INNER JOIN NotificheContatti ON Notifiche.idNotifica = NotificheContatti.idNotifica " +
					" WHERE idContatto= " + idContatto + " AND (Nascondi IS NULL OR Nascondi=0) AND Data<=" + dataAl + " AND Data>=" + dataDa +
					" ORDER BY Nascondi ASC,NotificheContatti.idNotifica DESC";

			notifiche.addAll(db.eseguiQuery(query, null));

			BaseAdapterSwipeNotifiche swipe = new BaseAdapterSwipeNotifiche(this, notifiche);
			swipe.setCaricatore(this);
			mListView.setAdapter(swipe);

			// setSelection runs 100 ms after the new adapter is attached, not straight away.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(pos);
				}
			}, 100);

			// The update runs after the query, so the loaded rows still hold their earlier
			// DataVisualizzata values.
			setVisualizzate(db);
		}
	}

	/**
	 * Stamps the current date and time and flags for sync every link of this contact whose
	 * DataVisualizzata is 0, with no date window; rows already stamped are untouched.
	 */
	private void setVisualizzate(DatabaseHandler db) {
		ContentValues riga = new ContentValues();
		riga.put("DataVisualizzata", Utility.dataOraToNumber(Calendar.getInstance()));
		riga.put("daSincronizzare", 1);
		db.getReadableDatabase().update("NotificheContatti", riga, "NotificheContatti.idContatto = " + idContatto + " and DataVisualizzata = 0", null);
	}

	public void chiudi(View v) {
		finish();
	}
}
