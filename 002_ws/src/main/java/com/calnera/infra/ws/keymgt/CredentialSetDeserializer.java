/*
 * Rewrites an incoming credential-set XML document into the compact form that CredentialSet
 * parses, and returns a CredentialSet holding that rewritten XML. A single pass over reader events
 * drives the writer: the root is copied with its id and a fixed version, the authentication,
 * applicative and validity sections become a, c and v, and each credential is written as an
 * element named by its name attribute. For example, a credential element with name="user" and text
 * bob inside authentication becomes a user element with text bob inside a.
 */
package com.calnera.infra.ws.keymgt;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.IWriter;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class CredentialSetDeserializer implements IXmlDeserializer
{
	/**
	 * @see com.calnera.jsystem.ws.IXmlDeserializer#deserialize(Reader)
	 */
	public Object deserialize(Reader xmlReader) throws XmlDeserializationException
	{
		try
		{
			// start a Stax Factory Instance
			Factory fact = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl");
			IReader reader = fact.createReader(new InputSource(xmlReader), new HashMap());
					
			int evtType = -1;
			// depth counts the elements that are open, so text inside a credential arrives at
			// depth 3.
			int depth = 0; // 0 : top, 1 : category
			String attr = null;
			String name = null;
			
			 Map configMap = new HashMap();
             configMap.put("CATEncoding", "UTF-8");
			ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
			IWriter wr = fact.createWriter(fact.createOutputSource(xmlOut), configMap);
			wr.writeStartDocument(true);

			StringBuffer sb = null;
			                 
			// event types: 1 start element, 2 end element, 3 characters, 7 end document
			while ((evtType = reader.next()) != 7)
			{
				switch (evtType)
				{
					case 1 :
						switch (depth)
						{
							case 0 :
							{
								name = reader.getLocalName();
								
								// The root's first attribute is taken as the set id, whatever its
								// name; it becomes both the id attribute and the CredentialSet id.
								attr = reader.getAttributeValue(0);
								wr.writeStartElement(name);
								wr.writeAttribute(CredentialSet.AT_ID, attr);
								wr.writeAttribute(CredentialSet.AT_VER, "1.0");
							}
							break;
							
							case 1 :
							{
								String n = reader.getLocalName();
								
								// Only these three section names open an output element; the short
								// forms a, c and v are not recognised here.
								if (CredentialSet.EL_AUTH.equals(n))
								{
									n = CredentialSet.EL_A;
									wr.writeStartElement(n);
								}
								else if (CredentialSet.EL_APP.equals(n))
								{
									n = CredentialSet.EL_C;
									wr.writeStartElement(n);
								}
								else if (CredentialSet.EL_VAL.equals(n))
								{
									n = CredentialSet.EL_V;
									wr.writeStartElement(n);
								}
								
							}
							break;
							case 2:
							{
								// When several name attributes are present, each one opens its own
								// element.
								for (int i = 0;i < reader.getAttributeCount(); i++)
								{
									String aName = reader.getAttributeLocalName(i);
									if (CredentialSet.AT_NAME.equals(aName))
									{
										aName = reader.getAttributeValue(i);
										wr.writeStartElement(aName);
									}
								}
							}							
					}

					// depth counts open elements, so a credential closes at depth 3 and a section at
					// depth 2.
					depth++;
					break;
					case 2 :
						if (depth == 3)
						{
							// Text may arrive in several character events, so it is buffered and
							// written once when the credential closes; empty text writes nothing.
							if(null != sb && sb.length() > 0)
							{
								wr.writeCharacters(sb.toString());
								sb = null;
							}
							wr.writeEndElement();
							
						}						

						// return to parent level element 
						if((depth == 0) || (depth == 2))
						{
							// At depth 2 this closes an a, c or v section.
							wr.writeEndElement();
						}
						depth--;
						break;
					case 3 :
						if (depth == 3)
						{
							if(sb == null)
							{
								sb = new StringBuffer();
							}
							String text = reader.getText();
							if(null != text)
								sb.append(text);
														
						}
						break;
					default :
						continue;
				}
			}
			wr.writeEndDocument();
         
			String xmlStreamRep = xmlOut.toString("UTF-8");
			xmlOut.close();
			
			// The credentials are not parsed here; CredentialSet parses the rewritten XML the
			// first time its credential lists are requested.
			return new CredentialSet(attr, xmlStreamRep);
			
		}
		catch (Throwable e)
		{
			// Any failure, including runtime errors, reaches the caller as
			// XmlDeserializationException.
			throw new XmlDeserializationException(e);
		}		        
	}
}
