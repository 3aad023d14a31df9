/*
 * Describes one credential of a credential set: its name, the QName of its XML type and the CSDef
 * domain it was declared under. getShortcut and getCredentialDomain turn a domain index into a
 * one-letter code or a readable label, and both return null outside 0 to 3.
 */
package com.calnera.infra.ws.keymgt.def;

import javax.xml.namespace.QName;

public class CredentialDef
{
    private static final String auth   = "authentication";

    private static final String appli = "aplicative";

	private static final String valid = "validity";
	
	private static final String infra = "infra";
	
    private int                 _domain;

    private String              _name;

    private QName              _type;

    public CredentialDef(String name, QName type, int domain)
    {
        _name = name;
        _type = type;
        _domain = domain;
    }

    public int getDomain()
    {
        return _domain;
    }

    /**
     * For domains 0, 1 and 2, the letters a, c and v are the category names CSMetadata accepts at
     * level 4.
     */
    protected static String getShortcut(int i)
    {
        switch (i)
        {
            case CSDef.auth:
                return "a";
            case CSDef.appl:
                return "c";
            case CSDef.valid:
                return "v";
            case CSDef.infra:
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
        return _type.toString();
    }
    public String getCredentialDomain()
    {
        switch (_domain)
        {
            case CSDef.auth:
                return auth;
            case CSDef.appl:
                return appli;
            case CSDef.valid:
                return valid;
            case CSDef.infra:
                return infra;
            default:
                return null;
        }
    }
}
