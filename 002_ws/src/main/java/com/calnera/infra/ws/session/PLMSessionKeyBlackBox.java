package com.calnera.infra.ws.session;

import com.calnera.infra.ws.keymgt.PLMKeyBlackBox;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.session.def.CredentialDef;
import com.calnera.infra.ws.session.def.CredentialsType;
import com.calnera.infra.ws.session.exceptions.PLMSessionKeyException;
import com.calnera.infra.ws.session.itf.IPLMSessionKeyBlackBox;

import java.util.Hashtable;

/**
 * This is the session key singleton implementation.
 * It is a wrapper of the corresponding key class that may be found in the keymgt package.
 * Clients should obtain the session key blackbox through a PLMSessionKeyBlackBoxFactory factory and not
 * directly.
 * This class is singleton.
 */
public final class PLMSessionKeyBlackBox implements IPLMSessionKeyBlackBox
{
	/**
	 * Stays null if the wrapped key blackbox cannot be obtained. The constructor only prints the
	 * trace, and the next getInstance call builds a new instance.
	 */
	PLMKeyBlackBox _wrappedBB;
	//Singleton implementation - singleton instance
	private static PLMSessionKeyBlackBox _bbSingleton = null;

	/**
	 * Get the singleton instance of PLMSessionKeyBlackBox
	 *
	 * @return the instance of the PLMSessionKeyBlackBox class
	 */
	public static synchronized PLMSessionKeyBlackBox getInstance()
	{
		// The synchronized method lets only one instance be created, even when several threads
		// make the first call at the same time.
		if (_bbSingleton == null || _bbSingleton._wrappedBB == null)
		{
			_bbSingleton = new PLMSessionKeyBlackBox();
		}
		return _bbSingleton;
	}

	/**
	 * Constructor of PLMSessionKeyBlackBox.
	 */
	private PLMSessionKeyBlackBox()
	{
		try
		{
			_wrappedBB = PLMKeyBlackBox.getInstance();
		}
		catch (PLMKeyException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets credentials from a session key
	 *
	 * @param sessionKey session key
	 * @param credentialsType credentials type
	 * @return list of credentials
	 * @throws PLMSessionKeyException
	 */
	public Hashtable getCredentialsFromSessionKey(String sessionKey, CredentialsType credentialsType) throws PLMSessionKeyException
	{
	    	// The session selector is mapped to the keymgt selector by identity. Only the four
	    	// shared constants match, so any other instance leaves qtype null and null is passed
	    	// on.
	    	com.calnera.infra.ws.keymgt.def.CredentialsType qtype = null;

	    	if(credentialsType == CredentialsType.AllType)
	    		qtype = com.calnera.infra.ws.keymgt.def.CredentialsType.AllType;
	    	if(credentialsType == CredentialsType.ApplicativeType)
	    		qtype = com.calnera.infra.ws.keymgt.def.CredentialsType.ApplicativeType;
	    	if(credentialsType == CredentialsType.AuthenticationType)
	    		qtype = com.calnera.infra.ws.keymgt.def.CredentialsType.AuthenticationType;
	    	if(credentialsType == CredentialsType.ValidityType)
	    		qtype = com.calnera.infra.ws.keymgt.def.CredentialsType.ValidityType;

		try
		{
		    return _wrappedBB.getCredentialsFromPLMKey(sessionKey, qtype);
		}
		catch (PLMKeyException e)
		{
			// Keeps the key-level exception as the cause, so callers catch only the session
			// exception type.
			throw new PLMSessionKeyException("Error in GetCredentialsFromSessionKey", e);
		}
	}

	/**
	 * Get a credential definition from session key
	 *
	 * @param sessionKey session key
	 * @param credentialName credential name
	 * @return credential definition
	 */
        public CredentialDef getCredentialDef(String sessionKey, String credentialName)
        {
            // This call is not wrapped in a try block. A null result here becomes a null return.
            com.calnera.infra.ws.keymgt.def.CredentialDef qCredentialDef = _wrappedBB.getCredentialDef(sessionKey, credentialName);
            if (qCredentialDef == null)
                return null;
            
            // Copies name, type and domain into the session-level definition type.
            return new CredentialDef(qCredentialDef.getName(), qCredentialDef.getType(), qCredentialDef.getDomain());
        }
}
