/*
 * Carries a notification builder with its message, intent and quiet flag so images can be fetched
 * later. BitmapLoadTask downloads the icon, big picture and wear background in the background and
 * stores them in its own fields. Back on the main thread it checks that a notification with the
 * message's id is still shown. Only then does it add the images and a style to the builder and
 * post it again through PushNotifier. The context is held weakly so a long download does not keep
 * it alive.
 */
package app.push.core;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds data associated with a notification and allows us to
 * continue background bitmap fetching in existing builder
 * class if context is lost.
 */
public class RichNotification {

  public static final String logTag = "f";
  public androidx.core.app.NotificationCompat.Builder builder;
  public Message message;
  public Intent intent;
  public boolean quiet;

  public RichNotification(androidx.core.app.NotificationCompat.Builder builder, Message message, Intent intent, boolean quiet) {
    this.builder = builder;
    this.message = message;
    this.intent = intent;
    this.quiet = quiet;
  }

  public static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
    public androidx.core.app.NotificationCompat.Builder builder;
    public Message message;
    public Bitmap iconBitmap;
    public Bitmap pictureBitmap;
    public Bitmap backgroundBitmap;
    public WeakReference<Context> contextRef;
    public Intent intent;
    public boolean quiet;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if (contextRef != null) {
        Context context = contextRef.get();
        boolean stillActive = false;

        // determine whether our notification is still active/posted
        try {
          // A null context, service or message id lands in the catch and leaves stillActive false,
          // so nothing is posted again.
          StatusBarNotification[] activeNotifications = context.getSystemService(
              NotificationManager.class).getActiveNotifications();

          for (StatusBarNotification notification : activeNotifications) {
            String messageId;
            // The notification id is the last nine characters of the message id, e.g.
            // "1234567890123" gives 567890123; nine digits always fit in an int.
            if (message.id.length() >= 9) {
              messageId = message.id.substring(message.id.length() - 9);
            } else {
              messageId = message.id;
            }
            int notificationId = Integer.parseInt(messageId);
            if (notification.getId() == notificationId) {
              stillActive = true;
              break;
            }
          }

        } catch (NullPointerException ignored) {
        }

        // If the user already dismissed the notification, the downloaded images are dropped.
        if (stillActive) {

          if (iconBitmap != null) builder.setLargeIcon(iconBitmap);

          // chain on our builder object
          if (pictureBitmap != null) {
            androidx.core.app.NotificationCompat.BigPictureStyle picStyle = new androidx.core.app.NotificationCompat.BigPictureStyle();
            picStyle.bigPicture(pictureBitmap);
            picStyle.setSummaryText(message.text);
            builder.setStyle(picStyle);
          } else {
            androidx.core.app.NotificationCompat.BigTextStyle bigStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
            bigStyle.bigText(message.text);
            builder.setStyle(bigStyle);
          }

          // The wear background is added independently of the chosen style.
          if (backgroundBitmap != null) {
            androidx.core.app.NotificationCompat.WearableExtender notificationWear = new androidx.core.app.NotificationCompat.WearableExtender();
            notificationWear.setBackground(backgroundBitmap);
            builder.extend(notificationWear);
          }

          PushNotifier.postNotification(builder, message, contextRef.get(), quiet);
        }
      }
    }

    @Override
    public Bitmap doInBackground(Void... params) {
      // Results travel through fields, so the Bitmap handed to onPostExecute is always null; a
      // missing or failed image stays null and is left out.
      iconBitmap = downloadBitmap(message.icon);
      pictureBitmap = downloadBitmap(message.picture);
      // message.data must be non-null here.
      backgroundBitmap = downloadBitmap(message.data.get("wearBackground"));
      return null;
    }

    public BitmapLoadTask(RichNotification notification, Context context) {
      this.builder = notification.builder;
      this.message = notification.message;
      this.contextRef = new WeakReference<>(context);
      this.intent = notification.intent;
      this.quiet = notification.quiet;
    }

    /**
     * Returns null for an empty or null URL, an IO error, or data BitmapFactory cannot decode.
     */
    public final Bitmap downloadBitmap(String urlString) {
      Bitmap bitmap = null;
      HttpURLConnection connection = null;
      if (!TextUtils.isEmpty(urlString)) {
        URL url = null;
        try {
          url = new URL(urlString);
          connection = (HttpURLConnection) url.openConnection();
          connection.setDoInput(true);
          connection.connect();
          InputStream inputStream = connection.getInputStream();
          bitmap = BitmapFactory.decodeStream(inputStream);
          inputStream.close();
        } catch (IOException e) {
          Logger.logException(logTag, e);
        } finally {
          // Runs after failures too, so the connection is always released.
          if (connection != null) connection.disconnect();
        }
      }
      return bitmap;
    }
  }
}
