/*
 * Writes a ServiceKey as a single XML element holding its value, in the form
 * ServiceKeyDeserializer reads back, or writes an empty element with xsi:nil="true" for null.
 */
package com.calnera.infra.ws.keymgt.v2;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

public class ServiceKeySerializer implements IXmlSerializer {

	public void serialize(Object value, String xmlElementName, Map nsContext, Writer writer) throws XmlSerializationException {
		try {
			
			writer.write("<");
			writer.write(xmlElementName);
			if (value == null) {
				// The prefix bound to the XML Schema instance namespace is looked up so the nil
				// attribute is qualified, e.g. <key xsi:nil="true"/>.
				String prefix = Utils.getPrefixForUri(writer, nsContext, Namespace.NS_XSI.getNamespaceURI());
				writer.write(" ");
				writer.write(prefix);
				writer.write(":nil=\"true\"");
				writer.write("/>");
			} else {
				writer.write(">");
				String s = ((ServiceKey)value).getValue();
				Utils.writeXml(writer, s.toCharArray(), 0, s.length());
				writer.write("</");
				writer.write(xmlElementName);
				writer.write(">");
			}
			
		} catch (Throwable t) {
			// Any failure, including a value that is not a ServiceKey failing the cast, is wrapped
			// in XmlSerializationException.
			throw new XmlSerializationException(t);
		}
	}

}
