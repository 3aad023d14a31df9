// Stand-in for the jsystem web-service serializer interface (outside code, not available).
package com.calnera.jsystem.ws;

import java.io.Writer;
import java.util.Map;

public interface IXmlSerializer
{
  void serialize(Object value, String elementName, Map nsContext, Writer writer) throws XmlSerializationException;
}
