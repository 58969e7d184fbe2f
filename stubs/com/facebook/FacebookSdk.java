// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (Facebook sign-in can't be had here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The stand-in talks to no server, so there is nothing to set up.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
