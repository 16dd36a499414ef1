/*
 * Reads the package manager and the external storage state, and keeps per-package status in
 * private shared preferences. For each package, it records the form in which the agent installed
 * it and the package's lastUpdateTime at that moment. storeLocalStatus must be called after an
 * install has finished, so that the recorded time belongs to the installed package. getLocalStatus
 * later compares that time with the current one, so a package updated by any other means since
 * then reads as ORIGINAL. getInstrumentedApps passes every stored package through getLocalStatus,
 * and fillLocalStatus applies the same lookup to a model detail's original package name.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device's system tells about storage and installed packages, and the local status the
 * agent keeps for each package it installed.
 */
public class OSUtils {

	/**
	 * An application installed on the device.
	 */
	public static class InstalledApps {
		private PackageInfo packageInfo;

		public InstalledApps(PackageInfo packageInfo) {
			this.packageInfo = packageInfo;
		}

		public PackageInfo getPackageInfo() {
			return packageInfo;
		}

		/**
		 * @return the full path of the installed APK
		 */
		public String getApk() {
			// sourceDir is reached through applicationInfo, which getInstalledApps checks is
			// non-null for every object it creates.
			return packageInfo.applicationInfo.sourceDir;
		}

		/**
		 * @return the Linux uid of the application, in decimal
		 */
		public String getUID() {
			return Integer.toString(packageInfo.applicationInfo.uid);
		}

		public String getName(Context ctx) {
			return packageInfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
		}
	}

	public static boolean isSdPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the applications installed by the user (system applications and the agent excluded)
	 */
	public static List<InstalledApps> getInstalledApps(Context ctx) {
		List<InstalledApps> ret = new ArrayList<InstalledApps>();
		// Flags 0 asks for no extra package details. Packages without applicationInfo, with
		// FLAG_SYSTEM set, or equal to the agent's own package are left out, so the list never
		// offers the agent itself.
		for (PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
			if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 
					&& !info.packageName.equals(ctx.getPackageName())) {
				ret.add(new InstalledApps(info));
			}
		}
		return ret;
	}

	/**
	 * @return the application info of the installed package, null when it is not installed
	 */
	public static ApplicationInfo getInstalledApplicationInfo(Context ctx, String pkgName) {
		// A null name is answered as not installed rather than passed to the package manager.
		if (pkgName == null) return null;
		try {
			return ctx.getPackageManager().getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isInstalled(Context ctx, String pkgName) {
		return getInstalledApplicationInfo(ctx, pkgName) != null;
	}

	private static SharedPreferences getLocalStatusPrefs(Context ctx) {
		return ctx.getSharedPreferences(Constants.LOCAL_STATUS_PREFS, Context.MODE_PRIVATE);
	}

	private static long getLastUpdateTime(Context ctx, String pkgName) {
		try {
			return ctx.getPackageManager().getPackageInfo(pkgName, 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 marks a package that is not installed, and getLocalStatus depends on this value.
			return -1;
		}
	}

	/**
	 * Remembers in which form the agent installed a package, with the time of that install.
	 */
	public static void storeLocalStatus(Context ctx, String pkgName, Constants.LocalStatus status) {
		if (pkgName != null) {
			// The value has the form "NAME:T", e.g. "RECORD:12345" when the package's
			// lastUpdateTime is 12345; a package that is not installed is stored with T = -1.
			// commit() writes synchronously before returning.
			getLocalStatusPrefs(ctx).edit().putString(pkgName, status.name() + ':' + getLastUpdateTime(ctx, pkgName)).commit();
		}
	}

	/**
	 * @return the form in which the agent installed the package, ORIGINAL when it was installed by
	 * other means since, NOT_INSTALLED when it is not installed
	 */
	public static Constants.LocalStatus getLocalStatus(Context ctx, String pkgName) {
		long lastUpdateTime = (pkgName == null) ? -1 : getLastUpdateTime(ctx, pkgName);
		if (lastUpdateTime == -1) return Constants.LocalStatus.NOT_INSTALLED;
		String stored = getLocalStatusPrefs(ctx).getString(pkgName, null);
		int sep = (stored == null) ? -1 : stored.indexOf(':');
		// With no stored value, or a stored time that differs from the current one, the stored
		// record no longer describes the installed package. Example: stored "PLAYBACK:12345" reads
		// PLAYBACK while lastUpdateTime is 12345, and reads ORIGINAL once it becomes 67890.
		if (sep == -1 || !stored.substring(sep + 1).equals(Long.toString(lastUpdateTime))) return Constants.LocalStatus.ORIGINAL;
		// The text before the colon must be a LocalStatus name; any other text makes valueOf throw
		// IllegalArgumentException.
		Constants.LocalStatus status = Constants.LocalStatus.valueOf(stored.substring(0, sep));
		// A package stored as NOT_INSTALLED but present now is reported as ORIGINAL, because the
		// package manager has just found it installed.
		return (status == Constants.LocalStatus.NOT_INSTALLED) ? Constants.LocalStatus.ORIGINAL : status;
	}

	/**
	 * Sets the local status of the application from the device's packages.
	 */
	public static void fillLocalStatus(Context ctx, ModelDetail detail) {
		detail.setLocalStatus(getLocalStatus(ctx, ModelPersistance.getPkgName(detail.getApplicationDetails(), ApplicationFileKind.Original)));
	}

	/**
	 * @return the installed packages that the agent installed in a recording-ready or
	 * playback-ready form, and their test packages: {package name, label} each
	 */
	public static List<String[]> getInstrumentedApps(Context ctx) {
		List<String[]> ret = new ArrayList<String[]>();
		PackageManager pm = ctx.getPackageManager();
		// Every package ever stored is visited. Packages since removed or reinstalled drop out
		// through getLocalStatus, and their preference entries are left in place.
		for (String pkgName : getLocalStatusPrefs(ctx).getAll().keySet()) {
			Constants.LocalStatus status = getLocalStatus(ctx, pkgName);
			if (status == Constants.LocalStatus.RECORD || status == Constants.LocalStatus.PLAYBACK) {
				// The test package shares the status of its application and is listed only when it
				// is itself installed.
				for (String name : new String[] { pkgName, pkgName + ModelPersistance.TEST_PACKAGE_SUFFIX }) {
					ApplicationInfo info = getInstalledApplicationInfo(ctx, name);
					if (info != null) {
						ret.add(new String[] { name, info.loadLabel(pm).toString() });
					}
				}
			}
		}
		return ret;
	}
}
