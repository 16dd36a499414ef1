/*
 * Singleton that starts toolbox requests and routes their activity results back to them. Each
 * request's parameters are stored under an increasing integer code, which is passed either to
 * startActivityForResult or to APKToolBox, and onActivityResult finds them again by that code. For
 * APK requests, dispatchRequest(int) peeks the next step (uninstall, install, run, then
 * post-install action) and starts it. onActivityResult, called with the same code, polls that step
 * off, updates the model status and calls dispatchRequest again. QR-code, settings and
 * passive-mode requests get a single result each, handled in onActivityResult.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.zxing.client.android.CaptureActivity;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.mobile.android.client.ui.PassiveModeActivity;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.SettingsActivity;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.OSUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBScript;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.APKToolBox;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;

/**
 * the mission of this class is to make sure we have receving request for all
 * activity of the toolbox. In order to do so, this class keeps track of all
 * requests using a map. The index of the tuple of the map should be the
 * request code given in the intent
 * 
 */
public class ActivityScheduler {

	/**
	 * singleton pattern instance
	 */
	private static ActivityScheduler __instance;
	/**
	 * Logs under the Core component.
	 */
	private RMOTLog log;

	/**
	 * one instance of the dispatcher only
	 * 
	 * @param currentActivity
	 */
	private ActivityScheduler(StatusBarActivity currentActivity) {
		statusBarActivity = currentActivity;
		// Read only when the singleton is created; later changes arrive through
		// setDisplayRecording.
		displayRecording = PreferenceManager.getDefaultSharedPreferences(currentActivity).getBoolean("key_trace_recording", false);
		log = LogFactory.instance(currentActivity).getLog(ComponentKind.Core);
	}

	public static void setDisplayRecording(boolean displayRecording) {
		ActivityScheduler.displayRecording = displayRecording;
	} // setDisplayRecording()

	/**
	 * Creates the singleton on the first call; every call then points both statusBarActivity and
	 * realActivity at the given activity.
	 */
	public static ActivityScheduler instance(StatusBarActivity currentActivity) {
		if (__instance == null) {
			__instance = new ActivityScheduler(currentActivity);
		}
		if (__instance.statusBarActivity != currentActivity) {
			__instance.statusBarActivity = currentActivity;
		}
		__instance.realActivity = currentActivity;

		return __instance;
	}

	/**
	 * this method should be used to get the instance only once the instance of
	 * this class is created.
	 * 
	 * @param realActivity
	 * @return
	 */
	public static ActivityScheduler instance(Activity realActivity) {
		if (__instance != null) {
			__instance.realActivity = realActivity;
		}

		return __instance;
	}

	/**
	 * Starts at 1 and only grows, so each code is handed out once per instance.
	 */
	private int nextRequestCode = 1;
	private StatusBarActivity statusBarActivity;

	// should be use with caution, we have to avoid to have an Activity in a
	// singleton....
	private Activity realActivity;
	private static boolean displayRecording;
	/**
	 * keeps track of all activity request ;).
	 */
	private Map<Integer, IToolBoxParameters> parametersMap = null;

	/**
	 * Set only inside the runnable built by dispatchRequest(IToolBoxParameters), and
	 * dispatchRequest(int) relies on it already being set.
	 */
	private APKToolBox toolbox;

	/**
	 * Returns the code given to this entry, e.g. 1 for the first request and 2 for the second.
	 */
	private int storeParameters(IToolBoxParameters params) {

		if (parametersMap == null) {
			parametersMap = new ConcurrentHashMap<Integer, IToolBoxParameters>();
		}
		int code = nextRequestCode;
		nextRequestCode++;
		parametersMap.put(code, params);
		return code;
	}

	/**
	 * this methos should return null in case of error
	 * @param code
	 * @return
	 */
	private IToolBoxParameters getParameters(int code) {
		return (parametersMap == null) ? null : parametersMap.get(code);
	}

