/*
 * Gives client code one entry point per server connection to the mobile test service's remote
 * clients, running each remote call on a new thread and delivering results through static
 * ObservableData holders rather than return values. getInstance keeps one shared accessor and
 * swaps it out (logging out and disposing the old one) when the connection details differ; online
 * and offline record a status and log the current accessor in or out. Each request method starts a
 * thread that calls a lazily built client, all of which share one MoebServiceConnection, then sets
 * data on the matching observable. Failures go to checkReceivedException, which may log out,
 * publishes the error on the shared error observable and drops the request's one-shot observers.
 * Callers learn results by observing; the returned thread can be joined to wait.
 */
package com.ibm.rational.test.lt.services.client.moeb.remotemodel;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.ApplicationUploadResult;
import com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain.BuildProgress;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.devices.DeviceDetails;
import com.ibm.rational.test.lt.core.moeb.model.transfer.reports.TestReport;
import com.ibm.rational.test.lt.core.moeb.model.transfer.status.StatusMessage;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestScript;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestSteps;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.AbstractPageResponse;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;
import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.RegisterResponse;
import com.ibm.rational.test.lt.core.moeb.services.FileDownload;
import com.ibm.rational.test.lt.core.moeb.services.FileUpload;
import com.ibm.rational.test.lt.core.moeb.services.applications.IApplicationService;
import com.ibm.rational.test.lt.core.moeb.services.buildchain.ApplicationFileKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;
import com.ibm.rational.test.lt.services.client.moeb.CustomMultipartEntity;
import com.ibm.rational.test.lt.services.client.moeb.IMoebDownloadProgress;
import com.ibm.rational.test.lt.services.client.moeb.MoebServiceConnection;
import com.ibm.rational.test.lt.services.client.moeb.applications.ApplicationsClient;
import com.ibm.rational.test.lt.services.client.moeb.buildchain.BuildChainClient;
import com.ibm.rational.test.lt.services.client.moeb.devices.DevicesClient;
import com.ibm.rational.test.lt.services.client.moeb.help.HelpClient;
import com.ibm.rational.test.lt.services.client.moeb.log.LogClient;
import com.ibm.rational.test.lt.services.client.moeb.playback.PlaybackClient;
import com.ibm.rational.test.lt.services.client.moeb.recordinglogs.RecordingLogsClient;
import com.ibm.rational.test.lt.services.client.moeb.report.ReportClient;

import java.io.File;

import org.apache.http.auth.AuthenticationException;

/**
 * Instance state (connection, clients, disposed flag) belongs to one accessor, while every
 * observable is static and so outlives any accessor that getInstance replaces.
 */
public class RemoteModelAccessor {
	
	/**
	 * UNKNOWN holds until online() or offline() is first called.
	 */
	public static enum CONNECTION_STATUS { ONLINE, OFFLINE, UNKNOWN };
	/**
	 * Public and mutable; within this class only online and offline write it, and nothing here
	 * reads it.
	 */
	public static CONNECTION_STATUS connectionStatus = CONNECTION_STATUS.UNKNOWN;

	/**
	 * Not cleared by dispose, so a disposed accessor stays here until the next getInstance call
	 * builds a new one.
	 */
	private static RemoteModelAccessor instance;
	
	/**
	 * Set to true after a successful login and to false after logout; a failed login sets no data
	 * here.
	 */
	private static ObservableData<Boolean> loginLogoutObservable = new ObservableData<Boolean>();
	/**
	 * Receives each Throwable caught by a request thread, but only while the accessor that caught
	 * it is not disposed.
	 */
	private static ObservableData<Throwable> errorHandlingObservable = new ObservableData<Throwable>();

