// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services;

import java.io.File;
import java.io.InputStream;

/**
 * A downloaded file: either kept in a file or left in a stream.
 */
public class FileDownload {
	public File file;
	public InputStream inputStream;
	public String mimeType;
}
