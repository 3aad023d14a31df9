// Stand-in for the jsystem web-service XML helpers (outside code, not available).
package com.calnera.jsystem.ws.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class Utils
{
  /**
   * The prefix bound to uri in nsContext (prefix to namespace). When there is none, a new prefix is
   * bound and declared on the element being written.
   */
  public static String getPrefixForUri(Writer writer, Map nsContext, String uri) throws IOException
  {
    for (Object entry : nsContext.entrySet())
    {
      Map.Entry e = (Map.Entry) entry;
      if (uri.equals(e.getValue()))
      {
        return (String) e.getKey();
      }
    }
    String prefix = "ns" + nsContext.size();
    nsContext.put(prefix, uri);
    writer.write(" xmlns:" + prefix + "=\"");
    writeXml(writer, uri.toCharArray(), 0, uri.length());
    writer.write("\"");
    return prefix;
  }

  /** Writes the characters with the XML special characters escaped. */
  public static void writeXml(Writer writer, char[] chars, int offset, int length) throws IOException
  {
    for (int i = offset; i < offset + length; i++)
    {
      char c = chars[i];
      switch (c)
      {
        case '<': writer.write("&lt;"); break;
        case '>': writer.write("&gt;"); break;
        case '&': writer.write("&amp;"); break;
        case '"': writer.write("&quot;"); break;
        case '\'': writer.write("&apos;"); break;
        default: writer.write(c);
      }
    }
  }
}
