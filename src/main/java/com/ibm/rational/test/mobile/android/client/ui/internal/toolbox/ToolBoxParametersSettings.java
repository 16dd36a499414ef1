package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

/**
 * Request of the settings screen: changed credentials reconnect to the stored address.
 */
public class ToolBoxParametersSettings implements IToolBoxParameters {
}
