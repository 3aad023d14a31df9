/*
 * Credential selectors as single-bit flags, plus four shared instances that wrap them; the
 * protected constructor limits new instances to this package and subclasses.
 */
package com.calnera.infra.ws.session.def;

/**
 * Credential type selectors, as bit flags and as shared constant instances.
 */
public class CredentialsType
{
	public static final int Authentication = 0x01;
	public static final int Applicative = 0x02;
	public static final int Validity = 0x04;
	/**
	 * 0x01 | 0x02 | 0x04 = 0x07, so All has every selector bit set.
	 */
	public static final int All = 0x07;

	public static final CredentialsType AuthenticationType = new CredentialsType(Authentication);
	public static final CredentialsType ApplicativeType = new CredentialsType(Applicative);
	public static final CredentialsType ValidityType = new CredentialsType(Validity);
	public static final CredentialsType AllType = new CredentialsType(All);

	public int _type;

	protected CredentialsType (int type)
	{
		_type = type;
	}
}
