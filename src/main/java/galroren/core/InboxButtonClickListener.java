/*
 * Opens the inbox screen when the button is clicked, starting it from the activity that is held
 * weakly.
 */
package galroren.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ie.nordavex.extremepush.ui.InboxActivity;

import java.lang.ref.WeakReference;

/**
 * The inbox button opens the inbox.
 */
public class InboxButtonClickListener implements View.OnClickListener {
    public final PushConnector connector;
    public final WeakReference<Activity> activityRef;

    public InboxButtonClickListener(PushConnector connector, WeakReference<Activity> activityRef) {
        this.connector = connector;
        this.activityRef = activityRef;
    }

    @Override
    public void onClick(View view) {
        Activity activity = activityRef.get();
        // Because the activity is held weakly, the click does nothing once that activity has been
        // collected, instead of starting the inbox.
        if (activity != null) activity.startActivity(new Intent(activity, InboxActivity.class));
    }
}
