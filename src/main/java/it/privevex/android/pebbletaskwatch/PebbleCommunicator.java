/*
 * Connects the Android app with the Pebble watchapp in both directions. Outgoing dictionaries pass
 * through sendMessage into an in-flight list and a FIFO queue, and ackReceived, nackReceived and
 * clearExpiredMessages each move the next queued message into flight. messageReceived ACKs each
 * incoming dictionary and records the watchapp version, posting an update notification when the
 * versions differ. It also compares the instance and face IDs the watch reports with the stored
 * Settings, sends back whatever differs, and runs the task bound to a reported button press.
 * sendAllToPebble pushes every settings group unasked, packing entries so that each dictionary
 * stays under SIZE_MAXIMUM.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

/**
 * Sends one dictionary at a time to the watchapp. Only maxPendingMessages messages are in flight,
 * and the rest wait in a FIFO queue. An ACK, a final NACK or the expiry of the in-flight message
 * releases the head of the queue. All state is static, so every caller shares these lists.
 */
public class PebbleCommunicator {
	
	/**
	 * Size budget for one outgoing dictionary, with per-entry costs added to a running total; for
	 * example a uint8 face ID adds SIZEOF_BYTE (8) to the total that the icon split compares
	 * against 122.
	 */
	public static int SIZE_MAXIMUM = 122;
	public static int SIZEOF_STRING = 8;
	public static int SIZEOF_BYTE = 8;
	public static int SIZEOF_INTEGER = 11;
	/**
	 * Resends allowed after NACKs, so with 2 a message goes out at most three times: first send,
	 * then one resend after each of the first two NACKs, and the third NACK drops it.
	 */
	public static int NumRetriesOnNack = 2;
	/**
	 * In-flight limit and queue limit; with 1 and 25, a message arriving while one is in flight
	 * and 25 wait is dropped.
	 */
	public static int maxPendingMessages = 1;
	public static int maxQueueLength = 25;
	/**
	 * Age limit in seconds, measured from creation, after which clearExpiredMessages discards a
	 * message whether it is queued or in flight.
	 */
	public static int sendTimeoutSec = 30;
	
	/**
	 * Messages already handed to PebbleKit and awaiting ACK or NACK; only entries here are matched
	 * by getPendingMessage.
	 */
	public static List<PendingMessage> pendingMessages = new ArrayList<PebbleCommunicator.PendingMessage>();
	/**
	 * Messages waiting for a free in-flight slot, taken from index 0 so they go out in arrival
	 * order.
	 */
	public static List<PendingMessage> messageQueue = new ArrayList<PebbleCommunicator.PendingMessage>();
	
    /**
     * Contains information on a pending message
     */
	public static class PendingMessage {
		public PebbleDictionary data;
		public int transactionId;
		public int sendRetries = 0;
		/**
		 * Set once in the constructor and never refreshed on resend or dequeue, so time spent
		 * waiting in the queue counts toward the timeout.
		 */
		public Calendar firstSendTime;
		public boolean showAlertOnDropped;
		
		/**
		 * The transaction ID becomes one more than the highest ID in either list, or 1 when both
		 * are empty. For example, with ID 4 in flight and IDs 5 and 7 queued, the new message gets
		 * 8. IDs start again at 1 once both lists drain.
		 */
		public PendingMessage(PebbleDictionary _data, boolean _showAlertOnDropped) {
			data = _data;
			transactionId = 1;
			for (int i = 0; i < PebbleCommunicator.pendingMessages.size(); i++) {
				final PendingMessage pm = PebbleCommunicator.pendingMessages.get(i);
				if (pm.transactionId >= transactionId)
					transactionId = pm.transactionId+1;
			}
			for (int i = 0; i < PebbleCommunicator.messageQueue.size(); i++) {
				final PendingMessage pm = PebbleCommunicator.messageQueue.get(i);
				if (pm.transactionId >= transactionId)
					transactionId = pm.transactionId+1;
			}
			firstSendTime = Calendar.getInstance();
			showAlertOnDropped = _showAlertOnDropped;
		}
	}
	
