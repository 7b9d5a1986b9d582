// Stand-in for the GestureImageView library's com.polites.android.GestureImageView (served by no
// registry), as the app uses it: an ImageView whose image pans with a drag (and a fling) and zooms with
// a pinch, between the scale that fits it in the view and the maximum scale. The map's container of
// elements (FrameLayoutMappa) moves with the image: it is sized to the image in image pixels and gets
// the same scale (pivot 0,0) and translation, so an element at margin (x, y) sits on image pixel (x, y),
// and the visible top left in image pixels is (-translationX / scaleX, -translationY / scaleY).
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.OverScroller;

import app.outlink.gol.views.FrameLayoutMappa;

public class GestureImageView extends ImageView {
    private final Matrix matrice = new Matrix();
    /** Screen pixels per image pixel. */
    private float scala = 1f;
    private float scalaMax = 5f;
    private float scalaMin = 1f;
    /** Where the image's top left is, in view pixels. */
    private float tx, ty;
    /** Scale and image point (centred in the view) to start from, when given. */
    private float scalaIniziale = 0f;
    private boolean partenzaImpostata;
    private float partenzaX, partenzaY;
    private boolean posizionata;
    private FrameLayoutMappa contenitore;
    private GestureDetector gesti;
    private ScaleGestureDetector pinch;
    private OverScroller scroller;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scroller = new OverScroller(context);
        gesti = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                animationStop();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                tx -= dx;
                ty -= dy;
                aggiorna();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                float w = getImageWidth() * scala, h = getImageHeight() * scala;
                scroller.fling((int) tx, (int) ty, (int) vx, (int) vy,
                        (int) Math.min(0, getWidth() - w), 0, (int) Math.min(0, getHeight() - h), 0);
                postOnAnimation(passoFling);
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoom(scala * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    private final Runnable passoFling = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                tx = scroller.getCurrX();
                ty = scroller.getCurrY();
                aggiorna();
                postOnAnimation(this);
            }
        }
    };

    public int getImageWidth() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    public int getImageHeight() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicHeight();
    }

    public void setMaxScale(float max) {
        scalaMax = max;
        if (posizionata)
            zoom(scala, getWidth() / 2f, getHeight() / 2f);
    }

    /** Scale (screen pixels per image pixel) to show the image at. */
    public void setScale(float scale) {
        scalaIniziale = scale;
        if (posizionata)
            zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Image point to show in the middle of the view. */
    public void setStartingPosition(float x, float y) {
        partenzaImpostata = true;
        partenzaX = x;
        partenzaY = y;
        if (posizionata)
            centra();
    }

    /** Stops a fling under way. */
    public void animationStop() {
        scroller.forceFinished(true);
        removeCallbacks(passoFling);
    }

    public void setContenitore(FrameLayoutMappa contenitore) {
        this.contenitore = contenitore;
        aggiorna();
    }

    public FrameLayoutMappa getContenitore() {
        return contenitore;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        posizionata = false;
        if (getWidth() > 0)
            posiziona();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        posiziona();
    }

    /** Fits the image in the view, then applies the starting scale and point given so far. */
    private void posiziona() {
        if (getDrawable() == null || getImageWidth() <= 0 || getImageHeight() <= 0 || getWidth() == 0)
            return;
        scalaMin = Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
        scala = limitaScala(scalaIniziale > 0 ? scalaIniziale : scalaMin);
        posizionata = true;
        if (partenzaImpostata) {
            centra();
        } else {
            tx = (getWidth() - getImageWidth() * scala) / 2;
            ty = (getHeight() - getImageHeight() * scala) / 2;
            aggiorna();
        }
    }

    private void centra() {
        tx = getWidth() / 2f - partenzaX * scala;
        ty = getHeight() / 2f - partenzaY * scala;
        aggiorna();
    }

    private float limitaScala(float s) {
        return Math.max(scalaMin, Math.min(Math.max(scalaMax, scalaMin), s));
    }

    /** New scale, keeping the image point under (fx, fy) where it is. */
    private void zoom(float nuova, float fx, float fy) {
        nuova = limitaScala(nuova);
        tx = fx - (fx - tx) * nuova / scala;
        ty = fy - (fy - ty) * nuova / scala;
        scala = nuova;
        aggiorna();
    }

    /** Keeps the image on screen (centred on an axis where it is smaller) and applies the transform. */
    private void aggiorna() {
        if (!posizionata)
            return;
        float w = getImageWidth() * scala, h = getImageHeight() * scala;
        tx = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, tx));
        ty = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, ty));
        matrice.setScale(scala, scala);
        matrice.postTranslate(tx, ty);
        setImageMatrix(matrice);
        if (contenitore != null) {
            ViewGroup.LayoutParams lp = contenitore.getLayoutParams();
            if (lp != null && (lp.width != getImageWidth() || lp.height != getImageHeight())) {
                lp.width = getImageWidth();
                lp.height = getImageHeight();
                contenitore.setLayoutParams(lp);
            }
            contenitore.setPivotX(0);
            contenitore.setPivotY(0);
            contenitore.setScaleX(scala);
            contenitore.setScaleY(scala);
            contenitore.setTranslationX(tx + getLeft() - contenitore.getLeft());
            contenitore.setTranslationY(ty + getTop() - contenitore.getTop());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        if (!pinch.isInProgress())
            gesti.onTouchEvent(event);
        return true;
    }
}
