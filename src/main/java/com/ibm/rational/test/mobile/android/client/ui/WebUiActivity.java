/*
 * Fills the details screen of a web application with a single record button in the top bar, a
 * default action and the six labels of its details. The button's enabled state depends on login,
 * on a loaded model element and on whether the device can install packages. Recording and the
 * default action both go through the model's requestRun with the web-app flag set. They differ
 * only in the file kind they ask for: recording-ready installs and launches a browser, while
 * original opens the address directly.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;

/**
 * This class drives the Details interface of a web application: its address, its tests, the record
 * button (the web application in the recording-ready browser) and the default action that opens
 * the web application.
 *
 */
public class WebUiActivity extends DetailsWithTestListActivity {
	private FrameButton recordbutton;

	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		// createButtons returns one button per entry of the parallel arrays; only one entry is
		// given, so element 0 is the record button. populateButtons must run before updateButtons,
		// which reads this field.
		recordbutton = createButtons(topControlBar,
				new int[] { R.drawable.record },
				new int[] { R.string.label_det_record },
				new View.OnClickListener[] {
					new View.OnClickListener() {
						public void onClick(View v) {
							// With the web flag and RecordingReady, the model marks the launch as
							// a web application and installs and launches a browser package with
							// the address as an extra.
							getModelPersistance().requestRun(getUID(), ApplicationFileKind.RecordingReady, true);
						}
					},
				})[0];
	}

	/**
	 * Recording needs the browser to be installed, so a device that can install no APK cannot record.
	 */
	@Override
	protected void updateButtons(boolean logged) {
		recordbutton.enableDisableButtonOnConditon(logged && getModelElement() != null && !DeviceTools.instance(this).isWebUiOnly());
	}

	/**
	 * Opens the web application's address.
	 */
	@Override
	protected void defaultAction() {
		if (getModelElement() != null) {
			// With the web flag and Original, the model builds a view intent on the full address
			// instead of installing anything.
			getModelPersistance().requestRun(getUID(), ApplicationFileKind.Original, true);
		}
	}

	@Override
	protected int[] getDetailsLabels() {
		return new int[] {
				R.string.label_webui_name,
				R.string.label_webui_protocol,
				R.string.label_webui_address,
				R.string.label_webui_context,
				R.string.label_app_date,
				R.string.label_det_description
		};
	}
}
