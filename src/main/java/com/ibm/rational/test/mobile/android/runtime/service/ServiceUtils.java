package com.ibm.rational.test.mobile.android.runtime.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceParameter;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestScript;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceTestSteps;
import com.ibm.rational.test.lt.core.moeb.services.transfer.json.JSONUtils;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;

import java.lang.reflect.Field;
import java.util.LinkedList;

/**
 * class used to communicate with the agent service
 */
@SuppressLint("HandlerLeak")
public class ServiceUtils {
	/**
	 * Single shared instance. instance() swaps in a new non-null context but keeps the existing
	 * queue and connection.
	 */
	private static ServiceUtils __instance;
	private Context context;
	private Messenger replyTo = null;

	private ServiceUtils(Context c) {
		context = c;
		bindService();
	}

	/**
	 * get ServiceUtils instance = connect to the service<br>
	 * MUST to call this method before using ServiceUtils
	 * 
	 * @param context
	 *            Application context
	 * @return this ServiceUtils instance
	 */
	public static ServiceUtils instance(Context context) {
		// A first call with a null context creates an unbound instance. A later non-null context
		// replaces it, and the next send binds with it.
		if (__instance == null) {
			__instance = new ServiceUtils(context);
		}
		if (context != __instance.context && context != null) {
			__instance.context = context;
		}
		return __instance;
	}

	private static Messenger serviceMessenger;

	private static ServiceConnection serviceConnection;

	/**
	 * Static, so they are shared by every instance and kept after cleanUp resets the singleton.
	 */
	private static ServiceObservableData<DeviceTestScript> deviceTestReceived = new ServiceObservableData<DeviceTestScript>();

	private static ServiceObservableData<DeviceTestSteps> nextStepReceived = new ServiceObservableData<DeviceTestSteps>();

