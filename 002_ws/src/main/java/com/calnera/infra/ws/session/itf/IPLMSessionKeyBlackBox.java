package com.calnera.infra.ws.session.itf;

import com.calnera.infra.ws.session.def.CredentialDef;
import com.calnera.infra.ws.session.def.CredentialsType;
import com.calnera.infra.ws.session.exceptions.PLMSessionKeyException;

import java.util.Hashtable;

/**
 * This is the session key blackbox interface
 */
public interface IPLMSessionKeyBlackBox
{
    /**
     * Gets a credentials list from a session key
     *
     * @param sessionKey the session key 
     * @param credentialsType the kind of credentials that are to be extracted
     * 
     * @return the list of credentials
     * @throws PLMSessionKeyException
     * 
     */
    Hashtable getCredentialsFromSessionKey(String sessionKey, CredentialsType credentialsType) throws PLMSessionKeyException;
    
    /**
     * Get a credential definition from session key
     *
     * @param sessionKey session key
     * @param credentialName credential name
     * @return credential definition
     */
    CredentialDef getCredentialDef(String sessionKey, String credentialName);
}
