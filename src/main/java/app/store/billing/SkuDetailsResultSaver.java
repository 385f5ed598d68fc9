package app.store.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Saves the purchases answer (result and list) into the same product query that
 * SkuDetailsResponseListener fills, then calls complete() after both fields are set.
 */
public final class SkuDetailsResultSaver implements PurchasesResponseListener {
	public final PlayStore.ProductQuery productQuery;

	public SkuDetailsResultSaver(PlayStore.ProductQuery productQuery) {
		this.productQuery = productQuery;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
		productQuery.purchaseResult = result;
		productQuery.purchases = purchases;
		productQuery.complete();
	}
}
