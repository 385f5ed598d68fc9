package app.push.connection;

import java.util.List;

/**
 * add carries a key alone or a key with a value, and addAll carries ready-made items.
 */
public interface ResultListener<T> {
   void add(String key);

   void add(String key, String value);

   void addAll(List<T> items);
}
