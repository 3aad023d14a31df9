/*
 * Checks calculateRFC2104HMAC against a known HMAC-SHA1 vector, given as message then key, and
 * that a null key throws SignatureException.
 */
package com.calnera.infra.ws.keymgt.v2.utils;

import static org.junit.Assert.assertEquals;

import java.security.SignatureException;

import org.junit.Test;

public class PLMKeySigningAlgorithmTest
{
  @Test
  public void signsAnRfc2202Vector() throws Exception
  {
    // RFC 2202, HMAC-SHA1 test case 2: effcdf6ae5eb2fa2d27416d5f184df9c259a7c79
    assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", PLMKeySigningAlgorithm.calculateRFC2104HMAC("what do ya want for nothing?", "Jefe"));
  }

  @Test(expected = SignatureException.class)
  public void refusesANullKey() throws Exception
  {
    // Any other exception, or a normal return, fails the test.
    PLMKeySigningAlgorithm.calculateRFC2104HMAC("data", null);
  }
}
