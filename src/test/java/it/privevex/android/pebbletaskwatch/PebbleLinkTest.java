/*
 * Checks the link to the watch through broadcasts. Messages from the watch app reach
 * PebbleCommunicator, which acks them, stores version reports, answers settings requests and runs
 * tasks on button presses. Its send queue keeps one message in flight and reacts to ack, nack,
 * timeout and disconnect, and the launcher watchface's message starts an app after a delay.
 * fromWatchApp and settingsRequest build what the watch would send and pass it to the receiver
 * with broadcast; results are read back from sent intents, preferences, notifications and toasts.
 */
package it.privevex.android.pebbletaskwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getpebble.android.PebbleAppStandIn;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PebbleLinkTest extends AppTest {

	/**
	 * Sends one int32 under the given key from the watch app, with transaction id 7.
	 */
	private void fromWatchApp(int key, int value) {
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(key, value);
		broadcast(PebbleAppStandIn.fromWatch(Definitions.PEBBLE_APP_UUID, 7, data));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void versionReportIsStoredAndAnOlderWatchAppIsNotified() {
		fromWatchApp(Definitions.Communication.KEY_APP_VERSION, 0);

		// The message is acked with its own transaction id 7; value 0 is stored as "0.9" of the
		// classic watch app and raises the not-updated notification, which carries a content
		// intent.
		assertEquals(7, sent(Constants.INTENT_APP_ACK).get(0).getIntExtra(Constants.TRANSACTION_ID, -1));
		assertEquals("0.9", prefs().getString("GENERAL_WATCHAPP_INSTALLED_VERSION", null));
		assertFalse(prefs().getBoolean("GENERAL_NEW_WATCHAPP_VERSION", true));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Definitions.Notifications.watchAppNotUpdated);
		assertEquals("Watch app not updated", n.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(n.contentIntent);
	}

	@Test
	public void versionReportOfTheNewWatchAppAtTheAppsVersionNotifiesNothing() {
		// Value 1001 is stored as "1.0" with the new watch app flag set, and no notification is
		// raised.
		fromWatchApp(Definitions.Communication.KEY_APP_VERSION, 1001);

		assertEquals("1.0", prefs().getString("GENERAL_WATCHAPP_INSTALLED_VERSION", null));
		assertTrue(prefs().getBoolean("GENERAL_NEW_WATCHAPP_VERSION", false));
		assertTrue(notifications().isEmpty());
	}

	/** The watch app asks for settings, giving the instance ids (and face) it has. */
	private void settingsRequest(int general, int face, int icons, int textItems) {
		// The ids go under keys 100 for general, 10 for the face, 150 for icons and 999 for text
		// items.
		PebbleDictionary request = new PebbleDictionary();
		request.addInt32(100, general);
		request.addInt32(10, face);
		request.addInt32(150, icons);
		request.addInt32(999, textItems);
		broadcast(PebbleAppStandIn.fromWatch(Definitions.PEBBLE_APP_UUID, 1, request));
	}

	@Test
	public void settingsRequestIsAnsweredWithWhatDiffersSplitToFit() throws Exception {
		// A fresh app's ids differ from all four sent, so every section is answered, split over
		// three messages; key 10 carries 3, the fresh app's face, not the 5 asked. ackAll is
		// needed to see all three, as each waits for the one before to be acked.
		settingsRequest(1, 5, 1, 1);
		ackAll();

		List<PebbleDictionary> messages = sentToWatch();
		assertEquals(3, messages.size());
		assertTrue(messages.get(0).contains(100) && messages.get(0).contains(1000));
		assertEquals(3L, (long) messages.get(0).getUnsignedIntegerAsLong(10));
		assertFalse(messages.get(0).contains(150));
		assertTrue(messages.get(1).contains(150) && messages.get(1).contains(1100) && messages.get(1).contains(999));
		assertTrue(messages.get(2).contains(12100) && messages.get(2).contains(777));
	}

	@Test
	public void settingsRequestWithTheAppsOwnIdsSendsNothing() throws Exception {
		// With the ids matching 11, 22, 33 and face 4, the app has nothing to send.
		prefs().edit().putInt("GENERAL_INSTANCE_ID", 11).putInt("ICONS_INSTANCE_ID", 22).putInt("TEXT_ITEMS_INSTANCE_ID", 33)
				.putInt("GENERAL_WATCHFACE_ID", 4).commit();
		settingsRequest(11, 4, 22, 33);

		assertTrue(sentToWatch().isEmpty());
	}

	@Test
	public void buttonPressRunsTheDefaultTask() {
		prefs().edit().putString("TASKS_DEFAULT_UP_CLICK", "Music play").commit();

		// With the default configuration in use, an up click runs the task saved for it.
		fromWatchApp(Definitions.Communication.KEY_BUTTON, (int) Definitions.Buttons.BTTN_UP_CLICK);

		assertEquals(Arrays.asList("Music play"), tasksRun());
	}

	@Test
	public void buttonPressOfAOneShotCustomConfigurationRunsItsAfterLaunchActions() throws Exception {
		// With the default off, the current select long click task runs, then the after-launch
		// task; the default is switched back on, and face 4 is stored and sent under key 10.
		prefs().edit().putBoolean("TASKS_USE_DEFAULT", false).putString("TASKS_CURRENT_SELECT_LONG_CLICK", "Call home")
				.putBoolean("TASKS_RESTORE_DEFAULT_AFTER_LAUNCH", true).putInt("TASKS_WATCHFACE_TO_SET_AFTER_LAUNCH", 4)
				.putString("TASKS_TASK_TO_LAUNCH_AFTER_LAUNCH", "Reset TaskWatch").commit();

		fromWatchApp(Definitions.Communication.KEY_BUTTON, (int) Definitions.Buttons.BTTN_SELECT_LONG_CLICK);

		assertEquals(Arrays.asList("Call home", "Reset TaskWatch"), tasksRun());
		assertTrue(prefs().getBoolean("TASKS_USE_DEFAULT", false));
		assertEquals(4, prefs().getInt("GENERAL_WATCHFACE_ID", 0));
		assertEquals(4L, (long) sentToWatch().get(0).getUnsignedIntegerAsLong(10));
	}

	private PebbleDictionary message(int value) {
		// Each test message carries its value under key 500, so the order of sends can be read
		// back.
		PebbleDictionary d = new PebbleDictionary();
		d.addUint8(500, (byte) value);
		return d;
	}

	@Test
	public void queueSendsOneAtATimeAckSendsNextNackResendsThenDrops() throws Exception {
		// Three sends with none acked: only the first goes out, the others wait in the queue.
		PebbleCommunicator.sendMessage(app, message(1));
		PebbleCommunicator.sendMessage(app, message(2));
		PebbleCommunicator.sendMessage(app, message(3));
		assertEquals(1, sentToWatch().size());
		int first = PebbleCommunicator.pendingMessages.get(0).transactionId;

		// Two nacks resend message 1, giving 1 + 2 = 3 sends, the third still value 1; a third
		// nack drops it with the toast and sends message 2 as the fourth.
		broadcast(PebbleAppStandIn.answer(false, first));
		broadcast(PebbleAppStandIn.answer(false, first));
		assertEquals(3, sentToWatch().size());
		assertEquals(1L, (long) sentToWatch().get(2).getUnsignedIntegerAsLong(500));
		broadcast(PebbleAppStandIn.answer(false, first));
		assertEquals(app.getString(R.string.app_name) + ":\n" + app.getString(R.string.ImpossibleDeliverMessage), ShadowToast.getTextOfLatestToast());
		assertEquals(2L, (long) sentToWatch().get(3).getUnsignedIntegerAsLong(500));

		// Acking message 2 sends message 3 as the fifth and last.
		broadcast(PebbleAppStandIn.answer(true, PebbleCommunicator.pendingMessages.get(0).transactionId));
		assertEquals(3L, (long) sentToWatch().get(4).getUnsignedIntegerAsLong(500));
		assertEquals(5, sentToWatch().size());
	}

	@Test
	public void expiredMessageInFlightLetsTheQueuedOneGoBeforeANewOne() throws Exception {
		PebbleCommunicator.sendMessage(app, message(1));
		PebbleCommunicator.sendMessage(app, message(2));
		// Moving the first send time back by sendTimeoutSec + 1 seconds puts it past the timeout;
		// the next sendMessage then sends the queued message 2, and message 3 waits for its ack.
		PebbleCommunicator.pendingMessages.get(0).firstSendTime.add(Calendar.SECOND, -PebbleCommunicator.sendTimeoutSec - 1);

		PebbleCommunicator.sendMessage(app, message(3));

		assertEquals(2, sentToWatch().size());
		assertEquals(2L, (long) sentToWatch().get(1).getUnsignedIntegerAsLong(500));
		ackAll();
		assertEquals(3L, (long) sentToWatch().get(2).getUnsignedIntegerAsLong(500));
	}

	@Test
	public void disconnectClearsTheQueue() throws Exception {
		PebbleCommunicator.sendMessage(app, message(1));
		PebbleCommunicator.sendMessage(app, message(2));
		int first = PebbleCommunicator.pendingMessages.get(0).transactionId;

		// Disconnect empties the queue, so the later ack of message 1 has nothing to send on.
		broadcast(new Intent(Constants.INTENT_PEBBLE_DISCONNECTED));
		broadcast(PebbleAppStandIn.answer(true, first));

		assertTrue(PebbleCommunicator.messageQueue.isEmpty());
		assertEquals(1, sentToWatch().size());
	}

	@Test
	public void noWatchConnectedShowsTheToastAndSendsNothing() throws Exception {
		// With no watch, sendMessage sends nothing and the toast ends with the disconnected text.
		PebbleAppStandIn.connected = false;

		PebbleCommunicator.sendMessage(app, message(1));

		assertTrue(sentToWatch().isEmpty());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.PebbleWatchDisconnected)));
	}

	private int starts(UUID watchApp) {
		int n = 0;
		// Counts app start intents for the given UUID among all sent broadcasts.
		for (Intent i : sent(Constants.INTENT_APP_START))
			if (watchApp.equals(i.getSerializableExtra(Constants.APP_UUID)))
				n++;
		return n;
	}

	@Test
	public void launcherWatchFaceStartsTheWatchAppAfterTheDelayRepeatedOnlyOnceIn5Seconds() {
		// The launcher watchface's message, with transaction id 3, is acked at once; the starts
		// wait for the delay, covered here by 3 seconds of main looper time.
		Intent opened = PebbleAppStandIn.fromWatch(Definitions.PEBBLE_WATCHFACE_UUID, 3, message(1));

		broadcast(opened);
		assertEquals(3, sent(Constants.INTENT_APP_ACK).get(0).getIntExtra(Constants.TRANSACTION_ID, -1));
		assertEquals(0, starts(Definitions.PEBBLE_APP_UUID));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The first launch finds no earlier multiLaunch time, as AppTest clears it, so it repeats
		// ten times; the second, 3 s later, falls within 5000 ms and starts once: 10 + 1 = 11.
		assertEquals(10, starts(Definitions.PEBBLE_APP_UUID));

		broadcast(opened);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(11, starts(Definitions.PEBBLE_APP_UUID));
	}

	@Test
	public void launcherWatchFaceStartsTheChosenThirdPartyApp() {
		// With a third-party app chosen and delayed launch off, the broadcast alone, with no extra
		// looper time, starts that app ten times and never the watch app.
		prefs().edit().putBoolean("GENERAL_DUMMYFACE_LAUNCH_3P_APP", true).putString("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH", "Glance")
				.putBoolean("GENERAL_DUMMYFACE_DELAYED_LAUNCH", false).commit();

		broadcast(PebbleAppStandIn.fromWatch(Definitions.PEBBLE_WATCHFACE_UUID, 3, message(1)));

		assertEquals(10, starts(Definitions.ThirdPartyApps.getThirdPartyApp("Glance").PebbleAppUUID));
		assertEquals(0, starts(Definitions.PEBBLE_APP_UUID));
	}
}
