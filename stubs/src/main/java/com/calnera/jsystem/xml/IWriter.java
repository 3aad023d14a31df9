// Stand-in for the jsystem XML writer (outside code, not available).
package com.calnera.jsystem.xml;

import javax.xml.stream.XMLStreamException;

public interface IWriter
{
  void writeStartDocument(boolean standalone) throws XMLStreamException;

  void writeStartElement(String name) throws XMLStreamException;

  void writeAttribute(String name, String value) throws XMLStreamException;

  void writeCharacters(String text) throws XMLStreamException;

  void writeEndElement() throws XMLStreamException;

  /** Closes every element still open. */
  void writeEndDocument() throws XMLStreamException;
}
