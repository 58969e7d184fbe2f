// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook sign-in can't be had here).
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Signs in the account that a run sets with {@link #setAccount}, in place of Facebook's login
 * dialog, and hands the result to the registered callback on the main thread. With no account
 * set the login fails through the callback's onError.
 */
public class LoginManager {

    private static LoginManager instance;

    private static JSONObject accountProfile;
    private static JSONArray accountFriends;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Sets the account that the next login signs in: its Graph profile (id, first_name,
     * last_name, email, gender, birthday, hometown, location, work, education, bio, ... as
     * Graph gives them; leave out what the account lacks) and its friends (objects with id and
     * name). A null profile leaves no account to sign in.
     */
    public static void setAccount(JSONObject profile, JSONArray friends) {
        accountProfile = profile;
        accountFriends = friends != null ? friends : new JSONArray();
    }

    /**
     * callbackManager is ignored here; the SDK registers the callback with it, run from
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Every read permission asked for is granted: the stand-in answers each field the app asks
     * Graph for that the account has.
     */
    public void logInWithReadPermissions(Collection<String> permissions) {
        // Permissions are ignored and no login screen opens here; the SDK grants only what the
        // user accepts.
        final JSONObject profile = accountProfile;
        final JSONArray friends = accountFriends;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    AccessToken.setCurrentAccessToken(null);
                    if (callback != null) {
                        callback.onError(new FacebookException("No account to sign in"));
                    }
                    return;
                }
                AccessToken accessToken = new AccessToken(profile, friends);
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /**
     * Clears only the token here; the SDK's also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
