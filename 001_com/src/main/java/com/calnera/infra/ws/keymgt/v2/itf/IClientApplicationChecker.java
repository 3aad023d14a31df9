package com.calnera.infra.ws.keymgt.v2.itf;

import com.calnera.infra.ws.keymgt.v2.CredentialSet;

/**
 * Interface to be used to check client application access right to the XWS external interface.
 *
 */
public interface IClientApplicationChecker {
	/**
	 * Check the client access right to the Java WS.
	 * 
	 * @param clientApplicationId client application ID whose access right has to be checked
	 * @param cs HTTP basic authentication credential set
	 * @return <code>true</code> if the client application is granted access right, <code>false</code> otherwise.
	 * @throws Exception can be any error (technical or not) caused by the access right checking.
	 */
	public boolean checkClientIdentity (final String clientApplicationId, final CredentialSet cs) throws Exception;
}
