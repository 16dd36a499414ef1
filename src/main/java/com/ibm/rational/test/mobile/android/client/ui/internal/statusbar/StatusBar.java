/*
 * Builds one status-bar row per activity and keeps a single connection state for all of them in
 * static fields: the remote model, the status code, the bar whose activity gets callbacks, and two
 * flags that stop repeated setup. The button calls changeConnectionStatus, which either pings or
 * logs out, or calls triggerConnection to read the stored preferences and log in asynchronously.
 * Three observers, added once by the first constructor, react to login/logout, errors and
 * environment data. They update the static status and post showState and onLoginChanged to the
 * current bar's activity. setCurrent must be called when an activity comes to the front, or
 * callbacks keep going to an older bar.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.statusbar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ConnectionInformation;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.ConnectionChangeReceiver;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.PropertyStorage;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;

/**
 * The bar on top of every screen: it shows the connection to the workbench and holds the
 * connect/disconnect button. The connection itself is shared by all screens: the status bar
 * logs in and out, registers the device on login and keeps the workbench's RMOT_* flags.
 */
public class StatusBar {
	/**
	 * Codes returned by getConnectionStatus and switched on by showState. CONNECTED is reported
	 * only while the remote model says it is logged in.
	 */
	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int CONNECTING = 2;

	/** Longest wait for the USB bridge at startup, in milliseconds */
	public static final long ADB_BRIDGE_TIMEOUT = 30000;

	/**
	 * Shared by every bar and screen. It is replaced on each triggerConnection that gets past the
	 * checks, and is null until then.
	 */
	private static RemoteModelAccessor remoteModel;
	/**
	 * Only its CONNECTING value is read by getConnectionStatus. The logged-in state is always
	 * asked of the remote model.
	 */
	private static int connectionStatus = DISCONNECTED;
	/**
	 * The bar whose activity receives observer callbacks. It is the first bar constructed until
	 * setCurrent moves it.
	 */
	private static StatusBar current;
	/**
	 * Guards addObservers so the static observables get one set of observers, however many bars
	 * are built.
	 */
	private static boolean observersAdded = false;
	/**
	 * True while a wait thread runs. It is cleared on the UI thread just before the activity is
	 * told the result.
	 */
	private static boolean waitingForAdbBridge = false;

	private StatusBarActivity activity;
	private RelativeLayout view;
	private TextView stateText;
	private TextView buttonText;

