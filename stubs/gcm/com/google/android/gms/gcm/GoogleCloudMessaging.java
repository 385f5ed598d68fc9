package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's GCM client (play-services-gcm, not served), with the members the app
 * calls. It compiles with the main code, as the library would: a received message's type is the
 * intent's message_type extra, and a plain message when there is none.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
