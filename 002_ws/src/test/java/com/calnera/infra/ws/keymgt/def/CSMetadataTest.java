/*
 * Tests CSMetadata, one shared instance holding the credential set definitions: the shipped
 * KEYADMIN and V6LOGIN ones, checking a set's XML against its definition, and parsing more
 * .credset files through the inner XSDSchema class, which adds their sets to that same instance.
 * Inputs are copies of the shipped KEYADMIN.credset edited by plain text replacement, so they
 * depend on that file's exact wording and spacing.
 */
package com.calnera.infra.ws.keymgt.def;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnera.infra.ws.keymgt.CredentialSet;
import com.calnera.infra.ws.keymgt.exceptions.ParserException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CSMetadataTest
{
  @Test
  public void loadsTheShippedDefinitions() throws Exception
  {
    CSMetadata m = CSMetadata.getInstance();
    assertTrue(m.getCredentialSetsIds().containsAll(java.util.Arrays.asList("KEYADMIN", "V6LOGIN")));
    assertEquals(4, m.getDefinition("V6LOGIN").getCredentials(1).size());
    // Duration types come back as numbers: 1 for the hours of V6LOGIN, 2 for the days of KEYADMIN.
    assertEquals(1, m.getDurationType("V6LOGIN", "hours"));
    assertEquals(2, m.getDurationType("KEYADMIN", "days"));
  }

  @Test
  public void validatesCredentialsAgainstTheirDefinition() throws Exception
  {
    CSMetadata m = CSMetadata.getInstance();
    String xml = new CredentialSet("u", "p", "V6LOGIN:c:m:1:/p", "V6LOGIN:2").getXMLCredentials();
    assertTrue(m.isValidCredentials("V6LOGIN", xml));
    // A renamed element, a non-numeric hours value and an unknown set id each make validation
    // return false rather than throw.
    assertFalse(m.isValidCredentials("V6LOGIN", xml.replace("<Machine>", "<Host>").replace("</Machine>", "</Host>")));
    assertFalse(m.isValidCredentials("V6LOGIN", xml.replace(">2<", ">two<")));
    assertFalse(m.isValidCredentials("UNKNOWN", xml));
  }

  private static File shipped(String name) throws Exception
  {
    return new File(CSMetadata.class.getResource("/resources/wscreds/" + name).toURI());
  }

  @Test
  public void readsEveryCredentialSetOfAFile() throws Exception
  {
    String good = new String(Files.readAllBytes(shipped("KEYADMIN.credset").toPath()));
    // Takes the credentialset element declaration out of the schema so it can be appended again as
    // SECOND, giving one file that defines two sets.
    String second = good.substring(good.indexOf("  <xs:element name=\"credentialset\">"), good.indexOf("</xs:schema>"));
    File dir = Files.createTempDirectory("cs dir").toFile();
    Files.copy(shipped("infra.xsd").toPath(), new File(dir, "infra.xsd").toPath());
    File two = new File(dir, "two.credset");
    // two.credset names lib/infra.xsd, which does not exist in the directory, yet its sets still
    // load.
    Files.write(two.toPath(), good.replace("KEYADMIN", "FIRST").replace("\"infra.xsd\"", "\"lib/infra.xsd\"")
        .replace("</xs:schema>", second.replace("KEYADMIN", "SECOND") + "</xs:schema>").getBytes());
    File lone = new File(dir, "lone.credset");
    Files.write(lone.toPath(), good.replace("KEYADMIN", "THIRD").getBytes());
    CSMetadata m = CSMetadata.getInstance();
    m.new XSDSchema("two", two.toURI().toURL(), true).parse();
    m.new XSDSchema("lone", lone.toURI().toURL(), true).parse();
    assertTrue(m.getCredentialSetsIds().containsAll(java.util.Arrays.asList("FIRST", "SECOND")));
    assertTrue(m.isValidCredentials("THIRD", new CredentialSet("a", "b", "KEYADMIN", "KEYADMIN:3").getXMLCredentials().replace("KEYADMIN", "THIRD")));
  }

  @Test
  public void refusesACredentialSetThatBreaksTheRules() throws Exception
  {
    String good = new String(Files.readAllBytes(shipped("KEYADMIN.credset").toPath()));
    // Four faults, one per entry: element c renamed, an unknown weeksType, the user element left
    // without a type, and the fixed version attribute removed.
    String[] broken = {
        good.replace("<xs:element name=\"c\">", "<xs:element name=\"x\">"),
        good.replace("type=\"infra:daysType\"", "type=\"infra:weeksType\""),
        good.replace("type=\"xs:string\"/>\n              <xs:element name=\"password\"", "/>\n              <xs:element name=\"password\""),
        good.replace("fixed=\"1.0\" ", "") };
    CSMetadata m = CSMetadata.getInstance();
    for (String text : broken)
    {
      File f = File.createTempFile("broken", ".credset");
      Files.write(f.toPath(), text.getBytes());
      try
      {
        m.new XSDSchema("broken", f.toURI().toURL(), true).parse();
        // Not caught below, since only ParserException is, so an accepted file fails the test.
        throw new AssertionError("accepted: " + text);
      }
      catch (ParserException expected)
      {
      }
    }
  }
}
