/*
 * Keeps per-application files in a cache root chosen by the static useSdCard flag: the app's
 * internal cache directory or a folder named after the package on external storage. Each
 * application UID gets a subfolder holding its details JSON, APKs named by file kind, an icon file
 * and one subfolder per test holding that test's JSON. Copies of installed apps' original APKs go
 * into an "original_apk" folder, with a JSON list of package, UID and copy path that resetApps
 * reads from both roots to schedule uninstalls and reinstalls before wiping the caches. resetApps
 * and deleteCacheDir switch the shared flag to visit both roots and restore it afterwards, so any
 * getCacheDir call made meanwhile resolves against the switched root.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.WebUiApp;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.utils.UriUtil;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelWepApp;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.InstallInfo;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ToolBoxParametersApk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible to save relevant data to the device filesystem.
 *
 */
public class FilePersistance {
	/**
	 * Base names joined with the extensions below to form file names inside a UID folder, e.g.
	 * DETAILS_NAME + TXT_FILE gives "details.txt".
	 */
	public final static String DETAILS_NAME = "details"; //$NON-NLS-1$
	public final static String TESTPKG_NAME = "testPkg"; //$NON-NLS-1$
	public final static String ORIGINAL_NAME = "original";  //$NON-NLS-1$
	public final static String PLAYBACK_NAME = "playback";  //$NON-NLS-1$
	public final static String RECORDING_NAME = "recording";  //$NON-NLS-1$
	public final static String ICON_NAME = "icon";  //$NON-NLS-1$
	public final static String TEST_NAME = "test";  //$NON-NLS-1$
	public final static String LOG_NAME = "log";  //$NON-NLS-1$
	public final static String APK_FILE = ".apk"; //$NON-NLS-1$
	public final static String JPG_FILE = ".jpg";  //$NON-NLS-1$
	public final static String PNG_FILE = ".png";  //$NON-NLS-1$
	public final static String GIF_FILE = ".gif";  //$NON-NLS-1$
	public final static String TXT_FILE = ".txt";  //$NON-NLS-1$
	
	/**
	 * Only these three MIME types get an image extension in getFileEnding; anything else maps to
	 * no extension.
	 */
	public final static String JPG_MIME = "image/jpeg";  //$NON-NLS-1$
	public final static String PNG_MIME = "image/png";  //$NON-NLS-1$
	public final static String GIF_MIME = "image/gif";  //$NON-NLS-1$
	
	// Subfolder to save the original APKs
	public final static String ORIGINAL_FOLDER_NAME = "original_apk";
	
	/**
	 * Joined with TXT_FILE to name "persisted_model.txt", the JSON list of saved original APKs
	 * inside ORIGINAL_FOLDER_NAME.
	 */
	public final static String ORIGINAL_MODEL_NAME = "persisted_model";
	
	/**
	 * Static, so it is shared by every caller; it is set from the "key_sdcard" preference when the
	 * single instance is built and can be changed later through setSdCard.
	 */
	private static boolean useSdCard = false;
	
	/**
	 * Created lazily by instance() and never replaced.
	 */
	private static FilePersistance instance;	
	
	/**
	 * The Context from the first instance() call; contexts passed on later calls are ignored.
	 */
	private Context context;
	private RMOTLog log;
	
	private FilePersistance(Context context) {	
		this.context = context;
		useSdCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_sdcard", false);
	}
	
	/**
	 * The logger is created on first use rather than in the constructor.
	 */
	private RMOTLog getLog() {
		if (log == null) {
			log = LogFactory.instance(context).getLog(ComponentKind.Core);
		}
		return log;
	}
	
	public static void setSdCard(boolean useSdCard) {
		FilePersistance.useSdCard = useSdCard;
	}

