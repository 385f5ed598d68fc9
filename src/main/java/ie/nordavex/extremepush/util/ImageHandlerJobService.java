package ie.nordavex.extremepush.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.push.core.PushNotifier;
import app.push.core.RichNotification;

/**
 * Runs once a network is up: loads the images of the notification parked under the job's id,
 * which then posts it.
 */
public class ImageHandlerJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        RichNotification notification = PushNotifier.pendingNotifications == null ? null : PushNotifier.pendingNotifications.remove(params.getJobId());
        if (notification != null) new RichNotification.BitmapLoadTask(notification, getApplicationContext()).execute();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
