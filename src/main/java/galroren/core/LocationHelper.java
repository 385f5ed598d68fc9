package galroren.core;

/**
 * App hook on PushConnector for location; nothing in the SDK calls it.
 */
public interface LocationHelper {
}
