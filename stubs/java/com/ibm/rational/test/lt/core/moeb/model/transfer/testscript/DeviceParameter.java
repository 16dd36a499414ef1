// Stand-in for the workbench's shared transfer model from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.model.transfer.testscript;

/**
 * A parameter of a played back action.
 */
public class DeviceParameter {
	/** Kind of value the parameter holds. */
	public static enum TypeParam { TUIObject };

	/** A user interface object named by a parameter. */
	public static class UIObject {
		public String identifier;
		public String type;
	}

	public String name;
	public TypeParam type;
	public String value;
	/** Set for TUIObject parameters. */
	public UIObject object;
}
