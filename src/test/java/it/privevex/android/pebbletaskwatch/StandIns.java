package it.privevex.android.pebbletaskwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.getpebble.android.PebbleAppStandIn;

import net.dinglisch.android.tasker.TaskerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts the Pebble phone app and Tasker stand-ins in place as Android would have them: their
 * providers registered, Tasker's package installed and its permission granted to this app.
 */
final class StandIns {

	static void install(String... taskerTasks) {
		Application app = RuntimeEnvironment.getApplication();
		for (String authority : PebbleAppStandIn.AUTHORITIES)
			Robolectric.setupContentProvider(PebbleAppStandIn.class, authority);
		Robolectric.setupContentProvider(TaskerStandIn.class, TaskerStandIn.AUTHORITY);
		PackageInfo tasker = new PackageInfo();
		tasker.packageName = TaskerIntent.TASKER_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(tasker);
		shadowOf(app).grantPermissions(Manifest.permission.PERMISSION_RUN_TASKS);
		PebbleAppStandIn.connected = true;
		PebbleAppStandIn.firmwareMajor = 3;
		TaskerStandIn.enabled = true;
		TaskerStandIn.externalAccess = true;
		TaskerStandIn.tasks.clear();
		TaskerStandIn.tasks.addAll(java.util.Arrays.asList(taskerTasks));
	}
}
