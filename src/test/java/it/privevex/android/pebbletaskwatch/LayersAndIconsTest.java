/*
 * Drives the text-layer and icon lists and their editors through the settings screen, as a user
 * would. Each test builds a list with list, or opens an entry with openEntry, which taps the entry
 * and builds the editor from the intent that tap started. Edits go in through the editor's views,
 * and pausing the editor is what saves the entry and queues its messages to the watch. newWatchApp
 * must run before a list is built for that list to follow the new watch app's layout.
 */
package it.privevex.android.pebbletaskwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LayersAndIconsTest extends AppTest {

	/**
	 * Sets the preference the screens read as the new watch app being installed; only screens
	 * built or resumed afterwards follow it.
	 */
	private void newWatchApp() {
		prefs().edit().putBoolean("GENERAL_NEW_WATCHAPP_VERSION", true).commit();
	}

	private PreferenceScreen list(SettingsActivity.FragmentSelection fragment) {
		return fragmentOf(settings(fragment)).getPreferenceScreen();
	}

	/** Taps a list entry and opens the editor it starts. */
	private <T extends Activity> ActivityController<T> openEntry(SettingsActivity.FragmentSelection fragment, String key, Class<T> editor) {
		// Entry keys count from 1 while the saved keys count from 0: entry "3" edits
		// TEXT_ITEMS_2_*, entry "2" edits ICONS_1_* and entry "1" edits ICONS_0_*.
		Preference entry = list(fragment).findPreference(key);
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		// getNextStartedActivity takes the intent off the recorded starts, so each call yields the
		// next one; building the editor from it passes the entry's extras on.
		Intent started = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(editor, started).setup();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void select(Activity activity, int id, int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
	}

	@Test
	public void textLayersListShowsEachLayersKindAndState() {
		// A fresh app counts as the classic watch app: twelve layers, the first summed up as four
		// zeros and an inactive empty text.
		PreferenceScreen classic = list(SettingsActivity.FragmentSelection.TextItems);
		assertEquals(12, classic.getPreferenceCount());
		assertEquals("Text layer 1 - Static", classic.getPreference(0).getTitle());
		assertEquals("[0, 0, 0, 0]\nNot active (\"\")", classic.getPreference(0).getSummary());

		newWatchApp();
		// With the new watch app the list drops to nine, and the kind depends on position: the
		// seventh layer is dynamic, the eighth static.
		PreferenceScreen newer = list(SettingsActivity.FragmentSelection.TextItems);
		assertEquals(9, newer.getPreferenceCount());
		assertEquals("Text layer 7 - Dynamic", newer.getPreference(6).getTitle());
		assertEquals("Text layer 8 - Static", newer.getPreference(7).getTitle());
	}

	@Test
	public void listsFollowAWatchAppVersionReportedWhileTheyWereAway() {
		newWatchApp();
		ActivityController<SettingsActivity> layers = settings(SettingsActivity.FragmentSelection.TextItems);
		ActivityController<SettingsActivity> icons = settings(SettingsActivity.FragmentSelection.Icons);
		// Both screens are paused before the version flips back to classic, so only their resume
		// can pick up the change; the icons list then empties because the classic watch app has no
		// icons.
		layers.pause();
		icons.pause();
		prefs().edit().putBoolean("GENERAL_NEW_WATCHAPP_VERSION", false).commit();

		layers.resume();
		icons.resume();
		ShadowLooper.idleMainLooper();

		assertEquals(12, fragmentOf(layers).getPreferenceScreen().getPreferenceCount());
		assertEquals(0, fragmentOf(icons).getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void textLayerEditorSavesTheTrimmedLayerAndSendsWhatChanged() throws Exception {
		ActivityController<TextItemActivity> editor = openEntry(SettingsActivity.FragmentSelection.TextItems, "3", TextItemActivity.class);
		TextItemActivity layer = editor.get();
		// The dynamic-expressions button stays hidden with the classic watch app.
		assertEquals(View.GONE, layer.findViewById(R.id.bttnDynamic).getVisibility());
		type(layer, R.id.txtLeft, "100");
		type(layer, R.id.txtWidth, "100");
		// The font spinner position is stored one higher: position 17 is saved as 18.
		select(layer, R.id.spnFont, 17);
		layer.findViewById(R.id.chkActive).performClick();
		type(layer, R.id.txtText, "Hello");

		// Pausing saves the layer; ackAll lets each queued message go out in turn, since only one
		// is in flight at a time.
		editor.pause();
		ackAll();

		// Left 100 with width 100 would end at 200, so the width is cut to 44, ending at 100 + 44
		// = 144, and the toast reports the trim.
		assertEquals(app.getString(R.string.DimensionsExceedingPebbleScreenTrimmed), ShadowToast.getTextOfLatestToast());
		assertEquals(44, prefs().getInt("TEXT_ITEMS_2_WIDTH", 0));
		assertEquals(18, prefs().getInt("TEXT_ITEMS_2_FONT", 0));
		assertEquals("Hello", prefs().getString("TEXT_ITEMS_2_TEXT", null));
		// The first message's key 1000 holds the left of 100 at byte 2 * 6; the second carries the
		// text under key 3100 as "1Hello", a leading 1 before the typed text.
		PebbleDictionary generic = sentToWatch().get(0);
		assertEquals(100, generic.getBytes(1000)[2 * 6]);
		assertEquals("1Hello", sentToWatch().get(1).getString(3100));
	}

	@Test
	public void expressionsDialogListsTheDynamicExpressions() {
		newWatchApp();
		TextItemActivity layer = openEntry(SettingsActivity.FragmentSelection.TextItems, "1", TextItemActivity.class).get();

		// With the new watch app the button is shown and opens the expressions dialog.
		layer.findViewById(R.id.bttnDynamic).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.lbDialogTableText)).getText().toString().contains("25"));
		TableLayout table = (TableLayout) ((LinearLayout) dialog.findViewById(R.id.linearLayoutTable)).getChildAt(0);
		// The table holds one row more than the DynamicExpressions array has entries.
		assertEquals(app.getResources().getStringArray(R.array.DynamicExpressions).length + 1, table.getChildCount());
	}

	@Test
	public void iconsListHasFiveIconsWithTheNewWatchAppOnly() {
		// The classic watch app gets an empty icon list; the new one lists five, each first shown
		// at [0, 0], small and inactive.
		assertEquals(0, list(SettingsActivity.FragmentSelection.Icons).getPreferenceCount());

		newWatchApp();
		PreferenceScreen icons = list(SettingsActivity.FragmentSelection.Icons);
		assertEquals(5, icons.getPreferenceCount());
		assertEquals("[0, 0] - Small\nNot active", icons.getPreference(0).getSummary());
	}

	@Test
	public void iconEditorSavesTheTrimmedIconAndSendsIt() throws Exception {
		newWatchApp();
		ActivityController<IconActivity> editor = openEntry(SettingsActivity.FragmentSelection.Icons, "2", IconActivity.class);
		IconActivity icon = editor.get();
		// Left 130 is pulled back to 112 with the size at spinner position 1, and that 112 is also
		// byte 4 of key 155 in the message sent.
		type(icon, R.id.txtLeft, "130");
		select(icon, R.id.spnSize, 1);
		select(icon, R.id.spnColorScheme, 1);
		icon.findViewById(R.id.chkActive).performClick();

		editor.pause();

		assertEquals(112, prefs().getInt("ICONS_1_LEFT", 0));
		assertEquals(2, prefs().getInt("ICONS_1_ICON_ID", 0));
		// Color scheme position 1 is saved as the int of whiteOnBlack.
		assertEquals(Settings.Icons.getColorSchemeInt(Settings.Icons.ColorScheme.whiteOnBlack), prefs().getInt("ICONS_1_COLOR_SCHEME", 0));
		PebbleDictionary data = sentToWatch().get(0);
		assertEquals(112, data.getBytes(155)[4]);
		// Key 150 carries the icons instance id just saved, the same key the watch uses for it in
		// a settings request.
		assertEquals(prefs().getInt("ICONS_INSTANCE_ID", 0), (long) data.getInteger(150));
	}

	@Test
	public void iconPickerOffersEachIconOfTheAssetsAndTheChoiceIsSaved() {
		newWatchApp();
		ActivityController<IconActivity> editor = openEntry(SettingsActivity.FragmentSelection.Icons, "1", IconActivity.class);

		editor.get().findViewById(R.id.imgBttnIcon).performClick();
		TableLayout grid = (TableLayout) ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutTable)).getChildAt(0);
		// Each grid row holds five icons; the button with view id 8 is saved as icon id 7, one
		// less.
		assertEquals(5, ((android.view.ViewGroup) grid.getChildAt(0)).getChildCount());
		grid.findViewById(8).performClick();
		editor.pause();

		assertEquals(7, prefs().getInt("ICONS_0_ICON_ID", 0));
	}

	@Test
	public void contextHelpOpensEachEditorsPage() {
		newWatchApp();
		// Each editor's context-help menu item opens its own page in the help assets.
		Activity layer = openEntry(SettingsActivity.FragmentSelection.TextItems, "1", TextItemActivity.class).get();
		shadowOf(layer).clickMenuItem(R.id.action_context_help);
		assertEquals("file:///android_asset/help/TextLayer.html", helpPage());

		Activity icon = openEntry(SettingsActivity.FragmentSelection.Icons, "1", IconActivity.class).get();
		shadowOf(icon).clickMenuItem(R.id.action_context_help);
		assertEquals("file:///android_asset/help/Icon.html", helpPage());
	}
}
