// Stand-in for the jsystem web-service namespace constants (outside code, not available).
package com.calnera.jsystem.ws.widl;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public class Namespace
{
  /** The XML Schema instance namespace, bound to the prefix "xsi". */
  public static final QName NS_XSI = new QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "", "xsi");
}
