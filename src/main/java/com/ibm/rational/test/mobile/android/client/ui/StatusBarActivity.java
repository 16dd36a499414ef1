/*
 * Base for the agent's screens. Subclasses call onCreate(Bundle, int) with their layout. That call
 * records the current activity and makes sure the scheduler exists. It builds the status bar, the
 * button bar and the inflated content, then calls populateButtons. onStart ends the model's modes;
 * onResume makes the status bar current, refreshes remoteModel and sets the buttons by connection
 * state. Login changes from the status bar do the same through onLoginChanged. Empty hooks let
 * subclasses add and enable buttons, give refresh parameters and react to the USB bridge. Every
 * activity result goes to the ActivityScheduler.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.services.client.moeb.remotemodel.RemoteModelAccessor;
import com.ibm.rational.test.mobile.android.client.ui.internal.MenuUtils;
import com.ibm.rational.test.mobile.android.client.ui.internal.ModelPersistance;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.FrameButton;
import com.ibm.rational.test.mobile.android.client.ui.internal.statusbar.StatusBar;
import com.ibm.rational.test.mobile.android.client.ui.internal.toolbox.ActivityScheduler;

/**
 * Base of the agent's screens: the status bar with the connection state on top, a bar of buttons
 * the screen populates, then the screen's own layout. It follows the login state, handles the
 * options menu and hands activity results to the ActivityScheduler.
 *
 */
public abstract class StatusBarActivity extends Activity {
	/** Activity in front, also the context that static helpers use */
	protected static StatusBarActivity currentActivity;
	/** Remote model of the status bar, refreshed when the login state changes */
	protected RemoteModelAccessor remoteModel;

	/**
	 * Start of generated view ids; static, so ids keep rising across screens, and findId skips any
	 * already in use.
	 */
	private static int lastId = 0x00100000;
	private StatusBar statusBar;
	private RelativeLayout topControlBar;
	/**
	 * A one-shot skip, consumed by the next focus gain.
	 */
	private boolean ignoreNextWindowFocusGain = false;

	/**
	 * @return the activity in front, null before the first screen is created
	 */
	public static Context getContext() {
		// Set in onCreate, onStart and onResume; this class never clears it.
		return currentActivity;
	}

