/*
 * Base detail screen: it reads the model index from the intent and builds two stacked layouts, one
 * for the header and detail lines and one for the test rows. showDetails rebuilds both from the
 * model on create, on resume and on each model change. The change listener is registered in
 * onResume and removed in onPause. Resume and login also ask the model for the application's
 * tests. Subclasses supply the detail labels and the default action; label i is shown with the
 * element's detail text i. A test row click builds a DeviceLaunchConfiguration from the
 * application UID and the test UID.
 */
package com.ibm.rational.test.mobile.android.client.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibm.rational.test.lt.core.moeb.model.transfer.testscript.DeviceLaunchConfiguration;
import com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites.TestSuiteAbstract;
import com.ibm.rational.test.mobile.android.client.ui.internal.Utils;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelApplication;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelElement;
import com.ibm.rational.test.mobile.android.client.ui.internal.model.ModelWepApp;

/**
 * Base of the detail screens of an application: its icon and name (a click runs the default
 * action), its detail lines, and the list of its tests, a test being played back on click.
 * The screen is started with the model index of the application in the extra "model_element_id".
 *
 */
public abstract class DetailsWithTestListActivity extends StatusBarActivity {
	/** model index of the application shown */
	protected int modelIdx = -1;

	/**
	 * Holds the header row and the detail lines; emptied on each showDetails.
	 */
	private LinearLayout detailsLayout;
	/**
	 * Holds one row per test; emptied on each showDetails.
	 */
	private LinearLayout testsLayout;
	/**
	 * A field, so the instance added in onResume is the one removed in onPause.
	 */
	private Runnable modelListener = new Runnable() {
		public void run() {
			showDetails();
		}
	};

	/**
	 * @return the element of the given UID
	 */
	protected ModelElement getModelElement(String UID) {
		return getModelPersistance().getModelDetail(UID);
	}

	/**
	 * Runs the element's default action (e.g. launching the installed application).
	 */
	protected abstract void defaultAction();

	/**
	 * @return the labels of the detail lines, line i showing the element's detail text i
	 */
	protected abstract int[] getDetailsLabels();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before the base setup, which calls the populateButtons hook, so the index is
		// already known there; -1 when the extra is missing.
		modelIdx = getIntent().getIntExtra("model_element_id", -1);
		super.onCreate(savedInstanceState, R.layout.main);
		LinearLayout column = addContent(new LinearLayout(this));
		column.setOrientation(LinearLayout.VERTICAL);
		detailsLayout = new LinearLayout(this);
		detailsLayout.setOrientation(LinearLayout.VERTICAL);
		column.addView(detailsLayout);
		testsLayout = new LinearLayout(this);
		testsLayout.setOrientation(LinearLayout.VERTICAL);
		column.addView(testsLayout);
		showDetails();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getModelPersistance().addModelListener(modelListener);
		// The redraw just below shows the tests the model holds now; the listener redraws on later
		// changes.
		getModelPersistance().requestTests(getUID());
		showDetails();
	}

	@Override
	protected void onPause() {
		getModelPersistance().removeModelListener(modelListener);
		super.onPause();
	}

	@Override
	public void onLoginChanged(boolean logged) {
		super.onLoginChanged(logged);
		if (logged) getModelPersistance().requestTests(getUID());
	}

	/**
	 * @return the UID of the application shown, null when the model index is unknown
	 */
	protected String getUID() {
		// Two lookups: index to element to UID; an unknown index or -1 gives null.
		ModelElement element = getModelPersistance().getModelDetail(modelIdx);
		return (element == null) ? null : element.getUID();
	}

	protected ModelElement getModelElement() {
		String uid = getUID();
		// The UID is looked up again, so the element comes from the UID lookup, not from the
		// index.
		return (uid == null) ? null : getModelElement(uid);
	}

	@Override
	public Object[] getRefreshParams() {
		// The menu refresh renews this application's data; a null UID is passed as is.
		return new Object[] { getUID() };
	}

	/**
	 * Shows the element's header and detail lines and its tests.
	 */
	private void showDetails() {
		ModelElement element = getModelElement();
		detailsLayout.removeAllViews();
		testsLayout.removeAllViews();
		// An unknown element leaves both layouts empty.
		if (element == null) return;

		ImageView icon = new ImageView(this);
		// Without an icon the empty bitmap keeps the row's layout.
		icon.setImageBitmap(element.getIcon() != null ? element.getIcon() : Utils.instance().getEmptyBmp());
		TextView name = new TextView(this);
		name.setText(element.getName());
		name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		name.setTextSize(20);
		addRow(detailsLayout, 10, icon, name, new View.OnClickListener() {
			public void onClick(View v) {
				defaultAction();
			}
		});

		// The number of labels sets the number of detail lines.
		int[] allLabel = getDetailsLabels();
		for (int i = 0; i < allLabel.length; i++) {
			TextView line = new TextView(this);
			line.setPadding(15, 5, 10, 5);
			line.setText(getString(allLabel[i]) + " : " + element.getDetailLineText(this, i)); //$NON-NLS-1$
			ModelApplication.HighLightEnum highlight = element.getDetailLineHighlight(this, i);
			// Error lines show in red and Highlight lines in yellow; others keep the default
			// color.
			if (highlight == ModelApplication.HighLightEnum.Error) {
				line.setTextColor(Color.RED);
			} else if (highlight == ModelApplication.HighLightEnum.Highlight) {
				line.setTextColor(Color.YELLOW);
			}
			detailsLayout.addView(line);
		}

		for (final TestSuiteAbstract test : getModelPersistance().getTests(element.getUID())) {
			ImageView testIcon = new ImageView(this);
			testIcon.setImageBitmap(Utils.instance().getBmpTest());
			TextView testName = new TextView(this);
			// A test without a name shows its UID.
			testName.setText(test.name != null ? test.name : test.uid);
			addRow(testsLayout, 15, testIcon, testName, new View.OnClickListener() {
				public void onClick(View v) {
					playTest(test);
				}
			});
		}
	}

	/**
	 * Plays the test back: the playback-ready application and the test package are installed,
	 * then the application is launched with the test.
	 */
	private void playTest(TestSuiteAbstract test) {
		DeviceLaunchConfiguration launchConf = new DeviceLaunchConfiguration(getUID(), test.uid);
		// Marks the launch as a web UI one when the element is a ModelWepApp.
		launchConf.isWebUiApp = getModelElement() instanceof ModelWepApp;
		getModelPersistance().playTest(launchConf);
	}
}
