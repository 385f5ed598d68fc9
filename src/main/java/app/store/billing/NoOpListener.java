/*
 * Acknowledge-purchase callback that ignores its result; NO_OP is one shared instance because the
 * listener holds no state.
 */
package app.store.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

public final class NoOpListener implements AcknowledgePurchaseResponseListener {
	public static final NoOpListener NO_OP = new NoOpListener();

	@Override
	public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
	}
}
