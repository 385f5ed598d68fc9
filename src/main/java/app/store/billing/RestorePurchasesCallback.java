package app.store.billing;

import com.android.billingclient.api.BillingResult;

import java.util.Collection;

/**
 * After a failed purchase update, checks whether sku was bought anyway; otherwise reports the
 * stored queryResult as the outcome.
 */
public final class RestorePurchasesCallback implements PlayStore.ProductQuery.ResultCallback {
	public final PlayStore store;
	public final String sku;
	public final BillingResult queryResult;

	public RestorePurchasesCallback(PlayStore store, String sku, BillingResult queryResult) {
		this.store = store;
		this.sku = sku;
		this.queryResult = queryResult;
	}

	@Override
	public void onResult(BillingResult billingResult,
			Collection<PlayStore.ProductInfo> products) {
		PlayStore store = this.store;
		String sku = this.sku;
		BillingResult queryResult = this.queryResult;
		boolean found = false;
		// For a non-zero billingResult.getResponseCode() the products are ignored and found stays false.
		if (billingResult.getResponseCode() == 0) {
			for (PlayStore.ProductInfo product : products) {
				if (product.sku.equals(sku) && product.hasPurchase()) {
					found = true;
				}
			}
		}
		if (found) {
			store.handleQueryResult(billingResult, products);
		} else {
			store.handleConsumeResult(queryResult, sku);
		}
	}
}
