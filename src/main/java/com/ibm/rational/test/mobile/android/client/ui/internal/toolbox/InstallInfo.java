/*
 * Holds the kind, package name, APK path and replace flag of one install step, as queued by
 * ToolBoxParametersApk.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;

/**
 * One install step of a toolbox request: the local APK file of a package and the kind of build
 * it holds.
 */
public class InstallInfo {

	/**
	 * There are no setters, so an instance never changes after construction. Values, including
	 * nulls, are kept as given.
	 */
	private ApplicationFileKind kind;
	private String pkgName;
	private String apkName;
	private boolean shouldReplace;

	/**
	 * @param kind
	 *            the kind of build held by the APK
	 * @param pkgName
	 *            the package name of the application
	 * @param apkName
	 *            the local path of the APK file
	 * @param shouldReplace
	 *            true to reinstall over an installed package
	 */
	public InstallInfo(ApplicationFileKind kind, String pkgName, String apkName, boolean shouldReplace) {
		this.kind = kind;
		this.pkgName = pkgName;
		this.apkName = apkName;
		this.shouldReplace = shouldReplace;
	}

	public ApplicationFileKind getKind() {
		return kind;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getApkName() {
		return apkName;
	}

	public boolean shouldReplace() {
		return shouldReplace;
	}
}
