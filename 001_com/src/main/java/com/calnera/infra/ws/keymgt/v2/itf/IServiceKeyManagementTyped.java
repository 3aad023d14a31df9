package com.calnera.infra.ws.keymgt.v2.itf;

import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.holders.ServiceKeyHolder;
import com.calnera.jsystem.ws.ErrorType;

import matrix.db.Context;

/**
 * The Interface IServiceKeyManagementTyped.
 *
 */
public interface IServiceKeyManagementTyped {

	/**
	 * Generate service key simple.
	 *
	 * @param language_ext the language_ext
	 * @param key the key
	 * @throws ErrorType */
	public void generateServiceKeySimple( String language_ext, ServiceKeyHolder key )	throws ErrorType;

	/**
	 * Generate service key.
	 *
	 * @param cs the cs
	 * @param key the key
	 * @throws ErrorType */
	public void generateServiceKey( CredentialSet cs, ServiceKeyHolder key ) throws ErrorType;

	/**
	 * Removes the service key.
	 *
	 * @param cs the cs
	 * @param context the context
	 * @throws ErrorType */
	public void removeServiceKey( CredentialSet cs, Context context )	throws ErrorType;

}
