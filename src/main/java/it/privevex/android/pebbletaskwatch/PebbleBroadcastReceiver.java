package it.privevex.android.pebbletaskwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;

import java.util.Calendar;

/**
 * Receives the Pebble phone app's broadcasts and hands each to PebbleCommunicator. A message from
 * the launcher watchface means it was opened on the watch: the watch app, or the chosen
 * third-party app, is started.
 */
public class PebbleBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Time of the last repeated launch, from the launcher watchface or from Tasker.
	 */
	public static Calendar lastMultiLaunch = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final int transactionId = intent.getIntExtra(Constants.TRANSACTION_ID, -1);
		if (Constants.INTENT_APP_RECEIVE.equals(action)) {
			final Object uuid = intent.getSerializableExtra(Constants.APP_UUID);
			if (Definitions.PEBBLE_APP_UUID.equals(uuid)) {
				PebbleCommunicator.messageReceived(context, intent);
			} else if (Definitions.PEBBLE_WATCHFACE_UUID.equals(uuid)) {
				PebbleKit.sendAckToPebble(context, transactionId);
				Settings.General.Android.load(context);
				final Context appContext = context.getApplicationContext();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						launchFromWatchFace(appContext);
					}
				}, Settings.General.Android.dummyFaceMinWaitSec * 1000L);
			}
		} else if (Constants.INTENT_APP_RECEIVE_ACK.equals(action)) {
			PebbleCommunicator.ackReceived(context, transactionId);
		} else if (Constants.INTENT_APP_RECEIVE_NACK.equals(action)) {
			PebbleCommunicator.nackReceived(context, transactionId);
		} else if (Constants.INTENT_PEBBLE_CONNECTED.equals(action)) {
			PebbleCommunicator.pebbleConnected(context);
		} else if (Constants.INTENT_PEBBLE_DISCONNECTED.equals(action)) {
			PebbleCommunicator.pebbleDisconnected(context);
		}
	}

	/**
	 * Whether a launch is to be repeated: only if no repeated launch happened in the last 5
	 * seconds. A repeated launch is recorded.
	 */
	static boolean multiLaunch() {
		Calendar now = Calendar.getInstance();
		boolean multiLaunch = lastMultiLaunch == null || now.getTimeInMillis() - lastMultiLaunch.getTimeInMillis() > 5000;
		if (multiLaunch) {
			lastMultiLaunch = now;
		}
		return multiLaunch;
	}

	protected static void launchFromWatchFace(Context context) {
		boolean multiLaunch = multiLaunch();
		Definitions.ThirdPartyApps.ThirdPartyApp app = Settings.General.Android.dummyfaceLaunchThirdPartyApp ? Settings.General.Android.dummyFaceAppToLaunch : null;
		for (int i = 0; i < (multiLaunch ? 10 : 1); i++) {
			if (app != null) {
				app.Start(context);
			} else {
				PebbleKit.startAppOnPebble(context, Definitions.PEBBLE_APP_UUID);
			}
		}
	}
}
