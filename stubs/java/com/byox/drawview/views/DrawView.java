// Stand-in for the DrawView library's com.byox.drawview.views.DrawView (served by no registry): a view
// the user draws on with the chosen tool (pen, line, arrow, rectangle, circle), colour, alpha and width,
// over a background colour, paint and image; every stroke is a move that can be undone and redone, and
// createCapture gives the drawing as a bitmap.
package com.byox.drawview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;
import com.byox.drawview.utils.SerializablePaint;

import java.util.ArrayList;

/**
 * Turns touches into strokes: a press starts one with a paint built from the current colour, alpha
 * and width, so later setter calls leave it unchanged; moves add the touch points, including
 * batched history points; and the release stores it, first dropping any moves that could still be
 * redone. Undo and redo only shift the count of shown moves, so the redoable ones stay in the list
 * until a new stroke ends. The screen and createCapture share one painting routine, which lays
 * down the background colour, then the paint, the image and the shown moves, and last the stroke
 * in progress. The listener hears when a stroke starts and ends, when the history is cleared, when
 * a tap in TEXT mode is released, and after each redraw.
 */
public class DrawView extends View {

    public interface OnDrawViewListener {
        void onStartDrawing();

        void onEndDrawing();

        void onClearDrawing();

        void onRequestText();

        void onAllMovesPainted();
    }

    /** One stroke: its tool, its paint, and the points touched. */
    private static final class Mossa {
        final DrawingTool strumento;
        final Paint paint;
        final Path percorso = new Path();
        final float x0, y0;
        float x1, y1;

        Mossa(DrawingTool strumento, Paint paint, float x, float y) {
            this.strumento = strumento;
            this.paint = paint;
            this.x0 = this.x1 = x;
            this.y0 = this.y1 = y;
            percorso.moveTo(x, y);
        }
    }

    private int drawColor = Color.BLACK;
    private int drawWidth = 3;
    private int drawAlpha = 255;
    private DrawingMode drawingMode = DrawingMode.DRAW;
    private DrawingTool drawingTool = DrawingTool.PEN;
    private int coloreSfondo = Color.WHITE;
    private SerializablePaint paintSfondo;
    private Bitmap immagineSfondo;
    private BackgroundScale scalaSfondo = BackgroundScale.CENTER_INSIDE;

    private final ArrayList<Mossa> mosse = new ArrayList<>();
    /** Moves shown: mosse[0..attive); the rest can be redone. */
    private int attive = 0;
    private Mossa inCorso;
    private OnDrawViewListener listener;
    private final RectF rett = new RectF();

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    public int getDrawColor() {
        return drawColor;
    }

