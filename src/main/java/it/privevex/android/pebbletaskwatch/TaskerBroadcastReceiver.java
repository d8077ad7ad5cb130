/*
 * Carries out a Tasker/Locale plugin action by steering a Pebble watch from the settings the
 * plugin editor stored in the fired intent. The single receiver method unpacks those settings,
 * starts or closes the watch app or a third-party app, and rewrites the persisted task, watchface,
 * icon and text-layer settings through the Settings classes. Changes the watch must see are
 * gathered into a PebbleDictionary whose estimated byte size is tracked and split across several
 * messages when it would exceed PebbleCommunicator.SIZE_MAXIMUM. Afterwards the Tasker watchface
 * may be re-sent and an alert may be pushed.
 */
package it.privevex.android.pebbletaskwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Random;

public class TaskerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			Log.d("DBG", "Received Tasker intent");
			// The host hands over only the BUNDLE extra of the editor's result: read the choices from it
			intent = new Intent(intent).putExtras(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
			boolean launchWatchApp = intent.getBooleanExtra("LAUNCH_WATCH_APP", true);
			boolean closeWatchApp = intent.getBooleanExtra("CLOSE_WATCH_APP", true);
			boolean launchThirdPartyApp = intent.getBooleanExtra("LAUNCH_THIRD_PARTY_APP", false);

			// Both flags default to true, so an intent that carries neither, or one asking to both
			// launch and close, only shows this error and skips every later step.
			if (launchWatchApp && closeWatchApp) {
				Toast.makeText(context, "Error reading intent data...", Toast.LENGTH_SHORT).show();
			} else {
				boolean multiLaunch = false;
				if (launchWatchApp || launchThirdPartyApp || closeWatchApp) {
					// multiLaunch is only queried when one of the three app actions was asked for;
					// when true, that action is repeated ten times instead of once.
					multiLaunch = PebbleBroadcastReceiver.multiLaunch();
				}
				// At most one app action runs, checked in this order: launch beats close, which
				// beats the third-party app.
				if (launchWatchApp) {
					if (multiLaunch) {
						for (int i = 0; i < 10; i++) {
							PebbleKit.startAppOnPebble(context, Definitions.PEBBLE_APP_UUID);
						}
					} else {
						PebbleKit.startAppOnPebble(context, Definitions.PEBBLE_APP_UUID);
					}
				} else if (closeWatchApp) {
					if (multiLaunch) {
						for (int i = 0; i < 10; i++) {
							PebbleKit.closeAppOnPebble(context, Definitions.PEBBLE_APP_UUID);
						}
					} else {
						PebbleKit.closeAppOnPebble(context, Definitions.PEBBLE_APP_UUID);
					}
				} else if (launchThirdPartyApp) {
					// The third-party app is picked by the hash code stored in the settings,
					// defaulting to 0.
					int appHashCode = intent.getIntExtra("SELECTED_THIRD_PARTY_APP", 0);
					Definitions.ThirdPartyApps.ThirdPartyApp app = Definitions.ThirdPartyApps.getThirdPartyApp(appHashCode);
					if (multiLaunch) {
						for (int i = 0; i < 10; i++) {
							app.Start(context);
						}
					} else {
						app.Start(context);
					}
				}

				boolean setCustomTasks = intent.getBooleanExtra("SET_CUSTOM_TASKS", false);
				boolean resetDefaultTasks = intent.getBooleanExtra("RESET_DEFAULT_TASKS", false);
				// Custom tasks win over a reset when both flags are set.
				if (setCustomTasks) {
					Settings.Tasks.load(context);
					// The Pebble settings are loaded so that newWatchAppVersion is current when
					// the after-launch watchface is resolved below.
					Settings.General.Pebble.load(context);
					Settings.Tasks.useDefaultConfiguration = false;
					Settings.Tasks.currentConfiguration = Settings.Tasks.TaskConfiguration.fromStringArray(intent.getStringArrayExtra("CUSTOM_TASKS"));
					Settings.Tasks.restoreDefaultAfterLaunch = intent.getBooleanExtra("RESET_DEFAULT_TASKS_AFTER_TASK_LAUNCH", false);
					if (intent.getBooleanExtra("OPEN_WATCHFACE_AFTER_TASK_LAUNCH", false)) {
						Settings.Tasks.watchfaceToSetAfterLaunch = Definitions.WatchFaces.getWatchFace(intent.getIntExtra("WATCHFACE_TO_OPEN_AFTER_TASK_LAUNCH", 0), Settings.General.Pebble.newWatchAppVersion);
					} else {
						// Clearing this keeps an earlier configuration's watchface from being
						// applied after this one.
						Settings.Tasks.watchfaceToSetAfterLaunch = null;
					}
					Settings.Tasks.taskToLaunchAfterLaunch = intent.getStringExtra("TASK_TO_LAUNCH_AFTER_LAUNCH");
					Settings.Tasks.save(context);
				} else if (resetDefaultTasks) {
					Settings.Tasks.load(context);
					Settings.Tasks.useDefaultConfiguration = true;
					Settings.Tasks.save(context);
				}

				boolean selectWatchFace = intent.getBooleanExtra("SELECT_WATCHFACE", false);
				boolean updateTextLayers = intent.getBooleanExtra("UPDATE_TEXT_LAYERS", false);
				boolean updateIcons = intent.getBooleanExtra("UPDATE_ICONS", false);
				// A missing VIBRATION extra defaults to the integer code of noVibration, so
				// nothing is vibrated.
				Settings.General.Pebble.Vibration vibration = Settings.General.Pebble.getVibration(intent.getIntExtra("VIBRATION", Settings.General.Pebble.getVibrationInt(Settings.General.Pebble.Vibration.noVibration)));
				boolean showToast = intent.getBooleanExtra("SHOW_TOAST", false);

				if (selectWatchFace || updateIcons || updateTextLayers || vibration != Settings.General.Pebble.Vibration.noVibration || showToast) {
					PebbleDictionary data = new PebbleDictionary();
					// size estimates the bytes added to data and is compared with SIZE_MAXIMUM to
					// decide when to flush a message.
					int size = 0;

					if (selectWatchFace) {
						int faceID = intent.getIntExtra("SELECTED_WATCHFACE", 0);
						Settings.General.Pebble.load(context);
						Settings.General.Pebble.watchface = Definitions.WatchFaces.getWatchFace(faceID, Settings.General.Pebble.newWatchAppVersion);
						Settings.General.Pebble.save(context);
						// The Tasker watchface is saved as the choice but not sent as a face ID;
						// it is pushed through sendTaskerFaceToPebble further down.
						if (faceID != Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
							data.addUint8(Definitions.Communication.KEY_FACE_ID, (byte) faceID);
							size += PebbleCommunicator.SIZEOF_BYTE;
						}
					}

					if (vibration != Settings.General.Pebble.Vibration.noVibration) {
						data.addUint8(Definitions.Communication.KEY_VIBRATE_NOW, (byte) Settings.General.Pebble.getVibrationInt(vibration));
						size += PebbleCommunicator.SIZEOF_BYTE;
					}

					if (showToast) {
						// The toast text is taken straight from the forwarded BUNDLE extra, then
						// cut to MAX_TOAST_LENGTH characters with a warning toast.
						Bundle forwardedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
						String replacedToastText = forwardedBundle.getString("TOAST_TEXT");
						if (replacedToastText.length() > Definitions.Communication.MAX_TOAST_LENGTH) {
							Definitions.ShowToast(context, context.getResources().getString(R.string.TextLayerTextTooLongTruncating), true);
							replacedToastText = replacedToastText.substring(0, Definitions.Communication.MAX_TOAST_LENGTH);
						}
						data.addString(Definitions.Communication.KEY_SHOW_TOAST, replacedToastText);
						size += PebbleCommunicator.SIZEOF_STRING + replacedToastText.length();
					}

					if (updateIcons) {
						Settings.Icons.load(context);
						// Up to three icon slots ICON_1 to ICON_3 each name a 1-based index into
						// Settings.Icons.icons; 0 or an index past the array leaves the slot
						// untouched.
						for (int i = 1; i <= 3; i++) {
							int iconIndex = intent.getIntExtra("ICON_" + i + "_INDEX", 0);
							if (iconIndex != 0 && iconIndex <= Settings.Icons.icons.length ) {
								Settings.Icons.icons[iconIndex - 1].active = intent.getBooleanExtra("ICON_" + i + "_ACTIVE", false);
								int iconId = intent.getIntExtra("ICON_" + i + "_ICON_ID", 0);
								if (iconId != 0) {
									// The parity of the stored icon ID decides the size: an even
									// stored ID keeps the new ID as given, an odd one uses the new
									// ID minus one, so stored 5 with new 7 gives 6.
									boolean bigSize = Settings.Icons.icons[iconIndex - 1].iconId % 2 == 0;
									Settings.Icons.icons[iconIndex - 1].iconId = (bigSize ? iconId : iconId - 1);
								}
							}
						}
						Random random = new Random();
						// A fresh random instanceId is set before the icons are added;
						// addToPebbleDictionary returns the byte count it added.
						Settings.Icons.instanceId = random.nextInt();
						size += Settings.Icons.addToPebbleDictionary(data);
						Settings.Icons.save(context);
					}

					if (updateTextLayers) {
						Settings.TextItems.load(context);
						// Reserves room for the int32 delta instance ID appended to every
						// text-layer message.
						size += PebbleCommunicator.SIZEOF_INTEGER;
						// Up to five slots TEXT_LAYER_1 to TEXT_LAYER_5 each name a 1-based layer
						// index; 0 or out of range skips the slot.
						for (int i = 1; i <= 5; i++) {
							int layerIndex = intent.getIntExtra("TEXT_LAYER_"+ i + "_INDEX", 0);
							if (layerIndex != 0 && layerIndex <= Settings.TextItems.textItems.length) {
								boolean active = intent.getBooleanExtra("TEXT_LAYER_"+ i + "_ACTIVE", false);
								Settings.TextItems.textItems[layerIndex - 1].active = active;

								String text = intent.getStringExtra("TEXT_LAYER_"+ i + "_TEXT");
								if (text == null) {
									// With no text extra only a status character is sent, telling
									// the watch the layer's active state without changing its
									// text; dynamic layers shift it by
									// TEXT_ITEM_ACTIVE_DELTA_DYNAMIC.
									char activeChar = (active ? Definitions.Communication.TEXT_ITEM_ACTIVE_NOT_UPDATE_TEXT : Definitions.Communication.TEXT_ITEM_NOT_ACTIVE_NOT_UPDATE_TEXT);
									if (Settings.TextItems.textItems[layerIndex - 1].dynamic) {
										activeChar += Definitions.Communication.TEXT_ITEM_ACTIVE_DELTA_DYNAMIC;
									}
									int txtSize = PebbleCommunicator.SIZEOF_STRING + 1;
									// Send what has been collected so far before the message gets too big
									if (size + txtSize > PebbleCommunicator.SIZE_MAXIMUM) {
										// The flushed message carries everything gathered so far,
										// including face, vibration, toast and icon entries, plus
										// a random delta XORed into the stored instanceId, which
										// is saved first.
										Random r = new Random();
										int deltaInstanceId = r.nextInt();
										Settings.TextItems.instanceId = Settings.TextItems.instanceId ^ deltaInstanceId;
										data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_DELTA_INSTANCE_ID, deltaInstanceId);
										Settings.TextItems.save(context);
										PebbleCommunicator.sendMessage(context, data, false);
										data = new PebbleDictionary();
										// The new message starts with room already reserved for
										// its own delta instance ID.
										size = PebbleCommunicator.SIZEOF_INTEGER;
									}
									// Each layer owns a block of KEY_DELTA_TEXT_ITEM_FULL keys
									// from KEY_TEXT_ITEMS_BASE; layer 3, for example, uses
									// KEY_TEXT_ITEMS_BASE + 2 * KEY_DELTA_TEXT_ITEM_FULL +
									// KEY_DELTA_TEXT_ITEM_TEXT.
									int key = (layerIndex - 1) * Definitions.Communication.KEY_DELTA_TEXT_ITEM_FULL + Definitions.Communication.KEY_TEXT_ITEMS_BASE + Definitions.Communication.KEY_DELTA_TEXT_ITEM_TEXT;
									data.addString(key, ""+activeChar);
									size += txtSize;
								} else {
									char activeChar = (active ? Definitions.Communication.TEXT_ITEM_ACTIVE_UPDATE_TEXT : Definitions.Communication.TEXT_ITEM_NOT_ACTIVE_UPDATE_TEXT);
									if (Settings.TextItems.textItems[layerIndex - 1].dynamic) {
										activeChar += Definitions.Communication.TEXT_ITEM_ACTIVE_DELTA_DYNAMIC;
									}
									Bundle forwardedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
									// The layer text is read from the forwarded BUNDLE extra
									// rather than the merged copy.
									String replacedText = forwardedBundle.getString("TEXT_LAYER_"+ i + "_TEXT");
									Settings.General.Pebble.load(context);
									int maxLength;
									// The static text limit applies on the old watch app or past
									// the first NEW_DYNAMIC_TEXT_ITEMS_NUM layers; otherwise the
									// dynamic limit applies.
									if (!Settings.General.Pebble.newWatchAppVersion || layerIndex > Definitions.TextItems.NEW_DYNAMIC_TEXT_ITEMS_NUM) {
										maxLength = Definitions.TextItems.TEXT_ITEM_STATIC_TEXT_SIZE;
									} else {
										maxLength = Definitions.TextItems.TEXT_ITEM_DYNAMIC_TEXT_SIZE;
									}
									if (replacedText.length() > maxLength) {
										Definitions.ShowToast(context, context.getResources().getString(R.string.TextLayerTextTooLongTruncating), true);
										replacedText = replacedText.substring(0, maxLength);
									}
									// The extra byte is the status character placed in front of
									// the text.
									int txtSize = PebbleCommunicator.SIZEOF_STRING + replacedText.length() + 1;
									// Send what has been collected so far before the message gets too big
									if (size + txtSize > PebbleCommunicator.SIZE_MAXIMUM) {
										Random r = new Random();
										int deltaInstanceId = r.nextInt();
										Settings.TextItems.instanceId = Settings.TextItems.instanceId ^ deltaInstanceId;
										data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_DELTA_INSTANCE_ID, deltaInstanceId);
										Settings.TextItems.save(context);
										PebbleCommunicator.sendMessage(context, data, false);
										data = new PebbleDictionary();
										size = PebbleCommunicator.SIZEOF_INTEGER;
									}
									int key = (layerIndex - 1) * Definitions.Communication.KEY_DELTA_TEXT_ITEM_FULL + Definitions.Communication.KEY_TEXT_ITEMS_BASE + Definitions.Communication.KEY_DELTA_TEXT_ITEM_TEXT;
									data.addString(key, ""+activeChar + replacedText);
									// The stored text is only persisted by the next save call, at
									// a flush or after the loop.
									Settings.TextItems.textItems[layerIndex - 1].text = replacedText;
									size += txtSize;
								}
							}
						}
						// The last batch gets its own delta, XORed into instanceId and saved, so
						// each sent message changes the stored ID once.
						Random r = new Random();
						int deltaInstanceId = r.nextInt();
						Settings.TextItems.instanceId = Settings.TextItems.instanceId ^ deltaInstanceId;
						data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_DELTA_INSTANCE_ID, deltaInstanceId);
						Settings.TextItems.save(context);
					}
					// Text-layer updates always make size positive; a face change to the Tasker
					// face alone leaves it at 0 and nothing is sent.
					if (size > 0) {
						PebbleCommunicator.sendMessage(context, data, false);
					}
				}

				// Reloading picks up the watchface that may have just been saved above.
				Settings.General.Pebble.load(context);
				// The Tasker face is re-sent only when it is the current face and the tasks or the
				// face selection changed in this run.
				if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID && (setCustomTasks || resetDefaultTasks || selectWatchFace)) {
					Settings.Tasks.sendTaskerFaceToPebble(context, true);
				}

				boolean sendAlert = intent.getBooleanExtra("SEND_ALERT", false);
				if (sendAlert) {
					// Alert title and body come from the forwarded BUNDLE extra and go to the
					// watch as a notification.
					Bundle forwardedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
					String title = forwardedBundle.getString("SEND_ALERT_TITLE");
					String body = forwardedBundle.getString("SEND_ALERT_BODY");
					Definitions.Communication.sendAlertToPebble(context, title, body);
				}
			}
		}
	}
}
