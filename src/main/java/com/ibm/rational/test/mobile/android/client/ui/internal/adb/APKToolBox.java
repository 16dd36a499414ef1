/*
 * Base class for installing, uninstalling, launching and stopping apps from the agent. The static
 * instance() stores the current activity and its application context in statics shared with every
 * subclass, then picks the USB, silent-ADB or classic toolbox. Shared helpers download an APK into
 * the app's files directory, launch activities for a result, and report a finished background
 * operation by calling the activity's onActivityResult through reflection. The helpers also kill
 * background processes and show a blocking progress dialog on the UI thread. Subclasses supply
 * install and uninstall.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class APKToolBox {
	/**
	 * Static, so every toolbox and subclass instance() call reads and overwrites the same activity
	 * and context.
	 */
	protected static Activity __currentActivity = null;
	protected static Context __context = null;
	protected RMOTLog log;
	private ProgressDialog progressDialog;

	protected APKToolBox(Activity currentActivity) {
		log = LogFactory.instance(currentActivity).getLog(
				ComponentKind.ADB);
	}

	/**
	 * Re-reads the application context from the stored activity; does nothing if no activity has
	 * been stored yet.
	 */
	public static void refreshContext() {
		if (__currentActivity != null)
			__context = __currentActivity.getApplicationContext();
	}

	/**
	 * Downloads an APK from given url and returns the path to downloaded APK
	 * 
	 * @param remoteFile - url from where to download the APK file 
	 * @return String - path to downloaded file, null for parameter error or processing error
	 */
	@SuppressLint("WorldReadableFiles")
	public String download(String remoteFile) {
		String localPath = null;
		if (remoteFile == null) {
			log.error(new LogMessage(R.string.ANDR0049E_ADB_NULL_PATH));
		} else {
			int pos = remoteFile.lastIndexOf('/');

			if (pos == -1 || (pos == (remoteFile.length() - 1))) {
				log.error(new LogMessage(R.string.ANDR0050E_ADB_INVALID_PATH,
						remoteFile));
			} else {
				String destName = remoteFile.substring(pos + 1);
				FileOutputStream output = null;
				InputStream input = null;
				HttpURLConnection connection = null;
				try {
					URL url = new URL(remoteFile);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();

					byte[] data = new byte[1024];
					int count;

					File file = __context.getFilesDir();
					// openFileOutput writes into getFilesDir, so this absolute path names the same
					// file the loop fills.
					localPath = new File(file, destName).getAbsolutePath();

					// the installer reads the file: readable by all, written by the agent alone
					output = __currentActivity.openFileOutput(destName,
							Context.MODE_WORLD_READABLE);
					input = connection.getInputStream();
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					output.close();
					input.close();
				} catch (Throwable e) {
					// Any failure, including a URL that does not open an HTTP connection, logs the
					// error, returns null and closes whichever streams were opened.
					log.error(new LogMessage(R.string.ANDR0051E_ADB_UPDATE_ERROR, e));
					localPath = null;
					try {
						if (output != null) output.close();
						if (input != null) input.close();
					} catch (IOException e1) {
					}
				} finally {
					if (connection != null) connection.disconnect();
				}
			}
		}
		return localPath;
	}

	/**
	 * Deletes an local APK
	 * 
	 * @param localFile the file to delete as local file path
	 * @return boolean: true to indicate success, false otherwise
	 */
	public boolean delete(String localFile) {
		// Returns false for a null path or a missing file; otherwise returns what File.delete
		// reports.
		boolean result = false;

		if (localFile == null) {
			log.error(new LogMessage(R.string.ANDR0049E_ADB_NULL_PATH));
		} else {
			File file = new File(localFile);
			if (!file.exists()) {
				log.error(new LogMessage(R.string.ANDR0015E_FILE_NOT_FOUND));
			} else {
				result = file.delete();
			}
		}
		return result;
	}

	/**
	 * Runs an application that has a name other then MainActivity
	 * 
	 * @param pkgName
	 *            package name of this application
	 * @param mainActivity
	 *            name of mainActivity
	 * @param requestcode
	 *            call code for which application notifies when it is done
	 * @param displayRecord
	 * 			  flag to ask the agent to display the recording 
	 * @param startingBundle
	 *            extras added to the launch intent, may be null
	 * @return boolean: true to indicate success, false otherwise
	 */
	public boolean run(String pkgName, String mainActivity, int requestcode, boolean displayRecord, Bundle startingBundle) {
		boolean result = true;
		Intent runIntent = new Intent(Intent.ACTION_MAIN);
		runIntent.setComponent(new ComponentName(pkgName, mainActivity));
		runIntent.setFlags(
			      Intent.FLAG_ACTIVITY_CLEAR_TOP 
			    | Intent.FLAG_ACTIVITY_NEW_TASK);  
		// The recording flag is added before startingBundle, so a key of the same name in
		// startingBundle overrides it.
		Bundle extras = new Bundle();
		extras.putBoolean("RMOT_DIPLAY_RECORDING", displayRecord);
		if (startingBundle != null) {
			extras.putAll(startingBundle);
		}		
		runIntent.putExtras(extras);
		try {
			// Only a missing target activity is caught and turned into false.
			__currentActivity.startActivityForResult(runIntent, requestcode);
		} catch (ActivityNotFoundException e) {
			log.error(new LogMessage(R.string.ANDR0052E_ADB_RUN_ERROR));
			result = false;
		}
		return result;
	}

	/**
	 * Runs an application through its launch intent
	 * 
	 * @param packagename
	 *            package name of this application
	 * @param requestcode the requestcode for which the server notifies
	 * @return boolean: true to indicate success, false otherwise
	 */
	public boolean run(String packagename, int requestcode) {
		boolean result;
		// Returns false when the package manager has no launch intent for the package; in that
		// case nothing is started.
		Intent intent = __currentActivity.getPackageManager()
				.getLaunchIntentForPackage(packagename);

		if (intent != null) {
			__currentActivity.startActivityForResult(intent, requestcode);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Delivers a result produced off the normal activity-result path. It looks up onActivityResult
	 * with an int, int, Intent signature on the activity's class chain and invokes it with a null
	 * Intent. If no such method is found, nothing happens; reflection errors are only printed.
	 */
	protected void callCallbackMethod(int requestcode, int result) {
		Method method = findProtectedMethod("onActivityResult", new Class[] {
				int.class, int.class, Intent.class },
				__currentActivity.getClass());
		if (method != null) {
			try {
				method.setAccessible(true);
				method.invoke(__currentActivity, requestcode, result, null);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks from cls up to, but not including, Object using getDeclaredMethod, which also finds
	 * protected and private methods. It returns the declaration on the nearest class, or null.
	 */
	private Method findProtectedMethod(String name, Class[] params, Class cls) {
		Method method = null;
		while (method == null && cls != Object.class) {
			try {
				method = cls.getDeclaredMethod(name, params);
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
			cls = cls.getSuperclass();
		}
		return method;
	}

	// trying to kill the triggered processes
	public void killProcess(String pkgName) {
		deepKill(pkgName);
	}

	/**
	 * Collects the target package at most once, and only when some running process lists it in
	 * pkgList; a null or empty name returns at once.
	 */
	private void deepKill(String targetPackage) {
		if (targetPackage == null || targetPackage.length() == 0)
			return;
		ActivityManager activityManager = (ActivityManager) __currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		List<String> processList = new ArrayList<String>();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.pkgList != null) {
				for (String pkgName : procInfo.pkgList) {
					// killBackgroundProcesses takes a package name, not a process name
					if (targetPackage.equals(pkgName) && !processList.contains(targetPackage)) {
						processList.add(targetPackage);
						break;
					}
				}
			}
		}
		// From API 22 on, the package is added even when no running process listed it, so
		// killBackgroundProcesses is always called there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
				&& !processList.contains(targetPackage))
			processList.add(targetPackage);

		StringBuilder builder = new StringBuilder("========> killing \n");
		for (String procName : processList) {
			activityManager.killBackgroundProcesses(procName);
			builder.append("\t" + procName + "\n");
		}
		System.out.println(builder.toString());
	}

	protected void showIndeterminateProgressDialog(final boolean start) {
		// Posted to the UI thread because dialogs must be created and dismissed there, which lets
		// background threads call this method.
		__currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Any earlier dialog is dismissed first, so show and hide calls replace each
				// other. A StatusBarActivity is told to ignore the focus gain this dismissal
				// causes.
				if (progressDialog != null) {
					if (__currentActivity instanceof StatusBarActivity) {
						((StatusBarActivity) __currentActivity).ignoreNextWindowFocusGain();
					}
					progressDialog.dismiss();
				}
				if (start) {
					progressDialog = new ProgressDialog(__currentActivity);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(__currentActivity
							.getText(R.string.label_please_wait));
					progressDialog.show();
				}
			}

		});
	}

	// Uses the USB toolbox when its command stream is connected, the silent
	// ADB toolbox when ADB is ready, and the classic one otherwise
	public static APKToolBox instance(Activity currentActivity) {

		// A null activity keeps the previously stored activity and context.
		if (currentActivity != null) {
			__currentActivity = currentActivity;
			__context = __currentActivity.getApplicationContext();
		}

		boolean use_USB = PreferenceManager.getDefaultSharedPreferences(currentActivity).getBoolean(
				"key_use_USB", true);

		APKToolBox toolbox;
		// The USB toolbox wins when the key_use_USB preference (default true) is on and the
		// command stream is connected. The silent toolbox is chosen only if the last checkAdbReady
		// probe set the ADB flag, so that probe must have finished before this call; the classic
		// toolbox is the fallback.
		if (use_USB && ADBSocketServer.instance().isCommandStreamConnected()) {
			toolbox = APKToolBoxUSB.instance(currentActivity);
		} else if (ADBScript.getAdbState()) {
			toolbox = APKToolBoxSilent.instance(currentActivity);
		} else
			toolbox = APKToolBoxClassic.instance(currentActivity);
		
		return toolbox;
	}

	/**
	 * Installs the APK pointed at local path.
	 * 
	 * @param apkName
	 *            the APK file to install
	 * @param pkgName
	 *            the package name of the application
	 */
	public abstract boolean install(String apkName, String pkgName, int requestcode, boolean shouldReplace);

	/**
	 * Uninstalls the application corresponding to the given package name
	 * 
	 * @param pkgName
	 *            the package name to uninstall
	 */
	public abstract boolean uninstall(String pkgName, int requestcode);
}
