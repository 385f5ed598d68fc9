package ie.nordavex.extremepush.api.model;

/**
 * Event bus event: the inbox HTML fetched from the server, or null.
 */
public class InboxMessage {
    public final String mInbox;

    public InboxMessage(String inbox) {
        mInbox = inbox;
    }
}
