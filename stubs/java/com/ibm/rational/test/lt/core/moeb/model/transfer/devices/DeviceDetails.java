// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.devices;

/**
 * Full description of a device, sent when it registers.
 */
public class DeviceDetails extends DeviceAbstract {
	public String model;
	public int apilevel;
	public int clientVersion;
	public int width;
	public int height;
	public String locale;
	public boolean isSimulator;
	public boolean isLandscape;
	public boolean hasGPS;
	public boolean hasPhone;
	public boolean hasBluetooth;
	public boolean silentInstall;
	public boolean hasRearCamera;
	/** Device time of the last update, in milliseconds. */
	public long lastTimestamp;
	/** Device properties, "title||" then "name=value|" entries. */
	public String properties;
}
