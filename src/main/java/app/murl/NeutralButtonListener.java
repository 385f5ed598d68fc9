package app.murl;

import android.content.DialogInterface;

public class NeutralButtonListener implements DialogInterface.OnClickListener {
	public final DialogManager manager;

	public NeutralButtonListener(DialogManager manager) {
		this.manager = manager;
	}

	/**
	 * Reports result 2; this is the only listener that sends it.
	 */
	public void onClick(DialogInterface dialog, int id) {
		manager.setResult(2);
	}
}
