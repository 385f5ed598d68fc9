package galroren.core;

/**
 * App hook: hears every push message PushConnector hands on.
 */
public interface MessageListener {
    void onMessage(ie.nordavex.extremepush.api.model.Message message);
}
