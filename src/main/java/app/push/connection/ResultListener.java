package app.push.connection;

import java.util.List;

/**
 * onError carries a key alone, onResult carries a key with a value, and onBatch carries ready-made
 * items.
 */
public interface ResultListener<T> {
   void onError(String message);

   void onResult(String request, String response);

   void onBatch(List<T> items);
}
