// Stand-in for Google Play services' GCM client (not the real library): no push server is
// reached; register hands out a new registration id for the sender at each call.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if(instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Declares IOException as the real client does when the service can't be reached.
     */
    public String register(String... senderIds) throws IOException {
        // Builds the id from the sender ids and a random UUID and never throws; real ids come from
        // the GCM service.
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
