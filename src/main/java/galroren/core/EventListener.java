package galroren.core;

/**
 * Marker for the app's listener of push responses (PushConnector.listener); this app's is
 * SPWApplication, which reads custom actions and bonuses.
 */
public interface EventListener {
}
