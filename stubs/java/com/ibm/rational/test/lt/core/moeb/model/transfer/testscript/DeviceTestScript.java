// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.testscript;

/**
 * A test script sent to a device to be played back.
 */
public class DeviceTestScript {
}
