package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for the Maps GoogleMap: the map state of c with the listener types that take Marker.
 */
public class GoogleMap extends c {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Info window click.
     */
    public interface b {
        void a(Marker marker);
    }

    public interface InfoWindowAdapter {

        // The whole info window, or null
        View a(Marker marker);

        // The contents of the info window, or null
        View b(Marker marker);
    }

    GoogleMap(ViewGroup host) {
        super(host);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        a((c_2) marker -> listener.onMarkerClick((Marker) marker));
    }

    public void a(b listener) {
        a((c.b) marker -> listener.a((Marker) marker));
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }
}
