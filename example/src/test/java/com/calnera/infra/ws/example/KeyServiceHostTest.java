/*
 * Tests the key service host end to end by starting it in-process on a free port and calling it
 * over HTTP. An extra /receiver servlet acts as a service that gets handed a key. Each HttpClient
 * from session() keeps its own cookies, so separate clients are separate HTTP sessions. startHost
 * must run first: it writes the users file, makes the admin key and sets base, which every post()
 * call uses. stopHost stops the server.
 */
package com.calnera.infra.ws.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.infra.ws.keymgt.PLMKeyBlackBox;
import com.calnera.infra.ws.keymgt.v2.ContextDeserializer;
import com.calnera.infra.ws.keymgt.v2.ServiceKey;
import com.calnera.infra.ws.keymgt.v2.ServiceKeyBlackBoxFactory;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyBlackBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.db.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every operation through the example host, and the black box as a service that receives a key.
 */
public class KeyServiceHostTest
{
  /**
   * Base64 form of john's password from users.properties; the V2 credential sets send it with
   * ispassword="true", while the PLMKeyService calls send "jpwd" as plain text.
   */
  private static final String PWD = Base64.getEncoder().encodeToString("jpwd".getBytes());
  private static Server server;
  private static String base;
  private static String adminKey;

  /** Plays a service that receives a key: resolves it through the black box and the ContextDeserializer. */
  public static class ReceiverServlet extends HttpServlet
  {
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
      // The whole POST body is taken as the key text, with no XML wrapper.
      String key = new String(req.getInputStream().readAllBytes());
      ServiceKey sk = new ServiceKey(key);
      // The request must be attached before resolving; without it the black box throws "Missing
      // Request instance", as the last test shows.
      sk.setRequest(req);
      IServiceKeyBlackBox bb = ServiceKeyBlackBoxFactory.getBBInstance();
      try
      {
        Context ctx = (Context) bb.getContextFromKey(sk);
        Hashtable creds = bb.getCredentialsFromKey(sk);
        ContextDeserializer cd = new ContextDeserializer();
        cd.setRequest(req);
        // The deserializer reads the key from a <key> element, so the raw key is wrapped here to
        // give a second resolution path for the same key.
        Context ctx2 = (Context) cd.deserialize(new StringReader("<key>" + key + "</key>"));
        // Answers "version user connected credUser deserializedUser"; for a session key this gives
        // "2 john true john john".
        resp.getWriter().write(bb.getKeyVersion(sk) + " " + ctx.getUser() + " " + ctx.isConnected() + " " + creds.get("user") + " " + ctx2.getUser());
      }
      catch (Exception e)
      {
        // Any failure becomes a 500 whose body is the message, so assertFault can match the error
        // text.
        resp.setStatus(500);
        resp.getWriter().write(e.getMessage());
      }
    }
  }

  @BeforeClass
  public static void startHost() throws Exception
  {
    // The users file must exist before the admin key is generated at the next step; the folder is
    // passed through the M1StandInFolder property.
    File folder = Files.createTempDirectory("m1").toFile();
    System.setProperty("M1StandInFolder", folder.getPath());
    Files.write(new File(folder, "users.properties").toPath(), "admin=secret\njohn=jpwd\n".getBytes());
    adminKey = PLMKeyBlackBox.getInstance().generatePLMKey("admin", "secret", "KEYADMIN",
        new com.calnera.infra.ws.keymgt.CredentialSet("admin", "secret", "KEYADMIN", "KEYADMIN:30").getXMLCredentials());
    server = KeyServiceHost.createServer(0);
    ((ServletContextHandler) server.getHandler()).addServlet(ReceiverServlet.class, "/receiver");
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopHost() throws Exception
  {
    server.stop();
  }

  private static HttpClient session()
  {
    // A fresh CookieManager per client keeps the session cookie, so later calls from the same
    // client reach the same server session.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  private static HttpResponse<String> post(HttpClient client, String path, String body) throws Exception
  {
    HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
    return client.send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static String cs(String id, String password, String more)
  {
    return "<credentialset id=\"" + id + "\"><authentication><credential name=\"user\">john</credential>"
        + "<credential name=\"password\" ispassword=\"true\">" + password + "</credential></authentication>" + more + "</credentialset>";
  }

  private static String key(HttpResponse<String> response)
  {
    // A session key is "1" followed by 32 uppercase hex digits, 33 characters in all; a non-200
    // answer or no match fails the test with the body as the message.
    Matcher m = Pattern.compile("<key>(1[0-9A-F]{32})</key>").matcher(response.body());
    assertTrue(response.body(), response.statusCode() == 200 && m.find());
    return m.group(1);
  }

  private static String generate(HttpClient client, String credentialSet) throws Exception
  {
    return key(post(client, "/V2KeyService/generateServiceKey", "<call>" + credentialSet + "</call>"));
  }

  private static void assertFault(HttpResponse<String> response, String message)
  {
    assertEquals(response.body(), 500, response.statusCode());
    assertTrue(response.body(), response.body().contains(message));
  }

  @Test
  public void aSessionGetsKeepsAndRemovesItsKey() throws Exception
  {
    HttpClient client = session();
    String key = generate(client, cs("V6LOGIN", PWD, ""));
    // Generating again in the same session returns the same key rather than a new one.
    assertEquals(key, generate(client, cs("V6LOGIN", PWD, "")));
    assertEquals(200, post(client, "/V2KeyService/removeServiceKey", "<call>" + cs("V6LOGIN", PWD, "") + "<key>" + key + "</key></call>").statusCode());
    // Once the key is removed it is no longer attached to the session, so resolving it fails.
    assertFault(post(client, "/receiver", key), "not attached to the current session");
    // After removal, generating again in that session gives a new key.
    assertNotEquals(key, generate(client, cs("V6LOGIN", PWD, "")));
  }

  @Test
  public void aKeyFromAnotherSessionIsNeitherRemovedNorResolved() throws Exception
  {
    HttpClient owner = session();
    HttpClient other = session();
    String key = generate(owner, cs("V6LOGIN", PWD, ""));
    // The other client first gets a key of its own, so it has a session but not the owner's key.
    generate(other, cs("V6LOGIN", PWD, ""));
    assertFault(post(other, "/V2KeyService/removeServiceKey", "<call>" + cs("V6LOGIN", PWD, "") + "<key>" + key + "</key></call>"),
        "not attached to the current session");
    assertFault(post(other, "/receiver", key), "not attached to the current session");
    // Only the owner's session resolves the key.
    assertEquals("2 john true john john", post(owner, "/receiver", key).body());
  }

  @Test
  public void badCredentialsAreFaults() throws Exception
  {
    // A password that does not match users.properties is refused with SK_00_06.
    assertFault(post(session(), "/V2KeyService/generateServiceKey", "<call>" + cs("V6LOGIN", Base64.getEncoder().encodeToString("bad".getBytes()), "") + "</call>"), "SK_00_06");
    // A credential set with no user credential is refused even though a password is present.
    assertFault(post(session(), "/V2KeyService/generateServiceKey",
        "<call><credentialset id=\"V6LOGIN\"><authentication><credential name=\"password\">x</credential></authentication></credentialset></call>"),
        "User credential is NULL");
  }

  @Test
  public void eachLoginGetsAKeyThroughItsChecker() throws Exception
  {
    // These two logins run before tracing is turned on, so their output is not captured.
    generate(session(), cs("MSFLOGIN", PWD, ""));
    generate(session(), cs("ANYLOGIN", PWD, ""));
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and CATTraceLevel is set to 3; the trace monitor reads
    // that property on every call, so tracing starts at once.
    System.setOut(new PrintStream(buffer, true));
    System.setProperty("CATTraceLevel", "3");
    try
    {
      generate(session(), cs("PDSLOGIN", PWD, "<applicative><credential name=\"OnlineInstance\">inst1</credential></applicative>"));
      generate(session(), cs("CLOUDLOGIN", PWD, ""));
    }
    finally
    {
      // Clearing the property and restoring System.out in finally keeps a failed generate from
      // leaving tracing on for later tests.
      System.clearProperty("CATTraceLevel");
      System.setOut(out);
    }
    assertTrue(buffer.toString().contains("> onBeforeConnect ... DefaultChecker.") && buffer.toString().contains("> onAfterConnect ... DefaultChecker."));
    // The trace must show both DefaultChecker hooks but never john's plain password.
    assertFalse("a password is traced", buffer.toString().contains("jpwd"));
  }

  @Test
  public void clientApplicationsMustIdentifyThemselves() throws Exception
  {
    // A client element with a signature and a timestamp is accepted; without them it fails with
    // SK_0200, and the attribute name id in place of appid is refused as unexpected.
    generate(session(), cs("V6LOGIN", PWD, "<client appid=\"V6LOGIN\"><signature>sig</signature><timestamp>1700000000</timestamp></client>"));
    assertFault(post(session(), "/V2KeyService/generateServiceKey", "<call>" + cs("V6LOGIN", PWD, "<client appid=\"V6LOGIN\"/>") + "</call>"), "SK_0200");
    assertFault(post(session(), "/V2KeyService/generateServiceKey", "<call>" + cs("V6LOGIN", PWD, "<client id=\"V6LOGIN\"/>") + "</call>"),
        "UNEXPECTED XML ATTRIBUTE [id] FOR ELEMENT [client]");
  }

  @Test
  public void theSimpleOperationAnswersANilKey() throws Exception
  {
    HttpResponse<String> response = post(session(), "/V2KeyService/generateServiceKeySimple", "<call><language>en</language></call>");
    assertEquals(200, response.statusCode());
    // The back-reference \1 requires the nil attribute to use the same prefix that is bound to the
    // XML Schema instance namespace, whatever that prefix is called.
    assertTrue(response.body(), response.body().matches(".*<key xmlns:(\\w+)=\"http://www.w3.org/2001/XMLSchema-instance\" \\1:nil=\"true\"/>.*"));
  }

  @Test
  public void plmKeyServiceIssuesResolvesAndRevokesV1Keys() throws Exception
  {
    HttpClient client = session();
    HttpResponse<String> simple = post(client, "/PLMKeyService/generatePLMKeyFromSimpleContext", "<call><adminKey>" + adminKey
        + "</adminKey><user>john</user><password>jpwd</password><auth>V6LOGIN:ctx:localhost:8080:/root</auth><app>V6LOGIN:2</app></call>");
    // Keys from PLMKeyService start with "0" instead of "1", and the receiver reports them as
    // version 1 with a context that is not connected.
    Matcher m = Pattern.compile("<return>(0[0-9A-F]{32})</return>").matcher(simple.body());
    assertTrue(simple.body(), m.find());
    String v1 = m.group(1);
    assertEquals("1 john false john john", post(client, "/receiver", v1).body());

    HttpResponse<String> structured = post(client, "/PLMKeyService/generatePLMKeyFromStructuredContext", "<call><adminKey>" + adminKey
        + "</adminKey><credentialset id=\"V6LOGIN\" version=\"1.0\"><authentication><credential name=\"user\">john</credential>"
        + "<credential name=\"password\">jpwd</credential></authentication><applicative><credential name=\"SecurityContext\">c</credential>"
        + "<credential name=\"Machine\">m</credential><credential name=\"Port\">1</credential><credential name=\"URLPath\">p</credential>"
        + "</applicative><validity><credential name=\"hours\">1</credential></validity></credentialset></call>");
    assertTrue(structured.body(), structured.body().matches(".*<return>0[0-9A-F]{32}</return>.*"));

    // The admin key authorises revocation; after it, resolving the revoked key fails with
    // SK_02_02.
    assertEquals(200, post(client, "/PLMKeyService/revokePLMKeys", "<call><adminKey>" + adminKey + "</adminKey><keys><key>" + v1 + "</key></keys></call>").statusCode());
    assertFault(post(client, "/receiver", v1), "SK_02_02");
    // An unknown login id in the auth and app values gives a fault carrying code 10001.
    assertFault(post(client, "/PLMKeyService/generatePLMKeyFromSimpleContext", "<call><adminKey>" + adminKey
        + "</adminKey><user>john</user><password>jpwd</password><auth>NOSUCHID:x</auth><app>NOSUCHID:1</app></call>"), "<code>10001</code>");
  }

  @Test
  public void theBlackBoxRefusesMalformedKeysAndKeysWithoutARequest() throws Exception
  {
    IServiceKeyBlackBox bb = ServiceKeyBlackBoxFactory.getBBInstance();
    // "1" plus 31 zeros is 32 characters, one short of a key; "2" plus 32 zeros has the right
    // length but the wrong leading digit; "1" plus 32 zeros is well formed but the ServiceKey has
    // no request attached.
    String[][] cases = { { "1" + "0".repeat(31), "SK_02_03" }, { "2" + "0".repeat(32), "SK_02_01" }, { "1" + "0".repeat(32), "Missing Request instance" }, { "", "SK_02_03" } };
    for (String[] c : cases)
    {
      try
      {
        bb.getContextFromKey(new ServiceKey(c[0]));
        fail("accepted " + c[0]);
      }
      catch (ServiceKeyException expected)
      {
        // Only the start of the message is compared, so extra detail after the code does not break
        // the test.
        assertTrue(expected.getMessage(), expected.getMessage().startsWith(c[1]));
      }
    }
    // Reading the version needs no request: the same request-less key that fails to resolve still
    // reports version "2".
    assertEquals("2", bb.getKeyVersion(new ServiceKey("1" + "0".repeat(32))));
  }
}
