package com.ibm.rational.test.mobile.android.client.ui.internal;

/**
 * Constants shared by the agent's screens and model.
 *
 */
public class Constants {

	/**
	 * What the device holds of an application: nothing, or the application installed in its
	 * original, recording-ready or playback-ready form.
	 */
	public enum LocalStatus { NOT_INSTALLED, ORIGINAL, RECORD, PLAYBACK }

	/** Name of the preferences file keeping the local status of each package installed by the agent */
	public static final String LOCAL_STATUS_PREFS = "RMoTLocalStatus"; //$NON-NLS-1$
}
