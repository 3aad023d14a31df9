package com.calnera.infra.ws.keymgt.v2.itf;

import com.lanvebex.jsystem.ws.FaultException;
import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.holders.ServiceKeyHolder;
import com.calnera.jsystem.ws.ErrorType;

/**
 * The Interface IServiceKeyManagement_.
 *
 */
public interface IServiceKeyManagement_ {

	/**
	 * Generate service key simple.
	 *
	 * @param language_ext the language_ext
	 * @param key the generated key
	 * @throws ErrorType 
	 * @throws FaultException 
	 */
	public void generateServiceKeySimple(String language_ext, ServiceKeyHolder key) throws FaultException, ErrorType;

	/**
	 * Generate service key.
	 *
	 * @param cs the authentication
	 * @param key the generated key
	 * @throws ErrorType
	 * @throws FaultException 
	 */
	public void generateServiceKey(CredentialSet cs, ServiceKeyHolder key)throws FaultException, ErrorType;

	/**
	 * Removes the service key.
	 *
	 * @param cs the cs authentication
	 * @param key the key
	 * @throws ErrorType 
	 * @throws FaultException 
	 */
	public void removeServiceKey(CredentialSet cs, ServiceKey key) throws FaultException,ErrorType;

}
