/*
 * Reuses the application list screen with the model's web applications and one add button. The
 * button opens a dialog that asks for an address. On OK, a one-shot observer is put on the
 * put-file observable and the remote model is asked to create the web application. The observer's
 * first update then asks the model for a refresh.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ibm.rational.test.lt.services.client.moeb.remotemodel.ObservableData;
import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;

/**
 * This class drives the list of the workbench's web applications and the creation of a new one
 * from its address; a click opens the web application's details.
 *
 */
public class AppWebListActivity extends ApplicationListActivity {
	private FrameButton addButton;

	@Override
	protected ModelDetail[] getElements() {
		// Overrides the list source of ApplicationListActivity, so showList draws web applications
		// instead of native ones.
		return getModelPersistance().getWebApps();
	}

	@Override
	protected void populateButtons(RelativeLayout topControlBar) {
		// Icons, labels and listeners are parallel arrays with one entry for the single add
		// button, whose result is kept from index 0.
		addButton = createButtons(topControlBar,
				new int[] { R.drawable.app_add },
				new int[] { R.string.label_web_add },
				new View.OnClickListener[] {
					new View.OnClickListener() {
						public void onClick(View v) {
							AppWebListActivity.this.askUrl();
						}
					},
				})[0];
	}

	@Override
	protected void updateButtons(boolean logged) {
		// Creating a web application needs a session, so the button is enabled only while logged
		// in.
		addButton.enableDisableButtonOnConditon(logged);
	}

	/**
	 * Asks the address of the new web application.
	 */
	private void askUrl() {
		final EditText input = new EditText(this);
		// The URI variation asks for a keyboard suited to addresses.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		input.setHint(R.string.label_web_add_hint);
		new AlertDialog.Builder(this)
		.setTitle(R.string.label_web_add_title)
		.setView(input)
		.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Surrounding spaces are trimmed, so an address of only spaces becomes empty and
				// createWebApp ignores it.
				createWebApp(input.getText().toString().trim());
			}
		})
		.setNegativeButton(R.string.label_cancel, null)
		.show();
	}

	/**
	 * Creates the web application on the workbench, then refreshes the list.
	 */
	private void createWebApp(String url) {
		// Nothing is sent for an empty address, without a remote model, or without a session.
		if (url.length() == 0 || remoteModel == null || !remoteModel.isLoggedIn()) return;
		// Added before the request so an early reply cannot be missed. Being one-shot, it
		// refreshes once, on the next data set on that shared observable, whichever request set
		// it.
		RemoteModelAccessor.getPutFileObservable().addOneShotObserver(new ObservableData.Observer<String>() {
			public void update(ObservableData<String> observable, String data, Object[] keys) {
				getModelPersistance().requestRefresh();
			}
		});
		remoteModel.createWebApp(url);
	}
}
