// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.utils;

/**
 * Reply to a device registration.
 */
public class RegisterResponse {
	/** Version of the workbench services. */
	public int servicesVersion;
}
