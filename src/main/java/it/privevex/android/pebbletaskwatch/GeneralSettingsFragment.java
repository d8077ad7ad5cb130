/*
 * Runs the general settings screen and records whether any shared preference changed while it was
 * visible. If so, onPause stores a new random instance id and sends the general settings to the
 * watch. The listener is registered in onResume and removed in onPause, so isChanged covers only
 * that window. onResume also records the exit-on-double-click value, so onPause can warn when it
 * has just been turned on. The back-refresh item stays enabled only while exit-on-double-click is
 * on, and two items run backup and restore.
 */
package it.privevex.android.pebbletaskwatch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Random;

public class GeneralSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String keyGeneralBackRefresh = "GENERAL_BACK_REFRESH";
    public static final String keyGeneralExitDoubleClick = "GENERAL_EXIT_DOUBLE_CLICK";

    /**
     * Set by any preference change while the listener is registered and reset in each onResume.
     */
    public boolean isChanged = false;

    /**
     * Exit-on-double-click value as it was at the last onResume, compared in onPause to detect a
     * false-to-true change.
     */
    public boolean oldExitDblClick;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Comparing with the constant on the left keeps a null key from throwing.
        if(keyGeneralExitDoubleClick.equals(key)) {
            boolean exitDblClick = sharedPreferences.getBoolean(keyGeneralExitDoubleClick,false);
            findPreference(keyGeneralBackRefresh).setEnabled(exitDblClick);
        }

        isChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        boolean exitDblClick = getPreferenceManager().getSharedPreferences().getBoolean(keyGeneralExitDoubleClick,false);
        // The enabled state is applied here as well as in the listener, because the listener only
        // reacts to changes made after registration.
        findPreference(keyGeneralBackRefresh).setEnabled(exitDblClick);

        oldExitDblClick = exitDblClick;

        isChanged = false;
    }


    @Override
    public void onPause() {
        // Unregistering first means the instance id written below does not trigger the listener or
        // set isChanged again.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        //sends new settings to the Pebble if they were changed
        if(isChanged) {
            Random r = new Random();

            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            // commit writes synchronously, so the id is stored before the settings are loaded and
            // sent below.
            editor.putInt("GENERAL_INSTANCE_ID", r.nextInt());
            editor.commit();

            Settings.General.Pebble.load(getActivity());
            Settings.TextItems.load(getActivity());
            // Sending runs only after both the Pebble settings and the text items have been
            // reloaded from storage.
            Settings.General.Pebble.sendToPebble(getActivity());

            //if exit with double click was just enabled, shows a warning message
            boolean exitDblClick = getPreferenceManager().getSharedPreferences().getBoolean(keyGeneralExitDoubleClick,false);
            // The warning appears only when the option went from off to on during this visit, not
            // each time it is on.
            if(exitDblClick && !oldExitDblClick) {
                Definitions.ShowToast(getActivity(), getActivity().getString(R.string.ChangesWillTakeEffectNextTimeOpenWatchApp), false);
            }

        }

        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.general_settings);
        final Preference backupPref = findPreference("Backup");
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Settings.backup(getActivity());
                // Returns false, so the click is not reported as consumed.
                return false;
            }
        });

        final Preference restorePref = findPreference("Restore");
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Settings.restore(getActivity());
                return false;
            }
        });
    }

}
