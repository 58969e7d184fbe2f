// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM can't be had here).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration gives an id derived from the app's package and the sender ids, so it is the same
 * every time. Nothing is delivered from here: a run delivers a push by sending the intent GCM
 * sends (action com.google.android.c2dm.intent.RECEIVE, the data as extras) to the app's
 * receiver.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Unlike GCM, no network call is made: this never blocks or throws IOException, and the same
     * package and sender ids always give the same version-3 UUID.
     */
    public String register(String... senderIds) throws IOException {
        String name = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
        return UUID.nameUUIDFromBytes(name.getBytes("UTF-8")).toString();
    }

    /**
     * The stand-in keeps no registration, so there is nothing to drop.
     */
    public void unregister() throws IOException {
    }

    /**
     * The type of a message GCM delivered: its "message_type" extra, "gcm" for a plain message,
     * and null for an intent that is no GCM message.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
