package it.privevex.android.pebbletaskwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.getpebble.android.PebbleAppStandIn;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test starts as a freshly installed app would: empty settings, nothing in flight, the
 * stand-ins in place with a watch connected and Tasker ready.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void freshApp() {
		app = RuntimeEnvironment.getApplication();
		StandIns.install("Reset TaskWatch", "Music play", "Call home");
		Settings.General.Android.isLoaded = false;
		Settings.Tasks.isLoaded = false;
		PebbleCommunicator.pendingMessages.clear();
		PebbleCommunicator.messageQueue.clear();
		PebbleBroadcastReceiver.lastMultiLaunch = null;
	}

	/** Opens the settings screen as MainActivity does, with the fragment's extra. */
	protected ActivityController<SettingsActivity> settings(SettingsActivity.FragmentSelection fragment) {
		Intent intent = new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, fragment.getValue());
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	protected static PreferenceFragment fragmentOf(ActivityController<SettingsActivity> screen) {
		return (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The page the latest help dialog shows. */
	protected static String helpPage() {
		return ((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wvContent)).getUrl();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Sends a broadcast to the app, as another app would, and lets the receivers run. */
	protected void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	protected List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				result.add(i);
		return result;
	}

	/** The dictionaries sent to the watch app so far, in order. */
	protected List<PebbleDictionary> sentToWatch() throws JSONException {
		List<PebbleDictionary> result = new ArrayList<PebbleDictionary>();
		for (Intent i : sent(Constants.INTENT_APP_SEND))
			result.add(PebbleDictionary.fromJson(i.getStringExtra(Constants.MSG_DATA)));
		return result;
	}

	/** The watch acknowledges every message until none is left in flight. */
	protected void ackAll() {
		while (!PebbleCommunicator.pendingMessages.isEmpty())
			broadcast(PebbleAppStandIn.answer(true, PebbleCommunicator.pendingMessages.get(0).transactionId));
	}

	/** The tasks asked of Tasker so far, in order. */
	protected List<String> tasksRun() {
		List<String> result = new ArrayList<String>();
		for (Intent i : sent(TaskerIntent.ACTION_TASK))
			result.add(i.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
		return result;
	}
}
