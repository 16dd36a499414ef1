/*
 * Edits the preferences from the XML resource. At creation it removes the install category when
 * "web_ui_only" is true and the debug category unless debug settings are displayed. While in front
 * it listens to preference changes. Credential keys set a flag, and the SD card and trace
 * recording settings go at once to their static setters. finish always returns RESULT_OK carrying
 * the flag.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ibm.rational.test.mobile.android.client.ui.internal.FilePersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.MenuUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;

/**
 * This class drives the Settings interface on the preferences file: the connection to the
 * workbench, the installation settings (hidden on a device that can install no APK, extra
 * "web_ui_only") and the debug settings (shown when the launch asked for them). Its result tells
 * in "credential_changed" whether the address, the user or the password changed.
 *
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Once any credential key changes it stays true, even if the value is set back.
	 */
	private boolean credentialChanged = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		if (getIntent().getBooleanExtra("web_ui_only", false)) {
			getPreferenceScreen().removePreference(findPreference("key_install_category"));
		}
		if (!ModelPersistance.isDisplayingDebugSettings()) {
			getPreferenceScreen().removePreference(findPreference("key_debug_category"));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in front; changes made while paused are not seen.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * Notes a change of the credentials; the storage and recording settings are applied at once.
	 */
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// An address, login or password change is only noted here; the caller acts on it through
		// the result.
		if ("key_address".equals(key) || "key_login".equals(key) || "key_password".equals(key)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			credentialChanged = true;
		} else if ("key_sdcard".equals(key)) { //$NON-NLS-1$
			// A missing value reads as false.
			FilePersistance.setSdCard(pref.getBoolean(key, false));
		} else if ("key_trace_recording".equals(key)) { //$NON-NLS-1$
			ActivityScheduler.setDisplayRecording(pref.getBoolean(key, false));
		}
	}

	@Override
	public void finish() {
		// Set in finish, so the back key, which finishes by default, also returns the flag.
		Intent data = new Intent();
		data.putExtra("credential_changed", credentialChanged); //$NON-NLS-1$
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The same MenuUtils handling as the agent's other screens, since this one extends
		// PreferenceActivity.
		return MenuUtils.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return MenuUtils.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items MenuUtils does not handle go to the platform.
		return MenuUtils.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}
}
