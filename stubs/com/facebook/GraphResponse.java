// Stand-in for the Facebook SDK's com.facebook.GraphResponse (Facebook sign-in can't be had here).
package com.facebook;

import org.json.JSONObject;

/**
 * Has no getError here, unlike the SDK's.
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * The answer's body, or null when the request could not be answered (no token, or a path
     * the stand-in does not serve).
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
