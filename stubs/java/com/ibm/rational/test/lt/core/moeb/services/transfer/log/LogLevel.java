// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.transfer.log;

/**
 * Level of a log message, from the least to the most severe.
 */
public enum LogLevel {
	Trace, Debug, Info, Warning, Error, Fatal
}
