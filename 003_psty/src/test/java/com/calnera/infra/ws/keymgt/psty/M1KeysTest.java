/*
 * Runs the V1 key service and black box against M1PersistencyDriver, with the M1StandInFolder
 * property pointing at a temporary folder whose users.properties holds the accepted user and
 * password. One admin key, made once for the class, authorises the key jobs; keys are issued with
 * hour-based validities, -1 giving keys already expired at creation. The store is shared by all
 * tests in the class, so several counts are checked relative to earlier values or as lower bounds.
 * CleanM1InvalidKeys is driven through its main with printing captured.
 */
package com.calnera.infra.ws.keymgt.psty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.infra.ws.keymgt.CredentialSet;
import com.calnera.infra.ws.keymgt.CredentialSetDeserializer;
import com.calnera.infra.ws.keymgt.KeyCredentialSet;
import com.calnera.infra.ws.keymgt.PLMKeyBlackBox;
import com.calnera.infra.ws.keymgt.PLMKeyService;
import com.calnera.infra.ws.keymgt.PersistencyDriverFactory;
import com.calnera.infra.ws.keymgt.def.CredentialsType;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.exceptions.PLMKeyExpirationException;
import com.calnera.infra.ws.keymgt.itf.IPersistencyDriver;
import com.calnera.infra.ws.session.PLMSessionKeyBlackBoxFactory;
import com.calnera.infra.ws.session.itf.IPLMSessionKeyBlackBox;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IMethodData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The V1 key jobs on the default key store: M1PersistencyDriver on the M1 stand-in.
 */
public class M1KeysTest
{
  /**
   * 3,600,000 milliseconds, the unit for the expiration checks below.
   */
  private static final long HOUR = 3600 * 1000L;
  private static String adminKey;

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
  public static void createAdminKey() throws Exception
  {
    File folder = Files.createTempDirectory("m1").toFile();
    System.setProperty("M1StandInFolder", folder.getPath());
    // the keys are kept in a vault that is not the default one
    System.setProperty("JSystemWS.VaultName", "Key Vault");
    // Only admin/secret is listed, so generatePLMKey below succeeds while the admin/wrong pair of
    // refusesAWrongM1Password is refused.
    Files.write(new File(folder, "users.properties").toPath(), "admin=secret\n".getBytes());
    // Service calls take an admin key as their first input, so the first admin key comes from
    // generatePLMKey with user and password instead.
    adminKey = PLMKeyBlackBox.getInstance().generatePLMKey("admin", "secret", "KEYADMIN",
        new CredentialSet("admin", "secret", "KEYADMIN", "KEYADMIN:30").getXMLCredentials());
  }

  /**
   * auth carries the applicative list (set id, then SecurityContext, Machine, Port, URLPath) and
   * app the validity list (set id, then hours); user and password are always john and pwd.
   */
  private static String simpleKey(String auth, String app) throws Exception
  {
    MethodData md = new MethodData(adminKey, "john", "pwd", auth, app);
    new PLMKeyService().generatePLMKeyFromSimpleContext(md);
    return (String) md.out;
  }

  private static M1PersistencyDriver driver() throws PLMKeyException
  {
    // The cast fails if the factory returns any other driver, so the tests using it also confirm
    // which driver is active.
    return (M1PersistencyDriver) PersistencyDriverFactory.getProviderInstance();
  }

  @Test
  public void issuesAKeyFromASimpleContext() throws Exception
  {
    long before = System.currentTimeMillis();
    String key = simpleKey("V6LOGIN:ctx1:host1:8080:/path", "V6LOGIN:2");
    assertTrue(key, key.matches("0[0-9A-Fa-f]{32}"));
    Hashtable creds = PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey(key, CredentialsType.AllType);
    assertEquals("john", creds.get("user"));
    assertEquals("pwd", creds.get("password"));
    assertEquals("ctx1", creds.get("SecurityContext"));
    assertEquals("host1", creds.get("Machine"));
    assertEquals("8080", creds.get("Port"));
    assertEquals("/path", creds.get("URLPath"));
    assertEquals("V6LOGIN", creds.get("infra:appID"));
    long expiration = ((Date) creds.get("infra:keyExpiration")).getTime();
    // For V6LOGIN:2 the expiration should sit 7,200,000 ms after before; 5,000 ms of slack covers
    // the time spent issuing.
    assertTrue(Math.abs(expiration - before - 2 * HOUR) < 5000);
    assertNotNull(creds.get("infra:keyCreation"));
  }

