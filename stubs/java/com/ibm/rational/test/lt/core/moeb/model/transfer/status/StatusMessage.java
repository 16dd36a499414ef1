// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.status;

/**
 * Status returned by the workbench services.
 */
public class StatusMessage {
	public StatusLevel level;
	/** Message code, e.g. DVS1001E. */
	public String code;
}
