/*
 * Installs and uninstalls without user prompts by running ADBScript on a background thread while a
 * progress dialog blocks the screen. After the script succeeds, the thread polls the package
 * manager every 100 ms until the package appears or disappears. The result is then delivered on
 * the UI thread through callCallbackMethod with the caller's request code. The singleton holds one
 * ADBScript, created with the first activity passed in.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;

public class APKToolBoxSilent extends APKToolBox { 
	
	protected static APKToolBoxSilent __instance;
	private ADBScript script;
	
	private APKToolBoxSilent(Activity currentActivity) {
		super(currentActivity);
		script = new ADBScript(currentActivity);
	}

	public static APKToolBoxSilent instance(Activity currentActivity){
		
		__currentActivity = currentActivity;
		
		if (APKToolBoxSilent.__instance == null){
			APKToolBoxSilent.__instance = new APKToolBoxSilent(currentActivity);
		}		
		return APKToolBoxSilent.__instance;
	}

	/** Installes an APK
    * @param apkName - Apk package
    * @param pkgName - String - package name of the apk
    * @param requestcode - int - code passed back to the calling activity when installation is done 
    * @return - boolean - always true, the installation runs in the background
    */
	@Override
	public boolean install(final String apkName, final String pkgName, final int requestcode, final boolean shouldReplace) {
		
		// Runs on its own thread because the socket I/O and the polling would block the UI thread;
		// the method returns true before any work is done.
		Runnable installTask = new Runnable() {

			@Override
			public void run() {
				showIndeterminateProgressDialog(true);

				int result = Activity.RESULT_CANCELED;

				if (script.runInstallScript(apkName, shouldReplace)) {
					boolean found;
					
					// Poll until the package is known to the package manager
					do {
						// wait needs the runnable's own monitor, so each 100 ms pause holds it. An
						// interrupt leaves the loop and falls through to RESULT_OK.
						synchronized(this) {
							try {
								wait(100);
							} catch (InterruptedException e) {
								break;
							}
							// Assumed found until the lookup below throws NameNotFoundException.
							found = true;
						}

						try {
							__currentActivity.getPackageManager()
							.getApplicationInfo(pkgName,
									PackageManager.GET_META_DATA);
						} catch (PackageManager.NameNotFoundException e) {
							found = false;
						}
					} while (!found);
					
					result = Activity.RESULT_OK;
				} else {
					log.error(new LogMessage(
							R.string.ANDR0040E_ADB_INSTALL_FAIL));
				}
				showIndeterminateProgressDialog(false);
				final int paramResult = result;
				// The callback reaches the activity's onActivityResult, so it is posted to the UI
				// thread. RESULT_OK means the package was seen; RESULT_CANCELED means the script
				// failed.
				__currentActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						callCallbackMethod(requestcode, paramResult);
					}
				});

			}
		};
		
		Thread thread = new Thread( installTask );
		thread.start();
		return true;
	}
	
	/** Uninstalls an property installed application
    * @param pkgName - String - package name of the application to uninstall
    * @return boolean - always true, the uninstallation runs in the background
    */	
	@Override
	public boolean uninstall(final String pkgName, final int requestcode) {

		// Mirrors install, but the polling ends when the package lookup first fails, meaning the
		// package is gone.
		Runnable uninstallTask = new Runnable() {

			@Override
			public void run() {

				showIndeterminateProgressDialog(true);
				int result = Activity.RESULT_CANCELED;

				if (script.runUninstallScript(pkgName)) {
					boolean deleted;
					
					// Poll until the package is no longer known to the package manager
					do {
						synchronized(this) {
							try {
								wait(100);
							} catch (InterruptedException e) {
								break;
							}
							deleted = false;
						}

						try {
							__currentActivity.getPackageManager()
							.getApplicationInfo(pkgName,
									PackageManager.GET_META_DATA);
						} catch (PackageManager.NameNotFoundException e) {
							deleted = true;
						}
					} while (!deleted);
							
					result = Activity.RESULT_OK;
				} else {
					log.error(new LogMessage(
							R.string.ANDR0042E_ADB_UNINSTALL_FAIL));
				}
				showIndeterminateProgressDialog(false);
				final int paramResult = result;
				__currentActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						callCallbackMethod(requestcode, paramResult);
					}
				});
			}
		};

		Thread thread = new Thread( uninstallTask );
		thread.start();
		return true;
	}

	/** Disconnects the ADB connection TCP from device
    * @return - boolean - true for success, false otherwise
    */	
	public boolean disconnectAdbTcp(){
		boolean result;
		if (!script.runDisconnectAdbTcpScript()) {
			log.error(new LogMessage(
					R.string.ANDR0053E_ADB_TCP_DISCONNECT_ERROR));
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
}
