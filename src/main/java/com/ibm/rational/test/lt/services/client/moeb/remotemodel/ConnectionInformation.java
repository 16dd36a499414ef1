/*
 * Holds the server URL, user id and password for a connection, trimmed when constructed, and
 * checks whether the URL is parseable and has an explicit port. Equality and hashing depend on
 * that check. Valid instances compare by all three strings. Invalid ones fall back to the identity
 * hash and are never equal to any object.
 */
package com.ibm.rational.test.lt.services.client.moeb.remotemodel;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;

public class ConnectionInformation implements Cloneable {
	
	private String serverUrl;
	private String userId;
	private String password;
	
	/**
	 * Each argument must be non-null, because trim is called on it. Surrounding whitespace is
	 * dropped, so " a " and "a" produce equal instances.
	 */
	public ConnectionInformation(String serverUrl, String userId, String password) {
		this.serverUrl = serverUrl.trim();
		this.userId = userId.trim();
		this.password = password.trim();
	}
	
	@Override
	public int hashCode() {
		if (isValid()) {
			// Summing the three string hashes stays consistent with equals, which compares the
			// same three fields.
			return serverUrl.hashCode()+userId.hashCode()+password.hashCode();
		} else {
			return super.hashCode();
		}		
	}	
	
	@Override
	public boolean equals(Object obj) {
		if (isValid() 
				&& obj instanceof ConnectionInformation
				&& ((ConnectionInformation)obj).isValid()) {
			return 			
					 serverUrl.equals(((ConnectionInformation)obj).serverUrl) 
					 && userId.equals(((ConnectionInformation)obj).userId) 
					 && password.equals(((ConnectionInformation)obj).password);
		} else {
			return false;
		}		
	}
	
	public boolean isValid() {
		if (serverUrl == null || serverUrl.length() == 0) {
			return false;
		} else {
			// now check if the serverUrl is parseable as URL with 
			// protocol, host, port etc.
			return isValidAddress(serverUrl);
		}
	}
	public static boolean isValidAddress(String address) {
		
		boolean valid = false;
		if (address == null || address.length() == 0) {
			valid = true; // empty is allowed!
		} else {		
			try {
				// used to check, if the serverURL fits the required format:
				URI addrURI = new URI(address);
				if (addrURI.getPort() != -1) { // we need an explicit given port
					new HttpHost(addrURI.getHost(), addrURI.getPort(), addrURI.getScheme());
					valid = true;
				}
			} catch (final URISyntaxException e) {
				valid = false;
			} catch (final Throwable t) { }
		}
		
		return valid;
	}

	String getServerUrl() {
		return serverUrl;
	}

	String getUserId() {
		return userId;
	}

	String getPassword() {
		return password;
	}
	
	@Override
	public Object clone() {
		// Builds a new instance from the already-trimmed fields, so the copy equals the source
		// whenever the source is valid.
		return new ConnectionInformation(serverUrl, userId, password);
	}
	
	@Override
	public String toString() {
		// Only the URL is printed; the user id and password are left out.
		return ConnectionInformation.class + " serverUrl="+getServerUrl();
	}
	
}
