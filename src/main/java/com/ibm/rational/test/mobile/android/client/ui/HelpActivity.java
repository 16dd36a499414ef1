/*
 * Shows the help page of the topic passed in the intent. On create and on each login,
 * requestHelpPage shows the offline text when there is no topic or no login. Otherwise it shows a
 * wait text, registers a one-shot help observer and asks the workbench for the topic's Android
 * page. The observer switches to the UI thread to show the received address and load it in the web
 * view.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;

/**
 * This class drives the Help interface: it asks the workbench for the address of the help page of
 * the topic given in the extra "help_topic" (the calling screen's name) and shows that page.
 *
 */
public class HelpActivity extends StatusBarActivity {
	private String topic;
	private TextView text;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.main);
		// A missing extra leaves topic null, which keeps the offline text.
		topic = getIntent().getStringExtra("help_topic");
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		((RelativeLayout)findViewById(R.id.contentlayout)).addView(column, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		text = new TextView(this);
		text.setPadding(15, 10, 10, 10);
		column.addView(text);
		webView = new WebView(this);
		column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		requestHelpPage();
	}

	@Override
	public void onLoginChanged(boolean logged) {
		super.onLoginChanged(logged);
		if (logged) requestHelpPage();
	}

	/**
	 * Asks the address of the topic's page when logged in; it is loaded when received.
	 */
	private void requestHelpPage() {
		if (topic == null || remoteModel == null || !remoteModel.isLoggedIn()) {
			text.setText(R.string.label_help_offline);
			return;
		}
		text.setText(R.string.label_please_wait);
		// Registered before the request; each login adds a new one-shot observer for its own
		// answer.
		RemoteModelAccessor.getHelpObservable().addOneShotObserver(new ObservableData.Observer<String>() {
			public void update(ObservableData<String> observable, final String address, Object[] keys) {
				// The views are touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						text.setText(address);
						webView.loadUrl(address);
					}
				});
			}
		});
		remoteModel.requestHelpPage(topic, OsType.Android);
	}
}
