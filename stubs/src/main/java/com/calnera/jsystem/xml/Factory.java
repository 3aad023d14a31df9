// Stand-in for the jsystem XML factory (outside code, not available).
package com.calnera.jsystem.xml;

import java.io.OutputStream;
import java.util.Map;

import org.xml.sax.InputSource;

public abstract class Factory
{
  public static Factory createInstance(String className) throws ConfigurationException
  {
    try
    {
      return (Factory) Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | ClassCastException e)
    {
      throw new ConfigurationException("ERROR : cannot instantiate the XML factory " + className, e);
    }
  }

  public abstract IReader createReader(InputSource source, Map options) throws ReaderException;

  public OutputStream createOutputSource(OutputStream out)
  {
    return out;
  }

  /** Option "CATEncoding" names the encoding, UTF-8 by default. */
  public abstract IWriter createWriter(OutputStream out, Map options) throws ReaderException;
}
