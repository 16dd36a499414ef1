package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

/**
 * Request of a QR code scan: the scanned text is the server address.
 */
public class ToolBoxParametersQRCode implements IToolBoxParameters {
}
