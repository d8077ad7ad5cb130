/*
 * Edits one icon's settings, chosen by the 1-based ICON_INDEX string extra. loadIcon fills the
 * views from Settings.Icons on create and on resume. saveIcon writes them back on pause, clamps
 * the position to the screen, stores a new random instance id and sends every icon's settings to
 * the watch. Icon ids come in pairs: an odd id goes with size spinner position 0, which counts as
 * 16 pixels, and the next even id with position 1, which counts as 32. The activity keeps the even
 * id in iconId, selectIcon offers only even ids, and saveIcon picks odd or even from the size
 * spinner.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Random;

/**
 * Activity with the icon parameters
 *
 */
public class IconActivity extends Activity {
    /**
     * Always the even id of the pair being edited. The odd id is this value minus one.
     */
    protected int iconId;
    /**
     * 1-based, so the icon is read from icons[iconIndex - 1].
     */
    protected int iconIndex;

    protected EditText txtLeft;
    protected EditText txtTop;
    protected Spinner spnSize;
    protected Spinner spnColorScheme;
    protected Spinner spnDisplayMethod;
    protected CheckBox chkActive;
    protected ImageButton imgBttnIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon);

        // parseInt throws if the extra is missing or not a number, which ends the activity's
        // creation.
        iconIndex = Integer.parseInt(getIntent().getStringExtra("ICON_INDEX"));

        setTitle(getString(R.string.Properties) + " - " + getString(R.string.Icon) + " " + iconIndex);

        txtLeft = (EditText) findViewById(R.id.txtLeft);
        txtTop = (EditText) findViewById(R.id.txtTop);

        spnSize = (Spinner) findViewById(R.id.spnSize);

        spnColorScheme = (Spinner) findViewById(R.id.spnColorScheme);
        spnDisplayMethod = (Spinner) findViewById(R.id.spnDisplayMethod);

        chkActive = (CheckBox) findViewById(R.id.chkActive);

        imgBttnIcon = (ImageButton) findViewById(R.id.imgBttnIcon);

        loadIcon();
    }

    @Override
    public void onPause() {
        saveIcon();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadIcon();
    }

    /**
     * Loads the icon settings into the views
     */
    protected void loadIcon() {
        // Settings are reloaded from storage each time, so the views show what is stored,
        // including what the last saveIcon wrote.
        Settings.Icons.load(this);

        Settings.Icons.Icon icon = Settings.Icons.icons[iconIndex - 1];

        txtLeft.setText(icon.position.x + "");
        txtTop.setText(icon.position.y + "");

        // Id 7 selects position 0 and id 8 selects position 1.
        spnSize.setSelection((icon.iconId % 2 == 1 ? 0 : 1));

        int colSchemeValue = Settings.Icons.getColorSchemeInt(icon.colorScheme);
        String colSchemeValues[] = getResources().getStringArray(R.array.ColorSchemeValues);
        // The spinner position is found by matching the stored integer against the value array. If
        // nothing matches, the spinner keeps its current selection.
        for(int i = 0; i < colSchemeValues.length; i++) {
            if(Integer.parseInt(colSchemeValues[i]) == colSchemeValue) {
                spnColorScheme.setSelection(i);
            }
        }

        int dispMethValue = Settings.Icons.getDisplayMethodInt(icon.displayMethod);
        String dispMethValues[] = getResources().getStringArray(R.array.DisplayMethodValues);
        for(int i = 0; i < dispMethValues.length; i++) {
            if(Integer.parseInt(dispMethValues[i]) == dispMethValue) {
                spnDisplayMethod.setSelection(i);
            }
        }

        chkActive.setChecked(icon.active);

        imgBttnIcon.setImageBitmap(Definitions.Icons.getIconFromAsset(this, icon.iconId));
        // Rounds up to the even id of the pair: 7 becomes 8, and 8 stays 8.
        iconId = (icon.iconId % 2 == 1 ? icon.iconId + 1 : icon.iconId);
    }

    /**
     * Saves the icon settings and sends them to the Pebble
     */
    protected void saveIcon() {
        Settings.Icons.load(this);

        Settings.Icons.Icon icon = Settings.Icons.icons[iconIndex - 1];

        // The leading "0" makes an empty field parse as 0, and "12" parses from "012" as 12.
        int left = Integer.parseInt("0" + txtLeft.getText().toString());
        int top = Integer.parseInt("0" + txtTop.getText().toString());

        //the size selected in the spinner: position 0 is the small (odd id) icon
        int iconSize = spnSize.getSelectedItemPosition() == 0 ? 16 : 32;

        // Clamps so the icon fits the screen: with a screen width W, left W - 10 and a 32-pixel
        // icon, left becomes W - 32 and a toast is shown.
        if(left + iconSize > Definitions.PEBBLE_SCREEN_WIDTH) {
            left = Definitions.PEBBLE_SCREEN_WIDTH - iconSize;
            Definitions.ShowToast(this, getString(R.string.DimensionsExceedingPebbleScreenTrimmed), false);
        }

        if(top + iconSize > Definitions.PEBBLE_SCREEN_HEIGHT) {
            top = Definitions.PEBBLE_SCREEN_HEIGHT - iconSize;
            Definitions.ShowToast(this, getString(R.string.DimensionsExceedingPebbleScreenTrimmed), false);
        }

        // A new Point is assigned rather than updating the old one in place.
        icon.position = new Point(left, top);

        String colSchValues[] = getResources().getStringArray(R.array.ColorSchemeValues);
        // Reverses the mapping used in loadIcon: the spinner position picks a string value, which
        // is parsed and turned back into a color scheme.
        icon.colorScheme = Settings.Icons.getColorScheme(Integer.parseInt(colSchValues[spnColorScheme.getSelectedItemPosition()]));

        String dispMethValues[] = getResources().getStringArray(R.array.DisplayMethodValues);
        icon.displayMethod = Settings.Icons.getDisplayMethod(Integer.parseInt(dispMethValues[spnDisplayMethod.getSelectedItemPosition()]));

        icon.active = chkActive.isChecked();

        // With iconId 8, position 0 stores 7 and position 1 stores 8.
        icon.iconId = (spnSize.getSelectedItemPosition() == 0 ? iconId - 1 : iconId);

        Random random = new Random();
        // Each save gets a fresh random instance id, stored together with the icons.
        Settings.Icons.instanceId = random.nextInt();
        Settings.Icons.save(this);

        PebbleDictionary data = new PebbleDictionary();
        // The dictionary gets all icon settings through Settings.Icons, not only the one edited
        // here.
        Settings.Icons.addToPebbleDictionary(data);
        PebbleCommunicator.sendMessage(this, data);
    }

    public void selectIcon(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_table,  null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();

        TextView lbDialogTableText = (TextView) layout.findViewById(R.id.lbDialogTableText);
        lbDialogTableText.setVisibility(View.GONE);

        TableLayout table = new TableLayout(this);
        // Builds a grid with five buttons per row. With 12 icons, new rows start at i = 0, 5 and
        // 10, giving rows of 5, 5 and 2.
        int iconNum = Definitions.Icons.getIconsNumber(this);
        int numCol = 5;
        TableRow row = null;
        for(int i = 0; i < iconNum; i++) {
            if(i % numCol == 0) {
                row = new TableRow(this);
                table.addView(row);
            }
            ImageButton img = new ImageButton(this);
            // Maps grid position to an even id: i = 0 gives 2 and i = 1 gives 4.
            int icnId = (i + 1) * 2;
            img.setImageBitmap(Definitions.Icons.getIconFromAsset(this,icnId));
            // The button's view id carries the icon id to the shared click handler below.
            img.setId(icnId);//only the even ids are listed

            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    imgBttnIcon.setImageBitmap(Definitions.Icons.getIconFromAsset(getApplicationContext(), v.getId()));
                    // Only the preview and iconId change here. Nothing is stored until saveIcon
                    // runs on pause.
                    iconId = v.getId();

                    dialog.dismiss();
                }
            });

            row.addView(img);
        }

        LinearLayout linearLayoutTable = (LinearLayout) layout.findViewById(R.id.linearLayoutTable);
        linearLayoutTable.addView(table);

        table.setGravity(Gravity.CENTER);
        linearLayoutTable.setGravity(Gravity.CENTER);
        linearLayoutTable.setOrientation(LinearLayout.VERTICAL);

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.context_help, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_context_help:
                Definitions.showHelp(this, "Icon");
                break;
        }

        // Returns true for every item, not only the help item.
        return true;
    }
}
