// Stand-in for the jsystem trace monitor interface (outside code, not available).
package com.calnera.jsystem.traces;

public interface CATIMonitor
{
  boolean isTracing(int level);

  void traceText(String text);

  void traceIndent();

  void traceUnindent();
}
