/*
 * Creates one RMOTLog per component on first request and returns that same log afterwards. Each of
 * those logs feeds its messages back through addEntry into one shared list that keeps only the
 * latest MAX_ENTRIES. The log screen reads copies of that list and can clear it. Every method
 * takes the instance lock, so logs on several threads can add entries at the same time.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.log;

import android.content.Context;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Gives one log per component and keeps the latest messages of all of them for the log screen.
 */
public class LogFactory {
	/** Number of messages kept for the log screen */
	public static final int MAX_ENTRIES = 500;

	private static LogFactory __instance;

	private Map<ComponentKind, RMOTLog> allLog = new EnumMap<ComponentKind, RMOTLog>(ComponentKind.class);
	private List<RMOTLog.Entry> allEntry = new ArrayList<RMOTLog.Entry>();

	/**
	 * One factory serves the whole process, whatever the context given.
	 */
	public static synchronized LogFactory instance(Context context) {
		// The context argument is not used.
		if (__instance == null) {
			__instance = new LogFactory();
		}
		return __instance;
	}

	public synchronized RMOTLog getLog(ComponentKind component) {
		RMOTLog log = allLog.get(component);
		if (log == null) {
			log = new RMOTLog(this, component);
			allLog.put(component, log);
		}
		return log;
	}

	/**
	 * Called by RMOTLog for every message it writes.
	 */
	synchronized void addEntry(RMOTLog.Entry entry) {
		allEntry.add(entry);
		if (allEntry.size() > MAX_ENTRIES) {
			// Once the list is full, the 501st message drops the oldest one, keeping 500.
			allEntry.remove(0);
		}
	}

	/**
	 * @return a copy of the kept messages, oldest first
	 */
	public synchronized List<RMOTLog.Entry> getEntries() {
		// The copy lets callers iterate while other threads keep logging.
		return new ArrayList<RMOTLog.Entry>(allEntry);
	}

	public synchronized void clearEntries() {
		allEntry.clear();
	}
}
