package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusLevel;
import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.RegisterResponse;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.UpdateActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBScript;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for gathering various information about the device.
 */
@SuppressLint("DefaultLocale")
public class DeviceTools
{
	/** Global instance fully initialized, only one instance should be necessary as long as the module is alive.
	 * Next calls use this instance without re-initialization, most of data aren't defined each time they're used. */
	private static DeviceTools __instance;

	/** Android device ID */
	private static String deviceId = null;

	/** Device details sent to the server, null until the device has been recorded */
	private DeviceDetails details = null;

	/** Various properties */
	private StringBuilder buildBuilder = null;
	private StringBuilder phoneBuilder = null;
	private StringBuilder windowsBuilder = null;

	/** Application context */
	private Context context;

	/** Current running activity */
	private StatusBarActivity currentActivity;

	/** Current status bar, contains also the connection with remote server */
	private StatusBar statusbar;

	/** Application preferences */
	private SharedPreferences pref;

	/** Current device state */
	private DeviceAbstract.State currentState;

	/** Ping timer, executed every 30 seconds */
	private Timer timerPing;

	/** Current ping task */
	private TimerTask taskPing;

	/** Observer of event on remoteModelAccessor */
	private ObservableData.Observer<RegisterResponse> deviceRegisterObserver;
	private ObservableData.Observer<StatusMessage> pingObserver;

	/** True if ADB is available */
	private boolean isAdbReady = false;

	/* Managers used to get information from various services */
	private LocationManager locManager;
	private WindowManager windowsManager;
	private Display display;
	private TelephonyManager telephonyManager;
	private BluetoothAdapter bluetoothAdapter;
	private WifiManager wifiManager;

	/** Disables the periodic ping of the server when true */
	public static final boolean DISABLE_DEVICE_PING = false;

