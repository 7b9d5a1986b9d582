// Part of the stand-in for Google Maps (see GoogleMap): the view a SupportMapFragment shows. It draws
// the map's state in Web Mercator on a plain background with the tile grid (there are no tiles), pans
// by dragging, zooms by pinch, double tap and the zoom buttons, and turns taps into marker selection,
// info-window clicks, the my-location button and map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class MappaView extends View {
    private static final double LAT_MAX = 85.05112878;
    private static final double CIRCONFERENZA_TERRA_M = 40075016.686;

    private final GoogleMap mappa;
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final GestureDetector gesti;
    private final ScaleGestureDetector pinch;

    /** The open info window, made for finestraDi. */
    private View finestra;
    private Marker finestraDi;
    private final RectF rettFinestra = new RectF();
    private final RectF rettZoomPiu = new RectF();
    private final RectF rettZoomMeno = new RectF();
    private final RectF rettPosizione = new RectF();

    MappaView(Context context, GoogleMap mappa) {
        super(context);
        this.mappa = mappa;
        this.dp = context.getResources().getDisplayMetrics().density;
        gesti = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                MappaView.this.mappa.spostaCamera(daSchermo(getWidth() / 2f + dx, getHeight() / 2f + dy),
                        MappaView.this.mappa.zoom);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tocco(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (MappaView.this.mappa.getUiSettings().zoomGestures)
                    zoomVerso(e.getX(), e.getY(), 1f);
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (MappaView.this.mappa.getUiSettings().zoomGestures)
                    zoomVerso(d.getFocusX(), d.getFocusY(), (float) (Math.log(d.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    // ---- projection: world coordinates in [0, 1], screen pixels around the camera target ----

    private double lato() {
        return 256.0 * dp * Math.pow(2.0, mappa.zoom);
    }

    private static double mondoX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double mondoY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-LAT_MAX, Math.min(LAT_MAX, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /**
     * Each point is drawn once, at its copy of the world nearest the camera. Google Maps repeats
     * the world sideways, so at low zoom a marker there shows on every copy.
     */
    float schermoX(LatLng p) {
        double dx = mondoX(p.longitude) - mondoX(mappa.target.longitude);
        if (dx > 0.5)
            dx -= 1.0;
        else if (dx < -0.5)
            dx += 1.0;
        return (float) (getWidth() / 2.0 + dx * lato());
    }

    float schermoY(LatLng p) {
        return (float) (getHeight() / 2.0 + (mondoY(p.latitude) - mondoY(mappa.target.latitude)) * lato());
    }

    LatLng daSchermo(float x, float y) {
        double mx = mondoX(mappa.target.longitude) + (x - getWidth() / 2.0) / lato();
        double my = mondoY(mappa.target.latitude) + (y - getHeight() / 2.0) / lato();
        my = Math.max(0.0, Math.min(1.0, my));
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, mx * 360.0 - 180.0);
    }

    private float pixelDaMetri(double metri, double lat) {
        return (float) (metri * lato() / (CIRCONFERENZA_TERRA_M * Math.cos(Math.toRadians(lat))));
    }

    /** Changes the zoom by delta levels, keeping the point under (x, y) where it is. */
    private void zoomVerso(float x, float y, float delta) {
        LatLng fisso = daSchermo(x, y);
        float zoom = Math.max(GoogleMap.ZOOM_MIN, Math.min(GoogleMap.ZOOM_MAX, mappa.zoom + delta));
        double scala = Math.pow(2.0, zoom - mappa.zoom);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // the new centre lies where the fixed point's offset shrinks by the scale change
        LatLng centro = daSchermo((float) (schermoX(fisso) + (cx - x) / scala), (float) (schermoY(fisso) + (cy - y) / scala));
        mappa.spostaCamera(centro, zoom);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only dragging, pinching and double taps are handled here. Google Maps also flings,
        // rotates and tilts with two fingers, and zooms out on a two-finger tap.
        boolean a = pinch.onTouchEvent(event);
        boolean b = pinch.isInProgress() || gesti.onTouchEvent(event);
        return a || b;
    }

    private void tocco(float x, float y) {
        if (finestra != null && rettFinestra.contains(x, y)) {
            mappa.clicFinestra(finestraDi);
            return;
        }
        if (mappa.getUiSettings().zoomControls) {
            if (rettZoomPiu.contains(x, y)) {
                zoomVerso(getWidth() / 2f, getHeight() / 2f, 1f);
                return;
            }
            if (rettZoomMeno.contains(x, y)) {
                zoomVerso(getWidth() / 2f, getHeight() / 2f, -1f);
                return;
            }
        }
        if (mostraBottonePosizione() && rettPosizione.contains(x, y)) {
            if (mappa.myLocation != null)
                mappa.spostaCamera(new LatLng(mappa.myLocation.getLatitude(), mappa.myLocation.getLongitude()),
                        Math.max(mappa.zoom, 15f));
            return;
        }
        // the marker drawn last is on top
        float r = 12 * dp;
        for (int i = mappa.markers.size() - 1; i >= 0; i--) {
            Marker m = mappa.markers.get(i);
            if (m.isRemoved())
                continue;
            float mx = schermoX(m.getPosition()), my = schermoY(m.getPosition());
            if (Math.abs(x - mx) <= r && y <= my + 2 * dp && y >= my - 4 * r) {
                // A marker tap here only selects the marker, so its info window opens and the
                // camera stays put. Google Maps also moves the camera to the marker by default.
                mappa.selezionato = m;
                invalidate();
                return;
            }
        }
        mappa.selezionato = null;
        invalidate();
        mappa.clicMappa(daSchermo(x, y));
    }

    private boolean mostraBottonePosizione() {
        return mappa.myLocationEnabled && mappa.getUiSettings().myLocationButton;
    }

    void chiudiFinestra() {
        finestra = null;
        finestraDi = null;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        mappa.markers.removeIf(Marker::isRemoved);
        mappa.circles.removeIf(Circle::isRemoved);
        boolean ibrida = mappa.mapType == GoogleMap.MAP_TYPE_HYBRID;
        canvas.drawColor(ibrida ? 0xff3b4a3a : 0xfff2efe9);

        // tile grid, so that panning and zooming show
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(ibrida ? 0x40ffffff : 0x30000000);
        float tile = 256 * dp;
        double x0 = mondoX(mappa.target.longitude) * lato() - getWidth() / 2.0;
        double y0 = mondoY(mappa.target.latitude) * lato() - getHeight() / 2.0;
        for (float x = (float) (-(((x0 % tile) + tile) % tile)); x < getWidth(); x += tile)
            canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = (float) (-(((y0 % tile) + tile) % tile)); y < getHeight(); y += tile)
            canvas.drawLine(0, y, getWidth(), y, paint);

        for (Circle c : mappa.circles) {
            float cx = schermoX(c.getCenter()), cy = schermoY(c.getCenter());
            float r = pixelDaMetri(c.getRadius(), c.getCenter().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(cx, cy, r, paint);
        }

        if (mappa.myLocationEnabled && mappa.myLocation != null) {
            LatLng qui = new LatLng(mappa.myLocation.getLatitude(), mappa.myLocation.getLongitude());
            float px = schermoX(qui), py = schermoY(qui);
            if (mappa.myLocation.hasAccuracy()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x304285f4);
                canvas.drawCircle(px, py, pixelDaMetri(mappa.myLocation.getAccuracy(), qui.latitude), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(px, py, 8 * dp, paint);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(px, py, 6 * dp, paint);
        }

        for (Marker m : mappa.markers)
            disegnaSpillo(canvas, m);

        if (mappa.selezionato != null && !mappa.markers.contains(mappa.selezionato))
            mappa.selezionato = null;
        if (mappa.selezionato != finestraDi) {
            finestraDi = mappa.selezionato;
            finestra = finestraDi != null ? creaFinestra(finestraDi) : null;
        }
        if (finestra != null) {
            float mx = schermoX(finestraDi.getPosition()), my = schermoY(finestraDi.getPosition());
            float l = mx - finestra.getWidth() / 2f, t = my - 40 * dp - finestra.getHeight();
            rettFinestra.set(l, t, l + finestra.getWidth(), t + finestra.getHeight());
            canvas.save();
            canvas.translate(l, t);
            finestra.draw(canvas);
            canvas.restore();
        } else {
            rettFinestra.setEmpty();
        }

        disegnaComandi(canvas);
    }

    private void disegnaSpillo(Canvas canvas, Marker m) {
        float x = schermoX(m.getPosition()), y = schermoY(m.getPosition());
        float r = 10 * dp;
        path.reset();
        path.moveTo(x, y);
        path.lineTo(x - r * 0.8f, y - 2.2f * r);
        path.lineTo(x + r * 0.8f, y - 2.2f * r);
        path.close();
        path.addCircle(x, y - 2.6f * r, r, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(new float[] {m.getIcon().hue, 0.85f, 0.9f}));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0x80000000);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y - 2.6f * r, r / 3, paint);
    }

    /**
     * The adapter's window, or its contents in a white frame, or title and snippet; a marker without
     * a title and without an adapter's view has no window.
     */
    private View creaFinestra(Marker m) {
        Context ctx = getContext();
        View v = null;
        GoogleMap.InfoWindowAdapter adapter = mappa.infoWindowAdapter;
        if (adapter != null) {
            v = adapter.getInfoWindow(m);
            if (v == null) {
                View contenuto = adapter.getInfoContents(m);
                if (contenuto != null) {
                    FrameLayout cornice = new FrameLayout(ctx);
                    cornice.setBackgroundColor(Color.WHITE);
                    int p = (int) (8 * dp);
                    cornice.setPadding(p, p, p, p);
                    cornice.addView(contenuto);
                    v = cornice;
                }
            }
        }
        if (v == null) {
            if (TextUtils.isEmpty(m.getTitle()))
                return null;
            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(Color.WHITE);
            int p = (int) (8 * dp);
            box.setPadding(p, p, p, p);
            TextView titolo = new TextView(ctx);
            titolo.setText(m.getTitle());
            titolo.setTextColor(Color.BLACK);
            titolo.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(titolo);
            if (!TextUtils.isEmpty(m.getSnippet())) {
                TextView snippet = new TextView(ctx);
                snippet.setText(m.getSnippet());
                snippet.setTextColor(Color.DKGRAY);
                box.addView(snippet);
            }
            v = box;
        }
        int maxW = MeasureSpec.makeMeasureSpec(Math.max(getWidth(), (int) (200 * dp)), MeasureSpec.AT_MOST);
        v.measure(maxW, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return v;
    }

    private void disegnaComandi(Canvas canvas) {
        float lato = 40 * dp, margine = 10 * dp;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * dp);
        if (mappa.getUiSettings().zoomControls) {
            float l = getWidth() - margine - lato, b = getHeight() - margine;
            rettZoomMeno.set(l, b - lato, l + lato, b);
            rettZoomPiu.set(l, b - 2 * lato, l + lato, b - lato);
            bottone(canvas, rettZoomPiu, "+");
            bottone(canvas, rettZoomMeno, "\u2212");
        }
        if (mostraBottonePosizione()) {
            float l = getWidth() - margine - lato;
            rettPosizione.set(l, margine, l + lato, margine + lato);
            bottone(canvas, rettPosizione, null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(rettPosizione.centerX(), rettPosizione.centerY(), lato / 4, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(rettPosizione.centerX(), rettPosizione.centerY(), lato / 10, paint);
        }
    }

    private void bottone(Canvas canvas, RectF r, String testo) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xf0ffffff);
        canvas.drawRect(r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0x60000000);
        canvas.drawRect(r, paint);
        if (testo != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(testo, r.centerX(), r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
