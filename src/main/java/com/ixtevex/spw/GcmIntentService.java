/*
 * Handles an incoming cloud message by parsing its JSON payload and storing any custom action,
 * with a validity time, in a local SQLite table named push that is rebuilt for each handled
 * message. The receiver's wakeful intent is completed at the end of onHandleIntent, after the
 * message has been processed or skipped.
 */
package com.ixtevex.spw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 * 
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Process-wide switch: while it is true, messages are neither parsed nor stored, but the
	 * wakeful intent is still completed.
	 */
	public static boolean disabled = false;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				if (!disabled) {
					try {
						String jsonText = extras.getString("message");

						JsonObject message = new JsonParser().parse(
								new StringReader(jsonText)).getAsJsonObject();

						SQLiteDatabase db = openOrCreateDatabase("SPWDB",
								Context.MODE_PRIVATE, null);

						// Dropping the table before creating it empties it, so after each handled
						// message it holds at most the one action from that message.
						db.execSQL("DROP TABLE IF EXISTS push");

						db.execSQL("CREATE TABLE IF NOT EXISTS push"
								+ "(actionid SMALLINT, validity BIGINT);");

						if (message.has("custom_action")) {
							String customAction = message.get(
									"custom_action").getAsString();
							// Stays 0 when the message has no custom_action_validity; otherwise it
							// becomes an absolute Unix time in seconds, e.g. a current time of
							// 1,000,000 s and a custom_action_validity of 3600 gives 1,003,600.
							long customActionValidity = 0;
							if (message.has("custom_action_validity")) {
								customActionValidity = (System
										.currentTimeMillis() / 1000)
										+ message.get(
												"custom_action_validity")
												.getAsLong();
							}
							db.execSQL("INSERT INTO push VALUES(?, ?);",
									new Object[] { customAction, customActionValidity });

							// DEBUG
							Cursor cursor = db.rawQuery(
									"SELECT actionid, validity FROM push", null);
							if (cursor.getCount() != 0) {
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									@SuppressWarnings("unused")
									String debugRow = Integer.toString(cursor
											.getInt(cursor
													.getColumnIndex("actionid")))
											+ ", "
											+ Integer.toString(cursor.getInt(cursor
													.getColumnIndex("validity")));
									cursor.moveToNext();
								}
							}
							cursor.close();
						}
						db.close();
					} catch (Exception e) {
						// Parsing, JSON type and database errors from the block above land here
						// and are only logged, so control still reaches the completion call below.
						Log.e("Murl",
								"SendNotification() exception: "
										+ e.getMessage());
					}
				}
				@SuppressWarnings("unused")
				String received = "Received: " + extras.toString();
			}
		}

		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

}
