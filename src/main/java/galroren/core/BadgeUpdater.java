package galroren.core;

/**
 * App hook: updates the app's own inbox badge with the stored count.
 */
public interface BadgeUpdater {
    void update(int count, java.lang.ref.WeakReference<android.content.Context> context);
}
