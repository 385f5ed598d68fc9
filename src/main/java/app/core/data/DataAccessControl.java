package app.core.data;

import android.app.Activity;

/**
 * Holds the activity whose app-private storage keeps the data shared between the company's games
 * (SetSharedData/GetSharedData) when external storage can't be written.
 */
public class DataAccessControl {
    public final Activity activity;

    public DataAccessControl(Activity activity) {
        this.activity = activity;
    }
}
