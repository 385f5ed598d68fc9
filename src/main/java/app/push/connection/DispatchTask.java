/*
 * Resends a device update for owner's tags, with owner receiving the response through a new
 * RequestCallback.
 */
package app.push.connection;

import android.content.Context;

import java.util.Map;

public class DispatchTask implements Runnable {
        public final DeviceUpdateHandler owner;
        public final Map tags;

        public DispatchTask(DeviceUpdateHandler handler, Map tags) {
            this.owner = handler;
            this.tags = tags;
        }

        @Override
        public void run() {
            // When owner's Context has been collected, nothing is sent.
            Context context = owner.contextRef.get();
            if (context == null) {
                return;
            }
            RequestCallback httpCallback = new RequestCallback(context, owner);
            HttpClientHolder.enqueueDeviceUpdate(context, httpCallback, tags);
        }
    }
