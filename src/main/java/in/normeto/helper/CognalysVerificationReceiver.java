/*
 * Broadcast receiver whose onReceive reads the mobilenumber and app_user_id string extras from the
 * incoming intent.
 */
package in.normeto.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CognalysVerificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
  
	    intent.getStringExtra("mobilenumber");
	    
	    intent.getStringExtra("app_user_id");
	    
	}

}
