package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.api.model.Message;

/**
 * What an in-app or inbox button click carries: the message, the button, its open flag and
 * whether it came from the inbox.
 */
public class WebViewEventData {
    public final Message message;
    public final String button;
    public final int open;
    public final boolean inboxMessage;
    public final String payload;

    public WebViewEventData(Message message, String button, int open, boolean inboxMessage, String payload) {
        this.message = message;
        this.button = button;
        this.open = open;
        this.inboxMessage = inboxMessage;
        this.payload = payload;
    }
}
