package app.store.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.Collection;

/**
 * After a failed purchase update, checks whether sku was bought anyway; otherwise reports the
 * stored purchaseResult as the outcome.
 */
public final class RestorePurchasesCallback implements PlayStore.ProductQuery.ResultCallback {
	public final PlayStore store;
	public final String sku;
	public final BillingResult purchaseResult;

	public RestorePurchasesCallback(PlayStore store, String sku, BillingResult purchaseResult) {
		this.store = store;
		this.sku = sku;
		this.purchaseResult = purchaseResult;
	}

	@Override
	public void onResult(BillingResult billingResult,
			Collection<PlayStore.ProductInfo> products) {
		boolean found = false;
		// For a non-zero billingResult.getResponseCode() the products are ignored and found stays false.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for (PlayStore.ProductInfo product : products) {
				if (product.sku.equals(sku) && product.hasPurchase()) {
					found = true;
				}
			}
		}
		if (found) {
			store.handleQueryResult(billingResult, products);
		} else {
			store.handlePurchaseFailed(purchaseResult, sku);
		}
	}
}
