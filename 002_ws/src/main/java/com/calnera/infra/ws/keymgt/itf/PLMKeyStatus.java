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
		// Only the low four bits select the message, e.g. 17 & 0xf = 1 and 22 & 0xf = 6; a masked
		// value of 8 to 15 is past the table and throws ArrayIndexOutOfBoundsException.
		return(errorMessages[code & 0xf]);
	}
	
	private int _status;
	
	public String getErrorMessage(){
		return(errorMessages[_status & 0xf]);
	}
	
	public PLMKeyStatus(int status){
		_status = status;
	}
	
	public int getValue(){
		return(_status);
	}
}
