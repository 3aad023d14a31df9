package com.calnera.infra.ws.keymgt;

import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;

/**
 * Declares the same three operations as IPLMKeyManagementTyped, but each receives all its
 * arguments inside one IMethodData instead of as parameters. The simple context takes appid, user,
 * password and the two attribute lists. The structured context takes appid and an XML credential
 * set. Revocation takes appid and a list of key references. Only XML serialization and
 * deserialization exceptions are declared, so no other checked failure can leave these methods.
 */
public interface IPLMKeyManagement
{
	/**
	* WebService API for PLM Key Management, based on Meta Data infrastructure.
	* this Web Service exposes a type API, as well as an untyped mode for
	* the generateKey method.
	*
	* @param inputs The IMethodData instance that contains for the operation
	*                           <ul>
	*                              <li> <code>appid</code> the appid </li>
	*                              <li> <code>user</code> the name of the user used for authentication </li>
	*                              <li> <code>password</code> the password used for authentication </li>
	*                              <li> <code>authattr</code> a list of values for the
	*                                 Credential Set fields</li>
	*                              <li> <code>apptattr</code> a list of values for the
	*                                 Credential Set fields</li>
	*                           </ul>
	* @exception XmlDeserializationException Thrown when a data type cannot be deserialized
	* @exception XmlSerializationException Thrown when a data type cannot be serialized
	*/
	public void generatePLMKeyFromSimpleContext(IMethodData inputs)
		throws XmlDeserializationException, XmlSerializationException;

	/**
	 * WebService API for PLM Key Management, based on Credential Set infrastructure.
	 * this Web Service exposes a type API, as well as an untyped mode for
	 * the generateKey method.
	 *
	 * @param inputs The IMethodData instance that contains for the operation
	 *                           <ul>
	 *                              <li> <code>appid</code>, a String used to identify which application context it is for (e.g, PLM-Notifications)</li>
	 *                              <li> <code>appcontext</code>, an XML String that contains the credential set according to a predefined credential set description</li>
	 *                           </ul>
	 * @exception XmlDeserializationException Thrown when a data type cannot be deserialized
	 * @exception XmlSerializationException Thrown when a data type cannot be serialized
	 */
	public void generatePLMKeyFromStructuredContext(IMethodData inputs)
		throws XmlDeserializationException, XmlSerializationException;
		
	/**
	* WebService API for PLM Key Management, based on Meta Data infrastructure.
	* this Web Service exposes a type API, as well as an untyped mode for
	* the revokeKey method.
	*
	* @param inputs The IMethodData instance that contains for the operation
	*                           <ul>
	*                              <li> <code>appid</code> the application id </li>
	*                              <li> <code>list</code> the list of key references </li>
	*                           </ul>
	* @exception XmlDeserializationException Thrown when a data type cannot be deserialized
	* @exception XmlSerializationException Thrown when a data type cannot be serialized
	*/
	public void revokePLMKeys(IMethodData inputs)
		throws XmlDeserializationException, XmlSerializationException;
}
