package app.push.connection;

import java.util.List;

/**
 * Adds entries to the file list and never starts a flush itself; tagLog is not stored.
 */
public class BasicLogger<T> implements ResultListener<T> {
   public final FileBackedList<T> sink;
   public final ValueParser<T> parser;

   public BasicLogger(FileBackedList<T> storage, ValueParser<T> parser, boolean tagLog) {
      sink = storage;
      this.parser = parser;
   }

   @Override
   public void add(String key) {
      sink.add(parser.parseItem(key));
   }

   @Override
   public void add(String key, String value) {
      sink.add(parser.parseItemPair(key, value));
   }

   @Override
   public void addAll(List<T> items) {
      sink.addAll(items);
   }
}
