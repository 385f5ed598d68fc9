package app.store.billing;

/**
 * Handles the reply to a consume request for sku.
 */
public final class ConsumeResponseListener implements f.b.a.a.i_2 {
	public final PlayStore.StoreConnectionHolder owner;
	public final String sku;

	public ConsumeResponseListener(PlayStore.StoreConnectionHolder owner, String sku) {
		this.owner = owner;
		this.sku = sku;
	}

	@Override
	public void a(f.b.a.a.g_2 result, String purchaseToken) {
		PlayStore.StoreConnectionHolder holder = owner;
		String productId = sku;
		// Locks the store so the removal and notification don't interleave with other callbacks
		// locking it.
		synchronized (holder.store) {
			if (result.a == 0) {
				holder.store.registry.purchases.remove(productId);
				holder.store.notifier.notifyState(productId, 2, 8);
			} else {
				holder.store.notifier.notifyStateError(productId,
						result.a, result.b, 8);
				// Only -1 also escalates to handleError.
				if (result.a == -1) {
					holder.store.handleError(result, 8);
				}
			}
		}
	}
}
