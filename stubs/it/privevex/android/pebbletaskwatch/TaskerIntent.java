package it.privevex.android.pebbletaskwatch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for Tasker's client helper, which no registry serves: the broadcast asking Tasker to
 * run a task, and the checks of whether Tasker is there and lets this app run its tasks.
 */
public class TaskerIntent extends Intent {

	public static final String TASKER_PACKAGE = "net.dinglisch.android.taskerm";
	public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	public static final String EXTRA_TASK_NAME = "task_name";
	/**
	 * Tasker's own answer: one row with the columns "enabled" and "external_access" ("true" or
	 * "false").
	 */
	public static final Uri PREFS_URI = Uri.parse("content://net.dinglisch.android.tasker/prefs");

	public static enum Status {
		NotInstalled, NoPermission, NotEnabled, AccessBlocked, OK
	}

	public TaskerIntent(String taskName) {
		super(ACTION_TASK);
		putExtra(EXTRA_TASK_NAME, taskName);
	}

	public static boolean taskerInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(TASKER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Status testStatus(Context context) {
		if (!taskerInstalled(context))
			return Status.NotInstalled;
		if (context.checkCallingOrSelfPermission(Manifest.permission.PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED)
			return Status.NoPermission;
		Cursor c = context.getContentResolver().query(PREFS_URI, null, null, null, null);
		if (c == null)
			return Status.NotEnabled;
		try {
			if (!c.moveToFirst() || !Boolean.parseBoolean(c.getString(c.getColumnIndex("enabled"))))
				return Status.NotEnabled;
			if (!Boolean.parseBoolean(c.getString(c.getColumnIndex("external_access"))))
				return Status.AccessBlocked;
			return Status.OK;
		} finally {
			c.close();
		}
	}

	/**
	 * Tasker's store page: in the store app with marketFlag set, else on the web.
	 */
	public static Intent getTaskerInstallIntent(boolean marketFlag) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse((marketFlag ? "market://details?id=" : "https://play.google.com/store/apps/details?id=") + TASKER_PACKAGE));
	}
}
