package com.calnera.infra.ws.keymgt.v2.itf;

import java.util.List;

/**
 * Main data structure which encapsulates client information which has been 
 * transmitted through the HTTP header.
 *
 */
public interface IClientInfo {
	/**
	 * The client application ID which is the key to accessing the registered client information.
	 * 
	 * @return a String that applicatively holds the client application ID value.
	 */
	public String getClientApplicationID();

	/**
	 * The signature created from content of client custom HTTP header.
	 * 
	 * @return a String that applicatively holds the client signature value.
	 */
	public String getSignature ();
	/**
	 * The timestamp value that has been used to generate the signature.
	 * 
	 * @return a long timestamp value.
	 */
	public long getTimestamp ();
	/**
	 * The credentials transmitted by the client.
	 * 
	 * @return a List of the client credentials.
	 */
	public List getCredentials();
	
	/**
	 * Presence flags for the optional header values. getTimestamp returns a primitive long, so
	 * hasTimestamp is the only way to tell a missing timestamp from a real one.
	 */
	public boolean hasSignature();
	public boolean hasTimestamp();
	public boolean hasCredentials();
}
