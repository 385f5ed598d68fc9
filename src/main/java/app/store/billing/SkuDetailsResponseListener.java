package app.store.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public final class SkuDetailsResponseListener implements f.b.a.a.l_2 {
	public final PlayStore.ProductQuery productQuery;

	public SkuDetailsResponseListener(PlayStore.ProductQuery productQuery) {
		this.productQuery = productQuery;
	}

	@Override
	public void a(f.b.a.a.g_2 result, List<SkuDetails> skuDetails) {
		productQuery.skuDetailsResult = result;
		productQuery.skuDetailsList = skuDetails;
		// Both fields are assigned before complete() so it sees this result and list together.
		productQuery.complete();
	}
}
