package app.push.connection;

import java.util.List;

/**
 * Turns strings into items of T; ValueStore uses it for both keys and key-value pairs.
 */
public abstract class ValueParser<T> {

    public abstract void sendAll(List<T> items);

    public abstract T parseItem(String value);

    public abstract T parseItemPair(String id, String value);
}
