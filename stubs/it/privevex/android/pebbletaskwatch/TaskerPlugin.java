package it.privevex.android.pebbletaskwatch;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for Tasker's plug-in helper, which no registry serves: the one call the plug-in editor
 * makes.
 */
public class TaskerPlugin {

	public static class Setting {

		/**
		 * The bundle entry where a Tasker host looks for the keys to replace variables in.
		 */
		public static final String BUNDLE_KEY_VARIABLE_REPLACE_STRINGS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

		/**
		 * Records in the bundle, space separated, which of its string keys the host replaces
		 * variables in.
		 */
		public static void setVariableReplaceKeys(Bundle resultBundleToHost, String[] listOfKeyNames) {
			resultBundleToHost.putString(BUNDLE_KEY_VARIABLE_REPLACE_STRINGS, TextUtils.join(" ", listOfKeyNames));
		}
	}
}
