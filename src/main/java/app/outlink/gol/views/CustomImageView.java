/*
 * Shows its drawable through one Matrix, matrice, which every gesture changes and every drawing
 * step reads. In zoom mode touches go to a ScaleGestureDetector and, while no pinch is in
 * progress, to a GestureDetector whose scroll pans the page. In drawing mode the inverse of the
 * same matrix maps each touch back to bitmap coordinates before the stroke is drawn. A new
 * drawable or a change of size resets the matrix so the page fits again.
 */
package app.outlink.gol.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Page preview of AnteprimaImmaginiFirmaActivity. With zoom enabled a pinch zooms the page and a
 * drag moves it; with zoom disabled (signature mode) a finger draws black strokes on the canvas
 * given with setCanvas, which draws on the shown bitmap, at the page point under the finger.
 */
public class CustomImageView extends ImageView {

	private final Matrix matrice = new Matrix();
	private final Matrix inversa = new Matrix();
	private final Paint tratto = new Paint();
	private Canvas canvas = null;
	private boolean zoomEnable = true;
	private GestureDetector gesti;
	private ScaleGestureDetector pinch;
	/**
	 * The last touch point in page coordinates, where the next line segment starts.
	 */
	private float ultimoX, ultimoY;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inizializza(context);
	}

	private void inizializza(Context context) {
		setScaleType(ScaleType.MATRIX);
		tratto.setColor(Color.BLACK);
		tratto.setStyle(Paint.Style.STROKE);
		tratto.setStrokeWidth(4f);
		tratto.setAntiAlias(true);
		tratto.setStrokeCap(Paint.Cap.ROUND);
		tratto.setStrokeJoin(Paint.Join.ROUND);
		gesti = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The scroll distances run against the finger's movement, so negating them makes
				// the page follow the finger.
				matrice.postTranslate(-dx, -dy);
				setImageMatrix(matrice);
				return true;
			}
		});
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Scaling around the pinch focus keeps the page point under the fingers in place;
				// each factor is relative to the previous event, so the zoom builds up.
				matrice.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				setImageMatrix(matrice);
				return true;
			}
		});
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public void setZoomEnable(boolean zoomEnable) {
		this.zoomEnable = zoomEnable;
	}

	/** Shows the whole page again, fitted and centred in the view. */
	public void resetZoom() {
		Drawable d = getDrawable();
		matrice.reset();
		// Without a sized drawable, or before layout, the matrix stays as the identity. For
		// example, a 1000x2000 page in a 500x500 view gets a scale of min(0.5, 0.25) = 0.25, so it
		// is 250 px wide and is shifted 125 px right to be centred.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
			float scala = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			matrice.setScale(scala, scala);
			matrice.postTranslate((getWidth() - d.getIntrinsicWidth() * scala) / 2, (getHeight() - d.getIntrinsicHeight() * scala) / 2);
		}
		setImageMatrix(matrice);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (zoomEnable) {
			pinch.onTouchEvent(event);
			// The moves of a pinch do not also pan the page.
			if (!pinch.isInProgress())
				gesti.onTouchEvent(event);
			return true;
		}
		// With no canvas the touch is left unconsumed.
		if (canvas == null)
			return false;
		// view point -> page point
		matrice.invert(inversa);
		float[] p = {event.getX(), event.getY()};
		inversa.mapPoints(p);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				canvas.drawPoint(p[0], p[1], tratto);
				break;
			case MotionEvent.ACTION_MOVE:
				// Each move joins the point from the ACTION_DOWN or from the previous move to this
				// one, so a stroke has no gaps.
				canvas.drawLine(ultimoX, ultimoY, p[0], p[1], tratto);
				break;
			default:
				break;
		}
		ultimoX = p[0];
		ultimoY = p[1];
		invalidate();
		return true;
	}
}
