package app.store.billing;

/**
 * Handles the reply to an acknowledge request for sku.
 */
public final class AcknowledgeResponseListener implements f.b.a.a.i_2 {
	public final PlayStore store;
	public final String sku;

	public AcknowledgeResponseListener(PlayStore store, String sku) {
		this.store = store;
		this.sku = sku;
	}

	@Override
	public void a(f.b.a.a.g_2 result, String purchaseToken) {
		PlayStore store = this.store;
		String productId = sku;
		// Same store lock as the consume and purchase-update callbacks.
		synchronized (store) {
			if (result.a == 0) {
				store.notifier.notifyState(productId, 1, 2);
				store.registry.purchases.remove(productId);
			} else {
				store.notifier.notifyStateError(productId,
						result.a, result.b, 2);
				// Only -1 also reaches handleError, with tag 2.
				if (result.a == -1) {
					store.handleError(result, 2);
				}
			}
		}
	}
}
