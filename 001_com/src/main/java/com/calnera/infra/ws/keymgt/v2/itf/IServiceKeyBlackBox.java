package com.calnera.infra.ws.keymgt.v2.itf;

import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;

import java.util.Hashtable;

/**
 * The Interface IServiceKeyBlackBox.
 *
 */
public interface IServiceKeyBlackBox {

	
	/** Key version value of a V1 key. */
	public static final String V1_VERSION = "1";

	/** Key version value of a V2 key. */
	public static final String V2_VERSION = "2";

	/**
	 * Gets the credentials from key.
	 *
	 * @param key The encoded key.
	 *
	 * @return Hashtable containing the credentials
	 *
	 * @throws ServiceKeyException
	 */
	public Hashtable getCredentialsFromKey(ServiceKey key)throws ServiceKeyException;

	/**
	 * Gets the context from key.
	 *
	 * @return User context.
	 *
	 * @throws ServiceKeyException
	 */
	public Object getContextFromKey(ServiceKey key) throws ServiceKeyException;

	/**
	 * Gets the key version.
	 *
	 * @param key the key
	 * @return the key version
	 * @throws ServiceKeyException
	 */
	public String getKeyVersion(ServiceKey key)throws ServiceKeyException;
}
