/*
 * Lets the user choose a start and an end time zone and hands both back to the calling activity.
 * It reads the two current choices from intent extras and builds "City, UTC±h" labels from the
 * platform's time-zone IDs. The user can pick a label from either of two autocomplete fields or
 * from a selection dialog, and each pick is written into the matching text view. salva returns
 * those two texts with RESULT_OK. loadAllTimeZone must run before the default lookup and the
 * adapter setup, because both read the lists it fills.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CambiaFusiOrari extends GOLActivity {

	TextView txtFusoInizio;
	TextView txtFusoFine;
	AutoCompleteTextView autoFusoFine;
	AutoCompleteTextView autoFusoInizio;
	String fusoDefault = "";
	String idFusoStart = "";
	String idFusoStop = "";
	String fusoInizio;
	String fusoFine;
	/**
	 * Keys are the part of an ID before its first slash, and the values are that region's labels.
	 * An ID with no slash is stored under its whole ID with an empty label.
	 */
	private HashMap<String, ArrayList<String>> mappaTimeZone = new HashMap<String, ArrayList<String>>();
	/**
	 * Holds labels only for IDs that contain a slash, sorted case-insensitively once they are all
	 * loaded.
	 */
	private ArrayList<String> mappaFusi = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fusi_orari);
		setVisualizzazionePopup(6, 2);
		txtFusoInizio = (TextView) this.findViewById(R.id.txtFusoInizio);
		txtFusoFine = (TextView) this.findViewById(R.id.txtFusoFine);
		autoFusoFine = (AutoCompleteTextView) this.findViewById(R.id.autoFusoFine);
		autoFusoInizio = (AutoCompleteTextView) this.findViewById(R.id.autoFusoInizio);
		autoFusoFine.setMaxLines(1);
		autoFusoFine.setSingleLine(true);
		autoFusoFine.setEllipsize(TextUtils.TruncateAt.END);
		Intent intent = this.getIntent();
		fusoInizio = intent.getStringExtra("fusoInizio");
		fusoFine = intent.getStringExtra("fusoFine");
		loadAllTimeZone();
		// When both extras are empty, both views show the Europe label that starts with "Rome".
		// The loop does not break, so the last match wins. The stored IDs, however, come from the
		// device's default zone.
		if (fusoInizio.equals("") && fusoFine.equals("")) {
			ArrayList<String> tzs = mappaTimeZone.get("Europe");
			if (tzs.size() > 0) {
				for (int i = 0; i < tzs.size(); i++) {
					if (tzs.get(i).startsWith("Rome")) {
						fusoDefault = tzs.get(i);
						fusoInizio = fusoDefault;
						fusoFine = fusoDefault;
						TimeZone t = TimeZone.getDefault();
						idFusoStart = t.getID();
						idFusoStop = t.getID();
					}
				}
			}
		}
		txtFusoInizio.setText(fusoInizio);
		txtFusoFine.setText(fusoFine);
		caricaFusiOrariAutoComplete(autoFusoFine);
		caricaFusiOrariAutoComplete(autoFusoInizio);
		autoFusoFine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picked label goes to the text view, and the field is cleared so the next
				// search starts from empty text.
				String stato = parent.getItemAtPosition(position).toString().trim();
				txtFusoFine.setText(stato);
				autoFusoFine.setText("");
			}
		});
		autoFusoInizio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String stato = parent.getItemAtPosition(position).toString().trim();
				txtFusoInizio.setText(stato);
				autoFusoInizio.setText("");
			}
		});
	}

	private void caricaFusiOrariAutoComplete(AutoCompleteTextView autoFuso) {
		int size = mappaFusi.size();
		// Copies the labels so each field's adapter gets its own list.
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			items.add(mappaFusi.get(i));
		}
		autoFuso.setAdapter(new FilterWithSpaceAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		autoFuso.setThreshold(0);
		Drawable img = ContextCompat.getDrawable(this, android.R.drawable.arrow_down_float);
		autoFuso.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
		// Tapping the arrow area on the right opens the dropdown
		autoFuso.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// The arrow occupies the rightmost sixth of the field, and the division runs
					// first. For a width of 605, 605/6*5 = 500, so only taps past x=500 open the
					// list.
					if (e.getX() > view.getWidth() / 6 * 5) {
						autoFuso.showDropDown();
					}
				}
				// Returning false lets the field's normal touch handling run, such as placing the
				// cursor.
				return false;
			}
		});
	}

	private void loadAllTimeZone() {
		String tz[] = TimeZone.getAvailableIDs();
		String key;
		for (int i = 0; i < tz.length; i++) {
			int pos = tz[i].indexOf("/");
			key = tz[i];
			// The raw offset ignores daylight saving time.
			int offSet = TimeZone.getTimeZone(tz[i]).getRawOffset();
			String simbolo;
			String offSetString;
			// A negative hour count already carries its own minus sign, so only non-negative
			// offsets get "+".
			if (offSet >= 0) {
				simbolo = "UTC+";
			} else {
				simbolo = "UTC";
			}
			// toHours truncates toward zero, so +5:30 becomes "UTC+5" and -3:30 becomes "UTC-3".
			offSetString = simbolo + TimeUnit.MILLISECONDS.toHours(offSet);
			String voce = "";
			if (pos > 0) {
				key = tz[i].substring(0, pos);
				// Only the first slash splits the ID, so "Europe/Rome" at one hour ahead gives
				// "Rome, UTC+1", while "America/Argentina/Salta" keeps "Argentina/Salta".
				voce = tz[i].substring(pos + 1, tz[i].length()) + ", " + offSetString;
				mappaFusi.add(voce);
			}
			if (mappaTimeZone.containsKey(key) == false) {
				ArrayList<String> valueList = new ArrayList<String>();
				valueList.add(voce);
				mappaTimeZone.put(key, valueList);
			} else {
				ArrayList<String> oldValue = mappaTimeZone.get(key);
				oldValue.add(voce);
				mappaTimeZone.put(key, oldValue);
			}
		}
		// Only the flat list is sorted; the per-region lists keep the order of getAvailableIDs.
		Collections.sort(mappaFusi, new Comparator<String>() {
			@Override
			public int compare(String aa, String bb) {
				return aa.compareToIgnoreCase(bb);
			}

		});

	}

	public void cambiaFusofine(View v) {
		// The array gives the dialog callback an index-stable copy to look up the picked position.
		final String cittaFusi[] = new String[mappaFusi.size()];
		for (int i = 0; i < mappaFusi.size(); i++) {
			cittaFusi[i] = mappaFusi.get(i);
		}
		Utility.mostraSelezioneDialog("", cittaFusi, this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				txtFusoFine.setText(cittaFusi[which]);
			}
		});

	}

	public void cambiaFusoInizio(View v) {

		final String cittaFusi[] = new String[mappaFusi.size()];
		for (int i = 0; i < mappaFusi.size(); i++) {
			cittaFusi[i] = mappaFusi.get(i);
		}
		Utility.mostraSelezioneDialog("", cittaFusi, this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				txtFusoInizio.setText(cittaFusi[which]);
			}
		});

	}

	public void salva(View v) {
		Intent intento = new Intent();
		// The result holds the shown label text, not a time-zone ID.
		intento.putExtra("fusoInizio", txtFusoInizio.getText().toString());
		intento.putExtra("fusoFine", txtFusoFine.getText().toString());
		setResult(Activity.RESULT_OK, intento);
		finish();
	}

	public void chiudi(View v) {
		// No result is set here, so the caller receives RESULT_CANCELED.
		finish();
	}

}