	/**
	 * try to remove parameter...
	 * @param code
	 * @return true if removal is done
	 */
	private boolean removeParameters(int code) {
		return (parametersMap == null) ? false : (parametersMap.remove(code)!=null);
	}
	/**
	 * This method must be used to start a request to the toolbox
	 * This method will do following :
	 * - wait for adb readiness
	 * - then call dispatch request method
	 * @param params
	 */
	public void dispatchRequest(IToolBoxParameters params) {
		// The code is fixed before waiting for ADB, so the runnable can process the stored
		// parameters once ADB is ready.
		final int paramIndex = storeParameters(params);
		final Runnable action = new Runnable() {

			@Override
			public void run() {
				toolbox = APKToolBox.instance(realActivity);
				ActivityScheduler.this.dispatchRequest(paramIndex);
			}
		};

		ADBScript.checkAdbReady(action);
	}
	public void callQRCode() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(realActivity);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("preferences_play_beep", false);
		// Falls back to 79 when the scanner package is not installed.
		int currentVersion = 79;
		try {
			PackageInfo pInfo = realActivity.getPackageManager().getPackageInfo("com.google.zxing.client.android", 0);
			currentVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		edit.putInt("preferences_help_version_shown", currentVersion);
		edit.commit();

		// Explicitly targets the bundled CaptureActivity; the extras turn off history, set the
		// prompt, and ask for UTF-8 QR codes.
		Intent intent = new Intent(realActivity.getApplicationContext(), CaptureActivity.class);
		Bundle b = new Bundle();
		intent.setAction("com.google.zxing.client.android.SCAN");

		b.putBoolean("SAVE_HISTORY", false);
		b.putString("PROMPT_MESSAGE", realActivity.getString(R.string.qr_code_prompt));

		b.putString("CHARACTER_SET", "UTF-8");
		b.putString("SCAN_FORMATS", "QR_CODE_MODE");
		intent.putExtras(b);

		ToolBoxParametersQRCode params = new ToolBoxParametersQRCode();

		// The request code ties the scan result to ToolBoxParametersQRCode in onActivityResult.
		int paramIndex = storeParameters(params);
		realActivity.startActivityForResult(intent, paramIndex);
	}

	public void callSettings() {
		ToolBoxParametersSettings params = new ToolBoxParametersSettings();

		int paramIndex = storeParameters(params);
		Intent settingIntent = new Intent(realActivity.getApplicationContext(), SettingsActivity.class);
		Bundle b = new Bundle();
		// Tells the settings screen whether the device is web-UI only.
		boolean isWebUiOnly = DeviceTools.instance(statusBarActivity).isWebUiOnly();
		b.putBoolean("web_ui_only", isWebUiOnly);
		settingIntent.putExtras(b);
		realActivity.startActivityForResult(settingIntent, paramIndex);
	}

	/**
	 * Accepts only an existing, regular, non-empty file; each rejection reason is printed to
	 * standard output.
	 */
	private boolean validApk(String name) {
		boolean ret = false;
		if (name == null) {
			System.out.println("valid apk : null name => abort");
		} else {
			File f = new File(name);
			if (!f.exists()) {
				System.out.println("valid apk : file not exist => abort");
			} else if (!f.isFile()) {
				System.out.println("valid apk : file is not a file => abort");
			} else if (f.length() == 0) {
				System.out.println("valid apk : file length is zero => abort");
			} else {
				ret = true;
			}

		}
		return ret;
	}

