/*
 * Implements APKToolBox install and uninstall by sending requests over the USB bridge's command
 * stream. Each operation starts a background thread and returns at once, because the request
 * blocks until the workbench side answers. The thread shows a progress dialog and waits for the
 * answer. done() then reports the result to the current activity's callback with the caller's
 * request code.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import android.app.Activity;

import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;

/**
 * Installs and uninstalls through the USB bridge: the workbench side does it on request over the
 * command stream of the {@link ADBSocketServer}.
 */
public class APKToolBoxUSB extends APKToolBox {

	protected static APKToolBoxUSB __instance;

	private APKToolBoxUSB(Activity currentActivity) {
		super(currentActivity);
	}

	public static APKToolBoxUSB instance(Activity currentActivity) {

		// The activity is replaced on every call, even when the instance already exists, so
		// results go to the latest caller.
		__currentActivity = currentActivity;

		if (APKToolBoxUSB.__instance == null) {
			APKToolBoxUSB.__instance = new APKToolBoxUSB(currentActivity);
		}
		return APKToolBoxUSB.__instance;
	}

	/**
	 * Installs an APK
	 * 
	 * @param apkName
	 *            - Apk package
	 * @param pkgName
	 *            - String - package name of the apk
	 * @param requestcode
	 *            - int - code passed back to the calling activity when installation is done
	 * @param shouldReplace
	 *            - True means reinstall; false means install
	 * @return - boolean - always true, the installation runs in the background
	 */
	@Override
	public boolean install(final String apkName, final String pkgName, final int requestcode, final boolean shouldReplace) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				showIndeterminateProgressDialog(true);
				// ADBSocketServer.instance() starts the listener if it is not running yet. With no
				// connected stream, the request fails at once.
				done(requestcode, ADBSocketServer.instance().install(apkName, shouldReplace), R.string.ANDR0040E_ADB_INSTALL_FAIL);
			}
		}).start();
		return true;
	}

	/**
	 * Uninstalls an installed application
	 * 
	 * @param pkgName
	 *            - String - package name of the application to uninstall
	 * @return boolean - always true, the uninstallation runs in the background
	 */
	@Override
	public boolean uninstall(final String pkgName, final int requestcode) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				showIndeterminateProgressDialog(true);
				done(requestcode, ADBSocketServer.instance().uninstall(pkgName), R.string.ANDR0042E_ADB_UNINSTALL_FAIL);
			}
		}).start();
		return true;
	}

	/**
	 * Logs the error of a failed request, hides the progress dialog and gives the result to the
	 * calling activity on its UI thread.
	 */
	private void done(final int requestcode, boolean success, int errorId) {
		if (!success) {
			log.error(new LogMessage(errorId));
		}
		showIndeterminateProgressDialog(false);
		// A failed or unanswered request reaches the callback as RESULT_CANCELED.
		final int result = success ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// The callback runs on the UI thread of the activity that is current when the request
		// ends, which may differ from the one that started it.
		__currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				callCallbackMethod(requestcode, result);
			}
		});
	}
}