	private boolean bindService() {
		boolean result = false;
		if (context == null) {
			return result;
		}
		Intent serviceIntent = new Intent(
				"com.ibm.rational.test.mobile.android.client.ui.RMOTAgentService");
		serviceIntent.setPackage("com.ibm.rational.test.mobile.android.client.ui");
		// Created once and reused, so cleanUp unbinds the same connection object that was bound.
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder ibinder) {
					// flush the messages queued while the service was not connected; a send
					// waits for the flush, so none is queued after it
					synchronized (queue) {
						serviceMessenger = new Messenger(ibinder);
						while (queue.size() > 0) {
							queue.poll().send();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// The binding stays: the system connects it again when the service is back.
					serviceMessenger = null;
				}
			};
		}
		try {
			// A Handler built this way takes the current thread's Looper and throws on a thread
			// that has none. The catch then leaves the previous replyTo in place, which may still
			// be null.
			replyTo = new Messenger(new IncomingHandler());
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// BIND_AUTO_CREATE starts the agent service if it is not running. If binding throws,
			// the result stays false and messages remain queued until some later bind connects.
			// Every send binds through the application context, the one that cleanUp unbinds.
			result = context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			String msg = e.getMessage();
			System.err.println(msg != null ? msg : e.getClass().getName());
		}
		return result;
	}

	/**
	 * method to call when the test is over
	 */
	public void cleanUp() {
		// Does nothing unless a bind was asked for, connected or not yet.
		if (serviceConnection != null) {
			if (context != null) {
				context.getApplicationContext().unbindService(serviceConnection);
			}
			serviceMessenger = null;
			serviceConnection = null;
			context = null;
			__instance = null;
		}
	}

	private static StringBuilder buildFieldsImage(Object obj) {
		return buildFieldsImage(obj, null, false);
	}

	private static StringBuilder buildFieldsImage(Object obj, boolean full) {
		return buildFieldsImage(obj, null, full);
	}

	private static StringBuilder buildFieldsImage(Object obj, String msg) {
		return buildFieldsImage(obj, msg, false);
	}

	/**
	 * With full, lists public fields including inherited ones. Otherwise, lists every field
	 * declared by the class itself, without inherited ones. setAccessible lets private fields be
	 * read.
	 */
	private static StringBuilder buildFieldsImage(Object obj, String msg, boolean full) {
		StringBuilder res = new StringBuilder();
		res.append("\n========= ");
		// A null object prints "null" in the header and no fields.
		res.append(obj == null ? obj : obj.getClass().getName());
		if (msg != null) {
			res.append('[');
			res.append(msg);
			res.append(']');
		}
		res.append(" =========");
		if (obj != null) {
			Class<?> objclass = obj.getClass();
			Field[] allField;
			if (full) {
				allField = objclass.getFields();
			} else {
				allField = objclass.getDeclaredFields();
			}
			if (allField != null) {
				for (Field f : allField) {
					f.setAccessible(true);
					try {
						res.append("\n\t");
						res.append(f.getType().getName());
						res.append(' ');
						res.append(f.getName());
						res.append(':');
						// If reading fails, the stack is printed and the line stays written up to
						// the colon.
						res.append(f.get(obj));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		res.append("\n=======================================");
		return res;
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param inst
	 *            base Instrumentation
	 * @param obj
	 *            object to be displayed fields
	 */
	public static void displayClass(Instrumentation inst, Object obj) {
		sendMsg(inst, LogLevel.Trace, buildFieldsImage(obj).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param v
	 *            base view
	 * @param obj
	 *            object to be displayed fields
	 */
	public static void displayClass(View v, Object obj) {
		sendMsg(v, buildFieldsImage(obj).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param inst
	 *            base Instrumentation
	 * @param obj
	 *            object to be displayed fields
	 * @param msg
	 *            message to display before the fields
	 */
	public static void displayClass(Instrumentation inst, Object obj, String msg) {
		sendMsg(inst, LogLevel.Trace, buildFieldsImage(obj, msg).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param v
	 *            base view
	 * @param obj
	 *            object to be displayed fields
	 * @param msg
	 *            message to display before the fields
	 */
	public static void displayClass(View v, Object obj, String msg) {
		sendMsg(v, buildFieldsImage(obj, msg).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param inst
	 *            base Instrumentation
	 * @param obj
	 *            object to be displayed fields
	 */
	public static void displayFullClass(Instrumentation inst, Object obj) {
		sendMsg(inst, LogLevel.Trace, buildFieldsImage(obj, true).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param v
	 *            base view
	 * @param obj
	 *            object to be displayed fields
	 */
	public static void displayFullClass(View v, Object obj) {
		sendMsg(v, buildFieldsImage(obj, true).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param inst
	 *            base Instrumentation
	 * @param obj
	 *            object to be displayed fields
	 * @param msg
	 *            message to display before the fields
	 */
	public static void displayFullClass(Instrumentation inst, Object obj, String msg) {
		sendMsg(inst, LogLevel.Trace, buildFieldsImage(obj, msg, true).toString());
	}

	/**
	 * Use to display the field of a given class
	 * 
	 * @param v
	 *            base view
	 * @param obj
	 *            object to be displayed fields
	 * @param msg
	 *            message to display before the fields
	 */
	public static void displayFullClass(View v, Object obj, String msg) {
		sendMsg(v, buildFieldsImage(obj, msg, true).toString());
	}

	/**
	 * Use to display playback parameters
	 * 
	 * @param action
	 *            test action
	 * @param inst
	 *            base Instrumentation
	 * @param v
	 *            base view
	 * @param parameters
	 *            parameters to be displayed
	 */
	public static void displayPlaybackParameters(Object action, Instrumentation inst, View v,
			DeviceParameter[] parameters) {
		sendMsg(inst, LogLevel.Trace, buildPlaybackParameters(action, v, parameters).toString());
	}

	/**
	 * action and v must be non-null because getClass is called on both. A null parameters array
	 * prints a count of 0. For TUIObject parameters, the object's identifier and type replace the
	 * value.
	 */
	private static StringBuilder buildPlaybackParameters(Object action, View v, DeviceParameter[] parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n============ action : " + action.getClass().getName() + " ===================");

		sb.append("\nview : " + v.getClass().getName());

		sb.append("\nparameters : " + (parameters == null ? 0 : parameters.length));
		if (parameters != null) {
			for (DeviceParameter p : parameters) {
				String name = p.name;
				String type = p.type.name();
				String value = p.value;
				if (p.type.equals(DeviceParameter.TypeParam.TUIObject)) {
					value = p.object.identifier + " (" + p.object.type + ")";
				}
				sb.append("\n\t" + name + "  " + type + " " + value);
			}
		}
		sb.append("\n===============================\n");
		return sb;

	}

	/**
	 * Climbs only through ViewGroup parents and stops at the first parent that is not one.
	 */
	private static void displayHierarchy_int(StringBuilder sb, View v) {
		if (v == null) {
			return;
		}
		sb.append('\t');
		sb.append(v.getClass().getName());
		sb.append('\n');
		ViewParent parent = v.getParent();
		if (parent instanceof ViewGroup) {
			displayHierarchy_int(sb, (ViewGroup) v.getParent());
		}
	}

	/**
	 * Use to display the class name of the view and of each of its parent containers
	 * 
	 * @param v
	 *            any view
	 */
	public static void displayHierarchy(View v) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n============ view hierarchy ===================\n");
		displayHierarchy_int(sb, v);
		sb.append("===============================\n");
		sendMsg(v, sb.toString());
	}

	private static void displayClassHierarchy_int(StringBuilder sb, Class<?> cl, int depth) {
		if (cl == null) {
			return;
		}
		sb.append('\t');
		sb.append(cl.getName());
		sb.append('\n');
		// Prints at most 11 class names (depths 0 to 10), then "..." even if that class has no
		// further superclass.
		if (depth >= 10) {
			sb.append("...");
		} else {
			cl = cl.getSuperclass();
			displayClassHierarchy_int(sb, cl, depth + 1);
		}
	}

	/**
	 * v must be non-null.
	 */
	public static void displayClassHierarchy(View v) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n============= class hierarchy ==================\n");
		displayClassHierarchy_int(sb, v.getClass(), 0);
		sb.append("===============================\n");
		sendMsg(v, sb.toString());
	}

	/**
	 * Use to display the name of an activity
	 * 
	 * @param a
	 *            the base activity
	 */
	public static void whereAmI(Activity a) {
		if (a == null) {
			return;
		}
		whereAmI(a, a.getClass().getName());
	}

	/**
	 * Use to display the name of the view's class<br>
	 * if you are lost, you don't know where you are in the hierarchy, call this method with a view
	 * 
	 * @param v
	 *            any view
	 */
	public static void whereAmI(View v) {
		if (v == null) {
			return;
		}
		whereAmI(v.getContext(), v.getClass().getName());
	}

	/**
	 * Use to send an excetpion as log message to the agent service
	 * 
	 * @param context
	 *            base context
	 * @param msg
	 *            a non-null non-empty message
	 */
	public static void whereAmI(Context context, String msg) {
		if (context == null) {
			return;
		}
		// This Throwable is never thrown. Its stack trace is the current call stack, so the log
		// shows where whereAmI was called from. It goes out with code 107 at Error level.
		instance(context).sendRecException(new Throwable("inside : " + msg));
	}

	/**
	 * Use to send an object as JSON encoded object to the agent service
	 * 
	 * @param inst
	 *            base Instrumentation
	 * @param tag
	 *            message to display before the object
	 * @param obj
	 *            object to be sent
	 */
	public static void sendJsonObject(Instrumentation inst, String tag, Object obj) {
		if (inst == null) {
			return;
		}
		StringBuilder build = new StringBuilder();
		if (tag != null) {
			build.append(tag);
			build.append('\n');
		}
		if (obj == null) {
			build.append("<null>");
		} else {
			try {
				String json = JSONUtils.toJson(obj);
				// Backslashes must be doubled before quotes are escaped. In the other order, the
				// backslash added for each quote would be doubled too. Example: {"a":"b\"c"}
				// becomes {\"a\":\"b\\\"c\"}.
				build.append(json.replace("\\", "\\\\").replace("\"", "\\\""));
			} catch (JSONUtils.JSONException e) {
				build.append("<malformed json>");
			}
		}
		build.append('\n');
		sendMsg(inst, LogLevel.Info, build.toString());
	}

	/**
	 * Use to send a message to the agent service
	 * 
	 * @param a
	 *            activity
	 * @param msg
	 *            message to be sent
	 */
	public static void sendMsg(Activity a, String msg) {
		if (a == null) {
			return;
		}
		instance(a).sendMsg(LogLevel.Trace, msg);
	}

	/**
	 * Use to send a message to the agent service
	 * 
	 * @param v
	 *            view
	 * @param msg
	 *            message to be sent
	 */
	public static void sendMsg(View v, String msg) {
		if (v == null) {
			return;
		}
		instance(v.getContext()).sendMsg(LogLevel.Trace, msg);
	}

	/**
	 * Use to send a message to the agent service
	 * 
	 * @param inst
	 *            base Instrumentation
	 * @param level
	 *            messsage level
	 * @param msg
	 *            message to be sent
	 */
	public static void sendMsg(Instrumentation inst, LogLevel level, String msg) {
		if (inst == null) {
			return;
		}
		instance(inst.getTargetContext()).sendMsg(level, msg);
	}

	/**
	 * Use to send a message to the agent service
	 * 
	 * @param level
	 *            messsage level
	 * @param msg
	 *            message to be sent
	 */
	public void sendMsg(LogLevel level, String msg) {
		new RMOTMsg(level, msg, true).send();
	}

	/**
	 * Use to send an excetpion as log message to the agent service
	 * 
	 * @param thr
	 *            excedption to be sent
	 */
	public void sendException(Throwable thr) {
		if (thr == null) {
			return;
		}
		sendMsg(LogLevel.Error, exceptionToString(thr));
	}

	private class RMOTMsg extends RMOTMessage {
		private LogLevel level;
		private String msg;
		private boolean replay;

		public RMOTMsg(LogLevel level, String msg, boolean replay) {
			this.level = level;
			this.msg = msg;
			this.replay = replay;
		}

		@Override
		protected void fillMessage(Message message) {
			// 102 when replay is set (sendMsg, sendException), 107 otherwise (sendRecMsg,
			// sendRecException).
			message.what = replay ? 102 : 107;

			Bundle b = new Bundle();
			b.putString("level", this.level.name());
			b.putLong("date", System.currentTimeMillis());
			// level must be non-null because name() is called on it. A null or empty text is sent
			// as "".
			b.putString("message", this.msg == null || this.msg.length() == 0 ? "" : this.msg);

			message.setData(b);
		}
	}

	// exception header is the simple class name followed by ": message" when there is a message
	public static String exceptionToString(Throwable thr) {
		StringBuilder msg = new StringBuilder();
		appendExceptionHeader(msg, thr);
		appendExceptionStack(msg, thr, -1);

		// The top throwable gets its full stack, and each cause gets at most 10 frames. Example: a
		// cause with 25 frames prints 10 "at" lines, then "... 15 more". thr must be non-null.
		Throwable cause = thr.getCause();
		while (cause != null) {
			msg.append("\nCaused by: ");
			appendExceptionHeader(msg, cause);
			appendExceptionStack(msg, cause, 10);
			cause = cause.getCause();
		}

		return msg.toString();
	}

	private static void appendExceptionHeader(StringBuilder target, Throwable thr) {
		if (thr == null || null == target) {
			return;

		}

		// add classname and message
		target.append(thr.getClass().getSimpleName());
		if (thr.getLocalizedMessage() != null) {
			target.append(": ").append(thr.getLocalizedMessage());
		}
	}

	private static void appendExceptionStack(StringBuilder target, Throwable thr, int numberOfLevelsToAppend) {
		if (thr == null || null == target) {
			return;
		}
		StackTraceElement[] stack = thr.getStackTrace();
		// -1 means every frame. Any other value caps the number printed.
		int count = numberOfLevelsToAppend == -1 ? stack.length : numberOfLevelsToAppend;

		// With an empty stack, count is never below stack.length, so no "more" line follows.
		if (stack.length == 0) {
			target.append("\n<no stack>");
		} else {
			for (int i = 0; i < count && i < stack.length; i++) {
				StackTraceElement elem = stack[i];
				target.append("\n\tat ");
				target.append(elem.getClassName());
				target.append('.');
				target.append(elem.getMethodName());

				String source = elem.getFileName();
				int line = elem.getLineNumber();
				target.append('(');
				// Frames without a file name or a positive line number are printed as "Native
				// Method".
				if (source != null && line > 0) {
					target.append(source).append(':').append(elem.getLineNumber());
				} else {
					target.append("Native Method");
				}
				target.append(')');
			}

		}
		if (count < stack.length) {
			target.append("\n\t... ").append(stack.length - count).append(" more");
		}
	}

	/**
	 * notify the agent service that the application is ready for test execution
	 * 
	 * @param testUid
	 *            test UID
	 * @param playbackUid
	 *            playback UID
	 */
	public void requestStartTestSuite(String testUid, String playbackUid) {
		new RMOTStartTest(testUid, playbackUid).send();
	}

	private class RMOTStartTest extends RMOTMessage {
		private String testUid;
		private String playbackUid;

		public RMOTStartTest(String testUid, String playbackUid) {
			this.testUid = testUid;
			this.playbackUid = playbackUid;
		}

		@Override
		protected void fillMessage(Message message) {
			// replyTo is set only on requests the agent answers. The answers reach IncomingHandler
			// as 103 or 104.
			message.replyTo = replyTo;
			message.what = 105;
			Bundle b = new Bundle();
			b.putString("test-uid", this.testUid);
			b.putString("playback-uid", this.playbackUid);
			message.setData(b);
		}
	}

	/**
	 * ask the agent service for the next test step
	 * 
	 * @param playbackUID
	 *            playback UID
	 * @param resultPath
	 *            result file path
	 */
	public void requestNextStep(String playbackUID, String resultPath) {
		new RMOTNextStep(playbackUID, resultPath).send();
	}

	private class RMOTNextStep extends RMOTMessage {
		private String playbackUID;
		private String resultPath;

		public RMOTNextStep(String playbackUID, String resultPath) {
			this.playbackUID = playbackUID;
			this.resultPath = resultPath;
		}

		@Override
		protected void fillMessage(Message message) {
			message.replyTo = replyTo;
			message.what = 106;
			Bundle b = new Bundle();
			b.putString("playback-uid", this.playbackUID);
			b.putString("test-result-path", this.resultPath);
			message.setData(b);
		}
	}

	/**
	 * send the recording log file to the agent service
	 * 
	 * @param appUID
	 *            application UID
	 * @param recUID
	 *            recording UID
	 * @param path
	 *            recording log file path
	 */
	public void sendRecordingLog(String appUID, String recUID, String path) {
		new RMOTRecordingLog(appUID, recUID, path).send();
	}

	private class RMOTRMLog extends RMOTMessage {
		private String playbackUID;
		private String rmResultPath;

		public RMOTRMLog(String playbackUID, String rmResultPath) {
			this.playbackUID = playbackUID;
			this.rmResultPath = rmResultPath;
		}

		@Override
		protected void fillMessage(Message message) {
			message.what = 108;
			Bundle b = new Bundle();
			b.putString("playback-uid", this.playbackUID);
			b.putString("rm-log-path", this.rmResultPath);
			message.setData(b);
		}
	}

	private class RMOTRecordingLog extends RMOTMessage {
		private String appUID;
		private String recordingUID;
		private String path;

		public RMOTRecordingLog(String appUID, String recordingUID, String path) {
			this.appUID = appUID;
			this.recordingUID = recordingUID;
			this.path = path;
		}

		@Override
		protected void fillMessage(Message message) {
			message.what = 101;
			Bundle b = new Bundle();
			b.putString("app-uid", this.appUID);
			b.putString("recording-uid", this.recordingUID);
			b.putString("recording-log-path", this.path);
			message.setData(b);
		}
	}

	private abstract class RMOTMessage {
		public void send() {
			// Binds on every send, with the same connection. It also replaces replyTo each time.
			bindService();
			synchronized (queue) {
				if (serviceMessenger != null) {
					try {
						Message message = Message.obtain();
						fillMessage(message);
						serviceMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					// Not connected yet, so the message is kept and sent from onServiceConnected.
					// fillMessage runs only at delivery, so a queued message gets its date and replyTo
					// when the queue is flushed, not when send was called.
					queue.offer(this);
				}
			}
		}

		protected abstract void fillMessage(Message msg);
	}

	private LinkedList<RMOTMessage> queue = new LinkedList<RMOTMessage>();

	public static ServiceObservableData<DeviceTestScript> getDeviceTestReceived() {
		return deviceTestReceived;
	}

	public static ServiceObservableData<DeviceTestSteps> getNextStepsReceived() {
		return nextStepReceived;
	}

	private void onNextStepReceived(String nextStep) {
		sendMsg(LogLevel.Trace, "inside service : NextStepReceived");
		try {
			// Parsed with this class's class loader. On bad JSON the observers are not updated,
			// and the raw payload is logged at Info with the exception.
			DeviceTestSteps steps = (DeviceTestSteps) JSONUtils.fromJson(nextStep, getClass().getClassLoader());
			getNextStepsReceived().setData(steps);
		} catch (JSONUtils.JSONException e) {
			sendMsg(LogLevel.Fatal, "bad JSON object");
			sendMsg(LogLevel.Info, nextStep);
			sendException(e);
		}
	}

	private void onDeviceTestReceived(String deviceTest) {
		this.sendMsg(LogLevel.Trace, "inside service : DeviceTestReceived");
		try {
			DeviceTestScript currentTestScript = (DeviceTestScript) JSONUtils.fromJson(deviceTest,
					getClass().getClassLoader());
			getDeviceTestReceived().setData(currentTestScript);
		} catch (JSONUtils.JSONException e) {
			this.sendMsg(LogLevel.Fatal, "bad JSON object");
			this.sendMsg(LogLevel.Info, deviceTest);
			this.sendException(e);
		}
	}

	/**
	 * Runs on the Looper of the thread that created it. Codes other than 103 and 104 go to
	 * Handler's default handling.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle args = msg.getData();
			switch (msg.what) {
			case 104:
				// A message without data is ignored.
				if (args != null) {
					onNextStepReceived(args.getString("test-step"));
				}
				break;
			case 103:
				if (args != null) {
					onDeviceTestReceived(args.getString("device-test-script"));
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	public void sendRecMsg(LogLevel level, String msg) {
		new RMOTMsg(level, msg, false).send();
	}

	public void sendRecException(Throwable thr) {
		if (thr == null) {
			return;
		}
		sendRecMsg(LogLevel.Error, exceptionToString(thr));
	}

	public void sendRMMsg(String playbackJobId, String resultPath) {
		new RMOTRMLog(playbackJobId, resultPath).send();
	}

}
