// Stand-in for the jsystem web-service resource (outside code, not available).
package com.calnera.jsystem.ws.widl;

import java.net.URL;

public interface IResource
{
  String getName();

  URL getURL();
}
