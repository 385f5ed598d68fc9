/*
 * Connects the app to the Play Billing client and passes store events to the native side through
 * MurlJniBridge. It loads product details and owned purchases, and it runs purchase, consume and
 * finish requests. Connecting starts in startConnection and completes in stateListener. Once setup
 * succeeds, queryProducts sends two async queries; ProductQuery joins their replies into
 * ProductInfo records, and handleQueryResult hands each record to handleProductInfo.
 * ProductRegistry holds the registered SKUs, the cached SkuDetails and the current Purchase per
 * SKU, which the request methods read. ReceiptStore keeps a device-bound receipt copy in
 * preferences during a consume, and StoreNotifier logs each outcome it is given and forwards it to
 * native code.
 */
package app.store.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.murl.ActivityHooks;
import app.murl.HashUtil;

import shared.enums.store.StoreEnums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Most public entry points are synchronized on the instance, and both stateListener callbacks lock
 * on it too, so connectionState, billingClient and the registry maps are mostly changed under one
 * lock.
 */
public class PlayStore implements ActivityHooks {
  // Storing sku of product having pending state
  public String pendingSku = null;

  // Billing client used for communications with Play.
  public BillingClient billingClient = null;

  // Current connection state with Play: 0 = disconnected, 1 = connecting, 2 = ready
  public int connectionState = 0;

  /**
   * Supplies the Activity that builds the billing client and runs UI work, plus the preference
   * storage that ReceiptStore uses.
   */
  public final MurlPlatform platform;
  public final StoreNotifier notifier;

  public final ReceiptStore receiptStore;

  public final ProductRegistry registry;
  /**
   * The query in flight, replaced by each queryProducts call and null until the first one.
   */
  public ProductQuery query;

  @Override public final int getStoreType() { return 1; }

  @Override public final boolean isSupported() { return true; }

  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {}

  /**
   * Always returns true because setup finishes later in stateListener; a call while connecting or
   * ready does not restart anything, since startConnection only acts from state 0.
   */
  @Override public synchronized boolean connect() {
    startConnection();
    return true;
  }

  @Override public synchronized boolean initialize() { return true; }

  /**
   * Resets to state 0 even when there is no client, but sends the status update only when a client
   * was actually ended, so repeated calls notify once.
   */
  @Override public synchronized boolean disconnect() {
    connectionState = 0;
    boolean hadConnection = false;
    if (billingClient != null) {
      hadConnection = true;
      billingClient.endConnection();
      billingClient = null;
    }
    if (hadConnection)
      notifier.notifyStoreStatus(1, null, 11);
    return true;
  }

  @Override public synchronized boolean destroy() { return true; }

  /**
   * Validation and trimming happen in ProductRegistry.register; only registered SKUs are queried
   * and accepted by handlePurchase and handleProductInfo.
   */
  @Override public synchronized void registerProduct(String productId) {
    registry.register(productId);
  }

