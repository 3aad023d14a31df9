/*
 * Drives PLMKeyService and PLMKeyBlackBox with the PersistencyDriver property naming
 * InMemoryDriver: issuing keys from a simple or a structured context, reading them through the key
 * and session black boxes, revoking and expiring them, and refusing a non-admin key. The admin key
 * is read by reflection from the static odtkey field of InMemoryDriver rather than issued.
 */
package com.calnera.infra.ws.keymgt.psty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.infra.ws.keymgt.CredentialSet;
import com.calnera.infra.ws.keymgt.CredentialSetDeserializer;
import com.calnera.infra.ws.keymgt.PLMKeyBlackBox;
import com.calnera.infra.ws.keymgt.PersistencyDriverFactory;
import com.calnera.infra.ws.keymgt.PLMKeyService;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.session.PLMSessionKeyBlackBoxFactory;
import com.calnera.infra.ws.session.itf.IPLMSessionKeyBlackBox;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IMethodData;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The V1 key jobs on InMemoryDriver, chosen by the PersistencyDriver setting.
 */
public class InMemoryDriverKeysTest
{
  private static String adminKey;

  /**
   * Feeds the service its inputs in the order given and keeps only the last output written;
   * reading past the inputs throws NoSuchElementException from the iterator.
   */
  static class MethodData implements IMethodData
  {
    private final Iterator<Object> _in;
    Object out;

    MethodData(Object... inputs)
    {
      _in = Arrays.asList(inputs).iterator();
    }

    public Object readNextInputParam()
    {
      return _in.next();
    }

    public void writeNextOutputParam(Object value)
    {
      out = value;
    }
  }

  @BeforeClass
  public static void chooseTheDriver() throws Exception
  {
    // a session black box made while the driver cannot load is built again once it can
    System.setProperty("PersistencyDriver", "no.such.Driver");
    PLMSessionKeyBlackBoxFactory.createInstance().createSessionKeyBlackBox();
    System.setProperty("PersistencyDriver", InMemoryDriver.class.getName());
    // get(null) works only because the field is static; setAccessible lets the test read it
    // whatever its declared access.
    Field odtkey = InMemoryDriver.class.getDeclaredField("odtkey");
    odtkey.setAccessible(true);
    adminKey = (String) odtkey.get(null);
  }

  private static String simpleKey(String app) throws Exception
  {
    // The password holds &, < and >, so the later assertion shows those characters come back
    // unchanged.
    MethodData md = new MethodData(adminKey, "john", "p&w<d>", "V6LOGIN:ctx:host:8080:/path", app);
    new PLMKeyService().generatePLMKeyFromSimpleContext(md);
    return (String) md.out;
  }

  @Test
  public void issuesAndResolvesAKeyFromASimpleContext() throws Exception
  {
    String key = simpleKey("V6LOGIN:2");
    // A key is the digit 0 followed by 32 hexadecimal digits.
    assertTrue(key, key.matches("0[0-9A-Fa-f]{32}"));
    Hashtable creds = PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey(key, CredentialsType.AllType);
    assertEquals("john", creds.get("user"));
    assertEquals("p&w<d>", creds.get("password"));
    assertEquals("host", creds.get("Machine"));
    // Besides the set's own credentials, the lookup adds infra:appID holding the set id.
    assertEquals("V6LOGIN", creds.get("infra:appID"));
    assertEquals("Machine", PLMKeyBlackBox.getInstance().getCredentialDef(key, "Machine").getName());
    IPLMSessionKeyBlackBox session = PLMSessionKeyBlackBoxFactory.createInstance().createSessionKeyBlackBox();
    // The session black box takes its own CredentialsType from the session package, yet resolves
    // the same key and its definitions.
    assertEquals("8080", session.getCredentialsFromSessionKey(key, com.calnera.infra.ws.session.def.CredentialsType.AllType).get("Port"));
    assertEquals("Port", session.getCredentialDef(key, "Port").getName());
  }

  @Test
  public void issuesAKeyFromAStructuredContext() throws Exception
  {
    String xml = "<credentialset id=\"V6LOGIN\" version=\"1.0\"><authentication><credential name=\"user\">mary</credential>"
        + "<credential name=\"password\">pw</credential></authentication><applicative><credential name=\"SecurityContext\">c</credential>"
        + "<credential name=\"Machine\">m</credential><credential name=\"Port\">1</credential><credential name=\"URLPath\">/p</credential>"
        + "</applicative><validity><credential name=\"hours\">1</credential></validity></credentialset>";
    MethodData md = new MethodData(adminKey, new CredentialSetDeserializer().deserialize(new StringReader(xml)));
    new PLMKeyService().generatePLMKeyFromStructuredContext(md);
    Hashtable creds = PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey((String) md.out, CredentialsType.AllType);
    assertEquals("mary", creds.get("user"));
  }

  @Test
  public void revokedAndExpiredKeysAreRefused() throws Exception
  {
    String revoked = simpleKey("V6LOGIN:1");
    // Resolving it once before revocation shows that the refusal below comes from revokePLMKeys.
    PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey(revoked, CredentialsType.AllType);
    new PLMKeyService().revokePLMKeys(new MethodData(adminKey, Arrays.asList(revoked)));
    // A validity of -1 hours gives an expiration already past at issue.
    String expired = simpleKey("V6LOGIN:-1");
    // The admin key read from the driver is refused by this lookup as well.
    for (String key : new String[] { revoked, expired, adminKey })
    {
      try
      {
        PLMKeyBlackBox.getInstance().getCredentialsFromKeyAsString(key);
        fail("key resolved: " + key);
      }
      catch (PLMKeyException expected)
      {
        // == is enough because key takes the same String objects that were put in the array; only
        // the expired key's message is checked.
        if (key == expired)
          assertEquals("key is Obsolete", expected.getMessage());
      }
    }
  }

  @Test
  public void onlyAValidAdminKeyIssuesKeys() throws Exception
  {
    String ordinary = simpleKey("V6LOGIN:2");
    // An ordinary key as first input must make the service throw ErrorType.
    MethodData md = new MethodData(ordinary, "john", "pwd", "V6LOGIN:ctx:host:8080:/path", "V6LOGIN:2");
    try
    {
      new PLMKeyService().generatePLMKeyFromSimpleContext(md);
      fail("an ordinary key issued a key");
    }
    catch (ErrorType expected)
    {
    }
    try
    {
      // Calling the driver directly shows the admin check also holds below the service.
      PersistencyDriverFactory.getProviderInstance().storeKeyCredentials(ordinary, "", "new" + ordinary, "KEYADMIN",
          new CredentialSet("admin", "secret", "KEYADMIN", "KEYADMIN:30").getXMLCredentials());
      fail("an ordinary key stored an admin key");
    }
    catch (PLMKeyException expected)
    {
    }
  }
}
