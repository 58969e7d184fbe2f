/*
 * Answers from the system settings whether any location provider is on. It reads the application
 * context that MyApplicationUtil sets in onCreate, so before that it would fail on a null context.
 */
package in.normeto.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the device can locate itself at all.
 */
public class LocationProviderUtil {

    /**
     * True when either GPS or network location is switched on in the system settings.
     */
    public static boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) MyApplicationUtil.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
