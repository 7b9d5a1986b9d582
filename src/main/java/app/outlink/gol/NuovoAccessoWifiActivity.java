package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.VarchiAccesso;
import app.outlink.gol.tables.VarchiAccesso_Contatti;

import java.util.Calendar;

/**
 * Popup that saves a new access point for the current operator. From PuntiAccesso it is the Wi-Fi
 * network the device is connected to (tipo 'W', codice = the access point's BSSID); from
 * MappaPuntoAccesso (extra posizioneGps=1) it is the GPS point "coordinateGps" with the radius
 * "raggio" in metres (tipo 'G'). The VarchiAccesso row gets a negative id and, with its
 * VarchiAccesso_Contatti link, daSincronizzare=1 for the next sync.
 */
public class NuovoAccessoWifiActivity extends GOLActivity {

	private boolean posizioneGps = false;
	private String codice = "";
	private String coordinate = null;
	private int raggio = 0;
	private EditText editTextNome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVisualizzazionePopup(10, 3);
		setContentView(R.layout.activity_nuovo_accesso_wifi);

		editTextNome = (EditText) findViewById(R.id.editTextNome);
		TextView textViewDettaglio = (TextView) findViewById(R.id.textViewDettaglio);

		posizioneGps = getIntent().getIntExtra("posizioneGps", 0) == 1;
		if (posizioneGps) {
			coordinate = getIntent().getStringExtra("coordinateGps");
			raggio = getIntent().getIntExtra("raggio", 0);
			textViewDettaglio.setText(coordinate + " - " + raggio + " m");
		} else {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String ssid = info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
			codice = info.getBSSID() == null ? "" : info.getBSSID();
			editTextNome.setText(ssid);
			textViewDettaglio.setText(ssid + " - " + codice);
		}
	}

	public void salva(View v) {
		String nome = editTextNome.getText().toString().trim();
		if (nome.equals("")) {
			Toast.makeText(this, getString(R.string.activity_nuovo_accesso_wifi_nome_mancante), Toast.LENGTH_SHORT).show();
			return;
		}
		long adesso = Utility.dataOraToNumber(Calendar.getInstance());
		DatabaseHandler db = new DatabaseHandler(this);
		int idVarco = db.getProssimoId(new VarchiAccesso());

		ContentValues varco = new ContentValues();
		varco.put(VarchiAccesso.idVarco, idVarco);
		varco.put(VarchiAccesso.nome, nome);
		varco.put(VarchiAccesso.DataInserimento, adesso);
		varco.put(VarchiAccesso.universale, 0);
		varco.put(VarchiAccesso.daSincronizzare, 1);
		if (posizioneGps) {
			varco.put(VarchiAccesso.tipo, "G");
			varco.put(VarchiAccesso.GPS, coordinate);
			// stored in km: MappaPuntoAccesso shows a stored radius times 1000
			varco.put(VarchiAccesso.raggio, raggio / 1000);
		} else {
			varco.put(VarchiAccesso.tipo, "W");
			varco.put(VarchiAccesso.codice, codice);
		}
		db.insert(new VarchiAccesso(), varco);

		ContentValues contatto = new ContentValues();
		contatto.put(VarchiAccesso_Contatti.idVarco, idVarco);
		contatto.put(VarchiAccesso_Contatti.idContatto, Sessione.getidContatto());
		contatto.put(VarchiAccesso_Contatti.DataInserimento, adesso);
		contatto.put(VarchiAccesso_Contatti.daSincronizzare, 1);
		db.insert(new VarchiAccesso_Contatti(), contatto);
		db.close();

		Toast.makeText(this, getString(R.string.salvataggio_eseguito), Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	public void annulla(View v) {
		finish();
	}
}
