/*
 * Holds one Activity in a public field that callers may reassign.
 */
package app.murl;

import android.app.Activity;

public class ActivityHolder {
	public Activity activity;

	public ActivityHolder(Activity newActivity) {
		this.activity = newActivity;
	}
}
