/*
 * Sends a map of string data as an upstream Firebase Cloud Messaging message from an AsyncTask
 * background thread, then logs the result on the main thread. The recipient is the stored sender
 * ID followed by "@fcm.googleapis.com". The message ID takes the form "<server device id>-<current
 * millis>-<counter>", and the time to live is 600 seconds, ten minutes.
 */
package h.a.a.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.push.core.Logger;
import app.push.core.PushPreferences;

import ie.nordavex.extremepush.google.XPFirebaseMessagingService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FcmUpstreamSender {
    public static final String TAG = XPFirebaseMessagingService.class.getSimpleName();
    /**
     * Incremented on every send, so two messages built in the same millisecond still get distinct
     * IDs.
     */
    public static AtomicInteger messageCounter = new AtomicInteger();
    /**
     * Each call replaces this field, and the task reads the field when it runs rather than a copy,
     * so a later call can change which Context an earlier pending task uses.
     */
    public WeakReference<Context> contextRef;

    public void sendUpstream(Context context, Map data) {
        contextRef = new WeakReference<>(context);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                Logger.logInfo(TAG, data.toString());
                String to = PushPreferences.getSenderId(contextRef.get()) + "@fcm.googleapis.com";
                int TTL = 600;

                String messageId = PushPreferences.getServerDeviceId(contextRef.get()) + "-" + System.currentTimeMillis() + "-" + messageCounter.incrementAndGet();
                FirebaseMessaging fm = FirebaseMessaging.getInstance();
                Bundle bundle = new Bundle();
                Map dataMap = new ArrayMap();
                if (TextUtils.isEmpty(to)) {
                    throw new IllegalArgumentException("Invalid to: " + to);
                } else {
                    bundle.putString("google.to", to);
                    bundle.putString("google.message_id", messageId);
                    dataMap.clear();
                    dataMap.putAll(data);
                    bundle.putString("google.ttl", String.valueOf(TTL));
                    Bundle msgBundle = new Bundle();

                    Iterator iterator = dataMap.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        // Each key and value is cast to String, so a non-String entry throws
                        // ClassCastException on the background thread.
                        msgBundle.putString((String) entry.getKey(), (String) entry.getValue());
                    }
                    // The bundle entries are copied last, so google.to, google.message_id and
                    // google.ttl override any data keys with those names.
                    msgBundle.putAll(bundle);
                    bundle.remove("from");
                    RemoteMessage message = new RemoteMessage(msgBundle);
                    fm.send(message);
                }
                return "Sent message";
            }

            @Override
            protected void onPostExecute(String s) {
                Logger.logInfo(TAG, s);
            }
        }.execute(null, null, null);
    }
}
