// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.testscript;

/**
 * What a device is asked to launch: an application and, for a playback, the test to play.
 */
public class DeviceLaunchConfiguration {
	public String app_uid;
	public String test_uid;
	public String playback_uid;
	public boolean isWebUiApp;

	public DeviceLaunchConfiguration(String app_uid, String test_uid) {
		this.app_uid = app_uid;
		this.test_uid = test_uid;
	}
}