  @Test
  public void issuesAKeyFromAStructuredContext() throws Exception
  {
    String xml = "<credentialset id=\"V6LOGIN\" version=\"1.0\">"
        + "<authentication><credential name=\"user\">mary</credential><credential name=\"password\">pw</credential></authentication>"
        + "<applicative><credential name=\"SecurityContext\">ctx2</credential><credential name=\"Machine\">host2</credential>"
        + "<credential name=\"Port\">80</credential><credential name=\"URLPath\">/root</credential></applicative>"
        + "<validity><credential name=\"hours\">3</credential></validity></credentialset>";
    Object cs = new CredentialSetDeserializer().deserialize(new StringReader(xml));
    MethodData md = new MethodData(adminKey, cs);
    new PLMKeyService().generatePLMKeyFromStructuredContext(md);
    String key = (String) md.out;
    assertTrue(key, key.matches("0[0-9A-Fa-f]{32}"));
    Hashtable creds = PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey(key, CredentialsType.AllType);
    assertEquals("mary", creds.get("user"));
    assertEquals("host2", creds.get("Machine"));
    long expiration = ((Date) creds.get("infra:keyExpiration")).getTime();
    // Compared with the time after issue: three hours, 10,800,000 ms, within 5,000 ms.
    assertTrue(Math.abs(expiration - System.currentTimeMillis() - 3 * HOUR) < 5000);
  }

  @Test
  public void revokedKeysAreRefused() throws Exception
  {
    String key = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:1");
    // Passes before revocation, so the failing lookup after it is due to revokePLMKeys.
    PLMKeyBlackBox.getInstance().checkPLMKey(key);
    new PLMKeyService().revokePLMKeys(new MethodData(adminKey, Arrays.asList(key)));
    try
    {
      PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey(key, CredentialsType.AllType);
      fail("revoked key resolved");
    }
    catch (PLMKeyException expected)
    {
    }
  }

  @Test
  public void resolvesKeysAndDefinitionsThroughTheSessionBlackBox() throws Exception
  {
    String key = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:1");
    IPLMSessionKeyBlackBox bb = PLMSessionKeyBlackBoxFactory.createInstance().createSessionKeyBlackBox();
    Hashtable creds = bb.getCredentialsFromSessionKey(key, com.calnera.infra.ws.session.def.CredentialsType.AllType);
    assertEquals("m", creds.get("Machine"));
    assertEquals("Machine", bb.getCredentialDef(key, "Machine").getName());
    assertEquals("hours", PLMKeyBlackBox.getInstance().getCredentialDef(key, "hours").getName());
  }

  @Test
  public void expiredAndUnknownKeysAreRefused() throws Exception
  {
    String key = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:-1");
    try
    {
      // An expired key fails checkPLMKey with the narrower PLMKeyExpirationException.
      PLMKeyBlackBox.getInstance().checkPLMKey(key);
      fail("expired key accepted");
    }
    catch (PLMKeyExpirationException expected)
    {
    }
    try
    {
      // A key of valid form that was never issued: 0 followed by 32 zeros.
      PLMKeyBlackBox.getInstance().getCredentialsFromPLMKey("0" + "0".repeat(32), CredentialsType.AllType);
      fail("unknown key resolved");
    }
    catch (PLMKeyException expected)
    {
    }
  }

  @Test
  public void administersKeysWithAnAdminKey() throws Exception
  {
    PLMKeyBlackBox bb = PLMKeyBlackBox.getInstance();
    // Counts are read before and after because earlier tests leave keys in the shared store.
    List before = bb.getKeysCounts(adminKey);
    String valid = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:1");
    String expired = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:-1");
    assertTrue(bb.checkAdminKey(adminKey));
    assertEquals(IPersistencyDriver.ADMKEY_VALID, bb.getAdminKeyStatus(adminKey));
    List counts = bb.getKeysCounts(adminKey);
    // Two keys were made, one valid and one expired, so the first count rises by 2 and the next
    // two by 1 each.
    int[] made = { 2, 1, 1 };
    for (int i = 0; i < made.length; i++)
    {
      assertEquals((Integer) before.get(i) + made[i], counts.get(i));
    }
    Hashtable expiredKeys = bb.getExpiredKeys(adminKey, -1, -1);
    assertTrue(expiredKeys.containsKey(expired) && !expiredKeys.containsKey(valid));
    simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:-1");
    // With -1 and -1 every expired key comes back; with 0 and 0 only one does, though at least two
    // expired keys now exist.
    assertEquals(1, bb.getExpiredKeys(adminKey, 0, 0).size());
    List keys = bb.getKeys(adminKey, -1, -1);
    assertTrue(keys.contains(valid) && keys.contains(expired) && keys.contains(adminKey));
    Collection ids = bb.getApplicationIDs(adminKey);
    assertTrue(ids.contains("V6LOGIN") && ids.contains("KEYADMIN"));
    KeyCredentialSet kcs = bb.getCredentialsFromKeyAsString(valid);
    assertEquals("VALID", kcs.getStatus());
    assertEquals("V6LOGIN", kcs.getAppID());
    assertEquals("EXPIRED", bb.getCredentialsFromKeyAsString(expired).getStatus());
  }

