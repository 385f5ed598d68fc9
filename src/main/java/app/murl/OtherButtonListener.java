package app.murl;

import android.content.DialogInterface;

public class OtherButtonListener implements DialogInterface.OnClickListener {
	public final DialogManager manager;

	public OtherButtonListener(DialogManager manager) {
		this.manager = manager;
	}

	/**
	 * Reports result 1, the same value as NegativeButtonListener.
	 */
	public void onClick(DialogInterface dialog, int which) {
		manager.setResult(1);
	}
}
