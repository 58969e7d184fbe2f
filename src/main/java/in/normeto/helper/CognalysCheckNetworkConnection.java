/*
 * A stateless helper with one static check of the device's active network, made through the
 * connectivity system service.
 */
package in.normeto.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks for a network before the mobile number verification is started.
 */
public class CognalysCheckNetworkConnection {

	/**
	 * True when the active network is connected or connecting. No active network gives false.
	 */
	public static boolean isConnectionAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is why the
		// result is checked for null.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

}
