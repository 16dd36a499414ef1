/*
 * Lists the agent's log entries and lets the user clear them. showLog empties the list and
 * rebuilds it on each resume and after a clear, adding one row per entry. Each row shows the level
 * icon, then the date, the component and the message.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class drives the Log interface: the messages kept by the agent, newest first, each with the
 * icon of its level, its date and component; the clear button forgets them.
 *
 */
public class LogActivity extends StatusBarActivity {
	private LinearLayout listLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);
		// The list is empty until onResume first fills it.
		listLayout = addContent(new LinearLayout(this));
		listLayout.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showLog();
	}

	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		createButtons(topControlBar,
				new int[] { R.drawable.log_clear },
				new int[] { R.string.label_log_clear },
				new View.OnClickListener[] {
					new View.OnClickListener() {
						public void onClick(View v) {
							// The entries are cleared first, so the rebuild shows an empty list.
							LogFactory.instance(LogActivity.this).clearEntries();
							showLog();
						}
					},
				});
	}

	private void showLog() {
		// Full rebuild, so entries added while away appear.
		listLayout.removeAllViews();
		LogUtils utils = LogUtils.instance(this);
		// Date and time use the device's default locale format.
		DateFormat format = DateFormat.getDateTimeInstance();
		for (RMOTLog.Entry entry : LogFactory.instance(this).getEntries()) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(10, 5, 10, 5);
			ImageView icon = new ImageView(this);
			icon.setImageBitmap(utils.getLevelBitmap(entry.level));
			row.addView(icon);
			TextView text = new TextView(this);
			text.setPadding(10, 0, 0, 0);
			// entry.date is read as milliseconds since the epoch, as Date(long) expects.
			text.setText(format.format(new Date(entry.date)) + " " + entry.component + "\n" + entry.message); //$NON-NLS-1$ //$NON-NLS-2$
			row.addView(text);
			// Each row goes to the top, so the last entry returned is shown first.
			listLayout.addView(row, 0);
		}
	}
}
