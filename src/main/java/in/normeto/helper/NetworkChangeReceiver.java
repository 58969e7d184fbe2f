/*
 * Reacts to each connectivity broadcast by asking NetworkAvailableUtil for the local interface
 * state and then handing off to its offline path or its server-check path. No state is kept
 * between broadcasts, so each one is judged afresh, and a quick off-on flip runs both paths in
 * turn.
 */
package in.normeto.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.normeto.util.NetworkAvailableUtil;

/**
 * Receives connectivity changes while NetworkAvailableUtil has it enabled. No connected interface
 * means no network, so the offline handling runs at once. Otherwise a server check decides, which
 * also dismisses the error dialog once the servers answer again.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkAvailableUtil.checkNetworkStatus(context) == NetworkAvailableUtil.NOT_CONNECTED) {
			NetworkAvailableUtil.handleNoNetwork(context);
		} else {
			NetworkAvailableUtil.handleNetworkStatus(context);
		}
	}

}
