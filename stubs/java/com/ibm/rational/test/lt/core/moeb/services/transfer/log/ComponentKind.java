// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.transfer.log;

/**
 * Component a log message comes from.
 */
public enum ComponentKind {
	Core, Server, ADB, Other
}
