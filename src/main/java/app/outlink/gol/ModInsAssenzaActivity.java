/*
 * Lets an operator create a new absence request or view an existing one, kept in the local Assenze
 * table through DatabaseHandler. onCreate loads the absence reasons and the approver. It then
 * either fills a read-only view through caricaDatiAssenza or wires the paired whole-day and
 * hour-range checkboxes for a new entry. The reason, type and hour dialogs reshape the form and
 * set the shared giornoSingolo and idMotivazioneAssenzaSelezionata fields. salva reads those
 * fields, validates the request, rejects overlaps with the operator's other active absences, and
 * inserts either one record or one per day for a multi-day hour range. A nested time-picker dialog
 * steps minutes by a fixed interval.
 */
package app.outlink.gol;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.outlink.gol.tables.Assenze;
import app.outlink.gol.tables.DatabaseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ModInsAssenzaActivity extends GOLActivity {


	/**
	 * Start and end date pickers; salva parses their values with Long.parseLong, so each must hold
	 * a numeric date.
	 */
	private GOLCalendario dataA;
	private GOLCalendario dataDa;


	/**
	 * Id from the launching intent; 0 means a new request, any other value opens that record
	 * read-only.
	 */
	private int idAssenza;
	private TextView spinnerOraA;
	private TextView spinnerOraDa;
	private TextView txtOraA;
	private TextView txtOraDa;
	private CheckBox chkFasciaOrariaMultiDay;
	private CheckBox chkGiornoIntero;
	private TextView spinnerTipologia;
	private LinearLayout linearHours;
	private LinearLayout linearDays;
	private TextView spinnerMotivoAssenza;
	private TextView txtNote;
	private TextView txtStato;
	private ImageView pallinoImageView;
	/**
	 * 0 means no reason has been chosen yet, and salva refuses to save in that case; set from the
	 * reason dialog or from the loaded record.
	 */
	private int idMotivazioneAssenzaSelezionata = 0;
	private TextView titleNoteApprovazione;
	private EditText editTextNoteApprovazione;

	/**
	 * Reason rows loaded once in onCreate; their order is the order shown in the reason dialog, so
	 * the dialog's index maps straight to a row here.
	 */
	private final ArrayList<ContentValues> arrayListMotivazioniAssenza = new ArrayList<>();

	/**
	 * Index 0 is the single-day type and index 1 the multi-day type; selezionaTipologia and
	 * caricaDatiAssenza rely on that order.
	 */
	final String[] tipologie = new String[2];
	private TextView txtDataDa;
	private TextView txtDataA;
	/**
	 * True once the single-day type is chosen, in the type dialog or forced by a defaultPermessi
	 * reason; salva then ignores the end-date picker and keeps both bounds on the start day.
	 */
	boolean giornoSingolo = false;
	/**
	 * Contact id of the approver found in onCreate, written into every saved record.
	 */
	private String idResponsabileApprovazione;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_modins_assenza);

		idAssenza = getIntent().getIntExtra("idAssenza", 0);

		spinnerMotivoAssenza = (TextView) findViewById(R.id.spinnerMotivoAssenza);

		titleNoteApprovazione = (TextView) findViewById(R.id.titleNoteApprovazione);
		editTextNoteApprovazione = (EditText) findViewById(R.id.editTextNoteApprovazione);
		txtStato = (TextView) findViewById(R.id.txtStato);
		pallinoImageView = (ImageView) findViewById(R.id.pallinoImageView);
		spinnerTipologia = (TextView) findViewById(R.id.spinnerTipologia);
		spinnerOraA = (TextView) findViewById(R.id.spinnerOraA);
		spinnerOraDa = (TextView) findViewById(R.id.spinnerOraDa);
		txtOraA = (TextView) findViewById(R.id.txtOraA);
		txtOraDa = (TextView) findViewById(R.id.txtOraDa);
		chkFasciaOrariaMultiDay = (CheckBox) findViewById(R.id.chkFasciaOrariaMultiDay);
		chkGiornoIntero = (CheckBox) findViewById(R.id.chkGiornoIntero);
		linearHours = (LinearLayout) findViewById(R.id.linearHours);
		linearDays = (LinearLayout) findViewById(R.id.linearDays);
		dataDa = (GOLCalendario) findViewById(R.id.dataDa);
		dataA = (GOLCalendario) findViewById(R.id.dataA);
		txtNote = (TextView) findViewById(R.id.editTextNote);
		txtDataDa = (TextView) findViewById(R.id.txtDataDa);
		txtDataA = (TextView) findViewById(R.id.txtDataA);

		tipologie[0] = "Singolo giorno";
		tipologie[1] = "Più giorni";
		
		dataDa.setEnabled(false);
		dataA.setEnabled(false);

		DatabaseHandler dbHandler = new DatabaseHandler(this);


		// An existing record may use a reserved reason, so the full list is loaded to show its
		// name; new requests only offer reasons whose Riservata is 0 or null.
		if (idAssenza != 0)
			arrayListMotivazioniAssenza.addAll(dbHandler.eseguiQuery("select * from MotivazioniAssenza"));
		else
			arrayListMotivazioniAssenza.addAll(dbHandler.eseguiQuery("select * from MotivazioniAssenza where coalesce(Riservata,0)=0"));

		// Looks for a contact that confirms absences at the first level but not at the second.
		ContentValues cv = dbHandler.getRecord("select idContatto from Contatti where coalesce(confermaAssenze,0)=1 and coalesce(confermaAssenzeSecondoLivello,0)=0");

		// The assignment sits inside the condition, so idResponsabileApprovazione is only set
		// after the record and its idContatto are known to be non-null; an empty id also counts as
		// not valid.
		boolean responsabileApprovazioneValido = cv != null && cv.size() > 0 && cv.getAsString("idContatto") != null && (idResponsabileApprovazione=cv.getAsString("idContatto")).length() > 0;

		dbHandler.close();

		// Without an approver the activity returns RESULT_CANCELED with the
		// responsabileApprovazioneNonTrovato flag, which lets the caller tell this case from the
		// plain cancel in annulla.
		if (!responsabileApprovazioneValido) {

			Intent i = new Intent();

			i.putExtra("responsabileApprovazioneNonTrovato",true);

			setResult(RESULT_CANCELED, i);

			finish();

		}

		if (idAssenza != 0) {

			setTitle("Dettaglio assenza");

			caricaDatiAssenza();

		} else {
			Calendar cal = Calendar.getInstance();

			// A new request defaults its end date to tomorrow.
			cal.add(Calendar.DATE, 1);

			dataA.setValue(Utility.dataToString(cal));

			// The two checkboxes act as a pair: clicking one sets the other to the opposite state,
			// and the hours row is shown only while the hour-range box is checked.
			chkFasciaOrariaMultiDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					chkGiornoIntero.setChecked(!chkFasciaOrariaMultiDay.isChecked());


					if (chkFasciaOrariaMultiDay.isChecked())
						linearHours.setVisibility(View.VISIBLE);
					else {
						linearHours.setVisibility(View.GONE);
					}
				}
			});

			chkGiornoIntero.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					chkFasciaOrariaMultiDay.setChecked(!chkGiornoIntero.isChecked());

					if (chkFasciaOrariaMultiDay.isChecked())
						linearHours.setVisibility(View.VISIBLE);
					else
					{
						linearHours.setVisibility(View.GONE);
					}
				}
			});
		}


	}

	/**
	 * Fills the form from one stored absence, then disables every input and the save button so the
	 * request can only be viewed. It opens and closes its own DatabaseHandler before touching any
	 * view.
	 */
	private void caricaDatiAssenza() {
		DatabaseHandler dbHandler = new DatabaseHandler(this);
		ContentValues cv = dbHandler.getRecord("select Assenze.*, MotivazioneAssenza from Assenze inner join MotivazioniAssenza on Assenze.idMotivazioneAssenza = MotivazioniAssenza.idMotivazione where idAssenza = " + idAssenza);

			dbHandler.close();


			chkGiornoIntero.setVisibility(View.VISIBLE);

			if (cv != null && cv.size() > 0) {

				idMotivazioneAssenzaSelezionata = cv.getAsInteger("idMotivazioneAssenza");


				// Finds the reason name in the list loaded by onCreate; in this mode that list
				// includes reserved reasons, so the record's reason can be matched.
				for (ContentValues cvMotivazione : arrayListMotivazioniAssenza) {
					if (cvMotivazione.getAsInteger("idMotivazione") == idMotivazioneAssenzaSelezionata) {
						spinnerMotivoAssenza.setText(cvMotivazione.getAsString("MotivazioneAssenza"));
					}
				}


				dataDa.setValue(cv.getAsString("assenzaDa"));
				dataA.setValue(cv.getAsString("assenzaA"));

				Calendar calendarioDa = Utility.numberToDataOraCalendar(cv.getAsLong("assenzaDa"));
				Calendar calendarioA = Utility.numberToDataOraCalendar(cv.getAsLong("assenzaA"));

				String oraDa = cv.getAsString("oraDa");
				String oraA = cv.getAsString("oraA");

				// Stored times may carry seconds; cutting at the last colon turns 08:30:00 into
				// 08:30, the format used by the hour fields and the checks below.
				if (oraDa != null && oraDa.length() > 0 && oraA != null && oraA.length() > 0) {
					if (oraDa.split(":").length == 3)
						oraDa = oraDa.substring(0, oraDa.lastIndexOf(":"));

					if (oraA.split(":").length == 3)
						oraA = oraA.substring(0, oraA.lastIndexOf(":"));
				}

				linearDays.setVisibility(View.VISIBLE);

				// Only year, month and day are compared, so a record whose start and end fall on
				// the same calendar day is shown as single-day, whatever its times.
				if ((calendarioDa.get(Calendar.YEAR) == calendarioA.get(Calendar.YEAR) && calendarioDa.get(Calendar.MONTH) == calendarioA.get(Calendar.MONTH) && calendarioDa.get(Calendar.DAY_OF_MONTH) == calendarioA.get(Calendar.DAY_OF_MONTH))) {
					spinnerTipologia.setText(tipologie[0]);
					spinnerOraDa.setText(oraDa);
					spinnerOraA.setText(oraA);
					linearHours.setVisibility(View.VISIBLE);

					txtDataDa.setText("Assente il");
					txtDataA.setVisibility(View.GONE);
					dataA.setVisibility(View.GONE);

					chkFasciaOrariaMultiDay.setText("Specifica una fascia oraria di assenza");
					chkGiornoIntero.setChecked(true);
				} else {
					spinnerTipologia.setText(tipologie[1]);
					chkGiornoIntero.setChecked(true);
					chkFasciaOrariaMultiDay.setText("Specifica una fascia oraria di assenza per i giorni indicati");
				}

				if (oraDa != null && oraDa.length() > 0 && oraA != null && oraA.length() > 0) {
					// 00:00–00:00, or 00:00–23:59 as stored for a whole single day, means no hour
					// range was set, so the record is shown as a whole-day absence.
					if (!oraDa.equals("00:00") || (!oraA.equals("00:00") && !oraA.equals("23:59"))) {
						// Example: 09:00–13:00 passes the test and is shown as an hour range,
						// while 00:00–23:59 fails it and is shown as a whole day.
						spinnerOraDa.setText(oraDa);
						spinnerOraA.setText(oraA);
						chkGiornoIntero.setChecked(false);
						chkFasciaOrariaMultiDay.setChecked(true);
						chkFasciaOrariaMultiDay.setVisibility(View.VISIBLE);
						linearHours.setVisibility(View.VISIBLE);
					} else {
						chkGiornoIntero.setChecked(true);
						chkFasciaOrariaMultiDay.setChecked(false);
						chkFasciaOrariaMultiDay.setVisibility(View.GONE);
						linearHours.setVisibility(View.GONE);
					}
				} else {
					// Empty or missing times, as salva stores for a multi-day whole-period
					// request, also mean a whole-day absence.
					chkGiornoIntero.setChecked(true);
					chkFasciaOrariaMultiDay.setChecked(false);
					chkFasciaOrariaMultiDay.setVisibility(View.GONE);
					linearHours.setVisibility(View.GONE);
				}


				if (cv.getAsString("Note") != null) {
					txtNote.setText(cv.getAsString("Note"));
				}

				if (cv.getAsString("NoteApprovazione") != null)
					((EditText) findViewById(R.id.editTextNoteApprovazione)).setText(cv.getAsString("NoteApprovazione"));


				// The status dot must be backed by a GradientDrawable for this cast; its fill
				// colour is then set per status.
				GradientDrawable drawable = (GradientDrawable) pallinoImageView.getDrawable();

				// A null or 0 stato means pending, 1 means approved, and any other value is shown
				// as rejected.
				if (cv.get("stato") != null && cv.getAsInteger("stato") != 0) {
					titleNoteApprovazione.setVisibility(View.VISIBLE);
					editTextNoteApprovazione.setVisibility(View.VISIBLE);
					editTextNoteApprovazione.setText(cv.getAsString("NoteApprovazione"));


					if (cv.getAsInteger("stato") == 1) {
						txtStato.setText("Stato: approvata");
						drawable.setColor(Color.GREEN);
					} else {
						txtStato.setText("Stato: rifiutata");
						drawable.setColor(Color.RED);
					}
				} else {
					txtStato.setText("Stato: da approvare");
					drawable.setColor(Color.parseColor("#e67e22"));
				}

				findViewById(R.id.linearStato).setVisibility(View.VISIBLE);

				txtNote.setEnabled(false);
				spinnerTipologia.setEnabled(false);
				spinnerMotivoAssenza.setEnabled(false);
				spinnerOraDa.setEnabled(false);
				spinnerOraA.setEnabled(false);

				dataDa.setEnabled(false);
				dataA.setEnabled(false);

				// Besides disabling the pickers, the click listeners on their text and calendar
				// icon are cleared, so those handlers no longer run.
				dataDa.getTesto().setOnClickListener(null);
				dataA.getTesto().setOnClickListener(null);

				dataDa.getImgCalendar().setOnClickListener(null);
				dataA.getImgCalendar().setOnClickListener(null);

				chkFasciaOrariaMultiDay.setEnabled(false);
				chkGiornoIntero.setEnabled(false);


				((Button)findViewById(R.id.button_salva)).setEnabled(false);

			}




	}



	/**
	 * Save handler: checks the form in a fixed order, showing a toast and returning at the first
	 * failure. Only then does it insert the request with stato 0 and daSincronizzare 1 and close
	 * with RESULT_OK. Every check runs before any insert, so a refused request writes nothing.
	 */
	public void salva(View v) {


		if (idMotivazioneAssenzaSelezionata == 0) {
			Toast.makeText(this, "Selezionare il motivo dell'assenza", Toast.LENGTH_LONG).show();
			return;
		}

		if (spinnerTipologia.getText().toString().trim().length() <= 0) {
			Toast.makeText(this, "Selezionare la tipologia di assenza", Toast.LENGTH_LONG).show();
			return;
		}


		DatabaseHandler dbHandler = new DatabaseHandler(this);

		// Reads the defaultFerie and defaultPermessi flags of the chosen reason; coalesce turns
		// null flags into 0.
		ContentValues cv = dbHandler.getRecord("select coalesce(defaultPermessi,0) as defaultPermessi, coalesce(defaultFerie,0) as defaultFerie from MotivazioniAssenza where idMotivazione = " + idMotivazioneAssenzaSelezionata);


		// Loads the operator's other requests for the same company, skipping those with stato 2,
		// which caricaDatiAssenza shows as rejected, and those flagged daCancellare.
		ArrayList<ContentValues> listaRecordEsistenti = new ArrayList<>(dbHandler.eseguiQuery("select * from Assenze where coalesce(stato,0)<>2 and coalesce(daCancellare,0)<>1 and idOperatoreAssente = " + Sessione.getidContatto() + " and idDitta = " + Sessione.getIdDitta()));
		
		dbHandler.close();




		boolean ferie = false;
		boolean permesso = false;

		
		
		if (cv != null && cv.size() > 0) {
			
			ferie = cv.getAsInteger("defaultFerie") == 1;
			permesso = cv.getAsInteger("defaultPermessi") == 1;
		}

		Calendar calDa = Utility.numberToDataCalendar(Long.parseLong(dataDa.getValue()));
		Calendar calA = Utility.numberToDataCalendar(Long.parseLong(dataA.getValue()));


		String oraDa = spinnerOraDa.getText().toString().trim();
		String oraA =  spinnerOraA.getText().toString().trim();

		// Without an hour range the end time becomes 23:59, so a single-day whole-day request with
		// its start left at 00:00 is stored as 00:00–23:59, the pair caricaDatiAssenza reads back
		// as a whole day.
		if (!chkFasciaOrariaMultiDay.isChecked()) {
			oraA =  "23:59";

		}


		// Both calendars keep today's date and take only the chosen hour and minute, so comparing
		// them compares times of day.
		Calendar dataOraDa = Calendar.getInstance();
		Calendar dataOraA = Calendar.getInstance();

		dataOraDa.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraDa.split(":")[0]));
		dataOraDa.set(Calendar.MINUTE, Integer.parseInt(oraDa.split(":")[1]));

		dataOraA.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraA.split(":")[0]));
		dataOraA.set(Calendar.MINUTE, Integer.parseInt(oraA.split(":")[1]));





		// Today at midnight; a start day before it is refused below.
		Calendar oggi = Calendar.getInstance();

		oggi.set(Calendar.MINUTE, 0);
		oggi.set(Calendar.HOUR_OF_DAY, 0);
		oggi.set(Calendar.SECOND, 0);
		oggi.set(Calendar.MILLISECOND, 0);

		Calendar calDaAppoggio = Calendar.getInstance();


		calDaAppoggio.set(calDa.get(Calendar.YEAR),calDa.get(Calendar.MONTH),calDa.get(Calendar.DAY_OF_MONTH),0,0,0);
		calDaAppoggio.set(Calendar.MILLISECOND, 0);


		if (calDa.compareTo(oggi) < 0) {

			Toast.makeText(this, "L'assenza non può cominciare in un giorno passato", Toast.LENGTH_LONG).show();

			return;

		}


		// A multi-day request needs a strictly later end date, so equal dates are refused;
		// single-day requests skip this check because their end picker is hidden.
		if (!giornoSingolo  && calDa.compareTo(calA) >= 0) {

			Toast.makeText(this, "La data di fine assenza deve essere maggiore di quella di inizio", Toast.LENGTH_LONG).show();

			return;

		}



		// With an hour range, the start must come before the end, defaultFerie reasons are refused
		// outright, and defaultPermessi reasons may last at most 4 hours.
		if (chkFasciaOrariaMultiDay.isChecked()) {

			if (dataOraDa.compareTo(dataOraA) >= 0) {
				Toast.makeText(this, "Orari di inizio e fine non validi", Toast.LENGTH_LONG).show();

				return;

			}

			if (ferie) {

				Toast.makeText(this, "La durata delle ferie deve essere di almeno un giorno", Toast.LENGTH_LONG).show();

				return;

			}

			// 4 hours is 14,400,000 ms; 08:00–12:00 passes because the test is strictly greater,
			// while 08:00–12:30 is refused.
			if (permesso && (dataOraA.getTimeInMillis() - dataOraDa.getTimeInMillis()) > (1000 * 60 * 60 * 4)) {

				Toast.makeText(this, "Un singolo permesso non può superare le 4 ore di durata", Toast.LENGTH_LONG).show();

				return;

			}

		} else {

			// A defaultPermessi reason needs an hour range, so a whole-day request with one is
			// refused with the same message.
			if (permesso) {

				Toast.makeText(this, "Un singolo permesso non può superare le 4 ore di durata", Toast.LENGTH_LONG).show();

				return;

			}

		}


		// Checks the new period against each active request and stops at the first overlap
		// reported by Utility.checkOverlap.
		if (!listaRecordEsistenti.isEmpty()) {
			for (ContentValues cvEsistente : listaRecordEsistenti) {


				Calendar dataDaEsistenteAppoggio = Utility.numberToDataOraCalendar(cvEsistente.getAsLong("assenzaDa"));
				Calendar dataADaEsistenteAppoggio = Utility.numberToDataOraCalendar(cvEsistente.getAsLong("assenzaA"));

				String oraDaEsistente = cvEsistente.getAsString("oraDa");
				String oraAEsistente = cvEsistente.getAsString("oraA");

				if (oraDaEsistente != null && oraDaEsistente.length() > 0 && oraAEsistente != null && oraAEsistente.length() > 0) {
					if (oraDaEsistente.split(":").length == 3)
						oraDaEsistente = oraDaEsistente.substring(0, oraDaEsistente.lastIndexOf(":"));

					if (oraAEsistente.split(":").length == 3)
						oraAEsistente = oraAEsistente.substring(0, oraAEsistente.lastIndexOf(":"));
				}


				// For an existing single-day record its stored hours are applied to its day; a
				// multi-day record keeps the times decoded from assenzaDa and assenzaA.
				if ((dataDaEsistenteAppoggio.get(Calendar.YEAR) == dataADaEsistenteAppoggio.get(Calendar.YEAR) && dataDaEsistenteAppoggio.get(Calendar.MONTH) == dataADaEsistenteAppoggio.get(Calendar.MONTH) && dataDaEsistenteAppoggio.get(Calendar.DAY_OF_MONTH) == dataADaEsistenteAppoggio.get(Calendar.DAY_OF_MONTH))) {

					dataDaEsistenteAppoggio.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraDaEsistente.split(":")[0]));
					dataDaEsistenteAppoggio.set(Calendar.MINUTE, Integer.parseInt(oraDaEsistente.split(":")[1]));

					dataADaEsistenteAppoggio.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraAEsistente.split(":")[0]));
					dataADaEsistenteAppoggio.set(Calendar.MINUTE, Integer.parseInt(oraAEsistente.split(":")[1]));
				}

				// The new period is rebuilt on each pass from the pickers; for a single-day
				// request the end takes the start date, since the end picker is hidden.
				Calendar calDaNuovoAppoggio = Utility.numberToDataCalendar(Long.parseLong(dataDa.getValue()));
				Calendar calANuovoAppoggio = Utility.numberToDataCalendar(Long.parseLong(dataA.getValue()));

				if (giornoSingolo)
					calANuovoAppoggio = Utility.numberToDataCalendar(Long.parseLong(dataDa.getValue()));


				// The chosen times go on both ends, so a whole-day request spans from its start
				// time to 23:59.
				calDaNuovoAppoggio.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraDa.split(":")[0]));
				calDaNuovoAppoggio.set(Calendar.MINUTE, Integer.parseInt(oraDa.split(":")[1]));

				calANuovoAppoggio.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraA.split(":")[0]));
				calANuovoAppoggio.set(Calendar.MINUTE, Integer.parseInt(oraA.split(":")[1]));



				if (Utility.checkOverlap(calDaNuovoAppoggio, calANuovoAppoggio, dataDaEsistenteAppoggio, dataADaEsistenteAppoggio)) {

					Toast.makeText(this, "Sono già presenti altre richieste di assenza nello stesso periodo", Toast.LENGTH_LONG).show();

					return;

				}
			}
		}





		// A multi-day request with an hour range is saved as one record per day, each carrying the
		// same hours.
		if (!giornoSingolo && chkFasciaOrariaMultiDay.isChecked()) {


				// Refuses 00:00 at either end; both hour fields read 00:00 right after the type is
				// chosen, so an unchanged field is caught here.
				if ((dataOraDa.get(Calendar.HOUR_OF_DAY) == 0 && dataOraDa.get(Calendar.MINUTE) == 0)
						|| (dataOraA.get(Calendar.HOUR_OF_DAY) == 0 && dataOraA.get(Calendar.MINUTE) == 0)) {
					Toast.makeText(this, "Seleziona una fascia oraria o l'intero periodo", Toast.LENGTH_LONG).show();
					return;
				}


				// Rounding the day count absorbs a one-hour daylight-saving shift: from the 10th
				// to the 12th gives 2 whether the gap is 47, 48 or 49 hours.
				long differenzaMillisecondi = calA.getTimeInMillis() - calDa.getTimeInMillis();

				// Convert millisecond difference to days
				int numeroGiorni = (int) Math.round(differenzaMillisecondi / (double) (1000 * 60 * 60 * 24));

				// The loop is inclusive, so 2 days between the dates gives 3 records, for the
				// 10th, 11th and 12th.
				DatabaseHandler dbh2 = new DatabaseHandler(this);

				// One record per day of the period
				for (int x =0; x <= numeroGiorni; x++) {

					ContentValues values = new ContentValues();

					// getProssimoId is called again for each record, after the previous insert
					// through the same handler.
					values.put("idAssenza", dbh2.getProssimoId(new Assenze()));
					values.put("idMotivazioneAssenza", idMotivazioneAssenzaSelezionata);
					values.put("idOperatoreAssente", Sessione.getidContatto());
					values.put("idDitta", Sessione.getIdDitta());
					values.put("Note", txtNote.getText().toString().trim());
					values.put("daSincronizzare", 1);

					values.put("stato", 0);
					values.put("NomeFitFile", "");
					values.put("NomeVeroFile", "");


					// calDa itself is moved forward, so after the loop it holds the last day.
					if (x > 0)
						calDa.add(Calendar.DAY_OF_MONTH, 1);

					// Start and end of each record are the same day; the hour range is carried by
					// oraDa and oraA.
					values.put("assenzaDa", (Utility.dataOraToNumber(calDa)));
					values.put("assenzaA", (Utility.dataOraToNumber(calDa)));
					values.put("oraDa", (oraDa));
					values.put("oraA", (oraA));

					values.put("idOperatoreApprovazione", idResponsabileApprovazione);

					dbh2.insert(new Assenze(), values);

				}

				dbh2.close();
			} else {
			// Otherwise a single record is written, for a single-day request or a multi-day
			// whole-period one.
			DatabaseHandler dbh2 = new DatabaseHandler(this);

			ContentValues values = new ContentValues();

			values.put("idAssenza", dbh2.getProssimoId(new Assenze()));
			values.put("idMotivazioneAssenza", idMotivazioneAssenzaSelezionata);
			values.put("idOperatoreAssente", Sessione.getidContatto());
			values.put("idDitta", Sessione.getIdDitta());
			values.put("Note", txtNote.getText().toString().trim());
			values.put("assenzaDa", Utility.dataOraToNumber(calDa));
			values.put("daSincronizzare", 1);

			values.put("stato", 0);
			values.put("NomeFitFile", "");
			values.put("NomeVeroFile", "");

			// A single-day request keeps its hours, with 23:59 as the end for a whole day.
			if (giornoSingolo) {

				values.put("assenzaA", Utility.dataOraToNumber(calDa));
				values.put("oraDa", (oraDa));
				values.put("oraA", (oraA));
			} else {

				// A multi-day whole-period request ends at 23:59 of the last day and stores empty
				// hours, which caricaDatiAssenza also reads as whole days.
				calA.set(Calendar.HOUR_OF_DAY,23);
				calA.set(Calendar.MINUTE,59);
				values.put("assenzaA", Utility.dataOraToNumber(calA));
				values.put("oraDa", "");
				values.put("oraA", "");
			}

			values.put("idOperatoreApprovazione", idResponsabileApprovazione);

			dbh2.insert(new Assenze(), values);

			dbh2.close();

		}
		

		// Reached only after every check and insert; the caller gets RESULT_OK with no extras.
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Plain cancel: RESULT_CANCELED without the responsabileApprovazioneNonTrovato extra that
	 * onCreate sets.
	 */
	public void annulla(View v) {
		
		setResult(RESULT_CANCELED);
		finish();
	
	}
	/**
	 * Shows the reasons by name and applies the one picked; labels are built in list order, so the
	 * dialog's which index selects the matching row.
	 */
	public void selezionaMotivoAssenza(View v) {



		final String[] motivazioni = new String[arrayListMotivazioniAssenza.size()];


		for (int x =0; x < arrayListMotivazioniAssenza.size(); x++)
			motivazioni[x] = arrayListMotivazioniAssenza.get(x).getAsString("MotivazioneAssenza");

		Utility.mostraSelezioneDialog("", motivazioni, ModInsAssenzaActivity.this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {

					idMotivazioneAssenzaSelezionata = arrayListMotivazioniAssenza.get(which).getAsInteger("idMotivazione");

					spinnerMotivoAssenza.setText(motivazioni[which]);

					chkFasciaOrariaMultiDay.setVisibility(View.VISIBLE);
					chkGiornoIntero.setVisibility(View.VISIBLE);

					// A defaultPermessi reason forces an hour range and locks both checkboxes.
					if ("1".equals(arrayListMotivazioniAssenza.get(which).getAsString("defaultPermessi"))) {
						chkFasciaOrariaMultiDay.setChecked(true);
						chkFasciaOrariaMultiDay.setEnabled(false);
						chkGiornoIntero.setChecked(false);
						chkGiornoIntero.setEnabled(false);
						linearHours.setVisibility(View.VISIBLE);

					} else {
						chkFasciaOrariaMultiDay.setEnabled(true);
						chkGiornoIntero.setEnabled(true);
					}



					// It also switches to the single-day layout when that is not already active
					// and resets both hours to 00:00, a range salva refuses until the hours are
					// changed.
					if (!giornoSingolo && "1".equals(arrayListMotivazioniAssenza.get(which).getAsString("defaultPermessi"))) {
						spinnerTipologia.setText(tipologie[0]);
						giornoSingolo = true;
						linearDays.setVisibility(View.VISIBLE);
						chkFasciaOrariaMultiDay.setText("Specifica una fascia oraria di assenza");
						chkFasciaOrariaMultiDay.setVisibility(View.VISIBLE);
						linearHours.setVisibility(View.VISIBLE);
						txtDataDa.setText("Assente il");
						txtDataA.setVisibility(View.GONE);
						dataA.setVisibility(View.GONE);
						spinnerOraDa.setText("00:00");
						spinnerOraA.setText("00:00");
					}


					// A defaultFerie reason forces a whole day and locks the checkboxes; this
					// block runs last, so it wins for a reason flagged both ways.
					if ("1".equals(arrayListMotivazioniAssenza.get(which).getAsString("defaultFerie"))) {
						chkFasciaOrariaMultiDay.setChecked(false);
						chkFasciaOrariaMultiDay.setEnabled(false);
						chkGiornoIntero.setChecked(true);
						chkGiornoIntero.setEnabled(false);
						linearHours.setVisibility(View.GONE);
					}




			}
		});


	}

	/**
	 * Lets the user pick single or multi-day and resets the form for that type. Returns at once
	 * when the chosen reason is flagged defaultPermessi, which keeps the type at single day.
	 */
	public void selezionaTipologia(View v) {




		if (idMotivazioneAssenzaSelezionata != 0) {
			for (ContentValues cvMotivazione : arrayListMotivazioniAssenza) {
				if (cvMotivazione.getAsInteger("idMotivazione") == idMotivazioneAssenzaSelezionata && "1".equals(cvMotivazione.getAsString("defaultPermessi"))) {
					return;
				}
			}
		}
		
		Utility.mostraSelezioneDialog("", tipologie, ModInsAssenzaActivity.this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				
				spinnerTipologia.setText(tipologie[which]);

				// Index 0 hides the end date and labels the start as Assente il, while index 1
				// shows both dates; either way the form returns to whole day with hours 00:00.
				if (which == 0) {
					giornoSingolo = true;
					linearDays.setVisibility(View.VISIBLE);
					chkGiornoIntero.setVisibility(View.VISIBLE);
					chkGiornoIntero.setChecked(true);
					chkFasciaOrariaMultiDay.setText("Specifica una fascia oraria di assenza");
					chkFasciaOrariaMultiDay.setVisibility(View.VISIBLE);
					chkFasciaOrariaMultiDay.setChecked(false);
					linearHours.setVisibility(View.GONE);
					txtDataDa.setText("Assente il");
					txtDataA.setVisibility(View.GONE);
					dataA.setVisibility(View.GONE);
					spinnerOraDa.setText("00:00");
					spinnerOraA.setText("00:00");


				} else {
					giornoSingolo = false;
					linearDays.setVisibility(View.VISIBLE);
					chkGiornoIntero.setVisibility(View.VISIBLE);
					chkGiornoIntero.setChecked(true);
					chkFasciaOrariaMultiDay.setText("Specifica una fascia oraria di assenza per i giorni indicati");
					chkFasciaOrariaMultiDay.setVisibility(View.VISIBLE);
					chkFasciaOrariaMultiDay.setChecked(false);
					linearHours.setVisibility(View.GONE);
					txtDataDa.setText("Assente dal");
					txtDataA.setVisibility(View.VISIBLE);
					dataA.setVisibility(View.VISIBLE);
					spinnerOraDa.setText("00:00");
					spinnerOraA.setText("00:00");



				}
				// Re-enables the whole-day box, which a defaultPermessi reason may have locked,
				// before the defaultFerie lock below is reapplied.
				chkGiornoIntero.setEnabled(true);



				if (idMotivazioneAssenzaSelezionata != 0) {

					for (ContentValues cvMotivazione : arrayListMotivazioniAssenza) {
						if (cvMotivazione.getAsInteger("idMotivazione") == idMotivazioneAssenzaSelezionata && "1".equals(cvMotivazione.getAsString("defaultFerie"))) {
							chkFasciaOrariaMultiDay.setChecked(false);
							chkFasciaOrariaMultiDay.setEnabled(false);
							chkGiornoIntero.setChecked(true);
							chkGiornoIntero.setEnabled(false);
						}
					}
				}



			}
		});
		
		
	}
	/**
	 * Opens a 24-hour picker seeded from the end field's current HH:MM text, stepping minutes by
	 * 5, and writes the choice back zero-padded: hour 9 and minute 5 become 09:05.
	 */
	public void selezionaOraA(View v) {
		CustomTimePickerDialog tpd = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				
				String h = ""+hourOfDay;
				String m = ""+minute;
				
				if (hourOfDay < 10 )
					h = "0" + hourOfDay;
				
				if (minute < 10 )
					m = "0" + minute;
				
				String orario = h + ":" + m;
				
				spinnerOraA.setText(orario);
				
			}
		}, Integer.parseInt(spinnerOraA.getText().toString().split(":")[0]), Integer.parseInt(spinnerOraA.getText().toString().split(":")[1]), true,5);


		tpd.setTitle(getString(R.string.cambia_orario));
		
		tpd.show();
		
	}


	
	/**
	 * Same as selezionaOraA, for the start field.
	 */
	public void selezionaOraDa(View v) {
		CustomTimePickerDialog tpd = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				
				String h = ""+hourOfDay;
				String m = ""+minute;
				
				if (hourOfDay < 10 )
					h = "0" + hourOfDay;
				
				if (minute < 10 )
					m = "0" + minute;
				
				String orario = h + ":" + m;
				
				spinnerOraDa.setText(orario);
				
			}
		}, Integer.parseInt(spinnerOraDa.getText().toString().split(":")[0]), Integer.parseInt(spinnerOraDa.getText().toString().split(":")[1]), true,5);


		tpd.setTitle(getString(R.string.cambia_orario));

		tpd.show();
		
	}



	/**
	 * A custom implementation of TimePickerDialog that allows the user to step in custom minute intervals.  This simply
	 * behaves exactly as the default TimePickerDialog with the exception of an extra argument in the constructor that
	 * will handle the minute interval steps that you want to define.
	 */
	private static class CustomTimePickerDialog extends TimePickerDialog {

	    // Getting as overriding for now when the user clicks
	    // the time set button
	    private final OnTimeSetListener   callback;

	    // Get it as we need it to set
	    private final int                 intervalminuti;

	    // The dialog's time picker, looked up in onAttachedToWindow
	    private TimePicker                timePicker;


	    // True when the minute picker could not be found and minutes are not stepped
	    private boolean usavecchiomodo = false;

	    // The minute the dialog was opened with
	    private final int minutoIniziale;

	    /**
	     * The superclass builds the normal dialog; the listener and interval are kept for onClick,
	     * and the opening minute for onAttachedToWindow.
	     */
	    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minuteOfHour,
	            boolean is24HourView, int intervalminuti){
	        // Let the super do its thang, its easier that way
	        super(context, callBack, hourOfDay, minuteOfHour, is24HourView);

	        // Store the interval minutes
	        this.intervalminuti = intervalminuti;
	        this.minutoIniziale = minuteOfHour;

	        // Store the callback
	        this.callback = callBack;

	    }

	    /**
	     * When stepping is active, the picker's minute value is an index into the stepped list and
	     * is multiplied back by the interval: with interval 5, index 7 gives minute 35. In
	     * fallback mode the raw minute is passed. If the picker was never found the superclass
	     * handles the click, and other buttons invoke no callback here.
	     */
	    @Override
	    public void onClick(DialogInterface dialog, int which) {

	        // Is it the show button?  If so then we should
	        // grab the time and set it in the event raised
	        if (which == BUTTON_POSITIVE && callback != null && timePicker != null){
	            // Clear the focus of the time picker
	            timePicker.clearFocus();

	            // Call the call back with the time picker
	            // and the appropriate time which is the adjusted
	            // minutes based on the interval minutes
	            
	            if (!usavecchiomodo)
	            	callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * intervalminuti);
	            else
		            callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
	        } else if (which == BUTTON_POSITIVE && timePicker == null) {
	            super.onClick(dialog, which);
	        }
	    }

	    /**
	     * The body is empty, so none of the superclass's onStop runs.
	     */
	    @Override
	    protected void onStop() {

	        // Override so we don't get crazy calls
	        // of the callback and getting extra events
	    }



	    @Override
	    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	        // call super
	        super.onTimeChanged(view, hourOfDay, minute);
	    }

	    /**
	     * Finds the dialog's TimePicker and its minute NumberPicker, then swaps the minute range
	     * for stepped labels. It runs once the dialog's views exist, which the lookup needs.
	     */
	    @Override
	    public void onAttachedToWindow() {
	        // Call the super as either lower level implementations
	        // schedule events depending on when its ready
	        super.onAttachedToWindow();

	        // Get the minute picker and set it to the
	        // appropriate minute interval
	        NumberPicker minutePicker = null;
	        try {
	        	
	        	// Below API 26 the ids are read by reflection from the internal R class; from API
	        	// 26 on they are looked up by name through the system Resources.
	        	if (Build.VERSION.SDK_INT < 26) {

	            Class<?> classForid = Class.forName("com.android.internal.R$id");
	            Field field = classForid.getField("timePicker");
	    	    timePicker = ((TimePicker) findViewById(field.getInt(null)));
	    	    field = classForid.getField("minute");
            	minutePicker = (NumberPicker) timePicker.findViewById(field.getInt(null));


	        	} else {

	        	    int id = Resources.getSystem().getIdentifier("timePicker", "id", "android");
	        	    timePicker = (TimePicker) findViewById(id);

	        			    
	        	    int idMinute = Resources.getSystem().getIdentifier("minute", "id", "android");
	        	    minutePicker = (NumberPicker) timePicker.findViewById(idMinute);
	        			    

	        	}
	        	// Without the minute picker the dialog keeps plain 0–59 minutes, and onClick
	        	// passes them through unchanged.
	        	if (minutePicker == null) {
	        		usavecchiomodo = true;
	        		return;
	        	}

	            // Set the minimum to 0 and max depending on the interval step
	            minutePicker.setMinValue(0);
	            // With interval 5 the picker runs from 0 to 11, and the loop below makes 12
	            // labels, 00, 05 up to 55, one for each position.
	            minutePicker.setMaxValue((60 / intervalminuti)-1);

	            // Set the data
	            List<String> displayedValues = new ArrayList<>();
	            for (int i = 0; i < 60; i += intervalminuti) {
	                displayedValues.add(String.format("%02d", i));
	            }
	            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
	            // The opening minute is rounded down to its step: 37 with interval 5 selects index
	            // 7, shown as 35.
	            minutePicker.setValue(minutoIniziale / intervalminuti);

	        } catch (final Exception e) {
	            // No reflection?
	            usavecchiomodo = true;
	            // Any failure during lookup or setup falls back to plain minutes, the same as a
	            // missing picker.
	            e.printStackTrace();
	        }


	    }

	}
}
