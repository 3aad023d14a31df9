package com.calnera.infra.ws.keymgt.v2.itf;

import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;

import matrix.db.Context;

/**
 * The Interface IServiceKeyChecker.
 *
 */
public interface IServiceKeyChecker {

	
	/**
	 * Gets the context from credential set.
	 *
	 * @param cs the cs
	 * @return the context from credential set
	 * @throws ServiceKeyException the service key exception
	 */
	public Context getContextFromCredentialSet(CredentialSet cs)throws ServiceKeyException;

	/**
	 * Gets the authenticated user.
	 *
	 * @param cs the cs
	 * @return the authenticated user
	 * @throws ServiceKeyException the service key exception
	 */
	public String getAuthenticatedUser(CredentialSet cs) throws ServiceKeyException;

	/**
	 * Gets the authenticated user.
	 *
	 * @param key the key
	 * @return the authenticated user
	 * @throws ServiceKeyException the service key exception
	 */
	public String getAuthenticatedUser(ServiceKey key) throws ServiceKeyException;
}
