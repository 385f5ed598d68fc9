package app.push.sdk;

import ie.nordavex.extremepush.api.model.Message;

/**
 * App hook on PushConnector: shows native in-app messages ("inapp_native" = "1") itself.
 */
public interface InboxController {
    void handleNativeMessage(Message message);
}
