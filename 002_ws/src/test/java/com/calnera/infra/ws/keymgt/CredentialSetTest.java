/*
 * Checks that a V6LOGIN set built from colon-separated lists and the same set deserialized from
 * XML give equal credential lists, including a user name with ö, and that a KEYADMIN set has
 * authentication credentials but a null applicative list.
 */
package com.calnera.infra.ws.keymgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

/**
 * Reading back the credential lists of a set, as written from lists or from a structured context.
 * The module's tests run with a default charset that is not UTF-8.
 */
public class CredentialSetTest
{
  @Test
  public void readsBackTheCredentialsItWrote() throws Exception
  {
    String xml = "<credentialset id=\"V6LOGIN\" version=\"1.0\"><authentication><credential name=\"user\">j\u00f6hn</credential>"
        + "<credential name=\"password\">pwd</credential></authentication><applicative><credential name=\"SecurityContext\">c</credential>"
        + "<credential name=\"Machine\">m</credential><credential name=\"Port\">1</credential><credential name=\"URLPath\">/p</credential>"
        + "</applicative><validity><credential name=\"hours\">2</credential></validity></credentialset>";
    // The applicative list begins with the set id, so c, m, 1 and /p fill SecurityContext,
    // Machine, Port and URLPath in that order, and index 3 is /p.
    CredentialSet[] sets = { new CredentialSet("j\u00f6hn", "pwd", "V6LOGIN:c:m:1:/p", "V6LOGIN:2"),
        (CredentialSet) new CredentialSetDeserializer().deserialize(new StringReader(xml)) };
    for (CredentialSet cs : sets)
    {
      List auth = cs.getAuthenticationCredentials();
      assertEquals(2, auth.size());
      assertEquals("user", ((Credential) auth.get(0)).getName());
      assertEquals("j\u00f6hn", ((Credential) auth.get(0)).getValue());
      assertEquals("/p", ((Credential) cs.getApplicativeCredentials().get(3)).getValue());
    }
    CredentialSet admin = new CredentialSet("admin", "secret", "KEYADMIN", "KEYADMIN:30");
    // Read once before the asserted read, so the size check also shows that a second call still
    // gives two entries.
    admin.getAuthenticationCredentials();
    assertNull(admin.getApplicativeCredentials());
    assertEquals(2, admin.getAuthenticationCredentials().size());
  }
}
