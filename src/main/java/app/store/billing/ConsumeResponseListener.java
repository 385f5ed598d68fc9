/*
 * Handles the consume callback for one sku, reaching the store through a connection holder. On
 * success it drops the stored purchase and then reports state 2 with code 8. On failure it reports
 * an error with code 8.
 */
package app.store.billing;

import com.android.billingclient.api.BillingClient;

public final class ConsumeResponseListener implements com.android.billingclient.api.ConsumeResponseListener {
	public final PlayStore.StoreConnectionHolder holder;
	public final String sku;

	public ConsumeResponseListener(PlayStore.StoreConnectionHolder holder, String sku) {
		this.holder = holder;
		this.sku = sku;
	}

	@Override
	public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
		// Locks the same store object as AcknowledgeResponseListener and PurchaseUpdateListener,
		// so their registry and notifier updates do not interleave.
		synchronized (holder.store) {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				holder.store.registry.purchases.remove(sku);
				holder.store.notifier.notifyState(sku, 2, 8);
			} else {
				holder.store.notifier.notifyStateError(sku,
						result.getResponseCode(), result.getDebugMessage(), 8);
				if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
					holder.store.handleError(result, 8);
				}
			}
		}
	}
}
