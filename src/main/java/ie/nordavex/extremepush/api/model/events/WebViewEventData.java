package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.api.model.Message;

/**
 * What an in-app or inbox button click carries: the message, the button, its open flag and
 * whether it came from the inbox.
 */
public class WebViewEventData {
    public final Message pm;
    public final String button;
    public final int open;
    public final boolean inboxMessage;
    public final String payload;

    public WebViewEventData(Message pm, String button, int open, boolean inboxMessage, String payload) {
        this.pm = pm;
        this.button = button;
        this.open = open;
        this.inboxMessage = inboxMessage;
        this.payload = payload;
    }
}
