// Stand-in for Google Maps Android API's com.google.android.gms.maps.model.BitmapDescriptor (a renderer: nothing is drawn here).
package com.google.android.gms.maps.model;

/**
 * A default marker's icon, kept as its hue.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * Not in the Maps API: lets a test read the marker colour (a BitmapDescriptorFactory.HUE_*).
     */
    public float getHue() {
        return hue;
    }
}
