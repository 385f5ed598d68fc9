package ie.nordavex.extremepush;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.tracking.ActionTracker;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.PushDispatcher;
import ie.nordavex.extremepush.util.PushLogger;
import ie.nordavex.extremepush.util.PushUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOnClickHandlerService  extends Service {
    private static String LOG_TAG = NotificationOnClickHandlerService.class.getSimpleName();

    Intent clickIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Message message = intent.getExtras().getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        if (message == null) {
            return START_NOT_STICKY;
        }
        String actionId = null;
        if(intent.hasExtra("carouselButton")){
            if(intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")){
                if(PushDispatcher.carouselPositions.get(message.id)==null){
                    PushDispatcher.carouselPositions.put(message.id,0);
                }
                PushDispatcher.carouselPositions.put(message.id,PushDispatcher.carouselPositions.get(message.id)-1);

            }else{
                if(PushDispatcher.carouselPositions.get(message.id)==null){
                    PushDispatcher.carouselPositions.put(message.id,0);
                }
                PushDispatcher.carouselPositions.put(message.id,PushDispatcher.carouselPositions.get(message.id)+1);
            }
            Message message1 = PushDispatcher.prepareCarouselMessage(message);
            PushDispatcher.displayNotification(getApplicationContext(), message1, null, true);
        }else {
            if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                actionId = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            } else {
                actionId = message.id;
            }

            if (actionId.equalsIgnoreCase(message.id)) {
                String activityPackageName = getApplicationContext().getPackageName();
                String activityName = PushUtils.getDefaultActivityName(this);
                if (message.data.containsKey("notifyintent")) {
                    String rawIntent = message.data.get("notifyintent");
                    if (!TextUtils.isEmpty(rawIntent)) {
                        try {
                            Class.forName(rawIntent);
                            activityName = rawIntent;
                        } catch (ClassNotFoundException e) {
                            PushLogger.debug(LOG_TAG, "Activity class not found: " + rawIntent);
                        }
                    }
                }

                Intent clickIntent;

                if (!TextUtils.isEmpty(activityName)) {
                    try {
                        Set<String> customActivitiesList = PushUtils.getCustomActivities(this);
                        String defInternalActivity = PushUtils.getDefaultInternalActivity(this);

                        if ((customActivitiesList != null)
                                && (customActivitiesList.size() > 0)
                                && (!customActivitiesList.contains(activityName))
                                && (!TextUtils.isEmpty(defInternalActivity))) {
                            activityName = defInternalActivity;
                        }
                    } catch (Exception e) {
                        PushLogger.logException(LOG_TAG, e);
                    }

                    clickIntent = new Intent();
                    clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                    clickIntent.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                    clickIntent.setClassName(activityPackageName, activityName);
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    clickIntent.setAction("open activity" + message.id);
                    this.clickIntent = clickIntent;
                    launchClickActivity();
                }
            } else if (message.actions != null) {
                ArrayList<MessageAction> actions = message.actions;
                for (int i = 0; i < actions.size(); i++) {
                    if(actions.get(i).id.equalsIgnoreCase(actionId)) {
                        // Stays 1 only when no action (url, deeplink, foreground) was taken
                        Integer isDismiss = 1;
                        Integer isClick = null;

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                        // Delete notification
                        int notificationId = Integer.valueOf(message.id);
                        // Cancel notification in notification bar.
                        notificationManager.mNotificationManager.cancel(null, notificationId);
                        // Also cancel through the side channel on API 19 and lower
                        if (Build.VERSION.SDK_INT <= 19) {
                            NotificationManagerCompat.CancelTask sideChannelNotification = new NotificationManagerCompat.CancelTask(notificationManager.mContext.getPackageName(), notificationId);
                            notificationManager.pushSideChannelQueue(sideChannelNotification);
                        }
                        actions.get(i).dismiss.equals("1");

                        Intent urlIntent = null;
                        if ((!actions.get(i).url.equals("null")) && (!actions.get(i).mode.equals("foreground"))) {
                            PushLogger.debug(LOG_TAG, "type = url");
                            String url = actions.get(i).url;
                            urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(url))));
                            // For non Activity context ( like Service ) we need to put the flag ACTIVITY_NEW_TASK
                            urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            isClick = 1;
                            isDismiss = null;
                        }
                        if (!actions.get(i).deeplink.equals("null")) {
                            PushLogger.debug(LOG_TAG, "type = deeplink");
                            actions.get(i);
                            DeepLinkHandler deepLinkHandler = DeepLinkHandler.INSTANCE;
                            actions.get(i);
                            isClick = 1;
                            isDismiss = null;
                        }else if(actions.get(i).intent != null){
                            try{
                                JSONObject jsonData = actions.get(i).intent;
                                Intent actionIntent = new Intent(jsonData.getString("action"));
                                if (jsonData.has("data")) {
                                    actionIntent.setData(Uri.parse(jsonData.getString("data")));
                                }
                                if (jsonData.has("extraLong")) {
                                    JSONArray elong = jsonData.getJSONArray("extraLong");
                                    for (int j = 0; j < elong.length(); j++) {
                                        Iterator<?> keys = ((JSONObject) elong.get(j)).keys();
                                        while( keys.hasNext() ){
                                            String key = (String)keys.next();
                                            actionIntent.putExtra(key, ((JSONObject) elong.get(j)).getLong(key));
                                        }
                                    }
                                }
                                if (jsonData.has("extraString")) {
                                    JSONArray elong = jsonData.getJSONArray("extraString");
                                    for (int j = 0; j < elong.length(); j++) {
                                        Iterator<?> keys = ((JSONObject) elong.get(j)).keys();
                                        while( keys.hasNext() ){
                                            String key = (String)keys.next();
                                            actionIntent.putExtra(key, ((JSONObject) elong.get(j)).getString(key));
                                        }
                                    }
                                }
                                if (jsonData.has("type")) {
                                    actionIntent.setType(jsonData.getString("type"));
                                }
                                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if(jsonData.getString("action").equals("android.intent.action.SEND")){
                                    Intent choose = Intent.createChooser(actionIntent, "Share Url");
                                    choose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(choose);
                                }else{
                                    startActivity(actionIntent);
                                }
                            }catch(JSONException e){
                                PushLogger.error(LOG_TAG,e.getMessage());
                            }
                        }
                        if (actions.get(i).mode.equals("foreground")) {
                            String activityPackageName = getApplicationContext().getPackageName();
                            String activityName = PushUtils.getDefaultActivityName(this);
                            if(!URLDecoder.decode(URLDecoder.decode(actions.get(i).url)).equals("null")){
                                message.url = URLDecoder.decode(URLDecoder.decode(actions.get(i).url));
                            }
                            message.deeplink = actions.get(i).deeplink;

                            if (message.data.containsKey("notifyintent")) {
                                String rawIntent = message.data.get("notifyintent");
                                if (!TextUtils.isEmpty(rawIntent)) {
                                    try {
                                        Class.forName(rawIntent);
                                        activityName = rawIntent;
                                    } catch (ClassNotFoundException e) {
                                        PushLogger.debug(LOG_TAG, "Activity class not found: " + rawIntent);
                                    }
                                }
                            }

                            Intent clickIntent;

                            if (!TextUtils.isEmpty(activityName)) {

                                clickIntent = new Intent();
                                clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", actionId);
                                clickIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                                clickIntent.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                                clickIntent.setClassName(activityPackageName, activityName);
                                clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                clickIntent.setAction("open activity" + message.id);
                                this.clickIntent = clickIntent;
                                launchClickActivity();
                            }
                            isClick = 1;
                            isDismiss = null;
                        }
                        if(isDismiss != null && isDismiss == 1){
                            actionId = null;
                        }
                        // Track the action
                        ActionTracker.getInstance().trackAction(this, message.id, actionId, isClick, isDismiss);
                        DeepLinkHandler deepLinkHandler = DeepLinkHandler.INSTANCE;

                        // Open Internal Url
                        if(urlIntent != null)
                            startActivity(urlIntent);
                        // Close Panel
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }
            }
        }
            return START_NOT_STICKY;
    }

    private void launchClickActivity() {
        PushUtils.prepareLaunchIntent(this.clickIntent);

        Intent clickActivityIntent = new Intent(this,OnclickPushActivity.class);
        clickActivityIntent.putExtra("mIntent", this.clickIntent);
        clickActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(clickActivityIntent);
    }
}
