/*
 * Runs the launcher watchface screen. Clicking the install item copies a bundled .pbw asset to the
 * external cache, hands it to an ACTION_VIEW intent, and records the app version as the installed
 * watchface version. A checkbox turns the list of third-party apps to launch on or off. The
 * fragment also handles the shared Android settings: on create and resume it saves them if loaded
 * and clears their isLoaded flag, and on pause it reloads them.
 */
package it.privevex.android.pebbletaskwatch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.getpebble.android.kit.PebbleKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class DummyFaceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //saves pending Android settings to the shared preferences before showing them
        if(Settings.General.Android.isLoaded) {
            Settings.General.Android.save(getActivity());
        }
        // Clearing the flag means a later onCreate or onResume here saves again only if something
        // has set isLoaded in between.
        Settings.General.Android.isLoaded = false;

        // The findPreference calls below need this XML inflated first, because they return null
        // for keys that are not on the screen.
        addPreferencesFromResource(R.xml.dummy_face);

        final Preference instPref = findPreference("installWatchface");
        instPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                installDummyFace();
                // Returning false reports the click as not consumed, so any default handling for
                // the preference can still run.
                return false;
            }
        });

        final CheckBoxPreference launchThirdPartyApp = (CheckBoxPreference) findPreference("GENERAL_DUMMYFACE_LAUNCH_3P_APP");
        final ListPreference thirdPartyList = (ListPreference) findPreference("GENERAL_DUMMYFACE_LAUNCH_APP_TO_LAUNCH");

        ArrayList<String> entries = new ArrayList<>();
        // Entries and entry values are both filled with the application names, so the stored value
        // is the name itself and can be shown directly as the summary.
        for(int i=0; i<Definitions.ThirdPartyApps.ThirdPartyApps.length; i++) {
            entries.add(Definitions.ThirdPartyApps.ThirdPartyApps[i].ApplicationName);
        }

        thirdPartyList.setEntries(entries.toArray(new String[entries.size()]));
        thirdPartyList.setEntryValues(entries.toArray(new String[entries.size()]));
        // getValue is null when nothing has been stored yet, which leaves the summary empty.
        thirdPartyList.setSummary(thirdPartyList.getValue());

        thirdPartyList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preference.setSummary((String)o);
                // Returning true accepts the new value so the ListPreference persists it.
                return true;
            }
        });

        // The list starts enabled only if the checkbox is checked. The listener below keeps the
        // two in step using the checkbox's new Boolean value, which it receives before that value
        // is stored.
        thirdPartyList.setEnabled(launchThirdPartyApp.isChecked());

        launchThirdPartyApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                thirdPartyList.setEnabled((Boolean)o);
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        //reloads the Android settings from the shared preferences
        Settings.General.Android.load(this.getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //saves pending Android settings to the shared preferences
        if(Settings.General.Android.isLoaded) {
            Settings.General.Android.save(getActivity());
        }
        Settings.General.Android.isLoaded = false;
    }

    public void installDummyFace() {
        // Without a connected watch only a toast is shown. Otherwise installation goes ahead only
        // when checkNotifyPebbleFWVersion returns true.
        if(!PebbleKit.isWatchConnected(this.getActivity())) {
            Definitions.ShowToast(getActivity(), getString(R.string.PebbleWatchDisconnected), false);
        } else if(Definitions.checkNotifyPebbleFWVersion(getActivity())) {
            //Open the watchface file with the installed application
            String pbwName = "TaskWatch Launcher.pbw";
            try {
                // getExternalCacheDir can return null, and the resulting exception ends up in the
                // catch below like any I/O failure.
                File f = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + pbwName);
                if(f.exists())
                    f.delete();

                InputStream is = getActivity().getAssets().open(pbwName);
                // The whole asset is read into one buffer sized by available() and then written to
                // the cache file, replacing any earlier copy.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                FileOutputStream fos = new FileOutputStream(f);
                fos.write(buffer);
                fos.close();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The intent carries a file URI with a generic binary type, so it goes to
                // whichever app handles viewing that URI and type.
                intent.setDataAndType(Uri.fromFile(f), "application/octet-stream");
                startActivityForResult(intent, 0);

                // The Pebble settings are loaded before the version is set, so the save keeps
                // their other fields. The version is recorded as soon as the intent starts, not
                // when the watch confirms the install.
                Settings.General.Pebble.load(getActivity());
                Settings.General.Pebble.dummyFaceInstalledVersion = Definitions.getApplicationVersion(getActivity());
                Settings.General.Pebble.save(getActivity());
            } catch (Exception e) {
                // Any exception ends in a toast showing the error message.
                Definitions.ShowToast(getActivity(), getActivity().getString(R.string.ErrorInstallingWatchApp)+ ":\n" + e.getMessage(), false);
            }
        }
    }

}
