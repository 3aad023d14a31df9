package com.calnera.infra.ws.keymgt.v2;

import com.calnera.infra.ws.keymgt.Credential;
import com.calnera.infra.ws.keymgt.v2.itf.IClientInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * D?crit les informations venant du cient
 * afin de servir de base ? l'identification de l'application cliente
 * soit pour une s?rie de contr?le n?cessaires
 * soit pour g?rer de l'auditabilitit?.
 * Aucun contr?le n'est assur? sur les valeurs, le contenu est libre.
 *
 *
 */

public class ClientInfo implements IClientInfo {

	/**
	 * -1 marks an unset timestamp. A client timestamp of exactly -1 therefore reads as absent
	 * through hasTimestamp.
	 */
	private long _ts = -1;
	private String _applicationID;
	private String _signature;

	/**
	 * The list is created on the first addCredential. Until then it is null, hasCredentials is
	 * false and getCredentials returns null.
	 */
	private List<Credential> _creds;

	/**
	 * The constructor and setters are protected, so instances are built in this package through
	 * CredentialSet. CredentialSet keeps only the first application ID it is given.
	 */
	protected ClientInfo(String i_clientAppId)
	{
		_applicationID = i_clientAppId;
	}

	protected void setSignature(String i_sig)
	{
		_signature = i_sig;
	}

	protected void setTimestamp(long i_ts)
	{
		_ts = i_ts;
	}

	public void addCredential(String i_name,String i_value,boolean i_ispwd)
	{
		if(_creds == null)
		{
			_creds = new ArrayList<Credential>();
		}

		_creds.add(new Credential(i_name,i_value,i_ispwd));
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#getClientApplicationID()
	 */
	@Override
	public String getClientApplicationID() {
		return _applicationID;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#getCredentials()
	 */
	@Override
	public List getCredentials() {
		// This returns the live list, not a copy, so callers see later additions.
		return _creds;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#getSignature()
	 */
	@Override
	public String getSignature() {
		return _signature;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#getTimestamp()
	 */
	@Override
	public long getTimestamp() {
		return _ts;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#hasCredentials()
	 */
	@Override
	public boolean hasCredentials() {
		return  _creds != null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#hasSignature()
	 */
	@Override
	public boolean hasSignature() {
		return _signature != null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.infra.ws.keymgt.v2.itf.IClientInfo#hasTimestamp()
	 */
	@Override
	public boolean hasTimestamp() {
		return _ts != -1;
	}

	

}
