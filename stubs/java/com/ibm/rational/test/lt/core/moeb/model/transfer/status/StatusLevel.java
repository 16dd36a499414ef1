// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.status;

/**
 * Level of a status message.
 */
public enum StatusLevel {
	Error
}
