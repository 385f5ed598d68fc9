/*
 * Central state for native-requested alert dialogs: it holds the activity, GL view and platform,
 * the spec of the dialog being shown, and the button result that click listeners write and the
 * dismiss listener reports. The idle state is currentDialog null, currentDialogId 0 and
 * buttonResult -1. nextDialogId starts at 1, which leaves 0 for no dialog.
 */
package app.murl;

import android.app.Activity;
import android.util.SparseArray;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlPlatform;

import java.util.ArrayList;

public class DialogManager {
	public Activity activity;
	public MurlGLView view;
	public MurlPlatform platform;

	public class DialogSpec {
		public int dialogId;
		public String title;
		public String message;
		public ArrayList<String> buttons;

		public DialogSpec(int id, String title, String message) {
			this.dialogId = id;
			this.title = title;
			this.message = message;
			
			this.buttons = new ArrayList<String>();
		}
	}

	public DialogSpec currentDialog;
	public int currentDialogId;
	public int buttonResult;
	public int nextDialogId;

	public SparseArray<DialogSpec> pendingDialogs = new SparseArray<DialogSpec>();

	// constructor
	public DialogManager(Activity newActivity, MurlPlatform newPlatform, MurlGLView newView) {
		activity = newActivity;
		platform = newPlatform;
		view = newView;
		nextDialogId = 1;
		currentDialog = null;
		currentDialogId = 0;
		buttonResult = -1;
	}

	// set alert dialog result
	public void setResult(int newResult) {
		// Ignored when no dialog is current, so a click arriving after dismissal can't overwrite
		// the reset -1.
		if (this.currentDialog != null)
			buttonResult = newResult;
	}
}
