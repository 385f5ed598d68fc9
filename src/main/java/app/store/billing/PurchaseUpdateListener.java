/*
 * Receives purchase updates from the billing client under the store's lock and settles the
 * purchase that PurchaseProductTask left pending. On success each returned purchase goes to
 * store.handlePurchase, and the pending sku is cleared when it matches a purchase's first sku. On
 * failure the pending sku is cleared. If the client is still connected, a product query with
 * RestorePurchasesCallback checks whether the item was bought anyway; otherwise the failure is
 * reported at once.
 */
package app.store.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchaseUpdateListener implements com.android.billingclient.api.PurchasesUpdatedListener {
	public final PlayStore store;

	public PurchaseUpdateListener(PlayStore store) {
		this.store = store;
	}

	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result,
			List<Purchase> purchases) {
		synchronized (store) {
			// Copied before any branch so the failure path keeps the sku after the field is set to
			// null.
			String pendingSku = store.pendingSku;
			// A null list counts as failure even when result.getResponseCode() is 0.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
				if (pendingSku != null) {
					store.pendingSku = null;
					if (store.isConnected()) {
						// Look up the products to see whether the purchase went through anyway
						store.queryProducts(new RestorePurchasesCallback(
								store, pendingSku, result));
					} else {
						store.handlePurchaseFailed(result, pendingSku);
					}
				} else {
					Log.w("Murl [Store]", "HandlePurchase: Abandoned error = " + result.getResponseCode() + ", message = " + result.getDebugMessage());
					if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
						store.handleError(result, 3);
					}
				}
			} else {
				for (Purchase purchase : purchases) {
					if (store.pendingSku != null
							&& store.pendingSku.equals(purchase.getSkus().get(0))) {
						Log.i("Murl [Store]", "HandlePurchase: Pending purchase result received.");
						store.pendingSku = null;
					}
					store.handlePurchase(purchase);
				}
			}
		}
	}
}
