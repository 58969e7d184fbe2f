// Stand-in for the Facebook SDK's com.facebook.CallbackManager (Facebook sign-in can't be had here).
package com.facebook;

import android.content.Intent;

/**
 * The SDK hands the result of its login activity on through this. The stand-in's login starts no
 * activity (LoginManager answers the registered callback itself), so no activity result is ever
 * one of its own.
 */
public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here; the SDK's hands login results to registered callbacks.
        return false;
    }
}
