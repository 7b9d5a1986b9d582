package app.outlink.gol.simplecropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The image of CropImage, fitted in the view, with the crop rectangle over it: a drag inside the
 * rectangle moves it, a drag from a corner resizes it (keeping the aspect ratio when one is set).
 * The rectangle is kept in image pixels.
 */
public class CropImageView extends View {

	private Bitmap immagine = null;
	private final RectF ritaglio = new RectF();
	private int aspettoX = 0, aspettoY = 0;
	private boolean ingrandisci = true;
	/** Screen pixels per image pixel, and where the image's top left is drawn. */
	private float scala = 1, ox = 0, oy = 0;
	/** What the finger holds: 0..3 a corner (top left, top right, bottom right, bottom left), 4 the rectangle, -1 nothing. */
	private int presa = -1;
	private float ultimoX, ultimoY;
	private final Paint bordo = new Paint();
	private final Paint ombra = new Paint();
	private final float raggioPresa;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		raggioPresa = 24 * getResources().getDisplayMetrics().density;
		bordo.setColor(Color.WHITE);
		bordo.setStyle(Paint.Style.STROKE);
		bordo.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		bordo.setAntiAlias(true);
		ombra.setColor(0x99000000);
	}

	/**
	 * @param ingrandisci true: a small image is enlarged to fill the view; false: it is only shrunk
	 * @param aspettoX    with aspettoY, the width:height of the rectangle; 0 leaves it free
	 */
	public void setImmagine(Bitmap immagine, boolean ingrandisci, int aspettoX, int aspettoY) {
		this.immagine = immagine;
		this.ingrandisci = ingrandisci;
		this.aspettoX = aspettoX;
		this.aspettoY = aspettoY;
		calcolaScala();
		tutta();
	}

	private boolean conAspetto() {
		return aspettoX > 0 && aspettoY > 0;
	}

	/** The rectangle on the whole image (with an aspect ratio, the largest one centred in it). */
	public void tutta() {
		if (immagine == null)
			return;
		float w = immagine.getWidth(), h = immagine.getHeight();
		if (conAspetto()) {
			if (w * aspettoY > h * aspettoX)
				w = h * aspettoX / aspettoY;
			else
				h = w * aspettoY / aspettoX;
		}
		float l = (immagine.getWidth() - w) / 2, t = (immagine.getHeight() - h) / 2;
		ritaglio.set(l, t, l + w, t + h);
		invalidate();
	}

	/** The rectangle in image pixels. */
	public Rect getRitaglio() {
		Rect r = new Rect(Math.round(ritaglio.left), Math.round(ritaglio.top), Math.round(ritaglio.right), Math.round(ritaglio.bottom));
		r.intersect(0, 0, immagine.getWidth(), immagine.getHeight());
		return r;
	}

	private void calcolaScala() {
		if (immagine == null || getWidth() == 0)
			return;
		scala = Math.min((float) getWidth() / immagine.getWidth(), (float) getHeight() / immagine.getHeight());
		if (!ingrandisci)
			scala = Math.min(scala, 1f);
		ox = (getWidth() - immagine.getWidth() * scala) / 2;
		oy = (getHeight() - immagine.getHeight() * scala) / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calcolaScala();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (immagine == null)
			return;
		RectF img = new RectF(ox, oy, ox + immagine.getWidth() * scala, oy + immagine.getHeight() * scala);
		canvas.drawBitmap(immagine, null, img, null);
		RectF r = new RectF(ox + ritaglio.left * scala, oy + ritaglio.top * scala, ox + ritaglio.right * scala, oy + ritaglio.bottom * scala);
		// the part left out is darkened
		canvas.drawRect(img.left, img.top, img.right, r.top, ombra);
		canvas.drawRect(img.left, r.bottom, img.right, img.bottom, ombra);
		canvas.drawRect(img.left, r.top, r.left, r.bottom, ombra);
		canvas.drawRect(r.right, r.top, img.right, r.bottom, ombra);
		canvas.drawRect(r, bordo);
		float[] angoli = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
		for (int i = 0; i < 8; i += 2)
			canvas.drawCircle(angoli[i], angoli[i + 1], raggioPresa / 3, bordo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (immagine == null)
			return false;
		// touch point in image pixels
		float x = (event.getX() - ox) / scala, y = (event.getY() - oy) / scala;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				presa = trovaPresa(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (presa == 4)
					sposta(x - ultimoX, y - ultimoY);
				else if (presa >= 0)
					ridimensiona(presa, x, y);
				invalidate();
				break;
			default:
				presa = -1;
				break;
		}
		ultimoX = x;
		ultimoY = y;
		return true;
	}

	private int trovaPresa(float x, float y) {
		float[] angoli = {ritaglio.left, ritaglio.top, ritaglio.right, ritaglio.top, ritaglio.right, ritaglio.bottom, ritaglio.left, ritaglio.bottom};
		float raggio = raggioPresa / scala;
		for (int i = 0; i < 4; i++) {
			if (Math.abs(x - angoli[2 * i]) <= raggio && Math.abs(y - angoli[2 * i + 1]) <= raggio)
				return i;
		}
		return ritaglio.contains(x, y) ? 4 : -1;
	}

	private void sposta(float dx, float dy) {
		dx = Math.max(-ritaglio.left, Math.min(immagine.getWidth() - ritaglio.right, dx));
		dy = Math.max(-ritaglio.top, Math.min(immagine.getHeight() - ritaglio.bottom, dy));
		ritaglio.offset(dx, dy);
	}

	/** Moves corner i to (x, y); the opposite corner stays where it is. */
	private void ridimensiona(int i, float x, float y) {
		int sx = (i == 1 || i == 2) ? 1 : -1;
		int sy = (i == 2 || i == 3) ? 1 : -1;
		float fx = sx > 0 ? ritaglio.left : ritaglio.right;
		float fy = sy > 0 ? ritaglio.top : ritaglio.bottom;
		float minimo = 2 * raggioPresa / scala;
		float w = Math.max(minimo, sx * (x - fx));
		float h = Math.max(minimo, sy * (y - fy));
		if (conAspetto())
			h = w * aspettoY / aspettoX;
		float maxW = sx > 0 ? immagine.getWidth() - fx : fx;
		float maxH = sy > 0 ? immagine.getHeight() - fy : fy;
		if (w > maxW) {
			w = maxW;
			if (conAspetto())
				h = w * aspettoY / aspettoX;
		}
		if (h > maxH) {
			h = maxH;
			if (conAspetto())
				w = h * aspettoX / aspettoY;
		}
		float l = sx > 0 ? fx : fx - w;
		float t = sy > 0 ? fy : fy - h;
		ritaglio.set(l, t, l + w, t + h);
	}
}
