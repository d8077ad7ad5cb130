/*
 * Edits one text layer of the watch face, chosen by the 1-based index string in the "ITEM_INDEX"
 * extra. loadItem copies the stored item from Settings.TextItems into the fields, and onPause
 * calls saveItem, which validates the fields, writes them back to settings and sends the changes
 * to the watch in PebbleDictionary messages. Each spinner stores a position, while settings hold
 * integer codes from matching value arrays, so both directions convert through those arrays. The
 * dynamic controls appear only for items whose index falls within the dynamic range of the current
 * watch app version.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Random;

public class TextItemActivity extends Activity
{
    /**
     * 1-based position of the edited layer; array accesses subtract one.
     */
    protected int itemIndex;
	
    protected EditText txtLeft;
    protected EditText txtTop;
    protected EditText txtWidth;
    protected EditText txtHeight;
    protected EditText txtText;
    
    protected Spinner spnFont;
    protected Spinner spnTextColor;
    protected Spinner spnBackColor;
    protected Spinner spnAlignment;
    protected Spinner spnOverflowMode;
    protected Spinner spnDisplayMethod;
    
    protected CheckBox chkActive;
    protected CheckBox chkDynamic;
    protected Button bttnDynamic;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_item);
		// The extra is a string such as "3", so a missing or non-numeric value makes this throw.
		itemIndex = Integer.parseInt(getIntent().getStringExtra("ITEM_INDEX"));
		setTitle(getString(R.string.Properties) + " - " + getString(R.string.TextLayer) + " " + itemIndex);

        txtLeft = (EditText)findViewById(R.id.txtLeft);
        txtTop = (EditText)findViewById(R.id.txtTop);
        txtWidth = (EditText)findViewById(R.id.txtWidth);
        txtHeight = (EditText)findViewById(R.id.txtHeight);
        spnFont = (Spinner)findViewById(R.id.spnFont);
        spnTextColor = (Spinner)findViewById(R.id.spnTextColor);
        spnBackColor = (Spinner)findViewById(R.id.spnBackColor);
        spnAlignment = (Spinner)findViewById(R.id.spnAlignment);
        spnOverflowMode = (Spinner)findViewById(R.id.spnOverflowMode);
        spnDisplayMethod = (Spinner)findViewById(R.id.spnDisplayMethod);
        chkActive = (CheckBox)findViewById(R.id.chkActive);
        txtText = (EditText)findViewById(R.id.txtText);
        chkDynamic = (CheckBox)findViewById(R.id.chkDynamic);
		bttnDynamic = (Button)findViewById(R.id.bttnDynamic);
        
        // The version flag must be loaded before it decides whether items past the dynamic count
        // hide the dynamic checkbox and its help button.
        Settings.General.Pebble.load(this);
        if (Settings.General.Pebble.newWatchAppVersion)
        {
        	if (itemIndex > Definitions.TextItems.NEW_DYNAMIC_TEXT_ITEMS_NUM)
        	{
        		chkDynamic.setVisibility(View.GONE);
        		bttnDynamic.setVisibility(View.GONE);
        	}
        }
        else
        {
            if (itemIndex > Definitions.TextItems.CLASSIC_DYNAMIC_TEXT_ITEMS_NUM)
            {
            	chkDynamic.setVisibility(View.GONE);
            	bttnDynamic.setVisibility(View.GONE);
            }
        }
        
		loadItem();
	}
	
	@Override
	public void onPause()
	{  
		// Saving here also covers leaving for the help page or another app, and it sends the
		// changes to the watch.
		saveItem();
		super.onPause();
	}
	
	@Override
    public void onResume()
	{
	    super.onResume();
	    // Reloading after super.onResume refreshes the fields from stored settings, so they show
	    // any trimming or truncation applied by the last save.
	    loadItem();
	}
	
	protected void loadItem()
	{
		// Settings are reloaded before each read so the fields reflect what was last saved.
		Settings.TextItems.load(this);
        Settings.TextItems.TextItem item = Settings.TextItems.textItems[itemIndex - 1];
        txtLeft.setText(item.position.x + "");
        txtTop.setText(item.position.y + "");
        txtWidth.setText(item.size.x + "");
        txtHeight.setText(item.size.y + "");
        
        int i;
        String[] fontValues = getResources().getStringArray(R.array.FontValues);
        // Finds the position whose value string equals the stored code; if none matches, the
        // spinner keeps its current selection, and on duplicate values the last match wins.
        for (i = 0; i < fontValues.length; i++)
        	if (Integer.parseInt(fontValues[i]) == item.font)
        		spnFont.setSelection(i);
        
        String[] colorValues = getResources().getStringArray(R.array.ColorValues);
        // Colors are stored as Color values and converted to the integer codes used by the
        // ColorValues array, which both color spinners share.
        int textColorValue = Settings.TextItems.getColorInt(item.textColor);
        for (i = 0; i < colorValues.length; i++)
        	if (	Integer.parseInt(colorValues[i]) == textColorValue)
        		spnTextColor.setSelection(i);
        
        int backColorValue = Settings.TextItems.getColorInt(item.backColor);
        for (i = 0; i < colorValues.length; i++)
        	if (Integer.parseInt(colorValues[i]) == backColorValue)
        		spnBackColor.setSelection(i);

        String[] alignmentValues = getResources().getStringArray(R.array.AlignmentValues);
        int alignmentValue = Settings.TextItems.getAlignmentInt(item.alignment);
        for (i = 0; i < alignmentValues.length; i++)
        	if (Integer.parseInt(alignmentValues[i]) == alignmentValue)
        		spnAlignment.setSelection(i);
        
        String[] overflowModeValues = getResources().getStringArray(R.array.OverflowModeValues);
        int overflowModeValue = Settings.TextItems.getOverflowModeInt(item.overflowMode);
        for (i = 0; i < overflowModeValues.length; i++)
        	if (Integer.parseInt(overflowModeValues[i]) == overflowModeValue)
        		spnOverflowMode.setSelection(i);
        
        int dispMethValue = Settings.TextItems.getDisplayMethodInt(item.displayMethod);
        String[] dispMethValues = getResources().getStringArray(R.array.DisplayMethodValues);
        for (i = 0; i < dispMethValues.length; i++)
        	if (Integer.parseInt(dispMethValues[i]) == dispMethValue)
        		spnDisplayMethod.setSelection(i);
        
        chkActive.setChecked(item.active);
        txtText.setText(item.text);
        
        chkDynamic.setChecked(item.dynamic);
	}
	
	protected void saveItem()
	{
		// Settings are reloaded first so the change comparisons below run against stored values,
		// not stale ones.
		Settings.TextItems.load(this);
        Settings.TextItems.TextItem item = Settings.TextItems.textItems[itemIndex - 1];
        
        boolean needSendGeneric;

        // The "0" prefix turns an empty field into 0 instead of a parse error; "12" becomes "012",
        // which is still 12.
        int left = Integer.parseInt("0" + txtLeft.getText().toString());
        int top = Integer.parseInt("0" + txtTop.getText().toString());
        int width = Integer.parseInt("0" + txtWidth.getText().toString());
        int height = Integer.parseInt("0" + txtHeight.getText().toString());

        // A left edge past the screen is pinned to the edge and the width is zeroed; otherwise a
        // box that overshoots is shortened, e.g. a box that ends 10 pixels past the edge loses 10
        // pixels of width.
        if (left > Definitions.PEBBLE_SCREEN_WIDTH)
        {
            left = Definitions.PEBBLE_SCREEN_WIDTH;
            width = 0;
            Definitions.ShowToast(this, getString(R.string.DimensionsExceedingPebbleScreenTrimmed), false);
        }
        else if (left + width > Definitions.PEBBLE_SCREEN_WIDTH)
        {
            width = Definitions.PEBBLE_SCREEN_WIDTH - left;
            Definitions.ShowToast(this, getString(R.string.DimensionsExceedingPebbleScreenTrimmed), false);
        }

        // Vertical bounds follow the same rule as horizontal ones, using top and height.
        if (top > Definitions.PEBBLE_SCREEN_HEIGHT)
        {
            top = Definitions.PEBBLE_SCREEN_HEIGHT;
            height = 0;
            Definitions.ShowToast(this, getString(R.string.DimensionsExceedingPebbleScreenTrimmed), false);
        }
        else if (top + height > Definitions.PEBBLE_SCREEN_HEIGHT)
        {
            height = Definitions.PEBBLE_SCREEN_HEIGHT - top;
            Definitions.ShowToast(this, getString(R.string.DimensionsExceedingPebbleScreenTrimmed), false);
        }

        // Any change to geometry, font, colors, alignment, overflow mode or display method sets
        // needSendGeneric; active, dynamic and text changes are tracked separately in textChanged.
        if (item.position.x == left && item.position.y == top && item.size.x == width && item.size.y == height)
        	needSendGeneric = false;
        else
        	needSendGeneric = true;
        item.position = new Point(left, top);
        item.size = new Point(width, height);

        String[] fontValues = getResources().getStringArray(R.array.FontValues);
        // The selected spinner position indexes the value array, so the spinner entries and the
        // value array must have the same order and length.
        int font = Integer.parseInt(fontValues[spnFont.getSelectedItemPosition()]);
        if (font != item.font)
        	needSendGeneric = true;
        item.font = font;

        String[] colorValues = getResources().getStringArray(R.array.ColorValues);
        Settings.TextItems.Color textColor = Settings.TextItems.getColor(Integer.parseInt(colorValues[spnTextColor.getSelectedItemPosition()]));
        Settings.TextItems.Color backColor = Settings.TextItems.getColor(Integer.parseInt(colorValues[spnBackColor.getSelectedItemPosition()]));
        if (textColor != item.textColor || backColor != item.backColor)
        	needSendGeneric = true;
        item.textColor = textColor;
        item.backColor = backColor;

        String[] alignmentValues = getResources().getStringArray(R.array.AlignmentValues);
        Settings.TextItems.Alignment alignment = Settings.TextItems.getAlignment(Integer.parseInt(alignmentValues[spnAlignment.getSelectedItemPosition()]));
        if (alignment != item.alignment)
        	needSendGeneric = true;
        item.alignment = alignment;

        String[] overflowModeValues = getResources().getStringArray(R.array.OverflowModeValues);
        Settings.TextItems.OverflowMode overflowMode = Settings.TextItems.getOverflowMode(Integer.parseInt(overflowModeValues[spnOverflowMode.getSelectedItemPosition()]));
        if (overflowMode != item.overflowMode)
        	needSendGeneric = true;
        item.overflowMode = overflowMode;

        String[] dispMethValues = getResources().getStringArray(R.array.DisplayMethodValues);
        Settings.TextItems.DisplayMethod displayMethod = Settings.TextItems.getDisplayMethod(Integer.parseInt(dispMethValues[spnDisplayMethod.getSelectedItemPosition()]));
        if (displayMethod != item.displayMethod)
        	needSendGeneric = true;
        item.displayMethod = displayMethod;

        boolean active = chkActive.isChecked();
        boolean dynamic = chkDynamic.isChecked();
        String s = txtText.getText().toString();

        int textSize;
        // Items within the version's dynamic range allow TEXT_ITEM_DYNAMIC_TEXT_SIZE characters;
        // later items allow TEXT_ITEM_STATIC_TEXT_SIZE.
        if ((Settings.General.Pebble.newWatchAppVersion && itemIndex <= Definitions.TextItems.NEW_DYNAMIC_TEXT_ITEMS_NUM)
        ||	(!Settings.General.Pebble.newWatchAppVersion && itemIndex <= Definitions.TextItems.CLASSIC_DYNAMIC_TEXT_ITEMS_NUM))
        	textSize = Definitions.TextItems.TEXT_ITEM_DYNAMIC_TEXT_SIZE;
        else
        	textSize = Definitions.TextItems.TEXT_ITEM_STATIC_TEXT_SIZE;
        if (s.length() > textSize)
        {
            Definitions.ShowToast(this, getString(R.string.TextLayerTextTooLongTruncating), true);
            // The truncated text is what gets stored and sent, so the field shows the shorter text
            // on the next load.
            s = s.substring(0, textSize);
        }
        
        // The comparison must run before the item fields are overwritten below.
        boolean textChanged = ((item.active != active) 
            || 	(item.dynamic != dynamic)
            || 	(!item.text.equals(s)));
        item.active = active;
        item.dynamic = dynamic;
        item.text = s;

        // Settings are saved before anything is sent, so stored settings hold the new values even
        // if sending fails.
        Settings.TextItems.save(this);

        PebbleDictionary data = new PebbleDictionary();
        // Running byte count of the entries in data, used to keep each message under
        // PebbleCommunicator.SIZE_MAXIMUM.
        int size = 0;

        if (needSendGeneric)
        {
            Settings.General.Pebble.load(this);
            // send the watchapp a new random instance id
            Settings.General.Pebble.instanceId = new Random().nextInt();
            Settings.General.Pebble.save(this);
            // Both helpers return the byte size they added, and the new instance id is saved
            // before it is added to the dictionary.
            size += Settings.General.Pebble.addToPebbleDictionary(data);
            size += Settings.TextItems.addGenericToPebbleDictionary(data);
        }
        
        if (textChanged)
        {
        	// if there's not enough space left in the dictionary for the string and the integer,
        	// send what has been collected so far to Pebble in a message
        	if (size + PebbleCommunicator.SIZEOF_STRING + PebbleCommunicator.SIZEOF_INTEGER + s.length() + 1 > PebbleCommunicator.SIZE_MAXIMUM)
        	{
				PebbleCommunicator.sendMessage(this, data);
				data = new PebbleDictionary();
				size = 0;
        	}
        		
        	Random rand = new Random();
        	int deltaInstanceId = rand.nextInt();
        	
            // The stored text-item instance id changes by XOR with a fresh random delta, and that
            // same delta is sent in the message.
            Settings.TextItems.instanceId ^= deltaInstanceId;
            Settings.TextItems.save(this);

            // The first character of the sent string says whether the item is active, shifted by
            // TEXT_ITEM_ACTIVE_DELTA_DYNAMIC when it uses expressions; the text follows it.
            char c = Definitions.Communication.TEXT_ITEM_NOT_ACTIVE_UPDATE_TEXT;
            if (active)
            	c = Definitions.Communication.TEXT_ITEM_ACTIVE_UPDATE_TEXT;
            if (dynamic)
            	c += Definitions.Communication.TEXT_ITEM_ACTIVE_DELTA_DYNAMIC;
            data.addInt32(Definitions.Communication.KEY_TEXT_ITEMS_DELTA_INSTANCE_ID, deltaInstanceId);
            // Each item owns a block of KEY_DELTA_TEXT_ITEM_FULL keys, so item 3's text key is
            // base plus text offset plus 2 times that block size.
            data.addString(Definitions.Communication.KEY_TEXT_ITEMS_BASE + Definitions.Communication.KEY_DELTA_TEXT_ITEM_TEXT + (itemIndex - 1) * Definitions.Communication.KEY_DELTA_TEXT_ITEM_FULL, c + s);
            size += PebbleCommunicator.SIZEOF_STRING + s.length() + 1 + PebbleCommunicator.SIZEOF_INTEGER;
        }
        
        // This runs even when nothing changed, so an empty dictionary may be sent.
        PebbleCommunicator.sendMessage(this, data);
	}
	
	/**
	 * Shows a table of dynamic expressions in a dialog, with a description that includes the
	 * dynamic text size limit.
	 */
	public void showExpressionsDialog(View view)
	{
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = layoutInflater.inflate(R.layout.dialog_table, null);

        AlertDialog.Builder altBld = new AlertDialog.Builder(this);
        altBld.setView(dialogView);
        // A null listener still closes the dialog when the button is pressed.
        altBld.setPositiveButton(android.R.string.yes, null);
        AlertDialog dlg = altBld.create();
        TextView lbDialogTableText = (TextView) dialogView.findViewById(R.id.lbDialogTableText);
        lbDialogTableText.setText(String.format(getString(R.string.DynamicTextDescription), Definitions.TextItems.TEXT_ITEM_DYNAMIC_TEXT_SIZE));
        
        TableLayout table = new TableLayout(this);

        TableRow rowTitle = new TableRow(this);

        TextView cellTitle;

        cellTitle = new TextView(this);
        cellTitle.setText(getString(R.string.Expression));
        cellTitle.setPadding(6, 4, 6, 4);
        rowTitle.addView(cellTitle);

        cellTitle = new TextView(this);
        cellTitle.setText(getString(R.string.ReplacedBy));
        cellTitle.setPadding(6, 4, 6, 4);
        rowTitle.addView(cellTitle);

        cellTitle = new TextView(this);
        cellTitle.setText(getString(R.string.Example));
        cellTitle.setPadding(6, 4, 6, 4);
        rowTitle.addView(cellTitle);
        table.addView(rowTitle);

        String[] expressions = getResources().getStringArray(R.array.DynamicExpressions);
        for (int i = 0; i < expressions.length; i++)
        {
            TableRow row = new TableRow(this);
            // Each array entry holds its columns separated by "@", so "a@b@c" fills the
            // Expression, Replaced by and Example cells of one row.
            for (String field: expressions[i].split("@"))
            {
                TextView cell = new TextView(this);
                cell.setText(field);
                cell.setPadding(6, 4, 6, 4);
                row.addView(cell);
            }
            table.addView(row);
        }

        LinearLayout linearLayoutTable = (LinearLayout) dialogView.findViewById(R.id.linearLayoutTable);
        linearLayoutTable.addView(table);

        // The table is attached to the inflated view before show, so it is part of the dialog's
        // content when it first appears.
        dlg.show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.context_help, menu);
        return true;
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the help action is handled, yet every selection is reported as consumed.
        switch (item.getItemId())
        {
            case R.id.action_context_help:
            {
                Definitions.showHelp(this, "TextLayer");
                break;
            } 
        }
        return true;
    }
}