	private void pingWaiting() {
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				// Waiting starts only when ADB is not ready and the ADB command stream is not
				// connected.
				if ((!ADBScript.getAdbState()) && (!ADBSocketServer.instance().isCommandStreamConnected())) {
					ModelPersistance.instance(statusBarActivity).startWaiting();
				}

			}
		};
		ADBScript.checkAdbReady(r);
	}

	/**
	 * Processes the next pending step of the request.
	 * 
	 * @param request
	 *            the code for responding
	 */
	private void dispatchRequest(final int request) {
		// Only ToolBoxParametersApk requests are processed. Steps are peeked rather than polled,
		// so each one stays queued until onActivityResult polls it after the result arrives.
		IToolBoxParameters generalParams = getParameters(request);
		if (generalParams == null) {
			// nothing to do.
			return;
		}
		if (!(generalParams instanceof ToolBoxParametersApk)) {
			return;
		}
		ToolBoxParametersApk params = (ToolBoxParametersApk) generalParams;
		if (params.isDone()) {
			// clean up !!!
			removeParameters(request);
			return;
		}
		boolean abortOnError = params.isAbortOnError();
		// Uninstall steps come before any install, run or post-install step.
		String unInstallPkgName = params.peekUninstall();
		if (unInstallPkgName != null) {
			log.info(new LogMessage(R.string.ANDR0061I_UNINSTALLING_APP, unInstallPkgName));
			pingWaiting();
			toolbox.uninstall(unInstallPkgName, request);
			/*
			 * do not removeParameters
			 */
			return;
		}
		InstallInfo installInfo = params.peekInstall();
		if (installInfo != null) {
			final String installPkgName = installInfo.getPkgName();
			final String installApkName = installInfo.getApkName();
			// An unusable APK ends the whole request when abortOnError is set; otherwise that
			// install is skipped and the next step is tried, recursing once per skipped install.
			if (!validApk(installApkName)) {
				System.out.println("invalid apk");
				log.error(new LogMessage(R.string.ANDR0063E_ERROR_INSTALLING, ((installPkgName == null) ? "" : installPkgName)));
				if (abortOnError) {
					removeParameters(request);
					return;
				} else {
					// recursive call, beware !
					params.pollInstall();
					dispatchRequest(request);
					return;
				}
			}
			try {
				// Makes the APK world-readable and its directory world-traversable before
				// installing; failing to start chmod is handled like an invalid APK.
				Runtime.getRuntime().exec(new String[] { "chmod", "644", installApkName });
				Runtime.getRuntime().exec(new String[] { "chmod", "755", new File(installApkName).getParent().toString() });
			} catch (IOException ie) {
				log.info(new LogMessage(R.string.ANDR0063E_ERROR_INSTALLING, ((installPkgName == null) ? "" : installPkgName)), ie);
				if (abortOnError) {
					removeParameters(request);
					return;
				} else {
					// recursive call, beware !
					params.pollInstall();
					dispatchRequest(request);
					return;
				}
			}
			log.info(new LogMessage(R.string.ANDR0062I_INSTALLING_APP, installPkgName == null ? "" : installPkgName));
			pingWaiting();
			// If install returns true, the request stays stored for onActivityResult; if it
			// returns false, the same abort-or-skip rule applies.
			if (!toolbox.install(installApkName, installPkgName, request, installInfo.shouldReplace())) {
				log.info(new LogMessage(R.string.ANDR0063E_ERROR_INSTALLING, ((installPkgName == null) ? "" : installPkgName)));
				if (abortOnError) {
					removeParameters(request);
				} else {
					// recursive call, beware !
					params.pollInstall();
					dispatchRequest(request);
				}
			}
			/*
			 * do not removeParameters
			 */
			return;
		}
		RunInfo runInfo = params.peekRun();
		if (runInfo != null) {
			String pkgName = runInfo.getPkgName();
			String mainActivity = runInfo.getMainActivityName();
			// The parameters are removed before the app is launched, so this request ends with the
			// run step.
			removeParameters(request);
			if ((mainActivity != null) && (pkgName != null)) {
				
				
				// Any running copy is killed first, and recording mode starts before launch only
				// for a RecordingReady app.
				toolbox.killProcess(pkgName);
				if(runInfo.getKind()==ApplicationFileKind.RecordingReady){
					ModelPersistance.instance(statusBarActivity).startRecord();
				}
				
				
				toolbox.run(pkgName, mainActivity, 0, displayRecording, runInfo.getStartingBundle());
			}
			return;
		}
		Runnable postAction = params.peekPostInstall();
		if (postAction != null) {
			// Runs on the calling thread and stays queued; only onActivityResult polls it off.
			postAction.run();
			return;
		}

	}

	private void filterAddressAndConnect(String scanned) {
		// Null or empty scan text is ignored, and nothing is saved.
		if ((scanned == null) || (scanned.length() == 0)) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(realActivity);
		SharedPreferences.Editor edit = preferences.edit();
		String host = scanned;
		try {
			URI uri = new URI(scanned);
			host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()).toString();
		} catch (Throwable e) {
			log.error(new LogMessage(R.string.ANDR0002E_UNKNOWN), e);
		}
		edit.putString("key_address", host);
		edit.commit();
		
		if (host == null || host.length() == 0) {
			return;
		}
		
		// The connection is triggered only after the address has been committed to preferences.
		statusBarActivity.getStatusBar().triggerConnection();
	}
	
	public void onActivityResult(int request, int resultCode, Intent data) {
		IToolBoxParameters generalParams = getParameters(request);
		if (generalParams == null) {
			// nothing to do.
			return;
		}
		if (generalParams instanceof ToolBoxParametersQRCode) {
			// The scan text is read only on RESULT_OK, so a cancelled scan changes nothing.
			if (resultCode == Activity.RESULT_OK) {
				// qr code decoded used it. 
				String result = data.getStringExtra("SCAN_RESULT");
				log.info(new LogMessage(R.string.ANDR0072I_QRCODE_DECODED, ((result == null) ? "" : result)));

				filterAddressAndConnect(result);
			}

		} else if (generalParams instanceof ToolBoxParametersSettings) {
			if(data != null){
				// Reconnects with the stored address only when the settings screen reports changed
				// credentials.
				boolean credentialChanged = data.getBooleanExtra("credential_changed", false);
				if(credentialChanged){
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(realActivity);
					String address = preferences.getString("key_address", "");
					filterAddressAndConnect(address);
				}
			}
		}
		// A passive-mode result ends passive mode whatever its result code.
		if (generalParams instanceof ToolBoxParametersPassive) {
			statusBarActivity.getModelPersistance().setPassiveMode(false);
		} else if (generalParams instanceof ToolBoxParametersApk) {
			ToolBoxParametersApk params = (ToolBoxParametersApk) generalParams;
			boolean abortOnError = params.isAbortOnError();
			if (params.isDone()) {
				// clean up !!!
				removeParameters(request);
				return;
			}
			// An uninstall counts as successful only if the package is gone afterwards; the model
			// is then marked NOT_INSTALLED.
			String unInstallPkgName = params.pollUninstall();
			if (unInstallPkgName != null) {
				if(OSUtils.isInstalled(realActivity, unInstallPkgName)){
					log.error(new LogMessage(R.string.ANDR0080E_INSTALL_ABORT));
					if(abortOnError){
						removeParameters(request);
					} else {
						dispatchRequest(request);
					}
					return;
				} else {
					final int modelIndex;
					int _modelIndex = params.getModelIndex();
					// A model index of -1 means the model is looked up by package name.
					if(_modelIndex == -1){
						modelIndex = statusBarActivity.getModelPersistance().getModelIndexFromPkgName(unInstallPkgName);
					} else {
						modelIndex = _modelIndex;
					}
					statusBarActivity.getModelPersistance().updateModelStatus(modelIndex, Constants.LocalStatus.NOT_INSTALLED);
				}
				dispatchRequest(request);
				return;

			}
			InstallInfo installInfo = params.pollInstall();
			if (installInfo != null) {
				String installPkgName = installInfo.getPkgName();
				// An install counts as successful only if the package is present afterwards. The
				// model status then follows the installed file kind, and iOS kinds throw an Error.
				if(!OSUtils.isInstalled(realActivity, installPkgName)){
					log.error(new LogMessage(R.string.ANDR0080E_INSTALL_ABORT));
					if(abortOnError){
						removeParameters(request);
					} else {
						dispatchRequest(request);
					}
					return;
				} else {
					log.info(new LogMessage(R.string.ANDR0064I_INSTALL_DONE));
					final int modelIndex;
					int _modelIndex = params.getModelIndex();
					if(_modelIndex == -1){
						modelIndex = statusBarActivity.getModelPersistance().getModelIndexFromPkgName(installPkgName);
					}else {
						modelIndex = _modelIndex;
					}

					switch(installInfo.getKind()){
					case Original:
						statusBarActivity.getModelPersistance().updateModelStatus(modelIndex, Constants.LocalStatus.ORIGINAL);
						break;
					case PlaybackReady:
						statusBarActivity.getModelPersistance().updateModelStatus(modelIndex, Constants.LocalStatus.PLAYBACK);
						break;
					case RecordingReady:
						statusBarActivity.getModelPersistance().updateModelStatus(modelIndex, Constants.LocalStatus.RECORD);
						break;
					case iOS_InstrumentedForDevice:
					case iOS_InstrumentedForSimulator:
					case iOS_OriginalForDevice:
					case iOS_OriginalForSimulator:
						throw new Error("unexpected application file kind:" + installInfo.getKind());
					}

					dispatchRequest(request);
					return;
				}
			}
			// A polled run step only logs completion before the next step is dispatched.
			RunInfo runinfo = params.pollRun();
			if (runinfo != null) {
				log.info(new LogMessage(R.string.ANDR0066I_RUN_DONE));
				
				
				dispatchRequest(request);
				return;
			}
			// Removes the post-install action and moves on to the next step, or to cleanup once
			// the parameters report done.
			Runnable postAction = params.pollPostInstall();
			if (postAction != null) {
				dispatchRequest(request);
				return;
			}
		}
	}

	public void openPassive() {
		Intent intent = new Intent(realActivity.getApplicationContext(), PassiveModeActivity.class);
		ToolBoxParametersPassive params = new ToolBoxParametersPassive();

		// The returned code lets onActivityResult recognise the passive-mode result and end
		// passive mode.
		int paramIndex = storeParameters(params);
		realActivity.startActivityForResult(intent, paramIndex);
	}

}
