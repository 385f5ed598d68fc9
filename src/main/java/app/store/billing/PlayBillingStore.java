/*
 * Connects a billing client to the native app-store callbacks in MurlJniBridge and reports
 * products and purchases as numeric statuses for each SKU. Product ids are registered first.
 * connectClient then creates the client and moves connectionState from disconnected to connecting.
 * When clientStateListener sees a zero result, the state becomes connected and querySkuDetails
 * runs. skuDetailsListener pushes each registered product to native code and ends with
 * AppStoreConnected. Purchases start in launchPurchaseFlow, and their result arrives in
 * purchaseListener. Listeners and most entry points lock this instance, so pendingSku,
 * pendingConsumeSku, skuDetailsMap and billingClient change under one monitor.
 */
package app.store.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import app.murl.ActivityHooks;
import app.murl.HashUtil;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import f.b.a.a.a_2;
import f.b.a.a.b_2;
import f.b.a.a.c_2;
import f.b.a.a.d_2;
import f.b.a.a.e_2;
import f.b.a.a.f_2;
import f.b.a.a.g_2;
import f.b.a.a.i_2;
import f.b.a.a.j_2;
import f.b.a.a.k_2;
import f.b.a.a.l_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlayBillingStore implements ActivityHooks {
    public final MurlPlatform platform;
    public final MurlGLView glView;

    /**
     * Ids added through setLocale: trimmed, non-empty and unique. querySkuDetails sends a copy of
     * this list, so every id here is checked in each details round.
     */
    public final List<String> productIds;
    /**
     * Rebuilt from scratch on every details response. launchPurchaseFlow refuses any SKU without
     * an entry here, so after a failed query every purchase attempt reports status 7.
     */
    public final HashMap<String, SkuDetails> skuDetailsMap;

    /**
     * Set just before the purchase flow starts and cleared only after purchaseListener has
     * dispatched. While it is set, onPurchaseError with a null list reports against it, and
     * isLandscape resets it to status 0.
     */
    public String pendingSku = null;
    /**
     * Read by both consume listeners and by handleConsumeError. A consume callback that arrives
     * while this is null is ignored, and the field is cleared after each handled callback.
     */
    public String pendingConsumeSku = null;

    /**
     * Created lazily in connectClient and set to null by disconnectClient, so a null here means
     * the next connectClient builds a fresh client.
     */
    public c_2 billingClient = null;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Moves from disconnected to connecting only in connectClient, and to connected only in
     * clientStateListener. Any error or disconnect sets it back to disconnected.
     */
    public int connectionState = STATE_DISCONNECTED;

    /**
     * Requires all three conditions, so the state flag alone is not enough: a client that fails
     * its own d() check counts as disconnected even in the connected state.
     */
    public final boolean isConnected() {
        return this.connectionState == STATE_CONNECTED
            && this.billingClient != null
            && this.billingClient.d();
    }

    @Override
    public synchronized boolean isTablet() {
        // Ends the current client without reconnecting and still reports true. Calls made
        // afterwards see isConnected false until isLandscape reconnects.
        disconnectClient(false);
        return true;
    }

    @Override
    public synchronized boolean isLandscape() {
        // Any purchase or consume still pending is reset to status 0 before reconnecting, so
        // native code is not left waiting on a flow that was interrupted.
        if (pendingSku != null) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                pendingSku,
                0
            );
        }
        if (pendingConsumeSku != null) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                pendingConsumeSku,
                0
            );
        }
        // connectClient is run on the UI thread. It does nothing when the state is already
        // connecting or connected, so repeated calls start at most one connection.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.connectClient();
        } else {
            platform.b.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectClient();
                }
            });
        }
        return true;
    }

    @Override
    public synchronized int findResourceIndex(String key) {
        // When not connected, returns 0 without notifying native code. Otherwise it returns 1 once
        // the work is scheduled, before failPendingProduct has run on the UI thread.
        if (!isConnected()) {
            return 0;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            failPendingProduct(key);
        } else {
            platform.b.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failPendingProduct(key);
                }
            });
        }
        return 1;
    }

    @Override
    public synchronized int findAssetIndex(String key) {
        // Same pattern as findResourceIndex: 0 means nothing was done, and 1 means failProduct was
        // run or queued on the UI thread.
        if (!isConnected()) {
            return 0;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            failProduct(key);
        } else {
            platform.b.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failProduct(key);
                }
            });
        }
        return 1;
    }

    @Override
    public synchronized int lookupId(String key) {
        // Returns 1 as soon as the purchase flow is queued. The actual outcome reaches native code
        // later, as a status update.
        if (!isConnected()) {
            return 0;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            launchPurchaseFlow(key);
        } else {
            platform.b.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchPurchaseFlow(key);
                }
            });
        }
        return 1;
    }

    /**
     * Both branches send status 7 for the SKU, so the connection check does not change the result.
     */
    public final void failProduct(final String sku) {
        if (!isConnected()) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                7
            );
            return;
        }

        MurlJniBridge.AppStoreProductUpdateStatus(
            this.glView.o,
            sku,
            7
        );
    }

    public final void failPendingProduct(final String sku) {
        if (!isConnected()) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                7
            );
            return;
        }

        MurlJniBridge.AppStoreProductUpdateStatus(
            this.glView.o,
            sku,
            7
        );
    }

    /**
     * The details are looked up before the connection check, but a missing connection is reported
     * first. For example, an unregistered SKU "gold" while connected gets status 7 and leaves
     * pendingSku unchanged.
     */
    public final void launchPurchaseFlow(final String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (!isConnected()) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                7
            );
            return;
        }
        if (skuDetails == null) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                7
            );
            return;
        }

        // Set before the client call so that a failing launch can be routed through
        // onPurchaseError. With a null purchase list, that method reports against this SKU.
        pendingSku = sku;

        // The flow parameters wrap a one-element list holding just this SKU's details.
        f_2.a_2 paramsBuilder = new f_2.a_2();
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        skuDetailsList.add(skuDetails);
        paramsBuilder.a = skuDetailsList;
        f_2 purchaseParams = paramsBuilder.a();
        String log = sku +
            " " +
            platform.b +
            " " +
            purchaseParams;
        g_2 billingResult = billingClient.e(
            platform.b,
            purchaseParams
        );
        // A zero code means the flow started, and the purchase result will come through
        // purchaseListener. Any other code is reported right away, and pendingSku stays set
        // because only purchaseListener clears it.
        if (billingResult.a == 0) {
            return;
        }
        onPurchaseError(billingResult, null);
    }

    /**
     * Without a purchase list, the error goes to pendingSku if one is set. Otherwise only the
     * message text b is reported through AppStoreError.
     */
    public final void onPurchaseError(g_2 billingResult, List<Purchase> purchases) {
        String log = "OnPurchaseError() Error: " +
            billingResult.b +
            " Code: " +
            billingResult.a +
            " Purchases: " +
            ((purchases == null) ? ("null") : purchases.size());
        if (purchases == null) {
            if (pendingSku == null) {
                MurlJniBridge.AppStoreError(
                    this.glView.o,
                    billingResult.b
                );
            } else {
                reportPurchaseStatus(billingResult, pendingSku);
            }
        } else {
            // Each purchase is reported under the first entry of its c() list, so a purchase with
            // an empty list would fail here.
            for (Purchase purchase : purchases) {
                reportPurchaseStatus(
                    billingResult,
                    purchase.c().get(0)
                );
            }
        }
    }

    /**
     * Maps the result code to a status. The code -1 gives status 7 and a reconnect, 1 gives status
     * 3, and anything else gives status 7. For example, code 1 for "gem" sends ("gem", 3).
     */
    public final void reportPurchaseStatus(g_2 billingResult, String sku) {
        int responseCode = billingResult.a;
        if (responseCode == -1) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                7
            );
            disconnectClient(true);
        } else if (responseCode == 1) {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                3
            );
        } else {
            MurlJniBridge.AppStoreProductUpdateStatus(
                this.glView.o,
                sku,
                7
            );
        }
    }

    /**
     * Receives purchase results from the client built in connectClient and handles them under the
     * instance lock.
     */
    public j_2 purchaseListener = new j_2() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void a(
            final g_2 billingResult,
            List<Purchase> purchases
        ) {
            synchronized (PlayBillingStore.this) {
                int responseCode = billingResult.a;
                // Both a zero code and a non-null list are needed. A zero code with a null list
                // goes to onPurchaseError, which then reports against pendingSku.
                if (responseCode == 0 && purchases != null) {
                    PlayBillingStore.handlePurchasesOk(
                        PlayBillingStore.this,
                        billingResult,
                        purchases
                    );
                } else {
                    onPurchaseError(billingResult, purchases);
                }
                // Cleared only after dispatch, because onPurchaseError still reads pendingSku.
                pendingSku = null;
            }
        }
    };

    /**
     * Approves a SKU only when platform.d is nonzero for its storage key and the string from
     * platform.c under that key equals HashUtil.md5Hash of the SKU followed by mUniqueDeviceId.
     * For "gem", the key is "gemconsumePending".
     */
    public boolean verifyStoredReceipt(String sku) {
        boolean approved;
        String key = storageKey(sku);
        int ok = platform.d(key);
        if (ok != 0) {
            String storedHash = platform.c(key);
            String plainTextHash = sku + platform.g.mUniqueDeviceId;
            String hash = HashUtil.md5Hash(plainTextHash);
            approved = hash.equals(storedHash);
        } else {
            approved = false;
        }
        return approved;
    }

    /**
     * Returns without reporting anything when disconnected, so purchases delivered after a
     * disconnect are dropped here. Each purchase is handled by the value of a().
     */
    public static void handlePurchasesOk(
        PlayBillingStore billing,
        g_2 billingResult,
        List purchases
    ) {
        if (!billing.isConnected()) {
            return;
        }
        String log = "OnPurchaseOK() num purchases: " + purchases.size();
        Iterator iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = (Purchase) iterator.next();
            String sku = purchase.c().get(0);
            switch (purchase.a()) {
                case 1:
                    // Case 1 sends status 2 together with the bytes of the purchase's a and b
                    // strings as receipt data.
                    MurlJniBridge.AppStoreProductUpdateStatusReceipt(
                        billing.glView.o,
                        sku,
                        2,
                        purchase.a.getBytes(),
                        purchase.b.getBytes()
                    );
                    // Acknowledges only when an "acknowledged" flag is present and false. A
                    // missing key defaults to true and skips acknowledgement.
                    if (!purchase.c.optBoolean(
                            "acknowledged",
                            true
                        )) {
                        // The token is checked before the parameters are built, so a missing token
                        // throws instead of making a client call.
                        final String token = purchase.b();
                        if (token == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        a_2 acknowledgePurchaseParams = new a_2();
                        acknowledgePurchaseParams.a = token;
                        billing.billingClient.a(
                            acknowledgePurchaseParams,
                            billing.acknowledgeListener
                        );
                    }
                    break;
                // Case 2 sends status 1, and any other value sends status 0.
                case 2:
                    MurlJniBridge.AppStoreProductUpdateStatus(
                        billing.glView.o,
                        sku,
                        1
                    );
                    break;
                default:
                    MurlJniBridge.AppStoreProductUpdateStatus(
                        billing.glView.o,
                        sku,
                        0
                    );
                    break;
            }
        }
    }

    @Override
    public synchronized boolean isVisible() {
        return true;
    }

    @Override
    public synchronized void setLocale(String product) {
        // Registers a product id. For example, "  gem " is stored as "gem" once. Null or blank
        // input changes nothing.
        String sku;
        if (product != null) {
            sku = product.trim();
        } else {
            sku = null;
        }
        if (sku != null && !sku.isEmpty()) {
            if (!productIds.contains(sku)) {
                productIds.add(sku);
            }
        }
        String debug = "Registered IAP-Products: " + productIds;
    }

    /**
     * Returns consumeStoredReceipt's result: 1 when stored data was reset, 0 otherwise.
     */
    @Override
    public synchronized int findPermissionIndex(String sku) {
        return consumeStoredReceipt(sku);
    }

    /**
     * Appends "consumePending", so "gem" becomes "gemconsumePending". The receipt and signature
     * keys add "Receipt" and "Signature" to this key.
     */
    public String storageKey(String sku) {
        return sku + "consumePending";
    }

    @Override
    public final void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ) {
    }

    @Override
    public final boolean isFocused() {
        return true;
    }

    /**
     * When platform.d is nonzero for the key, the three stored values are overwritten: the main
     * key with "NO", and the receipt and signature keys with "-". Otherwise nothing is written and
     * 0 is returned.
     */
    public int consumeStoredReceipt(final String sku) {
        String key = storageKey(sku);
        if (platform.d(key) != 0) {
            platform.f(
                key,
                "NO"
            );
            platform.f(
                key + "Receipt",
                "-"
            );
            platform.f(
                key + "Signature",
                "-"
            );
            return 1;
        }
        return 0;
    }

    @Override
    public synchronized boolean isReady() {
        return true;
    }

    @Override
    public final int getRotation() {
        return 1;
    }

    /**
     * The listener fields are initialised before this body runs. They read platform and glView
     * only when called back, and by then the constructor has finished.
     */
    public PlayBillingStore(MurlPlatform platform, MurlGLView glView) {
        this.platform = platform;
        this.glView = glView;
        productIds = new ArrayList<String>();
        skuDetailsMap = new HashMap<String, SkuDetails>();
    }

    public b_2 acknowledgeListener = new b_2() {
        @Override
        public void a(final g_2 billingResult) {
            synchronized (PlayBillingStore.this) {
                return;
            }
        }
    };

    /**
     * A zero code sends status 5 for pendingConsumeSku. Other codes go to handleConsumeError while
     * the field is still set, and it is cleared afterwards.
     */
    public i_2 consumeResponseListener = new i_2() {
        @Override
        public void a(g_2 billingResult, String purchaseToken) {
            synchronized (PlayBillingStore.this) {
                String sku = PlayBillingStore.this.pendingConsumeSku;
                if (sku == null) {
                    return;
                }
                int responseCode = billingResult.a;
                if (responseCode == 0) {
                    MurlJniBridge.AppStoreProductUpdateStatus(
                        PlayBillingStore.this.glView.o,
                        sku,
                        5
                    );
                } else {
                    PlayBillingStore.handleConsumeError(PlayBillingStore.this, billingResult);
                }
                pendingConsumeSku = null;
            }
        }
    };

    /**
     * Works like consumeResponseListener, except that a zero code sends status 0 instead of 5.
     */
    public i_2 consumeResetListener = new i_2() {
        @Override
        public void a(g_2 billingResult, String purchaseToken) {
            synchronized (PlayBillingStore.this) {
                String sku = pendingConsumeSku;
                if (sku == null) {
                    return;
                }
                int responseCode = billingResult.a;
                if (responseCode == 0) {
                    MurlJniBridge.AppStoreProductUpdateStatus(
                        PlayBillingStore.this.glView.o,
                        sku,
                        0
                    );
                } else {
                    PlayBillingStore.handleConsumeError(PlayBillingStore.this, billingResult);
                }
                pendingConsumeSku = null;
            }
        }
    };

    /**
     * Reads pendingConsumeSku, so callers must invoke this before clearing it. The code -1 gives
     * status 7 and a reconnect, 1 gives status 6, and others give status 7.
     */
    public static void handleConsumeError(
        PlayBillingStore billing,
        g_2 billingResult
    ) {
        int responseCode = billingResult.a;
        String sku = billing.pendingConsumeSku;
        if (responseCode != -1) {
            if (responseCode != 1) {
                MurlJniBridge.AppStoreProductUpdateStatus(
                    billing.glView.o,
                    sku,
                    7
                );
            } else {
                MurlJniBridge.AppStoreProductUpdateStatus(
                    billing.glView.o,
                    sku,
                    6
                );
            }
        } else {
            MurlJniBridge.AppStoreProductUpdateStatus(
                billing.glView.o,
                sku,
                7
            );
            billing.disconnectClient(true);
        }
    }

    /**
     * Handles the answer to querySkuDetails, turning it into one product update per registered id,
     * and then signals that the store is connected.
     */
    public l_2 skuDetailsListener = new l_2() {
        @Override
        public void a(g_2 billingResult, List<SkuDetails> skuDetailsList) {
            synchronized (PlayBillingStore.this) {
                // Cleared before the code is checked, so an error leaves no stale details for
                // launchPurchaseFlow.
                PlayBillingStore.this.skuDetailsMap.clear();
                int responseCode = billingResult.a;
                if (responseCode != 0) {
                    String log = "Could not update SkuDetails: " + billingResult.b;
                    MurlJniBridge.AppStoreError(PlayBillingStore.this.glView.o, log);
                    // Only -1 triggers a reconnect. Other error codes just report the message and
                    // keep the client.
                    if (responseCode == -1) {
                        disconnectClient(true);
                    }
                    return;
                } else if (skuDetailsList == null) {
                    MurlJniBridge.AppStoreError(
                        PlayBillingStore.this.glView.o,
                        "Could not update SkuDetails: Response is empty"
                    );
                    return;
                }

                // The map is filled from the response first, so the loop below sees every returned
                // SKU. Registered ids missing from the response become AppStoreProductInvalid.
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.c();
                    PlayBillingStore.this.skuDetailsMap.put(sku, skuDetails);
                }
                for (String sku : PlayBillingStore.this.productIds) {
                    SkuDetails skuDetails = PlayBillingStore.this.skuDetailsMap.get(sku);
                    if (skuDetails == null) {
                        MurlJniBridge.AppStoreProductInvalid(
                            PlayBillingStore.this.glView.o,
                            sku
                        );
                    } else {
                        String priceLocale = skuDetails.b.optString("price");
                        String currencyCode = skuDetails.b();
                        long priceMicros = skuDetails.b.optLong("price_amount_micros");
                        // Converts micros to units. For example, 990000 becomes 0.99 and is sent
                        // as the string "0.99", while 1990000 becomes "1.99".
                        double price = priceMicros / 1000000.0;
                        String priceUSD = Double.valueOf(price).toString();
                        int state = 0;
                        byte[] receipt = null;
                        byte[] signature = null;
                        // When the stored hash matches, the product is sent with state 5 plus the
                        // bytes stored under the Receipt and Signature keys. consumeStoredReceipt
                        // overwrites those same keys.
                        boolean restored = PlayBillingStore.this.verifyStoredReceipt(sku);
                        if (restored) {
                            state = 5;
                            String key = PlayBillingStore.this.storageKey(sku);
                            String receiptKey = key + "Receipt";
                            String receiptStr = (PlayBillingStore.this.platform.d(
                                    receiptKey
                                ) == 0)
                                ? (null)
                                : PlayBillingStore.this.platform.c(receiptKey);
                            receipt = receiptStr.getBytes();
                            String signatureKey = key + "Signature";
                            String signatureStr = (PlayBillingStore.this.platform.d(
                                    signatureKey
                                ) == 0)
                                ? (null)
                                : PlayBillingStore.this.platform.c(signatureKey);
                            signature = signatureStr.getBytes();
                        }
                        String log = sku +
                            "-" +
                            skuDetails.d() +
                            "-" +
                            skuDetails.a() +
                            "-" +
                            priceUSD +
                            "-" +
                            priceLocale +
                            "-" +
                            currencyCode +
                            "-" +
                            state +
                            "-" +
                            receipt +
                            "-" +
                            signature;
                        MurlJniBridge.AppStoreProductUpdate(
                            PlayBillingStore.this.glView.o,
                            sku,
                            skuDetails.d(),
                            skuDetails.a(),
                            priceUSD,
                            priceLocale,
                            currencyCode,
                            state,
                            receipt,
                            signature
                        );
                    }
                }
                boolean connected = PlayBillingStore.this.isConnected();
                // Sent after every registered id has been reported, whichever status each one
                // received.
                MurlJniBridge.AppStoreConnected(PlayBillingStore.this.glView.o);
            }
        }
    };

    /**
     * The state is reset first, so isConnected turns false at once. With no client present,
     * nothing happens, and that includes the reconnect.
     */
    public final void disconnectClient(final boolean reconnect) {
        connectionState = STATE_DISCONNECTED;
        if (billingClient != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the UI thread, the client's c() is called right away, before the reference is
                // dropped and an optional reconnect builds a new one.
                billingClient.c();
                billingClient = null;
                if (reconnect) {
                    connectClient();
                }
            } else {
                // Off the UI thread, the field is nulled immediately and the old client is
                // finished later on the UI thread. Meanwhile, any connectClient call creates a
                // separate new client.
                final c_2 oldClient = billingClient;
                billingClient = null;
                platform.b.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        oldClient.c();
                        if (reconnect) {
                            connectClient();
                        }
                    }
                });
            }
        }
    }

    /**
     * Drives the connection state from the client's callbacks: a() after a connection attempt, and
     * b() when the connection drops.
     */
    public e_2 clientStateListener = new e_2() {
        @Override
        public void a(final g_2 billingResult) {
            synchronized (PlayBillingStore.this) {
                // A null result is treated as code -100, so it takes the error branch.
                int responseCode = (
                    billingResult == null
                    ) ? (( - 100)) : billingResult.a;
                // Only a zero code marks the store connected, and the product query is then issued
                // straight away.
                if (responseCode == 0) {
                    PlayBillingStore.this.connectionState = STATE_CONNECTED;
                    PlayBillingStore.querySkuDetails(PlayBillingStore.this);
                } else {
                    String error = "Could not connect to App-Store: " +
                        billingResult.b;
                    PlayBillingStore.this.connectionState =
                        STATE_DISCONNECTED;
                    MurlJniBridge.AppStoreError(PlayBillingStore.this.glView.o, error);
                }
            }
        }

        @Override
        public void b() {
            // A lost connection is reported as an error, and disconnectClient(true) then ends the
            // old client and starts a new connection.
            synchronized (PlayBillingStore.this) {
                PlayBillingStore.this.connectionState = STATE_DISCONNECTED;
                MurlJniBridge.AppStoreError(
                    PlayBillingStore.this.glView.o,
                    "Service Connection lost"
                );
                disconnectClient(true);
            }
        }
    };

    /**
     * Builds a client when none exists, using the activity platform.b and purchaseListener. It
     * starts a connection only from the disconnected state, so concurrent callers cannot start
     * two.
     */
    public final void connectClient() {
        if (billingClient == null) {
            Activity ctx = platform.b;
            j_2 listener = purchaseListener;
            if (ctx == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            billingClient = new d_2(true, ctx, listener);
        }
        if (this.connectionState == STATE_DISCONNECTED && billingClient != null) {
            // Set to connecting before the client is handed clientStateListener, so a second call
            // made before the callback arrives does nothing.
            this.connectionState = STATE_CONNECTING;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                billingClient.g(clientStateListener);
            } else {
                platform.b.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.g(clientStateListener);
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless connected. Every "" entry is removed from the registered ids, and the
     * query is sent with the type "inapp" and a copy of the list.
     */
    public static void querySkuDetails(PlayBillingStore billing) {
        if (!billing.isConnected()) {
            return;
        }
        while (billing.productIds.indexOf("") >= 0) {
            billing.productIds.remove("");
        }
        List<String> skuList = billing.productIds;
        // Copying the list means ids added by setLocale while the query is running cannot change
        // the request.
        ArrayList<String> skuList0 = new ArrayList<String>(skuList);
        k_2 params = new k_2();
        params.a = "inapp";
        params.b = skuList0;
        billing.billingClient.f(
            params,
            billing.skuDetailsListener
        );
    }
}
