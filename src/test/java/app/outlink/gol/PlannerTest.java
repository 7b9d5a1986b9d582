/*
 * Tests open PlannerActivity from the menu and read the events its WeekView loads for the days it
 * shows. eventi draws the view onto an off-screen bitmap to make it load events, and evento looks
 * one up by id: a job by its idAttivita, an absence by its negated planner id such as -130. fra
 * builds dates in the server's text form relative to today, so the seeded planner rows are dated
 * from the day of the run. The tests also check that a job created from a free slot syncs to the
 * server and that a job with travel time before it gets an event in the hour before.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The week planner of the user's jobs and absences, and a job created from a free slot. */
public class PlannerTest extends AppTest {

    private PlannerActivity apriPlanner() {
        tocca(avvia(), R.string.activity_menu_planner);
        return prossima(PlannerActivity.class);
    }

    /** The events of the days shown, as the week view loads them when it draws. */
    private static List<WeekViewEvent> eventi(PlannerActivity planner) {
        WeekView vista = planner.findViewById(R.id.weekView);
        // Math.max(1, ...) keeps the bitmap at least 1x1, because a view that has not been laid
        // out reports zero size and createBitmap rejects a zero width or height.
        vista.draw(new Canvas(Bitmap.createBitmap(Math.max(1, vista.getWidth()), Math.max(1, vista.getHeight()), Bitmap.Config.ARGB_8888)));
        return vista.getCurrentEvents();
    }

    /** The server's form of the date days from today at the hour. */
    private static String fra(int giorni, int ora) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, giorni);
        c.set(Calendar.HOUR_OF_DAY, ora);
        c.set(Calendar.MINUTE, 0);
        // Minutes are set to 0 and the seconds are a literal "00", so fra(1, 13) gives tomorrow at
        // 13:00:00 in day/month/year order.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:00").format(c.getTime());
    }

    private static WeekViewEvent evento(List<WeekViewEvent> eventi, long id) {
        for (WeekViewEvent e : eventi)
            if (e.getId() == id)
                return e;
        // Fails the test with the number of events searched when none has the id.
        throw new AssertionError("no event " + id + " in " + eventi.size());
    }

    @Test
    public void plannerMostraAttivitaAssenzeEClienteChiusoEApreLAttivita() {
        // job 2 at 13:00, when its customer (hours 8-12, 14-18 on weekdays) is closed, with the company's check on
        server.store().put("Ditte", Map.of("idDitta", "1", "abilitaControlloOrariClienteDuranteLaPianificazione", "1"));
        // Moves job 2 to tomorrow 13:00–14:00, inside the customer's midday closure.
        server.store().put("Planner", Map.of("idPlanner", "2", "DataInizio", fra(1, 13), "DataFine", fra(1, 14)));
        // Absence 130 is a "C" row with no job and motivation 1; it shows as an event with id -130
        // named "Ferie".
        server.store().put("Planner", Map.of("idPlanner", "130", "idDitta", "1", "idAttivita", "0", "idTabella", "1", "Tabella", "C",
                "DataInizio", fra(2, 8), "DataFine", fra(2, 18), "idMotivazione", "1", "daSincronizzare", "0"));
        PlannerActivity planner = apriPlanner();
        List<WeekViewEvent> eventi = eventi(planner);
        WeekViewEvent lavoro = evento(eventi, 1);
        // The job's location spans more than one line, joined by CRLF.
        assertTrue(lavoro.getLocation(), lavoro.getLocation().contains("\r\n"));
        assertEquals("Ferie", evento(eventi, -130).getName());
        attendi();
        // The alert icon on job 2 is checked only after attendi has returned.
        assertEquals(R.drawable.alert, evento(eventi, 2).getIconAlertId());
        assertEquals(View.VISIBLE, planner.findViewById(R.id.operatpreDitta).getVisibility());

        planner.onEventClick(lavoro, new RectF());
        Intent aperta = shadowOf(app).getNextStartedActivity();
        assertEquals(AttivitaActivity.class.getName(), aperta.getComponent().getClassName());
        assertEquals(1, aperta.getIntExtra("filtroIdDaPlanner", 0));
    }

    @Test
    public void unoSpazioLiberoCreaUnAttivitaPianificata() throws InterruptedException {
        PlannerActivity planner = apriPlanner();
        Calendar domani = Calendar.getInstance();
        domani.add(Calendar.DATE, 1);
        domani.set(Calendar.HOUR_OF_DAY, 10);
        domani.set(Calendar.MINUTE, 7);
        // The click falls at 10:07, yet the new job form shows minute 0 and the saved start is
        // 10:00.
        planner.onEmptyViewClicked(domani);
        // The intent is peeked, not consumed, so it can be passed back to receiveResult once
        // prossima has taken the new activity.
        Intent richiesta = shadowOf(app).peekNextStartedActivity();
        NuovaAttivitaActivity nuova = prossima(NuovaAttivitaActivity.class);
        assertEquals("0", ((TextView) nuova.findViewById(R.id.textMinutiOrarioInizio)).getText().toString());
        suggerimento(nuova.findViewById(R.id.autoCompleteCliente), "Rossi");
        scrivi(nuova, R.id.editTextDescrizione, "Sopralluogo");
        tocca(nuova, R.string.salva);
        assertEquals(Activity.RESULT_OK, shadowOf(nuova).getResultCode());

        shadowOf(planner).receiveResult(richiesta, Activity.RESULT_OK, shadowOf(nuova).getResultIntent());
        ContentValues riga = locale("select * from Planner where daSincronizzare = 1");
        // The first 8 characters of tomorrow's number plus "1000" must equal the first 12 of the
        // stored DataInizio, which pins the start to 10:00 on that day.
        assertEquals(String.valueOf(Utility.dataOraToNumber(domani)).substring(0, 8) + "1000", riga.getAsString("DataInizio").substring(0, 12));
        // The event is found by the new job's idAttivita, and until synced its name is the "to be
        // synced" text.
        WeekViewEvent evento = evento(eventi(planner), riga.getAsInteger("idAttivita"));
        assertEquals(app.getString(R.string.da_sincronizzare), evento.getName());

        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> attivita = server.store().where("Attivita", "Descrizione", "Sopralluogo").get(0);
        Map<String, String> pianificata = server.store().where("Planner", "idAttivita", attivita.get("idAttivita")).get(0);
        // The synced planner row uses table 1 and the job belongs to customer 2.
        assertEquals("1", pianificata.get("idTabella"));
        assertEquals("2", attivita.get("idAnagrafica"));
    }

    @Test
    public void soloIlViaggioDAndataMostraIlViaggioPrimaDelLavoro() {
        // job 1 tomorrow at 09:00 with one hour of travel before it and none after
        server.store().put("Planner", Map.of("idPlanner", "1", "TempoTrasportoInizio", "01:00"));
        // Counts events for job 1 with the transport icon that start at hour 8, the hour before
        // the 09:00 job; exactly one must match.
        int viaggi = 0;
        for (WeekViewEvent e : eventi(apriPlanner()))
            if (e.getId() == 1 && e.getIconId() == R.drawable.icona_trasporto && e.getStartTime().get(Calendar.HOUR_OF_DAY) == 8)
                viaggi++;
        assertEquals(1, viaggi);
    }
}
