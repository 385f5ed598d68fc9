/*
 * Builds a bare Message from the clicked page's id, url, deeplink and inapp, and wraps it with the
 * button, open flag, inbox flag and payload in the WebViewEventData that getData returns to
 * subscribers.
 */
package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Event bus event: a button in an in-app or inbox page was clicked.
 */
public class WebViewActionButtonClickEvent {
    public final WebViewEventData data;

    public WebViewActionButtonClickEvent(String id, String url, String deeplink, String inapp, String button, int open, boolean inboxMessage, String payload) {
        Message message = new Message();
        message.id = id;
        message.url = url;
        message.deeplink = deeplink;
        message.inapp = inapp;
        data = new WebViewEventData(message, button, open, inboxMessage, payload);
    }

    public Object getData() {
        return data;
    }
}
