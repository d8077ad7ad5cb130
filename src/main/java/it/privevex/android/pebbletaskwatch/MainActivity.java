/*
 * Runs the main screen of the phone app. It loads the stored Android and Pebble settings, fills a
 * spinner with the watch faces of the watch app version recorded as installed (classic or new),
 * and sends the chosen face to the watch. onResume reloads the Pebble settings, reselects the
 * saved face, and offers to update the watch app or the launcher face when their recorded versions
 * differ from the phone app's version. The other public methods open settings screens, install
 * bundled .pbw assets, or start and stop the watch app. All persistent state lives in the static
 * Settings classes, so handlers load a group, change one field and save it straight away, which
 * keeps the other fields as stored.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Because the screen's state is kept in Settings rather than in fields, a recreated activity
 * rebuilds everything from storage.
 */
public class MainActivity extends Activity
{
	// -------------------------------------------
	// - Main activity
	// -------------------------------------------

	protected final int TASKS_SELECT_REQ_CODE = 1;
	/**
	 * Request code for the installer intent started by installPebbleApp; the code above it is used
	 * for the task selection screen, and onActivityResult reads neither.
	 */
	protected final int WATCHAPP_INSTALL_REQ_CODE = 2;
	
	/**
	 * Set in onCreate and read by onResume and selectWatchFace, so those must not run before
	 * onCreate.
	 */
	protected Spinner spnWatchFaces = null;
	
	// --- EVENTS ---
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Settings
		Settings.General.Android.load(this);
		
		// Test button
		Button bttnTest = (Button)findViewById(R.id.bttnTest);
		// The test button is visible only when the debug setting is on.
		if(!Settings.General.Android.debug)
			bttnTest.setVisibility(View.GONE);
		
		// Select watchface
		TextView lbSelectWatchFace = (TextView)findViewById(R.id.lbSelectWatchFace);
		// The colon is appended to the label text from the freshly inflated layout, so each
		// onCreate adds exactly one.
		lbSelectWatchFace.setText(lbSelectWatchFace.getText() + ":");
		
