package com.ibm.rational.test.mobile.android.client.ui.internal.model;

import android.graphics.Bitmap;

import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;

/**
 * Base of everything the agent lists: applications and web applications.
 * A list row shows text line 0 as its title, then label line 0 followed by text line 1.
 * A detail screen shows, for each label it has, the detail text and highlight of the same line.
 */
public abstract class ModelElement {
	/**
	 * Both bitmaps are protected, so subclasses may set them directly. Only the icon has a public
	 * setter here.
	 */
	protected Bitmap icon;
	protected Bitmap overlay;

	public abstract String getUID();

	public abstract String getName();

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * @return the bitmap drawn over the icon to show a state, null when there is none
	 */
	public Bitmap getOverlay() {
		return overlay;
	}

	/**
	 * @return the activity showing the element's details, null when it has none
	 */
	public Class getDetailClass() {
		return null;
	}

	public String getListElemLineText(StatusBarActivity activity, int line) {
		// Any line other than 0, including a negative one, gives the empty string, so a subclass
		// without a second line shows nothing after its label.
		return (line == 0) ? getName() : ""; //$NON-NLS-1$
	}

	public String getListElemLineLabel(StatusBarActivity activity, int line) {
		return ""; //$NON-NLS-1$
	}

	public String getDetailLineText(StatusBarActivity activity, int line) {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Every line is unhighlighted by default. The enum belongs to ModelApplication.
	 */
	public ModelApplication.HighLightEnum getDetailLineHighlight(StatusBarActivity activity, int line) {
		return ModelApplication.HighLightEnum.NoHighlight;
	}
}
