// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.utils;

/**
 * One page of a list reply.
 */
public class AbstractPageResponse<T> {
	/** Number of elements matching the query. */
	public int total_filtered;
	public T[] page;
}
