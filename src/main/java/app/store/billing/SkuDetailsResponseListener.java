package app.store.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Saves the sku details answer (result and list) into the shared product query, then calls
 * complete() after both fields are set.
 */
public final class SkuDetailsResponseListener implements com.android.billingclient.api.SkuDetailsResponseListener {
	public final PlayStore.ProductQuery productQuery;

	public SkuDetailsResponseListener(PlayStore.ProductQuery productQuery) {
		this.productQuery = productQuery;
	}

	@Override
	public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<SkuDetails> skuDetails) {
		productQuery.skuDetailsResult = result;
		productQuery.skuDetailsList = skuDetails;
		productQuery.complete();
	}
}
