/*
 * Installs and uninstalls through the system installer and uninstaller screens, started with
 * startActivityForResult on the shared activity. The user confirms each operation there, and the
 * outcome comes back to that activity's onActivityResult under the given request code. A true
 * return therefore means only that the screen was started.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;

import java.io.File;

public class APKToolBoxClassic extends APKToolBox {

	/**
	 * Created once, by the first call to instance; its log is bound to the activity passed at that
	 * time.
	 */
	protected static APKToolBoxClassic __instance;

	private APKToolBoxClassic(Activity currentActivity) {
		super(currentActivity);
	}

	public static APKToolBoxClassic instance(Activity currentActivity) {

		// Updated on every call, so later intents start from the latest activity even though the
		// instance is reused.
		__currentActivity = currentActivity;

		if (APKToolBoxClassic.__instance == null) {
			APKToolBoxClassic.__instance = new APKToolBoxClassic(
					currentActivity);
		}
		return APKToolBoxClassic.__instance;
	}

	/**
	 * Installes an APK
	 * 
	 * @param apkName
	 *            - Apk package
	 * @param pkgName
	 *            - String - package name of the apk
	 * @param requestcode
	 *            - int - code that may be used to indicate the calling
	 *            component when installation is done
	 * @param shouldReplace - True means reinstall; false means install
	 * @return - boolean - true for success, false if the file is missing or
	 *         the installer cannot be started
	 */
	@Override
	public boolean install(String apkName, String pkgName, int requestcode, boolean shouldReplace) {
		boolean result = false;
		Intent intent;
		// pkgName and shouldReplace are not consulted here; only the file path and request code
		// shape the intent.
		File apkfile = new File(apkName);

		if (!apkfile.exists()) {

			log.error(new LogMessage(R.string.ANDR0015E_FILE_NOT_FOUND));

		} else {
			// A VIEW intent on the file URI with the APK MIME type opens the package installer for
			// that file.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			try {
				__currentActivity.startActivityForResult(intent, requestcode);
				result = true;
			} catch (ActivityNotFoundException e) {

				log.error(new LogMessage(R.string.ANDR0040E_ADB_INSTALL_FAIL));
			}
		}

		return result;
	}

	/**
	 * Uninstalls an property installed application
	 * 
	 * @param pkgName
	 *            - String - package name of the application to uninstall
	 * @return boolean -true for success; false if the uninstaller cannot be started
	 */
	@Override
	public boolean uninstall(String pkgName, int requestcode) {
		boolean result;
		Intent uninstallIntent;
		// The package: URI names the app for the DELETE intent, for example
		// package:com.example.app.
		Uri packageURI = Uri.parse("package:" + pkgName);

		uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		try {
			__currentActivity.startActivityForResult(uninstallIntent,
					requestcode);
			result = true;
		} catch (ActivityNotFoundException e) {

			log.error(new LogMessage(R.string.ANDR0042E_ADB_UNINSTALL_FAIL));
			result = false;
		}
		return result;
	}

}
