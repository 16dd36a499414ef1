// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.testsuites;

/**
 * Summary of a test of an application.
 */
public class TestSuiteAbstract {
	public String uid;
	public String name;
}
