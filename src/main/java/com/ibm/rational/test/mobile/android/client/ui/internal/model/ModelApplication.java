/*
 * Wraps an application abstract received from the workbench and presents its fields for display.
 * Missing texts come back as "", so screens need no null checks. ModelDetail builds on it with the
 * application's details and local status.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.model;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.ApplicationAbstract;

import java.text.DateFormat;
import java.util.Date;

/**
 * An application of the workbench, as its abstract describes it.
 */
public class ModelApplication extends ModelElement {

	/**
	 * How a detail line is shown: plainly, highlighted (work in progress) or as an error.
	 */
	public enum HighLightEnum { NoHighlight, Highlight, Error }

	/**
	 * Protected and not final, because ModelDetail replaces it when the details are refreshed.
	 */
	protected ApplicationAbstract application;

	public ModelApplication(ApplicationAbstract application) {
		this.application = application;
	}

	@Override
	public String getUID() {
		// Unlike the text getters below, the uid is returned as is, null included.
		return application.uid;
	}

	@Override
	public String getName() {
		return (application.name == null) ? "" : application.name; //$NON-NLS-1$
	}

	public String getVersion() {
		return (application.version == null) ? "" : application.version; //$NON-NLS-1$
	}

	public String getDescription() {
		return (application.description == null) ? "" : application.description; //$NON-NLS-1$
	}

	/**
	 * @return the upload date in the device's format, "" when unknown
	 */
	public String getUploadDate() {
		// An upload date of 0 means unknown. Other values are milliseconds since the epoch,
		// formatted with the default locale.
		return (application.uploadDate == 0) ? "" : DateFormat.getDateTimeInstance().format(new Date(application.uploadDate)); //$NON-NLS-1$
	}

	public ApplicationAbstract.Status getStatus() {
		return application.status;
	}

	/**
	 * @return true when the workbench could not prepare the application
	 */
	public boolean isInError() {
		return getStatus() == ApplicationAbstract.Status.Error;
	}
}
