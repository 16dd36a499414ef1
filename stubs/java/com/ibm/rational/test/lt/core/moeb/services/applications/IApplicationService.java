// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.applications;

import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;

/**
 * The application service of the workbench.
 */
public interface IApplicationService {
	/** Arguments of the list action. */
	public static class GetApplicationListArgs {
		public String query;
		public OsType[] selectedOs;
	}
}
