/*
 * Implements IXmlDeserializer by returning null for every input, without reading from the reader.
 */
package com.calnera.infra.ws.keymgt.xml;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;

import java.io.Reader;

public class SearchFilterDeserializer implements IXmlDeserializer
{

  public Object deserialize(Reader reader) throws XmlDeserializationException
  {
    return null;
  }
}
