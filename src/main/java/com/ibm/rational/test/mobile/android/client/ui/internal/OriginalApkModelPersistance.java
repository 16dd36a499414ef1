package com.ibm.rational.test.mobile.android.client.ui.internal;

/**
 * One original APK kept by the agent before an installed application is uploaded, so that a
 * reset can install it again. FilePersistance saves a list of them as JSON.
 */
public class OriginalApkModelPersistance {
	/** full path of the kept copy of the APK */
	public String apkName;
	/** label of the application */
	public String appName;
	/** package name of the application */
	public String pkgName;
	/** version name of the application */
	public String version;
	/** Linux uid of the installed application when it was kept, in decimal */
	public String UID;
}
