package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.def.CSDef;
import com.calnera.infra.ws.keymgt.def.CSMetadata;
import com.calnera.infra.ws.keymgt.def.CredentialDef;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.IWriter;
import com.calnera.jsystem.xml.ReaderException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.InputSource;

/**
 * A credential set is kept as its definition id plus an XML string. The credential lists are
 * parsed from that string only when first requested.
 */
public class CredentialSet
{

	private static final String UTF_8 = "UTF-8";

	/**
	 * Name of the identifier attribute
	 */
	public static final String AT_APPID = "appid";
	public static final String AT_ID = "id";
	public static final String AT_VER = "version";
	public static final String AT_NAME = "name";
	public static final String AT_GRP = "group";
	public static final String EL_USER = "user";
	public static final String EL_PWD = "password";
	public static final String EL_CS = "credentialset";
	public static final String EL_AUTH = "authentication";
	public static final String EL_APP = "applicative";
	public static final String EL_VAL = "validity";
	/**
	 * The short names a, c and v hold the authentication, applicative and validity sections in the
	 * serialized form.
	 */
	public static final String EL_A = "a";
	public static final String EL_C = "c";
	public static final String EL_V = "v";

	private String _defId;
	private String _xmlValue;
	private List _authCreds;
	private List _applicativeCreds;
	private List _valCreds;

	private String _ver = "1.0";

	public CredentialSet()
	{

	}

	/**
	 * Takes colon-separated lists whose first token is the appid. For auth "app1:u:p", app
	 * "app1:ctx", null user and pwd, and a definition with two authentication, no applicative and
	 * one validity credential, the XML gets u and p under a and ctx under v.
	 */
	public CredentialSet(
		String user,
		String pwd,
		String auth,
		String app
	)
		throws PLMKeyException
	{
		this.processData(user, pwd, auth, app);

	}

	/**
	 * Initialize a CredentialSet instance from Serialized values
	 * @param defId
	 * @param xmlValue
	 */
	public CredentialSet(
		String defId,
		String xmlValue)
	{
		// The serialized XML is stored as given. Nothing is parsed or checked until a credential
		// list is requested.
		_defId = defId;
		_xmlValue = xmlValue;

	}

