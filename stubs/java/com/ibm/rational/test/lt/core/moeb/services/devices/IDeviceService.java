// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.devices;

/**
 * The device service of the workbench.
 */
public interface IDeviceService {
	/** Arguments of the list action. */
	public static class GetDeviceListArgs {
		public String query;
	}
}
