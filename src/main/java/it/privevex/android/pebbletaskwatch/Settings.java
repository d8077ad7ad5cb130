/*
 * Keeps the app's configuration in static fields grouped by area, reads them from the default
 * SharedPreferences under fixed string keys and writes them back with commit. Several groups also
 * pack their values into PebbleDictionary messages, squeezing enums and flags into bit fields of
 * single bytes for the watch app. The Tasks, TextItems and Icons loaders call General.Pebble.load
 * first, because newWatchAppVersion decides item counts and watchface lookups. The TextItems and
 * Icons arrays must be loaded before they are packed. Backup and restore serialize the whole
 * preference map to a timestamped file on external storage and read it back through a class
 * allow-list.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Utilities for settings keys, as well as load and save methods.
 */
public class Settings
{
	/**
	 * Settings shared across the app, split into phone-side values (Android) and values that shape
	 * the watch app (Pebble).
	 */
	public static class General
	{
		public static class Android
		{
			/**
			 * Guards load so the preferences are read only once per process; loadFromFile clears
			 * it to force a re-read after a restore.
			 */
			protected static boolean isLoaded = false;
			
			public static boolean charityDone;
			public static boolean dummyfaceLaunchThirdPartyApp;
			public static Definitions.ThirdPartyApps.ThirdPartyApp dummyFaceAppToLaunch;
			public static int dummyFaceMinWaitSec;
			public static boolean debug;
			public static long rateAppStartTimeMillis = 0;
						
			/**
			 * Reads every field from preferences on the first call only. Later calls return at
			 * once even if the stored values changed, so code that writes preferences directly
			 * must reset isLoaded first.
			 */
			public static void load(Context context)
			{
				if (!isLoaded)
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					
					debug = settings.getBoolean("DEBUG", false);
					
					charityDone = settings.getBoolean("CHARITY_DONE", false);
					
					dummyfaceLaunchThirdPartyApp = settings.getBoolean("GENERAL_DUMMYFACE_LAUNCH_3P_APP", false);
					// The app to launch is looked up only when launching is enabled; otherwise
					// dummyFaceAppToLaunch keeps whatever it held before, possibly null.
					if (dummyfaceLaunchThirdPartyApp)
						dummyFaceAppToLaunch = Definitions.ThirdPartyApps.getThirdPartyApp(settings.getString("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH", ""));
					// The stored flag becomes a wait in seconds: true, which is also the default
					// when the key is missing, gives 3 and false gives 0. save turns it back into
					// a flag with dummyFaceMinWaitSec > 0.
					dummyFaceMinWaitSec = settings.getBoolean("GENERAL_DUMMYFACE_DELAYED_LAUNCH", true) ? 3 : 0;
					
					// 0 is the value when no start time has been stored yet.
					rateAppStartTimeMillis = settings.getLong("GENERAL_RATE_APP_START_TIME", 0);
					
					isLoaded = true;
				}
			}
			
			/**
			 * Writes the fields back without touching isLoaded; debug is read by load but not
			 * written here.
			 */
			public static void save(Context context)
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putBoolean("CHARITY_DONE", charityDone);
				
				editor.putBoolean("GENERAL_DUMMYFACE_LAUNCH_3P_APP", dummyfaceLaunchThirdPartyApp);
				// The app name is written only while launching is enabled, so turning launching
				// off leaves the last stored name in place; a null app is stored as an empty
				// string.
				if (dummyfaceLaunchThirdPartyApp)
				{
					if (dummyFaceAppToLaunch != null)
						editor.putString("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH", dummyFaceAppToLaunch.ApplicationName);
					else
						editor.putString("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH", "");	
				}
				editor.putBoolean("GENERAL_DUMMYFACE_DELAYED_LAUNCH", dummyFaceMinWaitSec > 0);
				editor.putLong("GENERAL_RATE_APP_START_TIME", rateAppStartTimeMillis);
				
