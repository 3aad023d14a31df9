package com.calnera.infra.ws.keymgt.v2.itf;

import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;

/**
 * The Interface IServiceKeyManagement.
 *
 */
public interface IServiceKeyManagement {

	
	/**
	 * Generate service key simple.
	 *
	 * @param md the md
	 * @throws XmlDeserializationException the xml deserialization exception
	 * @throws XmlSerializationException the xml serialization exception
	 */
	public void generateServiceKeySimple(IMethodData md)
			throws XmlDeserializationException, XmlSerializationException;

	/**
	 * Generate service key.
	 *
	 * @param md the md
	 * @throws XmlDeserializationException the xml deserialization exception
	 * @throws XmlSerializationException the xml serialization exception
	 */
	public void generateServiceKey(IMethodData md)
			throws XmlDeserializationException, XmlSerializationException;

	/**
	 * Removes the service key.
	 *
	 * @param md the md
	 * @throws XmlDeserializationException the xml deserialization exception
	 * @throws XmlSerializationException the xml serialization exception
	 */
	public void removeServiceKey(IMethodData md)
			throws XmlDeserializationException, XmlSerializationException;

}
