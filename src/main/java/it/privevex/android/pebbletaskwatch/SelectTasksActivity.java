/*
 * Lets the user assign a Tasker task to the click, double-click and long-click of the up, middle
 * and down watch buttons. It edits either the stored default configuration or a custom one that
 * arrives in, and is returned through, intent extras. onCreate reads the mode and extras and wires
 * the views, then loadTaskList fills the spinners and calls loadTasks to select the configured
 * tasks. saveTasks writes the selections back on pause and on back press: to Tasks storage in
 * default mode, or into customTaskConfiguration, which onBackPressed returns with the after-launch
 * options. After a save the Tasker face is resent to the watch when it is the stored watchface.
 */
package it.privevex.android.pebbletaskwatch;

import static it.privevex.android.pebbletaskwatch.Definitions.showOkAlertDialog;
import static it.privevex.android.pebbletaskwatch.Definitions.WatchFaces.watchFacesClassic;
import static it.privevex.android.pebbletaskwatch.Definitions.WatchFaces.watchFacesNew;
import static it.privevex.android.pebbletaskwatch.Settings.General.Pebble.newWatchAppVersion;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import it.privevex.android.pebbletaskwatch.Definitions.WatchFaces.WatchFace;
import it.privevex.android.pebbletaskwatch.Settings.Tasks;
import it.privevex.android.pebbletaskwatch.Settings.Tasks.TaskConfiguration;

import java.util.ArrayList;

public class SelectTasksActivity extends Activity {

	/**
	 * Backing list for the one adapter shared by all ten task spinners; after loadTaskList it
	 * holds the "no action" entry at index 0, followed by Tasker task names in cursor order.
	 */
	ArrayList<String> taskList = new ArrayList<String>();
	TextView lbSelectTasksTitle = null;
	Spinner spnSelectTaskUpBttnClick = null;
	Spinner spnSelectTaskUpBttnDoubleClick = null;
	Spinner spnSelectTaskUpBttnLongClick = null;
	Spinner spnSelectTaskMiddleBttnClick = null;
	Spinner spnSelectTaskMiddleBttnDoubleClick = null;
	Spinner spnSelectTaskMiddleBttnLongClick = null;
	Spinner spnSelectTaskDownBttnClick = null;
	Spinner spnSelectTaskDownBttnDoubleClick = null;
	Spinner spnSelectTaskDownBttnLongClick = null;
	Button bttnRestoreDefaultTasks = null;
	CheckBox chkResetDefaultAfterLaunch = null;
	CheckBox chkOpenWatchfaceAfterLaunch = null;
	Spinner spnOpenWatchfaceAfterLaunch = null;
	CheckBox chkLaunchTaskAfterLaunch = null;
	Spinner spnLaunchTaskAfterLaunch = null;
	