				// commit writes synchronously; its boolean result is not checked.
				editor.commit();
			}
		}
		
		/**
		 * Watch-side settings. Unlike the Android group, load here has no isLoaded check, so each
		 * call re-reads preferences and overwrites every field.
		 */
		public static class Pebble
		{
			protected static boolean isLoaded = false;
			
			public static Vibration connectVibration;
			public static Vibration disconnectVibration;
			public static boolean buttonVibration;
			public static boolean exitBackDoubleClick;
			public static boolean backClickRefresh;
			/**
			 * Identifier sent with the general settings; save replaces it with a fresh random
			 * value whenever a watch-visible setting differs from what was stored.
			 */
			public static int instanceId;
			public static Definitions.WatchFaces.WatchFace watchface;
			public static String watchAppInstalledVersion;
			public static String dummyFaceInstalledVersion;
			/**
			 * Chooses between the newer and the classic watch app layout: it affects watchface
			 * lookup and the number of text items and icons.
			 */
			public static boolean newWatchAppVersion;
						
			public static void load(Context context)
			{				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
				// The installed version strings are null when they have never been stored.
				watchAppInstalledVersion = settings.getString("GENERAL_WATCHAPP_INSTALLED_VERSION", null);
				dummyFaceInstalledVersion = settings.getString("GENERAL_DUMMYFACE_INSTALLED_VERSION", null);
				newWatchAppVersion = settings.getBoolean("GENERAL_NEW_WATCHAPP_VERSION", false);
				
				// Vibration choices are stored as numeric strings, with "4" as the fallback when a
				// key is missing. parseInt throws NumberFormatException on a non-numeric value,
				// and getVibration returns null for a number it does not recognise.
				String defVibration = "4";
				connectVibration = getVibration(Integer.parseInt(settings.getString("GENERAL_CONNECT_VIBRATION", defVibration)));
				disconnectVibration = getVibration(Integer.parseInt(settings.getString("GENERAL_DISCONNECT_VIBRATION", defVibration)));
				buttonVibration = settings.getBoolean("GENERAL_BUTTON_VIBRATION", true);
				exitBackDoubleClick = settings.getBoolean("GENERAL_EXIT_DOUBLE_CLICK", false);
				backClickRefresh = settings.getBoolean("GENERAL_BACK_REFRESH", false);
				// Watchface id 3 is the fallback. The lookup also depends on newWatchAppVersion,
				// which is why that flag is read above first.
				watchface = Definitions.WatchFaces.getWatchFace(settings.getInt("GENERAL_WATCHFACE_ID", 3), newWatchAppVersion);
				// With no stored id, a new random one is drawn on every load until save writes it.
				instanceId = settings.getInt("GENERAL_INSTANCE_ID", (new Random()).nextInt());
			}
			
			/**
			 * Compares the fields with what preferences currently hold, changes instanceId only
			 * when something differs, then writes everything. Call it right after editing the
			 * fields, because a Pebble.load in between would overwrite the edits and the
			 * comparison would see no change.
			 */
			public static void save(Context context)
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
				// detect if anything really changed
				
				String defVibration = "4";
				
				// The stored values are decoded with the same defaults as load, so an unchanged
				// setting compares equal.
				Vibration oldConnectVibration = getVibration(Integer.parseInt(settings.getString("GENERAL_CONNECT_VIBRATION", defVibration)));
				Vibration oldDisconnectVibration = getVibration(Integer.parseInt(settings.getString("GENERAL_DISCONNECT_VIBRATION", defVibration)));
				boolean oldButtonVibration = settings.getBoolean("GENERAL_BUTTON_VIBRATION", true);
				boolean oldExitBackDoubleClick = settings.getBoolean("GENERAL_EXIT_DOUBLE_CLICK", false);
				boolean oldBackClickRefresh = settings.getBoolean("GENERAL_BACK_REFRESH", false);
				Definitions.WatchFaces.WatchFace oldWatchface = Definitions.WatchFaces.getWatchFace(settings.getInt("GENERAL_WATCHFACE_ID", 3), newWatchAppVersion);
				
				boolean isChanged = false;
				// A stored watchface id that no longer resolves counts as a change on its own, and
				// it also keeps the null old watchface from being dereferenced below.
				if (oldWatchface == null)
					isChanged = true;
				else
				{
					// Vibrations are enum constants, so != compares identity, which works for
					// enums; watchfaces are compared by faceID rather than as objects.
					if (connectVibration != oldConnectVibration ||
						disconnectVibration != oldDisconnectVibration ||
						buttonVibration != oldButtonVibration ||
						exitBackDoubleClick != oldExitBackDoubleClick ||
						backClickRefresh != oldBackClickRefresh ||
						watchface.faceID != oldWatchface.faceID)
						isChanged = true;
				}
				
				// Example: switching connectVibration to a different value makes isChanged true
				// and draws a new random instanceId, while saving with nothing changed keeps the
				// old id.
				if (isChanged)
				{
					Random r = new Random();
					instanceId = r.nextInt();
				}
				
				// save settings
				
				SharedPreferences.Editor editor = settings.edit();
				
				// Vibrations are written back as numeric strings, matching the Integer.parseInt
				// reads in load and above.
				editor.putString("GENERAL_CONNECT_VIBRATION", ""+getVibrationInt(connectVibration));
				editor.putString("GENERAL_DISCONNECT_VIBRATION", ""+getVibrationInt(disconnectVibration));
				editor.putBoolean("GENERAL_BUTTON_VIBRATION", buttonVibration);
				editor.putBoolean("GENERAL_EXIT_DOUBLE_CLICK", exitBackDoubleClick);
				editor.putBoolean("GENERAL_BACK_REFRESH", backClickRefresh);
				editor.putInt("GENERAL_WATCHFACE_ID", watchface.faceID);
				
				editor.putInt("GENERAL_INSTANCE_ID", instanceId);
				
				// putString with null removes the key in SharedPreferences, so a null version
				// reads back as null through load's default.
				editor.putString("GENERAL_WATCHAPP_INSTALLED_VERSION", watchAppInstalledVersion);
				editor.putString("GENERAL_DUMMYFACE_INSTALLED_VERSION", dummyFaceInstalledVersion);
				editor.putBoolean("GENERAL_NEW_WATCHAPP_VERSION", newWatchAppVersion);
				
				editor.commit();
			}
			
			/**
			 * Sends the general settings and the text item layout in one message, after asking
			 * PebbleKit to start the watch app. TextItems must already be loaded, since its
			 * packing reads the textItems array. When no watch is connected, only a toast is
			 * shown.
			 */
			public static void sendToPebble(Context context)
			{
				// send general settings to Pebble
				
				if (PebbleKit.isWatchConnected(context))
				{
					PebbleKit.startAppOnPebble(context, Definitions.PEBBLE_APP_UUID);
					
					PebbleDictionary data = new PebbleDictionary();
					addToPebbleDictionary(data);
					// The byte counts returned by both add calls are not used here.
					TextItems.addGenericToPebbleDictionary(data);
					PebbleCommunicator.sendMessage(context, data);
				}
				else
					Definitions.ShowToast(context, context.getString(R.string.PebbleWatchDisconnected), false);
			}
			
			/**
			 * Adds three entries and returns their size, counted as three bytes plus one integer,
			 * for callers that track the message size.
			 */
			public static int addToPebbleDictionary(PebbleDictionary data)
			{
				// Each vibration code is lowered by one to fit two bits, so codes must be 1 to 4
				// for the value not to spill into the neighbouring field; a code of 0 would become
				// -1 and set every bit.
				byte connectVibr = (byte)((getVibrationInt(connectVibration) - 1));
				byte disconnectVibr = (byte)((getVibrationInt(disconnectVibration) - 1));
				byte buttonVibr = (byte)(buttonVibration ? 1 : 0);
				// Bits 0-1 hold the connect vibration, bits 2-3 the disconnect vibration and bit 4
				// the button flag. Example: codes 2 and 3 with button vibration on give 1 | (2 <<
				// 2) | (1 << 4) = 1 + 8 + 16 = 25.
				data.addUint8(Definitions.Communication.KEY_VIBRATION, (byte)(connectVibr | (disconnectVibr << 2) | (buttonVibr << 4)));
				
				// Back behaviour is 1 when double-click exit is off, and backClickRefresh is then
				// ignored. It is 2 for double-click exit alone and 3 for double-click exit with
				// refresh.
				byte backBehaviour = 1;
				if (exitBackDoubleClick)
				{
					if (backClickRefresh)
						backBehaviour = 3;
					else
						backBehaviour = 2;
				}
				data.addUint8(Definitions.Communication.KEY_BACK_BEHAVIOUR, backBehaviour);
				
				data.addInt32(Definitions.Communication.KEY_GENERAL_INSTANCE_ID, instanceId);
				
				return PebbleCommunicator.SIZEOF_BYTE * 3 + PebbleCommunicator.SIZEOF_INTEGER;
			}
			
			/**
			 * Only the explicit mappings below give these constants their codes; their declaration
			 * order is not used.
			 */
			public static enum Vibration
			{
				noVibration,
				shortVibration,
				longVibration,
				doubleVibration
			}
			
			/**
			 * Maps a stored or transmitted code to a Vibration; an unknown code returns null
			 * rather than throwing.
			 */
			public static Vibration getVibration(int vibrationInt)
			{
				Vibration result;
				
				switch (vibrationInt)
				{
				case Definitions.Communication.NO_VIBRATION:
					result = Vibration.noVibration;
					break;
				case Definitions.Communication.VIBRATE_SHORT:
					result = Vibration.shortVibration;
					break;
				case Definitions.Communication.VIBRATE_LONG:
					result = Vibration.longVibration;
					break;
				case Definitions.Communication.VIBRATE_DOUBLE:
					result = Vibration.doubleVibration;
					break;
				default:
					result = null;
				}
	
				return result;
			}

			/**
			 * Inverse of getVibration. A null argument throws NullPointerException at the switch,
			 * and the 0 default is never reached for a non-null value.
			 */
			public static int getVibrationInt(Vibration vibration)
			{
				int result;
				
				switch (vibration)
				{
				case noVibration:
					result = Definitions.Communication.NO_VIBRATION;
					break;
				case shortVibration:
					result = Definitions.Communication.VIBRATE_SHORT;
					break;
				case longVibration:
					result = Definitions.Communication.VIBRATE_LONG;
					break;
				case doubleVibration:
					result = Definitions.Communication.VIBRATE_DOUBLE;
					break;
				default:
					result = 0;
				}
	
				return result;
			}
		}
	}

	/**
	 * Button-to-task assignments: a default and a current configuration, a flag choosing which one
	 * the watch shows, and values to apply after a launch.
	 */
	public static class Tasks
	{
		public static boolean isLoaded = false;
		
		public static boolean useDefaultConfiguration;
		public static TaskConfiguration defaultConfiguration;
		public static TaskConfiguration currentConfiguration;
		public static boolean restoreDefaultAfterLaunch;
		public static Definitions.WatchFaces.WatchFace watchfaceToSetAfterLaunch;
		public static String taskToLaunchAfterLaunch;
		
		/**
		 * Gives the fields non-null values, so code that reads them before load finds empty
		 * configurations instead of null.
		 */
		static
		{
			useDefaultConfiguration = true;
			restoreDefaultAfterLaunch = false;
			watchfaceToSetAfterLaunch = null;
			taskToLaunchAfterLaunch = null;
			
			defaultConfiguration = new TaskConfiguration();
			currentConfiguration = new TaskConfiguration();
		}
		
		/**
		 * Twelve task names, one per button (back, up, select, down) and press type (click, double
		 * click, long click), each starting as an empty string.
		 */
		public static class TaskConfiguration
		{
			public String backButtonClick = "";
			public String backButtonDoubleClick = "";
			public String backButtonLongClick = "";
			public String upButtonClick = "";
			public String upButtonDoubleClick = "";
			public String upButtonLongClick = "";
			public String selectButtonClick = "";
			public String selectButtonDoubleClick = "";
			public String selectButtonLongClick = "";
			public String downButtonClick = "";
			public String downButtonDoubleClick = "";
			public String downButtonLongClick = "";
			
			/**
			 * The order is back, up, select, down, each as click, double, long; fromStringArray
			 * reads indexes in the same order, so the two must change together.
			 */
			public String[] toStringArray()
			{
				return new String[] { backButtonClick, backButtonDoubleClick, backButtonLongClick,
						upButtonClick, upButtonDoubleClick, upButtonLongClick,
						selectButtonClick, selectButtonDoubleClick, selectButtonLongClick,
						downButtonClick, downButtonDoubleClick, downButtonLongClick };
			}
			
			/**
			 * Builds a configuration from an array made by toStringArray. A null array yields all
			 * empty names, and a non-null array shorter than twelve throws
			 * ArrayIndexOutOfBoundsException.
			 */
			public static TaskConfiguration fromStringArray(String[] array)
			{
				TaskConfiguration taskConfiguration = new TaskConfiguration();
				
				if (array != null)
				{
					taskConfiguration.backButtonClick = array[0];
					taskConfiguration.backButtonDoubleClick = array[1];
					taskConfiguration.backButtonLongClick = array[2];
					taskConfiguration.upButtonClick = array[3];
					taskConfiguration.upButtonDoubleClick = array[4];
					taskConfiguration.upButtonLongClick = array[5];
					taskConfiguration.selectButtonClick = array[6];
					taskConfiguration.selectButtonDoubleClick = array[7];
					taskConfiguration.selectButtonLongClick = array[8];
					taskConfiguration.downButtonClick = array[9];
					taskConfiguration.downButtonDoubleClick = array[10];
					taskConfiguration.downButtonLongClick = array[11];
				}
				
				return taskConfiguration;
			}
		}
		
		/**
		 * Reads both configurations on the first call only. General.Pebble is loaded first because
		 * the watchface lookup below depends on its newWatchAppVersion flag.
		 */
		public static void load(Context context)
		{
			if (!isLoaded)
			{
				General.Pebble.load(context);
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
				useDefaultConfiguration = settings.getBoolean("TASKS_USE_DEFAULT", true);
				// Missing keys fall back to the localized TaskNoAction string, which
				// formatTaskName later renders as blanks.
				defaultConfiguration.backButtonClick = settings.getString("TASKS_DEFAULT_BACK_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.backButtonDoubleClick = settings.getString("TASKS_DEFAULT_BACK_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.backButtonLongClick = settings.getString("TASKS_DEFAULT_BACK_LONG_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.upButtonClick = settings.getString("TASKS_DEFAULT_UP_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.upButtonDoubleClick = settings.getString("TASKS_DEFAULT_UP_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.upButtonLongClick = settings.getString("TASKS_DEFAULT_UP_LONG_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.selectButtonClick = settings.getString("TASKS_DEFAULT_SELECT_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.selectButtonDoubleClick = settings.getString("TASKS_DEFAULT_SELECT_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.selectButtonLongClick = settings.getString("TASKS_DEFAULT_SELECT_LONG_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.downButtonClick = settings.getString("TASKS_DEFAULT_DOWN_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.downButtonDoubleClick = settings.getString("TASKS_DEFAULT_DOWN_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				defaultConfiguration.downButtonLongClick = settings.getString("TASKS_DEFAULT_DOWN_LONG_CLICK", context.getString(R.string.TaskNoAction));
				
				// The same twelve buttons again, under the TASKS_CURRENT prefix instead of
				// TASKS_DEFAULT.
				currentConfiguration.backButtonClick = settings.getString("TASKS_CURRENT_BACK_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.backButtonDoubleClick = settings.getString("TASKS_CURRENT_BACK_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.backButtonLongClick = settings.getString("TASKS_CURRENT_BACK_LONG_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.upButtonClick = settings.getString("TASKS_CURRENT_UP_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.upButtonDoubleClick = settings.getString("TASKS_CURRENT_UP_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.upButtonLongClick = settings.getString("TASKS_CURRENT_UP_LONG_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.selectButtonClick = settings.getString("TASKS_CURRENT_SELECT_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.selectButtonDoubleClick = settings.getString("TASKS_CURRENT_SELECT_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.selectButtonLongClick = settings.getString("TASKS_CURRENT_SELECT_LONG_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.downButtonClick = settings.getString("TASKS_CURRENT_DOWN_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.downButtonDoubleClick = settings.getString("TASKS_CURRENT_DOWN_DOUBLE_CLICK", context.getString(R.string.TaskNoAction));
				currentConfiguration.downButtonLongClick = settings.getString("TASKS_CURRENT_DOWN_LONG_CLICK", context.getString(R.string.TaskNoAction));
				
				restoreDefaultAfterLaunch = settings.getBoolean("TASKS_RESTORE_DEFAULT_AFTER_LAUNCH", false);
				// Id 0 is both the fallback here and what save writes when no watchface is set.
				watchfaceToSetAfterLaunch = Definitions.WatchFaces.getWatchFace(settings.getInt("TASKS_WATCHFACE_TO_SET_AFTER_LAUNCH", 0), General.Pebble.newWatchAppVersion);
				taskToLaunchAfterLaunch = settings.getString("TASKS_TASK_TO_LAUNCH_AFTER_LAUNCH", null);
				
				isLoaded = true;
			}
		}
		
		/**
		 * Writes every field unconditionally and leaves isLoaded as it is, so the static fields
		 * stay the working copy.
		 */
		public static void save(Context context)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putBoolean("TASKS_USE_DEFAULT", useDefaultConfiguration);
			editor.putString("TASKS_DEFAULT_BACK_CLICK", defaultConfiguration.backButtonClick);
			editor.putString("TASKS_DEFAULT_BACK_DOUBLE_CLICK", defaultConfiguration.backButtonDoubleClick);
			editor.putString("TASKS_DEFAULT_BACK_LONG_CLICK", defaultConfiguration.backButtonLongClick);
			editor.putString("TASKS_DEFAULT_UP_CLICK", defaultConfiguration.upButtonClick);
			editor.putString("TASKS_DEFAULT_UP_DOUBLE_CLICK", defaultConfiguration.upButtonDoubleClick);
			editor.putString("TASKS_DEFAULT_UP_LONG_CLICK", defaultConfiguration.upButtonLongClick);
			editor.putString("TASKS_DEFAULT_SELECT_CLICK", defaultConfiguration.selectButtonClick);
			editor.putString("TASKS_DEFAULT_SELECT_DOUBLE_CLICK", defaultConfiguration.selectButtonDoubleClick);
			editor.putString("TASKS_DEFAULT_SELECT_LONG_CLICK", defaultConfiguration.selectButtonLongClick);
			editor.putString("TASKS_DEFAULT_DOWN_CLICK", defaultConfiguration.downButtonClick);
			editor.putString("TASKS_DEFAULT_DOWN_DOUBLE_CLICK", defaultConfiguration.downButtonDoubleClick);
			editor.putString("TASKS_DEFAULT_DOWN_LONG_CLICK", defaultConfiguration.downButtonLongClick);
			
			editor.putString("TASKS_CURRENT_BACK_CLICK", currentConfiguration.backButtonClick);
			editor.putString("TASKS_CURRENT_BACK_DOUBLE_CLICK", currentConfiguration.backButtonDoubleClick);
			editor.putString("TASKS_CURRENT_BACK_LONG_CLICK", currentConfiguration.backButtonLongClick);
			editor.putString("TASKS_CURRENT_UP_CLICK", currentConfiguration.upButtonClick);
			editor.putString("TASKS_CURRENT_UP_DOUBLE_CLICK", currentConfiguration.upButtonDoubleClick);
			editor.putString("TASKS_CURRENT_UP_LONG_CLICK", currentConfiguration.upButtonLongClick);
			editor.putString("TASKS_CURRENT_SELECT_CLICK", currentConfiguration.selectButtonClick);
			editor.putString("TASKS_CURRENT_SELECT_DOUBLE_CLICK", currentConfiguration.selectButtonDoubleClick);
			editor.putString("TASKS_CURRENT_SELECT_LONG_CLICK", currentConfiguration.selectButtonLongClick);
			editor.putString("TASKS_CURRENT_DOWN_CLICK", currentConfiguration.downButtonClick);
			editor.putString("TASKS_CURRENT_DOWN_DOUBLE_CLICK", currentConfiguration.downButtonDoubleClick);
			editor.putString("TASKS_CURRENT_DOWN_LONG_CLICK", currentConfiguration.downButtonLongClick);
			
			editor.putBoolean("TASKS_RESTORE_DEFAULT_AFTER_LAUNCH", restoreDefaultAfterLaunch);
			// A null watchface is stored as id 0.
			if (watchfaceToSetAfterLaunch != null)
				editor.putInt("TASKS_WATCHFACE_TO_SET_AFTER_LAUNCH", watchfaceToSetAfterLaunch.faceID);
			else
				editor.putInt("TASKS_WATCHFACE_TO_SET_AFTER_LAUNCH", 0);
			// A null task name removes the key, so load reads it back as null.
			editor.putString("TASKS_TASK_TO_LAUNCH_AFTER_LAUNCH", taskToLaunchAfterLaunch);
			
			editor.commit();
		}

		/**
		 * Reads one task name, treating a stored empty string like a missing key: both give
		 * TaskNoAction.
		 */
		protected static String getTaskName(Context context, SharedPreferences settings, String key)
		{
			String taskName = settings.getString(key, context.getString(R.string.TaskNoAction));
			if ("".equals(taskName))
				taskName = context.getString(R.string.TaskNoAction);
			
			return taskName;
		}
		
		/**
		 * Sends the nine up, select and down assignments as one fixed-width string; back button
		 * tasks are not sent. load is called first and returns at once if already loaded.
		 */
		public static void sendTaskerFaceToPebble(Context context, boolean showAlertOnDropped)
		{
			load(context);
			
			PebbleDictionary data = new PebbleDictionary();
			String str = "";
			
			TaskConfiguration t;
			// useDefaultConfiguration picks which of the two configurations goes to the watch.
			if (useDefaultConfiguration)
				t = defaultConfiguration;
			else
				t = currentConfiguration;
			
			// When the cut marker is one character, every formatted name is exactly
			// TASK_NAMES_LENGTH characters long, so the name for slot n, counted from zero in this
			// order, starts at n times that length.
			str += formatTaskName(context, t.upButtonClick);
			str += formatTaskName(context, t.upButtonDoubleClick);
			str += formatTaskName(context, t.upButtonLongClick);
			str += formatTaskName(context, t.selectButtonClick);
			str += formatTaskName(context, t.selectButtonDoubleClick);
			str += formatTaskName(context, t.selectButtonLongClick);
			str += formatTaskName(context, t.downButtonClick);
			str += formatTaskName(context, t.downButtonDoubleClick);
			str += formatTaskName(context, t.downButtonLongClick);
			
			data.addString(Definitions.Communication.KEY_TASK_NAMES, str);
			PebbleCommunicator.sendMessage(context, data, showAlertOnDropped);
		}
		
		/**
		 * Returns a name fitted to TASK_NAMES_LENGTH characters. No action, or null, becomes all
		 * spaces, and a shorter name is right-aligned with leading spaces. A longer name keeps its
		 * first length-minus-one characters, followed by the cut marker.
		 */
		protected static String formatTaskName(Context context, String taskName)
		{
			String s;
			
			// The check uses the localized TaskNoAction text, so a task whose name is exactly that
			// string is blanked too.
			if (taskName == null || taskName.equals(context.getString(R.string.TaskNoAction)))
			{
				s = "";
				for (int i=0; i<Definitions.Communication.TASK_NAMES_LENGTH; i++)
					s += " ";
				return s;
			}
			else if (taskName.length() <= Definitions.Communication.TASK_NAMES_LENGTH)
			{
				// Example with a length of 8: "Lights" has 6 characters and gets two leading
				// spaces, giving "  Lights".
				s = "";
				for (int i=0; i<Definitions.Communication.TASK_NAMES_LENGTH - taskName.length(); i++)
					s += " ";
				s += taskName;
				return s;
			}
			else
			{
				// Example with a length of 8: "Flashlight" keeps "Flashli", and the cut marker is
				// appended.
				s = taskName.substring(0, Definitions.Communication.TASK_NAMES_LENGTH - 1) + Definitions.Communication.TASKS_NAMES_CUT_CHAR;
				return s;
			}
		}
	}
	
	/**
	 * Free-text items for the watch face: layout and style go out as one packed byte block, and
	 * the texts go out as separate strings closed by an instance id.
	 */
	public static class TextItems
	{		
		/**
		 * Null until load runs; load sizes it from the watch app version.
		 */
		public static TextItem textItems[];
		/**
		 * Sent with the texts. sendTextsToPebble mixes random deltas into it and saves it whenever
		 * a send needs more than one message.
		 */
		public static int instanceId;
		
		public static enum Color
		{
			clear, white, black
		}
		
		public static enum Alignment
		{
			left, center, right
		}

		public static enum DisplayMethod
		{
			displayAlways, displayIfConnected, displayIfDisconnected
		}

		public static enum OverflowMode
		{
			wordWrap, trailingEllipsis, fill
		}
		
		public static class TextItem
		{
			public Point position;
			public Point size;
			public int font;
			public Color textColor;
			public Color backColor;
			public Alignment alignment;
			public OverflowMode overflowMode;
			public boolean active;
			public boolean dynamic;
			public DisplayMethod displayMethod;
			public String text;
			
			{
				// Defaults for an item not yet loaded; load overwrites every field.
				position = new Point();
				size = new Point();
				textColor = Color.white;
				backColor = Color.clear;
				alignment = Alignment.center;
				overflowMode = OverflowMode.trailingEllipsis;
				displayMethod = DisplayMethod.displayAlways;
			}
		}
		
		/**
		 * Re-reads every item on each call into a freshly allocated array. General.Pebble is
		 * refreshed first, because the array length comes from the watch app version.
		 */
		public static void load(Context context)
		{
			General.Pebble.load(context);
			
			int textItemsNum = Definitions.TextItems.getTextItemsNumber(General.Pebble.newWatchAppVersion);
			textItems = new TextItem[textItemsNum];
			
			// Display method code 1 maps to displayAlways in getDisplayMethod.
			int defDisplayMethod = 1;
			int defFont = Definitions.Communication.FONT_GOTHIC_14;
			int defTextColor = Definitions.Communication.COLOR_WHITE;
			int defBackColor = Definitions.Communication.COLOR_CLEAR;
			int defAlignment = Definitions.Communication.ALIGNMENT_CENTER;
			int defOverflowMode = Definitions.Communication.OVERFLOW_MODE_TRAILINGELLIPSIS;
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Without a stored id a random one is drawn, and it stays unsaved until save runs.
			instanceId = settings.getInt("TEXT_ITEMS_INSTANCE_ID", (new Random()).nextInt());
			for (int i=0; i<textItemsNum; i++)
			{
				if (textItems[i] == null)
					textItems[i] = new TextItem();
				textItems[i].position = new Point(settings.getInt("TEXT_ITEMS_"+i+"_LEFT", 0), settings.getInt("TEXT_ITEMS_"+i+"_TOP", 0));
				textItems[i].size = new Point(settings.getInt("TEXT_ITEMS_"+i+"_WIDTH", 0), settings.getInt("TEXT_ITEMS_"+i+"_HEIGHT", 0));
				textItems[i].font = settings.getInt("TEXT_ITEMS_"+i+"_FONT", defFont);
				// An unknown stored code makes the enum field null, and a later save or pack of
				// that item then throws NullPointerException in the matching Int converter.
				textItems[i].textColor = getColor(settings.getInt("TEXT_ITEMS_"+i+"_TEXT_COLOR", defTextColor));
				textItems[i].backColor = getColor(settings.getInt("TEXT_ITEMS_"+i+"_BACK_COLOR", defBackColor));
				textItems[i].alignment = getAlignment(settings.getInt("TEXT_ITEMS_"+i+"_ALIGNMENT", defAlignment));
				textItems[i].overflowMode = getOverflowMode(settings.getInt("TEXT_ITEMS_"+i+"_OVERFLOW_MODE", defOverflowMode));
				textItems[i].displayMethod = getDisplayMethod(settings.getInt("TEXT_ITEMS_"+i+"_DISPLAY_METHOD", defDisplayMethod));
				textItems[i].active = settings.getBoolean("TEXT_ITEMS_"+i+"_ACTIVE", false);
				textItems[i].dynamic = settings.getBoolean("TEXT_ITEMS_"+i+"_DYNAMIC", false);
				textItems[i].text = settings.getString("TEXT_ITEMS_"+i+"_TEXT", "");
			}
		}
		
		/**
		 * Writes one set of keys per array element, indexed from 0. load must have filled the
		 * array, or textItems.length throws NullPointerException.
		 */
		public static void save(Context context)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt("TEXT_ITEMS_INSTANCE_ID", instanceId);
			for (int i=0; i<textItems.length; i++)
			{
				editor.putInt("TEXT_ITEMS_"+i+"_LEFT", textItems[i].position.x);
				editor.putInt("TEXT_ITEMS_"+i+"_TOP", textItems[i].position.y);
				editor.putInt("TEXT_ITEMS_"+i+"_WIDTH", textItems[i].size.x);
				editor.putInt("TEXT_ITEMS_"+i+"_HEIGHT", textItems[i].size.y);
				editor.putInt("TEXT_ITEMS_"+i+"_FONT", textItems[i].font);
				editor.putInt("TEXT_ITEMS_"+i+"_TEXT_COLOR", getColorInt(textItems[i].textColor));
				editor.putInt("TEXT_ITEMS_"+i+"_BACK_COLOR", getColorInt(textItems[i].backColor));
				editor.putInt("TEXT_ITEMS_"+i+"_ALIGNMENT", getAlignmentInt(textItems[i].alignment));
				editor.putInt("TEXT_ITEMS_"+i+"_OVERFLOW_MODE", getOverflowModeInt(textItems[i].overflowMode));
				editor.putInt("TEXT_ITEMS_"+i+"_DISPLAY_METHOD", getDisplayMethodInt(textItems[i].displayMethod));
				editor.putBoolean("TEXT_ITEMS_"+i+"_ACTIVE", textItems[i].active);
				editor.putBoolean("TEXT_ITEMS_"+i+"_DYNAMIC", textItems[i].dynamic);
				editor.putString("TEXT_ITEMS_"+i+"_TEXT", textItems[i].text);
			}
			
			editor.commit();
		}

		/**
		 * Packs the layout of every text item into one byte array under KEY_TEXT_ITEMS_BASE and
		 * returns its size plus one byte. The item count is recomputed from the version flag, so
		 * textItems must hold at least that many entries, as it does after load.
		 */
		public static int addGenericToPebbleDictionary(PebbleDictionary data)
		{
			int itemSize = Definitions.TextItems.TEXT_ITEM_GEN_DATA_SIZE;
			int textItemsNum = Definitions.TextItems.getTextItemsNumber(General.Pebble.newWatchAppVersion);
			
			// Each item gets itemSize bytes but only the first six are written, so any bytes
			// beyond them stay zero.
			byte[] itemBytes = new byte[textItemsNum * itemSize];
			for (int i=0; i<textItemsNum; i++)
			{
				if (textItems[i] == null)
					textItems[i] = new TextItem();
				// Casting to byte keeps only the low eight bits: 200 keeps its bits (the Java byte
				// -56), while 300 becomes 44.
				itemBytes[i*itemSize] = (byte)textItems[i].position.x;
				itemBytes[i*itemSize + 1] = (byte)textItems[i].position.y;
				itemBytes[i*itemSize + 2] = (byte)textItems[i].size.x;
				itemBytes[i*itemSize + 3] = (byte)textItems[i].size.y;
				
				byte font = (byte)textItems[i].font;
				byte alignment = (byte)getAlignmentInt(textItems[i].alignment);
				// Font goes in bits 0-5 and alignment in bits 6-7, so the font code must stay
				// below 64. Example: font 5 with alignment 2 gives 5 | 128 = 133, stored as the
				// byte -123.
				itemBytes[i*itemSize + 4] = (byte)(font | (alignment << 6));
				
				byte textColor = (byte)getColorInt(textItems[i].textColor);
				byte backColor = (byte)getColorInt(textItems[i].backColor);
				byte overflowMode = (byte)getOverflowModeInt(textItems[i].overflowMode);
				byte displayMethod = (byte)getDisplayMethodInt(textItems[i].displayMethod);
				
				// Text colour goes in bits 0-1, background colour in bits 2-3, overflow mode in
				// bits 4-5 and display method in bits 6-7. Example: codes 1, 0, 2 and 1 give 1 | 0
				// | 32 | 64 = 97.
				itemBytes[i*itemSize + 5] = (byte)(textColor | (backColor << 2) | (overflowMode << 4) | (displayMethod << 6));
			}
			
			data.addBytes(Definitions.Communication.KEY_TEXT_ITEMS_BASE, itemBytes);
			
			return itemSize * textItemsNum + PebbleCommunicator.SIZEOF_BYTE;
		}
		
		/**
		 * Sends every item's text, appended to previousData if one is given, and splits the texts
		 * across several messages whenever the running size would pass SIZE_MAXIMUM. previousSize
		 * is the byte count already in previousData.
		 */
		public static void sendTextsToPebble(Context context, PebbleDictionary previousData, int previousSize)
		{
			if (PebbleKit.isWatchConnected(context))
			{
				PebbleDictionary data = previousData;
				// One integer is reserved from the start for the id added to whichever message
				// ends up carrying it.
				int size = previousSize + PebbleCommunicator.SIZEOF_INTEGER;
				if (data == null)
					data = new PebbleDictionary();
				
				boolean firstMsg = true;
				for (int i=0; i<textItems.length; i++)
				{
					// Cost of one entry: the string overhead, plus the text, plus one character.
					int txtSize = PebbleCommunicator.SIZEOF_STRING + textItems[i].text.length() + 1;
					// Example: with size at 100, a limit of 120 and a 25-byte entry, 125 exceeds
					// the limit, so the current dictionary is sent and this entry starts a new
					// one.
					if (size + txtSize > PebbleCommunicator.SIZE_MAXIMUM)
					{
						// When even the first text does not fit, previousData is sent as it is,
						// without any id. firstMsg then stays true, so a later message carries the
						// full id.
						if (i > 0)
						{
							// The first split message carries the full instanceId. Each later one
							// carries only a random delta, which is XORed into instanceId and
							// saved, so afterwards the stored id equals the original XORed with
							// every delta sent.
							if (firstMsg)
							{
								data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_INSTANCE_ID, instanceId);
								firstMsg = false;
							}
							else
							{
								Random r = new Random();
								int deltaInstanceId = r.nextInt();
								instanceId ^= deltaInstanceId;
								save(context);
								data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_DELTA_INSTANCE_ID, deltaInstanceId);
							}
						}
						PebbleCommunicator.sendMessage(context, data, false);
						data = new PebbleDictionary();
						// A new message starts with room reserved for its id.
						size = PebbleCommunicator.SIZEOF_INTEGER;
					}
					
					// The leading flag character marks the item active or not and, for dynamic
					// items, is shifted by TEXT_ITEM_ACTIVE_DELTA_DYNAMIC; it is prepended to the
					// text.
					char activeChar = Definitions.Communication.TEXT_ITEM_NOT_ACTIVE_UPDATE_TEXT;
					if (textItems[i].active)
						activeChar = Definitions.Communication.TEXT_ITEM_ACTIVE_UPDATE_TEXT;
					if (textItems[i].dynamic)
						activeChar += Definitions.Communication.TEXT_ITEM_ACTIVE_DELTA_DYNAMIC;
					// Each item's key is KEY_TEXT_ITEMS_BASE plus KEY_DELTA_TEXT_ITEM_TEXT plus i
					// times KEY_DELTA_TEXT_ITEM_FULL, which gives every item its own block of
					// keys.
					data.addString(i*Definitions.Communication.KEY_DELTA_TEXT_ITEM_FULL + Definitions.Communication.KEY_TEXT_ITEMS_BASE + Definitions.Communication.KEY_DELTA_TEXT_ITEM_TEXT, activeChar + textItems[i].text);
					size += txtSize;
				}
				// The last message closes the send: if nothing was split it carries the full id,
				// otherwise one more delta, handled as above.
				if (firstMsg)
					data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_INSTANCE_ID, instanceId);
				else
				{
					Random r = new Random();
					int deltaInstanceId = r.nextInt();
					instanceId ^= deltaInstanceId;
					save(context);
					data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_DELTA_INSTANCE_ID, deltaInstanceId);
				}
				PebbleCommunicator.sendMessage(context, data, false);
			}
			else
				Definitions.ShowToast(context, context.getString(R.string.PebbleWatchDisconnected), true);
		}

		/**
		 * Maps a stored or transmitted colour code to a Color; an unknown code gives null.
		 */
		public static Color getColor(int colorInt)
		{
			Color result;
			
			switch (colorInt)
			{
			case Definitions.Communication.COLOR_CLEAR:
				result = Color.clear;
				break;
			case Definitions.Communication.COLOR_WHITE:
				result = Color.white;
				break;
			case Definitions.Communication.COLOR_BLACK:
				result = Color.black;
				break;
			default:
				result = null;
			}

			return result;
		}

		/**
		 * A null colour throws NullPointerException at the switch, and the 0 default is never
		 * reached for a non-null value.
		 */
		public static int getColorInt(Color color)
		{
			int result;
			
			switch (color)
			{
			case clear:
				result = Definitions.Communication.COLOR_CLEAR;
				break;
			case white:
				result = Definitions.Communication.COLOR_WHITE;
				break;
			case black:
				result = Definitions.Communication.COLOR_BLACK;
				break;
			default:
				result = 0;
			}

			return result;
		}

		public static Alignment getAlignment(int alignmentInt)
		{
			Alignment result;
			
			switch (alignmentInt)
			{
			case Definitions.Communication.ALIGNMENT_LEFT:
				result = Alignment.left;
				break;
			case Definitions.Communication.ALIGNMENT_CENTER:
				result = Alignment.center;
				break;
			case Definitions.Communication.ALIGNMENT_RIGHT:
				result = Alignment.right;
				break;
			default:
				result = null;
			}

			return result;
		}

		public static int getAlignmentInt(Alignment alignment)
		{
			int result;
			
			switch (alignment)
			{
			case left:
				result = Definitions.Communication.ALIGNMENT_LEFT;
				break;
			case center:
				result = Definitions.Communication.ALIGNMENT_CENTER;
				break;
			case right:
				result = Definitions.Communication.ALIGNMENT_RIGHT;
				break;
			default:
				result = 0;
			}

			return result;
		}

		/**
		 * Codes 1 to 3 are written out here rather than taken from Definitions. They must match
		 * getDisplayMethodInt and the default of 1 used by load, and any other value gives null.
		 */
		public static DisplayMethod getDisplayMethod(int displayMethodInt)
		{
			DisplayMethod result;
			
			switch (displayMethodInt)
			{
			case 1:
				result = DisplayMethod.displayAlways;
				break;
			case 2:
				result = DisplayMethod.displayIfConnected;
				break;
			case 3:
				result = DisplayMethod.displayIfDisconnected;
				break;
			default:
				result = null;
			}

			return result;
		}

		/**
		 * Inverse of getDisplayMethod with the same codes 1 to 3; a null argument throws at the
		 * switch.
		 */
		public static int getDisplayMethodInt(DisplayMethod displayMethod)
		{
			int result;
			
			switch (displayMethod)
			{
			case displayAlways:
				result = 1;
				break;
			case displayIfConnected:
				result = 2;
				break;
			case displayIfDisconnected:
				result = 3;
				break;
			default:
				result = 0;
			}

			return result;
		}

		/**
		 * Unknown overflow codes give null, as in the other decoders.
		 */
		public static OverflowMode getOverflowMode(int overflowModeInt)
		{
			OverflowMode result;
			
			switch (overflowModeInt)
			{
			case Definitions.Communication.OVERFLOW_MODE_WORDWRAP:
				result = OverflowMode.wordWrap;
				break;
			case Definitions.Communication.OVERFLOW_MODE_TRAILINGELLIPSIS:
				result = OverflowMode.trailingEllipsis;
				break;
			case Definitions.Communication.OVERFLOW_MODE_FILL:
				result = OverflowMode.fill;
				break;
			default:
				result = null;
			}

			return result;
		}

		public static int getOverflowModeInt(OverflowMode overflowMode)
		{
			int result;
			
			switch (overflowMode)
			{
			case wordWrap:
				result = Definitions.Communication.OVERFLOW_MODE_WORDWRAP;
				break;
			case trailingEllipsis:
				result = Definitions.Communication.OVERFLOW_MODE_TRAILINGELLIPSIS;
				break;
			case fill:
				result = Definitions.Communication.OVERFLOW_MODE_FILL;
				break;
			default:
				result = 0;
			}

			return result;
		}
	}
	
	/**
	 * Positioned icons for the watch face, packed into one byte block with their own instance id;
	 * their count depends on the watch app version.
	 */
	public static class Icons
	{
		public static Icon icons[];
		public static int instanceId;
		
		/**
		 * Each scheme's code must fit in three bits, because addToPebbleDictionary packs it that
		 * way.
		 */
		public static enum ColorScheme
		{
			blackOnWhite, whiteOnBlack,
			blackOnTransparent, whiteOnTransparent
		}
		
		/**
		 * A separate type from TextItems.DisplayMethod, although both use the codes 1 to 3.
		 */
		public static enum DisplayMethod
		{
			displayAlways, displayIfConnected, displayIfDisconnected
		}

		public static class Icon
		{
			public Point position;
			public int iconId;
			public ColorScheme colorScheme;
			public DisplayMethod displayMethod;
			public boolean active;
			
			{
				// Defaults until load overwrites every field; iconId stays 0 here.
				position = new Point();
				colorScheme = ColorScheme.whiteOnTransparent;
				displayMethod = DisplayMethod.displayAlways;
			}
		}
		
		/**
		 * Works like TextItems.load: refreshes General.Pebble, allocates a fresh array sized by
		 * the version flag and fills each entry from indexed keys.
		 */
		public static void load(Context context)
		{
			General.Pebble.load(context);
			
			// NEW_ICONS_NUM applies to the newer watch app and CLASSIC_ICONS_NUM otherwise.
			// getPebbleDataSize and addToPebbleDictionary repeat this choice, so all three must
			// stay in step.
			int iconsNum = General.Pebble.newWatchAppVersion ? Definitions.Icons.NEW_ICONS_NUM : Definitions.Icons.CLASSIC_ICONS_NUM;
			icons = new Icon[iconsNum];
			
			int defIconId = 1;
			int defColorScheme = Definitions.Communication.COLOR_SCHEME_WHITE_ON_TRANSPARENT;
			int defDisplayMethod = 1;
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			// A random id is drawn when none is stored, as for text items.
			instanceId = settings.getInt("ICONS_INSTANCE_ID", (new Random()).nextInt());
			for (int i=0; i<iconsNum; i++)
			{
				if (icons[i] == null)
					icons[i] = new Icon();
				icons[i].position = new Point(settings.getInt("ICONS_"+i+"_LEFT", 0), settings.getInt("ICONS_"+i+"_TOP", 0));
				icons[i].iconId = settings.getInt("ICONS_"+i+"_ICON_ID", defIconId);
				icons[i].colorScheme = getColorScheme(settings.getInt("ICONS_"+i+"_COLOR_SCHEME", defColorScheme));
				icons[i].displayMethod = getDisplayMethod(settings.getInt("ICONS_"+i+"_DISPLAY_METHOD", defDisplayMethod));
				icons[i].active = settings.getBoolean("ICONS_"+i+"_ACTIVE", false);
			}
		}
		
		/**
		 * Writes one key set per loaded icon; load must have run, or icons is null.
		 */
		public static void save(Context context)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt("ICONS_INSTANCE_ID", instanceId);
			for (int i=0; i<icons.length; i++)
			{
				editor.putInt("ICONS_"+i+"_LEFT", icons[i].position.x);
				editor.putInt("ICONS_"+i+"_TOP", icons[i].position.y);
				editor.putInt("ICONS_"+i+"_ICON_ID", icons[i].iconId);
				editor.putInt("ICONS_"+i+"_COLOR_SCHEME", getColorSchemeInt(icons[i].colorScheme));
				editor.putInt("ICONS_"+i+"_DISPLAY_METHOD", getDisplayMethodInt(icons[i].displayMethod));
				editor.putBoolean("ICONS_"+i+"_ACTIVE", icons[i].active);
			}
			
			editor.commit();
		}
		
		/**
		 * Gives the same number that addToPebbleDictionary returns, so a caller can reserve space
		 * before packing: one byte, the icon block and one integer.
		 */
		public static int getPebbleDataSize()
		{
			int iconsNum = General.Pebble.newWatchAppVersion ? Definitions.Icons.NEW_ICONS_NUM : Definitions.Icons.CLASSIC_ICONS_NUM;
			return PebbleCommunicator.SIZEOF_BYTE + Definitions.Icons.ICONS_DATA_SIZE * iconsNum + PebbleCommunicator.SIZEOF_INTEGER;
		}
		
		/**
		 * Packs every icon into one byte array and adds the icons instance id; the returned size
		 * equals getPebbleDataSize.
		 */
		public static int addToPebbleDictionary(PebbleDictionary data)
		{
			int itemSize = Definitions.Icons.ICONS_DATA_SIZE;
			int iconsNum = General.Pebble.newWatchAppVersion ? Definitions.Icons.NEW_ICONS_NUM : Definitions.Icons.CLASSIC_ICONS_NUM;
			
			byte[] itemBytes = new byte[iconsNum * itemSize];
			for (int i=0; i<iconsNum; i++)
			{
				if (icons[i] == null)
					icons[i] = new Icon();
				itemBytes[i*itemSize] = (byte)icons[i].position.x;
				itemBytes[i*itemSize + 1] = (byte)icons[i].position.y;
				itemBytes[i*itemSize + 2] = (byte)icons[i].iconId;
				byte colorScheme = (byte)getColorSchemeInt(icons[i].colorScheme);
				byte displayMethod = (byte)getDisplayMethodInt(icons[i].displayMethod);
				byte active = (byte)(icons[i].active ? 1 : 0);
				// Colour scheme goes in bits 0-2, display method in bits 3-4 and the active flag
				// in bit 5. Example: scheme 3, display method 2 and active give 3 | 16 | 32 = 51.
				itemBytes[i*itemSize + 3] = (byte)(colorScheme | (displayMethod << 3) | (active << 5));
			}
			
			data.addBytes(Definitions.Communication.KEY_ICONS, itemBytes);
			data.addInt32(Definitions.Communication.KEY_ICONS_INSTANCE_ID, instanceId);
			
			return PebbleCommunicator.SIZEOF_BYTE + itemSize * iconsNum + PebbleCommunicator.SIZEOF_INTEGER;
		}
		
		/**
		 * Maps a code to a ColorScheme; an unknown code gives null.
		 */
		public static ColorScheme getColorScheme(int colorSchemeInt)
		{
			ColorScheme result;
			
			switch (colorSchemeInt)
			{
			case Definitions.Communication.COLOR_SCHEME_BLACK_ON_WHITE:
				result = ColorScheme.blackOnWhite;
				break;
			case Definitions.Communication.COLOR_SCHEME_WHITE_ON_BLACK:
				result = ColorScheme.whiteOnBlack;
				break;
			case Definitions.Communication.COLOR_SCHEME_BLACK_ON_TRANSPARENT:
				result = ColorScheme.blackOnTransparent;
				break;
			case Definitions.Communication.COLOR_SCHEME_WHITE_ON_TRANSPARENT:
				result = ColorScheme.whiteOnTransparent;
				break;
			default:
				result = null;
			}

			return result;
		}

		public static int getColorSchemeInt(ColorScheme colorScheme)
		{
			int result;
			
			switch (colorScheme)
			{
			case blackOnWhite:
				result = Definitions.Communication.COLOR_SCHEME_BLACK_ON_WHITE;
				break;
			case whiteOnBlack:
				result = Definitions.Communication.COLOR_SCHEME_WHITE_ON_BLACK;
				break;
			case blackOnTransparent:
				result = Definitions.Communication.COLOR_SCHEME_BLACK_ON_TRANSPARENT;
				break;
			case whiteOnTransparent:
				result = Definitions.Communication.COLOR_SCHEME_WHITE_ON_TRANSPARENT;
				break;
			default:
				result = 0;
			}

			return result;
		}

		/**
		 * Same codes 1 to 3 as the TextItems version.
		 */
		public static DisplayMethod getDisplayMethod(int displayMethodInt)
		{
			DisplayMethod result;
			
			switch (displayMethodInt)
			{
			case 1:
				result = DisplayMethod.displayAlways;
				break;
			case 2:
				result = DisplayMethod.displayIfConnected;
				break;
			case 3:
				result = DisplayMethod.displayIfDisconnected;
				break;
			default:
				result = null;
			}

			return result;
		}

		public static int getDisplayMethodInt(DisplayMethod displayMethod)
		{
			int result;
			
			switch (displayMethod)
			{
			case displayAlways:
				result = 1;
				break;
			case displayIfConnected:
				result = 2;
				break;
			case displayIfDisconnected:
				result = 3;
				break;
			default:
				result = 0;
			}

			return result;
		}
	}
	
	/**
	 * Saves the whole preference map to a new file in a Backup folder, under a folder named after
	 * the application on external storage. A toast reports the outcome and, on success, includes
	 * the file path.
	 */
	public static void backup(Context context)
	{
		// The timestamp becomes the file name, so two backups made in the same second write to the
		// same file. It has no colons, which FAT storage does not allow in names.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		Date date = new Date();
		String dateString = format.format(date);
		
		// mkdirs creates the folder and any missing parents. If it cannot, opening the file fails
		// in saveToFile, and the failure toast is shown.
		File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Definitions.getApplicationName(context) + "/Backup");
		backupDir.mkdirs();
		File file = new File(backupDir, dateString);
		
		if (saveToFile(context, file))
			Definitions.ShowToast(context, String.format(context.getString(R.string.BackupOK), file.getAbsolutePath()), false);
		else
			Definitions.ShowToast(context, context.getString(R.string.BackupKO), false);
	}
	
	/**
	 * Lists the backup files in a dialog and restores the one picked. context must be an Activity,
	 * because it is cast and finished after a successful restore.
	 */
	public static void restore(final Context context)
	{
		File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Definitions.getApplicationName(context) + "/Backup");
		// listFiles returns null when the folder is missing or cannot be read. It guarantees no
		// order, so entries appear in whatever order the file system returns.
		final File[] backups = backupDir.listFiles();
		if (backups == null || backups.length == 0)
		{
			Definitions.ShowToast(context, context.getString(R.string.NoBackupsFound), false);
			return;
		}
		
		// Names keep the same order as backups, so the clicked index selects the matching file.
		String[] backupNames = new String[backups.length];
		for (int i=0; i<backupNames.length; i++)
			backupNames[i] = backups[i].getName();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.SelectBackupToRestore));
		builder.setItems(backupNames, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if (loadFromFile(context, backups[item]))
				{
					Definitions.ShowToast(context, context.getString(R.string.RestoreOK), false);
					// Once the stored settings are replaced, everything is sent to the watch again
					// and the activity closes.
					PebbleCommunicator.sendAllToPebble(context);
					Activity act = (Activity)context;
					act.finish();
				}
				else
					Definitions.ShowToast(context, context.getString(R.string.RestoreKO), false);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Serializes the map returned by getAll() as a single object. Returns true once writeObject
	 * completes; an error while closing is only printed and does not change the result.
	 */
	private static boolean saveToFile(Context context, File file)
	{
		boolean res = false;
		ObjectOutputStream output = null;
		try
		{
			output = new ObjectOutputStream(new FileOutputStream(file));
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			output.writeObject(pref.getAll());
			res = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Flushing before close pushes any buffered serialization data into the file.
			try
			{
				if (output != null)
				{
					output.flush();
					output.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return res;		
	}
	
	/**
	 * Every class name the restore stream may mention: the map and set types getAll can contain,
	 * plus the value types. Number is listed because deserializing Integer, Long and Float also
	 * resolves their superclass.
	 */
	private static final List<String> BACKUP_CLASSES = Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.lang.Boolean",
			"java.lang.Float",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Number",
			"java.lang.String");
	
	/**
	 * Replaces all preferences with a backup while keeping a few device-specific values from
	 * before. Returns false on a missing file, an I/O error or a class outside BACKUP_CLASSES.
	 */
	@SuppressWarnings("unchecked")
	private static boolean loadFromFile(Context context, File file)
	{
		boolean res = false;
		ObjectInputStream input = null;
		FileInputStream fileInput = null;
		try
		{
			// Both loads bring the pre-restore values into the static fields so they can be copied
			// aside below.
			General.Android.load(context);
			General.Pebble.load(context);
			
			// values that must survive the restore
			boolean tempCharityDone = General.Android.charityDone;
			long tempRateAppStartTimeMillis = General.Android.rateAppStartTimeMillis;
			String tempDummyFaceInstalledVersion = General.Pebble.dummyFaceInstalledVersion;
			String tempWatchAppInstalledVersion = General.Pebble.watchAppInstalledVersion;
			boolean tempNewWatchAppVersion = General.Pebble.newWatchAppVersion;
			
			// resolveClass checks each class the stream names against BACKUP_CLASSES. Any other
			// class stops reading with InvalidClassException, which is an IOException, so the
			// method returns false.
			input = new ObjectInputStream(fileInput = new FileInputStream(file))
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!BACKUP_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
					return super.resolveClass(desc);
				}
			};
			// clear and the puts take effect only at commit, and SharedPreferences applies the
			// clear before the puts, so every existing key is removed and replaced by the file's
			// entries. An exception before commit leaves the preferences untouched.
			SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			prefEdit.clear();
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			Iterator<?> it = entries.entrySet().iterator();
			
			while (it.hasNext())
			{
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry)it.next();
				Object value = pairs.getValue();
				String key = (String)pairs.getKey();
				// Only Boolean, Float, Integer, Long and String values are copied; any other
				// value, such as a string set, is dropped.
				if (value instanceof Boolean)
					prefEdit.putBoolean(key, (Boolean)value);
				else if (value instanceof Float)
					prefEdit.putFloat(key, (Float)value);
				else if (value instanceof Integer)
					prefEdit.putInt(key, (Integer)value);
				else if (value instanceof Long)
					prefEdit.putLong(key, (Long)value);
				else if (value instanceof String)
					prefEdit.putString(key, ((String)value));
			}
			prefEdit.commit();
	
			// The cached flags are reset so each load re-reads the restored preferences instead of
			// returning early.
			General.Android.isLoaded = false;
			General.Android.load(context);
			General.Pebble.isLoaded = false;
			General.Pebble.load(context);
			Settings.Tasks.isLoaded = false;
			Settings.Tasks.load(context);
			
			// charityDone ends up true if it was true either before the restore or in the backup.
			if (!General.Android.charityDone)
				General.Android.charityDone =  tempCharityDone;
			// A non-negative restored time is replaced by the one in effect before the restore;
			// only a negative value from the backup is kept.
			if (General.Android.rateAppStartTimeMillis >= 0)
				General.Android.rateAppStartTimeMillis = tempRateAppStartTimeMillis;
			// Installed version data describes this device, not the backup, so the pre-restore
			// values are put back.
			General.Pebble.dummyFaceInstalledVersion = tempDummyFaceInstalledVersion;
			General.Pebble.watchAppInstalledVersion = tempWatchAppInstalledVersion;
			General.Pebble.newWatchAppVersion = tempNewWatchAppVersion;
			// Saving writes the merged values. General.Pebble.save compares them against the
			// just-restored preferences and draws a new instanceId if anything watch-visible
			// differs, such as a watchface that no longer resolves.
			General.Android.save(context);
			General.Pebble.save(context);
			
			// These run after newWatchAppVersion is put back, so the array sizes follow the watch
			// app on this device.
			TextItems.load(context);
			Icons.load(context);
					
			res = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// If the ObjectInputStream constructor failed, input is null and only the
			// FileInputStream is closed; otherwise closing input also closes the file.
			try
			{
				if (input != null)
					input.close();
				else if (fileInput != null)
					fileInput.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return res;		
	}
}
