/*
 * Grants a client application only when the client information in its credential set carries both
 * a signature and a timestamp, and throws ServiceKeyException naming whichever is missing; the
 * values themselves are not checked. At trace level 1 the V2ServiceKey monitor records the
 * requested id beside the client's own id.
 */
package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.v2.ClientInfo;
import com.calnera.infra.ws.keymgt.v2.CredentialSet;
import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.itf.IClientApplicationChecker;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;

/**
 * Default client application checker, named by CSDef.getCheckerName and loaded by
 * IClientIDCheckerFactory. The client is granted when it sent both a signature and a timestamp.
 */
public class defaultV2KeyChecker implements IClientApplicationChecker {

  public static final String TRACE = "V2ServiceKey";
  private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);

  public boolean checkClientIdentity(final String clientApplicationId, final CredentialSet cs) throws Exception {
    ClientInfo client = cs.getClientInformation();
    if (_monitor.isTracing(1)) {
      _monitor.traceText("> defaultV2KeyChecker.checkClientIdentity (" + clientApplicationId + ", client=\"" + client.getClientApplicationID() + "\")");
    }
    // The signature is checked first, so a client lacking both is reported for the signature.
    if (!client.hasSignature()) {
      throw new ServiceKeyException("ERROR : no signature for client application \"" + client.getClientApplicationID() + "\"");
    }
    if (!client.hasTimestamp()) {
      throw new ServiceKeyException("ERROR : no timestamp for client application \"" + client.getClientApplicationID() + "\"");
    }
    return true;
  }
}
