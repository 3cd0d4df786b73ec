// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK for Android
// (play-services-maps), whose tiles and renderer come from Google Play services, missing here.
// Written from the callers in this project: an androidx Fragment whose view draws its GoogleMap
// (a plain ground with a tile grid, the circles and the marker pins, in Web Mercator) and turns
// drags and taps into camera moves and clicks. getMapAsync calls onMapReady on the main thread
// once the map exists (after the fragment's view is made).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext().getApplicationContext());
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.attach(surface);
        for (OnMapReadyCallback callback : waiting) post(callback);
        waiting.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.attach(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (map != null) post(callback);
        else waiting.add(callback);
    }

    private void post(OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        mainHandler.post(() -> callback.onMapReady(ready));
    }

    /** The map view: draws the map's state and feeds touches back to it. */
    static final class MapSurface extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path pin = new Path();
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = map.getProjection();
            float d = map.density();
            canvas.drawColor(Color.rgb(233, 229, 220));

            // Tile grid: 256 dp squares fixed to the ground, so they move with the camera.
            double tile = 256.0 * d;
            Point origin = projection.toScreenLocation(new LatLng(0.0, -180.0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(Color.argb(40, 0, 0, 0));
            double startX = ((origin.x % tile) + tile) % tile;
            for (double x = startX; x < getWidth(); x += tile) canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
            double startY = ((origin.y % tile) + tile) % tile;
            for (double y = startY; y < getHeight(); y += tile) canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);

            for (Circle circle : map.liveCircles()) {
                Point c = projection.toScreenLocation(circle.getCenter());
                float r = (float) (circle.getRadius() * projection.pixelsPerMeter(circle.getCenter().latitude));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(c.x, c.y, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(c.x, c.y, r, paint);
            }

            float w = GoogleMap.PIN_WIDTH_DP * d, h = GoogleMap.PIN_HEIGHT_DP * d;
            for (Marker marker : map.liveMarkers()) {
                Point p = projection.toScreenLocation(marker.getPosition());
                pin.reset();
                pin.moveTo(p.x, p.y);
                pin.lineTo(p.x - w / 2, p.y - h + w / 2);
                pin.lineTo(p.x + w / 2, p.y - h + w / 2);
                pin.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 0.85f, 0.95f}));
                canvas.drawPath(pin, paint);
                canvas.drawCircle(p.x, p.y - h + w / 2, w / 2, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y - h + w / 2, w / 6, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                        map.gestureStarted();
                    }
                    if (dragging) map.panBy(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        map.gestureEnded();
                    } else {
                        performClick();
                        map.tapAt(x, y);
                    }
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) map.gestureEnded();
                    dragging = false;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
