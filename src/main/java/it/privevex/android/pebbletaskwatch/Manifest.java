package it.privevex.android.pebbletaskwatch;

/**
 * Permissions defined in the AndroidManifest.xml file. 
 * 
 * @category class
 */
public final class Manifest {
	
	/**
	 * Permissions defined in the AndroidManifest.xml file.
	 * 
	 * @category permission
	 */
	public static final class permission {
		
		/**
		 * Tasker's permission for running tasks. It must match the name requested in the manifest.
		 */
		public static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";
	}
}
