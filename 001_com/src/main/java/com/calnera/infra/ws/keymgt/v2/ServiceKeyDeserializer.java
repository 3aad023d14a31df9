/*
 * Turns an XML element holding a service key's text into a ServiceKey, or into null when the
 * element carries xsi:nil, and attaches the request given through setRequest. The parser reports
 * its events back to this object. The buffer and the nil flag are instance state, so one instance
 * handles one document at a time.
 */
package com.calnera.infra.ws.keymgt.v2;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.impl.IRequestAware;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServiceKeyDeserializer extends DefaultHandler implements
		IXmlDeserializer, IRequestAware {

	private Object _request = null;

	private StringBuffer _buffer;
	private SAXReader _reader;
	private boolean _nil;

	public ServiceKeyDeserializer() {
		_reader = new SAXReader();
		_reader.setContentHandler(this);
		_reader.setErrorHandler(this);
	}

	public Object deserialize(Reader r) throws XmlDeserializationException {
		try {
			// Reset before each parse so the text or nil flag of a previous document does not
			// carry over.
			_buffer = null;
			_nil = false;
			_reader.parse(new InputSource(r));
		} catch (Exception saxe) {
			throw new XmlDeserializationException(saxe);
		}
		if (_nil)
			return null;
		// An element with no text yields a ServiceKey with an empty value.
		String value = _buffer.toString();
		ServiceKey serviceKey = new ServiceKey(value);
		serviceKey.setRequest(_request);
		return serviceKey;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {
		// A second start tag means a child element; the key must be plain text.
		if (_buffer != null)
			throw new SAXException("Nested elements inside a string");
		if (attributes.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil") != -1)
			_nil = true;
		_buffer = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!_nil)
			_buffer.append(new String(ch, start, length));
	}

	/**
	 * Must be called before deserialize for the resulting key to carry the request.
	 */
	public void setRequest(Object request) {
		_request = request;
	}

}
