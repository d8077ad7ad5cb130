/*
 * Tests the Tasker plug-in editor and the task selector. edit opens TaskerEditActivity as Tasker
 * does for a new action, applies the choices, presses back and returns the result intent. fire
 * then broadcasts only that result's bundle as FIRE_SETTING, so the app has to act on the bundle
 * alone. Assertions read stored preferences and the intents and watch dictionaries the test base
 * records. The status test changes TaskerStandIn's static flags and this app's permission one at a
 * time.
 */
package it.privevex.android.pebbletaskwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Arrays;
import java.util.function.Consumer;

import net.dinglisch.android.tasker.TaskerStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class TaskerTest extends AppTest {

	/**
	 * Tasker's action for opening the editor; with no bundle extra it edits a new action.
	 */
	private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

	private TaskerEditActivity editor(Intent intent) {
		return Robolectric.buildActivity(TaskerEditActivity.class, intent).setup().get();
	}

	/** Opens the plug-in editor as Tasker does for a new action, makes the choices, goes back. */
	private Intent edit(Consumer<TaskerEditActivity> choices) {
		TaskerEditActivity editor = editor(new Intent(EDIT_SETTING));
		choices.accept(editor);
		// Going back is where the editor saves; a missing choice would give RESULT_CANCELED
		// instead.
		editor.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	private void fire(Intent editorResult) {
		broadcast(TaskerStandIn.fireSetting(app, editorResult));
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void firedActionLaunchesTheWatchAppVibratesAndShowsAToast() throws Exception {
		Intent result = edit(e -> {
			click(e, R.id.chkLaunchWatchApp);
			click(e, R.id.chkVibrateNow);
			((Spinner) e.findViewById(R.id.spnVibrateNow)).setSelection(2);
			click(e, R.id.chkShowToast);
			((EditText) e.findViewById(R.id.txtToastText)).setText("Hi there");
		});
		// The blurb has one label per chosen action, each on its own line, in the order the editor
		// lists them.
		assertEquals(app.getString(R.string.LaunchWatchApp) + "\n" + app.getString(R.string.Vibrate) + "\n" + app.getString(R.string.ShowToast),
				result.getStringExtra(TaskerStandIn.EXTRA_BLURB));

		fire(result);

		// One launch is expected to send ten start intents, not one.
		assertEquals(10, sent(Constants.INTENT_APP_START).size());
		PebbleDictionary data = sentToWatch().get(0);
		assertEquals(Settings.General.Pebble.getVibrationInt(Settings.General.Pebble.Vibration.longVibration), (long) data.getUnsignedIntegerAsLong(500));
		assertEquals("Hi there", data.getString(7));
	}

	@Test
	public void savedActionReopensWithItsChoices() {
		Intent result = edit(e -> {
			click(e, R.id.chkLaunchThirdPartyApp);
			((Spinner) e.findViewById(R.id.spnThirdPartyApps)).setSelection(3);
			click(e, R.id.chkSendAlert);
			((EditText) e.findViewById(R.id.txtTitle)).setText("Title");
		});

		// editSetting carries both the bundle and the blurb, and each widget must be restored from
		// them.
		TaskerEditActivity editor = editor(TaskerStandIn.editSetting(app, result));

		assertTrue(((CheckBox) editor.findViewById(R.id.chkLaunchThirdPartyApp)).isChecked());
		assertEquals(3, ((Spinner) editor.findViewById(R.id.spnThirdPartyApps)).getSelectedItemPosition());
		assertTrue(((CheckBox) editor.findViewById(R.id.chkSendAlert)).isChecked());
		assertEquals("Title", ((EditText) editor.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void nothingChosenCancelsWithAToast() {
		TaskerEditActivity editor = editor(new Intent(EDIT_SETTING));

		// With no action chosen, going back cancels and shows a toast.
		editor.onBackPressed();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(app.getString(R.string.NoActionSelected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firedActionClosesTheWatchAppAndSetsTheWatchface() throws Exception {
		fire(edit(e -> {
			click(e, R.id.chkCloseWatchApp);
			click(e, R.id.chkSelectWatchFace);
			((Spinner) e.findViewById(R.id.spnTaskerWatchFaces)).setSelection(7);
		}));

		// Closing is expected to send ten stop intents.
		assertEquals(10, sent(Constants.INTENT_APP_STOP).size());
		assertEquals(4, prefs().getInt("GENERAL_WATCHFACE_ID", 0));
		assertEquals(4L, (long) sentToWatch().get(0).getUnsignedIntegerAsLong(10));
	}

	@Test
	public void firedActionLaunchesAThirdPartyApp() {
		fire(edit(e -> {
			click(e, R.id.chkLaunchThirdPartyApp);
			((Spinner) e.findViewById(R.id.spnThirdPartyApps)).setSelection(3);
		}));

		Intent start = sent(Constants.INTENT_APP_START).get(0);
		// The spinner position indexes ThirdPartyApps directly.
		assertEquals(Definitions.ThirdPartyApps.ThirdPartyApps[3].PebbleAppUUID, start.getSerializableExtra(Constants.APP_UUID));
	}

	@Test
	public void firedActionUpdatesTextLayersAndIconsKeepingAnUnpickedImage() throws Exception {
		// Icon 0 already holds image 7; the editor picks no image for it, so 7 must stay.
		prefs().edit().putBoolean("GENERAL_NEW_WATCHAPP_VERSION", true).putInt("ICONS_0_ICON_ID", 7).putInt("ICONS_1_ICON_ID", 3).commit();
		Intent result = edit(e -> {
			click(e, R.id.chkUpdateTextLayers);
			((Spinner) e.findViewById(R.id.spnLayer1)).setSelection(8);
			click(e, R.id.chkActive1);
			((EditText) e.findViewById(R.id.edtText1)).setText("Now %TIME");
			click(e, R.id.chkUpdateIcons);
			((Spinner) e.findViewById(R.id.spnIcon1)).setSelection(1);
			click(e, R.id.chkIcnActive1);
			((Spinner) e.findViewById(R.id.spnIcon2)).setSelection(2);
			e.imgBttnIcon2.performClick();
			// Clicking the dialog view with id 6 is expected to store icon id 5 for icon 1.
			ShadowAlertDialog.getLatestAlertDialog().findViewById(6).performClick();
		});

		fire(result);

		assertEquals("Now %TIME", prefs().getString("TEXT_ITEMS_7_TEXT", null));
		assertTrue(prefs().getBoolean("TEXT_ITEMS_7_ACTIVE", false));
		assertTrue(prefs().getBoolean("ICONS_0_ACTIVE", false));
		assertEquals(7, prefs().getInt("ICONS_0_ICON_ID", 0));
		assertEquals(5, prefs().getInt("ICONS_1_ICON_ID", 0));
		PebbleDictionary data = sentToWatch().get(0);
		// The sent text carries a one-character prefix before the layer's text.
		assertEquals("1Now %TIME", data.getString(8100));
		assertTrue(data.contains(155) && data.contains(777));
	}

	@Test
	public void longTextLayersAreSplitIntoMessagesThatDoNotRepeatEachOther() throws Exception {
		// The text is 60 characters long, 59 spaces then x, so two layers are sent in two
		// messages.
		String text = String.format("%60s", "x");
		fire(edit(e -> {
			click(e, R.id.chkUpdateTextLayers);
			((Spinner) e.findViewById(R.id.spnLayer1)).setSelection(1);
			((EditText) e.findViewById(R.id.edtText1)).setText(text);
			((Spinner) e.findViewById(R.id.spnLayer2)).setSelection(2);
			((EditText) e.findViewById(R.id.edtText2)).setText(text);
		}));
		// Only after ackAll are two dictionaries expected.
		ackAll();

		assertEquals(2, sentToWatch().size());
		PebbleDictionary second = sentToWatch().get(1);
		assertEquals("3" + text, second.getString(2100));
		// The second message must carry layer 2 alone and not repeat layer 1.
		assertFalse(second.contains(1100));
	}

	@Test
	public void firedActionSetsCustomTasksChosenInTheTaskSelector() {
		TaskerEditActivity editor = editor(new Intent(EDIT_SETTING));
		click(editor, R.id.chkCustomTasks);
		Intent selectTasks = shadowOf(editor).getNextStartedActivity();
		// Opened from the editor, the selector edits the current tasks, not the defaults.
		assertFalse(selectTasks.getBooleanExtra("DEFAULT_CONFIGURATION", true));
		ActivityController<SelectTasksActivity> screen = Robolectric.buildActivity(SelectTasksActivity.class, selectTasks).setup();
		SelectTasksActivity selector = screen.get();
		selector.spnSelectTaskUpBttnClick.setSelection(3);
		click(selector, R.id.chkResetDefaultAfterLaunch);
		click(selector, R.id.chkLaunchTaskAfterLaunch);
		selector.spnLaunchTaskAfterLaunch.setSelection(2);
		// The choices must survive a pause and resume before going back.
		screen.pause().resume();
		selector.onBackPressed();
		// Robolectric does not pass the result back by itself, so the test hands the selector's
		// result to the editor.
		shadowOf(editor).receiveResult(selectTasks, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		editor.onBackPressed();

		fire(shadowOf(editor).getResultIntent());

		assertFalse(prefs().getBoolean("TASKS_USE_DEFAULT", true));
		// Selector position 3 gives "Call home" and position 2 gives "Music play".
		assertEquals("Call home", prefs().getString("TASKS_CURRENT_UP_CLICK", null));
		assertTrue(prefs().getBoolean("TASKS_RESTORE_DEFAULT_AFTER_LAUNCH", false));
		assertEquals("Music play", prefs().getString("TASKS_TASK_TO_LAUNCH_AFTER_LAUNCH", null));
	}

	@Test
	public void firedActionRestoresTheDefaultTasksAndSendsAnAlert() throws Exception {
		prefs().edit().putBoolean("TASKS_USE_DEFAULT", false).commit();

		fire(edit(e -> {
			click(e, R.id.chkResetDefaultTasks);
			click(e, R.id.chkSendAlert);
			((EditText) e.findViewById(R.id.txtTitle)).setText("Door");
			((EditText) e.findViewById(R.id.txtBody)).setText("Open");
		}));

		assertTrue(prefs().getBoolean("TASKS_USE_DEFAULT", false));
		Intent alert = sent("com.getpebble.action.SEND_NOTIFICATION").get(0);
		// The notification data is a JSON array whose first object holds the title.
		assertEquals("Door", new JSONArray(alert.getStringExtra("notificationData")).getJSONObject(0).getString("title"));
	}

	@Test
	public void selectTasksFromTheMainScreenEditsTheDefaultsAndRestoresThem() {
		prefs().edit().putBoolean("TASKS_USE_DEFAULT", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.bttnSelectTasks);
		SelectTasksActivity selector = Robolectric.buildActivity(SelectTasksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// The middle button spinner is expected to offer four entries.
		assertEquals(4, selector.spnSelectTaskMiddleBttnClick.getCount());
		selector.spnSelectTaskMiddleBttnClick.setSelection(2);
		selector.onBackPressed();
		// Opened from the main screen, the selector writes the default tasks when going back.
		assertEquals("Music play", prefs().getString("TASKS_DEFAULT_SELECT_CLICK", null));

		assertTrue(selector.bttnRestoreDefaultTasks.isEnabled());
		// The restore button works only while the defaults are not in use, and it disables itself
		// once used.
		click(selector, R.id.bttnRestoreDefaultTasks);
		assertTrue(prefs().getBoolean("TASKS_USE_DEFAULT", false));
		assertFalse(selector.bttnRestoreDefaultTasks.isEnabled());
	}

	@Test
	public void withoutTaskerTheSelectorOffersToInstallIt() {
		prefs().edit().putString("TASKS_DEFAULT_UP_CLICK", "Music play").commit();
		// Without Tasker's package the status check reports it as not installed, and the selector
		// asks to install it.
		shadowOf(app.getPackageManager()).removePackage(TaskerIntent.TASKER_PACKAGE);
		ActivityController<SelectTasksActivity> screen = Robolectric.buildActivity(SelectTasksActivity.class,
				new Intent(app, SelectTasksActivity.class).putExtra("DEFAULT_CONFIGURATION", true)).setup();
		SelectTasksActivity selector = screen.get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.TaskerNotInstalledWantInstall), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(TaskerIntent.getTaskerInstallIntent(true).getData(), shadowOf(selector).getNextStartedActivity().getData());
		assertTrue(selector.isFinishing());
		// Pausing the finishing selector must not overwrite the stored default task.
		screen.pause();
		assertEquals("Music play", prefs().getString("TASKS_DEFAULT_UP_CLICK", null));
	}

	@Test
	public void taskerStatusProblemsShowTheirAlertAndRunNoTask() {
		// Each case breaks one condition and restores the previous one, so only one check fails at
		// a time.
		TaskerStandIn.enabled = false;
		assertSelectorAlert(R.string.TaskerNotEnabled);
		Definitions.Tasks.PerformTask(app, "Music play");
		// When Tasker is not enabled, a task request runs nothing and shows a toast ending with
		// that message.
		assertTrue(tasksRun().isEmpty());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.TaskerNotEnabled)));

		TaskerStandIn.enabled = true;
		TaskerStandIn.externalAccess = false;
		assertSelectorAlert(R.string.TaskerAccessBlocked);

		TaskerStandIn.externalAccess = true;
		shadowOf(app).denyPermissions(Manifest.permission.PERMISSION_RUN_TASKS);
		assertSelectorAlert(R.string.TaskerNoPermission);
	}

	private void assertSelectorAlert(int message) {
		// Built without an intent, so the selector gets no DEFAULT_CONFIGURATION extra.
		Robolectric.buildActivity(SelectTasksActivity.class).setup();
		assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
