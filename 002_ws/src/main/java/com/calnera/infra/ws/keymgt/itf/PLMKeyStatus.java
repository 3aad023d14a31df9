package com.calnera.infra.ws.keymgt.itf;

/**
 * 
 * Status of a PLM key, with its error message.
 *
 */
public class PLMKeyStatus {
	public static final int VALID_KEY = 0;
	public static final int UNKNOWN_KEY = 16;
	public static final int OBSOLETE_KEY = 17;
	public static final int REVOKED_KEY = 18;
	public static final int INVALID_KEY = 19;
	public static final int BADVERSION_KEY = 20;
	public static final int INACTIVE_KEY = 21;
	public static final int WRONGDATETYPE  = 22;
	protected static final String[] errorMessages = new String[] {
			"Valid Key",
			"Unknown key value",
			"key is Obsolete",
			"key has been revoked",
			"key value is invalid",
			"the version of the key is wrong",
			"the key is inactive",
			"the key has wrong associated credentials" };

	
	
	public static String getErrorMessage(int code){
		// 0 is the first message, and the codes from 16 on follow it, e.g. 16 gives the second and
		// 22 the eighth.
		return(errorMessages[code == VALID_KEY ? 0 : code - UNKNOWN_KEY + 1]);
	}
	
	private int _status;
	
	public String getErrorMessage(){
		return(getErrorMessage(_status));
	}
	
	public PLMKeyStatus(int status){
		_status = status;
	}
	
	public int getValue(){
		return(_status);
	}
}
