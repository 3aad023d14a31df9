package com.calnera.infra.ws.keymgt.v2.impl;

import com.calnera.infra.ws.keymgt.def.CSMetadata;
import com.calnera.infra.ws.keymgt.v2.itf.IClientApplicationChecker;

import java.util.Hashtable;

public class IClientIDCheckerFactory {

  private static Hashtable _checkers = null;

  /**
   * provides the client ID checker instance for a specified clientApplicationId. If the instance is
   * not found it is created .
   * 
   * @param clientApplicationId the client applciation ID.
   * @return the IClientApplicationChecker instance matching the clientApplicationID
   * @throws Exception in case there is an error when creating the instance
   */
  public static IClientApplicationChecker getClientIDChecker(String clientApplicationId) throws Exception {
    // First : Let's try without synchro.
    if (_checkers != null && _checkers.containsKey(clientApplicationId)) {
      // the instance exists
      return (IClientApplicationChecker) _checkers.get(clientApplicationId);
    }
    // The instance is not found. Let's do it with a synchronized block
    IClientApplicationChecker cappChecker = null;
    synchronized (IClientIDCheckerFactory.class) {
      if (_checkers == null) {
        // First time: let's initialise the Hash table that stores the checkers
        _checkers = new Hashtable();
      }
      // Let's retreive the checker instanciation from the configuration
      String checker = CSMetadata.getInstance().getDefinition(clientApplicationId).getCheckerName();
      cappChecker = (IClientApplicationChecker) Class.forName(checker).newInstance();
      return cappChecker;

    }
  }
}
