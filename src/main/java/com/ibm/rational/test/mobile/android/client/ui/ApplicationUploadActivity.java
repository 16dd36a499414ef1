/*
 * Lists the applications installed on the device as clickable rows, and runs the upload and build
 * of the one clicked. A click saves the original APK to the cache and marks this screen in the
 * static `uploading` field. It then opens the progress dialog, registers a one-shot observer for
 * the upload result and pushes the APK. When an ApplicationUploadResult arrives, followBuild
 * chains itself: each call registers a one-shot build-progress observer, then asks for progress
 * past the last percent. A single process-wide observer forwards transfer percents to whichever
 * screen `uploading` holds. showProgress works on the UI thread and ignores screens that are not
 * `uploading`; a negative percent or a cancel clears it.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.ApplicationUploadResult;
import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.BuildProgress;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.OSUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class drives the Upload interface: the applications installed on the device; a click keeps
 * a copy of the application's original APK (for a later reset), uploads that copy to the workbench
 * with the progress of the transfer, then follows the build of the application until it is over.
 *
 */
public class ApplicationUploadActivity extends StatusBarActivity {
	/** Screen following an upload, told of the transfer progress */
	private static ApplicationUploadActivity uploading;
	/**
	 * Static, so the transfer-progress observer is added once per process however many screens are
	 * created; the observer looks up `uploading` when it fires instead of holding a screen.
	 */
	private static boolean progressObserverAdded = false;

	/**
	 * The row buttons, kept so updateButtons can enable or disable them with the login state.
	 */
	private List<FrameButton> allButton = new ArrayList<FrameButton>();
	/**
	 * Null while no dialog is shown; showProgress creates it on demand and drops it on end or
	 * cancel.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);
		if (!progressObserverAdded) {
			progressObserverAdded = true;
			RemoteModelAccessor.getPutFileProgressObservable().addObserver(new ObservableData.Observer<String>() {
				public void update(ObservableData<String> observable, String fileName, Object[] keys) {
					// The static field is read once, so the null check and the call see the same
					// screen.
					ApplicationUploadActivity activity = uploading;
					// Only an Integer first key is taken as a percent; the null message keeps the
					// dialog's current text.
					if (activity != null && keys != null && keys.length > 0 && keys[0] instanceof Integer) {
						activity.showProgress(null, (Integer)keys[0]);
					}
				}
			});
		}
		LinearLayout listLayout = addContent(new LinearLayout(this));
		listLayout.setOrientation(LinearLayout.VERTICAL);
		for (final OSUtils.InstalledApps app : OSUtils.getInstalledApps(this)) {
			ImageView icon = new ImageView(this);
			icon.setImageDrawable(app.getPackageInfo().applicationInfo.loadIcon(getPackageManager()));
			// Each icon is 72 by 72 pixels.
			icon.setLayoutParams(new LinearLayout.LayoutParams(72, 72));
			TextView text = new TextView(this);
			text.setText(app.getName(this) + "\n" + app.getPackageInfo().packageName + " " + app.getPackageInfo().versionName); //$NON-NLS-1$ //$NON-NLS-2$
			text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			allButton.add(addRow(listLayout, 10, icon, text, new View.OnClickListener() {
				public void onClick(View v) {
					upload(app);
				}
			}));
		}
	}

	@Override
	protected void updateButtons(boolean logged) {
		for (FrameButton button : allButton) {
			button.enableDisableButtonOnConditon(logged);
		}
	}

	/**
	 * Keeps the original APK of the application and uploads the kept copy.
	 */
	private void upload(OSUtils.InstalledApps app) {
		// A click while logged out does nothing.
		if (remoteModel == null || !remoteModel.isLoggedIn()) return;
		final String name = app.getName(this);
		FilePersistance filePersistance = getModelPersistance().getFilePersistance();
		filePersistance.saveOriginalApk(app);
		// Path of the saved copy: the cache dir, the original folder, then the package name
		// followed by APK_FILE.
		String apk = new File(new File(filePersistance.getCacheDir(), FilePersistance.ORIGINAL_FOLDER_NAME), app.getPackageInfo().packageName + FilePersistance.APK_FILE).getAbsolutePath();
		// Set before showProgress, which drops calls from any screen that is not `uploading`.
		uploading = this;
		showProgress(getString(R.string.label_upload_uploading, name), 0);
		// Registered before the push, so the answer to this push finds the observer in place;
		// being one-shot, it serves only this upload.
		RemoteModelAccessor.getPutFileObservable().addOneShotObserver(new ObservableData.Observer<String>() {
			public void update(ObservableData<String> observable, String fileName, Object[] keys) {
				if (keys != null && keys.length > 0 && keys[0] instanceof ApplicationUploadResult) {
					showProgress(getString(R.string.label_upload_building, name), 0);
					// Following starts at 0, so any first answer above 0 counts as progress.
					followBuild(((ApplicationUploadResult)keys[0]).uid, name, 0);
				}
			}
		});
		remoteModel.pushApplicationApk(apk, name, app);
	}

	/**
	 * Asks the build progress past the last one known, until the build is over (100%, or no
	 * progress any more when it failed); the list of applications is then refreshed.
	 */
	private void followBuild(final String uid, final String name, final int lastProgress) {
		// Ends the chain when the upload was cancelled or ended (`uploading` no longer this
		// screen) or the device logged out.
		if (uploading != this || remoteModel == null || !remoteModel.isLoggedIn()) return;
		RemoteModelAccessor.getBuildProgressObservable().addOneShotObserver(new ObservableData.Observer<BuildProgress>() {
			public void update(ObservableData<BuildProgress> observable, BuildProgress progress, Object[] keys) {
				// A null progress counts as no change, which ends the follow.
				int percent = (progress == null) ? lastProgress : progress.progress;
				// E.g. last 30: an answer of 45 shows 45 and asks past 45; an answer of 100, of 30
				// or null logs and ends.
				if (percent > lastProgress && percent < 100) {
					showProgress(null, percent);
					followBuild(uid, name, percent);
					return;
				}
				LogFactory.instance(ApplicationUploadActivity.this).getLog(ComponentKind.Core).info(new LogMessage(R.string.ANDR0110I_UPLOAD_DONE, name, percent));
				// The refresh makes the built application show in the model's lists.
				getModelPersistance().requestRefresh();
				// A negative percent clears `uploading` and dismisses the dialog.
				showProgress(null, -1);
			}
		});
		// Sent after the observer is registered, with the last percent known.
		remoteModel.getBuildProgress(uid, lastProgress);
	}

	/**
	 * Shows the progress dialog of the upload with the given message (when not null) and percent;
	 * a negative percent ends the upload and dismisses the dialog.
	 */
	private void showProgress(final String message, final int percent) {
		// The dialog is touched only on the UI thread, since calls also come from remote
		// observers.
		runOnUiThread(new Runnable() {
			public void run() {
				// Late updates for a screen no longer uploading, e.g. after a cancel, are dropped.
				if (uploading != ApplicationUploadActivity.this) return;
				if (percent < 0) {
					uploading = null;
					if (progressDialog != null) progressDialog.dismiss();
					progressDialog = null;
					return;
				}
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(ApplicationUploadActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// With a maximum of 100, a percent is used as the progress value directly.
					progressDialog.setMax(100);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling clears `uploading`, which stops forwarded percents and
							// the build follow-up.
							uploading = null;
							progressDialog = null;
						}
					});
					progressDialog.show();
				}
				if (message != null) progressDialog.setMessage(message);
				progressDialog.setProgress(percent);
			}
		});
	}
}
