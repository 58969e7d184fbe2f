// Stand-in for the Facebook SDK's com.facebook.AccessToken (Facebook sign-in can't be had here).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The token of a signed-in account. It carries that account's profile and friends, from which
 * GraphRequest answers.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    final JSONObject profile;
    final JSONArray friends;

    public AccessToken(JSONObject profile, JSONArray friends) {
        this.profile = profile;
        this.friends = friends;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only stores it here; the SDK also caches it and notifies trackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
