/*
 * Stand-in for the push service's client, Google Cloud Messaging (not on Maven Central): it
 * reaches no push service; register gives a registration id made for this device and the
 * sender ids, without network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context_;

    private GoogleCloudMessaging(Context context) {
        context_ = context;
    }

    /**
     * Makes a new object on every call, whereas the library's getInstance returns one shared
     * instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        String device = Settings.Secure.getString(context_.getContentResolver(), Settings.Secure.ANDROID_ID);
        String key = device + "/" + context_.getPackageName() + "/" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }
}
