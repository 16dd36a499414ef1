/*
 * Shows, in a single text view, the device details and the RMOT_* flags held by PropertyStorage,
 * one name=value line per flag.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.debug;

import android.os.Bundle;
import android.widget.TextView;

import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.DeviceTools;
import com.ibm.rational.test.mobile.android.client.ui.internal.PropertyStorage;

import java.util.Map;

/**
 * Debug interface, reached from the options menu when the workbench sets the RMOT_INSTR_DEBUGMENU
 * flag: it shows the device details sent to the workbench and the workbench's RMOT_* flags.
 *
 */
public class DebugActivity extends StatusBarActivity {
	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);
		text = addContent(new TextView(this));
		text.setPadding(15, 10, 10, 10);
	}

	@Override
	protected void onResume() {
		// The text is rebuilt on each resume, so flags read after a later login appear when the
		// screen is shown again.
		super.onResume();
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.label_debug_device)).append('\n');
		sb.append(DeviceTools.getDeviceDetailsImage(this)).append('\n');
		sb.append(getString(R.string.label_debug_flags)).append('\n');
		Map<String, String> flags = PropertyStorage.getRmotFlagMap();
		// Before the environment has been read, the flag map is null and only the heading is
		// shown. Flags appear in HashMap order, not sorted.
		if (flags != null) {
			for (Map.Entry<String, String> flag : flags.entrySet()) {
				sb.append(flag.getKey()).append('=').append(flag.getValue()).append('\n');
			}
		}
		text.setText(sb.toString());
	}
}
