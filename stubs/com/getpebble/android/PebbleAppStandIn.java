package com.getpebble.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

import standins.QueryOnlyProvider;

/**
 * Stand-in for the Pebble phone app and the watch behind it, which are another program and a
 * device. It answers PebbleKit's state query (content://com.getpebble.android.provider/state and
 * its .basalt twin) from the state a run or a test sets, and builds the broadcasts the Pebble app
 * sends when the watch talks. It is not in the app's manifest: the start and the tests register it.
 */
public class PebbleAppStandIn extends QueryOnlyProvider {

	public static final String[] AUTHORITIES = { "com.getpebble.android.provider", "com.getpebble.android.provider.basalt" };

	public static boolean connected = true;
	public static int firmwareMajor = 3;
	public static int firmwareMinor = 9;

	/**
	 * One row in PebbleKit's column order: connected, app messages, data logging, firmware major,
	 * minor, point and tag.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { "connected", "app_messages", "data_logging", "major", "minor", "point", "tag" });
		c.addRow(new Object[] { connected ? 1 : 0, 1, 1, firmwareMajor, firmwareMinor, 0, "v" + firmwareMajor + "." + firmwareMinor });
		return c;
	}

	/**
	 * A message from a watch app, as the Pebble app broadcasts it.
	 */
	public static Intent fromWatch(UUID app, int transactionId, PebbleDictionary data) {
		return new Intent(Constants.INTENT_APP_RECEIVE).putExtra(Constants.APP_UUID, app)
				.putExtra(Constants.TRANSACTION_ID, transactionId).putExtra(Constants.MSG_DATA, data.toJsonString());
	}

	/**
	 * The watch's ACK (or NACK) of a message the app sent.
	 */
	public static Intent answer(boolean ack, int transactionId) {
		return new Intent(ack ? Constants.INTENT_APP_RECEIVE_ACK : Constants.INTENT_APP_RECEIVE_NACK).putExtra(Constants.TRANSACTION_ID, transactionId);
	}
}
