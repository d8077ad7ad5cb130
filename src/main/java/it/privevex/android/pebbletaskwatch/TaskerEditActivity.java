/*
 * Lets the user set up a plugin action for a watch app and returns it to a Tasker-style host.
 * onCreate finds the controls, fills their spinners and disables the dependent ones. It then
 * restores earlier choices from the com.twofortyfouram.locale.intent.extra.BUNDLE extra of the
 * starting intent. Setting checkboxes during that restore fires checkedChanged, which enables the
 * matching controls. The custom task configuration is kept in fields and traded with
 * SelectTasksActivity through startActivityForResult and onActivityResult. onBackPressed turns the
 * controls back into extras with the same keys onCreate reads, adds a blurb, sets the result and
 * finishes.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import it.privevex.android.pebbletaskwatch.Definitions.ThirdPartyApps.ThirdPartyApp;
import it.privevex.android.pebbletaskwatch.Definitions.WatchFaces;
import it.privevex.android.pebbletaskwatch.Definitions.WatchFaces.WatchFace;
import it.privevex.android.pebbletaskwatch.Settings.Tasks.TaskConfiguration;

/**
 * The controls are bound to the activity_tasker_edit layout by id, so each findViewById below
 * needs a matching view there or the later calls on the field throw a NullPointerException.
 */
public class TaskerEditActivity extends Activity {
	
	/**
	 * Tags the SelectTasksActivity request so onActivityResult accepts only that activity's reply.
	 */
	protected final int TASKS_SELECT_REQ_CODE = 1;

	/**
	 * All widget fields stay null until onCreate assigns them, so checkedChanged and the helpers
	 * must not run before then.
	 */
	protected CheckBox chkLaunchWatchApp = null;
	protected CheckBox chkCloseWatchApp = null;
	protected CheckBox chkLaunchThirdPartyApp = null;
	protected Spinner spnThirdPartyApps = null;
	protected CheckBox chkSelectWatchFace = null;
	protected Spinner spnTaskerWatchFaces = null;
	protected CheckBox chkVibrateNow = null;
	protected Spinner spnVibrateNow = null;
	protected CheckBox chkShowToast = null;
	protected EditText txtToastText = null;
	protected CheckBox chkUpdateTextLayers = null;
	protected TextView lbLayer = null;
	protected TextView lbActive = null;
	protected TextView lbText = null;
	protected Spinner spnLayer1 = null;
	protected CheckBox chkActive1 = null;
	protected EditText edtText1 = null;
	protected Spinner spnLayer2 = null;
	protected CheckBox chkActive2 = null;
	protected EditText edtText2 = null;
	protected Spinner spnLayer3 = null;
	protected CheckBox chkActive3 = null;
	protected EditText edtText3 = null;
	protected Spinner spnLayer4 = null;
	protected CheckBox chkActive4 = null;
	protected EditText edtText4 = null;
	protected Spinner spnLayer5 = null;
	protected CheckBox chkActive5 = null;
	protected EditText edtText5 = null;
	protected CheckBox chkUpdateIcons = null;
	protected TextView lbIcon = null;
	protected TextView lbIcnActive = null;
	protected TextView lbImage = null;
	protected Spinner spnIcon1 = null;
	protected CheckBox chkIcnActive1 = null;
	protected ImageButton imgBttnIcon1 = null;
	protected Spinner spnIcon2 = null;
	protected CheckBox chkIcnActive2 = null;
	protected ImageButton imgBttnIcon2 = null;	
	protected Spinner spnIcon3 = null;
	protected CheckBox chkIcnActive3 = null;
	protected ImageButton imgBttnIcon3 = null;
	protected CheckBox chkCustomTasks = null;
	protected CheckBox chkResetDefaultTasks = null;
	protected CheckBox chkSendAlert = null;
	protected TextView lbTitle = null;
	protected EditText txtTitle = null;
	protected TextView lbBody = null;
	protected EditText txtBody = null;	
	
	/**
	 * Starts as an empty configuration. It is replaced from CUSTOM_TASKS when a saved action had
	 * custom tasks, or by the reply of SelectTasksActivity. onBackPressed writes it out only when
	 * chkCustomTasks is checked.
	 */
	protected TaskConfiguration customTaskConfig = new TaskConfiguration();
		
