/*
 * Tests the settings screens in Robolectric by clicking their preference lists and dialogs, then
 * checking stored preferences, toasts and the dictionaries sent to the watch. Each test opens one
 * fragment through open, which keeps the activity controller in screen so later steps can pause it
 * or read the activity. tap and choose idle the main looper after each click, so work the click
 * posted is done before the asserts run. Pausing the screen is the step after which changed
 * settings are expected to be sent.
 */
package it.privevex.android.pebbletaskwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.getpebble.android.PebbleAppStandIn;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/**
	 * Set only by open, so a test must call open before it pauses or reads the screen.
	 */
	private ActivityController<SettingsActivity> screen;

	private PreferenceFragment open(SettingsActivity.FragmentSelection fragment) {
		screen = settings(fragment);
		return fragmentOf(screen);
	}

	/** Taps the preference with that key in the fragment's list. */
	private static void tap(PreferenceFragment fragment, String key) {
		// The fragment's view must already exist, which open's activity setup provides.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Every item whose key matches is clicked. An unknown key clicks nothing and fails only at
		// a later assertion.
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey()))
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** Picks an entry in the dialog a list preference opened. */
	private static void choose(int position) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		// Acts on the most recent dialog, so it must follow a tap that opened a list preference;
		// the position doubles as the item id.
		ShadowLooper.idleMainLooper();
	}

	private File backupDir() {
		// Must match the folder the app writes backups to, since the tests list and fill this
		// folder directly.
		return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/Backup");
	}

	@Test
	public void generalSettingsAreSentOnLeavingWithTheToastWhenExitByDoubleClickIsTurnedOn() throws Exception {
		PreferenceFragment general = open(SettingsActivity.FragmentSelection.GeneralSettings);
		assertEquals(app.getString(R.string.action_settings), screen.get().getActionBar().getTitle());
		// Back refresh stays disabled until exit by double click is turned on.
		assertFalse(general.findPreference("GENERAL_BACK_REFRESH").isEnabled());

		tap(general, "GENERAL_CONNECT_VIBRATION");
		// Entry 1 of the vibration list stores the value "2", as the next assertions expect.
		choose(1);
		tap(general, "GENERAL_EXIT_DOUBLE_CLICK");
		assertEquals("2", prefs().getString("GENERAL_CONNECT_VIBRATION", null));
		assertTrue(general.findPreference("GENERAL_BACK_REFRESH").isEnabled());
		// Leaving the screen is what sends the changed settings and shows the toast.
		screen.pause();

		PebbleDictionary data = sentToWatch().get(0);
		// Key 5 packs fields into one number: 1 at bit 0, 3 at bits 2 and up, 1 at bit 4, that is
		// 1 + 12 + 16 = 29.
		assertEquals(1 | (3 << 2) | (1 << 4), (long) data.getUnsignedIntegerAsLong(5));
		assertEquals(2L, (long) data.getUnsignedIntegerAsLong(2));
		assertEquals(app.getString(R.string.ChangesWillTakeEffectNextTimeOpenWatchApp), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingUnchangedSettingsSendsNothing() throws Exception {
		open(SettingsActivity.FragmentSelection.GeneralSettings);

		screen.pause();

		assertTrue(sentToWatch().isEmpty());
	}

	@Test
	public void backupThenRestoreBringsTheSettingsBackAndSendsThem() throws Exception {
		// These values go into the backup; different values are written over them before the
		// restore.
		prefs().edit().putBoolean("GENERAL_BUTTON_VIBRATION", false).putString("TASKS_DEFAULT_UP_CLICK", "Music play").commit();
		PreferenceFragment general = open(SettingsActivity.FragmentSelection.GeneralSettings);
		tap(general, "Backup");
		File[] backups = backupDir().listFiles();
		assertEquals(1, backups.length);
		// The backup's name must hold no colon, a character FAT file systems reject.
		assertFalse(backups[0].getName().contains(":"));
		assertEquals(String.format(app.getString(R.string.BackupOK), backups[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		// CHARITY_DONE is set only after the backup and is expected to survive the restore.
		prefs().edit().putBoolean("GENERAL_BUTTON_VIBRATION", true).putString("TASKS_DEFAULT_UP_CLICK", "Call home").putBoolean("CHARITY_DONE", true).commit();
		tap(general, "Restore");
		// Item 0 is the only backup that exists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		assertFalse(prefs().getBoolean("GENERAL_BUTTON_VIBRATION", true));
		assertEquals("Music play", prefs().getString("TASKS_DEFAULT_UP_CLICK", null));
		assertTrue(prefs().getBoolean("CHARITY_DONE", false));
		assertEquals(app.getString(R.string.RestoreOK), ShadowToast.getTextOfLatestToast());
		// A successful restore is expected to close the settings screen and send the restored
		// settings.
		assertTrue(screen.get().isFinishing());
		assertFalse(sentToWatch().isEmpty());
	}

	@Test
	public void restoreWithoutABackupOrFromAnotherFileFails() throws Exception {
		PreferenceFragment general = open(SettingsActivity.FragmentSelection.GeneralSettings);
		tap(general, "Restore");
		// With no Backup folder the app shows a toast instead of a list of backups.
		assertEquals(app.getString(R.string.NoBackupsFound), ShadowToast.getTextOfLatestToast());

		// A file that is not a backup is still offered as item 0, and restoring it must fail and
		// leave the screen open.
		backupDir().mkdirs();
		try (FileWriter notABackup = new FileWriter(new File(backupDir(), "notes"))) {
			notABackup.write("not a backup");
		}
		tap(general, "Restore");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.RestoreKO), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.get().isFinishing());
	}

	@Test
	public void launcherWatchFaceSettingsInstallItAndChooseTheAppItStarts() {
		PreferenceFragment launcher = open(SettingsActivity.FragmentSelection.DummyFace);
		assertEquals(app.getString(R.string.LauncherWatchFace), screen.get().getActionBar().getTitle());
		// The app to launch stays disabled until launching a third-party app is turned on.
		assertFalse(launcher.findPreference("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH").isEnabled());

		tap(launcher, "installWatchface");
		Intent install = shadowOf(screen.get()).getNextStartedActivity();
		// The install intent must point at the bundled watch face file, and the installed version
		// is recorded.
		assertEquals("TaskWatch Launcher.pbw", new File(install.getData().getPath()).getName());
		assertEquals("1.0", prefs().getString("GENERAL_DUMMYFACE_INSTALLED_VERSION", null));

		tap(launcher, "GENERAL_DUMMYFACE_LAUNCH_3P_APP");
		assertTrue(launcher.findPreference("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH").isEnabled());
		tap(launcher, "GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH");
		choose(3);
		assertEquals("Glance", launcher.findPreference("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH").getSummary());
		tap(launcher, "GENERAL_DUMMYFACE_DELAYED_LAUNCH");
		screen.pause();

		// A message from the launcher watch face, with transaction 1 and an empty dictionary, is
		// expected to start the chosen app.
		broadcast(PebbleAppStandIn.fromWatch(Definitions.PEBBLE_WATCHFACE_UUID, 1, new PebbleDictionary()));
		Intent start = sent(Constants.INTENT_APP_START).get(0);
		assertEquals(Definitions.ThirdPartyApps.getThirdPartyApp("Glance").PebbleAppUUID, start.getSerializableExtra(Constants.APP_UUID));
	}

	@Test
	public void contextHelpOpensEachSettingsScreensPage() {
		// Indexed by getValue() - 1, so the test needs the enum values to run from 1 to 4 in this
		// order.
		String[] pages = { "Settings", "LauncherWatchFace", "TextLayers", "Icons" };
		for (SettingsActivity.FragmentSelection fragment : SettingsActivity.FragmentSelection.values()) {
			open(fragment);
			shadowOf(screen.get()).clickMenuItem(R.id.action_context_help);
			assertEquals("file:///android_asset/help/" + pages[fragment.getValue() - 1] + ".html", helpPage());
		}
	}
}