	/**
	 * @return true when the whole source was copied
	 */
	private boolean copyFile(File aSourceFile, File aTargetFile)
	{
		InputStream inStream          = null;
		OutputStream outStream        = null;

		try
		{
			try
			{
				// Copies in 32 KB chunks; read may return 0, so only positive counts are written,
				// and the loop stops on -1 at end of stream.
				byte[] bucket              = new byte[32*1024];
				inStream              	   = new BufferedInputStream(new FileInputStream(aSourceFile));
				// The target is truncated, not appended to. After a copy error saveOriginalApk
				// does not record the target in the model.
				outStream = new BufferedOutputStream(new FileOutputStream(aTargetFile, false));
				int bytesRead              = 0;
				while (bytesRead != -1)
				{
					bytesRead              = inStream.read(bucket); //  -1, 0, or more
					if (bytesRead > 0)
						outStream.write(bucket, 0, bytesRead);
				}
			}
			finally
			{
				// An IOException thrown while closing is caught by the outer handlers, so a failed
				// close also makes the method return false.
				if (inStream != null)  inStream.close();
				if (outStream != null) outStream.close();
			}
			// Reached only when opening, every read and write, and closing all finished without an
			// exception.
			return true;
		}
		catch (FileNotFoundException ex)
		{
			getLog().error(new LogMessage(R.string.ANDR0012E_IO_ERROR), ex);
		}
		catch (IOException ex)
		{
			getLog().error(new LogMessage(R.string.ANDR0012E_IO_ERROR), ex);
		}
		return false;
	}
	
	/**
	 * The folder lies under the current getCacheDir, so its location follows useSdCard; a plain
	 * file occupying the name is deleted and replaced by a directory.
	 */
	private File getOriginalSaveFolder()
	{
		File originalFolder = new File(getCacheDir(), ORIGINAL_FOLDER_NAME);
		if (originalFolder.exists())
		{
			if (originalFolder.isFile())
			{
				originalFolder.delete();
				originalFolder.mkdirs();
			}
		}
		else
		{
			originalFolder.mkdirs();
		}
		return originalFolder;
	}

	private File getOriginalModelFile()
	{
		return new File(getOriginalSaveFolder(), ORIGINAL_MODEL_NAME+TXT_FILE);
	}
	
	/**
	 * Returns an empty list when the model file is missing or its JSON cannot be parsed, so
	 * callers can always iterate and append.
	 */
	private List<OriginalApkModelPersistance> loadOriginalModel()
	{
		File modelFile = getOriginalModelFile();
		List<OriginalApkModelPersistance> model = new ArrayList<OriginalApkModelPersistance>();

		if (modelFile.exists())
		{
			String content = readTxtFile(modelFile);
			if (content != null)
			{
				try 
				{
					// With a class argument fromJson yields an array, which is cast and copied
					// into a mutable list so entries can be added.
					OriginalApkModelPersistance[] arrayModel = (OriginalApkModelPersistance[]) JSONUtils.fromJson(content, OriginalApkModelPersistance.class);
					for(OriginalApkModelPersistance modelElem : arrayModel)
						model.add(modelElem);
				}
				catch (JSONUtils.JSONException e1) {
					getLog().error(new LogMessage(R.string.ANDR0069E_JSON_ERROR), e1);
				} 						
			}
		}
		return model;
	}

	/**
	 * A null list is ignored; when serialisation fails nothing is written and the previous model
	 * file stays as it was.
	 */
	private void saveOriginalModel(List<OriginalApkModelPersistance> model)
	{
		if (model != null)
		{
			String content = "";
			try 
			{
				content = JSONUtils.toJson(model.toArray());
			} 	
			catch (JSONUtils.JSONException e1) {
				getLog().error(new LogMessage(R.string.ANDR0069E_JSON_ERROR), e1);
				return;
			} 
			storeTxtFile(getOriginalModelFile(), content);
		}
	}

