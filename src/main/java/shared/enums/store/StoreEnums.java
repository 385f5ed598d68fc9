package shared.enums.store;

/**
 * The store's three enums, kept as ints as the shrinker left them (enum ordinal + 1), with their
 * log names and the numbers the engine takes (MurlJniBridge AppStore* calls).
 *
 * Product state (PlayStore's notifyState / notifyProductUpdate):
 *   1 NotPurchased   -> 0  (unspecified purchase, or consumed by FinishPurchase)
 *   2 ConsumePending -> 5  (ConsumeProduct consumed it; its receipt is kept until cleared)
 *   3 Pending        -> 1  (Play reports the purchase pending)
 *   4 Purchased      -> 2  (purchased, sent with receipt and signature)
 *   5 Cancelled      -> 3  (the user cancelled the purchase flow)
 * The older versions (PlayBillingStore, InAppPurchaseController) send the same numbers for the
 * same cases: 6 is a failed consume and 7 a failed purchase there; PlayStore reports those through
 * AppStoreProductPurchaseError instead.
 *
 * Store status (AppStoreUpdateStatus): 1 Disconnected -> 0, 2 Connecting -> 1, 3 Connected -> 2,
 * the connection states all versions keep (0 disconnected, 1 connecting, 2 ready).
 *
 * Origin: where a report comes from, for the logs only.
 */
public final class StoreEnums {
  private StoreEnums() {}

  public static String originName(int origin) {
    switch (origin) {
      case 1:  return "FinishPurchase";
      case 2:  return "OnFinishPurchaseResponse";
      case 3:  return "OnProductsReceived";
      case 4:  return "PurchaseProduct";
      case 5:  return "DoPurchaseProduct";
      case 6:  return "OnPurchaseFailed";
      case 7:  return "ConsumeProduct";
      case 8:  return "OnConsumeResponse";
      case 9:  return "HandlePurchase";
      case 10: return "OnBillingSetupFinished";
      case 11: return "Disconnect";
      case 13: return "StartConnection";
      case 14: return "OnBillingServiceDisconnected";
      default: return "Origin" + origin;
    }
  }

  public static String stateName(int state) {
    switch (state) {
      case 1:  return "NotPurchased";
      case 2:  return "ConsumePending";
      case 3:  return "Pending";
      case 4:  return "Purchased";
      case 5:  return "Cancelled";
      default: throw new IllegalArgumentException("Unknown product state: " + state);
    }
  }

  public static int stateValue(int state) {
    switch (state) {
      case 1:  return 0;
      case 2:  return 5;
      case 3:  return 1;
      case 4:  return 2;
      case 5:  return 3;
      default: throw new IllegalArgumentException("Unknown product state: " + state);
    }
  }

  public static String statusName(int status) {
    switch (status) {
      case 1:  return "Disconnected";
      case 2:  return "Connecting";
      case 3:  return "Connected";
      default: throw new IllegalArgumentException("Unknown store status: " + status);
    }
  }

  public static int statusValue(int status) {
    switch (status) {
      case 1:  return 0;
      case 2:  return 1;
      case 3:  return 2;
      default: throw new IllegalArgumentException("Unknown store status: " + status);
    }
  }
}
