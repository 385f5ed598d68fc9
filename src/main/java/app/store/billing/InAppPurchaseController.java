/*
 * Connects Google Play in-app billing to the native engine through MurlJniBridge. The
 * ActivityHooks callbacks register product ids, open or close a PurchaseSession, start purchases
 * and consumptions, and route activity results to it. Connecting a session sets up a
 * BillingHelper, then queries the inventory for the registered products, reports each one, replays
 * any activity result queued meanwhile and marks the session ready. Controller and session code
 * lock the same monitor, the controller, and each billing listener returns early unless its
 * session is still the controller's current one. Receipts of consumed purchases are kept under
 * per-product keys built by pendingKey.
 */
package app.store.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import app.murl.ActivityHooks;
import app.murl.HashUtil;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

import app.store.billing.iab.BillingHelper;
import app.store.billing.iab.BillingResult;
import app.store.billing.iab.Inventory;
import app.store.billing.iab.Purchase;
import app.store.billing.iab.SkuDetails;

import c.i.b.b_2;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements Google Play In-App Billing v3.
 */
public class InAppPurchaseController
    implements ActivityHooks
{
    /**
     * Current session, or null when none is open; replaced by isLandscape, cleared by isTablet,
     * and compared by the session's methods and listeners so that results of a replaced session
     * are dropped.
     */
    public PurchaseSession session      = null;
    /**
     * Next session id, handed to the BillingHelper; it starts at 1 and grows by one per
     * isLandscape call, so the first session gets 1 and the second 2.
     */
    public int             sessionCounter = 1;

    /**
     * Purchase started by lookupId and still waiting for its activity result; while it is non-null
     * lookupId refuses new purchases, and onActivityResult clears it after forwarding a result
     * with request code 42.
     */
    public PurchaseRequest pendingRequest = null;

    public final MurlPlatform             platform;
    public final MurlGLView               view;
    public final String androidId;
    /**
     * Key given to each BillingHelper; after the constructor it is the manifest key if b_2.z
     * accepted it, otherwise the built-in fallback key.
     */
    public String               publicKey;

    /**
     * Product ids added by setLocale, without duplicates; sent with a session's first inventory
     * query and walked by inventoryListener to report each product, always under the controller
     * monitor.
     */
    public final List<String> registeredProducts;

    /**
     * Reads the device's ANDROID_ID, which later starts every purchase payload, and chooses the
     * public key for billing.
     */
    public InAppPurchaseController(MurlPlatform platform_, MurlGLView view_)
    {
        this.platform = platform_;
        view = view_;
        androidId = Settings.Secure.getString(platform.b.getContentResolver(), Settings.Secure.ANDROID_ID);
        registeredProducts = new LinkedList<>();

        String base64EncodedPublicKey = null;
        try
        {
            // Any exception here, including a missing meta-data bundle or a failed package lookup,
            // leaves the key null so the fallback below applies.
            ApplicationInfo info = platform.b.getPackageManager().getApplicationInfo(platform.b.getPackageName(), PackageManager.GET_META_DATA);
            base64EncodedPublicKey = info.metaData.getString("murl.iab.base64EncodedPublicKey");
        }
        catch (Exception e)
        {
            // no key in the manifest meta-data
        }

        // Built-in key kept whenever the manifest key is missing or b_2.z rejects it.
        String validPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApePG/PcqhxribdqaeTNwq1/HLrbNpkxzkmIbi57r1x5Kv136Iw63Qhmwya+wt2o6GehjAuTE0GwOnxf0l+l4SE16u98vpF8UwmeYqoSlBnQTbI8yjS1kr2Fi3kDcWzRmlcO53MsXz7loE8qXdJHJoB1DolyfGP2XRiUIY1bGy0kq1k365Iv5ldw3wf0qHWPG8Jy8PA+TBqtNjwhOp+Gjhs2Axoe6QTf/jYX1Qffp8Rjms9GZuUfVhIHZC8QZlTjByuOjLoHMmnHjPIGjphYJrZE8OcxsiC2f+IqImnFU613gs75IfFMyrxeAqiUwkuFLOJd6su9lk4F6DNDNMw1P5wIDAQAB";

        if (base64EncodedPublicKey == null)
        {
            b_2.w("Murl", "MurlInAppV3PurchaseControllerAndroidMarket(): No base64EncodedPublicKey given. Using dummy key.");
            base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApePG/PcqhxribdqaeTNwq1/HLrbNpkxzkmIbi57r1x5Kv136Iw63Qhmwya+wt2o6GehjAuTE0GwOnxf0l+l4SE16u98vpF8UwmeYqoSlBnQTbI8yjS1kr2Fi3kDcWzRmlcO53MsXz7loE8qXdJHJoB1DolyfGP2XRiUIY1bGy0kq1k365Iv5ldw3wf0qHWPG8Jy8PA+TBqtNjwhOp+Gjhs2Axoe6QTf/jYX1Qffp8Rjms9GZuUfVhIHZC8QZlTjByuOjLoHMmnHjPIGjphYJrZE8OcxsiC2f+IqImnFU613gs75IfFMyrxeAqiUwkuFLOJd6su9lk4F6DNDNMw1P5wIDAQAB";
        }

        publicKey = base64EncodedPublicKey;
        try
        {
            // throws if the key is not a valid base64 encoded public key
            b_2.z(base64EncodedPublicKey);
            // Reached only when b_2.z returns normally, so the manifest key replaces the fallback.
            validPublicKey = base64EncodedPublicKey;
        }
        catch (IllegalArgumentException e)
        {
            b_2.w("Murl", "MurlInAppV3PurchaseControllerAndroidMarket(): No valid base64EncodedPublicKey given. Using dummy key.");
        }
        publicKey = validPublicKey;
    }

    /**
     * Builds the base storage key for a product's receipt, e.g. "gems10" gives
     * "gems10consumePending"; the receipt and signature use that key plus "Receipt" and
     * "Signature".
     */
    public String pendingKey(String product)
    {
        return product + "consumePending";
    }

    /**
     * Returns 0 when platform.d gives 0 for the base key; otherwise overwrites the base key with
     * "NO" and the receipt and signature keys with "-", and returns 1. Called by inventoryListener
     * once the store lists the purchase again, and by findPermissionIndex.
     */
    public int resetProduct(String product)
    {
        String product_pending = pendingKey(product);
        if (platform.d(product_pending)==0)
            return 0;

        platform.f(product_pending, "NO");
        platform.f(product_pending+"Receipt", "-");
        platform.f(product_pending+"Signature", "-");

        return 1;
    }

    /**
     * Recomputes md5Hex of the product id followed by platform.g.mUniqueDeviceId and compares it
     * with what platform.c returns for the base key, the digest storeReceipt wrote; a digest
     * written under another device id does not match, and false comes back at once when platform.d
     * gives 0 for the key.
     */
    public boolean hasValidReceipt(String productId)
    {
        String product_pending     = pendingKey(productId);

        if (platform.d(product_pending)==0)
            return false;

        String hashedReceipt = productId + platform.g.mUniqueDeviceId;
        String hexdigest = HashUtil.md5Hex(hashedReceipt);

        return hexdigest.equals(platform.c(product_pending));
    }

    /**
     * Writes the device-bound digest under the base key and the raw receipt and signature under
     * the suffixed keys, so inventoryListener can still report the purchase through
     * hasValidReceipt after consumption removes it from the store inventory.
     */
    public void storeReceipt(Purchase p)
    {
        String hashedReceipt = HashUtil.md5Hex(p.sku + platform.g.mUniqueDeviceId);
        String product_pending = pendingKey(p.sku);
        platform.f(product_pending, hashedReceipt);
        platform.f(product_pending + "Receipt", p.receiptData);
        platform.f(product_pending + "Signature", p.signature);
    }

    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    public boolean isVisible()
    {
        // Closes the current session through isTablet before returning true.
        isTablet();
        return true;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public int getRotation()
    {
        return 1;
    }

    /**
     * Registers a product id for inventory reports; a duplicate is ignored. inventoryListener runs
     * only for a session's first query, so an id added after a session connected is reported with
     * the next session.
     */
    @Override
    public void setLocale(String identifier)
    {
        synchronized(this)
        {
            if (!registeredProducts.contains(identifier))
                registeredProducts.add(identifier);

            String registeredList = "Registered IAP-Products: "+registeredProducts;
        }
    }

    /**
     * Opens a session with the next id and makes it current, so listeners of the previous session
     * stop acting; returns connect's result.
     */
    @Override
    public boolean isLandscape()
    {
        synchronized(this)
        {
            session = new PurchaseSession(this, sessionCounter++);
            return session.connect();
        }
    }

    /**
     * Disposes and clears the current session and returns dispose's result; with no session it
     * returns true.
     */
    @Override
    public boolean isTablet()
    {
        synchronized(this)
        {
            if(session!=null)
            {
                boolean ret = session.dispose();
                session = null;
                return ret;
            }
        }
        return true;
    }

    /**
     * Holds one purchase's sku and payload and, when its activity result arrives before setup is
     * ready, that result; resultCode starts as RESULT_CANCELED.
     */
    public class PurchaseRequest
    {
        public String sku;
        public String payload;

        public int resultCode;
        public Intent resultData;

        public PurchaseRequest(String sku_, String itemType_, String payload_, int requestCode_)
        {
            sku = sku_;
            payload = payload_;
            resultCode = Activity.RESULT_CANCELED;
        }
    }

    //---

    public class PurchaseSession
    {
        /**
         * Controller this session belongs to; its monitor guards all session state, and
         * owner.session tells whether this session is still current.
         */
        public InAppPurchaseController owner;
        public int                     sessionId;
        /**
         * Same object as this, kept so the anonymous listeners can compare their session with
         * owner.session.
         */
        public PurchaseSession         self;
        /**
         * Created by connect and set to null by dispose or a failed setup; most methods return
         * early while it is null.
         */
        public BillingHelper helper;
        /**
         * Last inventory from a successful query; null before the first one and after dispose, and
         * a failed query keeps the previous value.
         */
        public Inventory               inventory;

        /**
         * Set by inventoryListener after the first inventory report and cleared by dispose; while
         * false, handleActivityResult parks results in queuedRequest.
         */
        public boolean                 helperReady;

        /**
         * Activity result held until setup is ready; while set, further results are dropped and
         * inventoryListener reports owned products with status 1.
         */
        public PurchaseRequest queuedRequest;

        /**
         * Sku of the latest purchase or consumption, used by the listeners when the helper hands
         * back no Purchase.
         */
        public String currentSku;
        /**
         * Payload of the current purchase; purchaseListener accepts a purchase only if its
         * developerPayload equals this.
         */
        public String payload;

        /**
         * Purchase accepted by purchaseListener, held until restoreListener reports it after the
         * next inventory query, then cleared.
         */
        public Purchase                pendingPurchase;

        /**
         * Gives the static queryInventoryAsync access to the enclosing controller's session and
         * platform.
         */
        private InAppPurchaseController outer()
        {
            return InAppPurchaseController.this;
        }

        /**
         * Stores owner and id only; no billing work starts until connect.
         */
        public PurchaseSession(InAppPurchaseController owner_, int sessionId_)
        {
            owner = owner_;
            sessionId = sessionId_;
            self = this;
        }

        /**
         * Releases any earlier helper, then builds a new one and starts setup; returns false if
         * this session is no longer current, true once setup has been started. Setup ends in the
         * listener below, which either tears the helper down and reports AppStoreError, or starts
         * the inventory query handled by inventoryListener.
         */
        public boolean connect()
        {
            // dispose fails only when this session is no longer current.
            if (!dispose())
                return false;

            synchronized(owner)
            {
                if (owner.session!=self)
                    return false;

                helper = new BillingHelper(owner.platform.b, owner.publicKey, sessionId);
                // debugLog is turned off only on a helper that is not already disposed.
                if (!helper.disposed)
                    helper.debugLog = false;

                // Start setup. This is needed to query prices and buy.
                helper.startSetup(new BillingHelper.SetupFinishedListener()
                {
                    public void onSetupFinished(BillingResult result)
                    {
                        synchronized(owner)
                        {
                            // Setup can finish after the session was replaced; the result is then
                            // ignored.
                            if (owner.session!=self)
                                return;

                            // Setup failed: release the helper and report the error.
                            if (!result.isSuccess())
                            {
                                String errorStatus = "MurlInAppV3PurchaseControllerAndroidMarket::Start() failed - error: " + result;

                                try
                                {
                                    // Exceptions from dispose are caught so the fields below are
                                    // still cleared and the error is still reported.
                                    helper.dispose();
                                }
                                catch (Exception e)
                                {
                                    b_2.w("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::Stop() mHelper.dispose() caused an exception: " + e.getMessage());
                                }
                                helper = null;
                                inventory = null;

                                MurlJniBridge.AppStoreError(view.o, "Could not connect to App-Store: " + result.message);
                                return;
                            }

                            // helper is null here if dispose ran before setup finished.
                            if (helper == null)
                                return;

                            // IAB is fully set up. Now, let's get an inventory of stuff we own.
                            queryInventoryAsync(self, true, owner.registeredProducts, inventoryListener);
                        }
                    }
                });
            }

            return true;
        }

        /**
         * Returns false and changes nothing if this session is no longer current; otherwise
         * disposes any helper, clears helper, inventory and helperReady, and returns true, also
         * when there was no helper.
         */
        public boolean dispose()
        {
            synchronized(owner)
            {
                if (owner.session!=self)
                    return false;

                if (helper != null)
                {
                    try
                    {
                        helper.dispose();
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                    helper = null;
                    inventory = null;
                    helperReady = false;
                }

                return true;
            }
        }

        /**
         * Starts the Play purchase flow with request code 42, the code onActivityResult matches.
         * Returns false, and lookupId then clears its pending request, when the session is stale,
         * has no helper, another async operation runs, or the sku is already among the owned
         * purchases in the inventory.
         */
        public boolean launchPurchase(final PurchaseRequest purchaseRequest)
        {
            synchronized(owner)
            {
                if (owner.session!=self)
                    return false;

                if (helper==null)
                    return false;

                if (helper.isAsyncInProgress())
                    return false;

                // refuse a possible double purchase
                if (inventory!=null && inventory.purchaseMap.containsKey(purchaseRequest.sku))
                    return false;

                // Stored before launching so purchaseListener can fall back to this sku and check
                // the payload.
                currentSku = purchaseRequest.sku;
                payload = purchaseRequest.payload;

                try
                {
                    helper.launchPurchaseFlow(owner.platform.b, purchaseRequest.sku, "inapp", null, 42, purchaseListener, purchaseRequest.payload);
                }
                catch (BillingHelper.AsyncInProgressException e)
                {
                    return false;
                }

                return true;
            }
        }

        /**
         * Passes the result to the helper once setup is ready; before that the request and its
         * result are queued and replayed by inventoryListener after the first inventory report.
         * Results with null data, and any result arriving while one is already queued, are
         * dropped.
         */
        public void handleActivityResult(final PurchaseRequest purchaseRequest, int resultCode, Intent resultData)
        {
            synchronized(owner)
            {
                if (owner.session != self)
                    return;

                if (helper == null) {
                    return;
                }

                if (purchaseRequest == null) {
                    return;
                }

                if (resultData == null) {
                    return;
                }

                // multiple call handling
                if (queuedRequest!=null) {
                    return;
                }

                // Taken from the request so purchaseListener checks the payload of this very
                // purchase.
                currentSku = purchaseRequest.sku;
                payload = purchaseRequest.payload;

                if (helperReady) {
                    helper.handleActivityResult(resultCode, resultData, purchaseListener);
                }
                else {
                    queuedRequest = purchaseRequest;
                    queuedRequest.resultCode = resultCode;
                    queuedRequest.resultData = resultData;
                }
            }
        }

        /**
         * Saves the purchase's receipt through storeReceipt before consuming it, so the receipt
         * outlives the store's record; the consume result goes to ownedListener. Returns false
         * when the session is stale, no helper or inventory exists, the product is not owned in
         * the inventory, or another async operation runs; true means only that the consumption was
         * requested.
         */
        public boolean recordAndConsume(String product)
        {
            synchronized(owner)
            {
                if (owner.session!=self)
                    return false;

                if (helper==null || inventory==null)
                    return false;

                final Purchase purchase = inventory.purchaseMap.get(product);
                if (purchase==null)
                    return false;

                if (helper.isAsyncInProgress())
                    return false;

                owner.storeReceipt(purchase);
                currentSku = purchase.sku;
                consumeOwnedAsync(purchase);

                return true;
            }
        }

        /**
         * Same checks as recordAndConsume, but no receipt is stored and the result goes to
         * consumeListener.
         */
        public boolean consumeStored(String product)
        {
            synchronized(owner)
            {
                if (owner.session!=self)
                    return false;

                if (helper==null || inventory==null)
                    return false;

                final Purchase purchase = inventory.purchaseMap.get(product);
                if (purchase==null)
                    return false;

                if (helper.isAsyncInProgress())
                    return false;

                currentSku = purchase.sku;
                consumeAsync(purchase);

                return true;
            }
        }

        // consumes a purchase on the UI thread; the result goes to consumeListener
        private void consumeAsync(final Purchase purchase)
        {
            synchronized(owner)
            {
                if (owner.session!=self)
                    return;

                if (helper == null)
                    return;

                // The helper's consume is started on the main thread; from any other thread it is
                // posted with runOnUiThread on platform.b and runs later, after this lock is
                // released.
                if (Looper.myLooper() != Looper.getMainLooper())
                {
                    owner.platform.b.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                helper.consumeAsync(purchase, consumeListener);
                            }
                            catch (BillingHelper.AsyncInProgressException e)
                            {
                                b_2.w("Murl [Store]", "IabAsyncInProgressException: " + e.getMessage());
                            }
                        }
                    });
                }
                else
                {
                    try
                    {
                        helper.consumeAsync(purchase, consumeListener);
                    }
                    catch (BillingHelper.AsyncInProgressException e)
                    {
                        b_2.w("Murl [Store]", "IabAsyncInProgressException: " + e.getMessage());
                    }
                }
            }
        }

        // consumes a purchase whose receipt was stored; the result goes to ownedListener
        private void consumeOwnedAsync(final Purchase purchase)
        {
            synchronized(owner)
            {
                if (owner.session!=self)
                    return;

                if (helper == null) {
                    return;
                }

                // Same thread handling as consumeAsync; only the listener differs.
                if (Looper.myLooper() != Looper.getMainLooper())
                {
                    owner.platform.b.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                helper.consumeAsync(purchase, ownedListener);
                            }
                            catch (BillingHelper.AsyncInProgressException e)
                            {
                                b_2.w("Murl [Store]", "IabAsyncInProgressException: " + e.getMessage());
                            }
                        }
                    });
                }
                else
                {
                    try
                    {
                        helper.consumeAsync(purchase, ownedListener);
                    }
                    catch (BillingHelper.AsyncInProgressException e)
                    {
                        b_2.w("Murl [Store]", "IabAsyncInProgressException: " + e.getMessage());
                    }
                }
            }
        }

        // queries the inventory on the UI thread while the session is still the active one
        public static void queryInventoryAsync(PurchaseSession session, boolean reportResult, List products, BillingHelper.QueryInventoryFinishedListener listener)
        {
            // Starts a query only while the session is current and has a helper, otherwise the
            // call does nothing. Off the main thread a SessionTask carries the arguments to the UI
            // thread.
            synchronized(session.owner)
            {
                if (session.outer().session == session && session.helper != null)
                {
                    if (Looper.myLooper() == Looper.getMainLooper())
                    {
                        try
                        {
                            session.helper.queryInventoryAsync(reportResult, products, null, listener);
                        }
                        catch (BillingHelper.AsyncInProgressException e)
                        {
                            b_2.w("Murl [Store]", "IabAsyncInProgressException: " + e.getMessage());
                        }
                    }
                    else
                    {
                        session.outer().platform.b.runOnUiThread(new SessionTask(session, reportResult, products, listener));
                    }
                }
            }
        }

        /**
         * Ends a purchase flow: a failure is mapped to a status for AppStoreProductUpdateStatus
         * and followed by an inventory refresh; a missing purchase or a payload mismatch gets
         * status 7; an accepted purchase is parked in pendingPurchase and reported by
         * restoreListener after the refresh.
         */
        public BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(BillingResult result, Purchase info)
            {
                synchronized(owner)
                {
                    if (owner.session!=self)
                       return;

                    if (helper == null)
                        return;

                    // The helper's Purchase names the sku when present; otherwise the sku stored
                    // at launch is used.
                    String sku = currentSku;
                    if (info != null)
                        sku = info.sku;

                    if (result.isFailure())
                    {
                        String errorStatus = "MurlInAppV3PurchaseControllerAndroidMarket::onIabPurchaseFinished(): ... failed - cancel: " + result;

                        // Responses 2 to 6 give status 7, response 7 gives 2, response 8 gives 6,
                        // and any other failure, such as 1 or a negative code, gives 3.
                        switch (result.response)
                        {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 7);
                                break;
                            case 7:
                                MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 2);
                                break;
                            case 8:
                                MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 6);
                                break;
                            default:
                                MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 3);
                                break;
                        }

                        // Check for items we own.
                        queryInventoryAsync(self, true, null, restoreListener);
                        return;
                    }

                    if (info == null)
                    {
                        MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 7);
                        return;
                    }

                    // verify the developer payload
                    if (!payload.equals(info.developerPayload))
                    {
                        MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 7);
                        return;
                    }

                    // No status is sent here for an accepted purchase; restoreListener sends it
                    // when the refresh below completes.
                    pendingPurchase = info;

                    // Check for items we own.
                    queryInventoryAsync(self, true, null, restoreListener);
                }
            }
        };

        /**
         * Ends consumptions started by recordAndConsume: on success the sku leaves the cached
         * inventory and status 5 is sent, otherwise 6; in both cases the owned items are queried
         * again through restoreListener.
         */
        public BillingHelper.ConsumeFinishedListener ownedListener = new BillingHelper.ConsumeFinishedListener()
        {
            @Override
            public void onConsumeFinished(Purchase info, BillingResult result)
            {
                synchronized(owner)
                {
                    if (owner.session!=self)
                        return;

                    if (helper == null)
                        return;

                    String sku = currentSku;
                    if (info != null)
                        sku = info.sku;

                    if (result.isSuccess())
                    {
                        Inventory inv = inventory;
                        if (inv.purchaseMap.containsKey(sku))
                            inv.purchaseMap.remove(sku);

                        MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 5);
                    }
                    else
                        MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 6);

                    // Check for items we own.
                    queryInventoryAsync(self, true, null, restoreListener);
                }
            }
        };

        /**
         * Ends consumptions started by consumeStored: status 0 after removing the sku from the
         * cached inventory on success, 6 on failure; no inventory refresh follows.
         */
        public BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener()
        {
            @Override
            public void onConsumeFinished(Purchase info, BillingResult result)
            {
                synchronized(owner)
                {
                    if (owner.session!=self)
                        return;

                    if (helper == null)
                        return;

                    String sku = currentSku;
                    if (info != null)
                        sku = info.sku;

                    if (result.isSuccess())
                    {
                        Inventory inv = inventory;
                        if (inv.purchaseMap.containsKey(sku))
                            inv.purchaseMap.remove(sku);

                        MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 0);
                    }
                    else
                        MurlJniBridge.AppStoreProductUpdateStatus(view.o, sku, 6);
                }
            }
        };

        /**
         * Completes a connection: a failed query reports AppStoreError and returns with
         * helperReady still false. On success the inventory is stored and each registered product
         * is reported with price, status and any receipt, or as invalid when the store has no
         * details for it; then a queued activity result is replayed, AppStoreConnected is sent and
         * helperReady is set.
         */
        public BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inv)
            {
                synchronized(owner)
                {
                    if (owner.session!=self)
                        return;

                    if (helper == null)
                        return;

                    if (result.isFailure())
                    {
                        String errorStatus = "Failed to query inventory: " + result;
                    }
                    else
                        inventory = inv;

                    if (result.isFailure())
                    {
                        MurlJniBridge.AppStoreError(view.o, "Could not update Inventory: " + result.message);
                        return;
                    }

                    for (String productId : registeredProducts)
                    {
                        // Only products with sku details are sent as updates; the others go to
                        // AppStoreProductInvalid.
                        SkuDetails productDetails = inventory.skuMap.get(productId);
                        if (productDetails != null)
                        {
                            String localeString = productDetails.price;
                            String priceString;

                            String priceMicros = productDetails.priceMicros;
                            // priceMicros is the price in millionths, e.g. "1990000" becomes 1.99
                            // and the string "1.99".
                            if (!priceMicros.isEmpty())
                            {
                                Double price = Double.valueOf(priceMicros);
                                price = price/1000000;

                                priceString = price.toString();
                            }
                            else
                            {
                                // Without micros the localized price is parsed as currency of the
                                // default locale; if that throws, everything but digits, dots and
                                // commas is stripped and commas become dots, e.g. "€1,99" gives
                                // "1.99".
                                try
                                {
                                    NumberFormat nf = NumberFormat.getCurrencyInstance();
                                    Double price = nf.parse(localeString).doubleValue();
                                    priceString = price.toString();
                                }
                                catch (Exception e)
                                {
                                    priceString = localeString.replaceAll("[^\\d.,]+", "");
                                    priceString = priceString.replaceAll(",", "\\.");
                                }
                            }

                            // Status stays 1 when the store lists a purchase while an activity
                            // result is queued.
                            int status = 1;
                            byte[] receiptData = null;
                            byte[] sig = null;

                            final Purchase purchase = inventory.getPurchase(productId);
                            if (purchase!=null)
                            {
                                if (queuedRequest==null)
                                {
                                    // Purchase state 0 gives status 2, state 1 gives 3, and any
                                    // other state 0.
                                    switch (purchase.purchaseState)
                                    {
                                        case 0:
                                            status = 2;
                                            break;
                                        case 1:
                                            status = 3;
                                            break;
                                        default:
                                            status = 0;
                                            break;
                                    }
                                }

                                // The store still lists the purchase, so its locally stored
                                // receipt copy is reset.
                                receiptData = purchase.receiptData.getBytes();
                                sig = purchase.signature.getBytes();

                                // clear the locally stored receipt
                                resetProduct(productId);
                            }
                            else if (hasValidReceipt(productId))
                            {
                                // The store lists no purchase but a device-bound receipt digest
                                // matches, so the stored receipt and signature are sent with
                                // status 5.
                                String product_pending = pendingKey(productId)+"Receipt";

                                String receiptDataString = null;
                                if (platform.d(product_pending)!=0)
                                    receiptDataString = platform.c(product_pending);

                                receiptData = receiptDataString.getBytes();

                                product_pending = pendingKey(productId)+"Signature";

                                String signatureDataString = null;
                                if (platform.d(product_pending)!=0)
                                    signatureDataString = platform.c(product_pending);

                                sig = signatureDataString.getBytes();

                                status = 5;
                            }
                            else
                            {
                                // Neither owned nor stored: status 0 and no receipt.
                                status = 0;
                            }

                            MurlJniBridge.AppStoreProductUpdate(view.o, productId, productDetails.type, productDetails.category, priceString, localeString, productDetails.description, status, receiptData, sig);
                        }
                        else
                            MurlJniBridge.AppStoreProductInvalid(view.o, productId);
                    }

                    // A result that arrived before setup was ready is handled now, with the
                    // inventory in place, and cleared so later results go straight to the helper.
                    if (queuedRequest != null)
                    {
                        helper.handleActivityResult(queuedRequest.resultCode, queuedRequest.resultData, purchaseListener);
                        queuedRequest = null;
                    }

                    MurlJniBridge.AppStoreConnected(view.o);

                    helperReady = true;
                }
            }
        };

        /**
         * Refreshes the cached inventory after a purchase or consumption, keeping the old one when
         * the query fails, then reports pendingPurchase if set: state 0 sends status 2 with
         * receipt and signature bytes, any other state sends status 3.
         */
        public BillingHelper.QueryInventoryFinishedListener restoreListener = new BillingHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inv)
            {
                synchronized(owner)
                {
                    if (owner.session!=self)
                        return;

                    if (helper == null)
                        return;

                    if (result.isFailure())
                    {
                        String errorStatus = "Failed to query inventory: " + result;
                    }
                    else
                        inventory = inv;

                    if (pendingPurchase != null)
                    {
                        if (pendingPurchase.purchaseState != 0)
                            MurlJniBridge.AppStoreProductUpdateStatus(outer().view.o, pendingPurchase.sku, 3);
                        else
                            MurlJniBridge.AppStoreProductUpdateStatusReceipt(outer().view.o, pendingPurchase.sku, 2, pendingPurchase.receiptData.getBytes(), pendingPurchase.signature.getBytes());

                        pendingPurchase = null;
                    }
                }
            }
        };
    }

    /**
     * Forwards only results with request code 42 while a session and a pending request exist;
     * clearing the pending request lets lookupId start another purchase.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        synchronized(this)
        {
            if (session!=null && pendingRequest!=null && 42==requestCode)
            {
                session.handleActivityResult(pendingRequest, resultCode, data);
                pendingRequest = null;
            }
        }
    }

    /**
     * The consumption result arrives later through consumeListener.
     */
    @Override
    public int findAssetIndex(String product)
    {
        synchronized(this)
        {
            if (session != null)
            {
                // consume the purchase; 0 on failure, 1 once the consumption was started
                if (!session.consumeStored(product))
                    return 0;

                return 1;
            }
        }
        return 0;
    }

    /**
     * The consumption result arrives later through ownedListener, which is followed by an
     * inventory refresh.
     */
    @Override
    public int findResourceIndex(String product)
    {
        synchronized(this)
        {
            if (session != null)
            {
                // store the receipt ("consume pending" state) and consume the purchase;
                // 0 on failure, 1 once the consumption was started
                if (!session.recordAndConsume(product))
                    return 0;

                return 1;
            }
        }
        return 0;
    }

    /**
     * Starts a purchase for the product id and returns 1, or 0 without a session or while another
     * request waits for its activity result. The payload is the ANDROID_ID followed by the
     * millisecond clock, which purchaseListener compares with the returned developer payload.
     */
    @Override
    public int lookupId(String identifier)
    {
        synchronized(this)
        {
            if (session!=null)
            {
                if (pendingRequest!=null)
                    return 0;

                String requestId = androidId + System.currentTimeMillis();

                pendingRequest = new PurchaseRequest(identifier, "inapp", requestId, 42);

                if (!session.launchPurchase(pendingRequest))
                {
                    // Cleared on failure so the next call is not refused.
                    pendingRequest = null;
                    return 0;
                }

                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Resets the product's stored receipt and returns resetProduct's result: 0 if platform.d gave
     * 0 for its key, 1 otherwise.
     */
    @Override
    public int findPermissionIndex(String product)
    {
        synchronized(this)
        {
            return resetProduct(product);
        }
    }
}
