package app.murl;

import android.content.DialogInterface;

public class NegativeButtonListener implements DialogInterface.OnClickListener {
	public final DialogManager manager;

	public NegativeButtonListener(DialogManager manager) {
		this.manager = manager;
	}

	/**
	 * Reports result 1, the same value as OtherButtonListener.
	 */
	public void onClick(DialogInterface dialog, int which) {
		manager.setResult(1);
	}
}
