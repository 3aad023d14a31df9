package com.calnera.infra.ws.keymgt.v2;

import com.calnera.infra.ws.keymgt.Credential;

import java.util.ArrayList;
import java.util.List;

/**
 * Credential set.
 * Cet objet reçoit desx informations de cretenciels venant de l'appelant,
 * et utilisées ultérieurement pour le décodage du ServiceKey.
 *
 * Seul le pôle d'authentifiaction client est valorisé.
 *
 * Attention cet objet est alimenté en fonction du DataBinding
 * côté WebService
 */
public class CredentialSet {

	/**
	 * Set from the root element's attributes by CredentialSetDeserializer. The version is "1.0"
	 * there unless the root has exactly two attributes.
	 */
	private String _defId;
	private String _defVersion;

	/**
	 * Each list is created on its first add and stays null until then. The has... checks are null
	 * tests, and the getters may return null.
	 */
	private List<Credential> _authCreds;
	private List<Credential> _applCreds;
	private ClientInfo _clientIdentification;
	private Object _req;

	/**
	 * Constructor par défaut.
	 */
	public CredentialSet() {
		// constructeur par dfaut.
	}

	/**
	 * @param i_defid
	 * @param i_defVersion
	 */
	public CredentialSet(String i_defid, String i_defVersion)
	{
		_defId = i_defid;
		_defVersion = i_defVersion;
	}

	/**
	 * Obtenir l'id du ServiceKey.
	 * @return
	 */
	public String getID()
	{
		return _defId;
	}

	/**
	 * Obtenir la version du ServiceKey.
	 * @return
	 */
	public String getVersion()
	{
		return _defVersion;
	}

	/**
	 * Obtenir la liste des credentials.
	 * @return
	 */
	public List<Credential> getAuthenticationCredentials()
	{
		return _authCreds;
	}

	/**
	 * Obtenir l'objet request d'origine.
	 * @return
	 */
	public Object getRequest()
	{
		return _req;
	}

	/**
	 * Holds whatever request object the deserializer was given, unchanged and typed only as
	 * Object.
	 */
	public void setRequest(Object o)
	{
		_req = o;
	}

	/**
	 * Only the first call takes effect. Later IDs are ignored and the existing client info is
	 * kept.
	 */
	public void setClientID(String i_clientApli)
	{
		if(_clientIdentification == null) {
			_clientIdentification = new ClientInfo(i_clientApli);			
		}
	}

	public void addAuthenticationCredential(String i_name, String i_value,
			boolean i_isPwd) {
		if (_authCreds == null)
		{
			_authCreds = new ArrayList<Credential>();
		}
		Credential c = new Credential(i_name, i_value, i_isPwd);
		_authCreds.add(c);
	}

	public void addApplicativeCredential(String i_key, String i_value, boolean i_isPwd)
	{
		if (_applCreds == null)
		{
			_applCreds = new ArrayList<Credential>();
		}
		Credential c = new Credential(i_key, i_value, i_isPwd);
		_applCreds.add(c);
	}

	/**
	 * The client signature, timestamp and credentials are silently dropped until setClientID has
	 * created the client info.
	 */
	public void setClientSignature(String i_sig)
	{
		if(_clientIdentification != null) {
			_clientIdentification.setSignature(i_sig);
		}
	}

	public void setClientTimestamp(long i_ts)
	{
		if(_clientIdentification != null ) {
			_clientIdentification.setTimestamp(i_ts);
		}
	}

	public void addClientCredential(String i_cle, String i_value, boolean i_isPwd)
	{
		if(_clientIdentification != null) {
			_clientIdentification.addCredential(i_cle, i_value, i_isPwd);
		}
	}

	/**
	 * Verifie la presence d'informations d'authentification.
	 * @return
	 */
	public boolean hasAuthenticationCredentials()
	{
		return _authCreds != null;
	}

	/**
	 * Verifie la presence d'informations applicatives de controle.
	 * @return
	 */
	public boolean hasApplicativeCredentials()
	{
		return _applCreds != null;
	}

	/**
	 * check client informations.
	 * @return
	 */
	public boolean hasClientInformation()
	{
		return _clientIdentification != null;
	}

	/**
	 * Obtenir l'objet contenant les informations du client.
	 * @return
	 */
	public ClientInfo getClientInformation()
	{
		return _clientIdentification;
	}

	/**
	 * obtenir la liste des credentiels applicatifs.
	 * @return
	 */
	public List<Credential> getApplicativeCredentials()
	{
		return _applCreds;
	}

}