	/**
	 * Each result holder is static, so observers registered on it keep receiving data from
	 * whichever accessor getInstance currently returns.
	 */
	private static ObservableData<ApplicationDetails[]> applicationsDetailsObservable = new ObservableData<ApplicationDetails[]>();
	private static ObservableData<TestSuiteAbstract[]> testListObservable = new ObservableData<TestSuiteAbstract[]>();
	private static ObservableData<FileDownload> getIconObservable= new ObservableData<FileDownload>();
	private static ObservableData<FileDownload> getApkObservable = new ObservableData<FileDownload>();
	private static ObservableData<String> putFileObservable = new ObservableData<String>(); // String : input file path
	private static ObservableData<RegisterResponse> deviceRegisterObservable=new ObservableData<RegisterResponse>();
	private static ObservableData<String> putRecorderLogObservable = new ObservableData<String>(); // String : input file path
	private static ObservableData<StatusMessage> pingObservable = new ObservableData<StatusMessage>();
	private static ObservableData<DeviceTestScript> startTestSuiteObservable=new ObservableData<DeviceTestScript>();
	private static ObservableData<DeviceTestSteps> nextStepObservable=new ObservableData<DeviceTestSteps>();
	private static ObservableData<TestReport[]> testReportsObservable = new ObservableData<TestReport[]>();
	private static ObservableData<DeviceLaunchConfiguration> launchConfigObservable = new ObservableData<DeviceLaunchConfiguration>();
	private static ObservableData<BuildProgress> buildProgressObservable = new ObservableData<BuildProgress>();
	private static ObservableData<String> helpObservable = new ObservableData<String>();
	private static ObservableData<EnvProperty[]> envObservable = new ObservableData<EnvProperty[]>();
	
	/**
	 * Set on every progress callback of pushApplicationApk with the file name, the percent and the
	 * caller's data object.
	 */
	private static ObservableData<String> putFileProgressObservable = new ObservableData<String>(); // String : input file path
	
	/**
	 * Created once in the constructor; every client below is built on this same connection, so
	 * login state is shared by all of them.
	 */
	private MoebServiceConnection moebConnection;
	/**
	 * Client fields stay null until their getter first needs them.
	 */
	private ApplicationsClient applicationsClient;
	private DevicesClient devicesClient;
	private BuildChainClient buildchainClient;
	private RecordingLogsClient recordingLogsClient;
	private PlaybackClient playbackClient;
	private LogClient logClient; 
	private ReportClient reportClient;
	private HelpClient helpClient;


	
	/**
	 * getInstance compares this with new details by equals to decide whether to reuse the
	 * accessor; login reads the user id and password from it.
	 */
	private ConnectionInformation connectionInformation; // kept for login 
	
	/**
	 * Set only by dispose and never reset; once true, every method that calls checkDisposed throws
	 * UnsupportedOperationException.
	 */
	private boolean isDisposed;
	
	/**
	 * Three cases: no instance or a disposed one gives a new accessor; a live one with equal
	 * details is returned unchanged; a live one with different details is logged out, disposed and
	 * replaced.
	 */
	public static RemoteModelAccessor getInstance(ConnectionInformation connectionInformation){
		if(instance != null && ! instance.isDisposed() ){
			// If the new details are invalid, the constructor throws after the old accessor has
			// already been logged out and disposed, and the field still holds that disposed
			// accessor.
			if(! instance.connectionInformation.equals(connectionInformation)){
				// logout only starts a thread and returns at once; dispose runs straight after
				// without waiting for it.
				instance.logout();
				instance.dispose();
				instance = new RemoteModelAccessor(connectionInformation);
			}
		}else{
			instance = new RemoteModelAccessor(connectionInformation);
		}
		return instance;
	}
	
	/**
	 * Starts a login thread only for a live accessor that is not yet logged in; the returned
	 * thread is not kept.
	 */
	public static void online(){
		connectionStatus = CONNECTION_STATUS.ONLINE;
		if(instance != null && ! instance.isDisposed() && ! instance.isLoggedIn()){
			instance.login();
		}
	}
	
	/**
	 * Mirror of online: starts a logout thread only if the live accessor is logged in.
	 */
	public static void offline(){
		connectionStatus = CONNECTION_STATUS.OFFLINE;
		if(instance != null && ! instance.isDisposed() && instance.isLoggedIn()){
			instance.logout();
		}
	}
	
	private RemoteModelAccessor(ConnectionInformation connectionInformation){
		super();
		// Incomplete details are rejected before any connection object is created.
		if( ! connectionInformation.isValid()){
			throw new UnsupportedOperationException("Connection information is incomplete");
		}
		this.connectionInformation = (ConnectionInformation)connectionInformation.clone();
		// The connection is built from the caller's argument, while the stored field holds the
		// result of clone().
		moebConnection = new MoebServiceConnection(connectionInformation.getServerUrl());
	}
	
	/**
	 * Each client getter builds its client on first use and reuses it afterwards.
	 */
	private ApplicationsClient getApplicationsClient() {
		if(applicationsClient == null){
			applicationsClient = new ApplicationsClient(moebConnection);
		}
		return applicationsClient;
	}
	
