package net.dinglisch.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import standins.QueryOnlyProvider;

/**
 * Stand-in for Tasker, which is another program. It answers the task list query
 * (content://net.dinglisch.android.tasker/tasks, column "name") and the enabled and external
 * access answer TaskerIntent.testStatus asks for, from the state a run or a test sets; and, as a
 * Locale-API host, it keeps of a plug-in editor's result only its bundle and hands back only that.
 * It is not in the app's manifest: the start and the tests register it.
 */
public class TaskerStandIn extends QueryOnlyProvider {

	public static final String AUTHORITY = "net.dinglisch.android.tasker";
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

	public static final List<String> tasks = new ArrayList<String>();
	public static boolean enabled = true;
	public static boolean externalAccess = true;

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c;
		if ("tasks".equals(uri.getLastPathSegment())) {
			c = new MatrixCursor(new String[] { "name" });
			for (String task : tasks)
				c.addRow(new Object[] { task });
		} else {
			c = new MatrixCursor(new String[] { "enabled", "external_access" });
			c.addRow(new Object[] { "" + enabled, "" + externalAccess });
		}
		return c;
	}

	/**
	 * The broadcast that fires a saved action: only the bundle of the editor's result.
	 */
	public static Intent fireSetting(Context context, Intent editorResult) {
		return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(context.getPackageName())
				.putExtra(EXTRA_BUNDLE, editorResult.getBundleExtra(EXTRA_BUNDLE));
	}

	/**
	 * The intent that opens a saved action again in the plug-in editor.
	 */
	public static Intent editSetting(Context context, Intent editorResult) {
		return new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setPackage(context.getPackageName())
				.putExtra(EXTRA_BUNDLE, editorResult.getBundleExtra(EXTRA_BUNDLE))
				.putExtra(EXTRA_BLURB, editorResult.getStringExtra(EXTRA_BLURB));
	}
}
