// Stand-in for the QR code scanner app's capture screen, a camera app no registry serves in a form Maven can use.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The QR code scanner. There is no camera here: it finishes at once, cancelled. A try or test plays
 * the scanner by handing back a result with the SCAN_RESULT extra.
 */
public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
