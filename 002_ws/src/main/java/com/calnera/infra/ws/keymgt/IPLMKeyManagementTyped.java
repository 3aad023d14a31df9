package com.calnera.infra.ws.keymgt;

import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.holders.StringHolder;

import java.util.List;

/**
 * Typed operations of the key service. The simple context takes raw strings, while the structured
 * one takes a CredentialSet. Generated key references come back through the keyHref holder rather
 * than a return value, and failures surface as ErrorType.
 */
public interface IPLMKeyManagementTyped
{
	/**
	* WebService API for PLM Key Management, based on Meta Data infrastructure.
	* this Web Service exposes a type API, as well as an untyped mode for
	* the generateKey method.
	*
	* @param  appId the application id
	* @param  user the name of the user used for authentication
	* @param  pwd the password used for authentication
	* @param  authAttrList a list of values for the
	*                           Credential Set fields
	* @param  appAttrList a list of values for the
	*                           Credential Set fields
	* @param  keyHref holder for the generated key
	*/
	public void generatePLMKeyFromSimpleContext(String appId, String user, String pwd, String authAttrList, String appAttrList, StringHolder keyHref)
		throws ErrorType;
		

	/**
	 * Issues a new key for the application ID provided, that maps to
	 * the Credentials defined in <b>CredentialSet</b>. This version makes
	 * use of the Strcutured XML Context, for which rules are defined in
	 * the Credential Set definition defined for the application Id in input.
	 * 
	 * @param appId
	 * @param credentialSet
	 * @param keyHref holder for the generated key
	 * @throws ErrorType when such operation fails.
	 */
	public void generatePLMKeyFromStructuredContext(String appId, CredentialSet credentialSet, StringHolder keyHref)
    		throws ErrorType;
    		
	/**
	 * Revokes generated keys.
	 *
	 * @param appId the WebService Client application id
	 * @param keyHrefList a list of string representing the key reference (URI)
	 * @throws ErrorType
	 */

	public void revokePLMKeys(String appId, List keyHrefList)
		throws ErrorType;
}
