/*
 * Routes every incoming push message to GcmNotificationIntentService by making that service the
 * intent's explicit component, then starts it through the wakeful helper, so the device stays
 * awake until the service releases the wake lock.
 */
package in.normeto.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each intent to GcmNotificationIntentService, holding a wake lock
 * until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmNotificationIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmNotificationIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
	}

}
