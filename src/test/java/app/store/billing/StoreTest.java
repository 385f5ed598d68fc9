/*
 * Tests the store's JNI entries on Robolectric: each test builds the main activity, takes the
 * native handle from its GL view and calls MurlJniBridge as the engine would, against
 * PlayBillingService installed by register(). NativeEngine records every call the Java side makes
 * into the engine; store() turns the AppStore ones into "Name arg, arg" lines, and the mark field
 * hides lines already checked, which connect() and buy() advance after asserting. until() pumps
 * the main looper because the billing library answers from its own threads. The numbers in those
 * lines are the engine values, such as 2 for purchased, 3 for cancelled, 5 for consume pending.
 */
package app.store.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import at.ixrelix.murl.MurlJniBridge;

import com.android.billingclient.api.ProxyBillingActivity;
import com.ixtevex.spw.SlotsPharaohsWay;

import engine.NativeEngine;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vending.PlayBillingService;

/**
 * The store's jobs, each from its JNI entry, against the Play Store stand-in (unpaid unless a
 * test makes a product owned). What reaches the engine is read from the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  ActivityController<SlotsPharaohsWay> app;
  /**
   * The native handle that every bridge call takes first; store() leaves it out by starting at
   * argument 1.
   */
  long h;
  PlayBillingService play;

  @Before
  public void setUp() throws Exception {
    // Reset before the activity is built, so only this test's calls are recorded.
    NativeEngine.reset();
    app = Robolectric.buildActivity(SlotsPharaohsWay.class).setup();
    h = app.get().m_murlPlatform.glView.nativeHandle;
  }

  @After
  public void tearDown() {
    app.pause().stop().destroy();
  }

  /**
   * Product lines up to the state; tests append the state, receipt and signature. The price 990000
   * registered below is expected back as 0.99 and €0.99.
   */
  static final String COINS100 = "AppStoreProductUpdate coins100, 100 Coins, A bag of coins, 0.99, €0.99, EUR, ";
  static final String COINS500 = "AppStoreProductUpdate coins500, 500 Coins, A chest of coins, 3.49, €3.49, EUR, ";
  int mark;

  /** The store's calls to the engine since the last connect, without the handle: "Name arg, arg". */
  List<String> store() {
    List<String> out = new ArrayList<>();
    for (NativeEngine.Call call : NativeEngine.calls()) {
      // Calls into the engine that are not store calls are skipped.
      if (!call.name.startsWith("AppStore"))
        continue;
      StringBuilder s = new StringBuilder(call.name);
      for (int i = 1; i < call.args.length; i++)
        s.append(i == 1 ? " " : ", ").append(call.args[i] instanceof byte[] ? new String((byte[]) call.args[i]) : call.args[i]);
      out.add(s.toString());
    }
    // mark counts the store lines already checked; it must not pass the list's size, or subList
    // throws.
    return out.subList(mark, out.size());
  }

  /** Runs the main looper (the library answers from its own threads) until the condition holds. */
  void until(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of idling plus 10 ms sleep, about 5 s, before the test fails with the
    // calls the engine got.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean())
        return;
      Thread.sleep(10);
    }
    fail("engine got " + store());
  }

  void until(String name, int n) throws InterruptedException {
    until(() -> NativeEngine.calls(name).size() >= n);
  }

  /** Makes a JNI call on the engine's own thread (not the main thread), as the engine does. */
  static <T> T engine(Callable<T> call) throws Exception {
    // get() blocks until the call returns on the new thread and rethrows its exception wrapped in
    // an ExecutionException.
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task, "engine").start();
    return task.get();
  }

  /** Connects (products registered before): what the connect reported; later calls are marked off. */
  List<String> connect() throws Exception {
    // mark is set to the number of store calls so far, so only what this connect reports is
    // returned.
    mark = NativeEngine.calls().stream().filter(c -> c.name.startsWith("AppStore")).mapToInt(c -> 1).sum();
    // A connect adds two status calls, 1 then 2; e.g. with none before, it waits for two, the
    // second carrying 2.
    int connected = NativeEngine.calls("AppStoreUpdateStatus").size() + 2;
    assertEquals(1, MurlJniBridge.ConnectToAppStore(h));
    until(() -> NativeEngine.calls("AppStoreUpdateStatus").size() == connected
        && (int) NativeEngine.calls("AppStoreUpdateStatus").get(connected - 1).args[1] == 2);
    List<String> got = new ArrayList<>(store());
    mark += got.size();
    return got;
  }

  /** The stand-in sells two products; those and an unknown one are registered. */
  void register() throws Exception {
    play = PlayBillingService.install().product("coins100", "100 Coins", "A bag of coins", 990000, "EUR")
        .product("coins500", "500 Coins", "A chest of coins", 3490000, "EUR");
    for (String id : Arrays.asList("coins100", "coins500", "gems"))
      MurlJniBridge.RegisterAppStoreProduct(h, id);
  }

  /** The engine buys id: the library opens ProxyBillingActivity, the Play Store's screen answers. */
  void purchase(String id, boolean pay) throws Exception {
    // The purchase is started on an engine thread and must return 1.
    assertEquals(1, (int) engine(() -> MurlJniBridge.PurchaseAppStoreProduct(h, id)));
    shadowOf(Looper.getMainLooper()).idle();
    // The library must have started ProxyBillingActivity; building it from that intent lets
    // play.answer reply as the store's screen.
    Intent proxy = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(ProxyBillingActivity.class.getName(), proxy.getComponent().getClassName());
    if (pay)
      play.own(id);
    play.answer(Robolectric.buildActivity(ProxyBillingActivity.class, proxy).setup().get());
  }

  /** Bought and paid: reported with receipt and signature, then acknowledged at the store. */
  String buy(String id) throws Exception {
    purchase(id, true);
    // Taken before acknowledgement, since the engine must get the receipt as paid, not the
    // acknowledged one.
    String receipt = play.owned.get(id).toString();  // as paid: not yet acknowledged
    until(() -> play.owned.get(id).optBoolean("acknowledged"));
    // State 2 is purchased; the signature is the receipt's token signed.
    assertEquals(List.of("AppStoreProductUpdateStatusReceipt " + id + ", 2, " + receipt + ", signed:token-" + id), store());
    // Skips the receipt line just checked.
    mark += 1;
    return receipt;
  }

  @Test
  public void connectReportsProductsThenConnected() throws Exception {
    register();
    List<String> got = connect();
    // Connecting comes first and connected last; the three product lines between arrive in no
    // fixed order, hence the set.
    assertEquals(List.of("AppStoreUpdateStatus 1, null", "AppStoreUpdateStatus 2, null"), List.of(got.get(0), got.get(4)));
    // "0, null, null": not purchased, with no receipt or signature; gems is not sold, so it is
    // reported invalid.
    assertEquals(Set.of("AppStoreProductInvalid gems", COINS100 + "0, null, null", COINS500 + "0, null, null"),
        new HashSet<>(got.subList(1, 4)));
    assertEquals(5, got.size());
  }

  @Test
  public void purchaseUnpaidIsCancelled() throws Exception {
    register();
    connect();
    purchase("coins100", false);
    until("AppStoreProductUpdateStatus", 1);
    // 3 is cancelled, and nothing was paid, so nothing is owned.
    assertEquals(List.of("AppStoreProductUpdateStatus coins100, 3"), store());
    assertTrue(play.owned.isEmpty());
  }

  @Test
  public void purchasePaidSendsReceiptAndIsAcknowledged() throws Exception {
    register();
    connect();
    buy("coins100");
    assertTrue(play.owned.get("coins100").getBoolean("acknowledged"));
  }

  @Test
  public void consumeKeepsReceiptUntilConfirmed() throws Exception {
    register();
    connect();
    String receipt = buy("coins100");
    assertEquals(1, MurlJniBridge.ConsumeAppStoreProduct(h, "coins100"));
    // The pending marker is the upper-case hex MD5 of the product id followed by the device's
    // unique id.
    String md5 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(
        ("coins100" + app.get().m_murlPlatform.configuration.mUniqueDeviceId).getBytes()));
    assertEquals(md5, MurlJniBridge.GetPreferenceValue(h, "coins100consumePending"));
    assertEquals(receipt, MurlJniBridge.GetPreferenceValue(h, "coins100consumePendingReceipt"));
    assertEquals("signed:token-coins100", MurlJniBridge.GetPreferenceValue(h, "coins100consumePendingSignature"));
    // Consuming reports nothing at once; the report comes after 2 s of looper time, as state 5.
    assertEquals(List.of(), store());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    until("AppStoreProductUpdateStatus", 1);
    assertEquals(List.of("AppStoreProductUpdateStatus coins100, 5"), store());
    assertTrue(play.owned.isEmpty());
    // Confirming clears the pending entries; a second confirm finds nothing and returns 0.
    assertEquals(1, MurlJniBridge.ConfirmConsumedAppStoreProduct(h, "coins100"));
    assertEquals(0, MurlJniBridge.PreferenceExists(h, "coins100consumePending"));
    assertEquals(0, MurlJniBridge.PreferenceExists(h, "coins100consumePendingReceipt"));
    assertEquals(0, MurlJniBridge.ConfirmConsumedAppStoreProduct(h, "coins100"));
  }

  @Test
  public void cancelFinishesThePurchase() throws Exception {
    register();
    connect();
    buy("coins100");
    // Cancelling a bought product finishes it: reported 0 and no longer owned; coins500 was never
    // bought, so it gets 0 and error 4273.
    assertEquals(1, MurlJniBridge.CancelAppStoreProduct(h, "coins100"));
    until("AppStoreProductUpdateStatus", 1);
    assertEquals(0, MurlJniBridge.CancelAppStoreProduct(h, "coins500"));
    assertEquals(List.of("AppStoreProductUpdateStatus coins100, 0", "AppStoreProductPurchaseError coins500, "
        + "FinishPurchase: errorCode = 4273, errorMessage = No purchase info for sku."), store());
    assertTrue(play.owned.isEmpty());
  }

  @Test
  public void restoreReportsOwnedAndPendingConsumeOnConnect() throws Exception {
    register();
    // Owned before connecting, so the connect must report both products as restored.
    play.own("coins100");
    play.own("coins500");
    connect();
    // The consume is left unfinished and the store disconnected; restoring while disconnected
    // reports only status 0.
    assertEquals(1, MurlJniBridge.ConsumeAppStoreProduct(h, "coins500"));  // the app stops before it is consumed
    assertEquals(1, MurlJniBridge.DisconnectFromAppStore(h));
    assertEquals(1, MurlJniBridge.RestoreAppStoreTransactions(h));
    assertEquals(List.of("AppStoreUpdateStatus 0, null"), store());
    List<String> got = connect();
    String coins100 = play.owned.get("coins100") + ", signed:token-coins100";
    String coins500 = play.owned.get("coins500") + ", signed:token-coins500";
    assertEquals(List.of("AppStoreUpdateStatus 1, null", "AppStoreUpdateStatus 2, null"), List.of(got.get(0), got.get(4)));
    // coins100 comes back as 2 with its receipt; coins500 as 5, its consume still pending.
    assertEquals(Set.of("AppStoreProductInvalid gems", COINS100 + "2, " + coins100, COINS500 + "5, " + coins500),
        new HashSet<>(got.subList(1, 4)));
    // An owned product's purchase is reported at once with its receipt, with no wait needed.
    assertEquals(1, MurlJniBridge.PurchaseAppStoreProduct(h, "coins100"));  // owned: its purchase again
    assertEquals(List.of("AppStoreProductUpdateStatusReceipt coins100, 2, " + coins100), store());
  }

  @Test
  public void canPurchaseAndDisconnect() throws Exception {
    register();
    assertEquals(1, MurlJniBridge.CanPurchaseAppStoreProducts(h));
    connect();
    assertEquals(1, MurlJniBridge.DisconnectFromAppStore(h));
    // A second disconnect still returns 1 but adds no second status 0.
    assertEquals(1, MurlJniBridge.DisconnectFromAppStore(h));
    assertEquals(List.of("AppStoreUpdateStatus 0, null"), store());
  }

  @Test
  public void serviceDroppedReconnects() throws Exception {
    register();
    connect();
    // The list is copied so the loop does not run over the shadow's bound list while callbacks may
    // change it.
    for (ServiceConnection c : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()))
      c.onServiceDisconnected(PlayBillingService.SERVICE);  // the system: the Play Store's process died
    // The store reconnects by itself: the error 4271, status 0 with that message, status 1, the
    // three products, then status 2, seven lines in all.
    until(() -> store().contains("AppStoreUpdateStatus 2, null"));
    List<String> got = store();
    String dropped = "OnBillingServiceDisconnected: errorCode = 4271, errorMessage = onBillingServiceDisconnected";
    assertEquals(List.of("AppStoreError " + dropped, "AppStoreUpdateStatus 0, " + dropped, "AppStoreUpdateStatus 1, null"),
        got.subList(0, 3));
    assertEquals(Set.of("AppStoreProductInvalid gems", COINS100 + "0, null, null", COINS500 + "0, null, null"),
        new HashSet<>(got.subList(3, 6)));
    assertEquals(7, got.size());
  }

  @Test
  public void purchaseBeforeConnectAndUnknownProductFail() throws Exception {
    register();
    // Before connecting the purchase returns 0 with error 4271; after it, the unknown gems returns
    // 1 but reports 4272.
    assertEquals(0, MurlJniBridge.PurchaseAppStoreProduct(h, "coins100"));
    assertEquals(List.of("AppStoreProductPurchaseError coins100, PurchaseProduct: errorCode = 4271, errorMessage = No connection"), store());
    connect();
    assertEquals(1, MurlJniBridge.PurchaseAppStoreProduct(h, "gems"));
    assertEquals(List.of("AppStoreProductPurchaseError gems, DoPurchaseProduct: errorCode = 4272, errorMessage = Not fetched sku details."), store());
  }

  @Test
  public void serviceUnavailableGivesStoreError() throws Exception {
    // No PlayBillingService is installed yet, so setup must fail with code 3 and leave
    // connectionState at 0.
    MurlJniBridge.RegisterAppStoreProduct(h, "coins100");
    assertEquals(1, MurlJniBridge.ConnectToAppStore(h));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(store().contains("AppStoreError OnBillingSetupFinished: errorCode = 3, errorMessage = Billing service unavailable on device."));
    assertEquals(0, ((PlayStore) app.get().m_murlPlatform.appStore).connectionState);
    // Installing the service now lets a second connect succeed and report coins100 as not
    // purchased.
    register();  // the Play Store is there now: connecting again works
    assertTrue(connect().contains(COINS100 + "0, null, null"));
  }
}
