package app.push.connection;

import java.util.List;

/**
 * Adds entries to the file list and never starts a flush itself; persistent is not stored.
 */
public class BasicLogger<T> implements ResultListener<T> {
   public final FileBackedList<T> sink;
   public final ValueParser<T> item;

   public BasicLogger(FileBackedList<T> storage, ValueParser<T> parser, boolean persistent) {
      sink = storage;
      item = parser;
   }

   @Override
   public void onError(String key) {
      sink.add(item.parseItem(key));
   }

   @Override
   public void onResult(String key, String value) {
      sink.add(item.parseItemPair(key, value));
   }

   @Override
   public void onBatch(List<T> items) {
      sink.addAll(items);
   }
}
