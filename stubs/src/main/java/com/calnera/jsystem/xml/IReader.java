// Stand-in for the jsystem pull reader (outside code, not available).
// next() returns 1 start element, 2 end element, 3 characters, 7 end of document. The namespace
// declarations of an element follow its own attributes, with the prefix "xmlns".
package com.calnera.jsystem.xml;

public interface IReader
{
  int next() throws ReaderException;

  String getLocalName();

  String getName();

  String getNamespaceUri();

  String getText();

  int getAttributeCount();

  String getAttributeValue(int index);

  String getAttributeLocalName(int index);

  String getAttributeName(int index);

  String getAttributePrefix(int index);
}
