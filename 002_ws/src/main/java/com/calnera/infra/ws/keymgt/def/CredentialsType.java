/*
 * Bit flags for selecting credential groups: authentication 1, applicative 2, validity 4, and All
 * 7 as their union. One shared instance wraps each flag.
 */
package com.calnera.infra.ws.keymgt.def;

public class CredentialsType  {

	public static final int Authentication = 1;
	public static final int Applicative = 2;
	public static final int Validity = 4;
	
	public static final int All = 7;
	
	public static final CredentialsType AuthenticationType = new CredentialsType(Authentication);
	public static final CredentialsType ApplicativeType = new CredentialsType(Applicative);
	public static final CredentialsType ValidityType = new CredentialsType(Validity);
	
	public static final CredentialsType AllType = new CredentialsType(All);
	
	public int _type;
	
	protected CredentialsType(int type){
		_type =type;
	}
	
}
