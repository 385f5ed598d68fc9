/*
 * Dialog click handler that stores result 0 on its DialogManager, which keeps it only while a
 * dialog is current.
 */
package app.murl;

import android.content.DialogInterface;

public class ConfirmButtonListener implements DialogInterface.OnClickListener {
	public final DialogManager manager;

	public ConfirmButtonListener(DialogManager manager) {
		this.manager = manager;
	}

	public void onClick(DialogInterface dialog, int which) {
		manager.setResult(0);
	}
}