	/**
	 * True when the stored default configuration is edited; false means the custom configuration
	 * from the CUSTOM_TASKS extra is edited and returned to the caller.
	 */
	boolean defaultConfiguration = false;
	/**
	 * Edited in place by saveTasks in custom mode, then serialized back into the result by
	 * onBackPressed; loadTasks reads it only when defaultConfiguration is false.
	 */
	TaskConfiguration customTaskConfiguration = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_tasks);
		
		// Must run before newWatchAppVersion is read below to choose between the two watchface
		// lists.
		Settings.General.Pebble.load(this);
		
		defaultConfiguration = this.getIntent().getBooleanExtra("DEFAULT_CONFIGURATION", false);
		
		customTaskConfiguration = TaskConfiguration.fromStringArray(this.getIntent().getStringArrayExtra("CUSTOM_TASKS"));
		
		ActionBar ab = getActionBar();
		ab.setTitle(this.getResources().getString(R.string.SelectTasks));
				
		lbSelectTasksTitle = (TextView)findViewById(R.id.lbSelectTasksTitle);
		spnSelectTaskUpBttnClick = (Spinner)findViewById(R.id.spnSelectTaskUpBttnClick);
		spnSelectTaskUpBttnDoubleClick = (Spinner)findViewById(R.id.spnSelectTaskUpBttnDoubleClick);
		spnSelectTaskUpBttnLongClick = (Spinner)findViewById(R.id.spnSelectTaskUpBttnLongClick);
		spnSelectTaskMiddleBttnClick = (Spinner)findViewById(R.id.spnSelectTaskMiddleBttnClick);
		spnSelectTaskMiddleBttnDoubleClick = (Spinner)findViewById(R.id.spnSelectTaskMiddleBttnDoubleClick);
		spnSelectTaskMiddleBttnLongClick = (Spinner)findViewById(R.id.spnSelectTaskMiddleBttnLongClick);
		spnSelectTaskDownBttnClick = (Spinner)findViewById(R.id.spnSelectTaskDownBttnClick);
		spnSelectTaskDownBttnDoubleClick = (Spinner)findViewById(R.id.spnSelectTaskDownBttnDoubleClick);
		spnSelectTaskDownBttnLongClick = (Spinner)findViewById(R.id.spnSelectTaskDownBttnLongClick);
		bttnRestoreDefaultTasks = (Button)findViewById(R.id.bttnRestoreDefaultTasks);
		
		chkResetDefaultAfterLaunch = (CheckBox)findViewById(R.id.chkResetDefaultAfterLaunch);
		chkOpenWatchfaceAfterLaunch = (CheckBox)findViewById(R.id.chkOpenWatchfaceAfterLaunch);
		spnOpenWatchfaceAfterLaunch = (Spinner)findViewById(R.id.spnOpenWatchfaceAfterLaunch);
		
		spnOpenWatchfaceAfterLaunch.setEnabled(false);
		ArrayAdapter<WatchFace> wfAdapter = new ArrayAdapter<WatchFace>(this, android.R.layout.simple_spinner_item, newWatchAppVersion ? watchFacesNew : watchFacesClassic);
		wfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnOpenWatchfaceAfterLaunch.setAdapter(wfAdapter);
		chkOpenWatchfaceAfterLaunch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spnOpenWatchfaceAfterLaunch.setEnabled(isChecked);
			}
			
		});

		chkResetDefaultAfterLaunch.setChecked(this.getIntent().getBooleanExtra("RESET_DEFAULT_AFTER_LAUNCH", false));
		chkOpenWatchfaceAfterLaunch.setChecked(this.getIntent().getBooleanExtra("OPEN_WATCHFACE_AFTER_LAUNCH", false));
		// Selects the entry whose faceID equals the passed id, with 0 used when the extra is
		// absent; if no face matches, the spinner stays on its first entry.
		int faceId = this.getIntent().getIntExtra("WATCHFACE_TO_OPEN_AFTER_LAUNCH", 0);
		// Must be the same array that was given to wfAdapter, so that index i is also spinner
		// position i.
		WatchFace watchFaces[] = newWatchAppVersion ? watchFacesNew : watchFacesClassic;
		for (int i=0; i<watchFaces.length; i++) {
			if (watchFaces[i].faceID == faceId) {
				spnOpenWatchfaceAfterLaunch.setSelection(i);
				break;
			}
		}
		
		chkLaunchTaskAfterLaunch = (CheckBox)findViewById(R.id.chkLaunchTaskAfterLaunch);
		spnLaunchTaskAfterLaunch = (Spinner)findViewById(R.id.spnLaunchTaskAfterLaunch);
		
		// The same checkbox-enables-spinner pattern; the checked state is not set here but in
		// onResume, from the TASK_TO_LAUNCH_AFTER_LAUNCH extra.
		spnLaunchTaskAfterLaunch.setEnabled(false);
		chkLaunchTaskAfterLaunch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spnLaunchTaskAfterLaunch.setEnabled(isChecked);
			}
			
		});

		// Without Tasker this does nothing and leaves every spinner without an adapter, which
		// saveTasks checks before writing.
		loadTaskList();

		// Status values other than the four listed here show no dialog.
		if (TaskerIntent.taskerInstalled(getApplicationContext())) {
			// Test access to Tasker
			TaskerIntent.Status s = TaskerIntent.testStatus(this);
			switch (s) {
			case NotInstalled:
				showOkAlertDialog(this, getString(R.string.TaskerNotInstalled));
				break;
			case NoPermission:
				showOkAlertDialog(this, getString(R.string.TaskerNoPermission));
				break;
			case NotEnabled:
				showOkAlertDialog(this, getString(R.string.TaskerNotEnabled));
				break;
			case AccessBlocked:
				showOkAlertDialog(this, getString(R.string.TaskerAccessBlocked));
				break;
			}
		} else {
			// Either answer sets RESULT_CANCELED and finishes; Yes also starts the Tasker install
			// intent first.
			OnClickListener dialogClickListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						startActivity(TaskerIntent.getTaskerInstallIntent(true));
						SelectTasksActivity.this.setResult(Activity.RESULT_CANCELED);
						SelectTasksActivity.this.finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						SelectTasksActivity.this.setResult(Activity.RESULT_CANCELED);
						SelectTasksActivity.this.finish();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getApplicationContext().getString(R.string.TaskerNotInstalledWantInstall)).setPositiveButton(getApplicationContext().getString(R.string.Yes), dialogClickListener)
			.setNegativeButton(getApplicationContext().getString(R.string.No), dialogClickListener).show();
		}
	}
	
	/**
	 * Returns false and leaves the views untouched when Tasker is not installed. Otherwise it
	 * rebuilds taskList from Tasker's tasks content provider, reading only the "name" column; a
	 * null cursor leaves only the "no action" entry. Each call sets a fresh adapter, and loadTasks
	 * then selects the tasks again, so repeated calls from onResume are harmless.
	 */
	protected boolean loadTaskList() {
		
		if (TaskerIntent.taskerInstalled(getApplicationContext())) {
			taskList.clear();
			taskList.add(getApplicationContext().getString(R.string.TaskNoAction));
			Cursor c = getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
			if(c != null) {
				int nameCol = c.getColumnIndex("name");
				while(c.moveToNext()) {
					taskList.add(c.getString(nameCol));
				}
				c.close();
			}
	
			// One adapter feeds all ten spinners, so they always offer the same list.
			ArrayAdapter<String> tpAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taskList);
			tpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSelectTaskUpBttnClick.setAdapter(tpAdapter);
			spnSelectTaskUpBttnDoubleClick.setAdapter(tpAdapter);
			spnSelectTaskUpBttnLongClick.setAdapter(tpAdapter);
			spnSelectTaskMiddleBttnClick.setAdapter(tpAdapter);
			spnSelectTaskMiddleBttnDoubleClick.setAdapter(tpAdapter);
			spnSelectTaskMiddleBttnLongClick.setAdapter(tpAdapter);
			spnSelectTaskDownBttnClick.setAdapter(tpAdapter);
			spnSelectTaskDownBttnDoubleClick.setAdapter(tpAdapter);
			spnSelectTaskDownBttnLongClick.setAdapter(tpAdapter);
			spnLaunchTaskAfterLaunch.setAdapter(tpAdapter);
			loadTasks();
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
    public void onPause() {

		// Saving on every pause persists the default configuration, or updates the in-memory
		// custom one, however the screen is left. The task to launch after launch is kept in the
		// intent, where onResume selects it again.
		saveTasks();
		// A null extra, stored when the box is unchecked, makes onResume leave the checkbox as it
		// is.
		getIntent().putExtra("TASK_TO_LAUNCH_AFTER_LAUNCH", chkLaunchTaskAfterLaunch.isChecked() ? (String)spnLaunchTaskAfterLaunch.getSelectedItem() : null);
        super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// On first start this runs again after onCreate's call, querying Tasker a second time. In
		// custom mode, the selections saved into customTaskConfiguration during onPause are
		// restored by the loadTasks call inside it.
		loadTaskList();
		
		String taskToLaunchAfterLaunch = getIntent().getStringExtra("TASK_TO_LAUNCH_AFTER_LAUNCH");
		if (taskToLaunchAfterLaunch != null) {
			Log.d("DBG2", taskToLaunchAfterLaunch);
			chkLaunchTaskAfterLaunch.setChecked(true);
			// Matching is by exact name. If that task no longer exists, the checkbox is still
			// checked but the spinner keeps its current item.
			for (int i=0; i<spnLaunchTaskAfterLaunch.getCount(); i++) {
				String task = (String)spnLaunchTaskAfterLaunch.getItemAtPosition(i);
				if (task.equals(taskToLaunchAfterLaunch)) {
					spnLaunchTaskAfterLaunch.setSelection(i, false);
					Log.d("DBG2", "Selected "+i);
					break;
				}
			}
		}
	}
	
	/**
	 * Saves first, so customTaskConfiguration holds the current selections. Only custom mode sets
	 * RESULT_OK with extras; default mode finishes without calling setResult.
	 */
	@Override
	public void onBackPressed() {
		
		saveTasks();

		if (defaultConfiguration==false) {
			Intent resultIntent = new Intent();
			// Without Tasker saveTasks returns early, so the configuration goes back exactly as it
			// was received.
			resultIntent.putExtra("CUSTOM_TASKS", customTaskConfiguration.toStringArray());
			resultIntent.putExtra("RESET_DEFAULT_AFTER_LAUNCH", chkResetDefaultAfterLaunch.isChecked());
			boolean openWatchFace = chkOpenWatchfaceAfterLaunch.isChecked();
			resultIntent.putExtra("OPEN_WATCHFACE_AFTER_LAUNCH", openWatchFace);
			if (openWatchFace) {
				// The watchface and task extras are only added when their checkboxes are checked,
				// so the caller sees them missing otherwise.
				resultIntent.putExtra("WATCHFACE_TO_OPEN_AFTER_LAUNCH", ((WatchFace)spnOpenWatchfaceAfterLaunch.getSelectedItem()).faceID);
			}
			if (chkLaunchTaskAfterLaunch.isChecked()) {
				resultIntent.putExtra("TASK_TO_LAUNCH_AFTER_LAUNCH", (String)spnLaunchTaskAfterLaunch.getSelectedItem());	
			}			

			setResult(Activity.RESULT_OK, resultIntent);
		}
		
		SelectTasksActivity.this.finish();
	}
	
    /**
     * Chooses the configuration to show and adjusts the controls for the mode, then selects each
     * button's task by name. In default mode, Tasks.load makes the shown values the stored ones,
     * and the restore button is enabled only while the default configuration is not already in
     * use.
     */
    protected void loadTasks() {
    	
    	TaskConfiguration currentTasksConfig;

    	if (defaultConfiguration) {
	    	
			// Copy values from default tasks configuration
    		Tasks.load(getApplicationContext());
			currentTasksConfig = Tasks.defaultConfiguration;

			bttnRestoreDefaultTasks.setVisibility(View.VISIBLE);
			bttnRestoreDefaultTasks.setEnabled(!Tasks.useDefaultConfiguration);
			
			// The after-launch options are only returned in custom mode, so they are hidden when
			// editing the default configuration.
			chkResetDefaultAfterLaunch.setVisibility(View.GONE);
			chkOpenWatchfaceAfterLaunch.setVisibility(View.GONE);
			spnOpenWatchfaceAfterLaunch.setVisibility(View.GONE);
			chkLaunchTaskAfterLaunch.setVisibility(View.GONE);
			spnLaunchTaskAfterLaunch.setVisibility(View.GONE);
			
    	} else {
    		
			// Copy values from custom tasks configuration
			lbSelectTasksTitle.setText(this.getString((R.string.SelectCustomTasks)));
			currentTasksConfig = customTaskConfiguration;

			bttnRestoreDefaultTasks.setVisibility(View.GONE);
			
			Settings.General.Android.load(this);
    	}
		
		// selectText leaves a spinner's selection unchanged when the stored name is null or not
		// among Tasker's tasks.
		selectText(spnSelectTaskUpBttnClick, currentTasksConfig.upButtonClick);
		selectText(spnSelectTaskUpBttnDoubleClick, currentTasksConfig.upButtonDoubleClick);
		selectText(spnSelectTaskUpBttnLongClick, currentTasksConfig.upButtonLongClick);
		selectText(spnSelectTaskMiddleBttnClick, currentTasksConfig.selectButtonClick);
		selectText(spnSelectTaskMiddleBttnDoubleClick, currentTasksConfig.selectButtonDoubleClick);
		selectText(spnSelectTaskMiddleBttnLongClick, currentTasksConfig.selectButtonLongClick);
		selectText(spnSelectTaskDownBttnClick, currentTasksConfig.downButtonClick);
		selectText(spnSelectTaskDownBttnDoubleClick, currentTasksConfig.downButtonDoubleClick);
		selectText(spnSelectTaskDownBttnLongClick, currentTasksConfig.downButtonLongClick);
    }
    
    protected void saveTasks() {
    	
    	// Without Tasker the spinners were never filled, and their empty selections must not
    	// replace the stored tasks.
    	if (spnSelectTaskUpBttnClick.getAdapter() == null)
    		return;

    	// Reloading before the fields are assigned means Tasks.save writes these nine selections
    	// together with the stored values of everything else in Tasks. In custom mode nothing is
    	// persisted here; the values reach the caller only through onBackPressed.
    	if (defaultConfiguration) {
	    	
			// Copy values to default tasks configuration
    		Tasks.load(getApplicationContext());
    		Tasks.defaultConfiguration.upButtonClick = (String)spnSelectTaskUpBttnClick.getSelectedItem();
    		Tasks.defaultConfiguration.upButtonDoubleClick = (String)spnSelectTaskUpBttnDoubleClick.getSelectedItem();
    		Tasks.defaultConfiguration.upButtonLongClick = (String)spnSelectTaskUpBttnLongClick.getSelectedItem();
    		Tasks.defaultConfiguration.selectButtonClick = (String)spnSelectTaskMiddleBttnClick.getSelectedItem();
    		Tasks.defaultConfiguration.selectButtonDoubleClick = (String)spnSelectTaskMiddleBttnDoubleClick.getSelectedItem();
    		Tasks.defaultConfiguration.selectButtonLongClick = (String)spnSelectTaskMiddleBttnLongClick.getSelectedItem();
    		Tasks.defaultConfiguration.downButtonClick = (String)spnSelectTaskDownBttnClick.getSelectedItem();
    		Tasks.defaultConfiguration.downButtonDoubleClick = (String)spnSelectTaskDownBttnDoubleClick.getSelectedItem();
    		Tasks.defaultConfiguration.downButtonLongClick = (String)spnSelectTaskDownBttnLongClick.getSelectedItem();
			Tasks.save(getApplicationContext());

    	} else {
    		
			// Copy values to custom tasks configuration
			customTaskConfiguration.upButtonClick = (String)spnSelectTaskUpBttnClick.getSelectedItem();
			customTaskConfiguration.upButtonDoubleClick = (String)spnSelectTaskUpBttnDoubleClick.getSelectedItem();
			customTaskConfiguration.upButtonLongClick = (String)spnSelectTaskUpBttnLongClick.getSelectedItem();
			customTaskConfiguration.selectButtonClick = (String)spnSelectTaskMiddleBttnClick.getSelectedItem();
			customTaskConfiguration.selectButtonDoubleClick = (String)spnSelectTaskMiddleBttnDoubleClick.getSelectedItem();
			customTaskConfiguration.selectButtonLongClick = (String)spnSelectTaskMiddleBttnLongClick.getSelectedItem();
			customTaskConfiguration.downButtonClick = (String)spnSelectTaskDownBttnClick.getSelectedItem();
			customTaskConfiguration.downButtonDoubleClick = (String)spnSelectTaskDownBttnDoubleClick.getSelectedItem();
			customTaskConfiguration.downButtonLongClick = (String)spnSelectTaskDownBttnLongClick.getSelectedItem();
    	}
    	
		// Tasker on Pebble is active: reload configuration with new values
		Settings.General.Pebble.load(this);
    	// The face is resent only when the stored watchface is the Tasker one.
    	if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
    		Tasks.sendTaskerFaceToPebble(this, true);
    	}
    }
    
    /**
     * Linear scan using equals on each item. It stops at the first match, so with duplicate names
     * the earliest is selected. A null taskName matches nothing and leaves the selection as it
     * was.
     */
    protected static void selectText(Spinner spinner, String taskName) {
    	for (int i=0; i<spinner.getCount(); i++) {
    		if (spinner.getItemAtPosition(i).equals(taskName)) {
    			spinner.setSelection(i);
    			break;
    		}
    	}
    }
    
    /**
     * Marks the stored default configuration as in use and persists that. The button is disabled
     * because loadTasks enables it only while useDefaultConfiguration is false. As in saveTasks,
     * the Tasker face is resent when it is the current watchface.
     */
    public void restoreDefaultTasks(View view) {
    	
    	Tasks.load(this);
    	Tasks.useDefaultConfiguration = true;
    	bttnRestoreDefaultTasks.setEnabled(false);
    	Tasks.save(this);
    	Settings.General.Pebble.load(this);
    	if (Settings.General.Pebble.watchface.faceID == Definitions.WatchFaces.TASKER_WATCHFACE_ID) {
    		Tasks.sendTaskerFaceToPebble(this, true);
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
			// The help topic depends on which configuration is being edited.
			if (defaultConfiguration) {
				Definitions.showHelp(this, "SelectTasks");
			} else {
				Definitions.showHelp(this, "SelectCustomTasks");				
			}
		}
			break;
		}

		return true;
	}
}
