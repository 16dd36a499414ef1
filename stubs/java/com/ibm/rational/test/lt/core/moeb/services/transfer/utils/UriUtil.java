// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.transfer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URI helpers.
 */
public class UriUtil {
	/** URL encoding of a value in UTF-8. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
