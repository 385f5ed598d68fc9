/*
 * When the current dialog is cancelled instead of answered, resets the manager's result to -1, the
 * no-button value, but only while a dialog is current.
 */
package app.murl;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
	public final DialogManager manager;

	public DialogCancelListener(DialogManager manager) {
		this.manager = manager;
	}
	
	public void onCancel(DialogInterface dialog) {
		if (manager.currentDialog != null)
			manager.buttonResult = -1;
	}
}