	/**
	 * Private constructor.
	 */
	private DeviceTools(StatusBarActivity act)
	{
		context = act.getApplicationContext();
		currentActivity = act;
		statusbar = act.getStatusBar();
		pref = context.getSharedPreferences("RMoTPrefsFile", Context.MODE_PRIVATE);
		deviceRegisterObserver = new ObservableData.Observer<RegisterResponse> () {
			@Override
			public void update(ObservableData<RegisterResponse> changed, RegisterResponse newValue,Object[] params)
			{
				// The first parameter, when it is a String, is kept in preferences as the uid.
				if (params != null && params.length > 0 && params[0] instanceof String)
					putUidInStorage((String) params[0]);
				checkForServicesVersion(newValue.servicesVersion);
				// After each registration, an immediate state ping runs and the 30 s ping
				// restarts.
				pingDevice(true);
			}};
			RemoteModelAccessor.getDeviceRegisterObservable().addObserver(deviceRegisterObserver);

			pingObserver = new ObservableData.Observer<StatusMessage>()
			{
				@Override
				public void update(ObservableData<StatusMessage> observable, StatusMessage newValue, Object[] params)
				{
					// Only error DVS1001E triggers re-registration. The ping is stopped first so
					// no ping goes out while the device registers again.
					if (newValue != null && StatusLevel.Error.equals(newValue.level) && "DVS1001E".equals(newValue.code))
					{
						// Badly registered, re-register...
						stopPing();
						recordInServer();
					}
				}
			};
			RemoteModelAccessor.getPingObservable().addObserver(pingObserver);

			// Android managers
			locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			windowsManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			display = windowsManager.getDefaultDisplay();
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Log an error and start the update activity if there's a mismatch between server and client versions
	 * @param versionServer version returned by server. If this differ from the version on client, said client
	 * should be ask to upgrade.
	 */
	private void checkForServicesVersion(int versionServer){
		// Check and report server client matching requirements
		if( 16 != versionServer){
			// 16 must stay equal to details.clientVersion in updateDeviceDetails. If they differ, every
			// registration opens UpdateActivity.
			LogFactory.instance(context).getLog(ComponentKind.Server).error(new LogMessage(context, R.string.ANDR0001E_CLIENT_VERSION_MISMATCH));
			Intent update = new Intent(context, UpdateActivity.class);
			currentActivity.startActivity(update);
		}
	}

	/**
	 * Get the static instance of that class
	 * @param activity Current activity
	 * @return The unique global instance of this class
	 */
	public static DeviceTools instance(StatusBarActivity activity)
	{
		// This is not synchronized. Each construction registers another pair of observers.
		if (__instance == null)
			__instance = new DeviceTools(activity);
		// The latest activity is used to start activities and to read the mode flags.
		if (__instance.currentActivity != activity)
			__instance.currentActivity = activity;
		return __instance;
	}

	/**
	 * Write the client version and the device ID into a local file.
	 * @param ctx Application context
	 * @return Return device ID
	 */
	@SuppressLint("WorldReadableFiles")
	public static String writeUidToStorage(Context ctx)
	{
		String ret = DeviceTools.getDeviceId(ctx);
		PrintStream pts = null;
		try
		{
			// The file is rewritten on each call: the version line first, then the ID. On any
			// failure the error is printed and the computed ID is still returned.
			pts = new PrintStream(ctx.openFileOutput("__deviceUid__", Context.MODE_WORLD_READABLE));
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			pts.println(pInfo.versionName);
			pts.println(ret);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(pts != null)
			{
				pts.close();
			}
		}

		return ret;
	}

	public void recordInServer () {
		ADBScript.checkAdbReady(new Runnable () {
			@Override
			public void run() {
				// This runs as the ADB check callback, so isAdbReady is current here.
				isAdbReady = ADBScript.getAdbState();
				RemoteModelAccessor remoteModelAccessor = statusbar.getRemoteModel();
				// The state must be updated before the details, because the details copy
				// currentState.
				updateCurrentState(remoteModelAccessor);
				updateDeviceDetails(currentState);
				if (remoteModelAccessor!=null)
					remoteModelAccessor.registerDevice(details); // Don't care about return
			}
		});

	}

	public static String getDeviceDetailsImage(StatusBarActivity activity)
	{
		// details stays null until the first registration, so the result is an empty string.
		DeviceDetails dd = DeviceTools.instance(activity).details;
		StringBuilder sb = new StringBuilder();
		if(dd != null)
		{
			sb.append("UID : ").append(dd.uid).append('\n');
			sb.append("type : ").append(dd.type.name()).append('\n');
			sb.append("model : ").append(dd.model).append('\n');
			sb.append("state : ").append(dd.state.name()).append('\n');
			sb.append("description : ").append(dd.description).append('\n');
			sb.append("api level : ").append(dd.apilevel).append('\n');
			sb.append("client version : ").append(dd.clientVersion).append('\n');
			sb.append("width : ").append(dd.width).append('\n');
			sb.append("height : ").append(dd.height).append('\n');
			sb.append("locale : ").append(dd.locale).append('\n');
			sb.append("is simulator : ").append(dd.isSimulator).append('\n');
			sb.append("is landscape : ").append(dd.isLandscape).append('\n');
			sb.append("has GPS : ").append(dd.hasGPS).append('\n');
			sb.append("has phone : ").append(dd.hasPhone).append('\n');
			sb.append("has BlueTooth : ").append(dd.hasBluetooth).append('\n');
			sb.append("has silent install : ").append(dd.silentInstall).append('\n');
			sb.append("has rear camera : ").append(dd.hasRearCamera).append('\n');
			// '[||]' is a character class matching a single '|', so each '|' becomes "&&&". A
			// title's "||" becomes "&&&&&&" and is replaced first by one newline, then each
			// remaining "&&&" (a property separator) becomes a newline. Example: "build||model=X|"
			// gives "build\nmodel=X\n".
			String properties = dd.properties.replaceAll("[||]", "&&&");
			properties = properties.replaceAll("&&&&&&", "\n");
			properties = properties.replaceAll("&&&", "\n");
			sb.append(properties);
		}
		return sb.toString();
	}

	public void stopPing()
	{
		// Locks on the singleton, the same lock used when the timer is created in pingDevice(boolean).
		synchronized (__instance) {
			if (timerPing != null){
				timerPing.cancel();
				// Purge drops the cancelled tasks from the timer queue.
				timerPing.purge();
				timerPing = null;
			}
		}
	}

	DeviceAbstract.State getCurrentState()
	{
		return currentState;
	}

    /**
     * Update current state and returns true if current state has changed.
     * @param remoteModelAccessor Current model accessor
     * @return True if current state has changed.
     */
	private boolean updateCurrentState(RemoteModelAccessor remoteModelAccessor)
	{
		DeviceAbstract.State oldState = currentState;
		// The state is Disconnected when there is no accessor, the accessor is disposed, or the
		// user is not logged in.
		if (remoteModelAccessor == null || remoteModelAccessor.isDisposed() || !remoteModelAccessor.isLoggedIn())
		{
			currentState = DeviceAbstract.State.Disconnected;
		}
		else
		{
            // This is the default when no mode flag is set. The check order gives Running priority
            // over the other modes.
            currentState = DeviceAbstract.State.Connected;
            if (currentActivity.getModelPersistance().isRunningMode())
                currentState = DeviceAbstract.State.Running;
            else if (currentActivity.getModelPersistance().isPassiveMode())
                currentState = DeviceAbstract.State.Ready;
            else if (currentActivity.getModelPersistance().isRecordMode())
                currentState = DeviceAbstract.State.Recording;
            else if (currentActivity.getModelPersistance().isWaitingConfirmation())
                currentState = DeviceAbstract.State.WaitingConfirmation;
		}
		// On the first call oldState is null, so this always reports a change and the initial
		// state is pinged.
		return !currentState.equals(oldState);
	}

	/**
	 * Send current state to server.
	 * @param state Current state to transmit.
	 */
	private void pingDevice(DeviceAbstract.State state)
	{
		// Nothing is sent until updateDeviceDetails has set a non-empty uid, which happens during
		// recordInServer.
		if(details != null && details.uid != null && details.uid.length() != 0)
		{
			if(statusbar.getRemoteModel() != null && statusbar.getRemoteModel().isLoggedIn())
			{
			    final Thread thread = statusbar.getRemoteModel().pingDevice(details.uid, state);
			    // Logout runs on its own thread so the caller is not blocked. It waits for the
			    // ping thread to finish, or for 5 seconds, before logging out.
			    if(state.equals(DeviceAbstract.State.Disconnected)) {
			        new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Wait for a maximum of 5 seconds switch status.
                            try {
                                // An interruption is ignored and logout still happens.
                                thread.join(5000);
                            } catch (InterruptedException e) {
                            }
                            statusbar.getRemoteModel().logout();
                        }
			        }).start();
			    }
			}
		}
	}

	/**
	 * Update state, ping server with the new state if something has changed from the last check.
	 */
	private synchronized void pingDeviceIfStateChanged()
	{
        // The state is pinged only when it changed. The periodic task of pingDevice(boolean) sends the state
        // on every run.
        if(updateCurrentState(statusbar.getRemoteModel()))
        {
            pingDevice(currentState);
        }
	}

	/**
	 * Start pinging the server every 30 seconds, or send a disconnected state.
	 * @param pingServer true to start the periodic ping, false to send the disconnected state
	 */
	public void pingDevice(boolean pingServer)
	{
		if(DISABLE_DEVICE_PING == false)
		{
			// Cancels any existing timer first, so at most one periodic ping runs.
			stopPing();

			if(pingServer == true){
				pingDeviceIfStateChanged();
				synchronized (__instance) {
					taskPing = new TimerTask(){
						@Override
						public void run()
						{
							// Sends whatever currentState holds at run time. The timer never
							// recomputes the state itself.
							pingDevice(currentState);
						}
					};

					timerPing = new Timer();
					// The first periodic ping comes 30 s after scheduling, then repeats every 30
					// s.
					timerPing.schedule(taskPing, 30000, 30000);
				}
			}
			else
			{
				// Forcing Disconnected makes pingDevice(State) log out once the ping is sent.
				currentState = DeviceAbstract.State.Disconnected;
                pingDevice(currentState);
			}
		}
	}

	/**
	 * Put device UID in storage
	 * @param uid String to save in storage.
	 */
	private void putUidInStorage(String uid)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("uid", uid);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * @return "ro.serialno" system property value, or null if it cannot be read.
	 */
	public static String getSerialNo(){
		String serial = null;
		try
		{
			// Get the "ro.serialno" system property value.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			// The method is static, so the receiver passed to invoke is ignored. Any reflection
			// failure leaves serial null.
			serial = (String)get.invoke(c, "ro.serialno");
		}
		catch (Exception e){
			// Returns default serial number: Emulator = null.
		}
		return serial;
	}

	/**
	 * @return True if this device is a simulated one.
	 */
	public static boolean isEmulator()
	{
		String no = getSerialNo();
		// A null or empty serial counts as an emulator.
		return (no == null || no.length() == 0);
	}

	/**
	 * @return True if the device is an ATOM or ARM simulator
	 */
	public static boolean isSimulator(){
		return isArmSimulator() || isAtomSimulator();
	}

	/**
	 * Get a simulator by checking PRODUCT
	 * @return True if the device is an ARM simulator
	 */
	private static boolean isArmSimulator(){
		String product = Build.PRODUCT;
		// Products containing both "sdk" and "x86" are Atom, not Arm.
		return product != null && product.contains("sdk") && !product.contains("x86");
	}

	/**
	 * Get a simulator by checking PRODUCT
	 * @return True if the device is a 32 bits AMD/Intel Atom
	 */
	private static boolean isAtomSimulator(){
		String product = Build.PRODUCT;
		// "sdk_x86_64" also matches here, so 64-bit images count as Atom too.
		return product != null && (product.contains("sdk") && product.contains("x86") || product.equals("full_x86"));
	}

	/**
	 * Get a simulator by checking PRODUCT
	 * @return True if the device is a 64 bits AMD/Intel Atom
	 */
	private static boolean isAtom64Simulator(){
		String product = Build.PRODUCT;
		return product != null && product.contains("sdk") && product.contains("x86_64");
	}

	/**
	 * @param localContext application context
	 * @return a unique identifier for the phone, computed once then cached.
	 */
	@SuppressLint("DefaultLocale")
	public static String getDeviceId(Context localContext){
		// Computed on the first call and kept for the life of the process. Contexts passed in
		// later calls are not used.
		if(null == deviceId) {
			//compute unique id
			TelephonyManager TelephonyMgr = (TelephonyManager) localContext.getSystemService(Context.TELEPHONY_SERVICE);

			//IMEI
			String m_szImei = TelephonyMgr.getDeviceId();

			//get other common properties
			String m_szDevIDShort = "35" +
					(Build.BOARD.length()%10)+
					(Build.BRAND.length()%10)+
					(Build.CPU_ABI.length()%10)+
					(Build.DEVICE.length()%10)+
					(Build.DISPLAY.length()%10)+
					(Build.HOST.length()%10)+
					(Build.ID.length()%10)+
					(Build.MANUFACTURER.length()%10)+
					(Build.MODEL.length()%10)+
					(Build.PRODUCT.length()%10)+
					(Build.TAGS.length()%10)+
					(Build.TYPE.length()%10)+
					(Build.USER.length()%10);

			//Android ID
			String m_szAndroidID = Settings.Secure.getString(localContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			//wifi mac address
			WifiManager wm = (WifiManager) localContext.getSystemService(Context.WIFI_SERVICE);
			String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();

			//bt mac address, empty if the device doesn't have a bt adapter
			String m_szBTMAC = "";
			BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(null != m_BluetoothAdapter){
				m_szBTMAC = m_BluetoothAdapter.getAddress();
			}

			//create entropy string
			String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID+ m_szWLANMAC + m_szBTMAC;

			MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			m.update(m_szLongID.getBytes(),0,m_szLongID.length());

			// get md5 bytes
			byte p_md5Data[] = m.digest();

			// create a hex string
			String m_szUniqueID = new String();
			// The 16 digest bytes become 32 hex characters. Bytes up to 0xF are padded, so 0x0A
			// gives "0a" rather than "a".
			for (int i=0;i<p_md5Data.length;i++) {
				// Masks the sign extension, so byte -1 becomes 255 and not -1.
				int b =  (0xFF & p_md5Data[i]);
				// if it is a single digit, make sure it have 0 in front (proper padding)
				if (b <= 0xF)
					m_szUniqueID+="0";
				// add number to string
				m_szUniqueID+=Integer.toHexString(b);
			}

			// create unique ID
			deviceId = m_szUniqueID.toUpperCase();
		}
		return deviceId;
	}

	// Generic method used to check whether or not the device has a rear camera
	public static boolean isRearCamera(Context context)
	{
		PackageManager pm = context.getPackageManager();
		// FEATURE_CAMERA means a rear-facing camera. A front-only device returns false.
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        	return true;
		else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
			return false; // front camera only
		return false;
	}

	/** Update class attributes. */
	private void updateDeviceDetails(DeviceAbstract.State state)
	{
		String model;

        // Fields that never change are set once. Everything after this block is refreshed on each
        // call.
        if (details == null) {
            details = new DeviceDetails();
            details.type = OsType.Android;
            details.isSimulator = isSimulator();

            // Retrieve model
            if (Build.MODEL.equals("unknown"))
                model = currentActivity.getResources().getString(R.string.unspecified_model);
            else
                model = Build.MODEL;

            // Android sdk test description format - manufacturer model os-version(optional device name) Simulator
            if (Build.MANUFACTURER.equals("unknown")) {
                if (details.isSimulator)
                {
                    // The 64-bit check must come before the plain Atom label, because both checks
                    // match x86_64.
                    String sdkType = isArmSimulator() ? "Arm" :
                        isAtom64Simulator() ? "Atom 64-bits" : "Atom";
                    details.description = currentActivity.getResources().getString(R.string.emulator_description, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, sdkType);
                }
                else if (!Build.BRAND.equals("unknown"))
                    details.description = Build.BRAND + " " + model;
                else
                {
                    details.description = currentActivity.getResources().getString(R.string.unspecified_manufacturer_description, model, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
                }
            }
            else
                details.description = Build.MANUFACTURER + " " + model;
            details.apilevel = Build.VERSION.SDK_INT;
            details.clientVersion = 16;
            details.hasRearCamera = DeviceTools.isRearCamera(context);
        }

		details.hasGPS = null != locManager && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Any non-null line number counts as having a phone, even an empty one.
		details.hasPhone = null != telephonyManager && null != telephonyManager.getLine1Number();
		details.hasBluetooth = null != bluetoothAdapter && bluetoothAdapter.isEnabled();

		Locale where = Locale.getDefault();
		String language = where.getLanguage();

		// Locale as "language" or "language-rCOUNTRY"
		if (language != null && language.length() > 0) {
			// Example: French in Canada gives "fr-rCA". With an empty language, the previous
			// locale value is kept.
			details.locale = language;
			String country = where.getCountry();

			if (country != null && country.length() > 0) {
				details.locale += "-r" + country;
			}
		}

        // Width and height depend on device orientation
		details.width = display.getWidth();
		details.height = display.getHeight();

		// This also rewrites the uid file on each update.
		details.uid = writeUidToStorage(context);
		details.state = state;
		details.isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		details.silentInstall = isSilentInstall();
		details.lastTimestamp = System.currentTimeMillis();

		// Retrieve all those properties
		details.properties = buildProperties().toString();
	}

	/**
	 * Returns if we are able to install silently using ADB
	 * @return true if ADB available
	 */
	private boolean isSilentInstall(){
		boolean use_USB = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_use_USB", true);
		// When the USB preference is off, or the ADB command stream is not connected, the result
		// is the last ADB check. Otherwise it is always true.
		return !use_USB || !ADBSocketServer.instance().isCommandStreamConnected() ? isAdbReady : true;
	}

	/**
	 * @return true when the device has no way to install an APK: no installer activity answers
	 * the APK intent, ADB is not ready and no USB command stream is connected
	 */
	public boolean isWebUiOnly()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file:///application.apk"), "application/vnd.android.package-archive");
		boolean hasInstaller = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
		return !hasInstaller && !ADBScript.getAdbState() && !ADBSocketServer.instance().isCommandStreamConnected();
	}

	/**
	 * Get all properties
	 * @return builders containing all properties
	 */
	private StringBuilder buildProperties()
	{
		StringBuilder builder = new StringBuilder();
		buildBuildProperties(builder);
		buildPhoneProperties(builder);
		buildWindowsProperties(builder);
		buildWifiProperties(builder);
		return builder;
	}

	/**
	 * Append build-related properties To a StringBuilder.
	 * The android.os.Build class is a listing of device-specific parameters, e.g hardware board version, Android versions, etc.
	 * These parameters is different between a real device and an emulator.
	 * @param builder builders containing all properties
	 */
	private void buildBuildProperties(StringBuilder builder)
	{
		// Build values are fixed for the process, so this section is built once and reused.
		if (buildBuilder==null) {
			buildBuilder = new StringBuilder();
			addTitle(buildBuilder, "build");

			// Handset information
			addProperties(buildBuilder, "manufacturer", Build.MANUFACTURER);
			addProperties(buildBuilder, "model", Build.MODEL);
			addProperties(buildBuilder, "device", Build.DEVICE);
			addProperties(buildBuilder, "product", Build.PRODUCT);
			addProperties(buildBuilder, "brand", Build.BRAND);

			addProperties(buildBuilder, "board", Build.BOARD);
			addProperties(buildBuilder, "boot-loader", Build.BOOTLOADER);
			addProperties(buildBuilder, "build", Build.DISPLAY);
			addProperties(buildBuilder, "fingerprint", Build.FINGERPRINT);
			addProperties(buildBuilder, "hardware", Build.HARDWARE);
			addProperties(buildBuilder, "build-id", Build.ID);
			addProperties(buildBuilder, "type", Build.TYPE);

			// Android platform version and its public API level
			addProperties(buildBuilder, "version-release", Build.VERSION.RELEASE); // Android public version here
			addProperties(buildBuilder, "version-code-name", Build.VERSION.CODENAME);
			addProperties(buildBuilder, "version-incremental-number", Build.VERSION.INCREMENTAL);
			addProperties(buildBuilder, "version-SDK", Integer.toString(Build.VERSION.SDK_INT)); // API level here
		}
		builder.append(buildBuilder);
	}

	private void buildPhoneProperties(StringBuilder builder)
	{
		if (telephonyManager != null) {
			if (phoneBuilder==null) {
				phoneBuilder = new StringBuilder();
				addTitle(phoneBuilder, "device");
				// Reads details.uid, so the uid must be assigned before buildProperties runs. This
				// section is cached, so the uid from the first build is kept.
				addProperties(phoneBuilder, "id", details.uid);
				addProperties(phoneBuilder, "IMEI", telephonyManager.getDeviceId());
				addProperties(phoneBuilder, "IMSI", telephonyManager.getSubscriberId());
				addProperties(phoneBuilder, "software-version", telephonyManager.getDeviceSoftwareVersion());
				addProperties(phoneBuilder, "phone-number", telephonyManager.getLine1Number());
				addProperties(phoneBuilder, "SIM-ISO-country-code", telephonyManager.getNetworkCountryIso());
				addProperties(phoneBuilder, "network-operator", telephonyManager.getNetworkOperator());
				addProperties(phoneBuilder, "network-operator-name", telephonyManager.getNetworkOperatorName());
				addProperties(phoneBuilder, "SIM-serial-number", telephonyManager.getSimSerialNumber());
				int phoneType = telephonyManager.getPhoneType();
				addProperties(phoneBuilder, "phone-type", phoneType == TelephonyManager.PHONE_TYPE_GSM ? "GSM" : phoneType == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA" : "");
			}
			builder.append(phoneBuilder);
		}
	}

	private void buildWindowsProperties(StringBuilder builder)
	{
		if (windowsManager != null) {
			if (windowsBuilder==null) {
				windowsBuilder = new StringBuilder();
				addTitle(windowsBuilder, "display");
				addProperties(windowsBuilder, "display-id", Integer.toString(windowsManager.getDefaultDisplay().getDisplayId()));
				addProperties(windowsBuilder, "height", Integer.toString(windowsManager.getDefaultDisplay().getHeight()));
				addProperties(windowsBuilder, "width", Integer.toString(windowsManager.getDefaultDisplay().getWidth()));

				addProperties(windowsBuilder, "pixel-format", Integer.toString(windowsManager.getDefaultDisplay().getPixelFormat()));
			}
			builder.append(windowsBuilder);

			// Refresh rate, rotation and orientation can change, so they are appended on every
			// call and kept out of the cached display section.
			addProperties(builder, "refresh-rate", Float.toString(windowsManager.getDefaultDisplay().getRefreshRate()));

			// rotation as an angle in degrees

			addProperties(builder, "rotation", Integer.toString(windowsManager.getDefaultDisplay().getRotation() * 90));

			addProperties(builder, "orientation", Integer.toString(windowsManager.getDefaultDisplay().getOrientation()));
		}
	}

	private void buildWifiProperties(StringBuilder builder)
	{
		if(wifiManager != null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			addTitle(builder, "wifi");
			// The Wi-Fi section is never cached, because connection data changes.
			addProperties(builder, "state", Integer.toString(wifiManager.getWifiState()));

			if(wifiInfo != null)
			{
				int ipAddress = wifiInfo.getIpAddress();
				addProperties(builder, "IP-address", String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff)));
				addProperties(builder, "BSSID", wifiInfo.getBSSID());
				addProperties(builder, "mac-address", wifiInfo.getMacAddress());
				addProperties(builder, "SSID", wifiInfo.getSSID());
				try{
					addProperties(builder, "hidden-SSID", String.valueOf(wifiInfo.getHiddenSSID()));
				}catch(Exception e){ /* Never crash for no reason, just ignore any exception */}
				addProperties(builder, "speed", wifiInfo.getLinkSpeed() + " Mbps");
				addProperties(builder, "strength", String.valueOf(wifiInfo.getRssi()));
			}
		}
	}

	/**
	 * Add a title
	 * @param b StringBuilder to update
	 * @param title Title to add.
	 */
	private void addTitle(StringBuilder b, String title)
	{
		b.append(title);
		// A title ends with "||" and a property with one '|'. getDeviceDetailsImage relies
		// on this.
		b.append("||");
	}

	/**
	 * Add key/value couple to the builder
	 * @param b builder we need to work on
	 * @param prop property name
	 * @param value property value
	 */
	private void addProperties(StringBuilder b, String prop, String value)
	{
		b.append(prop);
		b.append('=');
		encodeValue(b, value);
		b.append('|');
	}

	/**
	 * Encode a value of property if necessary
	 * @param b builder we need to work on
	 * @param value value to encode to add it to the builder
	 */
	private static void encodeValue(StringBuilder b, String value)
	{
		// A null value leaves the key with an empty value, for example "IMSI=|".
		if (value == null)
			return;

		char[] allChar = value.toCharArray();

		for (char c : allChar)
		{
			switch (c)
			{
				// The backslash is doubled so that an escaped '|' or '=' can be told apart from a
				// literal backslash.
				case '\\':
					b.append('\\').append('\\');
					break;

				// Newlines pass through unchanged, while other control characters become spaces.
				case '\n':
					b.append(c);
					break;

				case '|':
				case '=':
					b.append('\\').append(c);
					break;
				default:
					// Control characters below 0x20, such as a tab, become a space.
					if (c < 0x020)
						b.append(' ');
					else
						b.append(c);
					break;
			}
		}
	}
}