	private void processData(
		String user,
		String pwd,
		String auth,
		String app
	) throws PLMKeyException
	{

		// parse the auth arguments, detect the appid

		StringTokenizer authSt = new StringTokenizer(auth, ":");
		StringTokenizer appSt = new StringTokenizer(app, ":");

		// Find the first valid appid
		String firstAuthAppId = null;
		String firstAppAppId = null;

		if (authSt.hasMoreElements())
		{
			firstAuthAppId = authSt.nextToken();
		}

		if (appSt.hasMoreElements())
		{
			firstAppAppId = appSt.nextToken();
		}

		// Both lists must name the same definition, and that id becomes this set's id.
		if (firstAppAppId == null || !firstAppAppId.equals(firstAuthAppId))
		{
			throw new PLMKeyException(
				"application IDs MUST BE THE SAME:"
				+ firstAuthAppId
				+ " and "
				+ firstAppAppId
				+ " are different");
		}

		_defId = firstAuthAppId;

		// load the credential set definition
		CSDef credSetDefinition;
		try
		{
			// Any lookup failure is rethrown as PLMKeyException with the cause attached.
			credSetDefinition = CSMetadata.getInstance().getDefinition(_defId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PLMKeyException("Error when parsing credential sets definition", e);
		}
		if (credSetDefinition == null)
		{
			throw new PLMKeyException("no definition for Credential Set ID" + _defId);
		}

		try
		{
			// the parsed authentication credentials definition
			List authCreds = null;

			// the parses applicative credentials definition
			List appCreds = null;

			// start a Stax Factory Instance
			ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
			Map configMap = new HashMap();
			// The writer is configured to emit UTF-8.
			configMap.put("CATEncoding", UTF_8);
			Factory fact =
				Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl");
			IWriter writer =
				fact.createWriter(fact.createOutputSource(xmlOut), configMap);

			writer.writeStartDocument(true);

			// 1 <credentialset id="xx.yy">
			writer.writeStartElement(EL_CS);
			writer.writeAttribute(AT_ID, _defId);
			writer.writeAttribute(AT_VER, credSetDefinition.getVersion());

			// 1.1 <a/> for authentication
			writer.writeStartElement(EL_A);
			// Stays true only if both user and pwd are null. Only then do auth tokens supply the
			// authentication credentials.
			boolean userNameEmpty = true;

			// 1.1.1 <user>
			if(user != null)
				{writer.writeStartElement( EL_USER );
				// 1.1.1.text
				writer.writeCharacters(user);
				// 1.1.1 </user>
				writer.writeEndElement();
				userNameEmpty = false;
				}

			// 1.1.2 <pwd>
			if(pwd != null)
				{writer.writeStartElement( EL_PWD );
				// 1.1.2.text
				writer.writeCharacters(pwd);
				// 1.1.2 </pwd>
				writer.writeEndElement();
				userNameEmpty = false;
				}

			// usage 0 : authentication credentials
			authCreds = credSetDefinition.getCredentials(0);
			Iterator it = authCreds.iterator();
			while (it.hasNext())
			{
				CredentialDef credentialDef = (CredentialDef) it.next();
				// Once user or pwd is given, no auth token is spent on authentication credentials.
				// The definition may then list only user or password among them.
				if(userNameEmpty)
				{
					// Tokens are matched to definitions by position, and too few tokens is an
					// error.
					if(authSt.hasMoreTokens())
					{
						String value = authSt.nextToken();
						// 1.1.1 <credential>
						writer.writeStartElement(credentialDef.getName());
						// 1.1.1 text
						writer.writeCharacters(value);
						// 1.1.1 </credential>
						writer.writeEndElement();
					}
					else
					{
						throw new PLMKeyException("input Data are not coherent with Definition" + _defId);
					}
				} else if(!credentialDef.getName().equals(EL_USER) && !credentialDef.getName().equals(EL_PWD))
				{
					throw new PLMKeyException("no authentication credentials should be defined");
				}
			}
			// 1.1 </a>
			writer.writeEndElement();

			// 1.2 <c> for application
			writer.writeStartElement(EL_C);

			// usage 1 : applicative credentials, values taken from the auth list
			appCreds = credSetDefinition.getCredentials(1);
			// Applicative credentials take the auth tokens left after the authentication ones, so
			// the auth list must follow definition order.
			it = appCreds.iterator();
			while (it.hasNext())
			{
				CredentialDef credentialDef = (CredentialDef) it.next();
				if(authSt.hasMoreTokens())
				{
					String value = authSt.nextToken();
					// 1.2.1 <credential>
					writer.writeStartElement(credentialDef.getName());
					// 1.2.1 text
					writer.writeCharacters(value);
					// 1.2.1 </credential>
					writer.writeEndElement();
				}
				else
				{
					throw new PLMKeyException("input Data are not coherent with Definition" + _defId);
				}
			}
			// 1.2 </c>
			writer.writeEndElement();

			// 1.3 <v> for Validity
			writer.writeStartElement(EL_V);
			// usage 2 : validity context
			List valDef = credSetDefinition.getCredentials(2);
			it = valDef.iterator();
			while (it.hasNext())
			{
				CredentialDef credentialDef = (CredentialDef) it.next();
				// Validity values come from the app list, after its leading appid token.
				if(appSt.hasMoreTokens())
				{
					String value = appSt.nextToken();
					// 1.3.1 <valDefItem>
					writer.writeStartElement(credentialDef.getName());
					// 1.3.1 text
					writer.writeCharacters(value);
					// 1.3.1 </valDefItem>
					writer.writeEndElement();
				}
				else
				{
					throw new PLMKeyException("input Data are not coherent with Definition" + _defId);
				}
			}
			// 1.3 </v>
			writer.writeEndElement();

			// 1 </CredentialSet>
			writer.writeEndElement();

			// Tokens left over in either list are ignored.
			writer.writeEndDocument();

			_xmlValue = xmlOut.toString(UTF_8);

			xmlOut.flush();
			xmlOut.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PLMKeyException("Error when writing the xml context", e);
		}

	}

	/**
	 * Returns the xmlCredentials value.
	 * @return String
	 */
	public String getXMLCredentials()
	{
		return _xmlValue;
	}

	/**
	 * Returns the credential set definition id.
	 * @return String
	 */
	public String getID()
	{
		return _defId;
	}

	/**
		* Returns the authenticationCredentials value.
		* @return java.util.List
		*/
	public List getAuthenticationCredentials() throws PLMKeyException
	{
		// Returns null when the XML holds no authentication credentials.
		if (_authCreds == null)
		{
			processCredentials();
		}
		return _authCreds;
	}

	/**
			* Returns the applicativeCredentials value.
			* @return java.util.List
			*/
	public List getApplicativeCredentials() throws PLMKeyException
	{
		// Returns null when the XML holds no applicative credentials.
		if (_applicativeCreds == null)
		{
			processCredentials();
		}
		return _applicativeCreds;
	}

	// parse _xmlValue and populates the authentication array
	private void processCredentials() throws PLMKeyException
	{
		// both lists are filled again from the XML
		_authCreds = null;
		_applicativeCreds = null;
		try
		{
			Factory factory = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl");
			IReader reader = factory.createReader(new InputSource(new StringReader(_xmlValue)), new HashMap());

			int evtType = -1;
			StringBuffer credVal = null;
			String credName = "";

			int mode = 0; // 1 : Auth, 2 : AppLCtx, 3 : Valid

			int depth = 0; // element depth

			// event types: 1 start element, 2 end element, 3 characters, 7 end document
			while ((evtType = reader.next()) != 7)
			{
				switch (evtType)
				{
					case 1 :
						// Section names, long or short, are checked one level under the root. A
						// credential is named by its element or by its name attribute, its text is
						// collected at depth three, and it is emitted when that element closes.
						switch (depth)
						{
							case 1 :
							{
								String name = reader.getLocalName();
								if (EL_AUTH.equals(name) || EL_A.equals(name))
								{
									mode = 1;
								}
								else if (EL_APP.equals(name) || EL_C.equals(name))
								{
									mode = 2;
								}
								else if (EL_VAL.equals(name) || EL_V.equals(name))
								{
									mode = 3;
								}

							}
							break;
							case 2 :
							{
								credName = reader.getLocalName();
								for (int i = 0;i < reader.getAttributeCount(); i++)
								{
									String aName = reader.getAttributeLocalName(i);
									if (AT_NAME.equals(aName))
									{
										credName = reader.getAttributeValue(i);
									}
								}
							}
					}

					depth++;
					break;
					case 2 :
						if (depth == 3)
						{
							// that's when we have the value for this credential
							String value = credVal == null ? "" : credVal.toString();
							Credential cred = new Credential(credName, value);
							// Parsed credentials are always unencoded. Those read in any other
							// mode, including validity, are not stored.
							if (mode == 1)
							{
								// authentication
								if (_authCreds == null)
								{
									_authCreds = new ArrayList();
								}
								_authCreds.add(cred);
							}
							else if (mode == 2)
							{
								// applicative
								if (_applicativeCreds == null)
								{
									_applicativeCreds = new ArrayList();
								}
								_applicativeCreds.add(cred);
							}

							// clean up
							credVal = null;
							credName = null;
						}

						// return to top level element 'credential'
						depth--;
						break;

					case 3 :
						if (depth == 3)
						{
							if (credVal == null)
							{
								credVal = new StringBuffer();
							}
							credVal.append(reader.getText());
						}
						break;
					default :
						// Other event types are skipped without changing the depth count.
						continue;
				}
			}
			
		}
		catch (ConfigurationException e)
		{
			e.printStackTrace();
			throw new PLMKeyException(
				"Error instantiating the XML stax parser :" + e.getLocalizedMessage());
		}
		catch (ReaderException e)
		{
			e.printStackTrace();
			throw new PLMKeyException(
				"Error when parsing XML stream : " + e.getLocalizedMessage());
		}
	}

	public void setVersion(String version)
	{
		_ver = version;
	}

}