	/**
	 * These four values are not shown in any control. They are read from the incoming bundle, sent
	 * to SelectTasksActivity and taken back from it, then written out next to CUSTOM_TASKS.
	 */
	protected boolean resetDefaultTasksAfterTaskLaunch = false;
	protected boolean openWatchfaceAfterTaskLaunch = false;
	protected int watchfaceToOpenAfterTaskLaunch = 0;
	protected String taskToLaunchAfterLaunch = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasker_edit);
		
		// Initialize controls
				
		Settings.General.Pebble.load(this);

		// Most checkbox listeners are attached before the saved state is read, so the
		// setChecked(true) calls further down run checkedChanged and enable the dependent controls
		// as if the user had clicked.
		chkLaunchWatchApp = (CheckBox)findViewById(R.id.chkLaunchWatchApp);
		chkLaunchWatchApp.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });				
		
		chkCloseWatchApp = (CheckBox)findViewById(R.id.chkCloseWatchApp);
		chkCloseWatchApp.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });
		
		chkLaunchThirdPartyApp = (CheckBox)findViewById(R.id.chkLaunchThirdPartyApp);
		chkLaunchThirdPartyApp.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });
		
		
		spnThirdPartyApps = (Spinner) findViewById(R.id.spnThirdPartyApps);
		ArrayAdapter<ThirdPartyApp> tpAdapter = new ArrayAdapter<ThirdPartyApp>(this, android.R.layout.simple_spinner_item, Definitions.ThirdPartyApps.ThirdPartyApps);		
		tpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnThirdPartyApps.setAdapter(tpAdapter);
		// Becomes enabled only when chkLaunchThirdPartyApp is checked, through checkedChanged.
		spnThirdPartyApps.setEnabled(false);
		
		
		chkSelectWatchFace = (CheckBox)findViewById(R.id.chkSelectWatchFace);
		chkSelectWatchFace.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });
		
		spnTaskerWatchFaces = (Spinner)findViewById(R.id.spnTaskerWatchFaces);
		spnTaskerWatchFaces.setEnabled(false);
        // Settings.General.Pebble was loaded before this point because newWatchAppVersion picks
        // the face list. The restore code picks the same array, so spinner position i and array
        // index i name the same face.
        ArrayAdapter<WatchFace> wfAdapter = new ArrayAdapter<WatchFace>(this, android.R.layout.simple_spinner_item, Settings.General.Pebble.newWatchAppVersion?WatchFaces.watchFacesNew:WatchFaces.watchFacesClassic);
        wfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTaskerWatchFaces.setAdapter(wfAdapter);
		
		
		
		chkVibrateNow = (CheckBox)findViewById(R.id.chkVibrateNow);
		chkVibrateNow.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });
		// Vibration and toast belong only to the launch action; checking chkLaunchWatchApp enables
		// these two boxes.
		chkVibrateNow.setEnabled(false);
		
		spnVibrateNow = (Spinner)findViewById(R.id.spnVibrateNow);				
        spnVibrateNow.setEnabled(false);
		
		
		chkShowToast = (CheckBox)findViewById(R.id.chkShowToast);
		chkShowToast.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });
		chkShowToast.setEnabled(false);
		
		txtToastText = (EditText)findViewById(R.id.txtToastText);
		txtToastText.setEnabled(false);
		
		chkUpdateTextLayers = (CheckBox)findViewById(R.id.chkUpdateTextLayers);
		chkUpdateTextLayers.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });		
		
		lbLayer = (TextView)findViewById(R.id.lbLayer);
		lbLayer.setEnabled(false);
		
		lbActive = (TextView)findViewById(R.id.lbActive);
		lbActive.setEnabled(false);
		
		lbText = (TextView)findViewById(R.id.lbText);
		lbText.setEnabled(false);
		
		// Spinner entries are the blank string followed by the layer numbers, so a position equals
		// a layer number and 0 means no layer. With four text items the entries are "", "1", "2",
		// "3" and "4".
		int textItemsNum = Definitions.TextItems.getTextItemsNumber(Settings.General.Pebble.newWatchAppVersion);				
		String[] layerIndexes = new String[textItemsNum + 1];		
		layerIndexes[0] = "";
		for (int i = 1; i <= textItemsNum; i++) {
			layerIndexes[i] = String.format("%d", i);
		}		
		// One adapter is shared by all five layer spinners, so they all offer the same range.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, layerIndexes);		
		
		spnLayer1 = (Spinner) findViewById(R.id.spnLayer1);
		spnLayer1.setAdapter(spinnerArrayAdapter);
		spnLayer1.setEnabled(false);
		
		chkActive1 = (CheckBox)findViewById(R.id.chkActive1);
		chkActive1.setEnabled(false);
		
		edtText1 = (EditText)findViewById(R.id.edtText1);
		edtText1.setEnabled(false);
		
		
		spnLayer2 = (Spinner) findViewById(R.id.spnLayer2);
		spnLayer2.setAdapter(spinnerArrayAdapter);
		spnLayer2.setEnabled(false);
		
		chkActive2 = (CheckBox)findViewById(R.id.chkActive2);
		chkActive2.setEnabled(false);
		
		edtText2 = (EditText)findViewById(R.id.edtText2);
		edtText2.setEnabled(false);
		
		
		spnLayer3 = (Spinner) findViewById(R.id.spnLayer3);
		spnLayer3.setAdapter(spinnerArrayAdapter);
		spnLayer3.setEnabled(false);
		
		chkActive3 = (CheckBox)findViewById(R.id.chkActive3);
		chkActive3.setEnabled(false);
		
		edtText3 = (EditText)findViewById(R.id.edtText3);
		edtText3.setEnabled(false);
		
		
		spnLayer4 = (Spinner) findViewById(R.id.spnLayer4);
		spnLayer4.setAdapter(spinnerArrayAdapter);
		spnLayer4.setEnabled(false);
		
		chkActive4 = (CheckBox)findViewById(R.id.chkActive4);
		chkActive4.setEnabled(false);
		
		edtText4 = (EditText)findViewById(R.id.edtText4);
		edtText4.setEnabled(false);
		
		
		spnLayer5 = (Spinner) findViewById(R.id.spnLayer5);
		spnLayer5.setAdapter(spinnerArrayAdapter);
		spnLayer5.setEnabled(false);
		
		chkActive5 = (CheckBox)findViewById(R.id.chkActive5);
		chkActive5.setEnabled(false);
		
		// This field is disabled further down, after the task checkboxes are set up, rather than
		// next to its spinner and checkbox.
		edtText5 = (EditText)findViewById(R.id.edtText5);
		
		
		lbIcon = (TextView)findViewById(R.id.lbIcon);
		lbIcon.setEnabled(false);
				
		lbIcnActive = (TextView)findViewById(R.id.lbIcnActive);
		lbIcnActive.setEnabled(false);
		
		lbImage = (TextView)findViewById(R.id.lbImage);
		lbImage.setEnabled(false);
		
		chkUpdateIcons = (CheckBox)findViewById(R.id.chkUpdateIcons);
		chkUpdateIcons.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });		

		// Icons settings must be loaded before reading icons.length. When that count is 0, the
		// icon rows are hidden further down.
		Settings.Icons.load(this);
		int iconsNum = Settings.Icons.icons.length;
		
		// Built the same way as layerIndexes. Position 0 is blank and means no icon is placed in
		// that slot.
		String[] iconIndexes = new String[iconsNum + 1];		
		iconIndexes[0] = "";
		for (int i = 1; i <= iconsNum; i++) {
			iconIndexes[i] = String.format("%d", i);
		}		
		ArrayAdapter<String> spinnerIcnArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, iconIndexes);		
		
		spnIcon1 = (Spinner) findViewById(R.id.spnIcon1);
		spnIcon1.setAdapter(spinnerIcnArrayAdapter);
		spnIcon1.setEnabled(false);
		
		chkIcnActive1 = (CheckBox)findViewById(R.id.chkIcnActive1);
		chkIcnActive1.setEnabled(false);
		
		imgBttnIcon1 = (ImageButton) findViewById(R.id.imgBttnIcon1);
		imgBttnIcon1.setEnabled(false);
		// Every icon button starts with icon 0 and takes its ID, as addIconResultToIntent reads
		// the icon ID from the button, until an icon is restored or chosen.
		imgBttnIcon1.setImageBitmap(Definitions.Icons.getIconFromAsset(this, 0));
		imgBttnIcon1.setId(0);
	    imgBttnIcon1.setOnClickListener(new View.OnClickListener(){
    	   @Override
    	   public void onClick(View v) {
			   selectIcon(imgBttnIcon1);
    	   }
       });		
		
		spnIcon2 = (Spinner) findViewById(R.id.spnIcon2);
		spnIcon2.setAdapter(spinnerIcnArrayAdapter);
		spnIcon2.setEnabled(false);
		
		chkIcnActive2 = (CheckBox)findViewById(R.id.chkIcnActive2);
		chkIcnActive2.setEnabled(false);
		
		imgBttnIcon2 = (ImageButton) findViewById(R.id.imgBttnIcon2);
		imgBttnIcon2.setEnabled(false);
		imgBttnIcon2.setImageBitmap(Definitions.Icons.getIconFromAsset(this, 0));
		imgBttnIcon2.setId(0);
	    imgBttnIcon2.setOnClickListener(new View.OnClickListener(){
    	   @Override
    	   public void onClick(View v) {
			   selectIcon(imgBttnIcon2);
    	   }
       });		
		
		spnIcon3 = (Spinner) findViewById(R.id.spnIcon3);
		spnIcon3.setAdapter(spinnerIcnArrayAdapter);
		spnIcon3.setEnabled(false);
		
		chkIcnActive3 = (CheckBox)findViewById(R.id.chkIcnActive3);
		chkIcnActive3.setEnabled(false);
		
		imgBttnIcon3 = (ImageButton) findViewById(R.id.imgBttnIcon3);
		imgBttnIcon3.setEnabled(false);
		imgBttnIcon3.setImageBitmap(Definitions.Icons.getIconFromAsset(this, 0));
		imgBttnIcon3.setId(0);
	    imgBttnIcon3.setOnClickListener(new View.OnClickListener(){
    	   @Override
    	   public void onClick(View v) {
			   selectIcon(imgBttnIcon3);
    	   }
       });		
	    
	    // Its listener is attached only after the saved state is restored, so checking it there
	    // does not open SelectTasksActivity.
	    chkCustomTasks = (CheckBox)findViewById(R.id.chkCustomTasks);
	    
		chkResetDefaultTasks = (CheckBox)findViewById(R.id.chkResetDefaultTasks);
		chkResetDefaultTasks.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });		
		
		// Completes the disabled start state of the fifth text row.
		edtText5.setEnabled(false);
				
		chkSendAlert = (CheckBox)findViewById(R.id.chkSendAlert);
		chkSendAlert.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });		
		
		lbTitle = (TextView)findViewById(R.id.lbTitle);
		lbTitle.setEnabled(false);
		txtTitle = (EditText)findViewById(R.id.txtTitle);
		txtTitle.setEnabled(false);
		lbBody = (TextView)findViewById(R.id.lbBody);
		lbBody.setEnabled(false);
		txtBody = (EditText)findViewById(R.id.txtBody);
		txtBody.setEnabled(false);
		
		// Check Intent for data to fill check boxes and spinners
		
		// The host hands back only the BUNDLE extra of the result, which holds all the choices.
		Intent inputIntent = new Intent().replaceExtras(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
		
		// A missing key reads as false or 0 here, so a brand-new action, whose bundle is null or
		// empty, opens with every box unchecked.
		boolean launchWatchApp = inputIntent.getBooleanExtra("LAUNCH_WATCH_APP", false);
		boolean closeWatchApp = inputIntent.getBooleanExtra("CLOSE_WATCH_APP", false);
		boolean launchThirdPartyApp = inputIntent.getBooleanExtra("LAUNCH_THIRD_PARTY_APP", false);
		boolean selectWatchFace = inputIntent.getBooleanExtra("SELECT_WATCHFACE", false);
		// If VIBRATION is absent, the default is the int for noVibration, which getVibration turns
		// back into noVibration, so the vibrate box stays unchecked.
		Settings.General.Pebble.Vibration vibration = Settings.General.Pebble.getVibration(inputIntent.getIntExtra("VIBRATION", Settings.General.Pebble.getVibrationInt(Settings.General.Pebble.Vibration.noVibration)));
		boolean showToast = inputIntent.getBooleanExtra("SHOW_TOAST", false);
		boolean updateTextLayers = inputIntent.getBooleanExtra("UPDATE_TEXT_LAYERS", false);
		boolean updateIcons = inputIntent.getBooleanExtra("UPDATE_ICONS", false);
		resetDefaultTasksAfterTaskLaunch = inputIntent.getBooleanExtra("RESET_DEFAULT_TASKS_AFTER_TASK_LAUNCH", false);
		openWatchfaceAfterTaskLaunch = inputIntent.getBooleanExtra("OPEN_WATCHFACE_AFTER_TASK_LAUNCH", false);
		watchfaceToOpenAfterTaskLaunch = inputIntent.getIntExtra("WATCHFACE_TO_OPEN_AFTER_TASK_LAUNCH", 0);
		// This stays null when absent and is passed on unchanged to SelectTasksActivity and the
		// result.
		taskToLaunchAfterLaunch = inputIntent.getStringExtra("TASK_TO_LAUNCH_AFTER_LAUNCH");
		
		// Launch, close and third-party are restored in that order of priority, and only the first
		// true one is checked. Vibration and toast are restored only under launch, the only case
		// in which onBackPressed writes them.
		if (launchWatchApp) {
			
			chkLaunchWatchApp.setChecked(true);	
						
			if (vibration != Settings.General.Pebble.Vibration.noVibration) {
							
				// By now chkLaunchWatchApp's listener has enabled this box. Checking it fires
				// checkedChanged, which enables spnVibrateNow.
				chkVibrateNow.setChecked(true);				
				
				// Select correct vibration intensity spinner value
				int vibrationValue = Settings.General.Pebble.getVibrationInt(vibration);				
				// The VibrationValues array is read as ints, and position i of the vibration
				// spinner is assumed to match array index i. There is no break, so if several
				// entries parse to the stored value, the last one is selected.
				String[] vibrationValues = getResources().getStringArray(R.array.VibrationValues);				
				for (int i = 0; i < vibrationValues.length; i++) {
					if (vibrationValue == Integer.parseInt(vibrationValues[i])) {
						spnVibrateNow.setSelection(i);
					}
				}				
			}
			
			if (showToast) {
				
				chkShowToast.setChecked(true);
				
				// Toast text is only written when it is non-empty, but a null check still guards
				// against a bundle without it.
				String toastText = inputIntent.getStringExtra("TOAST_TEXT");
				if (toastText != null) {
					txtToastText.setText(toastText);
				}								
			}
		} else if (closeWatchApp) {			
			chkCloseWatchApp.setChecked(true);			
		} else if (launchThirdPartyApp) {			
			chkLaunchThirdPartyApp.setChecked(true);
						
			// The app is stored as the hashCode of its ApplicationName, not as a spinner position,
			// so it is still found if the list order changes. If no name's hash matches, the
			// spinner stays on its first entry.
			int appHashCode = inputIntent.getIntExtra("SELECTED_THIRD_PARTY_APP", 0);
			for (int i = 0; i < spnThirdPartyApps.getCount(); i++) {				
				if (((ThirdPartyApp)spnThirdPartyApps.getItemAtPosition(i)).ApplicationName.hashCode() == appHashCode) {
					spnThirdPartyApps.setSelection(i);
					break;
				}
			}
			
		}
		
		if (selectWatchFace) {
			
			chkSelectWatchFace.setChecked(true);
			
			// A faceID that matches no face leaves the spinner on its first entry; without a
			// break, the last matching face wins.
			int faceID = inputIntent.getIntExtra("SELECTED_WATCHFACE", 0);
			WatchFace[] watchFaces = Settings.General.Pebble.newWatchAppVersion ? Definitions.WatchFaces.watchFacesNew : Definitions.WatchFaces.watchFacesClassic;
			for (int i = 0; i < watchFaces.length; i++) {
				if (watchFaces[i].faceID == faceID) {
					spnTaskerWatchFaces.setSelection(i);
				}
			}
		}
		
		// Checking the box enables the layer rows, then each row is filled from its own numbered
		// TEXT_LAYER_n_* keys.
		if (updateTextLayers) {			
			chkUpdateTextLayers.setChecked(true);			
			readTextLayerInputFromIntent(1, spnLayer1, chkActive1, edtText1, inputIntent);
			readTextLayerInputFromIntent(2, spnLayer2, chkActive2, edtText2, inputIntent);
			readTextLayerInputFromIntent(3, spnLayer3, chkActive3, edtText3, inputIntent);
			readTextLayerInputFromIntent(4, spnLayer4, chkActive4, edtText4, inputIntent);
			readTextLayerInputFromIntent(5, spnLayer5, chkActive5, edtText5, inputIntent);
		}		

		// When no icons are set up, every icon control is hidden, so updateIcons can be saved but
		// not edited.
		if (iconsNum > 0) {
			if (updateIcons) {
				chkUpdateIcons.setChecked(true);			
				readIconInputFromIntent(1, spnIcon1, chkIcnActive1, imgBttnIcon1, inputIntent);
				readIconInputFromIntent(2, spnIcon2, chkIcnActive2, imgBttnIcon2, inputIntent);
				readIconInputFromIntent(3, spnIcon3, chkIcnActive3, imgBttnIcon3, inputIntent);			
			}
		} else {
			chkUpdateIcons.setVisibility(View.GONE);
			
			lbIcon.setVisibility(View.GONE);
			lbIcnActive.setVisibility(View.GONE);
			lbImage.setVisibility(View.GONE);
			
			spnIcon1.setVisibility(View.GONE);
			chkIcnActive1.setVisibility(View.GONE);
			imgBttnIcon1.setVisibility(View.GONE);
			
			spnIcon2.setVisibility(View.GONE);
			chkIcnActive2.setVisibility(View.GONE);
			imgBttnIcon2.setVisibility(View.GONE);
					
			spnIcon3.setVisibility(View.GONE);
			chkIcnActive3.setVisibility(View.GONE);
			imgBttnIcon3.setVisibility(View.GONE);
		}

		// Custom tasks take priority over reset. Checking chkResetDefaultTasks fires its listener,
		// which unchecks chkCustomTasks.
		boolean setCustomTasks = inputIntent.getBooleanExtra("SET_CUSTOM_TASKS", false);
		boolean resetDefaultTasks = inputIntent.getBooleanExtra("RESET_DEFAULT_TASKS", false);
		
		if (setCustomTasks) {
			
			chkCustomTasks.setChecked(true);
			
			// Replaces the empty starting configuration with the saved one, so SelectTasksActivity
			// opens on it when the box is toggled again.
			customTaskConfig = TaskConfiguration.fromStringArray(inputIntent.getStringArrayExtra("CUSTOM_TASKS"));				
			 
		} else if (resetDefaultTasks) {			
			chkResetDefaultTasks.setChecked(true);
		}
		
		// Attached only here so that restoring the checkbox above does not launch the task
		// selection screen.
		chkCustomTasks.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkedChanged(buttonView, isChecked);
	        }
	    });		
		
		if (inputIntent.getBooleanExtra("SEND_ALERT", false)) {
			
			// Fires checkedChanged, which enables the title and body fields before they are
			// filled.
			chkSendAlert.setChecked(true);
			
			txtTitle.setText(inputIntent.getStringExtra("SEND_ALERT_TITLE"));
			txtBody.setText(inputIntent.getStringExtra("SEND_ALERT_BODY"));		
		}		

		Settings.General.Android.load(getApplicationContext());
	}
		
	/**
	 * Shared handler for every checkbox listener; it matches the sender by identity.
	 * setChecked(false) on another box inside a branch calls this method again for that box, so
	 * the branches must stay consistent with each other.
	 */
	public void checkedChanged(CompoundButton buttonView, boolean isChecked) {						
				
		// Launch, close and third-party app act like radio buttons. Checking one unchecks the
		// other two and sets which extra controls are usable.
		if (buttonView.equals(chkLaunchWatchApp)) {
        	if (isChecked) {
				
				chkCloseWatchApp.setChecked(false);
				chkLaunchThirdPartyApp.setChecked(false);
				spnThirdPartyApps.setEnabled(false);
								
				// Only enabled here and never disabled in this method, so the watch face choice
				// stays available once launch has been checked.
				chkSelectWatchFace.setEnabled(true);
				
				chkVibrateNow.setEnabled(true);
				// Re-enabling keeps each sub-control's state, so a box that was checked earlier
				// gets its field back at once.
				if (chkVibrateNow.isChecked()) spnVibrateNow.setEnabled(true);
				chkShowToast.setEnabled(true);
				if (chkShowToast.isChecked()) txtToastText.setEnabled(true);
				
			} else {
				
				// Unchecking launch turns off the vibrate and toast controls but leaves their
				// values, which onBackPressed ignores unless launch is checked.
				chkVibrateNow.setEnabled(false);
				spnVibrateNow.setEnabled(false);
				chkShowToast.setEnabled(false);
				txtToastText.setEnabled(false);				
			}
        }
		
		if (buttonView.equals(chkCloseWatchApp)) {
        	if (isChecked) {
				
				chkLaunchWatchApp.setChecked(false);				
				chkLaunchThirdPartyApp.setChecked(false);
				spnThirdPartyApps.setEnabled(false);
				
				// Vibrate and toast are not used with the close action, so they are disabled here.
				// In addition, unchecking launch above runs its own else branch.
				chkVibrateNow.setEnabled(false);
				spnVibrateNow.setEnabled(false);
				chkShowToast.setEnabled(false);
				txtToastText.setEnabled(false);				
			}
        }		
		
		if (buttonView.equals(chkLaunchThirdPartyApp)) {
        	if (isChecked) {
				
				chkLaunchWatchApp.setChecked(false);
				chkCloseWatchApp.setChecked(false);
				spnThirdPartyApps.setEnabled(true);
				
				chkVibrateNow.setEnabled(false);
				spnVibrateNow.setEnabled(false);
				chkShowToast.setEnabled(false);
				txtToastText.setEnabled(false);				
				
			} else {
				spnThirdPartyApps.setEnabled(false);
			}
        }
		
		if (buttonView.equals(chkSelectWatchFace)) {
        	// The watch face spinner follows its checkbox in both directions, as do the next two
        	// pairs.
        	spnTaskerWatchFaces.setEnabled(isChecked);
        }
		
		if (buttonView.equals(chkVibrateNow)) {
        	spnVibrateNow.setEnabled(isChecked);
		}
		
		if (buttonView.equals(chkShowToast)) {
			txtToastText.setEnabled(isChecked);
		}
		
		if (buttonView.equals(chkUpdateTextLayers)) {
        	setTextLayerControlsEnabled(isChecked);
        }
		
		if (buttonView.equals(chkUpdateIcons)) {
        	setIconControlsEnabled(isChecked);
        }
		
		// Only checking opens the selection screen, which gets the current configuration and the
		// four after-launch values. Its reply comes back in onActivityResult with
		// TASKS_SELECT_REQ_CODE. Unchecking keeps customTaskConfig, but onBackPressed then leaves
		// it out.
		if (buttonView.equals(chkCustomTasks) && isChecked) {
						
			chkResetDefaultTasks.setChecked(false);
						
			Intent selIntent = new Intent(this, SelectTasksActivity.class);
			selIntent.putExtra("DEFAULT_CONFIGURATION", false);
			selIntent.putExtra("CUSTOM_TASKS", customTaskConfig.toStringArray());
			selIntent.putExtra("RESET_DEFAULT_AFTER_LAUNCH", resetDefaultTasksAfterTaskLaunch);
			selIntent.putExtra("OPEN_WATCHFACE_AFTER_LAUNCH", openWatchfaceAfterTaskLaunch);
			selIntent.putExtra("WATCHFACE_TO_OPEN_AFTER_LAUNCH", watchfaceToOpenAfterTaskLaunch);
			selIntent.putExtra("TASK_TO_LAUNCH_AFTER_LAUNCH", taskToLaunchAfterLaunch);
			startActivityForResult(selIntent, TASKS_SELECT_REQ_CODE);
		}
		
		// Custom tasks and reset default tasks exclude each other. Each unchecks the other, and
		// only custom tasks opens a screen.
		if (buttonView.equals(chkResetDefaultTasks) && isChecked ) {
			chkCustomTasks.setChecked(false);
		}
		
		if (buttonView.equals(chkSendAlert)) {
			// chkSendAlert.isChecked() is the same as isChecked here, since this branch runs only
			// for that box.
			lbTitle.setEnabled(chkSendAlert.isChecked());
			txtTitle.setEnabled(chkSendAlert.isChecked());
			lbBody.setEnabled(chkSendAlert.isChecked());
			txtBody.setEnabled(chkSendAlert.isChecked());
		}	
	}
	
	/**
	 * Turns all three header labels and the five rows of the text layer block on or off together.
	 */
	protected void setTextLayerControlsEnabled(boolean enabled) {
		
		lbLayer.setEnabled(enabled);
		lbActive.setEnabled(enabled);
		lbText.setEnabled(enabled);
		
		spnLayer1.setEnabled(enabled);
		chkActive1.setEnabled(enabled);
		edtText1.setEnabled(enabled);
		
		spnLayer2.setEnabled(enabled);
		chkActive2.setEnabled(enabled);
		edtText2.setEnabled(enabled);
		
		spnLayer3.setEnabled(enabled);
		chkActive3.setEnabled(enabled);
		edtText3.setEnabled(enabled);
		
		spnLayer4.setEnabled(enabled);
		chkActive4.setEnabled(enabled);
		edtText4.setEnabled(enabled);
		
		spnLayer5.setEnabled(enabled);
		chkActive5.setEnabled(enabled);
		edtText5.setEnabled(enabled);
	}
	
	/**
	 * Turns the three header labels and the three icon rows on or off together.
	 */
	protected void setIconControlsEnabled(boolean enabled) {

		lbIcon.setEnabled(enabled);
		lbIcnActive.setEnabled(enabled);
		lbImage.setEnabled(enabled);		
		
		spnIcon1.setEnabled(enabled);
		chkIcnActive1.setEnabled(enabled);
		imgBttnIcon1.setEnabled(enabled);
		
		spnIcon2.setEnabled(enabled);
		chkIcnActive2.setEnabled(enabled);
		imgBttnIcon2.setEnabled(enabled);
		
		spnIcon3.setEnabled(enabled);
		chkIcnActive3.setEnabled(enabled);
		imgBttnIcon3.setEnabled(enabled);
	}
	
	/**
	 * Restores one text layer row from keys built from index, for example TEXT_LAYER_2_INDEX for
	 * row 2. Index 0, or an index not below the adapter count, leaves the row blank. With four
	 * layers the count is 5, so a stored 6 is ignored. Active state and text are only restored for
	 * a valid index.
	 */
	protected void readTextLayerInputFromIntent(int index, Spinner spinner, CheckBox checkbox, EditText editText, Intent inputIntent) {

		int layerIndex = inputIntent.getIntExtra("TEXT_LAYER_" + index + "_INDEX", 0);
		
		Settings.General.Pebble.load(this);
		
		if (layerIndex != 0 && layerIndex < spinner.getAdapter().getCount()) {
			
			spinner.setSelection(layerIndex);		
			
			checkbox.setChecked(inputIntent.getBooleanExtra("TEXT_LAYER_" + index + "_ACTIVE", false));
			
			String text = inputIntent.getStringExtra("TEXT_LAYER_" + index + "_TEXT");
			if (text != null) {
				editText.setText(text);
			}
		}
	}

	/**
	 * Restores one icon row from ICON_n_* keys. The stored icon ID sets both the bitmap and the
	 * button's view ID, which addIconResultToIntent later reads back. Invalid or zero slots keep
	 * the icon 0 set in onCreate.
	 */
	protected void readIconInputFromIntent(int index, Spinner spinner, CheckBox checkbox, ImageButton imageButton, Intent inputIntent) {

		int iconIndex = inputIntent.getIntExtra("ICON_" + index + "_INDEX", 0);
		
		Settings.Icons.load(this);
		
		if (iconIndex != 0 && iconIndex < spinner.getAdapter().getCount()) {
			
			spinner.setSelection(iconIndex);		
			
			checkbox.setChecked(inputIntent.getBooleanExtra("ICON_" + index + "_ACTIVE", false));
			
			// Without a stored ID the default is 0, the same icon onCreate puts on the buttons.
			int iconId = inputIntent.getIntExtra("ICON_" + index + "_ICON_ID", 0);
						
			imageButton.setImageBitmap(Definitions.Icons.getIconFromAsset(this, iconId));
			imageButton.setId(iconId);
		}
	}
	
	/**
	 * Shows a dialog of icon buttons. Tapping one copies its bitmap and view ID into imageButton
	 * and closes the dialog, so the view ID carries the chosen icon to the result.
	 */
	protected void selectIcon(ImageButton imageButton) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_table, null);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		
		layout.findViewById(R.id.lbDialogTableText).setVisibility(View.GONE);
		
		// The first table holds only icon 0, on its own row above the grid.
		TableLayout table = new TableLayout(this);
		
		int iconNum = Definitions.Icons.getIconsNumber(this);
		int numCol = 5;
		
		TableRow row = new TableRow(this);
		table.addView(row);
		
		ImageButton img = new ImageButton(this);
		img.setImageBitmap(Definitions.Icons.getIconFromAsset(this, 0));		
		img.setId(0);
		img.setOnClickListener(new View.OnClickListener(){
	    	   @Override
	    	   public void onClick(View v) {
	    		   imageButton.setImageBitmap(Definitions.Icons.getIconFromAsset(getApplicationContext(), v.getId()));
	    		   imageButton.setId(v.getId());
				   dialog.dismiss();
	    	   }
	       });
		row.addView(img);
		
		LinearLayout linearLayoutTable = (LinearLayout)layout.findViewById(R.id.linearLayoutTable);
		linearLayoutTable.addView(table);
		
		TableLayout table1 = new TableLayout(this);
		
		// Grid buttons get IDs (i + 1) * 2, so with iconNum 7 the IDs run 2, 4, up to 14. A new
		// row starts every numCol buttons: i = 0 to 4 fill the first row, and i = 5 and 6 start
		// the second.
		for (int i = 0; i < iconNum; i++) {
			
			if (i % numCol == 0) {
				
				row = new TableRow(this);
				table1.addView(row);				
			}
			
			ImageButton img1 = new ImageButton(this);
			int icnId = (i + 1) * 2;
			img1.setImageBitmap(Definitions.Icons.getIconFromAsset(this, icnId));
			img1.setId(icnId);
		    img1.setOnClickListener(new View.OnClickListener(){
		    	   @Override
		    	   public void onClick(View v) {
		    		   imageButton.setImageBitmap(Definitions.Icons.getIconFromAsset(getApplicationContext(), v.getId()));
		    		   imageButton.setId(v.getId());
					   dialog.dismiss();
		    	   }
		       });
		    row.addView(img1);
		}	
		
		linearLayoutTable.addView(table1);
		table1.setGravity(Gravity.CENTER);
		linearLayoutTable.setGravity(Gravity.CENTER);
		linearLayoutTable.setOrientation(LinearLayout.VERTICAL);
		
		// The dialog is shown only after both tables are added and centred.
		dialog.show();
	}
	
	/**
	 * Pressing back is how the user confirms the setup. The result intent holds the same keys
	 * onCreate reads back, plus a blurb that the host shows as a summary of the action.
	 */
	@Override
	public void onBackPressed() {
		
		String blurb = "";
		
		boolean launchWatchApp = false;
		if (chkLaunchWatchApp.isChecked()) {
			launchWatchApp = true;
			blurb = getString(R.string.LaunchWatchApp);
		}
		
		boolean closeWatchApp = false;
		// Launch and close are kept exclusive by checkedChanged, so at most one of them sets the
		// blurb here. A third-party app replaces the blurb entirely.
		if (chkCloseWatchApp.isChecked()) {
			closeWatchApp = true;
			blurb = getString(R.string.CloseWatchApp);
		}
		
		boolean launchThirdPartyApp = chkLaunchThirdPartyApp.isChecked();
		
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra("LAUNCH_WATCH_APP", launchWatchApp);
		resultIntent.putExtra("CLOSE_WATCH_APP", closeWatchApp);
		resultIntent.putExtra("LAUNCH_THIRD_PARTY_APP", launchThirdPartyApp);		
		if (launchThirdPartyApp) {
			
			ThirdPartyApp app = (ThirdPartyApp)spnThirdPartyApps.getSelectedItem();
			
			blurb = getString(R.string.Launch) + " " + app.ApplicationName;
			
			resultIntent.putExtra("SELECTED_THIRD_PARTY_APP", app.ApplicationName.hashCode());
		}
		
		boolean selectWatchFace = chkSelectWatchFace.isChecked();		
		resultIntent.putExtra("SELECT_WATCHFACE", selectWatchFace);
		if (selectWatchFace) {
			
			WatchFace wf = (WatchFace)spnTaskerWatchFaces.getSelectedItem();
			// Later parts join with a newline only when the blurb already has text. For example,
			// launch plus a watch face gives the LaunchWatchApp string, a newline, the
			// SelectWatcFace string, ": " and the face description.
			blurb += (blurb.equals("")?"":"\n") + getString(R.string.SelectWatcFace) + ": " + wf.description;
			
			resultIntent.putExtra("SELECTED_WATCHFACE", wf.faceID);
		}
		
		int vibrateValue = 0;
		boolean showToast = false;
		
		// Vibration and toast are only written under launch, and there the blurb is never empty,
		// so their lines always start with "\n".
		if (launchWatchApp) {
			
			boolean vibrateNow = chkVibrateNow.isChecked();
			if (vibrateNow) {
				
				blurb += "\n" + getString(R.string.Vibrate);
				
				String[] vibrationValues = getResources().getStringArray(R.array.VibrationValues);
				// The selected spinner position indexes VibrationValues directly, the reverse of
				// the lookup in onCreate.
				vibrateValue = Integer.parseInt(vibrationValues[spnVibrateNow.getSelectedItemPosition()]);
				resultIntent.putExtra("VIBRATION", vibrateValue);				
			}
						
			showToast = chkShowToast.isChecked();
			String toastText = txtToastText.getText().toString();
			// An empty toast text drops both SHOW_TOAST and TOAST_TEXT, so the box is unchecked
			// when the action is next opened.
			if (showToast && toastText.length() > 0) {
				
				blurb += "\n" + getString(R.string.ShowToast);
				
				resultIntent.putExtra("SHOW_TOAST", showToast);
				resultIntent.putExtra("TOAST_TEXT", toastText);
			}
		}
		
		boolean updateTextLayers = chkUpdateTextLayers.isChecked();
		// When every layer spinner is on its blank entry, the update is dropped even if the box is
		// checked, so no empty update is saved.
		if (spnLayer1.getSelectedItemPosition() == 0 &&
			spnLayer2.getSelectedItemPosition() == 0 &&
			spnLayer3.getSelectedItemPosition() == 0 &&
			spnLayer4.getSelectedItemPosition() == 0 &&
			spnLayer5.getSelectedItemPosition() == 0) {
			updateTextLayers = false;
		}
		
		resultIntent.putExtra("UPDATE_TEXT_LAYERS", updateTextLayers);
		if (updateTextLayers) {
			
			blurb += (blurb.equals("")?"":"\n") + getString(R.string.UpdateTextLayers);
			
			// Each call writes only a row whose spinner is not blank; blank rows leave no keys.
			addTextLayerResultToIntent(1, spnLayer1, chkActive1, edtText1, resultIntent);
			addTextLayerResultToIntent(2, spnLayer2, chkActive2, edtText2, resultIntent);
			addTextLayerResultToIntent(3, spnLayer3, chkActive3, edtText3, resultIntent);
			addTextLayerResultToIntent(4, spnLayer4, chkActive4, edtText4, resultIntent);
			addTextLayerResultToIntent(5, spnLayer5, chkActive5, edtText5, resultIntent);
		}
		
		boolean updateIcons = chkUpdateIcons.isChecked();
		// The same rule as for text layers: with all three icon slots blank, UPDATE_ICONS is saved
		// as false.
		if (spnIcon1.getSelectedItemPosition() == 0 &&
			spnIcon2.getSelectedItemPosition() == 0 &&
			spnIcon3.getSelectedItemPosition() == 0) {
			updateIcons = false;
		}
		
		resultIntent.putExtra("UPDATE_ICONS", updateIcons);
		if (updateIcons) {
			
			blurb += (blurb.equals("")?"":"\n") + getString(R.string.UpdateIcons);
			
			addIconResultToIntent(1, spnIcon1, chkIcnActive1, imgBttnIcon1, resultIntent);
			addIconResultToIntent(2, spnIcon2, chkIcnActive2, imgBttnIcon2, resultIntent);
			addIconResultToIntent(3, spnIcon3, chkIcnActive3, imgBttnIcon3, resultIntent);
		}
		
		boolean setCustomTasks = chkCustomTasks.isChecked();		
		resultIntent.putExtra("SET_CUSTOM_TASKS", setCustomTasks);		
		if (setCustomTasks) {
			
			blurb += (blurb.equals("")?"":"\n") + getString(R.string.SetCustomTasksConfiguration);
			
			// The four after-launch values are written only together with the configuration they
			// belong to.
			resultIntent.putExtra("CUSTOM_TASKS", customTaskConfig.toStringArray());
			
			resultIntent.putExtra("RESET_DEFAULT_TASKS_AFTER_TASK_LAUNCH", resetDefaultTasksAfterTaskLaunch);
			resultIntent.putExtra("OPEN_WATCHFACE_AFTER_TASK_LAUNCH", openWatchfaceAfterTaskLaunch);
			resultIntent.putExtra("WATCHFACE_TO_OPEN_AFTER_TASK_LAUNCH", watchfaceToOpenAfterTaskLaunch);
			resultIntent.putExtra("TASK_TO_LAUNCH_AFTER_LAUNCH", taskToLaunchAfterLaunch);
		}		
		
		boolean  resetDefaultTasks = chkResetDefaultTasks.isChecked();		
		resultIntent.putExtra("RESET_DEFAULT_TASKS", resetDefaultTasks);
		if (resetDefaultTasks) {
			
			blurb += (blurb.equals("")?"":"\n") + getString(R.string.RestoreDefaultTasksConfiguration);			
		}				
		
		boolean sendAlert = chkSendAlert.isChecked(); 
		resultIntent.putExtra("SEND_ALERT", sendAlert);
		if (sendAlert) {
			
			blurb += (blurb.equals("")?"":"\n") + getString(R.string.SendAlert);
			
			String title = txtTitle.getText().toString();
			resultIntent.putExtra("SEND_ALERT_TITLE", title);			
			
			String body = txtBody.getText().toString();
			resultIntent.putExtra("SEND_ALERT_BODY", body);			
		}
		
		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
		
		// The host keeps only the plugin BUNDLE extra, so all the choices go into it; these eight
		// strings are listed as variable-replace keys. Any of them missing from resultIntent is
		// stored as null. To make another text field variable-capable, enlarge the array and add
		// its key here.
		Bundle extras = new Bundle(resultIntent.getExtras());
		// The loop fills slots 0 to 4 with TEXT_LAYER_1_TEXT to TEXT_LAYER_5_TEXT; slots 5 to 7
		// take the toast and alert keys.
		String[] replaceKeys = new String[8];
		for (int i = 0; i < 5; i++) {
			replaceKeys[i] = "TEXT_LAYER_" + (i + 1) + "_TEXT";
			extras.putString(replaceKeys[i], resultIntent.getStringExtra(replaceKeys[i]));
		}
		replaceKeys[5] = "TOAST_TEXT";
		extras.putString(replaceKeys[5], resultIntent.getStringExtra(replaceKeys[5]));
		replaceKeys[6] = "SEND_ALERT_TITLE";
		extras.putString(replaceKeys[6], resultIntent.getStringExtra(replaceKeys[6]));
		replaceKeys[7] = "SEND_ALERT_BODY";
		extras.putString(replaceKeys[7], resultIntent.getStringExtra(replaceKeys[7]));
		TaskerPlugin.Setting.setVariableReplaceKeys(extras, replaceKeys);
		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", extras);

		// RESULT_OK is returned only when at least one action is chosen; showToast and vibration
		// are left out because they need launch. Otherwise the result is RESULT_CANCELED and the
		// user is told that nothing was selected.
		if (	launchWatchApp ||
				closeWatchApp ||
				launchThirdPartyApp ||
				selectWatchFace ||
				updateIcons ||
				updateTextLayers ||
				setCustomTasks ||
				resetDefaultTasks ||
				sendAlert) {
			setResult(RESULT_OK, resultIntent);
		} else {
			setResult(RESULT_CANCELED, resultIntent);
			Definitions.ShowToast(this, getString(R.string.NoActionSelected), false);
		}
		
		// super.onBackPressed() is not called, so this finish() is what closes the screen after
		// the result is set.
		finish();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			       
		// A cancelled selection screen leaves the earlier configuration and the four values
		// unchanged, while chkCustomTasks stays checked.
		if (resultCode == RESULT_OK && requestCode == TASKS_SELECT_REQ_CODE) {
			
			// The reply uses the same CUSTOM_TASKS string array format that checkedChanged sent
			// out, converted back with fromStringArray.
			customTaskConfig = TaskConfiguration.fromStringArray(data.getStringArrayExtra("CUSTOM_TASKS"));
			
			resetDefaultTasksAfterTaskLaunch = data.getBooleanExtra("RESET_DEFAULT_AFTER_LAUNCH", false);
			openWatchfaceAfterTaskLaunch = data.getBooleanExtra("OPEN_WATCHFACE_AFTER_LAUNCH", false);
			watchfaceToOpenAfterTaskLaunch = data.getIntExtra("WATCHFACE_TO_OPEN_AFTER_LAUNCH", 0);
			taskToLaunchAfterLaunch = data.getStringExtra("TASK_TO_LAUNCH_AFTER_LAUNCH");
		}
	}
	
	protected void addTextLayerResultToIntent(int index, Spinner spinner, CheckBox checkbox, EditText editText, Intent resultIntent) {
		
		int layerIndex = spinner.getSelectedItemPosition();
		
		// Position 0 is the blank entry, so that row adds nothing. For a chosen layer, the spinner
		// position itself is saved as the layer number.
		if (layerIndex > 0) {
						
			resultIntent.putExtra("TEXT_LAYER_" + index + "_INDEX", layerIndex);
			
			resultIntent.putExtra("TEXT_LAYER_" + index + "_ACTIVE", checkbox.isChecked());
			
			String text = editText.getText().toString();			
			// Empty text is left out, so getStringExtra returns null for it when the
			// variable-replace keys are built.
			if (!text.equals("")) {
				resultIntent.putExtra("TEXT_LAYER_" + index + "_TEXT", text);			
			}			
		}
	}
	
	/**
	 * The icon ID comes from the button's view ID set by onCreate (0), selectIcon or
	 * readIconInputFromIntent.
	 */
	protected void addIconResultToIntent(int index, Spinner spinner, CheckBox checkbox, ImageButton imageButton, Intent resultIntent) {
		
		int iconIndex = spinner.getSelectedItemPosition();
		
		// Only slots with a chosen position are written, matching the index check in
		// readIconInputFromIntent.
		if (iconIndex > 0) {
						
			resultIntent.putExtra("ICON_" + index + "_INDEX", iconIndex);
			
			resultIntent.putExtra("ICON_" + index + "_ACTIVE", checkbox.isChecked());
			
			// getId() returns the icon ID stored on the button, not a layout id.
			int iconId = imageButton.getId();			
			resultIntent.putExtra("ICON_" + index + "_ICON_ID", iconId);
		}
	}

    /**
     * The context_help menu holds the help item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the context menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.context_help, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_context_help:
            	// Opens the help page for the TaskerPlugin topic.
            	Definitions.showHelp(this, "TaskerPlugin");
                break;

            default:
                break;
        }
        // Returns true for every item, including ones not matched in the switch.
        return true;
    }    
}