	/**
	 * Linear search of the in-flight list only, so an ACK or NACK carrying the ID of a queued
	 * message, or of one already removed, yields null and is ignored by the callers.
	 */
	protected static PendingMessage getPendingMessage(int transactionId) {
		for (int i = 0; i < pendingMessages.size(); i++)
			if (pendingMessages.get(i).transactionId == transactionId) {
				return pendingMessages.get(i);
			}
		return null;
	}
	
	/**
	 * Drops entries older than sendTimeoutSec (30 s = 30000 ms) from both lists, showing a toast
	 * for those that asked for one. A slot freed this way goes to the head of the queue.
	 */
	public static void clearExpiredMessages(Context context) {
		Calendar now = Calendar.getInstance();
		int i = 0;
		while (i < pendingMessages.size()) {
			PendingMessage message = pendingMessages.get(i);
			// Strict comparison, so a message exactly 30000 ms old survives and one 30001 ms old
			// is removed.
			if ((now.getTimeInMillis() - message.firstSendTime.getTimeInMillis()) > (sendTimeoutSec * 1000)) {
				
				// The index is not advanced after a removal, because remove shifts the next
				// element into slot i. The continue therefore rechecks the same index without
				// showing a toast.
				pendingMessages.remove(message);
				Log.d("DBG","Removed expired message");
				if (!message.showAlertOnDropped)
					continue;
				
				Definitions.ShowToast(context, context.getString(R.string.ImpossibleDeliverMessage),true);
			} else
				++i;
		}
		// Same sweep over the queue, with the same index handling.
		i = 0;
		while (i < messageQueue.size()) {
			PendingMessage message = messageQueue.get(i);
			if ((now.getTimeInMillis() - message.firstSendTime.getTimeInMillis()) > (sendTimeoutSec * 1000)) {
				
				messageQueue.remove(message);
				Log.d("DBG","Removed expired message");
				if (!message.showAlertOnDropped)
					continue;

				Definitions.ShowToast(context, context.getString(R.string.ImpossibleDeliverMessage),true);
			} else
				++i;
		}
		// After expired entries are dropped, at most one queued message is promoted per call, and
		// only if a slot is free.
		if (pendingMessages.size() < maxPendingMessages && messageQueue.size() > 0) {
			PendingMessage pm = messageQueue.remove(0);
			pendingMessages.add(pm);
            // The message is added to pendingMessages before sending, so an ACK that arrives for
            // it can already be matched.
            PebbleKit.sendDataToPebbleWithTransactionId(context, Definitions.PEBBLE_APP_UUID, pm.data, pm.transactionId);
			Log.d("DBG","Sending message (" + pm.transactionId + ")");
		}
	}
	
	public static void pebbleConnected(Context context) {
		Log.d("DBG","Pebble connected");
	}

	public static void pebbleDisconnected(Context context) {
		// The total is only logged; both lists are emptied without toasts, even for messages that
		// asked for alerts.
		int lostMessages = pendingMessages.size() + messageQueue.size();
		Log.d("DBG","Pebble disconnected: " + lostMessages + " lost messages");
		pendingMessages.clear();
		messageQueue.clear();
	}
	
	/**
	 * Expiry runs before anything else, so a stale in-flight message frees its slot for this one.
	 * When showAlertOnDropped is false, every drop in this call is silent, whether the watch is
	 * disconnected or the queue is full.
	 */
	public static void sendMessage(Context context, PebbleDictionary message, boolean showAlertOnDropped) {
		
		/**
		 * Main method for sending a message.
		 */
		PebbleCommunicator.clearExpiredMessages(context);
		
		// An empty dictionary is discarded here before any connection check or transaction ID is
		// assigned. The settings flushes elsewhere in this class rely on this to make sending an
		// empty dictionary harmless.
		if (message.size() == 0) {
			Log.d("DBG","Message empty!");
			return;
		}
		
		boolean isConnected = PebbleKit.isWatchConnected(context);
		
		if (!isConnected) {
			if (showAlertOnDropped)
				Definitions.ShowToast(context, context.getString(R.string.PebbleWatchDisconnected), true);
			Log.d("DBG","Message lost: Pebble disconnected");
			return;
		}
		
		// The ID is computed before the room check, so a message dropped because the queue is full
		// still gets an ID, though it is never stored.
		PendingMessage pm = new PendingMessage(message, showAlertOnDropped);

		// With maxPendingMessages at 1, this branch runs only when nothing is awaiting an ACK.
		if (pendingMessages.size() < maxPendingMessages) {
	        pendingMessages.add(pm);
            PebbleKit.sendDataToPebbleWithTransactionId(context, Definitions.PEBBLE_APP_UUID, pm.data, pm.transactionId);
			Log.d("DBG","Sending message (" + pm.transactionId + ")");
		} else if (messageQueue.size() < maxQueueLength)  {
			messageQueue.add(pm);
			Log.d("DBG","Enqueuing message (" + pm.transactionId + ")");
		} else {
			// Queue full: the new message is lost, not the oldest one.
			if (showAlertOnDropped)
				Definitions.ShowToast(context, context.getString(R.string.ImpossibleDeliverMessageQueueFull), true);
			Log.d("DBG","Message lost (" + pm.transactionId + "): queue full");
		}
	}
	
