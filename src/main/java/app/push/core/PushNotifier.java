/*
 * Builds and posts push notifications from a Message, including carousel notifications whose
 * images are fetched before posting. showPush sends carousel messages through an optional icon
 * download and then loadCarouselImages, which fetches the images one by one, stores them as Base64
 * PNGs in a JSON file keyed by message id and slot, and then calls buildNotification; other
 * messages go straight to buildNotification. buildNotification sets icon, title, tap and action
 * intents and priority, then either parks the builder for a scheduled image job or adds big-text
 * and wear styling, and hands it to postNotification. postNotification picks a channel on Android
 * O and later, attaches the carousel layout, sound and delete intent, and posts under an id taken
 * from the message id, so a repost for the same message replaces the shown one. Static maps keyed
 * by message id and two counters hold the state shared between these steps.
 */
package app.push.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixtevex.spw.R;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.ImageHandlerJobService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the maps and counters below are shared by every caller in the
 * process.
 */
public class PushNotifier {
    public static final String TAG = "p";
    /**
     * Carousel slot shown for each message id. loadCarouselImages sets it to 0, and
     * postNotification wraps it into range and stores it back before drawing that slot.
     */
    public static HashMap<String, Integer> carouselIndexes = new HashMap<>();
    /**
     * Base64 PNG of the downloaded message icon per message id, used as the carousel layout's
     * icon; with no entry, or a null one, postNotification shows the app icon instead.
     */
    public static HashMap<String, String> carouselBitmaps = new HashMap<>();

    /**
     * Added to the content PendingIntent request code and incremented on each build, so two builds
     * for the same message id get different request codes and do not share one PendingIntent.
     */
    public static int requestCounter = 0;
    /**
     * Next JobScheduler job id, starting at 1; the same number is the key under which the
     * notification waits in pendingNotifications.
     */
    public static int jobCounter = 1;

    /**
     * Carousel messages need their images before anything is posted, so the flow continues from
     * download callbacks on the main thread; the icon, when present, is fetched first so
     * carouselBitmaps already holds it when the layout is built. Other messages are built at once.
     */
    public static void showPush(final Message message, final Intent originatingIntent, final Context context){
        if(message.data.containsKey("carouselImages")){
            // carouselIndex is stored as a string, and a value already sent with the message is
            // kept.
            if(!message.data.containsKey("carouselIndex")){
                message.data.put("carouselIndex", "0");
            }

            if(message.icon!=null) {
                new ImageDownloadTask(message.icon) {
                    @Override
                    protected void onPostExecute(String bitmapAsString) {
                        super.onPostExecute(bitmapAsString);
                        // A failed icon download stores null, which postNotification handles like
                        // a missing icon.
                        carouselBitmaps.put(message.id, bitmapAsString);
                        // Passing null for the JSON makes loadCarouselImages read the stored file
                        // first, so the entries of other messages are kept.
                        loadCarouselImages(message, null, context, 0, null);
                    }
                }.execute();
            }else{
                loadCarouselImages(message, null, context, 0, null);
            }
        }else{
            buildNotification(context, message, null, false);
        }
    }

    /**
     * Builds the base notification and decides whether the image job is needed. The message id
     * must be numeric: its last nine characters are parsed as an int, and a non-numeric id throws
     * NumberFormatException out of this method.
     */
    public static void buildNotification(Context context, Message message, Intent originatingIntent, boolean showDebugPush){
        if (TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title)) {
            return;
        }

        //find the ID corresponding to the notification image, default to application icon
        int defaultIconId = context.getApplicationContext().getApplicationInfo().icon;
        // An icon name from preferences is looked up as a drawable, then as a mipmap; if neither
        // resolves, the app icon stays. A color resource with the same name, if present, tints the
        // notification.
        int resId;
        // -1 means no color, so a color resource whose value is exactly -1 (opaque white,
        // 0xFFFFFFFF) is never applied.
        int colorInt = -1;
        Resources resources = context.getResources();
        if (PushPreferences.getIcon(context) != null) {
            resId = resources.getIdentifier(PushPreferences.getIcon(context), "drawable", context.getPackageName());
            if (resId == 0) {
                resId = resources.getIdentifier(PushPreferences.getIcon(context), "mipmap", context.getPackageName());
            }
            if (resId != 0) {
                defaultIconId = resId;
            }
            int colorId = resources.getIdentifier(PushPreferences.getIcon(context), "color", context.getPackageName());
            if (colorId != 0) {
                colorInt = resources.getColor(colorId);
            }
        }

