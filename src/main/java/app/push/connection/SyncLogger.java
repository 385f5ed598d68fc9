package app.push.connection;

import android.app.Activity;

import app.push.core.AppLifecycleTracker;

import java.util.List;

/**
 * Adds each entry to the file list and flushes at once. It flushes again whenever a tracked
 * activity stops or is destroyed, since the constructor registers it with ActivityTracker.
 */
public class SyncLogger<T> implements ResultListener<T>, AppLifecycleTracker.AppStateListener {

   public final FileBackedList<T> sink;
   public final ValueParser<T> item;
   /**
    * true flushes with loadTags, false with loadImpressions.
    */
   public final boolean persistent;

   public SyncLogger(FileBackedList<T> storage, ValueParser<T> parser, boolean persistent) {
      AppLifecycleTracker.getInstance().listeners.add(this);
      this.sink = storage;
      this.item = parser;
      this.persistent = persistent;
   }

   @Override
   public void onError(String key) {
      sink.add(item.parseItem(key));
      if (persistent) {
         sink.loadTags(item);
      } else {
         sink.loadImpressions(item);
      }
   }

   @Override
   public void onResult(String key, String value) {
      sink.add(item.parseItemPair(key, value));
      if (persistent) {
         sink.loadTags(item);
      } else {
         sink.loadImpressions(item);
      }
   }

   /**
    * Batches are added without a flush. They go out on the next single entry or the next activity
    * stop.
    */
   @Override
   public void onBatch(List<T> items) {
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
      if (persistent) {
         sink.loadTags(item);
      } else {
         sink.loadImpressions(item);
      }
   }

   @Override
   public void onApplicationStop(Activity activity) {
      if (persistent) {
         sink.loadTags(item);
      } else {
         sink.loadImpressions(item);
      }
   }
}
