/*
 * Keeps the agent's in-memory model of applications and tests, loaded from local files at
 * construction and kept current by observers on the shared remote model. It also turns run
 * requests into install-and-launch steps. A single shared instance is rebound to whichever
 * activity last called instance(), and change listeners run on that activity's UI thread. A launch
 * flows from requestRun or playLaunchConfiguration to getApplicationApk, which uses the cache or a
 * download; downloads return through the APK observer. Both paths reach fileReady, which gathers
 * every file a launch needs in pendingLaunches, then queues uninstalls, installs and a
 * post-install run with the ActivityScheduler. Mode flags are plain fields, and each change pings
 * the workbench when logged in.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.WebUiApp;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelWepApp;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.InstallInfo;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.RunInfo;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ToolBoxParametersApk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's model: the workbench's applications, web applications and tests (kept on the device
 * for offline use), what the device holds of them, and the mode the device is in (passive,
 * recording, running, waiting for an installer confirmation). It downloads, installs and launches
 * the applications through the ActivityScheduler.
 *
 */
public class ModelPersistance {
	/** Launch extras given to an application started by the agent */
	public static final String EXTRA_APP_UID = "app-uid"; //$NON-NLS-1$
	public static final String EXTRA_TEST_UID = "test-uid"; //$NON-NLS-1$
	public static final String EXTRA_PLAYBACK_UID = "playback-uid"; //$NON-NLS-1$
	public static final String EXTRA_URL = "url"; //$NON-NLS-1$
	/** Suffix of the package name of an application's test package */
	public static final String TEST_PACKAGE_SUFFIX = ".test"; //$NON-NLS-1$
	/** Folder of the local cache receiving the downloads */
	public static final String PENDING_FOLDER_NAME = "pending"; //$NON-NLS-1$

	/**
	 * Created lazily by instance(); its activity field is replaced on every instance() call.
	 */
	private static ModelPersistance __instance;
	private static boolean displayingDebugSettings = false;

	/**
	 * Replaced by every instance() call, so the file cache, the package manager, refresh
	 * parameters and UI-thread posting all use the latest caller.
	 */
	private StatusBarActivity activity;
	private RMOTLog log;

	/**
	 * The four flags are independent; endModes clears record, running and waiting together, while
	 * passive mode changes only through setPassiveMode.
	 */
	private boolean passiveMode = false;
	private boolean recordMode = false;
	private boolean runningMode = false;
	private boolean waitingConfirmation = false;

	/** Every application known, the index in this list is the model index, it never changes */
	private final List<ModelDetail> allDetail = new ArrayList<ModelDetail>();
	/** UIDs of the applications of the last list received */
	private final Set<String> listedUids = new HashSet<String>();
	/**
	 * Stays false until the first list arrives. Until then getApplications shows every detail
	 * loaded from local files, while getWebApps shows none because listedUids is empty.
	 */
	private boolean listReceived = false;
	/**
	 * Tests per application UID; each test list received replaces its entry whole.
	 */
	private final Map<String, TestSuiteAbstract[]> allTests = new HashMap<String, TestSuiteAbstract[]>();
	/** Files downloaded for a launch until all it needs is there */
	private final Map<DeviceLaunchConfiguration, Map<ApplicationFileKind, String>> pendingLaunches = new HashMap<DeviceLaunchConfiguration, Map<ApplicationFileKind, String>>();
	/**
	 * Copy-on-write lets listeners be added or removed while notifyListeners iterates, without a
	 * ConcurrentModificationException.
	 */
	private final List<Runnable> allListener = new CopyOnWriteArrayList<Runnable>();

	/**
	 * Stored details and tests are loaded before the observers are registered, so the first remote
	 * list merges into existing entries by UID.
	 */
	private ModelPersistance(StatusBarActivity activity) {
		this.activity = activity;
		log = LogFactory.instance(activity).getLog(ComponentKind.Core);
		for (ApplicationDetails details : getFilePersistance().retrieveLocalApplicationDetails()) {
			addDetails(details);
		}
		allTests.putAll(getFilePersistance().retrieveLocalTests());
		addObservers();
	}

