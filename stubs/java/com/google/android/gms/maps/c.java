package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps GoogleMap under its obfuscated name, holding the map's state: markers
 * (ids "m0", "m1", ...), polylines, the camera, the UI settings and the listeners. Nothing is
 * drawn; an info window is shown as a view in the MapView, and a tap on it goes to the info
 * window listener. Tests read getMarkers and getPolylines and play a tap on a marker with
 * clickMarker.
 */
public class c {

    /**
     * Marker click; true consumes it.
     */
    public interface c_2 {
        boolean a(com.google.android.gms.maps.model.e marker);
    }

    /**
     * Info window click.
     */
    public interface b {
        void a(com.google.android.gms.maps.model.e marker);
    }

    private final ViewGroup host;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private LatLng cameraTarget;
    private c_2 markerClickListener;
    private b infoWindowClickListener;
    GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    c(ViewGroup host) {
        this.host = host;
    }

    // Removes all markers and polylines
    public void a() {
        markers.clear();
        polylines.clear();
        showInfoWindow(null);
    }

    public Marker a(com.google.android.gms.maps.model.f options) {
        return addMarker(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void a(c_2 listener) {
        markerClickListener = listener;
    }

    public void a(b listener) {
        infoWindowClickListener = listener;
    }

    // Moves the camera
    public void a(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
    }

    public UiSettings b() {
        return uiSettings;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    // A tap on a marker: the listener, or when it does not consume the tap, the info window
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.a(marker)) {
            marker.c();
        }
    }

    // The marker's info window from the adapter, or its title and snippet
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (marker != null) {
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.a(marker);
                if (view == null) {
                    view = infoWindowAdapter.b(marker);
                }
            }
            if (view == null) {
                TextView text = new TextView(host.getContext());
                text.setBackgroundColor(0xFFFFFFFF);
                text.setText(marker.getTitle() + (marker.b() == null ? "" : "\n" + marker.b()));
                view = text;
            }
        }
        if (infoWindow != null) {
            host.removeView(infoWindow);
        }
        infoWindow = view;
        if (view != null) {
            view.setOnClickListener(v -> {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.a(marker);
                }
            });
            host.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }
}
