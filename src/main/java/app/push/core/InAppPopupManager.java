/*
 * Queues in-app messages and prepares their popups one at a time. enqueue appends a
 * ShowMessageTask and calls showNext, which runs the head task only while busy is false. The task
 * builds the popup through showPopup for the activity in activityRef and then sets busy, so later
 * messages wait in pendingTasks until handleCloseInApp clears busy and calls showNext again.
 * showPopup hands the message, activity, content view, WebView and saved system UI state to
 * PopupDialog through its static fields, and records the new dialog in activityDialogs for
 * findDialog.
 */
package app.push.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtevex.spw.R;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.CloseInAppEvent;
import ie.nordavex.extremepush.ui.PopupDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import galroren.core.popup.PopupDismissListener;
import galroren.core.popup.PopupWebViewClient;

public class InAppPopupManager {

    public static boolean popupInitialized;
    public static boolean popupVisible;
    public String currentId;
    public Message message;
    public PopupDialog dialog;
    /**
     * Pairs a weakly held activity with its dialog; showPopup replaces the list on every call, so
     * it holds at most the latest pair.
     */
    public ArrayList<Pair<WeakReference<Activity>, PopupDialog>> activityDialogs = new ArrayList<>();
    public boolean busy;
    /**
     * Read by every ShowMessageTask and must be assigned before one executes, because execute
     * dereferences it directly.
     */
    public WeakReference<Activity> activityRef;

    public abstract class PendingTask {
        public void execute() {
        }
    }

    public LinkedList<PendingTask> pendingTasks = new LinkedList<>();


    public class ShowMessageTask extends PendingTask {
        public Message message;

        public ShowMessageTask(Message message) {
            this.message = message;
        }

        @Override
        public void execute() {
            Activity activity = activityRef.get();
            // A collected activity drops the message: the task is already polled and busy stays
            // false, so the queue moves on only at the next enqueue or close event.
            if (activity == null) return;

            showPopup(activity, message, false);

            busy = true;
        }
    }

    public final void showPopup(Activity activity, final Message message, boolean dismissable) {

        WeakReference<Activity> currentActivity = new WeakReference<>(activity);
        activityDialogs = new ArrayList<>();

        Activity popupActivity = currentActivity.get();
        Logger.logInfo(PopupDialog.TAG, "PopupDialog ShowInApp");
        PopupDialog.initialised = true;
        PopupDialog.showAgain = dismissable;
        PopupDialog.activity = new WeakReference<>(popupActivity);
        PopupDialog.message = message;
        PopupDialog.contentView = new WeakReference<>(popupActivity.findViewById(android.R.id.content));

        View view = popupActivity.getLayoutInflater().inflate(R.layout.galroren_big_banner, null);
        PopupDialog.webView = (WebView) view.findViewById(R.id.banner_webview);
        PopupDialog.webView.getSettings().setJavaScriptEnabled(true);
        PopupDialog.webView.loadUrl(message.inapp);
        // Stays 0 unless the content view exists, and the web view client receives it either way.
        int uiFlags = 0;
        PopupDialog.webView.setBackgroundColor(Color.TRANSPARENT);
        PopupDialog.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        PopupDialog.InAppWindow popupWindow = new PopupDialog.InAppWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupDismissListener());

        // Remember the current system UI visibility so it can be restored after an immersive popup
        Integer systemUiVisibility;
        if (PopupDialog.contentView.get() != null) {
            uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            systemUiVisibility = PopupDialog.contentView.get().getSystemUiVisibility();
        } else {
            systemUiVisibility = 0;
        }
        PopupDialog.systemUiVisibility = systemUiVisibility;

        PopupWebViewClient webViewClient = new PopupWebViewClient(popupActivity, popupWindow, uiFlags, message);
        PopupDialog.webView.setWebViewClient(webViewClient);

        PopupDialog popupDialog = new PopupDialog(popupWindow);
        activityDialogs.add(new Pair<WeakReference<Activity>, PopupDialog>(new WeakReference<>(activity), popupDialog));
    }


    public final void showNext() {
        if (busy) {
            return;
        }

        PendingTask task = pendingTasks.poll();
        if (task == null) {
            return;
        }

        task.execute();
    }

    /**
     * Matches with equals against each still-referenced activity, so cleared references never
     * match; returns null when nothing matches, and activity must be non-null.
     */
    public final PopupDialog findDialog(Activity activity) {
        Pair<WeakReference<Activity>, PopupDialog> dialogEntry = null;
        for (Pair<WeakReference<Activity>, PopupDialog> entry : this.activityDialogs) {
            if (activity.equals(entry.first.get())) {
                dialogEntry = entry;
                break;
            }
        }

        if (dialogEntry == null) return null;
        return dialogEntry.second;
    }

    public void enqueue(Message message) {
        pendingTasks.offer(new ShowMessageTask(message));
        showNext();
    }

    /**
     * Called when a CloseInAppEvent is posted on an Otto bus this instance is registered with;
     * clearing busy first is what lets showNext run the next queued task.
     */
    @com.squareup.otto.Subscribe
    public void handleCloseInApp(CloseInAppEvent closeInAppEvent) {
        busy = false;
        showNext();
    }
}