		spnWatchFaces = (Spinner)findViewById(R.id.spnWatchFaces);
		spnWatchFaces.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long id)
				{
					// Every selection change, including ones made by the code through setAdapter
					// or setSelection, saves the face and sends it to the watch.
					selectWatchFace(null);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			}
		);
		
		Settings.General.Pebble.load(this);
		// Which face list is shown depends on newWatchAppVersion, which is set only when an
		// install of one version was started from installWatchApp.
		ArrayAdapter<Definitions.WatchFaces.WatchFace> dataAdapter = new ArrayAdapter<Definitions.WatchFaces.WatchFace> (
			this, R.layout.spinner_center_item,
			Settings.General.Pebble.newWatchAppVersion
			  ? Definitions.WatchFaces.watchFacesNew
			  : Definitions.WatchFaces.watchFacesClassic);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnWatchFaces.setAdapter(dataAdapter);
		
		// Icons button (new version)
		int iconsNum = Settings.General.Pebble.newWatchAppVersion ? Definitions.Icons.NEW_ICONS_NUM : Definitions.Icons.CLASSIC_ICONS_NUM;
		Button bttnIcons = (Button)findViewById(R.id.bttnIcons);
		// A version with zero icons has nothing to configure, so its icons button is hidden.
		if(iconsNum == 0)
			bttnIcons.setVisibility(View.GONE);
		else
			bttnIcons.setVisibility(View.VISIBLE);
		
		// Charity dialog
		if(Settings.General.Android.charityDone == false)
			showCharityDialog();
		else if (Settings.General.Android.rateAppStartTimeMillis >= 0)	// If RateApp not done
		{
			// First eligible start: the clock starts now and is saved, so the difference below is
			// 0 and no prompt appears this time.
			if(Settings.General.Android.rateAppStartTimeMillis == 0)
			{
				Settings.General.Android.rateAppStartTimeMillis = Calendar.getInstance().getTimeInMillis();
				Settings.General.Android.save(this);
			}
			long nowMillis = Calendar.getInstance().getTimeInMillis();
			// Example: with a start time T saved, the dialog shows on the first onCreate where now
			// minus T exceeds rateAppAfterDonationMillis; showRateAppDialog then resets the value
			// to 0, so the next start begins a new wait.
			if((nowMillis - Settings.General.Android.rateAppStartTimeMillis) > Definitions.Notifications.rateAppAfterDonationMillis)
				showRateAppDialog();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Restore selected watchface
		Settings.General.Pebble.load(this);

		// Icons button (new version)
		int iconsNum = Settings.General.Pebble.newWatchAppVersion ? Definitions.Icons.NEW_ICONS_NUM : Definitions.Icons.CLASSIC_ICONS_NUM;
		Button bttnIcons = (Button)findViewById(R.id.bttnIcons);
		if(iconsNum == 0)
			bttnIcons.setVisibility(View.GONE);
		else
			bttnIcons.setVisibility(View.VISIBLE);
		
		Settings.General.Pebble.load(getApplicationContext());
		
		// Defaults to the first face when no face is saved or its faceID is not in the current
		// list.
		int position = 0;
		Definitions.WatchFaces.WatchFace wf = Settings.General.Pebble.watchface;
		Definitions.WatchFaces.WatchFace[] watchFaces = Settings.General.Pebble.newWatchAppVersion ? Definitions.WatchFaces.watchFacesNew : Definitions.WatchFaces.watchFacesClassic; 
		if (wf != null)
			for (int i = 0; i < watchFaces.length; i++)
			{
				// Faces are matched by faceID rather than by reference, because the saved face is
				// a separate object from the list entries.
				if (watchFaces[i].faceID == wf.faceID)
				{
					position = i;
					break;
				}
			}

		// The watch app version may have changed since the adapter was set, so the list is set
		// again when it is not the one searched above.
		if (spnWatchFaces.getItemAtPosition(0) != watchFaces[0])
		{
			ArrayAdapter<Definitions.WatchFaces.WatchFace> dataAdapter = new ArrayAdapter<Definitions.WatchFaces.WatchFace> (
				this, R.layout.spinner_center_item, watchFaces);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnWatchFaces.setAdapter(dataAdapter);
		}

		// Selecting the position may fire the spinner listener, which then saves the face and
		// sends it to the watch again.
		spnWatchFaces.setSelection(position);

		// Check if the watchapp is installed
		if(PebbleKit.isWatchConnected(this) && Definitions.checkNotifyPebbleFWVersion(this))
			if(Settings.General.Pebble.watchAppInstalledVersion != null)
			{
				String currentVersion = Definitions.getApplicationVersion(this);
				// The watch app check comes first; the launcher face is checked only when the
				// watch app matches, so at most one dialog opens per resume.
				if(!currentVersion.equals(Settings.General.Pebble.watchAppInstalledVersion))
					showInstallDialog(false);
				else if(Settings.General.Pebble.dummyFaceInstalledVersion != null)
				{
					// A null launcher version, which is also how "don't ask again" is stored,
					// skips this check.
					if(!currentVersion.equals(Settings.General.Pebble.dummyFaceInstalledVersion))
						showInstallDialog(true);
				}
			}
	}
	
	// --- MENUS ---
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
	    // Returns true for every item, including ids not listed here.
	    switch(item.getItemId())
	    {
	    case R.id.action_context_help:
	    	Definitions.showHelp(this, "MainScreen");
	    	break;
	    case R.id.action_settings:
	    {
	    	Intent intent = new Intent(this, SettingsActivity.class);
	    	intent.putExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, SettingsActivity.FragmentSelection.GeneralSettings.getValue());
	    	startActivity(intent);
	    }
	    	break;
	    case R.id.action_help:
	    	Definitions.showHelp(this, "Index");
	    	break;
	    case R.id.action_about:
	    {
	    	// Restore settings
	    	Settings.General.Android.load(this);
	    	Settings.General.Pebble.load(this);
	    	
	    	String aboutText = Definitions.getApplicationName(this) + " v." + Definitions.getApplicationVersion(this);
	    	aboutText += "\n\t* " + (Settings.General.Pebble.newWatchAppVersion ? getString(R.string.NEWVERSION) : getString(R.string.CLASSICVERSION)) + " *";
	    	if(Settings.General.Android.debug)
				aboutText += "\n[Debug version]";
	    	aboutText += "\nby Alex Sample\nalex.sample@mail.example";
	    	
	    	String watchAppVersion = Settings.General.Pebble.watchAppInstalledVersion == null ? "-" : Settings.General.Pebble.watchAppInstalledVersion;
	    	String dummyFaceVersion = Settings.General.Pebble.dummyFaceInstalledVersion == null ? "-" : Settings.General.Pebble.dummyFaceInstalledVersion;
	    	aboutText += "\n - " + getString(R.string.WatchAppVersion) + ": " + watchAppVersion;
	    	aboutText += "\n - " + getString(R.string.LauncherWFWersion) + ": " + dummyFaceVersion;
	    	
	    	aboutText += "\n" + getString(R.string.IconsBy);
			
			// Inflate layout
	    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Reuses the text-plus-checkbox dialog layout; the checkbox here edits charityDone.
		    final View layout = inflater.inflate(R.layout.dialog_check, null);

		    // Create dialog
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setView(layout);
		    builder.setPositiveButton(android.R.string.yes, null);
		    final AlertDialog dialog = builder.create();
		    dialog.setTitle(getString(R.string.About));
		    
		    // Set dialog text
			TextView lbDialogText = (TextView)layout.findViewById(R.id.lbDialogText);
			lbDialogText.setText(aboutText);
			
			// Add CharityDone checkbox
			final CheckBox chkDialog = (CheckBox)layout.findViewById(R.id.chkDialog);
			chkDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The change is saved as soon as the box is toggled, whatever button closes
					// the dialog.
					Settings.General.Android.load(getApplicationContext());
					Settings.General.Android.charityDone = isChecked;
					Settings.General.Android.save(getApplicationContext());
				}
			});
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) chkDialog.getLayoutParams();
			// Shifts the checkbox 10 left and 15 up from its layout margins; the values are in
			// pixels, as RelativeLayout.LayoutParams uses.
			rlp.setMargins(rlp.leftMargin - 10, rlp.topMargin - 15,  rlp.rightMargin, rlp.bottomMargin);
			chkDialog.setLayoutParams(rlp);
			chkDialog.setText(getString(R.string.CharityDone));
			// Called after the listener is attached, so restoring a checked state saves the same
			// value again, which changes nothing.
			chkDialog.setChecked(Settings.General.Android.charityDone);
		    
			// Show dialog
		    dialog.show();
	    }
	    	break;
	    }

	    return true;
	 }
	
	// --- Pebble ---
	
	/**
	 * Returns true only when the installer was started.
	 */
	public boolean installPebbleApp(String pbwName)
	{
		// Check connection
		if(!PebbleKit.isWatchConnected(this))
			Definitions.ShowToast(this, getString(R.string.PebbleWatchDisconnected), false);
		else if(Definitions.checkNotifyPebbleFWVersion(this))
			try
			{
				// Any earlier copy with the same name is deleted first, so each call writes the
				// current bundled asset.
				File f = new File(getExternalCacheDir().getAbsolutePath() + "/" + pbwName);
				if(f.exists())
					f.delete();
				InputStream is = getAssets().open(pbwName);
				// The buffer is sized from available() and filled by a single read of the asset
				// stream.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(buffer);
				fos.close();
			
				// Install watchapp
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), "application/octet-stream");
				// true means only that the intent was started, not that the watch accepted the
				// app.
				startActivityForResult(intent, WATCHAPP_INSTALL_REQ_CODE);
				return true;
			}
			catch (Exception e)
			{
				Definitions.ShowToast(
						getApplicationContext(), 
						getApplicationContext().getString(R.string.ErrorInstallingWatchApp) + ":\n" + e.getMessage(), 
						false);
			}
		return false;
	}
	
	/**
	 * Lets the user pick the classic or new watch app; the descriptions are filled with the text
	 * item, layer size and icon counts from Definitions.
	 */
	public void installWatchApp(View view)
	{
		// Select version
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.dialog_select_watchapp, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(getString(R.string.SelectWatchApp));
		
		final AlertDialog dialog = builder.create();
		
		TextView lbClassicDescription = (TextView)layout.findViewById(R.id.lbClassicDescription);
		lbClassicDescription.setText(String.format(getString(R.string.ClassicVersionDescription), Definitions.TextItems.CLASSIC_STATIC_TEXT_ITEMS_NUM));
		
		TextView lbNewDescription = (TextView)layout.findViewById(R.id.lbNewDescription);
		lbNewDescription.setText(String.format(getString(R.string.NewVersionDescription),
				Definitions.TextItems.NEW_DYNAMIC_TEXT_ITEMS_NUM, Definitions.TextItems.NEW_STATIC_TEXT_ITEMS_NUM, Definitions.Icons.NEW_ICONS_NUM));
		
		TextView lbLayersDescription = (TextView)layout.findViewById(R.id.lbLayersDescription);
		lbLayersDescription.setText(String.format(getString(R.string.LayersDescription),
				Definitions.TextItems.TEXT_ITEM_DYNAMIC_TEXT_SIZE, Definitions.TextItems.TEXT_ITEM_STATIC_TEXT_SIZE));
		
		Button bttnInstallClassic = (Button)layout.findViewById(R.id.bttnInstallClassic);
		bttnInstallClassic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Loaded first so that only the two version fields change when saved.
				Settings.General.Pebble.load(getApplicationContext());
				// The version and the classic flag are recorded only when the installer was
				// started; the dialog closes either way.
				if (installPebbleApp("Pebble TaskWatch Classic.pbw"))
				{
					Settings.General.Pebble.watchAppInstalledVersion = Definitions.getApplicationVersion(getApplicationContext());
					Settings.General.Pebble.newWatchAppVersion = false;
					Settings.General.Pebble.save(getApplicationContext());
				}
				dialog.dismiss();
			}
		});
		
		Button bttnInstallNew = (Button)layout.findViewById(R.id.bttnInstallNew);
		bttnInstallNew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Settings.General.Pebble.load(getApplicationContext());
				// Recording newWatchAppVersion true makes onResume switch to the new face list and
				// icon count.
				if (installPebbleApp("Pebble TaskWatch New.pbw"))
				{
					Settings.General.Pebble.watchAppInstalledVersion = Definitions.getApplicationVersion(getApplicationContext());
					Settings.General.Pebble.newWatchAppVersion = true;
					Settings.General.Pebble.save(getApplicationContext());
				}
				dialog.dismiss();
			}
		});
		
		// Show dialog
		dialog.show();
	}
	
	/**
	 * Launch and close both target Definitions.PEBBLE_APP_UUID and only show a toast when no watch
	 * is connected.
	 */
	public void launchWatchApp(View view)
	{
		// Launch watchapp
		if(PebbleKit.isWatchConnected(getApplicationContext()))
			PebbleKit.startAppOnPebble(getApplicationContext(), Definitions.PEBBLE_APP_UUID);
		else
			Definitions.ShowToast(getApplicationContext(), getApplicationContext().getString(R.string.PebbleWatchDisconnected), false);
	}
	
	public void closeWatchApp(View view)
	{
		// Close watchapp
		if(PebbleKit.isWatchConnected(getApplicationContext()))
			PebbleKit.closeAppOnPebble(getApplicationContext(), Definitions.PEBBLE_APP_UUID);
		else
			Definitions.ShowToast(getApplicationContext(), getApplicationContext().getString(R.string.PebbleWatchDisconnected), false);
	}
	
	/**
	 * Results from the installer and from task selection are not read here; onResume, which runs
	 * when the activity returns, reloads the Pebble settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	public void selectWatchFace(View view)
	{
		// Loaded first so saving changes only the watchface field.
		Settings.General.Pebble.load(getApplicationContext());
		
		// The spinner holds WatchFace objects, so the selected item is stored as is.
		Settings.General.Pebble.watchface = (Definitions.WatchFaces.WatchFace)spnWatchFaces.getSelectedItem();
		
		Settings.General.Pebble.save(getApplicationContext());
		
		// Set content
		if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) // Tasker setting
		{
			Settings.Tasks.sendTaskerFaceToPebble(this, true);
		}
		else
		{
			PebbleDictionary data = new PebbleDictionary();
			// The id is cast to a byte, so only its low 8 bits are sent: faceID 300 becomes 44.
			data.addUint8(Definitions.Communication.KEY_FACE_ID, (byte) Settings.General.Pebble.watchface.faceID);
			PebbleCommunicator.sendMessage(this, data);
		}
	}
	
	public void selectTasks(View view)
	{
		Intent selIntent = new Intent(this, SelectTasksActivity.class);
		// Tells the selection screen to edit the default configuration.
		selIntent.putExtra("DEFAULT_CONFIGURATION", true);
		startActivityForResult(selIntent, TASKS_SELECT_REQ_CODE);
	}
	
	/**
	 * textLayers, icons, showSettings and showDummyFaceSettings each open SettingsActivity on a
	 * different fragment, chosen by the KEY_SETTINGS_FRAGMENT extra.
	 */
	public void textLayers(View view)
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, SettingsActivity.FragmentSelection.TextItems.getValue());
    	startActivity(intent);
	}
	
	public void icons(View view)
	{
		Intent intent = new Intent(this, SettingsActivity.class);
    	intent.putExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, SettingsActivity.FragmentSelection.Icons.getValue());
    	startActivity(intent);
	}
	
	public void showSettings(View view)
	{
		Intent intent = new Intent(this, SettingsActivity.class);
    	intent.putExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, SettingsActivity.FragmentSelection.GeneralSettings.getValue());
    	startActivity(intent);
	}
	
	public void showDummyFaceSettings(View view)
	{
		Intent intent = new Intent(this, SettingsActivity.class);
    	intent.putExtra(SettingsActivity.KEY_SETTINGS_FRAGMENT, SettingsActivity.FragmentSelection.DummyFace.getValue());
    	startActivity(intent);
	}
	
	/**
	 * With dummyFaceDialog true this offers to update the launcher face; with false it offers to
	 * update the watch app and passes on to the version chooser.
	 */
	public void showInstallDialog(final boolean dummyFaceDialog)
	{
		// Inflate view
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.dialog_check, null);

		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	switch (which)
		        {
		        case DialogInterface.BUTTON_POSITIVE:
		        	// Install
		        	Settings.General.Pebble.load(getApplicationContext());
		        	// The launcher version is recorded only if the installer started, but the
		        	// settings are saved in both cases.
		        	if(dummyFaceDialog)
		        	{
		        		if (installPebbleApp("TaskWatch Launcher.pbw"))
		        			Settings.General.Pebble.dummyFaceInstalledVersion = Definitions.getApplicationVersion(getApplicationContext());
		        		Settings.General.Pebble.save(getApplicationContext());
		        	}
		        	else
		        		installWatchApp(null);
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            // Do not install
		        	// Save 'do not ask'
		        	CheckBox chkDialog = (CheckBox)layout.findViewById(R.id.chkDialog);
		        	// The checkbox is hidden in the watch app dialog, so this branch acts only for
		        	// the launcher face: clearing its version makes onResume stop comparing it.
		        	if(chkDialog.isChecked())
		        	{
		        		Settings.General.Pebble.load(getApplicationContext());
		        		Settings.General.Pebble.dummyFaceInstalledVersion = null;
		        		Settings.General.Pebble.save(getApplicationContext());
		        	}
		            break;
		        }
		    }
		};
		builder.setPositiveButton(android.R.string.yes, dialogClickListener);
		builder.setNegativeButton(android.R.string.no, dialogClickListener);
		
		// Set dialog text
		final TextView lbDialogText = (TextView)layout.findViewById(R.id.lbDialogText);
		final CheckBox chkDialog = (CheckBox)layout.findViewById(R.id.chkDialog);
		if(dummyFaceDialog)
		{
			lbDialogText.setText(getString(R.string.UpdateLauncherWatchFace) + "?");
			chkDialog.setText(getString(R.string.DontAskAgain));
		}
		else
		{
			lbDialogText.setText(getString(R.string.UpdateWatchApp) + "?");
			// Hidden rather than removed, so the negative handler can still find the view by id.
			chkDialog.setVisibility(View.GONE);
		}
		
		// Show dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The dialog cannot be cancelled, so only the Yes button closes it; ticking the box saves
	 * charityDone at once, and once true onCreate no longer shows the dialog.
	 */
	public void showCharityDialog()
	{
		// Inflate view
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.dialog_check, null);

		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.yes, null);
		
		// Dont dismiss
		AlertDialog dialog = builder.create();
		dialog.setTitle(getString(R.string.CharityWarning));
		
		// Set dialog text
		TextView lbDialogText = (TextView)layout.findViewById(R.id.lbDialogText);
		lbDialogText.setText(getString(R.string.CharityWarningDescription));
		
		// Set CharityDone checkbox
		CheckBox chkDialog = (CheckBox)layout.findViewById(R.id.chkDialog);
		chkDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.General.Android.load(getApplicationContext());
				Settings.General.Android.charityDone = isChecked;
				Settings.General.Android.save(getApplicationContext());
			}
		});
		chkDialog.setText(getString(R.string.CharityWarningDone));
	    
		// Show dialog
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public void showRateAppDialog()
	{
		// Reset rateAppStartTimeMillis
		Settings.General.Android.load(this);
		Settings.General.Android.rateAppStartTimeMillis = 0;
		Settings.General.Android.save(this);
		
		// Inflate view
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.dialog_check, null);

		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// Kept in a final local so the listeners load and save with this activity as the context.
		final MainActivity activity = this;
		builder.setPositiveButton(R.string.RateIt, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.example.android.pebbletaskwatch"));
				startActivity(playIntent);
				
				// Mark the app as rated
				Settings.General.Android.load(activity);
				// -2 marks the app as rated; it overrides the checkbox value if the box was ticked
				// first.
				Settings.General.Android.rateAppStartTimeMillis = -2;
				Settings.General.Android.save(activity);
			}
	    });
		builder.setNegativeButton(R.string.NotNow, null);
		
		AlertDialog dialog = builder.create();
		dialog.setTitle(getString(R.string.PleaseRatheThisApp));
		
		// Set dialog text
		TextView lbDialogText = (TextView)layout.findViewById(R.id.lbDialogText);
		lbDialogText.setText(getString(R.string.PleaseRatheTheAppDesc));
		
		// Set 'don't ask again' checkbox
		CheckBox chkDialog = (CheckBox)layout.findViewById(R.id.chkDialog);
		chkDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Save CheckBox
				Settings.General.Android.load(activity);
				// Unticking returns the value to 0, so the waiting period starts again on the next
				// onCreate.
				Settings.General.Android.rateAppStartTimeMillis = isChecked ? -1 : 0;
				Settings.General.Android.save(activity);
			}
		});
		chkDialog.setText(getString(R.string.DontAskAgain));
	    
		// Show dialog
		dialog.show();
	}
	
	public void test(View view)
	{
		// Runs the task named "Reset TaskWatch"; its button is shown only in debug mode.
		Definitions.Tasks.PerformTask(this, "Reset TaskWatch");
	}
}
