package app.store.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class SkuDetailsResultSaver {
	public final PlayStore.ProductQuery productQuery;

	public SkuDetailsResultSaver(PlayStore.ProductQuery productQuery) {
		this.productQuery = productQuery;
	}

	public void storeResults(f.b.a.a.g_2 result, List<Purchase> purchases) {
		productQuery.purchaseResult = result;
		productQuery.purchases = purchases;
		// complete() runs only after both fields are set, so it sees them together.
		productQuery.complete();
	}
}