	/**
	 * Read-modify-write of the model file: the new entry is appended without checking for an
	 * existing one, so saving the same package twice leaves two entries with the same pkgName.
	 */
	private void updatePersistedModel(OSUtils.InstalledApps app, File newApkFile)
	{
		PackageInfo info = app.getPackageInfo();	
		List<OriginalApkModelPersistance> model = loadOriginalModel();
		OriginalApkModelPersistance newelem = new OriginalApkModelPersistance();
		newelem.apkName = newApkFile.getAbsolutePath();
		newelem.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
		newelem.pkgName = info.packageName;
		newelem.version = info.versionName;
		// The UID kept here is later compared as a string against Integer.toString of the
		// installed application's uid in resetApps.
		newelem.UID = app.getUID();
		model.add(newelem);
		saveOriginalModel(model);
	}

	/**
	 * The copy is named after the package, e.g. "com.example.app.apk", overwriting an earlier
	 * copy; the model gains an entry only when copyFile reports success.
	 */
	public void saveOriginalApk(OSUtils.InstalledApps app)
	{
		PackageInfo info = app.getPackageInfo();
		File apkOriginal = new File(app.getApk()); 
		File target = new File(getOriginalSaveFolder(), info.packageName+APK_FILE);
		if (copyFile(apkOriginal , target))
			updatePersistedModel(app, target);
	}

	/**
	 * Each entry becomes one tab-indented line of the confirmation dialog text.
	 */
	private void appendElem(StringBuilder builder, String elem)
	{
		builder.append('\t');
		builder.append(elem);
		builder.append('\n');
	}
		
