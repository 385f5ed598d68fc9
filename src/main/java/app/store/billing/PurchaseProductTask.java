/*
 * Starts the purchase flow for one sku as a runnable task. It first checks that the client is
 * connected, that sku details were fetched and that no other purchase is pending. When the client
 * accepts the launch, the task only records the sku in store.pendingSku; the outcome arrives later
 * through PurchaseUpdateListener, which clears it. Every other path reports through the notifier
 * with code 5, using either the client's response code or a local error code.
 */
package app.store.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public final class PurchaseProductTask implements Runnable {
	public final PlayStore store;
	public final String sku;

	public PurchaseProductTask(PlayStore store, String sku) {
		this.store = store;
		this.sku = sku;
	}

	@Override
	public void run() {
		Log.i("Murl [Store]", "DoPurchaseProduct.");
		int errorCode;
		String errorMessage;
		if (!store.isConnected()) {
			errorCode = 4271;
			errorMessage = "Billing client not ready.";
		} else {
			SkuDetails skuDetails = store.registry.skuDetails.get(sku);
			if (skuDetails == null) {
				errorCode = 4272;
				errorMessage = "Not fetched sku details.";
			} else if (store.pendingSku != null) {
				errorCode = 4275;
				errorMessage = "Another purchase is pending.";
			} else {
				BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
				BillingResult result = store.billingClient.launchBillingFlow(store.platform.activity, params);
				switch (result.getResponseCode()) {
					case BillingClient.BillingResponseCode.OK:
						// Until the update callback clears this field, further launches fail with
						// 4275.
						store.pendingSku = sku;
						return;
					case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
						// Already owned: report the stored purchase instead
						Purchase purchase = store.registry.purchases.get(sku);
						// A missing stored purchase, or purchase.getPurchaseState() other than 1, falls through
						// to the generic error.
						if (purchase != null
								&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							store.notifier.notifyPurchased(purchase, 5);
							return;
						}
						break;
					case BillingClient.BillingResponseCode.USER_CANCELED:
						store.notifier.notifyState(sku, 5, 5);
						return;
					case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
						store.notifier.notifyStateError(sku,
								result.getResponseCode(), result.getDebugMessage(), 5);
						// Besides the error report, a lost connection is also passed to the
						// store's handler.
						store.handleError(result, 5);
						return;
					default:
						break;
				}
				store.notifier.notifyStateError(sku,
						result.getResponseCode(), result.getDebugMessage(), 5);
				return;
			}
		}
		// Only the three local checks reach this line; every path that launched the flow has
		// already returned.
		store.notifier.notifyStateError(sku, errorCode,
				errorMessage, 5);
	}
}
