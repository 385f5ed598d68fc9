package galroren.core;

/**
 * App hook: opens a push message's deeplink; without one the deeplink is ignored.
 */
public interface DeeplinkHandler {
    void open(String deeplink, java.lang.ref.WeakReference<android.content.Context> context);
}
