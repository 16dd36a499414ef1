// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.buildchain;

/**
 * Progress of an application build.
 */
public class BuildProgress {
	/** Progress of the build in percent, 100 once built */
	public int progress;
}
