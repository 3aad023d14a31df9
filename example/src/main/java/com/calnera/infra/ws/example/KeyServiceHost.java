// Example host: plays the part of the web-service framework that hosts the key services. One
// servlet on embedded Jetty serves POST /PLMKeyService/<operation> and POST /V2KeyService/<operation>;
// the child elements of the body's root element are the operation's inputs, in order.
package com.calnera.infra.ws.example;

import com.calnera.infra.ws.keymgt.IPLMKeyManagement;
import com.calnera.infra.ws.keymgt.PLMKeyService;
import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.ServiceKeyDeserializer;
import com.calnera.infra.ws.keymgt.v2.ServiceKeySerializer;
import com.calnera.infra.ws.keymgt.v2.holders.ServiceKeyHolder;
import com.calnera.infra.ws.keymgt.v2.impl.V2KeyService;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyManagement_;
import com.calnera.jsystem.util.Sys;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.impl.IRequestAware;
import com.calnera.jsystem.ws.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Jetty makes one instance of this servlet for the context, so the two service objects below are
 * shared by every request, including concurrent ones.
 */
public class KeyServiceHost extends HttpServlet
{
  private final IPLMKeyManagement _plmKeyService = new PLMKeyService();
  private final IServiceKeyManagement_ _v2KeyService = new V2KeyService();

  /** Port from the setting KeyServiceHostPort (default 8080), on 127.0.0.1. */
  public static void main(String[] args) throws Exception
  {
    // With no setting the port is 8080; a value that is not a number makes parseInt throw before
    // the server starts.
    String port = Sys.getEnvEx("KeyServiceHostPort");
    Server server = createServer(port == null ? 8080 : Integer.parseInt(port));
    server.start();
    System.out.println("Key service host listening on " + server.getURI());
    server.join();
  }

