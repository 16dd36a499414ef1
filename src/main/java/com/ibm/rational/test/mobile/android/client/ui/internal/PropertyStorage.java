/*
 * Filters the workbench environment properties down to those whose names start with the RMOT_
 * prefix, and keeps them in a static map that the debug screen reads.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.EnvProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the RMOT_* flags of the workbench environment (RemoteModelAccessor.requestEnvironment),
 * read after each login.
 */
public class PropertyStorage {
	public static final String RMOT_PREFIX = "RMOT_"; //$NON-NLS-1$

	private static Map<String, String> rmotFlagMap = null;

	/**
	 * @return the RMOT_* properties of the workbench environment by name, null until it has been read
	 */
	public static Map<String, String> getRmotFlagMap() {
		return rmotFlagMap;
	}

	/**
	 * Keeps the RMOT_* properties among the given ones. A null array leaves the flags unknown.
	 */
	public static void setEnvironment(EnvProperty[] allProperty) {
		if (allProperty == null) {
			rmotFlagMap = null;
			return;
		}
		// A new map is built and then assigned whole, so a map returned earlier by getRmotFlagMap
		// never changes. Null entries and null names are skipped, and when two properties share a
		// name the later one wins. Example: RMOT_INSTR_DEBUGMENU=true and PATH=x keep only the
		// first.
		Map<String, String> map = new HashMap<String, String>();
		for (EnvProperty property : allProperty) {
			if (property != null && property.name != null && property.name.startsWith(RMOT_PREFIX)) {
				map.put(property.name, property.value);
			}
		}
		rmotFlagMap = map;
	}
}
