// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.reports;

/**
 * Report of a test run.
 */
public class TestReport {
}
