/*
 * Keeps the device ready for the workbench and polls it for a launch configuration to play.
 * onResume turns passive mode on, refreshes the model and schedules a poll 5000 ms later on the UI
 * thread's Handler. Each poll first schedules the next one; if logged in, it sends the device id
 * and the UIDs of all known applications and web apps, with a one-shot observer registered
 * beforehand. An answer carrying an application UID while the screen is in front stops polling and
 * plays it. The launched application sends this screen to the back; onPause stops the polling and
 * the next onResume restarts it.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * This class drives the Passive mode interface: while it is in front the device is Ready and asks
 * the workbench, every few seconds, for a launch configuration among its applications, which it
 * plays (install and run, or test playback). Leaving it (the result goes to the ActivityScheduler)
 * clears the passive mode.
 *
 */
public class PassiveModeActivity extends StatusBarActivity {
	/** Delay between two requests for a launch configuration */
	public static final long POLL_DELAY = 5000;

	/**
	 * Created with the activity on the UI thread, so `poll` runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * True only between onResume and onPause; guards answers that arrive late.
	 */
	private boolean resumed = false;
	private Runnable poll = new Runnable() {
		public void run() {
			requestLaunchConfiguration();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);
		TextView text = addContent(new TextView(this));
		text.setPadding(15, 10, 10, 10);
		text.setText(R.string.label_passive_info);
	}

	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		createButtons(topControlBar,
				new int[] { R.drawable.passive_mode },
				new int[] { R.string.label_passive_leave },
				new View.OnClickListener[] {
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					},
				});
	}

	/**
	 * Back in front (the applications it launched are over): the device is Ready again and polls.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		getModelPersistance().setPassiveMode(true);
		getModelPersistance().requestRefresh();
		// Removed before posting, so only one poll is ever pending even if resumed twice.
		handler.removeCallbacks(poll);
		handler.postDelayed(poll, POLL_DELAY);
	}

	@Override
	protected void onPause() {
		resumed = false;
		// No polling while the screen is not in front.
		handler.removeCallbacks(poll);
		super.onPause();
	}

	@Override
	public void onLoginChanged(boolean logged) {
		super.onLoginChanged(logged);
		if (logged) getModelPersistance().requestRefresh();
	}

	/**
	 * Schedules the next poll and asks the workbench what to launch among the applications known;
	 * an answer received while the screen is in front is played, and the polls wait for its end.
	 */
	private void requestLaunchConfiguration() {
		// Scheduled first, so polling goes on every 5000 ms even when the device is logged out and
		// the method returns early.
		handler.postDelayed(poll, POLL_DELAY);
		if (remoteModel == null || !remoteModel.isLoggedIn()) return;
		List<String> appUids = new ArrayList<String>();
		// Native applications then web applications, sent as one array.
		for (ModelDetail detail : getModelPersistance().getApplications()) appUids.add(detail.getUID());
		for (ModelDetail detail : getModelPersistance().getWebApps()) appUids.add(detail.getUID());
		RemoteModelAccessor.getLaunchConfigObservable().addOneShotObserver(new ObservableData.Observer<DeviceLaunchConfiguration>() {
			public void update(ObservableData<DeviceLaunchConfiguration> observable, final DeviceLaunchConfiguration launchConf, Object[] keys) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Answers after leaving the screen, or without an application UID, are
						// ignored and polling goes on.
						if (resumed && launchConf != null && launchConf.app_uid != null) {
							// The pending poll is cancelled while the launch plays; onResume
							// restarts it.
							handler.removeCallbacks(poll);
							getModelPersistance().playLaunchConfiguration(launchConf);
						}
					}
				});
			}
		});
		remoteModel.requestLaunchConfiguration(DeviceTools.getDeviceId(this), appUids.toArray(new String[appUids.size()]));
	}
}
