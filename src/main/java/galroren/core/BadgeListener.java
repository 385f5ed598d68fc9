package galroren.core;

/**
 * App hook: hears the inbox badge count; it takes precedence over BadgeUpdater.
 */
public interface BadgeListener {
    void setCount(int count);
}
