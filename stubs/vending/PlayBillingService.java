package vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Google Play Store app (package com.android.vending): its in-app billing service,
 * which billing 4.0.0 finds and binds through the action
 * com.android.vending.billing.InAppBillingService.BIND, and its purchase screen, which the
 * library's ProxyBillingActivity starts for a result. The service is the AIDL interface
 * com.android.vending.billing.IInAppBillingService as the billing AAR ships it (shrunk to
 * play_billing.zzd; the AAR's Stub zzc is left without a constructor, so this Binder attaches
 * itself under the interface's descriptor, as a Stub does). It is made available through
 * Robolectric's package manager (the service resolves) and application (binding gives this
 * Binder).
 *
 * It knows the products a run gives it ({@link #product}), reports none owned, and answers a
 * purchase as not paid (the user cancelled) unless the test's own call {@link #own} made that
 * product owned. It consumes and acknowledges owned products only. Nothing else.
 */
public final class PlayBillingService extends Binder implements zzd {
  public static final ComponentName SERVICE = new ComponentName("com.android.vending",
      "com.android.vending.billing.InAppBillingService");
  static final String BUY_SCREEN = "com.android.vending.billing.PurchaseActivity";

  /** Product id to its SkuDetails JSON, and to its purchase JSON while owned. */
  public final Map<String, JSONObject> products = new LinkedHashMap<>();
  public final Map<String, JSONObject> owned = new LinkedHashMap<>();

  private PlayBillingService() {
    attachInterface(this, "com.android.vending.billing.IInAppBillingService");
  }

  /** Installs the Play Store's billing service where the app looks for it, and returns it. */
  public static PlayBillingService install() {
    Application app = RuntimeEnvironment.getApplication();
    PlayBillingService service = new PlayBillingService();
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
    shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE,
        new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
    return service;
  }

  /** A product the store sells: id, title, description, price (micros) and currency. */
  public synchronized PlayBillingService product(String id, String title, String description,
      long priceMicros, String currency) throws JSONException {
    String price = Currency.getInstance(currency).getSymbol(Locale.US)
        + String.format(Locale.US, "%.2f", priceMicros / 1e6);
    products.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("title", title)
        .put("description", description).put("price", price).put("price_amount_micros", priceMicros)
        .put("price_currency_code", currency).put("skuDetailsToken", "details-" + id));
    return this;
  }

  /** The test's own call: the user has paid for the product, which is now owned (unacknowledged). */
  public synchronized JSONObject own(String id) throws JSONException {
    JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + id)
        .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
        .put("productId", id).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
        .put("purchaseToken", "token-" + id).put("quantity", 1).put("acknowledged", false);
    owned.put(id, purchase);
    return purchase;
  }

  /** The signature the store sends with a purchase (the stand-in can't sign). */
  public static String signature(JSONObject purchase) {
    return "signed:" + purchase.optString("purchaseToken");
  }

  /**
   * The Play Store's purchase screen answering the ProxyBillingActivity that started it: the
   * purchase if the product is owned, else the user cancelled.
   */
  public synchronized void answer(Activity proxy) {
    PendingIntent buy = proxy.getIntent().getParcelableExtra("BUY_INTENT");
    String id = shadowOf(buy).getSavedIntent().getStringExtra("productId");
    Intent result = new Intent();
    JSONObject purchase = owned.get(id);
    if (purchase == null) {
      result.putExtra("RESPONSE_CODE", 1).putExtra("DEBUG_MESSAGE", "User canceled.");
    } else {
      result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
          .putExtra("INAPP_DATA_SIGNATURE", signature(purchase));
    }
    shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode,
        purchase == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
  }

  @Override public IBinder asBinder() { return this; }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  private String ownedByToken(String token) {
    for (Map.Entry<String, JSONObject> e : owned.entrySet())
      if (e.getValue().optString("purchaseToken").equals(token))
        return e.getKey();
    return null;
  }

  // isBillingSupported: in-app products only
  @Override public int zzb(int apiVersion, String packageName, String type) {
    return "inapp".equals(type) ? 0 : 3;
  }

  // isBillingSupportedExtraParams
  @Override public int zzc(int apiVersion, String packageName, String type, Bundle extras) {
    return zzb(apiVersion, packageName, type);
  }

  // getSkuDetails
  @Override public synchronized Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
    ArrayList<String> details = new ArrayList<>();
    for (String id : skus.getStringArrayList("ITEM_ID_LIST"))
      if (products.containsKey(id))
        details.add(products.get(id).toString());
    Bundle bundle = response(0);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  // getSkuDetailsExtraParams
  @Override public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
    return zzk(apiVersion, packageName, type, skus);
  }

  // getPurchases: the owned products
  @Override public synchronized Bundle zzi(int apiVersion, String packageName, String type, String continuation) {
    ArrayList<String> ids = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
    if ("inapp".equals(type)) {
      for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
        ids.add(e.getKey());
        data.add(e.getValue().toString());
        signatures.add(signature(e.getValue()));
      }
    }
    Bundle bundle = response(0);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return bundle;
  }

  // getPurchasesExtraParams
  @Override public Bundle zzj(int apiVersion, String packageName, String type, String continuation, Bundle extras) {
    return zzi(apiVersion, packageName, type, continuation);
  }

  // getBuyIntent: the purchase screen for a known product; 7 if it is already owned
  @Override public synchronized Bundle zzf(int apiVersion, String packageName, String id, String type, String payload) {
    if (!products.containsKey(id))
      return response(4);
    if (owned.containsKey(id))
      return response(7);
    Intent screen = new Intent().setClassName("com.android.vending", BUY_SCREEN).putExtra("productId", id);
    Bundle bundle = response(0);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
        screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    return bundle;
  }

  // getBuyIntentExtraParams
  @Override public Bundle zzg(int apiVersion, String packageName, String id, String type, String payload, Bundle extras) {
    return zzf(apiVersion, packageName, id, type, payload);
  }

  // consumePurchase: owned products only (8 = not owned)
  @Override public synchronized int zza(int apiVersion, String packageName, String token) {
    String id = ownedByToken(token);
    if (id == null)
      return 8;
    owned.remove(id);
    return 0;
  }

  // consumePurchaseExtraParams
  @Override public Bundle zze(int apiVersion, String packageName, String token, Bundle extras) {
    return response(zza(apiVersion, packageName, token));
  }

  // acknowledgePurchase: owned products only
  @Override public synchronized Bundle zzd(int apiVersion, String packageName, String token, Bundle extras) {
    String id = ownedByToken(token);
    if (id == null)
      return response(8);
    try {
      owned.get(id).put("acknowledged", true);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return response(0);
  }

  // getPurchaseHistory and getSubscriptionManagementIntent: not served
  @Override public Bundle zzh(int apiVersion, String packageName, String type, String continuation, Bundle extras) {
    return response(3);
  }

  @Override public Bundle zzm(int apiVersion, String packageName, String id, String type, Bundle extras) {
    return response(3);
  }
}
