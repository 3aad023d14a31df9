// Stand-in for the jsystem environment helper (outside code, not available).
package com.calnera.jsystem.util;

public class Sys
{
  /** The environment variable. */
  public static String getEnv(String name)
  {
    return System.getenv(name);
  }

  /** The system property, else the environment variable. */
  public static String getEnvEx(String name)
  {
    String value = System.getProperty(name);
    return value != null ? value : System.getenv(name);
  }
}
