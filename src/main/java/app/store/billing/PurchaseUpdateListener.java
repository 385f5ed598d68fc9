package app.store.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchaseUpdateListener implements f.b.a.a.j_2 {
	public final PlayStore store;

	public PurchaseUpdateListener(PlayStore store) {
		this.store = store;
	}

	@Override
	public void a(f.b.a.a.g_2 result,
			List<Purchase> purchases) {
		PlayStore store = this.store;
		synchronized (store) {
			String pendingSku = store.pendingSku;
			// A null list counts as failure even when result.a is 0.
			if (result.a != 0 || purchases == null) {
				if (pendingSku != null) {
					store.pendingSku = null;
					// Cleared first so a new purchase can start; the callback reports either the
					// found purchase or this failure.
					if (store.isConnected()) {
						// Look up the products to see whether the purchase went through anyway
						store.queryProducts(new RestorePurchasesCallback(
								store, pendingSku, result));
					} else {
						store.handleConsumeResult(result, pendingSku);
					}
				} else {
					// No purchase was pending, so nothing is notified; only -1 escalates.
					Log.w("Murl [Store]", "HandlePurchase: Abandoned error = " + result.a + ", message = " + result.b);
					if (result.a == -1) {
						store.handleError(result, 3);
					}
				}
			} else {
				for (Purchase purchase : purchases) {
					if (store.pendingSku != null
							&& store.pendingSku.equals(purchase.c().get(0))) {
						Log.i("Murl [Store]", "HandlePurchase: Pending purchase result received.");
						store.pendingSku = null;
					}
					// Every purchase is handled, whether it matched the pending sku or not.
					store.handlePurchase(purchase);
				}
			}
		}
	}
}