	/**
	 * The first call creates the model; every call rebinds it to the given activity, and starts
	 * the wait for the USB bridge when the activity asks for it.
	 */
	public static synchronized ModelPersistance instance(StatusBarActivity activity) {
		if (__instance == null) {
			__instance = new ModelPersistance(activity);
		}
		// Rebinding happens on every call, not only on creation, so later work reports through the
		// caller rather than the activity that created the model.
		__instance.activity = activity;
		if (activity.shouldWaitForAdbBridge()) {
			activity.getStatusBar().waitForAdbBridge();
		}
		return __instance;
	}

	/**
	 * Shows or hides the debug settings of the settings screen.
	 */
	public static void setDisplayingDebugSettings(boolean displaying) {
		displayingDebugSettings = displaying;
	}

	public static boolean isDisplayingDebugSettings() {
		return displayingDebugSettings;
	}

	public FilePersistance getFilePersistance() {
		return FilePersistance.instance(activity);
	}

	private RemoteModelAccessor getRemoteModel() {
		RemoteModelAccessor remoteModel = StatusBar.getSharedRemoteModel();
		// A missing shared model and a logged-out one both count as offline; every caller treats
		// null as a reason to skip the remote request.
		return (remoteModel != null && remoteModel.isLoggedIn()) ? remoteModel : null;
	}

	/**
	 * @param listener run on the UI thread each time the model changes
	 */
	public void addModelListener(Runnable listener) {
		allListener.add(listener);
	}

	public void removeModelListener(Runnable listener) {
		allListener.remove(listener);
	}

