package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/**
 * A server reply's code and message with the pushes it carried.
 */
public class ResponseMessage {
    public final String code;
    public final String message;
    public final ArrayList<Message> messages;

    public ResponseMessage(String code, String message, ArrayList<Message> messages) {
        this.code = code;
        this.message = message;
        this.messages = messages;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
