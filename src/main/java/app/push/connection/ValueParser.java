package app.push.connection;

import java.util.List;

/**
 * Turns strings into items of T; ValueStore uses it for both results and errors.
 */
public abstract class ValueParser<T> {

    public abstract void parseAll(List<T> result);

    public abstract T parseItem(String value);

    public abstract T parseItemPair(String id, String value);
}