	public StatusBar(StatusBarActivity activity) {
		this.activity = activity;
		// Later bars do not take over here; they must call setCurrent.
		if (current == null) current = this;
		addObservers();

		view = new RelativeLayout(activity);
		view.setBackgroundColor(Color.DKGRAY);
		view.setPadding(10, 5, 10, 5);

		buttonText = new TextView(activity);
		buttonText.setTextColor(Color.WHITE);
		buttonText.setPadding(15, 10, 15, 10);
		// The button label changes with the state in showState, while the listener stays the same.
		FrameButton button = new FrameButton(activity, buttonText, new View.OnClickListener() {
			public void onClick(View v) {
				changeConnectionStatus();
			}
		}, R.drawable.selectable_and_line);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		view.addView(button.getFrame(), params);

		ImageView image = new ImageView(activity);
		image.setId(activity.findId());
		image.setImageResource(R.drawable.status_network);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		view.addView(image, params);

		stateText = new TextView(activity);
		stateText.setGravity(Gravity.CENTER_VERTICAL);
		stateText.setPadding(10, 0, 10, 0);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The state text sits between the icon and the button frame. That is why the image got an
		// id from findId; FrameButton gives the frame its id.
		params.addRule(RelativeLayout.RIGHT_OF, image.getId());
		params.addRule(RelativeLayout.LEFT_OF, button.getFrame().getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		view.addView(stateText, params);
		// Shows the current shared state at once, so a bar built while connected starts as
		// connected.
		showState();
	}

	public View getView() {
		return view;
	}

	/**
	 * Makes this status bar the one of the activity in front and shows the current state.
	 */
	public void setCurrent() {
		current = this;
		showState();
	}

	/**
	 * @return the remote model shared by every screen, null before the first connection
	 */
	public static RemoteModelAccessor getSharedRemoteModel() {
		return remoteModel;
	}

	public RemoteModelAccessor getRemoteModel() {
		return remoteModel;
	}

	/**
	 * @return CONNECTED (1) when logged in, CONNECTING while logging in, DISCONNECTED otherwise
	 */
	public int getConnectionStatus() {
		// Logged-in wins over the stored code. A stored DISCONNECTED with a logged-in model gives
		// CONNECTED, and a stored CONNECTED with a logged-out model gives DISCONNECTED.
		if (remoteModel != null && remoteModel.isLoggedIn()) return CONNECTED;
		return (connectionStatus == CONNECTING) ? CONNECTING : DISCONNECTED;
	}

	/**
	 * Connects with the stored connection information, through the USB bridge when it is connected.
	 * While the activity waits for the USB bridge, nothing is done yet.
	 * @return false when the stored connection information is invalid
	 */
	public boolean triggerConnection() {
		// Missing preferences read as empty strings, which the validity check then judges.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String address = pref.getString("key_address", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String login = pref.getString("key_login", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String password = pref.getString("key_password", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Validity is checked on the stored address, before it is exchanged for the bridge proxy
		// address below.
		if (!new ConnectionInformation(address, login, password).isValid()) {
			return false;
		}
		if (activity.shouldWaitForAdbBridge()) {
			// the model starts the wait for the USB bridge; the activity connects when it ends
			return true;
		}
		ConnectionInformation info = new ConnectionInformation(ADBSocketServer.instance().getLocalReverseProxyUrlIfConnected(address), login, password);
		// While the network state is still UNKNOWN, ConnectionChangeReceiver is asked to update it
		// before the model is fetched.
		if (RemoteModelAccessor.connectionStatus == RemoteModelAccessor.CONNECTION_STATUS.UNKNOWN) {
			ConnectionChangeReceiver.updateConnection(activity);
		}
		// getInstance is given the possibly proxied address. The returned model becomes the shared
		// one for every bar.
		remoteModel = RemoteModelAccessor.getInstance(info);
		// Set before login() starts its request. The error observer acts only while the code is
		// CONNECTING, so a failure reported quickly is not missed.
		connectionStatus = remoteModel.isLoggedIn() ? CONNECTED : CONNECTING;
		remoteModel.login();
		showState();
		return true;
	}

	/**
	 * Disconnects when connected (the device pings its Disconnected state, then logs out),
	 * otherwise connects, or opens the settings when the connection information is invalid.
	 */
	public void changeConnectionStatus() {
		if (getConnectionStatus() == CONNECTED) {
			// DeviceTools pings and logs out only once the device has been recorded
			if (DeviceTools.getDeviceDetailsImage(activity).length() != 0) {
				DeviceTools.instance(activity).pingDevice(false);
			} else {
				remoteModel.logout();
			}
		} else if (!triggerConnection()) {
			ActivityScheduler.instance(activity).callSettings();
		}
	}

	/**
	 * Waits in the background for the USB bridge (the ADB command stream), then tells the
	 * activity on its UI thread whether it came in time. Nothing is done while a wait runs.
	 */
	public void waitForAdbBridge() {
		// A second call while a wait runs returns at once. The flag is static, so this holds
		// across all bars.
		if (waitingForAdbBridge) return;
		waitingForAdbBridge = true;
		// The activity is captured now, so the result goes to the activity that started the wait
		// even if current moves to another bar.
		final StatusBarActivity waitingActivity = activity;
		new Thread(new Runnable() {
			public void run() {
				// Polls every 100 ms until ADB_BRIDGE_TIMEOUT, so at most about 300 checks. An
				// interrupt ends the loop early and falls through to the final check.
				long end = System.currentTimeMillis() + ADB_BRIDGE_TIMEOUT;
				while (!ADBSocketServer.instance().isCommandStreamConnected() && System.currentTimeMillis() < end) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				// Read once more after the loop, so a stream connected during the last sleep still
				// counts as success.
				final boolean connected = ADBSocketServer.instance().isCommandStreamConnected();
				waitingActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Cleared before the activity is called, so its callback may start a new
						// wait.
						waitingForAdbBridge = false;
						if (connected) 
							waitingActivity.onUSBAdbStartupConnectionSuccess();
						else 
							waitingActivity.onUSBAdbStartupConnectionFailed();
					}
				});
			}
		}, "wait for adb bridge").start(); //$NON-NLS-1$
	}

	/**
	 * The observers are added once and act on the status bar of the activity in front.
	 */
	private static void addObservers() {
		if (observersAdded) return;
		observersAdded = true;
		RemoteModelAccessor.getLoginLogoutObservable().addObserver(new ObservableData.Observer<Boolean>() {
			public void update(ObservableData<Boolean> observable, Boolean newValue, Object[] params) {
				// The state is taken from the model rather than from newValue.
				final boolean logged = remoteModel != null && remoteModel.isLoggedIn();
				connectionStatus = logged ? CONNECTED : DISCONNECTED;
				// current is copied once, so the runnable and notifyLoginChanged act on the same
				// bar even if setCurrent runs meanwhile.
				final StatusBar bar = current;
				if (bar == null) return;
				bar.activity.runOnUiThread(new Runnable() {
					public void run() {
						// on login the device is registered, then pinged with its state
						if (logged) {
							DeviceTools.instance(bar.activity).recordInServer();
							remoteModel.requestEnvironment();
						} else {
							DeviceTools.instance(bar.activity).stopPing();
						}
					}
				});
				// notifyLoginChanged posts its own UI runnable. It is queued after the
				// registration runnable above, so recordInServer runs before onLoginChanged.
				bar.notifyLoginChanged(logged);
			}
		});
		RemoteModelAccessor.getErrorHandlingObservable().addObserver(new ObservableData.Observer<Throwable>() {
			public void update(ObservableData<Throwable> observable, Throwable newValue, Object[] params) {
				// a failed login ends the connection attempt
				if (connectionStatus == CONNECTING && (remoteModel == null || !remoteModel.isLoggedIn())) {
					// Reset only for a pending attempt. Errors while logged in or already
					// disconnected leave the state alone.
					connectionStatus = DISCONNECTED;
					StatusBar bar = current;
					if (bar == null) return;
					// The error is logged through String.valueOf, which gives "null" for a null
					// throwable.
					LogFactory.instance(bar.activity).getLog(ComponentKind.Server).error(new LogMessage(R.string.ANDR0090E_CONNECTION_FAILED, String.valueOf(newValue)));
					bar.notifyLoginChanged(false);
				}
			}
		});
		RemoteModelAccessor.getEnvObservable().addObserver(new ObservableData.Observer<EnvProperty[]>() {
			public void update(ObservableData<EnvProperty[]> observable, EnvProperty[] newValue, Object[] params) {
				// Stored before the bar is refreshed, then the bar re-reports its current login
				// state with the new environment in place.
				PropertyStorage.setEnvironment(newValue);
				StatusBar bar = current;
				if (bar != null) bar.notifyLoginChanged(bar.getConnectionStatus() == CONNECTED);
			}
		});
	}

	/**
	 * May be called from any thread. It captures this bar's activity and repaints on its UI thread
	 * before calling onLoginChanged.
	 */
	private void notifyLoginChanged(final boolean logged) {
		final StatusBarActivity target = activity;
		target.runOnUiThread(new Runnable() {
			public void run() {
				showState();
				target.onLoginChanged(logged);
			}
		});
	}

	/**
	 * Shows the state text and the button label; runs on the UI thread.
	 */
	private void showState() {
		// The address is read again at each repaint, so a changed setting shows on the next state
		// change.
		String address = PreferenceManager.getDefaultSharedPreferences(activity).getString("key_address", ""); //$NON-NLS-1$ //$NON-NLS-2$
		switch (getConnectionStatus()) {
		case CONNECTED:
			stateText.setText(activity.getString(R.string.label_status_connected, address));
			stateText.setTextColor(Color.GREEN);
			buttonText.setText(R.string.label_main_disconnect);
			break;
		case CONNECTING:
			stateText.setText(activity.getString(R.string.label_status_connecting, address));
			stateText.setTextColor(Color.YELLOW);
			buttonText.setText(R.string.label_main_connect);
			break;
		default:
			stateText.setText(R.string.label_status_disconnected);
			stateText.setTextColor(Color.LTGRAY);
			buttonText.setText(R.string.label_main_connect);
			break;
		}
	}
}
