/*
 * Checks MainActivity: which faces and buttons it shows for the classic or new watch app, the
 * preferences and messages a face pick produces, the screens and installer its buttons start, the
 * charity, rate and update dialogs, and its help and about menus. Each test sets preferences first
 * and then opens the screen with open, which idles the main looper so posted work and dialogs are
 * in place before asserting. A test that changes settings after a screen has already loaded them
 * clears Settings.General.Android.isLoaded, so the next open reads the preferences again.
 */
package it.privevex.android.pebbletaskwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.PebbleAppStandIn;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to place the rate start time
	 * days in the past.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** Settings of an app already past its first-start dialogs. */
	private void pastFirstStart() {
		// CHARITY_DONE skips the charity dialog that a fresh app shows; the rate start time is set
		// too because it decides whether the rate dialog opens.
		prefs().edit().putBoolean("CHARITY_DONE", true).putLong("GENERAL_RATE_APP_START_TIME", -1).commit();
	}

	private MainActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Idling after the click runs whatever the listener posted, such as opening a dialog.
	 */
	private static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String dialogText() {
		return ((TextView) dialog().findViewById(R.id.lbDialogText)).getText().toString();
	}

	@Test
	public void opensWithTheFacesAndButtonsOfTheWatchAppVersion() {
		pastFirstStart();
		MainActivity classic = open();
		assertEquals(app.getString(R.string.SelectWatcFace) + ":", ((TextView) classic.findViewById(R.id.lbSelectWatchFace)).getText().toString());
		// The classic watch app gets the classic face list and neither the icons nor the test
		// button.
		assertEquals(Definitions.WatchFaces.watchFacesClassic.length, classic.spnWatchFaces.getCount());
		assertEquals(View.GONE, classic.findViewById(R.id.bttnIcons).getVisibility());
		assertEquals(View.GONE, classic.findViewById(R.id.bttnTest).getVisibility());

		prefs().edit().putBoolean("GENERAL_NEW_WATCHAPP_VERSION", true).putBoolean("DEBUG", true).commit();
		// The first open has loaded the settings, so without this the second open would keep the
		// classic version and the DEBUG flag unset.
		Settings.General.Android.isLoaded = false;
		MainActivity newVersion = open();
		assertEquals(Definitions.WatchFaces.watchFacesNew.length, newVersion.spnWatchFaces.getCount());
		assertEquals(View.VISIBLE, newVersion.findViewById(R.id.bttnIcons).getVisibility());
		assertEquals(View.VISIBLE, newVersion.findViewById(R.id.bttnTest).getVisibility());
	}

	@Test
	public void facesFollowAWatchAppVersionChangedWhileTheScreenWasAway() {
		pastFirstStart();
		// Face id 10 is saved before the version swap; after resume the list switches to the new
		// faces and the saved id stays 10.
		prefs().edit().putInt("GENERAL_WATCHFACE_ID", 10).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		// Pausing first means only the resume can notice the preference changed while the screen
		// was away.
		main.pause();
		prefs().edit().putBoolean("GENERAL_NEW_WATCHAPP_VERSION", true).commit();

		main.resume();
		ShadowLooper.idleMainLooper();

		assertEquals(Definitions.WatchFaces.watchFacesNew.length, main.get().spnWatchFaces.getCount());
		assertEquals(10, prefs().getInt("GENERAL_WATCHFACE_ID", 0));
	}

	/** The user picks a face: the spinner reports it on its next layout. */
	private static void pick(MainActivity main, int position) {
		main.spnWatchFaces.setSelection(position);
		// Running the UI tasks, delayed ones included, carries out that layout pass so the
		// listener has fired before the asserts.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
	}

	private PebbleDictionary lastSent() throws Exception {
		List<PebbleDictionary> sent = sentToWatch();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void pickedWatchfaceIsSavedAndSentOrTheTaskerFaceSendsTheTaskNames() throws Exception {
		pastFirstStart();
		prefs().edit().putString("TASKS_DEFAULT_UP_CLICK", "Music play").commit();
		MainActivity main = open();
		// Opening sends messages of its own; acking them empties the queue so the pick's message
		// goes out and is the last one sent.
		ackAll();

		// Spinner position 7 is face id 4, sent under key 10.
		pick(main, 7);
		ackAll();
		assertEquals(4, prefs().getInt("GENERAL_WATCHFACE_ID", 0));
		assertEquals(4L, (long) lastSent().getUnsignedIntegerAsLong(10));

		// Position 2 is face 33; its message carries under key 33 nine task names of twelve
		// characters each, 9 × 12 = 108, padded on the left: "Music play" has ten characters and
		// gets two spaces.
		pick(main, 2);
		ackAll();
		assertEquals(33, prefs().getInt("GENERAL_WATCHFACE_ID", 0));
		String names = lastSent().getString(33);
		assertEquals(9 * 12, names.length());
		assertTrue(names.startsWith("  Music play"));
	}

	@Test
	public void buttonsOpenTheirScreens() {
		pastFirstStart();
		MainActivity main = open();
		// Pairs of button id and the fragment value SettingsActivity receives. The icons button is
		// clicked as well although it is hidden with the classic watch app, since performClick
		// runs the listener whatever the visibility.
		int[][] buttons = { { R.id.bttnSettings, 1 }, { R.id.bttnDummyWatchFace, 2 }, { R.id.bttnTextItems, 3 }, { R.id.bttnIcons, 4 } };
		for (int[] button : buttons) {
			click(main.findViewById(button[0]));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(button[1], started.getIntExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, 0));
		}
		// Select tasks starts a different activity, flagged with DEFAULT_CONFIGURATION.
		click(main.findViewById(R.id.bttnSelectTasks));
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("DEFAULT_CONFIGURATION", false));
	}

	@Test
	public void installingTheNewWatchAppHandsItsPbwToTheInstaller() throws Exception {
		pastFirstStart();
		MainActivity main = open();
		click(main.findViewById(R.id.bttnInstallWatchApp));
		AlertDialog versions = dialog();
		// The install dialog describes both versions; the classic description mentions 12.
		assertTrue(((TextView) versions.findViewById(R.id.lbClassicDescription)).getText().toString().contains("12"));

		click(versions.findViewById(R.id.bttnInstallNew));

		// The new pbw goes out as an ACTION_VIEW intent on a non-empty file named for the new
		// version, and the app then records the new watch app as installed at "1.0".
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File pbw = new File(install.getData().getPath());
		assertEquals("Pebble TaskWatch New.pbw", pbw.getName());
		assertTrue(pbw.length() > 0);
		assertTrue(prefs().getBoolean("GENERAL_NEW_WATCHAPP_VERSION", false));
		assertEquals("1.0", prefs().getString("GENERAL_WATCHAPP_INSTALLED_VERSION", null));
	}

	@Test
	public void installingNeedsAConnectedWatchWithFirmware2() {
		pastFirstStart();
		MainActivity main = open();
		// Firmware major 1 brings up the firmware 2 alert.
		PebbleAppStandIn.firmwareMajor = 1;
		main.installPebbleApp("Pebble TaskWatch Classic.pbw");
		assertEquals(app.getString(R.string.PebbleFW2Required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the watch disconnected a toast shows instead and no installer starts; going through
		// the install dialog then leaves both version preferences unset.
		PebbleAppStandIn.connected = false;
		main.installPebbleApp("Pebble TaskWatch Classic.pbw");
		assertEquals(app.getString(R.string.PebbleWatchDisconnected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		click(main.findViewById(R.id.bttnInstallWatchApp));
		click(dialog().findViewById(R.id.bttnInstallNew));
		assertNull(prefs().getString("GENERAL_WATCHAPP_INSTALLED_VERSION", null));
		assertFalse(prefs().getBoolean("GENERAL_NEW_WATCHAPP_VERSION", false));
	}

	@Test
	public void launchAndCloseTheWatchAppOrToastWithoutAWatch() {
		pastFirstStart();
		MainActivity main = open();
		View launch = main.findViewById(R.id.bttnLaunchWatchApp);
		ViewGroup buttons = (ViewGroup) launch.getParent();
		// The close button is taken as the view right after the launch button in their shared
		// parent.
		View close = buttons.getChildAt(buttons.indexOfChild(launch) + 1);

		click(launch);
		click(close);
		// Launch and close send app start and stop intents for the watch app UUID.
		assertEquals(Definitions.PEBBLE_APP_UUID, sent(Constants.INTENT_APP_START).get(0).getSerializableExtra(Constants.APP_UUID));
		assertEquals(Definitions.PEBBLE_APP_UUID, sent(Constants.INTENT_APP_STOP).get(0).getSerializableExtra(Constants.APP_UUID));

		PebbleAppStandIn.connected = false;
		// With no watch the toast shows and the start count stays at one.
		click(launch);
		assertEquals(app.getString(R.string.PebbleWatchDisconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent(Constants.INTENT_APP_START).size());
	}

	@Test
	public void firstStartShowsTheCharityDialog() {
		// Empty preferences bring up the charity dialog; ticking its box saves CHARITY_DONE.
		open();

		assertEquals(app.getString(R.string.CharityWarningDescription), dialogText());
		click(dialog().findViewById(R.id.chkDialog));
		assertTrue(prefs().getBoolean("CHARITY_DONE", false));
	}

	@Test
	public void rateDialogShowsThreeDaysAfterTheCharityStep() {
		// Two days back gives no dialog and four days back gives the rate dialog, so the threshold
		// lies between the two.
		prefs().edit().putBoolean("CHARITY_DONE", true).putLong("GENERAL_RATE_APP_START_TIME", System.currentTimeMillis() - 2 * DAY).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestDialog());

		prefs().edit().putLong("GENERAL_RATE_APP_START_TIME", System.currentTimeMillis() - 4 * DAY).commit();
		Settings.General.Android.isLoaded = false;
		MainActivity main = open();
		assertEquals(app.getString(R.string.PleaseRatheTheAppDesc), dialogText());
		// Accepting opens a view intent and stores -2 as the rate start time.
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(-2, prefs().getLong("GENERAL_RATE_APP_START_TIME", 0));
	}

	@Test
	public void outdatedWatchAppAndLauncherOfferAnUpdate() {
		pastFirstStart();
		// An installed watch app version of 0.9, older than 1.0, brings up the update prompt.
		prefs().edit().putString("GENERAL_WATCHAPP_INSTALLED_VERSION", "0.9").commit();
		open();
		assertEquals(app.getString(R.string.UpdateWatchApp) + "?", dialogText());

		// With the watch app at 1.0, a launcher watchface at 0.9 brings up its own update prompt.
		prefs().edit().putString("GENERAL_WATCHAPP_INSTALLED_VERSION", "1.0").putString("GENERAL_DUMMYFACE_INSTALLED_VERSION", "0.9").commit();
		open();
		assertEquals(app.getString(R.string.UpdateLauncherWatchFace) + "?", dialogText());
		((CheckBox) dialog().findViewById(R.id.chkDialog)).setChecked(true);
		// Ticking the box and declining removes the launcher watchface's installed version.
		click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertNull(prefs().getString("GENERAL_DUMMYFACE_INSTALLED_VERSION", null));
	}

	@Test
	public void optionsMenuOpensSettingsHelpAndAbout() {
		pastFirstStart();
		MainActivity main = open();

		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The settings menu item opens the same fragment, 1, as the settings button.
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, 0));
		shadowOf(main).clickMenuItem(R.id.action_help);
		assertEquals("file:///android_asset/help/Index.html", helpPage());
		shadowOf(main).clickMenuItem(R.id.action_about);
		// The about text opens with the app name, version and a line for the classic version.
		assertTrue(dialogText().startsWith("Pebble TaskWatch v.1.0\n\t* " + app.getString(R.string.CLASSICVERSION)));
	}

	@Test
	public void helpDialogOffersTheIndexAndTheOnlinePage() throws Exception {
		pastFirstStart();
		MainActivity main = open();
		shadowOf(main).clickMenuItem(R.id.action_context_help);
		assertEquals("file:///android_asset/help/MainScreen.html", helpPage());

		// The positive button opens the page online; the negative one switches the dialog to the
		// index page.
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://help.example/PebbleTaskWatch/MainScreen.html", shadowOf(main).getNextStartedActivity().getDataString());
		click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("file:///android_asset/help/Index.html", helpPage());

		// Opening each of the eleven help assets throws if one is missing; close releases the
		// stream.
		for (String page : Arrays.asList("Index", "MainScreen", "Settings", "LauncherWatchFace", "TextLayers", "TextLayer", "Icons", "Icon",
				"SelectTasks", "SelectCustomTasks", "TaskerPlugin"))
			app.getAssets().open("help/" + page + ".html").close();
	}

	@Test
	public void testButtonRunsTheResetTask() {
		pastFirstStart();
		// DEBUG shows the test button, which runs only the "Reset TaskWatch" task.
		prefs().edit().putBoolean("DEBUG", true).commit();
		MainActivity main = open();

		click(main.findViewById(R.id.bttnTest));

		assertEquals(Arrays.asList("Reset TaskWatch"), tasksRun());
	}
}
