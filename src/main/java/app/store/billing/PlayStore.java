package app.store.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.murl.ActivityHooks;
import app.murl.HashUtil;

import f.b.a.a.p;
import f.b.a.a.s;
import f.b.a.a.x;
import f.d.a.d.h.g.b_2;

import shared.enums.store.StoreEnums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PlayStore implements ActivityHooks {
  // Storing sku of product having pending state
  public String pendingSku = null;

  // Billing client used for communications with Play.
  public f.b.a.a.c_2 billingClient = null;

  // Current connection state with Play: 0 = disconnected, 1 = connecting, 2 = ready
  public int connectionState = 0;

  public final MurlPlatform platform;
  public final StoreNotifier notifier;

  public final ReceiptStore receiptStore;

  public final ProductRegistry registry;
  public ProductQuery query;

  @Override public final int getStoreType() { return 1; }

  @Override public final boolean isSupported() { return true; }

  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {}

  @Override public synchronized boolean connect() {
    startConnection();
    return true;
  }

  @Override public synchronized boolean initialize() { return true; }

  @Override public synchronized boolean disconnect() {
    connectionState = 0;
    boolean hadConnection = false;
    if (billingClient != null) {
      hadConnection = true;
      billingClient.c();
      billingClient = null;
    }
    if (hadConnection)
      notifier.notifyStoreStatus(1, null, 11);
    return true;
  }

  @Override public synchronized boolean refresh() { return true; }

  @Override public synchronized void registerProduct(String productId) {
    registry.register(productId);
  }

  @Override public synchronized int purchaseProduct(final String productId) {
    if (!isConnected()) { notifier.notifyStateError(productId, 4271, "No connection", 4); return 0; }
    final PlayStore store = this;
    Runnable task = new PurchaseProductTask(store, productId);
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      platform.b.runOnUiThread(task);
    }
    return 1;
  }

  @Override public synchronized int consumeProduct(final String productId) {
    if (!isConnected()) { notifier.notifyStateError(productId, 4271, "Billing client is not ready.", 7); return 0; }
    Purchase purchase = registry.purchases.get(productId);
    if (purchase == null) { notifier.notifyStateError(productId, 4272, "Not received productId details.", 7); return 0; }
    // Storing purchase data
    receiptStore.storePurchase(purchase);

    String purchaseToken = purchase.b();
    if (purchaseToken == null)
      throw new IllegalArgumentException("Purchase token must be set");

    final f.b.a.a.h_2 consumeParams = new f.b.a.a.h_2();
    consumeParams.a = purchaseToken;

    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        billingClient.b(consumeParams, new ConsumeResultListener(this, productId));
      }
    }, 2000);
    return 1;
  }

  @Override public synchronized int finishPurchase(final String productId) {
    if (!isConnected()) { notifier.notifyStateError(productId, 4271, "No connection", 1); return 0; }
    Purchase purchase = registry.purchases.get(productId);
    if (purchase == null) { notifier.notifyStateError(productId, 4273, "No purchase info for sku.", 1); return 0; }
    String purchaseToken = purchase.b();
    if (purchaseToken == null)
      throw new IllegalArgumentException("Purchase token must be set");
    f.b.a.a.h_2 consumeParams = new f.b.a.a.h_2();
    consumeParams.a = purchaseToken;
    billingClient.b(consumeParams, new AcknowledgeResponseListener(this, productId));
    return 1;
  }

  @Override public synchronized int clearPendingPurchase(String productId) {
    return receiptStore.clearPurchase(productId) ? 1 : 0;
  }

  public PlayStore(final MurlPlatform platform, MurlGLView view) {
    this.platform = platform;

    notifier = new StoreNotifier(view);

    receiptStore = new ReceiptStore(platform);
    registry = new ProductRegistry();
  }

  public final void handleProductInfo(ProductInfo productInfo) {
    String productId = productInfo.sku;
    if (! registry.registeredSkus.contains(productId)) {
      Log.w(TAG_STORE, "OnProductsReceived: Received unregistered product. "+"Sku = " + productId + ", has details = " + (productInfo.details != null) + ", has purchase = " + productInfo.hasPurchase() + ".");
      return;
    }

    SkuDetails details = productInfo.details;
    if (details == null) {
      registry.skuDetails.remove(productId);
      Log.i(TAG_STORE, "NotifyProductInvalid: sku = " + productId + ", origin = OnProductsReceived");
      MurlJniBridge.AppStoreProductInvalid(notifier.view.o, productId);
      return;
    }
    registry.skuDetails.put(productId, details);

    // A stored receipt counts only if its checksum matches this device
    String checksumKey = receiptStore.getKey(productId, ReceiptStore.ReceiptField.ChecksumField);
    boolean purchasePending;
    if (receiptStore.platform.d(checksumKey) != 0) {
      String storedChecksum = receiptStore.platform.c(checksumKey);
      purchasePending = receiptStore.computeChecksum(productId).equals(storedChecksum);
    } else {
      purchasePending = false;
    }

    int purchaseState = 0;
    if (productInfo.hasPurchase())
      purchaseState = productInfo.purchase.a();

    switch (purchaseState) {
      case 1: {
        Purchase purchase = productInfo.purchase;
        registry.purchases.put(purchase.c().get(0), purchase);
        if (purchasePending) {
          String receiptKey = receiptStore.getKey(productId, ReceiptStore.ReceiptField.ReceiptField);
          if (receiptStore.platform.d(receiptKey) == 0)
            throw new IllegalStateException("Check existance of field before gettting.");
          String receipt = receiptStore.platform.c(receiptKey);
          String signatureKey = receiptStore.getKey(productId, ReceiptStore.ReceiptField.SignatureField);
          if (receiptStore.platform.d(signatureKey) == 0)
            throw new IllegalStateException("Check existance of field before gettting.");
          notifier.notifyProductUpdate(details, 2, 3, receipt, receiptStore.platform.c(signatureKey));
        } else {
          notifier.notifyProductUpdate(details, 4, 3, purchase.a, purchase.b);
        }
        break;
      }
      default: {
        if (purchasePending)
          receiptStore.clearPurchase(productId);
        notifier.notifyProductUpdate(details, purchaseState == 2 ? 3 : 1, 3, null, null);
        break;
      }
    }
  }

  public final synchronized void handleQueryResult(f.b.a.a.g_2 result, Collection<ProductInfo> productInfo) {
    if (result.a != 0) {
      notifier.notifyStoreError(result, 3);
      if (result.a == -1)
        handleError(result, 3);
      return;
    }

    registry.purchases.clear();
    for (ProductInfo details : productInfo) {
      handleProductInfo(details);
    }

    notifier.notifyStoreStatus(3, null, 3);
  }

  public final void handlePurchase(Purchase purchase) {
    String productId = purchase.c().get(0);
    int purchaseState = purchase.a();
    Log.i(TAG_STORE, "HandlePurchase: sku = " + productId + ", state = " + purchaseState);

    if (!registry.registeredSkus.contains(productId)) {
      Log.w(TAG_STORE, "HandlePurchase: Received payment result of unregistered sku = " + productId + ". The C++ part will not accept updates.");
      return;
    }

    switch (purchaseState) {
      case 1: {
        notifier.notifyPurchased(purchase, 9);
        registry.purchases.put(purchase.c().get(0), purchase);

        boolean acknowledged = purchase.c.optBoolean("acknowledged", true);
        if (!acknowledged) {
          String productIds = purchase.c().get(0);

          String purchaseToken = purchase.b();
          if (purchaseToken == null)
            throw new IllegalArgumentException("Purchase token must be set");

          f.b.a.a.a_2 acknowledgePurchaseParams = new f.b.a.a.a_2();
          acknowledgePurchaseParams.a = purchaseToken;
          billingClient.a(acknowledgePurchaseParams, NoOpListener.NO_OP);
        }
        break;
      }

      case 2: {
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

  public final void handleConsumeResult(f.b.a.a.g_2 billingResult, String productId) {
    switch (billingResult.a) {
      case 1:
        notifier.notifyState(productId, 5, 6);
        break;

      case -1:
        notifier.notifyStateError(productId, billingResult.a, billingResult.b, 6);
        handleError(billingResult, 6);
        break;

      default:
        notifier.notifyStateError(productId, billingResult.a, billingResult.b, 6);
        break;
    }
  }

  public final void queryProducts(ProductQuery.ResultCallback callback) {
    if (query != null) {
      query.callback = null;
      query = null;
    }

    query = new ProductQuery(billingClient, new ArrayList<String>(registry.registeredSkus), callback);
    if (query.callback == null)
      return;

    f.b.a.a.k_2 skuParams = new f.b.a.a.k_2();
    skuParams.a = "inapp";
    skuParams.b = new ArrayList<String>(query.skus);
    billingClient.f(skuParams, new SkuDetailsQueryListener(query));

    SkuDetailsResultSaver listener = new SkuDetailsResultSaver(query);

    f.b.a.a.d_2 bci = (f.b.a.a.d_2) billingClient;

    f.b.a.a.g_2 queryPurchasesResult;
    if (!bci.d()) {
      queryPurchasesResult = x.l;
    } else if (TextUtils.isEmpty("inapp")) {
      f.d.a.d.h.g.i_2.f("BillingClient", "Please provide a valid product type.");
      queryPurchasesResult = x.g;
    } else if (bci.l(new s(bci, "inapp", listener), 30000L, new p(listener), bci.h()) != null) {
      return;
    } else {
      queryPurchasesResult = bci.j();
    }
    f.d.a.d.h.g.h_2 sharedEmpty = f.d.a.d.h.g.s.n;
    f.d.a.d.h.g.s emptyPurchases = b_2.o;
    query.purchaseResult = queryPurchasesResult;
    query.purchases = emptyPurchases;
    query.complete();
  }

  public final void handleError(f.b.a.a.g_2 billingResult, int serviceContext) {
    connectionState = 0;
    if (billingClient != null) {
      billingClient.c();
      billingClient = null;

      notifier.notifyStoreStatus(1, StoreEnums.originName(serviceContext) + ": "
                             +"errorCode = " + billingResult.a + ", "
                             +"errorMessage = " + billingResult.b, serviceContext);
    }

    startConnection();
  }

  public final void startConnection() {
    if (billingClient == null) {
      Activity activity = platform.b;
      PurchaseUpdateListener listener = new PurchaseUpdateListener(this);
      if (activity == null)
        throw new IllegalArgumentException("Please provide a valid Context.");
      billingClient = new f.b.a.a.d_2(true, activity, listener);
    }
    if (connectionState == 0) {
      connectionState = 1;
      billingClient.g(listener);
      notifier.notifyStoreStatus(2, null, 13);
    }
  }

  public final boolean isConnected() {
    return connectionState == 2
           && billingClient != null
           && billingClient.d();
  }

  public final f.b.a.a.e_2 listener = new f.b.a.a.e_2() {
      @Override public void a(f.b.a.a.g_2 billingResult) {
        synchronized (PlayStore.this) {
          if (billingResult.a == 0 && billingClient.d()) {
            // The billing client is ready. We can query products.
            connectionState = 2;
            queryProducts(new ProductQuery.ResultCallback() {
                @Override public void onResult(f.b.a.a.g_2 billingResult, Collection<ProductInfo> details) {
                  handleQueryResult(billingResult, details);
                }
              });
          } else {
            connectionState = 0;
            notifier.notifyStoreError(billingResult, 10);
          }
        }
      }

      @Override public void b() {
        synchronized (PlayStore.this) {
          connectionState = 0;
          f.b.a.a.g_2 billingResult = new f.b.a.a.g_2();
          billingResult.a = 4271;
          billingResult.b = "onBillingServiceDisconnected";

          if (pendingSku != null) {
            notifier.notifyStateError(pendingSku, billingResult.a, billingResult.b, 14);
            pendingSku = null;
          }
          notifier.notifyStoreError(billingResult, 14);
          handleError(billingResult, 14);
        }
      }
    };

  public static class ProductRegistry {
    public final HashSet<String> registeredSkus = new HashSet<String>();
    public final HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    public final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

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

    public final String getKey(String sku, ReceiptField receiptField) {
      String baseKey = sku + "consumePending";
      switch (receiptField) {
        case ChecksumField:  return baseKey;
        case ReceiptField:   return baseKey + "Receipt";
        case SignatureField: return baseKey + "Signature";
        default: throw new IllegalStateException("Unexpected value: " + receiptField);
      }
    }

    public final String computeChecksum(String sku) {
      String uniqueDeviceId = platform.g.mUniqueDeviceId;
      return HashUtil.md5Hex(sku + uniqueDeviceId);
    }

    public void storePurchase(Purchase purchase) {
      String sku = purchase.c().get(0);

      String checksum = computeChecksum(sku);

      platform.f(getKey(sku, ReceiptField.ChecksumField), checksum);
      platform.f(getKey(sku, ReceiptField.ReceiptField), purchase.a);
      platform.f(getKey(sku, ReceiptField.SignatureField), purchase.b);
    }

    public boolean clearPurchase(String sku) {
      String key = getKey(sku, ReceiptField.ChecksumField);
      // Checking if the key exist. If not - the receipt is unknown.
      if (platform.d(key) != 1)
        return false;

      // Clearing.
      platform.e(key);
      platform.e(getKey(sku, ReceiptField.ReceiptField));
      platform.e(getKey(sku, ReceiptField.SignatureField));
      return true;
    }
  }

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

  public static class ProductQuery {
    public final List<String> skus;
    public final f.b.a.a.c_2 billingClient;

    public f.b.a.a.g_2 skuDetailsResult;
    public f.b.a.a.g_2 purchaseResult;
    public List<SkuDetails> skuDetailsList;
    public List<Purchase> purchases;

    public ResultCallback callback;

    public interface ResultCallback {
      void onResult(f.b.a.a.g_2 billingResult, Collection<ProductInfo> details);
    }

    public ProductQuery(f.b.a.a.c_2 billingClient, List<String> skus, ResultCallback callback) {
      this.billingClient = billingClient;
      this.skus = new ArrayList<String>(skus);
      this.callback = callback;
    }

    public final void complete() {
      if (purchaseResult == null || skuDetailsResult == null || callback == null)
        return;

      int responseCode;
      if (skuDetailsResult.a != purchaseResult.a)
        if (skuDetailsResult.a == 0)
          responseCode = purchaseResult.a;
        else if (purchaseResult.a == 0)
          responseCode = skuDetailsResult.a;
        else if (skuDetailsResult.a == -1 || purchaseResult.a == -1)
          responseCode = -1;
        else
          responseCode = 4274;
      else
        responseCode = skuDetailsResult.a;

      String message = "qsd: "+skuDetailsResult.a+", qp: "+purchaseResult.a+", qsdm: "+skuDetailsResult.b+", qpm: "+purchaseResult.b;
      f.b.a.a.g_2 result = new f.b.a.a.g_2();
      result.a = responseCode;
      result.b = message;

      HashMap<String, ProductInfo> combined = new HashMap<String, ProductInfo>();

      if (skuDetailsList != null) {
        for (SkuDetails details : skuDetailsList) {
          String sku = details.c();
          combined.put(sku, new ProductInfo(sku, details));
        }
      }

      for (String sku : skus)
        if (!combined.containsKey(sku))
          combined.put(sku, new ProductInfo(sku));

      for (Purchase purchase : purchases) {
        String sku = purchase.c().get(0);
        if (!combined.containsKey(sku))
          combined.put(sku, new ProductInfo(sku, purchase));
        else
          combined.get(sku).purchase = purchase;
      }

      callback.onResult(result, combined.values());
      callback = null;  // To prevent user code being called again.
    }

  }

  public static class StoreNotifier {
    public final MurlGLView view;

    public StoreNotifier(MurlGLView view) { this.view = view; }

    public void notifyPurchased(Purchase purchase, int origin) {
      String productId = purchase.c().get(0);
      String rawReceipt = purchase.a;
      String signature = purchase.b;

      MurlJniBridge.AppStoreProductUpdateStatusReceipt(view.o, productId, 2, rawReceipt.getBytes(), signature.getBytes());
      Log.i(TAG_STORE, "NotifyProductPurchased: " + "sku = " + productId + ", origin = " + StoreEnums.originName(origin));
    }

    public void notifyState(String productId, int productState, int stateChangeContext) {
      Log.i(TAG_STORE, "NotifyProductState: " + "sku = " + productId + ", state = " + StoreEnums.stateName(productState) + ", origin " + StoreEnums.originName(stateChangeContext));
      MurlJniBridge.AppStoreProductUpdateStatus(view.o, productId, StoreEnums.stateValue(productState));
    }

    public void notifyStateError(String productId, int code, String message, int stateChangeContext) {
      String state = StoreEnums.originName(stateChangeContext) + ": "
                      + "errorCode = " + code + ", "
                      + "errorMessage = " + message;
      Log.w(TAG_STORE, "NotifyProductStateError: sku = " + productId + ", " + state);
      MurlJniBridge.AppStoreProductPurchaseError(view.o, productId, state);
    }

    public void notifyStoreError(f.b.a.a.g_2 billingResult, int origin) {
      int errorCode = billingResult.a;
      String errorMessage = billingResult.b;
      String logMessage = StoreEnums.originName(origin) + ": "
                         + "errorCode = " + errorCode + ", "
                         + "errorMessage = " + errorMessage;
      Log.w(TAG_STORE, "NotifyStoreError: " + logMessage);
      MurlJniBridge.AppStoreError(view.o, logMessage);
    }

    public final void notifyStoreStatus(int status, String error, int statusChangeContext) {
      String logMessage = "NotifyStoreStatus: " + StoreEnums.originName(statusChangeContext) + ": " + "status = " + StoreEnums.statusName(status);
      if (error != null)
        logMessage += ", error = \"" + error + "\"";
      Log.i(TAG_STORE, logMessage);

      MurlJniBridge.AppStoreUpdateStatus(view.o, StoreEnums.statusValue(status), error);
    }

    public final void notifyProductUpdate(SkuDetails details, int productState, int origin, String receipt, String signature) {
      String price = Double.toString(details.b.optLong("price_amount_micros") / 1000000.0);

      byte[] rawReceipt = receipt != null ? receipt.getBytes() : null;
      byte[] rawSignature = signature != null ? signature.getBytes() : null;

      String logMessage = "NotifyProductUpdate: "
                          + StoreEnums.originName(origin) + ": "
                          + "sku = " + details.c() + ", "
                          + "state = " + StoreEnums.stateName(productState) + ", "
                          + "price = " + price + ", "
                          + "currency = " + details.b() + ", "
                          + "title = " + '"' + details.d() + '"' + ", "
                          + "description = " + '"' + details.a() + '"' + ", "
                          + "hasReceipt = " + (receipt != null && (!receipt.isEmpty())) + ", "
                          + "hasSignature = " + (signature != null && (!signature.isEmpty()));
      Log.i(TAG_STORE, logMessage);

      MurlJniBridge.AppStoreProductUpdate(view.o, details.c(), details.d(),
                                          details.a(), price, details.b.optString("price"),
                                          details.b(), StoreEnums.stateValue(productState),
                                          rawReceipt, rawSignature);
    }
  }

  private static final String TAG_STORE = "Murl [Store]";
}
