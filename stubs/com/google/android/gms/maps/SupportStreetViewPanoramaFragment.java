// Stand-in for com.google.android.gms.maps.SupportStreetViewPanoramaFragment of the Google Maps SDK
// for Android (play-services-maps), whose imagery comes from Google's servers, missing here.
// Written from the callers in this project: an androidx Fragment whose view draws a horizon and,
// with street names on, the position its StreetViewPanorama stands at. getStreetViewPanoramaAsync
// calls back on the main thread once the panorama exists (after the fragment's view is made).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private StreetViewPanorama panorama;
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportStreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (panorama == null) panorama = new StreetViewPanorama();
        PanoramaSurface surface = new PanoramaSurface(inflater.getContext(), panorama);
        panorama.attach(surface);
        for (OnStreetViewPanoramaReadyCallback callback : waiting) post(callback);
        waiting.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        if (panorama != null) panorama.attach(null);
        super.onDestroyView();
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getStreetViewPanoramaAsync() must be called on the main thread");
        }
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (panorama != null) post(callback);
        else waiting.add(callback);
    }

    private void post(OnStreetViewPanoramaReadyCallback callback) {
        final StreetViewPanorama ready = panorama;
        mainHandler.post(() -> callback.onStreetViewPanoramaReady(ready));
    }

    /** Sky over ground, and the standing position as a street-name label. */
    static final class PanoramaSurface extends View {
        private final StreetViewPanorama panorama;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PanoramaSurface(Context context, StreetViewPanorama panorama) {
            super(context);
            this.panorama = panorama;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(170, 205, 235));
            canvas.drawRect(0, 0, w, h / 2f, paint);
            paint.setColor(Color.rgb(150, 150, 140));
            canvas.drawRect(0, h / 2f, w, h, paint);
            StreetViewPanoramaLocation location = panorama.getLocation();
            if (location != null && panorama.isStreetNamesEnabled()) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(14f * getResources().getDisplayMetrics().density);
                paint.setTextAlign(Paint.Align.CENTER);
                String label = String.format(Locale.US, "%.6f, %.6f",
                        location.position.latitude, location.position.longitude);
                canvas.drawText(label, w / 2f, h * 0.75f, paint);
            }
        }
    }
}
