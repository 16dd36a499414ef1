/*
 * Formats a message for a level and writes it to the Android log under a single tag, prefixed by
 * the component. It then passes the same text to its LogFactory for the log screen. The level
 * methods only choose a level, and log() does the work.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.log;

import android.util.Log;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.lt.core.moeb.services.transfer.log.LogLevel;

/**
 * Log of one component. Every message goes to the Android log and is kept for the log screen;
 * it stays on the device.
 */
public class RMOTLog {
	private static final String TAG = "RMOT"; //$NON-NLS-1$

	/**
	 * A message kept for the log screen.
	 */
	public static class Entry {
		public final LogLevel level;
		public final ComponentKind component;
		public final long date;
		public final String message;

		Entry(LogLevel level, ComponentKind component, long date, String message) {
			this.level = level;
			this.component = component;
			this.date = date;
			this.message = message;
		}
	}

	private LogFactory factory;
	private ComponentKind component;

	/**
	 * Created only by LogFactory.getLog, which hands out one log per component.
	 */
	RMOTLog(LogFactory factory, ComponentKind component) {
		this.factory = factory;
		this.component = component;
	}

	/**
	 * @return false for trace and debug messages, which the agent service does not send to the workbench
	 */
	public boolean isLogEnable(LogLevel level) {
		// log() does not consult this method; every level is written and kept whatever it returns.
		return level != LogLevel.Trace && level != LogLevel.Debug;
	}

	public void trace(LogMessage msg) { log(LogLevel.Trace, msg, null); }
	public void debug(LogMessage msg) { log(LogLevel.Debug, msg, null); }
	public void info(LogMessage msg) { log(LogLevel.Info, msg, null); }
	public void info(LogMessage msg, Throwable t) { log(LogLevel.Info, msg, t); }
	public void warn(LogMessage msg) { log(LogLevel.Warning, msg, null); }
	public void error(LogMessage msg) { log(LogLevel.Error, msg, null); }
	public void error(LogMessage msg, Throwable t) { log(LogLevel.Error, msg, t); }
	public void fatal(LogMessage msg) { log(LogLevel.Fatal, msg, null); }

	private void log(LogLevel level, LogMessage msg, Throwable t) {
		String text = msg.toString(level);
		if (t != null) {
			// Only the throwable's toString is added, not its stack trace.
			text += " : " + t; //$NON-NLS-1$
		}
		Log.println(androidPriority(level), TAG, component + " " + text); //$NON-NLS-1$
		// The kept text has no component prefix, since the component is stored in its own field.
		factory.addEntry(new Entry(level, component, System.currentTimeMillis(), text));
	}

	private static int androidPriority(LogLevel level) {
		switch (level) {
		case Trace: return Log.VERBOSE;
		case Debug: return Log.DEBUG;
		case Info: return Log.INFO;
		case Warning: return Log.WARN;
		// Error, Fatal and any other level map to ERROR.
		default: return Log.ERROR;
		}
	}
}
