// Stand-in for the jsystem SAX reader (outside code, not available): a namespace-aware JDK
// XMLReader. preloadSchemas makes the next parse validate against the given XSD files.
package com.calnera.jsystem.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SAXReader
{
  private final XMLReader _reader;

  public SAXReader()
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      _reader = factory.newSAXParser().getXMLReader();
    }
    catch (ParserConfigurationException | SAXException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void setContentHandler(ContentHandler handler)
  {
    _reader.setContentHandler(handler);
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    _reader.setErrorHandler(handler);
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    _reader.setEntityResolver(resolver);
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    _reader.setFeature(name, value);
  }

  /** Each QName holds a target namespace and the absolute path of its XSD file. */
  public void preloadSchemas(QName[] schemas) throws SAXException, IOException
  {
    StringBuilder locations = new StringBuilder();
    for (QName schema : schemas)
    {
      File file = new File(schema.getLocalPart());
      if (!file.isFile())
      {
        throw new FileNotFoundException(file.getPath());
      }
      String url = file.toURI().toString();
      if (schema.getNamespaceURI().isEmpty())
      {
        _reader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", url);
      }
      else
      {
        locations.append(schema.getNamespaceURI()).append(' ').append(url).append(' ');
      }
    }
    if (locations.length() > 0)
    {
      _reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", locations.toString().trim());
    }
  }

  public void parse(InputSource source) throws SAXException, IOException
  {
    _reader.parse(source);
  }
}
