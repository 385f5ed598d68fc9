package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Event bus event: an in-app message was shown; PushConnector reports it as delivered.
 */
public class InAppActionDeliveredEvent {
    public final Message message;

    public InAppActionDeliveredEvent(Message message) {
        this.message = message;
    }

    public Object getData() {
        return message;
    }
}
