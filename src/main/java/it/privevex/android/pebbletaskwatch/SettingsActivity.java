/*
 * Shows one of four settings fragments, chosen by the integer code in the KEY_SETTINGS_FRAGMENT
 * extra, and gives the action bar the matching title. The help menu then opens the help topic for
 * that same fragment, which is kept in a field.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class SettingsActivity extends Activity {

	public static String KEY_SETTINGS_FRAGMENT = "KEY_SETTINGS_FRAGMENT";

	/**
	 * The integer codes let callers pass the choice as an int extra; fromValue maps a code back to
	 * its constant, or returns null when no constant has that code.
	 */
	public static enum FragmentSelection {
		GeneralSettings(1),
		DummyFace(2),
		TextItems(3),
		Icons(4);

		private final int value;

		private FragmentSelection(final int newValue) {
			value = newValue;
		}

		public int getValue() { return value; }

		public static FragmentSelection fromValue(int value) {
			for (FragmentSelection fs : values()) {
				if (fs.value == value) {
					return fs;
				}
			}
			return null;
		}
	}
	
	protected FragmentSelection fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar ab = getActionBar();

		// Callers must pass one of the codes 1 to 4. Any other value, including the 0 used when
		// the extra is missing, makes fragment null, and a switch on a null enum throws.
		fragment = FragmentSelection.fromValue(getIntent().getIntExtra(KEY_SETTINGS_FRAGMENT, 0));		

		switch (fragment) {
		
		case GeneralSettings: {
			
			ab.setTitle(this.getResources().getString(R.string.action_settings));
			// The fragment replaces the content of android.R.id.content, so the activity needs no
			// layout of its own.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralSettingsFragment()).commit();
			break;
		}

		case DummyFace: {
			
			ab.setTitle(this.getResources().getString(R.string.LauncherWatchFace));
			getFragmentManager().beginTransaction().replace(android.R.id.content, new DummyFaceFragment()).commit();
			break;
		}

		case TextItems: {
			
			ab.setTitle(this.getResources().getString(R.string.TextLayers));
			getFragmentManager().beginTransaction().replace(android.R.id.content, new TextItemsFragment()).commit();
			break;
		}
		case Icons: {
			ab.setTitle(this.getResources().getString(R.string.Icons));
			getFragmentManager().beginTransaction().replace(android.R.id.content, new IconsFragment()).commit();
			break;
		}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_help, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_context_help: {
			// Uses the fragment chosen in onCreate, so the help topic always matches the screen
			// shown.
			switch (fragment) {
			case GeneralSettings:
				Definitions.showHelp(this, "Settings");
				break;
			case DummyFace:
				Definitions.showHelp(this, "LauncherWatchFace");
				break;
			case TextItems:
				Definitions.showHelp(this, "TextLayers");
				break;
			case Icons:
				Definitions.showHelp(this, "Icons");
				break;
			}
		}
			break;
		}

		return true;
	}
}
