package app.outlink.gol;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import java.util.Calendar;

/**
 * The week planner screen; PlannerActivity supplies the events month by month (onMonthChange).
 * Tapping a job opens it in the job list; tapping an empty slot creates a job starting there (the
 * quick popup in maintenance mode, else the full form) and, once saved, the planner is reloaded
 * and moved to its date. On opening, the customers' opening hours are synced for the
 * closing-time alerts.
 */
public abstract class mainPlanner extends GOLActivity implements MonthLoader.MonthChangeListener,
		WeekView.EventClickListener, WeekView.EmptyViewClickListener {

	private static final int REQUEST_NUOVA_ATTIVITA = 1;
	protected WeekView mWeekView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_planner);
		mWeekView = (WeekView) findViewById(R.id.weekView);
		mWeekView.setMonthChangeListener(this);
		mWeekView.setOnEventClickListener(this);
		mWeekView.setEmptyViewClickListener(this);
		new SincronizzatorePlanner(this, true).execute();
	}

	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
		// ids <= 0 are absences (the planner row's id, negated), which have no job to open
		if (event.getId() > 0) {
			Intent intent = new Intent(this, AttivitaActivity.class);
			intent.putExtra("filtroIdDaPlanner", (int) event.getId());
			startActivity(intent);
		}
	}

	@Override
	public void onEmptyViewClicked(Calendar time) {
		boolean abilitato;
		try (DatabaseHandler handler = new DatabaseHandler(this)) {
			abilitato = Utility.isAbilitatoCreazioneAttivita(handler);
		}
		if (!abilitato) {
			Toast.makeText(this, getString(R.string.avviso_abilitazione), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, Utility.isManutenzione(this) ? InserimentoRapidoAttivitaPopUp.class : NuovaAttivitaActivity.class);
		intent.putExtra("daPlanner", true);
		intent.putExtra("datiPlanner", time);
		startActivityForResult(intent, REQUEST_NUOVA_ATTIVITA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NUOVA_ATTIVITA && resultCode == RESULT_OK) {
			// the full form returns the job's date as "d/m/yyyy"
			if (data != null && data.getStringExtra("data") != null)
				mWeekView.goToDate(Utility.numberToDataCalendar(Utility.dataToNumber(data.getStringExtra("data"))));
			mWeekView.notifyDatasetChanged();
		}
	}
}
