package com.calnera.infra.ws.keymgt.v2.impl;

import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyChecker;

import java.util.HashMap;
import java.util.Map;

public class IServiceKeyCheckerFactory {
  private static Map<String, IServiceKeyChecker> _serviceKeyCheckers = new HashMap<String, IServiceKeyChecker>();

  private static final String checkers[][] =
      { { "V6LOGIN", "com.calnera.infra.ws.keymgt.v2.impl.ev6.StdV6ServiceKeyChecker" },
          { "PDSLOGIN", "com.calnera.infra.ws.keymgt.v2.impl.ev6.PDSServiceKeyChecker" },
          { "CLOUDLOGIN", "com.calnera.infra.ws.keymgt.v2.impl.ev6.CloudServiceKeyChecker" },
          { "MSFLOGIN", "com.calnera.infra.ws.keymgt.v2.impl.ev6.MSFLOGINServiceKeyChecker" },
          { "DEFAULT", "com.calnera.infra.ws.keymgt.v2.impl.ev6.DefaultV6ServiceKeyChecker" } };

  /**
   * Provides the service key checker registered for a client application, or the default one.
   * 
   * @param clientAppId the client application ID
   * @return the matching checker, or the "DEFAULT" checker when none matches
   * @throws ServiceKeyException when a checker cannot be instantiated
   */
  public static synchronized IServiceKeyChecker getServiceKeyChecker(String clientAppId) throws ServiceKeyException {
    // The methods are synchronized, so no caller sees a partly filled table.
    if (_serviceKeyCheckers.size() == 0) {
      // The table is empty. Let's fill it within a synchronized block
      IServiceKeyChecker checker;
      synchronized (_serviceKeyCheckers) {
        try {
          for (int i = 0; i < checkers.length; i++) {
            String clientAppName = checkers[i][0];
            // Let's instantiate the checker declared in the static table
            checker = (IServiceKeyChecker) Class.forName(checkers[i][1]).newInstance();
            _serviceKeyCheckers.put(clientAppName, checker);
          }
        } catch (Exception e) {
          e.printStackTrace();
          throw new ServiceKeyException("ERROR WHEN INSTANCIANTING THE SERVICE KEY CHECKER");
        }
      }
    }
    // the instance exists
    IServiceKeyChecker oneChecker = _serviceKeyCheckers.get(clientAppId);
    if (oneChecker == null) {
      oneChecker = _serviceKeyCheckers.get("DEFAULT");
    }
    return oneChecker;

  }

  /**
   * Provides the service key checker for a client application and a tenant.
   * 
   * @param clientAppId the client application ID
   * @param tenant the tenant; when null or empty, the checker of the client application is returned
   * @return the matching checker, or null when the client application is not declared
   * @throws ServiceKeyException when a checker cannot be instantiated
   */
  public static synchronized IServiceKeyChecker getServiceKeyChecker(String clientAppId, String tenant) throws ServiceKeyException {
    // The methods are synchronized, so no caller sees a partly filled table.
    if (_serviceKeyCheckers.size() == 0) {
      // The table is empty. Let's fill it within a synchronized block
      IServiceKeyChecker checker;
      synchronized (_serviceKeyCheckers) {
        try {
          for (int i = 0; i < checkers.length; i++) {
            String clientAppName = checkers[i][0];
            // Let's instantiate the checker declared in the static table
            checker = (IServiceKeyChecker) Class.forName(checkers[i][1]).newInstance();
            _serviceKeyCheckers.put(clientAppName, checker);
          }
        } catch (Exception e) {
          e.printStackTrace();
          throw new ServiceKeyException("ERROR WHEN INSTANCIANTING THE SERVICE KEY CHECKER");
        }
      }
    }

    if (tenant == null || tenant.length() == 0) {
      return getServiceKeyChecker(clientAppId);
    }

    String clientAppNameTenant = clientAppId + "+" + tenant;
    if (_serviceKeyCheckers.containsKey(clientAppNameTenant)) {
      return _serviceKeyCheckers.get(clientAppNameTenant);
    }

    // No checker has been found for this tenant. Let's find it based on the client App
    IServiceKeyChecker checker = _serviceKeyCheckers.get(clientAppId);
    if (checker == null) {
      // Is it default then ?
      checker = _serviceKeyCheckers.get("DEFAULT");
    }

    for (int i = 0; i < checkers.length; i++) {
      String clientAppName = checkers[i][0];
      if (clientAppId.equals(clientAppName)) {
        try {
          checker =
              (IServiceKeyChecker) Class.forName(checkers[i][1]).getConstructor(String.class)
                  .newInstance(clientAppNameTenant);
          synchronized (_serviceKeyCheckers) {
            _serviceKeyCheckers.put(clientAppNameTenant, checker);
          }
          return checker;
        } catch (Exception e) {
          e.printStackTrace();
          throw new ServiceKeyException("ERROR WHEN INSTANCIANTING THE SERVICE KEY CHECKER");

        }
      }
    }
    return null;
  }
}
