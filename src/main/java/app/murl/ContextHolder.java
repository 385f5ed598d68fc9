/*
 * Holds one Context in a public field that callers may reassign.
 */
package app.murl;

import android.content.Context;

public class ContextHolder {
	public Context context;

	public ContextHolder(Context newContext) {
		this.context = newContext;
	}
}