        CharSequence title;
        CharSequence text = message.text;

        if (!TextUtils.isEmpty(message.title)) { //if the message has a title, use that
            title = message.title;
        } else { // otherwise fall back on the app's name
            try {
                // When app_name is not defined, getIdentifier returns 0 and getText throws
                // Resources.NotFoundException, a RuntimeException, which leaves an empty title.
                title = resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName()));
            } catch (RuntimeException e) {
                Logger.logException(TAG, e);
                title = "";
            }
        }
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, (String) null)
                        .setSmallIcon(defaultIconId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true);
        if (colorInt != -1) builder.setColor(colorInt);
        Intent intent = new Intent(context, OnclickPushActivity.class);
        intent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", (Parcelable)message);
        int notificationCounter;
        // Nine decimal digits always fit in an int (at most 999,999,999). For example, id
        // "12345678901" gives 345678901, and shorter ids are parsed whole.
        if (message.id.length() >= 9) {
            String id = message.id;
            notificationCounter = Integer.parseInt(id.substring(id.length() - 9));
        } else {
            notificationCounter = Integer.parseInt(message.id);
        }
        // The request code is the id number plus requestCounter, e.g. 345678901 + 4 = 345678905.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationCounter+requestCounter, intent, PendingIntent.FLAG_IMMUTABLE);
        requestCounter++;
        builder.setContentIntent(pendingIntent);

        //setup content action buttons, if they exist
        if(message.actions != null && !message.actions.isEmpty()) {
            for (MessageAction messageAction : message.actions) {
                Intent showIntent = new Intent(context, OnclickPushActivity.class);
                // The action string is the message id plus the action id, so each button's
                // PendingIntent differs from the others even though all share one request code;
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same action.
                showIntent.setAction(message.id + messageAction.id);
                showIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", (Parcelable)message);
                // Tells the opened activity which button was pressed, alongside the whole message.
                showIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", messageAction.id);

                int messageCounter;
                if (message.id.length() >= 9) {
                    String id = message.id;
                    messageCounter = Integer.parseInt(id.substring(id.length() - 9));
                } else {
                    messageCounter = Integer.parseInt(message.id);
                }
                PendingIntent showPendingIntent = PendingIntent.getActivity(
                        context, messageCounter, showIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action showAction = new NotificationCompat.Action(R.drawable.galroren_ic_action, messageAction.title, showPendingIntent);
                builder.addAction(showAction);
            }
        }
        builder.setAutoCancel(true);

        // priority arrives as a string in message.data and is passed to setPriority unchanged; a
        // non-numeric value leaves the builder's default priority.
        if(message.data.containsKey("priority")){
            try {
                int priority = Integer.parseInt(message.data.get("priority"));
                builder.setPriority(priority);
            }catch(NumberFormatException nfe){
                Logger.logInfo(TAG, "Error parsing notification priority level");
            }
        }

        // A notification with an icon, picture or wear background is posted below without its
        // images. The builder is parked under the job number, and the scheduled job, once any
        // network is available, posts it again with its images if it is still shown.
        if (message.icon!=null||message.picture!=null||message.data.containsKey("wearBackground")) { //a custom image is declared: hand the notification to the image job
            // Each rich notification gets its own job id, so scheduling a second one before the
            // first job runs does not replace the first job.
            int itemNumber = jobCounter;
            jobCounter++;
            if(pendingNotifications == null){
                pendingNotifications = new HashMap<>();
            }
            pendingNotifications.put(itemNumber, new RichNotification(builder, message, originatingIntent, showDebugPush));
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService( Context.JOB_SCHEDULER_SERVICE );
            ComponentName serviceName = new ComponentName(context, ImageHandlerJobService.class);
            JobInfo jobInfo = new JobInfo.Builder(itemNumber, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(jobInfo);
        } else {
            // Without custom images the full text is shown expanded through BigTextStyle.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message.text);
            builder.setStyle(bigTextStyle);
            // A wear background from preferences is resolved like the icon, drawable then mipmap;
            // if neither resolves or decoding gives null, no WearableExtender is added.
            if(PushPreferences.getWearNotificationBackground(context)!=null){
                int id = resources.getIdentifier(PushPreferences.getWearNotificationBackground(context), "drawable", context.getPackageName());
                if (id == 0) {
                    id = resources.getIdentifier(PushPreferences.getWearNotificationBackground(context), "mipmap", context.getPackageName());
                }

                Bitmap bgImage = null;
                NotificationCompat.WearableExtender extender;
                if (id != 0) {
                    bgImage = BitmapFactory.decodeResource(resources, id);
                    if(bgImage != null) {
                        extender = new NotificationCompat.WearableExtender()
                                .setBackground(bgImage);
                        builder.extend(extender);
                    }
                }
            }
        }
        // Both branches post here; for a rich notification this is the first post, still without
        // its images.
        postNotification(builder, message, context, showDebugPush);

    }

    /**
     * Finishes and posts a built notification. It may run more than once for the same message,
     * since the notification id comes from the message id and setOnlyAlertOnce keeps a repost from
     * alerting again.
     */
    public static void postNotification(NotificationCompat.Builder builder, Message message, Context context, boolean showDebugPush){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = null;
            int priority = 0;
            if(message.data.containsKey("priority")){
                // Priority is parsed here again. A non-numeric value counts as 0; buildNotification
                // has logged it.
                try {
                    priority = Integer.parseInt(message.data.get("priority"));
                }catch(NumberFormatException nfe){
                }
            }
            // With notification dots disabled, the badge count is set to 0.
            if(!PushPreferences.isNotificationDotsEnabled(context)){
                builder.setNumber(0);
            }
            // Own-channel mode takes channel ids saved in gcmlib_pref: the priority channel for
            // any nonzero priority, negative values included, otherwise the default channel. A
            // context that is not usable gives an empty id.
            if(PushPreferences.isUsingOwnNotificationChannel(context)){
                if (!PushPreferences.isContextUsable(context)){
                    channelId = "";
                }else{
                    if(priority!=0){
                        channelId =  context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString(
                                "SHARED_OWN_PRIORITY_CHANNEL", "");
                    }else {
                        channelId =  context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE).getString(
                                "SHARED_OWN_DEFAULT_CHANNEL", "");
                    }
                }
            }else{
                if(message.sound!=null&&!message.sound.equals("")) {
                    try {
                        if (PushPreferences.getNotificationSounds(context) != null) {
                            JSONObject props = new JSONObject(PushPreferences.getNotificationSounds(context));
                            // Otherwise the channel is named after the sound file without its
                            // extension, plus "priority" when priority is nonzero. For example,
                            // "chime.mp3" or "chime" gives "chime" or "chimepriority".
                            channelId = message.sound.lastIndexOf('.') < 0 ? message.sound : message.sound.substring(0, message.sound.lastIndexOf('.'));
                            // The sound-named channel is chosen only when that name is a key in
                            // the stored notification-sounds JSON; otherwise the id is empty.
                            if(props.has(channelId)) {
                                if (priority != 0) {
                                    channelId = channelId + "priority";
                                }
                            }else{
                                channelId = "";
                            }
                        }else{
                            channelId = "";
                        }
                    }catch (JSONException | StringIndexOutOfBoundsException je ){
                        channelId = "";
                    }
                }else{
                    channelId = "";
                }

            }
            // An id without an existing channel falls back to one of four fixed ids, chosen by
            // whether dots are enabled and whether priority is 1 or more. Unlike own-channel mode,
            // a negative priority lands on a default channel here.
            if(NotificationChannels.hasChannel(context, channelId)){
                builder.setChannelId(channelId);
            }else{
                if (PushPreferences.isNotificationDotsEnabled(context)) {
                    if (priority >= 1) {
                        channelId = "xp_priority_channel";
                    } else {
                        channelId = "xp_default_channel";
                    }
                } else {
                    if (priority >= 1) {
                        channelId = "xp_nd_priority_channel";
                    } else {
                        channelId = "xp_nd_channel";
                    }
                }
                builder.setChannelId(channelId);
            }
        }

        // Set before build() so that reposting under the same id does not sound or vibrate again.
        builder.setOnlyAlertOnce(true);
        Notification notification = builder.build();

        if(message.data.containsKey("carouselImages")){
            try {
                // Carousel notifications get a custom expanded layout showing the current slot's
                // image from the stored JSON file. carouselIndexes.get is unboxed, so a message
                // with no recorded index throws, the exception is logged, and the standard
                // expanded view stays.
                JSONObject mJson = readJsonFile(context.getFilesDir().getPath().toString() + "ie.nordavex.extremepush.CAROUSEL_IMAGES.json");
                int index = carouselIndexes.get(message.id);
                JSONObject map = mJson.getJSONObject(message.id);
                // The index wraps at both ends: with 3 stored images, -1 becomes 2 and 3 becomes
                // 0. The wrapped value is stored back.
                if(index < 0)index = (map.names().length()-1);
                if(index >= map.names().length())index = 0;
                carouselIndexes.put(message.id, index);
                RemoteViews remoteViews = new RemoteViews(
                        context.getApplicationContext().getPackageName(),
                        R.layout.galroren_sample_notification_layout);
                // Images are stored under the string keys "0", "1" and so on, as written by
                // loadCarouselImages.
                String img = map.getString(index+"");
                byte[] decodedImg = Base64.decode(img.getBytes(), Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                remoteViews.setImageViewBitmap(R.id.bigPicImage, BitmapFactory.decodeByteArray(
                        decodedImg, 0, decodedImg.length));
                remoteViews.setTextViewText(R.id.notificationTitle, message.title);
                remoteViews.setTextViewText(R.id.notificationText, message.text);
                if(carouselBitmaps.get(message.id) != null){
                    // The icon was encoded with NO_WRAP, so it is decoded with the same flag.
                    byte[] decodedIcon = Base64.decode(carouselBitmaps.get(message.id), Base64.NO_WRAP);
                    remoteViews.setImageViewBitmap(R.id.iconview, BitmapFactory.decodeByteArray(
                            decodedIcon, 0, decodedIcon.length));
                }else {
                    remoteViews.setImageViewResource(R.id.iconview, context.getApplicationContext().getApplicationInfo().icon);
                }
                // Assigned after build(), so it replaces whatever expanded view the builder
                // produced.
                notification.bigContentView = remoteViews;
            }catch(Exception e){
                Logger.logException(TAG, e);
            }
        }
        //apply sound, if present
        if(!showDebugPush) {
            // An empty or "default" sound uses the system default sound. "silent" sets no sound
            // and adds no default. Any other name is played from res/raw without its extension.
            if(message.sound != null && !message.sound.equals("") && !message.sound.equals("default")) {
                String soundRef = message.sound;
                if (!soundRef.equals("silent")) {
                    String soundId = soundRef.lastIndexOf('.') < 0 ? soundRef : soundRef.substring(0, soundRef.lastIndexOf('.'));
                    Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + soundId);
                    notification.sound = sound;
                }
            } else {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Dismissing the notification sends NOTIFICATION_CLEARED to CoreBroadcastReceiver with the
        // message attached.
        Intent intent = new Intent(context, CoreBroadcastReceiver.class);
        intent.setAction("ie.nordavex.extremepush.NOTIFICATION_CLEARED");
        intent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", (Parcelable)message);
        // Same derivation as in buildNotification, so the delete intent and the notify call share
        // the id, and every repost of a message reuses both.
        int notificationCounter = Integer.parseInt(message.id.length() >= 9 ? message.id.substring(message.id.length() - 9) : message.id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationCounter, intent, PendingIntent.FLAG_IMMUTABLE);
        notification.deleteIntent = pendingIntent;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // queues through the side channel when the notification asks for it, else posts directly
        notificationManager.notify(null, notificationCounter, notification);
    }

    /**
     * Downloads one carousel image per call and starts the next call from the download callback,
     * keeping all results in one JSON object that maps message id to slot index to Base64 PNG.
     * Only the final step writes that object to the file and builds the notification. With three
     * images, the calls for index 0, 1 and 2 each open the file for writing; the first two close
     * it without writing, and the third writes keys "0", "1" and "2" under the message id.
     */
    public static void loadCarouselImages(final Message message, final Intent originatingIntent, final Context context,
                                           final int index, JSONObject mJson){
        try {
            final JSONObject json;
            // Only the first call reads the file; later calls receive the object built so far.
            if(mJson == null){
                json = readJsonFile(context.getFilesDir().getPath().toString() + "ie.nordavex.extremepush.CAROUSEL_IMAGES.json");
            }else{
                json = mJson;
            }
            File file = new File(context.getFilesDir().getPath().toString() + "ie.nordavex.extremepush.CAROUSEL_IMAGES.json");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates the file, so between steps it is empty and the data
            // lives only in json.
            final FileOutputStream fos = new FileOutputStream(file);

            final JSONArray images = new JSONArray(message.data.get("carouselImages"));

            // An index past the end, including index 0 with an empty image list, writes the JSON
            // and builds the notification without downloading.
            if(index<images.length()) {
                final JSONObject imageObj = images.getJSONObject(index);
                    new ImageDownloadTask(imageObj.getString("image")) {
                        @Override
                        protected void onPostExecute(String bitmapAsString) {
                            super.onPostExecute(bitmapAsString);
                            // Each callback resets the shown slot to 0, so the carousel opens on
                            // its first image.
                            carouselIndexes.put(message.id, 0);
                            JSONObject msgImages = new JSONObject();
                            int imageIndex = index;
                            try {
                                if(json.has(message.id)){
                                    msgImages = json.getJSONObject(message.id);
                                }
                                msgImages.put(imageIndex+"", bitmapAsString);
                                json.put(message.id, msgImages);
                                imageIndex++;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // imageIndex is the next slot to fetch; while images remain, this
                            // stream is closed unwritten and the next call opens its own.
                            if (imageIndex < images.length()) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                loadCarouselImages(message, originatingIntent, context, imageIndex, json);
                            }else{
                                try {
                                    fos.write(json.toString().getBytes());
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Sets message.deeplink from slot 0 before building, so the
                                // message placed in the tap intent carries the first image's link.
                                resolveCarouselDeeplink(message);
                                buildNotification(context, message, originatingIntent, false);
                            }
                        }
                    }.execute();


            }else{
                fos.write(json.toString().getBytes());
                fos.close();
                buildNotification(context, message, originatingIntent, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure to start the activity, such as no app handling the URL, is logged and ignored.
     */
    public static void openUrl(Context context, String url){
        try{
            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }catch(Exception e){
            Logger.logInfo(TAG, "Unable to open URL");
        }
    }

    /**
     * Returns an empty JSONObject when the file is missing or its content does not parse, so
     * callers never get null. Lines are joined without separators, which JSON parsing tolerates.
     */
    public static JSONObject readJsonFile(String fileName){
        JSONObject json = new JSONObject();
        String string = "";
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        File file = new File(fileName);
        if(file.exists()) {
            try {
                fIn = new FileInputStream(file);
                isr = new InputStreamReader(fIn);
                BufferedReader inputReader = new BufferedReader(isr);
                String line = "";
                while ((line = inputReader.readLine()) != null) {
                    string += line;
                }
            } catch (Exception e) {
                Logger.logError(TAG, "error reading json from file");
            } finally {
                try {
                    // If opening the file failed, fIn is null, and the resulting
                    // NullPointerException is absorbed by the empty catch.
                    fIn.close();
                } catch (Exception e) {
                }
            }
            try {
                json = new JSONObject(string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Sets message.deeplink from the image entry at the current carousel index, wrapped at both
     * ends as in postNotification, and returns the same Message object. With no recorded index, or
     * when that entry has no deeplink field, the deeplink is left as it was.
     */
    public static Message resolveCarouselDeeplink(Message message){
        try {
            final JSONArray images = new JSONArray(message.data.get("carouselImages"));
            if (carouselIndexes.containsKey(message.id)) {
                int index = carouselIndexes.get(message.id);
                if(index < 0)index = (images.length()-1);
                if(index >= images.length())index = 0;
                JSONObject image = images.getJSONObject(index);
                message.deeplink = image.getString("deeplink");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Notifications waiting for their image job, keyed by the JobInfo id; null until
     * buildNotification first needs it.
     */
    public static HashMap<Integer, RichNotification> pendingNotifications;

    /**
     * Downloads one image on a background thread and returns it as a NO_WRAP Base64 PNG string.
     * Callers subclass it and handle the result in onPostExecute, which runs on the main thread.
     * The result is null for an empty URL, a network error, or a response that does not decode as
     * an image.
     */
    public static class ImageDownloadTask extends AsyncTask<Void, Void, String> {
        public String url;

        public ImageDownloadTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String bitmapAsString = null;
            if (!TextUtils.isEmpty(url)) {
                HttpURLConnection connection = null;
                try {
                    URL mUrl = new URL(url);
                    connection = (HttpURLConnection) mUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = null;
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    // the response may not be a decodable image
                    if (bitmap != null) {
                        // PNG is lossless, so the quality value 100 has no effect; the image is
                        // re-encoded as PNG whatever its source format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        bitmapAsString = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                    }
                } catch (IOException e) {
                    // A malformed URL is also an IOException and ends here, leaving the result
                    // null.
                    Logger.logError(TAG, e.getMessage());
                } finally {
                    // Runs on success and failure alike, so the connection is released either way.
                    if (connection != null) connection.disconnect();
                }
            }
            return bitmapAsString;

        }
    }
}
