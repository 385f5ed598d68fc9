/*
 * Logger that writes each item to the FileBackedList and, after every single add and when the app
 * goes to the background or stops, calls loadTags or loadImpressions on it with the parser,
 * depending on tagLog. It registers itself with AppLifecycleTracker when constructed, which is how
 * it receives those callbacks.
 */
package app.push.connection;

import android.app.Activity;

import app.push.core.AppLifecycleTracker;

import java.util.List;

public class SyncLogger<T> implements ResultListener<T>, AppLifecycleTracker.AppStateListener {

   public final FileBackedList<T> sink;
   public final ValueParser<T> parser;
   public final boolean tagLog;

   public SyncLogger(FileBackedList<T> storage, ValueParser<T> parser, boolean tagLog) {
      AppLifecycleTracker.getInstance().listeners.add(this);
      this.sink = storage;
      this.parser = parser;
      this.tagLog = tagLog;
   }

   @Override
   public void add(String key) {
      sink.add(parser.parseItem(key));
      if (tagLog) {
         sink.loadTags(parser);
      } else {
         sink.loadImpressions(parser);
      }
   }

   @Override
   public void add(String key, String value) {
      sink.add(parser.parseItemPair(key, value));
      if (tagLog) {
         sink.loadTags(parser);
      } else {
         sink.loadImpressions(parser);
      }
   }

   @Override
   public void addAll(List<T> items) {
      // Batches added here do not trigger loadTags or loadImpressions; only the single-item adds
      // and the background and stop events do.
      sink.addAll(items);
   }

   @Override
   public void onApplicationStart(Activity activity) {
   }

   @Override
   public void onApplicationForeground(Activity activity) {
   }

   @Override
   public void onApplicationBackground(Activity activity) {
      if (tagLog) {
         sink.loadTags(parser);
      } else {
         sink.loadImpressions(parser);
      }
   }

   @Override
   public void onApplicationStop(Activity activity) {
      if (tagLog) {
         sink.loadTags(parser);
      } else {
         sink.loadImpressions(parser);
      }
   }
}
