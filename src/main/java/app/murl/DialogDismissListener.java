/*
 * On dismissal, reports the dialog id and the button result set by the click listeners to the
 * native side when the view is running. It then returns the manager to its idle values: no dialog,
 * id 0, result -1.
 */
package app.murl;

import android.content.DialogInterface;

import at.ixrelix.murl.MurlJniBridge;

public class DialogDismissListener implements DialogInterface.OnDismissListener {
	public final DialogManager manager;

	public DialogDismissListener(DialogManager manager) {
		this.manager = manager;
	}

	public void onDismiss(DialogInterface dialog) {
		if (this.manager.view.isRunning()) {
			MurlJniBridge.SystemDialogClosed(this.manager.view.nativeHandle, manager.currentDialogId, this.manager.buttonResult);
		}

		this.manager.currentDialog = null;
		this.manager.currentDialogId = 0;
		this.manager.buttonResult = -1;
	}
}
