// Stand-in for the jsystem web-service deserializer interface (outside code, not available).
package com.calnera.jsystem.ws;

import java.io.Reader;

public interface IXmlDeserializer
{
  Object deserialize(Reader reader) throws XmlDeserializationException;
}
