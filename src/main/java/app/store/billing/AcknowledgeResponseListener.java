/*
 * Handles the billing client's consume callback for one sku while holding the store's lock. On
 * success it reports state 1 with code 2 and drops the stored purchase. On failure it reports an
 * error with code 2.
 */
package app.store.billing;

import com.android.billingclient.api.BillingClient;

public final class AcknowledgeResponseListener implements com.android.billingclient.api.ConsumeResponseListener {
	public final PlayStore store;
	public final String sku;

	public AcknowledgeResponseListener(PlayStore store, String sku) {
		this.store = store;
		this.sku = sku;
	}

	@Override
	public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
		synchronized (store) {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				store.notifier.notifyState(sku, 1, 2);
				store.registry.purchases.remove(sku);
			} else {
				store.notifier.notifyStateError(sku,
						result.getResponseCode(), result.getDebugMessage(), 2);
				// Only a lost service connection goes on to the store's error handler; other
				// failures are only reported.
				if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
					store.handleError(result, 2);
				}
			}
		}
	}
}