    public void setDrawColor(int color) {
        drawColor = color;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public void setDrawWidth(int width) {
        drawWidth = width;
    }

    public int getDrawAlpha() {
        return drawAlpha;
    }

    public void setDrawAlpha(int alpha) {
        drawAlpha = alpha;
    }

    public void setDrawingMode(DrawingMode mode) {
        drawingMode = mode;
    }

    public void setDrawingTool(DrawingTool tool) {
        drawingTool = tool;
    }

    /** Colour under the drawing (in the capture too). */
    public void setDrawViewBackgroundColor(int color) {
        coloreSfondo = color;
        invalidate();
    }

    /** Paint that fills the drawing's area before the background image. */
    public void setBackgroundPaint(SerializablePaint paint) {
        paintSfondo = paint;
        invalidate();
    }

    public void setBackgroundImage(Object image, BackgroundType type, BackgroundScale scale) {
        if (type == BackgroundType.BITMAP)
            immagineSfondo = (Bitmap) image;
        scalaSfondo = scale;
        invalidate();
    }

    public boolean canUndo() {
        return attive > 0;
    }

    public boolean canRedo() {
        return attive < mosse.size();
    }

    public boolean undo() {
        if (!canUndo())
            return false;
        attive--;
        invalidate();
        return true;
    }

    public boolean redo() {
        if (!canRedo())
            return false;
        attive++;
        invalidate();
        return true;
    }

    /** Drops every move (the background stays). */
    public void clearHistory() {
        mosse.clear();
        attive = 0;
        inCorso = null;
        invalidate();
        if (listener != null)
            listener.onClearDrawing();
    }

    /** For BITMAP: { the drawing as a Bitmap of the view's size }. */
    public Object[] createCapture(DrawingCapture capture) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        disegna(new Canvas(bitmap));
        return new Object[] {bitmap};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (drawingMode == DrawingMode.TEXT) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null)
                listener.onRequestText();
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                inCorso = new Mossa(drawingTool, nuovoPaint(), x, y);
                if (listener != null)
                    listener.onStartDrawing();
                break;
            case MotionEvent.ACTION_MOVE:
                if (inCorso != null)
                    aggiungiPunto(inCorso, event);
                break;
            case MotionEvent.ACTION_UP:
                if (inCorso != null) {
                    aggiungiPunto(inCorso, event);
                    // a new move drops the ones that could be redone
                    while (mosse.size() > attive)
                        mosse.remove(mosse.size() - 1);
                    mosse.add(inCorso);
                    attive = mosse.size();
                    inCorso = null;
                    if (listener != null)
                        listener.onEndDrawing();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                inCorso = null;
                break;
        }
        invalidate();
        return true;
    }

    private static void aggiungiPunto(Mossa m, MotionEvent event) {
        for (int h = 0; h < event.getHistorySize(); h++)
            m.percorso.lineTo(event.getHistoricalX(h), event.getHistoricalY(h));
        m.x1 = event.getX();
        m.y1 = event.getY();
        m.percorso.lineTo(m.x1, m.y1);
    }

    private Paint nuovoPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(drawColor);
        p.setAlpha(drawAlpha);
        p.setStrokeWidth(drawWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        disegna(canvas);
        if (listener != null)
            listener.onAllMovesPainted();
    }

    private void disegna(Canvas canvas) {
        canvas.drawColor(coloreSfondo);
        if (paintSfondo != null)
            canvas.drawRect(0, 0, getWidth(), getHeight(), paintSfondo);
        if (immagineSfondo != null)
            disegnaSfondo(canvas);
        for (int i = 0; i < attive; i++)
            disegnaMossa(canvas, mosse.get(i));
        if (inCorso != null)
            disegnaMossa(canvas, inCorso);
    }

    private void disegnaSfondo(Canvas canvas) {
        float iw = immagineSfondo.getWidth(), ih = immagineSfondo.getHeight();
        float scala = 1f;
        if (scalaSfondo == BackgroundScale.CENTER_INSIDE && (iw > getWidth() || ih > getHeight()))
            scala = Math.min(getWidth() / iw, getHeight() / ih);
        float w = iw * scala, h = ih * scala;
        float l = (getWidth() - w) / 2, t = (getHeight() - h) / 2;
        rett.set(l, t, l + w, t + h);
        canvas.drawBitmap(immagineSfondo, null, rett, null);
    }

    private void disegnaMossa(Canvas canvas, Mossa m) {
        switch (m.strumento) {
            case PEN:
                canvas.drawPath(m.percorso, m.paint);
                break;
            case LINE:
                canvas.drawLine(m.x0, m.y0, m.x1, m.y1, m.paint);
                break;
            case ARROW: {
                canvas.drawLine(m.x0, m.y0, m.x1, m.y1, m.paint);
                double angolo = Math.atan2(m.y1 - m.y0, m.x1 - m.x0);
                float punta = Math.max(3 * m.paint.getStrokeWidth(), 12 * getResources().getDisplayMetrics().density);
                for (int segno = -1; segno <= 1; segno += 2) {
                    double a = angolo + Math.PI + segno * Math.PI / 6;
                    canvas.drawLine(m.x1, m.y1, (float) (m.x1 + punta * Math.cos(a)), (float) (m.y1 + punta * Math.sin(a)), m.paint);
                }
                break;
            }
            case RECTANGLE:
                canvas.drawRect(Math.min(m.x0, m.x1), Math.min(m.y0, m.y1), Math.max(m.x0, m.x1), Math.max(m.y0, m.y1), m.paint);
                break;
            case CIRCLE:
                canvas.drawCircle(m.x0, m.y0, (float) Math.hypot(m.x1 - m.x0, m.y1 - m.y0), m.paint);
                break;
        }
    }
}
