/*
 * Drives the details screen for one application: it creates the install, record and manage
 * buttons, enables them from the application's server status, error flag and local state and from
 * whether the device is web-UI-only, and starts downloads, the manage screen or a default run.
 * Availability joins local evidence (an installed package, the local status or a non-empty cached
 * file) with the remote model being logged in. All button state changes are posted through
 * runOnUiThread.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.OSUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelElement;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelWepApp;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;

import java.io.File;

/**
 * This class drives Details interface for Application.  It manages the install, record and manage
 * buttons and the default run action of the application.
 *
 */
public class AppDetailsActivity extends DetailsWithTestListActivity {
	/**
	 * Assigned in populateButtons from the array createButtons returns; updateButtons relies on
	 * them being set.
	 */
	private FrameButton installbutton;
	private FrameButton recordbutton;
	private FrameButton managebutton;

	@Override
	protected ModelElement getModelElement(String UID) {
		return getModelPersistance().getModelDetail(UID);
	}

	@Override
	protected void updateButtons(boolean logged) {
		ModelElement modelElem = getModelElement();
		// Read once into a final local so that every posted runnable sees the same value.
		final boolean isWebUiOnly = DeviceTools.instance(this).isWebUiOnly();
		
		//manage button is enabled unless the device is web UI only
		runOnUiThread(new Runnable() {
			public void run() {
				managebutton.enableDisableButtonOnConditon(!isWebUiOnly);
			}
		});
		
		// test if the application is available
		if ((modelElem != null) && (modelElem instanceof ModelDetail)) {
			ModelDetail detail = (ModelDetail)modelElem;
			if (detail.getStatus() == ApplicationAbstract.Status.Available) {
				if (detail.isInError()) {
					runOnUiThread(new Runnable() {
						public void run() {
							installbutton.enableDisableButtonOnConditon(false);
							recordbutton.enableDisableButtonOnConditon(false);
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {
						public void run() {
							installbutton.enableDisableButtonOnConditon(!isWebUiOnly && actionAvailable(ApplicationFileKind.Original));
							recordbutton.enableDisableButtonOnConditon(!isWebUiOnly && actionAvailable(ApplicationFileKind.RecordingReady));
						}
					});
				}
				// Returning here skips the fallback below, so a details refresh is requested only
				// when the application is missing or not Available.
				return;
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				installbutton.enableDisableButtonOnConditon(false);
				recordbutton.enableDisableButtonOnConditon(false);
			}
		});
		// Without a logged-in remote model the buttons just stay disabled and no refresh is
		// requested.
		if ((remoteModel != null)&& (remoteModel.isLoggedIn())) {
			remoteModel.refreshApplicationsDetails(OsType.Android);
		}
	}

	/**
	 * Test if a special kind of file of this application is available.
	 * Check if the package is installed or in the expected local state, or if there is a valid file in the internal cache
	 * @param kind the kind of file, Original, Record
	 * @return true if the file is available offline
	 */
	private boolean availableOffline(ApplicationFileKind kind) {
		boolean result = false;
		ModelDetail detail = (ModelDetail)getModelElement();
		if (detail != null) {
			// A TestPackage counts as available only when its package is installed; every other
			// kind is judged by the local status first.
			if (kind == ApplicationFileKind.TestPackage) {
				String pkgName = getModelPersistance().getPkgName(detail, kind);
				if (OSUtils.isInstalled(currentActivity, pkgName))
					return true;
			}
			else {
				OSUtils.fillLocalStatus(currentActivity, detail);
				Constants.LocalStatus localStatus = detail.getLocalStatus();
				// Each local status matches exactly one kind: status RECORD returns true for
				// RecordingReady, while a query for Original falls through to the cached file
				// check below.
				switch (localStatus) {
				case ORIGINAL:
					if (kind == ApplicationFileKind.Original) return true;
					break;
				case PLAYBACK:
					if (kind == ApplicationFileKind.PlaybackReady) return true;
					break;
				case RECORD:
					if (kind == ApplicationFileKind.RecordingReady) return true;
					break;
				default:
				}
			}			
			// Fallback for every kind: the cached file for this UID and kind counts only when
			// non-empty, and File.length returns 0 for a missing file, so that case is rejected
			// too.
			FilePersistance filePersistance = getModelPersistance().getFilePersistance();
			String fileName = filePersistance.retrieveExistingApkFileFullName(getUID(), kind);
			if (fileName != null) {
				File file = new File(fileName);
				if ((file.length() != 0)) {
					result = true;
				}
			}
		}
		return result;
	}

	
	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		// The three arrays are parallel, so index i gives the icon, label and listener of button
		// i; this order must match the assignments to the fields below.
		FrameButton[] allButtons = 
				createButtons(topControlBar, 
					new int[] {		R.drawable.install,			R.drawable.record,			R.drawable.setting, 	},
					new int[] {		R.string.label_det_install, R.string.label_det_record,  R.string.label_det_manage, },
					new View.OnClickListener[] {
						new View.OnClickListener() {
							public void onClick(View v) {
								AppDetailsActivity.this.install();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								AppDetailsActivity.this.record();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								AppDetailsActivity.this.manage();
							}
						},
					});		
		installbutton = allButtons[0];		
		recordbutton = allButtons[1];
		managebutton = allButtons[2];		
	}

	
	/**
	 * Requests the original application file for installation
	 */
	private void install() {
		// Install and record differ only in the file kind they request for this element's UID.
		DeviceLaunchConfiguration launchConf = new DeviceLaunchConfiguration(getModelElement().getUID(), null);
		getModelPersistance().getApplicationApk(launchConf, ApplicationFileKind.Original);
	}


