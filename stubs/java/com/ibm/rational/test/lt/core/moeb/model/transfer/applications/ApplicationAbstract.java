// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.applications;

/**
 * Summary of an application known by the workbench.
 */
public class ApplicationAbstract {
	/** Build state of an application. */
	public static enum Status { Available, Error };

	public String uid;
	public String name;
	public String version;
	public String description;
	/** Upload time in milliseconds. */
	public long uploadDate;
	public Status status;
}
