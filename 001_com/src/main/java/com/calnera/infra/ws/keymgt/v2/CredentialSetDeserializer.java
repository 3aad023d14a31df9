/*
 * Builds a CredentialSet from XML by pulling reader events and counting open elements in etat.
 * Depth 0 is the root, depth 1 selects the authentication, applicative or client section, and
 * depth 2 is one entry whose text becomes its value. Start events raise etat, end events lower it,
 * and text is buffered only while etat is 3, inside an entry. The object given to setRequest is
 * copied into the result, so it has to be set before deserialize is called.
 */
package com.calnera.infra.ws.keymgt.v2;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.impl.IRequestAware;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;

import java.io.Reader;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Credential set Deserializer.
 */
public class CredentialSetDeserializer implements IXmlDeserializer, IRequestAware
{
	//  Index des data dans le tableau de Credential.
	private static final int AUTH_DOMAIN_INDEX = 0;
	/**
	 * Values of target, which routes each finished entry to the matching add or set call on the
	 * result; -1 means no section is open.
	 */
	private static final int APPLI_DOMAIN_INDEX = 1;
	private static final int CLIENT_DOMAIN_INDEX = 2;

	/**
	 * Only this exact string clears the password flag, so any other ispassword value, such as
	 * "False" or "", marks the credential as a password.
	 */
	private static final String AT_FALSE = "false";


	// Attributs.
	private static final String AT_NAME = "name";
	/**
	 * The client element must carry exactly one attribute, with this local name, or
	 * deserialization fails.
	 */
	private static final String AT_CLIENTID = "appid";
	private static final String EL_SIGN = "signature";
	private static final String EL_TS = "timestamp";

	// Element de base
	private static final String EL_CS = "credentialset";
	private static final String EL_CRED = "credential";
	private static final String EL_AUTH = "authentication";
	private static final String EL_APP = "applicative";
	private static final String EL_CLIENT = "client";

	private static final String WRONG_XML_TAG_ERROR = "ERROR. UNEXPECTED XML ELEMENT : ";
	private static final String WRONG_ATT_NUMBER_ERROR = "ERROR. UNEXPECTED ATTRIBUTE COUNT : ";

	private static final String WRONG_ATT_NAME_ERROR = "ERROR. UNEXPECTED XML ATTRIBUTE [%1] FOR ELEMENT [%2] ";

	private static final String AT_PWD = "ispassword";

	private Object _request = null;

	/**
	 * Creates a new instance of CredentialSetDeserializer
	 */
	public CredentialSetDeserializer() {
		// Constructeur par défaut.
	}

