// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.applications;

/**
 * A web application, reached at protocol + address + optional context path.
 */
public class WebUiApp extends ApplicationDetails {
	public String protocol;
	public String address;
	public String appContext;
}
