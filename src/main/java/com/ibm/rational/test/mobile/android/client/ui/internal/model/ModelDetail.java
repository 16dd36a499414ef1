/*
 * Holds the details of one workbench application together with the local status read from the
 * device. From both it derives the overlay icon of the application's list entry. Every change of
 * details or local status goes through setLocalStatus, so the overlay is recomputed each time. The
 * detail screen reads rows 0 to 4 through getDetailLineText, and their highlighting through
 * getDetailLineHighlight.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.model;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationAbstract;
import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationDetails;
import com.ibm.rational.test.mobile.android.client.ui.AppDetailsActivity;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants;
import com.ibm.rational.test.mobile.android.client.ui.internal.Utils;

/**
 * An application of the workbench with its details and what the device holds of it.
 */
public class ModelDetail extends ModelApplication {
	/**
	 * Stays NOT_INSTALLED until OSUtils.fillLocalStatus or another caller sets the real status.
	 */
	private Constants.LocalStatus localStatus = Constants.LocalStatus.NOT_INSTALLED;

	public ModelDetail(ApplicationDetails details) {
		super(details);
		// Computes the first overlay from the initial status, which the field initializer has
		// already set.
		setLocalStatus(localStatus);
	}

	public ApplicationDetails getApplicationDetails() {
		return (ApplicationDetails)application;
	}

	/**
	 * Replaces the details, e.g. after a refresh; the local status is kept.
	 */
	public void setApplicationDetails(ApplicationDetails details) {
		application = details;
		// The server state may have changed, so the overlay is recomputed with the current local
		// status.
		setLocalStatus(localStatus);
	}

	public Constants.LocalStatus getLocalStatus() {
		return localStatus;
	}

	/**
	 * Sets the local status and the overlay that shows it (or shows the server state).
	 */
	public void setLocalStatus(Constants.LocalStatus localStatus) {
		this.localStatus = localStatus;
		// The server state wins over the local one: an error, or any state other than Available
		// (null included), hides the record and playback overlays. Example: Available with
		// PLAYBACK shows the playback overlay, while Available with ORIGINAL shows none.
		if (isInError()) {
			overlay = Utils.instance().getBmpOvlError();
		} else if (getStatus() != ApplicationAbstract.Status.Available) {
			overlay = Utils.instance().getBmpOvlBuilding();
		} else if (localStatus == Constants.LocalStatus.RECORD) {
			overlay = Utils.instance().getBmpOvlRecord();
		} else if (localStatus == Constants.LocalStatus.PLAYBACK) {
			overlay = Utils.instance().getBmpOvlPlayback();
		} else {
			overlay = null;
		}
	}

	@Override
	public Class getDetailClass() {
		return AppDetailsActivity.class;
	}

	@Override
	public String getListElemLineText(StatusBarActivity activity, int line) {
		return (line == 1) ? getVersion() : super.getListElemLineText(activity, line);
	}

	@Override
	public String getListElemLineLabel(StatusBarActivity activity, int line) {
		return (line == 0) ? activity.getString(R.string.label_app_version) : super.getListElemLineLabel(activity, line);
	}

	/**
	 * Detail rows: 0 version, 1 upload date, 2 local status, 3 server status, 4 description.
	 */
	@Override
	public String getDetailLineText(StatusBarActivity activity, int line) {
		switch (line) {
		case 0:
			return getVersion();
		case 1:
			return getUploadDate();
		case 2:
			return getLocalStatusLabel(activity);
		case 3:
			// A missing server status shows as an empty row.
			return (getStatus() == null) ? "" : getStatus().name(); //$NON-NLS-1$
		case 4:
			return getDescription();
		default:
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	public ModelApplication.HighLightEnum getDetailLineHighlight(StatusBarActivity activity, int line) {
		// Only the server status row is highlighted: as an error when the application is in error,
		// and as work in progress while it is not Available.
		if (line == 3) {
			if (isInError()) return HighLightEnum.Error;
			if (getStatus() != ApplicationAbstract.Status.Available) return HighLightEnum.Highlight;
		}
		return HighLightEnum.NoHighlight;
	}

	private String getLocalStatusLabel(StatusBarActivity activity) {
		switch (localStatus) {
		case ORIGINAL:
			return activity.getString(R.string.label_local_original);
		case RECORD:
			return activity.getString(R.string.label_local_record);
		case PLAYBACK:
			return activity.getString(R.string.label_local_playback);
		default:
			// NOT_INSTALLED and any other status share the not-installed label.
			return activity.getString(R.string.label_local_not_installed);
		}
	}
}
