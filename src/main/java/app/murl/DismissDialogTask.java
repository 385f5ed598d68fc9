/*
 * Runnable that dismisses the activity-managed dialog with the given id through the deprecated
 * Activity.dismissDialog, so the call can be posted to the activity's thread.
 */
package app.murl;

import at.ixrelix.murl.MurlPlatform;

public class DismissDialogTask implements Runnable {
	@SuppressWarnings("deprecation")
	public void run() {
		platform.activity.dismissDialog(this.dialogId);
	}

	public DismissDialogTask(MurlPlatform platform, int id) {
		this.platform = platform;
		this.dialogId = id;
	}

	public final MurlPlatform platform;
	public final int dialogId;
}
