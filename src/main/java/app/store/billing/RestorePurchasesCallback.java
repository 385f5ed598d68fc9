package app.store.billing;

import java.util.Collection;

/**
 * After a failed purchase update, checks whether sku was bought anyway; otherwise reports the
 * stored queryResult as the outcome.
 */
public final class RestorePurchasesCallback implements PlayStore.ProductQuery.ResultCallback {
	public final PlayStore store;
	public final String sku;
	public final f.b.a.a.g_2 queryResult;

	public RestorePurchasesCallback(PlayStore store, String sku, f.b.a.a.g_2 queryResult) {
		this.store = store;
		this.sku = sku;
		this.queryResult = queryResult;
	}

	@Override
	public void a(f.b.a.a.g_2 billingResult,
			Collection<PlayStore.ProductInfo> products) {
		PlayStore store = this.store;
		String sku = this.sku;
		f.b.a.a.g_2 queryResult = this.queryResult;
		boolean found = false;
		// For a non-zero billingResult.a the products are ignored and found stays false.
		if (billingResult.a == 0) {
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