	private DevicesClient getDevicesClient() {
		if(devicesClient == null){
			devicesClient = new DevicesClient(moebConnection);
		}
		return devicesClient;
	}
	
	private BuildChainClient getBuildChainClient() {
		if(buildchainClient == null){
			buildchainClient = new BuildChainClient(moebConnection);
		}
		return buildchainClient;
	}
	
	private RecordingLogsClient getRecordingLogsClient() {
		if(recordingLogsClient == null){
			recordingLogsClient = new RecordingLogsClient(moebConnection);
		}
		return recordingLogsClient;
	}
	
	private PlaybackClient getPlaybackClient(){
		if(playbackClient == null){
			playbackClient = new PlaybackClient(moebConnection);
		}
		return playbackClient;
	}
	
	private LogClient getLogClient(){
		if(logClient == null){
			logClient = new LogClient(moebConnection);
		}
		return logClient;
	}

	private ReportClient getReportClient() {
		if(reportClient == null){
			reportClient = new ReportClient(moebConnection);
		}
		return reportClient;
	}
	
	private HelpClient getHelpClient(){
		if(helpClient == null){
			helpClient = new HelpClient(moebConnection);
		}
		return helpClient;
	}

	/**
	 * Observable getters are static, so observers can be attached before any accessor exists.
	 */
	static public ObservableData<Boolean> getLoginLogoutObservable(){
		return loginLogoutObservable;
	}
	static public ObservableData<Throwable> getErrorHandlingObservable(){
		return errorHandlingObservable;
	}

	public static ObservableData<ApplicationDetails[]> getApplicationsDetailsObservable() {
		return applicationsDetailsObservable;
	}
	
	public static ObservableData<FileDownload> getGetIconObservable(){
		return getIconObservable;
	}
	public static ObservableData<FileDownload> getGetApkObservable(){
		return getApkObservable;
	}
	public static ObservableData<String> getPutFileObservable() {
		return putFileObservable;
	}
	
	public static ObservableData<String> getPutFileProgressObservable() {
		return putFileProgressObservable;
	}
	public static ObservableData<TestSuiteAbstract[]> getTestListObservable() {
		return testListObservable;
	}
	public static ObservableData<RegisterResponse> getDeviceRegisterObservable() {
		return deviceRegisterObservable;
	}
	public static ObservableData<String> getPutRecorderLogObservable() {
		return putRecorderLogObservable;
	}
	
	public static ObservableData<StatusMessage> getPingObservable() {
		return pingObservable;
	}
	
	public static ObservableData<DeviceTestScript> getStartTestSuiteObservable() {
		return startTestSuiteObservable;
	}
	
	public static ObservableData<DeviceTestSteps> getNextStepObservable() {
		return nextStepObservable;
	}
	
	public static ObservableData<TestReport[]> getTestReportsObservable() {
		return testReportsObservable;
	}
	
	public static ObservableData<DeviceLaunchConfiguration> getLaunchConfigObservable() {
		return launchConfigObservable;
	}
	
	public static ObservableData<BuildProgress> getBuildProgressObservable() {
		return buildProgressObservable;
	}
	
	public static ObservableData<String> getHelpObservable() {
		return helpObservable;
	}
	
	public static ObservableData<EnvProperty[]> getEnvObservable() {
		return envObservable;
	}

	
	////////////////////////////////////////////////////////////////////////////////////
	
	
	private void checkDisposed(){
		// Guards public request methods, which otherwise would start threads against a disposed
		// connection.
		if(this.isDisposed()){
			throw new UnsupportedOperationException("Remote model instance is disposed");
		}
	}
	
	/**
	 * Returns null when the connection already reports logged in, so callers must check for null
	 * before joining.
	 */
	public Thread login() {
		checkDisposed();
		
        Thread launchedThread;
        // This check runs on the caller's thread, so two quick calls can both see logged out and
        // start two login threads.
        if(moebConnection.isLoggedIn()){
        	launchedThread = null;
        }else{
            launchedThread = new Thread(new Runnable() {
				public void run() {
					try {
						// A false result is turned into an AuthenticationException, so bad
						// credentials travel the same path as other failures:
						// checkReceivedException calls logout, publishes the error and removes
						// one-shot observers on the login observable.
						boolean loggedIn = moebConnection.login(connectionInformation.getUserId(), connectionInformation.getPassword());
                        if(! loggedIn)
                        {
                          throw new AuthenticationException("Invalid credentials");
                        }
                        else
                          loginLogoutObservable.setData(Boolean.valueOf(loggedIn),null);
					} catch (Throwable t) {
						checkReceivedException(t, loginLogoutObservable);
					}
				}
			});
            launchedThread.start();
        }
        return launchedThread;
	}
	
