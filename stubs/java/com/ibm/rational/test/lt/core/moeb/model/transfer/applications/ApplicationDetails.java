// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.applications;

/**
 * Full description of an application.
 */
public class ApplicationDetails extends ApplicationAbstract {
	/** True when the details were read from the device's own storage. */
	public boolean userData;
	/** Package name of the application (the test package adds ".test"). */
	public String packageName;
}
