package ie.nordavex.extremepush.api.model;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Event bus event: the inbox badge changed; the activity whose badge view shows it.
 */
public class InboxBadge {
    public final WeakReference<Activity> mActivityHolder;

    public InboxBadge(WeakReference<Activity> activityHolder) {
        mActivityHolder = activityHolder;
    }
}