	/**
	 * Requests the recording-ready application file
	 */
	private void record() {
		DeviceLaunchConfiguration launchConf = new DeviceLaunchConfiguration(getModelElement().getUID(), null);
		getModelPersistance().getApplicationApk(launchConf, ApplicationFileKind.RecordingReady);
	}

	
	/**
	 * Opens the Manage Activity
	 */
	private void manage() {
		Intent intent = new Intent(currentActivity.getApplicationContext(), ManageActivity.class);
		Bundle b = new Bundle();
		b.putInt("model_element_id", modelIdx);
		intent.putExtras(b);
		currentActivity.startActivity(intent);
	}


	/**
	 * Gives true when the file is available offline, or else when logged in with details present
	 * so it can be fetched. Without a remote model it is always false, even for a local file.
	 * Example: Original not cached, logged in, detail present gives true; the same while logged
	 * out gives false. PlaybackReady also needs the test package installed.
	 */
	private boolean actionAvailable(ApplicationFileKind kind) {
		boolean result = false;
		RemoteModelAccessor remoteModel = getStatusBar().getRemoteModel();
		if (remoteModel != null) {
			boolean available = availableOffline(kind);
			if (kind == ApplicationFileKind.PlaybackReady) {
				if (available && availableOffline(ApplicationFileKind.TestPackage)) 
					available = true;
				else 
					available = false;
			}
			if (available) {
				result = true;
			}
			else {
				if (remoteModel.isLoggedIn()) {
					ModelDetail detail = (ModelDetail)getModelElement();
					if (detail != null) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	
	@Override
	protected void defaultAction() {
		// The local status is refreshed first; only ORIGINAL and RECORD start a run, and only when
		// actionAvailable allows it, while PLAYBACK and other statuses do nothing.
		ModelDetail detail = (ModelDetail)getModelElement();
		OSUtils.fillLocalStatus(currentActivity, detail);
		Constants.LocalStatus localStatus = detail.getLocalStatus();
		switch (localStatus) {
		case ORIGINAL:
			if (actionAvailable(ApplicationFileKind.Original)) {
				// The third argument flags a web application through the ModelWepApp type.
				getModelPersistance().requestRun(getUID(), ApplicationFileKind.Original, (detail instanceof ModelWepApp));
			}
			break;
		case RECORD:
			if (actionAvailable(ApplicationFileKind.RecordingReady)) {
				getModelPersistance().requestRun(getUID(), ApplicationFileKind.RecordingReady, (detail instanceof ModelWepApp));
			}
			break;
		default:
		}
	}

	
	@Override
	protected int[] getDetailsLabels() {
		// Label resource ids, listed in display order.
		return new int[] { 
				R.string.label_app_version, 
				R.string.label_app_date, 
				R.string.label_det_status,
				R.string.label_det_server_status,
				R.string.label_det_description 
		};
	}		
}