	/**
	 * Convenience overload that always shows a toast on drop; it is used for sends triggered by
	 * user-visible changes.
	 */
	public static void sendMessage(Context context, PebbleDictionary message) {
		sendMessage(context, message, true);
	}
	
    /**
     * Handle a message coming from the Pebble watchapp
     */	
	public static void messageReceived(Context context, Intent intent) {
		// -1 stands in when the intent carries no transaction ID; it is still passed to
		// sendAckToPebble below.
		final int transactionId = intent.getIntExtra(Constants.TRANSACTION_ID, -1);
		final String action = intent.getAction();
		// Only incoming app data is handled; intents with any other action are ignored here.
		if (Constants.INTENT_APP_RECEIVE.equals(action)) {
			final String jsonData = intent.getStringExtra(Constants.MSG_DATA);
			// A missing or empty payload returns before the ACK is sent.
			if (jsonData == null || jsonData.isEmpty())	return;

			try {
				// The ACK goes out before parsing, so a payload that fails as JSON is still
				// acknowledged and only produces the error toast.
				PebbleKit.sendAckToPebble(context, transactionId);	
				final PebbleDictionary data = PebbleDictionary.fromJson(jsonData);
				
				
				// Watchapp version report
				if (data.contains(Definitions.Communication.KEY_APP_VERSION)) {
					
					//Update information about the watchapp, and alert if needed on updates
					final int version = (int) data.getInteger(Definitions.Communication.KEY_APP_VERSION).longValue();
					
					// Determine if this watchapp is "Classic" or "New".
					// If version value is over a thousand, this means that it is a new version.
					final boolean isNewWatchapp = version > Definitions.Communication.APP_VERSION_DELTA_NEW;
					// Only for the "new" flavour is the offset subtracted. For example, a report
					// of APP_VERSION_DELTA_NEW + 3 gives real version 3 and isNewWatchapp true,
					// while a report of 3 gives 3 and false.
					final int realVersionNumber = isNewWatchapp ? version - Definitions.Communication.APP_VERSION_DELTA_NEW : version;
					final String[] appVersions = context.getResources().getStringArray(R.array.AppVersions);
					String versionDesc = context.getString(R.string.Unknown);
					// The real version indexes the AppVersions string array, and any number past
					// its end keeps the Unknown label.
					if (realVersionNumber < appVersions.length)
						versionDesc = appVersions[realVersionNumber];
					// The settings are loaded before two fields are overwritten and saved, so the
					// other stored Pebble settings keep their values.
					Settings.General.Pebble.load(context);
					Settings.General.Pebble.watchAppInstalledVersion = versionDesc;
					Settings.General.Pebble.newWatchAppVersion = isNewWatchapp;
					Settings.General.Pebble.save(context);
					
					final int androidAppVersionNumber = Definitions.getApplicationVersionNumber(context);
					// Compares with the real version, not the raw report, so the same number in
					// either flavour counts as matching.
					if (androidAppVersionNumber != realVersionNumber) {
						String updateItem = "";
						Intent resultIntent = null;
						int mId = 0;
						// The two ifs are exclusive because the values differ. The newer side
						// decides whether the notification opens MainActivity or a store page, and
						// which notification ID is used.
						if (androidAppVersionNumber > realVersionNumber) { //Android app is newer: update watchapp
							updateItem = context.getString(R.string.WatchApp);
							resultIntent = new Intent(context, MainActivity.class);
							mId = Definitions.Notifications.watchAppNotUpdated;
						}
						if (androidAppVersionNumber < realVersionNumber) { //Watchapp is newer: update Android app
							updateItem = context.getString(R.string.AndroidApp);
							resultIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
							mId = Definitions.Notifications.androidAppNotUpdated;
						}
						NotificationCompat.Builder mBuilder =
						        new NotificationCompat.Builder(context)
						        .setContentTitle(String.format(context.getString(R.string.NotUpdatedMessage), updateItem))
						        .setAutoCancel(true)
						        .setSmallIcon(R.drawable.ic_stat_name)
						        .setTicker(String.format(context.getString(R.string.NotUpdatedMessage), updateItem) + "\n" + context.getString(R.string.NotUpdatedMessageDesc))
						        .setContentText(context.getString(R.string.NotUpdatedMessageDesc));

						// The stack builder object will contain an artificial back stack for theintent.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
						// Adds the back stack for theintent (but not the intent itself)
						stackBuilder.addParentStack(MainActivity.class);
						// Adds the intent that started theactivity to the top of the stack
						stackBuilder.addNextIntent(resultIntent);
						// Built with request code 0 and FLAG_UPDATE_CURRENT; the separate mId
						// values let a watchapp-update notice and an Android-app-update notice
						// coexist, each replaced by later notices of its own kind.
						PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						NotificationManager mNotificationManager = (NotificationManager) 
								context.getSystemService(Context.NOTIFICATION_SERVICE);
						// mId allows updating the notification later on
						mNotificationManager.notify(mId, mBuilder.build());
					}
					
					if (isNewWatchapp) {
						Log.d("DBG","Pebble app version " + versionDesc + " New");
					} else {
						Log.d("DBG","Pebble app version " + versionDesc + " Classic");
					}
				}
				
				// Running byte estimate of sendData, which the icon block checks against
				// SIZE_MAXIMUM before adding icons.
				int sendSize = 0;
				PebbleDictionary sendData = new PebbleDictionary();
				
				//General settings
				if (data.contains(Definitions.Communication.KEY_GENERAL_INSTANCE_ID)) {
					Settings.General.Pebble.load(context);
					// The watch reports the instance ID of the settings it holds; any difference
					// counts as out of date, and both the general settings and the generic text
					// items are resent.
					if (data.getInteger(Definitions.Communication.KEY_GENERAL_INSTANCE_ID).longValue() !=
						Settings.General.Pebble.instanceId) {
						Log.d("DBG","Pebble general instance id: " + data.getInteger(Definitions.Communication.KEY_GENERAL_INSTANCE_ID) + " - Android general instance id: " + Settings.General.Pebble.instanceId);
						Settings.TextItems.load(context);
						Log.d("DBG","\tSending settings with instance id " + Settings.General.Pebble.instanceId);
						sendSize += Settings.General.Pebble.addToPebbleDictionary(sendData);
						sendSize += Settings.TextItems.addGenericToPebbleDictionary(sendData);
					} else
						Log.d("DBG","Pebble general instance id corresponding " + Settings.General.Pebble.instanceId + "!");
				}
				
				//Watchface settings
				if (data.contains(Definitions.Communication.KEY_FACE_ID)) {
					Settings.General.Pebble.load(context);
					// When the stored face is the Tasker face, Tasker data is always sent,
					// whatever face ID the watch reported, and nothing goes into sendData.
					if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
						//Set to Tasker watchface
						Log.d("DBG","\tSending Tasker face " + Settings.General.Pebble.watchface.faceID);
						Settings.Tasks.sendTaskerFaceToPebble(context, true);
					} else { 
						//Normal mode
						if (data.getInteger(Definitions.Communication.KEY_FACE_ID).longValue() !=
							Settings.General.Pebble.watchface.faceID) {
							Log.d("DBG","Pebble face id: " + data.getInteger(Definitions.Communication.KEY_FACE_ID) + " - Android face id: " + Settings.General.Pebble.watchface.faceID);
							Log.d("DBG","\tSending face id " + Settings.General.Pebble.watchface.faceID);
							// The face ID is cast to byte, so only its low 8 bits are sent.
							sendData.addUint8(Definitions.Communication.KEY_FACE_ID, (byte) Settings.General.Pebble.watchface.faceID);
							sendSize += PebbleCommunicator.SIZEOF_BYTE;
						} else
							Log.d("DBG","Pebble face id corresponding " + Settings.General.Pebble.watchface.faceID + "!");
					}
				}
				
				//Icons
				if (data.contains(Definitions.Communication.KEY_ICONS_INSTANCE_ID)) {
					Settings.Icons.load(context);
					// Icons are resent only when the reported icon instance ID differs from the
					// stored one.
					if (data.getInteger(Definitions.Communication.KEY_ICONS_INSTANCE_ID).longValue() !=
						Settings.Icons.instanceId) {
						Log.d("DBG","Pebble icons instance id: " + data.getInteger(Definitions.Communication.KEY_ICONS_INSTANCE_ID) + " - Android icons instance id: " + Settings.Icons.instanceId);
						// If icons do not fit into this PebbleDictionary, send the current dictionary and create a new one
						if (Settings.Icons.getPebbleDataSize() + sendSize > SIZE_MAXIMUM) {
							// Flushes what is gathered so far without a toast. For example, with
							// sendSize 40 and icon data 90, 130 exceeds 122, so the first
							// dictionary goes out alone and the icons start a fresh one. An empty
							// flush is discarded by sendMessage.
							PebbleCommunicator.sendMessage(context, sendData, false);
							sendData = new PebbleDictionary();
							sendSize = 0;
						}
						Log.d("DBG","\tSending icons with instance id " + Settings.Icons.instanceId);
						sendSize += Settings.Icons.addToPebbleDictionary(sendData);
					} else
						Log.d("DBG","Pebble icons instance id corresponding " + Settings.Icons.instanceId + "!");
				}
				
				//TextItems
				if (data.contains(Definitions.Communication.KEY_TEXT_ITEMS_INSTANCE_ID)) {
					Settings.TextItems.load(context);
					if (data.getInteger(Definitions.Communication.KEY_TEXT_ITEMS_INSTANCE_ID).longValue() !=
						Settings.TextItems.instanceId) {
						Log.d("DBG","Pebble text items instance id: " + data.getInteger(Definitions.Communication.KEY_TEXT_ITEMS_INSTANCE_ID) + " - Android text items instance id: " + Settings.TextItems.instanceId);
						//Send Text items
						Settings.TextItems.load(context);
						Log.d("DBG","\tSending Text items");
						// Ownership of sendData and its size passes to sendTextsToPebble on this
						// path, and this method does not send the dictionary itself.
						Settings.TextItems.sendTextsToPebble(context, sendData, sendSize);
						Log.d("DBG","\tNew text items instance id is: " + Settings.TextItems.instanceId);
					} else {
						Log.d("DBG","Pebble text items instance id corresponding " + Settings.TextItems.instanceId + "!");
						// When text items are current or not reported, the gathered dictionary is
						// sent here instead, skipping the send when nothing was added.
						if (sendSize > 0)
							PebbleCommunicator.sendMessage(context, sendData, false);
					}
				} else {
					if (sendSize > 0)
						PebbleCommunicator.sendMessage(context, sendData, false);
				}
				
				//Buttons actions
				if (data.contains(Definitions.Communication.KEY_BUTTON)) {
					Log.d("DBG","Received button press");
					Settings.Tasks.load(context);
					Settings.Tasks.TaskConfiguration config;
					// Button presses map to the default configuration or to the current one set
					// for a launch, chosen by the useDefaultConfiguration flag.
					if (Settings.Tasks.useDefaultConfiguration)
						config = Settings.Tasks.defaultConfiguration;
					else
						config = Settings.Tasks.currentConfiguration;
					
					// Each comparison below is a separate if, so the ID is checked against all
					// twelve button constants.
					final long buttonID = data.getInteger(Definitions.Communication.KEY_BUTTON);
					// Check what button was pressed and act accordingly 
					if (buttonID == Definitions.Buttons.BTTN_BACK_CLICK)
						Definitions.Tasks.PerformTask(context, config.backButtonClick);
					if (buttonID == Definitions.Buttons.BTTN_BACK_DOUBLE_CLICK)
						Definitions.Tasks.PerformTask(context, config.backButtonDoubleClick);
					if (buttonID == Definitions.Buttons.BTTN_BACK_LONG_CLICK)
						Definitions.Tasks.PerformTask(context, config.backButtonLongClick);
					if (buttonID == Definitions.Buttons.BTTN_UP_CLICK)
						Definitions.Tasks.PerformTask(context, config.upButtonClick);
					if (buttonID == Definitions.Buttons.BTTN_UP_DOUBLE_CLICK)
						Definitions.Tasks.PerformTask(context, config.upButtonDoubleClick);
					if (buttonID == Definitions.Buttons.BTTN_UP_LONG_CLICK)
						Definitions.Tasks.PerformTask(context, config.upButtonLongClick);
					if (buttonID == Definitions.Buttons.BTTN_SELECT_CLICK)
						Definitions.Tasks.PerformTask(context, config.selectButtonClick);
					if (buttonID == Definitions.Buttons.BTTN_SELECT_DOUBLE_CLICK)
						Definitions.Tasks.PerformTask(context, config.selectButtonDoubleClick);
					if (buttonID == Definitions.Buttons.BTTN_SELECT_LONG_CLICK)
						Definitions.Tasks.PerformTask(context, config.selectButtonLongClick);
					if (buttonID == Definitions.Buttons.BTTN_DOWN_CLICK)
						Definitions.Tasks.PerformTask(context, config.downButtonClick);
					if (buttonID == Definitions.Buttons.BTTN_DOWN_DOUBLE_CLICK)
						Definitions.Tasks.PerformTask(context, config.downButtonDoubleClick);
					if (buttonID == Definitions.Buttons.BTTN_DOWN_LONG_CLICK)
						Definitions.Tasks.PerformTask(context, config.downButtonLongClick);
					
					// The post-launch steps below run only while a non-default configuration is
					// active.
					if (!Settings.Tasks.useDefaultConfiguration) {
						//Need to ask for reset to default configuration
						if (Settings.Tasks.restoreDefaultAfterLaunch) {
							// The switch back to the default is saved before the watchface step. A
							// pending watchface change takes precedence over resending Tasker
							// data, so that data is resent here only when no new watchface is
							// queued and the current face is Tasker.
							Settings.Tasks.useDefaultConfiguration = true;
							Settings.Tasks.save(context);
							if (Settings.Tasks.watchfaceToSetAfterLaunch == null
									&& Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
								//Current watchface is Tasker: restore Tasker data
								Settings.Tasks.sendTaskerFaceToPebble(context, true);
							}
						}
						if (Settings.Tasks.watchfaceToSetAfterLaunch != null) {
							Settings.General.Pebble.load(context);
							// The stored watchface is replaced by the one queued for after the
							// launch. The new face ID is then pushed to the watch, or Tasker data
							// when the new face is the Tasker face.
							Settings.General.Pebble.watchface = Settings.Tasks.watchfaceToSetAfterLaunch;
							Settings.General.Pebble.save(context);
							if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
								Settings.Tasks.sendTaskerFaceToPebble(context, true);
							} else {
								// Change watchface ID according to the selected watchface
								PebbleDictionary watchfaceData = new PebbleDictionary();
								watchfaceData.addUint8(Definitions.Communication.KEY_FACE_ID, (byte) Settings.General.Pebble.watchface.faceID);
								// The two-argument overload is used, so a failed delivery of this
								// face change shows a toast.
								PebbleCommunicator.sendMessage(context, watchfaceData);
							}
						}
						if (Settings.Tasks.taskToLaunchAfterLaunch != null) {
							Definitions.Tasks.PerformTask(context, Settings.Tasks.taskToLaunchAfterLaunch);
						}
					}
				}				
			} catch (JSONException e) {
				// Raised only by fromJson here; the ACK was already sent, and none of the handlers
				// above ran.
				Definitions.ShowToast(context, context.getString(R.string.ErrorReceivengMessage), true);
			}
		}
	}
	
	/**
	 * An ACK releases its message and promotes the head of the queue right away, with no expiry
	 * sweep on this path.
	 */
	public static void ackReceived(Context context, int transactionId) {
		PendingMessage pm = PebbleCommunicator.getPendingMessage(transactionId);
		if (pm == null)
			return;

		Log.d("DBG","Received ACK (" + pm.transactionId + ")");
		// Removal happens before the dequeue, so the in-flight limit is respected when the next
		// message is added.
		PebbleCommunicator.pendingMessages.remove(pm);
		
		if (PebbleCommunicator.messageQueue.size() > 0) {
			pm = PebbleCommunicator.messageQueue.remove(0);
			PebbleCommunicator.pendingMessages.add(pm);
            PebbleKit.sendDataToPebbleWithTransactionId(context, Definitions.PEBBLE_APP_UUID, pm.data, pm.transactionId);
			Log.d("DBG","Sending message (" + pm.transactionId + ")");
		} 
	}
	
	/**
	 * Only in-flight messages are counted. A NACK for an unknown ID does nothing, and the resend
	 * keeps the same transaction ID, so later ACK and NACK replies still match it.
	 */
	public static void nackReceived(Context context, int transactionId) {
		PendingMessage pm = PebbleCommunicator.getPendingMessage(transactionId);
		if (pm == null)
			return;
		
		++pm.sendRetries;
		if (pm.sendRetries <= NumRetriesOnNack) {
			PebbleKit.sendDataToPebbleWithTransactionId(context, Definitions.PEBBLE_APP_UUID, pm.data, pm.transactionId);
			Log.d("DBG","Received NACK, resending message (" + pm.transactionId + ")");
		} else {
			if (pm.showAlertOnDropped)
				Definitions.ShowToast(context, context.getString(R.string.ImpossibleDeliverMessage),true);
			// After the final NACK the message is dropped, and its slot passes to the next queued
			// message just as an ACK would pass it.
			PebbleCommunicator.pendingMessages.remove(pm);
			
			// If there are messages in the queue, dequeue the first one and send it
			if (PebbleCommunicator.messageQueue.size() > 0) {
				pm = PebbleCommunicator.messageQueue.remove(0);
				PebbleCommunicator.pendingMessages.add(pm);
	            PebbleKit.sendDataToPebbleWithTransactionId(context, Definitions.PEBBLE_APP_UUID, pm.data, pm.transactionId);
				Log.d("DBG","Sending message (" + pm.transactionId + ")");
			} 
		}
	}

	/**
	 * Pushes every settings group in a fixed order: general settings and generic text items, then
	 * the face ID or Tasker data, then icons, then text items. It uses the Settings values already
	 * in memory, since nothing is loaded here.
	 */
	public static void sendAllToPebble(Context context) {
		//Sends all settings, watchface, icons and text items to the watchapp
		int sendSize = 0;
		PebbleDictionary sendData = new PebbleDictionary();
		
			//General
				sendSize += Settings.General.Pebble.addToPebbleDictionary(sendData);
				sendSize += Settings.TextItems.addGenericToPebbleDictionary(sendData);
				
			//Watchface
				if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
						Settings.Tasks.sendTaskerFaceToPebble(context, true);
					} else { 
						// As in messageReceived, the face ID is truncated to a byte and costs
						// SIZEOF_BYTE toward the budget.
						sendData.addUint8(Definitions.Communication.KEY_FACE_ID, (byte) Settings.General.Pebble.watchface.faceID);
						sendSize += PebbleCommunicator.SIZEOF_BYTE;
					}
			//Icons
					// If icons do not fit into this PebbleDictionary, send the current dictionary and create a new one
					if (Settings.Icons.getPebbleDataSize() + sendSize > SIZE_MAXIMUM) {
						// Same split rule as in messageReceived, but here a failed flush shows a
						// toast because the two-argument overload is used.
						PebbleCommunicator.sendMessage(context, sendData);
						sendData = new PebbleDictionary();
						sendSize = 0;
					}
					// Icons are always added here. The dictionary and running size then go to
					// sendTextsToPebble, which owns the final send.
					sendSize += Settings.Icons.addToPebbleDictionary(sendData);
			//TextItems
					Settings.TextItems.sendTextsToPebble(context, sendData, sendSize);
	}
}
