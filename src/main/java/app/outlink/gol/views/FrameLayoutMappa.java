package app.outlink.gol.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Container of the elements (GOLElementoMappa) drawn on a subject's map. It lies over the map image
 * and is sized, scaled and moved with it by the GestureImageView, so its coordinates are image
 * pixels. It keeps the selected element and, when moving is enabled, lets a drag move an element
 * and stores its new position in ScadenziarioSoggetti.coordinateMappa (to be synced).
 */
public class FrameLayoutMappa extends FrameLayout {

	private final ArrayList<GOLElementoMappa> elementi = new ArrayList<GOLElementoMappa>();
	private GOLElementoMappa elementoSelezionato = null;
	private boolean spostamentiAbilitati = false;

	/** Element being dragged, with the touch point and its margins when the drag started. */
	private GOLElementoMappa trascinato = null;
	private float xInizio, yInizio;
	private int margineSinistro, margineAlto;
	private final int sogliaTrascinamento;

	public FrameLayoutMappa(Context context, AttributeSet attrs) {
		super(context, attrs);
		sogliaTrascinamento = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ArrayList<GOLElementoMappa> getElementi() {
		return elementi;
	}

	public void aggiungiElemento(GOLElementoMappa elemento) {
		elementi.add(elemento);
		addView(elemento);
	}

	/** Removes every element, before the map's elements are loaded again. */
	public void resetElementi() {
		removeAllViews();
		elementi.clear();
		elementoSelezionato = null;
		trascinato = null;
	}

	public GOLElementoMappa getElementoSelezionato() {
		return elementoSelezionato;
	}

	public void setElementoSelezionato(GOLElementoMappa elemento) {
		elementoSelezionato = elemento;
	}

	public void setSpostamentiAbilitati(boolean abilitati) {
		spostamentiAbilitati = abilitati;
	}

	/** The image pixel shown at the top left of the screen, as {x, y}. */
	public int[] getTopLeftPosition() {
		return new int[]{(int) Math.max(0, -getTranslationX() / getScaleX()), (int) Math.max(0, -getTranslationY() / getScaleY())};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!spostamentiAbilitati) {
			trascinato = null;
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				trascinato = elementoIn(ev.getX(), ev.getY());
				if (trascinato != null) {
					xInizio = ev.getX();
					yInizio = ev.getY();
					LayoutParams lp = (LayoutParams) trascinato.getLayoutParams();
					margineSinistro = lp.leftMargin;
					margineAlto = lp.topMargin;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				// past the touch slop the touch becomes a drag: the element gets a cancel, not a click
				return trascinato != null && Math.hypot(ev.getX() - xInizio, ev.getY() - yInizio) * getScaleX() > sogliaTrascinamento;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (trascinato == null)
			return false;
		LayoutParams lp = (LayoutParams) trascinato.getLayoutParams();
		lp.leftMargin = Math.max(0, margineSinistro + (int) (ev.getX() - xInizio));
		lp.topMargin = Math.max(0, margineAlto + (int) (ev.getY() - yInizio));
		trascinato.setLayoutParams(lp);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			salvaPosizione(trascinato);
			trascinato = null;
		}
		return true;
	}

	/** The topmost visible element (sub-map buttons excluded) under the point, or null. */
	private GOLElementoMappa elementoIn(float x, float y) {
		Rect r = new Rect();
		for (int i = elementi.size() - 1; i >= 0; i--) {
			GOLElementoMappa e = elementi.get(i);
			if (e.getVisibility() != View.VISIBLE || e.isSottoMappaBtn())
				continue;
			e.getHitRect(r);
			if (r.contains((int) x, (int) y))
				return e;
		}
		return null;
	}

	/**
	 * Stores the element's position as "[x,y]", undoing what GOLElementoMappa does on loading
	 * (offset removed, then scaled by rapportoResize).
	 */
	private void salvaPosizione(GOLElementoMappa e) {
		LayoutParams lp = (LayoutParams) e.getLayoutParams();
		float rapporto = e.getRapportoResize() != 0 ? e.getRapportoResize() : 1;
		int x = (int) (lp.leftMargin / rapporto) + GOLElementoMappa.OFFSET_X;
		int y = (int) (lp.topMargin / rapporto) + GOLElementoMappa.OFFSET_Y;
		ContentValues valori = new ContentValues();
		valori.put(ScadenziarioSoggetti.coordinateMappa, "[" + x + "," + y + "]");
		valori.put(ScadenziarioSoggetti.DataModifica, Utility.dataOraToNumber(Calendar.getInstance()));
		valori.put(ScadenziarioSoggetti.idOperatore, Sessione.getidContatto());
		valori.put(ScadenziarioSoggetti.daSincronizzare, 1);
		ContentValues where = new ContentValues();
		where.put(ScadenziarioSoggetti.idSoggetto, e.getIdSoggetto());
		DatabaseHandler db = new DatabaseHandler(getContext());
		db.update(new ScadenziarioSoggetti(), valori, where);
		db.close();
	}
}