	/**
	 * Returns null when not logged in; otherwise the returned thread publishes false once the
	 * connection logout returns.
	 */
	public Thread logout(){
		checkDisposed();

        Thread launchedThread;
		if(!moebConnection.isLoggedIn()){
			launchedThread = null;
		}else{
			launchedThread = new Thread(new Runnable() {
				public void run() {
					try {
						moebConnection.logout();
						loginLogoutObservable.setData(Boolean.valueOf(false),null);
					} catch (Throwable t) {
						checkReceivedException(t, loginLogoutObservable);
					}
				}
			});
            launchedThread.start();
        }
        return launchedThread;
	}
	
	/**
	 * A disposed accessor reports false without asking the connection.
	 */
	public boolean isLoggedIn(){
		return ! isDisposed() && moebConnection.isLoggedIn();
	}
	
	/**
	 * Repeat calls do nothing because of the flag; the connection is disposed before the
	 * observables are reset.
	 */
	public void dispose(){
		if( ! this.isDisposed){
			moebConnection.dispose();
			
			// reset observables
			loginLogoutObservable.reset();
			errorHandlingObservable.reset();
			
			applicationsDetailsObservable.reset();
			testListObservable.reset();
			getIconObservable.reset();
			getApkObservable.reset();
			putFileObservable.reset();
			deviceRegisterObservable.reset();
			putRecorderLogObservable.reset();
			pingObservable.reset();
			startTestSuiteObservable.reset();
			nextStepObservable.reset();
			testReportsObservable.reset();
			launchConfigObservable.reset();
			buildProgressObservable.reset();
			helpObservable.reset();
			
			// Clients dropped here would be rebuilt on the disposed connection if a getter ran
			// again, but checkDisposed blocks the request methods first.
			applicationsClient = null;
			buildchainClient = null;
			devicesClient = null;
			recordingLogsClient = null;

			// Set last, so isDisposed stays false while the steps above run.
			isDisposed = true;
		}
		
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//						ApplicationsClient methods
	///////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * 
	 * @param osType : if null no filter an all applications will be retrieved
	 * @return the launched thread
	 */
	public Thread refreshApplicationsDetails (final OsType osType) {
        checkDisposed();

        // The request is sent off the caller's thread; the result arrives only through the
        // applications details observable.
        Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					IApplicationService.GetApplicationListArgs args = new IApplicationService.GetApplicationListArgs();
					// Fixed query value sent with every refresh.
					args.query = "ALLDETAILS";
					// A null osType leaves selectedOs unset, which per the javadoc above means no
					// OS filter.
					if( ! (osType == null )){
						args.selectedOs = new OsType[]{osType};
					}
					
					AbstractPageResponse<ApplicationAbstract> response = getApplicationsClient().getApplicationList(args);
					// The array is sized from total_filtered; for example total_filtered 3 copies
					// page entries 0 to 2 into a three-element array.
					ApplicationDetails[] applicationsDetails = new ApplicationDetails[response.total_filtered];
					// Zero skips the copy and publishes an empty array instead of null; arraycopy
					// throws if page holds fewer entries than total_filtered or an entry is not an
					// ApplicationDetails, and the catch reports that like a server error.
					if (response.total_filtered != 0) {
						System.arraycopy(response.page, 0, applicationsDetails, 0 , response.total_filtered);
					}
					// osType goes along as the extra argument so observers can tell which filter
					// the list answers, with null for the unfiltered list.
					getApplicationsDetailsObservable().setData(applicationsDetails, osType);
				} catch (Throwable t) {
					checkReceivedException(t, getApplicationsDetailsObservable());
				}
			}
		});
	
		launchedThread.start();
		return launchedThread;
	}
	
	/**
	 * The upload result is published on the same observable as APK uploads, keyed by the URL
	 * instead of a file path.
	 */
	public Thread createWebApp(final String url){
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					
					ApplicationUploadResult result = getApplicationsClient().createWebApp(url);
					getPutFileObservable().setData(url, result);
					
				} catch (Throwable t) {
					checkReceivedException(t, getPutFileObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}

	/**
	 * The icon is published with the application uid so observers can match it to the request.
	 */
	public Thread getApplicationIcon( final String uid) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {

					FileDownload file = getApplicationsClient().getApplicationIcon(uid);
					getGetIconObservable().setData(file, uid);
					
				} catch (Throwable t) {
					checkReceivedException(t, getGetIconObservable());
				}
			}
		});

		launchedThread.start();
		return launchedThread;
	}

	/**
	 * requested picks what is fetched, while originalRequest and launchConf are only handed back
	 * with the file so observers can match it to their request.
	 */
	public Thread getApplicationApk(final DeviceLaunchConfiguration launchConf, final ApplicationFileKind requested, final ApplicationFileKind originalRequest) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					FileDownload file;
					// Web UI apps download the browser file rather than the app's own file, so
					// app_uid is not used on this branch.
					if(launchConf.isWebUiApp){
						// WEB UI APPS
						ApplicationFileKind requestedBrowserKind = requested;
						// The browser file has no separate playback form: a PlaybackReady request
						// is sent as RecordingReady, while any other kind passes through
						// unchanged.
						if(requested == ApplicationFileKind.PlaybackReady){
							requestedBrowserKind = ApplicationFileKind.RecordingReady;
						}
						file = getBuildChainClient().getBrowserFile(requestedBrowserKind);
					}else{
						// NON WEB UI APPS
						file = getBuildChainClient().getApplicationFile(launchConf.app_uid, requested);
					}
					getGetApkObservable().setData(file, originalRequest, launchConf);
				} catch (Throwable t) {
					checkReceivedException(t, getGetApkObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}

	/**
	 * Uploads the given APK file to the build chain, reporting upload progress.
	 */
	public Thread pushApplicationApk(final String fileName, final String description, final Object data) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {

					// The MIME type is fixed to the Android package type whatever the file's
					// extension.
					FileUpload uploadedFile = new FileUpload();
					uploadedFile.file = new File(fileName);
					uploadedFile.mimeType = "application/vnd.android.package-archive";

					// The listener fires during the transfer and reports progress on the progress
					// observable; the final result is published only after uploadFile returns.
					ApplicationUploadResult result = getBuildChainClient().uploadFile(uploadedFile, description,new CustomMultipartEntity.ProgressListener(){
						public void transferred(int percent) {
							getPutFileProgressObservable().setData(fileName, percent , data);
						}
					});
					// data is never inspected; it only comes back to observers with the result and
					// each progress update.
					getPutFileObservable().setData(fileName, result, data);
				} catch (Throwable t) {
					checkReceivedException(t, getPutFileObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
	public Thread pushApplicationLogFile(final String fileName, final String description) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					FileUpload uploadedFile = new FileUpload();
					uploadedFile.file = new File(fileName);
					uploadedFile.mimeType = "text/plain";

					notImplemented();
					getPutFileObservable().setData(fileName);
				} catch (Throwable t) {
					checkReceivedException(t, getPutFileObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//						PlaybackClient methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	public Thread getApplicationTests(final String appUid, final String deviceUid) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The test list is published with appUid so observers can tell which
					// application it belongs to.
					TestSuiteAbstract[] testList = getPlaybackClient().getTestSuites(appUid, deviceUid);
					getTestListObservable().setData(testList, appUid);
				} catch (Throwable t) {
					checkReceivedException(t, getTestListObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	//						LogClient methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	public Thread sendLog( final String loglvl, final String component, final String deviceUID, final long date, final String msg) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					getLogClient().sendLog(loglvl, component, deviceUID, date, msg);
				} catch (Throwable t) {
					checkReceivedException(t, null);
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//						DeviceClient methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	public Thread registerDevice(final DeviceDetails deviceDetails) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The response is keyed by the uid inside deviceDetails, so a null
					// deviceDetails fails in the thread and is reported as an error.
					RegisterResponse response = getDevicesClient().registerDevice(deviceDetails);
					getDeviceRegisterObservable().setData(response, deviceDetails.uid);
				} catch (Throwable t) {
					checkReceivedException(t, getDeviceRegisterObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
		
	public Thread pingDevice(final String UID, final DeviceAbstract.State state) {
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The status is published with no key, so concurrent pings for different
					// devices cannot be told apart by the data alone.
					StatusMessage ret  = getDevicesClient().pingDevice(UID,state);
					getPingObservable().setData(ret);
				} catch (Throwable t) {
					checkReceivedException(t, getPingObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
	public Thread uploadRecordFileToServer(final String autUid, final String recordingUid, final String deviceUid, final String path){
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
                    // The file is uploaded as a zip whatever its contents; a missing file surfaces
                    // as an error from the upload call.
                    FileUpload uploadedFile = new FileUpload();
                    uploadedFile.file = new File(path);
                    uploadedFile.mimeType = "application/zip";
					// The client expects application, device and then recording uid, an order that
					// differs from this method's parameters.
					getRecordingLogsClient().uploadLog(uploadedFile,autUid,deviceUid, recordingUid );
					// Only the input path is published, as a success signal for that file.
					getPutRecorderLogObservable().setData(path);
				} catch (Throwable t) {
					checkReceivedException(t, getPutRecorderLogObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
	
	/**
	 * A null folder is passed through to the clients unchanged.
	 */
	public void setPendingFolder(File pendingFolder ){
		setPendingFolderAndDownloadProgress(pendingFolder, null);
	}
	
	/**
	 * Runs on the caller's thread and does not call checkDisposed; a non-null path that is missing
	 * or is a plain file is reported through checkReceivedException and leaves both clients'
	 * settings as they were.
	 */
	public void setPendingFolderAndDownloadProgress(File pendingFolder, IMoebDownloadProgress downloadProgress){
		if ( (!(pendingFolder == null)) &&
			 (!pendingFolder.exists() || !pendingFolder.isDirectory()) ){
			checkReceivedException(new Throwable("Invalid pending folder " + pendingFolder.getAbsolutePath()), null);
		}else{
			// Both the build chain and the applications client download files, so each is given
			// the same folder and progress listener.
			getBuildChainClient().setPendingFolder(pendingFolder);
			getBuildChainClient().setDownloadProgress(downloadProgress);
			getApplicationsClient().setPendingFolder(pendingFolder);
			getApplicationsClient().setDownloadProgress(downloadProgress);
		}
	}
	
	
	/*
	 *  Playback client
	 */

	public Thread getTestSuiteToStart(final String testUid, final String deviceUid, final String playbackUid, final Object replyTo){
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {

                    try{
                        // replyTo is never inspected; it is handed back with the script so the
                        // caller can route the answer.
                        DeviceTestScript testScript = getPlaybackClient().getTestSuiteToStart(testUid,deviceUid,playbackUid);
                        getStartTestSuiteObservable().setData(testScript, replyTo);

                
                    }catch (Throwable t) {
						checkReceivedException(t, getStartTestSuiteObservable());
					}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
    /**
     * Synchronous on the caller's thread and without checkDisposed; an absent or unreadable file
     * only prints a message, and exceptions from the upload reach the caller instead of the error
     * observable.
     */
    public void sendRMLog(final String playbackUid, String rmLogPath)
    {
        FileUpload uploadedFile = new FileUpload();
        uploadedFile.file = new File(rmLogPath);
		if(!uploadedFile.file.exists() || !uploadedFile.file.isFile() || !uploadedFile.file.canRead()){
			 System.out.println("### RemoteModelAccessor : File does not exsits");
		}else{
		    uploadedFile.mimeType = "application/zip";
		    getPlaybackClient().sendRMLog(playbackUid,uploadedFile);
		}
    }

	public Thread getNextStep(final String playbackUid,final String resultPath, final Object replyTo){
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try{
					FileUpload uploadedFile = new FileUpload();
					uploadedFile.file = new File(resultPath);
					// A missing or unreadable results file raises a plain Exception, so the
					// handler publishes it and drops the next-step one-shot observers without
					// logging out.
					if(!uploadedFile.file.exists() || !uploadedFile.file.isFile() || !uploadedFile.file.canRead()){
						throw  new Exception();
					}
					uploadedFile.mimeType = "application/zip";
                    // The results file goes up as a zip and the server answers with the next
                    // steps; replyTo comes back with them unchanged.
                    DeviceTestSteps nextSteps = getPlaybackClient().getNextTestSteps(playbackUid,uploadedFile);
                    getNextStepObservable().setData(nextSteps, replyTo);
                }catch (Throwable t) {
					checkReceivedException(t, getNextStepObservable());
				}
			}
		});
		
		launchedThread.start();
		return launchedThread;
	}
	
	
	/*
	 * 
	 * LT Report client
	 */
	
	public Thread requestReports(final String testUID){
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
                    try{
                        // All reports for the test are published with testUID as the key.
                        TestReport[] allReports = getReportClient().getAllReports(testUID);
                        getTestReportsObservable().setData(allReports, testUID);

                    }catch (Throwable t) {
						checkReceivedException(t, getTestReportsObservable());
					}
				}
		});
		
		launchedThread.start();
		return launchedThread;
	}


	private void notImplemented() {
		throw new UnsupportedOperationException("method not implemented on server");
	}

	
	public Thread requestLaunchConfiguration(final String deviceUid,final String[] appUids){
		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
                    try{
                    	// appUids is forwarded as given; the configuration is published without a
                    	// key.
                    	DeviceLaunchConfiguration config = getPlaybackClient().gatherTestToPlayback(deviceUid,appUids);
                        getLaunchConfigObservable().setData(config);

                    }catch (Throwable t) {
						checkReceivedException(t, getLaunchConfigObservable());
					}
				}
		});

		launchedThread.start();
		return launchedThread;
	}
	
	
	public Thread getBuildProgress(final String uid, final int lastKnownProgress) {

		checkDisposed();
		Thread launchedThread = new Thread(new Runnable() {
			public void run() {
				try {
					// lastKnownProgress is forwarded so the server can answer relative to what the
					// caller has already seen; the result is published without a key.
					BuildProgress progress = getBuildChainClient().getBuildProgress(uid, lastKnownProgress) ;
					getBuildProgressObservable().setData(progress);
				} catch (Throwable t) {
					checkReceivedException(t, getBuildProgressObservable());
				}
			}
		});

		launchedThread.start();
		return launchedThread;
	}	
	
	
	/*
	 * Help client
	 */

    public Thread requestHelpPage(final String helpTopic , final OsType osType){
        checkDisposed();
        Thread launchedThread = new Thread( new Runnable(){
            public void run(){
                try{
                    // osType.name() runs inside the thread, so a null osType fails there and is
                    // reported through the error handler.
                    String helpAddress = getHelpClient().getTopicAddress(helpTopic,osType.name());
                    // The address is published with the topic so observers can match it to their
                    // request.
                    getHelpObservable().setData(helpAddress,helpTopic);
                }catch(Throwable t)
                {
                    checkReceivedException(t,getHelpObservable());
                }
            }
        });
        launchedThread.start();
        return launchedThread;
    }
	
	/**
	 * Authentication, not-logged-in and server exceptions all end the session of a live accessor
	 * through logout().
	 * Any other Throwable leaves the session as it is. The error goes to the shared error
	 * observable only while this accessor is live. The request's one-shot observers are removed
	 * because no data will be set for this request. A null observableData means only the error
	 * observable is told.
	 */
	private void checkReceivedException(Throwable t,
			ObservableData<?> observableData) {
		// The logout calls are guarded because logout calls checkDisposed, which would throw from
		// a disposed accessor inside this handler.
		if(t instanceof AuthenticationException){
			if( ! isDisposed()){
				logout();
			}
		}else if (t instanceof MoebServiceConnection.MoebNotLoggedInException) {
			if( ! isDisposed()){
				logout();
			}
		}else if(t instanceof MoebServiceConnection.MoebServerException){
			if(!isDisposed()){
				logout();
			}
		}
		
		// logout only starts a thread, so error observers may see this Throwable before the login
		// observable receives false.
		if(!isDisposed()){
			RemoteModelAccessor.getErrorHandlingObservable().setData(t);
		}
		
		// Without this, one-shot observers waiting for a request that failed would stay
		// registered.
		if(observableData != null){
			observableData.removeOneShotObservers();
		}

	}
	
	public Thread requestEnvironment(){
		checkDisposed();
		Thread launchedThread = new Thread( new Runnable(){

			public void run() {
				try {
					// On failure the handler gets null, so only the error observable is told and
					// the environment observable gets no call at all.
					EnvProperty[] res = getLogClient().requestEnvironment();
					getEnvObservable().setData(res);
				} catch (Throwable t) {
					checkReceivedException(t, null);
				}
			}});
		
		launchedThread.start();
		return launchedThread;
	}

}
