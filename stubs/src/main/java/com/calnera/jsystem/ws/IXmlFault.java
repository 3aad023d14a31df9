// Stand-in for the jsystem web-service fault interface (outside code, not available).
package com.calnera.jsystem.ws;

public interface IXmlFault
{
  enum SoapCode { CLIENT, SERVER }
}
