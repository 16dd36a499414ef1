// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services;

import java.io.File;

/**
 * A file to upload, with its mime type.
 */
public class FileUpload {
	public File file;
	public String mimeType;
}