  public static Server createServer(int port)
  {
    Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(KeyServiceHost.class, "/*");
    server.setHandler(context);
    return server;
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    StringWriter out = new StringWriter();
    out.write("<response>");
    try
    {
      String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().split("/");
      if (path.length != 3)
      {
        throw new IllegalArgumentException("ERROR : expected /PLMKeyService/<operation> or /V2KeyService/<operation>");
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness makes getLocalName return the name without its prefix; without it that
      // call returns null and no credentialset element would be recognised.
      dbf.setNamespaceAware(true);
      List<Element> inputs = children(dbf.newDocumentBuilder().parse(req.getInputStream()).getDocumentElement());
      if ("PLMKeyService".equals(path[1]))
      {
        callPLMKeyService(path[2], inputs, req, out);
      }
      else if ("V2KeyService".equals(path[1]))
      {
        callV2KeyService(path[2], inputs, req, out);
      }
      else
      {
        throw new IllegalArgumentException("ERROR : unknown service " + path[1]);
      }
      // Reached only when the call succeeded; on failure the partial response is dropped and a
      // fault body is sent instead.
      out.write("</response>");
      reply(resp, HttpServletResponse.SC_OK, out.toString());
    }
    catch (Throwable e)
    {
      // Method.invoke wraps a failure of the service in InvocationTargetException; unwrapping one
      // level lets an ErrorType keep its code in the fault.
      Throwable fault = (e instanceof InvocationTargetException) ? e.getCause() : e;
      // Any other failure, including a bad path or body, reports code 0 with status 500.
      int code = (fault instanceof ErrorType) ? ((ErrorType) fault).getCode() : 0;
      StringWriter body = new StringWriter();
      body.write("<fault><code>" + code + "</code><message>");
      // String.valueOf turns a null message into the text null instead of failing in text.
      text(body, String.valueOf(fault.getMessage()));
      body.write("</message></fault>");
      reply(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, body.toString());
    }
  }

  private void callPLMKeyService(String operation, List<Element> inputs, HttpServletRequest req, Writer out) throws Exception
  {
    List<Object> values = new ArrayList<>();
    for (Element input : inputs)
    {
      // Each input element becomes one value: a credentialset element is deserialized, an element
      // without child elements gives its text, and any other gives the list of its children's
      // texts, so <keys><k>A</k><k>B</k></keys> becomes [A, B].
      if ("credentialset".equals(input.getLocalName()))
      {
        values.add(deserialize(new com.calnera.infra.ws.keymgt.CredentialSetDeserializer(), input, req));
      }
      else if (children(input).isEmpty())
      {
        values.add(input.getTextContent());
      }
      else
      {
        List<String> list = new ArrayList<>();
        for (Element item : children(input))
        {
          list.add(item.getTextContent());
        }
        values.add(list);
      }
    }
    MethodData md = new MethodData(values);
    // The operation must name a public IPLMKeyManagement method taking IMethodData; otherwise
    // getMethod throws NoSuchMethodException and a fault with code 0 is sent.
    IPLMKeyManagement.class.getMethod(operation, IMethodData.class).invoke(_plmKeyService, md);
    // Every output becomes its own return element, escaped, in the order written; a null output is
    // written as null.
    for (Object output : md._outputs)
    {
      out.write("<return>");
      text(out, String.valueOf(output));
      out.write("</return>");
    }
  }

  private void callV2KeyService(String operation, List<Element> inputs, HttpServletRequest req, Writer out) throws Exception
  {
    // The first method with that name is taken; if the interface had several, getMethods gives
    // them in no set order.
    for (Method m : IServiceKeyManagement_.class.getMethods())
    {
      if (m.getName().equals(operation))
      {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        ServiceKeyHolder holder = null;
        // i walks the parameters and in the XML inputs; holder parameters take no input, so the
        // two differ, and too few inputs make inputs.get throw, which becomes a fault.
        for (int i = 0, in = 0; i < types.length; i++)
        {
          if (types[i] == ServiceKeyHolder.class)
          {
            args[i] = holder = new ServiceKeyHolder();
          }
          else if (types[i] == CredentialSet.class)
          {
            args[i] = deserialize(new com.calnera.infra.ws.keymgt.v2.CredentialSetDeserializer(), inputs.get(in++), req);
          }
          else if (types[i] == ServiceKey.class)
          {
            args[i] = deserialize(new ServiceKeyDeserializer(), inputs.get(in++), req);
          }
          else
          {
            // Any other parameter gets the element's text, so it must be a String or invoke throws
            // IllegalArgumentException.
            args[i] = inputs.get(in++).getTextContent();
          }
        }
        m.invoke(_v2KeyService, args);
        if (holder != null)
        {
          // Only the holder reaches the response, as an element named key; the method's return
          // value is dropped, and with several holders only the last is written.
          new ServiceKeySerializer().serialize(holder.getValue(), "key", new HashMap(), out);
        }
        return;
      }
    }
    throw new IllegalArgumentException("ERROR : unknown operation " + operation);
  }

  private static Object deserialize(IXmlDeserializer deserializer, Element input, HttpServletRequest req) throws Exception
  {
    if (deserializer instanceof IRequestAware)
    {
      ((IRequestAware) deserializer).setRequest(req);
    }
    StringWriter xml = new StringWriter();
    // An identity transform writes the element back out as XML text for deserializers that read
    // from a Reader.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(input), new StreamResult(xml));
    return deserializer.deserialize(new StringReader(xml.toString()));
  }

  private static List<Element> children(Element parent)
  {
    List<Element> elements = new ArrayList<>();
    // Only element children count, so whitespace and text between inputs in the body are ignored.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        elements.add((Element) n);
      }
    }
    return elements;
  }

  private static void text(Writer out, String s) throws IOException
  {
    Utils.writeXml(out, s.toCharArray(), 0, s.length());
  }

  private static void reply(HttpServletResponse resp, int status, String body) throws IOException
  {
    resp.setStatus(status);
    // The content type with its charset is set before getWriter, which is when the servlet picks
    // the writer's encoding.
    resp.setContentType("text/xml;charset=UTF-8");
    resp.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
  }

  /** Hands out the inputs of one call and collects its outputs. */
  private static class MethodData implements IMethodData
  {
    /**
     * Keeps every output in order, so an operation writing several outputs gets one return element
     * each.
     */
    private final Iterator<Object> _inputs;
    private final List<Object> _outputs = new ArrayList<>();

    MethodData(List<Object> inputs)
    {
      _inputs = inputs.iterator();
    }

    public Object readNextInputParam()
    {
      return _inputs.next();
    }

    public void writeNextOutputParam(Object value)
    {
      _outputs.add(value);
    }
  }
}
