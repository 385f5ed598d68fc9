/*
 * deliver runs one message through the receiver and then the service, both synchronously on the
 * test thread, and checks the wake lock is taken and then released; rows reads back what the
 * service left in SPWDB. The single test covers a message with a custom action, messages without
 * one or not in JSON, and the service's static disabled switch.
 */
package com.ixtevex.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The app's GCM handler: a GCM message broadcast reaches GcmBroadcastReceiver, which starts
 * GcmIntentService holding a wake lock; the service stores the message's custom action in SPWDB.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
  /**
   * Lists every row of the push table as actionid,validity; so an empty string means the table is
   * empty.
   */
  private static String rows(Context app) {
    SQLiteDatabase db = app.openOrCreateDatabase("SPWDB", Context.MODE_PRIVATE, null);
    StringBuilder found = new StringBuilder();
    try (Cursor cursor = db.rawQuery("SELECT actionid, validity FROM push", null)) {
      while (cursor.moveToNext())
        found.append(cursor.getInt(0)).append(',').append(cursor.getLong(1)).append(';');
    }
    db.close();
    return found.toString();
  }

  private static void deliver(Context app, String message) {
    Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123");
    if (message != null)
      gcm.putExtra("message", message);
    app.sendOrderedBroadcast(gcm, null);
    // The ordered broadcast reaches the receiver only once the main looper runs its queued work.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // The service is built and its intent handled on this thread; once handled, the wake lock the
    // receiver took must be released.
    Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    assertFalse("the wakeful intent is completed", lock.isHeld());
  }

  @Test
  public void messageWithCustomActionAddsItsRow() {
    Context app = RuntimeEnvironment.getApplication();
    long before = System.currentTimeMillis() / 1000;
    deliver(app, "{\"custom_action\":\"5\",\"custom_action_validity\":3600}");
    String[] row = rows(app).split("[,;]");
    assertEquals("5", row[0]);
    long validity = Long.parseLong(row[1]); // the action's end: seconds since 1970
    // Validity is the receive time plus 3600 s, so it must fall between the clock readings taken
    // before and after delivery, each plus 3600.
    assertTrue(row[1], validity >= before + 3600 && validity <= System.currentTimeMillis() / 1000 + 3600);
    deliver(app, "{\"alert\":\"no action\"}");
    // A message without custom_action, or one that is not JSON, leaves the table empty, so the
    // earlier row is gone as well.
    assertEquals("", rows(app));
    deliver(app, "not json");
    assertEquals("", rows(app));
    // While the static disabled flag is set the service stores nothing; it is reset before the
    // assertion so later tests start enabled.
    GcmIntentService.disabled = true;
    deliver(app, "{\"custom_action\":\"6\"}");
    GcmIntentService.disabled = false;
    assertEquals("", rows(app));
  }
}
