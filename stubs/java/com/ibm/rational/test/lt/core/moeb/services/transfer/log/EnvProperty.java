// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.transfer.log;

/**
 * A property of the workbench environment.
 */
public class EnvProperty {
	public String name;
	public String value;
}
