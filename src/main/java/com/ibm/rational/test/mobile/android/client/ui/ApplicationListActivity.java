/*
 * Shows the model's elements as rows in a vertical layout, rebuilt from scratch each time the
 * model calls the listener. The listener is registered only between onResume and onPause, and each
 * resume or new login asks the model for a refresh. Each row opens a detail screen chosen by the
 * element and given its model index. Subclasses change what is listed by overriding getElements.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibm.rational.test.mobile.android.client.ui.internal.Utils;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelDetail;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelElement;

/**
 * This class drives the list of the workbench's native applications: each row shows the icon with
 * the overlay of its state, the name and the version; a click opens the application's details.
 * Its static getContext (the activity in front) is the one of StatusBarActivity.
 *
 */
public class ApplicationListActivity extends StatusBarActivity {
	private LinearLayout listLayout;
	/**
	 * Kept in a field so the same instance can be removed in onPause.
	 */
	private Runnable modelListener = new Runnable() {
		public void run() {
			showList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass is given the main layout, and the list layout is added as its content.
		super.onCreate(savedInstanceState, R.layout.main);
		listLayout = addContent(new LinearLayout(this));
		listLayout.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getModelPersistance().addModelListener(modelListener);
		// showList draws what the model holds now; the listener added above redraws when the model
		// changes.
		getModelPersistance().requestRefresh();
		showList();
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause, so the model no longer redraws a screen that is not in
		// front.
		getModelPersistance().removeModelListener(modelListener);
		super.onPause();
	}

	@Override
	public void onLoginChanged(boolean logged) {
		super.onLoginChanged(logged);
		// A new session asks for fresh data; a logout triggers nothing here beyond the superclass.
		if (logged) getModelPersistance().requestRefresh();
	}

	/**
	 * The refresh renews the list only, no test list.
	 */
	@Override
	public Object[] getRefreshParams() {
		// An empty array, so no extra parameters go with the refresh.
		return new Object[0];
	}

	/**
	 * @return the elements listed
	 */
	protected ModelDetail[] getElements() {
		return getModelPersistance().getApplications();
	}

	/**
	 * Shows one row per element: icon, name, then its label and text of line 1.
	 */
	private void showList() {
		// All rows are removed first, so repeated calls do not pile up rows.
		listLayout.removeAllViews();
		for (final ModelDetail element : getElements()) {
			ImageView icon = new ImageView(this);
			icon.setImageBitmap(getListIcon(element));
			LinearLayout texts = new LinearLayout(this);
			texts.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(this);
			title.setText(element.getListElemLineText(this, 0));
			title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			title.setTextSize(18);
			texts.addView(title);
			TextView line = new TextView(this);
			line.setText(element.getListElemLineLabel(this, 0) + " " + element.getListElemLineText(this, 1)); //$NON-NLS-1$
			texts.addView(line);
			// Each row's listener holds its own element, so a click opens that element.
			addRow(listLayout, 10, icon, texts, new View.OnClickListener() {
				public void onClick(View v) {
					openDetails(element);
				}
			});
		}
	}

	/**
	 * @return the element's icon (the empty one when it has none) with its overlay drawn over it
	 */
	private Bitmap getListIcon(ModelElement element) {
		// An element without an icon gets the shared empty bitmap, passed through resizeIcon.
		Bitmap icon = (element.getIcon() != null) ? element.getIcon() : Utils.instance().resizeIcon(Utils.instance().getEmptyBmp());
		Bitmap overlay = element.getOverlay();
		if (overlay == null) return icon;
		// Drawn on a mutable ARGB_8888 copy so the element's own bitmap stays unchanged; the
		// overlay is scaled to cover the whole icon.
		Bitmap ret = icon.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(ret).drawBitmap(overlay, null, new Rect(0, 0, ret.getWidth(), ret.getHeight()), null);
		return ret;
	}

	/**
	 * Opens the detail screen of the element with its model index.
	 */
	private void openDetails(ModelElement element) {
		Intent intent = new Intent(getApplicationContext(), element.getDetailClass());
		// The detail screen gets the model index of the element's uid under model_element_id, not
		// the element itself.
		intent.putExtra("model_element_id", getModelPersistance().getModelIndex(element.getUID()));
		startActivity(intent);
	}
}
