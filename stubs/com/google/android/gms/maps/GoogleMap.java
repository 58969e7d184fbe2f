// Stand-in for Google Maps Android API's com.google.android.gms.maps.GoogleMap (a renderer: nothing is drawn here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app puts on the map and draws nothing. Like the Maps API, adding a marker or a
 * polyline takes the options as they are at that moment, so later changes to the same options
 * object do not reach what was added. getMarkers, getPolylines and getCameraUpdate are not in the
 * Maps API: they let a test read the map.
 */
public class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private CameraUpdate cameraUpdate;

    public void addMarker(MarkerOptions options) {
        markers.add(new MarkerOptions().position(options.getPosition()).icon(options.getIcon()));
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(new PolylineOptions().addAll(options.getPoints())
                .width(options.getWidth()).color(options.getColor()));
    }

    /**
     * Unlike the Maps API, neither call moves anything or checks the map's size, so a bounds
     * update sent before layout is stored rather than throwing IllegalStateException.
     */
    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    /**
     * Removes every marker and polyline; the camera stays where it is.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * The last update moveCamera or animateCamera applied, or null.
     */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }
}
