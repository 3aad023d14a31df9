package com.calnera.infra.ws.keymgt.itf;

import com.calnera.infra.ws.keymgt.def.CredentialDef;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;

import java.util.Hashtable;

/**
 * WebService infrastructure should supply an implementation of this interface
 * which extends the definition of SessionKeyBlackBox that is internal to the
 * infrastructure.
 * 
 * 
 * 
 * 
 */
public interface IPLMSessionKeyBlackBox {

	/**
	 * Same shape as IPLMKeyBlackBox but without checkPLMKey; the result is a raw Hashtable, so
	 * entries are untyped.
	 */
	public Hashtable getCredentialsFromSessionKey(String storedContext,
			CredentialsType ct) throws PLMKeyException;

	public CredentialDef getCredentialDef(String appId, String keyId);

}
