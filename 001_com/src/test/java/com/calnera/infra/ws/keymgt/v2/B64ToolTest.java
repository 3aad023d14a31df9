/*
 * Runs B64Test.main with printing sent to a buffer and compares the report with the three lines
 * built by result: -e encodes its argument and decodes it back, while -d takes Base64, decodes it
 * and encodes it again.
 */
package com.calnera.infra.ws.keymgt.v2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class B64ToolTest
{
  private static String run(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      B64Test.main(args);
    }
    finally
    {
      // Restored in finally so a throwing main does not leave later tests printing into the
      // buffer.
      System.setOut(out);
    }
    return buffer.toString();
  }

  private static String result(String input, String encoded, String checked)
  {
    return String.format("Conversion Result\n\t%-7s : \"%s\"\n\t%-7s : \"%s\"\n\t%-7s : \"%s\"\n", "input", input, "encoded", encoded, "checked", checked);
  }

  @Test
  public void encodesAndChecksTheData()
  {
    assertEquals(result("hello", "aGVsbG8=", "hello"), run("-e", "hello"));
  }

  @Test
  public void encodesDataOfOneCharacter()
  {
    assertEquals(result("a", "YQ==", "a"), run("-e", "a"));
    assertEquals(result("a", "YQ==", "a"), run("-e", "", "a"));
  }

  @Test
  public void decodesAndReencodesTheData()
  {
    assertEquals(result("aGVsbG8=", "aGVsbG8=", "hello"), run("-d", "aGVsbG8="));
  }
}
