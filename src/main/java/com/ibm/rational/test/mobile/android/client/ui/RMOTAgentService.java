/*
 * A bound Android service that passes requests from client processes to a remote model server and
 * sends the server's answers back to those clients. Clients send Messages whose what code picks an
 * action, and the handler wraps each request in an OAUTHMsg subclass. That object's send()
 * forwards the request at once if the remote model is logged in; otherwise it parks the request in
 * a static queue and starts a login. Observers on the remote model's observables drain that queue
 * after a login. They also turn incoming test scripts and steps into reply Messages for the
 * Messenger carried in the event extras. Connection settings come from the default shared
 * preferences and are read again on every loginToRemoteModel call.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestScript;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestSteps;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ConnectionInformation;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.ConnectionChangeReceiver;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.adb.ADBSocketServer;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;

import java.util.LinkedList;

@SuppressLint("HandlerLeak")
public class RMOTAgentService extends Service {
    /**
     * Requests waiting for a logged-in remote model, kept in arrival order. The queue is static,
     * so its entries outlive one service instance, and each entry is an inner-class object that
     * still refers to the service that created it.
     */
    private static LinkedList<OAUTHMsg> queue = new LinkedList<OAUTHMsg>();
    /**
     * Set by init the first time any message is handled. onDestroy clears it only when this
     * instance had registered observers, so a later service instance can register its own.
     */
    private static boolean initialized = false;
    private SharedPreferences preferences = null;
    /**
     * Device identifier from DeviceTools.writeUidToStorage. onBind and init fill it, and a
     * recording upload fills it again if it is still null.
     */
    private String deviceUID = null;
    /**
     * Current accessor. Every OAUTHMsg.send and every loginToRemoteModel call replaces it, and it
     * becomes null on a reported logout or when the settings are invalid.
     */
    public RemoteModelAccessor remoteModel;
    /**
     * Clients bind to this Messenger. Its Handler is created along with the service on the main
     * thread, so incoming messages run there one at a time.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());
    private String serverAddress;
    private String login;
    private String password;
    /**
     * The observer objects are kept in fields so that onDestroy can remove exactly the instances
     * that registerListeners added.
     */
    private ObservableData.Observer<Boolean> loginLogoutObserver;
    private ObservableData.Observer<String> recordUploadObserver;
    private ObservableData.Observer<DeviceTestScript> deviceTestScriptObserver;
    private ObservableData.Observer<DeviceTestSteps> nextTestStepObserver;
    private RMOTLog log = null;
    /**
     * Unlike the static initialized flag, this one belongs to the instance. It guards
     * registerListeners and tells onDestroy whether there is anything to remove.
     */
    private boolean listenerRegistered = false;
    public static Context getContext() {
        return mContext;
    }

    /**
     * Set only by the first onBind in the process and returned by getContext.
     */
    private static Context mContext;
    /**
     * Used by OAUTHMsg.send, where this would refer to the message rather than the service.
     */
    private Context context = this;
    /**
     * Built by loginToRemoteModel and read by every OAUTHMsg.send to look up the accessor. It is
     * static, so all instances share it.
     */
    private static ConnectionInformation connectionInformation;

    public RMOTAgentService() {
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (mContext == null) {
            mContext = this;
        }
        // The log must exist before requests arrive, because every message path, reply and
        // observer writes to it.
        if (log == null) {
            log = LogFactory.instance(this).getLog(
                    ComponentKind.Other);
        }

        // Starts a login so requests can be forwarded. The queue is only flushed when the
        // login/logout observable reports true to the observer that registerListeners added.
        loginToRemoteModel();

        this.deviceUID = DeviceTools.writeUidToStorage(this);
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // the observables are static: the next service registers its own observers
        if (listenerRegistered) {
            // Removal needs the same observer objects that were added, not new ones.
            RemoteModelAccessor.getLoginLogoutObservable().removeObserver(loginLogoutObserver);
            RemoteModelAccessor.getPutRecorderLogObservable().removeObserver(recordUploadObserver);
            RemoteModelAccessor.getStartTestSuiteObservable().removeObserver(deviceTestScriptObserver);
            RemoteModelAccessor.getNextStepObservable().removeObserver(nextTestStepObserver);
            initialized = false;
        }
        super.onDestroy();
    }

    /**
     * Dispatches requests by msg.what: 100 start, 101 recording log ready, 102 and 107 log lines,
     * 105 start test, 106 next step, 108 remote model log ready. A message without a data Bundle
     * skips its action.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Runs for every message but does its work only once, so the observers exist before
            // the first request reaches the server.
            init();

            switch (msg.what) {
                case 100: {
                    if (data != null) {
                        onStart(data.getString("app-uid"));
                    }
                    break;
                }
                case 101: {
                    if (data != null)
                        onRecordingLogReady(data.getString("app-uid"),
                                data.getString("recording-uid"),
                                data.getString("recording-log-path"));
                    break;
                }
                case 102: {
                    // Passing true marks the line as coming from replay; code 107 passes false for
                    // recording.
                    if (data != null)
                        onLogMessageReady(data.getString("level"),
                                data.getLong("date"),
                                data.getString("message"), true);
                    break;
                }
                case 107: {
                    if (data != null)
                        onLogMessageReady(data.getString("level"),
                                data.getLong("date"),
                                data.getString("message"), false);
                    break;
                }
                case 105: {
                    // msg.replyTo travels with the request so that a delayed send still carries
                    // the client's Messenger.
                    if (data != null)
                        onStartTest(data.getString("test-uid"), data.getString("playback-uid"), msg.replyTo);
                    break;
                }
                case 106: {
                    if (data != null)
                        onGetNextStep(data.getString("playback-uid"),
                                data.getString("test-result-path"), msg.replyTo);
                    break;
                }
                case 108: {
                    if (data != null) {
                        onRMLogReady(data.getString("playback-uid"),
                                data.getString("rm-log-path"));
                    }
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Empty: code 100 only has the effect of running init through the handler.
     */
    private void onStart(String uid) {

    }

    /**
     * Lazy setup shared by all message codes. Because the flag is static, only the first instance
     * to handle a message registers observers, until onDestroy clears the flag.
     */
    private void init() {
        if (!initialized) {
            initialized = true;
            preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            deviceUID = DeviceTools.writeUidToStorage(getApplicationContext());
            registerListeners();
        }
    }

    private void registerListeners() {
        if (!listenerRegistered) {
            listenerRegistered = true;
            // Login to remote model listener
            loginLogoutObserver = new ObservableData.Observer<Boolean>() {
                @Override
                public void update(ObservableData<Boolean> o, Boolean loggedIn,
                                   Object[] extras) {
                    // A login flushes the queued requests. A logout drops the accessor, so the
                    // next send looks it up again and, if it is still not logged in, queues the
                    // request and logs in.
                    if (loggedIn) {
                        startUpload();
                    } else {
                        remoteModel = null;
                    }
                }
            };
            RemoteModelAccessor.getLoginLogoutObservable()
                    .addObserver(loginLogoutObserver);

            // Record upload listener
            recordUploadObserver = new ObservableData.Observer<String>() {
                @Override
                public void update(ObservableData<String> o, String uid,
                                   Object[] extras) {
                    // A null uid is replaced so that the message argument is never null.
                    RMOTAgentService.this.log
                            .info(new LogMessage(
                                    R.string.ANDR0074T_UPLOADED_RECORD,
                                    (uid != null) ? uid : ""));
                }
            };
            RemoteModelAccessor.getPutRecorderLogObservable().addObserver(
                    recordUploadObserver);

            // Starting test suite received
            deviceTestScriptObserver = new ObservableData.Observer<DeviceTestScript>() {
                @Override
                public void update(
                        ObservableData<DeviceTestScript> observableData,
                        DeviceTestScript deviceTestScript, Object[] extras) {
                    onDeviceTestScriptObserverReceived(
                            deviceTestScript, extras);
                }
            };
            RemoteModelAccessor.getStartTestSuiteObservable().addObserver(
                    deviceTestScriptObserver);

            // Next step received
            nextTestStepObserver = new ObservableData.Observer<DeviceTestSteps>() {
                @Override
                public void update(
                        ObservableData<DeviceTestSteps> observableData,
                        DeviceTestSteps deviceTestSteps, Object[] extras) {
                    onNextStepObserverReceived(deviceTestSteps, extras);
                }
            };
            RemoteModelAccessor.getNextStepObservable().addObserver(
                    nextTestStepObserver);

        }
    }

    private void onDeviceTestScriptObserverReceived(
            DeviceTestScript deviceTestScript, Object[] extras) {
        // The event is accepted only with a script and exactly one Messenger extra, which becomes
        // the reply target. Anything else is logged as a receive error, and the client gets no
        // answer.
        if (deviceTestScript != null && extras != null && extras.length == 1 &&
                extras[0] instanceof Messenger && extras[0] != null) {

            // The client finds the script under code 103 and key device-test-script.
            reply((Messenger) extras[0],
                    103,
                    "device-test-script",
                    deviceTestScript);

        } else {
            log.error(new LogMessage(R.string.ANDR0076E_ERROR_RECEIVING_TEST));
        }
    }

    private void onNextStepObserverReceived(
            DeviceTestSteps deviceTestSteps, Object[] extras) {
        // Same rule as for test scripts: one Messenger extra, or else an error log and no reply.
        // Steps go back as code 104 under key test-step.
        if (deviceTestSteps != null && extras != null && extras.length == 1 &&
                extras[0] instanceof Messenger && extras[0] != null) {

            reply((Messenger) extras[0],
                    104,
                    "test-step",
                    deviceTestSteps);

        } else {
            log.error(new LogMessage(R.string.ANDR0076E_ERROR_RECEIVING_TEST));
        }
    }

    /**
     * Sends the given data, serialized as JSON under the given key, to the messenger.
     */
    private void reply(Messenger replyTo, int what, String key,
                       Object data) {
        // This trace is logged before sending, so it appears even if the send then fails.
        log.trace(new LogMessage(R.string.ANDR0077I_RECEIVING_TEST_OK));
        try {
            Message message = Message.obtain();
            message.replyTo = replyTo;
            message.what = what;
            Bundle replyData = new Bundle();
            // The payload is the JSON text of data, stored as a string under key.
            replyData.putString(key, JSONUtils.toJson(data));
            message.setData(replyData);
            replyTo.send(message);
            // With trace enabled, the success is also sent to the server as a Core log line, and
            // that line goes through the OAUTHMsg queue if the model is not logged in.
            if (log.isLogEnable(LogLevel.Trace))
                new OAUTHMsgLog(LogLevel.Trace.toString(),
                        ComponentKind.Core.name(),
                        System.currentTimeMillis(),
                        getString(R.string.ANDR0077I_RECEIVING_TEST_OK))
                        .send();
        } catch (DeadObjectException doe) {
            // The receiving side is gone; nothing to notify.
        } catch (Throwable t) {
            // Other failures are logged locally and reported to the server as a Fatal Core line;
            // nothing is rethrown to the observer.
            t.printStackTrace();
            log.error(
                    new LogMessage(R.string.ANDR0078E_ERROR_FORWARDING_TEST), t);
            new OAUTHMsgLog(LogLevel.Fatal.toString(),
                    ComponentKind.Core.name(), System.currentTimeMillis(),
                    getString(R.string.ANDR0078E_ERROR_FORWARDING_TEST)).send();
        }
    }

    /**
     * Drains the queue in FIFO order. Each request goes through send, so it is forwarded only if
     * the accessor reports a login at that moment.
     */
    private void startUpload() {
        while (queue.size() > 0) {
            queue.poll().send();
        }
    }

    /**
     * Reads the connection settings and starts a login to the remote model.
     *
     * @return true if the connection information is valid
     */
    public boolean loginToRemoteModel() {
        // Preferences may still be unset when this is called from onBind before init, or from
        // OAUTHMsg.send.
        if (preferences == null) {
            preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            if (preferences == null) {
                remoteModel = null;
                return false;
            }
        }
        // Missing settings default to empty strings, and ConnectionInformation.isValid decides
        // whether the result is usable.
        serverAddress = preferences.getString("key_address",
                "");
        login = preferences.getString("key_login", "");
        password = preferences.getString("key_password", "");
        // The stored address is passed to ADBSocketServer.getLocalReverseProxyUrlIfConnected, and
        // its result is used instead of the raw setting.
        connectionInformation = new ConnectionInformation(
                ADBSocketServer.instance().getLocalReverseProxyUrlIfConnected(
                        serverAddress), login, password);
        if (connectionInformation.isValid()) {
            if (RemoteModelAccessor.connectionStatus == RemoteModelAccessor.CONNECTION_STATUS.UNKNOWN) {
                ConnectionChangeReceiver.updateConnection(this);
            }
            remoteModel = RemoteModelAccessor.getInstance(connectionInformation);

            if (remoteModel != null)
                remoteModel.login();
            // Returns true for valid settings even when getInstance gave no accessor and no login
            // was started.
            return true;
        }

        // With invalid settings there is no accessor, so queued requests stay queued until a later
        // login succeeds.
        remoteModel = null;
        return false;
    }

    /**
     * The file at path is uploaded by OAUTHMsgRecording once the model is logged in, with
     * deviceUID added at send time.
     */
    public void onRecordingLogReady(String uidAUT, String recordingUid,
                                    String path) {
        new OAUTHMsgRecording(uidAUT, recordingUid, path).send();
    }

    public void onLogMessageReady(String level, long date, String message,
                                  boolean replay) {
        // Fatal is the fallback when no name matches. Matching takes the first LogLevel, in
        // declaration order, whose name ends with level. For example, with "Info" and no earlier
        // constant ending in Info, Info is chosen and log.info is used.
        LogLevel log_level = LogLevel.Fatal;
        for (LogLevel l : LogLevel.values()) {
            if (l.name().endsWith(level)) {
                log_level = l;
                break;
            }
        }

        // The resource prefix tells replay lines (code 102) apart from recording lines (code 107).
        LogMessage msg = null;
        if (replay) {
            msg = new LogMessage(R.string.ANDR0073T_REPLAY, message);
        } else {
            msg = new LogMessage(R.string.ANDR0036T_RECORD, message);
        }
        switch (log_level) {
            case Debug:
                log.debug(msg);
                break;
            case Error:
                log.error(msg);
                break;
            case Fatal:
                log.fatal(msg);
                break;
            case Info:
                log.info(msg);
                break;
            case Trace:
                log.trace(msg);
                break;
            case Warning:
                log.warn(msg);
                break;
            default:
                break;

        }

        // The line goes to the server only if the local log is enabled at the matched level. The
        // client's original level text and date are sent, not the matched enum.
        if (log.isLogEnable(log_level)) {
            new OAUTHMsgLog(level, ComponentKind.Core.name(), date, message)
                    .send();
        }
    }

    public void onStartTest(String testUID, String playbackUID, Messenger replyTo) {
        new OAUTHMsgStartTest(testUID, playbackUID, replyTo).send();
    }

    public void onGetNextStep(String playbackUID, String resultPath, Messenger replyTo) {
        new OAUTHMsgNextStep(playbackUID, resultPath, replyTo).send();
    }

    private void onRMLogReady(String playbackUID, String rmLogPath) {
        new OAUTHMsgRMLog(playbackUID, rmLogPath).send();
    }


    /**
     * Base of every server request. send makes sure the connection status is known and fetches the
     * accessor again from the static connectionInformation. It calls sendOAuth only when logged
     * in; otherwise it queues the request and starts a login, after which the login observer sends
     * it again.
     */
    private abstract class OAUTHMsg {
        protected abstract void sendOAuth();

        public void send() {
            if (RemoteModelAccessor.connectionStatus == RemoteModelAccessor.CONNECTION_STATUS.UNKNOWN) {
                ConnectionChangeReceiver.updateConnection(context);
            }

            // Fetched again on every send, so a logout that cleared remoteModel, or new settings,
            // is picked up.
            remoteModel = RemoteModelAccessor.getInstance(connectionInformation);
            if (remoteModel != null && remoteModel.isLoggedIn()) {
                sendOAuth();
            } else {
                // OAUTHMsg.this is the request itself, and loginToRemoteModel then reads the
                // preferences again.
                queue.offer(OAUTHMsg.this);
                loginToRemoteModel();
            }
        }
    }

    /**
     * A client or service log line for the server. deviceUID is read when the line is sent, not
     * when it is created.
     */
    private class OAUTHMsgLog extends OAUTHMsg {
        private String level;
        private String component;
        private long date;
        private String msg;

        public OAUTHMsgLog(String level, String component, long date, String msg) {
            this.level = level;
            this.component = component;
            this.date = date;
            this.msg = msg;
        }

        @Override
        protected void sendOAuth() {
            remoteModel.sendLog(level, component, deviceUID, date, msg);
        }
    }

    private class OAUTHMsgRecording extends OAUTHMsg {
        private String uidAUT;
        private String recordingUid;
        private String path;

        public OAUTHMsgRecording(String uidAUT, String recordingUid, String path) {
            this.uidAUT = uidAUT;
            this.recordingUid = recordingUid;
            this.path = path;
        }

        @Override
        protected void sendOAuth() {
            // Fills deviceUID if neither a bind nor init has set it yet, since the upload passes
            // it.
            if (deviceUID == null) {
                deviceUID = DeviceTools.writeUidToStorage(getApplicationContext());
            }
            remoteModel.uploadRecordFileToServer(uidAUT, recordingUid, deviceUID, path);
        }
    }

    private class OAUTHMsgStartTest extends OAUTHMsg {
        private String testUID;
        private String playbackUID;
        private Messenger replyTo;

        public OAUTHMsgStartTest(String testUID, String playbackUID, Messenger replyTo) {
            this.testUID = testUID;
            this.playbackUID = playbackUID;
            this.replyTo = replyTo;
        }

        @Override
        protected void sendOAuth() {
            remoteModel.getTestSuiteToStart(testUID, deviceUID, playbackUID, replyTo);
        }
    }

    private class OAUTHMsgNextStep extends OAUTHMsg {
        private String playbackUID;
        private String resultPath;
        private Messenger replyTo;

        public OAUTHMsgNextStep(String playbackUID, String resultPath, Messenger replyTo) {
            this.playbackUID = playbackUID;
            this.resultPath = resultPath;
            this.replyTo = replyTo;
        }

        @Override
        protected void sendOAuth() {
            // Unlike the start-test request, no deviceUID is passed for a next-step request.
            remoteModel.getNextStep(playbackUID, resultPath, replyTo);
        }
    }

    private class OAUTHMsgRMLog extends OAUTHMsg {
        private String playbackUID;
        private String rmLogPath;

        public OAUTHMsgRMLog(String playbackUID, String rmLogPath) {
            this.playbackUID = playbackUID;
            this.rmLogPath = rmLogPath;
        }

        @Override
        protected void sendOAuth() {
            // a logout may clear remoteModel before the task runs
            final RemoteModelAccessor model = remoteModel;
            // doInBackground runs off the main thread, so sending the log does not block the
            // message handler; its result is always null.
            class asyncSendTask extends AsyncTask<String, Integer, Long> {

                @Override
                protected Long doInBackground(String... params) {
                    model.sendRMLog(playbackUID, rmLogPath);
                    return null;
                }
            }
            new asyncSendTask().execute(new String());

        }
    }

}
