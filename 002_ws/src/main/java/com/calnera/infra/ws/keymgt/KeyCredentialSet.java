package com.calnera.infra.ws.keymgt;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a &lt;key> in the wsdl file.
 */
public class KeyCredentialSet {
	/**
	 * the Web Service client application id 
	 */
	private String _appID;
	
	/**
	 * A reference to the key
	 */
	private String _keyReference;
	
	/**
	 * the key status
	 */
	private String _status;

	/**
	 * credentials
	 */
	private List _credentials;
	

	/**
	 * get the Web Service application id  associated 
	 * @return app id
	 */
	public String getAppID(){
		return _appID;
	}

	/**
	 * get the reference of key
	 * @return key reference
	 */
	public String getReference(){
		return _keyReference;
	}
	
	/**
	 * get the credential list
	 */
	public List getCredentials(){
		return _credentials;
	}

	/**
	 * get the status
	 */	
 	public String getStatus(){
		return _status;
	}
	
	/**
	 * set app id
	 */
	public void setAppID(String appID){
		_appID = appID;
	}
	
	/**
	 * set key status
	 */
   	public void setStatus(String status){
		_status = status;
	}	
	
	/**
	 * set key reference
	 */
	public void setReferenceKey(String referenceKey){
		_keyReference = referenceKey;
	}
	
	/**
	 * add credential in the list
	 */
	public void addCredential(String name, String value){
		// The list is created on first add, so getCredentials returns null until a credential is
		// added.
		if(_credentials == null){
			_credentials = new ArrayList();
		}
		// Credentials added here are always marked unencoded.
		_credentials.add(new Credential(name, value));
	}	
}
