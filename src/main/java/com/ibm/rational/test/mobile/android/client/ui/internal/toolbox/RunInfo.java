/*
 * Carries the four values of one run step, queued by ToolBoxParametersApk and read back through
 * getters. Nothing here checks or copies them.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

import android.os.Bundle;

import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;

/**
 * The run step of a toolbox request: the activity to launch, the kind of the installed build
 * (recording starts for a recording-ready build) and the extras of the launch.
 */
public class RunInfo {

	private ApplicationFileKind kind;
	private String pkgName;
	private String mainActivityName;
	/**
	 * Kept by reference, so later changes to this Bundle by its creator show through
	 * getStartingBundle.
	 */
	private Bundle startingBundle;

	/**
	 * @param kind
	 *            the kind of the installed build
	 * @param pkgName
	 *            the package name of the application
	 * @param mainActivityName
	 *            the class name of the activity to launch
	 * @param startingBundle
	 *            extras added to the launch intent, may be null
	 */
	public RunInfo(ApplicationFileKind kind, String pkgName, String mainActivityName, Bundle startingBundle) {
		this.kind = kind;
		this.pkgName = pkgName;
		this.mainActivityName = mainActivityName;
		// A null bundle is stored as is; callers must handle a null extras value.
		this.startingBundle = startingBundle;
	}

	public ApplicationFileKind getKind() {
		return kind;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getMainActivityName() {
		return mainActivityName;
	}

	public Bundle getStartingBundle() {
		return startingBundle;
	}
}
