/*
 * Holds a credential's name, XML qualified type and domain index, and maps that index to a
 * one-letter shortcut or a domain word; both lookups use the order 0 authentication, 1
 * applicative, 2 validity, 3 infra, and return null for any other index.
 */
package com.calnera.infra.ws.session.def;

import javax.xml.namespace.QName;

/**
 * It just gives credential informations.
 */

public class CredentialDef
{
	private static final String auth = "authentication";
	private static final String appli = "aplicative";
	private static final String valid = "validity";
	private static final String infra = "infra";

	private int _domain;
	private String _name = null;
	private QName _type = null;

	public CredentialDef(String credentialName, QName credentialType, int domain)
	{
		_name = credentialName;
		_type = credentialType;
		_domain = domain;
	}    

	protected int getDomain()
	{
		return _domain;
	}

	// Domain indexes: 0 authentication, 1 applicative, 2 validity, 3 infra
	protected static String getShortcut(int domain)
	{
		// Uses the same index order as getCredentialDomain, so domain 1 gives "c" here and
		// "aplicative" there.
		switch (domain)
		{
		case 0:
			return "a";
		case 1:
			return "c";
		case 2:
			return "v";
		case 3:
			return "i";
		default:
			return null;
		}
	}

	public String getName()
	{
		return _name;
	}

	public QName getType()
	{
		return _type;
	}

	public String getTypeAsString()
	{
		// If the object was built with a null type, this call throws NullPointerException.
		return _type.toString();
	}

	public String getCredentialDomain()
	{
		switch (_domain)
		{
		case 0:
			return auth;
		case 1:
			return appli;
		case 2:
			return valid;
		case 3:
			return infra;
		default:
			return null;
		}
	}
}
