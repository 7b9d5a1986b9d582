/*
 * Lays out at most two children along one axis chosen by the screen orientation. The first child
 * gets the splitter position, a bar spessore pixels thick follows, and the second child gets the
 * rest. posizione() alone turns the stored position, in pixels or as a fraction, into pixels, and
 * measuring, layout, drawing and hit testing all call it, so they agree. Touches near the bar are
 * taken from the children and move the position in pixels, and each setter requests a new layout.
 */
package app.outlink.gol.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two panes with a draggable splitter between them (MappaActivity: the elements menu, then the map).
 * In portrait the first pane is on top, in landscape on the left. The splitter position is the size
 * of the first pane, in pixels or as a fraction of the whole, never below mSplitterMinPosition:
 * collapse brings it to the minimum, expand leaves the second pane only the minimum.
 */
public class GOLSplitPaneLayout extends ViewGroup {

	/**
	 * Smallest size of the first pane, in pixels; posizione applies it, the setters do not.
	 */
	private int mSplitterMinPosition = 0;
	/** Position in pixels, or -1 when it is given as a fraction. */
	private int posizionePx = -1;
	/**
	 * The fraction of the whole used while posizionePx is -1; 0.5 puts the splitter in the middle.
	 */
	private float posizionePercentuale = 0.5f;
	/**
	 * The thickness of the splitter bar, 8 dp converted to pixels.
	 */
	private final int spessore;
	private final Paint paint = new Paint();
	private boolean trascinamento = false;

	public GOLSplitPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		spessore = (int) (8 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.GRAY);
		setWillNotDraw(false);
	}

	private boolean isVerticale() {
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	private int getTotale() {
		return isVerticale() ? getHeight() : getWidth();
	}

	/** The first pane's size in pixels for a whole of totale pixels. */
	private int posizione(int totale) {
		// The value is capped so the bar still fits, then raised to the minimum, which is capped
		// the same way. For example, with a whole of 1000, a thickness of 16 and a minimum of 200,
		// a fraction of 0.1 gives 100, raised to 200; a fraction of 1 gives 1000, capped to 984.
		int p = posizionePx >= 0 ? posizionePx : (int) (posizionePercentuale * totale);
		return Math.max(Math.min(p, totale - spessore), Math.min(mSplitterMinPosition, totale - spessore));
	}

	public int getmSplitterMinPosition() {
		return mSplitterMinPosition;
	}

	public void setmSplitterMinPosition(int minimo) {
		mSplitterMinPosition = minimo;
		requestLayout();
	}

	public void setSplitterPosition(int posizione) {
		// A negative pixel position is stored as 0, which posizione then raises to the minimum.
		posizionePx = Math.max(0, posizione);
		requestLayout();
	}

	public void setSplitterPositionPercent(float percentuale) {
		posizionePx = -1;
		posizionePercentuale = percentuale;
		requestLayout();
	}

	public float getSplitterPositionPercent() {
		int totale = getTotale();
		// Before layout there is no whole to divide by, so a pixel position reports 0 and a
		// fractional one reports its stored fraction.
		if (totale <= 0)
			return posizionePx >= 0 ? 0 : posizionePercentuale;
		return (float) posizione(totale) / totale;
	}

	public void collapse() {
		setSplitterPosition(mSplitterMinPosition);
	}

	public void expand() {
		int totale = getTotale();
		// Leaves the second pane exactly mSplitterMinPosition pixels; before layout the fraction 1
		// is stored, and posizione later caps it at totale - spessore.
		if (totale > 0)
			setSplitterPosition(totale - spessore - mSplitterMinPosition);
		else
			setSplitterPositionPercent(1f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		boolean verticale = isVerticale();
		int p = posizione(verticale ? h : w);
		// The second pane gets what is left after the first pane and the bar, and never less than
		// zero.
		int resto = Math.max(0, (verticale ? h : w) - p - spessore);
		// Children after the second are never measured or laid out.
		for (int i = 0; i < getChildCount() && i < 2; i++) {
			int lato = i == 0 ? p : resto;
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(verticale ? w : lato, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(verticale ? lato : h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		boolean verticale = isVerticale();
		int p = posizione(verticale ? b - t : r - l);
		if (getChildCount() > 0) {
			View primo = getChildAt(0);
			// The first pane is placed at the origin in both orientations; only the second is
			// shifted past the bar.
			primo.layout(0, 0, primo.getMeasuredWidth(), primo.getMeasuredHeight());
		}
		if (getChildCount() > 1) {
			View secondo = getChildAt(1);
			int x = verticale ? 0 : p + spessore;
			int y = verticale ? p + spessore : 0;
			secondo.layout(x, y, x + secondo.getMeasuredWidth(), y + secondo.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int p = posizione(getTotale());
		if (isVerticale())
			canvas.drawRect(0, p, getWidth(), p + spessore, paint);
		else
			canvas.drawRect(p, 0, p + spessore, getHeight(), paint);
	}

	private boolean sulloSplitter(MotionEvent ev) {
		float c = isVerticale() ? ev.getY() : ev.getX();
		int p = posizione(getTotale());
		// The touch zone extends one bar thickness before the bar and one after it, three
		// thicknesses in all.
		return c >= p - spessore && c <= p + 2 * spessore;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Interception is decided only on ACTION_DOWN; when the down lands on the bar, the rest of
		// the gesture comes to onTouchEvent here instead of going to the panes.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			trascinamento = sulloSplitter(ev);
		return trascinamento;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			trascinamento = sulloSplitter(ev);
		if (!trascinamento)
			return false;
		// The bar is centred on the finger, starting at the touch coordinate minus half its
		// thickness; each move stores a pixel position, so any fraction is dropped.
		setSplitterPosition((int) (isVerticale() ? ev.getY() : ev.getX()) - spessore / 2);
		// The drag ends with the gesture, so the next down decides afresh whether the touch is on
		// the bar.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
			trascinamento = false;
		return true;
	}
}
