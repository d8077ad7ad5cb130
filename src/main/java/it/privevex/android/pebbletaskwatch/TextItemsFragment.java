/*
 * Lists the watch face's text layers, one preference each, and opens TextItemActivity for the one
 * tapped. Each preference key is the layer's 1-based index as a string, passed on as the
 * "ITEM_INDEX" extra. loadPreferences runs on creation and each resume to refresh titles and
 * summaries from settings. When the watch app version changes the number of layers, the fragment
 * replaces itself with a fresh instance.
 */
package it.privevex.android.pebbletaskwatch;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class TextItemsFragment extends PreferenceFragment 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // An empty preference XML gives a root screen that is then filled in code.
        addPreferencesFromResource(R.xml.empty);
        PreferenceScreen root = this.getPreferenceScreen();
        
        Settings.General.Pebble.load(getActivity());
        int textItemsNum = Definitions.TextItems.getTextItemsNumber(Settings.General.Pebble.newWatchAppVersion);
        
        for (int i = 0; i < textItemsNum; i++)
        {
        	Preference p = new Preference(getActivity());
        	p.setKey("" + (i + 1));
        	p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        	{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					preferenceClicked(preference);
					// Returning false leaves the click to default handling after the activity
					// starts.
					return false;
				}
			});
        	root.addPreference(p);
        }
        
        loadPreferences();
	}
	
	@Override
    public void onResume()
	{
        super.onResume();
        loadPreferences();
	}
	
	public void preferenceClicked(Preference preference)
	{
		Intent i = new Intent(getActivity(), TextItemActivity.class);
		i.putExtra("ITEM_INDEX", preference.getKey());
		startActivity(i);
	}
	
	protected void loadPreferences()
	{
		PreferenceScreen root = this.getPreferenceScreen();
		
		Settings.TextItems.load(getActivity());
		Settings.General.Pebble.load(getActivity());
		int textItemsNum;
		int dynamicTextItemsNum;
		if (Settings.General.Pebble.newWatchAppVersion)
		{
			textItemsNum = Definitions.TextItems.NEW_DYNAMIC_TEXT_ITEMS_NUM + Definitions.TextItems.NEW_STATIC_TEXT_ITEMS_NUM;
			dynamicTextItemsNum = Definitions.TextItems.NEW_DYNAMIC_TEXT_ITEMS_NUM;
		}
		else
		{
			textItemsNum = Definitions.TextItems.CLASSIC_DYNAMIC_TEXT_ITEMS_NUM + Definitions.TextItems.CLASSIC_STATIC_TEXT_ITEMS_NUM;
			dynamicTextItemsNum = Definitions.TextItems.CLASSIC_DYNAMIC_TEXT_ITEMS_NUM;
		}
		
		// The watch app version may have changed since onCreate added the preferences: a new
		// fragment adds as many as it now needs.
		if (root.getPreferenceCount() != textItemsNum)
		{
			// Replacing by the container id rebuilds the list with the new count, and the early
			// return avoids looking up preferences that do not exist.
			getFragmentManager().beginTransaction().replace(getId(), new TextItemsFragment()).commit();
			return;
		}
		
		for (int i = 0; i < textItemsNum; i++)
		{
			Preference p = root.findPreference("" + (i + 1));
			Settings.TextItems.TextItem item = Settings.TextItems.textItems[i];
			String title = getString(R.string.TextLayer) + " " + (i + 1) + " - ";
			// Layers are numbered dynamic first, so indexes below the dynamic count are marked
			// dynamic.
			if (i < dynamicTextItemsNum)
				title += getString(R.string.Dynamic);
			else
				title += getString(R.string.Static);
			p.setTitle(title);
			// The summary lists the geometry as [left, top, width, height] on its first line and
			// the active state with the quoted text on its second, e.g. [0, 20, 144, 30] then
			// Active ("Hi").
			String s = String.format("[%d, %d, %d, %d]", item.position.x, item.position.y, item.size.x, item.size.y);
			s += "\n" + String.format("%s (\"%s\")", item.active ? getString(R.string.Active) : getString(R.string.NotActive), (item.text == null) ? "" : item.text);
			if (item.dynamic)
				s += " - " + getString(R.string.UseExpressions);
			p.setSummary(s);
		}
	}
}
