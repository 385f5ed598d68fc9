package app.core.data;

import android.app.Activity;

/**
 * Holds the activity whose app-private storage keeps the game's backup data (SetData/GetData)
 * when external storage can't be written.
 */
public class BackupDataHelper {
    public final Activity activity;

    public BackupDataHelper(Activity activity) {
        this.activity = activity;
    }
}
