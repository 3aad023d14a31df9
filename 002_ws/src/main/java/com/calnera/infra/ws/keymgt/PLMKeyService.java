/*
 * Web-service entry points for key management. Each public method reads its inputs from
 * IMethodData in a fixed order, calls a private overload that gets the default black box from the
 * factory, and writes any result back. Failures reach the caller as ErrorType faults: code 10002
 * for structured generation, 10003 for revocation, and 10001 raised inside the black box for
 * simple generation.
 */
package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.itf.IPLMKeyBlackBox;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.IXmlFault;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.holders.StringHolder;

import java.util.List;

public class PLMKeyService implements IPLMKeyManagement {
	public void generatePLMKeyFromSimpleContext(IMethodData md) throws XmlDeserializationException, XmlSerializationException, ErrorType {
		// Parameters are read positionally, so the client must send admKey, key, id, csId and
		// credentials in this order.
		String admKey = (String) md.readNextInputParam();
		String key = (String) md.readNextInputParam();
		String id = (String) md.readNextInputParam();
		String csId = (String) md.readNextInputParam();
		String credentials = (String) md.readNextInputParam();
		StringHolder result = new StringHolder();
		generatePLMKeyFromSimpleContext(admKey, key, id, csId, credentials, result);
		md.writeNextOutputParam(result.getValue());
	}
	
	
    private void generatePLMKeyFromSimpleContext(String admKey, String key, String id, String csId, String credentials, StringHolder result) throws ErrorType {
    	IPLMKeyBlackBox bb = PLMKeyBlackBoxFactory.createInstance().createPLMKeyBlackBox();
    	// The five-argument overload already wraps its errors in ErrorType, so no catch is needed
    	// here.
    	result.setValue(((PLMKeyBlackBox)bb).generatePLMKey(admKey, key, id, csId, credentials));
    }

	public void generatePLMKeyFromStructuredContext(IMethodData md) throws XmlDeserializationException, XmlSerializationException, ErrorType {
		String admKey = (String) md.readNextInputParam();
		CredentialSet cs = (CredentialSet) md.readNextInputParam();
		StringHolder result = new StringHolder();
		generatePLMKeyFromStructuredContext(admKey, cs, result);
		md.writeNextOutputParam(result.getValue());
	}
	
	private void generatePLMKeyFromStructuredContext(String admkey, CredentialSet cs, StringHolder result) throws ErrorType {
		IPLMKeyBlackBox bb = PLMKeyBlackBoxFactory.createInstance().createPLMKeyBlackBox();
		try {
			// Uses the three-argument overload with the admin key as owner, so no reference is
			// stored and no admin-key context test runs.
			result.setValue(((PLMKeyBlackBox)bb).generatePLMKey(admkey, cs.getID(), cs.getXMLCredentials()));
		}
		catch(Exception e) { e.printStackTrace(); throw new ErrorType(IXmlFault.SoapCode.SERVER, 10002, e.getMessage());}
	}


	/**
	 * Writes no output parameter; success is signalled only by the absence of a fault.
	 */
	public void revokePLMKeys(IMethodData md) throws XmlDeserializationException, XmlSerializationException, ErrorType {
		String admKey = (String) md.readNextInputParam();
		List keys = (List ) md.readNextInputParam();
		revokePLMKeys(admKey, keys);
	}
	
    private void revokePLMKeys(String revokerKey, List revokedKeys) throws ErrorType {
    	IPLMKeyBlackBox bb = PLMKeyBlackBoxFactory.createInstance().createPLMKeyBlackBox();
    	try {
			((PLMKeyBlackBox)bb).revokePLMKeys(revokerKey, revokedKeys);
    	}
		catch(Exception e) { e.printStackTrace(); throw new ErrorType(IXmlFault.SoapCode.SERVER, 10003, e.getMessage());}
    }
}