	/**
	 * Not an override of Activity.onCreate(Bundle); subclasses call it from their own onCreate
	 * with their layout id.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		// the scheduler exists before any screen code asks it for an Activity (the launch's reset)
		ActivityScheduler.instance(this);
		MenuUtils.enableActionBar(this);
		statusBar = new StatusBar(this);
		remoteModel = statusBar.getRemoteModel();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(statusBar.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		topControlBar = new RelativeLayout(this);
		root.addView(topControlBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Inflated against root for its layout params but not attached; it is added next with
		// height 0 and weight 1, so it fills the space under the two bars.
		View content = getLayoutInflater().inflate(layoutId, root, false);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		// The bar gets an id from findId before any buttons are added.
		topControlBar.setId(findId());
		// Called last, once all views exist; subclass fields set before this call are usable in
		// the hook, those set after are not.
		populateButtons(topControlBar);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set again here, so returning to a screen makes it current again.
		currentActivity = this;
		// back in the agent: a recording, a run or an installer confirmation is over
		ModelPersistance.instance(this).endModes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		statusBar.setCurrent();
		// Taken again because the connection may have changed while the screen was away.
		remoteModel = statusBar.getRemoteModel();
		// Buttons are enabled only when the status bar reports CONNECTED.
		updateButtons(statusBar.getConnectionStatus() == StatusBar.CONNECTED);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The skip covers one focus gain only; later gains refresh the buttons again.
			if (ignoreNextWindowFocusGain) {
				ignoreNextWindowFocusGain = false;
			} else {
				updateButtons(statusBar.getConnectionStatus() == StatusBar.CONNECTED);
			}
		}
	}

	/**
	 * The next window focus gain (e.g. when a progress dialog is dismissed) does not refresh the buttons.
	 */
	public void ignoreNextWindowFocusGain() {
		ignoreNextWindowFocusGain = true;
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	public ModelPersistance getModelPersistance() {
		return ModelPersistance.instance(this);
	}

	/**
	 * Called by the status bar on the UI thread when the device logs in or out.
	 */
	public void onLoginChanged(boolean logged) {
		// The remote model is taken again before the buttons and the menu follow the new login
		// state.
		remoteModel = statusBar.getRemoteModel();
		updateButtons(logged);
		MenuUtils.refreshOptionsMenu(this);
	}

	/**
	 * Enables the screen's buttons according to the login state.
	 */
	protected void updateButtons(boolean logged) {
	}

	/**
	 * Adds the screen's buttons to the bar under the status bar.
	 */
	protected void populateButtons(RelativeLayout topControlBar) {
	}

	/**
	 * Adds one button per bitmap to the bar, side by side, each with its bitmap over its label.
	 * @return the buttons, in the order given
	 */
	protected FrameButton[] createButtons(RelativeLayout parent, int[] allBitmapId, int[] allLabelId, View.OnClickListener[] allListener) {
		// The three arrays are parallel: the labels and listeners need at least as many items as
		// the bitmaps, or the loop goes out of bounds.
		FrameButton[] allButton = new FrameButton[allBitmapId.length];
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		parent.addView(row, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < allBitmapId.length; i++) {
			LinearLayout content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.CENTER_HORIZONTAL);
			content.setPadding(5, 5, 5, 5);
			content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageView image = new ImageView(this);
			image.setImageResource(allBitmapId[i]);
			content.addView(image);
			TextView label = new TextView(this);
			label.setText(allLabelId[i]);
			label.setTextColor(Color.WHITE);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			content.addView(label);
			// The label text also serves as the content description for accessibility.
			content.setContentDescription(getString(allLabelId[i]));
			allButton[i] = new FrameButton(this, content, allListener[i], R.drawable.selectable_and_line);
			// Width 0 with weight 1 gives the buttons equal widths, e.g. two buttons take half the
			// bar each.
			row.addView(allButton[i].getFrame(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		return allButton;
	}

	/**
	 * Adds the view to the screen's content, as wide as the screen.
	 * @return the view
	 */
	protected <V extends View> V addContent(V view) {
		((RelativeLayout)findViewById(R.id.contentlayout)).addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	/**
	 * Adds to the list a row of the icon then the text; a click on the row calls the listener.
	 * @return the button of the row
	 */
	protected FrameButton addRow(LinearLayout list, int leftPadding, View icon, View text, View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The left padding sets the indent, e.g. 10 for application rows and 15 for test rows.
		row.setPadding(leftPadding, 10, 10, 10);
		row.addView(icon);
		text.setPadding(10, 0, 0, 0);
		row.addView(text);
		FrameButton button = new FrameButton(this, row, listener, R.drawable.selectable_and_line);
		list.addView(button.getFrame());
		return button;
	}

	/**
	 * @return a view id that no view of this activity uses
	 */
	public int findId() {
		// E.g. with lastId at 0x00100000 the first call returns 0x00100001, unless a view already
		// has that id, in which case it tries the next one.
		do {
			lastId++;
		} while (findViewById(lastId) != null);
		return lastId;
	}

	/**
	 * @return what the menu's refresh renews on this screen, null when the screen has no refresh
	 */
	public Object[] getRefreshParams() {
		return null;
	}

	/**
	 * Called before the menu's refresh asks the model to renew what this screen shows.
	 */
	public void prepareMenuRefresh() {
	}

	/**
	 * @return true when the first connection must wait for the USB bridge (the ADB command stream)
	 */
	public boolean shouldWaitForAdbBridge() {
		return false;
	}

	/**
	 * Called when the USB bridge awaited at startup is connected.
	 */
	public void onUSBAdbStartupConnectionSuccess() {
	}

	/**
	 * Called when the USB bridge awaited at startup did not connect in time.
	 */
	public void onUSBAdbStartupConnectionFailed() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creating the menu reuses the prepare logic, so both build the same menu.
		return MenuUtils.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return MenuUtils.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuUtils.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the platform's handling, every result of every screen goes to the scheduler.
		ActivityScheduler.instance(this).onActivityResult(requestCode, resultCode, data);
	}
}
