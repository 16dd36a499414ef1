package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

/**
 * Request of the passive mode screen: its end leaves the passive mode.
 */
public class ToolBoxParametersPassive implements IToolBoxParameters {
}