	private void notifyListeners() {
		// Posted to the bound activity's UI thread, so listeners may touch views whatever thread
		// changed the model.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				for (Runnable listener : allListener) {
					listener.run();
				}
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//						Modes of the device
	///////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		// The ping goes out even when the value does not change.
		this.passiveMode = passiveMode;
		pingState();
	}

	public boolean isRecordMode() {
		return recordMode;
	}

	/**
	 * A recording-ready application is launched: the device is recording.
	 */
	public void startRecord() {
		recordMode = true;
		pingState();
	}

	public boolean isRunningMode() {
		return runningMode;
	}

	/**
	 * An application is launched to run or to play a test back: the device is running.
	 */
	public void startRunning() {
		runningMode = true;
		pingState();
	}

	public boolean isWaitingConfirmation() {
		return waitingConfirmation;
	}

	/**
	 * The system installer is asked to (un)install: the device waits for the user's confirmation.
	 */
	public void startWaiting() {
		waitingConfirmation = true;
		pingState();
	}

	/**
	 * The agent is in front again: a recording, a run or a confirmation is over.
	 */
	public void endModes() {
		// The ping goes out only when some flag was actually set, so calling this while idle sends
		// nothing.
		if (recordMode || runningMode || waitingConfirmation) {
			recordMode = runningMode = waitingConfirmation = false;
			pingState();
		}
	}

	/**
	 * Pings the workbench with the new state of the device when logged in.
	 */
	private void pingState() {
		// When offline, the flag changes locally and no ping is sent.
		if (getRemoteModel() != null) {
			DeviceTools.instance(activity).pingDevice(true);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//						Applications and tests
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Asks the workbench again for the applications and for the tests of each application UID
	 * among the current activity's refresh parameters.
	 */
	public void requestRefresh() {
		RemoteModelAccessor remoteModel = getRemoteModel();
		// When offline, neither the application list nor any tests are requested.
		if (remoteModel == null) return;
		remoteModel.refreshApplicationsDetails(OsType.Android);
		Object[] params = activity.getRefreshParams();
		if (params != null) {
			for (Object param : params) {
				// Only String parameters are taken as application UIDs; parameters of any other
				// type are skipped.
				if (param instanceof String) {
					requestTests((String)param);
				}
			}
		}
	}

	/**
	 * Asks the workbench for the tests of an application on this device.
	 */
	public void requestTests(String appUid) {
		RemoteModelAccessor remoteModel = getRemoteModel();
		if (remoteModel != null) {
			remoteModel.getApplicationTests(appUid, DeviceTools.getDeviceId(activity));
		}
	}

	/**
	 * @return the tests known of the application, never null
	 */
	public synchronized TestSuiteAbstract[] getTests(String appUid) {
		TestSuiteAbstract[] tests = allTests.get(appUid);
		// An empty array for an unknown UID lets callers loop without null checks.
		return (tests == null) ? new TestSuiteAbstract[0] : tests;
	}

	/**
	 * @return the native applications of the last list (all known ones when offline), local status filled
	 */
	public synchronized ModelDetail[] getApplications() {
		List<ModelDetail> ret = new ArrayList<ModelDetail>();
		for (ModelDetail detail : allDetail) {
			// Example: after a list naming only A, a stored B is hidden; before any list, both A
			// and B show. Web applications are always excluded here.
			if (!(detail instanceof ModelWepApp) && (!listReceived || listedUids.contains(detail.getUID()))) {
				// Local status is recomputed on every call, so it reflects the device at call
				// time.
				OSUtils.fillLocalStatus(activity, detail);
				ret.add(detail);
			}
		}
		return ret.toArray(new ModelDetail[ret.size()]);
	}

	/**
	 * @return the web applications of the last list
	 */
	public synchronized ModelWepApp[] getWebApps() {
		List<ModelWepApp> ret = new ArrayList<ModelWepApp>();
		for (ModelDetail detail : allDetail) {
			// Unlike getApplications there is no offline fallback: no web application shows before
			// a list arrives.
			if (detail instanceof ModelWepApp && listedUids.contains(detail.getUID())) {
				ret.add((ModelWepApp)detail);
			}
		}
		return ret.toArray(new ModelWepApp[ret.size()]);
	}

	/**
	 * @return the application of the UID, null when unknown
	 */
	public synchronized ModelDetail getModelDetail(String uid) {
		int index = getModelIndex(uid);
		return (index == -1) ? null : allDetail.get(index);
	}

	/**
	 * @return the application of the model index, null when there is none
	 */
	public synchronized ModelDetail getModelDetail(int index) {
		// Bounds-checked, so the -1 returned by getModelIndex yields null.
		return (index < 0 || index >= allDetail.size()) ? null : allDetail.get(index);
	}

	/**
	 * @return the model index of the application, -1 when unknown
	 */
	public synchronized int getModelIndex(String uid) {
		// Linear scan; indexes stay stable because entries are only ever appended to allDetail.
		for (int i = 0; i < allDetail.size(); i++) {
			if (allDetail.get(i).getUID().equals(uid)) return i;
		}
		return -1;
	}

	/**
	 * @return the model index of the application having this package (in any form), -1 when none has
	 */
	public synchronized int getModelIndexFromPkgName(String pkgName) {
		for (int i = 0; i < allDetail.size(); i++) {
			ApplicationDetails details = allDetail.get(i).getApplicationDetails();
			// Matches either the application's own package or its test package; a null pkgName
			// scans the whole list and returns -1.
			if (pkgName != null && (pkgName.equals(getPkgName(details, ApplicationFileKind.Original)) || pkgName.equals(getPkgName(details, ApplicationFileKind.TestPackage)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the local status of the application of the model index and remembers it for its package.
	 */
	public void updateModelStatus(int index, Constants.LocalStatus status) {
		ModelDetail detail = getModelDetail(index);
		if (detail == null) return;
		// The status is stored under the original package name whatever the status, before the
		// in-memory field is set and listeners are told.
		OSUtils.storeLocalStatus(activity, getPkgName(detail, ApplicationFileKind.Original), status);
		detail.setLocalStatus(status);
		notifyListeners();
	}

	/**
	 * @return the package name of the given kind of file of the application, null when unknown
	 */
	public static String getPkgName(ApplicationDetails details, ApplicationFileKind kind) {
		if (details == null || details.packageName == null) return null;
		// Example: packageName com.x gives com.x.test for TestPackage and com.x for every other
		// kind. Original, recording-ready and playback-ready forms therefore share one package
		// name.
		return (kind == ApplicationFileKind.TestPackage) ? details.packageName + TEST_PACKAGE_SUFFIX : details.packageName;
	}

	public String getPkgName(ModelDetail detail, ApplicationFileKind kind) {
		return getPkgName(detail.getApplicationDetails(), kind);
	}

	/**
	 * Merges by UID. A known UID keeps its model index and icon and only gets the new details; an
	 * unknown UID is appended, wrapped as ModelWepApp when it is a WebUiApp, and gets its stored
	 * icon loaded.
	 */
	private synchronized ModelDetail addDetails(ApplicationDetails details) {
		ModelDetail detail = getModelDetail(details.uid);
		if (detail == null) {
			detail = (details instanceof WebUiApp) ? new ModelWepApp((WebUiApp)details) : new ModelDetail(details);
			allDetail.add(detail);
			loadIcon(detail);
		} else {
			detail.setApplicationDetails(details);
		}
		return detail;
	}

	private void loadIcon(ModelDetail detail) {
		String fileName = getFilePersistance().retrieveExistingIconFileName(detail.getUID());
		// A missing or undecodable icon file leaves the icon unset, which makes the list observer
		// request the icon again.
		Bitmap bitmap = (fileName == null) ? null : BitmapFactory.decodeFile(fileName);
		if (bitmap != null) {
			detail.setIcon(Utils.instance().resizeIcon(bitmap));
		}
	}

	private void addObservers() {
		RemoteModelAccessor.getApplicationsDetailsObservable().addObserver(new ObservableData.Observer<ApplicationDetails[]>() {
			public void update(ObservableData<ApplicationDetails[]> observable, ApplicationDetails[] allDetails, Object[] keys) {
				// A null list is ignored, and the previous list and listedUids are kept.
				if (allDetails == null) return;
				List<String> missingIcons = new ArrayList<String>();
				synchronized (ModelPersistance.this) {
					listReceived = true;
					// The set is rebuilt rather than merged, so an application dropped by the
					// workbench leaves the screen lists while its ModelDetail keeps its index.
					listedUids.clear();
					for (ApplicationDetails details : allDetails) {
						listedUids.add(details.uid);
						ModelDetail detail = addDetails(details);
						// Each received detail is persisted, so the constructor can load it when
						// there is no connection.
						getFilePersistance().storeDetails(details);
						// Icons are never requested for web applications.
						if (detail.getIcon() == null && !(detail instanceof ModelWepApp)) {
							missingIcons.add(details.uid);
						}
					}
				}
				// Icon requests are sent outside the lock, and the pending folder is set before
				// any of them starts a download.
				RemoteModelAccessor remoteModel = getRemoteModel();
				if (remoteModel != null) {
					setPendingFolder(remoteModel);
					for (String uid : missingIcons) {
						remoteModel.getApplicationIcon(uid);
					}
				}
				notifyListeners();
			}
		});
		RemoteModelAccessor.getGetIconObservable().addObserver(new ObservableData.Observer<FileDownload>() {
			public void update(ObservableData<FileDownload> observable, FileDownload file, Object[] keys) {
				// keys[0] is the UID the icon was requested for; icons for unknown UIDs and null
				// downloads are dropped.
				String uid = (String)keys[0];
				ModelDetail detail = getModelDetail(uid);
				if (detail == null || file == null) return;
				getFilePersistance().retrieveIcon(file, uid);
				loadIcon(detail);
				notifyListeners();
			}
		});
		RemoteModelAccessor.getTestListObservable().addObserver(new ObservableData.Observer<TestSuiteAbstract[]>() {
			public void update(ObservableData<TestSuiteAbstract[]> observable, TestSuiteAbstract[] tests, Object[] keys) {
				String appUid = (String)keys[0];
				// A null list leaves the stored tests of that application unchanged.
				if (tests == null) return;
				synchronized (ModelPersistance.this) {
					// The entry is replaced under the lock, and each test is then persisted
					// outside it.
					allTests.put(appUid, tests);
				}
				for (TestSuiteAbstract test : tests) {
					getFilePersistance().storeTest(appUid, test);
				}
				notifyListeners();
			}
		});
		RemoteModelAccessor.getGetApkObservable().addObserver(new ObservableData.Observer<FileDownload>() {
			public void update(ObservableData<FileDownload> observable, FileDownload file, Object[] keys) {
				// keys[0] carries the file kind and keys[1] the launch configuration.
				DeviceLaunchConfiguration launchConf = (DeviceLaunchConfiguration)keys[1];
				ApplicationFileKind kind = (ApplicationFileKind)keys[0];
				synchronized (ModelPersistance.this) {
					// A download for a launch that is no longer pending, for instance one dropped
					// after an earlier error, is ignored.
					if (!pendingLaunches.containsKey(launchConf)) return;
				}
				String fileName = getFilePersistance().retrieveApk(file, launchConf.app_uid, kind);
				// When the move fails, the whole launch is dropped, so any later file of it stops
				// at the check above.
				if (fileName == null) {
					log.error(new LogMessage(R.string.ANDR0063E_ERROR_INSTALLING, launchConf.app_uid));
					synchronized (ModelPersistance.this) {
						pendingLaunches.remove(launchConf);
					}
					return;
				}
				fileReady(launchConf, kind, fileName);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//						Downloads, installs and launches
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the file of the given kind of the application (from the local cache, else from the
	 * workbench), installs it and launches the application. A launch configuration naming a test
	 * also gets the test package and launches the application with the test and playback UIDs.
	 */
	public void getApplicationApk(DeviceLaunchConfiguration launchConf, ApplicationFileKind kind) {
		synchronized (this) {
			// The entry is created only once, so a second call for the test package adds its file
			// to the map the first file already started.
			if (!pendingLaunches.containsKey(launchConf)) {
				pendingLaunches.put(launchConf, new HashMap<ApplicationFileKind, String>());
			}
		}
		String fileName = getFilePersistance().retrieveExistingApkFileFullName(launchConf.app_uid, kind);
		// A zero-length cached file counts as missing and is downloaded again.
		if (fileName != null && new File(fileName).length() != 0) {
			fileReady(launchConf, kind, fileName);
			return;
		}
		RemoteModelAccessor remoteModel = getRemoteModel();
		// With no cache hit and no connection, the launch is dropped without a log entry.
		if (remoteModel == null) {
			synchronized (this) {
				pendingLaunches.remove(launchConf);
			}
			return;
		}
		setPendingFolder(remoteModel);
		// The result comes back through the APK observer, which continues with fileReady.
		remoteModel.getApplicationApk(launchConf, kind, kind);
	}

	/**
	 * Downloads are written into a folder of the local cache, from which FilePersistance moves
	 * them to their place.
	 */
	private void setPendingFolder(RemoteModelAccessor remoteModel) {
		// Set before each remote download, so the remote model writes into the pending folder
		// under the cache directory.
		File pendingFolder = new File(getFilePersistance().getCacheDir(), PENDING_FOLDER_NAME);
		pendingFolder.mkdirs();
		remoteModel.setPendingFolder(pendingFolder);
	}

	/**
	 * Plays a launch configuration of the workbench (passive mode): the test it names, else the
	 * application in its original form.
	 */
	public void playLaunchConfiguration(DeviceLaunchConfiguration launchConf) {
		if (launchConf.test_uid != null) {
			playTest(launchConf);
		} else {
			getApplicationApk(launchConf, ApplicationFileKind.Original);
		}
	}

	/**
	 * Plays a test back: the playback-ready application and the test package are installed, then
	 * the application is launched with the test and playback UIDs.
	 */
	public void playTest(DeviceLaunchConfiguration launchConf) {
		// The generated UID is written into the caller's configuration, so replaying the same
		// object reuses it.
		if (launchConf.playback_uid == null) {
			launchConf.playback_uid = UUID.randomUUID().toString();
		}
		// Because test_uid is set, fileReady then fetches the test package before anything is
		// installed.
		getApplicationApk(launchConf, ApplicationFileKind.PlaybackReady);
	}

	/**
	 * Launches an application installed in the given form; it is first downloaded and installed
	 * when the device does not hold it in that form. A web application opens its address.
	 */
	public void requestRun(String uid, ApplicationFileKind kind, boolean isWebApp) {
		ModelDetail detail = getModelDetail(uid);
		if (detail == null) return;
		DeviceLaunchConfiguration launchConf = new DeviceLaunchConfiguration(uid, null);
		if (isWebApp) {
			if (kind == ApplicationFileKind.Original) {
				// The cast requires that the caller's isWebApp flag matches the stored detail.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((ModelWepApp)detail).getFullUrl()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startRunning();
				activity.startActivity(intent);
			} else {
				// A recording-ready web application installs a browser; the flag makes fileReady
				// read the package name from the archive and add the URL extra.
				launchConf.isWebUiApp = true;
				getApplicationApk(launchConf, kind);
			}
			return;
		}
		String pkgName = getPkgName(detail, kind);
		OSUtils.fillLocalStatus(activity, detail);
		// A direct launch happens only when the app is installed in exactly the requested form.
		// Example: status ORIGINAL with kind RecordingReady goes through download and reinstall.
		String launchActivity = (detail.getLocalStatus() == localStatusOf(kind)) ? getLaunchActivity(pkgName) : null;
		if (launchActivity != null) {
			ToolBoxParametersApk params = new ToolBoxParametersApk(true, getModelIndex(uid));
			params.pushRun(new RunInfo(kind, pkgName, launchActivity, getStartingBundle(launchConf)));
			dispatch(params, kind);
		} else {
			getApplicationApk(launchConf, kind);
		}
	}

	/**
	 * TestPackage and Original both map to ORIGINAL.
	 */
	private static Constants.LocalStatus localStatusOf(ApplicationFileKind kind) {
		switch (kind) {
		case RecordingReady:
			return Constants.LocalStatus.RECORD;
		case PlaybackReady:
			return Constants.LocalStatus.PLAYBACK;
		default:
			return Constants.LocalStatus.ORIGINAL;
		}
	}

	/**
	 * @return the class name of the launcher activity of the installed package, null when there is none
	 */
	private String getLaunchActivity(String pkgName) {
		if (pkgName == null) return null;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
		// Null when the package is not installed or has no launcher activity.
		return (intent == null || intent.getComponent() == null) ? null : intent.getComponent().getClassName();
	}

	private Bundle getStartingBundle(DeviceLaunchConfiguration launchConf) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_APP_UID, launchConf.app_uid);
		// Only values that are set are put, so an absent UID leaves no key rather than a null
		// string.
		if (launchConf.test_uid != null) bundle.putString(EXTRA_TEST_UID, launchConf.test_uid);
		if (launchConf.playback_uid != null) bundle.putString(EXTRA_PLAYBACK_UID, launchConf.playback_uid);
		if (launchConf.isWebUiApp) {
			ModelDetail detail = getModelDetail(launchConf.app_uid);
			if (detail instanceof ModelWepApp) bundle.putString(EXTRA_URL, ((ModelWepApp)detail).getFullUrl());
		}
		return bundle;
	}

	/**
	 * A file of a launch is in the local cache: once all files of the launch are there, they are
	 * installed (the package is first uninstalled when installed in another form) and the
	 * application is launched.
	 */
	private void fileReady(DeviceLaunchConfiguration launchConf, ApplicationFileKind kind, String fileName) {
		Map<ApplicationFileKind, String> files;
		synchronized (this) {
			files = pendingLaunches.get(launchConf);
			// A launch dropped after an error returns here.
			if (files == null) return;
			files.put(kind, fileName);
			// Example: a test launch first delivers PlaybackReady. TestPackage is still missing,
			// so the entry stays pending and the test package is fetched; when that file arrives
			// the map is complete and the entry is removed.
			if (launchConf.test_uid != null && !files.containsKey(ApplicationFileKind.TestPackage)) {
				files = null;
			} else {
				pendingLaunches.remove(launchConf);
			}
		}
		if (files == null) {
			// Fetched outside the lock; the entry stays in pendingLaunches so the test package
			// joins the same map.
			getApplicationApk(launchConf, ApplicationFileKind.TestPackage);
			return;
		}
		// When the call that completes the map is for TestPackage, kind is TestPackage, so the
		// application kind is taken from the map instead.
		ApplicationFileKind appKind = files.containsKey(ApplicationFileKind.PlaybackReady) ? ApplicationFileKind.PlaybackReady : kind;
		ModelDetail detail = getModelDetail(launchConf.app_uid);
		int index = getModelIndex(launchConf.app_uid);
		// A web application's browser gets -1 as its model index.
		ToolBoxParametersApk params = new ToolBoxParametersApk(true, launchConf.isWebUiApp ? -1 : index);
		final String pkgName;
		// For a browser, or an app without a model detail, the package name is read from the
		// archive file itself.
		if (launchConf.isWebUiApp || detail == null) {
			// the browser of a web application: its package is read from its file
			PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(files.get(appKind), 0);
			pkgName = (info == null) ? null : info.packageName;
		} else {
			pkgName = getPkgName(detail, appKind);
			OSUtils.fillLocalStatus(activity, detail);
			// All forms share one package name, so an app installed in another form is uninstalled
			// first; NOT_INSTALLED and the same form need no uninstall.
			if (detail.getLocalStatus() != Constants.LocalStatus.NOT_INSTALLED && detail.getLocalStatus() != localStatusOf(appKind)) {
				params.pushUninstall(pkgName, false);
			}
		}
		// The pending entry is already removed, so an archive whose package cannot be read simply
		// ends the launch with an error.
		if (pkgName == null) {
			log.error(new LogMessage(R.string.ANDR0063E_ERROR_INSTALLING, launchConf.app_uid));
			return;
		}
		params.pushInstall(new InstallInfo(appKind, pkgName, files.get(appKind), false));
		// The test package is installed every time, and any installed copy is uninstalled first.
		if (files.containsKey(ApplicationFileKind.TestPackage) && detail != null) {
			String testPkgName = getPkgName(detail, ApplicationFileKind.TestPackage);
			if (OSUtils.isInstalled(activity, testPkgName)) {
				params.pushUninstall(testPkgName, false);
			}
			params.pushInstall(new InstallInfo(ApplicationFileKind.TestPackage, testPkgName, files.get(ApplicationFileKind.TestPackage), false));
		}
		// Built before queuing, so the post-install run uses this configuration's extras.
		final Bundle bundle = getStartingBundle(launchConf);
		// the launcher activity is known once the package is installed
		params.pushPostInstall(new Runnable() {
			public void run() {
				// If no launcher activity is found after installing, an error is logged and
				// nothing runs.
				String launchActivity = getLaunchActivity(pkgName);
				if (launchActivity == null) {
					log.error(new LogMessage(R.string.ANDR0052E_ADB_RUN_ERROR));
					return;
				}
				ToolBoxParametersApk runParams = new ToolBoxParametersApk(true);
				runParams.pushRun(new RunInfo(appKind, pkgName, launchActivity, bundle));
				// A separate request carrying the app kind, so dispatch sets running mode
				// according to the kind actually launched.
				dispatch(runParams, appKind);
			}
		});
		// With no run kind, queuing the installs leaves the mode unchanged.
		dispatch(params, null);
	}

	/**
	 * Hands a request to the ActivityScheduler on the UI thread, for the activity in front (which
	 * receives the installer's results); a run of a kind other than recording-ready puts the
	 * device in running mode.
	 */
	private void dispatch(final ToolBoxParametersApk params, ApplicationFileKind runKind) {
		// Recording-ready runs never set running mode here.
		if (runKind != null && runKind != ApplicationFileKind.RecordingReady) {
			startRunning();
		}
		// The target is StatusBarActivity's static context rather than this model's bound
		// activity, and the cast requires it to be a StatusBarActivity.
		final StatusBarActivity current = (StatusBarActivity) StatusBarActivity.getContext();
		current.runOnUiThread(new Runnable() {
			public void run() {
				ActivityScheduler.instance(current).dispatchRequest(params);
			}
		});
	}
}
