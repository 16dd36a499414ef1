package com.ibm.rational.test.lt.services.client.moeb;

/**
 * Told of the progress of a file written into the pending folder of a client.
 */
public interface IMoebDownloadProgress {
	/**
	 * @param fileName name of the file the workbench sends
	 * @param percent part of the file received, 0 to 100, each value told once
	 */
	void transferred(String fileName, int percent);
}
