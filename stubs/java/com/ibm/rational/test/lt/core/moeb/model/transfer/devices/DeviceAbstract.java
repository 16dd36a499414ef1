// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.devices;

import com.ibm.rational.test.lt.core.moeb.model.transfer.utils.OsType;

/**
 * Summary of a device registered in the workbench.
 */
public class DeviceAbstract {
	/** State of a device as the workbench sees it. */
	public static enum State { Connected, Ready, Running, Recording, WaitingConfirmation, Disconnected };

	public String uid;
	public OsType type;
	public String description;
	public State state;
}
