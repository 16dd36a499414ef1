package com.ibm.rational.test.mobile.android.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.mobile.android.client.ui.internal.OSUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ToolBoxParametersApk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class drives the Manage interface of an application, started by its details with its model
 * index in the extra "model_element_id": it uninstalls the application (in any form, with its test
 * package) and deletes the files downloaded for it.
 *
 */
public class ManageActivity extends StatusBarActivity {
	/**
	 * Stays -1 when the extra is missing; the model lookups then give null and every action does
	 * nothing.
	 */
	private int modelIdx = -1;
	private TextView statusText;
	private FrameButton uninstallbutton;
	/**
	 * A field, so the same instance is added in onResume and removed in onPause.
	 */
	private Runnable modelListener = new Runnable() {
		public void run() {
			showStatus();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before the base setup, which calls populateButtons.
		modelIdx = getIntent().getIntExtra("model_element_id", -1);
		super.onCreate(savedInstanceState, R.layout.main);
		statusText = addContent(new TextView(this));
		statusText.setPadding(15, 10, 10, 10);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getModelPersistance().addModelListener(modelListener);
		showStatus();
	}

	@Override
	protected void onPause() {
		getModelPersistance().removeModelListener(modelListener);
		super.onPause();
	}

	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		FrameButton[] allButtons =
				createButtons(topControlBar,
					new int[] {		android.R.drawable.ic_menu_delete,	android.R.drawable.ic_menu_close_clear_cancel, },
					new int[] {		R.string.label_manage_uninstall,	R.string.label_manage_clean, },
					new View.OnClickListener[] {
						new View.OnClickListener() {
							public void onClick(View v) {
								ManageActivity.this.uninstall();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								ManageActivity.this.clean();
							}
						},
					});
		// The first button is uninstall, kept so showStatus can enable it; it is set during
		// onCreate, before onResume calls showStatus.
		uninstallbutton = allButtons[0];
	}

	/**
	 * Shows the name and the local status of the application; uninstall is enabled when the device
	 * holds it.
	 */
	private void showStatus() {
		ModelDetail detail = getModelPersistance().getModelDetail(modelIdx);
		// An unknown element leaves the text and the button as they were.
		if (detail == null) return;
		OSUtils.fillLocalStatus(this, detail);
		statusText.setText(detail.getName() + "\n" + getString(R.string.label_det_status) + " : " + detail.getDetailLineText(this, 2)); //$NON-NLS-1$ //$NON-NLS-2$
		uninstallbutton.enableDisableButtonOnConditon(!getInstalledPackages(detail).isEmpty());
	}

	/**
	 * @return the packages of the application installed on the device: the application, its test package
	 */
	private List<String> getInstalledPackages(ModelDetail detail) {
		List<String> ret = new ArrayList<String>();
		// Checked in order: the original application, then its test package.
		for (ApplicationFileKind kind : new ApplicationFileKind[] { ApplicationFileKind.Original, ApplicationFileKind.TestPackage }) {
			String pkgName = getModelPersistance().getPkgName(detail, kind);
			// Packages not installed are left out, so the list may be empty.
			if (OSUtils.isInstalled(this, pkgName)) ret.add(pkgName);
		}
		return ret;
	}

	/**
	 * Uninstalls the installed packages of the application through the toolbox; the local status
	 * becomes not installed when done.
	 */
	private void uninstall() {
		ModelDetail detail = getModelPersistance().getModelDetail(modelIdx);
		if (detail == null) return;
		ToolBoxParametersApk params = new ToolBoxParametersApk(false, modelIdx);
		for (String pkgName : getInstalledPackages(detail)) {
			// Only installed packages get an uninstall step.
			params.pushUninstall(pkgName, false);
		}
		ActivityScheduler.instance(this).dispatchRequest(params);
	}

	/**
	 * Deletes the application files downloaded for the application.
	 */
	private void clean() {
		ModelDetail detail = getModelPersistance().getModelDetail(modelIdx);
		if (detail == null) return;
		getModelPersistance().getFilePersistance().cleanUpFiles(detail.getUID());
		// Redrawn, since the deleted files change the local status.
		showStatus();
	}
}
