/*
 * Shows a screen built in code, with a version-mismatch message above an OK button; pressing the
 * button finishes the activity.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class drives the Update interface, opened when the workbench's services version does not
 * match the agent's: it tells the user to update the agent.
 *
 */
public class UpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_update_title);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes raw pixels, not density-independent units, so this margin looks smaller
		// on denser screens.
		column.setPadding(15, 15, 15, 15);
		TextView text = new TextView(this);
		text.setText(R.string.ANDR0001E_CLIENT_VERSION_MISMATCH);
		column.addView(text);
		Button ok = new Button(this);
		ok.setText(R.string.label_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		column.addView(ok);
		setContentView(column);
	}
}
