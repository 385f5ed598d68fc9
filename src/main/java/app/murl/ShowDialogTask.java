package app.murl;

import at.ixrelix.murl.MurlPlatform;

/**
 * Posted runnable that shows dialogId through the deprecated Activity.showDialog.
 */
public class ShowDialogTask implements Runnable {
	@SuppressWarnings("deprecation")
	public void run() {
		platform.activity.showDialog(this.dialogId);
	}

	public ShowDialogTask(MurlPlatform platform, int id) {
		this.platform = platform;
		this.dialogId = id;
	}

	public final MurlPlatform platform;
	public final int dialogId;
}
