/*
 * Implements IXmlSerializer with a serialize method that writes nothing and ignores the result,
 * element name and values map.
 */
package com.calnera.infra.ws.keymgt.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;

import java.io.Writer;
import java.util.Map;

public class SearchFilterSerializer implements IXmlSerializer 
{

  public void  serialize(Object result, String rootXmlElement, Map valuesMap, Writer writer) throws XmlSerializationException
  {
  }
}
