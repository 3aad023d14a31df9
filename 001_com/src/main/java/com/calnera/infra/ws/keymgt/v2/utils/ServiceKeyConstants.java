package com.calnera.infra.ws.keymgt.v2.utils;

/**
 * The Class ServiceKeyConstants.
 *
 */
public class ServiceKeyConstants {
	
	/** The Constant CHECKING_CONTEXT_ERR. */
	public static final String CHECKING_CONTEXT_ERR ="Error when checking context with input credentials";
	
		/** The Constant PASSWORD_NOT_FOUND_ERR. */
		public static final String PASSWORD_NOT_FOUND_ERR ="Error : mandatory password not found in credential set";
	
	/** The Constant USER_NOT_FOUND_ERR. */
	public static final String USER_NOT_FOUND_ERR ="Error : mandatory user not found in credential set";
	
	/** The Constant MISSING_REQUEST_INSTANCE_ERR. */
	public static final String MISSING_REQUEST_INSTANCE_ERR ="Missing Request instance. Cannot get a context";

	/** The Constant PASSWORD_CRED. */
	public static final String PASSWORD_CRED 			= "password";
	
	/** The Constant USER_CRED. */
	public static final String USER_CRED 				= "user";
	
	/** The Constant V2ServiceKey. */
	public static final String V2ServiceKey				= "V2ServiceKey";
	
	/** The Constant NO_LOGGED_USER_ERR. */
	public static final String NO_LOGGED_USER_ERR		= "SK_00_01: NOT LOGGED USER ERROR. ";
	
	/** The Constant NULL_CONTEXT_ERR. */
	public static final String NULL_CONTEXT_ERR			= "SK_00_02: NULL CONTEXT VALUE.";
	
	/** The Constant GET_CONTEXT_ERR. */
	public static final String GET_CONTEXT_ERR			= "SK_00_03: GETTING CONTEXT ERROR." ; 
	
	/** The Constant SET_CONTEXT_ERR. */
	public static final String SET_CONTEXT_ERR			= "SK_00_04: SETTING NEW CONTEXT ERROR."; 
	
	/** The Constant CONTEXT_CONNECT_ERR. */
	public static final String CONTEXT_CONNECT_ERR		= "SK_00_05: CONTEXT CONNECT ERROR." ;
	
	/** The Constant CONTEXT_CHECK_ERR. */
	public static final String CONTEXT_CHECK_ERR		= "SK_00_06: CONTEXT CHECK ERROR." ;
	
	/** The Constant SET_COOKIE_ERR. */
	public static final String SET_COOKIE_ERR			= "SK_00_07: SETTING COOKIE ERROR." ;
	
	/** The Constant LICENSE_ERROR. */
	public static final String LICENSE_ERROR			= "SK_00_08: LICENSE ERROR - CONTEXT CONNECT FAILED." ;
	
	/** The Constant CHECKING_CREDENTIALS_CTX_ERR. */
	public static final String CHECKING_CREDENTIALS_CTX_ERR = "SK_01_01: CREDENTIALS/CONTEXT CHECK ERROR.";
	
	/** The Constant INVALID_KEY_VERSION_ERR. */
	public static final String INVALID_KEY_VERSION_ERR	= "SK_02_01: INVALID KEY VERSION ERROR.";
	
	/** The Constant V1_KEY_CREDENTIALS_ERR. */
	public static final String V1_KEY_CREDENTIALS_ERR	= "SK_02_02: GET V1 KEY CREDENTIALS ERROR"; 
	
	/** The Constant WRONG_KEYVALUE_ERR. */
	public static final String WRONG_KEYVALUE_ERR	= "SK_02_03: WRONG KEY VALUE ERROR"; 
	
	/** The Constant REQUEST_NOT_FOUND_ERR. */
	public static final String REQUEST_NOT_FOUND_ERR			= "SK_03_01: INTERNAL REQUEST NOT FOUND."; 
}
