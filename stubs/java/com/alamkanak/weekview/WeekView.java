// Stand-in for the week-view library's com.alamkanak.weekview.WeekView in the variant the app was built
// with (see WeekViewEvent): a week calendar with a row of day names, a column of hours, and the events
// placed by time (overlapping ones side by side) with their name, location and icons. It asks the
// MonthChangeListener for each month it shows and keeps those events (getCurrentEvents); it scrolls by
// days (snapping to a day) and by hours, and reports taps on events or on empty time.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the library's WeekView, this stub reads no XML attributes. It has no long-press
 * listeners, no DateTimeInterpreter and no setters for sizes, colours or the number of days. Hour
 * height, text size, label formats and colours are all fixed in code.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewClickListener {
        void onEmptyViewClicked(Calendar time);
    }

    private static final int COLORE_EVENTO = 0xff9fc6e7;

    private final float dp;
    private final float altezzaOra;
    private final float larghezzaOre;
    private final float altezzaTestata;
    private final float latoIcona;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint testo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat formatoGiorno = new SimpleDateFormat("EEE d/M", Locale.getDefault());
    private final GestureDetector gesti;
    private final OverScroller scroller;

    /**
     * Always three day columns here; the library's WeekView lets the count be changed with
     * setNumberOfVisibleDays.
     */
    private final int giorniVisibili = 3;
    /** Horizontal scroll in px: 0 shows today as the first column. */
    private float origineX = 0;
    /** Vertical scroll in px, 0 or less. */
    private float origineY = 0;
    /** 0 until the first scroll of a gesture decides it: 1 by days, 2 by hours. */
    private int direzione = 0;

    private MonthLoader.MonthChangeListener monthChangeListener;
    private EventClickListener eventClickListener;
    private EmptyViewClickListener emptyViewClickListener;

    /** Events by month (year * 12 + month 0-11), as the listener gave them. */
    private final Map<Integer, List<? extends WeekViewEvent>> mesi = new LinkedHashMap<>();
    /** Where each event was drawn last, for taps. */
    private final List<RectF> rettangoli = new ArrayList<>();
    private final List<WeekViewEvent> eventiDisegnati = new ArrayList<>();

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        altezzaOra = 50 * dp;
        latoIcona = 16 * dp;
        testo.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        larghezzaOre = testo.measureText("00:00") + 10 * dp;
        altezzaTestata = testo.getTextSize() * 2.5f;
        scroller = new OverScroller(context);
        gesti = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                direzione = 0;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (direzione == 0)
                    direzione = Math.abs(dx) > Math.abs(dy) ? 1 : 2;
                if (direzione == 1)
                    origineX -= dx;
                else
                    origineY = limitaY(origineY - dy);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (direzione == 1) {
                    // a fling turns a page of days
                    float giorni = Math.round(origineX / larghezzaGiorno()) + (vx > 0 ? giorniVisibili : -giorniVisibili);
                    scorriA(giorni * larghezzaGiorno(), origineY);
                    direzione = 0;
                } else {
                    scroller.fling((int) origineX, (int) origineY, 0, (int) vy, (int) origineX, (int) origineX, (int) minimoY(), 0);
                    postInvalidateOnAnimation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int i = eventoIn(e.getX(), e.getY());
                if (i >= 0) {
                    if (eventClickListener != null)
                        eventClickListener.onEventClick(eventiDisegnati.get(i), rettangoli.get(i));
                } else if (emptyViewClickListener != null) {
                    Calendar ora = orarioIn(e.getX(), e.getY());
                    if (ora != null)
                        emptyViewClickListener.onEmptyViewClicked(ora);
                }
                return true;
            }
        });
    }

    // ---- settings and listeners ----

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        monthChangeListener = listener;
        notifyDatasetChanged();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        emptyViewClickListener = listener;
    }

    /** Forgets the events loaded, so every month shown is asked for again. */
    public void notifyDatasetChanged() {
        mesi.clear();
        invalidate();
    }

    /** The events of the months loaded so far (the same objects the listener gave). */
    public List<WeekViewEvent> getCurrentEvents() {
        List<WeekViewEvent> tutti = new ArrayList<>();
        for (List<? extends WeekViewEvent> l : mesi.values())
            tutti.addAll(l);
        return tutti;
    }

    /** Shows the day as the first column. */
    public void goToDate(Calendar date) {
        scroller.forceFinished(true);
        Calendar giorno = (Calendar) date.clone();
        azzeraOra(giorno);
        long giorni = Math.round((giorno.getTimeInMillis() - oggi().getTimeInMillis()) / 86400000.0);
        if (getWidth() > 0)
            origineX = -giorni * larghezzaGiorno();
        else
            post(() -> goToDate(date));
        invalidate();
    }

    // ---- geometry ----

    private float larghezzaGiorno() {
        return (getWidth() - larghezzaOre) / giorniVisibili;
    }

    private float minimoY() {
        return Math.min(0, getHeight() - altezzaTestata - 24 * altezzaOra);
    }

    private float limitaY(float y) {
        return Math.max(minimoY(), Math.min(0, y));
    }

    private static Calendar oggi() {
        Calendar c = Calendar.getInstance();
        azzeraOra(c);
        return c;
    }

    private static void azzeraOra(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** The time under (x, y) in the grid, to the minute; null outside it. */
    private Calendar orarioIn(float x, float y) {
        if (x < larghezzaOre || y < altezzaTestata)
            return null;
        Calendar c = oggi();
        c.add(Calendar.DATE, (int) Math.floor((x - larghezzaOre - origineX) / larghezzaGiorno()));
        int minuti = (int) ((y - altezzaTestata - origineY) / altezzaOra * 60);
        c.add(Calendar.MINUTE, Math.max(0, Math.min(24 * 60 - 1, minuti)));
        return c;
    }

    private int eventoIn(float x, float y) {
        for (int i = rettangoli.size() - 1; i >= 0; i--)
            if (rettangoli.get(i).contains(x, y))
                return i;
        return -1;
    }

    private void scorriA(float x, float y) {
        scroller.forceFinished(true);
        scroller.startScroll((int) origineX, (int) origineY, (int) (x - origineX), (int) (y - origineY), 250);
        postInvalidateOnAnimation();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean gestito = gesti.onTouchEvent(event);
        int azione = event.getActionMasked();
        if ((azione == MotionEvent.ACTION_UP || azione == MotionEvent.ACTION_CANCEL) && direzione == 1) {
            // a drag by days ends on a whole day
            scorriA(Math.round(origineX / larghezzaGiorno()) * larghezzaGiorno(), origineY);
            direzione = 0;
        }
        return gestito;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            origineX = scroller.getCurrX();
            origineY = limitaY(scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // ---- drawing ----

    /** Asks the listener for the months of the visible days that are not loaded yet. */
    private void caricaMesi(Calendar primo, Calendar ultimo) {
        // Only the months touched by the visible days are requested, each once until
        // notifyDatasetChanged, and every loaded month is kept. The library's WeekView instead
        // fetches the month before, the current one and the month after, and keeps only those
        // three.
        if (monthChangeListener == null)
            return;
        Calendar m = (Calendar) primo.clone();
        m.set(Calendar.DAY_OF_MONTH, 1);
        while (!m.after(ultimo)) {
            int chiave = m.get(Calendar.YEAR) * 12 + m.get(Calendar.MONTH);
            if (!mesi.containsKey(chiave)) {
                List<? extends WeekViewEvent> eventi = monthChangeListener.onMonthChange(m.get(Calendar.YEAR), m.get(Calendar.MONTH) + 1);
                mesi.put(chiave, eventi != null ? eventi : Collections.<WeekViewEvent>emptyList());
            }
            m.add(Calendar.MONTH, 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0)
            return;
        float lg = larghezzaGiorno();
        int primoIndice = (int) Math.floor(-origineX / lg);
        Calendar primo = oggi();
        primo.add(Calendar.DATE, primoIndice);
        Calendar ultimo = (Calendar) primo.clone();
        ultimo.add(Calendar.DATE, giorniVisibili);
        caricaMesi(primo, ultimo);

        rettangoli.clear();
        eventiDisegnati.clear();
        canvas.drawColor(Color.WHITE);

        // grid
        canvas.save();
        canvas.clipRect(larghezzaOre, altezzaTestata, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        Calendar giorno = (Calendar) primo.clone();
        Calendar adesso = oggi();
        for (int i = 0; i <= giorniVisibili; i++) {
            float sx = larghezzaOre + origineX + (primoIndice + i) * lg;
            if (giorno.equals(adesso)) {
                paint.setColor(0xfffffbe6);
                canvas.drawRect(sx, altezzaTestata, sx + lg, getHeight(), paint);
            }
            paint.setColor(0xffdddddd);
            canvas.drawLine(sx, altezzaTestata, sx, getHeight(), paint);
            giorno.add(Calendar.DATE, 1);
        }
        for (int h = 0; h < 24; h++) {
            float y = altezzaTestata + origineY + h * altezzaOra;
            canvas.drawLine(larghezzaOre, y, getWidth(), y, paint);
        }
        giorno = (Calendar) primo.clone();
        for (int i = 0; i <= giorniVisibili; i++) {
            disegnaGiorno(canvas, giorno, larghezzaOre + origineX + (primoIndice + i) * lg, lg);
            giorno.add(Calendar.DATE, 1);
        }
        canvas.restore();

        // hours column
        testo.setColor(Color.DKGRAY);
        testo.setTextAlign(Paint.Align.RIGHT);
        testo.setFakeBoldText(false);
        canvas.save();
        canvas.clipRect(0, altezzaTestata, larghezzaOre, getHeight());
        for (int h = 0; h < 24; h++) {
            float y = altezzaTestata + origineY + h * altezzaOra - testo.ascent();
            canvas.drawText(String.format(Locale.US, "%02d:00", h), larghezzaOre - 5 * dp, y, testo);
        }
        canvas.restore();

        // day names
        paint.setColor(0xfff3f3f3);
        canvas.drawRect(0, 0, getWidth(), altezzaTestata, paint);
        canvas.save();
        canvas.clipRect(larghezzaOre, 0, getWidth(), altezzaTestata);
        testo.setTextAlign(Paint.Align.CENTER);
        giorno = (Calendar) primo.clone();
        for (int i = 0; i <= giorniVisibili; i++) {
            float cx = larghezzaOre + origineX + (primoIndice + i) * lg + lg / 2;
            boolean eOggi = giorno.equals(adesso);
            testo.setColor(eOggi ? 0xff2a7ab8 : Color.BLACK);
            testo.setFakeBoldText(eOggi);
            canvas.drawText(formatoGiorno.format(giorno.getTime()), cx, altezzaTestata / 2 - (testo.ascent() + testo.descent()) / 2, testo);
            giorno.add(Calendar.DATE, 1);
        }
        canvas.restore();
        testo.setTextAlign(Paint.Align.LEFT);
        testo.setFakeBoldText(false);
    }

    /** Draws the day's part of every event; events overlapping in time share the column's width. */
    private void disegnaGiorno(Canvas canvas, Calendar giorno, float sx, float lg) {
        long inizioGiorno = giorno.getTimeInMillis();
        Calendar dopo = (Calendar) giorno.clone();
        dopo.add(Calendar.DATE, 1);
        long fineGiorno = dopo.getTimeInMillis();
        List<WeekViewEvent> delGiorno = new ArrayList<>();
        for (List<? extends WeekViewEvent> l : mesi.values())
            for (WeekViewEvent e : l)
                if (e.getStartTime() != null && e.getEndTime() != null
                        && e.getStartTime().getTimeInMillis() < fineGiorno && e.getEndTime().getTimeInMillis() > inizioGiorno)
                    delGiorno.add(e);
        Collections.sort(delGiorno, (a, b) -> a.getStartTime().compareTo(b.getStartTime()));

        // groups of overlapping events, each event in the first free lane of its group
        int i = 0;
        while (i < delGiorno.size()) {
            List<WeekViewEvent> gruppo = new ArrayList<>();
            List<Long> fineCorsie = new ArrayList<>();
            List<Integer> corsie = new ArrayList<>();
            long fineGruppo = Long.MIN_VALUE;
            while (i < delGiorno.size() && (gruppo.isEmpty() || delGiorno.get(i).getStartTime().getTimeInMillis() < fineGruppo)) {
                WeekViewEvent e = delGiorno.get(i++);
                long s = e.getStartTime().getTimeInMillis(), f = e.getEndTime().getTimeInMillis();
                int c = 0;
                while (c < fineCorsie.size() && fineCorsie.get(c) > s)
                    c++;
                if (c == fineCorsie.size())
                    fineCorsie.add(f);
                else
                    fineCorsie.set(c, f);
                gruppo.add(e);
                corsie.add(c);
                fineGruppo = Math.max(fineGruppo, f);
            }
            float lc = lg / fineCorsie.size();
            for (int k = 0; k < gruppo.size(); k++) {
                WeekViewEvent e = gruppo.get(k);
                long s = Math.max(e.getStartTime().getTimeInMillis(), inizioGiorno);
                long f = Math.min(e.getEndTime().getTimeInMillis(), fineGiorno);
                float top = altezzaTestata + origineY + (s - inizioGiorno) / 3600000f * altezzaOra;
                float bottom = altezzaTestata + origineY + (f - inizioGiorno) / 3600000f * altezzaOra;
                float left = sx + corsie.get(k) * lc;
                RectF r = new RectF(left + dp, top + dp, left + lc - dp, bottom - dp);
                if (r.height() <= 0 || r.right < larghezzaOre || r.left > getWidth())
                    continue;
                disegnaEvento(canvas, e, r);
                rettangoli.add(r);
                eventiDisegnati.add(e);
            }
        }
    }

    private void disegnaEvento(Canvas canvas, WeekViewEvent e, RectF r) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(e.getColor() != 0 ? e.getColor() : COLORE_EVENTO);
        canvas.drawRoundRect(r, 2 * dp, 2 * dp, paint);

        // icons along the right edge: status icon and info picture at the top, alert at the bottom
        float destra = r.right - 2 * dp;
        boolean icone = false;
        if (e.getIconId() != 0) {
            disegnaIcona(canvas, getContext().getDrawable(e.getIconId()), e.getIconColor(), destra - latoIcona, r.top + 2 * dp);
            destra -= latoIcona + 2 * dp;
            icone = true;
        }
        if (e.getIconInfoDrawable() != null) {
            disegnaIcona(canvas, e.getIconInfoDrawable(), 0, destra - latoIcona, r.top + 2 * dp);
            icone = true;
        }
        if (e.getIconAlertId() != 0) {
            disegnaIcona(canvas, getContext().getDrawable(e.getIconAlertId()), e.getIconAlertColor(),
                    r.right - 2 * dp - latoIcona, Math.max(r.top + 2 * dp, r.bottom - 2 * dp - latoIcona));
            icone = true;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (e.getName() != null) {
            sb.append(e.getName());
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), 0);
        }
        if (!TextUtils.isEmpty(e.getLocation()))
            sb.append(sb.length() > 0 ? "\n" : "").append(e.getLocation());
        int larghezza = (int) (r.width() - 4 * dp - (icone ? latoIcona + 2 * dp : 0));
        int altezza = (int) (r.height() - 4 * dp);
        if (larghezza <= 0 || altezza <= 0 || sb.length() == 0)
            return;
        testo.setColor(Color.BLACK);
        StaticLayout sl = new StaticLayout(sb, testo, larghezza, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.save();
        canvas.clipRect(r);
        canvas.translate(r.left + 2 * dp, r.top + 2 * dp);
        sl.draw(canvas);
        canvas.restore();
    }

    /** An icon in a square at (l, t), on a round badge of colore when that is not 0. */
    private void disegnaIcona(Canvas canvas, Drawable d, int colore, float l, float t) {
        if (colore != 0) {
            paint.setColor(colore);
            canvas.drawCircle(l + latoIcona / 2, t + latoIcona / 2, latoIcona / 2 + dp, paint);
        }
        if (d == null)
            return;
        d.setBounds((int) l, (int) t, (int) (l + latoIcona), (int) (t + latoIcona));
        d.draw(canvas);
    }
}