  @Test
  public void changesExpirationAndCleansExpiredKeys() throws Exception
  {
    M1PersistencyDriver driver = driver();
    String key = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:1");
    // Status is 0 for this current key, 17 once its date is set an hour back, 0 again after the
    // two-hour extension, and 16 for a key never issued.
    assertEquals(0, driver.getValidityStatus(adminKey, key).getValue());
    driver.updatePLMKeyExpirationDate(adminKey, key, new Date(System.currentTimeMillis() - HOUR));
    assertEquals(17, driver.getValidityStatus(adminKey, key).getValue());
    // The list asked for with true includes this key once its date is in the past.
    assertTrue(driver.getKeysName(adminKey, "V6LOGIN", true).contains(key));
    driver.extendPLMKeyExpirationDate(adminKey, key, 2 * HOUR);
    assertEquals(0, driver.getValidityStatus(adminKey, key).getValue());
    assertEquals(16, driver.getValidityStatus(adminKey, "0" + "1".repeat(32)).getValue());
    try
    {
      driver.updatePLMKeyExpirationDate(adminKey, "0" + "1".repeat(32), new Date());
      fail("unknown key updated");
    }
    catch (PLMKeyException expected)
    {
    }
    // A refused clean must leave the server URI as it was, so the URL passed with a non-admin key
    // is not kept.
    String serverURI = driver.getServerURI();
    try
    {
      driver.cleanInvalidKeys(key, new URL("http://other:8080/root"));
      fail("non-admin key cleaned keys");
    }
    catch (PLMKeyException expected)
    {
    }
    assertEquals(serverURI, driver.getServerURI());

    String expired = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:-1");
    // At least 1, since expired was just made and keys left by earlier tests may also be removed.
    assertTrue(driver.cleanInvalidKeys(adminKey) >= 1);
    // After cleaning no expired key of any application is listed, while the current key stays and
    // the expired one is gone.
    assertTrue(driver.getKeysName(adminKey, "*", true).isEmpty());
    assertTrue(driver.getKeysName(adminKey, "*", false).contains(key));
    assertTrue(!driver.getKeysName(adminKey, "*", false).contains(expired));
  }

  @Test
  public void cleanM1InvalidKeysCountsListsAndRemovesExpiredKeys() throws Exception
  {
    String expired = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:-1");
    // -r gives the server URL and -k the admin key; -n with -a V6LOGIN prints the expired key, a
    // plain run cleans and prints the count, and -i prints the expired count.
    String[] base = { "-r", "http://localhost:8080/root", "-k", adminKey };
    String out = run(base, "-n", "-a", "V6LOGIN");
    assertTrue(out, out.contains(expired));
    out = run(base);
    // (?s) lets .* match across lines, and [1-9] rules out a count of 0.
    assertTrue(out, out.matches("(?s).*\\t[1-9][0-9]* keys have been cleaned.*"));
    assertTrue(run(base, "-i").contains("expired keys=0"));
    simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:-1");
    simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:1");
    out = run(base, "-i", "-a", "V6LOGIN");
    // Of the two new keys only the expired one counts, and no cleaned line is printed with -i.
    assertTrue(out, out.contains("expired keys=1") && !out.contains("cleaned"));
  }

  private static String run(String[] base, String... more)
  {
    String[] args = Arrays.copyOf(base, base.length + more.length);
    System.arraycopy(more, 0, args, base.length, more.length);
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      CleanM1InvalidKeys.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void refusesBadInputAndNonAdminKeys() throws Exception
  {
    // Three bad pairs: an unknown set id, a validity list for a different set than the applicative
    // list, and an applicative list with two of its four values; each gives ErrorType code 10001.
    for (String[] lists : new String[][] { { "UNKNOWN:a", "UNKNOWN:1" }, { "V6LOGIN:c:m:1:/p", "KEYADMIN:1" }, { "V6LOGIN:c:m", "V6LOGIN:1" } })
    {
      try
      {
        simpleKey(lists[0], lists[1]);
        fail("key issued for " + lists[0] + " / " + lists[1]);
      }
      catch (ErrorType expected)
      {
        assertEquals(10001, expected.getCode());
      }
    }
    String key = simpleKey("V6LOGIN:c:m:1:/p", "V6LOGIN:1");
    try
    {
      PLMKeyBlackBox.getInstance().getKeys(key, -1, -1);
      fail("non-admin key accepted as admin key");
    }
    catch (PLMKeyException expected)
    {
      // The message prefix is matched exactly as the code spells it.
      assertTrue(expected.getMessage().startsWith("ERROR: not and Administration Key"));
    }
    // The driver itself classes the key as not an admin key.
    assertEquals(IPersistencyDriver.ADMKEY_NOTADMINKEY, driver().getAdminKeyStatus(key));
  }

  @Test(expected = PLMKeyException.class)
  public void refusesAWrongM1Password() throws Exception
  {
    // admin/wrong does not match users.properties, so generatePLMKey throws PLMKeyException.
    PLMKeyBlackBox.getInstance().generatePLMKey("admin", "wrong", "KEYADMIN",
        new CredentialSet("admin", "wrong", "KEYADMIN", "KEYADMIN:30").getXMLCredentials());
  }
}
