// Stand-in for the Facebook SDK's com.facebook.GraphRequest (Facebook sign-in can't be had here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the two Graph requests the app makes, "me" and "me/friends", from the account that the
 * access token belongs to. The callback runs on the main thread, as the SDK's executeAsync does.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored here; the SDK sends the request with it.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns void and makes no network call here; the SDK's returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse(answer()));
            }
        });
    }

    private JSONObject answer() {
        if (accessToken == null) {
            return null;
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (path.equals("me")) {
                // Graph gives the fields asked for that the account has; id always, and with no
                // field list, id and name.
                String fields = parameters.getString("fields", "id,name");
                JSONObject me = new JSONObject();
                me.put("id", accessToken.profile.get("id"));
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (accessToken.profile.has(field)) {
                        me.put(field, accessToken.profile.get(field));
                    }
                }
                return me;
            }
            if (path.equals("me/friends")) {
                JSONObject friends = new JSONObject();
                friends.put("data", accessToken.friends);
                JSONObject summary = new JSONObject();
                // Both data and total_count use the whole friends list here; Graph lists only
                // friends who use the app but counts all of them.
                summary.put("total_count", accessToken.friends.length());
                friends.put("summary", summary);
                return friends;
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
