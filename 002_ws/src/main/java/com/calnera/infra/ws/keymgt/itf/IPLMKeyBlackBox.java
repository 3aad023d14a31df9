package com.calnera.infra.ws.keymgt.itf;

import com.calnera.infra.ws.keymgt.def.CredentialDef;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;

import java.util.Hashtable;

/**
 * WebService infrastructure should supply an implementation of this interface
 * which extends the definition of PLMKey Black Box that is internal to the
 * infrastructure.
 * 
 * 
 * 
 * 
 */
public interface IPLMKeyBlackBox {

	public Hashtable getCredentialsFromPLMKey(String storedContext,
			CredentialsType ct) throws PLMKeyException;

	/**
	 * Declares no checked exception, unlike the other two methods here, so failures cannot surface
	 * as PLMKeyException.
	 */
	public CredentialDef getCredentialDef(String appId, String keyId);

	void checkPLMKey(String as_plmkey) throws PLMKeyException;
}
