// Stand-in for Google Maps Android API's com.google.android.gms.maps.SupportMapFragment (a renderer: nothing is drawn here).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Used from layouts through &lt;fragment android:name="com.google.android.gms.maps.SupportMapFragment"&gt;.
 * Its view is a plain, empty View; its map keeps what the app adds.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Never null here, where the Maps API may give null before loading.
     */
    public GoogleMap getMap() {
        return map;
    }
}