	/*
	 *  (non-Javadoc)
	 * @see com.calnera.jsystem.ws.IXmlDeserializer#deserialize(java.io.Reader)
	 */
	@SuppressWarnings("unused")
	public Object deserialize(final Reader i_reader)
			throws XmlDeserializationException {
		CredentialSet ret = null;
		try {
			// creer le reader.
			final IReader reader = Factory
					.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl")
					.createReader(new InputSource(i_reader), new HashMap<>());

			// version stays "1.0" unless the root has exactly two attributes.
			int etat = 0;
			int event = -1;
			String version = "1.0";

			// Les valeurs sous etr alimenter.
			StringBuffer buff = null;

			// La cible du credential.
			int target = -1;

			// Name of current credential
			String name = null;

			// is password
			boolean ispwd = false;

			// Children seen in the current client section: the first must be signature, the second
			// timestamp, and later ones are credentials.
			int childcount = 0;

			// Set by a signature or timestamp start tag so that the next leaf end stores its text
			// there instead of adding a credential; both are cleared after each client leaf.
			boolean signatureActive = false;
			boolean timestampActive = false;

			// 7 : fin du document
			while ((event = reader.next()) != 7) {

				switch (event) {
				case 1: // debut d'element

					switch (etat) {
					case 0:

						// The root element name is not checked, and attribute 0 is taken as the id
						// whatever its name.
						String elementName = reader.getLocalName();
						// Named attributes qualified with a namespace will be of the form "[namespace]name".
						String defId = reader.getAttributeValue(0);
						// On ne recherche que DefID
						if (reader.getAttributeCount() == 2) {
							version = reader.getAttributeValue(1);
						}
						ret = new CredentialSet(defId, version);
						ret.setRequest(_request);
						break;

					case 1:
						elementName = reader.getLocalName();
						// Any section name other than these three is rejected.
						if (EL_AUTH.equals(elementName)) {
							target = AUTH_DOMAIN_INDEX;
						} else if (EL_APP.equals(elementName)) {
							target = APPLI_DOMAIN_INDEX;
						} else if (EL_CLIENT.equals(elementName)) {
							target = CLIENT_DOMAIN_INDEX;
							// On verifie qu'il y a le clientID.
							if (reader.getAttributeCount() == 1) {
								final String name1 = reader.getAttributeLocalName(0);
								if (AT_CLIENTID.equals(name1)) {
									ret.setClientID(reader.getAttributeValue(0));
								}
								else {
									final String err = WRONG_ATT_NAME_ERROR
											.replaceFirst("%1", name1)
											.replaceFirst("%2", elementName);
									throw new XmlDeserializationException(err);
								}
							} else {
								throw new XmlDeserializationException(
										WRONG_ATT_NUMBER_ERROR + elementName);
							}
						} else {
							throw new XmlDeserializationException(
									WRONG_XML_TAG_ERROR + elementName);
						}
						break;

					case 2:
						// On ne gère qu'un element.
						elementName = reader.getLocalName();
						// Cas des credentiels normaux.
						if (target <= APPLI_DOMAIN_INDEX) {
							if (EL_CRED.equals(elementName)) {
								// for loop on attributes
								ispwd = false;
								// Attributes are matched by local name in any order; without a
								// name attribute, name stays null because it is cleared after each
								// credential.
								for (int i = 0; i < reader.getAttributeCount(); i++) {
									final String attrib = reader
											.getAttributeLocalName(i);
									if (AT_NAME.equals(attrib)) {
										name = reader.getAttributeValue(i);
									} else if (AT_PWD.equals(attrib)) {
										final String bv = reader
												.getAttributeValue(i);
										if (!AT_FALSE.equals(bv)) {
											ispwd = true;
										}
									}
								}
							} else {
								throw new XmlDeserializationException(
										WRONG_XML_TAG_ERROR + elementName);
							}
						}
						// Cas des crdential du client.
						else if (target == CLIENT_DOMAIN_INDEX) {
							// On gere les deux tags
							if(childcount ==0)
							{
								// c'est la signature)
								if(EL_SIGN.equals(elementName)) {
									signatureActive = true;
								}
								else {
									throw new XmlDeserializationException(
											WRONG_XML_TAG_ERROR + elementName);
								}
							}
							else if(childcount ==1)
							{
								// c'est le timestamp)
								if(EL_TS.equals(elementName)) {
									timestampActive = true;
								}
								else {
									throw new XmlDeserializationException(
											WRONG_XML_TAG_ERROR + elementName);
								}								
							}
							else if (childcount >1)
							{
								// Sinon normal processing.
								if (EL_CRED.equals(elementName)) {
									// for loop on attributes
									ispwd = false;
									for (int i = 0; i < reader.getAttributeCount(); i++) {
										final String attrib = reader
												.getAttributeLocalName(i);
										if (AT_NAME.equals(attrib)) {
											name = reader.getAttributeValue(i);
										} else if (AT_PWD.equals(attrib)) {
											final String bv = reader
													.getAttributeValue(i);
											if (!AT_FALSE.equals(bv)) {
												ispwd = true;
											}
										}
									}
								} else {
									throw new XmlDeserializationException(
											WRONG_XML_TAG_ERROR + elementName);
								}
							}
							childcount ++;
						}
						break;
					default:
						break;
					}
					// Deeper, unexpected start tags also raise etat and fall to the default
					// branch, so their text is ignored because etat is no longer 3.
					etat++;
					break;

				case 2: // fin d'element

					// etat 3 means a depth-2 leaf is closing; for example, <credential
					// name="u">bob</credential> under authentication calls
					// addAuthenticationCredential("u", "bob", false), and an empty leaf gives "".
					if (etat == 3) {
						// On instancie le credential en fonction du tableau cible.
						String value;
						if (buff == null) {
							value = "";
						} else {
							value = buff.toString();
						}
						buff = null;
						switch (target) {
						case AUTH_DOMAIN_INDEX:
							ret.addAuthenticationCredential(name, value, ispwd);
							name = null;
							break;
						case APPLI_DOMAIN_INDEX:
							ret.addApplicativeCredential(name, value, ispwd);
							name = null;
							break;
						case CLIENT_DOMAIN_INDEX:
							if(signatureActive) {
								ret.setClientSignature(value);
							}
							else if(timestampActive){
								// An empty or non-numeric timestamp, including one with
								// surrounding whitespace, makes parseLong throw, and the outer
								// catch wraps that.
								ret.setClientTimestamp(Long.parseLong(value));
							}
							else {
								ret.addClientCredential(name, value, ispwd);
								name = null;
							}
							signatureActive = false;
							timestampActive = false;
							break;
						default:
							break;
						}
					} else if (etat == 2) {
						// childcount is reset only when a client section closes, so a later client
						// section must again begin with signature.
						if(target == CLIENT_DOMAIN_INDEX) {
							childcount = 0;
						}
						target = -1;
					}
					etat--;
					break;

				case 3: // texte

					if (etat == 3) {
						// On recupere les caracteres
						if (buff == null) {
							buff = new StringBuffer();
						}
						buff.append(reader.getText());
					}
					break;

				default:
					break;
				}
			} // End of while

		} catch (final Throwable e) {
			// Every Throwable is caught, so the exceptions thrown above come out again as the
			// cause of a new XmlDeserializationException.
			throw new XmlDeserializationException(e);
		}
		// Null when the document held no element.
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.calnera.jsystem.ws.impl.IRequestAware#setRequest(java.lang.Object)
	 */
	public void setRequest(final Object i_req) {
		_request = i_req;
	}

}
