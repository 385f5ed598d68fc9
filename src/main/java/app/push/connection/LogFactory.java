/*
 * Builds the impression and tag loggers. Each gets a FileBackedList in the app's files directory
 * with the given capacity, and a ValueParser that stamps items with the current time in seconds.
 * The parser's sendAll queues a ConnectionManager hit task and asks the manager to process pending
 * requests. The storage number picks the logger type, and the tag variant passes true as its last
 * argument where the impression variant passes false.
 */
package app.push.connection;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;

import app.push.core.Logger;

import java.io.File;
import java.util.List;

public class LogFactory {
   public static final String TAG = "h";

   public static ResultListener createImpressionLog(
         final ConnectionManager manager,
         int storage,
         int capacity) {
      final FileBackedList fileBackedList = new FileBackedList(new File(manager.appContext.getFilesDir(), "imps_log.txt"), capacity);
      ValueParser parser = new ValueParser<ImpressionItem>(){
         @Override
         public ImpressionItem parseItem(String key) {
               // The timestamp is whole seconds since the epoch; integer division drops the
               // milliseconds, so 12345 ms becomes 12.
               return new ImpressionItem(System.currentTimeMillis() / 1000, key);
         }

         @Override
         public ImpressionItem parseItemPair(String key, String value) {
               return new ImpressionItem(System.currentTimeMillis() / 1000, key, value);
         }

         @Override
         public void sendAll(List<ImpressionItem> array) {
               try {
                  // Null or empty batches queue nothing, and any exception while queueing is only
                  // logged, not rethrown.
                  if (array != null && !array.isEmpty()) {
                     manager.taskQueue.offer(manager.new ImpressionsHitTask(manager.appContext, array));
                     manager.processPendingRequests();
                  }
               } catch (Exception e) {
                  Logger.logInfo(TAG, TAG + "error sending elements");
               }
         }
      };
      // storage is shifted down by one: 2 gives BasicLogger, 3 gives SyncLogger, and every other
      // value, including 0 and 1, gives ValueStore.
      switch (storage - 1) {
         case 1:
            return new BasicLogger(fileBackedList, parser, false);
         case 2:
            return new SyncLogger(fileBackedList, parser, false);
         default:
            return new ValueStore(fileBackedList, parser, false);
      }
   }

   public static ResultListener createTagLog(
         final ConnectionManager manager,
         int storage,
         int capacity) {
      final FileBackedList fileBackedList = new FileBackedList(new File(manager.appContext.getFilesDir(), "tags_log.txt"), capacity);
      ValueParser parser = new ValueParser<TagItem>(){
         @Override
         public TagItem parseItem(String key) {
            return new TagItem(System.currentTimeMillis() / 1000, key);
         }

         @Override
         public TagItem parseItemPair(String key, String value) {
            return new TagItem(System.currentTimeMillis() / 1000, key, value);
         }

         @Override
         public void sendAll(List<TagItem> array) {
            try {
               if (array != null && !array.isEmpty()) {
                  manager.taskQueue.offer(manager.new TagsHitTask(manager.appContext, array));
                  manager.processPendingRequests();
               }
            } catch (Exception e) {
               Logger.logInfo(TAG, TAG + "error sending elements");
            }
         }
      };
      // Same mapping as the impression logger; the true flag marks these loggers as tag loggers.
      switch (storage - 1) {
         case 1:
            return new BasicLogger(fileBackedList, parser, true);
         case 2:
            return new SyncLogger(fileBackedList, parser, true);
         default:
            return new ValueStore(fileBackedList, parser, true);
      }
   }
}
