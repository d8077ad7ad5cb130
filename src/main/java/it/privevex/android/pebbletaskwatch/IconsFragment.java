/*
 * Lists one preference per icon in Settings.Icons. Each preference is keyed by its 1-based index
 * and opens IconActivity with that key as the ICON_INDEX extra. loadPreferences runs on create and
 * on each resume and reloads the settings to refresh titles and summaries. When the number of
 * icons no longer matches the number of preferences, it swaps in a new IconsFragment, which builds
 * the list again.
 */
package it.privevex.android.pebbletaskwatch;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Fragment listing the icons and their info
 *
 */
public class IconsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.empty);

        PreferenceScreen screen = this.getPreferenceScreen();

        Settings.Icons.load(this.getActivity());

        for (int i = 0; i < Settings.Icons.icons.length; i++) {
            Preference p = new Preference(this.getActivity());

            int itemIndex = i + 1;
            // The key string is both the lookup key in loadPreferences and the extra that
            // IconActivity parses back to an integer.
            p.setKey(itemIndex + "");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    preferenceClicked(preference);
                    return false;
                }
            });

            screen.addPreference(p);
        }

        // Titles and summaries are filled here rather than when the preferences are created, so
        // the same code can refresh them on resume.
        loadPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPreferences();
    }

    public void preferenceClicked(Preference preference) {
        Intent intent = new Intent(getActivity(), IconActivity.class);

        intent.putExtra("ICON_INDEX", preference.getKey());

        startActivity(intent);
    }

    protected void loadPreferences() {
        PreferenceScreen screen = this.getPreferenceScreen();

        Settings.Icons.load(this.getActivity());

        // The watch app version may have changed since onCreate added the preferences: a new
        // fragment adds as many as it now needs.
        if (screen.getPreferenceCount() != Settings.Icons.icons.length) {
            // The early return skips the refresh loop, whose findPreference calls could return
            // null when the counts differ.
            getFragmentManager().beginTransaction().replace(getId(), new IconsFragment()).commit();
            return;
        }

        for (int i = 0; i < Settings.Icons.icons.length; i++) {
            int itemIndex = i + 1;
            Preference p = screen.findPreference(itemIndex + "");

            Settings.Icons.Icon icon = Settings.Icons.icons[i];
            p.setTitle(getString(R.string.Icon) + " " + itemIndex);

            // An icon at 10, 20 with an odd id gets "[10, 20] - " followed by the first IconSizes
            // entry, then its active state on a second line.
            String summary = String.format("[%d, %d]", icon.position.x, icon.position.y) + " - ";
            String iconSizes[] = getResources().getStringArray(R.array.IconSizes);
            summary += (icon.iconId % 2 == 1 ? iconSizes[0] : iconSizes[1]);
            summary += "\n" + String.format("%s", (icon.active ? getString(R.string.Active) : getString(R.string.NotActive)));

            p.setSummary(summary);
        }
    }
}
