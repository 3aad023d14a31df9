// Stand-in for the jsystem XML factory implementation (outside code, not available): hands on to
// javax.xml.stream.
package com.calnera.jsystem.xml.impl;

import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.IWriter;
import com.calnera.jsystem.xml.ReaderException;

import java.io.OutputStream;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.InputSource;

public class FactoryImpl extends Factory
{
  public IReader createReader(InputSource source, Map options) throws ReaderException
  {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    try
    {
      if (source.getCharacterStream() != null)
      {
        return new Reader(factory.createXMLStreamReader(source.getCharacterStream()));
      }
      if (source.getByteStream() != null)
      {
        return new Reader(factory.createXMLStreamReader(source.getByteStream()));
      }
      return new Reader(factory.createXMLStreamReader(source.getSystemId(), new java.net.URL(source.getSystemId()).openStream()));
    }
    catch (XMLStreamException | java.io.IOException e)
    {
      throw new ReaderException(e);
    }
  }

  public IWriter createWriter(OutputStream out, Map options) throws ReaderException
  {
    String encoding = (options == null || options.get("CATEncoding") == null) ? "UTF-8" : (String) options.get("CATEncoding");
    try
    {
      return new Writer(XMLOutputFactory.newFactory().createXMLStreamWriter(out, encoding), encoding);
    }
    catch (XMLStreamException e)
    {
      throw new ReaderException(e);
    }
  }

  private static class Reader implements IReader
  {
    private final XMLStreamReader _r;

    Reader(XMLStreamReader r)
    {
      _r = r;
    }

    public int next() throws ReaderException
    {
      try
      {
        while (_r.hasNext())
        {
          switch (_r.next())
          {
            case XMLStreamConstants.START_ELEMENT: return 1;
            case XMLStreamConstants.END_ELEMENT: return 2;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
            case XMLStreamConstants.SPACE: return 3;
            case XMLStreamConstants.END_DOCUMENT: return 7;
            default: break;
          }
        }
        return 7;
      }
      catch (XMLStreamException e)
      {
        throw new ReaderException(e);
      }
    }

    public String getLocalName()
    {
      return _r.getLocalName();
    }

    public String getName()
    {
      String prefix = _r.getPrefix();
      return (prefix == null || prefix.isEmpty()) ? _r.getLocalName() : prefix + ":" + _r.getLocalName();
    }

    public String getNamespaceUri()
    {
      return _r.getNamespaceURI();
    }

    public String getText()
    {
      return _r.getText();
    }

    public int getAttributeCount()
    {
      return _r.getAttributeCount() + _r.getNamespaceCount();
    }

    private int nsIndex(int index)
    {
      return index - _r.getAttributeCount();
    }

    public String getAttributeValue(int index)
    {
      return nsIndex(index) < 0 ? _r.getAttributeValue(index) : _r.getNamespaceURI(nsIndex(index));
    }

    public String getAttributeLocalName(int index)
    {
      if (nsIndex(index) < 0)
      {
        return _r.getAttributeLocalName(index);
      }
      String prefix = _r.getNamespacePrefix(nsIndex(index));
      return (prefix == null || prefix.isEmpty()) ? "xmlns" : prefix;
    }

    public String getAttributeName(int index)
    {
      String prefix = getAttributePrefix(index);
      String local = getAttributeLocalName(index);
      return (prefix == null || local.equals(prefix)) ? local : prefix + ":" + local;
    }

    public String getAttributePrefix(int index)
    {
      if (nsIndex(index) >= 0)
      {
        String prefix = _r.getNamespacePrefix(nsIndex(index));
        return (prefix == null || prefix.isEmpty()) ? null : "xmlns";
      }
      String prefix = _r.getAttributePrefix(index);
      return (prefix == null || prefix.isEmpty()) ? null : prefix;
    }
  }

  private static class Writer implements IWriter
  {
    private final XMLStreamWriter _w;
    private final String _encoding;

    Writer(XMLStreamWriter w, String encoding)
    {
      _w = w;
      _encoding = encoding;
    }

    public void writeStartDocument(boolean standalone) throws XMLStreamException
    {
      _w.writeStartDocument(_encoding, "1.0");
    }

    public void writeStartElement(String name) throws XMLStreamException
    {
      _w.writeStartElement(name);
    }

    public void writeAttribute(String name, String value) throws XMLStreamException
    {
      _w.writeAttribute(name, value);
    }

    public void writeCharacters(String text) throws XMLStreamException
    {
      _w.writeCharacters(text);
    }

    public void writeEndElement() throws XMLStreamException
    {
      _w.writeEndElement();
    }

    public void writeEndDocument() throws XMLStreamException
    {
      _w.writeEndDocument();
      _w.flush();
    }
  }
}