  /**
   * Returns 0 after reporting a no-connection error, otherwise 1. The flow runs on the UI thread:
   * directly when already on the main looper, otherwise through runOnUiThread, so this call does
   * not wait for it.
   */
  @Override public synchronized int purchaseProduct(final String productId) {
    if (!isConnected()) { notifier.notifyStateError(productId, 4271, "No connection", 4); return 0; }
    Runnable task = new PurchaseProductTask(this, productId);
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      platform.activity.runOnUiThread(task);
    }
    return 1;
  }

  @Override public synchronized int consumeProduct(final String productId) {
    if (!isConnected()) { notifier.notifyStateError(productId, 4271, "Billing client is not ready.", 7); return 0; }
    // A cached Purchase exists only after handlePurchase saw PURCHASED or handleProductInfo saw
    // purchase state 1, and a new query result clears the cache.
    Purchase purchase = registry.purchases.get(productId);
    if (purchase == null) { notifier.notifyStateError(productId, 4272, "Not received productId details.", 7); return 0; }
    // Storing purchase data
    receiptStore.storePurchase(purchase);

    final ConsumeParams consumeParams = ConsumeParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken()).build();

    // The consume runs on the main looper after 2000 ms and reads billingClient when it runs, not
    // when it is scheduled; the holder, not the store, is passed to ConsumeResponseListener.
    new Handler(Looper.getMainLooper()).postDelayed(new StoreConnectionHolder(this) {
      @Override public void run() {
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener(this, productId));
      }
    }, 2000);
    return 1;
  }

  /**
   * Uses the same cache lookup as consumeProduct, but consumes at once, stores no receipt and
   * reports through AcknowledgeResponseListener with context 1.
   */
  @Override public synchronized int finishPurchase(final String productId) {
    if (!isConnected()) { notifier.notifyStateError(productId, 4271, "No connection", 1); return 0; }
    Purchase purchase = registry.purchases.get(productId);
    if (purchase == null) { notifier.notifyStateError(productId, 4273, "No purchase info for sku.", 1); return 0; }
    ConsumeParams consumeParams = ConsumeParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken()).build();
    billingClient.consumeAsync(consumeParams, new AcknowledgeResponseListener(this, productId));
    return 1;
  }

  @Override public synchronized int clearPendingPurchase(String productId) {
    // Returns 1 only when a stored receipt for the SKU existed and was removed.
    return receiptStore.clearPurchase(productId) ? 1 : 0;
  }

  /**
   * Only builds the helpers; no billing client exists until connect or handleError calls
   * startConnection.
   */
  public PlayStore(final MurlPlatform platform, MurlGLView view) {
    this.platform = platform;

    notifier = new StoreNotifier(view);

    receiptStore = new ReceiptStore(platform);
    registry = new ProductRegistry();
  }

  /**
   * Called once per queried product. Caches its details and chooses the state reported to native
   * code from the purchase state and from any stored receipt.
   */
  public final void handleProductInfo(ProductInfo productInfo) {
    String productId = productInfo.sku;
    // Owned purchases can carry SKUs that were never requested, because ProductQuery adds every
    // returned purchase; those are logged and dropped.
    if (! registry.registeredSkus.contains(productId)) {
      Log.w(TAG_STORE, "OnProductsReceived: Received unregistered product. "+"Sku = " + productId + ", has details = " + (productInfo.details != null) + ", has purchase = " + productInfo.hasPurchase() + ".");
      return;
    }

    SkuDetails details = productInfo.details;
    // With no SkuDetails for this SKU, the stale cache entry is removed and native code is told
    // the product is invalid.
    if (details == null) {
      registry.skuDetails.remove(productId);
      Log.i(TAG_STORE, "NotifyProductInvalid: sku = " + productId + ", origin = OnProductsReceived");
      MurlJniBridge.AppStoreProductInvalid(notifier.view.nativeHandle, productId);
      return;
    }
    registry.skuDetails.put(productId, details);

    // A stored receipt counts only if its checksum matches this device
    String checksumKey = receiptStore.getKey(productId, ReceiptStore.ReceiptField.ChecksumField);
    boolean purchasePending;
    // Here a nonzero hasPreference means the key is present. For SKU gold, the stored value must
    // equal md5Hex of gold followed by this device's mUniqueDeviceId, so a copy from another
    // device or SKU does not match.
    if (receiptStore.platform.hasPreference(checksumKey) != 0) {
      String storedChecksum = receiptStore.platform.getPreference(checksumKey);
      purchasePending = receiptStore.computeChecksum(productId).equals(storedChecksum);
    } else {
      purchasePending = false;
    }

    // A product with no purchase keeps state 0 and goes to the default branch.
    int purchaseState = 0;
    if (productInfo.hasPurchase())
      purchaseState = productInfo.purchase.getPurchaseState();

    // Values 1 and 2 match Purchase.PurchaseState PURCHASED and PENDING. For a purchased product,
    // a matching stored receipt is used instead of the live purchase data.
    switch (purchaseState) {
      case 1: {
        Purchase purchase = productInfo.purchase;
        // Keyed by the purchase's first SKU, which consumeProduct and finishPurchase later look up
        // by product id.
        registry.purchases.put(purchase.getSkus().get(0), purchase);
        if (purchasePending) {
          String receiptKey = receiptStore.getKey(productId, ReceiptStore.ReceiptField.ReceiptField);
          // If the checksum key exists but the receipt or signature key is missing,
          // IllegalStateException is thrown out of the query handling.
          if (receiptStore.platform.hasPreference(receiptKey) == 0)
            throw new IllegalStateException("Check existance of field before gettting.");
          String receipt = receiptStore.platform.getPreference(receiptKey);
          String signatureKey = receiptStore.getKey(productId, ReceiptStore.ReceiptField.SignatureField);
          if (receiptStore.platform.hasPreference(signatureKey) == 0)
            throw new IllegalStateException("Check existance of field before gettting.");
          // The stored receipt is sent with state 2 and the live receipt below with state 4, both
          // under origin 3, the context handleQueryResult reports with.
          notifier.notifyProductUpdate(details, 2, 3, receipt, receiptStore.platform.getPreference(signatureKey));
        } else {
          notifier.notifyProductUpdate(details, 4, 3, purchase.getOriginalJson(), purchase.getSignature());
        }
        break;
      }
      default: {
        // A stored receipt for a product that is no longer purchased is removed, so it is not
        // reported again. Pending (2) maps to state 3, anything else to 1.
        if (purchasePending)
          receiptStore.clearPurchase(productId);
        notifier.notifyProductUpdate(details, purchaseState == 2 ? 3 : 1, 3, null, null);
        break;
      }
    }
  }

  public final synchronized void handleQueryResult(BillingResult result, Collection<ProductInfo> products) {
    // On an error no product is updated; only SERVICE_DISCONNECTED also ends the client and
    // reconnects through handleError.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      notifier.notifyStoreError(result, 3);
      if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        handleError(result, 3);
      return;
    }

    // The cache is rebuilt from this result alone, so a purchase missing from it can no longer be
    // consumed or finished.
    registry.purchases.clear();
    for (ProductInfo product : products) {
      handleProductInfo(product);
    }

    // Status 3 is sent after all products, whatever each one reported.
    notifier.notifyStoreStatus(3, null, 3);
  }

  /**
   * Handles one purchase update. Unlike handleProductInfo, it uses the named purchase states and
   * ignores stored receipts.
   */
  public final void handlePurchase(Purchase purchase) {
    String productId = purchase.getSkus().get(0);
    int purchaseState = purchase.getPurchaseState();
    Log.i(TAG_STORE, "HandlePurchase: sku = " + productId + ", state = " + purchaseState);

    if (!registry.registeredSkus.contains(productId)) {
      Log.w(TAG_STORE, "HandlePurchase: Received payment result of unregistered sku = " + productId + ". The C++ part will not accept updates.");
      return;
    }

    switch (purchaseState) {
      case Purchase.PurchaseState.PURCHASED: {
        // Native code gets the receipt first; the purchase is then cached for a later
        // consumeProduct or finishPurchase.
        notifier.notifyPurchased(purchase, 9);
        registry.purchases.put(purchase.getSkus().get(0), purchase);

        // Unacknowledged purchases are acknowledged here, and the result goes to a listener that
        // does nothing with it.
        if (!purchase.isAcknowledged()) {
          AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
              .setPurchaseToken(purchase.getPurchaseToken()).build();
          billingClient.acknowledgePurchase(acknowledgePurchaseParams, NoOpListener.NO_OP);
        }
        break;
      }

      case Purchase.PurchaseState.PENDING: {
        // A pending purchase is removed from the cache so it cannot be consumed or finished before
        // it completes.
        registry.purchases.remove(productId);
        notifier.notifyState(productId, 3, 9);
        break;
      }

      default: {
        registry.purchases.remove(productId);
        notifier.notifyState(productId, 1, 9);
        break;
      }
    }
  }

  /**
   * A user cancel becomes a plain state 5 change and other codes become product errors; only a
   * disconnect also ends the client and reconnects.
   */
  public final void handlePurchaseFailed(BillingResult billingResult, String productId) {
    switch (billingResult.getResponseCode()) {
      case BillingClient.BillingResponseCode.USER_CANCELED:
        notifier.notifyState(productId, 5, 6);
        break;

      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        notifier.notifyStateError(productId, billingResult.getResponseCode(), billingResult.getDebugMessage(), 6);
        handleError(billingResult, 6);
        break;

      default:
        notifier.notifyStateError(productId, billingResult.getResponseCode(), billingResult.getDebugMessage(), 6);
        break;
    }
  }

  public final void queryProducts(ProductQuery.ResultCallback callback) {
    // The old query's callback is nulled first, so any later complete on it returns early and only
    // the new query reports.
    if (query != null) {
      query.callback = null;
      query = null;
    }

    query = new ProductQuery(billingClient, new ArrayList<String>(registry.registeredSkus), callback);
    // A null callback means nothing is requested.
    if (query.callback == null)
      return;

    SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
        .setType(BillingClient.SkuType.INAPP)
        .setSkusList(new ArrayList<String>(query.skus)).build();
    // Both requests share this query object, and complete acts only once both the details result
    // and the purchases result are set.
    billingClient.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener(query));

    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new SkuDetailsResultSaver(query));
  }

  /**
   * Drops the client so startConnection builds a fresh one, and sends the status update only if a
   * client existed. The reconnect below runs at once, with no delay.
   */
  public final void handleError(BillingResult billingResult, int serviceContext) {
    connectionState = 0;
    if (billingClient != null) {
      billingClient.endConnection();
      billingClient = null;

      notifier.notifyStoreStatus(1, StoreEnums.originName(serviceContext) + ": "
                             +"errorCode = " + billingResult.getResponseCode() + ", "
                             +"errorMessage = " + billingResult.getDebugMessage(), serviceContext);
    }

    startConnection();
  }

  /**
   * Builds the client lazily, with pending purchases enabled and PurchaseUpdateListener receiving
   * updates. A connection starts only from state 0, so calls while connecting or ready add
   * nothing.
   */
  public final void startConnection() {
    if (billingClient == null) {
      Activity activity = platform.activity;
      billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(new PurchaseUpdateListener(this)).build();
    }
    if (connectionState == 0) {
      connectionState = 1;
      billingClient.startConnection(stateListener);
      notifier.notifyStoreStatus(2, null, 13);
    }
  }

  /**
   * All three must hold: state 2 set by stateListener, a client, and the client reporting ready.
   */
  public final boolean isConnected() {
    return connectionState == 2
           && billingClient != null
           && billingClient.isReady();
  }

  /**
   * Both callbacks lock the store because the billing library calls them outside the store's own
   * synchronized methods.
   */
  public final BillingClientStateListener stateListener = new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult billingResult) {
        synchronized (PlayStore.this) {
          // Setup success goes straight into a product query, and handleQueryResult handles its
          // result under the same lock.
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingClient.isReady()) {
            // The billing client is ready. We can query products.
            connectionState = 2;
            queryProducts(new ProductQuery.ResultCallback() {
                @Override public void onResult(BillingResult billingResult, Collection<ProductInfo> details) {
                  handleQueryResult(billingResult, details);
                }
              });
          } else {
            // Failed setup resets to state 0 and reports an error without retrying; a later
            // connect starts over.
            connectionState = 0;
            notifier.notifyStoreError(billingResult, 10);
          }
        }
      }

      @Override public void onBillingServiceDisconnected() {
        synchronized (PlayStore.this) {
          connectionState = 0;
          // Builds a result with code 4271, the code also used for the no-connection errors, so
          // the disconnect goes through the normal error paths.
          BillingResult billingResult = BillingResult.newBuilder()
              .setResponseCode(4271)
              .setDebugMessage("onBillingServiceDisconnected").build();

          // If pendingSku holds a SKU, that product gets an error and the field is cleared before
          // the reconnect.
          if (pendingSku != null) {
            notifier.notifyStateError(pendingSku, billingResult.getResponseCode(), billingResult.getDebugMessage(), 14);
            pendingSku = null;
          }
          notifier.notifyStoreError(billingResult, 14);
          handleError(billingResult, 14);
        }
      }
    };

  // The delayed consume task; carries the store to its ConsumeResponseListener.
  public abstract static class StoreConnectionHolder implements Runnable {
    public final PlayStore store;

    public StoreConnectionHolder(PlayStore store) { this.store = store; }
  }

  /**
   * Has no locking of its own; the store's methods read and write these collections.
   */
  public static class ProductRegistry {
    public final HashSet<String> registeredSkus = new HashSet<String>();
    public final HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    public final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Null, empty and all-whitespace ids are rejected, surrounding whitespace is trimmed with a
     * warning, and duplicates are checked after trimming. For example, " gold " is stored as
     * "gold", and a later "gold" is ignored.
     */
    public void register(String productId) {
      if (productId == null) { Log.w(TAG_STORE, "RegisterProduct: passed product is null."); return; }
      final String trim = productId.trim();
      if (productId.isEmpty() || trim.isEmpty()) { Log.w(TAG_STORE, "RegisterProduct: passed product is empty."); return; }
      if (!trim.equals(productId)) {
        Log.w(TAG_STORE, "RegisterProduct: passed product \"" + productId + "\" is trimmed to \"" + trim + "\".");
        productId = trim;
      }
      if (registeredSkus.contains(productId)) { Log.w(TAG_STORE, "RegisterProduct: passed product \"" + productId + "\" has been already registered."); return; }
      registeredSkus.add(productId);
      Log.i(TAG_STORE, "RegisterProduct: passed product \"" + productId + "\n has been registered.");
    }
  }

  public static class ReceiptStore {
    public final MurlPlatform platform;

    public enum ReceiptField {
      ChecksumField, ReceiptField, SignatureField;
    }

    public ReceiptStore(MurlPlatform platform) {
      this.platform = platform;
    }

    /**
     * For SKU gold the keys are goldconsumePending, goldconsumePendingReceipt and
     * goldconsumePendingSignature; whether the first key exists decides whether a receipt counts
     * as stored.
     */
    public final String getKey(String sku, ReceiptField receiptField) {
      String baseKey = sku + "consumePending";
      switch (receiptField) {
        case ChecksumField:  return baseKey;
        case ReceiptField:   return baseKey + "Receipt";
        case SignatureField: return baseKey + "Signature";
        default: throw new IllegalStateException("Unexpected value: " + receiptField);
      }
    }

    /**
     * Binds a stored receipt to both the SKU and this device, because a different device id gives
     * a different hash.
     */
    public final String computeChecksum(String sku) {
      String uniqueDeviceId = platform.configuration.mUniqueDeviceId;
      return HashUtil.md5Hex(sku + uniqueDeviceId);
    }

    /**
     * Writes the three keys for the purchase's first SKU and overwrites any earlier receipt for
     * it.
     */
    public void storePurchase(Purchase purchase) {
      String sku = purchase.getSkus().get(0);

      String checksum = computeChecksum(sku);

      platform.setPreference(getKey(sku, ReceiptField.ChecksumField), checksum);
      platform.setPreference(getKey(sku, ReceiptField.ReceiptField), purchase.getOriginalJson());
      platform.setPreference(getKey(sku, ReceiptField.SignatureField), purchase.getSignature());
    }

    public boolean clearPurchase(String sku) {
      // Only the checksum key is tested; the receipt and signature keys are removed with it.
      String key = getKey(sku, ReceiptField.ChecksumField);
      // Checking if the key exist. If not - the receipt is unknown.
      if (platform.hasPreference(key) != 1)
        return false;

      // Clearing.
      platform.removePreference(key);
      platform.removePreference(getKey(sku, ReceiptField.ReceiptField));
      platform.removePreference(getKey(sku, ReceiptField.SignatureField));
      return true;
    }
  }

  /**
   * One queried product, built by ProductQuery.complete with details, a purchase, both or neither.
   */
  public static class ProductInfo {
    public final String sku;
    public SkuDetails details;
    public Purchase purchase;

    public ProductInfo(String sku) { this.sku = sku; }
    public ProductInfo(String sku, SkuDetails details) { this.sku = sku; this.details = details; }
    public ProductInfo(String sku, Purchase purchase) { this.sku = sku; this.purchase = purchase; }

    public boolean hasPurchase() {
      return purchase != null;
    }
  }

  /**
   * Joins the two async queries for one SKU list. The result and list fields start null and must
   * be filled before complete can act.
   */
  public static class ProductQuery {
    public final List<String> skus;
    public final BillingClient billingClient;

    public BillingResult skuDetailsResult;
    public BillingResult purchaseResult;
    public List<SkuDetails> skuDetailsList;
    public List<Purchase> purchases;

    public ResultCallback callback;

    public interface ResultCallback {
      void onResult(BillingResult billingResult, Collection<ProductInfo> details);
    }

    public ProductQuery(BillingClient billingClient, List<String> skus, ResultCallback callback) {
      this.billingClient = billingClient;
      this.skus = new ArrayList<String>(skus);
      this.callback = callback;
    }

    /**
     * Returns early until both results exist and the callback is still set, so it can be called
     * after each reply and acts once.
     */
    public final void complete() {
      if (purchaseResult == null || skuDetailsResult == null || callback == null)
        return;

      // Equal codes pass through unchanged; if one code is OK, the other wins; otherwise
      // SERVICE_DISCONNECTED wins; any two other failures become 4274. For example, details OK
      // with purchases ERROR gives ERROR, and handleQueryResult then updates no product.
      int responseCode;
      if (skuDetailsResult.getResponseCode() != purchaseResult.getResponseCode())
        if (skuDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
          responseCode = purchaseResult.getResponseCode();
        else if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
          responseCode = skuDetailsResult.getResponseCode();
        else if (skuDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED || purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
          responseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        else
          responseCode = 4274;
      else
        responseCode = skuDetailsResult.getResponseCode();

      // Both raw codes and messages go into the debug text, because the merged code can hide one
      // of them.
      String message = "qsd: "+skuDetailsResult.getResponseCode()+", qp: "+purchaseResult.getResponseCode()+", qsdm: "+skuDetailsResult.getDebugMessage()+", qpm: "+purchaseResult.getDebugMessage();
      BillingResult result = BillingResult.newBuilder()
          .setResponseCode(responseCode)
          .setDebugMessage(message).build();

      HashMap<String, ProductInfo> combined = new HashMap<String, ProductInfo>();

      // With no details list, every requested SKU still gets an entry below without details, so
      // handleProductInfo reports it invalid.
      if (skuDetailsList != null) {
        for (SkuDetails details : skuDetailsList) {
          String sku = details.getSku();
          combined.put(sku, new ProductInfo(sku, details));
        }
      }

      for (String sku : skus)
        if (!combined.containsKey(sku))
          combined.put(sku, new ProductInfo(sku));

      // Each purchase either joins the existing entry for its first SKU or creates a purchase-only
      // entry.
      for (Purchase purchase : purchases) {
        String sku = purchase.getSkus().get(0);
        if (!combined.containsKey(sku))
          combined.put(sku, new ProductInfo(sku, purchase));
        else
          combined.get(sku).purchase = purchase;
      }

      callback.onResult(result, combined.values());
      callback = null;  // To prevent user code being called again.
    }

  }

  /**
   * Each method logs under TAG_STORE and passes view.nativeHandle to one MurlJniBridge call.
   */
  public static class StoreNotifier {
    public final MurlGLView view;

    public StoreNotifier(MurlGLView view) { this.view = view; }

    public void notifyPurchased(Purchase purchase, int origin) {
      String productId = purchase.getSkus().get(0);
      String rawReceipt = purchase.getOriginalJson();
      String signature = purchase.getSignature();

      // The receipt and signature are sent with state 2 as bytes in the platform default charset.
      MurlJniBridge.AppStoreProductUpdateStatusReceipt(view.nativeHandle, productId, 2, rawReceipt.getBytes(), signature.getBytes());
      Log.i(TAG_STORE, "NotifyProductPurchased: " + "sku = " + productId + ", origin = " + StoreEnums.originName(origin));
    }

    public void notifyState(String productId, int productState, int stateChangeContext) {
      Log.i(TAG_STORE, "NotifyProductState: " + "sku = " + productId + ", state = " + StoreEnums.stateName(productState) + ", origin " + StoreEnums.originName(stateChangeContext));
      MurlJniBridge.AppStoreProductUpdateStatus(view.nativeHandle, productId, StoreEnums.stateValue(productState));
    }

    public void notifyStateError(String productId, int code, String message, int stateChangeContext) {
      // The same text is logged and sent to native code: the origin name, then the code and
      // message.
      String state = StoreEnums.originName(stateChangeContext) + ": "
                      + "errorCode = " + code + ", "
                      + "errorMessage = " + message;
      Log.w(TAG_STORE, "NotifyProductStateError: sku = " + productId + ", " + state);
      MurlJniBridge.AppStoreProductPurchaseError(view.nativeHandle, productId, state);
    }

    public void notifyStoreError(BillingResult billingResult, int origin) {
      int errorCode = billingResult.getResponseCode();
      String errorMessage = billingResult.getDebugMessage();
      String logMessage = StoreEnums.originName(origin) + ": "
                         + "errorCode = " + errorCode + ", "
                         + "errorMessage = " + errorMessage;
      Log.w(TAG_STORE, "NotifyStoreError: " + logMessage);
      MurlJniBridge.AppStoreError(view.nativeHandle, logMessage);
    }

    /**
     * A null error is left out of the log but is still passed to native code as null.
     */
    public final void notifyStoreStatus(int status, String error, int statusChangeContext) {
      String logMessage = "NotifyStoreStatus: " + StoreEnums.originName(statusChangeContext) + ": " + "status = " + StoreEnums.statusName(status);
      if (error != null)
        logMessage += ", error = \"" + error + "\"";
      Log.i(TAG_STORE, logMessage);

      MurlJniBridge.AppStoreUpdateStatus(view.nativeHandle, StoreEnums.statusValue(status), error);
    }

    public final void notifyProductUpdate(SkuDetails details, int productState, int origin, String receipt, String signature) {
      // Converts micros to units, so 990000 becomes 0.99. The formatted getPrice string is also
      // sent to native code.
      String price = Double.toString(details.getPriceAmountMicros() / 1000000.0);

      // A null receipt or signature stays null in the native call; in the log, an empty string
      // also counts as absent.
      byte[] rawReceipt = receipt != null ? receipt.getBytes() : null;
      byte[] rawSignature = signature != null ? signature.getBytes() : null;

      String logMessage = "NotifyProductUpdate: "
                          + StoreEnums.originName(origin) + ": "
                          + "sku = " + details.getSku() + ", "
                          + "state = " + StoreEnums.stateName(productState) + ", "
                          + "price = " + price + ", "
                          + "currency = " + details.getPriceCurrencyCode() + ", "
                          + "title = " + '"' + details.getTitle() + '"' + ", "
                          + "description = " + '"' + details.getDescription() + '"' + ", "
                          + "hasReceipt = " + (receipt != null && (!receipt.isEmpty())) + ", "
                          + "hasSignature = " + (signature != null && (!signature.isEmpty()));
      Log.i(TAG_STORE, logMessage);

      MurlJniBridge.AppStoreProductUpdate(view.nativeHandle, details.getSku(), details.getTitle(),
                                          details.getDescription(), price, details.getPrice(),
                                          details.getPriceCurrencyCode(), StoreEnums.stateValue(productState),
                                          rawReceipt, rawSignature);
    }
  }

  private static final String TAG_STORE = "Murl [Store]";
}
