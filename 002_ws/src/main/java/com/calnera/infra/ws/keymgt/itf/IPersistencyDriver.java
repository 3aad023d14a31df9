package com.calnera.infra.ws.keymgt.itf;

import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * This interface describe the service provided by the persistency layer to
 * perform the Key Management API fonctionnality.
 * 
 * Webservice infrastructure should supply specific driver such as
 * constructors will take it as parameters
 * 
 * 
 * 
 */
public interface IPersistencyDriver {
	/**
	 * Valid VA +Admin key
	 */
	public static final int		ADMKEY_VALID		= 0;
	/**
	 * Unknown VA key
	 */
	public static final int		ADMKEY_UNKNOWN		= 1;
	/**
	 * Valid key expired
	 */
	public static final int		ADMKEY_EXPIRED		= 2;
	/**
	 * No $ inside key
	 */
	public static final int		ADMKEY_NOTADMINKEY	= 3;
	/**
	 * Key non conform size + base64
	 */
	public static final int		ADMKEY_INVALID		= 4;
	/**
	 * XML tags used by the persistency layerr
	 */
	public final static String	tags[]				= new String[] {
			"appID",								// 0
			"credentials", 							// 1
			"wsinfra:creationDate",					// 2
			"wsinfra:expirationDate", 				// 3
			"keyValue",								// 4
			"keyType", 								// 5
			"user",								// 6
			"password" 							// 7
													};

	/**
	 * Opening of an XML declaration, trailing space included, so "<?xml version=\"1.0\"?>" starts
	 * with it but "<?xml-stylesheet" does not. Interface fields are implicitly public static
	 * final, so this is one shared constant.
	 */
	public static final String	xmlTag				= "<?xml ";
	
	/**
	 * This method should be called to store in persistence MQL credcrt and
	 * PasswordHandler Credentials the given a PLMKey
	 * 
	 * @param appKey
	 * @param key
	 * @param user
	 * @param passwd
	 * @return
	 */
	public int storeKeyCredentials(String appKey, String key, String user,
			String passwd) throws PLMKeyException;

	/**
	 * This method should be called to store in persistence MQL credcrt and
	 * PasswordHandler Credentials the given a PLMKey
	 * 
	 * @param appKey
	 * @param key
	 * @param user
	 * @param passwd
	 * @param keyType
	 */
	public void storeKeyCredentials(String appKey, String key, String user,
			String passwd, String keyType) throws PLMKeyException;
	/**
	 * Return a modified Hashtable containining specific admin credentials
	 * 
	 * @param key
	 * @param ct
	 * @return
	 * @throws PLMKeyException
	 */
	public Hashtable getCredentialsFromKey(String key, CredentialsType ct)
			throws PLMKeyException;
	/**
	 * Deletes all Keys for the AppID. (If AppID = null then all keys shall be
	 * removed
	 * 
	 * @param appKey
	 * @return
	 */
	public int removeKeys(String appKey, List keys) throws PLMKeyException;

	/**
	 * This method should be used to clean invalid keys for an app and a keyType
	 * 
	 * @param appKey
	 * @param keyType
	 * @return number of keys cleaned
	 */
	public int cleanInvalidKeys(String appKey, String keyType)
			throws PLMKeyException;

	/**
	 * This method should be used to clean invalid keys for an APPID
	 * 
	 * @param appKey
	 * @return number of keys cleaned
	 */
	public int cleanInvalidKeys(String appKey) throws PLMKeyException;
	/**
	 * returns the amount of keys found in the target DB. If AppID is null then
	 * this method returns the amount of keys managed by the service
	 * 
	 * @param appKey
	 * @param invalidOnly
	 * @return
	 */
	public int getKeysCount(String appKey, boolean invalidOnly)
			throws PLMKeyException;

	/**
	 * returns the amount of keys found in the target DB for the given type. If
	 * AppID is null then this method returns the amount of keys managed by the
	 * service
	 * 
	 * @param appKey
	 * @param keyType
	 * @param invalidOnly
	 * @return
	 */
	public int getKeysCount(String appKey, String keyType,
			boolean invalidOnly) throws PLMKeyException;
	/**
	 * List the appIdentifier of apps that match the filter pattern. If the
	 * weakFilterWithLastHours is set then the search only filters on the apps
	 * that have been modified during the previous hours ...
	 * 
	 * For instance: filter="*ENOVIA*" but weakFilterWithLastHours=2 So we shall
	 * have the previous hours modified apps with the filter
	 * 
	 * @param weakFilterWithLastHours
	 * @return
	 */
	public Collection getAppIDs(String weakFilterWithLastHours)
			throws PLMKeyException;

	/**
	 * List the names of the keys - the real full name. We shall have the
	 * filtered keys with names like key$00000000000000064007 ..
	 * 
	 * In case of error we shall return an empty collection
	 * 
	 * @param appId
	 * @param startKey
	 * @param maxKey
	 * @param invalidOnly
	 * @return head list
	 */
	public List getKeysName(String appId, int startKey, int maxKey,
			boolean invalidOnly) throws PLMKeyException;

	/**
	 * Returns information on the Keys that are stored in the pu table. This is
	 * used by the describeKeys method of the service. (Management Service)
	 * 
	 * @param appId
	 * @param startKey
	 * @param maxKey
	 * @param invalidOnly
	 * @return
	 */
	public Hashtable getKeys(String appId, int startKey, int maxKey,
			boolean invalidOnly) throws PLMKeyException;

	/**
	 * Returns information on the Keys that are stored in the pu table. This is
	 * used by the describeKeys method of the service. (Management Service)
	 * 
	 * @param appId
	 * @param keyType
	 * @param startKey
	 * @param maxKey
	 * @param invalidOnly
	 * @return
	 */
	public Hashtable getKeys(String appId, String keyType, int startKey,
			int maxKey, boolean invalidOnly) throws PLMKeyException;

	/**
	 * This method should check the validity
	 * @param plmKey key value to test
	 * @throws PLMKeyException 
	 */
	public void checkPLMKey(String plmKey) throws PLMKeyException;

	/**
	 * This method should always be called when a known admin key is presented to
	 * the service. This checks the key for:
	 * <ul>
	 * <li>Validity</li>
	 * <li>Unknown</li>
	 * <li>Expiration</li>
	 * </ul>
	 * 
	 * @param plmKey
	 *            key
	 */
	public int getAdminKeyStatus(String plmKey) throws PLMKeyException;
	/**
	 * This method should set the expiration date of the a PLMAdmin key in
	 * persistence
	 * 
	 * @param plmKey
	 * @param endDate
	 */
	public void updatePLMKeyExpirationDate(String plmKey, String appId,
			Date endDate) throws PLMKeyException;
	/**
	 * This method should Extend da PLMKey expiration date according to duration
	 * given in milliseconds
	 * 
	 * @param plmKey
	 * @param appId
	 * @param duration
	 * @throws PLMKeyException
	 */
	public void extendPLMKeyExpirationDate(String plmKey, String appId,
			long duration) throws PLMKeyException;
	/**
	 * This method should return information on the URI where the plmKeys are
	 * located
	 * 
	 * @return
	 */
	public String getServerURI() throws PLMKeyException;

}
