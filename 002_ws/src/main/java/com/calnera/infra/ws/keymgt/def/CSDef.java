/*
 * Holds one credential set definition: its id, its version and, for each of four domains, the list
 * of credential definitions declared under it. CSMetadata builds instances with the no-argument
 * constructor and fills them through setId, setVersion and addCredentialDef.
 */
package com.calnera.infra.ws.keymgt.def;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class CSDef
{
    protected static final int   auth  = 0;

    protected static final int   appl  = 1;

    protected static final int   valid = 2;

    protected static final int   infra = 3;

    private String               _id;

    private String               _version;

    private String               _keyCheckerName;

    /**
     * Four lists indexed by domain, all created on the first addCredentialDef; null until then.
     */
    private List[]               _credDefs;

    private static final String  defaultV2KeyCheckerName = "com.calnera.infra.ws.keymgt.defaultV2KeyChecker";

    protected CSDef(String id, String version)
    {
        _id = id;
        _version = version;
    }

    public CSDef()
    {
    }

    /**
     * Returns the stored list itself; the domain must be 0 to 3, and at least one credential must
     * have been added first.
     */
    public List getCredentials(int domain)
    {
        return _credDefs[domain];
    }

    public String getID()
    {
        return _id;
    }

    /**
     * Duplicate names are kept as separate entries.
     */
    protected void addCredentialDef(String credentialName, QName credentialsType, int domain)
    {
        if (_credDefs == null)
        {
            _credDefs = new ArrayList[4];
            for (int i = 0; i < 4; i++)
            {
                _credDefs[i] = new ArrayList();
            }
        }
        _credDefs[domain].add(new CredentialDef(credentialName, credentialsType, domain));
    }

    public String getVersion()
    {
        return _version;
    }

    public void setId(String id)
    {
        this._id = id;
    }

    public void setVersion(String version)
    {
        this._version = version;
    }

    public String  getCheckerName() {
    	if(this._keyCheckerName == null)
    		return defaultV2KeyCheckerName;
    	return null;
    }

}
