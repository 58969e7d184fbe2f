/*
 * Starts with the process: onCreate stores the instance and context in static fields that the rest
 * of the app reads, registers the foreground counter and starts one location request. On its first
 * fix the listener stops all updates and hands the location to a background thread, which geocodes
 * it and saves it through CommonFunctionsUtil. Requests reach the shared Volley queue through
 * addToRequestQueue, which creates the queue on first use.
 */
package in.normeto.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The app's Application. It holds the application context, the one Volley request queue, the
 * bitmap of the promotional dialog, and detects the device's current location once at start-up,
 * storing it as the first of the recent searches.
 */
public class MyApplicationUtil extends Application {

    /**
     * Stack traces are printed only in a debug build.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Null until onCreate runs; it is static so any class can reach the application without a
     * Context.
     */
    private static MyApplicationUtil mInstance;
    private static Context context;
    /**
     * Static, so one screen can store the picture and another can read it; it stays until it is
     * replaced or the process ends.
     */
    private static Bitmap dialogBitmap;
    /**
     * True while a location listener waits for the first fix.
     */
    private static boolean detectCurrentLocation = false;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Must be set before startCurrentLocation, which reads it through getAppContext.
        context = getApplicationContext();
        // Registered before any activity starts, so the resumed count begins at zero.
        registerActivityLifecycleCallbacks(new AppForegroundDetectorUtil());
        startCurrentLocation();
    }

    public static synchronized MyApplicationUtil getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return context;
    }

    public static boolean isDebugMode() {
        return DEBUG_MODE;
    }

    public static Bitmap getDialogBitmap() {
        return dialogBitmap;
    }

    public static void setDialogBitmap(Bitmap bitmap) {
        dialogBitmap = bitmap;
    }

    public static boolean getDetectCurrentLocation() {
        return detectCurrentLocation;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and reused afterwards, so all requests share one cache and one set
        // of worker threads.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * The app's own web-service answers change with every call, so they are never cached.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, false);
    }

    /**
     * shouldCache lets Volley keep the response, as for a route between fixed points.
     */
    public <T> void addToRequestQueue(Request<T> req, boolean shouldCache) {
        // Volley reads the flag when the request is added, so it must be set before add.
        req.setShouldCache(shouldCache);
        getRequestQueue().add(req);
    }

    /**
     * Starts listening on every location provider. Works on the application context, so it may be
     * called on any instance. The first fix is turned into a city and address and saved as the
     * current-location entry of the recent searches; listening then stops. Without the location
     * permission nothing is started.
     */
    public void startCurrentLocation() {
        final LocationManager locationManager = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // removeUpdates drops this listener from every provider it was registered with, so
                // the first provider to report wins and later fixes are ignored.
                locationManager.removeUpdates(this);
                detectCurrentLocation = false;
                saveCurrentLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // Passing false lists every provider, enabled or not. A minimum time and distance of 0
            // ask for a fix as soon as one is available.
            for (String provider : locationManager.getProviders(false)) {
                // Callbacks run on the main looper, which is why the address lookup below moves to
                // its own thread.
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            }
            // Set only after every registration succeeded; a SecurityException leaves it false.
            detectCurrentLocation = true;
        } catch (SecurityException e) {
            if (isDebugMode())
                e.printStackTrace();
        }
    }

    /**
     * Looks the address up off the main thread. A location with no address or no city found leaves
     * the stored current location unchanged.
     */
    private static void saveCurrentLocation(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(getAppContext(), Locale.getDefault());
                    // Geocoder blocks while it looks the address up and throws IOException when
                    // the lookup service is unavailable; one result is enough.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        String city = address.getLocality();
                        if (city == null)
                            city = address.getSubAdminArea();
                        if (city == null)
                            return;
                        StringBuilder formattedAddress = new StringBuilder();
                        // getMaxAddressLineIndex is -1 when there are no lines, giving an empty
                        // address; lines "A" and "B" are joined as "A, B".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0)
                                formattedAddress.append(", ");
                            formattedAddress.append(address.getAddressLine(i));
                        }
                        CommonFunctionsUtil.updateCurrentLocation(location.getLatitude(), location.getLongitude(), city, formattedAddress.toString());
                    }
                } catch (IOException e) {
                    if (isDebugMode())
                        e.printStackTrace();
                }
            }
        }).start();
    }
}
