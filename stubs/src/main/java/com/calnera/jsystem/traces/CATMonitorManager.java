// Stand-in for the jsystem trace manager (outside code, not available).
// The trace level of every monitor comes from the setting CATTraceLevel (system property first,
// then environment variable); without it nothing is traced.
package com.calnera.jsystem.traces;

import com.calnera.jsystem.util.Sys;

import java.util.HashMap;
import java.util.Map;

public class CATMonitorManager
{
  private static final Map<String, CATIMonitor> _monitors = new HashMap<>();

  public static synchronized CATIMonitor get(String name)
  {
    return _monitors.computeIfAbsent(name, Monitor::new);
  }

  private static class Monitor implements CATIMonitor
  {
    private final String _name;
    private int _indent = 0;

    Monitor(String name)
    {
      _name = name;
    }

    private static int level()
    {
      String level = Sys.getEnvEx("CATTraceLevel");
      try
      {
        return level == null ? -1 : Integer.parseInt(level.trim());
      }
      catch (NumberFormatException e)
      {
        return -1;
      }
    }

    public boolean isTracing(int level)
    {
      return level <= level();
    }

    public void traceText(String text)
    {
      if (level() >= 0)
      {
        System.out.println("[" + _name + "] " + "  ".repeat(_indent) + text);
      }
    }

    public void traceIndent()
    {
      _indent++;
    }

    public void traceUnindent()
    {
      if (_indent > 0)
      {
        _indent--;
      }
    }
  }
}
