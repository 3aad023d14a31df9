// Stand-in for the jsystem web-service call data (outside code, not available): an operation reads
// its inputs and writes its outputs in order.
package com.calnera.jsystem.ws;

public interface IMethodData
{
  Object readNextInputParam() throws XmlDeserializationException;

  void writeNextOutputParam(Object value) throws XmlSerializationException;
}
