// Stand-in for the jsystem web-service interface of deserializers that get the HTTP request
// (outside code, not available).
package com.calnera.jsystem.ws.impl;

public interface IRequestAware
{
  void setRequest(Object request);
}
