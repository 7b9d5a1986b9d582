package app.outlink.gol;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;

import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.records.CompetenzeDettaglioRecord;
import app.outlink.gol.records.CompetenzeRecord;
import app.outlink.gol.tables.DatabaseHandler;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import java.util.ArrayList;
import java.util.HashMap;

	public class NuovaAttivitaActivity extends GOLActivity {

	private EditText editTextDescrizione;
	private LinearLayout relativeSoggetto;
	private Switch condivisa;

	private AutoCompleteTextView editTextCliente;
	private ArrayList<ContentValues> arrayListClienti = new ArrayList<>();
	private ArrayList<ContentValues> arrayListGruppi = new ArrayList<>();
	private ArrayList<ContentValues> arrayListGruppiDettaglio = new ArrayList<>();

	private int idCliente;
	private int idAttivita;

	// Se idSoggetto e' settato carico automaticamente cliente, sede, commessa e soggetto
	private int idSoggetto = 0;

	private int idCompetenzaSelezionata = 0;

	private SearchableSpinner specialSpinner;

	private SearchableSpinner specialSpinnerDettaglio;

	private boolean terzista = false;
	String clientiDaMostrare = "";

	private LinearLayout linearCampiAggiuntivi = null;
	private HashMap<String, View> mappaCampiAggiunmtivi = null;

	private void _impostaCampiAggiuntivi(){
		DatabaseHandler db = new DatabaseHandler(this);
		// Only labelled fields for the Attivita table of the current ditta are shown.
		// linearCampiAggiuntivi and mappaCampiAggiunmtivi must already be created before this
		// runs.
		ArrayList<ContentValues> campiAggiuntivi = db.eseguiQuery("Select * from CampiAggiuntivi where nomeTabella='Attivita' and etichetta<>'' and idDitta="+Sessione.getIdDitta(),null);
		db.close();
		boolean nuovaRiga = true;
		LinearLayout riga = null;
		// Fields are laid out two per row: nuovaRiga flips on every field, so a row is created for
		// fields 0, 2, 4 and so on. With 3 fields, the rows are [0,1] and [2].
		for (int nc=0 ; nc < campiAggiuntivi.size() ; nc++) {
			ContentValues rc = campiAggiuntivi.get(nc);
			String tipoDato = rc.getAsString("tipoDato");
			String nomeCampo = rc.getAsString("campoTabella");

			if(nuovaRiga) {
				riga = new LinearLayout(this);
				riga.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				riga.setOrientation(LinearLayout.HORIZONTAL);
				((LayoutParams) riga.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.margine);
				linearCampiAggiuntivi.addView(riga);
				nuovaRiga = false;
			}
			else {
				nuovaRiga = true;
			}

			LinearLayout contenitore = new LinearLayout(this);
			// Zero width with weight 0.5 makes the two containers of a row share its width
			// equally.
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
			contenitore.setLayoutParams(lp);
			contenitore.setOrientation(LinearLayout.VERTICAL);
			// nuovaRiga is true again here only for the second field of a row, so only that one is
			// pushed right by the margin.
			if(nuovaRiga)
				((LayoutParams) contenitore.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.margine);

			TextView etichetta = new TextView(this, null, R.attr.TestoIntestazione);
			etichetta.setText(rc.getAsString("etichetta"));

			View nuovoCampo = null;
			if (tipoDato.equals("T")){
				nuovoCampo = new EditText(this);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("D")){
				nuovoCampo = new GOLCalendario(this);
				((GOLCalendario) nuovoCampo).setAmmettiValoreVuoto(true);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("N")){
				nuovoCampo = new EditText(this);
				((EditText) nuovoCampo).setEms(5);
				((EditText) nuovoCampo).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("B")){
				nuovoCampo = new CheckBox(this);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("M")) {
				// The choices come from a semicolon-separated list, so "a;b" offers two options.
				final String[] scelte = rc.getAsString("valoriSceltaMultipla").split(";");

				nuovoCampo = new TextView(this);
				((TextView) nuovoCampo).setEms(5);
				nuovoCampo.setBackground(getResources().getDrawable(android.R.drawable.editbox_background_normal));
				((TextView) nuovoCampo).setCompoundDrawablesWithIntrinsicBounds(0,0, android.R.drawable.arrow_down_float, 0);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
				// The dialog callback writes the chosen option into this same view.
				final View v = nuovoCampo;
				nuovoCampo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v1) {
						Utility.mostraSelezioneDialog(NuovaAttivitaActivity.this.getString(R.string.opzioni), scelte, NuovaAttivitaActivity.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((TextView) v).setText(scelte[which]);
							}
						});
					}
				});
			}

			contenitore.addView(etichetta);
			contenitore.addView(nuovoCampo);
			// Views are keyed by campoTabella. A repeated name replaces the earlier entry in the
			// map, although both views stay on screen.
			mappaCampiAggiunmtivi.put(nomeCampo, nuovoCampo);
			riga.addView(contenitore);

		}
	}


	private void impostaValoriDaSoggetto(){
		// carico il soggetto a cui si riferisce l'inserimento
			DatabaseHandler db = new DatabaseHandler(this);
			ContentValues soggetto = db.getRecord("select Anagrafica.RagioneSociale,ScadenziarioSoggetti.idAnagrafica,Anagrafica.condividiAttivita " +
				"from ScadenziarioSoggetti " +
				"inner join Anagrafica on ScadenziarioSoggetti.idAnagrafica = Anagrafica.idAnagrafica " +
				"where ScadenziarioSoggetti.idSoggetto="+idSoggetto);

			if (soggetto != null){
				idCliente = soggetto.getAsInteger("idAnagrafica");
				editTextCliente.setText(soggetto.getAsString("RagioneSociale"));

				final ImageView labelEventiNoteCliente = (ImageView) findViewById(R.id.button1);
				relativeSoggetto.setVisibility(View.VISIBLE);

				labelEventiNoteCliente.setVisibility(View.VISIBLE);
				labelEventiNoteCliente.setImageResource(R.drawable.info);

				ArrayList<ContentValues> lista = db.eseguiQuery(
					"select * from NoteClienti where " +
						"(daCancellare=0 or daCancellare is null) and " +
						"idAnagrafica=" +
						idCliente, null);

				// caricaSoggetto needs the open handler, so the close comes after it.
				caricaSoggetto(db);

				db.close();

				// Any note that is not marked for deletion switches the icon to the notes-present
				// variant.
				if (lista.size() > 0)
					labelEventiNoteCliente.setImageResource(R.drawable.info_presenti);

				popolaCommesse();

				popolaSedi();

				editTextDescrizione.requestFocus();
				try {
					// getAsBoolean can yield null when the column is empty, and unboxing it
					// throws. The catch leaves the switch as it was.
					condivisa.setChecked(soggetto.getAsBoolean("condividiAttivita"));
				}catch (Exception ex)
				{}
			}
	}

	 	@Override
		protected void onResume() {
		super.onResume();

		DatabaseHandler db = new DatabaseHandler(this);

		// cliente
		if (idAttivita<=0) {
			String appendClienti = "";
			if(terzista)
				appendClienti = " and Anagrafica.idAnagrafica IN ("+clientiDaMostrare+")";

			String query = "select * from (" +
				"select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica=AssDittaAnagrafica.idAnagrafica " +
				"inner join Ditte on Ditte.idDitta=AssDittaAnagrafica.idDitta " +
				"where Ditte.idDitta="+
				Sessione.getIdDitta()+
				" and AssDittaAnagrafica.tipo = 'C' " +
				appendClienti+
				" union all " +
				"  select Anagrafica.* from Anagrafica where idAnagrafica not in (select idAnagrafica from AssDittaAnagrafica) and ragioneSociale is not null" +
				") as t order by lower(RagioneSociale)";

			arrayListClienti = db.eseguiQuery(query, null);

			AnagraficaRecord[] records = new AnagraficaRecord[arrayListClienti
				.size()];
			for (int i = 0; i < records.length; i++) {
				ContentValues record = arrayListClienti.get(i);
				records[i] = new AnagraficaRecord(record);
			}

			ArrayAdapter<AnagraficaRecord> adapter = new ArrayAdapter<AnagraficaRecord>(
				this, android.R.layout.simple_list_item_1, records);

			editTextCliente.setAdapter(adapter);

			fillCompetenze();
		}

		ContentValues valoriDitte = db.getRecord("SELECT nomeApp from Ditte");
		// The switch label mentions the app name only when Ditte has a non-empty one.
		if (valoriDitte.get("nomeAPP")!=null && !valoriDitte.getAsString("nomeAPP").equals("")) {
			String condividi = getResources().getString(R.string.condivisa_con)+" "+valoriDitte.getAsString("nomeAPP");
			condivisa.setText(condividi);
		}
		db.close();
	 }

	public void fillCompetenze() {
		// This has one extra slot because index 0 is a blank "no competence" entry with idGruppo
		// 0. Slot i maps to arrayListGruppi[i-1].
		CompetenzeRecord[] records = new CompetenzeRecord[arrayListGruppi.size() + 1];

		ContentValues competenza = new ContentValues();

		competenza.put("nome", "");
		competenza.put("idGruppo", "0");

		records[0] = new CompetenzeRecord(competenza);

		for(int i = 1; i < records.length; i++)
		{
			competenza = arrayListGruppi.get(i - 1);

			records[i] = new CompetenzeRecord(competenza);
		}

		// The adapter is attached only the first time, so later calls leave the existing list in
		// place.
		if(specialSpinner.getAdapter() == null) {
			ArrayAdapter<CompetenzeRecord> adapter = new ArrayAdapter<CompetenzeRecord>(this, R.layout.searchablespinner, records);

			specialSpinner.setAdapter(adapter);
		}
	}

	/**
	 * imposta l'adapter per il searchable spinner
	 */
	private void impostaAdapterSearchableSpinner() {
		DatabaseHandler db = new DatabaseHandler(this);
		// Unlike fillCompetenze, this list has no blank entry, and the adapter is replaced on
		// every call.
		CompetenzeRecord[] records = new CompetenzeRecord[arrayListGruppi.size()];

		for(int i = 0; i < records.length; i++)
		{
			ContentValues competenza = arrayListGruppi.get(i);
			records[i] = new CompetenzeRecord(competenza);
		}

		ArrayAdapter<CompetenzeRecord> adapter = new ArrayAdapter<>(this, R.layout.searchablespinner, records);
		specialSpinner.setBackground(null);
		specialSpinner.setAdapter(adapter);

		arrayListGruppiDettaglio.clear();
		// Details are filtered by the currently selected competence, and a blank entry with id 0
		// is put first.
		arrayListGruppiDettaglio.addAll(db.eseguiQuery("select * from GruppiDettagli where idGruppo=" + idCompetenzaSelezionata, null));

		ContentValues competenza = new ContentValues();

		competenza.put("idGruppoDettaglio", "0");
		competenza.put("nome", "");

		arrayListGruppiDettaglio.add(0, competenza);

		CompetenzeDettaglioRecord[] recordDettaglio = new CompetenzeDettaglioRecord[arrayListGruppiDettaglio.size()];

		for(int i = 0; i < recordDettaglio.length; i++)
		{
			competenza = arrayListGruppiDettaglio.get(i);
			recordDettaglio[i] = new CompetenzeDettaglioRecord(competenza);
		}

		if(specialSpinnerDettaglio.getAdapter() == null) {
			ArrayAdapter<CompetenzeDettaglioRecord> adapterDettaglio = new ArrayAdapter<>(this, R.layout.searchablespinner, recordDettaglio);
			specialSpinnerDettaglio.setBackground(null);
			specialSpinnerDettaglio.setAdapter(adapterDettaglio);
		}
	}
}