	/**
	 * Shows the confirmation dialog and keeps this client installed.
	 */
	public void resetApps(final Activity activity) {
		resetApps(activity, true, false);
	}
	/**
	 * Collects all actions into one ToolBoxParametersApk request: every instrumented app is queued
	 * for uninstall, then each saved original from the internal and the external model is checked
	 * against what is installed. Cleanup of both caches and the optional self-uninstall run as a
	 * post-install step after the request completes.
	 */
	public void resetApps(final Activity activity, boolean displayDialog, boolean uninstallClient) {
		getLog().info(new LogMessage(R.string.ANDR0065I_RESET_APPS));
		final ToolBoxParametersApk params = new ToolBoxParametersApk(false);
		List<String[]> apps = OSUtils.getInstrumentedApps(activity);
		int nbUninstall = 0;
		int nbInstall = 0;
		StringBuilder uninstallbuilder = new StringBuilder();
		StringBuilder installbuilder = new StringBuilder();
		
		// pkg[0] is the package to uninstall and pkg[1] the text shown in the dialog.
		for(String[] pkg : apps) {
			params.pushUninstall(pkg[0], false);
			appendElem(uninstallbuilder, pkg[1]);
			nbUninstall++;
		}
		// The flag is saved and forced to the internal root so loadOriginalModel reads that root's
		// model file.
		boolean saveUseSdCard = FilePersistance.useSdCard;
		FilePersistance.useSdCard = false;
		List<OriginalApkModelPersistance> model = loadOriginalModel();
		for(OriginalApkModelPersistance modelElem : model)
		{
			// The shown name adds the version after a space, e.g. appName "Maps" with version
			// "2.1" gives "Maps 2.1".
			String displayedName = modelElem.appName;
			if (modelElem.version != null)
				displayedName += ' '+modelElem.version;
			boolean skipReinstall = false;
			ApplicationInfo info = OSUtils.getInstalledApplicationInfo(activity, modelElem.pkgName);
			// Three cases: not installed means install only; installed with the same UID means
			// nothing is done; installed with another UID means uninstall then reinstall. Example:
			// stored UID "10123" and installed uid 10123 skip the reinstall.
			if (info != null)
			{
				String uid = Integer.toString(info.uid);
				if (uid.equals(modelElem.UID))
					skipReinstall = true;
				else
				{
					params.pushUninstall(modelElem.pkgName, false);
					appendElem(uninstallbuilder, displayedName);
					nbUninstall++;
				}
			}
			if (skipReinstall == false)
			{
				params.pushInstall(new InstallInfo(ApplicationFileKind.Original, modelElem.pkgName, modelElem.apkName, false));
				appendElem(installbuilder, displayedName);
				nbInstall++;
			}
		}
		// Repeats the same checks for the model stored on external storage; a package recorded in
		// both models is queued once from each.
		FilePersistance.useSdCard = true;
		model = loadOriginalModel();
		for(OriginalApkModelPersistance modelElem : model)
		{
			String displayedName = modelElem.appName;
			if (modelElem.version != null)
				displayedName += ' '+modelElem.version;
			boolean skipReinstall = false;
			ApplicationInfo info = OSUtils.getInstalledApplicationInfo(activity, modelElem.pkgName);
			if (info != null)
			{
				String uid = Integer.toString(info.uid);
				if (uid.equals(modelElem.UID))
					skipReinstall = true;
				else
				{
					params.pushUninstall(modelElem.pkgName, false);
					appendElem(uninstallbuilder, displayedName);
					nbUninstall++;
				}
			}
			if (skipReinstall == false)
			{
				params.pushInstall(new InstallInfo(ApplicationFileKind.Original, modelElem.pkgName, modelElem.apkName, false));
				appendElem(installbuilder, displayedName);
				nbInstall++;
			}
		}
		// Restores the caller's setting once both models are read.
		FilePersistance.useSdCard = saveUseSdCard;
		// Runs after the queued installs: both caches, including the original APK copies and their
		// model, are deleted, and when requested the client's own uninstall is dispatched as a
		// separate request.
		params.pushPostInstall(new Runnable() {
			@Override
			public void run() {
				deleteCacheDir();
				if(uninstallClient) {
					ToolBoxParametersApk params = new ToolBoxParametersApk(false);
					params.pushUninstall(activity.getPackageName(), false);
					ActivityScheduler.instance(activity).dispatchRequest(params);
				}
			}			
		});
		// Each section heading is chosen by count: nothing for zero, the singular label for one,
		// the plural label otherwise.
		if(displayDialog) {
			final StringBuilder builder = new StringBuilder();
			builder.append(activity.getString(R.string.label_reset_detail_intro));
			builder.append('\n');
			switch(nbUninstall) {
			case 0 :
				break;
			case 1 :
				builder.append(activity.getString(R.string.label_reset_detail_uninstall_1));
				builder.append('\n');
				builder.append(uninstallbuilder);
				break;
			default :
				builder.append(activity.getString(R.string.label_reset_detail_uninstall));
				builder.append('\n');
				builder.append(uninstallbuilder);
				break;
			}
			switch(nbInstall) {
			case 0 :
				break;
			case 1 :
				builder.append(activity.getString(R.string.label_reset_detail_install_1));
				builder.append('\n');
				builder.append(installbuilder);
				break;
			default :
				builder.append(activity.getString(R.string.label_reset_detail_install));
				builder.append('\n');
				builder.append(installbuilder);
				break;
			}
			builder.append(activity.getString(R.string.label_reset_detail_clean));
			builder.append('\n');
			
			// The request is dispatched only when OK is pressed; Cancel discards it and nothing is
			// uninstalled, installed or deleted.
			new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.label_reset_device)
			.setMessage(builder.toString())
			.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityScheduler.instance(activity).dispatchRequest(params);
				}
			})
			.setNegativeButton(R.string.label_cancel, null)
			.show();
		} else {
			// Without a dialog the request is dispatched at once.
			ActivityScheduler.instance(activity).dispatchRequest(params);				
		}
	}
	
	/**
	 * Empties the contents of both roots in turn while keeping the root folders themselves;
	 * getCacheDir creates the external folder if it is missing.
	 */
	public void deleteCacheDir() {
		getLog().info(new LogMessage(R.string.ANDR0060I_DELETING_CACHE));
		boolean saveUseSdCard = FilePersistance.useSdCard;
		FilePersistance.useSdCard  = false;
		File root = getCacheDir();
		if(root.exists()) { 
			for(File file : root.listFiles()) {
				recursiveDelete(file);
			}
		}
		FilePersistance.useSdCard  = true;
		root = getCacheDir();
		if(root.exists()) { 
			for(File file : root.listFiles()) {
				recursiveDelete(file);
			}
		}
		FilePersistance.useSdCard  = saveUseSdCard;
	}
	
	/**
	 * Children are removed first because File.delete does not remove a directory that still has
	 * entries.
	 */
	private void recursiveDelete(File file) {
		
		if(file != null && file.exists()) {
			if(file.isDirectory()) {
				for(File child : file.listFiles()) {
					recursiveDelete(child);
				}
				file.delete();
			} else {
				file.delete();
			}
		}
	}
	
	/**
	 * The external root is "<external storage>/<package name>", created on demand; the internal
	 * root comes from Context.getCacheDir.
	 */
	public File getCacheDir(){
		File file;
		if(useSdCard) {
			file = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
			if (!file.exists()) { 
				file.mkdirs();
			}
		} else {
			file = this.context.getCacheDir();
		}
		return file;
	}
	
	/**
	 * The Context only matters on the first call, which also reads the sdcard preference.
	 */
	public static FilePersistance instance(Context context) {
		if(instance == null) {
			instance = new FilePersistance(context);
		}
		
		return instance;
	}
	
    /**
     * Builds the path without creating the folder; a null uid makes the File constructor throw
     * NullPointerException, which is caught, so the method then returns null.
     */
    public File getCacheDir(String uid){
    	File newDir = null;
		try {
			newDir = new File(this.getCacheDir(), uid);
		} catch (Exception e) {
			System.out.println("RMOT : can't create cache dir : "+this.getCacheDir()+" "+uid);
		}
        return newDir; 
	}
	
	/**
	 * A null or unknown MIME type yields an empty extension, so the icon file is named plain
	 * "icon".
	 */
	private String getFileEnding(String mimeType) {
		if(JPG_MIME.equals(mimeType)) {
			return JPG_FILE;
		} else if (PNG_MIME.equals(mimeType)) {
			return PNG_FILE;
		} else if (GIF_MIME.equals(mimeType)) {
			return GIF_FILE;
		} else {
			return "";
		}
	}
	
	/**
	 * For example PlaybackReady gives "playback.apk"; any other kind gives "", which storeFile
	 * rejects by returning null.
	 */
	public static String getApkName(ApplicationFileKind kind) {
		switch(kind) {
		case Original :
			return ORIGINAL_NAME+APK_FILE;
		case PlaybackReady : 
			return PLAYBACK_NAME+APK_FILE;
		case RecordingReady : 
			return RECORDING_NAME+APK_FILE;
		case TestPackage : 
			return TESTPKG_NAME+APK_FILE;
		default: 
			return "";
		}
	}
	
	/**
	 * The path is "<root>/<UID>/details.txt"; null only when getCacheDir(UID) returned null.
	 */
	public File getDetailsFile(String UID) {
		File cacheDir = getCacheDir(UID);
		if(cacheDir == null) {
			return null;
		} else {
			return new File(cacheDir, DETAILS_NAME+TXT_FILE);
		}
	}
	/**
	 * The test UID is encoded with UriUtil.encode to form the folder name, giving
	 * "<root>/<appUID>/<encoded test UID>/test.txt".
	 */
	public File getTestFile(String appUID, String testUID) {
		File cacheDir = getCacheDir(appUID);
		if(cacheDir == null) {
			return null;
		} else {
			File tstDir = new File(cacheDir, UriUtil.encode(testUID));
			return new File(tstDir, TEST_NAME+TXT_FILE);
		}
	}
	
	/**
	 * Nothing is written when either argument is null or serialisation fails; storeTxtFile creates
	 * the test folder.
	 */
	public void storeTest(String appUID, TestSuiteAbstract tst) {
		if(appUID != null && tst != null) {
			File file = getTestFile(appUID, tst.uid);
			if(file != null) {
				String content = "";
				try {
					content = JSONUtils.toJson(tst);
				} catch (JSONUtils.JSONException e) {
					getLog().error(new LogMessage(R.string.ANDR0069E_JSON_ERROR), e);
					return;
				}
				storeTxtFile(file, content);
			}
		}
	}
	
	/**
	 * Web application models are skipped; others store their ApplicationDetails.
	 */
	public void storeDetails(ModelDetail details) {
		if(!(details instanceof ModelWepApp)) {
			storeDetails(details.getApplicationDetails());
		}
	}
	/**
	 * A null argument is skipped as well.
	 */
	public void storeDetails(ApplicationDetails details) {
		if(details != null && !(details instanceof WebUiApp)) { //Don't need to store details for web application
			File file = getDetailsFile(details.uid);
			if(file != null) {
				String content = "";
				try {
					content = JSONUtils.toJson(details);
				} catch (JSONUtils.JSONException e) {
					getLog().error(new LogMessage(R.string.ANDR0069E_JSON_ERROR), e);
					return;
				}
				storeTxtFile(file, content);
			}
		}		
	}	
	
	/**
	 * Null or empty content writes nothing, so an existing file keeps its old text; missing parent
	 * folders are created and FileWriter replaces the file's contents.
	 */
	public void storeTxtFile(File file, String content) {

		if(file == null || content == null || content.length() == 0) {
			return;
		}
		File parent = file.getParentFile();
		if(!parent.exists()) {
			parent.mkdirs();
		}
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter (new FileWriter(file));
			writer.write(content);
		} catch (IOException e) {
			getLog().error(new LogMessage(R.string.ANDR0012E_IO_ERROR), e);
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					getLog().error(new LogMessage(R.string.ANDR0012E_IO_ERROR), e);
				}
			}
		}
	}
	
	/**
	 * Lines are joined without their line terminators; a missing file gives null, an empty file
	 * "", and a read error returns whatever was read before it.
	 */
	public String readTxtFile(File file) {
		if(file != null && file.exists()) {
			StringBuilder ret = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader (new FileReader(file));
				String line = reader.readLine();
				while(line != null) {
					ret.append(line);
					line = reader.readLine();				
				}
			} catch (IOException e) {
				getLog().error(new LogMessage(R.string.ANDR0012E_IO_ERROR), e);
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						getLog().error(new LogMessage(R.string.ANDR0012E_IO_ERROR), e);
					}
				}
			}
			return ret.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Walks "<root>/<appUID>/<test folder>/test.txt"; every directory under the root gets a map
	 * entry, even with an empty array, while plain files are skipped because listFiles returns
	 * null for them.
	 */
	public Map<String, TestSuiteAbstract[]> retrieveLocalTests() {
		File cacheDir = getCacheDir();
		File[] allChild = cacheDir.listFiles();
		Map<String, TestSuiteAbstract[]> map = new HashMap<String, TestSuiteAbstract[]>();
		
		if(allChild != null) {
			for(File child : allChild) {
				String appUID = child.getName();
				File[] allSubChild = child.listFiles();
				if(allSubChild != null) {
					List<TestSuiteAbstract> allTst = new ArrayList<TestSuiteAbstract>();
					for(File subChild : allSubChild) {
						File testFile = new File(subChild, TEST_NAME+TXT_FILE);
						String content = readTxtFile(testFile);
						if(content != null) {
							try {
								// Without a class argument the resulting type comes from the JSON
								// content itself, and the result is cast to TestSuiteAbstract.
								TestSuiteAbstract tst = (TestSuiteAbstract) JSONUtils.fromJson(content);
								allTst.add(tst);
							} catch (JSONUtils.JSONException e) {
								getLog().error(new LogMessage(R.string.ANDR0069E_JSON_ERROR), e);
							} 
						}
					
					}
					map.put(appUID, allTst.toArray(new TestSuiteAbstract[0]));
				}
			}
		}
		return map;
	}
	
	/**
	 * Treats each entry name under the root as a UID; folders with no details.txt are skipped, and
	 * every loaded entry is flagged as user data.
	 */
	public ApplicationDetails[] retrieveLocalApplicationDetails() {
		File cacheDir = getCacheDir();
		File[] allChild = cacheDir.listFiles();
		if(allChild == null) {
			return new ApplicationDetails[0];
		} else {
			List<ApplicationDetails> ret = new ArrayList<ApplicationDetails>();
			for(File child : allChild) {
				File detailFile = getDetailsFile(child.getName());
				String content = readTxtFile(detailFile);
				if(content != null) {
					try {
						ApplicationDetails detail = (ApplicationDetails) JSONUtils.fromJson(content);
						detail.userData = true;
						ret.add(detail);
					} catch (JSONUtils.JSONException e) {
						getLog().error(new LogMessage(R.string.ANDR0069E_JSON_ERROR), e);
					} 
				}
			}
			return ret.toArray(new ApplicationDetails[0]);
		}
	}
	/**
	 * A null or empty array does nothing.
	 */
	public void deleteAppIcon(ModelDetail[] allApp) {	
		if(allApp == null || allApp.length == 0) {
			return;
		}
		for(ModelDetail app : allApp) {
			deleteAppIcon(app);
		}
	}
	/**
	 * Removes the icon file found for the UID and then the UID folder if that left it empty.
	 */
	public void deleteAppIcon(ModelDetail app) {
		if(app != null) {
			deleteFileIfExist(retrieveExistingIconFileName(app.getUID()));
		}
	}
	/**
	 * Returns true whenever the file existed, without checking the result of delete.
	 */
	public static boolean deleteFileIfExist(String fileName) {
		if(fileName != null) {
			File file = new File(fileName);
			if(file.exists()) {
				file.delete();
				deleteDirIfEmpty(file.getParentFile());
				return true;
			}
		}
		return false;
	}	
	/**
	 * Only an existing directory with no entries is removed.
	 */
	private static boolean deleteDirIfEmpty(File file) {
		if(file != null && file.isDirectory() && file.exists() && file.listFiles().length == 0) {
			return file.delete();
		} else {
			return false;
		}
	}
	/**
	 * Checks the details file under whichever root useSdCard currently selects.
	 */
	public boolean isDetailsFileExists(String UID) {
		return getDetailsFile(UID).exists();
	}
	/**
	 * For example kind Original stores "<root>/<UID>/original.apk" and returns its absolute path,
	 * or null on failure.
	 */
	public String retrieveApk(FileDownload file, String UID, ApplicationFileKind kind) {
		return storeFile(file, UID, getApkName(kind));
	}
	/**
	 * Without a download the name falls back to "icon.png" and storeFile creates an empty file.
	 */
	public String retrieveIcon(FileDownload file, String UID) {
		String newFileName = new StringBuilder()
			.append(ICON_NAME)
			.append(file != null ? getFileEnding(file.mimeType) : PNG_FILE)
			.toString();
		return storeFile(file, UID, newFileName);
	}
	/**
	 * Returns the first entry whose name contains "icon" anywhere; the order of listFiles is not
	 * defined, so with several matches any one may be returned.
	 */
	public String retrieveExistingIconFileName(String UID) {
		File cache = getCacheDir(UID);
		if(cache != null && cache.exists() 
		&& cache.isDirectory()) {
			for(File child : cache.listFiles()) {
				if(child.getName().contains(ICON_NAME)) {
					return child.getAbsolutePath();
				}
			}
			return null;
		} else {
			return null;
		}
	}
	/**
	 * Rejects a null or empty UID or name. An existing file is returned as is and fd is not read;
	 * a null fd creates an empty placeholder whose path is returned even if creation failed.
	 * Otherwise the stream is copied, or else fd.file is moved into place; failures return null.
	 */
	private String storeFile(FileDownload fd, String UID, String newFileName) {
		if(UID == null || newFileName == null || UID.length() == 0 || newFileName.length() == 0) {
			return null;
		}
		File cacheDir = getCacheDir(UID);
		if(cacheDir != null) {
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			File newFile = new File(cacheDir, newFileName);
			if(newFile.exists()) {
				getLog().info(new LogMessage(R.string.ANDR0059T_INFO_ALREADY_EXIST_FILE, newFileName));
				return newFile.getAbsolutePath();
			} else {
				if(fd == null) {
					try {
						newFile.createNewFile();
					} catch (IOException e) {
						getLog().error(new LogMessage(R.string.ANDR0056E_GET_ICON), e);
					}
					return newFile.getAbsolutePath();
				} else {				
					// The stream is copied one byte at a time.
					InputStream istream = fd.inputStream;
					// When both are set, the stream takes priority over fd.file.
					if(istream != null) {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(newFile);
							int data = istream.read();
							while(data != -1) {
								fos.write(data);
								data = istream.read();
							}
							// Both streams are closed on this path only when the copy succeeded.
							fos.flush();
							fos.close();
							istream.close();
						} catch (FileNotFoundException e) {
							getLog().error(new LogMessage(R.string.ANDR0056E_GET_ICON), e);
							return null;
						} catch (IOException e) {
							getLog().error(new LogMessage(R.string.ANDR0056E_GET_ICON), e);
							// a partial file would later be taken for a complete one
							try {
								if (fos != null) fos.close();
								istream.close();
							} catch (IOException e1) {
							}
							newFile.delete();
							return null;
						}
					} else  if(fd.file != null){						
						// renameTo only moves the file and returns false when it cannot, for
						// example across file systems.
						boolean ok = fd.file.renameTo(newFile);
						if(!ok) {
							getLog().error(new LogMessage(R.string.ANDR0056E_GET_ICON));
							return null;
						}
					} else {
						return null;
					}
					getLog().info(new LogMessage(R.string.ANDR0058T_INFO_DOWNLOADED_FILE, newFileName));
					return newFile.getAbsolutePath();
				}
			}
		} else {
			return null;
		}
	}
	/**
	 * Returns null when the UID folder is missing; the APK file itself may not exist.
	 */
	private File getApkFile(String UID, ApplicationFileKind kind) {
		File cache = getCacheDir(UID);
		if(cache == null || !cache.exists() || !cache.isDirectory()) {
			return null;
		}
		return new File(cache, getApkName(kind));
	}
	/**
	 * An existing zero-length APK still counts here, unlike retrieveExistingApkFileName.
	 */
	public String retrieveExistingApkFileFullName(String UID, ApplicationFileKind kind) {	
		File newFile = getApkFile(UID, kind);
		
		if(newFile != null && newFile.exists()) {
			return newFile.getAbsolutePath();
		} else {
			return null;
		}
	}
	/**
	 * Returns just the bare name such as "original.apk", and only for a non-empty file, so empty
	 * placeholders count as absent.
	 */
	public String retrieveExistingApkFileName(String UID, ApplicationFileKind kind) {	
		File newFile = getApkFile(UID, kind);
		
		if(newFile != null && newFile.exists() && newFile.length() != 0) {
			return getApkName(kind);
		} else {
			return null;
		}
	}
	/**
	 * Visits both roots directly without using useSdCard. For the UID it deletes the APK of each
	 * kind, then the direct children of each subfolder and the subfolder itself; details.txt, the
	 * icon and the UID folder stay.
	 */
	public void cleanUpFiles(String UID) {
		File dirs[] = {
			new File(Environment.getExternalStorageDirectory(), context.getPackageName()),
			context.getCacheDir()
		};
		ApplicationFileKind kinds[] = ApplicationFileKind.values();
		for(File dir : dirs) {
			if(dir.exists()) {		
				File cache = new File(dir, UID);
				if(cache.exists()) {		
					for(ApplicationFileKind kind : kinds) {				
						File kindFile = new File(cache, getApkName(kind));
						if(kindFile.exists()) {
							kindFile.delete();
							getLog().trace(new LogMessage(R.string.ANDR0079I_DELETING_FILE, kindFile.getName()));
						}
					}
					File[] allChilds = cache.listFiles();
					if(allChilds != null) {
						for(File child : allChilds) {
							if(child.isDirectory()) {
								File[] allSubChilds = child.listFiles();
								for(File subChild : allSubChilds) {
									subChild.delete();										
								}
								child.delete();
							}
						}
					}
				}
			}
		}
	}
}
