// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain;

/**
 * Reply to an application upload or web application creation.
 */
public class ApplicationUploadResult {
	/** UID of the application created, also the id of its build */
	public String uid;
}
